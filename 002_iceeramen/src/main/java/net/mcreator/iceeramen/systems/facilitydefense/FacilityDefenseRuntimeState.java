/*
 * Holds the live cursors of one facility-defense attempt: its generation, attacking village, start
 * tick, wave counter and next-wave tick, a stand-down deadline, a retained-engagement flag, stamps
 * of the boss deployed in it, and an ordered ledger of up to 128 participant UUIDs. create gives
 * an idle state, and restore rebuilds one from stored values, rejecting it unless validate passes.
 * A caller opens an attempt with beginOrResumeAttempt, advances it with claimWave or
 * scheduleWaveRetry, pauses or revives it with beginStandDown or resumeRetainedEngagement, and
 * ends it with closeAttempt. Village IDs are stored as VillageMissionTypes.VillageId names and
 * boss IDs pass through FacilityDefenseState.requireBossId.
 */
package net.mcreator.iceeramen.systems.facilitydefense;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;

/**
 * Mutable persistence cursors and participant ledger for an active facility
 * contract.
 */
public final class FacilityDefenseRuntimeState {
	/**
	 * Upper bound on the participant ledger; recordParticipant stops adding at this size and
	 * validate rejects a larger restored set.
	 */
	public static final int MAX_PERSISTED_PARTICIPANTS = 128;

	private long defenseGeneration;
	/**
	 * -1 means no attempt; a non-negative value together with a non-null attackingVillageId makes
	 * hasAttempt true.
	 */
	private long attemptStartedAtGameTick;
	private String attackingVillageId;
	private int waveNumber;
	private long nextWaveAtGameTick;
	/**
	 * Zero means no stand-down is running; otherwise it is the first tick at which the grace
	 * period has run out.
	 */
	private long standDownUntilGameTick;
	private boolean retainedEngagementActive;
	/**
	 * While an attempt is active, the boss ID and this field's two following stamps are either all
	 * set or all cleared (null, -1, -1), as validate checks.
	 */
	private String bossDeployedContractId;
	private long bossDeployedGeneration;
	private long bossDeployedAttemptStartedAtGameTick;
	/**
	 * closeAttempt and a fresh attempt both keep this tick, so the deployment cooldown carries
	 * across attempts; -1 means no boss was ever deployed.
	 */
	private long lastBossDeploymentGameTick;
	private final LinkedHashSet<UUID> participants;

	/**
	 * Does not validate, and unreadable village or boss IDs quietly become null here, so restore
	 * checks them first. The participants are copied into a new LinkedHashSet that keeps the
	 * source's iteration order and drops duplicates, so later changes to the caller's set do not
	 * reach this state.
	 */
	private FacilityDefenseRuntimeState(long defenseGeneration, long attemptStartedAtGameTick,
			String attackingVillageId, int waveNumber, long nextWaveAtGameTick, long standDownUntilGameTick,
			String bossDeployedContractId, long bossDeployedGeneration,
			long bossDeployedAttemptStartedAtGameTick, long lastBossDeploymentGameTick,
			Set<UUID> participants, boolean retainedEngagementActive) {
		this.defenseGeneration = defenseGeneration;
		this.attemptStartedAtGameTick = attemptStartedAtGameTick;
		this.attackingVillageId = normalizeVillage(attackingVillageId);
		this.waveNumber = waveNumber;
		this.nextWaveAtGameTick = nextWaveAtGameTick;
		this.standDownUntilGameTick = standDownUntilGameTick;
		this.retainedEngagementActive = retainedEngagementActive;
		this.bossDeployedContractId = normalizeBossId(bossDeployedContractId);
		this.bossDeployedGeneration = bossDeployedGeneration;
		this.bossDeployedAttemptStartedAtGameTick = bossDeployedAttemptStartedAtGameTick;
		this.lastBossDeploymentGameTick = lastBossDeploymentGameTick;
		this.participants = new LinkedHashSet<>();
		if (participants != null) {
			this.participants.addAll(participants);
		}
	}

