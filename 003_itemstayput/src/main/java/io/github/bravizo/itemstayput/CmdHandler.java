/*
 * Handles the plugin's chat and console commands: onCommand accepts a label only when it is among
 * the active aliases, checks the first argument against player and admin permission lists and
 * against console restrictions, then hands each subcommand to its own handler method. Handlers
 * reply through senderMsg, which sends strings from getCore().translate and drops null or empty
 * ones. Delete, remove and import go through confirmRepeat, which keeps one pending command string
 * per sender in cmdPending and returns true only when the identical command is entered again
 * before a delayed task clears it. The root field holds the alias shown in help and error texts
 * and is refreshed on every accepted command.
 */
package io.github.bravizo.itemstayput;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Registered as a CommandExecutor; the core, register, item collection and locale maps are reached
 * through the ItemPluginDependent base.
 */
public class CmdHandler extends ItemPluginDependent implements CommandExecutor {

	/**
	 * Maps each sender to the full argument string awaiting confirmation; there is one entry per
	 * sender, so a new confirmable command replaces an older pending one.
	 */
	private HashMap<CommandSender, String> cmdPending = new HashMap<CommandSender, String>();
	/**
	 * Command prefix inserted into messages; it starts as /isp and is replaced by the first active
	 * alias, e.g. aliases "isp itemstay" give /isp.
	 */
	private String root = "/isp";

	public CmdHandler(ItemStayPut plugin) {
		super(plugin);
	}

