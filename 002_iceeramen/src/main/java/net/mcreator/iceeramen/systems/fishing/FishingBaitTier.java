/*
 * Fixed table of five bait tiers. Each tier has a level, a registry id, a wait multiplier, a loot
 * luck bonus and a rod upgrade multiplier. Lookups go from stack to item to tier. A
 * FishingBaitItem reports its own tier, and any other item is matched by registry name against the
 * table, so any item registered under one of these ids counts as bait.
 */
package net.mcreator.iceeramen.systems.fishing;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public enum FishingBaitTier {
	/**
	 * Columns are level, registry id, wait multiplier, loot luck and rod upgrade multiplier. Each
	 * higher tier lowers the wait multiplier and raises the other two.
	 */
	BASIC(1, "iceeramen:basic_bait", 1.00D, 0.00D, 1.00D), SCENTED(2, "iceeramen:scented_bait", 0.94D, 0.45D, 1.20D),
	CHAKRA(3, "iceeramen:chakra_bait", 0.86D, 0.95D, 1.50D), MASTER(4, "iceeramen:master_bait", 0.76D, 1.55D, 1.90D),
	SAGE(5, "iceeramen:sage_bait", 0.65D, 2.20D, 2.40D);

	private final int level;
	private final ResourceLocation registryId;
	private final double waitMultiplier;
	private final double lootLuck;
	private final double rodUpgradeMultiplier;

	FishingBaitTier(int level, String registryId, double waitMultiplier, double lootLuck, double rodUpgradeMultiplier) {
		this.level = level;
		// Parsed once here, so fromId compares ResourceLocation values rather than strings.
		this.registryId = new ResourceLocation(registryId);
		this.waitMultiplier = waitMultiplier;
		this.lootLuck = lootLuck;
		this.rodUpgradeMultiplier = rodUpgradeMultiplier;
	}

	public int level() {
		return level;
	}

	public ResourceLocation registryId() {
		return registryId;
	}

	public double waitMultiplier() {
		return waitMultiplier;
	}

	public double lootLuck() {
		return lootLuck;
	}

	public double rodUpgradeMultiplier() {
		return rodUpgradeMultiplier;
	}

	/**
	 * Maps levels 1 to 5 to numerals, so CHAKRA's 3 gives "III". Any other level falls back to its
	 * decimal digits.
	 */
	public String romanTier() {
		switch (level) {
			case 1:
				return "I";
			case 2:
				return "II";
			case 3:
				return "III";
			case 4:
				return "IV";
			case 5:
				return "V";
			default:
				return Integer.toString(level);
		}
	}

	public String translationKey() {
		// Built from the constant's name, so SAGE yields tooltip.iceeramen.fishing.tier.sage.
		return "tooltip.iceeramen.fishing.tier." + name().toLowerCase(Locale.ROOT);
	}

	@Nullable
	public static FishingBaitTier fromStack(@Nullable ItemStack stack) {
		// A null or empty stack gives null before the item is looked at.
		return stack == null || stack.func_190926_b() ? null : fromItem(stack.func_77973_b());
	}

	@Nullable
	public static FishingBaitTier fromItem(@Nullable Item item) {
		if (item == null) {
			return null;
		}
		if (item instanceof FishingBaitItem) {
			return ((FishingBaitItem) item).tier();
		}
		return fromId(item.getRegistryName());
	}

	@Nullable
	public static FishingBaitTier fromId(@Nullable ResourceLocation registryId) {
		if (registryId == null) {
			return null;
		}
		// Linear scan over the constants. No match returns null, which isBait reads as not bait.
		for (FishingBaitTier tier : values()) {
			if (tier.registryId.equals(registryId)) {
				return tier;
			}
		}
		return null;
	}

	public static boolean isBait(@Nullable ItemStack stack) {
		return fromStack(stack) != null;
	}
}
