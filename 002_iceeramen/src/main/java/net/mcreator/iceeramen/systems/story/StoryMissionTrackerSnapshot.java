/*
 * Turns the player's story compound into one flat tracker compound for display. create asks the
 * Jonin, Chunin and Genin builders in that order and returns the first result flagged active, or
 * else an inactive tracker. Each builder reads its section's stage string and maps each known
 * stage to a call to tracker, which fills a fixed set of keys and clamps progress and target.
 * timed adds countdown fields for stages with a clock. Completed sections and unrecognised stages
 * give an inactive tracker, which hands control to the next builder.
 */
package net.mcreator.iceeramen.systems.story;

import net.minecraft.nbt.CompoundNBT;

/**
 * Builds the client-visible story mission tracker from the player's story data.
 * Jonin trials take priority over the Chunin exams, which take priority over the Genin exam.
 */
public final class StoryMissionTrackerSnapshot {
	private static final int GENIN_TOKEN_TARGET = 3;
	private static final int CHUNIN_FOREST_ITEM_TARGET = 5;
	private static final int CHUNIN_FINALS_TARGET = 3;
	private static final int JONIN_INVESTIGATION_CLUE_TARGET = 6;
	/**
	 * Only these ids count as elite drops, so other keys under items are ignored; the array
	 * length, three, is also the target.
	 */
	private static final String[] JONIN_ELITE_ITEM_IDS = new String[] {
			"jonin_combat_proof", "forbidden_scroll_fragment", "rare_jutsu_scroll"
	};

	private StoryMissionTrackerSnapshot() {}

	/**
	 * A null or empty story skips every builder; otherwise priority depends only on each builder's
	 * active flag.
	 */
	public static CompoundNBT create(CompoundNBT story) {
		CompoundNBT empty = inactive();
		if (story == null || story.isEmpty())
			return empty;

		// A missing section reads as an empty compound, which the builder turns into an inactive
		// tracker.
		CompoundNBT jonin = story.func_74775_l("jonin_trial");
		CompoundNBT joninTracker = createJoninTracker(jonin);
		if (joninTracker.func_74767_n("active"))
			return joninTracker;

		CompoundNBT chunin = story.func_74775_l("chunin_exam");
		CompoundNBT chuninTracker = createChuninTracker(chunin);
		if (chuninTracker.func_74767_n("active"))
			return chuninTracker;

		CompoundNBT genin = story.func_74775_l("genin_exam");
		CompoundNBT geninTracker = createGeninTracker(genin);
		if (geninTracker.func_74767_n("active"))
			return geninTracker;

		return empty;
	}

	private static CompoundNBT createGeninTracker(CompoundNBT exam) {
		// A section flagged complete yields nothing, even if a stage is still stored.
		if (exam == null || exam.isEmpty() || exam.func_74767_n("complete"))
			return inactive();

		String stage = exam.func_74779_i("stage");
		String stageLabel = safe(exam.func_74779_i("stage_label"), "Genin Exam");
		// Tokens are counted from entries flagged owned, e.g. two of three gives "Story Tokens: 2
		// / 3" with the chakra accent until either ready flag is set.
		if ("TOKEN_HUNT".equals(stage)) {
			int tokens = countOwned(exam.func_74775_l("tokens"));
			boolean ready = exam.func_74767_n("can_turn_in") || exam.func_74767_n("all_tokens_ready");
			return tracker("Genin Exam", stageLabel, "Collect the three story tokens from D-rank shinobi.",
					tokens, GENIN_TOKEN_TARGET,
					"Story Tokens: " + tokens + " / " + GENIN_TOKEN_TARGET,
					ready ? "Turn in tokens in Story" : "", "",
					ready ? "gold" : "chakra", ready);
		}
		if ("IRUKA_READY".equals(stage)) {
			return tracker("Genin Final Exam", stageLabel, "Start the Iruka Sensei fight from the Story tab.",
					1, 1, "Iruka ready", "Start Iruka in Story", "", "gold", true);
		}
		// While the fight runs, progress stays 0 of 1 and completeReady is false, so no action is
		// offered.
		if ("IRUKA_ACTIVE".equals(stage)) {
			return tracker("Genin Final Exam", stageLabel, "Defeat Iruka Sensei to earn Genin rank.",
					0, 1, "Iruka active", "", "Solo boss fight active", "warning", false);
		}
		return inactive();
	}

