/*
 * Keeps the persistent automation and assault state of every Stormsteel facility, keyed by
 * facility UUID, in one saved-data record attached to the Overworld, and reads and writes it as
 * NBT. Callers get the store through get, fetch a live AutomationState with getOrCreate or get,
 * change it through its package-private transition methods, and then call changed so the record is
 * written on the next save. Loading checks every row, tag type, value range and cross-field
 * invariant. Any failure puts the whole record into quarantine: the raw payload is kept and
 * written back unchanged, and reads return nothing while writes are refused. Each AutomationState
 * also holds a capped per-player ledger of damage, hits and optional threat snapshots, which feeds
 * reward eligibility and threat scaling.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

public final class StormsteelFacilityWorldData extends WorldSavedData {
	/**
	 * Key under which the record is stored in the Overworld's saved-data storage and passed to the
	 * base class.
	 */
	public static final String DATA_NAME = "iceeramen_stormsteel_facility_ai";
	/**
	 * Written on every save. Loads accept versions 0 through this value, and older ones are marked
	 * dirty so they get rewritten in this format. A higher version sends the record to quarantine.
	 */
	public static final int SCHEMA_VERSION = 3;

	/**
	 * Standard NBT tag type ids, used with typed contains checks so that a key present with the
	 * wrong type counts as missing or mistyped.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_INT = 3;
	private static final int TAG_LONG = 4;
	private static final int TAG_DOUBLE = 6;
	private static final int TAG_STRING = 8;
	private static final int TAG_LIST = 9;
	private static final int TAG_COMPOUND = 10;
	/**
	 * Most distinct players one assault ledger holds. observeAttacker silently skips new players
	 * beyond it, and fromNbt rejects a stored ledger larger than it.
	 */
	private static final int MAX_ASSAULT_PARTICIPANTS = 256;

	/**
	 * Insertion-ordered, so saves and snapshot list facilities in the order they were loaded or
	 * first created.
	 */
	private final Map<UUID, AutomationState> states = new LinkedHashMap<>();
	// Unreadable payload kept as loaded; while set, the data is read-only and saved back unchanged.
	private CompoundNBT quarantinedPayload;

	public StormsteelFacilityWorldData() {
		super(DATA_NAME);
	}

	/**
	 * The name argument is ignored, and the instance always registers under DATA_NAME.
	 */
	public StormsteelFacilityWorldData(String ignoredName) {
		this();
	}

	/**
	 * Becomes true after any failed load and stays true until a later load succeeds.
	 */
	public synchronized boolean isQuarantined() {
		return quarantinedPayload != null;
	}

	@Override
	public synchronized void func_76184_a(CompoundNBT root) {
		CompoundNBT preserved = root == null ? new CompoundNBT() : root.func_74737_b();
		if (root == null) {
			quarantineLoadedPayload(preserved);
			return;
		}
		// An absent SchemaVersion reads as 0 through the int getter. A present value that is not
		// an int, is negative or is above SCHEMA_VERSION quarantines; for example a stored 4 is
		// refused rather than half-read.
		boolean schemaPresent = root.func_74764_b("SchemaVersion");
		boolean schemaTyped = !schemaPresent || root.func_150297_b("SchemaVersion", TAG_INT);
		int schema = schemaTyped ? root.func_74762_e("SchemaVersion") : -1;
		if (!schemaTyped || schema < 0 || schema > SCHEMA_VERSION) {
			quarantineLoadedPayload(preserved);
			return;
		}
		// Facilities must be a list of compounds or an empty list. Only a schema 0 record with no
		// Facilities key at all may start empty; a mistyped key, or a missing key at schema 1 or
		// later, quarantines.
		ListNBT rows = compoundList(root, "Facilities");
		if (rows == null) {
			if (schema > 0 || root.func_74764_b("Facilities")) {
				quarantineLoadedPayload(preserved);
				return;
			}
			rows = new ListNBT();
		}
		// Rows are parsed into a separate map, so nothing partial ever reaches states: either all
		// rows replace it, or quarantine clears it.
		Map<UUID, AutomationState> parsed = new LinkedHashMap<>();
		try {
			for (int index = 0; index < rows.size(); index++) {
				AutomationState state = AutomationState.fromNbt(rows.func_150305_b(index), schema);
				// A repeated facility id throws here and is handled below like any other bad row.
				if (parsed.put(state.facilityId, state) != null) {
					throw new IllegalStateException(
							"Duplicate Stormsteel automation facility " + state.facilityId + ".");
				}
			}
		} catch (RuntimeException exception) {
			quarantineLoadedPayload(preserved);
			return;
		}
		states.clear();
		states.putAll(parsed);
		quarantinedPayload = null;
		// An older schema is marked dirty so the next save rewrites it. For example, schema 2 rows
		// load with the pending boss fields at -1, 0 and 0 and are saved as schema 3.
		if (schema < SCHEMA_VERSION) {
			func_76185_a();
		}
	}

	@Override
	public synchronized CompoundNBT func_189551_b(CompoundNBT root) {
		if (quarantinedPayload != null) {
			return quarantinedPayload.func_74737_b();
		}
		root.func_74768_a("SchemaVersion", SCHEMA_VERSION);
		ListNBT rows = new ListNBT();
		for (AutomationState state : states.values()) {
			rows.add(state.toNbt());
		}
		root.func_218657_a("Facilities", rows);
		return root;
	}

	/**
	 * Always resolves the Overworld's storage, so callers in every dimension share one record. The
	 * storage creates the record through the no-arg constructor when none exists yet. Throws on a
	 * null world or a missing Overworld.
	 */
	public static StormsteelFacilityWorldData get(ServerWorld world) {
		if (world == null) {
			throw new IllegalArgumentException("Stormsteel automation requires a server world.");
		}
		ServerWorld overworld = world.func_73046_m().func_71218_a(World.field_234918_g_);
		if (overworld == null) {
			throw new IllegalStateException("Stormsteel automation requires the Overworld.");
		}
		return overworld.func_217481_x().func_215752_a(StormsteelFacilityWorldData::new, DATA_NAME);
	}

	/**
	 * Unlike get, remove and snapshot, which return neutral results in quarantine, this throws
	 * there. A new state is created at now, with its first upgrade due at now plus the delay
	 * (saturating); for example now 1000 and delay 2400 give 3400. The record is then marked
	 * dirty. The returned object is live, so later changes need changed() to be saved.
	 */
	public synchronized AutomationState getOrCreate(UUID facilityId, long now, long initialUpgradeDelayTicks) {
		if (quarantinedPayload != null) {
			throw new IllegalStateException("Stormsteel automation data is quarantined and read-only.");
		}
		requireId(facilityId);
		requireTick(now, "current game tick");
		requireTick(initialUpgradeDelayTicks, "initial upgrade delay");
		AutomationState state = states.get(facilityId);
		if (state == null) {
			state = new AutomationState(facilityId, now, saturatingAdd(now, initialUpgradeDelayTicks));
			states.put(facilityId, state);
			func_76185_a();
		}
		return state;
	}

	@Nullable
	public synchronized AutomationState get(UUID facilityId) {
		return quarantinedPayload == null && facilityId != null ? states.get(facilityId) : null;
	}

	/**
	 * Returns false, without marking dirty, when quarantined, when the id is null or when nothing
	 * was stored under it.
	 */
	public synchronized boolean remove(UUID facilityId) {
		if (quarantinedPayload != null || facilityId == null || states.remove(facilityId) == null) {
			return false;
		}
		func_76185_a();
		return true;
	}

	/**
	 * Each state is deep-copied through an NBT round trip, so callers can read the copies after
	 * the lock is released and changes to them never reach the store. Returns an empty list in
	 * quarantine.
	 */
	public synchronized Collection<AutomationState> snapshot() {
		if (quarantinedPayload != null) {
			return Collections.emptyList();
		}
		List<AutomationState> copy = new ArrayList<>();
		for (AutomationState state : states.values()) {
			copy.add(state.copy());
		}
		return copy;
	}

	/**
	 * AutomationState methods only change memory and are not synchronized. This marks the record
	 * dirty so those changes reach the next save. It does nothing in quarantine, where the
	 * preserved payload stays what gets written.
	 */
	public synchronized void changed() {
		if (quarantinedPayload == null) {
			func_76185_a();
		}
	}

	/**
	 * Drops every loaded state so no facility is served from a record that failed to load, and
	 * keeps a copy of the payload.
	 */
	private void quarantineLoadedPayload(CompoundNBT preserved) {
		states.clear();
		quarantinedPayload = preserved == null ? new CompoundNBT() : preserved.func_74737_b();
	}

	@Nullable
	private static ListNBT compoundList(CompoundNBT root, String key) {
		if (root == null || !root.func_150297_b(key, TAG_LIST)) {
			return null;
		}
		ListNBT list = (ListNBT) root.func_74781_a(key);
		return list == null || list.isEmpty() || list.func_230528_d__() == TAG_COMPOUND ? list : null;
	}

	/**
	 * Throws IllegalStateException when the key is absent or has another type; during load this
	 * turns into quarantine.
	 */
	private static void requireExactTag(CompoundNBT row, String key, int tagType, String label) {
		if (row == null || !row.func_150297_b(key, tagType)) {
			throw new IllegalStateException("Stormsteel " + label + " is missing or mistyped.");
		}
	}

	/**
	 * Clamps at Long.MAX_VALUE instead of wrapping: Long.MAX_VALUE - 5 plus 10 gives
	 * Long.MAX_VALUE, while 1000 plus 200 gives 1200. A zero or negative right side is added
	 * directly, and callers check delays are non-negative first.
	 */
	private static long saturatingAdd(long left, long right) {
		return right > 0L && left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	private static void requireId(UUID id) {
		if (id == null) {
			throw new IllegalArgumentException("Facility id is required.");
		}
	}

	/**
	 * Zero is allowed; only negative ticks and delays are rejected, as IllegalArgumentException.
	 */
	private static void requireTick(long value, String label) {
		if (value < 0L) {
			throw new IllegalArgumentException("Stormsteel " + label + " cannot be negative.");
		}
	}

	/**
	 * Mutable state for one facility. In generation, damage and boss fields, -1 means none. For
	 * standDownUntilGameTick, 0 means no deadline. No method here is synchronized.
	 */
	public static final class AutomationState {
		private final UUID facilityId;
		private long createdAtGameTick;
		private long nextUpgradeAtGameTick;
		private long nextResourceTick;
		/**
		 * -1 while no defense attempt is open. It is set by the begin methods and reset by
		 * closeDefenseAttempt.
		 */
		private long defenseGeneration = -1L;
		/**
		 * The village bound to the open attempt. It is null when no attempt is open and for
		 * attempts started through beginAssault.
		 */
		private String defenseVillageId;
		private long assaultStartedAtGameTick;
		/**
		 * 0 means no stand-down deadline. A positive value is only valid while ALERTED with a
		 * village bound, as fromNbt checks.
		 */
		private long standDownUntilGameTick;
		private long lastThreatEvaluationTick;
		private double lockedThreatScore;
		/**
		 * Kept between 1 and 7 by lockThreat and the loader, and set back to 1 whenever an attempt
		 * starts or closes.
		 */
		private int lockedDefenseTier = 1;
		private int waveNumber;
		private long nextWaveAtGameTick;
		private long lastMeaningfulActivityTick;
		/**
		 * -1 until the facility first takes damage.
		 */
		private long lastDamageTick = -1L;
		private long repairEligibleAtGameTick;
		/**
		 * Set only by markBossDeployed and cleared when an attempt starts or closes.
		 * lastBossGeneration and lastBossDeploymentTick survive both.
		 */
		private long bossDeployedGeneration = -1L;
		private long lastBossGeneration = -1L;
		private long lastBossDeploymentTick = -1L;
		/**
		 * A pending boss claim. With no claim these hold -1, 0 and 0. With a claim, the generation
		 * equals defenseGeneration and the wave is positive.
		 */
		private long pendingBossGeneration = -1L;
		private int pendingBossWave;
		private long nextBossMaterializationRetryAtGameTick;
		private long npcResources;
		/**
		 * Per-player assault ledger, in first-seen order and capped at MAX_ASSAULT_PARTICIPANTS.
		 */
		private final Map<UUID, AssaultParticipant> participants = new LinkedHashMap<>();
		private StormsteelFacilityAlertState alertState = StormsteelFacilityAlertState.IDLE;

		/**
		 * The next resource tick and last activity both start at the creation tick.
		 */
		private AutomationState(UUID facilityId, long createdAtGameTick, long nextUpgradeAtGameTick) {
			requireId(facilityId);
			requireTick(createdAtGameTick, "creation tick");
			requireTick(nextUpgradeAtGameTick, "next upgrade tick");
			this.facilityId = facilityId;
			this.createdAtGameTick = createdAtGameTick;
			this.nextUpgradeAtGameTick = nextUpgradeAtGameTick;
			this.nextResourceTick = createdAtGameTick;
			this.lastMeaningfulActivityTick = createdAtGameTick;
		}

		public UUID getFacilityId() { return facilityId; }
		public long getCreatedAtGameTick() { return createdAtGameTick; }
		public long getNextUpgradeAtGameTick() { return nextUpgradeAtGameTick; }
		public long getNextResourceTick() { return nextResourceTick; }
		public long getDefenseGeneration() { return defenseGeneration; }
		@Nullable public String getDefenseVillageId() { return defenseVillageId; }
		public long getAssaultStartedAtGameTick() { return assaultStartedAtGameTick; }
		public long getStandDownUntilGameTick() { return standDownUntilGameTick; }
		public long getLastThreatEvaluationTick() { return lastThreatEvaluationTick; }
		public double getLockedThreatScore() { return lockedThreatScore; }
		public int getLockedDefenseTier() { return lockedDefenseTier; }
		public int getWaveNumber() { return waveNumber; }
		public long getNextWaveAtGameTick() { return nextWaveAtGameTick; }
		public long getLastMeaningfulActivityTick() { return lastMeaningfulActivityTick; }
		public long getLastDamageTick() { return lastDamageTick; }
		public long getRepairEligibleAtGameTick() { return repairEligibleAtGameTick; }
		public long getBossDeployedGeneration() { return bossDeployedGeneration; }
		public long getLastBossGeneration() { return lastBossGeneration; }
		public long getLastBossDeploymentTick() { return lastBossDeploymentTick; }
		public long getPendingBossGeneration() { return pendingBossGeneration; }
		public int getPendingBossWave() { return pendingBossWave; }
		public long getNextBossMaterializationRetryAtGameTick() { return nextBossMaterializationRetryAtGameTick; }
		public long getNpcResources() { return npcResources; }
		public StormsteelFacilityAlertState getAlertState() { return alertState; }
		public int getParticipantCount() { return participants.size(); }

		/**
		 * Returns 0 for a null or unknown player.
		 */
		double getDefenderDamage(UUID playerId) {
			AssaultParticipant participant = playerId == null ? null : participants.get(playerId);
			return participant == null ? 0.0D : participant.defenderDamage;
		}

		/**
		 * Keeps players last seen at most graceTicks before now. With now 1000 and grace 200, a
		 * player seen at 800 is kept and one seen at 750 is not. A last sighting after now gives a
		 * negative difference and is kept.
		 */
		List<UUID> recentParticipantIds(long now, long graceTicks) {
			requireTick(now, "participant grace tick");
			requireTick(graceTicks, "participant grace duration");
			List<UUID> result = new ArrayList<>();
			for (AssaultParticipant participant : participants.values()) {
				if (now - participant.lastSeenTick <= graceTicks) {
					result.add(participant.playerId);
				}
			}
			return Collections.unmodifiableList(result);
		}

		/**
		 * Uses the same time window as recentParticipantIds, but leaves out players without a
		 * stored snapshot. Each snapshot is rebuilt with the ledger's current damage totals.
		 */
		List<StormsteelThreatScalingPolicy.AttackerSnapshot> recentThreatSnapshots(
				long now, long graceTicks) {
			requireTick(now, "threat snapshot tick");
			requireTick(graceTicks, "threat snapshot grace duration");
			List<StormsteelThreatScalingPolicy.AttackerSnapshot> result = new ArrayList<>();
			for (AssaultParticipant participant : participants.values()) {
				if (now - participant.lastSeenTick > graceTicks) {
					continue;
				}
				StormsteelThreatScalingPolicy.AttackerSnapshot snapshot =
						participant.snapshotWithLedgerDamage();
				if (snapshot != null) {
					result.add(snapshot);
				}
			}
			return Collections.unmodifiableList(result);
		}

		boolean hasParticipant(@Nullable UUID playerId) {
			return playerId != null && participants.containsKey(playerId);
		}

		/**
		 * Matches only when generation, start tick and village all name the open attempt. Negative
		 * inputs and a null village never match, so a closed attempt (generation -1) cannot be
		 * matched.
		 */
		boolean matchesAttempt(long generation, long assaultStartedAt, @Nullable String villageId) {
			return generation >= 0L
					&& assaultStartedAt >= 0L
					&& generation == defenseGeneration
					&& assaultStartedAt == assaultStartedAtGameTick
					&& villageId != null
					&& villageId.equals(defenseVillageId);
		}

		/**
		 * True only while ALERTED with a deadline still ahead. A deadline of 0 always fails,
		 * because now is at least 0.
		 */
		boolean isRetainedStandDown(long now) {
			requireTick(now, "stand-down validation tick");
			return defenseGeneration >= 0L && defenseVillageId != null
					&& alertState == StormsteelFacilityAlertState.ALERTED
					&& now < standDownUntilGameTick;
		}

		/**
		 * Turns an open village-bound attempt into RETAINED_ENGAGEMENT with no deadline, unless
		 * its stand-down deadline has already passed. With deadline 500, now 400 clears it and
		 * returns true, while now 500 returns false. A repeat call in that state returns false and
		 * leaves the activity tick alone.
		 */
		boolean resumeRetainedEngagement(long now) {
			requireTick(now, "retained engagement tick");
			if (defenseGeneration < 0L || defenseVillageId == null) {
				return false;
			}
			if (standDownUntilGameTick > 0L && now >= standDownUntilGameTick) {
				return false;
			}
			StormsteelFacilityAlertState active = StormsteelFacilityAlertState.RETAINED_ENGAGEMENT;
			boolean changed = standDownUntilGameTick != 0L || alertState != active;
			if (changed) {
				standDownUntilGameTick = 0L;
				alertState = active;
				lastMeaningfulActivityTick = now;
			}
			return changed;
		}

		/**
		 * Same attempt means the same non-negative generation and village. ALERTED with a future
		 * deadline, or RETAINED_ENGAGEMENT with none, resumes at the tier's alert level; a locked
		 * tier 4 gives ESCALATING. Any other state without a deadline is left UNCHANGED.
		 * Everything else restarts, for example ALERTED with deadline 500 at now 600.
		 */
		AssaultTransition beginOrResumeAssault(long generation, String villageId, long now, long firstWaveDelayTicks) {
			if (generation < 0L) {
				throw new IllegalArgumentException("Defense generation cannot be negative.");
			}
			requireVillage(villageId, "defense village");
			requireTick(now, "assault tick");
			requireTick(firstWaveDelayTicks, "first wave delay");
			boolean sameAttempt = generation == defenseGeneration
					&& villageId.equals(defenseVillageId) && defenseGeneration >= 0L;
			if (sameAttempt) {
				if (alertState == StormsteelFacilityAlertState.ALERTED && standDownUntilGameTick > now) {
					standDownUntilGameTick = 0L;
					lastMeaningfulActivityTick = now;
					alertState = alertStateForTier(lockedDefenseTier);
					return AssaultTransition.RESUMED;
				}
				if (alertState == StormsteelFacilityAlertState.RETAINED_ENGAGEMENT
						&& standDownUntilGameTick == 0L) {
					lastMeaningfulActivityTick = now;
					alertState = alertStateForTier(lockedDefenseTier);
					return AssaultTransition.RESUMED;
				}
				if (alertState != StormsteelFacilityAlertState.ALERTED && standDownUntilGameTick == 0L) {
					return AssaultTransition.UNCHANGED;
				}
			}
			// A restart resets waves, threat and any pending boss claim, and clears the ledger so
			// it counts only this attempt. The first wave falls due at now plus the delay.
			defenseGeneration = generation;
			defenseVillageId = villageId;
			assaultStartedAtGameTick = now;
			standDownUntilGameTick = 0L;
			lastThreatEvaluationTick = 0L;
			lockedThreatScore = 0.0D;
			lockedDefenseTier = 1;
			waveNumber = 0;
			nextWaveAtGameTick = saturatingAdd(now, firstWaveDelayTicks);
			bossDeployedGeneration = -1L;
			clearPendingBossMaterialization();
			participants.clear();
			lastMeaningfulActivityTick = now;
			alertState = StormsteelFacilityAlertState.UNDER_ATTACK;
			return AssaultTransition.STARTED;
		}

		/**
		 * Variant without a village. It resets attempt fields only when the generation differs,
		 * and that reset sets the village to null. For the same generation, waves and ledger are
		 * kept; the deadline is cleared and the state is set to UNDER_ATTACK whatever the locked
		 * tier.
		 */
		void beginAssault(long generation, long now, long firstWaveDelayTicks) {
			if (generation < 0L) {
				throw new IllegalArgumentException("Defense generation cannot be negative.");
			}
			requireTick(now, "assault tick");
			requireTick(firstWaveDelayTicks, "first wave delay");
			if (defenseGeneration != generation) {
				defenseGeneration = generation;
				defenseVillageId = null;
				assaultStartedAtGameTick = now;
				standDownUntilGameTick = 0L;
				lastThreatEvaluationTick = 0L;
				lockedThreatScore = 0.0D;
				lockedDefenseTier = 1;
				waveNumber = 0;
				nextWaveAtGameTick = saturatingAdd(now, firstWaveDelayTicks);
				bossDeployedGeneration = -1L;
				clearPendingBossMaterialization();
				participants.clear();
			}
			standDownUntilGameTick = 0L;
			lastMeaningfulActivityTick = now;
			alertState = StormsteelFacilityAlertState.UNDER_ATTACK;
		}

		/**
		 * Rejects a non-finite or negative score and a tier outside 1 to 7 before changing
		 * anything. Tiers 1–2 map to UNDER_ATTACK, 3–5 to ESCALATING and 6–7 to CRITICAL_DEFENSE,
		 * as in alertStateForTier. A pending stand-down deadline is cancelled.
		 */
		void lockThreat(double score, int tier, long now) {
			if (!Double.isFinite(score) || score < 0.0D) {
				throw new IllegalArgumentException("Threat score must be finite and non-negative.");
			}
			if (tier < 1 || tier > 7) {
				throw new IllegalArgumentException("Defense tier must be between 1 and 7.");
			}
			requireTick(now, "threat evaluation tick");
			lockedThreatScore = score;
			lockedDefenseTier = tier;
			standDownUntilGameTick = 0L;
			lastThreatEvaluationTick = now;
			lastMeaningfulActivityTick = now;
			alertState = tier >= 6
					? StormsteelFacilityAlertState.CRITICAL_DEFENSE
					: tier >= 3 ? StormsteelFacilityAlertState.ESCALATING : StormsteelFacilityAlertState.UNDER_ATTACK;
		}

		/**
		 * Math.addExact throws ArithmeticException instead of wrapping past Integer.MAX_VALUE.
		 * With now 2000 and delay 600, the next wave is due at 2600.
		 */
		void claimWave(long now, long nextWaveDelayTicks) {
			requireTick(now, "wave tick");
			requireTick(nextWaveDelayTicks, "wave delay");
			waveNumber = Math.addExact(waveNumber, 1);
			nextWaveAtGameTick = saturatingAdd(now, nextWaveDelayTicks);
			lastMeaningfulActivityTick = now;
		}

		/**
		 * Moves only the next wave time. The wave number and activity tick stay unchanged.
		 */
		void scheduleWaveRetry(long now, long retryDelayTicks) {
			requireTick(now, "wave retry tick");
			requireTick(retryDelayTicks, "wave retry delay");
			nextWaveAtGameTick = saturatingAdd(now, retryDelayTicks);
		}

		/**
		 * Facility-wide damage time. The player overload calls this first.
		 */
		void recordDamage(long now) {
			requireTick(now, "damage tick");
			lastDamageTick = now;
			lastMeaningfulActivityTick = now;
		}

		/**
		 * Known players are always refreshed, while new ones are added only below the cap. At the
		 * cap, an unknown player is dropped without touching the activity tick. Taking the max
		 * keeps lastSeenTick from moving back when ticks arrive out of order.
		 */
		void observeAttacker(UUID playerId, long now) {
			requireId(playerId);
			requireTick(now, "attacker observation tick");
			AssaultParticipant participant = participants.get(playerId);
			if (participant == null) {
				if (participants.size() >= MAX_ASSAULT_PARTICIPANTS) {
					return;
				}
				participant = new AssaultParticipant(playerId, now);
				participants.put(playerId, participant);
			}
			participant.lastSeenTick = Math.max(participant.lastSeenTick, now);
			lastMeaningfulActivityTick = now;
		}

		/**
		 * The snapshot is kept only if the player is in the ledger after observeAttacker, so at
		 * the cap it is discarded. Its damage values are replaced from the ledger when read back.
		 */
		void rememberThreatSnapshot(
				StormsteelThreatScalingPolicy.AttackerSnapshot snapshot, long now) {
			if (snapshot == null || snapshot.getAttackerId() == null) {
				return;
			}
			observeAttacker(snapshot.getAttackerId(), now);
			AssaultParticipant participant = participants.get(snapshot.getAttackerId());
			if (participant != null) {
				participant.threatSnapshot = snapshot;
			}
		}

		/**
		 * The damage tick is recorded even for a null player or a zero, negative or NaN amount;
		 * only a finite positive amount reaches the ledger. If the sum overflows to infinity,
		 * Math.min caps it at Double.MAX_VALUE. The hit count stops at Integer.MAX_VALUE.
		 */
		void recordDamage(@Nullable UUID playerId, double amount, long now) {
			recordDamage(now);
			if (playerId == null || !Double.isFinite(amount) || amount <= 0.0D) {
				return;
			}
			observeAttacker(playerId, now);
			AssaultParticipant participant = participants.get(playerId);
			if (participant == null) {
				return;
			}
			participant.facilityDamage = Math.min(Double.MAX_VALUE, participant.facilityDamage + amount);
			if (participant.acceptedHits < Integer.MAX_VALUE) {
				participant.acceptedHits++;
			}
		}

		/**
		 * Unlike recordDamage, this leaves lastDamageTick alone. Invalid input is ignored without
		 * an error.
		 */
		void recordDefenderDamage(UUID playerId, double amount, long now) {
			if (playerId == null || !Double.isFinite(amount) || amount <= 0.0D) {
				return;
			}
			observeAttacker(playerId, now);
			AssaultParticipant participant = participants.get(playerId);
			if (participant == null) {
				return;
			}
			participant.defenderDamage = Math.min(Double.MAX_VALUE, participant.defenderDamage + amount);
		}

		/**
		 * Invalid thresholds return false. Take first seen 100 and last seen 400, so 300 ticks,
		 * with minimum 200 and sustained 600. Three hits with a minimum of five fail, since 3 < 5
		 * and 300 < 600. Five hits pass.
		 */
		boolean isRewardEligible(UUID playerId, long now, double minimumDamage,
								 int minimumParticipationTicks, int sustainedParticipationTicks,
								 int minimumAcceptedHits) {
			if (playerId == null || now < 0L || !Double.isFinite(minimumDamage) || minimumDamage < 0.0D
					|| minimumParticipationTicks < 0 || sustainedParticipationTicks < 0
					|| minimumAcceptedHits < 1) {
				return false;
			}
			AssaultParticipant participant = participants.get(playerId);
			if (participant == null || participant.facilityDamage < minimumDamage) {
				return false;
			}
			// Cannot go negative, since the loader and observeAttacker keep lastSeenTick at or
			// after firstSeenTick.
			long participationTicks = Math.max(0L, participant.lastSeenTick - participant.firstSeenTick);
			// The sustained threshold is never below the minimum; with minimum 500 and sustained
			// 300, both become 500.
			long sustained = Math.max((long) minimumParticipationTicks, (long) sustainedParticipationTicks);
			return participationTicks >= minimumParticipationTicks
					&& (participant.acceptedHits >= minimumAcceptedHits || participationTicks >= sustained);
		}

		/**
		 * Marks the attack resolved and sets repair at now plus the delay. The defense generation
		 * and village stay as they are; closeDefenseAttempt clears them.
		 */
		void markAttackResolved(long now, long repairDelayTicks) {
			requireTick(now, "attack resolution tick");
			requireTick(repairDelayTicks, "repair delay");
			alertState = StormsteelFacilityAlertState.ATTACK_RESOLVED;
			standDownUntilGameTick = 0L;
			lastMeaningfulActivityTick = now;
			repairEligibleAtGameTick = saturatingAdd(now, repairDelayTicks);
		}

		/**
		 * Both overloads clear the deadline. The second checks its delay before any change, then
		 * sets repair eligibility.
		 */
		void markRecovery(long now) { requireTick(now, "recovery tick"); alertState = StormsteelFacilityAlertState.RECOVERY; standDownUntilGameTick = 0L; lastMeaningfulActivityTick = now; }
		void markRecovery(long now, long repairDelayTicks) {
			requireTick(repairDelayTicks, "recovery repair delay");
			markRecovery(now);
			repairEligibleAtGameTick = saturatingAdd(now, repairDelayTicks);
		}
		void markIdle(long now) { requireTick(now, "idle tick"); alertState = StormsteelFacilityAlertState.IDLE; standDownUntilGameTick = 0L; lastMeaningfulActivityTick = now; }
		/**
		 * Unlike beginStandDown, this neither sets nor clears the stand-down deadline.
		 */
		void markAlerted(long now) { requireTick(now, "stand-down tick"); alertState = StormsteelFacilityAlertState.ALERTED; lastMeaningfulActivityTick = now; }

		/**
		 * Throws unless a village-bound attempt is open. The deadline can only be set or moved
		 * earlier. With deadline 1000, now 900 and grace 200, the new value 1100 is ignored, and
		 * the call returns true only if the state was not yet ALERTED.
		 */
		boolean beginStandDown(long now, long graceTicks) {
			requireTick(now, "stand-down tick");
			requireTick(graceTicks, "stand-down grace");
			if (defenseGeneration < 0L || defenseVillageId == null) {
				throw new IllegalStateException("Stand-down requires an active village-bound defense attempt.");
			}
			long normalizedDeadline = saturatingAdd(now, graceTicks);
			boolean changed = false;
			if (standDownUntilGameTick == 0L || standDownUntilGameTick > normalizedDeadline) {
				lastMeaningfulActivityTick = now;
				standDownUntilGameTick = normalizedDeadline;
				changed = true;
			}
			if (alertState != StormsteelFacilityAlertState.ALERTED) {
				alertState = StormsteelFacilityAlertState.ALERTED;
				lastMeaningfulActivityTick = now;
				changed = true;
			}
			return changed;
		}
		/**
		 * True only in RETAINED_ENGAGEMENT with no deadline, on an open village-bound attempt.
		 */
		boolean isRetainedEngagement(long now) {
			requireTick(now, "retained engagement validation tick");
			return defenseGeneration >= 0L && defenseVillageId != null
					&& alertState == StormsteelFacilityAlertState.RETAINED_ENGAGEMENT && standDownUntilGameTick == 0L;
		}
		/**
		 * Clearing the village and deadline keeps the loader's closed-attempt invariant. The
		 * ledger, alert state, damage time, repair time and last-boss fields are left as they
		 * were.
		 */
		void closeDefenseAttempt(long now) {
			requireTick(now, "defense close tick");
			defenseGeneration = -1L;
			defenseVillageId = null;
			assaultStartedAtGameTick = 0L;
			standDownUntilGameTick = 0L;
			lastThreatEvaluationTick = 0L;
			lockedThreatScore = 0.0D;
			lockedDefenseTier = 1;
			waveNumber = 0;
			nextWaveAtGameTick = 0L;
			bossDeployedGeneration = -1L;
			clearPendingBossMaterialization();
			lastMeaningfulActivityTick = now;
		}
		/**
		 * Each scheduler sets its time to now plus the delay, clamped at Long.MAX_VALUE.
		 */
		void scheduleNextUpgrade(long now, long delayTicks) { requireTick(now, "upgrade tick"); requireTick(delayTicks, "upgrade delay"); nextUpgradeAtGameTick = saturatingAdd(now, delayTicks); }
		void scheduleNextResourceTick(long now, long delayTicks) { requireTick(now, "resource tick"); requireTick(delayTicks, "resource delay"); nextResourceTick = saturatingAdd(now, delayTicks); }
		void scheduleNextRepair(long now, long delayTicks) { requireTick(now, "repair cycle tick"); requireTick(delayTicks, "repair cycle delay"); repairEligibleAtGameTick = saturatingAdd(now, delayTicks); }
		/**
		 * Rejects negative amounts and clamps the total at Long.MAX_VALUE.
		 */
		void addNpcResources(long amount) { if (amount < 0L) { throw new IllegalArgumentException("NPC resources cannot decrease through generation."); } npcResources = saturatingAdd(npcResources, amount); }
		/**
		 * Spends all or nothing: with 50 stored, a cost of 80 returns false and leaves 50.
		 */
		boolean spendNpcResources(long amount) { if (amount < 0L) { throw new IllegalArgumentException("NPC resource cost cannot be negative."); } if (npcResources < amount) return false; npcResources -= amount; return true; }
		/**
		 * The generation must be the open attempt's. Deploying also removes any pending claim, so
		 * hasPendingBossMaterialization turns false.
		 */
		void markBossDeployed(long generation, long now) {
			if (generation < 0L || generation != defenseGeneration) {
				throw new IllegalArgumentException("Boss deployment must match the active defense generation.");
			}
			requireTick(now, "boss deployment tick");
			bossDeployedGeneration = generation;
			lastBossGeneration = generation;
			lastBossDeploymentTick = now;
			clearPendingBossMaterialization();
		}

		/**
		 * A claim counts only while it belongs to the current attempt. A claim left from an
		 * earlier generation reads as none.
		 */
		boolean hasPendingBossMaterialization() {
			return defenseGeneration >= 0L && pendingBossGeneration == defenseGeneration
					&& pendingBossWave > 0;
		}

		/**
		 * A fresh claim is due at once, because its retry time is set to the claim tick.
		 */
		boolean isPendingBossMaterializationDue(long now) {
			requireTick(now, "boss materialization retry tick");
			return hasPendingBossMaterialization() && now >= nextBossMaterializationRetryAtGameTick;
		}

		/**
		 * Claiming again for the same wave does nothing; another wave throws. A claim needs an
		 * open attempt whose boss has not been deployed.
		 */
		void claimBossMaterialization(int wave, long now) {
			requireTick(now, "boss materialization claim tick");
			if (wave <= 0) {
				throw new IllegalArgumentException("Stormsteel pending boss wave must be positive.");
			}
			if (defenseGeneration < 0L || bossDeployedGeneration == defenseGeneration) {
				throw new IllegalStateException(
						"A pending boss requires an active undeployed defense.");
			}
			if (hasPendingBossMaterialization()) {
				if (pendingBossWave != wave) {
					throw new IllegalStateException(
							"A pending boss cannot be reclaimed by another wave.");
				}
				return;
			}
			pendingBossGeneration = defenseGeneration;
			pendingBossWave = wave;
			nextBossMaterializationRetryAtGameTick = now;
			lastMeaningfulActivityTick = now;
		}

		/**
		 * Throws unless a claim for the current attempt is pending.
		 */
		void scheduleBossMaterializationRetry(long now, long retryDelayTicks) {
			requireTick(now, "boss materialization retry tick");
			requireTick(retryDelayTicks, "boss materialization retry delay");
			if (!hasPendingBossMaterialization()) {
				throw new IllegalStateException("A boss materialization retry requires a pending claim.");
			}
			nextBossMaterializationRetryAtGameTick = saturatingAdd(now, retryDelayTicks);
			lastMeaningfulActivityTick = now;
		}

		private void clearPendingBossMaterialization() {
			pendingBossGeneration = -1L;
			pendingBossWave = 0;
			nextBossMaterializationRetryAtGameTick = 0L;
		}

		/**
		 * Every field is always written, so fromNbt at the current schema finds each key. A null
		 * village is written as an empty string, which the loader reads back as null.
		 */
		private CompoundNBT toNbt() {
			CompoundNBT row = new CompoundNBT();
			row.func_186854_a("FacilityId", facilityId);
			row.func_74772_a("CreatedAt", createdAtGameTick);
			row.func_74772_a("NextUpgradeAt", nextUpgradeAtGameTick);
			row.func_74772_a("NextResourceAt", nextResourceTick);
			row.func_74772_a("DefenseGeneration", defenseGeneration);
			row.func_74778_a("DefenseVillage", defenseVillageId == null ? "" : defenseVillageId);
			row.func_74772_a("AssaultStartedAt", assaultStartedAtGameTick);
			row.func_74772_a("StandDownUntil", standDownUntilGameTick);
			row.func_74772_a("LastThreatAt", lastThreatEvaluationTick);
			row.func_74780_a("ThreatScore", lockedThreatScore);
			row.func_74768_a("DefenseTier", lockedDefenseTier);
			row.func_74768_a("Wave", waveNumber);
			row.func_74772_a("NextWaveAt", nextWaveAtGameTick);
			row.func_74772_a("LastActivityAt", lastMeaningfulActivityTick);
			row.func_74772_a("LastDamageAt", lastDamageTick);
			row.func_74772_a("RepairEligibleAt", repairEligibleAtGameTick);
			row.func_74772_a("BossGeneration", bossDeployedGeneration);
			row.func_74772_a("LastBossGeneration", lastBossGeneration);
			row.func_74772_a("LastBossAt", lastBossDeploymentTick);
			row.func_74772_a("PendingBossGeneration", pendingBossGeneration);
			row.func_74768_a("PendingBossWave", pendingBossWave);
			row.func_74772_a("NextBossMaterializationRetryAt", nextBossMaterializationRetryAtGameTick);
			row.func_74772_a("NpcResources", npcResources);
			row.func_74778_a("AlertState", alertState.name());
			ListNBT participantsTag = new ListNBT();
			for (AssaultParticipant participant : participants.values()) {
				participantsTag.add(participant.toNbt());
			}
			row.func_218657_a("Participants", participantsTag);
			return row;
		}

		/**
		 * First checks each required key's exact type, where keys added by later schemas are
		 * checked only when the stored schema has them. Then it reads values through range checks,
		 * and last it checks cross-field invariants. Each failure throws IllegalStateException or
		 * IllegalArgumentException.
		 */
		private static AutomationState fromNbt(CompoundNBT row, int schema) {
			if (!row.func_186855_b("FacilityId")) {
				throw new IllegalStateException("Stormsteel automation entry is missing facility id.");
			}
			requireExactTag(row, "CreatedAt", TAG_LONG, "creation tick");
			requireExactTag(row, "NextUpgradeAt", TAG_LONG, "next upgrade tick");
			requireExactTag(row, "NextResourceAt", TAG_LONG, "next resource tick");
			requireExactTag(row, "DefenseGeneration", TAG_LONG, "defense generation");
			if (schema >= 2) {
				requireExactTag(row, "DefenseVillage", TAG_STRING, "defense village");
			}
			requireExactTag(row, "AssaultStartedAt", TAG_LONG, "assault tick");
			if (schema >= 2) {
				requireExactTag(row, "StandDownUntil", TAG_LONG, "stand-down deadline");
			}
			requireExactTag(row, "LastThreatAt", TAG_LONG, "threat tick");
			requireExactTag(row, "ThreatScore", TAG_DOUBLE, "threat score");
			requireExactTag(row, "DefenseTier", TAG_INT, "defense tier");
			requireExactTag(row, "Wave", TAG_INT, "wave number");
			requireExactTag(row, "NextWaveAt", TAG_LONG, "next wave tick");
			requireExactTag(row, "LastActivityAt", TAG_LONG, "last activity tick");
			requireExactTag(row, "LastDamageAt", TAG_LONG, "last damage tick");
			requireExactTag(row, "RepairEligibleAt", TAG_LONG, "repair tick");
			requireExactTag(row, "BossGeneration", TAG_LONG, "boss generation");
			requireExactTag(row, "LastBossGeneration", TAG_LONG, "last boss generation");
			requireExactTag(row, "LastBossAt", TAG_LONG, "last boss tick");
			if (schema >= SCHEMA_VERSION) {
				requireExactTag(row, "PendingBossGeneration", TAG_LONG, "pending boss generation");
				requireExactTag(row, "PendingBossWave", TAG_INT, "pending boss wave");
				requireExactTag(row, "NextBossMaterializationRetryAt", TAG_LONG, "pending boss retry tick");
			}
			requireExactTag(row, "NpcResources", TAG_LONG, "NPC resources");
			requireExactTag(row, "AlertState", TAG_STRING, "alert state");
			AutomationState state = new AutomationState(row.func_186857_a("FacilityId"),
					nonNegative(row.func_74763_f("CreatedAt"), "creation tick"),
					nonNegative(row.func_74763_f("NextUpgradeAt"), "next upgrade tick"));
			state.nextResourceTick = nonNegative(row.func_74763_f("NextResourceAt"), "next resource tick");
			// -1 is allowed here as the closed-attempt value; anything lower is refused.
			state.defenseGeneration = atLeast(row.func_74763_f("DefenseGeneration"), -1L, "defense generation");
			if (schema >= 2) {
				// An empty string means no village. A non-empty one must pass requireVillage,
				// whose IllegalArgumentException also quarantines the record.
				String defenseVillage = row.func_74779_i("DefenseVillage");
				if (!defenseVillage.isEmpty()) {
					requireVillage(defenseVillage, "defense village");
					state.defenseVillageId = defenseVillage;
				}
			}
			state.assaultStartedAtGameTick = nonNegative(row.func_74763_f("AssaultStartedAt"), "assault tick");
			state.standDownUntilGameTick = schema >= 2
					? nonNegative(row.func_74763_f("StandDownUntil"), "stand-down deadline") : 0L;
			state.lastThreatEvaluationTick = nonNegative(row.func_74763_f("LastThreatAt"), "threat tick");
			state.lockedThreatScore = finiteNonNegative(row.func_74769_h("ThreatScore"), "threat score");
			state.lockedDefenseTier = bounded(row.func_74762_e("DefenseTier"), 1, 7, "defense tier");
			state.waveNumber = bounded(row.func_74762_e("Wave"), 0, Integer.MAX_VALUE, "wave number");
			state.nextWaveAtGameTick = nonNegative(row.func_74763_f("NextWaveAt"), "next wave tick");
			state.lastMeaningfulActivityTick = nonNegative(row.func_74763_f("LastActivityAt"), "last activity tick");
			state.lastDamageTick = atLeast(row.func_74763_f("LastDamageAt"), -1L, "last damage tick");
			state.repairEligibleAtGameTick = nonNegative(row.func_74763_f("RepairEligibleAt"), "repair tick");
			state.bossDeployedGeneration = atLeast(row.func_74763_f("BossGeneration"), -1L, "boss generation");
			state.lastBossGeneration = atLeast(row.func_74763_f("LastBossGeneration"), -1L, "last boss generation");
			state.lastBossDeploymentTick = atLeast(row.func_74763_f("LastBossAt"), -1L, "last boss tick");
			if (schema >= SCHEMA_VERSION) {
				state.pendingBossGeneration = atLeast(row.func_74763_f("PendingBossGeneration"), -1L,
						"pending boss generation");
				state.pendingBossWave = bounded(row.func_74762_e("PendingBossWave"), 0,
						Integer.MAX_VALUE, "pending boss wave");
				state.nextBossMaterializationRetryAtGameTick = nonNegative(
						row.func_74763_f("NextBossMaterializationRetryAt"), "pending boss retry tick");
			}
			state.npcResources = nonNegative(row.func_74763_f("NpcResources"), "NPC resources");
			// An unknown enum name is turned into IllegalStateException like the other load
			// errors.
			try {
				state.alertState = StormsteelFacilityAlertState.valueOf(row.func_74779_i("AlertState"));
			} catch (IllegalArgumentException exception) {
				throw new IllegalStateException("Stormsteel alert state is invalid.", exception);
			}
			// The ledger is required at every schema, but may be an empty list.
			ListNBT participantsTag = compoundList(row, "Participants");
			if (participantsTag == null) {
				throw new IllegalStateException("Stormsteel participant ledger is missing or mistyped.");
			}
			if (participantsTag.size() > MAX_ASSAULT_PARTICIPANTS) {
				throw new IllegalStateException("Stormsteel assault participant ledger exceeds its limit.");
			}
			for (int index = 0; index < participantsTag.size(); index++) {
				AssaultParticipant participant = AssaultParticipant.fromNbt(participantsTag.func_150305_b(index));
				if (state.participants.put(participant.playerId, participant) != null) {
					throw new IllegalStateException(
							"Stormsteel assault participant ledger contains a duplicate.");
				}
			}
			// Since -1 sorts below any real generation, an undeployed boss always passes, and a
			// deployed one must not be newer than the attempt.
			if (state.bossDeployedGeneration > state.defenseGeneration) {
				throw new IllegalStateException(
						"Stormsteel boss generation exceeds its defense generation.");
			}
			// A pending boss claim must be complete and belong to the active, not yet deployed defense.
			boolean hasPendingBoss = state.pendingBossGeneration >= 0L;
			// For example, pending generation 4 with wave 0 fails. So do a pending generation of
			// -1 with retry tick 120, and pending 4 while the defense is at 5.
			if ((hasPendingBoss != (state.pendingBossWave > 0))
					|| (!hasPendingBoss && state.nextBossMaterializationRetryAtGameTick != 0L)
					|| (hasPendingBoss && (state.defenseGeneration < 0L
					|| state.pendingBossGeneration != state.defenseGeneration
					|| state.bossDeployedGeneration == state.defenseGeneration))) {
				throw new IllegalStateException(
						"Stormsteel pending boss materialization is invalid.");
			}
			// A closed attempt must not keep a village or a deadline.
			if (state.defenseGeneration < 0L
					&& (state.defenseVillageId != null || state.standDownUntilGameTick != 0L)) {
				throw new IllegalStateException(
						"Closed Stormsteel defense retains village or stand-down authority.");
			}
			// A deadline needs a village and the ALERTED state, matching what beginStandDown
			// produces.
			if (state.standDownUntilGameTick > 0L
					&& (state.defenseVillageId == null
					|| state.alertState != StormsteelFacilityAlertState.ALERTED)) {
				throw new IllegalStateException("Stormsteel stand-down authority is incomplete.");
			}
			return state;
		}

		/**
		 * Deep copy through a full save and load, which also reruns every load check on the live
		 * state.
		 */
		private AutomationState copy() {
			return fromNbt(toNbt(), SCHEMA_VERSION);
		}

		/**
		 * For example, tier 2 gives UNDER_ATTACK, tier 3 gives ESCALATING and tier 6 gives
		 * CRITICAL_DEFENSE.
		 */
		private static StormsteelFacilityAlertState alertStateForTier(int tier) {
			return tier >= 6 ? StormsteelFacilityAlertState.CRITICAL_DEFENSE
					: tier >= 3 ? StormsteelFacilityAlertState.ESCALATING : StormsteelFacilityAlertState.UNDER_ATTACK;
		}

		private static long nonNegative(long value, String label) {
			return atLeast(value, 0L, label);
		}

		/**
		 * Range checks for loaded values. They throw IllegalStateException, which the loader
		 * treats as quarantine.
		 */
		private static long atLeast(long value, long minimum, String label) {
			if (value < minimum) {
				throw new IllegalStateException("Stormsteel " + label + " is invalid.");
			}
			return value;
		}

		private static int bounded(int value, int minimum, int maximum, String label) {
			if (value < minimum || value > maximum) {
				throw new IllegalStateException("Stormsteel " + label + " is invalid.");
			}
			return value;
		}

		private static double finiteNonNegative(double value, String label) {
			if (!Double.isFinite(value) || value < 0.0D) {
				throw new IllegalStateException("Stormsteel " + label + " is invalid.");
			}
			return value;
		}

		/**
		 * One player's contribution to the current assault.
		 */
		private static final class AssaultParticipant {
			private final UUID playerId;
			private final long firstSeenTick;
			private long lastSeenTick;
			private double facilityDamage;
			private double defenderDamage;
			private int acceptedHits;
			/**
			 * Last threat snapshot reported for this player, or null if none was reported.
			 */
			@Nullable private StormsteelThreatScalingPolicy.AttackerSnapshot threatSnapshot;

			private AssaultParticipant(UUID playerId, long firstSeenTick) {
				requireId(playerId);
				requireTick(firstSeenTick, "participant first-seen tick");
				this.playerId = playerId;
				this.firstSeenTick = firstSeenTick;
				this.lastSeenTick = firstSeenTick;
			}

			/**
			 * ThreatSnapshot is written only when present; its damage figures are left out because
			 * the ledger holds them.
			 */
			private CompoundNBT toNbt() {
				CompoundNBT row = new CompoundNBT();
				row.func_186854_a("PlayerId", playerId);
				row.func_74772_a("FirstSeenAt", firstSeenTick);
				row.func_74772_a("LastSeenAt", lastSeenTick);
				row.func_74780_a("FacilityDamage", facilityDamage);
				row.func_74780_a("DefenderDamage", defenderDamage);
				row.func_74768_a("AcceptedHits", acceptedHits);
				if (threatSnapshot != null) {
					row.func_218657_a("ThreatSnapshot", threatSnapshotToNbt(threatSnapshot));
				}
				return row;
			}

			/**
			 * DefenderDamage is optional, so rows without it load with 0. If present, it must be a
			 * finite non-negative double.
			 */
			private static AssaultParticipant fromNbt(CompoundNBT row) {
				if (!row.func_186855_b("PlayerId")) {
					throw new IllegalStateException("Stormsteel participant is missing a player id.");
				}
				requireExactTag(row, "FirstSeenAt", TAG_LONG, "participant first-seen tick");
				requireExactTag(row, "LastSeenAt", TAG_LONG, "participant last-seen tick");
				requireExactTag(row, "FacilityDamage", TAG_DOUBLE, "participant damage");
				requireExactTag(row, "AcceptedHits", TAG_INT, "participant hit count");
				long first = nonNegative(row.func_74763_f("FirstSeenAt"), "participant first-seen tick");
				AssaultParticipant participant = new AssaultParticipant(row.func_186857_a("PlayerId"), first);
				participant.lastSeenTick = nonNegative(row.func_74763_f("LastSeenAt"), "participant last-seen tick");
				if (participant.lastSeenTick < first) {
					throw new IllegalStateException("Stormsteel participant last-seen tick precedes first-seen tick.");
				}
				participant.facilityDamage = finiteNonNegative(row.func_74769_h("FacilityDamage"), "participant damage");
				if (row.func_74764_b("DefenderDamage")) {
					requireExactTag(row, "DefenderDamage", TAG_DOUBLE, "participant defender damage");
					participant.defenderDamage = finiteNonNegative(row.func_74769_h("DefenderDamage"),
							"participant defender damage");
				}
				participant.acceptedHits = bounded(row.func_74762_e("AcceptedHits"), 0, Integer.MAX_VALUE,
						"participant hit count");
				if (row.func_74764_b("ThreatSnapshot")) {
					if (!row.func_150297_b("ThreatSnapshot", TAG_COMPOUND)) {
						throw new IllegalStateException("Stormsteel participant threat snapshot is mistyped.");
					}
					participant.threatSnapshot = threatSnapshotFromNbt(
							participant.playerId, row.func_74775_l("ThreatSnapshot"));
				}
				return participant;
			}

			/**
			 * Copies the stored snapshot but takes both damage totals from this ledger, so readers
			 * always see current damage.
			 */
			@Nullable
			private StormsteelThreatScalingPolicy.AttackerSnapshot snapshotWithLedgerDamage() {
				if (threatSnapshot == null) {
					return null;
				}
				return StormsteelThreatScalingPolicy.AttackerSnapshot.builder(playerId)
						.level(threatSnapshot.getLevel())
						.rank(threatSnapshot.getRank())
						.effectiveStats(threatSnapshot.getEffectiveStats())
						.equipmentScore(threatSnapshot.getEquipmentScore())
						.natureCount(threatSnapshot.getNatureCount())
						.clan(threatSnapshot.hasClan())
						.kekkeiGenkai(threatSnapshot.hasKekkeiGenkai())
						.sageMode(threatSnapshot.hasSageMode())
						.activeMode(threatSnapshot.hasActiveMode())
						.activeJutsuCount(threatSnapshot.getActiveJutsuCount())
						.recentFacilityDamage(facilityDamage)
						.recentDefenderDamage(defenderDamage)
						.combatRole(threatSnapshot.getCombatRole())
						.build();
			}

			private static CompoundNBT threatSnapshotToNbt(
					StormsteelThreatScalingPolicy.AttackerSnapshot snapshot) {
				CompoundNBT row = new CompoundNBT();
				row.func_74768_a("Level", snapshot.getLevel());
				row.func_74768_a("Rank", snapshot.getRank());
				row.func_74780_a("EffectiveStats", snapshot.getEffectiveStats());
				row.func_74780_a("EquipmentScore", snapshot.getEquipmentScore());
				row.func_74768_a("NatureCount", snapshot.getNatureCount());
				row.func_74757_a("Clan", snapshot.hasClan());
				row.func_74757_a("KekkeiGenkai", snapshot.hasKekkeiGenkai());
				row.func_74757_a("SageMode", snapshot.hasSageMode());
				row.func_74757_a("ActiveMode", snapshot.hasActiveMode());
				row.func_74768_a("ActiveJutsuCount", snapshot.getActiveJutsuCount());
				row.func_74778_a("CombatRole", snapshot.getCombatRole().name());
				return row;
			}

			/**
			 * The player id comes from the ledger row, not the tag. Counts, levels and scores are
			 * checked for range before the snapshot is built.
			 */
			private static StormsteelThreatScalingPolicy.AttackerSnapshot threatSnapshotFromNbt(
					UUID playerId, CompoundNBT row) {
				requireExactTag(row, "Level", TAG_INT, "participant threat level");
				requireExactTag(row, "Rank", TAG_INT, "participant threat rank");
				requireExactTag(row, "EffectiveStats", TAG_DOUBLE, "participant threat effective stats");
				requireExactTag(row, "EquipmentScore", TAG_DOUBLE, "participant threat equipment score");
				requireExactTag(row, "NatureCount", TAG_INT, "participant threat nature count");
				requireExactTag(row, "Clan", TAG_BYTE, "participant threat clan flag");
				requireExactTag(row, "KekkeiGenkai", TAG_BYTE,
						"participant threat Kekkei Genkai flag");
				requireExactTag(row, "SageMode", TAG_BYTE, "participant threat Sage Mode flag");
				requireExactTag(row, "ActiveMode", TAG_BYTE, "participant threat active mode flag");
				requireExactTag(row, "ActiveJutsuCount", TAG_INT,
						"participant threat jutsu count");
				requireExactTag(row, "CombatRole", TAG_STRING, "participant threat role");
				StormsteelThreatScalingPolicy.CombatRole role;
				try {
					role = StormsteelThreatScalingPolicy.CombatRole
							.valueOf(row.func_74779_i("CombatRole"));
				} catch (IllegalArgumentException exception) {
					throw new IllegalStateException(
							"Stormsteel participant threat snapshot role is invalid.", exception);
				}
				double effectiveStats = finiteNonNegative(row.func_74769_h("EffectiveStats"),
						"participant threat effective stats");
				double equipmentScore = finiteNonNegative(row.func_74769_h("EquipmentScore"),
						"participant threat equipment score");
				return StormsteelThreatScalingPolicy.AttackerSnapshot.builder(playerId)
						.level(bounded(row.func_74762_e("Level"), 0, Integer.MAX_VALUE,
								"participant threat level"))
						.rank(bounded(row.func_74762_e("Rank"), 0, Integer.MAX_VALUE,
								"participant threat rank"))
						.effectiveStats(effectiveStats)
						.equipmentScore(equipmentScore)
						.natureCount(bounded(row.func_74762_e("NatureCount"), 0, Integer.MAX_VALUE,
								"participant threat nature count"))
						.clan(row.func_74767_n("Clan"))
						.kekkeiGenkai(row.func_74767_n("KekkeiGenkai"))
						.sageMode(row.func_74767_n("SageMode"))
						.activeMode(row.func_74767_n("ActiveMode"))
						.activeJutsuCount(bounded(row.func_74762_e("ActiveJutsuCount"), 0,
								Integer.MAX_VALUE, "participant threat jutsu count"))
						.combatRole(role)
						.build();
			}
		}
	}

	/**
	 * Result of beginOrResumeAssault: nothing changed, a new attempt was started and reset, or the
	 * same attempt resumed at its tier's alert level.
	 */
	enum AssaultTransition {
		UNCHANGED,
		STARTED,
		RESUMED
	}

	/**
	 * Accepts 1 to 64 characters with no leading or trailing whitespace; for example, "v1 " is
	 * rejected. Throws IllegalArgumentException.
	 */
	private static void requireVillage(String villageId, String label) {
		if (villageId == null || villageId.isEmpty() || villageId.length() > 64
				|| !villageId.equals(villageId.trim())) {
			throw new IllegalArgumentException("Stormsteel " + label + " is invalid.");
		}
	}
}
