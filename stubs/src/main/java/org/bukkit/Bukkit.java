// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	private static Server server;

	private Bukkit() { }
	public static Server getServer() { return server; }

	// The host sets itself here on start
	public static void setServer(Server s) { server = s; }
	public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
	public static String getVersion() { return server.getVersion(); }
	public static String getName() { return server.getName(); }
	public static World getWorld(String name) { return server.getWorld(name); }
	public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
	public static BukkitScheduler getScheduler() { return server.getScheduler(); }
	public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
	public static boolean getOnlineMode() { return server.getOnlineMode(); }
}
