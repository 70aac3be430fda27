/*
 * Drives the plug-in's item commands through a running server and checks three things: the
 * entities in loaded chunks, the items section of items.yml, and the exact lines sent to console
 * or player. saved() reads the YAML back after each step. csv() writes import files into the data
 * folder. Deleting, removing and importing each answer a first call with a prompt and act only on
 * a repeat. Item positions come from the block under the player's look: for grass at (0, 3, 2) the
 * key is world:0:4:2 and the entity lies at (0.5, 4.05, 2.5).
 */
package io.github.bravizo.itemstayput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** Place, list, delete, remove, import, clear and purge, and the rules they rest on. */
class ItemsTest extends ServerTestBase {

	// items.yml's items section: location key -> saved item
	Map<?, ?> saved() throws IOException {
		Map<?, ?> items = (Map<?, ?>) ((Map<?, ?>) new Yaml().load(read("items.yml"))).get("items");
		// No items section at all, as after the last item goes, counts as empty.
		return items == null ? Collections.emptyMap() : items;
	}

	void csv(String name, String... lines) throws IOException {
		// Lines are joined with newlines and a final newline is added.
		write(data(name), String.join("\n", lines) + "\n");
	}

	static void assertAt(Item item, double x, double y, double z) {
		Location l = item.getLocation();
		// The coordinates are compared as one list, so a failure shows all three at once.
		assertEquals(Arrays.asList(x, y, z), Arrays.asList(l.getX(), l.getY(), l.getZ()));
	}

	@Test
	void placeAndDropPutTheHeldItemCentredOnTheBlockWhereItStaysAndIsSaved() throws IOException {
		start();
		holding("Steve", "DIAMOND", 0, 0);
		assertEquals(Collections.emptyList(), as("Steve", "isp place"));
		run("tick 100");
		assertEquals(1, items().size());
		// Grass at y 3 puts the item 0.05 above the top of that block, centred on x and z.
		assertAt(items().get(0), 0.5, 4.05, 2.5);
		assertEquals(Material.DIAMOND, items().get(0).getItemStack().getType());
		String uuid = host.player("Steve").getUniqueId().toString();
		assertEquals(uuid, ((Map<?, ?>) saved().get("world:0:4:2")).get("owner"));
		run("tp Steve 3.5 4 0.5 0 45");
		as("Steve", "isp drop");
		assertEquals(2, items().size());
		assertEquals(uuid, ((Map<?, ?>) saved().get("world:3:4:2")).get("owner"));
		// the block at x -1, beside the one at x 0
		run("tp Steve -0.5 4 0.5 0 45");
		assertEquals(Collections.emptyList(), as("Steve", "isp place"));
		assertEquals(3, items().size());
		// x -0.5 maps to block -1, not 0, so the key keeps the negative coordinate.
		assertEquals(uuid, ((Map<?, ?>) saved().get("world:-1:4:2")).get("owner"));
	}

	@Test
	void anItemSavedUnderAKeyThatTruncatedItsCoordinatesIsSavedAgainUnderItsOwn() throws IOException {
		start();
		holding("Steve", "DIAMOND", -1, 0);
		as("Steve", "isp place");
		// The key is rewritten to the one that truncating -0.5 would give, while the entity stays
		// at -0.5.
		write(data("items.yml"), read("items.yml").replace("world:-1:4:2", "world:0:4:2"));
		// The plug-in reads a file at most once a second, so it would otherwise miss the rewrite.
		pause();
		run("isp reload");
		// After reload the item is keyed by its own block again, and only one entity exists.
		assertEquals(Collections.singleton("world:-1:4:2"), saved().keySet());
		assertEquals(1, items().size());
	}

	@Test
	void placeIsRefusedWhenOccupiedEmptyHandedOutOfReachCoveredOrFromTheConsole() throws IOException {
		start();
		holding("Steve", "DIAMOND", 0, 0);
		as("Steve", "isp place");
		assertEquals(Arrays.asList(msg("commandmsg96")), as("Steve", "isp place"));
		run("join Alex");
		assertEquals(Arrays.asList(msg("commandmsg90")), as("Alex", "isp place"));
		// the grass is some 9 blocks along the look, beyond view_distance 8
		run("tp Steve 0.5 4 0.5 0 10");
		assertEquals(Arrays.asList(msg("commandmsg92")), as("Steve", "isp place"));
		// Stone on the block above the grass and on the one above that leaves no room to place.
		run("tp Steve 4.5 4 0.5 0 45", "setblock 4 4 2 STONE", "setblock 4 5 2 STONE");
		assertEquals(Arrays.asList(msg("commandmsg94")), as("Steve", "isp place"));
		assertEquals(Arrays.asList(msg("commandmsg10", "/isp", "place")), run("isp place"));
		assertEquals(Arrays.asList(msg("commandmsg10", "/isp", "drop")), run("isp drop"));
		// None of the refusals added an entity or a saved entry.
		assertEquals(1, items().size());
		assertEquals(1, saved().size());
	}

