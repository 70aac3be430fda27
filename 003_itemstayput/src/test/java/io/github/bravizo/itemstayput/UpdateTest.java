/*
 * Drives the plug-in's update command, its check after enable and its config upgrade on a test
 * server, checking the chat lines each command returns and the files left on disk. offer writes
 * the JSON listing for the plug-in, with each entry linking to the one jar under updates/files. So
 * each test writes the listing and that jar's text before start, then reads the downloaded copy
 * back through update(). The mode is switched with config plus a reload or restart before a
 * command is run again. Later assertions rely on the files that earlier steps left behind.
 */
package io.github.bravizo.itemstayput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** isp update and the check after enable against the update-service stand-in; isp updateconfig. */
class UpdateTest extends ServerTestBase {

	// The service lists these file names for the plug-in's id, each linking to files/ItemStayPut.jar
	void offer(String... names) throws IOException {
		StringBuilder json = new StringBuilder("[");
		for (String name : names) {
			// json.length() > 1 is false only while the builder still holds just "[", so every
			// entry after the first gets a comma; with no names the listing is "[]".
			json.append(json.length() > 1 ? "," : "").append("{\"name\":\"").append(name)
					.append("\",\"downloadUrl\":\"{base}/files/ItemStayPut.jar\",\"releaseType\":\"release\",\"gameVersion\":\"1.16.5\"}");
		}
		// mkdirs also makes updates/, which the listing file is written into next.
		new File(dir, "updates/files").mkdirs();
		write(new File(dir, "updates/463604.json"), json + "]");
	}

