// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.entity;

import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
	String getName();
	PlayerInventory getInventory();
}
