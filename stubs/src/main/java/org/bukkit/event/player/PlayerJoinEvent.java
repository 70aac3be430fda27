// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {
	private final Player player;

	public PlayerJoinEvent(Player playerJoined, String joinMessage) {
		this.player = playerJoined;
	}

	public Player getPlayer() { return player; }
}
