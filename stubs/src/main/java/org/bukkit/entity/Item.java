// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
	ItemStack getItemStack();
	void setPickupDelay(int delay);
}
