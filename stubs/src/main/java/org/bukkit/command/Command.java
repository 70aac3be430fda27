// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.command;

public abstract class Command {
	private final String name;
	private String usageMessage;

	protected Command(String name) {
		this.name = name;
		this.usageMessage = "/" + name;
	}

	public String getName() { return name; }
	public String getUsage() { return usageMessage; }

	public Command setUsage(String usage) {
		this.usageMessage = usage == null ? "" : usage;
		return this;
	}
}
