/*
 * Runs the plugin's chat and console command. onCommand accepts only labels found in the
 * configured alias string and checks player, admin and console limits on the first argument. It
 * then dispatches on that argument to helper methods that act on the item register, the core and
 * the locale maps, and reply through translated messages. All output goes through senderMsg, and
 * permission goes through hasPermission, which passes every non-player sender. Delete, remove and
 * import must be typed twice; confirmRepeat tracks this per sender in cmdPending. Every helper
 * uses the shared root field as the command prefix printed in help and error text.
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
 * Plugin command handler.
 *
 */
public class CmdHandler extends ItemPluginDependent implements CommandExecutor {

    /**
     * Holds, for each sender, the space-joined arguments of the one command waiting for
     * confirmation. A new, different command from the same sender overwrites it. An entry leaves
     * on confirmation or when the delayed task scheduled in confirmRepeat fires.
     */
    private HashMap<CommandSender, String> cmdPending = new HashMap<>();
    /**
     * Prefix inserted into translated messages. It starts as "/isp" and, once a command with a
     * matching label runs, becomes "/" plus the first configured alias; that value stays for later
     * calls and for every helper.
     */
    private String root = "/isp";

    public CmdHandler(ItemStayPut plugin) {
        super(plugin);
    }

    /**
     * Returns true for every label, including ones not in the alias string, which get no reply at
     * all; only the version subcommand can make it return false.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        Boolean rc = true;
        // The alias setting is one space-separated string, and the lower-cased label is matched as
        // a substring of it. For example, with "isp itemstayput" both "ISP" and "itemstayput"
        // pass.
        if (Settings.active_aliases.contains(label.toLowerCase())) {
            if (Settings.active_aliases.length() > 0) {
                // With the setting "isp itemstayput", the first alias gives root the value "/isp".
                root = "/" + Settings.active_aliases.split(" ")[0];
            }
            // 1. check permissions
            Boolean OKToGo = true;
            // Membership in these lists is tested with String.contains, so any first argument that
            // occurs inside the list text is gated the same way; for example, "locale" is covered
            // by "locales".
            String playerCmds = "credits delete help list drop place remove version locale locales";
            String adminCmds = "clear import purge reload respawn update updateconfig";
            // Every check runs even after an earlier one has failed, so a sender can receive more
            // than one refusal; each failure only sends its message and clears OKToGo.
            if (args.length > 0) {
                if (playerCmds.contains(args[0].toLowerCase()) && !hasPermission(sender, "itemstayput.player")) {
                    senderMsg(sender, getCore().translate("commandmsg01", sender, true, root, args[0]));
                    OKToGo = false;
                }
                if (adminCmds.contains(args[0].toLowerCase()) && !hasPermission(sender, "itemstayput.admin")) {
                    senderMsg(sender, getCore().translate("commandmsg01", sender, true, root, args[0]));
                    OKToGo = false;
                }
                // Non-player senders pass both permission checks above. These subcommands cast the
                // sender to Player, so they are refused here instead.
                if (!(sender instanceof Player)) {
                    if ("place drop remove import".contains(args[0].toLowerCase())) {
                        senderMsg(sender, getCore().translate("commandmsg10", sender, true, root, args[0]));
                        OKToGo = false;
                    }
                    if ("respawn".contains(args[0].toLowerCase()) && args.length > 1) {
                        senderMsg(sender, getCore().translate("commandmsg20", sender, true, root, args[0]));
                        OKToGo = false;
                    }
                }
            }
            // With no arguments the help menu is shown. When a check failed, its message was
            // already sent, so nothing else is printed.
            if (args.length == 0 || !OKToGo) {
                if (OKToGo) {
                    showHelpMenu(sender);
                }
            } else {
                switch (args[0].toLowerCase()) {
                    case "credits": {
                        senderMsg(sender, getCore().translate("helpheader10", sender, true));
                        senderMsg(sender, getCore().translate("helpheader20", sender, true));
                        senderMsg(sender, getCore().translate("helpheader30", sender, true));
                        break;
                    }

                    case "delete": {
                        deleteItem(args, sender);
                        break;
                    }

                    case "help":
                        showHelpMenu(sender);
                        break;

                    case "import": {
                        importItems(args, sender);
                        break;
                    }

                    case "list": {
                        listItems(args, sender);
                        break;
                    }

                    case "drop":
                    case "place":
                        place((Player) sender);
                        break;

                    // Unlike purge, clear first empties the in-memory map of item objects and only
                    // then has the core purge lost items.
                    case "clear":
                        getItemObjs().clear();
                        getCore().purgeLostItems();
                        break;

                    case "purge":
                        getCore().purgeLostItems();
                        break;

                    case "reload":
                        reloadPlugin(sender);
                        break;

                    case "remove": {
                        removeItems(args, sender);
                        break;
                    }

                    case "update":
                        getCore().checkUpdates(true);
                        break;

                    case "updateconfig":
                        getPlugin().updateConfig();
                        break;

                    case "version":
                        rc = showVersion(args, sender);
                        break;

                    case "locales":
                    case "locale":
                        // The locale subcommands work only while players may choose locales;
                        // without a second argument the locale help is shown instead.
                        if (!Settings.players_use_locales) {
                            senderMsg(sender, getCore().translate("commandmsg30", sender, true));
                        } else {
                            if (args.length < 2) {
                                // display locale command help information
                                showLocaleHelp(sender);
                            } else {
                                switch (args[1].toLowerCase()) {
                                    case "list":
                                        localesList(args, sender);
                                        break;
                                    case "set":
                                        localesSet(args, sender);
                                        break;
                                    case "clear":
                                        localesClear(args, sender);
                                        break;
                                    // Listing other players' choices needs admin permission on top
                                    // of the player permission checked earlier for "locale".
                                    case "listplayers":
                                        if (!hasPermission(sender, "itemstayput.admin")) {
                                            senderMsg(sender, getCore().translate("commandmsg01", sender, true, root, args[0]));
                                        } else {
                                            localesListPlayers(args, sender);
                                        }
                                        break;
                                    default:
                                        showHelpMenu(sender);
                                        break;
                                }
                            }
                        }
                        break;

                    // Any other first argument gets an unknown-command message followed by the
                    // full help menu.
                    default:
                        senderMsg(sender, getCore().translate("commandmsg40", sender, true));
                        showHelpMenu(sender);
                        break;
                }
            }
        }
        return rc;
    }

    /**
     * Displays the main help menu
     *
     * @param sender
     */
    public void showHelpMenu(CommandSender sender) {
        // Each line goes through senderMsg, so if a translation comes back null or empty that line
        // is dropped rather than sent blank.
        senderMsg(sender, ChatColor.GREEN + "====================================================");
        senderMsg(sender, getCore().translate("helpheader10", sender, true));
        senderMsg(sender, getCore().translate("helpmenu10", sender, true, root));
        senderMsg(sender, getCore().translate("helpmenu21", sender, true, root));
        senderMsg(sender, getCore().translate("helpmenu30", sender, true, root));
        senderMsg(sender, getCore().translate("helpmenu40", sender, true, root));
        senderMsg(sender, getCore().translate("helpmenu50", sender, true, root));
        senderMsg(sender, getCore().translate("helpmenu60", sender, true, root));
        // These options are only visible to admins:
        if (hasPermission(sender, "itemstayput.admin")) {
            // Non-player senders always see these lines, since hasPermission grants them every
            // node.
            senderMsg(sender, getCore().translate("helpmenu70", sender, true, root));
            senderMsg(sender, getCore().translate("helpmenu80", sender, true, root));
            senderMsg(sender, getCore().translate("helpmenu90", sender, true, root));
            senderMsg(sender, getCore().translate("helpmenu100", sender, true, root));
            senderMsg(sender, getCore().translate("helpamdin10", sender, true, root));
        }
        senderMsg(sender, getCore().translate("helpmenufooter10", sender, true));
        senderMsg(sender, ChatColor.GREEN + "====================================================");
    }

