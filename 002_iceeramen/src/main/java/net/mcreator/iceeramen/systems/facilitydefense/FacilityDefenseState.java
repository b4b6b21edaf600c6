/*
 * Keeps a purchased facility's durable defense settings: a guard tier from 0 up to a maximum of at
 * most 16, an optional boss contract ID, and the tick before which no other boss may be hired.
 * Each mutator adds one to the epoch of whatever it touches, and validate requires the guard epoch
 * to be at least the tier. upgradeGuardTier, hireBoss and applyDestructionPenalty each revalidate
 * after changing fields. requireBossId is also the boss ID check the runtime state uses.
 */
package net.mcreator.iceeramen.systems.facilitydefense;

import java.util.Locale;

/**
 * Persisted upgrade and boss-contract cursors for a purchased facility.
 */
public final class FacilityDefenseState {
	public static final int ABSOLUTE_MAX_GUARD_TIER = 16;

	/**
	 * normalizeBossId rejects longer IDs.
	 */
	public static final int MAX_BOSS_CONTRACT_ID_LENGTH = 39;

	private int guardTier;
	private long guardEpoch;
	private String bossContractId;
	private long bossContractEpoch;
	/**
	 * 0 means no cooldown; validate requires 0 whenever there is no contract.
	 */
	private long bossReplacementAvailableAtGameTick;

	private FacilityDefenseState(int guardTier, long guardEpoch, String bossContractId, long bossContractEpoch,
			long bossReplacementAvailableAtGameTick) {
		this.guardTier = guardTier;
		this.guardEpoch = guardEpoch;
		this.bossContractId = normalizeBossId(bossContractId);
		this.bossContractEpoch = bossContractEpoch;
		this.bossReplacementAvailableAtGameTick = bossReplacementAvailableAtGameTick;
	}

	public static FacilityDefenseState create() {
		return new FacilityDefenseState(0, 0L, null, 0L, 0L);
	}

	/**
	 * Validates against ABSOLUTE_MAX_GUARD_TIER, so any stored tier up to 16 loads regardless of
	 * the configured maximum.
	 */
	public static FacilityDefenseState restore(int guardTier, long guardEpoch, String bossContractId,
			long bossContractEpoch, long bossReplacementAvailableAtGameTick) {
		FacilityDefenseState state = new FacilityDefenseState(guardTier, guardEpoch, bossContractId, bossContractEpoch,
				bossReplacementAvailableAtGameTick);
		state.validate(ABSOLUTE_MAX_GUARD_TIER);
		return state;
	}

	public FacilityDefenseState copy() {
		return restore(this.guardTier, this.guardEpoch, this.bossContractId, this.bossContractEpoch,
				this.bossReplacementAvailableAtGameTick);
	}

	public int getGuardTier() {
		return this.guardTier;
	}

	public long getGuardEpoch() {
		return this.guardEpoch;
	}

	public String getBossContractId() {
		return this.bossContractId;
	}

	public boolean hasBossContract() {
		return this.bossContractId != null;
	}

	public long getBossContractEpoch() {
		return this.bossContractEpoch;
	}

	public long getBossReplacementAvailableAtGameTick() {
		return this.bossReplacementAvailableAtGameTick;
	}

	/**
	 * With the cooldown at 0, every non-negative tick qualifies; negative ticks never do.
	 */
	public boolean isBossReplacementAvailableAt(long gameTick) {
		return gameTick >= 0L && gameTick >= this.bossReplacementAvailableAtGameTick;
	}

	/**
	 * Advances the visible purchase tier and its epoch together.
	 */
	public int upgradeGuardTier(int maximumGuardTier) {
		requireMaximumGuardTier(maximumGuardTier);
		if (this.guardTier >= maximumGuardTier)
			throw new IllegalStateException("This defense has reached its maximum guard tier.");
		// Example: tier 3 with epoch 5 becomes tier 4 with epoch 6; at the maximum the method
		// throws instead.
		this.guardTier = Math.addExact(this.guardTier, 1);
		this.guardEpoch = Math.addExact(this.guardEpoch, 1L);
		validate(maximumGuardTier);
		return this.guardTier;
	}

