/*
 * Draws the owner's mode-texture overlays on a crow clone, with the owner and arm width taken from
 * CrowCloneVisualResolver. Vanilla eyes are drawn before the resolver's owner-mode-layer check, so
 * they still appear when mode overlays are suppressed. Each active PLAYER_TEXTURE spec, except
 * chakra eyes, either projects a face quad onto the parent head or renders a shared overlay model.
 * That model takes the parent's pose, has all parts made visible again, receives rock-armor
 * breakage, and is tinted by pulse and alpha.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(value=Dist.CLIENT)
public class CrowCloneModeTextureLayer
extends LayerRenderer<CrowCloneEntity, PlayerModel<CrowCloneEntity>> {
    /**
     * Inflated by 0.08 so the overlay sits just outside the base skin, with separate models for
     * normal and slim arms.
     */
    private final PlayerModel<CrowCloneEntity> defaultOverlayModel = new PlayerModel(0.08f, false);
    private final PlayerModel<CrowCloneEntity> slimOverlayModel = new PlayerModel(0.08f, true);

    public CrowCloneModeTextureLayer(IEntityRenderer<CrowCloneEntity, PlayerModel<CrowCloneEntity>> renderer) {
        super(renderer);
    }

    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, CrowCloneEntity clone, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (clone.func_82150_aj()) {
            return;
        }
        AbstractClientPlayerEntity owner = CrowCloneVisualResolver.getOwner(clone);
        if (owner == null) {
            // Without a resolved owner there are no specs to draw, so the layer renders nothing.
            return;
        }
        if (DefaultPlayerEyeRenderer.shouldRenderCloneOwner(owner)) {
            DefaultPlayerEyeRenderer.renderVanilla(matrixStack, buffer, packedLight, clone, owner, ((PlayerModel)this.func_215332_c()).field_78116_c);
        }
        // Checked after the eye pass, so this gate suppresses only the mode overlays.
        if (!CrowCloneVisualResolver.shouldRenderOwnerModeLayers(clone)) {
            return;
        }
        // Arm width comes from the resolver for this clone, not from a skin type string.
        PlayerModel<CrowCloneEntity> overlayModel = CrowCloneVisualResolver.hasSmallArms(clone) ? this.slimOverlayModel : this.defaultOverlayModel;
        for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(owner, ModeRenderSpec.RenderKind.PLAYER_TEXTURE)) {
            if (IceePlayerModeRenderRegistry.isTenseiganChakraEye(spec)) continue;
            if (spec.usesVanillaFaceQuad()) {
                boolean tenseigan = IceePlayerModeRenderRegistry.isTenseiganChakraFace(spec);
                // Tenseigan chakra faces are fully lit and fade by intensity, while other faces
                // use packedLight at intensity 1.
                int renderLight = tenseigan ? 15728880 : packedLight;
                float renderIntensity = tenseigan ? TenseiganChakraVisualState.intensity(owner, partialTicks) : 1.0f;
                ModeProjectedFaceRenderer.render(matrixStack, buffer, renderLight, clone, owner, ((PlayerModel)this.func_215332_c()).field_78116_c, spec, renderIntensity);
                continue;
            }
            ((PlayerModel)this.func_215332_c()).func_217148_a(overlayModel);
            overlayModel.func_178719_a(true);
            float durabilityRatio = IceePlayerModeTextureLayer.rockArmorDurabilityRatio(spec, owner);
            IceePlayerModeTextureLayer.applyRockArmorBreakage(spec, overlayModel, durabilityRatio);
            IVertexBuilder vertexBuilder = buffer.getBuffer(IceePlayerModeTextureLayer.textureRenderType(spec));
            float alpha = IceePlayerModeTextureLayer.textureAlpha(spec, owner, partialTicks, durabilityRatio);
            float pulse = IceePlayerModeTextureLayer.texturePulse(spec, owner, partialTicks);
            // Example: pulse 0.5 tints red to 1.04 and green to 1.025, with blue fixed at 1.
            overlayModel.func_225598_a_(matrixStack, vertexBuilder, packedLight, LivingRenderer.func_229117_c_(clone, 0.0f), 1.0f + pulse * 0.08f, 1.0f + pulse * 0.05f, 1.0f, alpha);
        }
    }
}
