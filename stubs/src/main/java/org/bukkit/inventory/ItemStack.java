// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
	private Material type;
	private int amount;
	private short damage;
	private ItemMeta meta;

	public ItemStack(Material type) { this(type, 1); }
	public ItemStack(Material type, int amount) { this(type, amount, (short) 0); }

	public ItemStack(Material type, int amount, short damage) {
		this.type = type;
		this.amount = amount;
		this.damage = damage;
	}

	public Material getType() { return type; }
	public int getAmount() { return amount; }
	public void setAmount(int amount) { this.amount = amount; }

	// Meta counts once a localized name is set
	public boolean hasItemMeta() { return meta != null && meta.hasLocalizedName(); }

	// A fresh copy; null for AIR
	public ItemMeta getItemMeta() {
		if (type == Material.AIR) {
			return null;
		}
		return meta == null ? new StandInItemMeta() : meta.clone();
	}

	public boolean setItemMeta(ItemMeta itemMeta) {
		meta = itemMeta == null ? null : itemMeta.clone();
		// Always true here, whereas Bukkit returns false when the meta does not fit the item's
		// type.
		return true;
	}

	@Override
	public ItemStack clone() {
		ItemStack s = new ItemStack(type, amount, damage);
		s.setItemMeta(meta);
		return s;
	}

	@Override
	public Map<String, Object> serialize() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("type", type.name());
		if (amount != 1) {
			map.put("amount", amount);
		}
		if (damage != 0) {
			map.put("damage", damage);
		}
		if (hasItemMeta()) {
			map.put("meta", meta);
		}
		return map;
	}

	public static ItemStack deserialize(Map<String, Object> args) {
		Material type = Material.getMaterial(String.valueOf(args.get("type")));
		ItemStack s = new ItemStack(type == null ? Material.AIR : type);
		if (args.get("amount") instanceof Number) {
			s.amount = ((Number) args.get("amount")).intValue();
		}
		if (args.get("damage") instanceof Number) {
			s.damage = ((Number) args.get("damage")).shortValue();
		}
		if (args.get("meta") instanceof ItemMeta) {
			s.setItemMeta((ItemMeta) args.get("meta"));
		}
		return s;
	}

	@Override
	public String toString() {
		return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.getLocalizedName() : "") + "}";
	}
}
