// Stand-in for the ClearLag event of the same name (own code, not ClearLag's).
package me.minebuilders.clearlag.events;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityRemoveEvent extends Event {
	private final List<Entity> entities;

	public EntityRemoveEvent(List<Entity> entities) {
		this.entities = entities;
	}

	// The live list: what is still in it after the event gets removed
	public List<Entity> getEntityList() { return entities; }
}
