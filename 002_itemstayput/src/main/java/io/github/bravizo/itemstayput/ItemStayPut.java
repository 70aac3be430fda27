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

/**
 * Plugin entry point. It owns the shared item and locale maps that other classes reach through the
 * getters below.
 */
public class ItemStayPut extends JavaPlugin{

    // File accessors:
    private FileAccessor itemsFile;
    private FileAccessor configFile;
    private FileAccessor logFile;
    private FileAccessor versionFile;
    private FileAccessor localeFile;
    private FileAccessor playerLocalesFile;
    private HashMap<String,FileAccessor> localeFiles;

    // Items and locale maps:
    private HashMap<String,ItemObj> itemObjs;
    private HashMap<String,String> localeNames;
    private HashMap<String,LocaleObj> localeObjs;
    private HashMap<Player,String> localePreferences;
    
    // Objects:
    private Register register;
    private Core core;

    // CraftBukkit version number:
    private String cbVersion;
    
    // Locale strings:
    private List<String> localeFNames;
    private List<String> localeLangCodes;
    private List<String> localeDefaultFNames=Arrays.asList("isplocale_enUS.yml","isplocale_ptBR.yml","isplocale_esCO.yml");

    // Miscellaneous variables:
    private ChatColor msgColor;
    

    // ============================================================================
    // onEnable method:
    // ============================================================================
    public void onEnable(){

        // Instantiate the Core class early so we can log messages. This is needed
        // to list and report upon each activity. This can help track down which 
        // activity is breaking and causing a NPE...
        core=new Core(this);
        
        // Check for an on/off setting for logging. Default is false
        configFile=new FileAccessor(this,"config.yml");
        // These three are read before the log accessor exists and before loadSettings, so startup
        // logging already follows log_on. loadSettings reads them again later.
        Settings.keep_backups=configFile.getConfig().getBoolean("keep_backups",true);
        Settings.logOn=configFile.getConfig().getBoolean("log_on",false);
        Settings.logType=configFile.getConfig().getString("log_type","normal");

        // Instantiate the log file accessor
        logFile=new FileAccessor(this,"log.yml");

        // Log that we're starting onEnable process and capture the start time
        Long logStart=System.currentTimeMillis();
        core.log("======== ItemStayPut OnEnable starting ========");

        // Init some variables:
        core.log("Initializing variables");
        itemObjs=new HashMap<>();            
        localeNames=new HashMap<>();
        localeObjs=new HashMap<>();
        localePreferences=new HashMap<>();
        localeFiles=new HashMap<>();

        // Instantiate the File Accessor class
        core.log("Getting file handles");
        itemsFile=new FileAccessor(this,"items.yml");
        playerLocalesFile=new FileAccessor(this,"playerlocales.yml");
        versionFile=new FileAccessor(this,"version_history.yml");

        // Load the file accessors for locale files:
        loadLocaleFiles();

        // If config version has changed, update setting in memory and update config file
        // and locale files:
        core.log("Loading config.yml settings");
        // Needs localeLangCodes, which loadLocaleFiles fills, so it must run after it. False skips
        // reloading config.yml from disk.
        loadSettings(false);
        core.log("Updating config.yml (if vers. update)");
        // Compares against the Settings.version just loaded, so it must follow loadSettings.
        updateConfig();
        
        // Register the commandHandler:
        core.log("Registering the command handler");
        // "isp" must be declared in the plugin description, otherwise getCommand returns null.
        getCommand("isp").setExecutor(new CmdHandler(this));
        
        // Registers the listeners:
        core.log("Registering listeners");
        getServer().getPluginManager().registerEvents(new ItemListener(this),this);

        // Register the ClearLag listener if that plugin is enabled:
        if(getServer().getPluginManager().isPluginEnabled("ClearLag")) getServer().getPluginManager().registerEvents(new ClearLagListener(this),this);

        // Instantiate supporting classes: 
        core.log("Instantiating support classes");
        // loadDefaultLocale below reads localeFiles and Settings.default_locale, which are set up
        // above.
        register=new Register(this);

        // Load default locale:
        core.log("Loading default locale from file");
        // False when the default locale file is missing or yields no strings. The message is
        // hard-coded English because no locale strings are available then.
        if(!register.loadDefaultLocale()){
            msgColor=(Settings.consoleMsgsUseColor)?ChatColor.YELLOW:ChatColor.RESET;
            Bukkit.getConsoleSender().sendMessage(msgColor
                    +"["+getName()+"] "
                    +"Please notify admin there\'s a problem with the locale files. The default file may be missing.");
        }
        
        // Review the items file and start monitoring item persistence:
        core.log("Loading items from file");
        register.loadItems();
        // Loading goes 20 keys per tick, so with more than 20 keys this count covers only the
        // first batch.
        core.log("**Found "+itemObjs.size()+" items.");
        core.log("Starting item persistence monitoring");
        checkItemsPersist();

        // Check for plugin updates if enabled:
        core.log("Checking for plugin updates (if enabled)");
        // 100 ticks is about 5 seconds at 20 ticks per second.
        getServer().getScheduler().runTaskLater(this, new Runnable(){
            public void run(){
                core.checkUpdates();
            }
        },100);
        
        // Get the version of the CraftBukkit server running:
        core.log("Checking CB/Spigot version");
        // Example: "... (MC: 1.17-pre1)" gives "1.17-pre1". Non-digits then become dots,
        // "1.17....1", and the two passes collapse that to "1.17.1". Two passes shrink a run of up
        // to four dots to one.
        cbVersion=Bukkit.getVersion();
        
        // Does the CB/Spigot version support attaching items?
        try{
            // A version string without "(MC: " and ")", or an unparsable one, lands in the catch
            // and gets a different console message instead of stopping the enable.
            cbVersion=cbVersion.substring(cbVersion.indexOf("(MC: ")+5);
            cbVersion=cbVersion.substring(0,cbVersion.indexOf(")"));
            cbVersion=cbVersion.replaceAll("[^\\d]", ".");
            cbVersion=cbVersion.replace("..", ".");
            cbVersion=cbVersion.replace("..", ".");
            if(!core.versionGTE(cbVersion,"1.8.7"))
                Bukkit.getConsoleSender().sendMessage("["+getName()+"] "+core.translate("systemmsg220"));
        }catch (Exception e){
            Bukkit.getConsoleSender().sendMessage("["+getName()+"] "+core.translate("systemmsg230"));            
        }

        // Enable BStats. 
        core.log("Enabling BStats");
        try{
            // 10873 is the bStats id passed to Metrics. A failure is only reported.
            new Metrics(this, 10873);
        }catch (Exception e){
            Bukkit.getConsoleSender().sendMessage("["+getName()+"] "+core.translate("systemmsg240"));
        }
        
        // Notify console we've finished loading
        core.log("======== ItemStayPut OnEnable complete ========",logStart);
        // Recomputed because consoleMsgsUseColor may have changed since the earlier use.
        msgColor=(Settings.consoleMsgsUseColor)?ChatColor.YELLOW:ChatColor.RESET;
        Bukkit.getConsoleSender().sendMessage(msgColor+"["+getName()+"] "+core.translate("systemmsg250",getDescription().getVersion()));
    } // end of the onEnable method
    
