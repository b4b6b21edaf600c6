/*
 * Keeps each entity's DNA progression in one compound tag under ROOT_KEY in its persistent data:
 * DNA counts, roll credits, wisdom XP, the starter nature, a pending roll, and a Hyuga roll
 * ledger. getData is the single entry point. It runs schema migrations, fills in missing fields
 * with defaults, and rejects malformed saved values with IllegalStateException. Every getter,
 * grant and consume method calls it first and then reads or writes the returned tag. Hyuga roll
 * recording feeds reconcileHyugaRollMilestones, which grants Tenseigan unlocks and tree nodes
 * through ShinobiUnlockService and JutsuTreeSystem. putSnapshot flattens the normalized state,
 * plus batch and option data from ShinobiRollService, into a "dna" tag.
 */
package net.mcreator.iceeramen.systems.progression;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;

/**
 * Static-only holder with a private constructor. Every method works on the entity's persistent
 * data rather than on instance state.
 */
public final class ShinobiDnaService {
	public static final String ROOT_KEY = "iceeramen_dna";

	/**
	 * The array index is the wisdom node, and the values must stay ascending for the node and
	 * next-threshold scans below. For example, 10 XP reaches index 2 (threshold 8), and the next
	 * target is 16.
	 */
	public static final int[] WISDOM_THRESHOLDS = {0, 3, 8, 16, 30, 50};
	/**
	 * Both roll thresholds feed the milestone grants and the minimum count implied by existing
	 * unlocks, so changing them moves both.
	 */
	public static final int HYUGA_TENSEIGAN_ROLL_THRESHOLD = 2;
	public static final int HYUGA_CHAKRA_MODE_ROLL_THRESHOLD = 10;

	public static final String TENSEIGAN_UNLOCK_ID = "iceeramen:byakugan_evolved";
	/**
	 * The legacy id is still granted alongside TENSEIGAN_UNLOCK_ID. Holding either id implies at
	 * least HYUGA_TENSEIGAN_ROLL_THRESHOLD rolls.
	 */
	public static final String LEGACY_TENSEIGAN_UNLOCK_ID = "iceeramen:tensigan_clan_unlock";
	public static final String TENSEIGAN_CHAKRA_MODE_UNLOCK_ID = "iceeramen:tenseigan_chakra_mode_unlock";

	/**
	 * getData stamps this value on every load. Saved data below 2 gets the pending clan award
	 * migration, data below 3 gets ledger trimming, and data above this value is refused.
	 */
	private static final int SCHEMA_VERSION = 4;

	private static final String VERSION_KEY = "version";
	private static final String PENDING_ROLL_KEY = "pending_roll";
	private static final String DNA_COLLECTION_KEY = "dna_collection";
	private static final String UNIDENTIFIED_DNA_KEY = "unidentified_dna";
	private static final String CLAN_ROLL_CREDITS_KEY = "clan_roll_credits";
	private static final String SAGE_MODE_ROLL_CREDITS_KEY = "sage_mode_roll_credits";
	private static final String LEGENDARY_WEAPON_ROLL_CREDITS_KEY = "legendary_weapon_roll_credits";
	private static final String DNA_IDENTIFY_QUEUE_REMAINING_KEY = "dna_identify_queue_remaining";
	private static final String DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY = "dna_identify_queue_fast_visual";
	private static final String WISDOM_XP_KEY = "wisdom_xp";
	private static final String WISDOM_NODE_KEY = "wisdom_node";
	private static final String STARTER_NATURE_ROLLED_KEY = "starter_nature_rolled";
	private static final String STARTER_NATURE_ID_KEY = "starter_nature_id";
	private static final String HYUGA_ROLL_COUNT_KEY = "hyuga_roll_count";
	private static final String HYUGA_ROLL_AWARDS_KEY = "hyuga_roll_awards";
	private static final String ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY = "enhanced_clan_reconcile_sequence";

	/**
	 * Cap on stored award identities. Recording at the cap drops index 0, the oldest entry, before
	 * appending.
	 */
	private static final int MAX_HYUGA_ROLL_AWARD_IDENTITIES = 4096;

