// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity {
	Location getLocation();
	World getWorld();
	EntityType getType();
	UUID getUniqueId();
	boolean isValid();
	void remove();
	void setVelocity(Vector velocity);
	void setPersistent(boolean persistent);
}