    public void onDisable(){
        // Remove any remaining display items
        itemObjs.clear();
        getCore().purgeLostItems();
        
        // Report that we've disabled the plugin:
        msgColor=(Settings.consoleMsgsUseColor)?ChatColor.YELLOW:ChatColor.RESET;
        Bukkit.getConsoleSender().sendMessage(msgColor+"["+getName()+"] "+core.translate("systemmsg260"));
    }

    // Gets and sets:
    public String  getCBVersion(){return cbVersion;}
    public Register getRegister(){return register;}
    public Core getCore(){return core;}
    public FileAccessor getItemsFile(){return itemsFile;}
    public FileAccessor getLogFile(){return logFile;}
    public FileAccessor getVersionFile(){return versionFile;}
    public FileAccessor getPlayerLocalesFile(){return playerLocalesFile;}
    /**
     * These getters return the live maps, not copies. Changes made by callers change plugin state.
     */
    public HashMap<String,ItemObj> getItemObjs(){return itemObjs;}
    public HashMap<String,FileAccessor> getLocaleFiles(){return localeFiles;}
    public HashMap<String,LocaleObj> getLocaleObjs(){return localeObjs;}
    public HashMap<String,String> getLocaleNames(){return localeNames;}
    public HashMap<Player,String> getLocalePreferences(){return localePreferences;}
    public File getPluginFile(){return getFile();}
    
    // Schedule the repeating item persistence monitoring
    public void checkItemsPersist(){
        // First run after 1200 ticks (one minute at 20 tps), then every 30 ticks. Each call starts
        // another timer, so calling this twice runs the check twice per cycle.
        getServer().getScheduler().runTaskTimer(this
                ,new Runnable(){
                    public void run(){
                        core.checkItemsPersist();
                    }
                }
            ,1200L,30L);    
    }
    
