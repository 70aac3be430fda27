// Stand-in host: what items and players share as entities (own code, not the real server's).
package standin;

import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

public abstract class HostEntity implements Entity {
	final UUID uuid;
	Location loc;
	Vector velocity = new Vector();
	boolean persistent = true;

	HostEntity(UUID uuid, Location loc) {
		this.uuid = uuid;
		this.loc = loc;
	}

	public Location getLocation() { return loc.clone(); }
	public World getWorld() { return loc.getWorld(); }
	public UUID getUniqueId() { return uuid; }
	public void setVelocity(Vector velocity) { this.velocity = velocity; }
	public void setPersistent(boolean persistent) { this.persistent = persistent; }

	boolean in(Chunk c) {
		return loc.getWorld() == c.getWorld() && loc.getBlockX() >> 4 == c.getX() && loc.getBlockZ() >> 4 == c.getZ();
	}

	boolean near(HostEntity o, double d) {
		return loc.getWorld() == o.loc.getWorld() && Math.abs(loc.getX() - o.loc.getX()) <= d
				&& Math.abs(loc.getY() - o.loc.getY()) <= d && Math.abs(loc.getZ() - o.loc.getZ()) <= d;
	}
}
