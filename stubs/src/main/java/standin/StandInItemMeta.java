// Stand-in host: the item meta behind ItemStack (own code, not the real server's).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {
	private String localizedName;

	public boolean hasLocalizedName() { return localizedName != null; }
	public String getLocalizedName() { return localizedName; }
	public void setLocalizedName(String name) { localizedName = name; }

	@Override
	public StandInItemMeta clone() {
		StandInItemMeta m = new StandInItemMeta();
		m.localizedName = localizedName;
		return m;
	}

	public Map<String, Object> serialize() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (localizedName != null) {
			map.put("loc-name", localizedName);
		}
		return map;
	}

	public static StandInItemMeta deserialize(Map<String, Object> map) {
		StandInItemMeta m = new StandInItemMeta();
		if (map.get("loc-name") != null) {
			m.localizedName = map.get("loc-name").toString();
		}
		return m;
	}
}
