/*
 * Decides from raw chat input whether command completion should go to the server and whether the
 * progression-admin dispatcher should run a command. Both decisions use rootFrom, which pulls out
 * a lower-cased command name after a required leading slash and an optional "iceeramen:"
 * namespace. createDispatcherReader does the matching step for parsing: it returns a reader that
 * starts at the bare command name. The class holds no mutable state.
 */
package net.mcreator.iceeramen.command;

import com.mojang.brigadier.StringReader;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Pure command-routing policy. */
public final class IceeramenCommandSuggestionPolicy {
	private static final String MOD_NAMESPACE = "iceeramen";
	private static final String MOD_NAMESPACE_PREFIX = MOD_NAMESPACE + ":";
	/**
	 * Every entry is lower case, and rootFrom lower-cases the root before lookup, so matching
	 * ignores case; "/ClanX" is still rejected because the whole root must match.
	 */
	private static final Set<String> SERVER_COMPLETION_ROOTS = Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList("test", "iceboss", "emsboss", "painboss",
					"icediscord", "iceperf", "iceparty", "icevillagecheck", "iceccstats", "iceprops",
					"iceprogression", "clan", "legendary", "stat", "xpboost", "chakracolor", "grant", "revoke",
					"questline", "story", "jutsutree", "unlockall", "skiptutorial", "setlevel", "addlevel",
					"setstat", "set", "add", "progression", "jutsu", "build", "squad", "iceshinobi", "mission",
					"missionadmin", "icewoodclone", "kageclan", "missiontest", "loreexam", "tbhuntactivity",
					"summonmountdebug", "tbhuntcooldown", "cosmeticshop", "dutyjoin")));
	/**
	 * All six entries also appear in SERVER_COMPLETION_ROOTS.
	 */
	private static final Set<String> PROGRESSION_ADMIN_ROOTS = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("iceprogression", "clan", "legendary", "stat", "xpboost", "chakracolor")));

	private IceeramenCommandSuggestionPolicy() {
	}

	/**
	 * Inspect only the command root; server completion is requested only when the
	 * cursor sits at the end of the input and the root is a known IceeRamen root.
	 */
	public static boolean shouldRequestServerCompletion(String input, int cursor) {
		// The cursor must sit exactly at the end of the input. For "/clan inv", cursor 9 gives
		// root "clan" and true, while cursor 5 gives false; null input maps to -1, and
		// rootFrom(null) returns "", which is not in the set.
		return cursor == (input == null ? -1 : input.length()) && SERVER_COMPLETION_ROOTS.contains(rootFrom(input));
	}

	public static boolean shouldUseProgressionAdminDispatcher(String input) {
		// There is no cursor condition here, but rootFrom still needs a leading slash, so "clan x"
		// gives false.
		return PROGRESSION_ADMIN_ROOTS.contains(rootFrom(input));
	}

	/**
	 * Skip a leading slash and, case-insensitively, the exact mod namespace prefix
	 * in front of the command name.
	 */
	public static StringReader createDispatcherReader(String input) {
		StringReader reader = new StringReader(input);
		if (reader.canRead() && reader.peek() == '/') {
			reader.skip();
		}
		int rootStart = reader.getCursor();
		// regionMatches ignores case and returns false when the input is too short.
		// "/ICEERAMEN:clan" moves the cursor from 1 to 11, while "/minecraft:clan" is left at 1.
		if (input.regionMatches(true, rootStart, MOD_NAMESPACE_PREFIX, 0, MOD_NAMESPACE_PREFIX.length())) {
			reader.setCursor(rootStart + MOD_NAMESPACE_PREFIX.length());
		}
		return reader;
	}

	private static String rootFrom(String input) {
		// Null input, input shorter than two characters, or input without a leading slash all give
		// "", which matches neither set.
		if (input == null || input.length() < 2 || input.charAt(0) != '/') {
			return "";
		}
		int rootEnd = 1;
		// The root runs up to the first whitespace character or the end of the input.
		while (rootEnd < input.length() && !Character.isWhitespace(input.charAt(rootEnd))) {
			rootEnd++;
		}
		// "/ x" has an empty root.
		if (rootEnd == 1) {
			return "";
		}
		String root = input.substring(1, rootEnd).toLowerCase(Locale.ROOT);
		int namespaceSeparator = root.indexOf(':');
		if (namespaceSeparator < 0) {
			return root;
		}
		// A namespace other than "iceeramen", including an empty one as in "/:clan", gives "", so
		// such commands never match.
		if (!MOD_NAMESPACE.equals(root.substring(0, namespaceSeparator))) {
			return "";
		}
		// "/IceeRamen:Clan" gives "clan".
		return root.substring(namespaceSeparator + 1);
	}
}
