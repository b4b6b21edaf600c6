/*
 * Describes one village armor piece as an immutable value and rejects inconsistent data at
 * construction. The constructor passes each argument through a check that throws
 * IllegalArgumentException on the first failure. Ids must be lowercase letters, digits or
 * underscores, the texture must be a lowercase PNG under iceeramen:textures/entities/, and the
 * slot and model type must agree. The slot is checked before the model, so the model check only
 * ever sees HEAD, CHEST or FEET.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.Locale;

import net.minecraft.inventory.EquipmentSlotType;

public final class VillageArmorDefinition {

	private final String registryPath;

	private final String villageId;

	private final String variantId;

	private final EquipmentSlotType slot;

	private final VillageArmorTier tier;

	private final String texturePath;

	private final VillageArmorModelType modelType;

	public VillageArmorDefinition(String registryPath, String villageId, String variantId, EquipmentSlotType slot, VillageArmorTier tier,
			String texturePath, VillageArmorModelType modelType) {
		this.registryPath = requirePath(registryPath, "registry path");
		this.villageId = requirePath(villageId, "village id");
		this.variantId = requirePath(variantId, "variant id");
		this.slot = requireSupportedSlot(slot);
		this.tier = requireValue(tier, "tier");
		this.texturePath = requireTexture(texturePath);
		this.modelType = requireValue(modelType, "model type");
		validateModelSlot(this.slot, this.modelType);
	}

	public String getRegistryPath() {
		return registryPath;
	}

	public String getVillageId() {
		return villageId;
	}

	public String getVariantId() {
		return variantId;
	}

	public EquipmentSlotType getSlot() {
		return slot;
	}

	public VillageArmorTier getTier() {
		return tier;
	}

	public String getTexturePath() {
		return texturePath;
	}

	public VillageArmorModelType getModelType() {
		return modelType;
	}

	private static String requirePath(String value, String label) {
		// Rejects null, empty values and anything with uppercase letters, spaces, dashes or dots.
		// For example, "leaf_chunin" passes and "Leaf-Chunin" fails.
		if (value == null || value.isEmpty() || !value.equals(value.toLowerCase(Locale.ROOT)) || !value.matches("[a-z0-9_]+")) {
			throw new IllegalArgumentException("Invalid village armor " + label + ": " + value);
		}
		return value;
	}

	private static String requireTexture(String texturePath) {
		// Only the prefix, suffix and case are checked, so a nested path such as
		// "iceeramen:textures/entities/x/y.png" is accepted.
		if (texturePath == null || !texturePath.startsWith("iceeramen:textures/entities/") || !texturePath.endsWith(".png")
				|| !texturePath.equals(texturePath.toLowerCase(Locale.ROOT))) {
			throw new IllegalArgumentException("Invalid village armor texture: " + texturePath);
		}
		return texturePath;
	}

	private static EquipmentSlotType requireSupportedSlot(EquipmentSlotType slot) {
		// LEGS is rejected because leg pieces use FEET. A null slot fails every comparison and is
		// rejected as well.
		if (slot != EquipmentSlotType.HEAD && slot != EquipmentSlotType.CHEST && slot != EquipmentSlotType.FEET) {
			throw new IllegalArgumentException("Unsupported village armor slot: " + slot);
		}
		return slot;
	}

	private static <T> T requireValue(T value, String label) {
		if (value == null) {
			throw new IllegalArgumentException("Village armor " + label + " is required.");
		}
		return value;
	}

	/**
	 * HEAD accepts only HEADBAND, CHEST accepts one of the four jacket models, and FEET accepts
	 * one of the three legwear models, so FLAK_JACKET on FEET throws.
	 */
	private static void validateModelSlot(EquipmentSlotType slot, VillageArmorModelType modelType) {
		// Any slot other than head or chest takes legwear models.
		boolean valid = slot == EquipmentSlotType.HEAD
				? modelType == VillageArmorModelType.HEADBAND
				: slot == EquipmentSlotType.CHEST
						? modelType == VillageArmorModelType.FLAK_JACKET || modelType == VillageArmorModelType.CLOUD_FLAK_JACKET
								|| modelType == VillageArmorModelType.SAND_FLAK_JACKET
								|| modelType == VillageArmorModelType.UCHIHA_POLICE_EXTENDED_JACKET
						: modelType == VillageArmorModelType.FLAK_LEGWEAR || modelType == VillageArmorModelType.SAND_FLAK_LEGWEAR
								|| modelType == VillageArmorModelType.UCHIHA_POLICE_EXTENDED_LEGWEAR;
		if (!valid) {
			throw new IllegalArgumentException(
					"Village armor model " + modelType + " does not support slot " + slot + ".");
		}
	}
}