	@Override
	/**
	 * COMMAND HANDLER
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Stays true unless the version subcommand reports failure; a false return makes Bukkit
		// print the command's usage text.
		Boolean rc = true;
		// only process commands if one of the aliases are activated
		if(Settings.active_aliases.contains(label.toLowerCase())) {
			// Rebuilt on every accepted call, so a changed alias setting shows up in messages
			// after a reload.
			if(Settings.active_aliases.length() > 0) {
				root = "/" + Settings.active_aliases.split(" ")[0];
			}
			Boolean OKToGo = true;
			// Membership is a substring test on these space-separated lists; each list that
			// contains the word adds a permission the sender must hold, and every failed check
			// sends its own denial message.
			String playerCmds = "credits delete help list place remove version locale drop";
			String adminCmds = "clear import purge reload respawn update updateconfig";
			if (args.length > 0) {
				if (playerCmds.contains(args[0].toLowerCase()) && !hasPermission(sender,"itemstayput.player")) {
					senderMsg(sender, getCore().translate("commandmsg01", sender, true, root, args[0]));
					OKToGo = false;
				}
				if (adminCmds.contains(args[0].toLowerCase()) && !hasPermission(sender,"itemstayput.admin")) {
					senderMsg(sender, getCore().translate("commandmsg01", sender, true, root, args[0]));
					OKToGo = false;
				}
				// The console holds every permission, but commands that use a held item or the
				// sender's location are refused for it, so the later (Player) casts in place,
				// remove and import are only reached by players.
				if (!(sender instanceof Player)) {
					if ("place remove import drop".contains(args[0].toLowerCase())) {
						senderMsg(sender, getCore().translate("commandmsg10", sender, true, root, args[0]));
						OKToGo = false;
					}
					// From the console, respawn is refused when extra arguments follow it.
					if ("respawn".contains(args[0].toLowerCase()) && args.length > 1) {
						senderMsg(sender, getCore().translate("commandmsg20", sender, true, root, args[0]));
						OKToGo = false;
					}
				}
			}
			// A denied command ends here with only its denial messages; a bare command with no
			// arguments shows the help menu.
			if (args.length == 0 || !OKToGo) {
				if(OKToGo) {
					showHelpMenu(sender);
				}
			} else {
				switch (args[0].toLowerCase()) {
					case "drop":
					case "place":
						place((Player)sender);
						break;
					case "credits":
						senderMsg(sender, getCore().translate("helpheader10", sender, true));
						senderMsg(sender, getCore().translate("helpheader20", sender, true));
						senderMsg(sender, getCore().translate("helpheader30", sender, true));
						break;
					// No break: clear empties the item collection and then runs the same purge as
					// the purge subcommand.
					case "clear":
						getItemObjs().clear();
					case "purge":
						// get rid of orphaned items
						getCore().purgeLostItems();
						break;
					case "list":
						listItems(args,sender);
						break;
					case "help":
						showHelpMenu(sender);
						break;
					case "remove":
						removeItems(args,sender);
						break;
					case "delete":
						deleteItem(args,sender);
						break;
					case "import":
						importItems(args,sender);
						break;
					case "reload":
						reloadPlugin(sender);
						break;
					case "update":
						getCore().checkUpdates(true);
						break;
					case "updateconfig":
						getPlugin().updateConfig();
						break;
					// Both spellings reach the locale subcommands, which need players_use_locales
					// enabled; with no second word the locale help is shown.
					case "locales":
					case "locale": {
						if(!Settings.players_use_locales) {
							senderMsg(sender, getCore().translate("commandmsg30", sender, true));
						} else {
							if(args.length < 2) {
								showLocaleHelp(sender);
							} else {
								switch(args[1].toLowerCase()) {
									case "list":
										localesList(args,sender);
										break;
									case "listplayers":
										localesListPlayers(args,sender);
										break;
									case "set":
										localesSet(args,sender);
										break;
									case "clear":
										localesClear(args,sender);
										break;
									default:
										showHelpMenu(sender);
										break;
								}
							}
						}
						break;
					}
					case "version":
						rc = showVersion(args, sender);
						break;
					// Unknown subcommands get an error line followed by the full help menu.
					default:
						senderMsg(sender, getCore().translate("commandmsg40", sender, true));
						// fall back to our help menu
						showHelpMenu(sender);
						break;
				}
			}
		}
		return rc;
	}

	/**
	 * SHOW COMMAND LIST ACCORDING TO TYPE OF SENDER
	 * @param sender
	 */
	public void showHelpMenu(CommandSender sender) {
		senderMsg(sender, ChatColor.GREEN+"====================================================");
		senderMsg(sender, getCore().translate("helpheader10", sender, true));
		senderMsg(sender, getCore().translate("helpmenu10", sender, true, root));
		senderMsg(sender, getCore().translate("helpmenu21", sender, true, root));
		senderMsg(sender, getCore().translate("helpmenu30", sender, true, root));
		senderMsg(sender, getCore().translate("helpmenu40", sender, true, root));
		senderMsg(sender, getCore().translate("helpmenu50", sender, true, root));
		senderMsg(sender, getCore().translate("helpmenu60", sender, true, root));
		// Admin lines are also sent to the console, since hasPermission grants it everything; any
		// line whose translation is empty is skipped by senderMsg.
		if(hasPermission(sender,"itemstayput.admin")) {
			senderMsg(sender, getCore().translate("helpmenu70", sender, true, root));
			senderMsg(sender, getCore().translate("helpmenu80", sender, true, root));
			senderMsg(sender, getCore().translate("helpmenu90", sender, true, root));
			senderMsg(sender, getCore().translate("helpmenu100", sender, true, root));
			senderMsg(sender, getCore().translate("helpamdin10", sender, true, root));
		}
		senderMsg(sender, getCore().translate("helpmenufooter10", sender, true));
		senderMsg(sender, ChatColor.GREEN+"====================================================");
	}

	/**
	 * LOCALE HELP MENU
	 * @param sender
	 */
	public void showLocaleHelp(CommandSender sender) {
		senderMsg(sender, ChatColor.GREEN+"====================================================");
		senderMsg(sender, getCore().translate("helplocale10", sender, true));
		senderMsg(sender, getCore().translate("helplocale20", sender, true, root));
		senderMsg(sender, getCore().translate("helplocale30", sender, true, root));
		senderMsg(sender, getCore().translate("helplocale40", sender, true, root));
		if(hasPermission(sender,"itemstayput.admin")) {
			senderMsg(sender, getCore().translate("helplocale50", sender, true, root));
			senderMsg(sender, getCore().translate("helplocale60", sender, true, root));
			senderMsg(sender, getCore().translate("helpamdin10", sender, true, root));
		}
		senderMsg(sender, ChatColor.GREEN+"====================================================");
	}

