/*
 * Keeps each entity's DNA-progression state in one compound under ROOT_KEY inside the entity's
 * persistent data, and provides static read, grant, consume and record operations over it. Most
 * public operations first go through getData, which fills in missing fields with defaults and runs
 * the migrations gated on the saved schema version. It also raises counters to the minimums
 * implied by unlocks the entity already holds, and throws IllegalStateException on the malformed
 * saved values it checks, so later code can read fields without checking them again. Finalized
 * rolls are stored as lists of normalized award identities so that a repeated finalization is
 * recognized, and the milestone reconcilers then turn roll counts into unlocks through
 * ShinobiUnlockService and JutsuTreeSystem. putSnapshot collects this state, along with
 * pending-batch flags from ShinobiRollService and StorySealService, into one compound under "dna".
 */
package net.mcreator.iceeramen.systems.progression;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;

/**
 * A holder for static methods only: the private constructor blocks instances, and every field is a
 * static constant, so all mutable state lives in the entity NBT handed to each call.
 */
public final class ShinobiDnaService {
	/**
	 * Key of the DNA compound inside the entity's persistent data. getData throws if a value is
	 * stored under this key but is not a compound, so a corrupt root is reported instead of being
	 * replaced.
	 */
	public static final String ROOT_KEY = "iceeramen_dna";
	/**
	 * Optional int counter of clan roll credits that are queued as automatic.
	 * consumeClanRollCredits lowers it along with the credit count and removes the key at zero.
	 * getData neither creates nor validates it.
	 */
	public static final String SINGLEPLAYER_AUTO_CLAN_ROLL_CREDITS_KEY = "singleplayer_auto_clan_roll_credits";
	/**
	 * XP needed for each wisdom node, in ascending order and indexed by node. With 10 XP the
	 * thresholds 0, 3 and 8 are met, so the node is 2 and the next target is 16. The top node is
	 * 5, reached at 50 XP.
	 */
	public static final int[] WISDOM_THRESHOLDS = new int[]{0, 3, 8, 16, 30, 50};
	/**
	 * reconcileHyugaRollMilestones grants Tenseigan at a Hyuga roll count of 2 and chakra mode at
	 * 10. getHistoricalHyugaRollMinimum uses the same values the other way round, to lift the
	 * saved count of a player who already holds those unlocks.
	 */
	public static final int HYUGA_TENSEIGAN_ROLL_THRESHOLD = 2;
	public static final int HYUGA_CHAKRA_MODE_ROLL_THRESHOLD = 10;
	/**
	 * A Yamato roll count of at least 2, together with the senju wood branch unlock, grants the
	 * wood clone passive. The same value is the minimum count for a player who already has that
	 * passive.
	 */
	public static final int YAMATO_WOOD_CLONE_ROLL_THRESHOLD = 2;
	/**
	 * Tsuchigumo upgrade tiers run from 0 to 3. Each new finalized Tsuchigumo roll adds one tier
	 * and stores one identity, and getData requires that the identity list is never longer than
	 * the tier number.
	 */
	public static final int TSUCHIGUMO_TIER_NONE = 0;
	public static final int TSUCHIGUMO_TIER_I = 1;
	public static final int TSUCHIGUMO_TIER_II = 2;
	public static final int TSUCHIGUMO_TIER_III = 3;
	public static final int TSUCHIGUMO_MAX_UPGRADE_TIER = TSUCHIGUMO_TIER_III;
	public static final String TSUCHIGUMO_UPGRADE_TIER_SNAPSHOT_KEY = "tsuchigumo_upgrade_tier";
	/**
	 * Holding either of these two unlocks means getData raises the saved Tsuchigumo tier to at
	 * least Tier I.
	 */
	public static final String TSUCHIGUMO_CLAN_UNLOCK_ID = "iceeramen:tsuchigumo";
	public static final String TSUCHIGUMO_BRANCH_UNLOCK_ID = "iceeramen:fury_unlock";
	public static final String TENSEIGAN_UNLOCK_ID = "iceeramen:byakugan_evolved";
	/**
	 * Both Tenseigan ids are granted together at the first Hyuga milestone, and either one counts
	 * as proof of that milestone when the historical minimum roll count is worked out.
	 */
	public static final String LEGACY_TENSEIGAN_UNLOCK_ID = "iceeramen:tensigan_clan_unlock";
	public static final String TENSEIGAN_CHAKRA_MODE_UNLOCK_ID = "iceeramen:tenseigan_chakra_mode_unlock";
	/**
	 * getData writes this version into every DNA compound. A saved version above it makes getData
	 * throw. A lower version runs the migrations gated on storedVersion, which are below 2, below
	 * 3 and below 6.
	 */
	private static final int SCHEMA_VERSION = 7;

	private static final String VERSION_KEY = "version";
	private static final String PENDING_ROLL_KEY = "pending_roll";
	private static final String DNA_COLLECTION_KEY = "dna_collection";
	private static final String UNIDENTIFIED_DNA_KEY = "unidentified_dna";
	private static final String CLAN_ROLL_CREDITS_KEY = "clan_roll_credits";
	private static final String SAGE_MODE_ROLL_CREDITS_KEY = "sage_mode_roll_credits";
	private static final String LEGENDARY_WEAPON_ROLL_CREDITS_KEY = "legendary_weapon_roll_credits";
	private static final String HALLOWEEN_OUTFIT_ROLL_CREDITS_KEY = "halloween_outfit_roll_credits";
	private static final String HALLOWEEN_WEAPON_ROLL_CREDITS_KEY = "halloween_weapon_roll_credits";
	private static final String DNA_IDENTIFY_QUEUE_REMAINING_KEY = "dna_identify_queue_remaining";
	private static final String DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY = "dna_identify_queue_fast_visual";
	private static final String WISDOM_XP_KEY = "wisdom_xp";
	private static final String WISDOM_NODE_KEY = "wisdom_node";
	private static final String STARTER_NATURE_ROLLED_KEY = "starter_nature_rolled";
	private static final String STARTER_NATURE_ID_KEY = "starter_nature_id";
	private static final String HYUGA_ROLL_COUNT_KEY = "hyuga_roll_count";
	private static final String HYUGA_ROLL_AWARDS_KEY = "hyuga_roll_awards";
	private static final String YAMATO_ROLL_COUNT_KEY = "yamato_roll_count";
	private static final String YAMATO_ASSET_AWARDS_KEY = "yamato_asset_awards";
	private static final String YAMATO_ROLL_AWARDS_KEY = "yamato_roll_awards";
	private static final String TSUCHIGUMO_UPGRADE_TIER_KEY = "tsuchigumo_upgrade_tier";
	private static final String TSUCHIGUMO_UPGRADE_AWARDS_KEY = "tsuchigumo_upgrade_awards";
	private static final String PENDING_CLAN_BATCH_KEY = "pending_clan_batch";
	private static final String HYUGA_ASSET_AWARDS_KEY = "hyuga_asset_progress_awards";
	/**
	 * Long counter that advanceEnhancedClanReconcileSequence only moves forward. getData defaults
	 * it to 0 and rejects negative or fractional values.
	 */
	private static final String ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY = "enhanced_clan_reconcile_sequence";
	/**
	 * Upper limit on identities in each Hyuga or Yamato list. The roll-award lists drop their
	 * oldest entry to make room. The asset-progress lists throw once they are full.
	 */
	private static final int MAX_HYUGA_ROLL_AWARD_IDENTITIES = 4096;
	private static final int MAX_YAMATO_ROLL_AWARD_IDENTITIES = 4096;
	/**
	 * NBT tag type ids used in the type checks. 99 is the id that matches any numeric tag, which
	 * lets the numeric readers accept byte, short, int, long, float and double values alike.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_INT = 3;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Lists of ids already drawn for swords, outfits and Halloween weapons. getData neither
	 * creates nor validates them; the record methods build them the first time they are used.
	 */
	private static final String SWORDS_DRAWN_KEY = "legendary_swords_drawn";
	private static final String OUTFITS_DRAWN_KEY = "halloween_outfits_drawn";
	private static final String HALLOWEEN_WEAPONS_DRAWN_KEY = "halloween_weapons_drawn";

	private ShinobiDnaService() {
	}

