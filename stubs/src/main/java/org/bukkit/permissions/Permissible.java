// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
	boolean hasPermission(String name);
}
