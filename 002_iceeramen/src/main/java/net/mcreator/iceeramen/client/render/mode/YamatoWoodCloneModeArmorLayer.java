/*
 * Draws a committed wood clone's snapshot of mode visuals: armor pieces, Tenseigan eye overlays
 * and floating orbs. Armor specs from IceePlayerModeRenderRegistry are drawn on a cached per-spec
 * model or on a fallback biped model, showing only the parts for the spec's slot. Tenseigan chakra
 * armor is faded by the snapshot intensity. Eye specs are projected onto the parent model's head
 * part, and the orbs are placed from the snapshot mask and the per-orb alphas. Every value comes
 * from the clone's snapshot getters.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders the mode armor, Tenseigan eyes and orbs from a Yamato clone's committed snapshot.
 */
@OnlyIn(Dist.CLIENT)
public final class YamatoWoodCloneModeArmorLayer
        extends LayerRenderer<YamatoWoodCloneEntity, PlayerModel<YamatoWoodCloneEntity>> {

    /**
     * Holds per-spec custom armor models. When get returns null for a spec, the fallback models
     * below are used instead.
     */
    private final ModeArmorModelCache modeModels = new ModeArmorModelCache();
    /**
     * Fallback models: LEGS uses the 0.5 inner model, and every other slot uses the 1.0 outer one.
     */
    private final BipedModel<YamatoWoodCloneEntity> outerArmorModel = new BipedModel<YamatoWoodCloneEntity>(1.0F);
    private final BipedModel<YamatoWoodCloneEntity> innerArmorModel = new BipedModel<YamatoWoodCloneEntity>(0.5F);

    public YamatoWoodCloneModeArmorLayer(IEntityRenderer<YamatoWoodCloneEntity, PlayerModel<YamatoWoodCloneEntity>> renderer) {
        super(renderer);
    }

    @Override
    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
                               YamatoWoodCloneEntity clone, float limbSwing, float limbSwingAmount,
                               float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Uncommitted clones, and clones whose func_82150_aj check is true, draw nothing, orbs
        // included.
        if (!clone.isCommitted() || clone.func_82150_aj()) {
            return;
        }

        for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getSnapshotSpecs(clone,
                ModeRenderSpec.RenderKind.ARMOR_VISUAL)) {
            EquipmentSlotType slot = spec.getArmorSlot();
            ResourceLocation texture = spec.getArmorTexture();
            // Specs missing a slot or a texture are skipped rather than drawn with defaults.
            if (slot == null || texture == null) {
                continue;
            }

            BipedModel<YamatoWoodCloneEntity> fallbackModel = slot == EquipmentSlotType.LEGS ? innerArmorModel : outerArmorModel;
            BipedModel<YamatoWoodCloneEntity> model = modeModels.get(spec);
            if (model == null) {
                model = fallbackModel;
            }
            // The parent model passes its state to the chosen model through func_217148_a before
            // slot visibility and pose are set on it.
            this.func_215332_c().func_217148_a(model);
            setSlotVisible(model, slot);
            model.func_225597_a_(clone, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

            boolean tenseigan = IceePlayerModeRenderRegistry.isTenseiganChakraArmor(spec);
            // Only Tenseigan chakra armor fades; every other piece is drawn with alpha 1.
            float alpha = tenseigan ? clone.getSnapshotTenseiganIntensity() : 1.0F;
            IVertexBuilder builder;
            // Fading armor below 0.999 alpha goes through the func_228644_e_ render type.
            // Near-full Tenseigan armor and all other armor use the ItemRenderer armor buffer with
            // both flags false.
            if (tenseigan && alpha < 0.999F) {
                builder = buffer.getBuffer(RenderType.func_228644_e_(texture));
            } else {
                builder = ItemRenderer.func_239386_a_(buffer, RenderType.func_239263_a_(texture), false, false);
            }
            // Tenseigan armor uses the fixed light 0xF000F0 instead of the clone's packedLight.
            model.func_225598_a_(matrixStack, builder, tenseigan ? 0xF000F0 : packedLight,
                    LivingRenderer.func_229117_c_(clone, 0.0F), 1.0F, 1.0F, 1.0F, alpha);
        }

        // Computed once and shared by every eye spec in the loop below.
        float eyeOffset = DefaultPlayerEyeRenderer.downwardOffsetForStep(clone.getSnapshotEyeHeightStep());
        for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getSnapshotSpecs(clone,
                ModeRenderSpec.RenderKind.PLAYER_TEXTURE)) {
            // Only Tenseigan chakra eyes are drawn here. YamatoWoodCloneModeTextureLayer skips
            // those specs, so each one is drawn by exactly one layer.
            if (IceePlayerModeRenderRegistry.isTenseiganChakraEye(spec)) {
                ModeProjectedFaceRenderer.render(matrixStack, buffer, 0xF000F0, clone, this.func_215332_c().field_78116_c,
                        spec, clone.getSnapshotTenseiganIntensity(), eyeOffset);
            }
        }
        renderSnapshotOrbs(matrixStack, buffer, clone, partialTicks, packedLight);
    }

    private void renderSnapshotOrbs(MatrixStack matrixStack, IRenderTypeBuffer buffer, YamatoWoodCloneEntity clone,
                                    float partialTicks, int packedLight) {
        // Bit i set means orb i is available.
        int availableMask = clone.getSnapshotTenseiganOrbMask();
        // Adds the partial tick to the tick count so formation motion stays smooth between ticks.
        double time = (double) clone.field_70173_aa + (double) partialTicks;
        // There are eight orb slots. A slot whose alpha is at or below 0.001 is skipped whatever
        // its mask bit says.
        for (int index = 0; index < 8; ++index) {
            float alpha = clone.getSnapshotTenseiganOrbAlpha(index);
            if (alpha <= 0.001F) {
                continue;
            }

            Vector3d position = TenseiganTruthSeekingOrbClientState.defaultFormationPosition(
                    index, time, clone.func_213453_ef());
            boolean available = (availableMask & (1 << index)) != 0;
            // Available orbs keep the full radius of 0.08125, while unavailable ones shrink with
            // alpha. E.g. alpha 0.5 gives 0.35 + 0.325 = 0.675, so the radius is about 0.0548.
            float radiusScale = available ? 1.0F : 0.35F + 0.65F * alpha;
            TenseiganTruthSeekingOrbRenderer.renderDetachedSphere(matrixStack, buffer, position,
                    0.08125F * radiusScale, packedLight, alpha);
        }
    }

    private void setSlotVisible(BipedModel<?> model, EquipmentSlotType slot) {
        // Hides every part first so that only the slot's parts draw; a reused model would
        // otherwise keep parts shown for an earlier slot.
        model.func_178719_a(false);
        switch (slot) {
            case HEAD:
                model.field_78116_c.field_78806_j = true;
                model.field_178720_f.field_78806_j = true;
                break;
            case CHEST:
                model.field_78115_e.field_78806_j = true;
                model.field_178723_h.field_78806_j = true;
                model.field_178724_i.field_78806_j = true;
                break;
            // LEGS shows field_78115_e plus the two parts that FEET also shows. Other slot values
            // leave every part hidden, so nothing visible is drawn.
            case LEGS:
                model.field_78115_e.field_78806_j = true;
                model.field_178721_j.field_78806_j = true;
                model.field_178722_k.field_78806_j = true;
                break;
            case FEET:
                model.field_178721_j.field_78806_j = true;
                model.field_178722_k.field_78806_j = true;
                break;
            default:
                break;
        }
    }
}
