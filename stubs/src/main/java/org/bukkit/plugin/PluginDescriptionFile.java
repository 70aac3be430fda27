// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

// Read from plugin.yml: name, version, main, softdepend, commands, permissions
public final class PluginDescriptionFile {
	private final String name, version, main;
	private final List<String> softDepend = new ArrayList<String>();
	private final Map<String, Map<String, Object>> commands = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Permission> permissions = new ArrayList<Permission>();

	@SuppressWarnings("unchecked")
	public PluginDescriptionFile(InputStream stream) {
		Map<String, Object> map = new Yaml().load(stream);
		// A missing key becomes the text "null" here, where Bukkit rejects a description that
		// lacks name, version or main.
		name = String.valueOf(map.get("name"));
		version = String.valueOf(map.get("version"));
		main = String.valueOf(map.get("main"));
		if (map.get("softdepend") instanceof List) {
			for (Object o : (List<Object>) map.get("softdepend")) {
				softDepend.add(String.valueOf(o));
			}
		}
		if (map.get("commands") instanceof Map) {
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) map.get("commands")).entrySet()) {
				Object v = e.getValue();
				commands.put(String.valueOf(e.getKey()), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<String, Object>());
			}
		}
		if (map.get("permissions") instanceof Map) {
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) map.get("permissions")).entrySet()) {
				Object d = e.getValue() instanceof Map ? ((Map<Object, Object>) e.getValue()).get("default") : null;
				// Each permission's own default is read, or OP when it has none; a top-level
				// default-permission key is not looked at here, unlike Bukkit.
				PermissionDefault pd = d == null ? null : PermissionDefault.getByName(d.toString());
				permissions.add(new Permission(String.valueOf(e.getKey()), pd == null ? PermissionDefault.OP : pd));
			}
		}
	}

	public String getName() { return name; }
	public String getVersion() { return version; }
	public String getMain() { return main; }
	public List<String> getSoftDepend() { return softDepend; }
	public Map<String, Map<String, Object>> getCommands() { return commands; }
	public List<Permission> getPermissions() { return permissions; }
	public String getFullName() { return name + " v" + version; }
}
