// Stand-in for the ClearLag plug-in: its "lagg clear" item sweep (own code, not ClearLag's).
package me.minebuilders.clearlag;

import java.util.ArrayList;
import java.util.List;

import me.minebuilders.clearlag.events.EntityRemoveEvent;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.plugin.java.JavaPlugin;

public class ClearLag extends JavaPlugin {
	// Its plugin.yml, given by the host
	public static final String DESCRIPTION = "name: ClearLag\nversion: 3.2.2\nmain: me.minebuilders.clearlag.ClearLag\n"
			+ "commands:\n  lagg:\n    usage: /<command> clear\n";

	// Gathers the items of the loaded chunks, asks the listeners, removes those still listed
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (args.length != 1 || !args[0].equalsIgnoreCase("clear")) {
			return false;
		}
		int removed = 0;
		for (World world : getServer().getWorlds()) {
			List<Entity> list = new ArrayList<Entity>();
			for (Chunk c : world.getLoadedChunks()) {
				for (Entity e : c.getEntities()) {
					if (e instanceof Item) {
						list.add(e);
					}
				}
			}
			getServer().getPluginManager().callEvent(new EntityRemoveEvent(list));
			for (Entity e : list) {
				e.remove();
				removed++;
			}
		}
		sender.sendMessage(ChatColor.GOLD + "[ClearLag] " + ChatColor.GREEN + "Removed " + removed + " Entities!");
		return true;
	}
}
