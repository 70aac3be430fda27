// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;

public interface LivingEntity extends Entity {
	Block getTargetBlock(Set<Material> transparent, int maxDistance);
}
