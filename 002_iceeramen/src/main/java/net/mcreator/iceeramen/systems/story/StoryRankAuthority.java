/*
 * Keeps a per-save LEGACY or CHRONICLE choice about whether the old Genin, Chunin and Jonin rank
 * exams stay usable, stored in overworld saved data and mirrored in a static cache that starts at
 * LEGACY. legacyExamOpen combines the mode with a look at the loaded Chronicle catalogue: Genin
 * depends on a prologue graduation for the player's village, Chunin and Jonin on an exam promotion
 * for their rank. setMode writes the mode, who set it and when, then marks the data for saving.
 */
package net.mcreator.iceeramen.systems.story;

import java.util.Locale;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleMission;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleProgress;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleRankPolicy;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleRegistry;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Persisted switch deciding whether the legacy rank exams stay open.
 * In {@link Mode#LEGACY} they are always open; in {@link Mode#CHRONICLE} an exam
 * closes only when the loaded Chronicle content provides its replacement.
 */
public final class StoryRankAuthority {
	public enum Mode { LEGACY, CHRONICLE }

	public enum LegacyExam {
		GENIN(ChronicleMission.Rank.GENIN, "your village's Prologue graduation"),
		CHUNIN(ChronicleMission.Rank.CHUNIN, "the Chunin Exam arc"),
		JONIN(ChronicleMission.Rank.JONIN, "the Jonin Selection arc");

		public final ChronicleMission.Rank rank;
		public final String replacement;
		LegacyExam(ChronicleMission.Rank rank, String replacement) {
			this.rank = rank;
			this.replacement = replacement;
		}
	}

	/** A legacy exam stays open unless Chronicle mode is active and its replacement is loaded. */
	public static boolean legacyOpen(Mode mode, LegacyExam exam, boolean chronicleReplacementLoaded) {
		// Returns false only when the mode is CHRONICLE and the replacement is loaded; every other
		// combination leaves the exam open.
		return mode != Mode.CHRONICLE || !chronicleReplacementLoaded;
	}

	public static boolean legacyExamOpen(@Nullable ServerPlayerEntity player, LegacyExam exam) {
		MinecraftServer server = player == null ? null : player.func_184102_h();
		// With no player or no server the exam is treated as open.
		if (server == null)
			return true;
		Mode mode = mode(server);
		if (mode == Mode.LEGACY)
			return true;
		// The catalogue snapshot is taken on every call, so newly loaded content takes effect on
		// the next check.
		ChronicleRegistry.Snapshot catalog = ChronicleRegistry.snapshot();
		boolean loaded = exam == LegacyExam.GENIN
				? ChronicleRankPolicy.hasPrologueGraduation(catalog, ChronicleProgress.village(player))
				: ChronicleRankPolicy.hasExamPromotion(catalog, exam.rank);
		return legacyOpen(mode, exam, loaded);
	}

	public static String retiredText(LegacyExam exam) {
		// e.g. CHUNIN gives "This rank now comes from the Chunin Exam arc in the Story tab."
		return "This rank now comes from " + exam.replacement + " in the Story tab.";
	}

	/**
	 * Answers mode calls made without a server; it holds the last mode read or written for a save.
	 */
	private static volatile Mode cached = Mode.LEGACY;

	private StoryRankAuthority() {}

	public static Mode mode(MinecraftServer server) {
		if (server == null)
			return cached;
		Mode mode = data(server).mode;
		cached = mode;
		return mode;
	}

	public static void setMode(MinecraftServer server, Mode mode, String who) {
		// An unchanged mode returns early, keeping the last changedBy and timestamp and skipping
		// the save.
		Data data = data(server);
		if (data.mode == mode)
			return;
		IceeramenMod.LOGGER.info("Story rank authority: {} -> {} (by {}).", data.mode, mode, who);
		data.mode = mode;
		data.changedBy = who == null ? "" : who;
		data.changedAtMs = System.currentTimeMillis();
		data.func_76185_a();
		cached = mode;
	}

	public static String describe(MinecraftServer server) {
		Data data = data(server);
		// Unlike the clan-line text, an unset changedBy adds no suffix at all.
		return String.format(Locale.ROOT, "story rank authority %s%s", data.mode,
				data.changedBy.isEmpty() ? "" : " (set by " + data.changedBy + ")");
	}

	private static Data data(MinecraftServer server) {
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null)
			throw new IllegalStateException("Story rank authority needs the overworld.");
		// A save with no stored data gets a new instance holding LEGACY.
		return overworld.func_217481_x().func_215752_a(Data::new, Data.NAME);
	}

	public static final class Data extends WorldSavedData {
		public static final String NAME = "iceeramen_story_rank_authority";
		Mode mode = Mode.LEGACY;
		String changedBy = "";
		long changedAtMs;

		public Data() {
			super(NAME);
		}

		@Override
		public void func_76184_a(CompoundNBT nbt) {
			try {
				// A missing or unknown mode name makes valueOf throw, so the save loads as LEGACY.
				mode = Mode.valueOf(nbt.func_74779_i("mode"));
			} catch (IllegalArgumentException unknown) {
				mode = Mode.LEGACY;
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