	@Test
	void listGroupsItemsByWorldAndOwner() throws IOException {
		start();
		assertEquals(Arrays.asList(msg("commandmsg84")), run("isp list"));
		holding("Steve", "DIAMOND", 0, 0);
		as("Steve", "isp place");
		// A header pair, then one line per world and owner with the count, then numbered item
		// lines with coordinates and material.
		List<String> list = Arrays.asList(msg("commandmsg85"), msg("commandmsg86"), "   world : Steve (1)",
				"       1 - (0.5 : 4.05 : 2.5) DIAMOND");
		assertEquals(list, run("isp list"));
		// With Steve's own items and range 10, he gets the same list as the console.
		assertEquals(list, as("Steve", "isp list 10"));
		assertEquals(Arrays.asList(msg("commandmsg87", "/isp")), as("Steve", "isp list abc"));
	}

	@Test
	void listShowsPlayersTheirOwnGroupAdminsAllAndHonoursTheRange() throws IOException {
		start();
		holding("Steve", "DIAMOND", 0, 0);
		as("Steve", "isp place");
		holding("Alex", "STONE", 6, 0);
		as("Alex", "isp place");
		List<String> alex = as("Alex", "isp list");
		assertHas(alex, "world : Alex (1)");
		assertFalse(alex.stream().anyMatch(l -> l.contains("Steve")), alex.toString());
		run("op Alex");
		assertHas(as("Alex", "isp list"), "world : Steve (1)");
		run("tp Steve 60.5 4 0.5");
		// From x 60.5 the nearest item, Alex's at x 6.5, is 54 blocks away, beyond the range of
		// 10.
		assertEquals(Arrays.asList(msg("commandmsg88")), as("Steve", "isp list 10"));
	}

	@Test
	void deleteTakesARepeatWithinThirtySeconds() throws IOException {
		start();
		holding("Steve", "DIAMOND", 0, 0);
		as("Steve", "isp place");
		List<String> prompt = Arrays.asList(msg("commandmsg50", "/isp", "delete"));
		assertEquals(prompt, as("Steve", "isp delete 1"));
		// 600 ticks at 20 a second is 30 seconds, so the earlier prompt has lapsed and the next
		// call prompts again.
		run("tick 600");
		assertEquals(1, items().size());
		assertEquals(prompt, as("Steve", "isp delete 1"));
		assertEquals(Arrays.asList(msg("commandmsg64", "1")), as("Steve", "isp delete 1"));
		assertEquals(0, items().size());
		assertEquals(Arrays.asList(msg("commandmsg84")), run("isp list"));
		assertEquals(0, saved().size());
	}

	@Test
	void deleteIsForTheOwnerOrAnAdminAndAnswersBadIdsAndUnspawnedItems() throws IOException {
		start();
		holding("Steve", "DIAMOND", 0, 0);
		as("Steve", "isp place");
		run("join Alex");
		assertEquals(Arrays.asList(msg("commandmsg66")), as("Alex", "isp delete 1"));
		assertEquals(Arrays.asList(msg("commandmsg60", "/isp")), run("isp delete x"));
		assertEquals(Arrays.asList(msg("commandmsg61")), run("isp delete 99"));
		assertEquals(1, items().size());
		run("op Alex");
		// An op may delete another's item; the second reply is the confirmation.
		assertEquals(msg("commandmsg64", "1"), as("Alex", "isp delete 1", "isp delete 1").get(1));
		assertEquals(0, items().size());
		// imported far from any player: its chunk isn't loaded, so it never spawned
		csv("far.csv", "1,world,1000,3,1000,GOLD_INGOT,0");
		as("Alex", "isp import far", "isp import far");
		// The CSV's y 3 is the block beneath, so the key's y is 4.
		assertTrue(saved().containsKey("world:1000:4:1000"));
		assertEquals(msg("commandmsg64", "1"), as("Alex", "isp delete 1", "isp delete 1").get(1));
		assertEquals(0, saved().size());
	}

