/*
 * Builds, at class load, an immutable table describing how listed mod items are carried on the
 * body: the anchor point, mirror mode and the model names that draw each item. Every entry is
 * keyed by an iceeramen item id and gets the same offset constant. get resolves a stack through
 * the Forge item registry, and getAll returns the entries in registration order. Registering an id
 * twice throws, which fails class initialization.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.registries.ForgeRegistries;

/** Maps items to on-body rendering metadata. */
public final class OnBodyWeaponDefinitions {
	/**
	 * Lookup table for get, in registration order.
	 */
	private static final Map<ResourceLocation, Definition> BY_ITEM_ID;
	/**
	 * Separate snapshot of the values, returned by getAll.
	 */
	private static final Collection<Definition> DEFINITIONS;

	static {
		Map<ResourceLocation, Definition> definitions = new LinkedHashMap<>();
		// gunbai and gunbai_madara share one model name.
		register(definitions, "gunbai", BodyAnchor.BACK, "on_body_gunbai_sword");
		register(definitions, "gunbai_madara", BodyAnchor.BACK, "on_body_gunbai_sword");
		register(definitions, "hashirama_sword", BodyAnchor.BACK, "on_body_hashirama_sword");
		register(definitions, "hiramekarei", BodyAnchor.BACK, "on_body_hiramekarei");
		register(definitions, "hiramekarei_chakra_infused", BodyAnchor.BACK, "on_body_hiramekarei");
		register(definitions, "kubikiribocho", BodyAnchor.BACK, "on_body_kubikiribocho_sword");
		register(definitions, "nuibari", BodyAnchor.BACK, "on_body_nuibari_sword");
		register(definitions, "samehada", BodyAnchor.BACK, "on_body_samehada_sword_sealed");
		register(definitions, "shibuki", BodyAnchor.BACK, "on_body_shibuki_sword");
		register(definitions, "kusanagi_sword", BodyAnchor.BACK, "on_body_kusanagi_sword_sheathed");
		// Halloween weapons are registered without model names.
		for (HalloweenWeapon weapon : HalloweenWeapon.values()) {
			// Each Halloween id gets an empty model-name list, which Definition allows. An id
			// equal to any other name registered here would throw as a duplicate.
			register(definitions, weapon.getId(), BodyAnchor.BACK);
		}
			// ice_sword reuses the Itachi katana model with no mirroring.
			register(definitions, "ice_sword", BodyAnchor.WAIST,
					"on_body_katana_itachi_sheathed");
			// Same model as ice_sword, but with SECOND_COPY mirroring.
			register(definitions, "itachi_katana", BodyAnchor.WAIST,
					MirrorMode.SECOND_COPY, "on_body_katana_itachi_sheathed");
			// Kiba blades are mirrored in every case.
			register(definitions, "kiba_blades", BodyAnchor.WAIST,
					MirrorMode.ALWAYS, "on_body_kiba_blades");
			// Kabutowari is drawn from two models, hammer and sword.
			register(definitions, "kabutowari", BodyAnchor.WAIST,
					"on_body_kabutowari_hammer", "on_body_kabutowari_sword");
		// Flags and scrolls are registered with no model names.
		register(definitions, "leaf_village_flag", BodyAnchor.BACK);
		register(definitions, "sand_village_flag", BodyAnchor.BACK);
		register(definitions, "rain_village_flag", BodyAnchor.BACK);
		register(definitions, "mist_village_flag", BodyAnchor.BACK);
		register(definitions, "cloud_village_flag", BodyAnchor.BACK);
		register(definitions, "stone_village_flag", BodyAnchor.BACK);
		register(definitions, "protected_leaf_village_flag", BodyAnchor.BACK);
		register(definitions, "protected_sand_village_flag", BodyAnchor.BACK);
		register(definitions, "protected_rain_village_flag", BodyAnchor.BACK);
		register(definitions, "protected_mist_village_flag", BodyAnchor.BACK);
		register(definitions, "protected_cloud_village_flag", BodyAnchor.BACK);
		register(definitions, "protected_stone_village_flag", BodyAnchor.BACK);
			register(definitions, "shinobi_scroll", BodyAnchor.BACK);
			register(definitions, "protected_shinobi_scroll", BodyAnchor.BACK);
			register(definitions, "signed_shinobi_scroll", BodyAnchor.BACK);
			register(definitions, "protected_signed_shinobi_scroll", BodyAnchor.BACK);
			register(definitions, "stone_katana", BodyAnchor.WAIST);
			register(definitions, "wood_katana", BodyAnchor.WAIST);
			register(definitions, "drago_blade", BodyAnchor.WAIST);
			register(definitions, "drago_blade_core", BodyAnchor.WAIST);
		// Wraps the same LinkedHashMap. No other code keeps that map, so the view cannot change
		// afterwards.
		BY_ITEM_ID = Collections.unmodifiableMap(definitions);
		// Copies the values into their own list in insertion order.
		DEFINITIONS = Collections.unmodifiableCollection(new ArrayList<>(definitions.values()));
	}

