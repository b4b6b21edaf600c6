/*
 * Tracks per-player damage for one encounter and picks who qualifies for rewards. recordDamage
 * adds to the total and to a per-player row until freeze runs. freeze records the killer and tick
 * and keeps up to five eligible players who each hold at least a fifth of the total, rounded up.
 * markSettled needs a frozen state, reopenPrematureDeath undoes an unsettled freeze, and restore
 * loads saved fields only after validateRestoredState accepts them. Getters return unmodifiable
 * copies, so callers cannot change the internal maps.
 */
package net.mcreator.iceeramen.entity.kurama;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

final class KuramaBossRewardState {
	/**
	 * Once 64 players are tracked, new players are ignored, while existing rows keep growing.
	 */
	static final int MAX_TRACKED_CONTRIBUTORS = 64;
	/**
	 * Caps the qualifying list and is also the divisor for the contribution threshold.
	 */
	static final int MAX_QUALIFYING_CONTRIBUTORS = 5;

	private UUID encounterId;
	/**
	 * LinkedHashMap keeps first-hit order for iteration and for the copies returned by the
	 * getters.
	 */
	private final Map<UUID, Long> contributionDamage = new LinkedHashMap<>();
	private final Map<UUID, Long> frozenParticipants = new LinkedHashMap<>();
	private long totalDamageUnits;
	@Nullable
	private UUID finalKillerId;
	private long lethalGameTick;
	private boolean frozen;
	private boolean settled;

	KuramaBossRewardState(UUID encounterId) {
		this.reset(encounterId);
	}

	void reset(UUID newEncounterId) {
		if (newEncounterId == null)
			throw new IllegalArgumentException("Kurama reward encounter UUID is required.");
		this.encounterId = newEncounterId;
		this.contributionDamage.clear();
		this.frozenParticipants.clear();
		this.totalDamageUnits = 0L;
		this.finalKillerId = null;
		this.lethalGameTick = 0L;
		this.frozen = false;
		this.settled = false;
	}

	void recordDamage(@Nullable UUID eligiblePlayerId, long damageUnits) {
		if (this.frozen || damageUnits <= 0L)
			return;
		// The total grows even for null or untracked players, so such damage raises the threshold
		// for everyone.
		this.totalDamageUnits = safeAdd(this.totalDamageUnits, damageUnits);
		if (eligiblePlayerId == null)
			return;
		Long previous = this.contributionDamage.get(eligiblePlayerId);
		if (previous == null && this.contributionDamage.size() >= MAX_TRACKED_CONTRIBUTORS)
			return;
		this.contributionDamage.put(eligiblePlayerId, safeAdd(previous == null ? 0L : previous, damageUnits));
	}

	/**
	 * A second call while frozen does nothing. The iteration order of eligiblePlayerIds decides
	 * which rows are checked first.
	 */
	void freeze(@Nullable UUID lethalPlayerId, Collection<UUID> eligiblePlayerIds, long gameTick) {
		if (this.frozen)
			return;
		this.finalKillerId = lethalPlayerId;
		this.lethalGameTick = Math.max(0L, gameTick);
		this.frozenParticipants.clear();
		// With no damage recorded nobody qualifies, but the state still freezes.
		if (eligiblePlayerIds != null && this.totalDamageUnits > 0L) {
			for (UUID playerId : eligiblePlayerIds) {
				Long damage = playerId == null ? null : this.contributionDamage.get(playerId);
				if (damage != null && meetsContributionThreshold(damage, this.totalDamageUnits)) {
					this.frozenParticipants.put(playerId, damage);
					if (this.frozenParticipants.size() >= MAX_QUALIFYING_CONTRIBUTORS)
						break;
				}
			}
		}
		this.frozen = true;
	}

	void restore(UUID restoredEncounterId, long restoredTotalDamageUnits, Map<UUID, Long> restoredContributions,
			boolean restoredFrozen, @Nullable UUID restoredFinalKillerId, long restoredLethalGameTick,
			Map<UUID, Long> restoredParticipants, boolean restoredSettled) {
		// A settled state must also be frozen, and this is checked before the rest of the
		// validation.
		if (restoredSettled && !restoredFrozen)
			throw new IllegalArgumentException("A settled Kurama reward must be frozen.");
		validateRestoredState(restoredEncounterId, restoredTotalDamageUnits, restoredContributions, restoredFrozen,
				restoredParticipants);
		this.encounterId = restoredEncounterId;
		this.totalDamageUnits = restoredTotalDamageUnits;
		this.contributionDamage.clear();
		this.contributionDamage.putAll(restoredContributions);
		this.frozenParticipants.clear();
		this.frozenParticipants.putAll(restoredParticipants);
		this.frozen = restoredFrozen;
		// The killer and lethal tick are kept only for a frozen state, and negative ticks become
		// 0.
		this.finalKillerId = restoredFrozen ? restoredFinalKillerId : null;
		this.lethalGameTick = restoredFrozen ? Math.max(0L, restoredLethalGameTick) : 0L;
		this.settled = restoredSettled;
	}

