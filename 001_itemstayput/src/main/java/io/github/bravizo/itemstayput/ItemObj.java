/*
 * Keeps one display item fixed at a block position. It stores the stack, the world name and the
 * coordinates, and spawns an item entity that cannot be picked up and is given zero velocity. It
 * records itself in the items file under a block-based key and in the plugin's shared map. Both
 * constructors end in drop(), which spawns only when the chunk is loaded and then always saves.
 * respawnIfDead and removeExtraItems restore or tidy the entity, itemRemove despawns it while
 * tracking continues, and delete drops the record from both stores.
 */
package io.github.bravizo.itemstayput;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

public class ItemObj extends ItemPluginDependent implements ConfigurationSerializable {
	/**
	 * The entity from the last successful drop; null until then, and it may turn invalid once the
	 * server removes it.
	 */
	private Item item = null;
	private ItemStack itemstack;
	private Integer itemID;
	private OfflinePlayer owner = null;
	/**
	 * Kept apart from world so the key and the file entry still work when Bukkit.getWorld returns
	 * null for an unloaded world.
	 */
	private String worldName;
	private World world;
	private double x;
	private double y; 
	private double z;
	/**
	 * True only after this object dropped an entity; drop() skips spawning while it is set, so
	 * itemRemove must clear it before a respawn.
	 */
	private Boolean isSpawned = false;
	
	public ItemObj(ItemStayPut plugin, ItemStack itemstack, Location loc, Player player) {
		super(plugin);
		itemID = getRegister().getNextItemID();
		this.itemstack = nameItemStack(itemstack, "ItemStayPut");
		// The stored coordinates are the ones offsetLoc returns, not the raw location passed in.
		loc = getCore().offsetLoc(loc);
		world = loc.getWorld();
		worldName = world.getName();
		x = loc.getX();
		y = loc.getY();
		z = loc.getZ();
		setOwner(player);
		drop();
	}
	
	public ItemObj(ItemStayPut plugin, Map<String, Object> map) {
		super(plugin);
		// Reads the keys that serialize writes; a missing or differently typed value makes these
		// casts throw.
		itemID = (int)map.get("ID");
		itemstack = (ItemStack)map.get("item");
		itemstack = nameItemStack(itemstack, "ItemStayPut");
		worldName = map.get("world").toString();
		world = Bukkit.getWorld(worldName);
		x = (double)map.get("x");
		y = (double)map.get("y"); 
		z = (double)map.get("z");
		setOwner((String)map.get("owner"));
		drop();
	}
	
	@Override
	public Map<String, Object> serialize(){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("world", worldName);
		map.put("x", x);
		map.put("y", y);
		map.put("z", z);
		map.put("item", itemstack);
		map.put("ID", itemID);
		// Saved as a UUID string, which setOwner(String) parses back.
		map.put("owner", owner.getUniqueId().toString());
		return map;
	}
	
	/**
	 * Writes the file at every call and replaces any object already mapped to the same block key;
	 * rc is always true.
	 */
	public Boolean save() {
		Boolean rc = true;
		String key = getLocKey();
		getItemsFile().getConfig().set("items." + key, serialize());
		getItemsFile().saveConfig();
		getItemObjs().put(key, this);
		return rc;		
	}

	public void delete() {
		String key = getLocKey();
		// The two-argument remove drops the map entry only if the key still maps to this object.
		getItemObjs().remove(key, this);
		getItemsFile().getConfig().set("items." + key, null);				
		getItemsFile().saveConfig();
		if (item != null) item.remove();
	}

	public void respawnIfDead() {
		if (item == null || ! item.isValid()) {
			//does our chunk load qualify
			if (getCore().isChunkLoaded(worldName, x, z)) {
				if (world == null) world = Bukkit.getWorld(worldName);
				//only respawn when a player is nearby
				Collection<Entity> entities = world.getNearbyEntities(getLocation(), 50, 50, 50, e -> e.getType() == EntityType.PLAYER);
				if (!entities.isEmpty()) {
					// This clears isSpawned, without which the drop below would do nothing.
					itemRemove(); //remove the old item entity
					drop(); //respawn as a new item for plugin tracking
				}
			}
		}
	}

