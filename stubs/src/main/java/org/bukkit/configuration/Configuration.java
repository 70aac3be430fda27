// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
	void addDefault(String path, Object value);

	void setDefaults(Configuration defaults);

	Configuration getDefaults();

	ConfigurationOptions options();
}