	/**
	 * SEND A MESSAGE TO THE SENDER, SKIPPING NULL SENDERS AND EMPTY MESSAGES
	 * @param sender
	 * @param msg
	 */
	public Boolean senderMsg(CommandSender sender, String msg) {
		Boolean rc = false;
		if(sender != null && msg != null && !msg.isEmpty()) {
			sender.sendMessage(msg);
			rc = true;
		}
		return rc;
	}

	/**
	 * NON-PLAYER SENDERS AUTOMATICALLY HAVE PERMISSION
	 * @param sender (command sender)
	 * @param perm (permission string such as "itemstayput.admin")
	 * @return true if permission is granted to the sender
	 */
	public Boolean hasPermission(CommandSender sender, String perm) {
		Boolean rc = false;
		if(!(sender instanceof Player)) {
			rc = true;
		} else {
			Player player = (Player)sender;
			rc = (player.isOp() || player.hasPermission(perm));
		}
		return rc;
	}

	/**
	 * CHECK IF A CONFIRMABLE COMMAND WAS ENTERED AGAIN BY SENDER WITHIN THE TIMEOUT
	 * CALLED BY DELETE, REMOVE & IMPORT
	 * @param sender
	 * @param args
	 * @return
	 */
	public Boolean confirmRepeat(CommandSender sender, String[] args) {
		// The key is the command with its arguments, so only the same command repeated confirms
		// it.
		String cmd = String.join(" ", args);
		Boolean confirm = false;
		// Second identical entry: confirm and drop the pending entry, so a third repeat starts
		// over with a new prompt.
		if(cmdPending.containsKey(sender) && cmdPending.get(sender).equals(cmd)) {
			confirm = true;
			cmdPending.remove(sender);
		} else {
			// First entry, or a different command: store it, prompt with commandmsg50 and schedule
			// its removal after 600 ticks, about 30 seconds at the normal 20 ticks per second.
			// Example: delete 5 followed by delete 5 confirms, while delete 5 then delete 6
			// replaces the pending entry and prompts again.
			cmdPending.put(sender, cmd);
			senderMsg(sender,getCore().translate("commandmsg50", sender, true, root, args[0]));
			getServer().getScheduler().runTaskLater (getPlugin(), new Runnable(){
				@Override
				public void run(){
					cmdPending.remove(sender);
				}
			}, 600L);
		}
		return confirm;
	}

	/**
	 * SIMULATED /DELETE COMMAND
	 * @param args
	 * @param sender
	 * @return
	 */
	public Boolean deleteItem(String [] args, CommandSender sender) {
		// Valid only with a second argument that checkVartype classifies as int, e.g. delete 12;
		// delete alone or delete abc gets the usage message.
		Boolean rc = (args.length > 1);
		if(rc && !getCore().checkVartype(args[1].toLowerCase()).equals("int")) {
			rc = false;
		}
		if(!rc) {
			// command must include the item id
			senderMsg(sender,getCore().translate("commandmsg60", sender, true, root));
		} else {
			int itemID = Integer.valueOf(args[1]);
			// Lookup is by numeric id. Admins and the console (which hasPermission always passes)
			// may delete any item, others only items isItemOwner ties to them, so the (Player)
			// cast is only evaluated for players.
			ItemObj itemObj = getRegister().findItemObj(itemID);
			if(itemObj == null) {
				senderMsg(sender, getCore().translate("commandmsg61", sender, true));
			} else if (!hasPermission(sender,"itemstayput.admin") && !getRegister().isItemOwner(itemObj,(Player)sender)) {
				// sender must have admin permissions to remove/delete other player's items
				senderMsg(sender, getCore().translate("commandmsg66", sender, true));
			} else {
				// On the first entry nothing is deleted and rc stays true; on the confirming
				// repeat rc becomes the register's result, and success is reported with the id.
				if(confirmRepeat(sender,args)) {
					rc = getRegister().deleteItem(itemID);
					if(rc) {
						senderMsg(sender, getCore().translate("commandmsg64", sender, true, itemID+""));
					}
				}
			}
		}
		return rc;
	}

