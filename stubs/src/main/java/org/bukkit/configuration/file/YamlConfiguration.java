// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

// A configuration read from and written as YAML; maps with a "==" key hold ConfigurationSerializable objects.
public class YamlConfiguration extends FileConfiguration {
	private final Yaml yaml;

	public YamlConfiguration() {
		DumperOptions d = new DumperOptions();
		d.setIndent(2);
		d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		LoaderOptions l = new LoaderOptions();
		yaml = new Yaml(new SafeConstructor(l), new Representer(d), d, l);
	}

	@Override
	public String saveToString() {
		StringBuilder sb = new StringBuilder();
		String header = options().header();
		if (header != null) {
			for (String line : header.split("\n", -1)) {
				sb.append(line.isEmpty() ? "#" : "# " + line).append('\n');
			}
			sb.append('\n');
		}
		String dump = yaml.dump(plain(this));
		if (!dump.equals("{}\n")) {
			sb.append(dump);
		}
		return sb.toString();
	}

	// Sections and serializables become plain maps (a serializable's first key "==" names its class).
	private static Object plain(Object o) {
		if (o instanceof ConfigurationSection) {
			return plainMap(((ConfigurationSection) o).getValues(false), null);
		}
		if (o instanceof ConfigurationSerializable) {
			// The type written is always the class name; Bukkit writes the @SerializableAs name
			// instead when the class has one.
			return plainMap(((ConfigurationSerializable) o).serialize(), o.getClass().getName());
		}
		if (o instanceof Map) {
			return plainMap((Map<?, ?>) o, null);
		}
		if (o instanceof List) {
			List<Object> l = new ArrayList<Object>();
			for (Object e : (List<?>) o) {
				l.add(plain(e));
			}
			return l;
		}
		return o;
	}

	private static Map<Object, Object> plainMap(Map<?, ?> m, String type) {
		Map<Object, Object> out = new LinkedHashMap<Object, Object>();
		if (type != null) {
			out.put("==", type);
		}
		for (Map.Entry<?, ?> e : m.entrySet()) {
			out.put(e.getKey(), plain(e.getValue()));
		}
		return out;
	}

	@Override
	public void loadFromString(String contents) throws InvalidConfigurationException {
		Object input;
		try {
			// Comments in the text are dropped and the header option is left as it was, while
			// Bukkit keeps the leading comment block of a loaded file.
			input = yaml.load(contents);
			if (input != null && !(input instanceof Map)) {
				throw new InvalidConfigurationException("Top level is not a Map.");
			}
			input = input == null ? null : deserialize(input);
		} catch (InvalidConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidConfigurationException(e);
		}
		map.clear();
		if (input instanceof Map) {
			fill(this, (Map<?, ?>) input);
		}
	}

	// Loaded maps become sections; everything else is set as is.
	private static void fill(ConfigurationSection section, Map<?, ?> m) {
		for (Map.Entry<?, ?> e : m.entrySet()) {
			String key = String.valueOf(e.getKey());
			if (e.getValue() instanceof Map) {
				fill(section.createSection(key), (Map<?, ?>) e.getValue());
			} else {
				section.set(key, e.getValue());
			}
		}
	}

	// Keys become strings; a map with "==" (inner values first) becomes the object it names.
	private static Object deserialize(Object o) throws Exception {
		if (o instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				m.put(String.valueOf(e.getKey()), deserialize(e.getValue()));
			}
			return m.containsKey("==") ? build(String.valueOf(m.remove("==")), m) : m;
		}
		if (o instanceof List) {
			List<Object> l = new ArrayList<Object>();
			for (Object e : (List<?>) o) {
				l.add(deserialize(e));
			}
			return l;
		}
		return o;
	}

	// Uses static deserialize(Map), else static valueOf(Map), else a (Map) constructor.
	private static Object build(String type, Map<String, Object> args) throws Exception {
		Class<?> c;
		try {
			// The type is looked up only as a class name; Bukkit first checks the aliases
			// registered with ConfigurationSerialization.
			c = Class.forName(type, true, YamlConfiguration.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			c = Class.forName(type, true, Thread.currentThread().getContextClassLoader());
		}
		if (!ConfigurationSerializable.class.isAssignableFrom(c)) {
			throw new IllegalArgumentException(type + " is not ConfigurationSerializable");
		}
		for (String name : new String[] {"deserialize", "valueOf"}) {
			try {
				Method m = c.getMethod(name, Map.class);
				if (Modifier.isStatic(m.getModifiers()) && c.isAssignableFrom(m.getReturnType())) {
					return m.invoke(null, args);
				}
			} catch (NoSuchMethodException e) {
				// try the next way
			}
		}
		return c.getConstructor(Map.class).newInstance(args);
	}

	@Override
	public YamlConfigurationOptions options() {
		if (options == null) {
			options = new YamlConfigurationOptions(this);
		}
		return (YamlConfigurationOptions) options;
	}

	// A file that is missing or can't be read gives an empty configuration and a logged message.
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		try {
			config.load(file);
		} catch (Exception e) {
			Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file + ": " + e);
		}
		return config;
	}

	public static YamlConfiguration loadConfiguration(Reader reader) {
		YamlConfiguration config = new YamlConfiguration();
		try {
			config.load(reader);
		} catch (Exception e) {
			Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream: " + e);
		}
		return config;
	}
}
