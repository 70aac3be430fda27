/*
 * Checks enabling, disabling and the general commands against a running server, with expected
 * texts taken from the enUS locale file. Enabling must create the data files and print the enable
 * line, and the update check must wait 100 ticks. Settings in config.yml are changed through
 * config() and take effect on restart or reload: log_on, active_aliases and default_locale.
 */
package io.github.bravizo.itemstayput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Enable, disable, help, credits, version and the settings they read. */
class StartTest extends ServerTestBase {

	@Test
	void enableLaysOutTheDataFolderAnnouncesAndChecksForUpdatesLater() throws IOException {
		start();
		for (String name : Arrays.asList("config.yml", "items.yml", "log.yml", "playerlocales.yml", "version_history.yml",
				"Locale/isplocale_enUS.yml", "Locale/isplocale_ptBR.yml", "Locale/isplocale_esCO.yml")) {
			assertTrue(data(name).isFile(), name);
		}
		assertHas(host.console(), "[ItemStayPut] " + msg("systemmsg250", "1.2.0"));
		// The update check has not run by tick 99 and runs on the 100th.
		assertFalse(run("tick 99").contains(msg("systemmsg30")));
		List<String> check = run("tick 1");
		assertHas(check, msg("systemmsg30"));
		assertHas(check, msg("systemmsg160"));
	}

	@Test
	void aServerVersionWithoutTheMcPartIsReportedAndEnablingGoesOn() throws IOException {
		// The version string has no MC part; the property is cleared in the finally block so later
		// starts see the normal version.
		System.setProperty("standin.version", "1.8-R0.1-SNAPSHOT-1981caf-b2425cf");
		try {
			start();
		} finally {
			System.clearProperty("standin.version");
		}
		assertHas(host.console(), "[ItemStayPut] " + msg("systemmsg230"));
		assertHas(host.console(), "[ItemStayPut] " + msg("systemmsg250", "1.2.0"));
	}

	@Test
	void logOnWritesTheEnableStepsToTheLog() throws IOException {
		start();
		// Logging is off by default, so the enable steps aren't in log.yml.
		assertFalse(read("log.yml").contains("OnEnable"));
		config("log_on", "true");
		restart();
		String log = read("log.yml");
		assertTrue(log.contains("OnEnable starting"), log);
		assertTrue(log.contains("Registering the command handler"), log);
		assertTrue(log.contains("OnEnable complete"), log);
	}

	@Test
	void disableRemovesOurItemEntitiesAndSaysSo() throws IOException {
		start();
		holding("Steve", "DIAMOND", 0, 0);
		host.line("as Steve isp place");
		assertEquals(1, items().size());
		assertHas(run("stop"), "[ItemStayPut] " + msg("systemmsg260"));
		// Stopping the server makes the plug-in remove its placed entities.
		assertEquals(0, items().size());
	}

	@Test
	void helpShowsAdminLinesToAdminsOnlyAndAnswersOnlyActiveAliases() throws IOException {
		start();
		List<String> help = run("isp");
		assertHas(help, msg("helpmenu10", "/isp"));
		// The console counts as admin and sees the admin lines; the non-op Alex sees helpmenu60
		// but not helpmenu70.
		assertHas(help, msg("helpamdin10", "/isp"));
		assertEquals(help, run("isp help"));
		host.line("join Alex");
		List<String> alex = as("Alex", "isp help");
		assertHas(alex, msg("helpmenu60", "/isp"));
		assertFalse(alex.contains(msg("helpmenu70", "/isp")));

		List<String> unknown = run("isp frob");
		// An unknown subcommand gets commandmsg40 first, followed by the help.
		assertEquals(msg("commandmsg40"), unknown.get(0));
		assertHas(unknown, msg("helpmenu10", "/isp"));
		assertEquals(help, run("ist help"));
		assertEquals(help, run("itemstay help"));

		config("active_aliases", "isp");
		assertHas(run("isp reload"), msg("commandmsg99"));
		// After reload with active_aliases set to isp, the ist alias prints nothing at all.
		assertEquals(Collections.emptyList(), run("ist help"));
		assertEquals(help, run("isp help"));
	}

	@Test
	void creditsAndVersionNotes() throws IOException {
		start();
		assertEquals(Arrays.asList(msg("helpheader10"), msg("helpheader20"), msg("helpheader30")), run("isp credits"));
		List<String> version = run("isp version");
		assertHas(version, msg("commandmsg110", "1.2.0"));
		// The list of known versions is given in the form "[1.0.0, 1.1.0, 1.2.0]".
		assertHas(version, msg("commandmsg130", "[1.0.0, 1.1.0, 1.2.0]"));
		List<String> notes = run("isp version 1.1.0");
		assertEquals(msg("commandmsg200", "1.1.0"), notes.get(1));
		assertTrue(notes.size() > 2 && notes.subList(2, notes.size()).stream().allMatch(l -> l.startsWith("- ")), notes.toString());
		assertEquals(Arrays.asList(msg("commandmsg150", "9.9.9"), msg("commandmsg160", "/isp")), run("isp version 9.9.9"));
	}

	@Test
	void defaultLocaleSetsTheConsoleLanguageAndAnUnknownOneFallsBack() throws IOException {
		start();
		config("default_locale", "ptBR");
		restart();
		// The default locale sets the console's language from the very first enable line.
		assertHas(host.console(), "[ItemStayPut] " + msgIn("ptBR", "systemmsg250", "1.2.0"));
		assertHas(run("isp credits"), msgIn("ptBR", "helpheader30"));
		config("default_locale", "xxYY");
		restart();
		// An unknown code is reported on the console, and replies stay in enUS.
		assertHas(host.console(), "The default locale xxYY specified in config.yml doesn't exist");
		assertHas(run("isp credits"), msg("helpheader30"));
	}
}