	public void applyDestructionPenalty() {
		// Drops one tier, floored at 0, but still bumps the guard epoch at tier 0. The contract is
		// cancelled, its epoch bumped and the cooldown cleared, as validate demands for an empty
		// contract.
		this.guardTier = Math.max(0, this.guardTier - 1);
		this.guardEpoch = Math.addExact(this.guardEpoch, 1L);
		this.bossContractId = null;
		this.bossContractEpoch = Math.addExact(this.bossContractEpoch, 1L);
		this.bossReplacementAvailableAtGameTick = 0L;
		validate(ABSOLUTE_MAX_GUARD_TIER);
	}

	/**
	 * Hires a replacement only when guards are maxed, the durable cooldown is
	 * clear, and the boss is not already active.
	 */
	public boolean hireBoss(String bossId, long gameTick, long replacementCooldownTicks, int maximumGuardTier) {
		// Checks run in order (maximum range, ID form, timing, tier, cooldown), and each failure
		// throws before any field changes.
		requireMaximumGuardTier(maximumGuardTier);
		String canonicalBossId = requireBossId(bossId);
		if (gameTick < 0L || replacementCooldownTicks < 0L)
			throw new IllegalArgumentException("Boss contract timing cannot be negative.");
		if (this.guardTier < maximumGuardTier)
			throw new IllegalStateException("The highest guard tier is required before hiring a boss.");
		if (!isBossReplacementAvailableAt(gameTick))
			throw new IllegalStateException("The boss replacement cooldown is still active.");
		// Rehiring the current boss returns false and leaves the epoch and cooldown untouched.
		if (canonicalBossId.equals(this.bossContractId))
			return false;
		this.bossContractId = canonicalBossId;
		this.bossContractEpoch = Math.addExact(this.bossContractEpoch, 1L);
		// Example: hiring at tick 1000 with a 24000-tick cooldown sets 25000.
		this.bossReplacementAvailableAtGameTick = saturatedAdd(gameTick, replacementCooldownTicks);
		validate(maximumGuardTier);
		return true;
	}

	public void validate(int maximumGuardTier) {
		requireMaximumGuardTier(maximumGuardTier);
		if (this.guardTier < 0 || this.guardTier > maximumGuardTier || this.guardEpoch < 0L
				|| this.bossContractEpoch < 0L || this.bossReplacementAvailableAtGameTick < 0L) {
			throw new IllegalStateException("Facility defense tier, epoch, or cooldown is invalid.");
		}
		// Holds because each tier gain adds one to the epoch, and a loss adds one as well.
		if (this.guardEpoch < this.guardTier) {
			throw new IllegalStateException("Facility defense guard epoch precedes its visible tier.");
		}
		if (this.bossContractId == null) {
			if (this.bossReplacementAvailableAtGameTick != 0L) {
				throw new IllegalStateException("An empty boss contract cannot retain a replacement cooldown.");
			}
			return;
		}
		requireBossId(this.bossContractId);
		// A contract requires at least tier 1.
		if (this.guardTier <= 0 || this.bossContractEpoch <= 0L) {
			throw new IllegalStateException("A boss contract requires purchased guards and a positive epoch.");
		}
	}

	public static String requireBossId(String value) {
		String normalized = normalizeBossId(value);
		if (normalized == null) {
			throw new IllegalArgumentException("A canonical facility-defense boss ID is required.");
		}
		return normalized;
	}

	private static String normalizeBossId(String value) {
		if (value == null)
			return null;
		// Input must already be in canonical form: " boss" or "Boss" is rejected because trimming
		// or lowercasing changed it, while "boss_1.a-b" passes.
		String normalized = value.trim().toLowerCase(Locale.ROOT);
		if (normalized.isEmpty() || normalized.length() > MAX_BOSS_CONTRACT_ID_LENGTH
				|| !normalized.equals(value) || !normalized.matches("[a-z0-9_.-]+")) {
			return null;
		}
		return normalized;
	}

	private static void requireMaximumGuardTier(int maximumGuardTier) {
		if (maximumGuardTier < 1 || maximumGuardTier > ABSOLUTE_MAX_GUARD_TIER)
			throw new IllegalArgumentException("Maximum guard tier is outside the supported range.");
	}

	/**
	 * Every caller has already rejected negative operands, so the sum can only overflow upward,
	 * and it caps at Long.MAX_VALUE.
	 */
	private static long saturatedAdd(long left, long right) {
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}
}
