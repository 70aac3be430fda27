// Stand-in for the plug-in update service (ServerMods API), own code.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateService {
	private final File folder;
	private final HttpServer server;

	private UpdateService(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/servermods/files", this::files);
		server.createContext("/files/", this::download);
		server.start();
	}

	// starts the service and points the Updater's settings at it
	public static UpdateService start(File folder, File pluginsFolder) throws IOException {
		UpdateService service = new UpdateService(folder);
		File cfgFile = new File(pluginsFolder, "Updater/config.yml");
		YamlConfiguration cfg = cfgFile.exists() ? YamlConfiguration.loadConfiguration(cfgFile) : new YamlConfiguration();
		cfg.set("host", service.base());
		cfgFile.getParentFile().mkdirs();
		cfg.save(cfgFile);
		return service;
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// /servermods/files?projectIds=ID: FOLDER/ID.json with {base} filled in, else []
	private void files(HttpExchange ex) throws IOException {
		File keys = new File(folder, "keys.txt");
		String key = ex.getRequestHeaders().getFirst("X-API-Key");
		if (key != null && keys.exists()) {
			List<String> lines = Files.readAllLines(keys.toPath(), StandardCharsets.UTF_8);
			if (!lines.contains(key)) {
				send(ex, 403, new byte[0]);
				return;
			}
		}
		String query = ex.getRequestURI().getQuery();
		String id = "";
		if (query != null)
			for (String part : query.split("&"))
				if (part.startsWith("projectIds="))
					id = part.substring("projectIds=".length());
		File json = new File(folder, id + ".json");
		String body = "[]";
		if (json.isFile())
			body = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8).replace("{base}", base());
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	// /files/NAME: FOLDER/files/NAME, else 404
	private void download(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		File file = new File(new File(folder, "files"), name);
		if (!file.isFile())
			send(ex, 404, new byte[0]);
		else
			send(ex, 200, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
