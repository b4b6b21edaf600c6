/*
 * Draws the owner's mode-texture overlays on an academy clone, with the owner found by UUID among
 * the players in the client world. When the default-eye check passes, vanilla eyes are drawn
 * first, and a HUD preview stops rendering right after that. Each active PLAYER_TEXTURE spec then
 * either projects a face quad onto the parent head or renders an overlay player model posed like
 * the parent. The two overlay models are shared across specs and frames, so their visibility and
 * pose are reset before every use.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.AcademyCloneEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(value=Dist.CLIENT)
public class AcademyCloneModeTextureLayer
extends LayerRenderer<AcademyCloneEntity, PlayerModel<AcademyCloneEntity>> {
    /**
     * Inflated by 0.08 so the overlay sits just outside the base skin, and there is one model per
     * arm width.
     */
    private final PlayerModel<AcademyCloneEntity> defaultOverlayModel = new PlayerModel(0.08f, false);
    private final PlayerModel<AcademyCloneEntity> slimOverlayModel = new PlayerModel(0.08f, true);

    public AcademyCloneModeTextureLayer(IEntityRenderer<AcademyCloneEntity, PlayerModel<AcademyCloneEntity>> renderer) {
        super(renderer);
    }

    @Nullable
    private static AbstractClientPlayerEntity owner(AcademyCloneEntity clone) {
        UUID id = clone.getOwnerId();
        Minecraft minecraft = Minecraft.func_71410_x();
        // Without an owner id or a loaded world there is no owner, and the layer then draws
        // nothing.
        if (id == null || minecraft == null || minecraft.field_71441_e == null) {
            return null;
        }
        PlayerEntity player = minecraft.field_71441_e.func_217371_b(id);
        // A UUID that matches no player, or a player that is not a client player, also yields
        // null.
        return player instanceof AbstractClientPlayerEntity ? (AbstractClientPlayerEntity)player : null;
    }

    public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, AcademyCloneEntity clone, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (clone.func_82150_aj()) {
            return;
        }
        AbstractClientPlayerEntity owner = AcademyCloneModeTextureLayer.owner(clone);
        if (owner == null) {
            return;
        }
        if (DefaultPlayerEyeRenderer.shouldRenderCloneOwner(owner)) {
            DefaultPlayerEyeRenderer.renderVanilla(matrixStack, buffer, packedLight, clone, owner, ((PlayerModel)this.func_215332_c()).field_78116_c);
        }
        // In the HUD preview only the default eye pass runs, and mode overlays are skipped.
        if (IceeHudPreviewRenderContext.isActive()) {
            return;
        }
        // Only the skin type "slim" picks the slim-arm model, and every other value uses the
        // default.
        PlayerModel<AcademyCloneEntity> overlayModel = "slim".equals(owner.func_175154_l()) ? this.slimOverlayModel : this.defaultOverlayModel;
        for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(owner, ModeRenderSpec.RenderKind.PLAYER_TEXTURE)) {
            // Chakra eye specs are not drawn by this layer.
            if (IceePlayerModeRenderRegistry.isTenseiganChakraEye(spec)) continue;
            if (spec.usesVanillaFaceQuad()) {
                boolean tenseigan = IceePlayerModeRenderRegistry.isTenseiganChakraFace(spec);
                // A tenseigan chakra face uses the fixed light 15728880 and an intensity that
                // fades with partialTicks, while other faces use packedLight at full intensity.
                int renderLight = tenseigan ? 15728880 : packedLight;
                float renderIntensity = tenseigan ? TenseiganChakraVisualState.intensity(owner, partialTicks) : 1.0f;
                ModeProjectedFaceRenderer.render(matrixStack, buffer, renderLight, clone, owner, ((PlayerModel)this.func_215332_c()).field_78116_c, spec, renderIntensity);
                continue;
            }
            ((PlayerModel)this.func_215332_c()).func_217148_a(overlayModel);
            // Makes all parts visible again for each spec, so any part changes
            // applyRockArmorBreakage makes to the shared model for one spec do not carry into the
            // next.
            overlayModel.func_178719_a(true);
            float durabilityRatio = IceePlayerModeTextureLayer.rockArmorDurabilityRatio(spec, owner);
            IceePlayerModeTextureLayer.applyRockArmorBreakage(spec, overlayModel, durabilityRatio);
            IVertexBuilder vertexBuilder = buffer.getBuffer(IceePlayerModeTextureLayer.textureRenderType(spec));
            float alpha = IceePlayerModeTextureLayer.textureAlpha(spec, owner, partialTicks, durabilityRatio);
            float pulse = IceePlayerModeTextureLayer.texturePulse(spec, owner, partialTicks);
            // The pulse raises red by up to 8% and green by up to 5%, so pulse = 1 gives colour
            // (1.08, 1.05, 1.0) with the computed alpha.
            overlayModel.func_225598_a_(matrixStack, vertexBuilder, packedLight, LivingRenderer.func_229117_c_(clone, 0.0f), 1.0f + pulse * 0.08f, 1.0f + pulse * 0.05f, 1.0f, alpha);
        }
    }
}
