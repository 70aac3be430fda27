// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
	Set<String> getKeys(boolean deep);

	Map<String, Object> getValues(boolean deep);

	boolean isSet(String path);

	String getCurrentPath();

	Configuration getRoot();

	Object get(String path);

	Object get(String path, Object def);

	void set(String path, Object value);

	ConfigurationSection createSection(String path);

	String getString(String path);

	String getString(String path, String def);

	int getInt(String path, int def);

	boolean getBoolean(String path, boolean def);

	List<String> getStringList(String path);

	ConfigurationSection getConfigurationSection(String path);

	void addDefault(String path, Object value);
}
