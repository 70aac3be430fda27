// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * An object a configuration can save. On load, a map holding the key "==" with a class name is
 * handed to that class's static deserialize(Map), valueOf(Map) or Map constructor.
 */
public interface ConfigurationSerializable {
	Map<String, Object> serialize();
}
