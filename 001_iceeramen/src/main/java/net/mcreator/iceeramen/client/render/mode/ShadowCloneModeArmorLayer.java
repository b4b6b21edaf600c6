/*
 * Draws armor textures from the owner's active mode specs onto a shadow clone, with one pass per
 * ARMOR_VISUAL spec. Each pass picks a spec-built or shared fallback biped model, runs the parent
 * model's func_217148_a on it, limits it to the spec's slot, poses it and draws it with the spec
 * texture. The fallback models are reused across specs and frames, so their visibility is
 * rewritten on every pass.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ShadowCloneModeArmorLayer extends LayerRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> {

    /**
     * Fallback for every slot except LEGS; built with 1.0F, twice the 0.5F of innerArmorModel.
     */
    private final BipedModel<ShadowCloneEntity> outerArmorModel = new BipedModel<>(1.0F);

    private final BipedModel<ShadowCloneEntity> innerArmorModel = new BipedModel<>(0.5F);

    public ShadowCloneModeArmorLayer(IEntityRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> renderer) {
        super(renderer);
    }

    @Override
    public void func_225628_a_(MatrixStack poseStack,
            IRenderTypeBuffer bufferSource,
            int packedLight,
            ShadowCloneEntity shadowClone,
            float walkAnimationPos,
            float walkAnimationSpeed,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch) {
        // Nothing is drawn when func_82150_aj reports true for the clone, or when the resolver
        // refuses owner layers because the owner is missing or a HUD preview is active.
        if (shadowClone.func_82150_aj() || !ShadowCloneVisualResolver.shouldRenderOwnerModeLayers(shadowClone)) {
            return;
        }

        AbstractClientPlayerEntity owner = ShadowCloneVisualResolver.getOwner(shadowClone);
        if (owner == null) {
            return;
        }

        // Specs come from the owner's active modes, not the clone's. A spec without a slot or
        // texture is skipped, and the remaining specs still draw.
        for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(owner, ModeRenderSpec.RenderKind.ARMOR_VISUAL)) {
            EquipmentSlotType slot = spec.getArmorSlot();
            ResourceLocation texture = spec.getArmorTexture();
            if (slot == null || texture == null) {
                continue;
            }

            BipedModel<ShadowCloneEntity> fallbackModel =
                    slot == EquipmentSlotType.LEGS ? this.innerArmorModel : this.outerArmorModel;
            // A model built by the spec takes precedence; null falls back to the shared inner
            // model for LEGS or the outer model otherwise.
            BipedModel renderedArmorModel = spec.createArmorModel();
            if (renderedArmorModel == null) {
                renderedArmorModel = fallbackModel;
            }

            ((PlayerModel<ShadowCloneEntity>) this.func_215332_c()).func_217148_a(renderedArmorModel);
            // Order matters: the parent model's func_217148_a runs on the armor model first, then
            // visibility is narrowed to the slot, then func_225597_a_ poses it with the clone's
            // animation values.
            setSlotVisible(renderedArmorModel, slot);
            renderedArmorModel.func_225597_a_(shadowClone, walkAnimationPos, walkAnimationSpeed, ageInTicks, netHeadYaw, headPitch);

            IVertexBuilder vertexConsumer =
                    ItemRenderer.func_239386_a_(bufferSource, RenderType.func_239263_a_(texture), false, false);
            // Full white at full alpha, so the armor texture is drawn untinted, with the clone's
            // own light and overlay.
            renderedArmorModel.func_225598_a_(
                    poseStack,
                    vertexConsumer,
                    packedLight,
                    LivingRenderer.func_229117_c_(shadowClone, 0.0F),
                    1.0F,
                    1.0F,
                    1.0F,
                    1.0F);
        }
    }

    /**
     * Hides every part with func_178719_a(false), then re-enables only the slot's parts: two for
     * HEAD, three for CHEST, three for LEGS (sharing field_78115_e with CHEST), and for FEET the
     * same leg pair as LEGS. Any other slot leaves the model fully hidden.
     */
    private void setSlotVisible(BipedModel<?> model, EquipmentSlotType slot) {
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
