// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.block;

public enum BlockFace {
	UP(1), DOWN(-1);
	private final int modY;

	BlockFace(int modY) { this.modY = modY; }
	public int getModY() { return modY; }
}