	public enum AttemptTransition {
		STARTED, RESUMED
	}

	public static FacilityDefenseRuntimeState create() {
		return new FacilityDefenseRuntimeState(0L, -1L, null, 0, 0L, 0L, null, -1L, -1L, -1L,
				Collections.emptySet(), false);
	}

	/**
	 * Overload for stored data without the retained-engagement flag, which then reads as false.
	 */
	public static FacilityDefenseRuntimeState restore(long defenseGeneration, long attemptStartedAtGameTick,
			String attackingVillageId, int waveNumber, long nextWaveAtGameTick, long standDownUntilGameTick,
			String bossDeployedContractId, long bossDeployedGeneration,
			long bossDeployedAttemptStartedAtGameTick, long lastBossDeploymentGameTick,
			Set<UUID> participants) {
		return restore(defenseGeneration, attemptStartedAtGameTick, attackingVillageId, waveNumber,
				nextWaveAtGameTick, standDownUntilGameTick, bossDeployedContractId, bossDeployedGeneration,
				bossDeployedAttemptStartedAtGameTick, lastBossDeploymentGameTick, participants, false);
	}

	public static FacilityDefenseRuntimeState restore(long defenseGeneration, long attemptStartedAtGameTick,
			String attackingVillageId, int waveNumber, long nextWaveAtGameTick, long standDownUntilGameTick,
			String bossDeployedContractId, long bossDeployedGeneration,
			long bossDeployedAttemptStartedAtGameTick, long lastBossDeploymentGameTick,
			Set<UUID> participants, boolean retainedEngagementActive) {
		// Without this check, an unparseable village would turn into null in the constructor and
		// the record would read as having no attempt instead of failing.
		if (attackingVillageId != null && normalizeVillage(attackingVillageId) == null)
			throw new IllegalStateException("Facility-defense attacking village ID is invalid.");
		if (bossDeployedContractId != null && normalizeBossId(bossDeployedContractId) == null)
			throw new IllegalStateException("Facility-defense deployed boss contract ID is invalid.");
		FacilityDefenseRuntimeState state = new FacilityDefenseRuntimeState(defenseGeneration,
				attemptStartedAtGameTick, attackingVillageId, waveNumber, nextWaveAtGameTick, standDownUntilGameTick,
				bossDeployedContractId, bossDeployedGeneration, bossDeployedAttemptStartedAtGameTick,
				lastBossDeploymentGameTick, participants, retainedEngagementActive);
		state.validate();
		return state;
	}

	/**
	 * Goes through restore, so the copy is revalidated and owns its own participant set.
	 */
	public FacilityDefenseRuntimeState copy() {
		return restore(this.defenseGeneration, this.attemptStartedAtGameTick, this.attackingVillageId,
				this.waveNumber, this.nextWaveAtGameTick, this.standDownUntilGameTick,
				this.bossDeployedContractId, this.bossDeployedGeneration,
				this.bossDeployedAttemptStartedAtGameTick, this.lastBossDeploymentGameTick, this.participants,
				this.retainedEngagementActive);
	}

	public long getDefenseGeneration() {
		return this.defenseGeneration;
	}

	public long getAttemptStartedAtGameTick() {
		return this.attemptStartedAtGameTick;
	}

	public String getAttackingVillageId() {
		return this.attackingVillageId;
	}

	public int getWaveNumber() {
		return this.waveNumber;
	}

	public long getNextWaveAtGameTick() {
		return this.nextWaveAtGameTick;
	}

	public long getStandDownUntilGameTick() {
		return this.standDownUntilGameTick;
	}

	public boolean isRetainedEngagementActive() {
		return this.retainedEngagementActive;
	}

	public String getBossDeployedContractId() {
		return this.bossDeployedContractId;
	}

	public long getBossDeployedGeneration() {
		return this.bossDeployedGeneration;
	}

