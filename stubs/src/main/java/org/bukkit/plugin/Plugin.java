// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
	File getDataFolder();
	PluginDescriptionFile getDescription();
	Server getServer();
	boolean isEnabled();
	void onLoad();
	void onEnable();
	void onDisable();
	Logger getLogger();
	String getName();
}
