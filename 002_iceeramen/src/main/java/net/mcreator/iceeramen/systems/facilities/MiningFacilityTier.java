package net.mcreator.iceeramen.systems.facilities;

/**
 * Mining facility tiers, declared from weakest to strongest (MiningFacilityBalance checks that
 * order). The level is ordinal + 1, and it is also the tier number shown to players.
 */
public enum MiningFacilityTier {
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

	public MiningFacilityTier nextTier() {
		if (!hasNextTier()) {
			throw new IllegalStateException("Tier IV mining facilities cannot be upgraded.");
		}
		return values()[ordinal() + 1];
	}

	public boolean hasPreviousTier() {
		return ordinal() > 0;
	}

	public MiningFacilityTier previousTier() {
		if (!hasPreviousTier()) {
			throw new IllegalStateException("Tier I mining facilities have no lower tier.");
		}
		return values()[ordinal() - 1];
	}

	/**
	 * @throws IllegalArgumentException for a level outside 1 to 4
	 */
	public static MiningFacilityTier fromLevel(int level) {
		if (level < 1 || level > values().length) {
			throw new IllegalArgumentException("Unknown mining facility tier level " + level + '.');
		}
		return values()[level - 1];
	}
}
