/*
 * Fixed table of five legendary tiers, each with its level, the kills needed to leave it and a
 * damage multiplier. The constructor rejects any entry that breaks these rules, so a bad edit
 * fails as soon as the enum loads.
 */
package net.mcreator.iceeramen.systems.weapons;

/**
 * Legendary weapon progression tiers with their kill targets and damage multipliers.
 */
public enum LegendaryWeaponTier {
	TIER_ONE(1, 30, 1.0),
	TIER_TWO(2, 60, 1.1),
	TIER_THREE(3, 90, 1.2),
	TIER_FOUR(4, 150, 1.35),
	TIER_FIVE(5, 0, 1.5);

	public static final int MIN_LEVEL = 1;
	public static final int MAX_LEVEL = 5;

	private final int level;
	private final int killRequirement;
	private final double damageMultiplier;

	private LegendaryWeaponTier(int level, int killRequirement, double damageMultiplier) {
		if (level < MIN_LEVEL || level > MAX_LEVEL) {
			throw new IllegalArgumentException("Legendary weapon tier is outside 1-5: " + level + ".");
		}
		// Only the last tier may have a zero kill target, which marks it as terminal.
		if (level < MAX_LEVEL && killRequirement <= 0) {
			throw new IllegalArgumentException("Upgradeable legendary tier requires a positive kill target.");
		}
		if (level == MAX_LEVEL && killRequirement != 0) {
			throw new IllegalArgumentException("Maximum legendary tier cannot have a kill target.");
		}
		if (damageMultiplier < 1.0D) {
			throw new IllegalArgumentException("Legendary damage multiplier cannot reduce base damage.");
		}
		this.level = level;
		this.killRequirement = killRequirement;
		this.damageMultiplier = damageMultiplier;
	}

	public int getLevel() {
		return this.level;
	}

	public int getKillRequirement() {
		return this.killRequirement;
	}

	public double getDamageMultiplier() {
		return this.damageMultiplier;
	}

	public boolean hasNextTier() {
		return this.level < MAX_LEVEL;
	}

	public LegendaryWeaponTier getNextTier() {
		// Relies on declaration order matching level, so ordinal+1 is the next level; the top tier
		// returns itself.
		return this.hasNextTier() ? values()[this.ordinal() + 1] : this;
	}

	public String getRomanNumeral() {
		switch (this.level) {
			case 1: return "I";
			case 2: return "II";
			case 3: return "III";
			case 4: return "IV";
			case 5: return "V";
			default: return Integer.toString(this.level);
		}
	}

	/**
	 * Clamps out-of-range levels instead of failing, then indexes by level-1. For example, 0 gives
	 * TIER_ONE and 9 gives TIER_FIVE.
	 */
	public static LegendaryWeaponTier fromLevel(int level) {
		int normalized = Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
		return values()[normalized - 1];
	}
}
