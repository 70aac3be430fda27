// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit;

import org.bukkit.block.Block;

public class Location implements Cloneable {
	/**
	 * Every field is final and there are no setters, so these Locations never change, while
	 * Bukkit's Location has setters such as setX and setYaw that change it in place.
	 */
	private final World world;
	private final double x, y, z;
	private final float yaw, pitch;

	public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

	public Location(World world, double x, double y, double z, float yaw, float pitch) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public World getWorld() { return world; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getZ() { return z; }
	public float getYaw() { return yaw; }
	public float getPitch() { return pitch; }
	public int getBlockX() { return (int) Math.floor(x); }
	public int getBlockY() { return (int) Math.floor(y); }
	public int getBlockZ() { return (int) Math.floor(z); }
	public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }
	public Chunk getChunk() { return world.getChunkAt(getBlockX() >> 4, getBlockZ() >> 4); }

	public double distance(Location o) {
		if (o == null || o.world == null || world == null) {
			throw new IllegalArgumentException("Cannot measure distance to a null location or world");
		}
		if (o.world != world) {
			throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + o.world.getName());
		}
		return Math.sqrt((x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z));
	}

	@Override
	public Location clone() { return new Location(world, x, y, z, yaw, pitch); }
}
