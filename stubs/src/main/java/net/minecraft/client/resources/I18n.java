// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.resources.I18n, only the members the mod calls.
package net.minecraft.client.resources;

import java.util.HashMap;
import java.util.Map;

/** Translates keys with the loaded language (a key with no translation stands for itself). */
public class I18n {
	private static final Map<String, String> TRANSLATIONS = new HashMap<>();

	public static String func_135052_a(String key, Object... args) {
		String pattern = TRANSLATIONS.getOrDefault(key, key);
		try { return String.format(pattern, args); } catch (java.util.IllegalFormatException e) { return "Format error: " + pattern; }
	}
	public static boolean func_188566_a(String key) { return TRANSLATIONS.containsKey(key); }
	public static void put(String key, String value) { TRANSLATIONS.put(key, value); }
}