	/**
	 * SIMULATED /REMOVE COMMAND
	 * @param args
	 * @param sender
	 * @return
	 */
	public Boolean removeItems(String[] args,CommandSender sender) {
		// The numeric argument is passed to the register's removeItems together with the player,
		// and the count it returns is reported.
		Boolean rc = (args.length > 1);
		if(rc && !getCore().checkVartype(args[1].toLowerCase()).equals("int")) {
			rc = false;
		}
		if(!rc) {
			// command must include a numeric argument
			senderMsg(sender,getCore().translate("commandmsg70", sender, true, root));
		} else {
			// On the first entry the player gets both the confirmation prompt and commandmsg75
			// with the argument; only the second identical entry performs the removal.
			if(confirmRepeat(sender,args)) {
				//total number of items that player has aimed at by radius
				int count = getRegister().removeItems((Player)sender,Integer.valueOf(args[1]));
				senderMsg(sender, getCore().translate("commandmsg73", sender, true, count+""));
			} else {
				senderMsg(sender, getCore().translate("commandmsg75", sender, true, args[1]));
			}
		}
		return rc;
	}

	//------------------------------------------------------------------------------------
	//	IMPORTING SYSTEM
	//------------------------------------------------------------------------------------
	public Boolean importItems(String[] args, CommandSender sender) {
		Boolean rc = false;
		if(args.length < 2) {
			// command must include name of CSV file to import from
			senderMsg(sender,getCore().translate("commandmsg80", sender, true, root));
		} else {
			// The name is lowercased and gets .csv appended when missing, e.g. import Old becomes
			// old.csv, resolved inside the plugin's data folder.
			String fileName = args[1].toLowerCase();
			if(!fileName.contains(".csv")) fileName += ".csv";
			File file = new File(getPlugin().getDataFolder()+File.separator+fileName);
			// Only an existing regular file reaches confirmation, and the repeat must match the
			// first entry exactly as typed, because confirmRepeat compares the raw arguments.
			if(file.isFile()) {
				if(confirmRepeat(sender,args)) {
					// counts[0] is reported together with the file name; counts[1] is mentioned
					// only when it is above zero.
					int[] counts = getRegister().importItemStayCSV((Player)sender,file);
					senderMsg(sender,getCore().translate("commandmsg81", sender, true, counts[0]+"", fileName));
					if(counts[1] > 0)
						senderMsg(sender,getCore().translate("commandmsg82", sender, true, counts[1]+""));
				}
			} else {
				senderMsg(sender,getCore().translate("commandmsg83", sender, true, fileName));
			}
		}
		return rc;
	}

	/**
	 * RETURN ITEM COUNT LISTED BY OWNER
	 * @param sender
	 * @return
	 */
	public boolean listItems(String[] args, CommandSender sender) {
		// Returns false when the collection is empty, the range is not an integer or nothing falls
		// within range, and true after a listing.
		boolean rc = true;
		if(getItemObjs().size() == 0) {
			senderMsg(sender, getCore().translate("commandmsg84", sender, true));
			rc = false;
		} else {
			// A range of 0 and a null location are passed when no range is given or the sender is
			// the console; a player's numeric range also passes their current location.
			Integer range = 0;
			Location playerLoc = null;
			if(sender instanceof Player) {
				if(args.length > 1) {
					if(!getCore().checkVartype(args[1].toLowerCase()).equals("int")) {
						// range value entered for listing items is invalid
						senderMsg(sender, getCore().translate("commandmsg87", sender, true, root));
						rc = false;
					} else {
						range = Integer.valueOf(args[1]);
						playerLoc = ((Player)sender).getLocation();
					}
				}
			}
			if(rc) {
				// Keys are "world : owner" strings, each mapped to integer-keyed item
				// descriptions; both TreeMap levels keep their keys sorted.
				TreeMap<String,TreeMap<Integer,String>> ownersItemList = getRegister().getItemListByOwner(playerLoc, range);
				if(ownersItemList.size() == 0) {
					// no items found within range
					senderMsg(sender, getCore().translate("commandmsg88", sender, true));
					rc = false;
				} else {
					String showOneOwner = null;
					// Players without admin see only groups whose owner part equals their own
					// name; admins and the console see every group.
					if(sender instanceof Player && !hasPermission(sender,"itemstayput.admin")) {
						showOneOwner = sender.getName();
					}
					senderMsg(sender, getCore().translate("commandmsg85", sender, true));
					senderMsg(sender, getCore().translate("commandmsg86", sender, true));
					for(String woKey : ownersItemList.keySet()) {
						// Each key is split on " : ", e.g. "world_nether : owner1" gives
						// world_nether and owner1; the group header shows how many descriptions it
						// holds in parentheses.
						String worldName = woKey.split(" : ")[0];
						String ownerName = woKey.split(" : ")[1];
						if( showOneOwner == null || showOneOwner.equals(ownerName) ) {
							senderMsg(sender,"   "+ ChatColor.AQUA + worldName +" : "+ ownerName +ChatColor.GREEN+ " (" + ChatColor.YELLOW + ownersItemList.get(woKey).size() + ChatColor.GREEN + ")");
							for(String desc : ownersItemList.get(woKey).values()) {
								senderMsg(sender, "       " + ChatColor.AQUA + desc);
							}
						}
					}
				}
			}
		}
		return rc;
	}

