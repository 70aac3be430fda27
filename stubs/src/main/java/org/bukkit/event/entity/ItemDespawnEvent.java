// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class ItemDespawnEvent extends Event implements Cancellable {
	private final Item item;
	private boolean cancelled;

	public ItemDespawnEvent(Item despawnee, Location loc) {
		this.item = despawnee;
	}

	public Item getEntity() { return item; }
	public boolean isCancelled() { return cancelled; }
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
