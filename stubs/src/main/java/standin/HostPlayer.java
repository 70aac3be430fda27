// Stand-in host: a player, on line or not (own code, not the real server's).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionDefault;

public class HostPlayer extends HostEntity implements Player {
	private final Host host;
	private final String name;
	boolean op, online;
	// The live stack in the main hand (AIR when empty) and what else was picked up
	ItemStack hand = new ItemStack(Material.AIR);
	final List<ItemStack> others = new ArrayList<ItemStack>();
	private final List<String> messages = new CopyOnWriteArrayList<String>();

	private final PlayerInventory inventory = new PlayerInventory() {
		public ItemStack getItemInMainHand() { return hand; }
	};

	HostPlayer(Host host, String name) {
		super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
				new Location(host.world(), 0.5, 4, 0.5, 0f, 0f));
		this.host = host;
		this.name = name;
	}

	// Every message sent to this player, colour codes stripped
	public List<String> messages() { return messages; }
	public String getName() { return name; }

	public void sendMessage(String message) {
		String s = Host.strip(message);
		messages.add(s);
		System.out.println("[" + name + "] " + s);
	}

	public boolean isOp() { return op; }

	// Declared permissions by their plugin.yml default, others for ops only
	public boolean hasPermission(String perm) {
		PermissionDefault d = host.plugins.permission(perm);
		return d == null ? op : d.getValue(op);
	}

	public EntityType getType() { return EntityType.PLAYER; }
	public boolean isValid() { return online; }
	public void remove() { }
	public PlayerInventory getInventory() { return inventory; }

	// Steps from the eye along the look; the first block not passed through, else the last one reached
	public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
		double yaw = Math.toRadians(loc.getYaw()), pitch = Math.toRadians(loc.getPitch());
		double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
		double y = loc.getY() + 1.62;
		Block b = null;
		for (double d = 0; d <= maxDistance; d += 0.05) {
			b = loc.getWorld().getBlockAt((int) Math.floor(loc.getX() + dx * d), (int) Math.floor(y + dy * d),
					(int) Math.floor(loc.getZ() + dz * d));
			Material m = b.getType();
			if (transparent == null ? m != Material.AIR : !transparent.contains(m)) {
				return b;
			}
		}
		return b;
	}

	// A picked-up stack: into the hand if empty or alike, else aside
	void take(ItemStack s) {
		if (hand.getType() == Material.AIR) {
			hand = s;
		} else if (hand.getType() == s.getType()) {
			hand.setAmount(hand.getAmount() + s.getAmount());
		} else {
			others.add(s);
		}
	}

	@Override
	public boolean equals(Object o) { return o instanceof Player && ((Player) o).getUniqueId().equals(uuid); }

	@Override
	public int hashCode() { return uuid.hashCode(); }
}
