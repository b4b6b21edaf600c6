/*
 * Supplies the armor model to draw for a village armor type, keeping one instance per type in a
 * per-thread EnumMap built on first use. Each create call looks up that shared instance and hands
 * it to the default model's func_217148_a. When an entity is given, it also copies two flags from
 * the entity, then returns the instance cast to the caller's type. Since the instance is reused,
 * each call on a thread overwrites the state left by the previous call.
 */
package net.mcreator.iceeramen.client.render.armor.model;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.systems.items.VillageArmorModelType;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class VillageArmorModelFactory {
	/**
	 * Each thread builds its own set of models on first access, so a model instance is never
	 * shared across threads.
	 */
	private static final ThreadLocal<Map<VillageArmorModelType, BipedModel<LivingEntity>>> MODELS = ThreadLocal
		.withInitial(VillageArmorModelFactory::createModelCache);

	private VillageArmorModelFactory() {
	}

	public static <A extends BipedModel<?>> A create(VillageArmorModelType modelType, LivingEntity living, A defaultModel) {
		if (modelType == null)
			throw new IllegalArgumentException("Village armor model type cannot be null");
		BipedModel<LivingEntity> model = MODELS.get().get(modelType);
		if (model == null)
			throw new IllegalArgumentException("Unsupported village armor model type: " + modelType);
		copyPoseState(defaultModel, model);
		if (living != null) {
			model.field_228270_o_ = living.func_225608_bj_();
			model.field_217114_e = living.func_70631_g_();
		}
		// This cast is unchecked, so the caller gets the cached model typed as A whatever A
		// actually is.
		return (A) model;
	}

	public static <A extends BipedModel<?>> A create(String modelKey, LivingEntity living, A defaultModel) {
		if (modelKey == null || modelKey.trim().isEmpty())
			throw new IllegalArgumentException("Village armor model key cannot be blank");
		// Surrounding spaces and case are ignored, so " headband " resolves to HEADBAND; an
		// unknown name makes valueOf throw IllegalArgumentException.
		return create(VillageArmorModelType.valueOf(modelKey.trim().toUpperCase(Locale.ROOT)), living, defaultModel);
	}

	private static Map<VillageArmorModelType, BipedModel<LivingEntity>> createModelCache() {
		Map<VillageArmorModelType, BipedModel<LivingEntity>> models = new EnumMap<>(VillageArmorModelType.class);
		models.put(VillageArmorModelType.HEADBAND, new VillageHeadbandModel());
		models.put(VillageArmorModelType.FLAK_JACKET, new VillageFlakJacketModel());
		models.put(VillageArmorModelType.CLOUD_FLAK_JACKET, VillageFlakJacketModel.cloud());
		models.put(VillageArmorModelType.FLAK_LEGWEAR, new VillageFlakLegwearModel());
		models.put(VillageArmorModelType.SAND_FLAK_JACKET, new SandFlakJacketModel());
		models.put(VillageArmorModelType.SAND_FLAK_LEGWEAR, new SandFlakLegwearModel());
		return models;
	}

	@SuppressWarnings("unchecked")
	private static void copyPoseState(BipedModel<?> source, BipedModel<LivingEntity> target) {
		if (source != null)
			source.func_217148_a((BipedModel) target);
	}
}