	//---------------------------------------------------------------------------------------------
	// PLACE THE ITEM IN HAND ON THE TARGET BLOCK
	//---------------------------------------------------------------------------------------------
	public void place(Player player) {
		// Reads the main-hand stack; an empty hand reports as AIR and gets commandmsg90.
		ItemStack item=player.getInventory().getItemInMainHand();
        if(item == null || item.getType() == Material.AIR) {
			senderMsg(player, getCore().translate("commandmsg90", player, true));
		} else {
			// With a null set, getTargetBlock treats only air as see-through and looks at most
			// Settings.viewDistance blocks ahead.
			Block target = player.getTargetBlock(null, Settings.viewDistance);
			// isTargetBlockOK returns a status word. The four known refusals each send their
			// message and return; any other value counts as acceptable, and the held item is
			// registered at the target block's location.
			String targetOK = getCore().isTargetBlockOK(target);
			switch(targetOK) {
				case "TooFar":
					senderMsg(player,getCore().translate("commandmsg91", player, true)); return;
				case "NotSolid":
					senderMsg(player,getCore().translate("commandmsg92", player, true)); return;
				case "NoSpace":
					senderMsg(player,getCore().translate("commandmsg94", player, true)); return;
				case "Occupied":
					senderMsg(player,getCore().translate("commandmsg96", player, true)); return;
				default:
					break;
			}
			getRegister().createItemObj(item,target.getLocation(),player);
		}
	}

	//---------------------------------------------------------------------------------------------
	// HANDLE CONFIG RELOAD
	//---------------------------------------------------------------------------------------------
	public void reloadPlugin(CommandSender sender) {
		// Order: in-memory items are cleared and purged, settings reloaded, player locales loaded
		// and both locale maps checked (warning the sender if either is empty), then items are
		// loaded from file and the resulting count is logged.
		getCore().log("RUNNING RELOAD COMMAND","file","debug");
		getItemObjs().clear();
		getCore().purgeLostItems();
		getPlugin().loadSettings();
		getCore().log("Loading default and player locales from file");
		getRegister().loadPlayerLocales();
		checkLocales(sender, "getLocaleNames");
		checkLocales(sender, "getLocaleStrings");
		getCore().log("Loading items from file");
		getRegister().loadItems();
		getCore().log("**Found " + getItemObjs().size() + " items.");
		// The completion message is sent even when a locale check has warned.
		senderMsg(sender, getCore().translate("commandmsg99", sender, true));
	}

