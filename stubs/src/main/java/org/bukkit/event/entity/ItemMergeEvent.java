// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ItemMergeEvent extends Event implements Cancellable {
	private final Item item, target;
	private boolean cancelled;

	public ItemMergeEvent(Item item, Item target) {
		this.item = item;
		this.target = target;
	}

	public Item getEntity() { return item; }
	public Item getTarget() { return target; }
	public boolean isCancelled() { return cancelled; }
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
