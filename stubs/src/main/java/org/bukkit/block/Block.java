// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
	Material getType();
	void setType(Material type);
	Block getRelative(BlockFace face);
	Location getLocation();
	boolean isEmpty();
	World getWorld();
	int getX();
	int getY();
	int getZ();
}
