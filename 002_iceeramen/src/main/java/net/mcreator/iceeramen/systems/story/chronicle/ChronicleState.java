package net.mcreator.iceeramen.systems.story.chronicle;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.common.util.Constants;

/**
 * The Chronicle's saved state: which mission a shinobi is on, how far, and what
 * they have earned. It is stored inside the shinobi build data.
 *
 * <p>Everything here is plain NBT — ids and numbers only. Mission and site content
 * lives in the story data, not in this file.
 *
 * <p>A version number is read first; anything newer than version 1 is declined,
 * and unknown keys are left untouched.
 */
public final class ChronicleState {

	/** The NBT key inside the shared shinobi build record. */
	public static final String KEY = "chronicle";

	/** Version written by this build. Newer versions are declined, older migrate up. */
	public static final int VERSION = 1;

	static final String ACTIVE = "active";
	static final String MISSIONS = "missions";
	static final String FLAGS = "flags";

	private ChronicleState() {
	}

	/**
	 * The player's Chronicle root, created empty on first touch. Never returns an
	 * older version un-upgraded, and never treats a newer one as ours to rewrite.
	 */
	public static CompoundNBT root(PlayerEntity player) {
		CompoundNBT build = ShinobiBuildSystem.getData(player);
		// A root stored over the wrong tag type is reported, not silently replaced.
		if (build.func_74764_b(KEY) && !build.func_150297_b(KEY, Constants.NBT.TAG_COMPOUND))
			throw new IllegalStateException("Chronicle state for " + player.func_195047_I_()
					+ " is not a compound.");
		// getCompound hands back a new detached compound when the key is absent, so a created root
		// must be stored at the end.
		boolean created = !build.func_150297_b(KEY, Constants.NBT.TAG_COMPOUND);
		CompoundNBT root = build.func_74775_l(KEY);
		// A missing version reads as 0, so new roots and roots from before versioning both take
		// the upgrade branch.
		int version = root.func_74762_e("version");
		if (version > VERSION) {
			// A newer build owns this state.
			throw new IllegalStateException("Chronicle state version " + version
					+ " is newer than this build supports (" + VERSION + ").");
		}
		if (version < VERSION) {
			// Older roots are stamped with the current version.
			root.func_74768_a("version", VERSION);
		}
		if (!root.func_150297_b(MISSIONS, Constants.NBT.TAG_COMPOUND)) root.func_218657_a(MISSIONS, new CompoundNBT());
		if (!root.func_150297_b(FLAGS, Constants.NBT.TAG_COMPOUND)) root.func_218657_a(FLAGS, new CompoundNBT());
		// Drops retired difficulty entries; only a removal counts as a change.
		if (StoryDifficulty.dropRetired(root)) touch(root);
		// Otherwise root is already the stored compound and edits land in place. A created root
		// always has version 0, so the second test covers it too.
		if (created || version < VERSION) build.func_218657_a(KEY, root);
		return root;
	}

	/** The root only if one was ever started, for reads that must not create state. */
	@Nullable
	public static CompoundNBT peek(PlayerEntity player) {
		CompoundNBT build = ShinobiBuildSystem.getData(player);
		// Only creation is skipped: an existing root still goes through root and may be stamped,
		// cleaned or throw.
		return build.func_150297_b(KEY, Constants.NBT.TAG_COMPOUND) ? root(player) : null;
	}

	static void touch(CompoundNBT root) {
		// Every mutation bumps this counter; a missing revision starts from 0.
		root.func_74768_a("revision", root.func_74762_e("revision") + 1);
	}

	/**
	 * The village this shinobi's record was filed under, or null before any path
	 * was chosen.
	 */
	@Nullable
	public static String village(CompoundNBT root) {
		String village = root.func_74779_i("village");
		return village.isEmpty() ? null : village;
	}

	static void setVillage(CompoundNBT root, @Nullable String village) {
		if (village == null) root.func_82580_o("village");
		else root.func_74778_a("village", village);
		touch(root);
	}

	/** The mission currently being played, or null. */
	@Nullable
	public static CompoundNBT active(CompoundNBT root) {
		return root.func_150297_b(ACTIVE, Constants.NBT.TAG_COMPOUND) ? root.func_74775_l(ACTIVE) : null;
	}

	/** The active mission's id, or null. */
	@Nullable
	public static String activeMission(CompoundNBT root) {
		CompoundNBT active = active(root);
		return active == null || active.func_74779_i("mission").isEmpty() ? null
				: active.func_74779_i("mission");
	}