	//---------------------------------------------------------------------------------------------
	// DISPLAY VERSION INFORMATION FROM THE VERSION FILE
	//---------------------------------------------------------------------------------------------
	public Boolean showVersion(String[] args, CommandSender sender) {
		Boolean rc = true;

		// Version history lives under a history section whose keys use underscores for dots, so
		// 1.2 is stored as 1_2; getKeys(true) also lists nested keys.
		ConfigurationSection csect = getVersionFile().getConfig().getConfigurationSection("history");
		// Without a version argument, shows the running version and every history key with
		// underscores turned back into dots; rc becomes false only when the history section is
		// missing.
		if(args.length < 2) {
			senderMsg(sender, getCore().translate("commandmsg110", sender, true, getPlugin().getDescription().getVersion()));
			senderMsg(sender, getCore().translate("commandmsg120", sender, true, root));
			if(csect != null) {
				senderMsg(sender, getCore().translate("commandmsg130", sender, true, csect.getKeys(true).toString().replace("_", ".")));
			} else {
				senderMsg(sender, getCore().translate("commandmsg140", sender, true));
				rc = false;
			}
		} else {
			// With an argument, e.g. version 1.2 looks up history.1_2. When there is no history
			// section the lookup is still tried, and an empty result reports commandmsg170.
			String version = args[1].replace(".", "_");
			if(csect == null || csect.getKeys(true).contains(version)) {
				List<String> history = getVersionFile().getConfig().getStringList("history."+version);
				if(history == null || history.isEmpty()) {
					senderMsg(sender, getCore().translate("commandmsg170", sender, true, args[1]));
					senderMsg(sender, getCore().translate("commandmsg160", sender, true, root));
				} else {
					senderMsg(sender, getCore().translate("commandmsg190", sender, true, getPlugin().getDescription().getVersion()));
					senderMsg(sender, getCore().translate("commandmsg200", sender, true, args[1]));
					for(String line : history) {
						senderMsg(sender, "- "+line);
					}
				}
			} else {
				senderMsg(sender, getCore().translate("commandmsg150", sender, true, args[1]));
				senderMsg(sender, getCore().translate("commandmsg160", sender, true, root));
			}
		}

		return rc;
	}

