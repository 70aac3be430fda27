// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions extends FileConfigurationOptions {
	protected YamlConfigurationOptions(YamlConfiguration configuration) {
		super(configuration);
	}

	@Override
	public YamlConfigurationOptions copyDefaults(boolean value) {
		super.copyDefaults(value);
		return this;
	}

	@Override
	public YamlConfigurationOptions header(String value) {
		super.header(value);
		return this;
	}
}
