/*
 * Base for plugin-owned objects. It holds the ItemStayPut instance given at construction and
 * passes the plugin's shared state through getters: core, register, the item map, file accessors
 * and locale tables. Nothing is cached, so each call reads the plugin's field as it is now,
 * including ones that onEnable assigns later, such as the register.
 */
package io.github.bravizo.itemstayput;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public abstract class ItemPluginDependent {
	private final ItemStayPut itemstayputPlugin;
	public ItemPluginDependent(ItemStayPut itemstayputPlugin) {
		this.itemstayputPlugin = itemstayputPlugin;
	}	
	public final ItemStayPut getPlugin() {
		return itemstayputPlugin;
	}
	public final Core getCore() {
		return itemstayputPlugin.getCore();
	}
	public final Register getRegister() {
		return itemstayputPlugin.getRegister();
	}
	public final String getCBVersion() {
		return itemstayputPlugin.getCBVersion();
	}
	/**
	 * Hands both version strings to the core's comparison.
	 */
	public Boolean getVersionGTE(String V1, String V2) {
		return itemstayputPlugin.getCore().versionGTE(V1, V2);
	}
	/**
	 * Returns the plugin's own map, not a copy; ItemObj.save and delete change it in place.
	 */
	public final HashMap<String, ItemObj> getItemObjs() {
		return itemstayputPlugin.getItemObjs();
	}
	public final Logger getLogger() {
		return itemstayputPlugin.getLogger();
	}
	public final Server getServer() {
		return itemstayputPlugin.getServer();
	}
	public final File getDataFolder() {
		return itemstayputPlugin.getDataFolder();
	}
	public FileAccessor getItemsFile() {
		return itemstayputPlugin.getItemsFile();
	}
	public FileAccessor getVersionFile() {
		return itemstayputPlugin.getVersionFile();
	}	
	public HashMap<String, FileAccessor> getLocaleFiles() {
		return itemstayputPlugin.getLocaleFiles();
	}
	public FileAccessor getPlayerLocalesFile() {
		return itemstayputPlugin.getPlayerLocalesFile();
	}
	public FileAccessor getLogFile() {
		return itemstayputPlugin.getLogFile();
	}
	public HashMap<String, LocaleObj> getLocaleStrings() {
		return itemstayputPlugin.getLocaleObjs();		
	}
	public HashMap<String, String> getLocaleNames() {
		return itemstayputPlugin.getLocaleNames();
	}
	public HashMap<Player, String> getLocalePreferences() {
		return itemstayputPlugin.getLocalePreferences();
	}
}
