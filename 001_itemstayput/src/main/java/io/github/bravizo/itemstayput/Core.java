/*
 * Keeps the plugin's placed display items in the world and supports that with shared helpers.
 * Items are recognised by the localized name "ItemStayPut" on their meta. Items found in loaded
 * chunks are matched against the registered ItemObj map by world:X:Y:Z keys built with floor and
 * offsetLoc, and unmatched ones are removed. The remaining methods map coordinates to chunks, run
 * the Updater and report its result, compare dotted versions, and write timed log lines. A further
 * group turns locale keys into coloured text with [#i] placeholders; the log methods share
 * prevLogEventMillis as their running baseline.
 */
package io.github.bravizo.itemstayput;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class Core extends ItemPluginDependent {
	// vars
	public BukkitTask taskid;
	/**
	 * Time of the last logged event; 0 means no baseline yet, so no elapsed time is shown.
	 */
	public Long prevLogEventMillis = 0L;
	/**
	 * Probe stack that isEntitiesLoaded drops and removes again.
	 */
	private static ItemStack testItemstack = new ItemStack(Material.FEATHER);
	/**
	 * Added to a block's corner to centre an item on it and lift it just above the top face; a
	 * block at 10,64,-3 gives 10.5,65.05,-2.5.
	 */
	private static Vector dropOffset = new Vector(0.5, 1.05, 0.5);

	// constructor
	public Core(ItemStayPut plugin) {
		super(plugin);
	}

	// secondary events (core)
	public void checkItemsPersist() {
		// Each registered ItemObj is asked to respawn itself through respawnIfDead.
		for (ItemObj itemObj : getItemObjs().values()) {
			itemObj.respawnIfDead();
		}
	}

	public Boolean isItemOurs(Item item) {
		return isItemOurs(item.getItemStack());
	}

	/**
	 * True only when the stack has meta and its localized name is exactly "ItemStayPut"; stacks
	 * without meta give false.
	 */
	public Boolean isItemOurs(ItemStack itemstack) {
		Boolean rc = false;
		if (itemstack.hasItemMeta()) {
			ItemMeta meta = itemstack.getItemMeta();
			if (meta != null) {
				String name = meta.getLocalizedName();
				if ("ItemStayPut".equals(name))
					rc = true;
			}
		}
		return rc;
	}

	/**
	 * Only chunks that are already loaded are scanned, so items in unloaded chunks are left alone.
	 */
	public void purgeLostItems() {
		for (World world : getServer().getWorlds()) {
			for (Chunk chunk : world.getLoadedChunks()) {
				purgeLostItems(chunk);
			}
		}
	}

	public void purgeLostItems(Chunk chunk) {
		for (Entity entity : chunk.getEntities()) {
			if (entity instanceof Item && isItemOurs((Item) entity)) {
				Item eItem = (Item) entity;
				// The item's own position is tested, and isItemObjAtLoc also tries its offset
				// spot, so either form of key can keep the item.
				if (!isItemObjAtLoc(eItem.getLocation())) {
					eItem.remove();
				}
			}
		}
	}

	/**
	 * If the starting block is not empty, the offset is added to loc's own coordinates, fractions
	 * included, not to a block corner. If it is empty, for example air at y=70 above ground at
	 * y=64, the walk reaches the y=64 block and the result is x+0.5, 65.05, z+0.5 from that
	 * block's corner.
	 */
	public Location offsetLoc(Location loc) {
		Block bl = loc.getBlock();
		// drop down to the first non-empty block, or to the void below the world
		if (bl.isEmpty()) {
			// Stopping at VOID_AIR ends the walk below the world floor when no solid block lies
			// beneath.
			while (bl.isEmpty() && bl.getType() != Material.VOID_AIR)
				bl = bl.getRelative(BlockFace.DOWN);
			loc = bl.getLocation();
		}
		return new Location(loc.getWorld(), loc.getX() + dropOffset.getX(), loc.getY() + dropOffset.getY(),
				loc.getZ() + dropOffset.getZ(), 0f, 0f);
	}

	public Boolean isItemObjAtLoc(Location loc) {
		Boolean found = false;
		// Keys use the form worldname:X:Y:Z with each coordinate floored, as ItemObj.getLocKey does.
		// Both the given location and its offset drop spot are tried, so either a block location or
		// an item position can match.
		String key1 = loc.getWorld().getName() + ":" + floor(loc.getX()) + ":" + floor(loc.getY()) + ":"
				+ floor(loc.getZ());
		Location loc1 = offsetLoc(loc);
		String key2 = loc1.getWorld().getName() + ":" + floor(loc1.getX()) + ":" + floor(loc1.getY()) + ":"
				+ floor(loc1.getZ());
		// The raw key is tried first and the offset key only when that misses.
		found = getItemObjs().keySet().contains(key1);
		if (!found)
			found = getItemObjs().keySet().contains(key2);
		return found;
	}

	/**
	 * Returns TooFar, NotSolid, NoSpace, Occupied or OK, and the first rule that fails decides the
	 * result.
	 */
	public String isTargetBlockOK(Block target) {
		String msg = "OK";
		if (target == null) {
			msg = "TooFar";
		} else if ((target.getType() == Material.AIR) || (target.getType() == Material.WATER)
				|| (target.getType() == Material.LAVA)) {
			// Air, water and lava are refused as a base.
			msg = "NotSolid";
		} else if ((target.getRelative(BlockFace.UP).getType() != Material.AIR)
				&& !target.getRelative(BlockFace.UP).getType().toString().contains("WALL_SIGN")
				&& !target.getRelative(BlockFace.UP).getType().toString().contains("ITEM_FRAME")) {
			// The block above must be air, or a material whose name contains WALL_SIGN or
			// ITEM_FRAME.
			msg = "NoSpace";
		} else if (getCore().isItemObjAtLoc(getCore().offsetLoc(target.getLocation()))) {
			msg = "Occupied";
		}
		return msg;
	}

	// secondary events (chunk tools)
	public Boolean isInChunk(Chunk chunk, String itemLocKey) {
		// Location format is String key = worldname:X:Y:Z
		String worldName = itemLocKey.split(":")[0];
		// x comes from field 1 and z from field 3, and the Y field is not used. A key with fewer
		// than four fields throws ArrayIndexOutOfBoundsException, and a non-numeric field throws
		// NumberFormatException.
		double x = Double.valueOf(itemLocKey.split(":")[1]);
		double z = Double.valueOf(itemLocKey.split(":")[3]);
		return isInChunk(chunk, worldName, x, z);
	}

	public Boolean isInChunk(Chunk chunk, String worldName, double x, double z) {
		Boolean rc = false;
		if (chunk.isLoaded() && worldName.equals(chunk.getWorld().getName())) {
			// Flooring and then shifting right by 4 divides by 16 rounding down: x=-1.5 floors to
			// -2 and lands in chunk -1, while x=31.9 floors to 31 and lands in chunk 1.
			int chx = floor(x) >> 4;
			int chz = floor(z) >> 4;
			rc = (chx == chunk.getX() && chz == chunk.getZ());
		}
		return rc;
	}

	public Boolean isChunkLoaded(String worldName, double x, double z) {
		Boolean rc = false;
		// An unknown world name gives false.
		World world = Bukkit.getWorld(worldName);
		if (world != null) {
			int chx = floor(x) >> 4;
			int chz = floor(z) >> 4;
			rc = world.isChunkLoaded(chx, chz);
		}
		return rc;
	}

	public Boolean isEntitiesLoaded(String worldName, double x, double z) {
		Boolean rc = false;
		if (isChunkLoaded(worldName, x, z)) {
			World world = Bukkit.getWorld(worldName);
			Location loc = new Location(world, x, 250.0, z);
			// drop a temp item above the location for testing
			Item fakeItem = loc.getWorld().dropItem(loc, testItemstack);
			rc = fakeItem.isValid();
			fakeItem.remove();
			Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + 
					"isEntitiesLoaded -" + 
					" chx = " + loc.getChunk().getX() + 
					" chz = " + loc.getChunk().getZ() + 
					" --- rc: " + rc);
		}
		return rc;
	}

	// common math
	public static int floor(double num) {
		// The cast truncates toward zero. For a non-integral negative, the sign bit subtracts one
		// more: -2.5 casts to -2 and returns -3, while 2.5 returns 2.
		final int floor = (int) num;
		return floor == num ? floor : floor - (int) (Double.doubleToRawLongBits(num) >>> 63);
	}

	// update checker
	public void checkUpdates() {
		checkUpdates(false);
	}

	public void checkUpdates(Boolean verbose) {
		// check for updates and report the results
		Updater.UpdateType updatetype = null;
		ChatColor msgColor = ChatColor.RESET;
		if (Settings.consoleMsgsUseColor)
			msgColor = ChatColor.GREEN;
		String updmsg1 = msgColor + translate("systemmsg10");
		String updmsg2 = msgColor + translate("systemmsg20");
		String resultmsg = msgColor + " ";
		if (Settings.updates != null) {
			// "auto" or "replace" runs the DEFAULT update type, and "check" or "check_only" runs
			// NO_DOWNLOAD. Any other value, or null, leaves updatetype null, so no check runs and
			// nothing is printed.
			if (Settings.updates.equalsIgnoreCase("auto") || Settings.updates.equalsIgnoreCase("replace")) {
				updatetype = Updater.UpdateType.DEFAULT;
				updmsg1 = msgColor + translate("systemmsg30");
				updmsg2 = msgColor + translate("systemmsg20");
			} else if (Settings.updates.equalsIgnoreCase("check") || Settings.updates.equalsIgnoreCase("check_only")) {
				updatetype = Updater.UpdateType.NO_DOWNLOAD; // check only
				updmsg1 = msgColor + translate("systemmsg50");
				updmsg2 = msgColor + translate("systemmsg60");
			}
		}
		if (updatetype != null) {
			Updater updater = new Updater(getPlugin(), 463604, getPlugin().getPluginFile(), updatetype, verbose);
			// The outcome is read right after construction and mapped to a translated message;
			// unlisted results get systemmsg190.
			Updater.UpdateResult result = updater.getResult();
			switch (result) {
			case SUCCESS:
				resultmsg = msgColor + translate("systemmsg100", updater.getLatestName());
				break;
			case NO_UPDATE:
				resultmsg = msgColor + translate("systemmsg110", getPlugin().getDescription().getVersion());
				break;
			case DISABLED:
				resultmsg = msgColor + translate("systemmsg120");
				break;
			case FAIL_DOWNLOAD:
				resultmsg = msgColor + translate("systemmsg130");
				break;
			case FAIL_DBO:
				resultmsg = msgColor + translate("systemmsg140");
				break;
			case FAIL_NOVERSION:
				resultmsg = msgColor + translate("systemmsg150");
				break;
			case FAIL_BADID:
				resultmsg = msgColor + translate("systemmsg160");
				break;
			case FAIL_APIKEY:
				resultmsg = msgColor + translate("systemmsg170");
				break;
			case UPDATE_AVAILABLE:
				resultmsg = msgColor + translate("systemmsg180");
				break;
			default:
				resultmsg = msgColor + translate("systemmsg190");
				break;
			}
			// Verbose mode also prints the latest file's name, type, link and game version.
			if (verbose & (updater != null)) {
				Bukkit.getConsoleSender().sendMessage(msgColor + "Latest Name: " + updater.getLatestName());
				Bukkit.getConsoleSender().sendMessage(msgColor + "Latest Type: " + updater.getLatestType());
				Bukkit.getConsoleSender()
						.sendMessage(msgColor + "Latest file link: " + updater.getLatestFileLink());
				Bukkit.getConsoleSender()
						.sendMessage(msgColor + "Latest GameVersion: " + updater.getLatestGameVersion());
			}
		}
		// The three header and result lines are printed only when a mode was recognised.
		if (updatetype != null) {
			Bukkit.getConsoleSender().sendMessage(updmsg1);
			Bukkit.getConsoleSender().sendMessage(updmsg2);
			Bukkit.getConsoleSender().sendMessage(resultmsg);
		}
	}

	public Boolean versionGTE(String V1, String V2) {
		// is V1 greater than or equal to V2?
		// --- only intended for use with numerical dot-separated versions
		Boolean gte = true;
		// Parts are compared left to right and a missing part counts as 0. So "1.10" vs "1.9" is
		// true because 10>9, "1.0" vs "1" is true because the parts are equal, and a null argument
		// also gives true. A non-numeric part throws NumberFormatException.
		if ((V1 != null) && (V2 != null)) {
			String[] V1Parts = V1.split("\\.");
			String[] V2Parts = V2.split("\\.");
			int length = Math.max(V1Parts.length, V2Parts.length);
			for (int i = 0; i < length; i++) {
				int V1Part = i < V1Parts.length ? Integer.parseInt(V1Parts[i]) : 0;
				int V2Part = i < V2Parts.length ? Integer.parseInt(V2Parts[i]) : 0;
				if (V1Part < V2Part) {
					gte = false;
					break;
				}
				if (V1Part > V2Part) {
					gte = true;
					break;
				}
			}
		}
		return gte;
	}

	public String checkVartype(String checkvar) {
		// returns a three-character code representing datatype of a string
		// will return "str" for everything except for ints or doubles
		// --- returns "str" for anything which can't convert into a double
		try {
			@SuppressWarnings("unused")
			double dblvar = 0;
			// Null or unparsable input throws and is reported as "str". "-12" gives int, while
			// "3.5", "1e3" and "+5" give dbl because the pattern allows no plus sign.
			dblvar += Double.valueOf(checkvar);
			// parse succeeded: integer pattern means int, otherwise double
			if (checkvar.matches("\\-?\\d+")) {
				return "int";
			} else {
				return "dbl";
			}
		} catch (Exception e) {
			return "str";
		}
	}

	// tracks elapsed time since last event and adds it to log output
	// sample use:
	// 1) set a baseline log using: log("conversion started");
	// 2) when next capturing a timed event, use: log("conversion ended");
	// 3) if you have an output string, add it to the call:
	// log("job done", "file");
	public void log(String eventDesc, String output) {
		log(eventDesc, null, output, null, true);
	}

	public void log(String eventDesc, String output, String logType) {
		log(eventDesc, null, output, logType, true);
	}

	public void log(String eventDesc, String output, String logType, Boolean showElapsed) {
		log(eventDesc, null, output, logType, showElapsed);
	}

	public void log(String eventDesc) {
		log(eventDesc, null, null, null, true);
	}

	public void log(String eventDesc, Long startMillis) {
		log(eventDesc, startMillis, null, null, true);
	}

	public void log(String eventDesc, Long startMillis, String output, String logType, Boolean showElapsed) {
		// Writes when logging is on, or when the caller's logType equals the configured one.
		if (Settings.logOn || Settings.logType.equals(logType)) {
			Date now = new Date();
			SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
			String stamp = "[" + dtfmt.format(now) + "]";
			Long currMillis = System.currentTimeMillis();
			// A given startMillis replaces the baseline before the gap is measured, so elapsed
			// counts from that start.
			if (startMillis != null)
				prevLogEventMillis = startMillis;
			String elapsed = "";
			// With the baseline at 1000 and now at 3500, the prefix is "(after 2.500s) ".
			if ((prevLogEventMillis > 0) && showElapsed) {
				elapsed = "(after "
						+ String.format("%.3f", Math.abs(((currMillis - prevLogEventMillis) * 1.0D)) / 1000D) + "s) ";
			}
			// Every written entry becomes the baseline for the next call.
			prevLogEventMillis = currMillis;
			// Null output or "file" stores the line in the log file under its timestamp key; any
			// other value sends it to the console.
			if ((output == null) || output.equals("file")) {
				getLogFile().getConfig().set(stamp, elapsed + eventDesc);
				getLogFile().saveConfig();
			} else {
				Bukkit.getConsoleSender().sendMessage(ChatColor.GREEN + stamp + " " + elapsed + eventDesc);
			}

		}
	}

	// translations
	public String translate(String txtKey) {
		// Passing (String) null makes a one-element array holding null, which the loop turns into
		// " " for [#0].
		return translate(txtKey, Bukkit.getConsoleSender(), true, (String) null);
	}

	public String translate(String txtKey, String... args) {
		return translate(txtKey, Bukkit.getConsoleSender(), true, args);
	}

	public String translate(String txtKey, CommandSender sender) {
		return translate(txtKey, sender, true, (String) null);
	}

	public String translate(String txtKey, CommandSender sender, Boolean swapColors, String... args) {
		String locale = null;
		// Players use their stored preference; the console, and players without one, fall back to
		// Settings.default_locale.
		if (sender instanceof Player)
			locale = getLocalePreferences().get(sender);
		if (locale == null)
			locale = Settings.default_locale;
		return translate(txtKey, locale, swapColors, args);
	}

	public String translate(String txtKey, String locale, Boolean swapColors, String... args) {
		// This text is returned when locale strings are absent or the locale is unknown, and then
		// no placeholders or colours are applied. A missing key inside a known locale still gets
		// them.
		String trans = "LOCALE TEXT NOT FOUND: " + txtKey;
		if (getLocaleStrings() != null) {
			LocaleObj locObj = getLocaleStrings().get(locale);
			if (locObj != null) {
				String trtxt = locObj.value(txtKey);
				if (trtxt != null) {
					trans = trtxt;
				}
				if ((args != null) && (args.length > 0)) {
					for (int i = 0; i < args.length; i++) {
						// Null arguments are overwritten in the caller's array itself.
						if (args[i] == null)
							args[i] = " ";
						// "Version [#0]" with args {"2.1"} becomes "Version 2.1".
						trans = trans.replace("[#" + i + "]", args[i]);
					}
				}
				if (swapColors) {
					// Alternate & colour codes become Minecraft colour codes.
					trans = ChatColor.translateAlternateColorCodes('&', trans);
				}
			}
		}
		return trans;
	}

}