	@Test
	void removeDeletesTheItemsInRangeThePlayerMayRemoveOnePerTick() throws IOException {
		start();
		holding("Steve", "DIAMOND", 0, 0);
		as("Steve", "isp place");
		run("tp Steve 3.5 4 0.5 0 45");
		as("Steve", "isp place");
		run("tp Steve 30.5 4 0.5 0 45");
		as("Steve", "isp place");
		holding("Alex", "STONE", 6, 0);
		as("Alex", "isp place");
		run("tp Steve 1.5 4 0.5");
		// From x 1.5, only Steve's items at x 0 and x 3 are within 10 blocks and his; x 30 is too
		// far and Alex's at x 6 isn't his.
		assertEquals(Arrays.asList(msg("commandmsg50", "/isp", "remove"), msg("commandmsg75", "10")), as("Steve", "isp remove 10"));
		assertEquals(Arrays.asList(msg("commandmsg73", "2")), as("Steve", "isp remove 10"));
		assertEquals(4, items().size());
		// The two matched entities go one per tick, not all at once.
		run("tick 1");
		assertEquals(3, items().size());
		run("tick 1");
		assertEquals(2, items().size());
		assertEquals(2, saved().size());
		// Only the out-of-range item and Alex's item remain saved.
		assertTrue(saved().containsKey("world:30:4:2") && saved().containsKey("world:6:4:2"), saved().toString());
	}

	@Test
	void importPlacesTheCsvLinesAsItemsAfterARepeat() throws IOException {
		start();
		run("join Steve", "op Steve");
		csv("mylist.csv", "1,world,5,3,5,STONE,0", "2,world,8,3,5,DIAMOND,0");
		// The first call only prompts; nothing is placed until the repeat.
		assertEquals(Arrays.asList(msg("commandmsg50", "/isp", "import")), as("Steve", "isp import mylist"));
		assertEquals(0, items().size());
		assertEquals(Arrays.asList(msg("commandmsg81", "2", "mylist.csv")), as("Steve", "isp import mylist"));
		assertEquals(2, items().size());
		assertAt(items().get(0), 5.5, 4.05, 5.5);
		assertEquals(Material.STONE, items().get(0).getItemStack().getType());
		assertEquals(host.player("Steve").getUniqueId().toString(), ((Map<?, ?>) saved().get("world:8:4:5")).get("owner"));
	}

	@Test
	void importReportsBadLinesUnknownMaterialsAndWorldsRepeatsAndMissingFiles() throws IOException {
		start();
		run("join Steve", "op Steve");
		csv("mylist.csv", "1,world,5,3,5,STONE,0", "2,world,5,3,5,STONE,0", "3,world,x,3,5,STONE,0", "4,world,6,3,6,NOPE,0",
				"5,nether,7,3,7,STONE,0");
		as("Steve", "isp import mylist");
		// The line with x as a coordinate is quoted whole; the second STONE line repeats the
		// first's location and is counted by commandmsg82 rather than placed.
		assertEquals(Arrays.asList(msg("registermsg50", "3,world,x,3,5,STONE,0"), msg("registermsg30", "NOPE"),
				msg("registermsg40", "nether"), msg("commandmsg81", "1", "mylist.csv"), msg("commandmsg82", "1")),
				as("Steve", "isp import mylist"));
		assertEquals(1, items().size());
		// The reply names the file with the .csv added.
		assertEquals(Arrays.asList(msg("commandmsg83", "nofile.csv")), as("Steve", "isp import nofile"));
	}

	@Test
	void clearRemovesOurEntitiesUntilReload() throws IOException {
		start();
		holding("Steve", "DIAMOND", 0, 0);
		as("Steve", "isp place");
		run("isp clear");
		assertEquals(0, items().size());
		assertEquals(Arrays.asList(msg("commandmsg84")), run("isp list"));
		// Clear removes entities and the list, but items.yml keeps the entry, so a reload spawns
		// it again.
		assertEquals(1, saved().size());
		pause();
		run("isp reload");
		assertEquals(1, items().size());
		assertHas(run("isp list"), "world : Steve (1)");
	}

	@Test
	void purgeRemovesStrayTaggedStacksAndLeavesPlacedItems() throws IOException {
		start();
		holding("Steve", "DIAMOND", 0, 0);
		as("Steve", "isp place");
		// Drops the rest of the stack tagged by the place; purge must remove it but not the placed
		// item.
		run("drop Steve");
		assertEquals(2, items().size());
		run("isp purge");
		assertEquals(1, items().size());
		assertAt(items().get(0), 0.5, 4.05, 2.5);
		assertHas(run("isp list"), "world : Steve (1)");
		// nothing below it down to the void; a hung purge keeps the host locked, so it isn't stopped
		run("setblock 0 3 2 AIR", "setblock 0 2 2 AIR", "setblock 0 1 2 AIR", "setblock 0 0 2 AIR");
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> run("isp purge"), () -> {
			// Setting host to null makes stopAll skip stopping a host the hung purge still holds.
			host = null;
			return "purge hung";
		});
		assertEquals(1, items().size());
	}
}
