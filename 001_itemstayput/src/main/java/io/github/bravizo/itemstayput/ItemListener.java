/*
 * Bukkit listener that cancels merging, despawning, hopper pickup and entity pickup for any item
 * the core reports as ours through isItemOurs. On join it loads the player's locales and, for
 * operators when the in-game update setting is on, sends a one-time version notice tracked in the
 * version file. Services come from ItemPluginDependent.
 */
package io.github.bravizo.itemstayput;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class ItemListener extends ItemPluginDependent implements Listener {
	
	public ItemListener(ItemStayPut plugin) {
		super(plugin);
	}

	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerJoin(PlayerJoinEvent event) {
		
		final Player player = event.getPlayer();
        
        getRegister().loadPlayerLocales(player);
		if (player.isOp() && Settings.showInGameUpdateMsg) {
		    String opList = getVersionFile().getConfig().getString("last_version_notified");
		    // Notified names are stored space-separated; padding both sides with spaces matches
		    // whole names only, so "Al" is not found in "Alex Bob".
		    if (opList == null || !(" " + opList + " ").contains(" " + player.getName() + " ")) {
			   if (opList == null) {
			     opList = player.getName();
			   } else {
				 opList += " " + player.getName();
			   }
			   getVersionFile().getConfig().set("last_version_notified", opList);
			   getVersionFile().saveConfig();
		        // The name is saved before sending, and the two messages follow 100 ticks after
		        // join.
		        getServer().getScheduler().runTaskLater(getPlugin(), new Runnable(){
		            @Override
		            public void run(){
		            	player.sendMessage(getCore().translate("systemmsg200",player,true, getPlugin().getDescription().getVersion()));
		            	player.sendMessage(getCore().translate("systemmsg210", player, true, getPlugin().getDescription().getVersion()));
					}
		        },100);
	    	} 
		}
	}
	
	
	@EventHandler(priority = EventPriority.HIGHEST,ignoreCancelled = true)
	public void onChunkLoad(ChunkLoadEvent event) {
	}
	
	@EventHandler(priority = EventPriority.HIGHEST,ignoreCancelled = true)
	public void onChunkUnload(ChunkUnloadEvent event) {
	}
	
	/**
	 * Cancels when either the merging item or its target is ours, so a marked item neither absorbs
	 * another nor is absorbed.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void onItemMergeEvent(ItemMergeEvent event) {
		// prevent merges involving our items
		if (getCore().isItemOurs(event.getEntity())) {
			event.setCancelled(true);
		} else if (getCore().isItemOurs(event.getTarget())) {
			event.setCancelled(true);
		}
	}

	
	/**
	 * LOWEST runs first, so handlers at later priorities see the event already cancelled.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onItemDespawnEvent(ItemDespawnEvent event) {
		// prevent our items from despawning
		if (getCore().isItemOurs(event.getEntity())) {
			    event.setCancelled(true);
		}
	}
	
	/**
	 * Covers hoppers and other inventories that take in dropped items.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onInventoryPickupItemEvent(InventoryPickupItemEvent event) {
		// prevent contents being moved to a hopper
		if (getCore().isItemOurs(event.getItem().getItemStack())) {
		    event.setCancelled(true);
		}
	}
	
	/**
	 * Applies to any entity, players and mobs alike.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onEntityPickupItemEvent(EntityPickupItemEvent event) {
		// prevent contents being picked up by entities
		if (getCore().isItemOurs(event.getItem().getItemStack())) {
		    event.setCancelled(true);
		}
	}
}