    /**
     * Displays information about the locale system.
     *
     * @param sender
     */
    public void showLocaleHelp(CommandSender sender) {
        senderMsg(sender, ChatColor.GREEN + "====================================================");
        senderMsg(sender, getCore().translate("helplocale10", sender, true));
        senderMsg(sender, getCore().translate("helplocale20", sender, true, root));
        senderMsg(sender, getCore().translate("helplocale30", sender, true, root));
        senderMsg(sender, getCore().translate("helplocale40", sender, true, root));
        // As in the main menu, these lines appear for admins and for every non-player sender.
        if (hasPermission(sender, "itemstayput.admin")) {
            senderMsg(sender, getCore().translate("helplocale50", sender, true, root));
            senderMsg(sender, getCore().translate("helplocale60", sender, true, root));
            senderMsg(sender, getCore().translate("helpamdin10", sender, true, root));
        }
        senderMsg(sender, ChatColor.GREEN + "====================================================");
    }

    /**
     * Sends a message to command sender.
     *
     * @param sender is the sender of the command.
     * @param msg is the message to send.
     *
     * @return a boolean value indicating whether successful.
     */
    public Boolean senderMsg(CommandSender sender, String msg) {
        Boolean rc = false;
        // A null sender or a null or empty message sends nothing and returns false, so callers can
        // pass a translation straight through without checking it.
        if (sender != null && msg != null && !msg.isEmpty()) {
            sender.sendMessage(msg);
            rc = true;
        }
        return rc;
    }

