package io.github.bravizo.itemstayput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

/** Placed items stay put: no despawn, merge, hopper or pickup, and back after their chunk unloads. */
class StayPutTest extends ServerTestBase {

	// The item entities lying at x, z
	List<Item> at(double x, double z) {
		return items().stream().filter(i -> Math.abs(i.getLocation().getX() - x) < 0.1 && Math.abs(i.getLocation().getZ() - z) < 0.1)
				.collect(Collectors.toList());
	}

	// Steve places the item on the grass block x 3 2; the entity lying there
	Item place(String material, int x) {
		holding("Steve", material, x, 0);
		host.line("as Steve isp place");
		List<Item> placed = at(x + 0.5, 2.5);
		assertEquals(1, placed.size());
		return placed.get(0);
	}

	@Test
	void placedItemsOutlastDespawnMergingHoppersAndPickup() throws IOException {
		start();
		run("setblock 3 3 2 HOPPER");
		Item gold = place("GOLD_INGOT", 3);
		Item diamond = place("DIAMOND", 0);
		// the rest of Steve's stack, tagged by the place, thrown at his feet
		run("drop Steve");
		Item thrown = at(0.5, 0.5).get(0);
		// Alex throws a diamond onto the placed one
		run("join Alex", "tp Alex 0.5 4 2.5", "give Alex DIAMOND 1", "drop Alex", "tick 1");
		assertEquals(2, at(0.5, 2.5).size());
		assertEquals(3, diamond.getItemStack().getAmount());
		assertTrue(gold.isValid(), "went into the hopper");

		run("tick 6000");
		assertTrue(diamond.isValid(), "despawned");
		assertTrue(gold.isValid(), "gone from the hopper");
		assertTrue(thrown.isValid(), "thrown stack picked up");
		assertEquals(Material.AIR, host.player("Steve").getInventory().getItemInMainHand().getType());
	}

	@Test
	void anItemComesBackAfterItsChunkUnloadsOnceAPlayerIsNear() throws IOException {
		start();
		Item emerald = place("EMERALD", 100);
		// 10 chunks away its chunk unloads and the entity goes
		run("tp Steve 260.5 4 0.5");
		assertFalse(emerald.isValid());
		// loaded again, but no player within 50 blocks
		run("tp Steve 160.5 4 0.5", "tick 1300");
		assertEquals(0, at(100.5, 2.5).size());
		run("tp Steve 100.5 4 0.5", "tick 30");
		assertEquals(1, at(100.5, 2.5).size());
	}
}
