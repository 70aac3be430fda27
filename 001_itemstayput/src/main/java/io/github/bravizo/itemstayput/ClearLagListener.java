/*
 * Keeps this plugin's placed items out of ClearLag's entity removal: at HIGH priority, each
 * registered item object whose stack the core accepts as its own has its entity taken off the
 * event's list.
 */
package io.github.bravizo.itemstayput;

import me.minebuilders.clearlag.events.EntityRemoveEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * ClearLag event listener.
 *
 */
public class ClearLagListener extends ItemPluginDependent implements Listener {

    public ClearLagListener(ItemStayPut plugin) {
        super(plugin);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityRemoveEvent(EntityRemoveEvent event) {
        for (ItemObj itemObj : getItemObjs().values()) {
            if (getCore().isItemOurs(itemObj.getItemStack())) {
                event.getEntityList().remove(itemObj.getItem());
            }
        }
    }

}