    // Methods to handle configuration:
    public void loadSettings(){loadSettings(true);}
    /**
     * Precondition: localeLangCodes is already loaded, otherwise contains() throws. Passing true
     * re-reads config.yml from disk first.
     */
    public void loadSettings(boolean reloadConfig){

        // Reload the config file if requested, then read the settings:
        if(reloadConfig)configFile.reloadConfig();
        Settings.version=configFile.getConfig().getString("version","1.0.0");
        Settings.updates=configFile.getConfig().getString("updates", "auto");
        Settings.consoleMsgsUseColor=configFile.getConfig().getBoolean("msg_color_onconsole",true);
        Settings.showInGameUpdateMsg=configFile.getConfig().getBoolean("msg_ingame_update_OP",true);
        Settings.viewDistance=configFile.getConfig().getInt("view_distance",8);
        Settings.keep_backups=configFile.getConfig().getBoolean("keep_backups",true);
        
        Settings.players_use_locales=configFile.getConfig().getBoolean("players_use_locales",true);
        Settings.default_locale=configFile.getConfig().getString("default_locale","enUS");
        // An unknown code falls back to enUS in memory only. The file keeps its value unless
        // updateConfig rewrites it.
        if(!localeLangCodes.contains(Settings.default_locale)){
            msgColor=(Settings.consoleMsgsUseColor)?ChatColor.YELLOW:ChatColor.RESET;
            Bukkit.getConsoleSender().sendMessage(msgColor
                    +"["+getName()+"] "
                    +"The default locale "
                    +Settings.default_locale
                    +" specified in config.yml doesn't exist. Instead, enUS will be used.");
            Settings.default_locale="enUS";
        }
        Settings.logOn=configFile.getConfig().getBoolean("log_on",false);
        Settings.logType=configFile.getConfig().getString("log_type","normal");
        
        Settings.active_aliases=configFile.getConfig().getString("active_aliases","isp ist itemstay");    
    }

    public void updateConfig(){

        // Runs only when the plugin version differs from the config's version. A config without a
        // version key counts as "1.0.0".
        if(!getDescription().getVersion().equals(Settings.version)){

            // Replace the version history file
            saveResource("version_history.yml",true);
            
            // Backup the current items, player locale and locale files:
            if(Settings.keep_backups){
                // Backups are tagged with the old version, e.g. "version_1.2.0_backup".
                itemsFile.backup("version_"+Settings.version+"_backup");
                playerLocalesFile.backup("version_"+Settings.version+"_backup");
                // localeFile is reused here as a scratch variable. Every name in localeFNames was
                // put into localeFiles by loadLocaleFiles.
                for(String fname : localeFNames){
                    localeFile=getLocaleFiles().get(fname);
                    localeFile.backup("version_"+Settings.version+"_backup");    
                }    
            }

            if(Settings.updates!=null && Settings.updates.equalsIgnoreCase("auto")){

                // Backup the current config:
                if(Settings.keep_backups)
                    configFile.backup("version_"+Settings.version+"_backup");    
                
                // Reset the config file:
                configFile.resetDefaultConfig();
                
                // Update the main strings:
                configFile.getConfig().set("version",getDescription().getVersion());
                // Values come from Settings, captured before the reset, so the user's choices
                // survive the fresh default config.
                configFile.getConfig().set("active_aliases",Settings.active_aliases);
                configFile.getConfig().set("updates",Settings.updates);
                configFile.getConfig().set("msg_ingame_update_OP",Settings.showInGameUpdateMsg);
                configFile.getConfig().set("msg_color_onconsole",Settings.consoleMsgsUseColor);
                configFile.getConfig().set("log_on",Settings.logOn);
                configFile.getConfig().set("players_use_locales",Settings.players_use_locales);
                configFile.getConfig().set("default_locale",Settings.default_locale);
                configFile.getConfig().set("keep_backups",Settings.keep_backups);
                
                // Now merge settings from the old config into new:
                configFile.saveMergeValues();
            }else{

                // Backup the current config:
                if(Settings.keep_backups)
                    configFile.backup("version_"+Settings.version+"_backup");    

                //  Just replace the config file with the newest version. Items and
                // player data are not disturbed.
                configFile.copyToNew();

            }
            
            // Handle changes to the locale files:
            updateLocaleFiles();
            
        }
    } // end of updateConfig method
    
    // ........................................................................
    // For locale files, rebuild the list of file accessors and locale codes:
    public void loadLocaleFiles(){

        // Instantiate defaults:
        localeFiles.clear();
        // The default locale accessors are always registered, even when absent from the listed
        // names. Custom names are added after them without repeating the defaults.
        for(String fname : localeDefaultFNames){
            localeFile=new FileAccessor(this,"Locale",fname);
            localeFiles.put(fname,localeFile);            
        }   
        
        // Get the list of all possible locale char string files:
        localeFNames=configFile.getLocaleFileNames();
        localeLangCodes=configFile.getLocaleCodesFromFNames();

        // If the locale strings are custom files:
        for(String fname : localeFNames){
            if(!localeDefaultFNames.contains(fname)){
                localeFile=new FileAccessor(this,"Locale",fname);
                localeFiles.put(fname,localeFile);            
            }
        }
    }

    /**
     * Precondition: every name in localeFNames has an accessor. The list is rebuilt at the end so
     * merged files are picked up.
     */
    public void updateLocaleFiles(){
        for(String fname : localeFNames){
            localeFile=getLocaleFiles().get(fname);

            // Check the locale file's syntax:
            localeFile.checkSyntax();

            // Now merge the in-memory data into the physical locale file:
            localeFile.saveMergeValues();

        }

        loadLocaleFiles();
    }

}
