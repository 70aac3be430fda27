// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.permissions;

public class Permission {
	private final String name;
	private final PermissionDefault defaultValue;

	public Permission(String name, PermissionDefault defaultValue) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() { return name; }
	public PermissionDefault getDefault() { return defaultValue; }
}