    /**
     * Determines if a CommandSender has a certain permission.
     *
     * @param sender is the CommandSender to be checked: console or player.
     * @param perm is the permission to be checked.
     *
     * @return a Boolean value indicating permission status.
     */
    public Boolean hasPermission(CommandSender sender, String perm) {
        Boolean rc = false;
        // console should not be checked against permissions
        if (!(sender instanceof Player)) {
            rc = true;
        } else {
            Player player = (Player) sender;
            // Operators pass whatever node is asked for; other players are checked against perm
            // through Bukkit.
            rc = player.isOp() || player.hasPermission(perm);
        }
        return rc;
    }

    /**
     * Forces players to issue a command a second time before acting.
     *
     * @param sender is the player issuing the command.
     * @param args is the command & parameters entered.
     *
     * @return a Boolean indicating if this the second command.
     */
    public Boolean confirmRepeat(CommandSender sender, String[] args) {
        // The key is every argument joined by spaces. So "delete 5" followed by "delete 6" is not
        // a confirmation: the second call replaces the pending entry and prompts again.
        String cmd = String.join(" ", args);
        Boolean confirm = false;
        // The first call records the command with its arguments and returns false. The same
        // command repeated by the same sender while it is pending returns true and consumes it.
        if (cmdPending.containsKey(sender) && cmdPending.get(sender).equals(cmd)) {
            // second time command is run
            confirm = true;
            cmdPending.remove(sender);
        } else {
            cmdPending.put(sender, cmd);
            // The prompt reads args[0], so args must hold at least one element; every caller
            // passes the full argument array of its subcommand.
            senderMsg(sender, getCore().translate("commandmsg50", sender, true, root, args[0]));

            // scheduler removes the pending command after 30 seconds
            getServer().getScheduler().runTaskLater(getPlugin(), new Runnable() {
                @Override
                public void run() {
                    cmdPending.remove(sender);
                }
            }, 600L);
        }
        return confirm;
    }

