package net.mcreator.iceeramen.gui.scroll.hub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Unseen-content markers for the hub menu, per player, so they survive reopening
 * the scroll.
 *
 * Count badges compare the count seen at the last open of a PAGE against the
 * current count: when the count grows, the tab re-badges. A page treats its own
 * badge as acknowledged on open (you are looking at exactly that much now), so
 * only later changes re-badge the section.
 *
 * Persisted to a small properties file under the game directory, keyed by
 * the local player's UUID, written only on actual change. Everything fails
 * soft: no world/player yet, or an unreadable file, just means no badge.
 */
@OnlyIn(Dist.CLIENT)
public final class HubBadges {
	/**
	 * Holds marks for every player in the one file, keyed "<uuid>.<key>". loadedFor is the UUID
	 * whose load already ran, so the file is read once per player switch, not every frame.
	 */
	private static final Properties SEEN = new Properties();
	private static String loadedFor;

	private HubBadges() {
	}

	/**
	 * The badge value to DRAW for {@code key} this frame:
	 * - {@code viewing} (the hub is on this page): acknowledge the current count
	 * and show nothing; you are looking at it.
	 * - the count dropped below what was seen: reseen and silent, so the next
	 * growth re-badges.
	 * - the count grew past the seen count: draw it (the growth badge); it stays
	 * until the next open acknowledges it.
	 * Equal means 0. Without a player there is no memory, so the raw count shows.
	 */
	public static int shown(String key, int value, boolean viewing) {
		String player = player();
		if (player == null) {
			return Math.max(0, value);
		}
		load(player);
		String k = player + "." + key;
		// Negative counts clamp to 0, so they never badge.
		int count = Math.max(0, value);
		int seen = seen(k);
		if (viewing) {
			if (seen != count) {
				mark(k, count);
			}
			return 0;
		}
		// Lowering the mark lets the next rise badge again. For example, seen 5 and now 3 stores
		// 3, and a later count of 4 shows 4.
		if (count < seen) {
			mark(k, count);
			return 0;
		}
		return count > seen ? count : 0;
	}

	private static int seen(String k) {
		try {
			// A missing or non-numeric mark reads as 0, so any positive count badges.
			return Integer.parseInt(SEEN.getProperty(k, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void mark(String k, int count) {
		SEEN.setProperty(k, Integer.toString(count));
		// Each change rewrites the whole file. Callers only mark when the value differs.
		save();
	}

	/** The local player's stable id, or null before a world is loaded. */
	private static String player() {
		Minecraft mc = Minecraft.func_71410_x();
		return mc.field_71439_g == null ? null : mc.field_71439_g.func_110124_au().toString();
	}

	private static File file() {
		return new File(new File(Minecraft.func_71410_x().field_71412_D, "config/iceeramen"), "seen-badges.properties");
	}

	private static void load(String player) {
		if (player.equals(loadedFor)) {
			return;
		}
		loadedFor = player;
		// Clearing first means a player with no file, or an unreadable one, starts with no marks
		// rather than another player's.
		SEEN.clear();
		File f = file();
		if (!f.isFile()) {
			return;
		}
		try (InputStream in = new FileInputStream(f)) {
			SEEN.load(in);
		} catch (Exception ignored) {
			// A partly read file is dropped whole, not kept half-loaded.
			SEEN.clear();
		}
	}

	private static void save() {
		File f = file();
		try {
			// Creates config/iceeramen on first save. Errors are swallowed, so marks live on in
			// memory but are not persisted.
			f.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(f)) {
				SEEN.store(out, "IceeRamen hub badges each player has seen");
			}
		} catch (Exception ignored) {
		}
	}
}
