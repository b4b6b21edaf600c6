/*
 * Returns one prebuilt biped model for each VillageArmorModelType, keeping a separate set of
 * models for each thread. Callers pass either the enum value or its name as a string. The chosen
 * model is first given the pose of the caller's default model, then the wearer's crouch and child
 * flags, and is returned in place of that default.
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

/**
 * Central entry point for all village armor visual models, looked up by
 * {@link VillageArmorModelType}.
 */
@OnlyIn(Dist.CLIENT)
public final class VillageArmorModelFactory {
    /**
     * Each thread fills its EnumMap once, on first access, with all eight models. After that the
     * same instances are reused and changed in place on every call.
     */
    private static final ThreadLocal<Map<VillageArmorModelType, BipedModel<LivingEntity>>> MODELS =
            ThreadLocal.withInitial(VillageArmorModelFactory::createModelCache);

    private VillageArmorModelFactory() {}

    /**
     * A type with no entry in the cache is rejected with the same exception as a null type. Since
     * the model is shared, its pose and flags belong to whichever call came last on this thread.
     */
    public static <A extends BipedModel<?>> A create(VillageArmorModelType modelType, LivingEntity livingEntity, A defaultModel) {
        if (modelType == null) {
            throw new IllegalArgumentException("Village armor model type cannot be null");
        }
        BipedModel<LivingEntity> model = MODELS.get().get(modelType);
        if (model == null) {
            throw new IllegalArgumentException("Unsupported village armor model type: " + modelType);
        }
        copyPoseState(defaultModel, model);
        // Without an entity the flags keep whatever values the previous caller left on this shared
        // model.
        if (livingEntity != null) {
            model.field_228270_o_ = livingEntity.func_225608_bj_();
            model.field_217114_e = livingEntity.func_70631_g_();
        }
        return (A) model;
    }

    /**
     * The key is trimmed and upper-cased with the root locale, so " flak_jacket " resolves to
     * FLAK_JACKET. An unknown name makes the enum valueOf throw IllegalArgumentException, the same
     * exception as a blank key.
     */
    public static <A extends BipedModel<?>> A create(String modelKey, LivingEntity livingEntity, A defaultModel) {
        if (modelKey == null || modelKey.trim().isEmpty()) {
            throw new IllegalArgumentException("Village armor model key cannot be blank");
        }
        VillageArmorModelType modelType = VillageArmorModelType.valueOf(modelKey.trim().toUpperCase(Locale.ROOT));
        return create(modelType, livingEntity, defaultModel);
    }

    private static Map<VillageArmorModelType, BipedModel<LivingEntity>> createModelCache() {
        Map<VillageArmorModelType, BipedModel<LivingEntity>> models = new EnumMap<>(VillageArmorModelType.class);
        models.put(VillageArmorModelType.HEADBAND, new VillageHeadbandModel());
        models.put(VillageArmorModelType.FLAK_JACKET, new VillageFlakJacketModel());
        // CLOUD_FLAK_JACKET uses the flak jacket class, built through its cloud factory rather
        // than the plain constructor.
        models.put(VillageArmorModelType.CLOUD_FLAK_JACKET, VillageFlakJacketModel.cloud());
        models.put(VillageArmorModelType.FLAK_LEGWEAR, new VillageFlakLegwearModel());
        models.put(VillageArmorModelType.SAND_FLAK_JACKET, new SandFlakJacketModel());
        models.put(VillageArmorModelType.SAND_FLAK_LEGWEAR, new SandFlakLegwearModel());
        models.put(VillageArmorModelType.UCHIHA_POLICE_EXTENDED_JACKET, new UchihaPoliceExtendedJacketModel());
        models.put(VillageArmorModelType.UCHIHA_POLICE_EXTENDED_LEGWEAR, new UchihaPoliceExtendedLegwearModel());
        return models;
    }

    /**
     * A null source leaves the target's current pose untouched instead of failing.
     */
    private static void copyPoseState(BipedModel<?> source, BipedModel<LivingEntity> target) {
        if (source != null) {
            source.func_217148_a(target);
        }
    }
}
