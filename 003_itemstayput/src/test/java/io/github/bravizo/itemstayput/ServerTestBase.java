package io.github.bravizo.itemstayput;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.Host;
import standin.UpdateService;

/**
 * Runs the built plug-in jar on the stand-in server, laid out as README's start does: the jar in
 * plugins/, bStats switched off, the update-service stand-in up and the Updater pointed at it.
 */
abstract class ServerTestBase {
	@TempDir
	File dir;
	Host host;
	UpdateService updates;

	Host start(boolean clearLag) throws IOException {
		File plugins = new File(dir, "plugins");
		new File(plugins, "bStats").mkdirs();
		new File(dir, "updates/files").mkdirs();
		Files.copy(Paths.get(System.getProperty("plugin.jar")), new File(plugins, "ItemStayPut.jar").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		write(new File(plugins, "bStats/config.yml"), "enabled: false\n");
		if (updates == null) {
			updates = UpdateService.start(new File(dir, "updates"), plugins);
		}
		host = new Host(dir);
		host.start(clearLag);
		return host;
	}

	Host start() throws IOException {
		return start(false);
	}

	void restart() throws IOException {
		host.stop();
		start();
	}

	@AfterEach
	void stopAll() {
		if (host != null) {
			host.stop();
		}
		if (updates != null) {
			updates.stop();
		}
	}

	// The console lines the given lines printed
	List<String> run(String... lines) {
		int from = host.console().size();
		for (String line : lines) {
			host.line(line);
		}
		return new ArrayList<>(host.console().subList(from, host.console().size()));
	}

	// The lines the player was sent while the given lines ran
	List<String> as(String name, String... lines) {
		List<String> messages = host.player(name).messages();
		int from = messages.size();
		for (String line : lines) {
			host.line(line.startsWith("as ") ? line : "as " + name + " " + line);
		}
		return new ArrayList<>(messages.subList(from, messages.size()));
	}

	// A player who joined, holding the item and looking down at the grass block x 3 z+2
	void holding(String name, String material, int x, int z) {
		host.line("join " + name);
		host.line("give " + name + " " + material + " 3");
		host.line("tp " + name + " " + (x + 0.5) + " 4 " + (z + 0.5) + " 0 45");
	}

	File data(String name) {
		return new File(dir, "plugins/ItemStayPut/" + name);
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8);
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	// Sets "key: value" lines in config.yml (key, value, key, value...); the plug-in reads a file
	// at most once a second
	void config(String... keyValues) throws IOException {
		String text = read("config.yml");
		for (int i = 0; i < keyValues.length; i += 2) {
			text = text.replaceAll("(?m)^" + keyValues[i] + ":.*$", keyValues[i] + ": " + keyValues[i + 1]);
		}
		write(data("config.yml"), text);
		pause();
	}

	static void pause() {
		try {
			Thread.sleep(1100);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	// A message as the locale file words it, with its placeholders filled and colours dropped
	String msgIn(String locale, String key, String... args) throws IOException {
		Map<?, ?> texts = new Yaml().load(read("Locale/isplocale_" + locale + ".yml"));
		String text = (String) texts.get(key);
		for (int i = 0; i < args.length; i++) {
			text = text.replace("[#" + i + "]", args[i]);
		}
		return text.replaceAll("&[0-9a-fk-or]", "");
	}

	String msg(String key, String... args) throws IOException {
		return msgIn("enUS", key, args);
	}

	static void assertHas(List<String> lines, String text) {
		assertTrue(lines.stream().anyMatch(l -> l.contains(text)), () -> "no line with '" + text + "' in " + lines);
	}

	// The item entities in loaded chunks
	List<Item> items() {
		List<Item> items = new ArrayList<>();
		for (Chunk chunk : host.world().getLoadedChunks()) {
			for (Entity e : chunk.getEntities()) {
				if (e instanceof Item) {
					items.add((Item) e);
				}
			}
		}
		return items;
	}
}
