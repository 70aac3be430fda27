// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.configuration;

public class ConfigurationOptions {
	private final Configuration configuration;
	private boolean copyDefaults = false;

	protected ConfigurationOptions(Configuration configuration) {
		this.configuration = configuration;
	}

	public Configuration configuration() {
		return configuration;
	}

	public boolean copyDefaults() {
		return copyDefaults;
	}

	public ConfigurationOptions copyDefaults(boolean value) {
		copyDefaults = value;
		return this;
	}
}
