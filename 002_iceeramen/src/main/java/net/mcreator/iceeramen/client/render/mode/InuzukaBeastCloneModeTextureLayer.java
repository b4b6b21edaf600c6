/*
 * Draws a clone's owner's mode textures onto an InuzukaBeastCloneEntity. The owner is looked up by
 * UUID in the client world. Its eyes are drawn on the clone head, and then its active
 * PLAYER_TEXTURE specs are rendered using IceePlayerModeTextureLayer's static helpers for render
 * type, pulse, alpha and rock armor parts. This layer has no head-only eye-height path and no
 * first-person skip. Every full-body spec, rock armor included, is drawn on a 0.08-inflated model.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.InuzukaBeastCloneEntity;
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

@OnlyIn(Dist.CLIENT)
public class InuzukaBeastCloneModeTextureLayer extends LayerRenderer<InuzukaBeastCloneEntity, PlayerModel<InuzukaBeastCloneEntity>> {
	/**
	 * Two models are kept because the owner's arm width is only known at render time.
	 */
	private final PlayerModel<InuzukaBeastCloneEntity> defaultOverlayModel = new PlayerModel<>(0.08F, false);
	private final PlayerModel<InuzukaBeastCloneEntity> slimOverlayModel = new PlayerModel<>(0.08F, true);

	public InuzukaBeastCloneModeTextureLayer(IEntityRenderer<InuzukaBeastCloneEntity, PlayerModel<InuzukaBeastCloneEntity>> renderer) {
		super(renderer);
	}

	@Nullable
	private static AbstractClientPlayerEntity owner(InuzukaBeastCloneEntity clone) {
		UUID id = clone.getOwnerId();
		Minecraft minecraft = Minecraft.func_71410_x();
		if (id != null && minecraft != null && minecraft.field_71441_e != null) {
			PlayerEntity player = minecraft.field_71441_e.func_217371_b(id);
			return player instanceof AbstractClientPlayerEntity ? (AbstractClientPlayerEntity) player : null;
		}
		return null;
	}

	@Override
	public void func_225628_a_(MatrixStack poseStack, IRenderTypeBuffer buffer, int packedLight, InuzukaBeastCloneEntity clone, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
		if (clone.func_82150_aj())
			return;
		AbstractClientPlayerEntity owner = owner(clone);
		// Without a resolvable owner nothing is drawn, eyes included.
		if (owner == null)
			return;
		if (DefaultPlayerEyeRenderer.shouldRenderCloneOwner(owner))
			DefaultPlayerEyeRenderer.renderVanilla(poseStack, buffer, packedLight, clone, owner, this.func_215332_c().field_78116_c);
		// In a HUD preview only the owner's eyes are drawn, never the overlays.
		if (IceeHudPreviewRenderContext.isActive())
			return;
		// Only the exact string "slim" selects the slim model; any other value falls back to the
		// default arms.
		PlayerModel<InuzukaBeastCloneEntity> model = "slim".equals(owner.func_175154_l()) ? slimOverlayModel : defaultOverlayModel;
		for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(owner, ModeRenderSpec.RenderKind.PLAYER_TEXTURE)) {
			if (IceePlayerModeRenderRegistry.isTenseiganChakraEye(spec))
				continue;
			if (spec.usesVanillaFaceQuad()) {
				boolean chakra = IceePlayerModeRenderRegistry.isTenseiganChakraFace(spec);
				ModeProjectedFaceRenderer.render(poseStack, buffer, chakra ? 0xF000F0 : packedLight,
						clone, owner, this.func_215332_c().field_78116_c, spec,
						chakra ? TenseiganChakraVisualState.intensity(owner, partialTicks) : 1.0F);
				continue;
			}
			this.func_215332_c().func_217148_a(model);
			model.func_178719_a(true);
			float durabilityRatio = IceePlayerModeTextureLayer.rockArmorDurabilityRatio(spec, owner);
			IceePlayerModeTextureLayer.applyRockArmorBreakage(spec, model, durabilityRatio);
			IVertexBuilder builder = buffer.getBuffer(IceePlayerModeTextureLayer.textureRenderType(spec));
			float alpha = IceePlayerModeTextureLayer.textureAlpha(spec, owner, partialTicks, durabilityRatio);
			float pulse = IceePlayerModeTextureLayer.texturePulse(spec, owner, partialTicks);
			// Overlay and colour come from the clone, while the pulse and alpha come from the
			// owner's rock armor state.
			model.func_225598_a_(poseStack, builder, packedLight, LivingRenderer.func_229117_c_(clone, 0.0F), 1.0F + pulse * 0.08F, 1.0F + pulse * 0.05F, 1.0F, alpha);
		}
	}
}
