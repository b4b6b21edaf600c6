/*
 * Tracks the damage each player has dealt, keyed by UUID, and picks one player to receive the
 * loot. record sums positive finite damage per player and stops taking new players once
 * MAX_CONTRIBUTORS are held. selectRecipient returns the eligible player with the most damage, or
 * else a fallback. snapshot and copy hand out separate copies, and validate rejects any state that
 * record would not build.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public final class PastureLootContributions {
	public static final int MAX_CONTRIBUTORS = 256;

	/**
	 * LinkedHashMap keeps first-hit order, which snapshot and the selection loop follow.
	 */
	private final Map<UUID, Double> damage = new LinkedHashMap<UUID, Double>();

	public void record(UUID playerId, double appliedDamage) {
		if (playerId == null || !Double.isFinite(appliedDamage) || appliedDamage <= 0.0D) {
			return;
		}
		Double existing = damage.get(playerId);
		if (existing == null && damage.size() >= MAX_CONTRIBUTORS) {
			// New contributors are ignored once the cap is reached.
			return;
		}
		// Players already present keep adding damage after the cap is reached; for example, 3.0
		// then 2.5 stores 5.5.
		damage.put(playerId, existing == null ? appliedDamage : existing + appliedDamage);
	}

	public double getDamage(UUID playerId) {
		Double value = damage.get(playerId);
		return value == null ? 0.0D : value.doubleValue();
	}

	public int size() {
		return damage.size();
	}

	public boolean isEmpty() {
		return damage.isEmpty();
	}

	/**
	 * Ties go to the lower UUID, compared by signed high bits and then low bits. bestDamage starts
	 * at -1, and stored damage is positive, so the first eligible entry always takes the lead. The
	 * fallback is used only when no contributor is eligible and only if it passes eligibility
	 * itself; otherwise the result is null.
	 */
	public UUID selectRecipient(Predicate<UUID> eligibility, UUID fallback) {
		if (eligibility == null) {
			throw new IllegalArgumentException("Raid-loot eligibility is required.");
		}
		UUID best = null;
		double bestDamage = -1.0D;
		for (Map.Entry<UUID, Double> entry : damage.entrySet()) {
			if (!eligibility.test(entry.getKey())) {
				continue;
			}
			double amount = entry.getValue().doubleValue();
			if (amount > bestDamage
				|| (amount == bestDamage && best != null && compareUuid(entry.getKey(), best) < 0)) {
				best = entry.getKey();
				bestDamage = amount;
			}
		}
		return best != null ? best : (fallback != null && eligibility.test(fallback) ? fallback : null);
	}

	public Map<UUID, Double> snapshot() {
		return Collections.unmodifiableMap(new LinkedHashMap<UUID, Double>(damage));
	}

	public PastureLootContributions copy() {
		PastureLootContributions copy = new PastureLootContributions();
		copy.damage.putAll(damage);
		return copy;
	}

	public void clear() {
		damage.clear();
	}

	public void validate() {
		if (damage.size() > MAX_CONTRIBUTORS) {
			throw new IllegalStateException("Too many pasture damage contributors.");
		}
		for (Map.Entry<UUID, Double> entry : damage.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null
					|| !Double.isFinite(entry.getValue().doubleValue())
					|| entry.getValue().doubleValue() <= 0.0D) {
				throw new IllegalStateException("Invalid pasture damage contribution.");
			}
		}
	}

	private static int compareUuid(UUID left, UUID right) {
		int high = Long.compare(left.getMostSignificantBits(), right.getMostSignificantBits());
		return high != 0 ? high : Long.compare(left.getLeastSignificantBits(), right.getLeastSignificantBits());
	}
}
