// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit;

import java.util.Collection;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
	String getName();
	Block getBlockAt(int x, int y, int z);
	Chunk getChunkAt(int x, int z);
	Chunk[] getLoadedChunks();
	boolean isChunkLoaded(int x, int z);
	Item dropItem(Location location, ItemStack item);
	Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<Entity> filter);
}
