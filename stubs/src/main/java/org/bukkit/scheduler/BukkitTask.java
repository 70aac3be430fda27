// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.scheduler;

public interface BukkitTask {
	int getTaskId();
	boolean isCancelled();
	void cancel();
}