	private OnBodyWeaponDefinitions() {
	}

	@Nullable
	public static Definition get(ItemStack stack) {
		if (stack == null || stack.func_190926_b()) {
			return null;
		}
		// An item the registry has no key for returns null instead of looking up null.
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.func_77973_b());
		return itemId == null ? null : BY_ITEM_ID.get(itemId);
	}

	public static Collection<Definition> getAll() {
		return DEFINITIONS;
	}

	private static void register(Map<ResourceLocation, Definition> definitions,
			String itemName, BodyAnchor anchor, String... modelNames) {
		// Entries registered without a mirror mode default to NONE.
		register(definitions, itemName, anchor, MirrorMode.NONE, modelNames);
	}

	private static void register(Map<ResourceLocation, Definition> definitions,
			String itemName, BodyAnchor anchor, MirrorMode mirrorMode, String... modelNames) {
		// Every name is placed in the iceeramen namespace.
		ResourceLocation itemId = new ResourceLocation("iceeramen", itemName);
		Definition previous = definitions.put(itemId, new Definition(itemId, anchor,
				Vector3d.field_186680_a, mirrorMode, modelNames));
		if (previous != null) {
			throw new IllegalStateException("Duplicate on-body weapon definition: " + itemId + ".");
		}
	}

	/** Where a carried weapon is attached on the body. */
	public enum BodyAnchor {
		BACK,
		WAIST
	}

	/** How a carried weapon is mirrored when drawn. */
	public enum MirrorMode {
		NONE,
		ALWAYS,
		SECOND_COPY
	}

	public static final class Definition {
		private final ResourceLocation itemId;
		private final BodyAnchor anchor;
		private final Vector3d offset;
		private final MirrorMode mirrorMode;
		// Model names in the order they were registered.
		private final List<String> modelNames;

		private Definition(ResourceLocation itemId, BodyAnchor anchor,
				Vector3d offset, MirrorMode mirrorMode, String... modelNames) {
			// Any missing field fails construction, so getters never return null.
			if (itemId == null || anchor == null || offset == null || mirrorMode == null
					|| modelNames == null) {
				throw new IllegalArgumentException("On-body weapon definitions require complete metadata.");
			}
			this.itemId = itemId;
			this.anchor = anchor;
			this.offset = offset;
			this.mirrorMode = mirrorMode;
			List<String> copiedModelNames = new ArrayList<>();
			for (String modelName : modelNames) {
				// Null or whitespace-only names are rejected, but zero names are allowed.
				if (modelName == null || modelName.trim().isEmpty()) {
					throw new IllegalArgumentException("On-body weapon model names cannot be blank for " + itemId + ".");
				}
				copiedModelNames.add(modelName);
			}
			this.modelNames = Collections.unmodifiableList(copiedModelNames);
		}

		public ResourceLocation getItemId() {
			return itemId;
		}

		public BodyAnchor getAnchor() {
			return anchor;
		}

		public Vector3d getOffset() {
			return offset;
		}

		public MirrorMode getMirrorMode() {
			return mirrorMode;
		}

		public List<String> getModelNames() {
			return modelNames;
		}
	}
}