	//---------------------------------------------------------------------------------------
	//	PLAYER LOCALE METHODS
	//---------------------------------------------------------------------------------------
	public void localesList(String[] args, CommandSender sender) {
		// locale list players is sent to the admin-only player listing.
		if(args.length > 2 && args[2].equalsIgnoreCase("players")) {
			localesListPlayers(args, sender);
		} else {
			Player player = null;
			if(sender instanceof Player) {
				player = (Player)sender;
			}
			// With a third word naming a known locale, every key of the default locale's map is
			// listed, translated into that locale, after a line giving the key count.
			if(args.length>2 && getLocaleNames().keySet().contains(args[2])) {
				// get all keys in the default locale map
				LinkedHashMap<String,Object> map = getLocaleStrings().get(Settings.default_locale).getMap();

				if(args[2].equals(Settings.default_locale) || getLocaleStrings().get(args[2]) != null) {
					senderMsg(sender, ChatColor.RESET+""+map.keySet().size());
					for(Map.Entry<String,Object> entry : map.entrySet()) {
						// brief pause between lines
						try { Thread.sleep(1); } catch(InterruptedException e) {}
						senderMsg(sender, ChatColor.YELLOW + args[2] + " > " + ChatColor.GREEN+ entry.getKey() + " : " + ChatColor.RESET + getCore().translate(entry.getKey(),args[2],true));
					}
				} else {
					senderMsg(sender, getCore().translate("commandmsg210", sender, true, args[2]));
				}
			} else {
				// Otherwise prints an overview: available codes with their names, the loaded
				// locale strings, the player's stored preference if any, and for admins a hint
				// about listing players.
				senderMsg(sender, ChatColor.GREEN+"----------------------------------------------------");
				if(checkLocales(sender, "getLocaleNames")) {
					senderMsg(sender, getCore().translate("commandmsg220", sender, true));
					senderMsg(sender, getCore().translate("commandmsg230", sender, true));
					for(String code : getLocaleNames().keySet()) {
						senderMsg(sender, getCore().translate("commandmsg240", sender, true, code, getLocaleNames().get(code)));
					}
				}
				if(checkLocales(sender, "getLocaleStrings")) {
					senderMsg(sender, getCore().translate("commandmsg250", sender, true));
					senderMsg(sender, ChatColor.GREEN+getLocaleStrings().keySet().toString());
				}
				// list what type of locale this player is using (if there's an existing preference)
				if(player != null && getLocalePreferences().containsKey(player)) {
					senderMsg(sender, getCore().translate("commandmsg260", sender, true));
					senderMsg(sender, ChatColor.GREEN+getLocalePreferences().get(player));
				}
				if(hasPermission(sender,"itemstayput.admin")) {
					senderMsg(sender, getCore().translate("commandmsg270", sender, true, root));
				}
				senderMsg(sender, ChatColor.GREEN+"----------------------------------------------------");
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	public void localesListPlayers(String[] args, CommandSender sender) {
		// Admins only, whether asked as "locale listplayers" or "locale list players".
		if(!hasPermission(sender,"itemstayput.admin")) {
			senderMsg(sender, getCore().translate("commandmsg01", sender, true, root, args[0]));
		} else if(getLocalePreferences().size() >= 1) {
			senderMsg(sender, getCore().translate("commandmsg290", sender, true));
			for(Player player : getLocalePreferences().keySet()) {
				senderMsg(sender, ChatColor.GREEN + player.getName() + ": " + getLocalePreferences().get(player));
			}
		} else {
			senderMsg(sender, getCore().translate("commandmsg280", sender, true));
		}
	}

	//---------------------------------------------------------------------------------------------
	public void localesSet(String[] args, CommandSender sender) {
		Player player = null;
		if(!(sender instanceof Player)) {
			senderMsg(sender, getCore().translate("commandmsg300", sender, true));
		} else {
			player = (Player)sender;
			if(args.length < 3) {
				senderMsg(sender, getCore().translate("commandmsg310", sender, true, root));
			} else {
				// Square brackets are stripped, so [code] is accepted the same as code.
				String playerChoice = args[2];
				playerChoice = playerChoice.replace("[", "").replace("]", "");

				if(checkLocales(sender, "getLocaleNames")) {
					if(!getLocaleNames().keySet().contains(playerChoice)) {
						senderMsg(sender, " ");
						senderMsg(sender, getCore().translate("commandmsg320", sender, true, playerChoice));
						String fixedChoice = "xxXX";
						// An unknown code gets a suggestion when keeping the first two characters
						// and uppercasing the rest gives a known code, e.g. enus becomes enUS;
						// input shorter than four characters is compared as a fixed fallback
						// string instead.
						if(playerChoice.length() >= 4) {
							fixedChoice = playerChoice.substring(0, 2) + playerChoice.substring(2).toUpperCase();
						}
						if(getLocaleNames().keySet().contains(fixedChoice)) {
							senderMsg(sender, getCore().translate("commandmsg330", sender, true,  fixedChoice));
						}
						senderMsg(sender, getCore().translate("commandmsg340", sender, true, root));
					} else {
						// Only a code present in getLocaleNames is stored, and the register stores
						// it.
						getRegister().setPlayerLocale(player, playerChoice);
						senderMsg(sender, getCore().translate("commandmsg350", sender, true,  playerChoice));
					}
				}
			}
		}
	}

	//---------------------------------------------------------------------------------------------
	public void localesClear(String[] args, CommandSender sender) {
		Player player = null;
		// The console is refused; for a player the register clears the stored preference and a
		// confirmation is sent.
		if(!(sender instanceof Player)) {
			senderMsg(sender, getCore().translate("commandmsg300", sender, true));
		} else {
			player = (Player)sender;
			getRegister().clearPlayerLocale(player);
			senderMsg(sender, getCore().translate("commandmsg360", sender, true));
		}
	}

	//---------------------------------------------------------------------------------------------
	public Boolean checkLocales(CommandSender sender, String struct) {
		// struct picks which map to test: the names and strings maps must be non-null and
		// non-empty, the preferences case always passes, and any other value fails. A failure
		// sends the sender a fixed English warning that does not go through translate.
		Boolean rc = false;
	    switch(struct){
        case "getLocaleNames" :
            rc = (getLocaleNames() != null && !getLocaleNames().isEmpty());
            break;
        case "getLocaleStrings" :
            rc = (getLocaleStrings() != null && !getLocaleStrings().isEmpty());
            break;
        case "getLocalePreferences" :
        	rc = true;
            break;
	    }
	    if(!rc) {
	    	senderMsg(sender, ChatColor.RED+"Please notify admin there's a problem with the locale files. The default file may be missing.");
	    }
		return rc;
	}


}
