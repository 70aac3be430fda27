// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	String getName();
	String getVersion();
	boolean getOnlineMode();
	PluginManager getPluginManager();
	BukkitScheduler getScheduler();
	List<World> getWorlds();
	World getWorld(String name);
	Collection<? extends Player> getOnlinePlayers();
	OfflinePlayer getOfflinePlayer(UUID id);
	ConsoleCommandSender getConsoleSender();
	PluginCommand getPluginCommand(String name);
	File getUpdateFolderFile();
}
