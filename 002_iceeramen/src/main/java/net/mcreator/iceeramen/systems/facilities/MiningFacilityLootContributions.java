/*
 * Accumulates per-player damage against a facility and chooses who gets its loot. record adds
 * positive finite damage and drops unseen players once MAX_CONTRIBUTORS are held. selectRecipient
 * scans the totals under a caller's eligibility test and falls back to the capture initiator when
 * no one qualifies. snapshot and copy expose or duplicate the totals, restoreEntry refills them
 * through record's checks, and validate rechecks them.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Bounded damage ledger keyed by player UUID. It never stores players, and
 * recipient selection picks the eligible contributor with the most damage,
 * ties going to the lowest UUID.
 */
public final class MiningFacilityLootContributions {
	public static final int MAX_CONTRIBUTORS = 256;
	/**
	 * Uses UUID natural order both for breaking damage ties and for ordering snapshot output.
	 */
	private static final Comparator<UUID> UUID_ORDER = new Comparator<UUID>() {
		@Override
		public int compare(UUID first, UUID second) {
			return first.compareTo(second);
		}
	};

	/**
	 * Iteration follows first-recorded order, but the UUID tie-break makes selectRecipient's
	 * answer independent of that order.
	 */
	private final Map<UUID, Double> damageByPlayer = new LinkedHashMap<UUID, Double>();

	/**
	 * Invalid input throws before any change. Players already present keep accumulating past the
	 * cap, and only a new id is silently ignored once 256 are held. Example: 3.5 then 2.0 for one
	 * id stores 5.5.
	 */
	public void record(UUID playerId, double appliedDamage) {
		if (playerId == null)
			throw new IllegalArgumentException("Facility damage contributor is required.");
		if (!Double.isFinite(appliedDamage) || appliedDamage <= 0.0D)
			throw new IllegalArgumentException("Facility contribution damage must be finite and positive.");
		Double previous = damageByPlayer.get(playerId);
		if (previous == null && damageByPlayer.size() >= MAX_CONTRIBUTORS)
			return;
		double combined = previous == null ? 0.0D : previous.doubleValue();
		combined += appliedDamage;
		// Two finite doubles can sum to infinity, so the previous total is kept and an exception
		// is thrown.
		if (!Double.isFinite(combined))
			throw new IllegalArgumentException("Facility contribution damage overflowed.");
		damageByPlayer.put(playerId, combined);
	}

	public double getDamage(UUID playerId) {
		Double damage = damageByPlayer.get(playerId);
		return damage == null ? 0.0D : damage.doubleValue();
	}

	public int size() {
		return damageByPlayer.size();
	}

	public boolean isEmpty() {
		return damageByPlayer.isEmpty();
	}

	/**
	 * winningDamage starts at -1 while stored damage is always positive, so the first eligible
	 * entry always wins the first comparison. Equal damage goes to the smaller UUID. Example: A
	 * and B both at 10.0 with B sorting first gives B. With no eligible contributor, the initiator
	 * is returned only if eligible, otherwise null.
	 */
	public UUID selectRecipient(Predicate<UUID> eligibility, UUID captureInitiator) {
		if (eligibility == null)
			throw new IllegalArgumentException("Facility loot eligibility predicate is required.");
		UUID winner = null;
		double winningDamage = -1.0D;
		for (Map.Entry<UUID, Double> entry : damageByPlayer.entrySet()) {
			UUID playerId = entry.getKey();
			double damage = entry.getValue().doubleValue();
			if (!eligibility.test(playerId))
				continue;
			int damageComparison = Double.compare(damage, winningDamage);
			if (damageComparison > 0
					|| damageComparison == 0 && (winner == null || UUID_ORDER.compare(playerId, winner) < 0)) {
				winner = playerId;
				winningDamage = damage;
			}
		}
		if (winner != null)
			return winner;
		return captureInitiator != null && eligibility.test(captureInitiator) ? captureInitiator : null;
	}

	/**
	 * Returns an unmodifiable, UUID-sorted copy that later record calls do not change.
	 */
	public Map<UUID, Double> snapshot() {
		List<UUID> ids = new ArrayList<UUID>(damageByPlayer.keySet());
		Collections.sort(ids, UUID_ORDER);
		LinkedHashMap<UUID, Double> sorted = new LinkedHashMap<UUID, Double>();
		for (UUID id : ids)
			sorted.put(id, damageByPlayer.get(id));
		return Collections.unmodifiableMap(sorted);
	}

	/**
	 * The new ledger has its own map, so recording into either one leaves the other unchanged.
	 */
	public MiningFacilityLootContributions copy() {
		MiningFacilityLootContributions result = new MiningFacilityLootContributions();
		result.damageByPlayer.putAll(damageByPlayer);
		return result;
	}

	public void clear() {
		damageByPlayer.clear();
	}

	/**
	 * Goes through record, so restored data obeys the same checks and cap, and a repeated id adds
	 * to its total instead of replacing it.
	 */
	void restoreEntry(UUID playerId, double damage) {
		record(playerId, damage);
	}

	/**
	 * Throws IllegalStateException on the first entry that breaks record's rules: too many
	 * players, a null key or value, or non-finite or non-positive damage.
	 */
	public void validate() {
		if (damageByPlayer.size() > MAX_CONTRIBUTORS)
			throw new IllegalStateException("Facility contribution ledger exceeds its player limit.");
		for (Map.Entry<UUID, Double> entry : damageByPlayer.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null || !Double.isFinite(entry.getValue().doubleValue())
					|| entry.getValue().doubleValue() <= 0.0D)
				throw new IllegalStateException("Facility contribution ledger contains invalid damage.");
		}
	}
}
