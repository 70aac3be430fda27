// Stand-in host: the in-memory server with its console, players and host verbs (own code, not the real server's).
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import me.minebuilders.clearlag.ClearLag;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Host implements Server {
	final File runDir, pluginsDir;
	private final File userCache;
	private final HostWorld world;
	final Plugins plugins = new Plugins(this);
	final HostScheduler scheduler = new HostScheduler(this);
	private final Map<String, HostPlayer> players = new HashMap<String, HostPlayer>();
	final List<HostPlayer> online = new CopyOnWriteArrayList<HostPlayer>();
	// Every name seen, kept in usercache.txt
	private final Map<UUID, String> names = new HashMap<UUID, String>();
	private final List<String> console = new CopyOnWriteArrayList<String>();
	private long ticks;
	private boolean stopped;

	private final ConsoleCommandSender consoleSender = new ConsoleCommandSender() {
		public void sendMessage(String message) { out(message); }
		public String getName() { return "CONSOLE"; }
		public boolean isOp() { return true; }
		// True for any name here, while on Bukkit the console, though an operator, is refused
		// permissions whose default is false or not op.
		public boolean hasPermission(String name) { return true; }
	};

	public Host(File runDir) {
		this.runDir = runDir;
		pluginsDir = new File(runDir, "plugins");
		userCache = new File(runDir, "usercache.txt");
		world = new HostWorld(this, "world");
		try {
			for (String l : Files.readAllLines(userCache.toPath(), StandardCharsets.UTF_8)) {
				String[] p = l.split(" ", 2);
				if (p.length == 2) {
					names.put(UUID.fromString(p[0]), p[1]);
				}
			}
		} catch (IOException e) {
			// none yet
		}
	}

	// Loads the world's spawn, ClearLag if asked, every plugins/*.jar, and enables them
	public synchronized void start(boolean clearLag) {
		Bukkit.setServer(this);
		pluginsDir.mkdirs();
		world.updateChunks();
		if (clearLag) {
			try {
				plugins.add(new ClearLag(), new PluginDescriptionFile(new ByteArrayInputStream(ClearLag.DESCRIPTION.getBytes(StandardCharsets.UTF_8))),
						null, null);
			} catch (Throwable t) {
				error("Could not load ClearLag", t);
			}
		}
		plugins.loadAll(pluginsDir);
		plugins.enableAll();
		out("Done");
	}

	// One console line: a host verb, else a console command
	public synchronized void line(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			HostPlayer p = Arrays.asList("join", "quit", "op", "deop", "tp", "give", "drop", "as").contains(w[0]) ? player(w[1]) : null;
			switch (w[0]) {
			case "":
				break;
			case "join":
				if (!p.online) {
					p.online = true;
					online.add(p);
					if (!names.containsKey(p.uuid)) {
						names.put(p.uuid, p.getName());
						Writer out = new FileWriter(userCache, true);
						out.write(p.uuid + " " + p.getName() + "\n");
						out.close();
					}
					world.updateChunks();
					out(p.getName() + " joined the game");
					plugins.callEvent(new PlayerJoinEvent(p, p.getName() + " joined the game"));
				}
				break;
			case "quit":
				if (online.remove(p)) {
					p.online = false;
					world.updateChunks();
					out(p.getName() + " left the game");
				}
				break;
			case "op":
			case "deop":
				p.op = w[0].equals("op");
				out("Made " + p.getName() + (p.op ? "" : " no longer") + " a server operator");
				break;
			case "tp":
				p.loc = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
						w.length > 5 ? Float.parseFloat(w[5]) : p.loc.getYaw(), w.length > 6 ? Float.parseFloat(w[6]) : p.loc.getPitch());
				world.updateChunks();
				out("Teleported " + p.getName() + " to " + w[2] + " " + w[3] + " " + w[4]);
				break;
			case "give":
				p.hand = new ItemStack(material(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1);
				out("Gave " + p.hand.getAmount() + " " + p.hand.getType() + " to " + p.getName());
				break;
			case "drop":
				if (p.hand.getType() != Material.AIR) {
					HostItem i = (HostItem) world.dropItem(p.getLocation(), p.hand);
					i.pickupDelay = 40;
					p.hand = new ItemStack(Material.AIR);
					out(p.getName() + " dropped " + i.stack.getAmount() + " " + i.stack.getType());
				}
				break;
			case "as":
				String cmd = line.trim().split("\\s+", 3)[2];
				if (!p.online) {
					out(p.getName() + " is not online");
				} else if (!plugins.dispatch(p, cmd)) {
					p.sendMessage("Unknown command. Type \"/help\" for help.");
				}
				break;
			case "setblock":
				world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])).setType(material(w[4]));
				out("Changed the block at " + w[1] + " " + w[2] + " " + w[3] + " to " + w[4]);
				break;
			case "tick":
				tick(Integer.parseInt(w[1]));
				break;
			case "stop":
				stop();
				break;
			default:
				if (!plugins.dispatch(consoleSender, line)) {
					out("Unknown command. Type \"/help\" for help.");
				}
			}
		} catch (Exception e) {
			out("Bad line '" + line.trim() + "': " + e);
		}
	}

	private static Material material(String name) {
		Material m = Material.getMaterial(name.toUpperCase());
		if (m == null) {
			throw new IllegalArgumentException("unknown material " + name);
		}
		return m;
	}

	// Each tick: the due tasks, then the chunks and the item rules
	public synchronized void tick(int n) {
		for (int i = 0; i < n && !stopped; i++) {
			ticks++;
			scheduler.tick(ticks);
			world.tick();
		}
	}

	// Disables the plug-ins in reverse order
	public synchronized void stop() {
		if (!stopped) {
			stopped = true;
			for (int i = plugins.list.size() - 1; i >= 0; i--) {
				plugins.disable(plugins.list.get(i));
			}
			out("Stopped");
		}
	}

	// Every console message and logger line, colour codes stripped
	public List<String> console() { return console; }

	public synchronized HostPlayer player(String name) {
		HostPlayer p = players.get(name.toLowerCase());
		if (p == null) {
			p = new HostPlayer(this, name);
			players.put(name.toLowerCase(), p);
		}
		return p;
	}

	public HostWorld world() { return world; }

	void out(String message) {
		String s = strip(message);
		console.add(s);
		System.out.println(s);
	}

	void error(String message, Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		out(message + "\n" + w.toString().trim());
	}

	static String strip(String s) { return String.valueOf(s).replaceAll("(?i)\u00A7[0-9A-FK-ORX]", ""); }
	public String getName() { return "StandIn"; }
	// The property stands in for another server build's version string
	public String getVersion() { return System.getProperty("standin.version", "git-StandIn (MC: 1.16.5)"); }
	/**
	 * A fixed false, read from no setting.
	 */
	public boolean getOnlineMode() { return false; }
	public PluginManager getPluginManager() { return plugins; }
	public BukkitScheduler getScheduler() { return scheduler; }
	public List<World> getWorlds() { return Collections.<World>singletonList(world); }
	public World getWorld(String name) { return world.getName().equalsIgnoreCase(name) ? world : null; }
	/**
	 * A snapshot copy, so later joins and quits do not show in it, unlike Bukkit, whose collection
	 * is a view of the online players.
	 */
	public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<HostPlayer>(online); }

	// The online player, else the name last seen with that UUID (null if never seen)
	public OfflinePlayer getOfflinePlayer(final UUID id) {
		for (HostPlayer p : online) {
			if (p.uuid.equals(id)) {
				return p;
			}
		}
		final String name = names.get(id);
		return new OfflinePlayer() {
			public String getName() { return name; }
			public UUID getUniqueId() { return id; }
		};
	}

	public ConsoleCommandSender getConsoleSender() { return consoleSender; }
	public PluginCommand getPluginCommand(String name) { return plugins.commands.get(name.toLowerCase()); }
	public File getUpdateFolderFile() { return new File(pluginsDir, "update"); }
}