    /**
     * Deletes a specific item.
     *
     * @param args is the string array of command parameters.
     * @param sender is the player who initiated the command.
     *
     * @return is a Boolean value indicating success of the command.
     */
    public Boolean deleteItem(String[] args, CommandSender sender) {
        // rc first means the id argument is present and numeric. After that it is only overwritten
        // by the register's delete result, so a missing item, a refused owner or an unconfirmed
        // first call all still return true.
        Boolean rc = args.length > 1;
        if (rc && !getCore().checkVartype(args[1].toLowerCase()).equals("int")) {
            rc = false;
        }
        if (!rc) {
            senderMsg(sender, getCore().translate("commandmsg60", sender, true, root));
        } else {
            // Only reached when checkVartype reported "int" for the argument; for example, "delete
            // 12" looks up item 12 in the register.
            int itemID = Integer.valueOf(args[1]);
            ItemObj itemObj = getRegister().findItemObj(itemID);
            if (itemObj == null) {
                senderMsg(sender, getCore().translate("commandmsg61", sender, true));
            } else {
                // The || short-circuits, so the cast to Player only runs for senders without admin
                // permission; console senders always count as admin here.
                if (hasPermission(sender, "itemstayput.admin") || getRegister().isItemOwner(itemObj,(Player) sender)) {
                    // The first call only records the command and prompts. The deletion happens
                    // when the same "delete <id>" is sent again within the confirmation window.
                    if (confirmRepeat(sender, args)) {
                        rc = getRegister().deleteItem(itemID);
                        if (rc) {
                            senderMsg(sender,getCore().translate("commandmsg64", sender, true, itemID+""));
                        }
                    }
                } else {
                    senderMsg(sender, getCore().translate("commandmsg66", sender, true));
                }
            }
        }
        return rc;
    }

    /**
     * Removes items for the player who sent the command.
     *
     * @param args is the string array of command parameters.
     * @param sender is the player who initiated the command.
     *
     * @return is a Boolean value indicating success of the command.
     */
    public Boolean removeItems(String[] args, CommandSender sender) {
        // Returns true whenever a numeric argument is given, whether or not the removal was
        // confirmed or removed anything.
        Boolean rc = args.length > 1;
        if (rc && !getCore().checkVartype(args[1].toLowerCase()).equals("int")) {
            rc = false;
        }
        if (!rc) {
            senderMsg(sender, getCore().translate("commandmsg70", sender, true, root));
        } else {
            if (confirmRepeat(sender, args)) {
                // The parsed number is handed to the register together with the player, and the
                // count it returns is echoed back. The cast relies on onCommand refusing remove
                // from non-player senders.
                int count = getRegister().removeItems((Player) sender, Integer.valueOf(args[1]));
                senderMsg(sender, getCore().translate("commandmsg73", sender, true, count + ""));
            } else {
                // On the first call the sender gets both the confirmation prompt from
                // confirmRepeat and this message carrying the typed number.
                senderMsg(sender, getCore().translate("commandmsg75", sender, true, args[1]));
            }
        }
        return rc;
    }

    /**
     * Imports items from a CSV file in the plugin data folder.
     *
     * @param args is the string array of command parameters.
     * @param sender is the player who initiated the command.
     *
     * @return is a Boolean value indicating success of the command.
     */
    public Boolean importItems(String[] args, CommandSender sender) {
        Boolean rc = false;
        if (args.length < 2) {
            senderMsg(sender, getCore().translate("commandmsg80", sender, true, root));
        } else {
            // The file name is lower-cased, and ".csv" is appended unless it already appears
            // anywhere in the name. For example, "Shop" becomes "shop.csv" while "old.csv.bak" is
            // kept as is.
            String fileName = args[1].toLowerCase();
            if (!fileName.contains(".csv")) {
                fileName += ".csv";
            }
            File file = new File(getPlugin().getDataFolder() + File.separator + fileName);
            // The file must exist as a regular file before confirmation is asked, so a wrong name
            // fails on the first call and never leaves a pending command.
            if (file.isFile()) {
                if (confirmRepeat(sender, args)) {
                    // counts[0] is reported with the file name; counts[1] gets its own message
                    // only when it is above zero.
                    int[] counts = getRegister().importItemStayCSV((Player) sender, file);
                    senderMsg(sender, getCore().translate("commandmsg81", sender, true, counts[0] + "", fileName));
                    if (counts[1] > 0) {
                        senderMsg(sender, getCore().translate("commandmsg82", sender, true, counts[1] + ""));
                    }
                }
            } else {
                senderMsg(sender, getCore().translate("commandmsg83", sender, true, fileName));
            }
        }
        return rc;
    }

