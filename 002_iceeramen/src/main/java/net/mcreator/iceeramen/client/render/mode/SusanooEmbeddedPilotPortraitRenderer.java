/*
 * Draws a player model, its skin and extra render layers, scaled down 1/16, inside a Susanoo pilot
 * slot. render picks a prebuilt slim or default Variant and pushes the matrix stack. It scales the
 * stack, moves the model's feet down to the origin and hands off to the Variant. The pop in
 * finally keeps the caller's stack balanced even when drawing throws. Each Variant owns a
 * PlayerModel, and its layers are built with the Variant as their renderer, so they draw against
 * that model. Every draw first resets the pose, applies any flight pose and copies the new pose
 * onto the wear overlays. It then sets overlay visibility, draws the skin and runs four layers in
 * a fixed order.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.BipedArmorLayer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.player.PlayerModelPart;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Renders a player as an embedded portrait in the Susanoo pilot slot. */
@OnlyIn(Dist.CLIENT)
final class SusanooEmbeddedPilotPortraitRenderer
{
	/** One-sixteenth smaller than 1:1. */
	static final float PLAYER_RENDER_SCALE = 0.9375F;
	/** Human-model grounding for the added scale transformation. */
	static final double MODEL_FEET_TRANSLATION = -1.5010000467300415D;

	/**
	 * Built once and reused. The model's pose is rewritten on every call, so no pose from an
	 * earlier draw survives.
	 */
	private final Variant defaultVariant = new Variant(false);
	private final Variant slimVariant = new Variant(true);

	void render(AbstractClientPlayerEntity player, MatrixStack matrices, IRenderTypeBuffer buffers,
		int packedLight, float partialTicks, @Nullable SusanooBipedPose flightPose)
	{
		// Removed, dead, spectating or invisible players draw nothing.
		if (player == null || matrices == null || buffers == null || player.field_70128_L
			|| !player.func_70089_S() || player.func_175149_v() || player.func_82150_aj()) return;
		// Any model name other than "slim", including null, uses the wide-arm variant.
		Variant variant = "slim".equals(player.func_175154_l()) ? slimVariant : defaultVariant;
		matrices.func_227860_a_();
		try
		{
			// Scale the portrait down by 1/16, then move the model's feet to the socket origin.
			matrices.func_227862_a_(PLAYER_RENDER_SCALE, PLAYER_RENDER_SCALE, PLAYER_RENDER_SCALE);
			// Applied after the scale, so the shift is in scaled units, about 1.501 × 0.9375 ≈
			// 1.407 blocks.
			matrices.func_227861_a_(0.0D, MODEL_FEET_TRANSLATION, 0.0D);
			variant.render(player, matrices, buffers, packedLight, partialTicks, flightPose);
		}
		finally { matrices.func_227865_b_(); }
	}

	/** Player model and render layers for one arm width. */
	private static final class Variant implements IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>>
	{
		private final boolean smallArms;
		private final PlayerModel<AbstractClientPlayerEntity> model;
		private final BipedArmorLayer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>,
			BipedModel<AbstractClientPlayerEntity>> equippedArmor;
		private final IceePlayerModeTextureLayer modeTextures;
		private final IceePlayerModeArmorLayer modeArmor;
		private final IceeOnBodyWeaponLayer onBodyWeapons;

		private Variant(boolean smallArms)
		{
			this.smallArms = smallArms;
			this.model = new PlayerModel<>(0.0F, smallArms);
			// The inner armor model is inflated by 0.5 and the outer by 1.0, as in the vanilla
			// player renderer.
			this.equippedArmor = new BipedArmorLayer<>(this, new BipedModel<>(0.5F), new BipedModel<>(1.0F));
			this.modeTextures = new IceePlayerModeTextureLayer(this, smallArms);
			this.modeArmor = new IceePlayerModeArmorLayer(this);
			this.onBodyWeapons = new IceeOnBodyWeaponLayer(this);
		}

		/**
		 * Layers read the model and the texture through these two callbacks, so they draw on this
		 * Variant's posed model with the player's skin.
		 */
		@Override public PlayerModel<AbstractClientPlayerEntity> func_217764_d() { return model; }
		@Override public ResourceLocation func_110775_a(AbstractClientPlayerEntity player) { return player.func_110306_p(); }

