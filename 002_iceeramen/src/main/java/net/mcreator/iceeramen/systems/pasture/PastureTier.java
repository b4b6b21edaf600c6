package net.mcreator.iceeramen.systems.pasture;

/**
 * Pasture tiers, declared from weakest to strongest (PastureBalance checks that
 * order). The level is ordinal + 1, and it is also the tier number shown to players.
 */
public enum PastureTier {
	TIER_I, TIER_II, TIER_III, TIER_IV;

	public int getLevel() {
		return ordinal() + 1;
	}

	public int getDisplayTier() {
		return getLevel();
	}

	public int getDisplayNumber() {
		return getLevel();
	}

	public boolean hasNextTier() {
		return ordinal() + 1 < values().length;
	}

	public PastureTier nextTier() {
		if (!hasNextTier()) {
			throw new IllegalStateException("Tier IV pastures cannot be upgraded.");
		}
		return values()[ordinal() + 1];
	}

	public boolean hasPreviousTier() {
		return ordinal() > 0;
	}

	public PastureTier previousTier() {
		if (!hasPreviousTier()) {
			throw new IllegalStateException("Tier I pastures have no lower tier.");
		}
		return values()[ordinal() - 1];
	}

	/**
	 * @throws IllegalArgumentException for a level outside 1 to 4
	 */
	public static PastureTier fromLevel(int level) {
		if (level < 1 || level > values().length) {
			throw new IllegalArgumentException("Unknown pasture tier level " + level + '.');
		}
		return values()[level - 1];
	}
}
