// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
	int getX();
	int getZ();
	World getWorld();
	Entity[] getEntities();
	boolean isLoaded();
}
