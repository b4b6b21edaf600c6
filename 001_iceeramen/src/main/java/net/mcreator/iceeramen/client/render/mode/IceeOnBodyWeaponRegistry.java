/*
 * Static client-side table that maps item registry names in the "iceeramen" namespace to a Spec:
 * body anchor, offset, mirror mode and an optional list of extra model locations. The static block
 * fills the table first and only then gathers every model location into SPECIAL_MODELS, which the
 * model registrar feeds to the loader. get resolves a stack's item to its registry key and returns
 * the matching spec, or null.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.model.ModelResourceLocation;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

@OnlyIn(Dist.CLIENT)
public final class IceeOnBodyWeaponRegistry {
	/**
	 * Insertion order is kept, so SPECIAL_MODELS lists models in registration order; registering
	 * the same item name again would replace its earlier spec.
	 */
	private static final Map<ResourceLocation, Spec> SPECS = new LinkedHashMap<ResourceLocation, Spec>();
	/**
	 * Can hold the same location more than once, since items such as gunbai and gunbai_madara
	 * share a model.
	 */
	private static final Collection<ModelResourceLocation> SPECIAL_MODELS;

	static {
		register("gunbai", BodyAnchor.BACK, "on_body_gunbai_sword");
		register("gunbai_madara", BodyAnchor.BACK, "on_body_gunbai_sword");
		register("hashirama_sword", BodyAnchor.BACK, "on_body_hashirama_sword");
		register("hiramekarei", BodyAnchor.BACK, "on_body_hiramekarei");
		register("hiramekarei_chakra_infused", BodyAnchor.BACK, "on_body_hiramekarei");
		register("kubikiribocho", BodyAnchor.BACK, "on_body_kubikiribocho_sword");
		register("nuibari", BodyAnchor.BACK, "on_body_nuibari_sword");
		register("samehada", BodyAnchor.BACK, "on_body_samehada_sword_sealed");
		register("shibuki", BodyAnchor.BACK, "on_body_shibuki_sword");
		register("kusanagi_sword", BodyAnchor.BACK, "on_body_kusanagi_sword_sheathed");
		register("ice_sword", BodyAnchor.WAIST, "on_body_katana_itachi_sheathed");
		register("itachi_katana", BodyAnchor.WAIST, MirrorMode.SECOND_COPY, "on_body_katana_itachi_sheathed");
		register("kiba_blades", BodyAnchor.WAIST, MirrorMode.ALWAYS, "on_body_kiba_blades");
		register("kabutowari", BodyAnchor.WAIST, "on_body_kabutowari_hammer", "on_body_kabutowari_sword");
		// With no model names the spec's list is empty, usesCustomModel is false, and the layer
		// draws the item's normal model.
		register("leaf_village_flag", BodyAnchor.BACK);
		register("sand_village_flag", BodyAnchor.BACK);
		register("rain_village_flag", BodyAnchor.BACK);
		register("mist_village_flag", BodyAnchor.BACK);
		register("cloud_village_flag", BodyAnchor.BACK);
		register("stone_village_flag", BodyAnchor.BACK);
		register("protected_leaf_village_flag", BodyAnchor.BACK);
		register("protected_sand_village_flag", BodyAnchor.BACK);
		register("protected_rain_village_flag", BodyAnchor.BACK);
		register("protected_mist_village_flag", BodyAnchor.BACK);
		register("protected_cloud_village_flag", BodyAnchor.BACK);
		register("protected_stone_village_flag", BodyAnchor.BACK);
		register("stone_katana", BodyAnchor.WAIST);
		register("wood_katana", BodyAnchor.WAIST);
		register("drago_blade", BodyAnchor.WAIST);
		register("drago_blade_core", BodyAnchor.WAIST);
		// Runs after every register call, so the list is built once from the finished table.
		List<ModelResourceLocation> models = new ArrayList<ModelResourceLocation>();
		for (Spec spec : SPECS.values()) {
			models.addAll(spec.getModelLocations());
		}
		SPECIAL_MODELS = Collections.unmodifiableList(models);
	}

	private IceeOnBodyWeaponRegistry() {
	}

	/**
	 * Returns null for a null or empty stack, an item with no registry key, or an item not in the
	 * table.
	 */
	public static Spec get(ItemStack stack) {
		if (stack == null || stack.func_190926_b()) {
			return null;
		}
		Item item = stack.func_77973_b();
		ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
		return key == null ? null : SPECS.get(key);
	}

	public static Collection<ModelResourceLocation> getSpecialModels() {
		return SPECIAL_MODELS;
	}

	/**
	 * Items registered without a mirror mode get NONE.
	 */
	private static void register(String itemName, BodyAnchor anchor, String... modelNames) {
		register(itemName, anchor, MirrorMode.NONE, modelNames);
	}

	private static void register(String itemName, BodyAnchor anchor, MirrorMode mirrorMode, String... modelNames) {
		List<ModelResourceLocation> models = new ArrayList<ModelResourceLocation>();
		for (String modelName : modelNames) {
			// "on_body_kiba_blades" becomes iceeramen:on_body_kiba_blades with the "inventory"
			// variant.
			models.add(new ModelResourceLocation("iceeramen:" + modelName, "inventory"));
		}
		// Every spec gets the same Vector3d.field_186680_a offset.
		SPECS.put(new ResourceLocation("iceeramen", itemName), new Spec(anchor, Vector3d.field_186680_a, mirrorMode, models));
	}

	public enum BodyAnchor {
		BACK,
		WAIST
	}

	public enum MirrorMode {
		NONE,
		ALWAYS,
		SECOND_COPY
	}

	public static final class Spec {
		private final BodyAnchor anchor;
		private final Vector3d offset;
		private final MirrorMode mirrorMode;
		private final List<ModelResourceLocation> modelLocations;

		private Spec(BodyAnchor anchor, Vector3d offset, MirrorMode mirrorMode, List<ModelResourceLocation> modelLocations) {
			this.anchor = anchor;
			this.offset = offset;
			this.mirrorMode = mirrorMode;
			// The list is copied and wrapped, so later changes to the caller's list cannot reach
			// the spec.
			this.modelLocations = Collections.unmodifiableList(new ArrayList<ModelResourceLocation>(modelLocations));
		}

		public BodyAnchor getAnchor() {
			return this.anchor;
		}

		public Vector3d getOffset() {
			return this.offset;
		}

		public MirrorMode getMirrorMode() {
			return this.mirrorMode;
		}

		public List<ModelResourceLocation> getModelLocations() {
			return this.modelLocations;
		}

		public boolean usesCustomModel() {
			return !this.modelLocations.isEmpty();
		}
	}
}
