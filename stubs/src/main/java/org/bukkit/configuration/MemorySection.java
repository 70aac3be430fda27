// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A section of nested values addressed by '.'-separated paths; missing values fall back to the root's defaults.
public class MemorySection implements ConfigurationSection {
	protected final Map<String, Object> map = new LinkedHashMap<String, Object>();
	private final Configuration root;
	private final String path;

	// For the root: the section is the configuration itself.
	protected MemorySection() {
		if (!(this instanceof Configuration)) {
			throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
		}
		root = (Configuration) this;
		path = "";
	}

	protected MemorySection(ConfigurationSection parent, String name) {
		root = parent.getRoot();
		path = parent.getCurrentPath().isEmpty() ? name : parent.getCurrentPath() + "." + name;
	}

	public String getCurrentPath() {
		return path;
	}

	public Configuration getRoot() {
		return root;
	}

	// The section holding the last node of path, or null; with create, missing or non-section nodes become sections.
	private MemorySection holder(String path, boolean create) {
		MemorySection s = this;
		int i;
		while ((i = path.indexOf('.')) >= 0) {
			String node = path.substring(0, i);
			Object o = s.map.get(node);
			if (!(o instanceof MemorySection)) {
				if (!create) {
					return null;
				}
				o = new MemorySection(s, node);
				s.map.put(node, o);
			}
			s = (MemorySection) o;
			path = path.substring(i + 1);
		}
		return s;
	}

	private static String last(String path) {
		return path.substring(path.lastIndexOf('.') + 1);
	}

	private Object getDefault(String p) {
		Configuration d = root.getDefaults();
		return d == null ? null : d.get(path.isEmpty() ? p : path + "." + p);
	}

	private ConfigurationSection getDefaultSection() {
		Configuration d = root.getDefaults();
		Object o = d == null ? null : d.get(path, null);
		return o instanceof ConfigurationSection ? (ConfigurationSection) o : null;
	}

	public Set<String> getKeys(boolean deep) {
		return new LinkedHashSet<String>(getValues(deep).keySet());
	}

	// Own values in insertion order, after the defaults' when copyDefaults is on.
	public Map<String, Object> getValues(boolean deep) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		if (root.options().copyDefaults()) {
			ConfigurationSection d = getDefaultSection();
			if (d != null) {
				out.putAll(d.getValues(deep));
			}
		}
		collect(out, "", deep);
		return out;
	}

	private void collect(Map<String, Object> out, String prefix, boolean deep) {
		for (Map.Entry<String, Object> e : map.entrySet()) {
			out.put(prefix + e.getKey(), e.getValue());
			if (deep && e.getValue() instanceof MemorySection) {
				((MemorySection) e.getValue()).collect(out, prefix + e.getKey() + ".", true);
			}
		}
	}

	public boolean isSet(String path) {
		return (root.options().copyDefaults() ? get(path) : get(path, null)) != null;
	}

	public Object get(String path) {
		return get(path, getDefault(path));
	}

	public Object get(String path, Object def) {
		if (path.isEmpty()) {
			return this;
		}
		MemorySection s = holder(path, false);
		Object v = s == null ? null : s.map.get(last(path));
		return v == null ? def : v;
	}

	// A null value removes the entry; a Map is kept as a plain value.
	public void set(String path, Object value) {
		MemorySection s = holder(path, value != null);
		if (s == null) {
			return;
		}
		if (value == null) {
			s.map.remove(last(path));
		} else {
			s.map.put(last(path), value);
		}
	}

	public ConfigurationSection createSection(String path) {
		MemorySection s = holder(path, true);
		MemorySection c = new MemorySection(s, last(path));
		s.map.put(last(path), c);
		return c;
	}

	public String getString(String path) {
		Object d = getDefault(path);
		return getString(path, d == null ? null : d.toString());
	}

	public String getString(String path, String def) {
		Object v = get(path, def);
		return v == null ? null : v.toString();
	}

	public int getInt(String path, int def) {
		Object v = get(path, def);
		return v instanceof Number ? ((Number) v).intValue() : def;
	}

	public boolean getBoolean(String path, boolean def) {
		Object v = get(path, def);
		return v instanceof Boolean ? (Boolean) v : def;
	}

	// Strings and primitive wrappers as text; anything but a list gives an empty list.
	public List<String> getStringList(String path) {
		Object v = get(path);
		List<String> out = new ArrayList<String>();
		if (v instanceof List) {
			for (Object o : (List<?>) v) {
				if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
					out.add(String.valueOf(o));
				}
			}
		}
		return out;
	}

	// The own section; if only the defaults have one, an empty own section is made.
	public ConfigurationSection getConfigurationSection(String path) {
		Object v = get(path, null);
		if (v != null) {
			return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
		}
		return get(path) instanceof ConfigurationSection ? createSection(path) : null;
	}

	public void addDefault(String p, Object value) {
		root.addDefault(path.isEmpty() ? p : path + "." + p, value);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[path='" + path + "']";
	}
}