	/**
	 * Tag type ids compared against saved tags. TAG_ANY_NUMERIC is used where any numeric tag type
	 * is acceptable.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_INT = 3;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;

	private ShinobiDnaService() {
	}

	/**
	 * Validates and normalizes the DNA tag, then returns it. It throws IllegalArgumentException
	 * for a null entity and IllegalStateException for any malformed saved field. The tag is stored
	 * back under ROOT_KEY only when something was added or corrected.
	 */
	public static CompoundNBT getData(Entity entity) {
		requireEntity(entity, "DNA data");
		CompoundNBT root = entity.getPersistentData();
		// A present root of the wrong type is an error, not something to overwrite, so corrupt
		// saves surface instead of being silently reset.
		if (root.func_74764_b(ROOT_KEY) && !root.func_150297_b(ROOT_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("DNA root must be a compound tag.");
		}
		CompoundNBT data = root.func_74764_b(ROOT_KEY)
			? root.func_74775_l(ROOT_KEY)
			: new CompoundNBT();
		// A missing root starts as a fresh tag, so it must be stored at the end even if nothing
		// else changes.
		boolean changed = false;
		if (!root.func_74764_b(ROOT_KEY)) {
			changed = true;
		}

		// Data without a version reads as 0, so every versioned migration below applies to it.
		int storedVersion = data.func_74764_b(VERSION_KEY)
			? getRequiredNonNegativeWholeInt(data, VERSION_KEY, "DNA schema version")
			: 0;
		// Newer data is refused rather than rewritten, so fields this code does not know are not
		// lost by stamping an older version.
		if (storedVersion > SCHEMA_VERSION) {
			throw new IllegalStateException("Saved DNA schema version " + storedVersion
				+ " is newer than supported version " + SCHEMA_VERSION + ".");
		}
		if (!data.func_74764_b(VERSION_KEY) || storedVersion < SCHEMA_VERSION) {
			data.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
			changed = true;
		}

		// Pre-v2 pending clan rolls get a persisted award id derived from the entity UUID and seed.
		if (storedVersion < 2 && migrateLegacyPendingClanAwardId(entity, data)) {
			changed = true;
		}

		// The counters below all follow one pattern. A missing key is written as 0 and marks the
		// data changed. A present key must be a finite, non-negative whole number within int
		// range, or loading throws.
		if (!data.func_74764_b(UNIDENTIFIED_DNA_KEY)) {
			data.func_74768_a(UNIDENTIFIED_DNA_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, UNIDENTIFIED_DNA_KEY,
				"saved unidentified DNA count");
		}
		if (!data.func_74764_b(CLAN_ROLL_CREDITS_KEY)) {
			data.func_74768_a(CLAN_ROLL_CREDITS_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, CLAN_ROLL_CREDITS_KEY,
				"saved clan roll credit count");
		}
		if (!data.func_74764_b(SAGE_MODE_ROLL_CREDITS_KEY)) {
			data.func_74768_a(SAGE_MODE_ROLL_CREDITS_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, SAGE_MODE_ROLL_CREDITS_KEY,
				"saved Sage Mode roll credit count");
		}
		if (!data.func_74764_b(LEGENDARY_WEAPON_ROLL_CREDITS_KEY)) {
			data.func_74768_a(LEGENDARY_WEAPON_ROLL_CREDITS_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, LEGENDARY_WEAPON_ROLL_CREDITS_KEY,
				"saved legendary weapon roll credit count");
		}
		if (!data.func_74764_b(DNA_IDENTIFY_QUEUE_REMAINING_KEY)) {
			data.func_74768_a(DNA_IDENTIFY_QUEUE_REMAINING_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, DNA_IDENTIFY_QUEUE_REMAINING_KEY,
				"saved DNA identify queue remaining");
		}
		// The fast visual flag defaults to false and must be saved as a byte tag.
		if (!data.func_74764_b(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY)) {
			data.func_74757_a(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY, false);
			changed = true;
		} else if (!data.func_150297_b(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY, TAG_BYTE)) {
			throw new IllegalStateException("Saved DNA identify queue fast visual flag must be boolean.");
		}
		if (!data.func_74764_b(DNA_COLLECTION_KEY)) {
			data.func_218657_a(DNA_COLLECTION_KEY, new CompoundNBT());
			changed = true;
		} else if (!data.func_150297_b(DNA_COLLECTION_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("Saved DNA collection must be a compound tag.");
		}
		// Runs on every load. Each collection key must be a known DNA id holding a non-negative
		// int tag.
		validateDnaCollection(data.func_74775_l(DNA_COLLECTION_KEY));

		validatePendingRoll(data);

		// The stored Hyuga roll count is raised to at least what the existing unlocks imply.
		int historicalHyugaRollMinimum = getHistoricalHyugaRollMinimum(entity);
		if (!data.func_74764_b(HYUGA_ROLL_COUNT_KEY)) {
			data.func_74768_a(HYUGA_ROLL_COUNT_KEY, historicalHyugaRollMinimum);
			changed = true;
		} else {
			int storedCount = getRequiredNonNegativeWholeInt(data, HYUGA_ROLL_COUNT_KEY,
				"saved Hyuga roll count");
			if (storedCount < historicalHyugaRollMinimum) {
				data.func_74768_a(HYUGA_ROLL_COUNT_KEY, historicalHyugaRollMinimum);
				changed = true;
			}
		}
		if (!data.func_74764_b(HYUGA_ROLL_AWARDS_KEY)) {
			data.func_218657_a(HYUGA_ROLL_AWARDS_KEY, new ListNBT());
			changed = true;
		} else if (!data.func_150297_b(HYUGA_ROLL_AWARDS_KEY, TAG_LIST)) {
			throw new IllegalStateException("Saved Hyuga roll award identities must be a list.");
		}
		// The list-type check just above is what lets this cast succeed.
		ListNBT hyugaAwards = (ListNBT) data.func_74781_a(HYUGA_ROLL_AWARDS_KEY);
		// An empty list carries no element type, so the string element check applies only when
		// entries exist.
		if (!hyugaAwards.isEmpty() && hyugaAwards.func_230528_d__() != TAG_STRING) {
			throw new IllegalStateException("Saved Hyuga roll award identities must be strings.");
		}
		// Pre-v3 ledgers over the cap keep only their newest identities.
		if (storedVersion < 3 && hyugaAwards.size() > MAX_HYUGA_ROLL_AWARD_IDENTITIES) {
			// Entries are appended when recorded, so index 0 is the oldest. For example, 4100
			// saved entries lose their first 4.
			while (hyugaAwards.size() > MAX_HYUGA_ROLL_AWARD_IDENTITIES) {
				hyugaAwards.remove(0);
			}
			data.func_218657_a(HYUGA_ROLL_AWARDS_KEY, hyugaAwards);
			changed = true;
		}
		// Validation comes after trimming, so an over-cap pre-v3 ledger is repaired. An over-cap
		// ledger at version 3 or later throws here.
		validateHyugaRollAwards(hyugaAwards);
		if (!data.func_74764_b(ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY)) {
			data.func_74772_a(ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY, 0L);
			changed = true;
		} else {
			getRequiredNonNegativeWholeLong(data, ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY,
				"saved enhanced clan reconciliation sequence");
		}

		if (!data.func_74764_b(WISDOM_XP_KEY)) {
			data.func_74768_a(WISDOM_XP_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, WISDOM_XP_KEY, "saved wisdom XP");
		}
		// The node is always recomputed from XP, and a saved node that disagrees is overwritten.
		// XP alone decides the node.
		int node = getWisdomNodeForXp(data.func_74762_e(WISDOM_XP_KEY));
		if (!data.func_74764_b(WISDOM_NODE_KEY)) {
			data.func_74768_a(WISDOM_NODE_KEY, node);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, WISDOM_NODE_KEY, "saved wisdom node");
			if (data.func_74762_e(WISDOM_NODE_KEY) != node) {
				data.func_74768_a(WISDOM_NODE_KEY, node);
				changed = true;
			}
		}

		if (!data.func_74764_b(STARTER_NATURE_ROLLED_KEY)) {
			// Only server players can have a starter nature detected from existing unlocks. Other
			// entities start unrolled with an empty id.
			String detected = entity instanceof ServerPlayerEntity
				? ShinobiRollService.detectUnlockedStarterNature((ServerPlayerEntity) entity)
				: "";
			data.func_74757_a(STARTER_NATURE_ROLLED_KEY, !detected.isEmpty());
			data.func_74778_a(STARTER_NATURE_ID_KEY, detected);
			changed = true;
		} else if (!data.func_150297_b(STARTER_NATURE_ROLLED_KEY, TAG_BYTE)) {
			throw new IllegalStateException("Saved starter nature rolled flag must be boolean.");
		}
		if (!data.func_74764_b(STARTER_NATURE_ID_KEY)) {
			data.func_74778_a(STARTER_NATURE_ID_KEY, "");
			changed = true;
		} else if (!data.func_150297_b(STARTER_NATURE_ID_KEY, TAG_STRING)) {
			throw new IllegalStateException("Saved starter nature id must be a string.");
		}
		// The rolled flag and the id must agree in both directions. A whitespace-only id counts as
		// empty.
		if (data.func_74767_n(STARTER_NATURE_ROLLED_KEY)
			&& data.func_74779_i(STARTER_NATURE_ID_KEY).trim().isEmpty()) {
			throw new IllegalStateException("Saved starter nature is marked rolled without a nature id.");
		}
		if (!data.func_74767_n(STARTER_NATURE_ROLLED_KEY)
			&& !data.func_74779_i(STARTER_NATURE_ID_KEY).trim().isEmpty()) {
			throw new IllegalStateException("Saved starter nature id is present while starter nature is not marked rolled.");
		}

		// Writing back only on change keeps loads with nothing to repair from rewriting the
		// persistent data.
		if (changed) {
			root.func_218657_a(ROOT_KEY, data);
		}
		return data;
	}

	/**
	 * Gives a clone the source's DNA data. A source without a DNA root leaves the clone's own
	 * data, which getData then normalizes or creates. A non-compound source root throws.
	 */
	public static void copyPersistentDataForClone(Entity original, Entity clone) {
		requireEntity(original, "DNA clone source");
		requireEntity(clone, "DNA clone target");
		CompoundNBT originalRoot = original.getPersistentData();
		if (originalRoot.func_74764_b(ROOT_KEY)) {
			if (!originalRoot.func_150297_b(ROOT_KEY, TAG_COMPOUND)) {
				throw new IllegalStateException("DNA clone source has non-compound DNA data.");
			}
			clone.getPersistentData().func_218657_a(ROOT_KEY,
				originalRoot.func_74775_l(ROOT_KEY).func_74737_b());
		}
		// Normalize the clone's DNA data immediately.
		getData(clone);
	}

	/**
	 * Builds a flat, read-only view for display under root's "dna" key, replacing any previous
	 * "dna" entry. All values come from data that getData has already normalized.
	 */
	public static void putSnapshot(ServerPlayerEntity player, CompoundNBT root) {
		requirePlayer(player, "DNA snapshot");
		if (root == null) {
			throw new IllegalArgumentException("DNA snapshot requires a root tag.");
		}

		CompoundNBT data = getData(player);
		CompoundNBT snapshot = new CompoundNBT();
		snapshot.func_74768_a(UNIDENTIFIED_DNA_KEY, data.func_74762_e(UNIDENTIFIED_DNA_KEY));
		snapshot.func_74768_a(CLAN_ROLL_CREDITS_KEY, data.func_74762_e(CLAN_ROLL_CREDITS_KEY));
		snapshot.func_74768_a(SAGE_MODE_ROLL_CREDITS_KEY, data.func_74762_e(SAGE_MODE_ROLL_CREDITS_KEY));
		snapshot.func_74768_a(HYUGA_ROLL_COUNT_KEY, data.func_74762_e(HYUGA_ROLL_COUNT_KEY));
		snapshot.func_74768_a(LEGENDARY_WEAPON_ROLL_CREDITS_KEY, data.func_74762_e(LEGENDARY_WEAPON_ROLL_CREDITS_KEY));
		snapshot.func_74768_a(DNA_IDENTIFY_QUEUE_REMAINING_KEY, data.func_74762_e(DNA_IDENTIFY_QUEUE_REMAINING_KEY));
		snapshot.func_74757_a(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY, data.func_74767_n(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY));
		snapshot.func_74757_a(STARTER_NATURE_ROLLED_KEY, data.func_74767_n(STARTER_NATURE_ROLLED_KEY));
		snapshot.func_74778_a(STARTER_NATURE_ID_KEY, data.func_74779_i(STARTER_NATURE_ID_KEY));
		CompoundNBT pending = getPendingRollData(data);
		// This flag reflects only the single stored pending roll. Batch states and the overall
		// "any pending" flag come from ShinobiRollService.
		boolean pendingSingle = !pending.isEmpty();
		boolean pendingClanBatch = ShinobiRollService.hasPendingClanBatch(player);
		boolean pendingSageBatch = ShinobiRollService.hasPendingSageModeBatch(player);
		boolean pendingSwordBatch = ShinobiRollService.hasPendingSwordBatch(player);
		snapshot.func_74757_a("pending_roll_active", pendingSingle);
		snapshot.func_74757_a("pending_clan_batch_active", pendingClanBatch);
		snapshot.func_74757_a("pending_sage_batch_active", pendingSageBatch);
		snapshot.func_74757_a("pending_sword_batch_active", pendingSwordBatch);
		snapshot.func_74757_a("pending_any_roll_active", ShinobiRollService.hasAnyPendingRoll(player));
		snapshot.func_74778_a("pending_roll_type", pending.isEmpty() ? "" : pending.func_74779_i("type"));
		snapshot.func_74768_a(WISDOM_XP_KEY, data.func_74762_e(WISDOM_XP_KEY));
		snapshot.func_74768_a(WISDOM_NODE_KEY, data.func_74762_e(WISDOM_NODE_KEY));
		// At or above the last threshold this repeats it. For example, 60 XP reports 50.
		snapshot.func_74768_a("wisdom_next_xp", getNextWisdomThreshold(data.func_74762_e(WISDOM_XP_KEY)));
		snapshot.func_218657_a("collection", createCollectionSnapshot(player));
		snapshot.func_218657_a("nature_options", ShinobiRollService.createNatureOptionsSnapshot());
		snapshot.func_218657_a("clan_options", ShinobiRollService.createClanOptionsSnapshot());
		snapshot.func_218657_a("dna_options", ShinobiRollService.createDnaOptionsSnapshot());
		root.func_218657_a("dna", snapshot);
	}

	public static int getUnidentifiedDna(Entity entity) {
		return getData(entity).func_74762_e(UNIDENTIFIED_DNA_KEY);
	}

	/**
	 * Grant methods share one shape. A negative amount throws, zero returns without touching the
	 * data, and a sum past Integer.MAX_VALUE throws without writing.
	 */
	public static void addUnidentifiedDna(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "unidentified DNA grant");
		requireNonNegativeAmount(amount, "unidentified DNA grant");
		if (amount == 0) {
			return;
		}
		CompoundNBT data = getData(player);
		addNonNegativeInt(data, UNIDENTIFIED_DNA_KEY, amount, "unidentified DNA count");
	}

