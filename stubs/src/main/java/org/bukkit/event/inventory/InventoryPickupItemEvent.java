// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.event.inventory;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

// The hopper's inventory is left out here
public class InventoryPickupItemEvent extends Event implements Cancellable {
	private final Item item;
	private boolean cancelled;

	public InventoryPickupItemEvent(Item item) { this.item = item; }
	public Item getItem() { return item; }
	public boolean isCancelled() { return cancelled; }
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
