// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.inventory.meta;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public interface ItemMeta extends Cloneable, ConfigurationSerializable {
	boolean hasLocalizedName();
	String getLocalizedName();
	void setLocalizedName(String name);
	ItemMeta clone();
}