	public long getBossDeployedAttemptStartedAtGameTick() {
		return this.bossDeployedAttemptStartedAtGameTick;
	}

	public long getLastBossDeploymentGameTick() {
		return this.lastBossDeploymentGameTick;
	}

	/**
	 * Returns an insertion-ordered snapshot that callers cannot modify; later recordParticipant
	 * calls do not show in it.
	 */
	public Set<UUID> getParticipants() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(this.participants));
	}

	public boolean hasAttempt() {
		return this.attackingVillageId != null && this.attemptStartedAtGameTick >= 0L;
	}

	/**
	 * The given village is normalized the same way stored IDs are, so a null or unparseable value
	 * never matches; generation, start tick and village must all agree.
	 */
	public boolean matchesAttempt(long generation, long attemptStartedAt, String attackingVillage) {
		String village = normalizeVillage(attackingVillage);
		return hasAttempt() && this.defenseGeneration == generation
				&& this.attemptStartedAtGameTick == attemptStartedAt && this.attackingVillageId.equals(village);
	}

	public boolean hasParticipant(UUID playerId) {
		return playerId != null && this.participants.contains(playerId);
	}

	/**
	 * Example: with a deadline of 1200, tick 1199 is inside and 1200 is not; a deadline of 0
	 * leaves every tick outside.
	 */
	public boolean isInsideStandDown(long gameTick) {
		return hasAttempt() && gameTick >= 0L && gameTick < this.standDownUntilGameTick;
	}

	/**
	 * Negative ticks, generation or delay and an unparseable village throw
	 * IllegalArgumentException. Returns RESUMED when an attempt with the same generation and
	 * village already exists, whatever its start tick.
	 */
	public AttemptTransition beginOrResumeAttempt(long generation, String attackingVillage, long gameTick,
			long firstWaveDelayTicks) {
		requireTime(generation, "Defense generation");
		requireTime(gameTick, "Defense attempt tick");
		requireTime(firstWaveDelayTicks, "First-wave delay");
		String village = requireVillage(attackingVillage);
		// Resuming only cancels a pending stand-down and the retained flag; waves, next-wave tick,
		// participants and boss stamps are kept.
		if (hasAttempt() && this.defenseGeneration == generation && this.attackingVillageId.equals(village)) {
			this.standDownUntilGameTick = 0L;
			this.retainedEngagementActive = false;
			return AttemptTransition.RESUMED;
		}
		// A different generation or village replaces the attempt outright. Example: tick 1000 with
		// delay 200 gives wave 0 and the first wave due at 1200.
		this.defenseGeneration = generation;
		this.attemptStartedAtGameTick = gameTick;
		this.attackingVillageId = village;
		this.waveNumber = 0;
		this.nextWaveAtGameTick = saturatedAdd(gameTick, firstWaveDelayTicks);
		this.standDownUntilGameTick = 0L;
		this.retainedEngagementActive = false;
		this.bossDeployedContractId = null;
		this.bossDeployedGeneration = -1L;
		this.bossDeployedAttemptStartedAtGameTick = -1L;
		this.participants.clear();
		return AttemptTransition.STARTED;
	}

	/**
	 * Returns the stand-down deadline, or 0 when there is no attempt.
	 */
	public long beginStandDown(long gameTick, long graceTicks) {
		requireTime(gameTick, "Defense stand-down tick");
		requireTime(graceTicks, "Defense stand-down grace");
		if (!hasAttempt())
			return 0L;
		this.retainedEngagementActive = false;
		// Only the first call sets the deadline, so repeated calls do not push it back: at tick
		// 500 with grace 100 it becomes 600, and a later call at 550 still returns 600.
		if (this.standDownUntilGameTick == 0L)
			this.standDownUntilGameTick = saturatedAdd(gameTick, graceTicks);
		return this.standDownUntilGameTick;
	}

	/**
	 * Returns true only when this call switches the flag on; it fails with no attempt, after a
	 * running stand-down has expired, or when the flag is already set.
	 */
	public boolean resumeRetainedEngagement(long gameTick) {
		requireTime(gameTick, "Retained defense engagement tick");
		if (!hasAttempt() || (this.standDownUntilGameTick > 0L && gameTick >= this.standDownUntilGameTick))
			return false;
		if (this.retainedEngagementActive)
			return false;
		// Clearing the deadline keeps validate's rule that a retained engagement and a stand-down
		// are never both set.
		this.standDownUntilGameTick = 0L;
		this.retainedEngagementActive = true;
		return true;
	}

	/**
	 * Keeps defenseGeneration and lastBossDeploymentGameTick; every other field returns to the
	 * values validate requires of an idle state.
	 */
	public void closeAttempt() {
		this.attemptStartedAtGameTick = -1L;
		this.attackingVillageId = null;
		this.waveNumber = 0;
		this.nextWaveAtGameTick = 0L;
		this.standDownUntilGameTick = 0L;
		this.retainedEngagementActive = false;
		this.bossDeployedContractId = null;
		this.bossDeployedGeneration = -1L;
		this.bossDeployedAttemptStartedAtGameTick = -1L;
		this.participants.clear();
	}

	public void recordParticipant(UUID playerId) {
		if (playerId == null || this.participants.contains(playerId))
			return;
		// A full ledger silently ignores further participants.
		if (this.participants.size() >= MAX_PERSISTED_PARTICIPANTS)
			return;
		this.participants.add(playerId);
	}

	/**
	 * Throws IllegalStateException with no attempt, and ArithmeticException if the counter would
	 * pass Integer.MAX_VALUE.
	 */
	public int claimWave(long gameTick, long waveIntervalTicks) {
		requireTime(gameTick, "Defense wave tick");
		requireTime(waveIntervalTicks, "Defense wave interval");
		if (!hasAttempt())
			throw new IllegalStateException("A defense wave requires an active attempt.");
		this.waveNumber = Math.addExact(this.waveNumber, 1);
		// The next wave is timed from the claim tick, not from the earlier schedule: claiming at
		// tick 1800 with interval 600 sets 2400.
		this.nextWaveAtGameTick = saturatedAdd(gameTick, waveIntervalTicks);
		return this.waveNumber;
	}

	/**
	 * Moves only the next-wave tick and leaves the counter alone; unlike claimWave, it does
	 * nothing when there is no attempt.
	 */
	public void scheduleWaveRetry(long gameTick, long retryTicks) {
		requireTime(gameTick, "Defense wave retry tick");
		requireTime(retryTicks, "Defense wave retry delay");
		if (!hasAttempt())
			return;
		this.nextWaveAtGameTick = saturatedAdd(gameTick, retryTicks);
	}

	/**
	 * Stamps count only when they match the current generation and start tick; resuming keeps
	 * both, so a boss deployed before a resume still counts.
	 */
	public boolean wasBossDeployedForCurrentAttempt() {
		return hasAttempt() && this.bossDeployedContractId != null
				&& this.bossDeployedGeneration == this.defenseGeneration
				&& this.bossDeployedAttemptStartedAtGameTick == this.attemptStartedAtGameTick;
	}

	/**
	 * Example: with the last deployment at 1000 and a cooldown of 600, a boss is allowed at 1600
	 * but not at 1599; a stored -1 skips the cooldown.
	 */
	public boolean canDeployBoss(long gameTick, long cooldownTicks) {
		requireTime(gameTick, "Boss deployment tick");
		requireTime(cooldownTicks, "Boss deployment cooldown");
		return hasAttempt() && !wasBossDeployedForCurrentAttempt()
				&& (this.lastBossDeploymentGameTick < 0L
						|| elapsedAtLeast(this.lastBossDeploymentGameTick, gameTick, cooldownTicks));
	}

	/**
	 * Does not consult canDeployBoss; an invalid contract ID throws IllegalArgumentException
	 * before any field changes.
	 */
	public void markBossDeployed(String contractId, long gameTick) {
		requireTime(gameTick, "Boss deployment tick");
		if (!hasAttempt())
			throw new IllegalStateException("A boss deployment requires an active defense attempt.");
		this.bossDeployedContractId = FacilityDefenseState.requireBossId(contractId);
		this.bossDeployedGeneration = this.defenseGeneration;
		this.bossDeployedAttemptStartedAtGameTick = this.attemptStartedAtGameTick;
		this.lastBossDeploymentGameTick = gameTick;
	}

	public void validate() {
		if (this.defenseGeneration < 0L || this.waveNumber < 0 || this.nextWaveAtGameTick < 0L
				|| this.standDownUntilGameTick < 0L
				|| this.bossDeployedGeneration < -1L || this.bossDeployedAttemptStartedAtGameTick < -1L
				|| this.lastBossDeploymentGameTick < -1L
				|| this.participants.size() > MAX_PERSISTED_PARTICIPANTS
				|| this.participants.contains(null)) {
			throw new IllegalStateException("Facility-defense runtime cursors are invalid.");
		}
		// An idle state must match what create and closeAttempt leave behind; only the generation
		// and last deployment tick may differ.
		if (!hasAttempt()) {
			if (this.attemptStartedAtGameTick != -1L || this.attackingVillageId != null
					|| this.waveNumber != 0 || this.nextWaveAtGameTick != 0L
					|| this.standDownUntilGameTick != 0L || this.retainedEngagementActive
					|| this.bossDeployedContractId != null
					|| this.bossDeployedGeneration != -1L
					|| this.bossDeployedAttemptStartedAtGameTick != -1L
					|| !this.participants.isEmpty()) {
				throw new IllegalStateException("An inactive facility defense retains attempt state.");
			}
			return;
		}
		requireVillage(this.attackingVillageId);
		// An active attempt needs a non-negative start, at most one of stand-down and retained
		// engagement, and boss ID, generation and start stamps all set or all unset.
		if (this.attemptStartedAtGameTick < 0L
				|| (this.retainedEngagementActive && this.standDownUntilGameTick != 0L)
				|| (this.bossDeployedContractId == null) != (this.bossDeployedGeneration == -1L)
				|| (this.bossDeployedGeneration == -1L) != (this.bossDeployedAttemptStartedAtGameTick == -1L))
			throw new IllegalStateException("An active facility-defense attempt is incomplete.");
	}

	/**
	 * Returns false when there is no earlier tick or the clock is before it, so a tick below the
	 * stored one never ends a cooldown.
	 */
	private static boolean elapsedAtLeast(long since, long now, long delay) {
		if (since < 0L || now < since)
			return false;
		return now - since >= delay;
	}

	private static String requireVillage(String value) {
		String normalized = normalizeVillage(value);
		if (normalized == null)
			throw new IllegalArgumentException("A canonical attacking village ID is required.");
		return normalized;
	}

	/**
	 * Stores the parsed VillageId's name, so every accepted form is kept in one spelling;
	 * unparseable input yields null.
	 */
	private static String normalizeVillage(String value) {
		if (value == null)
			return null;
		VillageMissionTypes.VillageId village = VillageMissionTypes.VillageId.parse(value);
		return village == null ? null : village.name();
	}

	/**
	 * Turns requireBossId's IllegalArgumentException into null so the constructor can take raw
	 * values.
	 */
	private static String normalizeBossId(String value) {
		if (value == null)
			return null;
		try {
			return FacilityDefenseState.requireBossId(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	private static void requireTime(long value, String label) {
		if (value < 0L)
			throw new IllegalArgumentException(label + " cannot be negative.");
	}

	/**
	 * Every caller here checks both operands with requireTime first, so only upward overflow
	 * occurs: Long.MAX_VALUE - 10 plus 20 yields Long.MAX_VALUE.
	 */
	private static long saturatedAdd(long left, long right) {
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}
}
