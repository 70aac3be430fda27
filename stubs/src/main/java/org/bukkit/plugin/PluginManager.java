// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
	Plugin getPlugin(String name);
	boolean isPluginEnabled(String name);
	void callEvent(Event event);
	void registerEvents(Listener listener, Plugin plugin);
}
