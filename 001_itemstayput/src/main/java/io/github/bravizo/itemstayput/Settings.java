/*
 * Holds configuration values in mutable static fields that any class reads directly; each one
 * stays null until some code assigns it.
 */
package io.github.bravizo.itemstayput;

/**
 * Save data that is loaded from configuration files, here
 *
 */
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
	 * Register builds the locale file name "isplocale_" + value + ".yml" from this, and stores the
	 * loaded strings under this value as their key.
	 */
	public static String default_locale;
}
