// Stand-in host: an item entity lying in the world (own code, not the real server's).
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class HostItem extends HostEntity implements Item {
	final HostWorld world;
	final ItemStack stack;
	int pickupDelay = 10, age;
	// asleep: persistent and its chunk unloaded; dead: removed for good
	boolean asleep, dead;

	HostItem(HostWorld world, Location loc, ItemStack stack) {
		super(UUID.randomUUID(), loc);
		this.world = world;
		this.stack = stack;
	}

	public ItemStack getItemStack() { return stack; }
	public void setPickupDelay(int delay) { pickupDelay = delay; }
	public EntityType getType() { return EntityType.DROPPED_ITEM; }
	public boolean isValid() { return !dead && !asleep; }

	public void remove() {
		dead = true;
		world.items.remove(this);
	}
}
