/*
 * Holds one locale's strings. load() finds the already opened file isplocale_<name>.yml in the
 * plugin's locale table, rereads it from disk and keeps its top-level values as the map that
 * value() reads.
 */
package io.github.bravizo.itemstayput;

import java.util.LinkedHashMap;

public class LocaleObj extends ItemPluginDependent {
	private String localeName;
	private FileAccessor localeFile;
	LinkedHashMap<String, Object> localeStringsMap;
	
	public LocaleObj(ItemStayPut plugin, String localeName) {
		super(plugin);
		this.localeName = localeName;
		load();
	}

	public void load() {
		String fileName = "isplocale_" + localeName + ".yml";
		localeFile = getLocaleFiles().get(fileName);
		localeFile.reloadConfig();	
		localeStringsMap =(LinkedHashMap<String, Object>)localeFile.getConfig().getValues(false);		
	}
	
	public String name() {
		return localeName;
	}
	public String value(String key) {
		// A key absent from the file gives null.
		return (String) localeStringsMap.get(key);
	}
	public LinkedHashMap<String, Object> getMap() {
		return localeStringsMap;
	}
}