	private static CompoundNBT createChuninTracker(CompoundNBT exam) {
		if (exam == null || exam.isEmpty() || exam.func_74767_n("complete"))
			return inactive();

		String stage = exam.func_74779_i("stage");
		String stageLabel = safe(exam.func_74779_i("stage_label"), "Chunin Exams");
		if ("WRITTEN_ACTIVE".equals(stage)) {
			// The bar spans a fixed 60 seconds: 45 seconds left gives 15 of 60, and a negative
			// stored value clamps to 0, giving 60 of 60.
			int remainingSeconds = Math.max(0, exam.func_74762_e("written_remaining_seconds"));
			int elapsed = Math.max(0, 60 - remainingSeconds);
			return timed(tracker("Chunin Written Test", stageLabel, "Answer the written-test questions before time runs out.",
					elapsed, 60, "Time: {time}", "", "", "warning", false), remainingSeconds);
		}
		if ("WRITTEN_COOLDOWN".equals(stage)) {
			// The cooldown shows an empty 0 of 1 bar; only the timer and warning change as it
			// counts down.
			int remainingSeconds = Math.max(0, exam.func_74762_e("cooldown_remaining_seconds"));
			return timed(tracker("Chunin Written Test", stageLabel, "The written test is locked after a failed attempt.",
					0, 1, "Retry in: {time}", "", "Cooldown active", "warning", false), remainingSeconds);
		}
		if ("FOREST_TRAVEL".equals(stage)) {
			// Distance is rounded up to whole metres, e.g. 12.2 shows "13m", and progress stays 0
			// of 5 while travelling.
			int distance = Math.max(0, (int) Math.ceil(exam.func_74769_h("forest_distance")));
			return tracker("Forest of Death", stageLabel, "Reach the Forest of Death. The top HUD arrow points the way.",
					0, CHUNIN_FOREST_ITEM_TARGET, "Distance: " + distance + "m", "", "", "gold", false);
		}
		if ("FOREST_ACTIVE".equals(stage)) {
			int items = countOwned(exam.func_74775_l("items"));
			boolean ready = exam.func_74767_n("can_complete_forest") || exam.func_74767_n("all_items_ready");
			return tracker("Forest Proof Items", stageLabel, "Collect all five virtual proof items from Forest kills.",
					items, CHUNIN_FOREST_ITEM_TARGET,
					"Items: " + items + " / " + CHUNIN_FOREST_ITEM_TARGET,
					ready ? "Complete Forest in Story" : "", "", ready ? "gold" : "chakra", ready);
		}
		// Finals are found by flags rather than the stage string, so they are tested only after
		// every known stage has missed.
		if (exam.func_74767_n("can_start_finals_boss") || exam.func_74767_n("finals_active")) {
			// The index is clamped to 0..2: a stored 5 becomes 2 and shows "Match: 3 / 3", and a
			// negative value shows "Match: 1 / 3".
			int index = Math.max(0, Math.min(CHUNIN_FINALS_TARGET - 1, exam.func_74762_e("finals_boss_index")));
			String opponent = safe(exam.func_74779_i("finals_boss_label"), "Finals Opponent");
			boolean active = exam.func_74767_n("finals_active");
			// completeReady is true only when a match can be started and none is running.
			return tracker("Chunin Finals", stageLabel,
					active ? ("Defeat " + opponent + " in a solo finals match.")
						: "Start the next Chunin finals match from the Story tab.",
					index, CHUNIN_FINALS_TARGET,
					"Match: " + (index + 1) + " / " + CHUNIN_FINALS_TARGET + " | " + opponent,
					active ? "" : "Start fight in Story",
					active ? "Solo boss fight active" : "", active ? "warning" : "gold", !active);
		}
		return inactive();
	}

