/*
 * Draws the owner's PLAYER_TEXTURE mode overlays on a shadow clone, reusing one slightly inflated
 * player model whose arm width follows the owner. For each active spec, the shared
 * IceePlayerModeTextureLayer helpers supply the rock armor breakage, render type, alpha and pulse,
 * so the clone's overlay matches the owner's.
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

@OnlyIn(Dist.CLIENT)
public class ShadowCloneModeTextureLayer extends LayerRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> {

    /**
     * Both overlays use 0.08F inflation to sit just outside the clone's skin; they differ only in
     * the slim-arm flag.
     */
    private final PlayerModel<ShadowCloneEntity> defaultOverlayModel =
            new PlayerModel<>(0.08F, false);

    private final PlayerModel<ShadowCloneEntity> slimOverlayModel =
            new PlayerModel<>(0.08F, true);

    public ShadowCloneModeTextureLayer(IEntityRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> renderer) {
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
        if (shadowClone.func_82150_aj() || !ShadowCloneVisualResolver.shouldRenderOwnerModeLayers(shadowClone)) {
            return;
        }

        AbstractClientPlayerEntity owner = ShadowCloneVisualResolver.getOwner(shadowClone);
        if (owner == null) {
            return;
        }

        PlayerModel<ShadowCloneEntity> overlayModel =
                ShadowCloneVisualResolver.hasSmallArms(shadowClone) ? this.slimOverlayModel : this.defaultOverlayModel;

        // The same overlay instance serves every spec, so before the breakage step runs, each pass
        // first syncs it from the parent model and then sets every part visible again.
        for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(owner, ModeRenderSpec.RenderKind.PLAYER_TEXTURE)) {
            ((PlayerModel<ShadowCloneEntity>) this.func_215332_c()).func_217148_a(overlayModel);
            overlayModel.func_178719_a(true);

            // The ratio is computed once per spec and passed to both breakage and alpha, so the
            // two agree within a pass.
            float rockArmorDurabilityRatio = IceePlayerModeTextureLayer.rockArmorDurabilityRatio(spec, owner);
            IceePlayerModeTextureLayer.applyRockArmorBreakage(spec, overlayModel, rockArmorDurabilityRatio);

            IVertexBuilder buffer = bufferSource.getBuffer(IceePlayerModeTextureLayer.textureRenderType(spec));
            float alpha = IceePlayerModeTextureLayer.textureAlpha(spec, owner, partialTicks, rockArmorDurabilityRatio);
            float pulse = IceePlayerModeTextureLayer.texturePulse(spec, owner, partialTicks);
            // Pulse brightens red and green only: at pulse 1.0 the tint is (1.08, 1.05, 1.0), and
            // at 0 it is plain white.
            overlayModel.func_225598_a_(
                    poseStack,
                    buffer,
                    packedLight,
                    LivingRenderer.func_229117_c_(shadowClone, 0.0F),
                    1.0F + pulse * 0.08F,
                    1.0F + pulse * 0.05F,
                    1.0F,
                    alpha);
        }
    }
}
