/*
 * Render layer that draws armour-style visuals for the player's active mode specs of kind
 * ARMOR_VISUAL from IceePlayerModeRenderRegistry. For each spec it may skip the local player's own
 * first-person view, then picks the spec's model or a shared default inner or outer model. It
 * passes the player model's state onto that model, shows only the parts of the spec's slot, poses
 * it like the player model, and draws it with the spec's texture. The two default models are
 * reused across specs and frames, so visibility and pose are set again on every draw.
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

@OnlyIn(Dist.CLIENT)
public class IceePlayerModeArmorLayer
		extends LayerRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> {
	/**
	 * Inflation 1.0 for head, chest and feet and 0.5 for legs keep the two default models at
	 * different sizes so they do not overlap.
	 */
	private final BipedModel<AbstractClientPlayerEntity> outerArmorModel = new BipedModel<AbstractClientPlayerEntity>(1.0F);
	private final BipedModel<AbstractClientPlayerEntity> innerArmorModel = new BipedModel<AbstractClientPlayerEntity>(0.5F);

	public IceePlayerModeArmorLayer(
			IEntityRenderer<AbstractClientPlayerEntity, PlayerModel<AbstractClientPlayerEntity>> renderer) {
		super(renderer);
	}

	@Override
	public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
			AbstractClientPlayerEntity player, float limbSwing, float limbSwingAmount, float partialTicks,
			float ageInTicks, float netHeadYaw, float headPitch) {
		if (player.func_82150_aj()) {
			return;
		}
		for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(player,
				ModeRenderSpec.RenderKind.ARMOR_VISUAL)) {
			if (shouldSkipFirstPersonOwnerArmor(spec, player)) {
				continue;
			}
			EquipmentSlotType slot = spec.getArmorSlot();
			ResourceLocation texture = spec.getArmorTexture();
			// Specs lacking a slot or a texture draw nothing.
			if (slot == null || texture == null) {
				continue;
			}
			BipedModel<AbstractClientPlayerEntity> defaultModel = slot == EquipmentSlotType.LEGS ? this.innerArmorModel
					: this.outerArmorModel;
			// A model from the spec takes precedence; null falls back to the shared default.
			BipedModel<?> armorModel = spec.createArmorModel();
			if (armorModel == null) {
				armorModel = defaultModel;
			}
			@SuppressWarnings("unchecked")
			PlayerModel<AbstractClientPlayerEntity> playerModel = (PlayerModel<AbstractClientPlayerEntity>) this
					.func_215332_c();
			@SuppressWarnings("unchecked")
			BipedModel<AbstractClientPlayerEntity> typedArmorModel = (BipedModel<AbstractClientPlayerEntity>) armorModel;
			// Runs before the pose steps so the armor model starts from the player model's shared
			// state.
			playerModel.func_217148_a(typedArmorModel);
			// Needed each time because a shared default model may still show parts from another
			// slot drawn earlier.
			setSlotVisible(typedArmorModel, slot);
			// The angles are set first and the pose copy follows, so the final pose matches the
			// player model part for part; reversing the order would leave the armor's own angles
			// in place.
			typedArmorModel.func_225597_a_(player, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
			copyBipedPose(playerModel, typedArmorModel);
			IVertexBuilder vertexBuilder = ItemRenderer.func_239386_a_(buffer,
					RenderType.func_239263_a_(texture), false, false);
			typedArmorModel.func_225598_a_(matrixStack, vertexBuilder, packedLight,
					LivingRenderer.func_229117_c_(player, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
		}
	}

	/**
	 * Returns true only when the spec is non-null, no HUD preview is active, the slot is HEAD or
	 * the registry calls the spec obstructive, the player is the local player, and the camera is
	 * in first person.
	 */
	static boolean shouldSkipFirstPersonOwnerArmor(ModeRenderSpec spec, AbstractClientPlayerEntity player) {
		if (spec == null || !(player instanceof AbstractClientPlayerEntity)
				|| IceeHudPreviewRenderContext.isActive()
				|| (spec.getArmorSlot() != EquipmentSlotType.HEAD
				&& !IceePlayerModeRenderRegistry.isObstructiveFirstPersonArmor(spec))) {
			return false;
		}
		// Only hide it for the local player's own first-person camera
		Minecraft minecraft = Minecraft.func_71410_x();
		return minecraft != null && player == minecraft.field_71439_g && minecraft.field_71474_y != null
				&& minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
	}

	private void setSlotVisible(BipedModel<?> model, EquipmentSlotType slot) {
		// Hides every part first, so only the parts named for the slot below are drawn.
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
		// Any other slot leaves all parts hidden, so the spec draws nothing.
		default:
			break;
		}
	}

	/**
	 * Copies seven parts from the player model, one for each part the slot switch can make
	 * visible.
	 */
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
		if (source == null || target == null) {
			return;
		}
		target.func_217177_a(source);
	}
}