	public static boolean consumeUnidentifiedDna(ServerPlayerEntity player) {
		return consumeUnidentifiedDna(player, 1);
	}

	/**
	 * Consume methods share one shape. A non-positive amount throws, and an insufficient balance
	 * returns false with nothing deducted.
	 */
	public static boolean consumeUnidentifiedDna(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "unidentified DNA consume");
		if (amount <= 0) {
			throw new IllegalArgumentException("Unidentified DNA consume amount must be positive: " + amount);
		}
		CompoundNBT data = getData(player);
		int current = data.func_74762_e(UNIDENTIFIED_DNA_KEY);
		if (current < amount) {
			return false;
		}
		data.func_74768_a(UNIDENTIFIED_DNA_KEY, current - amount);
		return true;
	}

	public static void addDna(ServerPlayerEntity player, String dnaId, int amount) {
		requirePlayer(player, "DNA grant");
		requireNonNegativeAmount(amount, "DNA grant");
		if (amount == 0) {
			return;
		}
		// The id is trimmed and must name a known DNA definition, so unknown ids never enter the
		// collection.
		String id = requireDnaId(dnaId, "add DNA");
		CompoundNBT collection = getData(player).func_74775_l(DNA_COLLECTION_KEY);
		addNonNegativeInt(collection, id, amount, "DNA collection count for " + id);
		getData(player).func_218657_a(DNA_COLLECTION_KEY, collection);
	}

	public static boolean consumeDna(ServerPlayerEntity player, String dnaId) {
		return consumeDna(player, dnaId, 1);
	}

	public static boolean consumeDna(ServerPlayerEntity player, String dnaId, int amount) {
		requirePlayer(player, "DNA consume");
		String id = requireDnaId(dnaId, "consume DNA");
		if (amount <= 0) {
			throw new IllegalArgumentException("DNA consume amount must be positive: " + amount);
		}
		CompoundNBT data = getData(player);
		CompoundNBT collection = data.func_74775_l(DNA_COLLECTION_KEY);
		// An id never added reads as 0 here, so consuming it returns false.
		int count = collection.func_74762_e(id);
		if (count < amount) {
			return false;
		}
		// An entry that reaches 0 stays in the collection with count 0. createCollectionSnapshot
		// skips such entries.
		collection.func_74768_a(id, count - amount);
		data.func_218657_a(DNA_COLLECTION_KEY, collection);
		return true;
	}

	public static int getDnaCount(ServerPlayerEntity player, String dnaId) {
		requirePlayer(player, "DNA count read");
		String id = requireDnaId(dnaId, "read DNA count");
		return getData(player).func_74775_l(DNA_COLLECTION_KEY).func_74762_e(id);
	}

	public static int getClanRollCredits(Entity entity) {
		return getData(entity).func_74762_e(CLAN_ROLL_CREDITS_KEY);
	}

	public static int getSageModeRollCredits(Entity entity) {
		return getData(entity).func_74762_e(SAGE_MODE_ROLL_CREDITS_KEY);
	}

	public static int getHyugaRollCount(Entity entity) {
		return getData(entity).func_74762_e(HYUGA_ROLL_COUNT_KEY);
	}

	public static long getEnhancedClanReconcileSequence(Entity entity) {
		return getData(entity).func_74763_f(ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY);
	}

	/**
	 * Keeps the reconciliation sequence non-decreasing. Zero or negative input throws, an older
	 * value throws, and an equal value is a no-op.
	 */
	public static void advanceEnhancedClanReconcileSequence(ServerPlayerEntity player, long sequence) {
		requirePlayer(player, "enhanced clan reconciliation");
		if (sequence <= 0L) {
			throw new IllegalArgumentException("Enhanced clan reconciliation sequence must be positive: " + sequence);
		}
		CompoundNBT data = getData(player);
		long current = getRequiredNonNegativeWholeLong(data,
			ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY, "saved enhanced clan reconciliation sequence");
		// An equal sequence is accepted unchanged; an older one is rejected.
		if (sequence < current) {
			throw new IllegalStateException("Enhanced clan reconciliation sequence cannot move backward from "
				+ current + " to " + sequence + ".");
		}
		if (sequence > current) {
			data.func_74772_a(ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY, sequence);
		}
	}

	/**
	 * Counts each award identity at most once, after trimming and lower-casing. It returns true
	 * only when a new identity was recorded, and milestones are reconciled on both paths. For
	 * example, recording "Roll:1" and then "roll:1" increments the count once.
	 */
	public static boolean recordFinalizedHyugaRoll(ServerPlayerEntity player, String awardIdentity) {
		requirePlayer(player, "finalized Hyuga roll");
		String identity = requireHyugaAwardIdentity(awardIdentity);
		CompoundNBT data = getData(player);
		ListNBT awards = data.func_150295_c(HYUGA_ROLL_AWARDS_KEY, TAG_STRING);
		for (int index = 0; index < awards.size(); index++) {
			if (identity.equals(awards.func_150307_f(index))) {
				// Already recorded: reconcile milestones without increasing the roll count.
				reconcileHyugaRollMilestones(player);
				return false;
			}
		}
		int current = getRequiredNonNegativeWholeInt(data, HYUGA_ROLL_COUNT_KEY,
			"saved Hyuga roll count");
		// Checked before the ledger is changed, so an overflow leaves both the list and the count
		// untouched.
		if (current == Integer.MAX_VALUE) {
			throw new IllegalStateException("Hyuga roll count cannot exceed "
				+ Integer.MAX_VALUE + ".");
		}
		// The ledger is never above the cap once getData has validated it, so equality is the only
		// case that needs room made.
		if (awards.size() == MAX_HYUGA_ROLL_AWARD_IDENTITIES) {
			awards.remove(0);
		}
		awards.add(StringNBT.func_229705_a_(identity));
		data.func_218657_a(HYUGA_ROLL_AWARDS_KEY, awards);
		data.func_74768_a(HYUGA_ROLL_COUNT_KEY, current + 1);
		reconcileHyugaRollMilestones(player);
		return true;
	}

	/**
	 * Grants every milestone the current count has reached and reports whether any grant or
	 * node-completion call returned true. With a count of 10 or more, both tiers are attempted on
	 * each call.
	 */
	public static boolean reconcileHyugaRollMilestones(ServerPlayerEntity player) {
		requirePlayer(player, "Hyuga roll milestone reconciliation");
		int count = getHyugaRollCount(player);
		boolean changed = false;
		if (count >= HYUGA_TENSEIGAN_ROLL_THRESHOLD) {
			boolean newlyGranted = ShinobiUnlockService.grantUnlock(player, TENSEIGAN_UNLOCK_ID);
			changed |= newlyGranted;
			// The legacy Tenseigan unlock id is granted alongside the current one.
			changed |= ShinobiUnlockService.grantUnlock(player, LEGACY_TENSEIGAN_UNLOCK_ID);
			changed |= JutsuTreeSystem.completeAcquisitionNode(player, "tenseigan");
		}
		if (count >= HYUGA_CHAKRA_MODE_ROLL_THRESHOLD) {
			boolean newlyGranted = ShinobiUnlockService.grantUnlock(player, TENSEIGAN_CHAKRA_MODE_UNLOCK_ID);
			changed |= newlyGranted;
			changed |= JutsuTreeSystem.completeAcquisitionNode(player, "tenseigan_chakra_mode");
		}
		return changed;
	}

	public static void addClanRollCredits(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "clan roll credit grant");
		requireNonNegativeAmount(amount, "clan roll credit grant");
		if (amount == 0) {
			return;
		}
		CompoundNBT data = getData(player);
		addNonNegativeInt(data, CLAN_ROLL_CREDITS_KEY, amount, "clan roll credit count");
	}

	public static boolean consumeClanRollCredit(ServerPlayerEntity player) {
		return consumeClanRollCredits(player, 1);
	}

	public static boolean consumeClanRollCredits(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "clan roll credit consume");
		if (amount <= 0) {
			throw new IllegalArgumentException("Clan roll credit consume amount must be positive: " + amount);
		}
		CompoundNBT data = getData(player);
		int current = data.func_74762_e(CLAN_ROLL_CREDITS_KEY);
		if (current < amount) {
			return false;
		}
		data.func_74768_a(CLAN_ROLL_CREDITS_KEY, current - amount);
		return true;
	}

	public static void addSageModeRollCredits(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "Sage Mode roll credit grant");
		requireNonNegativeAmount(amount, "Sage Mode roll credit grant");
		if (amount == 0) {
			return;
		}
		CompoundNBT data = getData(player);
		addNonNegativeInt(data, SAGE_MODE_ROLL_CREDITS_KEY, amount, "Sage Mode roll credit count");
	}

	public static boolean consumeSageModeRollCredit(ServerPlayerEntity player) {
		return consumeSageModeRollCredits(player, 1);
	}

	public static boolean consumeSageModeRollCredits(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "Sage Mode roll credit consume");
		if (amount <= 0) {
			throw new IllegalArgumentException("Sage Mode roll credit consume amount must be positive: " + amount);
		}
		CompoundNBT data = getData(player);
		int current = data.func_74762_e(SAGE_MODE_ROLL_CREDITS_KEY);
		if (current < amount) {
			return false;
		}
		data.func_74768_a(SAGE_MODE_ROLL_CREDITS_KEY, current - amount);
		return true;
	}

	public static int getLegendaryWeaponRollCredits(Entity entity) {
		return getData(entity).func_74762_e(LEGENDARY_WEAPON_ROLL_CREDITS_KEY);
	}

	public static void addLegendaryWeaponRollCredits(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "legendary weapon roll credit grant");
		requireNonNegativeAmount(amount, "legendary weapon roll credit grant");
		if (amount == 0) {
			return;
		}
		CompoundNBT data = getData(player);
		addNonNegativeInt(data, LEGENDARY_WEAPON_ROLL_CREDITS_KEY, amount,
			"legendary weapon roll credit count");
	}

	/**
	 * Takes a single credit and returns false when the balance is 0 or less.
	 */
	public static boolean consumeLegendaryWeaponRollCredit(ServerPlayerEntity player) {
		CompoundNBT data = getData(player);
		int current = data.func_74762_e(LEGENDARY_WEAPON_ROLL_CREDITS_KEY);
		if (current <= 0) {
			return false;
		}
		data.func_74768_a(LEGENDARY_WEAPON_ROLL_CREDITS_KEY, current - 1);
		return true;
	}

	public static boolean consumeLegendaryWeaponRollCredits(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "legendary weapon roll credit consume");
		if (amount <= 0) {
			throw new IllegalArgumentException("Legendary weapon roll credit consume amount must be positive: "
				+ amount);
		}
		CompoundNBT data = getData(player);
		int current = data.func_74762_e(LEGENDARY_WEAPON_ROLL_CREDITS_KEY);
		if (current < amount) {
			return false;
		}
		data.func_74768_a(LEGENDARY_WEAPON_ROLL_CREDITS_KEY, current - amount);
		return true;
	}

	public static int getDnaIdentifyQueueRemaining(Entity entity) {
		return getData(entity).func_74762_e(DNA_IDENTIFY_QUEUE_REMAINING_KEY);
	}

	/**
	 * Setting the remaining count to 0 also resets the fast visual flag, so an emptied queue never
	 * keeps the fast mode.
	 */
	public static void setDnaIdentifyQueueRemaining(ServerPlayerEntity player, int remaining) {
		requirePlayer(player, "DNA identify queue update");
		if (remaining < 0) {
			throw new IllegalArgumentException("DNA identify queue remaining cannot be negative: " + remaining);
		}
		getData(player).func_74768_a(DNA_IDENTIFY_QUEUE_REMAINING_KEY, remaining);
		if (remaining <= 0) {
			getData(player).func_74757_a(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY, false);
		}
	}

	public static boolean isDnaIdentifyQueueFastVisual(Entity entity) {
		return getData(entity).func_74767_n(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY);
	}

	public static void setDnaIdentifyQueueFastVisual(ServerPlayerEntity player, boolean fastVisual) {
		requirePlayer(player, "DNA identify queue visual update");
		getData(player).func_74757_a(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY, fastVisual);
	}

	public static boolean hasStarterNatureRolled(ServerPlayerEntity player) {
		return getData(player).func_74767_n(STARTER_NATURE_ROLLED_KEY);
	}

	public static String getStarterNatureId(ServerPlayerEntity player) {
		return getData(player).func_74779_i(STARTER_NATURE_ID_KEY);
	}

	/**
	 * Stores the trimmed id and marks the nature rolled, keeping the flag/id agreement that
	 * getData enforces. A null or blank id throws.
	 */
	public static void setStarterNature(ServerPlayerEntity player, String natureId) {
		if (natureId == null || natureId.trim().isEmpty()) {
			throw new IllegalArgumentException("Starter nature id cannot be empty.");
		}
		CompoundNBT data = getData(player);
		data.func_74757_a(STARTER_NATURE_ROLLED_KEY, true);
		data.func_74778_a(STARTER_NATURE_ID_KEY, natureId.trim());
	}

	public static boolean hasPendingRoll(Entity entity) {
		return !getPendingRollData(getData(entity)).isEmpty();
	}

	public static CompoundNBT getPendingRoll(Entity entity) {
		return getPendingRollData(getData(entity)).func_74737_b();
	}

	/**
	 * A null or empty tag clears the pending roll. Anything else must pass payload validation
	 * before it is stored, so an invalid payload throws and leaves the previous pending roll in
	 * place.
	 */
	public static void setPendingRoll(Entity entity, CompoundNBT pending) {
		CompoundNBT data = getData(entity);
		if (pending == null || pending.isEmpty()) {
			data.func_82580_o(PENDING_ROLL_KEY);
			return;
		}
		validatePendingRollPayload(pending);
		data.func_218657_a(PENDING_ROLL_KEY, pending.func_74737_b());
	}

	public static void clearPendingRoll(Entity entity) {
		getData(entity).func_82580_o(PENDING_ROLL_KEY);
	}

	public static int getWisdomXp(Entity entity) {
		return getData(entity).func_74762_e(WISDOM_XP_KEY);
	}

	/**
	 * Recomputes the node from XP and stores it, so the returned node always matches the current
	 * XP.
	 */
	public static int getWisdomNode(Entity entity) {
		CompoundNBT data = getData(entity);
		int node = getWisdomNodeForXp(data.func_74762_e(WISDOM_XP_KEY));
		data.func_74768_a(WISDOM_NODE_KEY, node);
		return node;
	}

	/**
	 * Each attempt adds exactly one XP and realigns the node. For example, going from 7 to 8 XP
	 * moves the node from 1 to 2.
	 */
	public static void addWisdomAttempt(ServerPlayerEntity player) {
		requirePlayer(player, "wisdom attempt");
		CompoundNBT data = getData(player);
		addNonNegativeInt(data, WISDOM_XP_KEY, 1, "wisdom XP");
		data.func_74768_a(WISDOM_NODE_KEY, getWisdomNodeForXp(data.func_74762_e(WISDOM_XP_KEY)));
	}

	/**
	 * Basic natures start at 70% and gain 6 per node, capped at 100. Others start at 20% and gain
	 * 9 per node, capped at 65. For example, node 3 gives 88% and 47%, and node 5 gives 100% and
	 * 65%. A null definition gives 0.
	 */
	public static double getInjectionChancePercent(Entity entity, ShinobiRollService.DnaDefinition dna) {
		if (dna == null) {
			return 0.0D;
		}
		int node = getWisdomNode(entity);
		if (dna.isBasicNature()) {
			return Math.min(100.0D, 70.0D + node * 6.0D);
		}
		return Math.min(65.0D, 20.0D + node * 9.0D);
	}

	/**
	 * Lists owned DNA in the order ShinobiRollService returns definitions, skipping entries with a
	 * count of 0 or less. Each entry carries its current injection chance and unlock state.
	 */
	private static ListNBT createCollectionSnapshot(ServerPlayerEntity player) {
		ListNBT list = new ListNBT();
		for (ShinobiRollService.DnaDefinition dna : ShinobiRollService.getDnaDefinitions()) {
			int count = getDnaCount(player, dna.getId());
			if (count <= 0) {
				continue;
			}
			CompoundNBT entry = new CompoundNBT();
			entry.func_74778_a("id", dna.getId());
			entry.func_74778_a("display", dna.getDisplayName());
			entry.func_74778_a("rarity", dna.getRarity().getDisplayName());
			entry.func_74778_a("kind", dna.isBasicNature() ? "Nature" : "Kekkei Genkai");
			entry.func_74768_a("count", count);
			entry.func_74780_a("injection_chance_percent", getInjectionChancePercent(player, dna));
			entry.func_74757_a("unlocked", ShinobiUnlockService.hasUnlock(player, dna.getUnlockId()));
			entry.func_74778_a("icon", dna.getIconItemPath());
			list.add(entry);
		}
		return list;
	}

	/**
	 * Keeps the last index whose threshold the XP reaches, which relies on the ascending order.
	 * For example, 0 XP gives node 0, 29 gives 3, and 50 or more gives 5.
	 */
	private static int getWisdomNodeForXp(int xp) {
		if (xp < 0) {
			throw new IllegalArgumentException("Wisdom XP cannot be negative: " + xp);
		}
		int node = 0;
		for (int i = 0; i < WISDOM_THRESHOLDS.length; i++) {
			if (xp >= WISDOM_THRESHOLDS[i]) {
				node = i;
			}
		}
		return node;
	}

	/**
	 * Returns the first threshold strictly above the XP. For example, 0 XP gives 3, because the
	 * first threshold 0 is not above 0.
	 */
	private static int getNextWisdomThreshold(int xp) {
		for (int threshold : WISDOM_THRESHOLDS) {
			if (xp < threshold) {
				return threshold;
			}
		}
		return WISDOM_THRESHOLDS[WISDOM_THRESHOLDS.length - 1];
	}

	private static void requireEntity(Entity entity, String source) {
		if (entity == null) {
			throw new IllegalArgumentException(source + " requires an entity.");
		}
	}

	private static void requirePlayer(ServerPlayerEntity player, String source) {
		if (player == null) {
			throw new IllegalArgumentException(source + " requires a server player.");
		}
	}

	private static void requireNonNegativeAmount(int amount, String source) {
		if (amount < 0) {
			throw new IllegalArgumentException(source + " amount cannot be negative: " + amount);
		}
	}

	/**
	 * An absent pending roll is valid. A present one must be a compound with a valid payload.
	 */
	private static void validatePendingRoll(CompoundNBT data) {
		if (!data.func_74764_b(PENDING_ROLL_KEY)) {
			return;
		}
		if (!data.func_150297_b(PENDING_ROLL_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("Saved pending DNA roll must be a compound tag.");
		}
		validatePendingRollPayload(data.func_74775_l(PENDING_ROLL_KEY));
	}

	/**
	 * Validation runs before the empty fallback, so a corrupt pending roll throws instead of
	 * reading as "no roll".
	 */
	private static CompoundNBT getPendingRollData(CompoundNBT data) {
		// Validate before falling back to an empty tag.
		validatePendingRoll(data);
		return data.func_74764_b(PENDING_ROLL_KEY)
			? data.func_74775_l(PENDING_ROLL_KEY)
			: new CompoundNBT();
	}

	/**
	 * Rules for a stored pending roll. The type must be one of five known values. Every type needs
	 * the common fields and a source_amount of at least 1. Clan rolls add branch fields and a UUID
	 * award_id. The three DNA types need a result_id naming a known DNA definition. An empty
	 * payload is accepted as "none".
	 */
	private static void validatePendingRollPayload(CompoundNBT pending) {
		if (pending == null || pending.isEmpty()) {
			return;
		}
		String type = getRequiredString(pending, "type", "pending roll type");
		if (!"starter_nature".equals(type)
			&& !"clan".equals(type)
			&& !"dna_identify".equals(type)
			&& !"dna_injection".equals(type)
			&& !"dna_recombine".equals(type)) {
			throw new IllegalStateException("Unknown pending roll type: " + type);
		}
		getRequiredString(pending, "result_id", "pending roll result id");
		getRequiredBoolean(pending, "success", "pending roll success");
		getRequiredPercent(pending, "chance_percent", "pending roll chance percent");
		// The seed may be negative. Only its wholeness is checked.
		getRequiredWholeLong(pending, "seed", "pending roll seed");
		getRequiredNonNegativeWholeLong(pending, "created_game_time", "pending roll created game time");
		getRequiredNonNegativeWholeLong(pending, "complete_game_time", "pending roll complete game time");
		getRequiredString(pending, "source", "pending roll source");
		getRequiredString(pending, "source_id", "pending roll source id");
		int sourceAmount = getRequiredNonNegativeWholeInt(pending, "source_amount",
			"pending roll source amount");
		if (sourceAmount <= 0) {
			throw new IllegalStateException("Pending roll source amount must be positive: "
				+ sourceAmount);
		}
		if ("clan".equals(type)) {
			getRequiredString(pending, "branch_id", "pending clan branch id");
			getRequiredString(pending, "branch_display", "pending clan branch display");
			getRequiredString(pending, "branch_unlock_id", "pending clan branch unlock id");
			getRequiredPercent(pending, "branch_chance_percent", "pending clan branch chance percent");
			requireUuidString(pending, "award_id", "pending clan award id");
		}
		if ("dna_identify".equals(type)
			|| "dna_injection".equals(type)
			|| "dna_recombine".equals(type)) {
			requireDnaId(pending.func_74779_i("result_id"), "pending DNA roll");
		}
	}

	/**
	 * Every key must be a known DNA id with a non-negative int count. An empty collection passes.
	 */
	private static void validateDnaCollection(CompoundNBT collection) {
		if (collection == null) {
			throw new IllegalStateException("DNA collection tag is missing.");
		}
		for (String dnaId : collection.func_150296_c()) {
			requireDnaId(dnaId, "saved DNA collection");
			if (!collection.func_150297_b(dnaId, TAG_INT)) {
				throw new IllegalStateException("Saved DNA collection entry " + dnaId
					+ " is not an integer count.");
			}
			int count = collection.func_74762_e(dnaId);
			if (count < 0) {
				throw new IllegalStateException("Saved DNA collection entry " + dnaId
					+ " has negative count " + count + ".");
			}
		}
	}

	private static int getHistoricalHyugaRollMinimum(Entity entity) {
		// Minimum roll count implied by already granted Tenseigan unlocks.
		if (ShinobiUnlockService.hasUnlock(entity, TENSEIGAN_CHAKRA_MODE_UNLOCK_ID)) {
			return HYUGA_CHAKRA_MODE_ROLL_THRESHOLD;
		}
		if (ShinobiUnlockService.hasUnlock(entity, TENSEIGAN_UNLOCK_ID)
			|| ShinobiUnlockService.hasUnlock(entity, LEGACY_TENSEIGAN_UNLOCK_ID)) {
			return HYUGA_TENSEIGAN_ROLL_THRESHOLD;
		}
		return 0;
	}

	/**
	 * Returns true only when it added an award_id. Repeated runs on the same entity and seed
	 * derive the same name-based UUID from the UTF-8 bytes of the material string. A non-numeric
	 * or missing seed uses 0.
	 */
	private static boolean migrateLegacyPendingClanAwardId(Entity entity, CompoundNBT data) {
		if (!data.func_150297_b(PENDING_ROLL_KEY, TAG_COMPOUND)) {
			// Missing/corrupt pending payloads are handled by validatePendingRoll().
			return false;
		}
		CompoundNBT pending = data.func_74775_l(PENDING_ROLL_KEY);
		if (!"clan".equals(pending.func_74779_i("type")) || pending.func_74764_b("award_id")) {
			return false;
		}
		long seed = pending.func_150297_b("seed", TAG_ANY_NUMERIC)
			? pending.func_74763_f("seed")
			: 0L;
		String material = "legacy-clan-award:" + entity.func_110124_au() + ":" + seed;
		pending.func_74778_a("award_id", UUID.nameUUIDFromBytes(
			material.getBytes(StandardCharsets.UTF_8)).toString());
		data.func_218657_a(PENDING_ROLL_KEY, pending);
		return true;
	}

	/**
	 * Identities are compared after normalization, so "ABC" and "abc" count as duplicates here.
	 */
	private static void validateHyugaRollAwards(ListNBT awards) {
		if (awards.size() > MAX_HYUGA_ROLL_AWARD_IDENTITIES) {
			throw new IllegalStateException("Saved Hyuga roll award identity count exceeds "
				+ MAX_HYUGA_ROLL_AWARD_IDENTITIES + ".");
		}
		Set<String> unique = new HashSet<>();
		for (int index = 0; index < awards.size(); index++) {
			String identity = requireHyugaAwardIdentity(awards.func_150307_f(index));
			if (!unique.add(identity)) {
				throw new IllegalStateException("Saved Hyuga roll award identities contain duplicate "
					+ identity + ".");
			}
		}
	}

	/**
	 * For example, " Roll:A-1 " normalizes to "roll:a-1". A string that is empty after trimming,
	 * longer than 160 characters, or contains spaces or other characters throws
	 * IllegalArgumentException.
	 */
	private static String requireHyugaAwardIdentity(String awardIdentity) {
		if (awardIdentity == null) {
			throw new IllegalArgumentException("Hyuga roll award identity is required.");
		}
		// Trimmed, lower-cased, at most 160 characters from a restricted alphabet.
		String normalized = awardIdentity.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty() || normalized.length() > 160
			|| !normalized.matches("[a-z0-9_.:-]+")) {
			throw new IllegalArgumentException("Invalid Hyuga roll award identity.");
		}
		return normalized;
	}

	/**
	 * Parse failures are rethrown as IllegalStateException because the value comes from saved
	 * data, matching the other saved-field errors.
	 */
	private static UUID requireUuidString(CompoundNBT data, String key, String label) {
		String value = getRequiredString(data, key, label);
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException exception) {
			throw new IllegalStateException(label + " must be a UUID.", exception);
		}
	}

	/**
	 * A null or blank id is a caller error (IllegalArgumentException). A well-formed but unknown
	 * id is reported as IllegalStateException. The id is returned trimmed.
	 */
	private static String requireDnaId(String dnaId, String source) {
		if (dnaId == null || dnaId.trim().isEmpty()) {
			throw new IllegalArgumentException(source + " requires a DNA id.");
		}
		String normalized = dnaId.trim();
		if (ShinobiRollService.getDnaDefinition(normalized) == null) {
			throw new IllegalStateException(source + " references unknown DNA id " + normalized + ".");
		}
		return normalized;
	}

	/**
	 * A missing key starts from 0. The sum is done in long so overflow is detected before writing.
	 * For example, Integer.MAX_VALUE - 1 plus 5 throws and leaves the stored value unchanged.
	 */
	private static void addNonNegativeInt(CompoundNBT data, String key, int amount, String label) {
		int current = data.func_74764_b(key)
			? getRequiredNonNegativeWholeInt(data, key, label)
			: 0;
		long updated = (long) current + (long) amount;
		if (updated > Integer.MAX_VALUE) {
			throw new IllegalStateException(label + " would overflow: "
				+ current + " + " + amount);
		}
		data.func_74768_a(key, (int) updated);
	}

	private static String getRequiredString(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_STRING)) {
			throw new IllegalStateException(label + " must be a string.");
		}
		return data.func_74779_i(key);
	}

	private static boolean getRequiredBoolean(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_BYTE)) {
			throw new IllegalStateException(label + " must be a boolean flag.");
		}
		return data.func_74767_n(key);
	}

	/**
	 * Accepts any numeric tag type and checks it as a double, so NaN and infinite values are
	 * rejected regardless of how they were saved.
	 */
	private static double getRequiredFiniteNumber(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(label + " must be numeric.");
		}
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value)) {
			throw new IllegalStateException(label + " must be finite: " + value);
		}
		return value;
	}

	private static double getRequiredPercent(CompoundNBT data, String key, String label) {
		double value = getRequiredFiniteNumber(data, key, label);
		if (value < 0.0D || value > 100.0D) {
			throw new IllegalStateException(label + " must be between 0 and 100: " + value);
		}
		return value;
	}

	/**
	 * The double check catches fractional or out-of-range saves before the int read. For example,
	 * 2.5 and -1 throw, while a float tag holding 3.0 passes and is returned as 3.
	 */
	private static int getRequiredNonNegativeWholeInt(CompoundNBT data, String key, String label) {
		double value = getRequiredFiniteNumber(data, key, label);
		if (value < 0.0D || Math.floor(value) != value || value > Integer.MAX_VALUE) {
			throw new IllegalStateException(label + " must be a non-negative whole int: " + value);
		}
		return data.func_74762_e(key);
	}

	/**
	 * Accepts any sign. Only fractional and non-finite values are rejected.
	 */
	private static long getRequiredWholeLong(CompoundNBT data, String key, String label) {
		double value = getRequiredFiniteNumber(data, key, label);
		if (Math.floor(value) != value) {
			throw new IllegalStateException(label + " must be a whole number: " + value);
		}
		return data.func_74763_f(key);
	}

	/**
	 * Like getRequiredWholeLong but also rejects negatives. It is used for game times, the
	 * reconciliation sequence and the schema version.
	 */
	private static long getRequiredNonNegativeWholeLong(CompoundNBT data, String key, String label) {
		double value = getRequiredFiniteNumber(data, key, label);
		if (value < 0.0D || Math.floor(value) != value) {
			throw new IllegalStateException(label + " must be a non-negative whole number: " + value);
		}
		return data.func_74763_f(key);
	}
}
