/*
 * Defines the four forge reinforcement tiers of village armor, each with a level from 1 to 4, an
 * id, armor points per slot and a toughness. Durability grows by a factor of 1.3 per completed
 * upgrade and is computed in units of ten, so results stay multiples of ten. Levels map to
 * constants by position, which lets a tier step to the next one and be restored from a stored
 * level.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import javax.annotation.Nullable;

import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;

/**
 * Constants must stay in level order with no gaps, because getNextTier and fromSerializedLevel
 * index values() by position.
 */
public enum ArmorForgeTier {
	BASE(1, "base", 1, 1, 1, 0),
	IRON_REINFORCED(2, "iron", 1.5, 1.5, 1.5, 0),
	GOLD_REINFORCED(3, "gold", 2, 2, 2, 0),
	CHAKRA_REINFORCED(4, "chakra", 2.5, 2.5, 2.5, 0);

	public static final int MIN_LEVEL = 1;
	/**
	 * This must equal the number of constants, or the next-tier and serialized lookups go out of
	 * bounds.
	 */
	public static final int MAX_LEVEL = 4;
	public static final int DURABILITY_SCALE = 10;

	public static final double DURABILITY_MULTIPLIER_PER_UPGRADE = 1.3D;

	private final int level;
	private final String id;
	private final double headArmorPoints;
	private final double chestArmorPoints;
	private final double lowerBodyArmorPoints;
	private final double armorToughness;

	ArmorForgeTier(int level, String id, double headArmor, double chestArmor, double lowerBodyArmor, double armorToughness) {
		this.level = level;
		this.id = id;
		this.headArmorPoints = headArmor;
		this.chestArmorPoints = chestArmor;
		this.lowerBodyArmorPoints = lowerBodyArmor;
		this.armorToughness = armorToughness;
	}

	public int getLevel() { return level; }
	public String getId() { return id; }
	public int getCompletedUpgradeCount() { return level - MIN_LEVEL; }
	/**
	 * 1.3 raised to the number of upgrades done: 1 for BASE and 1.69 for GOLD_REINFORCED.
	 */
	public double getDurabilityMultiplier() { return Math.pow(DURABILITY_MULTIPLIER_PER_UPGRADE, getCompletedUpgradeCount()); }

	public int getMaximumDurability(int baseMaximumDurability) {
		if (baseMaximumDurability <= 0 || baseMaximumDurability % DURABILITY_SCALE != 0) {
			throw new IllegalArgumentException("Base village armor durability must be a positive multiple of 10.");
		}
		// The value is scaled and rounded in units of ten, so the result stays a multiple of ten.
		// Example: a base of 100 at GOLD_REINFORCED gives 10 times 1.69, which is 16.9, rounded to
		// 17, then multiplied to 170.
		long formerMaximum = Math.round((baseMaximumDurability / (double) DURABILITY_SCALE) * getDurabilityMultiplier());
		long scaledMaximum = formerMaximum * DURABILITY_SCALE;
		// Because the arithmetic is done in long, an overflowing result is caught here instead of
		// wrapping around.
		if (scaledMaximum <= 0L || scaledMaximum > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Scaled village armor durability is outside the supported range.");
		}
		return (int) scaledMaximum;
	}

	/**
	 * The same value in units of ten, for example 17 for the case above.
	 */
	public int getLegacyMaximumDurability(int baseMaximumDurability) {
		return getMaximumDurability(baseMaximumDurability) / DURABILITY_SCALE;
	}

	/**
	 * FEET returns the lower body value; the check rejects LEGS and the hand slots first.
	 */
	public double getArmorPoints(EquipmentSlotType slot) {
		requireSupportedSlot(slot);
		switch (slot) {
			case HEAD: return headArmorPoints;
			case CHEST: return chestArmorPoints;
			case FEET: return lowerBodyArmorPoints;
			default: throw new IllegalStateException("Unhandled village armor slot: " + slot + ".");
		}
	}

	/**
	 * Toughness is the same for every supported slot, and it is zero in every tier.
	 */
	public double getArmorToughness(EquipmentSlotType slot) {
		requireSupportedSlot(slot);
		return armorToughness;
	}

	public String getRomanNumeral() {
		switch (level) {
			case 1: return "I";
			case 2: return "II";
			case 3: return "III";
			case 4: return "IV";
			default: return Integer.toString(level);
		}
	}

	public String getTranslationKey() { return "tier.iceeramen.village_armor." + id; }
	public ITextComponent getDisplayName() { return new TranslationTextComponent(getTranslationKey()); }

	public boolean hasNextTier() { return level < MAX_LEVEL; }

	/**
	 * Returns null for CHAKRA_REINFORCED, the top tier.
	 */
	@Nullable
	public ArmorForgeTier getNextTier() { return hasNextTier() ? values()[ordinal() + 1] : null; }

	@Nullable
	public static ArmorForgeTier fromSerializedLevel(int serializedLevel) {
		return serializedLevel >= MIN_LEVEL && serializedLevel <= MAX_LEVEL ? values()[serializedLevel - MIN_LEVEL] : null;
	}

	private static void requireSupportedSlot(EquipmentSlotType slot) {
		if (slot != EquipmentSlotType.HEAD && slot != EquipmentSlotType.CHEST && slot != EquipmentSlotType.FEET) {
			throw new IllegalArgumentException("Unsupported village armor reinforcement slot: " + slot + ".");
		}
	}
}
