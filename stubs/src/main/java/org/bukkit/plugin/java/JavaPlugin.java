// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder, file;
	private ClassLoader classLoader;
	private Logger logger;
	private boolean isEnabled;

	/**
	 * Does nothing here, whereas Bukkit's constructor throws unless the class was loaded by its
	 * plug-in class loader; the fields stay null until init runs.
	 */
	public JavaPlugin() { }

	// The host hands these over by reflection after creating the plug-in
	final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
		this.file = file;
		this.classLoader = classLoader;
		final String prefix = "[" + description.getName() + "] ";
		logger = new Logger(description.getName(), null) {
			@Override
			public void log(LogRecord r) {
				String msg = prefix + r.getMessage();
				if (r.getThrown() != null) {
					StringWriter w = new StringWriter();
					r.getThrown().printStackTrace(new PrintWriter(w));
					msg += "\n" + w.toString().trim();
				}
				Bukkit.getConsoleSender().sendMessage(msg);
			}
		};
	}

	// Calls onEnable or onDisable when the state changes
	protected final void setEnabled(boolean enabled) {
		if (isEnabled != enabled) {
			isEnabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	public final boolean isEnabled() { return isEnabled; }
	public final Server getServer() { return server; }
	public final PluginDescriptionFile getDescription() { return description; }
	public final String getName() { return description.getName(); }
	public final File getDataFolder() { return dataFolder; }
	protected final File getFile() { return file; }
	public Logger getLogger() { return logger; }

	public PluginCommand getCommand(String name) {
		// Only the plain name is looked up; Bukkit also tries the name prefixed with the plug-in's
		// name and a colon when the plain one belongs to another plug-in.
		PluginCommand c = server.getPluginCommand(name);
		return c != null && c.getPlugin() == this ? c : null;
	}

	// An entry of the plug-in's own jar, or null
	public InputStream getResource(String filename) {
		if (!(classLoader instanceof URLClassLoader)) {
			return null;
		}
		try {
			// findResource searches only this loader's own URLs, while Bukkit's lookup goes
			// through getResource, which also asks the parent loaders.
			URL url = ((URLClassLoader) classLoader).findResource(filename);
			if (url == null) {
				return null;
			}
			URLConnection c = url.openConnection();
			c.setUseCaches(false);
			return c.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	public void saveResource(String resourcePath, boolean replace) {
		resourcePath = resourcePath.replace('\\', '/');
		InputStream in = getResource(resourcePath);
		if (in == null) {
			throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
		}
		File outFile = new File(dataFolder, resourcePath);
		try {
			if (outFile.exists() && !replace) {
				logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
				return;
			}
			outFile.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(outFile);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
		} catch (IOException e) {
			logger.severe("Could not save " + outFile.getName() + " to " + outFile + ": " + e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
	public void onLoad() { }
	public void onEnable() { }
	public void onDisable() { }
}
