/*
 * Draws armor-style visuals for the player's active modes over the player model, then a
 * full-bright eye overlay when a Tenseigan chakra eye spec is active. For each active ARMOR_VISUAL
 * spec it picks a cached model or a shared fallback model and syncs it from the player model. It
 * then leaves only the slot's parts visible, animates the model with the frame's angles and copies
 * the player model's part poses onto it before drawing with the spec's texture. Chakra armor fades
 * with TenseiganChakraVisualState and draws full-bright; other armor draws opaque at the entity's
 * light.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders mode-only armor visuals on top of the player model.
 */
@OnlyIn(Dist.CLIENT)
public class IceePlayerModeArmorLayer
        extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
    /**
     * The fallback models below are shared by every spec and mutated on each iteration, so
     * visibility and pose are reset for every spec drawn.
     */
    private final ModeArmorModelCache modeModels = new ModeArmorModelCache();
    private final BipedModel<AbstractClientPlayerEntity> outerArmorModel = new BipedModel<AbstractClientPlayerEntity>(1.00f);
    private final BipedModel<AbstractClientPlayerEntity> innerArmorModel = new BipedModel<AbstractClientPlayerEntity>(0.50f);

    public IceePlayerModeArmorLayer(IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> parent) {
        super(parent);
    }

    @Override
    public void func_225628_a_(MatrixStack poseStack, IRenderTypeBuffer bufferSource, int packedLight,
            AbstractClientPlayerEntity entity, float limbSwing, float limbSwingAmount,
            float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.func_82150_aj()) {
            return;
        }
        for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(entity,
                ModeRenderSpec.RenderKind.ARMOR_VISUAL)) {
            if (shouldSkipFirstPersonOwnerArmor(spec, entity)) {
                continue;
            }
            EquipmentSlotType slot = spec.getArmorSlot();
            ResourceLocation texture = spec.getArmorTexture();
            if (slot == null || texture == null) {
                continue;
            }
            // Only used when the cache has no model for the spec: LEGS takes the 0.5-size inner
            // model and every other slot takes the 1.0-size outer one.
            BipedModel<AbstractClientPlayerEntity> fallbackModel = slot == EquipmentSlotType.LEGS
                    ? innerArmorModel : outerArmorModel;
            BipedModel<AbstractClientPlayerEntity> armorModel = modeModels.get(spec);
            if (armorModel == null) {
                armorModel = fallbackModel;
            }

            PlayerModel<AbstractClientPlayerEntity> playerModel = func_215332_c();
            // Order matters here: sync from the player model, then restrict visible parts, then
            // animate, then copy poses, so the player model's current part poses win over the
            // armor model's own animation.
            playerModel.func_217148_a(armorModel);
            setSlotVisible(armorModel, slot);
            armorModel.func_225597_a_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            copyBipedPose(playerModel, armorModel);

            boolean chakraVisual = IceePlayerModeRenderRegistry.isTenseiganChakraArmor(spec);
            // Non-chakra specs always keep alpha 1.0.
            float mutationAlpha = chakraVisual
                    ? TenseiganChakraVisualState.intensity(entity, partialTicks)
                    : 1.0f;
            IVertexBuilder buffer;
            // An intensity of 0.5 uses the translucent type with alpha 0.5. Values of 0.999 and
            // above, and all non-chakra specs, take the standard armor buffer.
            if (chakraVisual && mutationAlpha < 0.999f) {
                // Translucent pass only while the chakra armor is not fully visible.
                buffer = bufferSource.getBuffer(RenderType.func_228644_e_(texture));
            } else {
                RenderType renderType = RenderType.func_239263_a_(texture);
                buffer = ItemRenderer.func_239386_a_(bufferSource, renderType, false, false);
            }
            // 0xF000F0 is the same full-bright value the eye overlay uses, so chakra visuals
            // ignore the world light.
            int renderLight = chakraVisual ? 0xF000F0 : packedLight;
            armorModel.func_225598_a_(poseStack, buffer, renderLight,
                    LivingRenderer.func_229117_c_(entity, 0), 1.0f, 1.0f, 1.0f, mutationAlpha);
        }

        // Drawn after the armor loop on the player model's head part, the same part setSlotVisible
        // enables for HEAD, and faded by the same intensity.
        ModeRenderSpec eyeSpec = IceePlayerModeRenderRegistry
                .getActiveTenseiganChakraEye(entity);
        if (eyeSpec != null
                && !IceePlayerModeTextureLayer.shouldSkipFirstPersonOwnerTexture(eyeSpec, entity)) {
            // Full-bright eye overlay, faded by the chakra intensity.
            ModeProjectedFaceRenderer.render(poseStack, bufferSource, 0xF000F0,
                    entity, func_215332_c().field_78116_c, eyeSpec,
                    TenseiganChakraVisualState.intensity(entity, partialTicks));
        }
    }

    /**
     * Skips head and obstructive mode armor for the local player in first
     * person, except during HUD previews and full-model renders.
     */
    static boolean shouldSkipFirstPersonOwnerArmor(ModeRenderSpec spec,
            AbstractClientPlayerEntity entity) {
        // Returns false, meaning draw, for a null spec or entity, and whenever a HUD preview or
        // full-model render is active.
        if (spec == null || !(entity instanceof AbstractClientPlayerEntity)
                || IceeHudPreviewRenderContext.isActive()
                || IceePlayerFullModelRenderContext.isActive()) {
            return false;
        }
        // Only HEAD-slot or obstructive specs can be hidden; all other armor stays visible in
        // first person.
        boolean protectedSlot = spec.getArmorSlot() == EquipmentSlotType.HEAD
                || IceePlayerModeRenderRegistry.isObstructiveFirstPersonArmor(spec);
        if (!protectedSlot) {
            return false;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        // Hidden only for the local player in first-person view. The null checks let this return
        // false rather than throw when the client or its options are not available.
        return minecraft != null && entity == minecraft.field_71439_g
                && minecraft.field_71474_y != null
                && minecraft.field_71474_y.func_243230_g()
                == PointOfView.FIRST_PERSON;
    }

    private void setSlotVisible(BipedModel<?> model, EquipmentSlotType slot) {
        // Everything is hidden first because the models are reused across slots. LEGS also shows
        // the body part, and any slot outside the four cases leaves the model fully hidden.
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

    private static void copyBipedPose(BipedModel<?> source, BipedModel<?> target) {
        copyPose(source.field_78116_c, target.field_78116_c);
        copyPose(source.field_178720_f, target.field_178720_f);
        copyPose(source.field_78115_e, target.field_78115_e);
        copyPose(source.field_178723_h, target.field_178723_h);
        copyPose(source.field_178724_i, target.field_178724_i);
        copyPose(source.field_178721_j, target.field_178721_j);
        copyPose(source.field_178722_k, target.field_178722_k);
    }

    private static void copyPose(ModelRenderer source, ModelRenderer target) {
        // A missing part on either side is skipped instead of copied.
        if (source != null && target != null) {
            target.func_217177_a(source);
        }
    }
}
