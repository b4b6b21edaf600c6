package net.mcreator.iceeramen.systems.story.chronicle;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

/**
 * Mission-acceptance requirements parsed from a mission's {@code requires}
 * block. A mission whose requirements are not met cannot be started.
 *
 * <p>Three independent gates, AND-combined:</p>
 * <ul>
 *   <li><b>own_act</b> - every Saga mission of the player's own village's
 *       act ("P", "I".."V") completed.</li>
 *   <li><b>duties</b> - {@code rank} + {@code count}: the player must have
 *       recorded at least {@code count} Duties of that rank or higher.</li>
 *   <li><b>player_level</b> - the level the player must have reached,
 *       written as 1..100.</li>
 * </ul>
 */
public final class ChronicleRequirements {

	/** No requirements: any mission of this shape is immediately available. */
	public static final ChronicleRequirements NONE = new ChronicleRequirements(null, null, 0, 0);

	/** NBT key of the Duty service record. */
	static final String SERVICE = "service";

	/** Duty counts saturate here. */
	static final int MAX_RECORD = 9999;

	/** Blocker text when an own-act gate applies to a player without a village. */
	static final String NO_VILLAGE = "needs a story village (join a village)";

	/**
	 * These three patterns must match exactly the strings built in blockers(). Changing the
	 * wording in one place without the other makes playerWords drop the blocker.
	 */
	private static final Pattern OWN_ACT =
			Pattern.compile("needs your village's (.+) finished \\((\\d+) left\\)");
	private static final Pattern DUTIES =
			Pattern.compile("needs (\\d+) ([DCBAS])-rank Duties \\((\\d+) done\\)");
	private static final Pattern LEVEL =
			Pattern.compile("needs level (\\d+) \\(now (\\d+)\\)");

	/**
	 * Act ("P" or "I".."V") whose Saga missions of the player's own village
	 * must all be complete, or null.
	 */
	@Nullable
	public final String ownAct;
	/** Duty rank threshold, or null for no duty requirement. */
	@Nullable
	public final VillageMissionTypes.MissionRank dutyRank;
	/** Duties of {@code dutyRank} (or higher) required. */
	public final int dutyCount;
	/** Minimum player level, or 0 for none. */
	public final int playerLevel;
	ChronicleRequirements(@Nullable String ownAct,
			@Nullable VillageMissionTypes.MissionRank dutyRank, int dutyCount,
			int playerLevel) {
		this.ownAct = ownAct;
		this.dutyRank = dutyRank;
		this.dutyCount = dutyCount;
		this.playerLevel = playerLevel;
	}

	static ChronicleRequirements parse(JsonObject json, String path) {
		ChronicleJson.onlyKeys(json, ChronicleJson.keys(
				"own_act", "duties", "player_level"), path);
		String ownAct = ChronicleJson.has(json, "own_act")
				? ChronicleJson.string(json, "own_act", path) : null;
		// matches() tests the whole string and is case-sensitive, so "ii" or " II" is rejected.
		if (ownAct != null && !ownAct.matches("P|I|II|III|IV|V")) {
			throw new ChronicleJson.DataException(path + ".own_act",
					"must be P, I, II, III, IV or V");
		}
		VillageMissionTypes.MissionRank dutyRank = null;
		int dutyCount = 0;
		if (ChronicleJson.has(json, "duties")) {
			JsonObject duties = ChronicleJson.object(json.get("duties"),
					path + ".duties");
			ChronicleJson.onlyKeys(duties, ChronicleJson.keys("rank", "count"),
					path + ".duties");
			dutyRank = ChronicleJson.enumValue(duties, "rank",
					VillageMissionTypes.MissionRank.class, null, path + ".duties");
			// A duties block without a rank is rejected rather than treated as "any rank".
			if (dutyRank == null) {
				throw new ChronicleJson.DataException(path + ".duties.rank", "is required");
			}
			if (!ChronicleJson.has(duties, "count")) {
				throw new ChronicleJson.DataException(path + ".duties.count", "is required");
			}
			// count must be present and falls within 1..50.
			dutyCount = ChronicleJson.integer(duties, "count", 1, 1, 50, path + ".duties");
		}
		int playerLevel = ChronicleJson.integer(json, "player_level", 0, 1, 100, path);
		// An absent player_level stays 0, meaning no level gate. A requires block with no gate at
		// all is rejected, so NONE is the only empty instance.
		if (ownAct == null && dutyRank == null && playerLevel == 0) {
			throw new ChronicleJson.DataException(path, "names no requirement");
		}
		return new ChronicleRequirements(ownAct, dutyRank, dutyCount, playerLevel);
	}

	/** Whether this names no requirement at all. */
	public boolean isEmpty() {
		// Uses <= 0 where parse uses == 0, so a non-positive level also counts as no gate.
		return ownAct == null && dutyRank == null && playerLevel <= 0;
	}

	/**
	 * Blocker messages for the given player state - empty when every
	 * requirement is met. Own-act blockers read against the given missions of
	 * the player's village; a player without a village gets the
	 * {@link #NO_VILLAGE} blocker.
	 */
	List<String> blockers(CompoundNBT root, @Nullable String villageId, int playerRank,
			Collection<ChronicleMission> missions) {
		List<String> blocked = new ArrayList<>();
		if (ownAct != null) {
			if (villageId == null) {
				blocked.add(NO_VILLAGE);
			} else {
				int left = 0;
				for (ChronicleMission mission : missions) {
					// Counts the incomplete Saga missions of this village and act. If the village
					// has no missions in that act, left stays 0 and the gate passes.
					if (mission.kind == ChronicleArc.Kind.SAGA
							&& villageId.equals(mission.village)
							&& ownAct.equals(mission.act)
							&& !ChronicleState.isComplete(root, mission.id)) {
						left++;
					}
				}
				if (left > 0) {
					blocked.add("needs your village's " + ChronicleStoryTab.actName(ownAct)
							+ " finished (" + left + " left)");
				}
			}
		}
		if (dutyRank != null) {
			int done = duties(root, dutyRank);
			if (done < dutyCount) {
				blocked.add("needs " + dutyCount + " " + dutyRank.name() + "-rank Duties ("
						+ done + " done)");
			}
		}
		if (playerLevel > 0 && playerRank < playerLevel) {
			blocked.add("needs level " + playerLevel + " (now " + playerRank + ")");
		}
		return blocked;
	}

