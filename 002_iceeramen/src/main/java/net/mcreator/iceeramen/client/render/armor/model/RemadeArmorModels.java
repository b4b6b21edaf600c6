/*
 * Maps iceeramen armor item ids to shared geometry names and hands out one cached
 * GeoArmorBipedModel for each geometry, slot and curse level, per thread. geometry resolves an id
 * by fixed prefix and exact-name rules first, then asks TayuyaCursedSealOutfits and finally
 * ShinobiOutfitArmorItems. replaces uses that same lookup to decide whether a resource id is
 * handled here, and create builds or reuses the model, copies the default model's pose onto it and
 * sets its crouch and child flags from the wearer.
 */
package net.mcreator.iceeramen.client.render.armor.model;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.items.ShinobiOutfitArmorItems;
import net.mcreator.iceeramen.systems.items.TayuyaCursedSealOutfits;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RemadeArmorModels {
	private static final ThreadLocal<Map<String, GeoArmorBipedModel>> MODELS = ThreadLocal.withInitial(HashMap::new);

	private RemadeArmorModels() {}

	/**
	 * Returns null when no rule matches, and callers treat null as "not replaced". The local rules
	 * run before the two delegates, so an id they match never reaches the delegates.
	 */
	public static String geometry(String id) {
		if (id == null) return null;
		if (id.startsWith("uchiha_police_sasuke_") || id.startsWith("uchiha_police_fugaku_")) return "flak_jacket_leaf_uchiha";
		if (id.startsWith("leaf_armor_") || id.startsWith("uchiha_police_armor_")) return "flak_jacket_leaf";
		if (id.startsWith("cloud_armor_")) return "flak_jacket_cloud";
		if (id.startsWith("mist_armor_")) return "flak_jacket_mist";
		if (id.startsWith("sand_armor_")) return "flak_jacket_sand";
		if (id.startsWith("stone_village_armor_")) return "flak_jacket_stone";
		if (id.equals("anbu_armor_chestplate") || id.equals("anbu_armor_leggings")) return "anbu_outfit";
		if (id.startsWith("sakumo_armor_")) return "flak_jacket_leaf_sakumo";
		if (id.equals("akatsuki_cloak") || id.equals("akatsuki_cloak_white")
				|| id.equals("akatsuki_leggings") || id.equals("akatsuki_white_leggings")) return "akatsuki_cloak";
		// For example, "mizukage_robe" and "mizukage_pants" both resolve to "kage_outfit_master",
		// and "raikage_hat" resolves to "kage_hat_master".
		for (String kage : new String[] {"hokage", "kazekage", "mizukage", "raikage", "tsuchikage"}) {
			if (id.equals(kage + "_hat")) return "kage_hat_master";
			if (id.equals(kage + "_robe") || id.equals(kage + "_pants")) return "kage_outfit_master";
		}
		String seal = TayuyaCursedSealOutfits.geometry(id);
		if (seal != null) return seal;
		return ShinobiOutfitArmorItems.geometry(id);
	}

	/**
	 * The namespace must be "iceeramen" and the path must resolve through geometry, so an id in
	 * another namespace with the same path is not replaced.
	 */
	public static boolean replaces(ResourceLocation id) {
		return id != null && "iceeramen".equals(id.func_110624_b()) && geometry(id.func_110623_a()) != null;
	}

	/**
	 * Returns original unchanged for an unknown id. Otherwise the returned instance is shared by
	 * every wearer on this thread, so the pose and flags written here are only valid until the
	 * next call with the same key.
	 */
	public static <A extends BipedModel<?>> A create(String id, EquipmentSlotType slot, LivingEntity living, A original) {
		String geometry = geometry(id);
		if (geometry == null) return original;
		int curseLevel = TayuyaCursedSealOutfits.level(id);
		// For example, a chest piece on "flak_jacket_leaf" with no curse gives
		// "flak_jacket_leaf#CHEST", and curse level 2 gives "flak_jacket_leaf#CHEST#cs2".
		String key = geometry + '#' + slot + (curseLevel > 0 ? "#cs" + curseLevel : "");
		GeoArmorBipedModel model = MODELS.get().computeIfAbsent(key, ignored -> new GeoArmorBipedModel(geometry, slot, curseLevel));
		if (original != null) original.func_217148_a(model);
		if (living != null) {
			model.field_228270_o_ = living.func_225608_bj_();
			model.field_217114_e = living.func_70631_g_();
		}
		// The cast is unchecked, so the caller receives a GeoArmorBipedModel whatever A it asked
		// for.
		return (A) model;
	}
}
