/*
 * Describes the five starter-katana tiers as a fixed ladder in which every tier below five names a
 * kill target and the crafting materials tied to it, and tier five has neither. The constructor
 * checks these rules as each constant is built, so a bad constant fails when the enum is first
 * loaded. Both level lookup and successor lookup index values(), so the constants must stay
 * declared in level order, level 1 first.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.ResourceLocation;

/** Immutable descriptor for the explicit starter-katana progression track. */
public enum StarterKatanaTier {
	/**
	 * Kill targets grow 20, 40, 60, 100 across the four tiers that have a successor; TIER_FIVE is
	 * terminal and carries none.
	 */
	TIER_ONE(1, 20, new MaterialRequirement("iceeramen:firewood", 5)),
	TIER_TWO(2, 40, new MaterialRequirement("iceeramen:ironwood", 10)),
	TIER_THREE(3, 60, new MaterialRequirement("iceeramen:stormsteel", 15),
			new MaterialRequirement("iceeramen:aerogel", 15)),
	TIER_FOUR(4, 100, new MaterialRequirement("iceeramen:pearlstone", 25),
			new MaterialRequirement("iceeramen:brimstone", 25)),
	/**
	 * Passing no materials gives an empty varargs array, which the checks below accept only for
	 * level 5.
	 */
	TIER_FIVE(5, 0);

	public static final int MIN_LEVEL = 1;
	public static final int MAX_LEVEL = 5;

	private final int level;
	private final int killRequirement;
	private final List<MaterialRequirement> materialRequirements;

	StarterKatanaTier(int level, int killRequirement, MaterialRequirement... materialRequirements) {
		if (level < MIN_LEVEL || level > MAX_LEVEL) {
			throw new IllegalArgumentException(
					"Starter katana tier level is outside " + MIN_LEVEL + "-" + MAX_LEVEL + ": " + level + ".");
		}
		// Non-terminal tiers need real targets. The terminal tier has none.
		if (level < MAX_LEVEL && killRequirement <= 0) {
			throw new IllegalArgumentException(
					"Starter katana tier " + level + " requires a positive kill target.");
		}
		if (level == MAX_LEVEL && killRequirement != 0) {
			throw new IllegalArgumentException("Maximum starter katana tier cannot have a kill target.");
		}
		if (level < MAX_LEVEL && (materialRequirements == null || materialRequirements.length == 0)) {
			throw new IllegalArgumentException("Starter katana tier " + level + " requires upgrade materials.");
		}
		if (level == MAX_LEVEL && materialRequirements != null && materialRequirements.length != 0) {
			throw new IllegalArgumentException("Maximum starter katana tier cannot have upgrade materials.");
		}
		this.level = level;
		this.killRequirement = killRequirement;
		// The array is cloned and wrapped unmodifiable so a tier's list cannot be changed through
		// the returned list or through the array passed in.
		this.materialRequirements = materialRequirements == null
				? Collections.emptyList()
				: Collections.unmodifiableList(Arrays.asList(materialRequirements.clone()));
	}

	public int getLevel() {
		return level;
	}

	public int getKillRequirement() {
		return killRequirement;
	}

	public List<MaterialRequirement> getMaterialRequirements() {
		return materialRequirements;
	}

	public boolean hasNextTier() {
		return level < MAX_LEVEL;
	}

	public StarterKatanaTier getNextTier() {
		// On TIER_FIVE this returns TIER_FIVE itself rather than null, so callers can ask for a
		// successor without checking hasNextTier first.
		return hasNextTier() ? values()[ordinal() + 1] : this;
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
			case 5:
				return "V";
			default:
				return Integer.toString(level);
		}
	}

	public static StarterKatanaTier fromLevel(int level) {
		// Out-of-range levels are clamped rather than rejected: 0 gives TIER_ONE, 9 gives
		// TIER_FIVE, and 3 maps to index 3 - 1 = 2, which is TIER_THREE.
		int normalized = Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
		return values()[normalized - MIN_LEVEL];
	}

	public static final class MaterialRequirement {
		private final ResourceLocation itemId;
		private final int count;

		private MaterialRequirement(String itemId, int count) {
			if (itemId == null || itemId.trim().isEmpty()) {
				throw new IllegalArgumentException("Starter katana material requirement needs an item id.");
			}
			if (count <= 0) {
				throw new IllegalArgumentException(
						"Starter katana material requirement must be positive: " + count + ".");
			}
			this.itemId = new ResourceLocation(itemId);
			this.count = count;
		}

		public ResourceLocation getItemId() {
			return itemId;
		}

		public int getCount() {
			return count;
		}

		public String getTranslationKey() {
			// Builds the language key from namespace and path, so "iceeramen:firewood" becomes
			// "item.iceeramen.firewood".
			return "item." + itemId.func_110624_b() + "." + itemId.func_110623_a();
		}
	}
}
