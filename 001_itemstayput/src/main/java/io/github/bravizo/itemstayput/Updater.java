/*
 * Checks an update service for a newer release of the plug-in and, unless told not to, downloads
 * it, all inside the constructor, so the result and the latest-file fields are final once
 * construction returns. check() reads a settings file shared with other plug-ins, writing it first
 * if missing, then hands host and key to askService(). askService() fills the latest* fields from
 * the last entry of the service's file list and returns null only on success. check() then pulls a
 * dotted version number out of the latest name, compares it with the running version, and may call
 * download(). Each failure path ends in one UpdateResult, and the latest* fields stay null if the
 * service was never read.
 */
package io.github.bravizo.itemstayput;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class Updater extends ItemPluginDependent {
	/**
	 * DEFAULT downloads a newer file; NO_DOWNLOAD only reports it as UPDATE_AVAILABLE.
	 */
	public enum UpdateType {
		DEFAULT, NO_DOWNLOAD
	}

	/**
	 * Exactly one of these is stored in result; FAIL_DBO covers any non-200 reply other than 403
	 * and any exception while asking the service.
	 */
	public enum UpdateResult {
		SUCCESS, NO_UPDATE, DISABLED, FAIL_DOWNLOAD, FAIL_DBO, FAIL_NOVERSION, FAIL_BADID, FAIL_APIKEY, UPDATE_AVAILABLE
	}

	// vars
	private static final String KEY_PLACEHOLDER = "PUT_API_KEY_HERE";
	private static final String DEFAULT_HOST = "https://api.curseforge.com";
	/**
	 * Milliseconds, applied separately to connecting and to each read, so a slow but steady
	 * transfer can take longer in total.
	 */
	private static final int TIMEOUT = 5000;
	/**
	 * Project id sent as projectIds in the query.
	 */
	private final int id;
	/**
	 * Only its name is used, as the name of the downloaded file in the server's update folder.
	 */
	private final File file;
	private final UpdateType type;
	/**
	 * When true, download() logs its start and its outcome; the check itself logs nothing.
	 */
	private final boolean announce;
	private UpdateResult result;
	private String latestName;
	private String latestType;
	private String latestFileLink;
	private String latestGameVersion;

	// constructor: the whole check runs here
	public Updater(ItemStayPut plugin, int id, File file, UpdateType type, boolean announce) {
		super(plugin);
		this.id = id;
		this.file = file;
		this.type = type;
		this.announce = announce;
		// The network check runs on whatever thread constructs the Updater, and result never
		// changes afterwards.
		result = check();
	}

	private UpdateResult check() {
		UpdateResult rc = null;
		// The folder above the plug-in's data folder, so every plug-in using this Updater shares
		// one Updater/config.yml.
		File cfgFile = new File(getDataFolder().getParentFile(), "Updater/config.yml");
		if (!cfgFile.exists())
			writeDefaultConfig(cfgFile);
		YamlConfiguration cfg = YamlConfiguration.loadConfiguration(cfgFile);
		if (cfg.getBoolean("disable", false)) {
			rc = UpdateResult.DISABLED;
		} else {
			rc = askService(cfg.getString("host", DEFAULT_HOST), cfg.getString("api-key", KEY_PLACEHOLDER));
		}
		// Null here means askService() found at least one file and set latestName.
		if (rc == null) {
			// version from the name, e.g. "ItemStayPut v1.1.0"
			int at = latestName == null ? -1 : latestName.lastIndexOf(" v");
			// "ItemStayPut v1.1.0" has " v" at index 11, so the text from index 13 gives "1.1.0";
			// a null name or one without " v" gives "".
			String latestVersion = at < 0 ? "" : latestName.substring(at + 2).trim();
			// One or more digit groups joined by dots, e.g. "1.2" or "1.2.0"; "1.2.0-beta" or ""
			// fail.
			if (!latestVersion.matches("\\d+(\\.\\d+)*")) {
				rc = UpdateResult.FAIL_NOVERSION;
			} else if (getCore().versionGTE(getPlugin().getDescription().getVersion(), latestVersion)) {
				rc = UpdateResult.NO_UPDATE;
			} else if (type == UpdateType.NO_DOWNLOAD) {
				rc = UpdateResult.UPDATE_AVAILABLE;
			} else {
				rc = download() ? UpdateResult.SUCCESS : UpdateResult.FAIL_DOWNLOAD;
			}
		}
		return rc;
	}

	// asks the service for the project's files and keeps the newest (the last one); null once found
	private UpdateResult askService(String host, String apiKey) {
		UpdateResult rc = null;
		try {
			HttpURLConnection conn = open(host + "/servermods/files?projectIds=" + id);
			// The placeholder counts as no key, so no X-API-Key header is sent.
			if (apiKey != null && !apiKey.equals(KEY_PLACEHOLDER))
				conn.setRequestProperty("X-API-Key", apiKey);
			// getResponseCode() is what sends the request, so the header must be set before it.
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_FORBIDDEN) {
				rc = UpdateResult.FAIL_APIKEY;
			} else if (code != HttpURLConnection.HTTP_OK) {
				rc = UpdateResult.FAIL_DBO;
			} else {
				JsonArray files;
				InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
				try {
					files = parse(reader).getAsJsonArray();
				} finally {
					reader.close();
				}
				if (files.size() == 0) {
					rc = UpdateResult.FAIL_BADID;
				} else {
					// The entry at the end of the array is taken as the newest; the order comes
					// from the service.
					JsonObject latest = files.get(files.size() - 1).getAsJsonObject();
					latestName = field(latest, "name");
					latestFileLink = field(latest, "downloadUrl");
					latestType = field(latest, "releaseType");
					latestGameVersion = field(latest, "gameVersion");
				}
			}
		} catch (Exception e) {
			rc = UpdateResult.FAIL_DBO;
		}
		return rc;
	}

	/**
	 * Returns true only when a 200 reply was copied to the end of the stream; any other status or
	 * any exception gives false.
	 */
	private Boolean download() {
		Boolean rc = false;
		File folder = getServer().getUpdateFolderFile();
		// Lands in the update folder under the current jar's file name.
		File target = new File(folder, file.getName());
		if (announce)
			getLogger().info("Downloading " + latestName + " from " + latestFileLink);
		try {
			folder.mkdirs();
			HttpURLConnection conn = open(latestFileLink);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buf = new byte[8192];
					int n;
					// read() returns -1 at end of stream, which ends the loop.
					while ((n = in.read(buf)) > 0)
						out.write(buf, 0, n);
					rc = true;
				} finally {
					out.close();
					in.close();
				}
			}
		} catch (Exception e) {
			rc = false;
		}
		if (announce)
			getLogger().info(rc ? "Downloaded " + latestName + " to " + target.getPath()
					: "Download of " + latestName + " failed");
		return rc;
	}

	private HttpURLConnection open(String link) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// Identifies the caller as "<plug-in name>/<version> (Updater)".
		conn.setRequestProperty("User-Agent", getPlugin().getName() + "/" + getPlugin().getDescription().getVersion() + " (Updater)");
		return conn;
	}

	// instance parse works with the older Gson a server may carry
	@SuppressWarnings("deprecation")
	private static JsonElement parse(InputStreamReader reader) {
		// The static JsonParser.parseReader is missing from older Gson releases, hence the
		// deprecated instance call.
		return new JsonParser().parse(reader);
	}

	private static String field(JsonObject obj, String name) {
		JsonElement el = obj.get(name);
		// A missing key and a JSON null both give null, so callers see one absent value.
		return (el == null || el.isJsonNull()) ? null : el.getAsString();
	}

	// first use: write the settings file with its comment header
	private static void writeDefaultConfig(File cfgFile) {
		try {
			cfgFile.getParentFile().mkdirs();
			Writer w = new OutputStreamWriter(new FileOutputStream(cfgFile), StandardCharsets.UTF_8);
			try {
				w.write("# Updater settings, shared by the plug-ins that check for updates.\n"
						+ "# disable: true stops every update check.\n"
						+ "# api-key: your key for the update service, or leave the placeholder.\n"
						+ "disable: false\n"
						+ "api-key: " + KEY_PLACEHOLDER + "\n"
						+ "host: " + DEFAULT_HOST + "\n");
			} finally {
				w.close();
			}
		} catch (IOException e) {
			// unwritable: the defaults in check() apply
		}
	}

	// getters
	public UpdateResult getResult() {
		return result;
	}

	public String getLatestName() {
		return latestName;
	}

	public String getLatestType() {
		return latestType;
	}

	public String getLatestFileLink() {
		return latestFileLink;
	}

	public String getLatestGameVersion() {
		return latestGameVersion;
	}
}
