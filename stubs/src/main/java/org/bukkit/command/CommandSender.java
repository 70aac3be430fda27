// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
	void sendMessage(String message);
	String getName();
}