	/**
	 * Replaces any active entry without completing it.
	 */
	static CompoundNBT begin(CompoundNBT root, String mission, String firstStep, long now) {
		CompoundNBT active = new CompoundNBT();
		active.func_74778_a("mission", mission);
		active.func_74778_a("step", firstStep);
		active.func_74772_a("started", now);
		active.func_218657_a("data", new CompoundNBT());
		// The attempt number lets a live session tell this run from an earlier
		// run of the same mission.
		CompoundNBT record = mission(root, mission);
		// The record may be a detached new compound, so it is stored back before its count is
		// copied.
		record.func_74768_a("attempts", record.func_74762_e("attempts") + 1);
		root.func_74775_l(MISSIONS).func_218657_a(mission, record);
		active.func_74768_a("attempt", record.func_74762_e("attempts"));
		root.func_218657_a(ACTIVE, active);
		touch(root);
		return active;
	}

	/**
	 * Without an active mission this does nothing. Entering a step always clears arrival and step
	 * data.
	 */
	static void enterStep(CompoundNBT root, String step) {
		CompoundNBT active = active(root);
		if (active == null) return;
		active.func_74778_a("step", step);
		active.func_74757_a("arrived", false);
		active.func_218657_a("data", new CompoundNBT());
		touch(root);
	}

	static void clearActive(CompoundNBT root) {
		root.func_82580_o(ACTIVE);
		touch(root);
	}

	/** The active step's scratch data, created empty if missing. */
	static CompoundNBT stepData(CompoundNBT active) {
		if (!active.func_150297_b("data", Constants.NBT.TAG_COMPOUND))
			active.func_218657_a("data", new CompoundNBT());
		return active.func_74775_l("data");
	}

	/**
	 * An unknown mission gives a detached empty compound; writers must put it back into MISSIONS.
	 */
	static CompoundNBT mission(CompoundNBT root, String mission) {
		CompoundNBT missions = root.func_74775_l(MISSIONS);
		return missions.func_150297_b(mission, Constants.NBT.TAG_COMPOUND)
				? missions.func_74775_l(mission) : new CompoundNBT();
	}

	/** Whether the mission has been completed at least once. */
	public static boolean isComplete(CompoundNBT root, String mission) {
		return mission(root, mission).func_74762_e("completions") > 0;
	}

	static void markComplete(CompoundNBT root, String mission, long epochMillis) {
		CompoundNBT record = mission(root, mission);
		// Completions accumulate, so repeat runs keep counting past 1.
		record.func_74778_a("state", "COMPLETE");
		record.func_74768_a("completions", record.func_74762_e("completions") + 1);
		record.func_74772_a("last", epochMillis);
		root.func_74775_l(MISSIONS).func_218657_a(mission, record);
		touch(root);
	}

	/** Erases a mission's whole record. */
	static void forget(CompoundNBT root, String mission) {
		root.func_74775_l(MISSIONS).func_82580_o(mission);
		touch(root);
	}

	/** The ids of missions completed at least once. */
	public static List<String> completed(CompoundNBT root) {
		List<String> out = new ArrayList<>();
		CompoundNBT missions = root.func_74775_l(MISSIONS);
		for (String id : missions.func_150296_c())
			if (missions.func_74775_l(id).func_74762_e("completions") > 0) out.add(id);
		return out;
	}

	/** Whether a flag is set; the record flag reflects whether the active mission is a record. */
	public static boolean hasFlag(CompoundNBT root, String flag) {
		// This flag is always computed from the active mission; a stored "chronicle.record" byte
		// is never read here.
		if ("chronicle.record".equals(flag)) return ChronicleRecords.activeIsRecord(root);
		return root.func_74775_l(FLAGS).func_74771_c(flag) != 0;
	}

	static void setFlag(CompoundNBT root, String flag, boolean value) {
		CompoundNBT flags = root.func_74775_l(FLAGS);
		// Clearing removes the key, so flags lists only set flags.
		if (value) flags.func_74774_a(flag, (byte) 1);
		else flags.func_82580_o(flag);
		root.func_218657_a(FLAGS, flags);
		touch(root);
	}

	/** Every flag currently held. */
	public static List<String> flags(CompoundNBT root) {
		return new ArrayList<>(root.func_74775_l(FLAGS).func_150296_c());
	}
}
