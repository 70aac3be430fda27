// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
	protected Configuration defaults;
	protected MemoryConfigurationOptions options;

	public MemoryConfiguration() {
	}

	@Override
	public void addDefault(String path, Object value) {
		if (defaults == null) {
			defaults = new MemoryConfiguration();
		}
		defaults.set(path, value);
	}

	public void setDefaults(Configuration defaults) {
		this.defaults = defaults;
	}

	public Configuration getDefaults() {
		return defaults;
	}

	public MemoryConfigurationOptions options() {
		if (options == null) {
			options = new MemoryConfigurationOptions(this);
		}
		return options;
	}
}
