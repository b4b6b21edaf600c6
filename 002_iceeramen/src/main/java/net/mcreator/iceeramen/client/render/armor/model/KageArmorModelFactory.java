/*
 * Keeps one Kage model per thread for each of the head, chest and legs slots, and builds all three
 * the first time a thread asks. create looks up the slot's model, copies the default model's pose
 * and the wearer's crouch and child flags into it, and returns it cast to the caller's type.
 * Repeated calls reuse the same instance.
 */
package net.mcreator.iceeramen.client.render.armor.model;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Per-thread cache of the Kage armor models, keyed by equipment slot. */
@OnlyIn(Dist.CLIENT)
public final class KageArmorModelFactory {
	private static final ThreadLocal<Map<EquipmentSlotType, BipedModel<LivingEntity>>> MODELS = ThreadLocal
			.withInitial(KageArmorModelFactory::createModelCache);

	private KageArmorModelFactory() {
	}

	public static <A extends BipedModel<?>> A create(EquipmentSlotType slot, LivingEntity living, A defaultModel) {
		BipedModel<LivingEntity> model = MODELS.get().get(slot);
		// Feet, hands and any other slot have no model and throw.
		if (model == null)
			throw new IllegalArgumentException("Unsupported Kage armor model slot: " + slot);
		copyPoseState(defaultModel, model);
		if (living != null) {
			model.field_228270_o_ = living.func_225608_bj_();
			model.field_217114_e = living.func_70631_g_();
		}
		return (A) model;
	}

	private static Map<EquipmentSlotType, BipedModel<LivingEntity>> createModelCache() {
		Map<EquipmentSlotType, BipedModel<LivingEntity>> models = new EnumMap<>(EquipmentSlotType.class);
		models.put(EquipmentSlotType.HEAD, new KageHatModel());
		models.put(EquipmentSlotType.CHEST, new KageRobeModel());
		models.put(EquipmentSlotType.LEGS, new KagePantsModel());
		return models;
	}

	private static void copyPoseState(BipedModel<?> source, BipedModel<LivingEntity> target) {
		// A null source leaves the cached model's previous pose untouched.
		if (source != null)
			source.func_217148_a(target);
	}
}
