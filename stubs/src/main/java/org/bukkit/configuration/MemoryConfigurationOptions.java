// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.configuration;

public class MemoryConfigurationOptions extends ConfigurationOptions {
	protected MemoryConfigurationOptions(MemoryConfiguration configuration) {
		super(configuration);
	}

	@Override
	public MemoryConfigurationOptions copyDefaults(boolean value) {
		super.copyDefaults(value);
		return this;
	}
}