	private static CompoundNBT createJoninTracker(CompoundNBT trial) {
		if (trial == null || trial.isEmpty() || trial.func_74767_n("complete"))
			return inactive();

		String stage = trial.func_74779_i("stage");
		String stageLabel = safe(trial.func_74779_i("stage_label"), "Jonin Trials");
		if ("INVESTIGATION_ACTIVE".equals(stage)) {
			int clues = Math.max(0, trial.func_74762_e("clue_index"));
			// The target never drops below six: a stored count of 8 gives 8, and 4 gives 6.
			int targetClues = Math.max(JONIN_INVESTIGATION_CLUE_TARGET, trial.func_74762_e("clue_count"));
			String currentClue = safe(trial.func_74779_i("current_clue_label"), "Next clue");
			return tracker("Investigation", stageLabel,
					"Search the missing-nin activity scene. Current clue: " + currentClue + ".",
					clues, targetClues,
					"Clues: " + clues + " / " + targetClues,
					"", "", "chakra", false);
		}
		if ("INVESTIGATION_REPORT_READY".equals(stage)) {
			// The report stage shows a full bar at the same target the investigation used.
			int targetClues = Math.max(JONIN_INVESTIGATION_CLUE_TARGET, trial.func_74762_e("clue_count"));
			return tracker("Investigation", stageLabel, "The trail leads to the hidden cave. Speak with the injured Leaf shinobi.",
					targetClues, targetClues,
					"Clues: " + targetClues + " / " + targetClues,
					"Talk to injured shinobi", "", "gold", true);
		}
		if ("RESCUE_TRAVEL".equals(stage)) {
			int restartSeconds = Math.max(0, trial.func_74762_e("rescue_restart_seconds"));
			// The warning, accent and progress text switch together on the regrouping flag; the
			// timer counts the restart seconds either way.
			String warning = trial.func_74767_n("rescue_regrouping") ? "Regrouping: {time}" : "";
			return timed(tracker("Rescue Mission", stageLabel,
					"Reach the captured-comrade village. The rescue starts when you arrive.",
					0, 1, trial.func_74767_n("rescue_regrouping") ? "Regrouping" : "Traveling",
					"", warning, warning.isEmpty() ? "gold" : "warning", false), restartSeconds);
		}
		if ("RESCUE_ACTIVE".equals(stage) || "RESCUE_RETURN".equals(stage)) {
			int alive = Math.max(0, trial.func_74762_e("rescue_alive"));
			// The total is never below the alive count or 1, e.g. 3 alive with a stored total of 0
			// gives "3 / 3".
			int total = Math.max(alive, Math.max(1, trial.func_74762_e("rescue_total_comrades")));
			int required = Math.max(1, trial.func_74762_e("rescue_required_returned"));
			boolean escort = "RESCUE_RETURN".equals(stage);
			int done = Math.max(0, trial.func_74762_e("rescue_escort_ambushes_done"));
			int target = Math.max(1, trial.func_74762_e("rescue_escort_ambush_total"));
			String label = escort ? "Escort Comrades" : "Rescue Mission";
			String description = escort
					? "Escort at least two rescued comrades back to the hidden cave. Ambushes happen at route checkpoints."
					: "Defeat the guards and keep the captured comrades alive.";
			String progress = escort
					? "Comrades Alive: " + alive + " / " + total + " | Need: " + required
						+ " | Ambushes: " + done + " / " + target
					: "Comrades Alive: " + alive + " / " + total + " | Need: " + required;
			// The warning appears once survivors drop to the requirement, e.g. 2 alive with 2
			// needed.
			String warning = alive <= required ? "Critical: protect the remaining comrades" : "";
			return tracker(label, stageLabel, description, alive, total, progress, "", warning,
					"warning", false);
		}
		if ("ELITE_HUNT".equals(stage) || "ELITE_TURN_IN_READY".equals(stage)) {
			// Counts only the listed elite ids, so the bar is at most 3 / 3.
			int owned = countOwned(trial.func_74775_l("items"), JONIN_ELITE_ITEM_IDS);
			boolean ready = trial.func_74767_n("can_turn_in_elite") || trial.func_74767_n("all_elite_items_ready");
			return tracker("Missing-Nin Captain", stageLabel,
					"Farm the Missing-Nin captain for all required proof items.",
					owned, JONIN_ELITE_ITEM_IDS.length,
					"Drops: " + owned + " / " + JONIN_ELITE_ITEM_IDS.length,
					ready ? "Turn in proof in Story" : "", "", ready ? "gold" : "chakra", ready);
		}
		if ("LEADERSHIP_TRAVEL".equals(stage)) {
			int alive = Math.max(0, trial.func_74762_e("trainees_alive"));
			int required = Math.max(1, trial.func_74762_e("trainees_required_alive"));
			// The bar target is max(alive, 3) so progress never exceeds it, while the text always
			// shows "/ 3".
			return tracker("Leadership Trial", stageLabel,
					"Lead the temporary trainees toward the port town route.",
					alive, Math.max(alive, 3),
					"Trainees Alive: " + alive + " / 3 | Need: " + required,
					"", alive <= required ? "Keep your squad together" : "",
					alive <= required ? "warning" : "gold", false);
		}
		if ("LEADERSHIP_AMBUSH_ACTIVE".equals(stage)) {
			int kills = Math.max(0, trial.func_74762_e("ambush_kills"));
			int total = Math.max(1, trial.func_74762_e("ambush_target_kills"));
			int alive = Math.max(0, trial.func_74762_e("trainees_alive"));
			int required = Math.max(1, trial.func_74762_e("trainees_required_alive"));
			// Same rule as the rescue: the warning shows once survivors fall to the required
			// count.
			String warning = alive <= required ? "Critical: keep at least " + required + " trainees alive" : "";
			return tracker("Leadership Ambush", stageLabel,
					"Defeat the ambushers while keeping your trainees alive.",
					kills, total,
					"Kills: " + kills + " / " + total + " | Trainees: " + alive + " / 3",
					"", warning, "warning", false);
		}
		if ("LEADERSHIP_REPORT_READY".equals(stage)) {
			return tracker("Leadership Trial", stageLabel, "Report the ambush to the Kage to complete the Jonin Trials.",
					1, 1, "Ambush survived", "Report to Kage in Story", "", "gold", true);
		}
		return inactive();
	}