	static String text(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	File update() {
		return new File(dir, "plugins/update/ItemStayPut.jar");
	}

	@Test
	void updateReportsANewerVersionWithCheckAndDownloadsItWithAuto() throws IOException {
		offer("ItemStayPut v9.9.9");
		write(new File(dir, "updates/files/ItemStayPut.jar"), "new jar");
		start();
		// With check the command reports the newest entry's name, type, link and game version
		// followed by status lines, and the jar must not be written.
		config("updates", "check");
		run("isp reload");
		assertEquals(Arrays.asList("Latest Name: ItemStayPut v9.9.9", "Latest Type: release",
				"Latest file link: " + updates.base() + "/files/ItemStayPut.jar", "Latest GameVersion: 1.16.5",
				msg("systemmsg50"), msg("systemmsg60"), msg("systemmsg180")), run("isp update"));
		assertFalse(update().exists());

		// After switching to auto and reloading, the same command fetches the listed jar, whose
		// text must match the one written under updates/files.
		config("updates", "auto");
		run("isp reload");
		List<String> auto = run("isp update");
		assertHas(auto, msg("systemmsg30"));
		assertHas(auto, msg("systemmsg100", "ItemStayPut v9.9.9"));
		assertEquals("new jar", text(update()));
	}

	@Test
	void theCheckAfterEnableDownloadsWithAutoAndManualRunsNothing() throws IOException {
		offer("ItemStayPut v9.9.9");
		write(new File(dir, "updates/files/ItemStayPut.jar"), "new jar");
		start();
		// With the settings start leaves, the jar is still missing after 99 ticks and appears on
		// the 100th, so the check after enable runs at tick 100.
		run("tick 99");
		assertFalse(update().exists());
		assertHas(run("tick 1"), msg("systemmsg100", "ItemStayPut v9.9.9"));
		assertEquals("new jar", text(update()));

		// The jar is deleted first so that its absence afterwards shows that, in manual mode,
		// neither the tick check nor isp update fetched it; both give no output.
		update().delete();
		config("updates", "manual");
		restart();
		assertEquals(Collections.emptyList(), run("tick 100", "isp update"));
		assertFalse(update().exists());
	}

	@Test
	void eachServiceAnswerGivesItsResult() throws IOException {
		start();
		// No listing file has been written yet, so this is the answer for a missing listing.
		assertHas(run("isp update"), msg("systemmsg160"));
		// the newest file is the last one listed
		offer("ItemStayPut beta", "ItemStayPut v1.2.0");
		// The version handed to the message is the last entry's name without "ItemStayPut v":
		// "ItemStayPut v1.2.0" gives 1.2.0.
		assertHas(run("isp update"), msg("systemmsg110", "1.2.0"));
		offer("ItemStayPut");
		assertHas(run("isp update"), msg("systemmsg150"));
		// 1.10.0 is newer than 1.2.0; its file isn't there
		offer("ItemStayPut v1.10.0");
		// Versions compare by number, not by text: 1.10.0 is newer, so a download is tried and the
		// missing file gives its own answer.
		assertHas(run("isp update"), msg("systemmsg130"));

		// Each Updater settings file written below is followed by the answer the command gives
		// under it, and the last answer comes after the service is stopped.
		File settings = new File(dir, "plugins/Updater/config.yml");
		String host = "host: " + updates.base() + "\n";
		write(new File(dir, "updates/keys.txt"), "good\n");
		write(settings, host + "api-key: bad\n");
		assertHas(run("isp update"), msg("systemmsg170"));
		write(settings, host + "disable: true\n");
		assertHas(run("isp update"), msg("systemmsg120"));
		write(settings, host);
		updates.stop();
		updates = null;
		assertHas(run("isp update"), msg("systemmsg140"));
	}

	@Test
	void updateConfigBacksUpResetsTheConfigKeepingTheUsersValues() throws IOException {
		// a locale file of the user's own, not bundled
		String fr = "language_desc: \"Francais\"\nsystemmsg250: \"ItemStayPut [#0] actif.\"";
		data("Locale").mkdirs();
		write(data("Locale/isplocale_frFR.yml"), fr);
		start();
		String bundled = read("config.yml");
		String history = read("version_history.yml");
		// Right after start the config is the bundled one, so updateconfig leaves it unchanged and
		// no version_1.2.0_backup folder appears.
		assertEquals(Collections.emptyList(), run("isp updateconfig"));
		assertEquals(bundled, read("config.yml"));
		assertFalse(data("version_1.2.0_backup").exists());

		// The history is emptied and the version set to 0.9.0; view_distance and log_type are the
		// user's values that the reset must keep.
		write(data("version_history.yml"), "history: {}\n");
		config("version", "0.9.0", "view_distance", "5", "log_type", "debug");
		run("isp reload");
		assertEquals(Collections.emptyList(), run("isp updateconfig"));

		// The backup folder is named after the old version, 0.9.0, and holds the data files and
		// every locale, including the user's own French one.
		File backup = data("version_0.9.0_backup");
		for (String name : Arrays.asList("items.yml", "playerlocales.yml", "config.yml", "Locale/isplocale_enUS.yml",
				"Locale/isplocale_ptBR.yml", "Locale/isplocale_esCO.yml", "Locale/isplocale_frFR.yml")) {
			assertTrue(new File(backup, name).isFile(), name);
		}
		assertTrue(text(new File(backup, "config.yml")).contains("version: 0.9.0"));
		// The expected config is the bundled text with the two user values put back; quote marks
		// are removed on both sides, so only quoting may differ.
		String merged = bundled.replace("view_distance: 8", "view_distance: 5").replace("log_type: normal", "log_type: debug");
		assertEquals(merged.replace("\"", ""), read("config.yml").replace("\"", ""));
		// The emptied history must be back to the bundled text.
		assertEquals(history, read("version_history.yml"));
		assertEquals(fr, read("Locale/isplocale_frFR.yml").trim());
	}

	@Test
	void withCheckTheNewConfigGoesBesideTheOldAndWithoutKeepBackupsNothingIsBackedUp() throws IOException {
		start();
		String bundled = read("config.yml");
		// With check the current config stays as it is and the bundled one goes to config.yml.new;
		// keep_backups false stops the backup folder.
		config("version", "0.9.0", "updates", "check", "keep_backups", "false");
		String config = read("config.yml");
		run("isp reload");
		assertEquals(Collections.emptyList(), run("isp updateconfig"));
		assertEquals(config, read("config.yml"));
		assertEquals(bundled, read("config.yml.new"));
		assertFalse(data("version_0.9.0_backup").exists());
	}
}
