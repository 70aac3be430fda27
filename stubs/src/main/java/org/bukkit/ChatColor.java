// Stand-in for the Bukkit API type of the same name (own code, not the real server's).
package org.bukkit;

public enum ChatColor {
	AQUA('b'), GOLD('6'), GREEN('a'), RED('c'), YELLOW('e'), RESET('r');
	public static final char COLOR_CHAR = '\u00A7';
	private final String text;

	ChatColor(char code) { text = "" + COLOR_CHAR + code; }

	@Override
	public String toString() { return text; }

	// Turns e.g. "&a" into the section-sign code
	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		char[] b = textToTranslate.toCharArray();
		for (int i = 0; i < b.length - 1; i++) {
			if (b[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(b[i + 1]) > -1) {
				b[i] = COLOR_CHAR;
				b[i + 1] = Character.toLowerCase(b[i + 1]);
			}
		}
		return new String(b);
	}
}
