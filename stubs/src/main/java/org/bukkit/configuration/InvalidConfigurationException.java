// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
	public InvalidConfigurationException(String msg) {
		super(msg);
	}

	public InvalidConfigurationException(Throwable cause) {
		super(cause);
	}
}
