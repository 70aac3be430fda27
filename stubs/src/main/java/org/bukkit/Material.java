// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit;

public enum Material {
	AIR, VOID_AIR, STONE, GRASS_BLOCK, DIRT, BEDROCK, COBBLESTONE, OAK_PLANKS, WATER, LAVA, HOPPER, OAK_WALL_SIGN, ITEM_FRAME,
	FEATHER, DIAMOND, GOLD_INGOT, IRON_INGOT, EMERALD, TORCH, APPLE;

	// Exact name, else null
	public static Material getMaterial(String name) {
		for (Material m : values()) {
			if (m.name().equals(name)) {
				return m;
			}
		}
		return null;
	}
}