	//just remove item, but plugin internals still tracking current item
	public void itemRemove() {
		if (isSpawned) {
			if (item != null) item.remove();
			isSpawned = false;
		}
	}
	
	/**
	 * This spawns only when not yet spawned and the chunk is loaded. It saves either way, and
	 * sets isSpawned only when an entity was dropped.
	 */
	public void drop() {
		if (!isSpawned) {
			if (getCore().isChunkLoaded(worldName, x, z)) {
				world = Bukkit.getWorld(worldName);
				Location loc = new Location(world, x, y, z);
				// An AIR stack never spawns but is still saved below.
				if (itemstack.getType() != Material.AIR) {
					itemstack = nameItemStack(itemstack, "ItemStayPut");
					item = world.dropItem(loc, itemstack);
					isSpawned = true;
					// The largest pickup delay stops players from taking the item; non-persistent
					// keeps the entity out of chunk saves, because the items file is the record
					// that respawns it.
					item.setPickupDelay(Integer.MAX_VALUE);
					item.setPersistent(false);
					if (!item.getItemStack().getType().equals(Material.AIR)) {
						item.setVelocity(new Vector());						
					}
					else item.remove();
				}
			}
		}
		// Runs whether or not anything spawned, so every drop() call rewrites the entry.
		save();
	}
	
	/**
	 * Changes and returns the same stack; a stack without meta comes back untouched.
	 */
	public ItemStack nameItemStack(ItemStack is, String name) {
		ItemMeta meta = is.getItemMeta();
		if (meta != null) {
			meta.setLocalizedName(name);
			is.setItemMeta(meta);
		}
		return is;
	}

	public void removeExtraItems() {
		if (isSpawned) {
			if (getCore().isChunkLoaded(worldName, x, z)) {
				// The chunk is taken now and scanned 20 ticks later, for items core counts as ours
				// within 0.9 blocks of this entity.
				Chunk chunk = item.getLocation().getChunk();
				//remove our duplicate items near this one after a short delay
				getServer().getScheduler().runTaskLater(getPlugin(), new Runnable() {
					
					@Override
					public void run() {
						for (Entity entity : chunk.getEntities()) {
							if (entity instanceof Item) {
								Item it = (Item) entity;
								if (getCore().isItemOurs(it)) {
									if (item.getLocation().distance(it.getLocation()) < 0.9) {
										if (item == null || it.getUniqueId() != item.getUniqueId()) {
											entity.remove();
										}
									}
								}
							}
						}	
					}
				}, 20L);							
			}
		}
	}
	
	public Item getItem() {
		return item;
	}
	
	public Boolean getIsValid() {
		return item != null && item.isValid();
	}
	
	public ItemStack getItemStack() {
		return itemstack;
	}
	
	public Integer getItemID() {
		return itemID;
	}
	public String getWorldName() {
		return worldName;
	}
	/**
	 * Builds a new Location on each call; world may still be null here.
	 */
	public Location getLocation() {
		return new Location(world, x, y, z);
	}
	public double getX() {
		return x;
	}
	public double getY() {
		return y;
	}
	public double getZ() {
		return z;
	}
	/**
	 * Each coordinate is floored, e.g. x=10.7, y=64.2, z=-3.9 gives "world:10:64:-4".
	 * Items in the same block share a key, and a later save replaces the earlier map entry.
	 */
	public String getLocKey() {
		return worldName + ":" + Core.floor(x) + ":" + Core.floor(y) + ":" + Core.floor(z);
	}
	
	public OfflinePlayer getOwner() {
		return owner;
	}
	
	public void setOwner(OfflinePlayer newOwner) {
		owner = newOwner;
	}
	
	/**
	 * UUID.fromString throws IllegalArgumentException if the text is not a UUID.
	 */
	public void setOwner(String sUUID) {
		owner = Bukkit.getOfflinePlayer(UUID.fromString(sUUID));	
	}
}