		private void render(AbstractClientPlayerEntity player, MatrixStack matrices, IRenderTypeBuffer buffers,
			int packedLight, float partialTicks, @Nullable SusanooBipedPose flightPose)
		{
			// Order matters. Reset comes first so flight offsets add to the default pivots, and
			// wear sync comes after posing so the overlays follow the limbs.
			resetNeutralPose(model, smallArms);
			if (flightPose != null) applyFlightArticulation(model, smallArms, flightPose);
			synchronizeWearParts(model);
			configureSkinParts(model, player);
			ResourceLocation skin = player.func_110306_p();
			IVertexBuilder skinVertices = buffers.getBuffer(model.func_228282_a_(skin));
			// The overlay is taken with a progress of 0, and the skin is drawn with full-white
			// color and alpha 1.
			model.func_225598_a_(matrices, skinVertices, packedLight,
				LivingRenderer.func_229117_c_(player, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
			// Limb swing, head yaw and pitch are passed as 0, so the layers pose on a still body,
			// while age still advances with the partial tick.
			float ageInTicks = player.field_70173_aa + partialTicks;
			equippedArmor.func_225628_a_(matrices, buffers, packedLight, player,
				0.0F, 0.0F, partialTicks, ageInTicks, 0.0F, 0.0F);
			modeTextures.func_225628_a_(matrices, buffers, packedLight, player,
				0.0F, 0.0F, partialTicks, ageInTicks, 0.0F, 0.0F);
			modeArmor.func_225628_a_(matrices, buffers, packedLight, player,
				0.0F, 0.0F, partialTicks, ageInTicks, 0.0F, 0.0F);
			onBodyWeapons.func_225628_a_(matrices, buffers, packedLight, player,
				0.0F, 0.0F, partialTicks, ageInTicks, 0.0F, 0.0F);
		}
	}

	private static void resetNeutralPose(PlayerModel<AbstractClientPlayerEntity> model, boolean smallArms)
	{
		// Clears swing, sitting, child, sneak and swim state and empties both arm poses, so no
		// animation state from elsewhere leaks into the portrait.
		model.field_217112_c = 0.0F;
		model.field_217113_d = false;
		model.field_217114_e = false;
		model.field_228270_o_ = false;
		model.field_205061_a = 0.0F;
		model.field_187076_m = BipedModel.ArmPose.EMPTY;
		model.field_187075_l = BipedModel.ArmPose.EMPTY;
		resetPart(model.field_78116_c, 0.0F, 0.0F, 0.0F);
		resetPart(model.field_78115_e, 0.0F, 0.0F, 0.0F);
		// Slim arms pivot half a unit lower, at y 2.5 instead of 2.0.
		float armY = smallArms ? 2.5F : 2.0F;
		resetPart(model.field_178723_h, -5.0F, armY, 0.0F);
		resetPart(model.field_178724_i, 5.0F, armY, 0.0F);
		resetPart(model.field_178721_j, -1.9F, 12.0F, 0.0F);
		resetPart(model.field_178722_k, 1.9F, 12.0F, 0.0F);
	}

	private static void applyFlightArticulation(PlayerModel<AbstractClientPlayerEntity> model,
		boolean smallArms, SusanooBipedPose pose)
	{
		float armY = smallArms ? 2.5F : 2.0F;
		// Pose positions are offsets added to the default pivots, while pose rotations replace the
		// rotation outright. Head and body keep their neutral reset.
		applyPart(model.field_178723_h, -5.0F, armY, 0.0F, pose.rightArmPositionX,
			pose.rightArmPositionY, pose.rightArmPositionZ, pose.rightArmX, pose.rightArmY, pose.rightArmZ);
		applyPart(model.field_178724_i, 5.0F, armY, 0.0F, pose.leftArmPositionX,
			pose.leftArmPositionY, pose.leftArmPositionZ, pose.leftArmX, pose.leftArmY, pose.leftArmZ);
		applyPart(model.field_178721_j, -1.9F, 12.0F, 0.0F, pose.rightLegPositionX,
			pose.rightLegPositionY, pose.rightLegPositionZ, pose.rightLegX, pose.rightLegY, pose.rightLegZ);
		applyPart(model.field_178722_k, 1.9F, 12.0F, 0.0F, pose.leftLegPositionX,
			pose.leftLegPositionY, pose.leftLegPositionZ, pose.leftLegX, pose.leftLegY, pose.leftLegZ);
	}

	private static void applyPart(ModelRenderer part, float baseX, float baseY, float baseZ,
		float positionX, float positionY, float positionZ, float rotationX, float rotationY, float rotationZ)
	{
		part.func_78793_a(baseX + positionX, baseY + positionY, baseZ + positionZ);
		part.field_78795_f = rotationX;
		part.field_78796_g = rotationY;
		part.field_78808_h = rotationZ;
	}

	private static void synchronizeWearParts(PlayerModel<AbstractClientPlayerEntity> model)
	{
		// Copies each base part's pivot and rotation onto its overlay, so hat, jacket, sleeves and
		// pants follow the posed limbs.
		model.field_178720_f.func_217177_a(model.field_78116_c);
		model.field_178730_v.func_217177_a(model.field_78115_e);
		model.field_178732_b.func_217177_a(model.field_178723_h);
		model.field_178734_a.func_217177_a(model.field_178724_i);
		model.field_178731_d.func_217177_a(model.field_178721_j);
		model.field_178733_c.func_217177_a(model.field_178722_k);
	}

	private static void resetPart(ModelRenderer part, float x, float y, float z)
	{
		part.func_78793_a(x, y, z);
		part.field_78795_f = 0.0F;
		part.field_78796_g = 0.0F;
		part.field_78808_h = 0.0F;
	}

	private static void configureSkinParts(PlayerModel<AbstractClientPlayerEntity> model, AbstractClientPlayerEntity player)
	{
		// Shows every part first, then shows each overlay only if the player has that skin part
		// enabled.
		model.func_178719_a(true);
		model.field_178720_f.field_78806_j = player.func_175148_a(PlayerModelPart.HAT);
		model.field_178730_v.field_78806_j = player.func_175148_a(PlayerModelPart.JACKET);
		model.field_178732_b.field_78806_j = player.func_175148_a(PlayerModelPart.RIGHT_SLEEVE);
		model.field_178734_a.field_78806_j = player.func_175148_a(PlayerModelPart.LEFT_SLEEVE);
		model.field_178731_d.field_78806_j = player.func_175148_a(PlayerModelPart.RIGHT_PANTS_LEG);
		model.field_178733_c.field_78806_j = player.func_175148_a(PlayerModelPart.LEFT_PANTS_LEG);
	}
}
