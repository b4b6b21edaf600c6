/*
 * Arithmetic that turns rod and bait tiers into wait time, loot luck and rod upgrade chance. Each
 * method combines the tier values with the vanilla figure or a base chance and clamps the result
 * to the public limits. Null tiers or non-finite results throw.
 */
package net.mcreator.iceeramen.systems.fishing;

public final class FishingChanceService {
	public static final int MINIMUM_WAIT_TICKS = 60;
	public static final double MAXIMUM_ROD_UPGRADE_CHANCE = 0.02D;
	public static final float BASE_LOOT_LUCK_PENALTY = 1.25F;
	public static final float MINIMUM_EFFECTIVE_LUCK = -2.0F;
	public static final float MAXIMUM_EFFECTIVE_LUCK = 6.0F;

	private FishingChanceService() {
	}

	public static int adjustWaitTicks(int vanillaAdjustedWaitTicks, FishingRodTier rodTier, FishingBaitTier baitTier) {
		if (rodTier == null || baitTier == null) {
			throw new IllegalArgumentException("Fishing wait adjustment requires rod and bait tiers.");
		}
		// With 300 ticks, a rod multiplier of 0.9 and SAGE bait at 0.65, the result is 175.5,
		// which rounds to 176. Anything below 60 is raised to 60.
		double adjusted = vanillaAdjustedWaitTicks * rodTier.waitMultiplier() * baitTier.waitMultiplier();
		if (!Double.isFinite(adjusted)) {
			throw new IllegalStateException("Fishing wait calculation is not finite.");
		}
		return Math.max(MINIMUM_WAIT_TICKS, (int) Math.round(adjusted));
	}

	public static float effectiveLootLuck(float vanillaLuck, FishingRodTier rodTier, FishingBaitTier baitTier) {
		if (rodTier == null || baitTier == null) {
			throw new IllegalArgumentException("Fishing loot luck requires rod and bait tiers.");
		}
		// Starts 1.25 below the vanilla luck and is clamped to -2..6. With luck 0 and a rod bonus
		// of 0, BASIC bait gives -1.25 and SAGE gives 0.95.
		float result = (float) (vanillaLuck - BASE_LOOT_LUCK_PENALTY + rodTier.lootLuck() + baitTier.lootLuck());
		return Math.max(MINIMUM_EFFECTIVE_LUCK, Math.min(MAXIMUM_EFFECTIVE_LUCK, result));
	}

	public static double rodUpgradeChance(FishingRodTier rodTier, FishingBaitTier baitTier, int luckOfTheSeaLevel) {
		if (rodTier == null || baitTier == null) {
			throw new IllegalArgumentException("Fishing rod upgrade chance requires rod and bait tiers.");
		}
		double baseChance = rodTier.baseUpgradeChance();
		// A rod with no next tier or no positive base chance returns 0.
		if (baseChance <= 0.0D || rodTier.nextTier() == null) {
			return 0.0D;
		}
		int luck = Math.max(0, Math.min(3, luckOfTheSeaLevel));
		// Each Luck of the Sea level adds 10 percent. A base of 0.01 with rod multiplier 1.0,
		// SAGE's 2.40 and level 3 gives 0.0312, which is capped to 0.02.
		double result = baseChance * rodTier.upgradeMultiplier() * baitTier.rodUpgradeMultiplier() * (1.0D + 0.10D * luck);
		if (!Double.isFinite(result) || result < 0.0D) {
			throw new IllegalStateException("Fishing rod upgrade chance is invalid.");
		}
		return Math.min(MAXIMUM_ROD_UPGRADE_CHANCE, result);
	}
}
