/*
 * Runs the plug-in with ClearLag present and absent. With ClearLag present, one ordinary apple and
 * two placed diamonds lie in the world, and a ClearLag sweep removes just the apple while the
 * diamonds and their list entries stay. Without ClearLag, the plug-in still enables and the lagg
 * command is unknown.
 */
package io.github.bravizo.itemstayput;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

/** With ClearLag present, its sweep leaves our items alone. */
class ClearLagTest extends ServerTestBase {

	@Test
	void sweepRemovesOnlyOrdinaryItems() throws IOException {
		start(true);
		holding("Steve", "DIAMOND", 0, 0);
		host.line("as Steve isp place");
		host.line("tp Steve 3.5 4 0.5 0 45");
		host.line("as Steve isp place");
		// Steve moves away after dropping the apple so he doesn't pick it up before the sweep.
		run("give Steve APPLE 1", "drop Steve", "tp Steve 8.5 4 8.5");
		assertEquals(3, items().size());

		assertHas(run("lagg clear"), "Removed 1 Entities!");
		List<Item> left = items();
		assertEquals(2, left.size());
		left.forEach(i -> assertEquals(Material.DIAMOND, i.getItemStack().getType()));
		// Both diamonds still appear in the plug-in's own list after the sweep.
		assertEquals(2, run("isp list").stream().filter(l -> l.contains("DIAMOND")).count());
	}

	@Test
	void withoutClearLagThePluginEnablesAlone() throws IOException {
		start(false);
		assertHas(host.console(), "[ItemStayPut] " + msg("systemmsg250", "1.2.0"));
		assertHas(run("lagg clear"), "Unknown command");
	}
}
