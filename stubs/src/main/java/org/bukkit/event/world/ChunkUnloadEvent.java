// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.Event;

public class ChunkUnloadEvent extends Event {
	private final Chunk chunk;

	public ChunkUnloadEvent(Chunk chunk) { this.chunk = chunk; }
	public Chunk getChunk() { return chunk; }
}