	/**
	 * Every call rescans and revalidates the whole compound, including identity lists of up to
	 * 4096 strings, and may write defaults into the entity. Code that already holds the compound
	 * can use the package-private overloads that take a CompoundNBT.
	 */
	public static CompoundNBT getData(Entity entity) {
		requireEntity(entity, "DNA data");
		CompoundNBT root = entity.getPersistentData();
		// A value under ROOT_KEY that is present but is not a compound is an error, so corrupt
		// data is never overwritten with a fresh compound.
		if (root.func_74764_b(ROOT_KEY) && !root.func_150297_b(ROOT_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("DNA root must be a compound tag.");
		}
		// A missing root starts as an empty compound. changed is set so that this new compound is
		// attached to the persistent data at the end.
		CompoundNBT data = root.func_74764_b(ROOT_KEY) ? root.func_74775_l(ROOT_KEY) : new CompoundNBT();
		boolean changed = false;
		if (!root.func_74764_b(ROOT_KEY)) {
			changed = true;
		}

		// A missing version is treated as 0, so data written before versioning runs every
		// version-gated migration below.
		int storedVersion = data.func_74764_b(VERSION_KEY) ? getRequiredNonNegativeWholeInt(data, VERSION_KEY, "DNA schema version") : 0;
		if (storedVersion > SCHEMA_VERSION) {
			throw new IllegalStateException("Saved DNA schema version " + storedVersion + " is newer than supported version " + SCHEMA_VERSION + ".");
		}
		// The saved version is raised here, before the migrations run. The local storedVersion
		// keeps the old value, so the migrations can still tell which schema the data came from.
		if (!data.func_74764_b(VERSION_KEY) || storedVersion < SCHEMA_VERSION) {
			data.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
			changed = true;
		}

		// This must run before validatePendingRoll. A clan pending roll from schema 0 or 1 has no
		// award_id, and the validation would otherwise reject it because that field must be a
		// UUID.
		if (storedVersion < 2 && migrateLegacyPendingClanAwardId(entity, data)) {
			changed = true;
		}
		// Each counter below follows the same pattern: when the key is absent, write 0 and mark
		// the data changed; when it is present, it must pass getRequiredNonNegativeWholeInt or
		// getData throws.
		if (!data.func_74764_b(UNIDENTIFIED_DNA_KEY)) {
			data.func_74768_a(UNIDENTIFIED_DNA_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, UNIDENTIFIED_DNA_KEY, "saved unidentified DNA count");
		}
		if (!data.func_74764_b(CLAN_ROLL_CREDITS_KEY)) {
			data.func_74768_a(CLAN_ROLL_CREDITS_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, CLAN_ROLL_CREDITS_KEY, "saved clan roll credit count");
		}
		if (!data.func_74764_b(SAGE_MODE_ROLL_CREDITS_KEY)) {
			data.func_74768_a(SAGE_MODE_ROLL_CREDITS_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, SAGE_MODE_ROLL_CREDITS_KEY, "saved Sage Mode roll credit count");
		}
		if (!data.func_74764_b(LEGENDARY_WEAPON_ROLL_CREDITS_KEY)) {
			data.func_74768_a(LEGENDARY_WEAPON_ROLL_CREDITS_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, LEGENDARY_WEAPON_ROLL_CREDITS_KEY, "saved legendary weapon roll credit count");
		}
		if (!data.func_74764_b(HALLOWEEN_OUTFIT_ROLL_CREDITS_KEY)) {
			data.func_74768_a(HALLOWEEN_OUTFIT_ROLL_CREDITS_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, HALLOWEEN_OUTFIT_ROLL_CREDITS_KEY, "saved Halloween outfit roll credit count");
		}
		if (!data.func_74764_b(HALLOWEEN_WEAPON_ROLL_CREDITS_KEY)) {
			data.func_74768_a(HALLOWEEN_WEAPON_ROLL_CREDITS_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, HALLOWEEN_WEAPON_ROLL_CREDITS_KEY, "saved Halloween weapon roll credit count");
		}
		if (!data.func_74764_b(DNA_IDENTIFY_QUEUE_REMAINING_KEY)) {
			data.func_74768_a(DNA_IDENTIFY_QUEUE_REMAINING_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, DNA_IDENTIFY_QUEUE_REMAINING_KEY, "saved DNA identify queue remaining");
		}
		// The fast-visual flag defaults to false. If present, it must be a byte tag, which is how
		// NBT stores booleans.
		if (!data.func_74764_b(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY)) {
			data.func_74757_a(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY, false);
			changed = true;
		} else if (!data.func_150297_b(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY, TAG_BYTE)) {
			throw new IllegalStateException("Saved DNA identify queue fast visual flag must be boolean.");
		}
		// The collection defaults to an empty compound. After that, every key must be a known DNA
		// id with a non-negative int count.
		if (!data.func_74764_b(DNA_COLLECTION_KEY)) {
			data.func_218657_a(DNA_COLLECTION_KEY, new CompoundNBT());
			changed = true;
		} else if (!data.func_150297_b(DNA_COLLECTION_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("Saved DNA collection must be a compound tag.");
		}
		validateDnaCollection(data.func_74775_l(DNA_COLLECTION_KEY));
		// Validates an existing pending roll after the legacy award_id migration above has had its
		// chance to fill in that field.
		validatePendingRoll(data);
		// Unlocks the entity already holds imply a minimum roll count. A player with the chakra
		// mode unlock but a saved count of 3 is raised to 10; a count above the minimum is left
		// alone.
		int historicalHyugaRollMinimum = getHistoricalHyugaRollMinimum(entity);
		if (!data.func_74764_b(HYUGA_ROLL_COUNT_KEY)) {
			data.func_74768_a(HYUGA_ROLL_COUNT_KEY, historicalHyugaRollMinimum);
			changed = true;
		} else {
			int storedCount = getRequiredNonNegativeWholeInt(data, HYUGA_ROLL_COUNT_KEY, "saved Hyuga roll count");
			if (storedCount < historicalHyugaRollMinimum) {
				data.func_74768_a(HYUGA_ROLL_COUNT_KEY, historicalHyugaRollMinimum);
				changed = true;
			}
		}
		// A missing identity list is created empty. A value of another tag type is an error.
		if (!data.func_74764_b(HYUGA_ROLL_AWARDS_KEY)) {
			data.func_218657_a(HYUGA_ROLL_AWARDS_KEY, new ListNBT());
			changed = true;
		} else if (!data.func_150297_b(HYUGA_ROLL_AWARDS_KEY, TAG_LIST)) {
			throw new IllegalStateException("Saved Hyuga roll award identities must be a list.");
		}
		ListNBT hyugaAwards = (ListNBT) data.func_74781_a(HYUGA_ROLL_AWARDS_KEY);
		// A non-empty list must hold strings. Checking the list's element type once covers every
		// entry, because an NBT list has a single element type.
		if (!hyugaAwards.isEmpty() && hyugaAwards.func_230528_d__() != TAG_STRING) {
			throw new IllegalStateException("Saved Hyuga roll award identities must be strings.");
		}
		// Data from before schema 3 may hold more than 4096 identities. The oldest entries at the
		// front are dropped so that validateHyugaRollAwards, which throws above the limit, accepts
		// the list.
		if (storedVersion < 3 && hyugaAwards.size() > MAX_HYUGA_ROLL_AWARD_IDENTITIES) {
			while (hyugaAwards.size() > MAX_HYUGA_ROLL_AWARD_IDENTITIES) {
				hyugaAwards.remove(0);
			}
			data.func_218657_a(HYUGA_ROLL_AWARDS_KEY, hyugaAwards);
			changed = true;
		}
		// Each entry is normalized and checked, and duplicates are detected among the normalized
		// forms.
		validateHyugaRollAwards(hyugaAwards);
		// The wood clone passive unlock implies a Yamato count of at least 2, and the senju wood
		// branch unlock implies at least 1.
		int historicalYamatoRollMinimum = getHistoricalYamatoRollMinimum(entity);
		if (!data.func_74764_b(YAMATO_ROLL_COUNT_KEY)) {
			data.func_74768_a(YAMATO_ROLL_COUNT_KEY, historicalYamatoRollMinimum);
			changed = true;
		} else {
			int storedCount = getRequiredNonNegativeWholeInt(data, YAMATO_ROLL_COUNT_KEY, "saved Yamato roll count");
			if (storedCount < historicalYamatoRollMinimum) {
				data.func_74768_a(YAMATO_ROLL_COUNT_KEY, historicalYamatoRollMinimum);
				changed = true;
			}
		}
		if (!data.func_74764_b(YAMATO_ROLL_AWARDS_KEY)) {
			data.func_218657_a(YAMATO_ROLL_AWARDS_KEY, new ListNBT());
			changed = true;
		} else if (!data.func_150297_b(YAMATO_ROLL_AWARDS_KEY, TAG_LIST)) {
			throw new IllegalStateException("Saved Yamato roll award identities must be a list.");
		}
		ListNBT yamatoAwards = (ListNBT) data.func_74781_a(YAMATO_ROLL_AWARDS_KEY);
		if (!yamatoAwards.isEmpty() && yamatoAwards.func_230528_d__() != TAG_STRING) {
			throw new IllegalStateException("Saved Yamato roll award identities must be strings.");
		}
		// Before schema 6, claimed senju wood results in a saved pending clan batch are turned
		// into Yamato identities. A later recordFinalizedYamatoRoll with the same batch identity
		// is then treated as a duplicate.
		if (storedVersion < 6 && importClaimedLegacyYamatoBatchAwards(data, yamatoAwards)) {
			data.func_218657_a(YAMATO_ROLL_AWARDS_KEY, yamatoAwards);
			changed = true;
		}
		validateYamatoRollAwards(yamatoAwards);
		// The count may not be lower than the number of remembered identities. For example, 3
		// identities with a saved count of 1 raise the count to 3.
		int yamatoCount = data.func_74762_e(YAMATO_ROLL_COUNT_KEY);
		if (yamatoCount < yamatoAwards.size()) {
			data.func_74768_a(YAMATO_ROLL_COUNT_KEY, yamatoAwards.size());
			changed = true;
		}
		// A tier above III is corrupt and makes getData throw. A tier below the unlock-implied
		// minimum is raised to that minimum.
		int historicalTsuchigumoTierMinimum = getHistoricalTsuchigumoTierMinimum(entity);
		if (!data.func_74764_b(TSUCHIGUMO_UPGRADE_TIER_KEY)) {
			data.func_74768_a(TSUCHIGUMO_UPGRADE_TIER_KEY, historicalTsuchigumoTierMinimum);
			changed = true;
		} else {
			int storedTier = getRequiredNonNegativeWholeInt(data, TSUCHIGUMO_UPGRADE_TIER_KEY, "saved Tsuchigumo upgrade tier");
			if (storedTier > TSUCHIGUMO_MAX_UPGRADE_TIER) {
				throw new IllegalStateException("Saved Tsuchigumo upgrade tier exceeds " + TSUCHIGUMO_MAX_UPGRADE_TIER + ": " + storedTier + ".");
			}
			if (storedTier < historicalTsuchigumoTierMinimum) {
				data.func_74768_a(TSUCHIGUMO_UPGRADE_TIER_KEY, historicalTsuchigumoTierMinimum);
				changed = true;
			}
		}
		if (!data.func_74764_b(TSUCHIGUMO_UPGRADE_AWARDS_KEY)) {
			data.func_218657_a(TSUCHIGUMO_UPGRADE_AWARDS_KEY, new ListNBT());
			changed = true;
		} else if (!data.func_150297_b(TSUCHIGUMO_UPGRADE_AWARDS_KEY, TAG_LIST)) {
			throw new IllegalStateException("Saved Tsuchigumo upgrade award identities must be a list.");
		}
		ListNBT tsuchigumoAwards = (ListNBT) data.func_74781_a(TSUCHIGUMO_UPGRADE_AWARDS_KEY);
		if (!tsuchigumoAwards.isEmpty() && tsuchigumoAwards.func_230528_d__() != TAG_STRING) {
			throw new IllegalStateException("Saved Tsuchigumo upgrade award identities must be strings.");
		}
		// The identity list is checked against the tier that is stored now, after any raise above,
		// so the list may not be longer than that tier.
		validateTsuchigumoUpgradeAwards(tsuchigumoAwards, data.func_74762_e(TSUCHIGUMO_UPGRADE_TIER_KEY));
		if (!data.func_74764_b(HYUGA_ASSET_AWARDS_KEY)) {
			data.func_218657_a(HYUGA_ASSET_AWARDS_KEY, new ListNBT());
			changed = true;
		} else if (!data.func_150297_b(HYUGA_ASSET_AWARDS_KEY, TAG_LIST)) {
			throw new IllegalStateException("Saved Hyuga asset progress identities must be a list.");
		}
		ListNBT hyugaAssetAwards = (ListNBT) data.func_74781_a(HYUGA_ASSET_AWARDS_KEY);
		if (!hyugaAssetAwards.isEmpty() && hyugaAssetAwards.func_230528_d__() != TAG_STRING) {
			throw new IllegalStateException("Saved Hyuga asset progress identities must be strings.");
		}
		// The asset-progress lists reuse the roll-award validators: the same 4096 limit, the same
		// identity text rules and no duplicates.
		validateHyugaRollAwards(hyugaAssetAwards);
		if (!data.func_74764_b(YAMATO_ASSET_AWARDS_KEY)) {
			data.func_218657_a(YAMATO_ASSET_AWARDS_KEY, new ListNBT());
			changed = true;
		} else if (!data.func_150297_b(YAMATO_ASSET_AWARDS_KEY, TAG_LIST)) {
			throw new IllegalStateException("Saved Yamato asset progress identities must be a list.");
		}
		ListNBT yamatoAssetAwards = (ListNBT) data.func_74781_a(YAMATO_ASSET_AWARDS_KEY);
		if (!yamatoAssetAwards.isEmpty() && yamatoAssetAwards.func_230528_d__() != TAG_STRING) {
			throw new IllegalStateException("Saved Yamato asset progress identities must be strings.");
		}
		validateYamatoRollAwards(yamatoAssetAwards);
		// The reconciliation sequence is a long. It defaults to 0 and must be whole and
		// non-negative when present.
		if (!data.func_74764_b(ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY)) {
			data.func_74772_a(ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY, 0L);
			changed = true;
		} else {
			getRequiredNonNegativeWholeLong(data, ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY, "saved enhanced clan reconciliation sequence");
		}
		if (!data.func_74764_b(WISDOM_XP_KEY)) {
			data.func_74768_a(WISDOM_XP_KEY, 0);
			changed = true;
		} else {
			getRequiredNonNegativeWholeInt(data, WISDOM_XP_KEY, "saved wisdom XP");
		}
		// The wisdom node is always derived from XP. A stored node that disagrees is overwritten
		// rather than rejected.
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
		// When the flag is first missing, a server player's starter nature that is already
		// unlocked is detected and recorded as rolled. Other entities get an empty id and false.
		if (!data.func_74764_b(STARTER_NATURE_ROLLED_KEY)) {
			String detected = entity instanceof ServerPlayerEntity ? ShinobiRollService.detectUnlockedStarterNature((ServerPlayerEntity) entity) : "";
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
		// The two starter fields must agree: rolled needs a non-blank id, and not rolled needs a
		// blank one. Either mismatch throws.
		if (data.func_74767_n(STARTER_NATURE_ROLLED_KEY) && data.func_74779_i(STARTER_NATURE_ID_KEY).trim().isEmpty()) {
			throw new IllegalStateException("Saved starter nature is marked rolled without a nature id.");
		}
		if (!data.func_74767_n(STARTER_NATURE_ROLLED_KEY) && !data.func_74779_i(STARTER_NATURE_ID_KEY).trim().isEmpty()) {
			throw new IllegalStateException("Saved starter nature id is present while starter nature is not marked rolled.");
		}

		// The compound is written back only when something changed, which includes the case where
		// it was newly created.
		if (changed) {
			root.func_218657_a(ROOT_KEY, data);
		}
		return data;
	}

	/**
	 * Gives the clone the source's DNA compound, passed through func_74737_b, and then runs
	 * getData on the clone so that the result is validated and filled in. When the source has no
	 * DNA key, the clone keeps whatever it already had, and that is normalized instead.
	 */
	public static void copyPersistentDataForClone(Entity original, Entity clone) {
		requireEntity(original, "DNA clone source");
		requireEntity(clone, "DNA clone target");
		CompoundNBT originalRoot = original.getPersistentData();
		if (originalRoot.func_74764_b(ROOT_KEY)) {
			if (!originalRoot.func_150297_b(ROOT_KEY, TAG_COMPOUND)) {
				throw new IllegalStateException("DNA clone source has non-compound DNA data.");
			}
			clone.getPersistentData().func_218657_a(ROOT_KEY, originalRoot.func_74775_l(ROOT_KEY).func_74737_b());
		}
		getData(clone);
	}

	/**
	 * Writes a "dna" compound into the given root for the menu. getData runs first, so a malformed
	 * save throws before anything is added to root. The drawn lists use shorter snapshot keys than
	 * in the save, for example "swords_drawn".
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
		snapshot.func_74768_a(YAMATO_ROLL_COUNT_KEY, data.func_74762_e(YAMATO_ROLL_COUNT_KEY));
		snapshot.func_74768_a(TSUCHIGUMO_UPGRADE_TIER_KEY, data.func_74762_e(TSUCHIGUMO_UPGRADE_TIER_KEY));
		snapshot.func_74768_a(LEGENDARY_WEAPON_ROLL_CREDITS_KEY, data.func_74762_e(LEGENDARY_WEAPON_ROLL_CREDITS_KEY));
		snapshot.func_218657_a("swords_drawn", data.func_150295_c(SWORDS_DRAWN_KEY, TAG_STRING).func_74737_b());
		snapshot.func_74768_a(HALLOWEEN_OUTFIT_ROLL_CREDITS_KEY, data.func_74762_e(HALLOWEEN_OUTFIT_ROLL_CREDITS_KEY));
		snapshot.func_218657_a("outfits_drawn", data.func_150295_c(OUTFITS_DRAWN_KEY, TAG_STRING).func_74737_b());
		snapshot.func_74768_a(HALLOWEEN_WEAPON_ROLL_CREDITS_KEY, data.func_74762_e(HALLOWEEN_WEAPON_ROLL_CREDITS_KEY));
		snapshot.func_218657_a("halloween_weapons_drawn", data.func_150295_c(HALLOWEEN_WEAPONS_DRAWN_KEY, TAG_STRING).func_74737_b());
		snapshot.func_74768_a(DNA_IDENTIFY_QUEUE_REMAINING_KEY, data.func_74762_e(DNA_IDENTIFY_QUEUE_REMAINING_KEY));
		snapshot.func_74757_a(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY, data.func_74767_n(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY));
		snapshot.func_74757_a(STARTER_NATURE_ROLLED_KEY, data.func_74767_n(STARTER_NATURE_ROLLED_KEY));
		snapshot.func_74778_a(STARTER_NATURE_ID_KEY, data.func_74779_i(STARTER_NATURE_ID_KEY));

		// A single pending roll is reported apart from the batch checks, which ask
		// ShinobiRollService and StorySealService. pending_roll_type stays empty when no single
		// roll is pending.
		CompoundNBT pending = getPendingRollData(data);
		boolean pendingSingle = !pending.isEmpty();
		boolean pendingClanBatch = ShinobiRollService.hasPendingClanBatch(player);
		boolean pendingSageBatch = ShinobiRollService.hasPendingSageModeBatch(player);
		boolean pendingSwordBatch = ShinobiRollService.hasPendingSwordBatch(player);
		boolean pendingOutfitBatch = ShinobiRollService.hasPendingOutfitBatch(player);
		snapshot.func_74757_a("pending_roll_active", pendingSingle);
		snapshot.func_74757_a("pending_clan_batch_active", pendingClanBatch);
		snapshot.func_74757_a("pending_sage_batch_active", pendingSageBatch);
		snapshot.func_74757_a("pending_sword_batch_active", pendingSwordBatch);
		snapshot.func_74757_a("pending_outfit_batch_active", pendingOutfitBatch);
		snapshot.func_74757_a("pending_halloween_weapon_batch_active", ShinobiRollService.hasPendingWeaponBatch(player));
		snapshot.func_74757_a("pending_story_seal_batch_active", StorySealService.hasPendingBatch(data));
		snapshot.func_218657_a("story_seal_credits", StorySealService.creditsSnapshot(data));
		snapshot.func_218657_a("story_outfit_pieces", StorySealService.piecesSnapshot(data));
		snapshot.func_218657_a("reward_stash", RewardStash.snapshot(data));
		snapshot.func_74757_a("pending_any_roll_active", ShinobiRollService.hasAnyPendingRoll(player));
		snapshot.func_74778_a("pending_roll_type", pending.isEmpty() ? "" : pending.func_74779_i("type"));
		snapshot.func_74768_a(WISDOM_XP_KEY, data.func_74762_e(WISDOM_XP_KEY));
		snapshot.func_74768_a(WISDOM_NODE_KEY, data.func_74762_e(WISDOM_NODE_KEY));
		// wisdom_next_xp is the first threshold above the current XP. At 50 XP or more it stays at
		// 50, the last threshold.
		snapshot.func_74768_a("wisdom_next_xp", getNextWisdomThreshold(data.func_74762_e(WISDOM_XP_KEY)));
		// Holds only DNA definitions with a positive count, in the order ShinobiRollService
		// returns them.
		snapshot.func_218657_a("collection", createCollectionSnapshot(player));
		snapshot.func_218657_a("nature_options", ShinobiRollService.createNatureOptionsSnapshot());
		snapshot.func_218657_a("clan_options", ShinobiRollService.createClanOptionsSnapshot(player));
		snapshot.func_218657_a("dna_options", ShinobiRollService.createDnaOptionsSnapshot());
		root.func_218657_a("dna", snapshot);
	}

	/**
	 * Like the other readers here, this runs getData first, so it can throw IllegalStateException
	 * on malformed saved data and may write defaults into the entity.
	 */
	public static int getUnidentifiedDna(Entity entity) {
		return getData(entity).func_74762_e(UNIDENTIFIED_DNA_KEY);
	}

	/**
	 * An amount of zero returns before getData is called. A total that would pass
	 * Integer.MAX_VALUE throws from addNonNegativeInt instead of wrapping.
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

	/**
	 * Unlike the grant path, this replaces the count outright and then pushes a fresh snapshot to
	 * the player through IceeMenuNetwork.
	 */
	public static void setUnidentifiedDnaForCommand(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "administrative unidentified DNA set");
		if (amount < 0) {
			throw new IllegalArgumentException("Unidentified DNA cannot be negative.");
		}
		getData(player).func_74768_a(UNIDENTIFIED_DNA_KEY, amount);
		IceeMenuNetwork.sendSnapshot(player, false);
	}

	public static boolean consumeUnidentifiedDna(ServerPlayerEntity player) {
		return consumeUnidentifiedDna(player, 1);
	}

	/**
	 * All or nothing: with 3 stored, an amount of 5 returns false and leaves 3, while an amount of
	 * 2 leaves 1 and returns true.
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

	/**
	 * The id is trimmed and must name a known DNA definition. After the increment, the updated
	 * collection is put back into the DNA data.
	 */
	public static void addDna(ServerPlayerEntity player, String dnaId, int amount) {
		requirePlayer(player, "DNA grant");
		requireNonNegativeAmount(amount, "DNA grant");
		if (amount == 0) {
			return;
		}
		String id = requireDnaId(dnaId, "add DNA");
		CompoundNBT collection = getData(player).func_74775_l(DNA_COLLECTION_KEY);
		addNonNegativeInt(collection, id, amount, "DNA collection count for " + id);
		getData(player).func_218657_a(DNA_COLLECTION_KEY, collection);
	}

	public static boolean consumeDna(ServerPlayerEntity player, String dnaId) {
		return consumeDna(player, dnaId, 1);
	}

	/**
	 * The id and the amount are both checked before any data is read. An id with no entry reads as
	 * a count of zero, so consuming DNA the player never had returns false.
	 */
	public static boolean consumeDna(ServerPlayerEntity player, String dnaId, int amount) {
		requirePlayer(player, "DNA consume");
		String id = requireDnaId(dnaId, "consume DNA");
		if (amount <= 0) {
			throw new IllegalArgumentException("DNA consume amount must be positive: " + amount);
		}
		CompoundNBT data = getData(player);
		CompoundNBT collection = data.func_74775_l(DNA_COLLECTION_KEY);
		int count = collection.func_74762_e(id);
		if (count < amount) {
			return false;
		}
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

	/**
	 * Adds the id once. It returns false with no change when the id is already listed, and true
	 * when it is newly added. The lookup is a linear scan of the list.
	 */
	public static boolean recordSwordDrawn(ServerPlayerEntity player, String swordId) {
		CompoundNBT data = getData(player);
		ListNBT drawn = data.func_150295_c(SWORDS_DRAWN_KEY, TAG_STRING);
		for (int i = 0; i < drawn.size(); i++) {
			if (swordId.equals(drawn.func_150307_f(i))) {
				return false;
			}
		}
		drawn.add(StringNBT.func_229705_a_(swordId));
		data.func_218657_a(SWORDS_DRAWN_KEY, drawn);
		return true;
	}

	/**
	 * Uses the same add-once rule as recordSwordDrawn, over the outfit list.
	 */
	public static boolean recordOutfitDrawn(ServerPlayerEntity player, String outfitId) {
		CompoundNBT data = getData(player);
		ListNBT drawn = data.func_150295_c(OUTFITS_DRAWN_KEY, TAG_STRING);
		for (int i = 0; i < drawn.size(); i++) {
			if (outfitId.equals(drawn.func_150307_f(i))) {
				return false;
			}
		}
		drawn.add(StringNBT.func_229705_a_(outfitId));
		data.func_218657_a(OUTFITS_DRAWN_KEY, drawn);
		return true;
	}

	/**
	 * Uses the same add-once rule as recordSwordDrawn, over the Halloween weapon list.
	 */
	public static boolean recordHalloweenWeaponDrawn(ServerPlayerEntity player, String weaponId) {
		CompoundNBT data = getData(player);
		ListNBT drawn = data.func_150295_c(HALLOWEEN_WEAPONS_DRAWN_KEY, TAG_STRING);
		for (int i = 0; i < drawn.size(); i++) {
			if (weaponId.equals(drawn.func_150307_f(i))) {
				return false;
			}
		}
		drawn.add(StringNBT.func_229705_a_(weaponId));
		data.func_218657_a(HALLOWEEN_WEAPONS_DRAWN_KEY, drawn);
		return true;
	}

	public static ListNBT getSwordsDrawn(Entity entity) {
		return getData(entity).func_150295_c(SWORDS_DRAWN_KEY, TAG_STRING).func_74737_b();
	}

	public static int getYamatoRollCount(Entity entity) {
		return getData(entity).func_74762_e(YAMATO_ROLL_COUNT_KEY);
	}

	public static int getTsuchigumoUpgradeTier(Entity entity) {
		return getData(entity).func_74762_e(TSUCHIGUMO_UPGRADE_TIER_KEY);
	}

	public static long getEnhancedClanReconcileSequence(Entity entity) {
		return getData(entity).func_74763_f(ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY);
	}

	/**
	 * The sequence only moves forward. With a current value of 5, passing 5 does nothing, 7 is
	 * stored, and 3 throws. Zero and negative arguments are rejected before the data is read.
	 */
	public static void advanceEnhancedClanReconcileSequence(ServerPlayerEntity player, long sequence) {
		requirePlayer(player, "enhanced clan reconciliation");
		if (sequence <= 0L) {
			throw new IllegalArgumentException("Enhanced clan reconciliation sequence must be positive: " + sequence);
		}
		CompoundNBT data = getData(player);
		long current = getRequiredNonNegativeWholeLong(
				data,
				ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY,
				"saved enhanced clan reconciliation sequence"
		);
		if (sequence < current) {
			throw new IllegalStateException("Enhanced clan reconciliation sequence cannot move backward from "
					+ current + " to " + sequence + ".");
		}
		if (sequence > current) {
			data.func_74772_a(ENHANCED_CLAN_RECONCILE_SEQUENCE_KEY, sequence);
		}
	}

	/**
	 * The identity is normalized first, so " ABC " and "abc" are the same award. A repeated
	 * identity returns false but still reconciles milestones, so an unlock that was missed earlier
	 * is granted anyway. A new identity is appended to the list and adds one to the count.
	 */
	public static boolean recordFinalizedHyugaRoll(ServerPlayerEntity player, String awardIdentity) {
		requirePlayer(player, "finalized Hyuga roll");
		String identity = requireHyugaAwardIdentity(awardIdentity);
		CompoundNBT data = getData(player);
		ListNBT awards = data.func_150295_c(HYUGA_ROLL_AWARDS_KEY, TAG_STRING);
		for (int index = 0; index < awards.size(); index++) {
			if (identity.equals(awards.func_150307_f(index))) {
				reconcileHyugaRollMilestones(player);
				return false;
			}
		}
		int current = getRequiredNonNegativeWholeInt(data, HYUGA_ROLL_COUNT_KEY, "saved Hyuga roll count");
		// Checked before anything changes, so the list and the count are left as they were if this
		// throws.
		if (current == Integer.MAX_VALUE) {
			throw new IllegalStateException("Hyuga roll count cannot exceed 2147483647.");
		}
		// At the 4096 limit the oldest identity is dropped before the new one is added. An
		// identity that has been dropped is no longer recognized, while the count keeps growing.
		if (awards.size() == MAX_HYUGA_ROLL_AWARD_IDENTITIES) {
			awards.remove(0);
		}
		awards.add(StringNBT.func_229705_a_(identity));
		data.func_218657_a(HYUGA_ROLL_AWARDS_KEY, awards);
		data.func_74768_a(HYUGA_ROLL_COUNT_KEY, current + 1);
		reconcileHyugaRollMilestones(player);
		return true;
	}

	public static boolean recordFinalizedYamatoRoll(ServerPlayerEntity player, String awardIdentity) {
		requirePlayer(player, "finalized Yamato roll");
		String identity = requireYamatoAwardIdentity(awardIdentity);
		CompoundNBT data = getData(player);
		ListNBT awards = data.func_150295_c(YAMATO_ROLL_AWARDS_KEY, TAG_STRING);
		for (int index = 0; index < awards.size(); index++) {
			if (identity.equals(awards.func_150307_f(index))) {
				reconcileYamatoRollMilestone(player);
				return false;
			}
		}
		int current = getRequiredNonNegativeWholeInt(data, YAMATO_ROLL_COUNT_KEY, "saved Yamato roll count");
		if (current == Integer.MAX_VALUE) {
			throw new IllegalStateException("Yamato roll count cannot exceed 2147483647.");
		}
		if (awards.size() == MAX_YAMATO_ROLL_AWARD_IDENTITIES) {
			awards.remove(0);
		}
		awards.add(StringNBT.func_229705_a_(identity));
		data.func_218657_a(YAMATO_ROLL_AWARDS_KEY, awards);
		data.func_74768_a(YAMATO_ROLL_COUNT_KEY, current + 1);
		reconcileYamatoRollMilestone(player);
		return true;
	}

	/**
	 * A duplicate identity returns false before the tier is read. At Tier III the call returns
	 * false without recording anything. Otherwise one identity and one tier step are added
	 * together, so tier 1 with one identity becomes tier 2 with two. No milestone reconciliation
	 * runs here.
	 */
	public static boolean recordFinalizedTsuchigumoRoll(ServerPlayerEntity player, String awardIdentity) {
		requirePlayer(player, "finalized Tsuchigumo roll");
		String identity = requireTsuchigumoAwardIdentity(awardIdentity);
		CompoundNBT data = getData(player);
		ListNBT awards = data.func_150295_c(TSUCHIGUMO_UPGRADE_AWARDS_KEY, TAG_STRING);
		for (int index = 0; index < awards.size(); index++) {
			if (identity.equals(awards.func_150307_f(index))) {
				return false;
			}
		}
		int current = getRequiredNonNegativeWholeInt(
				data,
				TSUCHIGUMO_UPGRADE_TIER_KEY,
				"saved Tsuchigumo upgrade tier"
		);
		if (current >= TSUCHIGUMO_TIER_III) {
			return false;
		}
		// Keeps the list at no more than three identities, the highest possible tier, by throwing
		// instead of growing it further.
		if (awards.size() >= TSUCHIGUMO_MAX_UPGRADE_TIER) {
			throw new IllegalStateException(
					"Tsuchigumo upgrade award identity capacity is exhausted before the saved tier reached Tier III."
			);
		}
		awards.add(StringNBT.func_229705_a_(identity));
		data.func_218657_a(TSUCHIGUMO_UPGRADE_AWARDS_KEY, awards);
		data.func_74768_a(TSUCHIGUMO_UPGRADE_TIER_KEY, current + 1);
		return true;
	}

	/**
	 * Only looks up the identity; it changes nothing beyond what getData itself may normalize. The
	 * identity is normalized the same way before the comparison.
	 */
	public static boolean hasFinalizedTsuchigumoRoll(Entity entity, String awardIdentity) {
		requireEntity(entity, "finalized Tsuchigumo roll lookup");
		String identity = requireTsuchigumoAwardIdentity(awardIdentity);
		ListNBT awards = getData(entity).func_150295_c(TSUCHIGUMO_UPGRADE_AWARDS_KEY, TAG_STRING);
		for (int index = 0; index < awards.size(); index++) {
			if (identity.equals(awards.func_150307_f(index))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shares the Hyuga roll count with finalized rolls but keeps its own identity list, so a roll
	 * identity and an asset identity with the same text each add one to the count.
	 */
	public static boolean recordFinalizedHyugaAssetConsumption(ServerPlayerEntity player, String awardIdentity) {
		requirePlayer(player, "finalized Hyuga asset consumption");
		String identity = requireHyugaAwardIdentity(awardIdentity);
		CompoundNBT data = getData(player);
		ListNBT awards = data.func_150295_c(HYUGA_ASSET_AWARDS_KEY, TAG_STRING);
		for (int index = 0; index < awards.size(); index++) {
			if (identity.equals(awards.func_150307_f(index))) {
				reconcileHyugaRollMilestones(player);
				return false;
			}
		}
		// Unlike the roll-award list, a full asset list throws instead of dropping its oldest
		// entry.
		if (awards.size() >= MAX_HYUGA_ROLL_AWARD_IDENTITIES) {
			throw new IllegalStateException("Hyuga asset progress identity capacity is exhausted.");
		}
		int current = getRequiredNonNegativeWholeInt(data, HYUGA_ROLL_COUNT_KEY, "saved Hyuga roll count");
		if (current == Integer.MAX_VALUE) {
			throw new IllegalStateException("Hyuga roll count cannot exceed 2147483647.");
		}
		awards.add(StringNBT.func_229705_a_(identity));
		data.func_218657_a(HYUGA_ASSET_AWARDS_KEY, awards);
		data.func_74768_a(HYUGA_ROLL_COUNT_KEY, current + 1);
		reconcileHyugaRollMilestones(player);
		return true;
	}

	/**
	 * The identity is normalized the same way as when recording, so a lookup with different case
	 * or surrounding spaces still matches.
	 */
	public static boolean hasFinalizedHyugaAssetConsumption(ServerPlayerEntity player, String awardIdentity) {
		requirePlayer(player, "finalized Hyuga asset consumption lookup");
		String identity = requireHyugaAwardIdentity(awardIdentity);
		ListNBT awards = getData(player).func_150295_c(HYUGA_ASSET_AWARDS_KEY, TAG_STRING);
		for (int index = 0; index < awards.size(); index++) {
			if (identity.equals(awards.func_150307_f(index))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirrors recordFinalizedHyugaAssetConsumption for Yamato: its own identity list, the shared
	 * Yamato roll count, and a throw when the list is full.
	 */
	public static boolean recordFinalizedYamatoAssetConsumption(ServerPlayerEntity player, String awardIdentity) {
		requirePlayer(player, "finalized Yamato asset consumption");
		String identity = requireYamatoAwardIdentity(awardIdentity);
		CompoundNBT data = getData(player);
		ListNBT awards = data.func_150295_c(YAMATO_ASSET_AWARDS_KEY, TAG_STRING);
		for (int index = 0; index < awards.size(); index++) {
			if (identity.equals(awards.func_150307_f(index))) {
				reconcileYamatoRollMilestone(player);
				return false;
			}
		}
		if (awards.size() >= MAX_YAMATO_ROLL_AWARD_IDENTITIES) {
			throw new IllegalStateException("Yamato asset progress identity capacity is exhausted.");
		}
		int current = getRequiredNonNegativeWholeInt(data, YAMATO_ROLL_COUNT_KEY, "saved Yamato roll count");
		if (current == Integer.MAX_VALUE) {
			throw new IllegalStateException("Yamato roll count cannot exceed 2147483647.");
		}
		awards.add(StringNBT.func_229705_a_(identity));
		data.func_218657_a(YAMATO_ASSET_AWARDS_KEY, awards);
		data.func_74768_a(YAMATO_ROLL_COUNT_KEY, current + 1);
		reconcileYamatoRollMilestone(player);
		return true;
	}

	public static boolean hasFinalizedYamatoAssetConsumption(ServerPlayerEntity player, String awardIdentity) {
		requirePlayer(player, "finalized Yamato asset consumption lookup");
		String identity = requireYamatoAwardIdentity(awardIdentity);
		ListNBT awards = getData(player).func_150295_c(YAMATO_ASSET_AWARDS_KEY, TAG_STRING);
		for (int index = 0; index < awards.size(); index++) {
			if (identity.equals(awards.func_150307_f(index))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works from the current count alone, so it can run again after any change. It returns true if
	 * any grant or node-completion call reported a change. For example, at a count of 10 both
	 * blocks run, unless PrestigePowerLocks locks chakra mode.
	 */
	public static boolean reconcileHyugaRollMilestones(ServerPlayerEntity player) {
		requirePlayer(player, "Hyuga roll milestone reconciliation");
		int count = getHyugaRollCount(player);
		boolean changed = false;
		if (count >= HYUGA_TENSEIGAN_ROLL_THRESHOLD) {
			boolean newlyGranted = ShinobiUnlockService.grantUnlock(player, TENSEIGAN_UNLOCK_ID);
			changed |= newlyGranted;
			changed |= ShinobiUnlockService.grantUnlock(player, LEGACY_TENSEIGAN_UNLOCK_ID);
			changed |= JutsuTreeSystem.completeAcquisitionNode(player, "tenseigan");
		}
		// The chakra mode milestone also requires that PrestigePowerLocks does not lock
		// "tenseigan_chakra_mode". When it is locked, only the Tenseigan block applies.
		if (count >= HYUGA_CHAKRA_MODE_ROLL_THRESHOLD
				&& !PrestigePowerLocks.isLocked(player, "tenseigan_chakra_mode")) {
			boolean newlyGranted = ShinobiUnlockService.grantUnlock(player, TENSEIGAN_CHAKRA_MODE_UNLOCK_ID);
			changed |= newlyGranted;
			changed |= JutsuTreeSystem.completeAcquisitionNode(player, "tenseigan_chakra_mode");
		}
		return changed;
	}

	/**
	 * Both conditions are needed: a Yamato count of at least 2 and the senju wood branch unlock.
	 * When either is missing, it returns false without calling anything.
	 */
	public static boolean reconcileYamatoRollMilestone(ServerPlayerEntity player) {
		requirePlayer(player, "Yamato roll milestone reconciliation");
		if (getYamatoRollCount(player) >= YAMATO_WOOD_CLONE_ROLL_THRESHOLD
				&& ShinobiUnlockService.hasUnlock(player, "iceeramen:senju_wood_branch")) {
			boolean changed = ShinobiUnlockService.grantUnlock(player, "iceeramen:yamato_wood_clone_passive_unlock");
			changed |= JutsuTreeSystem.completeAcquisitionNode(player, "yamato_wood_clone_passive", false);
			return changed;
		}
		return false;
	}

	/**
	 * Has the same zero and overflow behaviour as the other grant methods, which all go through
	 * addNonNegativeInt.
	 */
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

	/**
	 * Consumes normal credits and also lowers the optional automatic-credit queue, so the queue
	 * never counts more than the credits actually taken.
	 */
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
		int queuedAutoCredits = 0;
		// If the automatic queue is present it must be a non-negative int. A malformed value
		// throws before any credit is taken.
		if (data.func_74764_b(SINGLEPLAYER_AUTO_CLAN_ROLL_CREDITS_KEY)) {
			if (!data.func_150297_b(SINGLEPLAYER_AUTO_CLAN_ROLL_CREDITS_KEY, TAG_INT)) {
				throw new IllegalStateException("Saved automatic clan-reroll queue must be an integer.");
			}
			queuedAutoCredits = data.func_74762_e(SINGLEPLAYER_AUTO_CLAN_ROLL_CREDITS_KEY);
			if (queuedAutoCredits < 0) {
				throw new IllegalStateException(
						"Saved automatic clan-reroll queue cannot be negative: " + queuedAutoCredits);
			}
		}
		data.func_74768_a(CLAN_ROLL_CREDITS_KEY, current - amount);
		// The queue drops by the same amount but not below zero, and its key is removed at zero.
		// Credits 5 and queue 3 with an amount of 2 leave 3 and 1; an amount of 4 leaves 1 and no
		// queue key.
		int remainingAutoCredits = Math.max(0, queuedAutoCredits - amount);
		if (remainingAutoCredits == 0) {
			data.func_82580_o(SINGLEPLAYER_AUTO_CLAN_ROLL_CREDITS_KEY);
		} else {
			data.func_74768_a(SINGLEPLAYER_AUTO_CLAN_ROLL_CREDITS_KEY, remainingAutoCredits);
		}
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
		addNonNegativeInt(data, LEGENDARY_WEAPON_ROLL_CREDITS_KEY, amount, "legendary weapon roll credit count");
	}

	/**
	 * Takes exactly one credit and returns false when none are left.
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
			throw new IllegalArgumentException("Legendary weapon roll credit consume amount must be positive: " + amount);
		}
		CompoundNBT data = getData(player);
		int current = data.func_74762_e(LEGENDARY_WEAPON_ROLL_CREDITS_KEY);
		if (current < amount) {
			return false;
		}
		data.func_74768_a(LEGENDARY_WEAPON_ROLL_CREDITS_KEY, current - amount);
		return true;
	}

	public static int getHalloweenOutfitRollCredits(Entity entity) {
		return getData(entity).func_74762_e(HALLOWEEN_OUTFIT_ROLL_CREDITS_KEY);
	}

	public static void addHalloweenOutfitRollCredits(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "Halloween outfit roll credit grant");
		requireNonNegativeAmount(amount, "Halloween outfit roll credit grant");
		if (amount == 0) {
			return;
		}
		CompoundNBT data = getData(player);
		addNonNegativeInt(data, HALLOWEEN_OUTFIT_ROLL_CREDITS_KEY, amount, "Halloween outfit roll credit count");
	}

	public static boolean consumeHalloweenOutfitRollCredits(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "Halloween outfit roll credit consume");
		if (amount <= 0) {
			throw new IllegalArgumentException("Halloween outfit roll credit consume amount must be positive: " + amount);
		}
		CompoundNBT data = getData(player);
		int current = data.func_74762_e(HALLOWEEN_OUTFIT_ROLL_CREDITS_KEY);
		if (current < amount) {
			return false;
		}
		data.func_74768_a(HALLOWEEN_OUTFIT_ROLL_CREDITS_KEY, current - amount);
		return true;
	}

	public static int getHalloweenWeaponRollCredits(Entity entity) {
		return getData(entity).func_74762_e(HALLOWEEN_WEAPON_ROLL_CREDITS_KEY);
	}

	public static void addHalloweenWeaponRollCredits(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "Halloween weapon roll credit grant");
		requireNonNegativeAmount(amount, "Halloween weapon roll credit grant");
		if (amount == 0) {
			return;
		}
		CompoundNBT data = getData(player);
		addNonNegativeInt(data, HALLOWEEN_WEAPON_ROLL_CREDITS_KEY, amount, "Halloween weapon roll credit count");
	}

	public static boolean consumeHalloweenWeaponRollCredits(ServerPlayerEntity player, int amount) {
		requirePlayer(player, "Halloween weapon roll credit consume");
		if (amount <= 0) {
			throw new IllegalArgumentException("Halloween weapon roll credit consume amount must be positive: " + amount);
		}
		CompoundNBT data = getData(player);
		int current = data.func_74762_e(HALLOWEEN_WEAPON_ROLL_CREDITS_KEY);
		if (current < amount) {
			return false;
		}
		data.func_74768_a(HALLOWEEN_WEAPON_ROLL_CREDITS_KEY, current - amount);
		return true;
	}

	public static int getDnaIdentifyQueueRemaining(Entity entity) {
		return getData(entity).func_74762_e(DNA_IDENTIFY_QUEUE_REMAINING_KEY);
	}

	/**
	 * These package-private overloads work on a DNA compound that was already obtained, so they
	 * skip another getData pass. They only reject a null tag.
	 */
	static int getDnaIdentifyQueueRemaining(CompoundNBT data) {
		return requireDataView(data, "DNA identify queue").func_74762_e(DNA_IDENTIFY_QUEUE_REMAINING_KEY);
	}

	public static void setDnaIdentifyQueueRemaining(ServerPlayerEntity player, int remaining) {
		requirePlayer(player, "DNA identify queue update");
		if (remaining < 0) {
			throw new IllegalArgumentException("DNA identify queue remaining cannot be negative: " + remaining);
		}
		setDnaIdentifyQueueRemaining(getData(player), remaining);
	}

	/**
	 * The negative check is repeated here because package callers can reach this overload
	 * directly.
	 */
	static void setDnaIdentifyQueueRemaining(CompoundNBT data, int remaining) {
		if (remaining < 0) {
			throw new IllegalArgumentException("DNA identify queue remaining cannot be negative: " + remaining);
		}
		requireDataView(data, "DNA identify queue update").func_74768_a(DNA_IDENTIFY_QUEUE_REMAINING_KEY, remaining);
		// Setting the remaining count to zero also clears the fast-visual flag.
		if (remaining <= 0) {
			data.func_74757_a(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY, false);
		}
	}

	public static boolean isDnaIdentifyQueueFastVisual(Entity entity) {
		return getData(entity).func_74767_n(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY);
	}

	static boolean isDnaIdentifyQueueFastVisual(CompoundNBT data) {
		return requireDataView(data, "DNA identify queue visual").func_74767_n(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY);
	}

	public static void setDnaIdentifyQueueFastVisual(ServerPlayerEntity player, boolean fastVisual) {
		requirePlayer(player, "DNA identify queue visual update");
		setDnaIdentifyQueueFastVisual(getData(player), fastVisual);
	}

	static void setDnaIdentifyQueueFastVisual(CompoundNBT data, boolean fastVisual) {
		requireDataView(data, "DNA identify queue visual update").func_74757_a(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY, fastVisual);
	}

	public static boolean hasStarterNatureRolled(ServerPlayerEntity player) {
		return getData(player).func_74767_n(STARTER_NATURE_ROLLED_KEY);
	}

	public static String getStarterNatureId(ServerPlayerEntity player) {
		return getData(player).func_74779_i(STARTER_NATURE_ID_KEY);
	}

	/**
	 * The id is trimmed before it is stored, which keeps the pair consistent with getData's rule
	 * that rolled requires a non-blank id.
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

	static boolean hasPendingRoll(CompoundNBT data) {
		CompoundNBT view = requireDataView(data, "pending roll lookup");
		validatePendingRoll(view);
		return view.func_74764_b(PENDING_ROLL_KEY) && !view.func_74775_l(PENDING_ROLL_KEY).isEmpty();
	}

	/**
	 * A cheap pre-check on a possibly raw compound that changes nothing and never calls getData.
	 * It returns true whenever it cannot prove that nothing is pending. Null data, a version
	 * missing, not an int or not SCHEMA_VERSION all count as maybe. So do a pending roll that is
	 * not a compound or is non-empty, a queue count that is not an int 0, and a fast-visual flag
	 * that is missing, not a byte, or set.
	 */
	static boolean mayHavePendingSingleOrQueuedIdentify(CompoundNBT data) {
		if (data == null || !data.func_150297_b(VERSION_KEY, TAG_INT)
				|| data.func_74762_e(VERSION_KEY) != SCHEMA_VERSION) {
			return true;
		}
		if (data.func_74764_b(PENDING_ROLL_KEY)) {
			if (!data.func_150297_b(PENDING_ROLL_KEY, TAG_COMPOUND)) {
				return true;
			}
			if (!data.func_74775_l(PENDING_ROLL_KEY).isEmpty()) {
				return true;
			}
		}
		if (!data.func_150297_b(DNA_IDENTIFY_QUEUE_REMAINING_KEY, TAG_INT)
				|| data.func_74762_e(DNA_IDENTIFY_QUEUE_REMAINING_KEY) != 0) {
			return true;
		}
		return !data.func_150297_b(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY, TAG_BYTE)
				|| data.func_74767_n(DNA_IDENTIFY_QUEUE_FAST_VISUAL_KEY);
	}

	public static CompoundNBT getPendingRoll(Entity entity) {
		return getPendingRollData(getData(entity)).func_74737_b();
	}

	/**
	 * A null or empty payload clears the pending roll. Anything else is fully validated before it
	 * is stored, so a payload that would make later getData calls throw is rejected here instead.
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
	 * Recomputes the node from XP and writes it back on every read.
	 */
	public static int getWisdomNode(Entity entity) {
		CompoundNBT data = getData(entity);
		int node = getWisdomNodeForXp(data.func_74762_e(WISDOM_XP_KEY));
		data.func_74768_a(WISDOM_NODE_KEY, node);
		return node;
	}

	/**
	 * Each attempt adds one XP and refreshes the node. Going from 7 to 8 XP moves the node from 1
	 * to 2.
	 */
	public static void addWisdomAttempt(ServerPlayerEntity player) {
		requirePlayer(player, "wisdom attempt");
		CompoundNBT data = getData(player);
		addNonNegativeInt(data, WISDOM_XP_KEY, 1, "wisdom XP");
		data.func_74768_a(WISDOM_NODE_KEY, getWisdomNodeForXp(data.func_74762_e(WISDOM_XP_KEY)));
	}

	/**
	 * A null definition gives 0 without reading the entity. Otherwise the entity's current wisdom
	 * node sets the chance.
	 */
	public static double getInjectionChancePercent(Entity entity, ShinobiRollService.DnaDefinition dna) {
		if (dna == null) {
			return 0.0D;
		}
		return getInjectionChancePercentForNode(dna.isBasicNature(), getWisdomNode(entity));
	}

	/**
	 * Basic natures start at 70 and gain 6 per node, capped at 100: node 2 gives 82, and node 5
	 * would give 100. Other DNA starts at 20 and gains 9 per node, capped at 65: node 3 gives 47,
	 * and node 5 gives 65 after the cap.
	 */
	public static double getInjectionChancePercentForNode(boolean basicNature, int node) {
		if (basicNature) {
			return Math.min(100.0D, 70.0D + (double) node * 6.0D);
		}
		return Math.min(65.0D, 20.0D + (double) node * 9.0D);
	}

	/**
	 * Each count is read through getDnaCount, which runs getData again for every definition.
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
	 * Scans every threshold and keeps the last index whose threshold is met, which gives the right
	 * node only because the thresholds are ascending.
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
	 * Returns the first threshold above the XP. When none is above it, the last threshold is
	 * returned, so the menu shows 50 as the target once that is reached.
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
	 * An absent pending roll is valid. A present one must be a compound whose payload passes
	 * validatePendingRollPayload.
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
	 * When no pending roll exists, this returns a new empty compound that is not attached to the
	 * data, so writing to it stores nothing. Callers treat empty as meaning no pending roll.
	 */
	private static CompoundNBT getPendingRollData(CompoundNBT data) {
		validatePendingRoll(data);
		return data.func_74764_b(PENDING_ROLL_KEY)
				? data.func_74775_l(PENDING_ROLL_KEY)
				: new CompoundNBT();
	}

	private static CompoundNBT requireDataView(CompoundNBT data, String operation) {
		if (data == null) {
			throw new IllegalArgumentException(operation + " requires DNA data.");
		}
		return data;
	}

	/**
	 * An empty payload means no pending roll and passes. Otherwise the type must be one of five
	 * values, and every type needs the common fields checked below. Clan rolls also need branch
	 * fields, a UUID award_id and a branch that ShinobiRollService accepts. The three DNA types
	 * need result_id to be a known DNA id.
	 */
	private static void validatePendingRollPayload(CompoundNBT pending) {
		if (pending == null || pending.isEmpty()) {
			return;
		}
		String type = getRequiredString(pending, "type", "pending roll type");
		if (!("starter_nature".equals(type)
				|| "clan".equals(type)
				|| "dna_identify".equals(type)
				|| "dna_injection".equals(type)
				|| "dna_recombine".equals(type))) {
			throw new IllegalStateException("Unknown pending roll type: " + type);
		}
		getRequiredString(pending, "result_id", "pending roll result id");
		getRequiredBoolean(pending, "success", "pending roll success");
		getRequiredPercent(pending, "chance_percent", "pending roll chance percent");
		// The seed may be any whole number, including a negative one. Only the two game times must
		// be non-negative.
		getRequiredWholeLong(pending, "seed", "pending roll seed");
		getRequiredNonNegativeWholeLong(pending, "created_game_time", "pending roll created game time");
		getRequiredNonNegativeWholeLong(pending, "complete_game_time", "pending roll complete game time");
		getRequiredString(pending, "source", "pending roll source");
		getRequiredString(pending, "source_id", "pending roll source id");
		// The amount must be at least 1, which is stricter than the non-negative reader alone.
		int sourceAmount = getRequiredNonNegativeWholeInt(pending, "source_amount", "pending roll source amount");
		if (sourceAmount <= 0) {
			throw new IllegalStateException("Pending roll source amount must be positive: " + sourceAmount);
		}
		if ("clan".equals(type)) {
			getRequiredString(pending, "branch_id", "pending clan branch id");
			getRequiredString(pending, "branch_display", "pending clan branch display");
			getRequiredString(pending, "branch_unlock_id", "pending clan branch unlock id");
			getRequiredPercent(pending, "branch_chance_percent", "pending clan branch chance percent");
			requireUuidString(pending, "award_id", "pending clan award id");
			ShinobiRollService.validateRollablePendingClanBranch(
					pending.func_74779_i("result_id"),
					pending.func_74779_i("branch_id"),
					"pending clan roll"
			);
		}
		if ("dna_identify".equals(type)
				|| "dna_injection".equals(type)
				|| "dna_recombine".equals(type)) {
			requireDnaId(pending.func_74779_i("result_id"), "pending DNA roll");
		}
	}

	/**
	 * Each key must be a known DNA id and each value an int tag holding zero or more.
	 */
	private static void validateDnaCollection(CompoundNBT collection) {
		if (collection == null) {
			throw new IllegalStateException("DNA collection tag is missing.");
		}
		for (String dnaId : collection.func_150296_c()) {
			requireDnaId(dnaId, "saved DNA collection");
			if (!collection.func_150297_b(dnaId, TAG_INT)) {
				throw new IllegalStateException("Saved DNA collection entry " + dnaId + " is not an integer count.");
			}
			int count = collection.func_74762_e(dnaId);
			if (count < 0) {
				throw new IllegalStateException("Saved DNA collection entry " + dnaId + " has negative count " + count + ".");
			}
		}
	}

	/**
	 * Derives a minimum Hyuga roll count from unlocks already held, checking the higher milestone
	 * first: chakra mode gives 10, either Tenseigan id gives 2, and none gives 0.
	 */
	private static int getHistoricalHyugaRollMinimum(Entity entity) {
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
	 * The wood clone passive gives 2, the senju wood branch alone gives 1, and neither gives 0.
	 */
	private static int getHistoricalYamatoRollMinimum(Entity entity) {
		if (ShinobiUnlockService.hasUnlock(entity, "iceeramen:yamato_wood_clone_passive_unlock")) {
			return YAMATO_WOOD_CLONE_ROLL_THRESHOLD;
		}
		if (ShinobiUnlockService.hasUnlock(entity, "iceeramen:senju_wood_branch")) {
			return 1;
		}
		return 0;
	}

	/**
	 * Either Tsuchigumo unlock gives Tier I. Without one the minimum is Tier NONE.
	 */
	private static int getHistoricalTsuchigumoTierMinimum(Entity entity) {
		return ShinobiUnlockService.hasUnlock(entity, TSUCHIGUMO_CLAN_UNLOCK_ID)
				|| ShinobiUnlockService.hasUnlock(entity, TSUCHIGUMO_BRANCH_UNLOCK_ID)
				? TSUCHIGUMO_TIER_I
				: TSUCHIGUMO_TIER_NONE;
	}

	/**
	 * Returns false when there is no saved pending clan batch. A batch that is present must be a
	 * compound that ShinobiRollService accepts; only then are its results read.
	 */
	private static boolean importClaimedLegacyYamatoBatchAwards(CompoundNBT data, ListNBT awards) {
		if (!data.func_74764_b(PENDING_CLAN_BATCH_KEY)) {
			return false;
		}
		if (!data.func_150297_b(PENDING_CLAN_BATCH_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("Saved pending clan batch must be a compound tag.");
		}
		CompoundNBT batch = data.func_74775_l(PENDING_CLAN_BATCH_KEY);
		ShinobiRollService.validateClanBatchPayload(batch);
		String batchId = batch.func_74779_i("id");
		// The existing identities are collected in normalized form, so that entries already
		// imported are skipped.
		java.util.Set<String> existing = new java.util.HashSet<>();
		for (int index = 0; index < awards.size(); index++) {
			existing.add(requireYamatoAwardIdentity(awards.func_150307_f(index)));
		}
		boolean changed = false;
		ListNBT results = batch.func_150295_c("results", TAG_COMPOUND);
		for (int index = 0; index < results.size(); index++) {
			CompoundNBT entry = results.func_150305_b(index);
			// Only results marked claimed with result "senju" and branch "wood" are imported.
			if (entry.func_74767_n("claimed")
					&& "senju".equals(entry.func_74779_i("result_id"))
					&& "wood".equals(entry.func_74779_i("branch_id"))) {
				// The identity format is batch, the batch id and the entry index joined by colons,
				// lowercased by the validator. For example, id "AB12" with index 3 gives
				// "batch:ab12:3". A batch id with characters outside the allowed identity
				// characters makes the migration throw.
				String identity = requireYamatoAwardIdentity("batch:" + batchId + ":" + entry.func_74762_e("index"));
				// The set keeps a result that is already present from being added twice. A full
				// list throws instead of dropping identities during migration.
				if (existing.add(identity)) {
					if (awards.size() >= MAX_YAMATO_ROLL_AWARD_IDENTITIES) {
						throw new IllegalStateException("Yamato roll award identity capacity is exhausted during legacy migration.");
					}
					awards.add(StringNBT.func_229705_a_(identity));
					changed = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Gives a schema 0 or 1 clan pending roll that lacks award_id an id derived from the entity
	 * value returned by func_110124_au and the seed. Any other pending roll, or one that already
	 * has award_id, is left alone.
	 */
	private static boolean migrateLegacyPendingClanAwardId(Entity entity, CompoundNBT data) {
		if (!data.func_150297_b(PENDING_ROLL_KEY, TAG_COMPOUND)) {
			return false;
		}
		CompoundNBT pending = data.func_74775_l(PENDING_ROLL_KEY);
		if (!"clan".equals(pending.func_74779_i("type"))
				|| pending.func_74764_b("award_id")) {
			return false;
		}
		ShinobiRollService.validateRollablePendingClanBranch(
				pending.func_74779_i("result_id"),
				pending.func_74779_i("branch_id"),
				"legacy pending clan roll"
		);
		// A missing or non-numeric seed counts as 0.
		long seed = pending.func_150297_b("seed", TAG_ANY_NUMERIC) ? pending.func_74763_f("seed") : 0L;
		// UUID.nameUUIDFromBytes gives the same UUID for the same text, so running the migration
		// again on the same data produces the same award id.
		String material = "legacy-clan-award:" + entity.func_110124_au() + ":" + seed;
		pending.func_74778_a(
				"award_id",
				UUID.nameUUIDFromBytes(material.getBytes(StandardCharsets.UTF_8)).toString()
		);
		data.func_218657_a(PENDING_ROLL_KEY, pending);
		return true;
	}

	/**
	 * Checks the 4096 limit, then the text of each identity. A single entry is checked without
	 * building the duplicate set.
	 */
	private static void validateHyugaRollAwards(ListNBT awards) {
		if (awards.size() > MAX_HYUGA_ROLL_AWARD_IDENTITIES) {
			throw new IllegalStateException("Saved Hyuga roll award identity count exceeds "
					+ MAX_HYUGA_ROLL_AWARD_IDENTITIES + ".");
		}
		if (awards.isEmpty()) {
			return;
		}
		if (awards.size() == 1) {
			requireHyugaAwardIdentity(awards.func_150307_f(0));
			return;
		}
		java.util.Set<String> unique = new java.util.HashSet<>();
		for (int index = 0; index < awards.size(); index++) {
			String identity = requireHyugaAwardIdentity(awards.func_150307_f(index));
			if (!unique.add(identity)) {
				throw new IllegalStateException("Saved Hyuga roll award identities contain duplicate " + identity + ".");
			}
		}
	}

	private static void validateYamatoRollAwards(ListNBT awards) {
		if (awards.size() > MAX_YAMATO_ROLL_AWARD_IDENTITIES) {
			throw new IllegalStateException("Saved Yamato roll award identity count exceeds "
					+ MAX_YAMATO_ROLL_AWARD_IDENTITIES + ".");
		}
		if (awards.isEmpty()) {
			return;
		}
		if (awards.size() == 1) {
			requireYamatoAwardIdentity(awards.func_150307_f(0));
			return;
		}
		java.util.Set<String> unique = new java.util.HashSet<>();
		for (int index = 0; index < awards.size(); index++) {
			String identity = requireYamatoAwardIdentity(awards.func_150307_f(index));
			if (!unique.add(identity)) {
				throw new IllegalStateException("Saved Yamato roll award identities contain duplicate " + identity + ".");
			}
		}
	}

	/**
	 * Checks that the list holds at most three identities, that the tier is within 0 to 3, and
	 * that the list is no longer than the tier. The tier may be longer than the list, as when it
	 * was raised from an unlock.
	 */
	private static void validateTsuchigumoUpgradeAwards(ListNBT awards, int effectiveTier) {
		if (awards.size() > TSUCHIGUMO_MAX_UPGRADE_TIER) {
			throw new IllegalStateException(
					"Saved Tsuchigumo upgrade award identity count exceeds "
							+ TSUCHIGUMO_MAX_UPGRADE_TIER + "."
			);
		}
		if (effectiveTier < TSUCHIGUMO_TIER_NONE || effectiveTier > TSUCHIGUMO_MAX_UPGRADE_TIER) {
			throw new IllegalStateException(
					"Saved Tsuchigumo upgrade tier is outside the supported range: "
							+ effectiveTier + "."
			);
		}
		if (awards.size() > effectiveTier) {
			throw new IllegalStateException(
					"Saved Tsuchigumo upgrade award identity count " + awards.size()
							+ " exceeds saved tier " + effectiveTier + "."
			);
		}
		java.util.Set<String> unique = new java.util.HashSet<>();
		for (int index = 0; index < awards.size(); index++) {
			String savedIdentity = awards.func_150307_f(index);
			String identity = requireTsuchigumoAwardIdentity(savedIdentity);
			// Unlike the Hyuga and Yamato lists, Tsuchigumo identities must already be stored in
			// their normalized form; an entry such as " X1" fails even though it would normalize
			// to a valid identity.
			if (!savedIdentity.equals(identity)) {
				throw new IllegalStateException(
						"Saved Tsuchigumo upgrade award identities must use canonical lowercase values."
				);
			}
			if (!unique.add(identity)) {
				throw new IllegalStateException(
						"Saved Tsuchigumo upgrade award identities contain duplicate " + identity + "."
				);
			}
		}
	}

	/**
	 * Trims the identity and lowercases it with Locale.ROOT, then requires 1 to 160 allowed
	 * characters. For example, " Roll:A-1 " becomes "roll:a-1". A null identity is an
	 * IllegalArgumentException.
	 */
	private static String requireHyugaAwardIdentity(String awardIdentity) {
		if (awardIdentity == null) {
			throw new IllegalArgumentException("Hyuga roll award identity is required.");
		}
		String normalized = awardIdentity.trim().toLowerCase(java.util.Locale.ROOT);
		if (normalized.isEmpty() || normalized.length() > 160 || !isAwardIdentityText(normalized)) {
			throw new IllegalArgumentException("Invalid Hyuga roll award identity.");
		}
		return normalized;
	}

	/**
	 * The allowed characters are a to z, 0 to 9, underscore, period, colon and hyphen. Uppercase
	 * letters never reach this check, because callers lowercase first.
	 */
	private static boolean isAwardIdentityText(String identity) {
		for (int index = 0; index < identity.length(); index++) {
			char character = identity.charAt(index);
			if ((character < 'a' || character > 'z')
					&& (character < '0' || character > '9')
					&& character != '_'
					&& character != '.'
					&& character != ':'
					&& character != '-') {
				return false;
			}
		}
		return true;
	}

	private static String requireYamatoAwardIdentity(String awardIdentity) {
		if (awardIdentity == null) {
			throw new IllegalArgumentException("Yamato roll award identity is required.");
		}
		String normalized = awardIdentity.trim().toLowerCase(java.util.Locale.ROOT);
		if (normalized.isEmpty() || normalized.length() > 160 || !isAwardIdentityText(normalized)) {
			throw new IllegalArgumentException("Invalid Yamato roll award identity.");
		}
		return normalized;
	}

	private static String requireTsuchigumoAwardIdentity(String awardIdentity) {
		if (awardIdentity == null) {
			throw new IllegalArgumentException("Tsuchigumo upgrade award identity is required.");
		}
		String normalized = awardIdentity.trim().toLowerCase(java.util.Locale.ROOT);
		if (normalized.isEmpty()
				|| normalized.length() > 160
				|| !isAwardIdentityText(normalized)) {
			throw new IllegalArgumentException("Invalid Tsuchigumo upgrade award identity.");
		}
		return normalized;
	}

	/**
	 * The value must be a string tag that UUID.fromString accepts; a parse failure is rethrown as
	 * IllegalStateException with the original exception as its cause.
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
	 * Trims the id but keeps its case. A blank id is an IllegalArgumentException, and an id
	 * ShinobiRollService does not know is an IllegalStateException.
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
	 * A missing key counts as 0. A present value must already be a valid non-negative whole int.
	 */
	private static void addNonNegativeInt(CompoundNBT data, String key, int amount, String label) {
		int current = data.func_74764_b(key) ? getRequiredNonNegativeWholeInt(data, key, label) : 0;
		// The sum is done in long so that overflow can be detected. For example, 2147483600 plus
		// 100 is 2147483700, which is above Integer.MAX_VALUE, so it throws instead of wrapping to
		// a negative number.
		long updated = (long) current + amount;
		if (updated > Integer.MAX_VALUE) {
			throw new IllegalStateException(label + " would overflow: " + current + " + " + amount);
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
	 * Reads any numeric tag as a double and rejects NaN and infinities. A missing key fails the
	 * numeric type check.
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
	 * Validation goes through the double view, so 3.0 stored as a double passes while 2.5 and -1
	 * fail. The value is then read as an int. Integer.MAX_VALUE is allowed; anything above it
	 * throws.
	 */
	private static int getRequiredNonNegativeWholeInt(CompoundNBT data, String key, String label) {
		double value = getRequiredFiniteNumber(data, key, label);
		if (value < 0.0D || Math.floor(value) != value || value > Integer.MAX_VALUE) {
			throw new IllegalStateException(label + " must be a non-negative whole int: " + value);
		}
		return data.func_74762_e(key);
	}

	/**
	 * Whole numbers of either sign pass. The value returned is read as a long after the check.
	 */
	private static long getRequiredWholeLong(CompoundNBT data, String key, String label) {
		double value = getRequiredFiniteNumber(data, key, label);
		if (Math.floor(value) != value) {
			throw new IllegalStateException(label + " must be a whole number: " + value);
		}
		return data.func_74763_f(key);
	}

	/**
	 * Like getRequiredWholeLong, but it also rejects negative values; no upper limit is checked
	 * beyond what the double view can hold.
	 */
	private static long getRequiredNonNegativeWholeLong(CompoundNBT data, String key, String label) {
		double value = getRequiredFiniteNumber(data, key, label);
		if (value < 0.0D || Math.floor(value) != value) {
			throw new IllegalStateException(label + " must be a non-negative whole number: " + value);
		}
		return data.func_74763_f(key);
	}
}
