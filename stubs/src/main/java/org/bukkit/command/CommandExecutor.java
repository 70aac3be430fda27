// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.command;

public interface CommandExecutor {
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