	// ------------------------------------------------------------------
	// Service record: one count per Duty rank, capped at MAX_RECORD.
	// ------------------------------------------------------------------

	/**
	 * Records one completed Duty. Ranks below B are not recorded for a player
	 * without a chronicle record.
	 */
	static void onDutyCompleted(ServerPlayerEntity player, VillageMissionTypes.MissionRank rank) {
		CompoundNBT root = ChronicleState.peek(player);
		// Rank order is enum declaration order. A player without a chronicle record gets one
		// created only by a B-or-higher Duty, and lower Duties before that are not counted.
		if (root == null && rank.ordinal() < VillageMissionTypes.MissionRank.B.ordinal()) {
			return;
		}
		record(root == null ? ChronicleState.root(player) : root, rank);
	}

	/** Records one completion in a root. */
	static void record(CompoundNBT root, VillageMissionTypes.MissionRank rank) {
		CompoundNBT service = root.func_74775_l(SERVICE);
		service.func_74768_a(rank.name(),
				Math.min(MAX_RECORD, Math.max(0, service.func_74762_e(rank.name())) + 1));
		root.func_218657_a(SERVICE, service);
		ChronicleState.touch(root);
	}

	/** Overwrites one rank's count, clamped to [0, MAX_RECORD]. */
	static void set(CompoundNBT root, VillageMissionTypes.MissionRank rank, int value) {
		CompoundNBT service = root.func_74775_l(SERVICE);
		service.func_74768_a(rank.name(), Math.max(0, Math.min(MAX_RECORD, value)));
		root.func_218657_a(SERVICE, service);
		ChronicleState.touch(root);
	}

	/** Duties recorded at {@code atLeast} or higher, saturating at {@link #MAX_RECORD}. */
	static int duties(CompoundNBT root, VillageMissionTypes.MissionRank atLeast) {
		CompoundNBT service = root.func_74775_l(SERVICE);
		int total = 0;
		for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
			if (rank.ordinal() >= atLeast.ordinal()) {
				// Sums every rank at or above the threshold. For atLeast=B with B=3, A=2 and S=1
				// the result is 6. The sum is capped at MAX_RECORD as well.
				total += Math.max(0, service.func_74762_e(rank.name()));
			}
		}
		return Math.min(MAX_RECORD, total);
	}

	/** The full service record, one "RANK count" per rank. */
	static String describe(@Nullable CompoundNBT root) {
		CompoundNBT service = root == null ? new CompoundNBT() : root.func_74775_l(SERVICE);
		List<String> parts = new ArrayList<>();
		for (VillageMissionTypes.MissionRank rank : VillageMissionTypes.MissionRank.values()) {
			// Every rank is listed, including those at 0.
			parts.add(rank.name() + " " + Math.max(0, service.func_74762_e(rank.name())));
		}
		return String.join(", ", parts);
	}

	// ------------------------------------------------------------------
	// Player-facing wording: the blocker strings above are parsed back out
	// and reworded for the player.
	// ------------------------------------------------------------------

	/** Blocker strings reworded for the player; unknown shapes are dropped. */
	static List<String> playerWords(List<String> blockers) {
		List<String> words = new ArrayList<>();
		for (String blocker : blockers) {
			if (NO_VILLAGE.equals(blocker)) {
				words.add("a village of your own");
				continue;
			}
			Matcher act = OWN_ACT.matcher(blocker);
			if (act.matches()) {
				int left = Integer.parseInt(act.group(2));
				words.add("your village's " + act.group(1) + " finished (" + left
						+ (left == 1 ? " chapter" : " chapters") + " left)");
				continue;
			}
			Matcher duty = DUTIES.matcher(blocker);
			if (duty.matches()) {
				int needed = Integer.parseInt(duty.group(1));
				int done = Integer.parseInt(duty.group(3));
				// The count left is at least 1. For needed 5 and done 3 this reads "2 more B-rank
				// Duties (3 of 5 done)". With done 0 the word "more" is omitted.
				int left = Math.max(1, needed - done);
				words.add(left + (done > 0 ? " more " : " ") + duty.group(2) + "-rank "
						+ (left == 1 ? "Duty" : "Duties") + " (" + done + " of " + needed + " done)");
				continue;
			}
			Matcher level = LEVEL.matcher(blocker);
			if (level.matches()) {
				// A blocker matching none of these shapes is silently left out.
				words.add("level " + level.group(1) + " (you are " + level.group(2) + ")");
			}
		}
		return words;
	}

	/** "a", "a and b", "a, b and c" - blockers read as one sentence. */
	static String join(List<String> items) {
		if (items.isEmpty()) {
			return "";
		}
		if (items.size() == 1) {
			return items.get(0);
		}
		// There is no comma before "and", so three items read "a, b and c".
		return String.join(", ", items.subList(0, items.size() - 1))
				+ " and " + items.get(items.size() - 1);
	}

	@Override
	public String toString() {
		// Locale.ROOT keeps the number formatting independent of the server's locale.
		return String.format(Locale.ROOT, "requires{own_act=%s, duties=%s x%d, level=%d}",
				ownAct, dutyRank, dutyCount, playerLevel);
	}
}
