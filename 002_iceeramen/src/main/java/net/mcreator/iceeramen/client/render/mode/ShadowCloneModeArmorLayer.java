/*
 * Draws the owning player's active mode visuals onto a shadow clone. The owner's armor-visual
 * specs are drawn first. Each one uses the spec's cached model or a default inner or outer biped,
 * posed from the clone and showing only that slot's parts. After the armor come the tenseigan eye
 * on the head, then the truth-seeking orb when that mode is active. Clones with no resolved owner,
 * or that the resolver excludes, draw nothing.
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
public class ShadowCloneModeArmorLayer
		extends LayerRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> {
	/**
	 * Holds per-spec custom armor models for this layer; a null from get() falls back to the
	 * default bipeds.
	 */
	private final ModeArmorModelCache modeModels = new ModeArmorModelCache();
	/**
	 * Outer models inflate by 1.0 and inner by 0.5; only the LEGS slot uses the inner one.
	 */
	private final BipedModel<ShadowCloneEntity> outerArmorModel = new BipedModel<>(1F);
	private final BipedModel<ShadowCloneEntity> innerArmorModel = new BipedModel<>(0.5F);

	public ShadowCloneModeArmorLayer(
			IEntityRenderer<ShadowCloneEntity, PlayerModel<ShadowCloneEntity>> renderer) {
		super(renderer);
	}

	@Override
	public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
			ShadowCloneEntity clone, float limbSwing, float limbSwingAmount, float partialTicks,
			float ageInTicks, float netHeadYaw, float headPitch) {
		if (clone.func_82150_aj())
			return;
		if (!ShadowCloneVisualResolver.shouldRenderOwnerModeLayers(clone))
			return;
		AbstractClientPlayerEntity owner = ShadowCloneVisualResolver.getOwner(clone);
		if (owner == null)
			return;

		for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getActiveSpecs(owner,
				ModeRenderSpec.RenderKind.ARMOR_VISUAL)) {
			EquipmentSlotType slot = spec.getArmorSlot();
			ResourceLocation texture = spec.getArmorTexture();
			if (slot == null || texture == null)
				continue;

			BipedModel<ShadowCloneEntity> defaultModel = slot == EquipmentSlotType.LEGS
					? innerArmorModel
					: outerArmorModel;
			BipedModel armorModel = modeModels.get(spec);
			if (armorModel == null)
				armorModel = defaultModel;

			((PlayerModel) this.func_215332_c()).func_217148_a(armorModel);
			// Reused models keep the previous spec's visibility, so parts are reset for this slot
			// before drawing.
			setSlotVisible(armorModel, slot);
			armorModel.func_225597_a_(clone, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw,
					headPitch);
			boolean tenseigan = IceePlayerModeRenderRegistry.isTenseiganChakraArmor(spec);
			float alpha = tenseigan
					? TenseiganChakraVisualState.intensity(owner, partialTicks)
					: 1F;
			// Only a partly faded tenseigan visual uses the translucent render type; at alpha
			// 0.999 or above it goes through the normal armor buffer.
			IVertexBuilder vertexBuilder = tenseigan && alpha < 0.999F
					? buffer.getBuffer(RenderType.func_228644_e_(texture))
					: ItemRenderer.func_239386_a_(buffer, RenderType.func_239263_a_(texture),
							false, false);
			// 0xF000F0 packs full block and sky light, so tenseigan pieces glow whatever the
			// clone's lighting.
			int renderLight = tenseigan ? 0xF000F0 : packedLight;
			armorModel.func_225598_a_(matrixStack, vertexBuilder, renderLight,
					LivingRenderer.func_229117_c_(clone, 0F), 1F, 1F, 1F, alpha);
		}
		ModeRenderSpec eyeSpec = IceePlayerModeRenderRegistry
				.getActiveTenseiganChakraEye(owner);
		// The eye is drawn once per clone, after the armor, against the parent model's head part.
		if (eyeSpec != null) {
			ModeProjectedFaceRenderer.render(matrixStack, buffer, 0xF000F0, clone,
					owner, this.func_215332_c().field_78116_c,
					eyeSpec,
					TenseiganChakraVisualState.intensity(owner, partialTicks));
		}

		if (TenseiganTruthSeekingOrbClientState.isTenseiganChakraModeActive(owner)) {
			TenseiganTruthSeekingOrbRenderer.renderAtPlayerRoot(matrixStack, buffer,
					clone, owner, partialTicks, packedLight);
		}
	}

	/**
	 * Every part is hidden first, then only the slot's parts are shown. LEGS also shows the body,
	 * and slots not listed show nothing.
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
