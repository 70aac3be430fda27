// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPickupItemEvent extends Event implements Cancellable {
	private final LivingEntity entity;
	private final Item item;
	private boolean cancelled;

	public EntityPickupItemEvent(LivingEntity entity, Item item, int remaining) {
		this.entity = entity;
		this.item = item;
	}

	public LivingEntity getEntity() { return entity; }
	public Item getItem() { return item; }
	public boolean isCancelled() { return cancelled; }
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}
