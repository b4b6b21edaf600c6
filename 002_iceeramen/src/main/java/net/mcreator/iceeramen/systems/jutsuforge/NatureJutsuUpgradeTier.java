package net.mcreator.iceeramen.systems.jutsuforge;

import javax.annotation.Nullable;

/**
 * Jutsu Forge effect tiers with their damage and cooldown multipliers. Every
 * tier keeps cooldowns at full duration.
 */
public enum NatureJutsuUpgradeTier {
	/**
	 * Each level must equal its ordinal, because tryForLevel indexes values() by level and
	 * nextTier uses ordinal() + 1; reordering or inserting a constant breaks both.
	 */
	TIER_0(0, 1.0D, 1.0D),
	TIER_I(1, 1.2D, 1.0D),
	TIER_II(2, 1.5D, 1.0D),
	TIER_III(3, 1.9D, 1.0D),
	TIER_IV(4, 2.4D, 1.0D),
	TIER_V(5, 3.0D, 1.0D);

	private final int level;
	private final double damageMultiplier;
	private final double cooldownMultiplier;

	NatureJutsuUpgradeTier(int level, double damageMultiplier, double cooldownMultiplier) {
		this.level = level;
		this.damageMultiplier = damageMultiplier;
		this.cooldownMultiplier = cooldownMultiplier;
	}

	/** Numeric level of this tier, 0 to 5. */
	public int getLevel() {
		return level;
	}

	/** Damage multiplier only; cooldown duration remains unchanged. */
	public double getDamageMultiplier() {
		return damageMultiplier;
	}

	/** The cooldown duration multiplier is 1.0 for every tier. */
	public double getCooldownMultiplier() {
		return cooldownMultiplier;
	}

	/** Always 0.0, as no tier reduces cooldowns. */
	public double getCooldownReduction() {
		return 1.0D - cooldownMultiplier;
	}

	/** Always 0, as no tier reduces cooldowns. */
	public int getCooldownReductionPercent() {
		// A multiplier of 0.85 would give round(0.15 * 100) = 15.
		return (int) Math.round(getCooldownReduction() * 100.0D);
	}

	/**
	 * True for levels 0 to 4.
	 */
	public boolean hasNextTier() {
		return level < TIER_V.level;
	}

	/** Returns null only at the terminal Tier V. */
	@Nullable
	public NatureJutsuUpgradeTier nextTier() {
		return hasNextTier() ? values()[ordinal() + 1] : null;
	}

	public static NatureJutsuUpgradeTier forLevel(int level) {
		NatureJutsuUpgradeTier tier = tryForLevel(level);
		if (tier == null) {
			throw new IllegalArgumentException("Nature jutsu upgrade tier must be between 0 and 5: " + level);
		}
		return tier;
	}

	@Nullable
	public static NatureJutsuUpgradeTier tryForLevel(int level) {
		// Out-of-range levels, including negatives, give null; forLevel is the throwing variant.
		return level < 0 || level >= values().length ? null : values()[level];
	}
}
