/*
 * Defines the four persisted reinforcement tiers for village armor, each with a level from 1 to 4,
 * a short id, armor points for head, chest and feet, and a toughness that is 0.0 for every tier.
 * Saved levels map back through fromSerializedLevel, and getNextTier steps by ordinal, so both
 * depend on the constants staying declared in level order.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import javax.annotation.Nullable;

import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TranslationTextComponent;

/** Persisted tiers for village armor reinforcement. */
public enum ArmorForgeTier {
	/**
	 * Armor points rise by 0.5 per tier in every supported slot, from 1.0 at BASE to 2.5 at
	 * CHAKRA_REINFORCED.
	 */
	BASE(1, "base", 1.0D, 1.0D, 1.0D, 0.0D),
	IRON_REINFORCED(2, "iron", 1.5D, 1.5D, 1.5D, 0.0D),
	GOLD_REINFORCED(3, "gold", 2.0D, 2.0D, 2.0D, 0.0D),
	CHAKRA_REINFORCED(4, "chakra", 2.5D, 2.5D, 2.5D, 0.0D);

	public static final int MIN_LEVEL = 1;
	public static final int MAX_LEVEL = 4;

	private final int level;
	private final String id;
	private final double headArmorPoints;
	private final double chestArmorPoints;
	private final double lowerBodyArmorPoints;
	private final double armorToughness;

	ArmorForgeTier(int level, String id, double headArmorPoints, double chestArmorPoints,
			double lowerBodyArmorPoints, double armorToughness) {
		this.level = level;
		this.id = id;
		this.headArmorPoints = headArmorPoints;
		this.chestArmorPoints = chestArmorPoints;
		this.lowerBodyArmorPoints = lowerBodyArmorPoints;
		this.armorToughness = armorToughness;
	}

	public int getLevel() {
		return level;
	}

	public String getId() {
		return id;
	}

	/**
	 * FEET reads lowerBodyArmorPoints. LEGS and the hand slots are rejected by
	 * requireSupportedSlot with IllegalArgumentException before the switch, so the default branch
	 * is not reached.
	 */
	public double getArmorPoints(EquipmentSlotType slot) {
		requireSupportedSlot(slot);
		switch (slot) {
			case HEAD:
				return headArmorPoints;
			case CHEST:
				return chestArmorPoints;
			case FEET:
				return lowerBodyArmorPoints;
			default:
				throw new IllegalStateException("Unhandled village armor slot: " + slot + ".");
		}
	}

	public double getArmorToughness(EquipmentSlotType slot) {
		requireSupportedSlot(slot);
		return armorToughness;
	}

	public String getRomanNumeral() {
		switch (level) {
			case 1:
				return "I";
			case 2:
				return "II";
			case 3:
				return "III";
			case 4:
				return "IV";
			default:
				return Integer.toString(level);
		}
	}

	/**
	 * For example, IRON_REINFORCED gives tier.iceeramen.village_armor.iron.
	 */
	public String getTranslationKey() {
		return "tier.iceeramen.village_armor." + id;
	}

	public ITextComponent getDisplayName() {
		return new TranslationTextComponent(getTranslationKey());
	}

	public boolean hasNextTier() {
		return level < MAX_LEVEL;
	}

	@Nullable
	public ArmorForgeTier getNextTier() {
		// At level 4 this returns null. Otherwise it returns the next declared constant; for
		// example, BASE gives IRON_REINFORCED.
		return hasNextTier() ? values()[ordinal() + 1] : null;
	}

	@Nullable
	public static ArmorForgeTier fromSerializedLevel(int level) {
		if (level < MIN_LEVEL || level > MAX_LEVEL) {
			return null;
		}
		return values()[level - MIN_LEVEL];
	}

	private static void requireSupportedSlot(EquipmentSlotType slot) {
		if (slot != EquipmentSlotType.HEAD && slot != EquipmentSlotType.CHEST && slot != EquipmentSlotType.FEET) {
			throw new IllegalArgumentException("Unsupported village armor reinforcement slot: " + slot + ".");
		}
	}
}
