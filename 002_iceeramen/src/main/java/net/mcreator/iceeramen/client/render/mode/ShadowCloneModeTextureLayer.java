/*
 * Draws the owner's active mode textures and face on a Shadow Clone, after the clone's own model
 * has been rendered. The layer gets the owner through ShadowCloneVisualResolver and may draw the
 * ordinary face through DefaultPlayerEyeRenderer. If mode layers are allowed, it walks the owner's
 * active PLAYER_TEXTURE specs. Face-quad specs go to ModeProjectedFaceRenderer. Every other spec
 * is drawn through one of two overlay models that this instance keeps and reuses on each frame.
 * Tint, alpha, breakage and render type come from the static helpers on
 * IceePlayerModeTextureLayer.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renders the owner's active mode textures and face on a Shadow Clone.
 */
@OnlyIn(Dist.CLIENT)
public class ShadowCloneModeTextureLayer
        extends LayerRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> {
    /**
     * Overlay for normal arms, built at 0.08 so it is slightly larger than the base player model.
     */
    private final PlayerModel<ShadowCloneEntity> defaultOverlayModel
            = new PlayerModel<>(0.08F, false);
    /**
     * Slim-armed version of the same overlay; hasSmallArms decides which one is used.
     */
    private final PlayerModel<ShadowCloneEntity> slimOverlayModel
            = new PlayerModel<>(0.08F, true);

    public ShadowCloneModeTextureLayer(
            IEntityRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> renderer
    ) {
        super(renderer);
    }

    @Override
    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer,
            int packedLight, ShadowCloneEntity clone, float limbSwing,
            float limbSwingAmount, float partialTicks, float ageInTicks,
            float netHeadYaw, float headPitch) {
        // When this clone check is true, nothing is drawn, not even the face.
        if (clone.func_82150_aj()) {
            return;
        }
        AbstractClientPlayerEntity owner = ShadowCloneVisualResolver.getOwner(clone);
        // Without a resolved owner, there is no spec or face source, so the whole layer is
        // skipped.
        if (owner == null) {
            return;
        }

        // Clones show the ordinary face independent of body-mode textures.
        if (DefaultPlayerEyeRenderer.shouldRenderCloneOwner(owner)) {
            DefaultPlayerEyeRenderer.renderVanilla(matrixStack, buffer, packedLight,
                    clone, owner, func_215332_c().field_78116_c);
        }

        // The face has already been drawn by this point, so a clone that skips its mode layers can
        // still show the face.
        if (!ShadowCloneVisualResolver.shouldRenderOwnerModeLayers(clone)) {
            return;
        }

        PlayerModel<ShadowCloneEntity> overlayModel =
                ShadowCloneVisualResolver.hasSmallArms(clone)
                ? slimOverlayModel : defaultOverlayModel;

        for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(
                owner, ModeRenderSpec.RenderKind.PLAYER_TEXTURE)) {
            // Only the eye spec is skipped, and the loop goes on to the owner's next spec.
            if (IceePlayerModeRenderRegistry.isTenseiganChakraEye(spec)) {
                // Tenseigan chakra eyes are not drawn on clones.
                continue;
            }
            // Face-quad specs never use overlayModel; they are projected onto the parent model's
            // head part instead.
            if (spec.usesVanillaFaceQuad()) {
                boolean chakraFace = IceePlayerModeRenderRegistry.isTenseiganChakraFace(spec);
                // The chakra face gets a fixed packed light value and a time-based intensity from
                // TenseiganChakraVisualState. Any other face spec uses the clone's packedLight at
                // full intensity 1.0.
                ModeProjectedFaceRenderer.render(matrixStack, buffer,
                        chakraFace ? 0x00F000F0 : packedLight,
                        clone, owner, func_215332_c().field_78116_c, spec,
                        chakraFace
                                ? TenseiganChakraVisualState.intensity(owner,
                                        partialTicks)
                                : 1.0F);
                continue;
            }
            // This runs again for every spec, before applyRockArmorBreakage changes overlayModel
            // for the current spec.
            func_215332_c().func_217148_a(overlayModel);
            overlayModel.func_178719_a(true);
            // The same durability ratio controls both the breakage applied to the model and the
            // alpha below.
            float durability =
                    IceePlayerModeTextureLayer.rockArmorDurabilityRatio(spec, owner);
            IceePlayerModeTextureLayer.applyRockArmorBreakage(
                    spec, overlayModel, durability
            );

            IVertexBuilder vertexBuilder = buffer.getBuffer(
                    IceePlayerModeTextureLayer.textureRenderType(spec));
            float alpha = IceePlayerModeTextureLayer.textureAlpha(
                    spec, owner, partialTicks, durability
            );
            float pulse =
                    IceePlayerModeTextureLayer.texturePulse(spec, owner, partialTicks);
            int overlay = LivingRenderer.func_229117_c_(clone, 0.0F);
            // Pulse shifts the tint toward red more strongly than green, and leaves blue alone: a
            // pulse of 0.5 gives red 1.04, green 1.025 and blue 1.0.
            overlayModel.func_225598_a_(matrixStack, vertexBuilder, packedLight,
                    overlay, 1.0F + pulse * 0.08F,
                    1.0F + pulse * 0.05F, 1.0F, alpha);
        }
    }
}