	void markSettled() {
		if (!this.frozen)
			throw new IllegalStateException("An active Kurama encounter cannot be settled.");
		this.settled = true;
	}

	/**
	 * Returns false when not frozen or already settled. Otherwise it clears the freeze results but
	 * keeps the total and contributions, so recording resumes from them.
	 */
	boolean reopenPrematureDeath() {
		if (!this.frozen || this.settled)
			return false;
		this.frozen = false;
		this.finalKillerId = null;
		this.lethalGameTick = 0L;
		this.frozenParticipants.clear();
		return true;
	}

	UUID getEncounterId() {
		return this.encounterId;
	}

	long getTotalDamageUnits() {
		return this.totalDamageUnits;
	}

	Map<UUID, Long> getContributionDamage() {
		return immutableCopy(this.contributionDamage);
	}

	Map<UUID, Long> getFrozenParticipants() {
		return immutableCopy(this.frozenParticipants);
	}

	List<UUID> getFrozenParticipantIds() {
		return Collections.unmodifiableList(new ArrayList<>(this.frozenParticipants.keySet()));
	}

	@Nullable
	UUID getFinalKillerId() {
		return this.finalKillerId;
	}

	long getLethalGameTick() {
		return this.lethalGameTick;
	}

	boolean isFrozen() {
		return this.frozen;
	}

	boolean isSettled() {
		return this.settled;
	}

	static boolean meetsContributionThreshold(long playerDamageUnits, long totalDamageUnits) {
		if (playerDamageUnits <= 0L || totalDamageUnits <= 0L || playerDamageUnits > totalDamageUnits)
			return false;
		// Ceiling division by 5 in integer arithmetic. A total of 101 needs 20 + 1 = 21, and a
		// total of 100 needs 20.
		long required = (totalDamageUnits / MAX_QUALIFYING_CONTRIBUTORS)
				+ (totalDamageUnits % MAX_QUALIFYING_CONTRIBUTORS == 0L ? 0L : 1L);
		return playerDamageUnits >= required;
	}

	private static void validateRestoredState(UUID encounterId, long totalDamageUnits,
			Map<UUID, Long> contributions, boolean frozen, Map<UUID, Long> participants) {
		// Participants must be empty unless the state is frozen.
		if (encounterId == null || totalDamageUnits < 0L || contributions == null || participants == null
				|| contributions.size() > MAX_TRACKED_CONTRIBUTORS
				|| participants.size() > MAX_QUALIFYING_CONTRIBUTORS || (!frozen && !participants.isEmpty())) {
			throw new IllegalArgumentException("Malformed persisted Kurama reward state.");
		}
		long contributionSum = 0L;
		for (Map.Entry<UUID, Long> entry : contributions.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0L)
				throw new IllegalArgumentException("Malformed Kurama contribution row.");
			contributionSum = safeAdd(contributionSum, entry.getValue());
		}
		// The total also counts untracked damage, so the row sum may be lower but never higher.
		if (contributionSum > totalDamageUnits)
			throw new IllegalArgumentException("Kurama contribution damage exceeds total damage.");
		for (Map.Entry<UUID, Long> entry : participants.entrySet()) {
			Long recorded = contributions.get(entry.getKey());
			// Each participant must match its contribution row exactly and still meet the
			// threshold against the restored total.
			if (entry.getKey() == null || entry.getValue() == null || recorded == null
					|| recorded.longValue() != entry.getValue().longValue()
					|| !meetsContributionThreshold(entry.getValue(), totalDamageUnits)) {
				throw new IllegalArgumentException("Malformed frozen Kurama participant row.");
			}
		}
	}

	private static Map<UUID, Long> immutableCopy(Map<UUID, Long> values) {
		return Collections.unmodifiableMap(new LinkedHashMap<>(values));
	}

	private static long safeAdd(long first, long second) {
		// A negative second operand is rejected as well as overflow, which keeps both totals
		// non-decreasing.
		if (second < 0L || first > Long.MAX_VALUE - second)
			throw new IllegalArgumentException("Kurama reward damage overflowed.");
		return first + second;
	}
}
