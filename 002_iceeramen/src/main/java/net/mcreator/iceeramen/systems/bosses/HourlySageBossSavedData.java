/*
 * Keeps one server-wide record of a recurring timed boss encounter and enforces its lifecycle:
 * IDLE, then PENDING once a template, location and encounter id are chosen, then ACTIVE once an
 * entity exists, then SETTLING once reward rosters are frozen, and back to IDLE. Every mutator
 * first calls requireEnabled and checks that the current state allows the step, throwing or
 * returning quietly otherwise. It then updates fields and marks the record for saving when
 * something changed. Loading resets all fields, checks the schema and reads only the tags the
 * stored state calls for; any inconsistency quarantines the record through disable instead of
 * starting a fresh cycle. Saving writes the same staged layout back at the current schema, and get
 * keeps the single instance in the Overworld's data storage.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

public final class HourlySageBossSavedData extends WorldSavedData {
	/**
	 * Lifecycle stages. The id strings are what the save stores under "State", so changing an id
	 * stops existing saves from loading.
	 */
	public enum EncounterState {
		IDLE("idle"), PENDING("pending"), ACTIVE("active"), SETTLING("settling");
		private final String id;
		EncounterState(String id) { this.id = id; }
		public String getId() { return id; }
		/**
		 * Linear scan that returns null for an unknown or empty id; readValidated turns that null
		 * into a load failure.
		 */
		@Nullable static EncounterState fromId(String id) {
			for (EncounterState value : values()) if (value.id.equals(id)) return value;
			return null;
		}
	}

	/**
	 * NEAR_PLAYER lets activate move the anchor to where the actor actually appeared, while
	 * FIXED_ANCHOR keeps the planned anchor.
	 */
	public enum LocationMode {
		NEAR_PLAYER("near_player"), FIXED_ANCHOR("fixed_anchor");
		private final String id;
		LocationMode(String id) { this.id = id; }
		public String getId() { return id; }
		@Nullable static LocationMode fromId(String id) {
			for (LocationMode value : values()) if (value.id.equals(id)) return value;
			return null;
		}
	}

	/**
	 * readValidated pairs these with encounter states: NONE or COMPLETE while IDLE, NONE while
	 * PENDING, LIVE while ACTIVE and PENDING while SETTLING.
	 */
	public enum RewardState {
		NONE("none"), LIVE("live"), PENDING("pending"), COMPLETE("complete");
		private final String id;
		RewardState(String id) { this.id = id; }
		public String getId() { return id; }
		@Nullable static RewardState fromId(String id) {
			for (RewardState value : values()) if (value.id.equals(id)) return value;
			return null;
		}
	}

	public static final String DATA_NAME = "iceeramen_hourly_sage_boss";
	/**
	 * SCHEMA_VERSION is what every save writes. MAX_CONTRIBUTORS caps the damage map and each UUID
	 * roster, both when recording and when loading.
	 */
	public static final int SCHEMA_VERSION = 4, MAX_CONTRIBUTORS = 256;
	private static final int LEGACY_SCHEMA_VERSION = 1;
	/**
	 * Type ids for the typed contains check; 99 is the game's wildcard for any numeric tag, so int
	 * and long values both pass.
	 */
	private static final int TAG_BYTE = 1, TAG_NUMBER = 99;
	private static final int TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;
	/**
	 * disable cuts longer reasons to this many characters.
	 */
	private static final int MAX_DISABLED_REASON_LENGTH = 256;

	private boolean initialized;
	private boolean disabled;
	private String disabledReason = "";
	/**
	 * readValidated requires a non-negative window id and start, an end after the start, and
	 * nextSelectionTick equal to the end.
	 */
	private long currentWindowId, windowStartTick, windowEndTick, nextSelectionTick;
	private EncounterState encounterState = EncounterState.IDLE;
	private RewardState rewardState = RewardState.NONE;
	@Nullable private String selectedTemplateId;
	@Nullable private LocationMode locationMode;
	private BlockPos encounterAnchor = BlockPos.field_177992_a, actorPosition = BlockPos.field_177992_a;
	/**
	 * missingSinceTick is -1 while the actor is not known to be missing. totalDamageUnits also
	 * includes damage that no listed player received credit for.
	 */
	private long selectionSeed, nextMaterializationAttemptTick, missingSinceTick = -1L, totalDamageUnits;
	private double activeHealthFraction = 1.0;
	/**
	 * lastSettledEncounterId is left alone by clearSelection, so it outlives the encounter it
	 * names until resetFields runs.
	 */
	@Nullable private UUID encounterId, entityId, lastSettledEncounterId;
	/**
	 * Combat checkpoint held as a copy; it is reset to empty whenever encounter runtime data is
	 * cleared.
	 */
	private CompoundNBT combatSnapshot = new CompoundNBT();
	/**
	 * Insertion order is kept so saved rows follow the order in which players first dealt damage.
	 */
	private final Map<UUID, Long> contributionDamage = new LinkedHashMap<>();
	/**
	 * Written only while SETTLING and read only from schema 4 saves.
	 */
	private final Set<UUID> contractRecipients = new LinkedHashSet<>();
	/**
	 * rewardRecipients is the frozen roster; rewardedRecipients holds acknowledged players and
	 * must stay a subset of it.
	 */
	private final Set<UUID> rewardRecipients = new LinkedHashSet<>(), rewardedRecipients = new LinkedHashSet<>();

	public HourlySageBossSavedData() { super(DATA_NAME); }
	/**
	 * The name argument is discarded; the key is always DATA_NAME.
	 */
	public HourlySageBossSavedData(String ignoredName) { this(); }

	/**
	 * Returns a copy, so callers can change the stored checkpoint only through checkpointCombat.
	 */
	public CompoundNBT getCombatSnapshot() { return combatSnapshot.func_74737_b(); }
	/**
	 * Validation runs before the assignment, so a rejected snapshot leaves the previous checkpoint
	 * in place.
	 */
	public void checkpointCombat(CompoundNBT snapshot) { requireEnabled(); validateCombatSnapshot(snapshot); combatSnapshot = snapshot.func_74737_b(); func_76185_a(); }
	/**
	 * Absent keys pass because numeric reads of a missing key give 0, so an empty snapshot is
	 * valid.
	 */
	private static void validateCombatSnapshot(CompoundNBT snapshot) {
		if (snapshot == null) throw new IllegalArgumentException("Missing Sage combat snapshot");
		// Each listed key, when present, must be a numeric tag with a finite value of zero or
		// more.
		for (String key : new String[] {"Health", "Chakra", "SummonHealth", "SummonMaximum"})
			if (snapshot.func_74764_b(key) && (!snapshot.func_150297_b(key, TAG_NUMBER) || !Double.isFinite(snapshot.func_74769_h(key)) || snapshot.func_74769_h(key) < 0D))
				throw new IllegalArgumentException("Invalid Sage combat " + key);
		// Health is stricter: if present it must be above zero, so Health 0 clears the loop above
		// but fails here. Phase must be 0 to 3.
		if (snapshot.func_74764_b("Health") && snapshot.func_74769_h("Health") <= 0D || snapshot.func_74762_e("Phase") < 0 || snapshot.func_74762_e("Phase") > 3
				|| snapshot.func_74762_e("SummonEntrance") < 0 || snapshot.func_74763_f("BossCredit") < 0L || snapshot.func_74763_f("SummonCredit") < 0L)
			throw new IllegalArgumentException("Invalid Sage combat state");
	}

	@Override public void func_76184_a(CompoundNBT nbt) {
		// Starting from reset fields keeps nothing from an earlier load.
		resetFields();
		// Every validation failure is a RuntimeException, including ArithmeticException from an
		// overflowing damage sum, so it lands in disable and quarantines the record instead of
		// failing the load.
		try {
			// The snapshot is read before the schema check; if a later step fails, disable resets
			// it again.
			if (nbt != null) combatSnapshot = nbt.func_74775_l("CombatSnapshot").func_74737_b();
			validateCombatSnapshot(combatSnapshot);
			if (nbt == null || !nbt.func_150297_b("SchemaVersion", TAG_NUMBER))
				throw new IllegalArgumentException("Hourly Sage boss save has no schema.");
			int schema = nbt.func_74762_e("SchemaVersion");
			// Schemas 1 to 4 are accepted; any other version quarantines.
			if (schema != LEGACY_SCHEMA_VERSION && schema != 2 && schema != 3 && schema != SCHEMA_VERSION)
				throw new IllegalArgumentException("Hourly Sage boss save has an unsupported schema.");
			readValidated(nbt, schema);
			// A legacy save is marked dirty so the next save rewrites it in the current layout
			// with Anchor keys.
			if (schema == LEGACY_SCHEMA_VERSION && !disabled) func_76185_a();
		} catch (RuntimeException invalid) {
			disable(invalid.getMessage());
		}
	}

	/**
	 * Reads in stages that mirror the save layout: flags and states, then window timing, then
	 * selection, then actor and contributions, then settlement rosters. Each stage returns early
	 * for the states that end there.
	 */
	private void readValidated(CompoundNBT nbt, int schema) {
		requireTag(nbt, "Initialized", TAG_BYTE); requireTag(nbt, "Disabled", TAG_BYTE);
		requireTag(nbt, "State", TAG_STRING); requireTag(nbt, "RewardState", TAG_STRING);
		initialized = nbt.func_74767_n("Initialized");
		// A stored Disabled flag re-quarantines with the stored reason, and no other fields are
		// read.
		if (nbt.func_74767_n("Disabled")) { disable(nbt.func_74779_i("DisabledReason")); return; }
		EncounterState parsedState = EncounterState.fromId(nbt.func_74779_i("State"));
		RewardState parsedReward = RewardState.fromId(nbt.func_74779_i("RewardState"));
		if (parsedState == null || parsedReward == null) throw new IllegalArgumentException("Hourly Sage boss save has an unknown lifecycle state.");
		encounterState = parsedState; rewardState = parsedReward;
		// An uninitialized record may only be IDLE with reward NONE.
		if (!initialized) {
			if (parsedState != EncounterState.IDLE || parsedReward != RewardState.NONE)
				throw new IllegalArgumentException("Uninitialized hourly Sage data contains encounter state.");
			return;
		}
		requireTag(nbt, "CurrentWindowId", TAG_NUMBER);
		requireTag(nbt, "WindowStartTick", TAG_NUMBER);
		requireTag(nbt, "WindowEndTick", TAG_NUMBER);
		requireTag(nbt, "NextSelectionTick", TAG_NUMBER);
		currentWindowId = nbt.func_74763_f("CurrentWindowId"); windowStartTick = nbt.func_74763_f("WindowStartTick");
		windowEndTick = nbt.func_74763_f("WindowEndTick"); nextSelectionTick = nbt.func_74763_f("NextSelectionTick");
		// Example that passes: window 3, start 72000, end 144000, next selection 144000. A
		// next-selection value other than the end fails.
		if (currentWindowId < 0L || windowStartTick < 0L || windowEndTick <= windowStartTick || nextSelectionTick != windowEndTick)
			throw new IllegalArgumentException("Hourly Sage boss window timing is invalid.");
		// The settled id is optional, but a tag under that key that is not a UUID fails.
		if (nbt.func_186855_b("LastSettledEncounter")) lastSettledEncounterId = nbt.func_186857_a("LastSettledEncounter");
		else if (nbt.func_74764_b("LastSettledEncounter")) throw new IllegalArgumentException("Hourly Sage boss settled encounter identity is malformed.");
		if (parsedState == EncounterState.IDLE) { validateIdleState(nbt); return; }
		requireTag(nbt, "SelectedTemplate", TAG_STRING); requireTag(nbt, "LocationMode", TAG_STRING);
		// Schema 1 stored the anchor as PlannedX/Y/Z. Later schemas use AnchorX/Y/Z, which is the
		// only form the writer produces.
		String anchorPrefix = schema == LEGACY_SCHEMA_VERSION ? "Planned" : "Anchor";
		requireTag(nbt, anchorPrefix + "X", TAG_NUMBER); requireTag(nbt, anchorPrefix + "Y", TAG_NUMBER); requireTag(nbt, anchorPrefix + "Z", TAG_NUMBER);
		requireTag(nbt, "SelectionSeed", TAG_NUMBER);
		if (!nbt.func_186855_b("Encounter")) throw new IllegalArgumentException("Hourly Sage boss encounter identity is missing.");
		selectedTemplateId = nbt.func_74779_i("SelectedTemplate");
		// The template must be one the definition registry recognises.
		if (!HourlySageBossDefinitionRegistry.ownsTemplate(selectedTemplateId)) throw new IllegalArgumentException("Hourly Sage boss save references an unknown template.");
		locationMode = LocationMode.fromId(nbt.func_74779_i("LocationMode")); if (locationMode == null) throw new IllegalArgumentException("Hourly Sage boss save has an unknown location mode.");
		encounterAnchor = new BlockPos(nbt.func_74762_e(anchorPrefix + "X"), nbt.func_74762_e(anchorPrefix + "Y"), nbt.func_74762_e(anchorPrefix + "Z"));
		// Actor position starts at the anchor and stays there for PENDING encounters and for
		// schema 1 saves.
		actorPosition = encounterAnchor; selectionSeed = nbt.func_74763_f("SelectionSeed"); encounterId = nbt.func_186857_a("Encounter");
		nextMaterializationAttemptTick = readNonnegativeLong(nbt, "NextMaterializationAttemptTick");
		if (parsedState == EncounterState.PENDING) {
			// A PENDING encounter has no spawned entity and cannot carry rewards yet.
			if (parsedReward != RewardState.NONE || nbt.func_74764_b("ActiveEntity")) throw new IllegalArgumentException("Pending hourly Sage encounter has active/reward authority.");
			return;
		}
		// Schema 1 has no actor coordinates, so the actor position stays at the anchor.
		if (schema >= 2) {
			requireTag(nbt, "ActorX", TAG_NUMBER); requireTag(nbt, "ActorY", TAG_NUMBER); requireTag(nbt, "ActorZ", TAG_NUMBER);
			actorPosition = new BlockPos(nbt.func_74762_e("ActorX"), nbt.func_74762_e("ActorY"), nbt.func_74762_e("ActorZ"));
		}
		if (!nbt.func_186855_b("ActiveEntity")) throw new IllegalArgumentException("Active hourly Sage encounter has no entity identity.");
		entityId = nbt.func_186857_a("ActiveEntity"); requireTag(nbt, "ActiveHealthFraction", TAG_NUMBER);
		activeHealthFraction = nbt.func_74769_h("ActiveHealthFraction");
		// The fraction must lie in (0, 1]; a dead or overfull actor is rejected.
		if (!Double.isFinite(activeHealthFraction) || activeHealthFraction <= 0D || activeHealthFraction > 1D)
			throw new IllegalArgumentException("Hourly Sage boss health checkpoint is invalid.");
		// Optional; when absent, missingSinceTick stays -1.
		if (nbt.func_150297_b("MissingSinceTick", TAG_NUMBER)) {
			missingSinceTick = nbt.func_74763_f("MissingSinceTick"); if (missingSinceTick < 0L) throw new IllegalArgumentException("Hourly Sage boss missing-actor tick is invalid.");
		}
		readContributions(nbt);
		// An ACTIVE encounter must be LIVE, and its settlement rosters are not read.
		if (parsedState == EncounterState.ACTIVE) {
			if (parsedReward != RewardState.LIVE) throw new IllegalArgumentException("Active hourly Sage encounter has invalid reward state.");
			return;
		}
		// A SETTLING encounter must have reward PENDING.
		if (parsedReward != RewardState.PENDING) throw new IllegalArgumentException("Settling hourly Sage encounter has invalid reward state.");
		readRewardRecipients(nbt);
		// Older saves leave the contract roster empty.
		if (schema >= 4) readUuidList(nbt, "ContractRecipients", contractRecipients);
	}

	/**
	 * COMPLETE is allowed because finishSettlement leaves that value after returning to IDLE. Any
	 * encounter key, including the legacy PlannedX, makes the save inconsistent.
	 */
	private void validateIdleState(CompoundNBT nbt) {
		if (rewardState != RewardState.NONE && rewardState != RewardState.COMPLETE) throw new IllegalArgumentException("Idle hourly Sage data has live reward authority.");
		if (nbt.func_74764_b("SelectedTemplate") || nbt.func_74764_b("Encounter") || nbt.func_74764_b("ActiveEntity")
				|| nbt.func_74764_b("Contributions") || nbt.func_74764_b("RewardRecipients") || nbt.func_74764_b("ContractRecipients") || nbt.func_74764_b("AnchorX") || nbt.func_74764_b("ActorX") || nbt.func_74764_b("PlannedX"))
			throw new IllegalArgumentException("Idle hourly Sage data contains encounter payload.");
	}

	/**
	 * Per-player sums may not exceed the total, because damage from unlisted or over-cap players
	 * is counted only in the total. Example: total 500 with rows 200 and 250 passes, but rows 200
	 * and 350 sum to 550 and fail.
	 */
	private void readContributions(CompoundNBT nbt) {
		totalDamageUnits = readNonnegativeLong(nbt, "TotalDamageUnits");
		requireTag(nbt, "Contributions", TAG_LIST); ListNBT rows = nbt.func_150295_c("Contributions", TAG_COMPOUND);
		if (rows.size() > MAX_CONTRIBUTORS) throw new IllegalArgumentException("Hourly Sage contribution roster is too large.");
		long tracked = 0L;
		for (int index = 0; index < rows.size(); index++) {
			CompoundNBT row = rows.func_150305_b(index); if (!row.func_186855_b("Player") || !row.func_150297_b("DamageUnits", TAG_NUMBER))
				throw new IllegalArgumentException("Hourly Sage contribution row is malformed.");
			UUID player = row.func_186857_a("Player"); long damage = row.func_74763_f("DamageUnits");
			// Rows with zero or negative damage fail, and put returning an earlier value exposes a
			// duplicate player.
			if (damage <= 0L || contributionDamage.put(player, damage) != null) throw new IllegalArgumentException("Hourly Sage contribution row is invalid or duplicated.");
			// addExact throws on overflow, and the load handler turns that into a quarantine.
			tracked = Math.addExact(tracked, damage);
		}
		if (tracked > totalDamageUnits) throw new IllegalArgumentException("Hourly Sage tracked damage exceeds total damage.");
	}

	/**
	 * Both rosters are loaded before the subset check.
	 */
	private void readRewardRecipients(CompoundNBT nbt) {
		readUuidList(nbt, "RewardRecipients", rewardRecipients); readUuidList(nbt, "RewardedRecipients", rewardedRecipients);
		if (!rewardRecipients.containsAll(rewardedRecipients)) throw new IllegalArgumentException("Hourly Sage rewarded roster is not a recipient subset.");
	}

	/**
	 * Each row is a compound holding a Player UUID. A row without one, or a duplicate rejected by
	 * add, fails the same way. The destination is not cleared here; callers pass sets that
	 * resetFields has already emptied.
	 */
	private static void readUuidList(CompoundNBT root, String key, Set<UUID> destination) {
		requireTag(root, key, TAG_LIST); ListNBT rows = root.func_150295_c(key, TAG_COMPOUND);
		if (rows.size() > MAX_CONTRIBUTORS) throw new IllegalArgumentException("Hourly Sage UUID roster is too large.");
		for (int index = 0; index < rows.size(); index++) {
			CompoundNBT row = rows.func_150305_b(index);
			if (!row.func_186855_b("Player") || !destination.add(row.func_186857_a("Player"))) throw new IllegalArgumentException("Hourly Sage UUID roster contains a malformed duplicate.");
		}
	}

	/**
	 * Writes the staged layout readValidated expects, always at the current schema. It stops at
	 * the same points: disabled, uninitialized, IDLE and PENDING. The combat snapshot is written
	 * in every case.
	 */
	@Override public CompoundNBT func_189551_b(CompoundNBT nbt) {
		nbt.func_218657_a("CombatSnapshot", combatSnapshot.func_74737_b()); nbt.func_74768_a("SchemaVersion", SCHEMA_VERSION);
		nbt.func_74757_a("Initialized", initialized); nbt.func_74757_a("Disabled", disabled);
		nbt.func_74778_a("State", encounterState.getId()); nbt.func_74778_a("RewardState", rewardState.getId());
		// A disabled record keeps only its flags, states and reason, so reloading it
		// re-quarantines it.
		if (disabled) { nbt.func_74778_a("DisabledReason", disabledReason); return nbt; }
		if (!initialized) return nbt;
		nbt.func_74772_a("CurrentWindowId", currentWindowId); nbt.func_74772_a("WindowStartTick", windowStartTick);
		nbt.func_74772_a("WindowEndTick", windowEndTick); nbt.func_74772_a("NextSelectionTick", nextSelectionTick);
		if (lastSettledEncounterId != null) nbt.func_186854_a("LastSettledEncounter", lastSettledEncounterId);
		if (encounterState == EncounterState.IDLE) return nbt;
		// Non-idle states always have a template, mode, anchor and encounter id, because
		// beginSelectionWindow and readValidated require them and only clearSelection nulls them
		// while returning to IDLE.
		nbt.func_74778_a("SelectedTemplate", selectedTemplateId); nbt.func_74778_a("LocationMode", locationMode.getId());
		nbt.func_74768_a("AnchorX", encounterAnchor.func_177958_n()); nbt.func_74768_a("AnchorY", encounterAnchor.func_177956_o()); nbt.func_74768_a("AnchorZ", encounterAnchor.func_177952_p());
		nbt.func_74772_a("SelectionSeed", selectionSeed); nbt.func_186854_a("Encounter", encounterId);
		nbt.func_74772_a("NextMaterializationAttemptTick", nextMaterializationAttemptTick);
		if (encounterState == EncounterState.PENDING) return nbt;
		nbt.func_74768_a("ActorX", actorPosition.func_177958_n()); nbt.func_74768_a("ActorY", actorPosition.func_177956_o()); nbt.func_74768_a("ActorZ", actorPosition.func_177952_p());
		nbt.func_186854_a("ActiveEntity", entityId); nbt.func_74780_a("ActiveHealthFraction", activeHealthFraction);
		if (missingSinceTick >= 0L) nbt.func_74772_a("MissingSinceTick", missingSinceTick);
		// Contributions are saved for both ACTIVE and SETTLING.
		nbt.func_74772_a("TotalDamageUnits", totalDamageUnits); nbt.func_218657_a("Contributions", writeDamageRows(contributionDamage));
		if (encounterState == EncounterState.SETTLING) {
			nbt.func_218657_a("ContractRecipients", writeUuidRows(contractRecipients));
			nbt.func_218657_a("RewardRecipients", writeUuidRows(rewardRecipients)); nbt.func_218657_a("RewardedRecipients", writeUuidRows(rewardedRecipients));
		}
		return nbt;
	}

	/**
	 * Does nothing once initialized. The first window is numbered 0; for example, now -5 with
	 * 72000 window ticks gives start 0 and end 72000.
	 */
	public void initialize(long now, long windowTicks) {
		requireEnabled(); if (initialized) return;
		long start = Math.max(0L, now); initialized = true; currentWindowId = 0L; windowStartTick = start;
		windowEndTick = safeAdd(start, positive(windowTicks)); nextSelectionTick = windowEndTick;
		encounterState = EncounterState.IDLE; rewardState = RewardState.NONE; func_76185_a();
	}

	/**
	 * Only ever shortens the current window: with start 1000, stored end 73000 and 36000 window
	 * ticks, the end and next selection move to 37000, while a longer window leaves the end alone.
	 * A PENDING encounter is repinned to the given anchor for both anchor and actor. ACTIVE or
	 * SETTLING encounters keep their positions. Before initialize this does nothing.
	 */
	public void applyFixedSpawnSchedule(long windowTicks, BlockPos anchor) {
		requireEnabled(); if (!initialized) return;
		long end = safeAdd(windowStartTick, positive(windowTicks)); boolean changed = false;
		if (windowEndTick > end) { windowEndTick = end; nextSelectionTick = end; changed = true; }
		if (encounterState == EncounterState.PENDING
				&& (locationMode != LocationMode.FIXED_ANCHOR || !anchor.equals(encounterAnchor))) {
			locationMode = LocationMode.FIXED_ANCHOR; encounterAnchor = anchor.func_185334_h();
			actorPosition = anchor.func_185334_h(); changed = true;
		}
		if (changed) func_76185_a();
	}

	/**
	 * Requires IDLE after initialize. It opens the next numbered window at now, records the plan
	 * and makes the first materialization attempt due immediately. Runtime data from any earlier
	 * encounter, including the combat snapshot, is cleared.
	 */
	public void beginSelectionWindow(long now, long windowTicks, String templateId, LocationMode mode, BlockPos planned, long seed, UUID encounter) {
		requireEnabled();
		if (!initialized || encounterState != EncounterState.IDLE || !HourlySageBossDefinitionRegistry.ownsTemplate(templateId)
				|| mode == null || planned == null || encounter == null) throw new IllegalStateException("Hourly Sage selection cannot begin from the current state.");
		advanceWindowClock(now, windowTicks); selectedTemplateId = templateId; locationMode = mode;
		encounterAnchor = planned.func_185334_h(); actorPosition = planned.func_185334_h();
		selectionSeed = seed; encounterId = encounter; entityId = null; encounterState = EncounterState.PENDING; rewardState = RewardState.NONE;
		nextMaterializationAttemptTick = Math.max(0L, now); clearEncounterRuntime(); func_76185_a();
	}

	/**
	 * Lets an ACTIVE or SETTLING encounter carry over: the window number and timing move on while
	 * encounter fields and rosters stay untouched.
	 */
	public void advanceBlockedWindow(long now, long windowTicks) {
		requireEnabled();
		if (!initialized || encounterState == EncounterState.IDLE || encounterState == EncounterState.PENDING) throw new IllegalStateException("Only an active/settling encounter may block a Sage window.");
		advanceWindowClock(now, windowTicks); func_76185_a();
	}

	/**
	 * Does nothing outside PENDING. Otherwise it returns to IDLE with reward NONE and leaves
	 * lastSettledEncounterId as it was.
	 */
	public void expirePendingSelection() {
		requireEnabled(); if (encounterState != EncounterState.PENDING) return;
		clearSelection(RewardState.NONE); func_76185_a();
	}

	/**
	 * Negative ticks clamp to 0, and an unchanged value skips marking the record dirty.
	 */
	public void delayMaterialization(long nextAttemptTick) {
		requireEnabled(); if (encounterState != EncounterState.PENDING) return;
		long resolved = Math.max(0L, nextAttemptTick); if (resolved == nextMaterializationAttemptTick) return;
		nextMaterializationAttemptTick = resolved; func_76185_a();
	}

	/**
	 * Only NEAR_PLAYER moves the anchor to the spawn point. Health resets to full, the missing
	 * timer clears, and reward becomes LIVE so recordContribution starts accepting damage.
	 */
	public void activate(UUID activeEntity, BlockPos actualPosition) {
		requireEnabled(); if (encounterState != EncounterState.PENDING || activeEntity == null || actualPosition == null)
			throw new IllegalStateException("Hourly Sage actor cannot activate from the current state.");
		entityId = activeEntity;
		if (locationMode == LocationMode.NEAR_PLAYER) encounterAnchor = actualPosition.func_185334_h();
		actorPosition = actualPosition.func_185334_h();
		encounterState = EncounterState.ACTIVE; rewardState = RewardState.LIVE; activeHealthFraction = 1D; missingSinceTick = -1L; func_76185_a();
	}

	/**
	 * Swaps in a replacement entity id for the same encounter. The health fraction and
	 * contributions are kept, and the missing timer is cleared.
	 */
	public void bindRecoveredEntity(UUID recoveredEntity, BlockPos position) {
		requireEnabled();
		if (encounterState != EncounterState.ACTIVE || recoveredEntity == null || position == null)
			throw new IllegalStateException("Hourly Sage replacement cannot bind to the current state.");
		entityId = recoveredEntity; actorPosition = position.func_185334_h(); missingSinceTick = -1L; func_76185_a();
	}

	/**
	 * Invalid input and non-ACTIVE states are ignored, not thrown. Small health drift is not
	 * stored: from 0.5, a report of 0.5005 at the same position with no missing timer writes
	 * nothing, while 0.502 is stored. A valid checkpoint also clears any missing state.
	 */
	public void checkpointActive(double healthFraction, BlockPos position) {
		requireEnabled();
		if (encounterState != EncounterState.ACTIVE || !Double.isFinite(healthFraction) || healthFraction <= 0D
				|| healthFraction > 1D || position == null) return;
		boolean changed = Math.abs(activeHealthFraction - healthFraction) >= 0.001D || !position.equals(actorPosition) || missingSinceTick >= 0L;
		if (changed) { activeHealthFraction = healthFraction; actorPosition = position.func_185334_h(); missingSinceTick = -1L; func_76185_a(); }
	}

	/**
	 * Records only the first tick of an absence; later calls keep it, so isMissingFor measures
	 * from the start of the absence.
	 */
	public void markMissing(long now) {
		requireEnabled(); if (encounterState != EncounterState.ACTIVE || missingSinceTick >= 0L) return;
		missingSinceTick = Math.max(0L, now); func_76185_a();
	}

	/**
	 * Example: missing since 100, now 160 and duration 60 gives 60 >= 60, so true. With no missing
	 * tick the result is false for any duration.
	 */
	public boolean isMissingFor(long now, long duration) {
		return missingSinceTick >= 0L && Math.max(0L, now) - missingSinceTick >= Math.max(0L, duration);
	}

	/**
	 * The total always grows by the damage. A player gets credit only if already listed or while
	 * fewer than MAX_CONTRIBUTORS are listed, and a null player counts only toward the total.
	 * Overflow in either sum throws ArithmeticException.
	 */
	public void recordContribution(@Nullable UUID playerId, long damageUnits) {
		requireEnabled(); if (encounterState != EncounterState.ACTIVE || damageUnits <= 0L) return;
		totalDamageUnits = Math.addExact(totalDamageUnits, damageUnits);
		if (playerId != null && (contributionDamage.containsKey(playerId) || contributionDamage.size() < MAX_CONTRIBUTORS)) {
			long prior = contributionDamage.containsKey(playerId) ? contributionDamage.get(playerId) : 0L;
			contributionDamage.put(playerId, Math.addExact(prior, damageUnits));
		}
		func_76185_a();
	}

	public List<UUID> getContractRecipients() { return Collections.unmodifiableList(new ArrayList<>(contractRecipients)); }

	/**
	 * Settles with an empty contract roster.
	 */
	public void beginSettlement(List<UUID> recipients) { beginSettlement(recipients, Collections.emptyList()); }

	/**
	 * Freezes rosters from the arguments: null entries are skipped, duplicates collapse and each
	 * roster keeps at most MAX_CONTRIBUTORS entries, dropping later ones. Contributions and the
	 * health checkpoint stay and are saved with the SETTLING state.
	 */
	public void beginSettlement(List<UUID> recipients, List<UUID> contracts) {
		requireEnabled(); if (encounterState != EncounterState.ACTIVE)
			throw new IllegalStateException("Hourly Sage rewards cannot freeze outside an active encounter.");
		contractRecipients.clear(); rewardRecipients.clear(); rewardedRecipients.clear();
		if (recipients != null) for (UUID recipient : recipients) if (recipient != null && rewardRecipients.size() < MAX_CONTRIBUTORS)
			rewardRecipients.add(recipient);
		if (contracts != null) for (UUID recipient : contracts) if (recipient != null && contractRecipients.size() < MAX_CONTRIBUTORS)
			contractRecipients.add(recipient);
		encounterState = EncounterState.SETTLING; rewardState = RewardState.PENDING; missingSinceTick = -1L; func_76185_a();
	}

	/**
	 * Acknowledging the same player twice changes nothing and does not mark the record dirty.
	 */
	public void markRewarded(UUID playerId) {
		requireEnabled(); if (encounterState != EncounterState.SETTLING || playerId == null || !rewardRecipients.contains(playerId))
			throw new IllegalArgumentException("Hourly Sage reward acknowledgement is not in the frozen roster.");
		if (rewardedRecipients.add(playerId)) func_76185_a();
	}

	/**
	 * False outside SETTLING. Inside it, an empty reward roster counts as settled when no contract
	 * recipients remain.
	 */
	public boolean allRewardsSettled() {
		return encounterState == EncounterState.SETTLING && contractRecipients.isEmpty()
				&& rewardedRecipients.containsAll(rewardRecipients);
	}

	/**
	 * Remembers the encounter as last settled and returns to IDLE with reward COMPLETE, clearing
	 * selection and runtime data; window timing is left as it is.
	 */
	public void finishSettlement() {
		requireEnabled(); if (!allRewardsSettled() || encounterId == null)
			throw new IllegalStateException("Hourly Sage rewards are not fully settled.");
		lastSettledEncounterId = encounterId; clearSelection(RewardState.COMPLETE); func_76185_a();
	}

	/**
	 * {@link #finishSettlement()} remains the stricter all-recipient checkpoint; this terminal transition may clear the lifecycle
	 * from an active or settling encounter before every recipient has been marked rewarded.
	 */
	public void finishSettlementAfterDurableOutbox() {
		// Clears state the same way as finishSettlement, but the only requirements are an ACTIVE
		// or SETTLING state and a set encounter id.
		requireEnabled(); if ((encounterState != EncounterState.ACTIVE && encounterState != EncounterState.SETTLING) || encounterId == null)
			throw new IllegalStateException("Hourly Sage encounter has no durable settlement to finish.");
		lastSettledEncounterId = encounterId; clearSelection(RewardState.COMPLETE); func_76185_a();
	}

	public boolean isInitialized() { return initialized; }
	public boolean isDisabled() { return disabled; }
	public String getDisabledReason() { return disabledReason; }
	public long getCurrentWindowId() { return currentWindowId; }
	public long getWindowStartTick() { return windowStartTick; }
	public long getWindowEndTick() { return windowEndTick; }
	public long getNextSelectionTick() { return nextSelectionTick; }
	public EncounterState getEncounterState() { return encounterState; }
	public RewardState getRewardState() { return rewardState; }
	@Nullable public String getSelectedTemplateId() { return selectedTemplateId; }
	@Nullable public LocationMode getLocationMode() { return locationMode; }
	/**
	 * Position getters return immutable copies.
	 */
	public BlockPos getEncounterAnchor() { return encounterAnchor.func_185334_h(); }
	public BlockPos getActorPosition() { return actorPosition.func_185334_h(); }
	/**
	 * Same value as the anchor, so after a NEAR_PLAYER activation it gives the spawn point, not
	 * the original plan.
	 */
	public BlockPos getPlannedPosition() { return getEncounterAnchor(); }
	public long getSelectionSeed() { return selectionSeed; }
	@Nullable public UUID getEncounterId() { return encounterId; }
	@Nullable public UUID getEntityId() { return entityId; }
	@Nullable public UUID getLastSettledEncounterId() { return lastSettledEncounterId; }
	public long getNextMaterializationAttemptTick() { return nextMaterializationAttemptTick; }
	public long getMissingSinceTick() { return missingSinceTick; }
	public double getActiveHealthFraction() { return activeHealthFraction; }
	public long getTotalDamageUnits() { return totalDamageUnits; }
	/**
	 * Roster and damage getters return unmodifiable snapshots, so later changes to this record do
	 * not show through them.
	 */
	public Map<UUID, Long> getContributionDamage() { return Collections.unmodifiableMap(new LinkedHashMap<>(contributionDamage)); }
	public List<UUID> getRewardRecipients() { return Collections.unmodifiableList(new ArrayList<>(rewardRecipients)); }
	public boolean hasRewarded(UUID playerId) { return playerId != null && rewardedRecipients.contains(playerId); }

	/**
	 * True only while ACTIVE and when both ids match, so an entity from a replaced or earlier
	 * encounter fails.
	 */
	public boolean matchesActive(UUID encounter, UUID entity) {
		return encounterState == EncounterState.ACTIVE && encounter != null && encounter.equals(encounterId)
				&& entity != null && entity.equals(entityId);
	}

	/**
	 * True for PENDING, ACTIVE and SETTLING.
	 */
	public boolean hasCurrentEncounter() { return encounterState != EncounterState.IDLE; }

	/**
	 * The record always lives in the Overworld's storage, whatever world is passed, so every
	 * dimension shares one instance.
	 */
	public static HourlySageBossSavedData get(ServerWorld world) {
		if (world == null || world.func_73046_m() == null) throw new IllegalArgumentException("Hourly Sage boss data requires a server world.");
		MinecraftServer server = world.func_73046_m(); ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null) throw new IllegalStateException("Hourly Sage boss data requires the Overworld.");
		// Counts supplier calls. More than one call means the first instance did not come back
		// from the load attempt, so the fresh empty one is quarantined instead of starting a new
		// cycle.
		int[] constructions = {0};
		HourlySageBossSavedData data = overworld.func_217481_x().func_215752_a(() -> { constructions[0]++; return new HourlySageBossSavedData(); }, DATA_NAME);
		if (constructions[0] > 1 && !data.isDisabled()) data.disable("Hourly Sage boss save could not be read; lifecycle remains quarantined.");
		return data;
	}

	/**
	 * The window number rises by one and saturates at Long.MAX_VALUE; for example, window 4 at now
	 * 144000 with 72000 ticks becomes window 5 ending at 216000.
	 */
	private void advanceWindowClock(long now, long windowTicks) {
		long start = Math.max(0L, now); currentWindowId = safeAdd(currentWindowId, 1L); windowStartTick = start;
		windowEndTick = safeAdd(start, positive(windowTicks)); nextSelectionTick = windowEndTick;
	}

	/**
	 * Returns to IDLE with the given reward state and drops every per-encounter field; window
	 * timing and lastSettledEncounterId are kept.
	 */
	private void clearSelection(RewardState terminalRewardState) {
		encounterState = EncounterState.IDLE; rewardState = terminalRewardState; selectedTemplateId = null; locationMode = null;
		encounterAnchor = BlockPos.field_177992_a; actorPosition = BlockPos.field_177992_a; selectionSeed = 0L; encounterId = null; entityId = null;
		nextMaterializationAttemptTick = 0L; clearEncounterRuntime();
	}

	/**
	 * Also clears the contract roster and both reward rosters, so nothing carries into the next
	 * encounter.
	 */
	private void clearEncounterRuntime() {
		combatSnapshot = new CompoundNBT();
		missingSinceTick = -1L; activeHealthFraction = 1D; totalDamageUnits = 0L; contributionDamage.clear();
		contractRecipients.clear();
		rewardRecipients.clear(); rewardedRecipients.clear();
	}

	/**
	 * Next selection and window end go to Long.MAX_VALUE so no scheduled time comes due. A null or
	 * blank reason becomes the default text, and long reasons are trimmed to 256 characters.
	 * Marking dirty saves the Disabled flag, so the quarantine survives a reload.
	 */
	private void disable(String reason) {
		resetFields(); initialized = true; disabled = true; nextSelectionTick = Long.MAX_VALUE; windowEndTick = Long.MAX_VALUE;
		String resolved = reason == null || reason.trim().isEmpty() ? "Hourly Sage boss lifecycle was disabled by invalid saved state." : reason.trim();
		disabledReason = resolved.length() > MAX_DISABLED_REASON_LENGTH ? resolved.substring(0, MAX_DISABLED_REASON_LENGTH) : resolved;
		func_76185_a();
	}

	/**
	 * Only mutators call this; getters and queries still work on a quarantined record.
	 */
	private void requireEnabled() { if (disabled) throw new IllegalStateException("Hourly Sage boss lifecycle is disabled: " + disabledReason); }

	/**
	 * Unlike clearSelection, this also forgets initialization, the disabled state and
	 * lastSettledEncounterId.
	 */
	private void resetFields() {
		initialized = false; disabled = false; disabledReason = ""; currentWindowId = 0L; windowStartTick = 0L;
		windowEndTick = 0L; nextSelectionTick = 0L; encounterState = EncounterState.IDLE; rewardState = RewardState.NONE;
		lastSettledEncounterId = null; clearSelection(RewardState.NONE);
	}

	/**
	 * Row layout matches what readContributions expects: a Player UUID and a DamageUnits long.
	 */
	private static ListNBT writeDamageRows(Map<UUID, Long> source) {
		ListNBT rows = new ListNBT();
		for (Map.Entry<UUID, Long> entry : source.entrySet()) {
			CompoundNBT row = new CompoundNBT(); row.func_186854_a("Player", entry.getKey()); row.func_74772_a("DamageUnits", entry.getValue()); rows.add(row);
		}
		return rows;
	}

	/**
	 * Rows hold only a Player UUID, the form readUuidList reads back.
	 */
	private static ListNBT writeUuidRows(Iterable<UUID> source) {
		ListNBT rows = new ListNBT();
		for (UUID player : source) {
			CompoundNBT row = new CompoundNBT(); row.func_186854_a("Player", player); rows.add(row);
		}
		return rows;
	}

	/**
	 * Requires a numeric tag and rejects values below zero.
	 */
	private static long readNonnegativeLong(CompoundNBT nbt, String key) {
		requireTag(nbt, key, TAG_NUMBER); long value = nbt.func_74763_f(key);
		if (value < 0L) throw new IllegalArgumentException("Hourly Sage boss " + key + " cannot be negative.");
		return value;
	}

	/**
	 * A present tag of the wrong type fails the same way as a missing one.
	 */
	private static void requireTag(CompoundNBT nbt, String key, int type) {
		if (nbt == null || !nbt.func_150297_b(key, type)) throw new IllegalArgumentException("Hourly Sage boss save is missing " + key + ".");
	}

	/**
	 * Rejects zero or negative durations with an exception rather than clamping them.
	 */
	private static long positive(long value) {
		if (value <= 0L) throw new IllegalArgumentException("Hourly Sage window duration must be positive.");
		return value;
	}

	/**
	 * Saturating add clamped to zero or more: safeAdd(Long.MAX_VALUE - 5, 10) gives
	 * Long.MAX_VALUE, safeAdd(-20, 5) gives 0, and a non-positive increment returns max(0, value).
	 */
	static long safeAdd(long value, long increment) {
		if (increment <= 0L) return Math.max(0L, value);
		return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : Math.max(0L, value + increment);
	}
}
