package net.mcreator.iceeramen.systems.dungeons.run;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Per-segment live encounter config for a dungeon run.
 * <p>
 * <b>Contract.</b> A config is attached to a {@code (dungeonId, segmentName)} pair and supplies the decisions the generic runner must not
 * hard-code: <ul>
 * <li>{@link #start} — what happens when the stage begins.</li>
 * <li>{@link #isCleared} — when the stage counts as cleared.</li>
 * <li>{@link #tick} — anything that happens while the stage is live.</li>
 * </ul>
 * <p>
 * Everything except {@code start} has a default.
 */
public interface DungeonEncounterConfig {

	/**
	 * Called when the stage starts.
	 */
	void start(DungeonRunService.EncounterContext stage);

	/**
	 * Called every tick while the stage is live. Does nothing by default.
	 */
	default void tick(DungeonRunService.EncounterContext stage) {
	}

	/**
	 * Is this stage's combat over? By default: no living mobs are left on the stage.
	 */
	default boolean isCleared(DungeonRunService.EncounterContext stage) {
		// A stage with zero living mobs counts as cleared on any tick, including before anything
		// has spawned. A config that spawns its mobs late must override this.
		return stage.livingMobs() == 0;
	}

	/**
	 * Display name for the room, or "" for none.
	 */
	default String roomName() {
		return "";
	}

	/**
	 * Fills {@code out} with the stage's current progress for display.
	 *
	 * @return {@code true} to show this stage's progress; {@code false} (the default) shows nothing
	 */
	default boolean progress(DungeonRunService.EncounterContext stage, Progress out) {
		return false;
	}

	/**
	 * Progress of one stage, described with string tags rather than an enum.
	 */
	final class Progress {
		public static final String WAVE = "wave";
		public static final String BOSS = "boss";
		public static final String CLEAR = "clear";

		public static final String PHASE_BREAK = "break";
		public static final String PHASE_TRIGGER = "trigger";
		public static final String PHASE_FIGHT = "fight";
		/**
		 * Shares the text "clear" with CLEAR. They live in separate fields (phase and kind), so
		 * they never collide.
		 */
		public static final String PHASE_CLEAR = "clear";

		/** Placeholder for whole seconds. */
		public static final String SECONDS = "{s}";

		public String kind = "";
		public String phase = "";
		public int wave;
		public int waveCount;
		public String waveLabel = "";
		public int enemiesLeft;
		public String hint = "";
		public int countdownTicks;

		/** Zero every field so the object can be reused. */
		public Progress reset() {
			kind = "";
			phase = "";
			wave = 0;
			waveCount = 0;
			waveLabel = "";
			enemiesLeft = 0;
			hint = "";
			countdownTicks = 0;
			return this;
		}

		/**
		 * Hash of the displayed values, excluding the countdown. Never returns 0.
		 */
		public long signature() {
			// The countdown is left out, so a ticking timer alone never changes the signature.
			long h = kind.hashCode();
			h = 31 * h + phase.hashCode();
			h = 31 * h + wave;
			h = 31 * h + waveCount;
			h = 31 * h + waveLabel.hashCode();
			h = 31 * h + enemiesLeft;
			h = 31 * h + hint.hashCode();
			// Mapping 0 to 1 keeps 0 distinct from every real signature.
			return h == 0 ? 1 : h;
		}
	}

	// --- registry -------------------------------------------------------------------------

	/** {@code "dungeonId/segmentName" → config}. */
	final class Registry {
		/**
		 * ConcurrentHashMap rejects null values, which is why register turns a null config into a
		 * remove.
		 */
		private static final Map<String, DungeonEncounterConfig> CONFIGS = new ConcurrentHashMap<>();

		private Registry() {
		}

		static String key(String dungeonId, String segmentName) {
			// For example, ("forest", "2") gives the key "forest/2".
			return dungeonId + "/" + segmentName;
		}
	}

	/**
	 * Attach {@code config} to one segment of a dungeon. {@code null} removes it.
	 */
	static void register(String dungeonId, String segmentName, DungeonEncounterConfig config) {
		// Null ids are ignored silently rather than throwing.
		if (dungeonId == null || segmentName == null)
			return;
		if (config == null)
			Registry.CONFIGS.remove(Registry.key(dungeonId, segmentName));
		else
			Registry.CONFIGS.put(Registry.key(dungeonId, segmentName), config);
	}

	@Nullable
	static DungeonEncounterConfig get(String dungeonId, String segmentName) {
		// Returns null when nothing is registered for the pair.
		return Registry.CONFIGS.get(Registry.key(dungeonId, segmentName));
	}
}