	/**
	 * Seconds become ticks at 20 per second, e.g. 45 seconds gives 900; the stamp records
	 * System.nanoTime when the snapshot is built.
	 */
	private static CompoundNBT timed(CompoundNBT tracker, int seconds) {
		tracker.func_74772_a("timer_ticks", Math.max(0, seconds) * 20L);
		tracker.func_74757_a("timer_running", true);
		tracker.func_74778_a("timer_style", "seconds");
		tracker.func_74772_a("timer_stamp", System.nanoTime());
		return tracker;
	}

	private static CompoundNBT tracker(String title, String stageLabel, String description, int progress, int target,
			String progressText, String readyText, String warningText, String accent, boolean completeReady) {
		// Starts from the inactive base so category, progress and target keys exist, then
		// overwrites them.
		CompoundNBT tracker = inactive();
		String label = safe(stageLabel, "Story");
		tracker.func_74757_a("active", true);
		tracker.func_74778_a("category_label", "STORY");
		tracker.func_74778_a("title", safe(title, "Story Mission"));
		tracker.func_74778_a("stage_label", label);
		// Tier carries the same text as the stage label.
		tracker.func_74778_a("tier", label);
		tracker.func_74778_a("description", safe(description, "Continue your current story objective."));
		tracker.func_74768_a("progress", Math.max(0, progress));
		tracker.func_74768_a("target", Math.max(1, target));
		// With no progress text the fallback is built from the clamped numbers, e.g. progress -2
		// and target 0 give "0 / 1".
		tracker.func_74778_a("progress_text", safe(progressText, Math.max(0, progress) + " / " + Math.max(1, target)));
		tracker.func_74778_a("ready_text", safe(readyText, ""));
		tracker.func_74778_a("warning_text", safe(warningText, ""));
		tracker.func_74778_a("accent", safe(accent, "chakra"));
		tracker.func_74757_a("completeReady", completeReady);
		// Every tracker built here sets auto_ready to false; readiness is carried by completeReady
		// instead.
		tracker.func_74757_a("auto_ready", false);
		return tracker;
	}

	private static CompoundNBT inactive() {
		CompoundNBT tracker = new CompoundNBT();
		tracker.func_74757_a("active", false);
		tracker.func_74778_a("category_label", "STORY");
		tracker.func_74768_a("progress", 0);
		tracker.func_74768_a("target", 1);
		return tracker;
	}

	/**
	 * Counts child compounds whose owned flag is true; children that are not compounds read as
	 * empty and do not count.
	 */
	private static int countOwned(CompoundNBT obj) {
		if (obj == null || obj.isEmpty())
			return 0;
		int count = 0;
		for (String key : obj.func_150296_c()) {
			if (obj.func_74775_l(key).func_74767_n("owned"))
				count++;
		}
		return count;
	}

	/**
	 * Looks up only the given ids, so a missing id counts as not owned.
	 */
	private static int countOwned(CompoundNBT obj, String[] ids) {
		if (obj == null || obj.isEmpty() || ids == null)
			return 0;
		int count = 0;
		for (String id : ids) {
			if (obj.func_74775_l(id).func_74767_n("owned"))
				count++;
		}
		return count;
	}

	private static String safe(String value, String fallback) {
		// Trims the value, so null or whitespace-only input returns the fallback.
		String trimmed = value == null ? "" : value.trim();
		return trimmed.isEmpty() ? fallback : trimmed;
	}
}