    /**
     * Lists items placed on in the world batched by owner.
     *
     * @param args is the string array of command parameters.
     * @param sender is the player who initiated the command.
     *
     * @return is a Boolean value indicating success of the command.
     */
    public boolean listItems(String[] args, CommandSender sender) {
        // Returns false when nothing is tracked, when the range is not numeric, or when the
        // register finds nothing to list; otherwise it returns true.
        boolean rc = true;
        if (getItemObjs().size() == 0) {
            senderMsg(sender, getCore().translate("commandmsg84", sender, true));
            rc = false;
        } else {
            // check for range parameter:
            Integer range = 0;
            Location playerLoc = null;
            // A range applies only to players who give a numeric second argument. The console, and
            // players without one, pass a null location and range 0 to the register.
            if ((sender instanceof Player) && args.length > 1) {
                if (!getCore().checkVartype(args[1].toLowerCase()).equals("int")) {
                    senderMsg(sender, getCore().translate("commandmsg87", sender, true, root));
                    rc = false;
                } else {
                    range = Integer.valueOf(args[1]);
                    playerLoc = ((Player) sender).getLocation();
                }
            }
            if (rc) {
                // Keys have the form "<world> : <owner>", and each value maps an integer to a
                // description line. TreeMap orders the groups by that key text, so output runs by
                // world and then by owner name.
                TreeMap<String, TreeMap<Integer, String>> ownersItemList = getRegister().getItemListByOwner(playerLoc, range);
                if (ownersItemList.size() == 0) {
                    senderMsg(sender, getCore().translate("commandmsg88", sender, true));
                    rc = false;
                } else {
                    // List items by world and owner.
                    String showOneOwner = null;
                    // Players without admin permission see only groups whose owner part equals
                    // their own name. The two header lines are still sent even if no group
                    // matches.
                    if (sender instanceof Player && !hasPermission(sender, "itemstayput.admin")) {
                        showOneOwner = sender.getName();
                    }
                    senderMsg(sender, getCore().translate("commandmsg85", sender, true));
                    senderMsg(sender, getCore().translate("commandmsg86", sender, true));
                    for (String woKey : ownersItemList.keySet()) {
                        String worldName = woKey.split(" : ")[0];
                        String ownerName = woKey.split(" : ")[1];
                        if (showOneOwner == null || showOneOwner.equals(ownerName)) {
                            // The figure in brackets is the number of entries in the group; a
                            // group with three items prints "(3)".
                            senderMsg(sender, "   " + ChatColor.AQUA + worldName + " : " + ownerName + ChatColor.GREEN + " (" + ChatColor.YELLOW + ownersItemList.get(woKey).size() + ChatColor.GREEN + ")");
                            for (String desc : ownersItemList.get(woKey).values()) {
                                senderMsg(sender, "       " + ChatColor.AQUA + desc);
                            }
                        }
                    }
                }
            }
        }
        return rc;
    } // END ListItems

