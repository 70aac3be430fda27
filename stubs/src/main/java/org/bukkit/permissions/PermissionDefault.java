// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.permissions;

public enum PermissionDefault {
	TRUE, FALSE, OP, NOT_OP;

	public boolean getValue(boolean op) { return this == TRUE || (this == OP && op) || (this == NOT_OP && !op); }

	// "true", "false", "op", "not op" and the like; null when unknown
	public static PermissionDefault getByName(String name) {
		String n = name.toLowerCase().replaceAll("[^a-z!]", "");
		if (n.equals("true") || n.equals("false")) {
			return valueOf(n.toUpperCase());
		}
		if (n.matches("(is)?(op|operator|admin)")) {
			return OP;
		}
		if (n.matches("(!|not)(op|operator|admin)")) {
			return NOT_OP;
		}
		return null;
	}
}
