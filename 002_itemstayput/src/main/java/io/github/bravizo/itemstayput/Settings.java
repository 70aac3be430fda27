/*
 * Holds config.yml settings as static fields shared plugin-wide; onEnable sets the backup and log
 * fields first, then loadSettings fills or refreshes every field.
 */
package io.github.bravizo.itemstayput;

public class Settings {

    public static String version;
    public static String active_aliases;
    
    public static Integer viewDistance;

    public static String updates;
    public static Boolean consoleMsgsUseColor;
    public static Boolean showInGameUpdateMsg;

    public static Boolean logOn;
    public static String logType;
    
    public static Boolean players_use_locales;
    /**
     * Falls back to enUS when config.yml names a code with no matching locale file.
     */
    public static String default_locale;
    
    public static Boolean keep_backups;
}
