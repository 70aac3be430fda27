// Stand-in host: the flat world "world", its chunks, blocks, items and game rules (own code, not the real server's).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

public class HostWorld implements World {
	private final Host host;
	private final String name;
	private final Map<String, Material> changes = new HashMap<String, Material>();
	private final Map<Long, HostChunk> chunks = new LinkedHashMap<Long, HostChunk>();
	// Every item entity not removed, asleep ones too
	final List<HostItem> items = new ArrayList<HostItem>();

	HostWorld(Host host, String name) {
		this.host = host;
		this.name = name;
	}

	public String getName() { return name; }

	// Bedrock at 0, dirt at 1 and 2, grass at 3, air above, unless set; void below the world
	Material typeAt(int x, int y, int z) {
		if (y < 0) {
			return Material.VOID_AIR;
		}
		Material m = changes.get(x + "," + y + "," + z);
		if (m != null) {
			return m;
		}
		return y == 0 ? Material.BEDROCK : y == 1 || y == 2 ? Material.DIRT : y == 3 ? Material.GRASS_BLOCK : Material.AIR;
	}

	public Block getBlockAt(int x, int y, int z) { return new HostBlock(x, y, z); }

	// One long per chunk: x in the high half, z in the low
	private static long key(int x, int z) { return ((long) x << 32) | (z & 0xffffffffL); }

	public Chunk getChunkAt(int x, int z) {
		long key = key(x, z);
		HostChunk c = chunks.get(key);
		if (c == null) {
			c = new HostChunk(x, z);
			chunks.put(key, c);
		}
		return c;
	}

	public Chunk[] getLoadedChunks() {
		List<Chunk> list = new ArrayList<Chunk>();
		for (HostChunk c : chunks.values()) {
			if (c.loaded) {
				list.add(c);
			}
		}
		return list.toArray(new Chunk[0]);
	}

	public boolean isChunkLoaded(int x, int z) { return getChunkAt(x, z).isLoaded(); }

	// Drops a copy of the stack
	public Item dropItem(Location location, ItemStack item) {
		HostItem i = new HostItem(this, location.clone(), item.clone());
		i.asleep = !location.getChunk().isLoaded();
		items.add(i);
		return i;
	}

	public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z, Predicate<Entity> filter) {
		List<Entity> found = new ArrayList<Entity>();
		List<HostEntity> all = new ArrayList<HostEntity>(items);
		all.addAll(host.online);
		for (HostEntity e : all) {
			Location o = e.loc;
			if (e.isValid() && o.getWorld() == this && Math.abs(o.getX() - l.getX()) <= x && Math.abs(o.getY() - l.getY()) <= y
					&& Math.abs(o.getZ() - l.getZ()) <= z && (filter == null || filter.test(e))) {
				found.add(e);
			}
		}
		return found;
	}

	// Loaded: the spawn chunks and those within 4 chunks of an online player
	void updateChunks() {
		Set<Long> want = new LinkedHashSet<Long>();
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				want.add(key(x, z));
			}
		}
		for (HostPlayer p : host.online) {
			if (p.loc.getWorld() == this) {
				for (int x = -4; x <= 4; x++) {
					for (int z = -4; z <= 4; z++) {
						want.add(key((p.loc.getBlockX() >> 4) + x, (p.loc.getBlockZ() >> 4) + z));
					}
				}
			}
		}
		for (HostChunk c : new ArrayList<HostChunk>(chunks.values())) {
			if (c.loaded && !want.contains(key(c.x, c.z))) {
				c.loaded = false;
				host.plugins.callEvent(new ChunkUnloadEvent(c));
				for (HostItem i : new ArrayList<HostItem>(items)) {
					if (i.in(c)) {
						if (i.persistent) {
							i.asleep = true;
						} else {
							i.remove();
						}
					}
				}
			}
		}
		for (long k : want) {
			HostChunk c = (HostChunk) getChunkAt((int) (k >> 32), (int) k);
			if (!c.loaded) {
				c.loaded = true;
				for (HostItem i : items) {
					if (i.in(c)) {
						i.asleep = false;
					}
				}
				host.plugins.callEvent(new ChunkLoadEvent(c, false));
			}
		}
	}

	// One tick of the item rules; a cancelled event leaves the item as it was
	void tick() {
		updateChunks();
		for (HostItem i : new ArrayList<HostItem>(items)) {
			if (!i.isValid()) {
				continue;
			}
			if (++i.age >= 6000) {
				ItemDespawnEvent e = new ItemDespawnEvent(i, i.getLocation());
				host.plugins.callEvent(e);
				if (!e.isCancelled()) {
					i.remove();
					continue;
				}
				i.age = 0;
			}
			for (HostItem t : new ArrayList<HostItem>(items)) {
				if (t != i && t.isValid() && t.stack.getType() == i.stack.getType() && t.loc.distance(i.loc) <= 0.5) {
					ItemMergeEvent e = new ItemMergeEvent(i, t);
					host.plugins.callEvent(e);
					if (!e.isCancelled()) {
						t.stack.setAmount(t.stack.getAmount() + i.stack.getAmount());
						i.remove();
						break;
					}
				}
			}
			if (!i.isValid()) {
				continue;
			}
			if (typeAt(i.loc.getBlockX(), i.loc.getBlockY() - 1, i.loc.getBlockZ()) == Material.HOPPER) {
				InventoryPickupItemEvent e = new InventoryPickupItemEvent(i);
				host.plugins.callEvent(e);
				if (!e.isCancelled()) {
					i.remove();
					continue;
				}
			}
			if (i.pickupDelay > 0 && i.pickupDelay != Integer.MAX_VALUE) {
				i.pickupDelay--;
			}
			if (i.pickupDelay == 0) {
				for (HostPlayer p : host.online) {
					if (p.near(i, 1)) {
						EntityPickupItemEvent e = new EntityPickupItemEvent(p, i, 0);
						host.plugins.callEvent(e);
						if (!e.isCancelled()) {
							p.take(i.stack);
							i.remove();
						}
						break;
					}
				}
			}
		}
	}

	class HostChunk implements Chunk {
		final int x, z;
		boolean loaded;

		HostChunk(int x, int z) {
			this.x = x;
			this.z = z;
		}

		public int getX() { return x; }
		public int getZ() { return z; }
		public World getWorld() { return HostWorld.this; }
		public boolean isLoaded() { return loaded; }

		// Awake items and online players in it
		public Entity[] getEntities() {
			List<Entity> list = new ArrayList<Entity>();
			for (HostItem i : items) {
				if (i.isValid() && i.in(this)) {
					list.add(i);
				}
			}
			for (HostPlayer p : host.online) {
				if (p.in(this)) {
					list.add(p);
				}
			}
			return list.toArray(new Entity[0]);
		}
	}

	class HostBlock implements Block {
		final int x, y, z;

		HostBlock(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public Material getType() { return typeAt(x, y, z); }
		public void setType(Material type) { changes.put(x + "," + y + "," + z, type); }
		public Block getRelative(BlockFace face) { return new HostBlock(x, y + face.getModY(), z); }
		public Location getLocation() { return new Location(HostWorld.this, x, y, z); }
		public boolean isEmpty() { return getType() == Material.AIR || getType() == Material.VOID_AIR; }
		public World getWorld() { return HostWorld.this; }
		public int getX() { return x; }
		public int getY() { return y; }
		public int getZ() { return z; }
	}
}
