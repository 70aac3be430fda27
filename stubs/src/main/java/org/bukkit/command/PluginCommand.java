// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
	private final Plugin owningPlugin;
	private CommandExecutor executor;

	// Public here (protected in the real API) so the host can build it
	public PluginCommand(String name, Plugin owner) {
		super(name);
		this.owningPlugin = owner;
		this.executor = owner;
	}

	public Plugin getPlugin() { return owningPlugin; }
	public CommandExecutor getExecutor() { return executor; }
	public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? owningPlugin : executor; }
}
