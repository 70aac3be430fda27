/*
 * Checks per-player locales and the op's version notice against a running server, reading expected
 * texts from the locale YAML files the plug-in writes. A chosen locale is stored by UUID in
 * playerlocales.yml and must hold across quit, restart, rejoin and reload. Listing and the
 * per-player view differ between ops and non-ops. Setting players_use_locales to false makes every
 * locale subcommand answer one refusal. The version notice is recorded in version_history.yml so
 * that an op hears it only once.
 */
package io.github.bravizo.itemstayput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** Player locales, the op's version notice on join, and the rules they rest on. */
class LocalesTest extends ServerTestBase {

	@Test
	void aChosenLocaleAnswersThePlayerAndSurvivesRestartJoinAndReload() throws IOException {
		start();
		host.line("join Steve");
		String uuid = host.player("Steve").getUniqueId().toString();
		// The confirmation already comes in the newly chosen locale.
		assertEquals(Collections.singletonList(msgIn("ptBR", "commandmsg350", "ptBR")), as("Steve", "isp locale set ptBR"));
		assertHas(as("Steve", "isp credits"), msgIn("ptBR", "helpheader30"));
		assertTrue(read("playerlocales.yml").contains(uuid + ": ptBR"), read("playerlocales.yml"));

		run("quit Steve");
		// Quitting first means the locale has to be read back from playerlocales.yml, not from
		// memory.
		restart();
		run("join Steve");
		assertHas(as("Steve", "isp credits"), msgIn("ptBR", "helpheader30"));
		run("isp reload");
		assertHas(as("Steve", "isp credits"), msgIn("ptBR", "helpheader30"));

		// list as a non-op: the locales and his own, no admin hint
		List<String> list = as("Steve", "isp locale list");
		assertHas(list, msgIn("ptBR", "commandmsg240", "ptBR", "Português (Brasil)"));
		// The line right after the commandmsg260 header is the player's own locale.
		assertEquals("ptBR", list.get(list.indexOf(msgIn("ptBR", "commandmsg260")) + 1));
		assertFalse(list.contains(msgIn("ptBR", "commandmsg270", "/isp")));
		assertHas(as("Steve", "isp locale list ptBR"), "ptBR > helpheader30 : " + msgIn("ptBR", "helpheader30"));
		// Both spellings of the per-player listing are refused to a non-op.
		List<String> refused = Collections.singletonList(msgIn("ptBR", "commandmsg01", "/isp", "locale"));
		assertEquals(refused, as("Steve", "isp locale listplayers"));
		assertEquals(refused, as("Steve", "isp locale list players"));

		// an op sees the admin hint and the players' locales both ways
		run("op Alex", "join Alex");
		assertHas(as("Alex", "isp locale list"), msg("commandmsg270", "/isp"));
		List<String> players = Arrays.asList(msg("commandmsg290"), "Steve: ptBR");
		assertEquals(players, as("Alex", "isp locale listplayers"));
		assertEquals(players, as("Alex", "isp locale list players"));

		// Clearing removes the UUID line, and replies fall back to enUS.
		assertEquals(Collections.singletonList(msg("commandmsg360")), as("Steve", "isp locale clear"));
		assertFalse(read("playerlocales.yml").contains(uuid), read("playerlocales.yml"));
		assertHas(as("Steve", "isp credits"), msg("helpheader30"));
		// With no stored locales, the op gets commandmsg280 instead of a list.
		assertEquals(Collections.singletonList(msg("commandmsg280")), as("Alex", "isp locale listplayers"));
	}

	@Test
	void anOpHearsOfTheVersionOnce100TicksAfterJoining() throws IOException {
		start();
		run("op Steve", "join Steve", "join Alex");
		List<String> heard = host.player("Steve").messages();
		run("tick 99");
		assertEquals(Collections.emptyList(), heard);
		run("tick 1");
		// Both messages arrive together on the 100th tick, and only the op hears them.
		assertEquals(Arrays.asList(msg("systemmsg200", "1.2.0"), msg("systemmsg210", "1.2.0")), heard);
		assertEquals(Collections.emptyList(), host.player("Alex").messages());
		assertTrue(read("version_history.yml").contains("last_version_notified: Steve"));

		restart();
		run("op Steve", "join Steve", "tick 100");
		// After the restart, the name recorded in version_history.yml stops a second notice.
		assertEquals(Collections.emptyList(), host.player("Steve").messages());
	}

	@Test
	void aMiscasedCodeGetsASuggestionAndTheSwitchRefusesEveryLocaleCommand() throws IOException {
		start();
		host.line("join Steve");
		// A code that differs only in case gets the correctly cased suggestion; xx gets none.
		assertEquals(Arrays.asList(" ", msg("commandmsg320", "ptbr"), msg("commandmsg330", "ptBR"), msg("commandmsg340", "/isp")),
				as("Steve", "isp locale set ptbr"));
		assertEquals(Arrays.asList(" ", msg("commandmsg320", "xx"), msg("commandmsg340", "/isp")), as("Steve", "isp locale set xx"));
		assertFalse(read("playerlocales.yml").contains(host.player("Steve").getUniqueId().toString()));
		// a locale nobody uses isn't loaded, so it can't be listed
		assertEquals(Collections.singletonList(msg("commandmsg210", "ptBR")), run("isp locale list ptBR"));
		// The console has no player to set a locale for.
		assertEquals(Collections.singletonList(msg("commandmsg300")), run("isp locale set ptBR"));

		config("players_use_locales", "false");
		run("isp reload");
		for (String sub : Arrays.asList("", " list", " list ptBR", " set ptBR", " clear", " listplayers", " list players")) {
			// The subcommand is passed as the assertion message, so a failure names it.
			assertEquals(Collections.singletonList(msg("commandmsg30")), as("Steve", "isp locale" + sub), sub);
			assertEquals(Collections.singletonList(msg("commandmsg30")), run("isp locale" + sub), sub);
		}
	}

	@Test
	void theSyntaxCheckOfALocaleFileKeepsItsLists() throws IOException {
		start();
		// The quoted list item contains a colon, and the restart's syntax check must write it back
		// unchanged.
		write(data("Locale/isplocale_enUS.yml"), read("Locale/isplocale_enUS.yml") + "\nnotes:\n- \"&aone: two\"\n");
		restart();
		assertEquals(Arrays.asList("&aone: two"), ((Map<?, ?>) new Yaml().load(read("Locale/isplocale_enUS.yml"))).get("notes"));
	}
}
