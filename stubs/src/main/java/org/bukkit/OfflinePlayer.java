// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
	String getName();
	UUID getUniqueId();
}
