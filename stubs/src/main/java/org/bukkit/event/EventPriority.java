// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.event;

// Called in this order
public enum EventPriority {
	LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
