package io.github.bravizo.itemstayput;

import org.bstats.bukkit.Metrics;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ItemStayPut extends JavaPlugin {
    //objects
	private FileAccessor itemsFile;
	private FileAccessor configFile;
	private FileAccessor logFile;
	private FileAccessor versionFile;
	private FileAccessor localeFile;
	private FileAccessor playerLocalesFile;
	private HashMap<String, FileAccessor> localeFiles;
	private HashMap<String, ItemObj> itemObjs;
	private HashMap<String, String> localeNames;
	private HashMap<String, LocaleObj> localeObjs;
	private HashMap<Player, String> localePreferences;
	private Register register;
	private Core core;
	private String cbVersion;
	private List<String> localeFNames;
	private List<String> localeLangCodes;
	private List<String> localeDefaultFNames = Arrays.asList("isplocale_enUS.yml", "isplocale_ptBR.yml", "isplocale_esCO.yml");
	private ChatColor msgColor;
    
    @Override
	public void onEnable() {
    	core = new Core(this);
 	
    	//before we get locales, check simple settings in config.yml
    	configFile = new FileAccessor(this, "config.yml");
    	// The log settings are read first so that core.log has them from its first call, before
    	// the full loadSettings.
    	Settings.logOn = configFile.getConfig().getBoolean("log_on", false);
    	Settings.logType = configFile.getConfig().getString("log_type", "normal");
    	
    	logFile = new FileAccessor(this, "log.yml");

    	Long logStart = System.currentTimeMillis();
    	core.log("======== ItemStayPut OnEnable starting ========");
    	core.log("Initializing variables");
    	itemObjs = new HashMap<String, ItemObj>();
    	localeNames = new HashMap<String, String>();
    	localeObjs = new HashMap<String, LocaleObj>();
    	localePreferences = new HashMap<Player, String>();
    	localeFiles = new HashMap<String, FileAccessor>();

    	//get file handles
    	core.log("Getting file handles");
    	itemsFile = new FileAccessor(this, "items.yml");
    	playerLocalesFile = new FileAccessor(this, "playerlocales.yml");
    	versionFile = new FileAccessor(this, "version_history.yml");
    	// This must run before loadSettings, which reads the locale codes filled in here.
    	loadLocaleFiles();

    	core.log("Loading config.yml settings");
    	// false skips reloading because configFile was just read from disk.
    	loadSettings(false); //false so we don't reloadConfig
    	
    	core.log("Updating config.yml (if vers. update)");
    	// This needs Settings.version from loadSettings and the locale file names from
    	// loadLocaleFiles.
    	updateConfig();
    	
    	//register command handler
    	core.log("Registering the command handler");
    	this.getCommand("isp").setExecutor(new CmdHandler(this));
    	
    	//register listeners
    	core.log("Registering listeners");
    	this.getServer().getPluginManager().registerEvents(new ItemListener(this), this);
    	if (this.getServer().getPluginManager().isPluginEnabled("ClearLag")) {
    		//the ClearLag plugin removes dropped entities (including items),
    		//so we listen for its events as well
       		this.getServer().getPluginManager().registerEvents(new ClearLagListener(this), this);
    	}
    	
    	//classes supporting objects & functions
    	core.log("Instantiating support classes");
    	// The Register must exist before the default locale and items below are loaded.
    	register = new Register(this);

    	core.log("Loading default locale from file");
    	if (!register.loadDefaultLocale()) {
       		//the default locale couldn't be loaded; notify admin
    		msgColor = Settings.consoleMsgsUseColor ? ChatColor.YELLOW : ChatColor.RESET;
    		Bukkit.getConsoleSender().sendMessage(msgColor + "[" + this.getName() + "] Please notify admin there's a problem with the locale files. The default file may be missing.");
    	}
    	
    	core.log("Loading items from file");
    	register.loadItems();   
		
    	core.log("**Found " + String.valueOf(itemObjs.size()) + " items.");
    	core.log("Starting item persistence monitoring");
    	checkItemsPersist();
    	
		//check for updates if requested
    	core.log("Checking for plugin updates (if enabled)");
        // 100 ticks is about 5 s at 20 TPS.
        this.getServer().getScheduler().runTaskLater(this, new Runnable() {
			@Override
			public void run() {
				core.checkUpdates();
	        }			
		}, 100L);
        
    	core.log("Checking CB/Spigot version");
		//determine host Bukkit version; it'll be listed like:
        //git-Bukkit-b48772d-984d1a4 (MC: 1.8.3) for CraftBukkit
        //git-Spigot-5662096-88e3743 (MC: 1.8.7) for Spigot
        //1.8-R0.1-SNAPSHOT-1981caf-b2425cf for 1.8-R0.1-SNAPSHOT craftBukkit
        //1.8-R0.1-SNAPSHOT-1981caf-b2425cf for 1.8-R0.1-SNAPSHOT Spigot
		cbVersion = Bukkit.getVersion(); 
        // Any exception from the parsing or the comparison is reported as systemmsg230 and does
        // not stop enabling.
        try {
			// This requires "(MC: " followed later by ")". e.g. "git-Spigot-5662096-88e3743 (MC:
			// 1.8.7)" becomes "1.8.7)" here and "1.8.7" on the next line.
			cbVersion = cbVersion.substring(cbVersion.indexOf("(MC: ") + 5);
			cbVersion = cbVersion.substring(0, cbVersion.indexOf(")"));
			// Any non-digit becomes a dot. The two replaces then collapse runs of up to four dots
			// into one.
			cbVersion = cbVersion.replaceAll("[^\\d]", ".");
			cbVersion = cbVersion.replace("..", ".");
			cbVersion = cbVersion.replace("..", ".");
			if (!core.versionGTE(cbVersion, "1.8.7")) {
				Bukkit.getConsoleSender().sendMessage("[" + this.getName() + "] " + core.translate("systemmsg220"));
			}    		
    	}
    	catch (Exception e) {
    		Bukkit.getConsoleSender().sendMessage("[" + this.getName() + "] " + core.translate("systemmsg230"));
    	}

    	core.log("Enabling BStats");
        // A Metrics failure is only reported; enabling continues.
        try {
        	int bstats = 10873;
            @SuppressWarnings("unused")
			Metrics metrics = new Metrics(this, bstats); //bStats setup
    	}
    	catch (Exception e) {
    		Bukkit.getConsoleSender().sendMessage("[" + this.getName() + "] " + core.translate("systemmsg240"));
    	}
       
    	core.log("======== ItemStayPut OnEnable complete ========", logStart);
    	msgColor = Settings.consoleMsgsUseColor ? ChatColor.YELLOW : ChatColor.RESET;
		Bukkit.getConsoleSender().sendMessage(msgColor + "[" + this.getName() + "] " + core.translate("systemmsg250", this.getDescription().getVersion()));

	}
    
    //onDisable
	@Override
	public void onDisable() {
		//remove any items we spawned
		itemObjs.clear();
		getCore().purgeLostItems();
		msgColor = Settings.consoleMsgsUseColor ? ChatColor.YELLOW : ChatColor.RESET;
		Bukkit.getConsoleSender().sendMessage(msgColor + "[" + this.getName() + "] " + core.translate("systemmsg260"));
	}
	
	public String getCBVersion() {
		return cbVersion;
	}
	
	public Register getRegister() {
		return register;
	}
	
	public Core getCore() {
		return core;
	}
	
    public FileAccessor getItemsFile() {
    	return itemsFile;
    }
    
    public FileAccessor getLogFile() {
    	return logFile;
    }

      public FileAccessor getVersionFile() {
    	return versionFile;
    }
 
    public FileAccessor getPlayerLocalesFile() {
    	return playerLocalesFile;
    }
 	
	public HashMap<String, ItemObj> getItemObjs() {
		return itemObjs;
	}
	
	public HashMap<String, FileAccessor> getLocaleFiles() {
		return localeFiles;
	}
	
	public HashMap<String, LocaleObj> getLocaleObjs() {
		return localeObjs;
	}
	
	public HashMap<String, String> getLocaleNames() {
		return localeNames;
	}
		
	public HashMap<Player, String> getLocalePreferences() {
		return localePreferences;
	}
	
	public File getPluginFile() {
		return this.getFile();
	}
	
	//timer to check for item persistence
	public void checkItemsPersist() {
		 // Each call schedules another repeating task, so it should run once per enable.
		 this.getServer().getScheduler().runTaskTimer(this, new Runnable() {
			@Override
			public void run() {
				core.checkItemsPersist();
	        }			
		}, 1200L, 30L); //60s delay and every 1.5s
	}
	
	//this does a basic config load for plugging startup & config reloads
	public void loadSettings() {
		 loadSettings(true);
	}
	
	/**
	 * Precondition: loadLocaleFiles has run, since the locale codes list is read below.
	 */
	public void loadSettings(boolean reloadConfig) {
		if (reloadConfig) configFile.reloadConfig();
    	Settings.version = configFile.getConfig().getString("version", "1.0.0");
    	//updates: auto, manual or disable
    	Settings.updates = configFile.getConfig().getString("updates", "auto");
    	Settings.consoleMsgsUseColor = configFile.getConfig().getBoolean("msg_color_onconsole", true);
    	Settings.showInGameUpdateMsg = configFile.getConfig().getBoolean("msg_ingame_update_OP", true);
    	Settings.viewDistance = configFile.getConfig().getInt("view_distance", 8);
    	Settings.players_use_locales = configFile.getConfig().getBoolean("players_use_locales", true);
    	Settings.default_locale = configFile.getConfig().getString("default_locale", "enUS");
    	//fall back to enUS if the configured default locale doesn't exist
    	if(!localeLangCodes.contains(Settings.default_locale)) {
    		msgColor = Settings.consoleMsgsUseColor ? ChatColor.YELLOW : ChatColor.RESET;
       		Bukkit.getConsoleSender().sendMessage(msgColor + "[" + this.getName() + "] The default locale " + Settings.default_locale + " specified in config.yml doesn't exist. Instead, enUS will be used.");
       		Settings.default_locale = "enUS";
    	}
    	Settings.logOn = configFile.getConfig().getBoolean("log_on", false);
    	Settings.logType = configFile.getConfig().getString("log_type", "normal");
       	Settings.active_aliases = configFile.getConfig().getString("active_aliases", "isp ist itemstay");
	}

	
	/**
	 * This runs only when the jar version differs from the version in config.yml. Backups are
	 * named after the old version, e.g. "version_1.0.0_backup".
	 */
	public void updateConfig() {
		//if plugin jar vers # differs from config.yml vers #
    	if (!this.getDescription().getVersion().equals(Settings.version)) {
    		//make sure history file is updated
			saveResource("version_history.yml", true);
    		
			//backup current files
			itemsFile.backup("version_" + Settings.version + "_backup");
			playerLocalesFile.backup("version_" + Settings.version + "_backup");
			// Every listed locale file must already be in localeFiles, or get returns null here.
			for (String fname : localeFNames) {
				localeFile = this.getLocaleFiles().get(fname);  
				localeFile.backup("version_" + Settings.version + "_backup");
			}
				
    		if ((Settings.updates) != null && Settings.updates.equalsIgnoreCase("auto")) {
        		//updates = auto | manual | disable
    			//reset config.yml to defaults, then restore last settings and merge values
    			configFile.backup("version_" + Settings.version + "_backup");
    			configFile.resetDefaultConfig();
				configFile.getConfig().set("version", this.getDescription().getVersion());
				// These Settings values were loaded before the reset, so the user's choices are
				// written back over the fresh defaults.
				configFile.getConfig().set("active_aliases", Settings.active_aliases);
	    		configFile.getConfig().set("updates", Settings.updates);
	    		configFile.getConfig().set("msg_ingame_update_OP", Settings.showInGameUpdateMsg);
	    		configFile.getConfig().set("msg_color_onconsole", Settings.consoleMsgsUseColor);
	    		configFile.getConfig().set("log_on", Settings.logOn);
	    		configFile.getConfig().set("players_use_locales", Settings.players_use_locales);
	    		configFile.getConfig().set("default_locale", Settings.default_locale);
				configFile.saveMergeValues();
    		}
    		else { //updates not set to auto
    			//back up the current file and copy it to a new one
    			configFile.backup("version_" + Settings.version + "_backup");
    			configFile.copyToNew();
    		}
    		// The locale files are merged in both branches.
    		updateLocaleFiles();
    	}
	}

	public void loadLocaleFiles() {
	 	// The bundled default locale files are always opened, even when config.yml does not list
	 	// them.
	 	localeFiles.clear();
	 	
	 	//first get the default fallback Locale, because if no others are found, we need a passable default
	 	for (String fname : localeDefaultFNames) {
		 	localeFile = new FileAccessor(this, "Locale", fname);
		 	localeFiles.put(fname, localeFile);	
	 	}
	 	
	 	//get filenames from localeFNames in config.yml and get those files
		localeFNames = configFile.getLocaleFileNames();
	 	localeLangCodes = configFile.getLocaleCodesFromFNames();
		for (String fname : localeFNames) {
			//we already got default fallback Locale
			if(!localeDefaultFNames.contains(fname)) {
				// The localeFile field is reused as the loop variable, so after this it holds the
				// last file opened.
				localeFile = new FileAccessor(this, "Locale", fname);
			 	localeFiles.put(fname, localeFile);			  
			}
		}
	}
	
	public void updateLocaleFiles() {
		for (String fname : localeFNames) {
			localeFile = this.getLocaleFiles().get(fname);
			localeFile.checkSyntax();
			localeFile.saveMergeValues();
		}
		// Reloading makes the handles reflect the merged files.
		loadLocaleFiles();
	}
}
