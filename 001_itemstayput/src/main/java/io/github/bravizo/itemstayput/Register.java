package io.github.bravizo.itemstayput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Register extends ItemPluginDependent {

	/**
	 * Constructor
	 * @param plugin - ItemStayPut object
	 */
	public Register(ItemStayPut plugin) {
		super(plugin);
	}

	/**
	 * Load all items of the items file into ItemObjs array
	 */
	public void loadItems() {
		loadItems(null);
	}

	/**
	 * Load items file into ItemObjs array
	 * @param chunk - set to null to load all items into memory.
	 * If the items file has a lot of items and lag issues occur, a chunk should be provided 
	 * and only the items needed for that chunk will be loaded
	 */
	public void loadItems(Chunk chunk) {
		getItemsFile().reloadConfig();
		
		ConfigurationSection csect = getItemsFile().getConfig().getConfigurationSection("items");
		if(csect != null) {
			for(String itemKey : csect.getKeys(false)) {
				// With a chunk given, only items in that chunk that are not already in memory are
				// loaded, so items in memory are never replaced by the file copy.
				if(chunk == null || (getCore().isInChunk(chunk, itemKey) && getItemObjs().get(itemKey) == null)) {
					try {
						Map<String,Object> map = getItemsFile().getConfig().getConfigurationSection("items." + itemKey).getValues(true);
						if(map != null) {
							// Air items are never registered, and an entry whose "item" is not an
							// ItemStack throws and is skipped by the catch below.
							if(((ItemStack)map.get("item")).getType() != Material.AIR) {
								ItemObj itemObj = new ItemObj(getPlugin(), map);
								// An entry stored under an older form of its key is dropped, as the
								// item is now saved under its own.
								if (!itemKey.equals(itemObj.getLocKey())) {
									getItemsFile().getConfig().set("items." + itemKey, null);
									getItemsFile().saveConfig();
								}
								// Entries are keyed by location key, so two entries at the same
								// location leave only the later one.
								getItemObjs().put(itemObj.getLocKey(), itemObj);
							}
						}
					}
					catch (Exception e) {
						// skip items that fail to load
					}
				}
			}
		}
	}

	/**
	 * Create an ItemObj
	 * @param itemStack - source of item
	 * @param loc - location to place item
	 * @param player - player that initiated the create
	 * @return
	 */
	public ItemObj createItemObj(ItemStack itemStack, Location loc, Player player) {
		ItemObj itemObj = null;
		// Returns null when an item already occupies the offset location, which the CSV import
		// counts as a repeat.
		if(!getCore().isItemObjAtLoc(getCore().offsetLoc(loc))) {
			itemObj = new ItemObj(getPlugin(), itemStack, loc, player);
		}
		return itemObj;
	}

	/**
	 * Find next available item Id
	 * @return
	 */
	public int getNextItemID() {
		// One more than the highest ID in use, so gaps are not reused: IDs 3 and 7 give 8, and an
		// empty register gives 1.
		int nextID = 0;
		for(ItemObj io : getItemObjs().values()) {
			if(io.getItemID() > nextID) nextID = io.getItemID();
		}
		return nextID + 1;
	}

	/**
	 * Despawn items in a chunk and remove them from the register array
	 * chunk     chunk to look in for spawned items
	 * @return
	 */
	public int despawnInChunk(Chunk chunk) {
		int count = 0;
		ArrayList<String> locKeys = new ArrayList<String>();
		for(String itemLocKey : getItemObjs().keySet()) {
			if(getCore().isInChunk(chunk, itemLocKey)) {
				locKeys.add(getItemObjs().get(itemLocKey).getLocKey());
			}
		}
		// Keys are gathered first so the map is not modified while its key set is being iterated.
		for(String locKey : locKeys) {
			getItemObjs().get(locKey).itemRemove();
			getItemObjs().remove(locKey);
			count += 1;
		}
		return count;
	}

	/**
	 * Find the itemObj that has an ItemID
	 * @param itemID - ItemID to search for
	 * @return
	 */
	public ItemObj findItemObj(Integer itemID) {
		ItemObj itemObj = null;
		// The whole register is scanned, so if two items share an ID the last one visited is
		// returned. Returns null when none match.
		for(ItemObj io : getItemObjs().values()) {
			if(io.getItemID().equals(itemID)) {
				itemObj = io;
			}
		}
		return itemObj;
	}

	/**
	 * Returns boolean whether provided player is the owner of the given ItemObj
	 * @param itemObj
	 * @param player
	 * @return
	 */
	public Boolean isItemOwner(ItemObj itemObj, Player player) {
		// A null item is never owned, so this returns false instead of throwing.
		return (itemObj != null && itemObj.getOwner().getUniqueId().equals(player.getUniqueId()));
	}

	/**
	 * Deletes an item
	 * @param itemId
	 * @return
	 */
	public Boolean deleteItem(int itemId) {
		Boolean rc = false;
		ItemObj itemObj = findItemObj(itemId);
		if(itemObj != null) {
			itemObj.delete();
			rc = true;
		}
		return rc;
	}

	/**
	 * Returns a TreeMap with a list of items organized by owner and World name
	 * @param loc - Location of provided player. used for calculating distances
	 * @param range - Distance radius to find items
	 * @return TreeMap organized by the item owner and the world it is stored in
	 */
	public TreeMap<String,TreeMap<Integer,String>> getItemListByOwner(Location loc, Integer range) {
		TreeMap<Integer,String> itemDescLines = new TreeMap<Integer,String>();
		TreeMap<String,TreeMap<Integer,String>> ownersItemList = new TreeMap<String,TreeMap<Integer,String>>();
		for(ItemObj io : getItemObjs().values()) {
			boolean inRange = true;
			// A null location or a range of zero or less lists every item, and items in other
			// worlds are always excluded otherwise.
			if(loc != null && range > 0) {
				Location ioLoc = io.getLocation();
				if(loc.getWorld() == ioLoc.getWorld()) {
					Double distance = loc.distance(ioLoc);
					if(distance > range) inRange = false;
				}
				else {
					inRange = false;
				}
			}
			if(inRange) {
				// Outer keys sort alphabetically by "world : owner", and inner lines sort by item
				// ID.
				String woKey = io.getWorldName() + " : " + io.getOwner().getName();
				if(ownersItemList.get(woKey) == null) ownersItemList.put(woKey, new TreeMap<Integer,String>());
				itemDescLines = ownersItemList.get(woKey);
				String desc = ChatColor.AQUA + "" + io.getItemID() + " - " + ChatColor.GREEN + "(" + ChatColor.RESET + io.getX() + " : " + io.getY() + " : " + io.getZ() + ChatColor.GREEN + ") " + ChatColor.AQUA + io.getItemStack().getType();
				itemDescLines.put(io.getItemID(), desc);
				ownersItemList.put(woKey, itemDescLines);
			}
		}
		return ownersItemList;
	}

	/**
	 * Removes items from register
	 * - Schedules the deletion of the items within range that the player may remove
	 * @param player
	 * @param range
	 * @return
	 */
	public Integer removeItems(Player player, Integer range) {
		Integer count = 0;
		HashSet<Integer> ids = new HashSet<Integer>();
		for(ItemObj io : getItemObjs().values()) {
			Location loc = null;
			// Items in other worlds keep a null location and are never selected below.
			if(player != null && range != null && io.getWorldName().equals(player.getWorld().getName())) {
				loc = new Location(player.getWorld(), io.getX(), io.getY(), io.getZ());
			}
			if((player.isOp() || player.hasPermission("itemstayput.admin") || getRegister().isItemOwner(io, player)) && loc != null && loc.distance(player.getLocation()) <= range) {
				ids.add(io.getItemID());
			}
		}
		// The set holds each ID once. Each deletion runs on its own tick, with count as the delay:
		// three items run at ticks 1, 2 and 3, and 3 is returned.
		for(final int id : ids) {
			count += 1;
			getServer().getScheduler().runTaskLater(getPlugin(), new Runnable() {
				@Override
				public void run() {
					deleteItem(id);
				}
			}, count);
		}
		return count;
	}

	/**
	 * Read an ItemStay file (*.csv) import all lines into items.yml
	 * @param player
	 * @param file
	 * @return Array of ints where:
	 * int[0] = items added
	 * int[1] = items that were in the original location that were not added
	 */
	public int[] importItemStayCSV(Player player, File file) {
		int itemCount = 0;
		int repeatCount = 0;
		// open file
		String line = " ";
		InputStreamReader ir = null;
		BufferedReader r = null;
		try {
    		FileInputStream input = new FileInputStream(file.getAbsoluteFile());
    		ir = new InputStreamReader(input);
    		r = new BufferedReader(ir);
		}
		catch (Exception e) {
			player.sendMessage(getCore().translate("registermsg10", player, true));
			line = null;
		}
		// read the file into memory
		while (line != null) {
			try {
				line = r.readLine();
			} catch (IOException e) {
				player.sendMessage(getCore().translate("registermsg10", player, true));
				line = null;
			}
			if(line != null) {
				try {
					// Field 0 is ignored. "a,world,10,64,-5,STONE,0" places one STONE with data 0
					// at 10, 64, -5 in "world".
					String[] lineSplit = line.split(","); // fields used: 1 world, 2-4 x/y/z, 5 material, 6 data
					String worldName = lineSplit[1];
					int x = Integer.valueOf(lineSplit[2]);
					int y = Integer.valueOf(lineSplit[3]);
					int z = Integer.valueOf(lineSplit[4]);
					Material material = Material.getMaterial(lineSplit[5]);
					short data = Short.valueOf(lineSplit[6]);
					World world = getServer().getWorld(worldName);
					// Lines with an unknown material or world are reported but counted in neither
					// total.
					if(material == null) {
						player.sendMessage(getCore().translate("registermsg30", player, true, lineSplit[5]));
					}
					if(world == null) {
						player.sendMessage(getCore().translate("registermsg40", player, true, worldName));
					}
					if(material != null && world != null) {
						ItemStack item = new ItemStack(material, 1, data);
						Location loc = new Location(world, x, y, z);
						if(createItemObj(item, loc, player) != null) {
							itemCount += 1;
						}
						else {
							repeatCount += 1;
						}
					}

				}
				catch (Exception e) {
					// A short or non-numeric line is reported and skipped, and reading continues
					// with the next line.
					player.sendMessage(getCore().translate("registermsg50", player, true, line));
				}
			}
		}
		try {
			r.close();
			ir.close();
		} catch (Exception e) {
		}
		return new int[] {itemCount, repeatCount};
	}

	/**
	 * Load the default locale if it exists
	 * @return true if the default locale exists
	 */
	public Boolean loadDefaultLocale() {
		Boolean rc = false;
		try {
			// A default locale of "en" reads "isplocale_en.yml".
			String fileName = "isplocale_" + Settings.default_locale + ".yml";
			FileAccessor localeFile = getLocaleFiles().get(fileName);
			localeFile.checkSyntax();
			LocaleObj localeObj = new LocaleObj(getPlugin(), Settings.default_locale);
			// True only when the locale has a non-empty map. Any exception leaves the result
			// false.
			rc = localeObj.getMap() != null & !localeObj.getMap().isEmpty();
			getLocaleStrings().put(Settings.default_locale, localeObj);
			getLocaleNames().clear();
			getLocaleNames().putAll(localeFile.getLocaleNamesFromFiles());
		}
		catch (Exception e) {}
		return rc;
	}

	/**
	 * Loads playerlocales.yml and corresponding locale files for setting the locale per player
	 * @return false if the default locale can't be loaded
	 */
	public Boolean loadPlayerLocales() {
		// Get the default locale strings and load into memory
		Boolean rc = true;
		// Cleared before loading so locales no longer preferred are dropped, and the default goes
		// in first so player loading reuses it.
		getLocaleStrings().clear();
		rc = loadDefaultLocale();
		// Get the Player's locale string IDs and associate the player with their locale string map
    	loadPlayerLocales(null);
		return rc;
	}

	/**
	 * Loads the locale preference of a player, or of all online players if player is null
	 * @param player
	 * @return
	 */
	public Boolean loadPlayerLocales(Player player) {
		getPlayerLocalesFile().checkSyntax();
		Boolean rc = getPlayerLocalesFile().reloadConfig();
		if(rc) {
			ConfigurationSection csect = getPlayerLocalesFile().getConfig().getConfigurationSection("playerlocales");
			if(csect != null) {
				if(player != null) {
					loadLocPrefFromCSect(csect, player);
				}
				else {
					for(Player p : getPlugin().getServer().getOnlinePlayers()) {
						loadLocPrefFromCSect(csect, p);
					}
				}
			}
		}
		return rc;
	}

	public void loadLocPrefFromCSect(ConfigurationSection csect, Player player) {
		// Preferences are keyed by the player's UUID string. A missing entry removes the player's
		// preference.
		String loc = csect.getString(player.getUniqueId().toString(), null);
		if(loc != null) {
			getLocalePreferences().put(player, loc);
			if(getLocaleStrings().get(loc) == null) {
				getLocaleStrings().put(loc, new LocaleObj(getPlugin(), loc));
			}
		}
		else {
			getLocalePreferences().remove(player);
		}
	}

	/**
	 * Associate the player with the locale ID provided
	 * @param player
	 * @param locale
	 */
	public void setPlayerLocale(Player player, String locale) {
		if(locale != null) {
			getLocalePreferences().put(player, locale);
		}
		else {
			getLocalePreferences().remove(player);
		}
		// Reloaded before writing so the save keeps entries already in the file. Setting null
		// removes the player's entry.
		getPlayerLocalesFile().reloadConfig();
		getPlayerLocalesFile().getConfig().set("playerlocales." + player.getUniqueId().toString(), locale);
		getPlayerLocalesFile().saveConfig();
		loadPlayerLocales(player);
	}

	/**
	 * Remove the locale ID preference of a player
	 * @param player
	 */
	public void clearPlayerLocale(Player player) {
		setPlayerLocale(player, null);
	}
}