    /**
     * Places a new item on a block surface.
     *
     * @param player is the player who issued the command.
     */
    public void place(Player player) {
        // An empty main hand comes back as an AIR stack, which gets the same reply as a null
        // stack.
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item != null && item.getType() != Material.AIR) {
            // A null transparent set makes Bukkit treat only air as see-through, so the sight line
            // stops at the first non-air block within Settings.viewDistance.
            Block target = player.getTargetBlock(null, Settings.viewDistance);
            String targetOK = getCore().isTargetBlockOK(target);
            // Any result other than the four named rejections counts as acceptable. In that case
            // the register creates the item object at the target block's location with the held
            // stack and the player.
            switch (targetOK) {
                case "TooFar":
                    senderMsg(player, getCore().translate("commandmsg91", player, true));
                    break;
                case "NotSolid":
                    senderMsg(player, getCore().translate("commandmsg92", player, true));
                    break;
                case "NoSpace":
                    senderMsg(player, getCore().translate("commandmsg94", player, true));
                    break;
                case "Occupied":
                    senderMsg(player, getCore().translate("commandmsg96", player, true));
                    break;
                default:
                    // target is OK...so
                    getRegister().createItemObj(item, target.getLocation(), player);
                    break;
            }
        } else {
            senderMsg(player, getCore().translate("commandmsg90", player, true));
        }
    }

    /**
     * Reloads the plugin settings, locales and items.
     *
     * @param sender is the player who initiated the command.
     */
    public void reloadPlugin(CommandSender sender) {
        getCore().log("RUNNING RELOAD COMMAND", "file", "debug");
        // Runs in a fixed order: tracked items are dropped and lost ones purged, settings are
        // reloaded, locale data is reloaded and checked, and only then are items loaded from file.
        getItemObjs().clear();
        getCore().purgeLostItems();
        getPlugin().loadSettings();
        getCore().log("Loading default and player locales from file");
        getRegister().loadPlayerLocales();
        // A missing locale structure only triggers a warning to the sender; the reload still goes
        // on to load items.
        checkLocales(sender, "getLocaleNames");
        checkLocales(sender, "getLocaleStrings");
        getCore().log("Loading items from file");
        getRegister().loadItems();
        getCore().log("**Found " + getItemObjs().size() + " items.");
        senderMsg(sender, getCore().translate("commandmsg99", sender, true));
    }

    /**
     * Displays plugin version information.
     *
     * @param args is the string array of command parameters.
     * @param sender is the player who initiated the command.
     *
     * @return is a Boolean value indicating success of the command.
     */
    public Boolean showVersion(String[] args, CommandSender sender) {
        Boolean rc = true;
        // Release notes live under a "history" section of the version file, with dots in version
        // numbers stored as underscores; a version "a.b" is looked up as key "a_b".
        ConfigurationSection csect = getVersionFile().getConfig().getConfigurationSection("history");
        if (args.length < 2) {
            senderMsg(sender, getCore().translate("commandmsg110", sender, true, getPlugin().getDescription().getVersion()));
            senderMsg(sender, getCore().translate("commandmsg120", sender, true, root));
            if (csect != null) {
                // Without an argument, every stored key, nested keys included, is listed with
                // underscores turned back into dots.
                senderMsg(sender, getCore().translate("commandmsg130", sender, true, csect.getKeys(true).toString().replace("_", ".")));
            } else {
                senderMsg(sender, getCore().translate("commandmsg140", sender, true));
                // This is the only case that makes onCommand return false: no history section and
                // no version argument.
                rc = false;
            }
        } else {
            // version was specified
            String version = args[1].replace(".", "_");
            // When the history section is absent, this test is skipped. The string-list lookup
            // below then finds nothing and gives the no-history message instead.
            if (csect != null && !csect.getKeys(true).contains(version)) {
                senderMsg(sender, getCore().translate("commandmsg150", sender, true, args[1]));
                senderMsg(sender, getCore().translate("commandmsg160", sender, true, root));
            } else {
                List<String> history = getVersionFile().getConfig().getStringList("history." + version);
                if (history == null || history.isEmpty()) {
                    senderMsg(sender, getCore().translate("commandmsg170", sender, true, args[1]));
                    senderMsg(sender, getCore().translate("commandmsg160", sender, true, root));
                } else {
                    senderMsg(sender, getCore().translate("commandmsg190", sender, true, getPlugin().getDescription().getVersion()));
                    senderMsg(sender, getCore().translate("commandmsg200", sender, true, args[1]));
                    for (String line : history) {
                        senderMsg(sender, "- " + line);
                    }
                }
            }
        }
        return rc;
    }

    /**
     * Displays available locales.
     *
     * @param args is the string array of command parameters.
     * @param sender is the player who initiated the command.
     */
    public void localesList(String[] args, CommandSender sender) {
        // The word "players" as the third argument hands over to the player listing.
        if (args.length > 2 && args[2].equalsIgnoreCase("players")) {
            localesListPlayers(args, sender);
        } else {
            Player player = null;
            if (sender instanceof Player) {
                player = (Player) sender;
            }
            // A known locale code as third argument prints the key count and then every key of the
            // default locale translated into that code. The key set always comes from the default
            // locale, so keys absent from it are never shown.
            if (args.length > 2 && getLocaleNames().keySet().contains(args[2])) {
                LinkedHashMap<String, Object> map = getLocaleStrings().get(Settings.default_locale).getMap();
                // The default code is accepted even if only its strings are loaded; any other code
                // needs its own loaded strings.
                if (!args[2].equals(Settings.default_locale) && getLocaleStrings().get(args[2]) == null) {
                    senderMsg(sender, getCore().translate("commandmsg210", sender, true, args[2]));
                } else {
                    senderMsg(sender, ChatColor.RESET + "" + map.keySet().size());
                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                        // short pause between lines
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                        }
                        senderMsg(sender, ChatColor.YELLOW + args[2] + " > " + ChatColor.GREEN + entry.getKey() + " : " + ChatColor.RESET + getCore().translate(entry.getKey(), args[2], true));
                    }
                }
            } else {
                // Without a locale code, this prints the known codes with names, the codes that
                // have strings loaded, the sender's own preference when a player has one, and an
                // admin-only hint.
                senderMsg(sender, ChatColor.GREEN + "----------------------------------------------------");
                if (checkLocales(sender, "getLocaleNames")) {
                    senderMsg(sender, getCore().translate("commandmsg220", sender, true));
                    senderMsg(sender, getCore().translate("commandmsg230", sender, true));
                    for (String code : getLocaleNames().keySet()) {
                        senderMsg(sender, getCore().translate("commandmsg240", sender, true, code, getLocaleNames().get(code)));
                    }
                }
                if (checkLocales(sender, "getLocaleStrings")) {
                    senderMsg(sender, getCore().translate("commandmsg250", sender, true));
                    senderMsg(sender, ChatColor.GREEN + getLocaleStrings().keySet().toString());
                }
                if (player != null && getLocalePreferences().containsKey(player)) {
                    senderMsg(sender, getCore().translate("commandmsg260", sender, true));
                    senderMsg(sender, ChatColor.GREEN + getLocalePreferences().get(player));
                }
                if (hasPermission(sender, "itemstayput.admin")) {
                    senderMsg(sender, getCore().translate("commandmsg270", sender, true, root));
                }
                senderMsg(sender, ChatColor.GREEN + "----------------------------------------------------");
            }
        }
    }

    /**
     * Lists player locale preferences.
     *
     * @param args is the string array of command parameters.
     * @param sender is the player who initiated the command.
     */
    public void localesListPlayers(String[] args, CommandSender sender) {
        // Preferences are keyed by Player, so each entry prints that player's current name and
        // chosen code.
        if (getLocalePreferences().size() < 1) {
            senderMsg(sender, getCore().translate("commandmsg280", sender, true));
        } else {
            senderMsg(sender, getCore().translate("commandmsg290", sender, true));
            for (Player player : getLocalePreferences().keySet()) {
                senderMsg(sender, ChatColor.GREEN + player.getName() + ": " + getLocalePreferences().get(player));
            }
        }
    }

    /**
     * Sets a player's locale preference.
     *
     * @param args is the string array of command parameters.
     * @param sender is the player who initiated the command.
     */
    public void localesSet(String[] args, CommandSender sender) {
        Player player = null;
        if (!(sender instanceof Player)) {
            senderMsg(sender, getCore().translate("commandmsg300", sender, true));
        } else {
            player = (Player) sender;
            if (args.length < 3) {
                senderMsg(sender, getCore().translate("commandmsg310", sender, true, root));
            } else {
                String playerChoice = args[2];
                // if playerChoice includes brackets "[]", remove them.
                playerChoice = playerChoice.replace("[", "").replace("]", "");
                // If locale names are not loaded, the sender gets the warning from checkLocales
                // and no preference is set.
                if (checkLocales(sender, "getLocaleNames")) {
                    // The preference is stored only when the cleaned choice is a key of the locale
                    // names; anything else gets a rejection and a usage hint.
                    if (!getLocaleNames().keySet().contains(playerChoice)) {
                        senderMsg(sender, " ");
                        senderMsg(sender, getCore().translate("commandmsg320", sender, true, playerChoice));
                        String fixedChoice = "xxXX";
                        // The suggestion upper-cases everything after the second character:
                        // "en_us" becomes "en_US" and "enus" becomes "enUS", while inputs shorter
                        // than four characters are tested as "xxXX". It is shown only when that
                        // form is a known code, and it is never applied automatically.
                        if (playerChoice.length() >= 4) {
                            fixedChoice = playerChoice.substring(0, 2) + playerChoice.substring(2).toUpperCase();
                        }
                        if (getLocaleNames().keySet().contains(fixedChoice)) {
                            senderMsg(sender, getCore().translate("commandmsg330", sender, true, fixedChoice));
                        }
                        senderMsg(sender, getCore().translate("commandmsg340", sender, true, root));
                    } else {
                        getRegister().setPlayerLocale(player, playerChoice);
                        senderMsg(sender, getCore().translate("commandmsg350", sender, true, playerChoice));
                    }
                }
            }
        }
    }

    /**
     * Removes a player's locale preference.
     *
     * @param args is the string array of command parameters.
     * @param sender is the player who initiated the command.
     */
    public void localesClear(String[] args, CommandSender sender) {
        Player player = null;
        if (!(sender instanceof Player)) {
            senderMsg(sender, getCore().translate("commandmsg300", sender, true));
        } else {
            player = (Player) sender;
            // Console senders are refused above because preferences are stored per Player.
            getRegister().clearPlayerLocale(player);
            senderMsg(sender, getCore().translate("commandmsg360", sender, true));
        }
    }

    /**
     * Checks that a locale structure is loaded and notifies the sender if not.
     *
     * @param sender is the player who initiated the command.
     * @param struct is the name of the locale structure being used.
     *
     * @return A Boolean value indicating status.
     */
    public Boolean checkLocales(CommandSender sender, String struct) {
        Boolean rc = false;
        // The struct names match the accessor names. Strings and names pass only when loaded and
        // non-empty, preferences always pass, and any other name leaves rc false and triggers the
        // warning.
        switch (struct) {
            case "getLocaleStrings":
                rc = (getLocaleStrings() != null && !getLocaleStrings().isEmpty());
                break;
            case "getLocaleNames":
                rc = (getLocaleNames() != null && !getLocaleNames().isEmpty());
                break;
            case "getLocalePreferences":
                rc = true;
                break;
        }
        if (!rc) {
            senderMsg(sender, ChatColor.RED + "Please notify admin there's a problem with the locale files. The default file may be missing.");
        }
        return rc;
    } // ******** END checkLocales
}
