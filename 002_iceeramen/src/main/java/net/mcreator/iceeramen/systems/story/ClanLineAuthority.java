/*
 * Keeps a per-save choice between LEGACY and CHRONICLE clan-line authority in saved data attached
 * to the overworld, and mirrors the last value read or written in a static cache. Any call given a
 * server reads the saved data and refreshes the cache; without a server the cache answers,
 * starting at CHRONICLE. setMode writes the new mode with who changed it and when, then marks the
 * data dirty so the save keeps it.
 */
package net.mcreator.iceeramen.systems.story;

import java.util.Locale;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Explicit, persisted switch for clan-line permission authority.
 */
public final class ClanLineAuthority {
	public enum Mode { LEGACY, CHRONICLE }

	/** Mode used when a save has no stored choice. */
	public static final Mode DEFAULT = Mode.CHRONICLE;
	/**
	 * Volatile so a mode written on one thread is seen by readers on another without locking; it
	 * only reflects a save after mode or setMode has run for it.
	 */
	private static volatile Mode cached = DEFAULT;

	private ClanLineAuthority() {}

	public static Mode mode(@Nullable MinecraftServer server) {
		if (server == null)
			return cached;
		Mode mode = data(server).mode;
		cached = mode;
		return mode;
	}

	/**
	 * Returns whether the player's server uses Chronicle clan-line authority.
	 * Without a player or world the last known mode is used.
	 */
	public static boolean chapterOnly(@Nullable ServerPlayerEntity player) {
		// A player with no world gives no server, so the cached mode decides instead of the saved
		// data.
		MinecraftServer server = player == null || player.field_70170_p == null ? null : player.func_184102_h();
		return mode(server) == Mode.CHRONICLE;
	}

	public static void setMode(MinecraftServer server, Mode mode, String who) {
		Data data = data(server);
		// Returning early leaves changedBy and the timestamp of the last real change intact and
		// avoids an unneeded save.
		if (data.mode == mode)
			return;
		IceeramenMod.LOGGER.info("Clan line authority: {} -> {} (by {}).", data.mode, mode, who);
		data.mode = mode;
		data.changedBy = who == null ? "" : who;
		data.changedAtMs = System.currentTimeMillis();
		// Marks the saved data dirty so the next world save writes the new mode out.
		data.func_76185_a();
		cached = mode;
	}

	public static String describe(MinecraftServer server) {
		Data data = data(server);
		// changedBy stays empty until setMode has run once, which is why an empty value is
		// reported as the default.
		return String.format(Locale.ROOT, "clan line authority %s%s", data.mode,
				data.changedBy.isEmpty() ? " (default)" : " (set by " + data.changedBy + ")");
	}

	public static void setModeForTests(Mode mode) {
		cached = mode == null ? DEFAULT : mode;
	}

	private static Data data(MinecraftServer server) {
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null)
			throw new IllegalStateException("Clan line authority needs the overworld.");
		// Looks the data up by NAME in the overworld's storage, creating a new instance holding
		// DEFAULT when the save has none.
		return overworld.func_217481_x().func_215752_a(Data::new, Data.NAME);
	}

	public static final class Data extends WorldSavedData {
		public static final String NAME = "iceeramen_clan_line_authority";
		Mode mode = DEFAULT;
		String changedBy = "";
		long changedAtMs;

		public Data() {
			super(NAME);
		}

		@Override
		public void func_76184_a(CompoundNBT nbt) {
			try {
				// A missing key or an unknown mode name makes valueOf throw, so the mode falls
				// back to DEFAULT instead of failing the load.
				mode = Mode.valueOf(nbt.func_74779_i("mode"));
			} catch (IllegalArgumentException unknown) {
				mode = DEFAULT;
			}
			changedBy = nbt.func_74779_i("changed_by");
			changedAtMs = nbt.func_74763_f("changed_at_ms");
		}

		@Override
		public CompoundNBT func_189551_b(CompoundNBT nbt) {
			nbt.func_74778_a("mode", mode.name());
			nbt.func_74778_a("changed_by", changedBy);
			nbt.func_74772_a("changed_at_ms", changedAtMs);
			return nbt;
		}
	}
}
