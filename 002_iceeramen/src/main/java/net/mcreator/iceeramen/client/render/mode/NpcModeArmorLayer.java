/*
 * Renders armour-style mode visuals on shinobi NPCs for a fixed set of modes active on them.
 * activeSpecs filters the registry's specs down to armour-visual ones whose snapshot key is one of
 * the three NPC modes and that StatusController reports as active. The render pass draws each
 * spec's texture on a biped model posed like the NPC's model and shows only the parts for the
 * spec's slot. It uses the model the cache returns for the spec, or else one of two shared
 * fallback armour models.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class NpcModeArmorLayer
		extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> {
	/**
	 * Only these mode keys are drawn on NPCs, even if the registry holds other armour-visual
	 * specs.
	 */
	private static final Set<String> NPC_MODES = Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("kaguya_bone_armor", "kaguya_bone_armor_curse_mark",
					"tenseigan_chakra_mode")));
	private final ModeArmorModelCache modeModels = new ModeArmorModelCache();
	/**
	 * Shared fallbacks: the 1.0-inflated model for non-leg slots and the 0.5-inflated one for
	 * legs.
	 */
	private final BipedModel<LivingEntity> outerArmorModel = new BipedModel<>(1.0F);
	private final BipedModel<LivingEntity> innerArmorModel = new BipedModel<>(0.5F);

	public NpcModeArmorLayer(IEntityRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> renderer) {
		super(renderer);
	}

	/**
	 * Returns an empty list for null or when nothing matches, allocating a list only on the first
	 * match; the order follows the registry.
	 */
	public static List<ModeRenderSpec> activeSpecs(LivingEntity entity) {
		if (entity == null)
			return Collections.emptyList();
		List<ModeRenderSpec> active = null;
		for (ModeRenderSpec spec : IceePlayerModeRenderRegistry.getSpecs()) {
			String mode = spec.getCloneSnapshotKey();
			if (spec.getRenderKind() != ModeRenderSpec.RenderKind.ARMOR_VISUAL || !NPC_MODES.contains(mode)
					|| !StatusController.isActive(entity, mode))
				continue;
			if (active == null)
				active = new ArrayList<>();
			active.add(spec);
		}
		return active == null ? Collections.emptyList() : active;
	}

	@Override
	public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
			ShinobiNpcEntity.CustomEntity npc, float limbSwing, float limbSwingAmount, float partialTicks,
			float ageInTicks, float netHeadYaw, float headPitch) {
		if (npc.func_82150_aj())
			return;
		for (ModeRenderSpec spec : activeSpecs(npc)) {
			EquipmentSlotType slot = spec.getArmorSlot();
			ResourceLocation texture = spec.getArmorTexture();
			// Specs lacking a slot or a texture are skipped.
			if (slot == null || texture == null)
				continue;
			BipedModel armorModel = modeModels.get(spec);
			if (armorModel == null)
				armorModel = slot == EquipmentSlotType.LEGS ? innerArmorModel : outerArmorModel;
			// Visibility is reset for each spec because the fallback models are shared across
			// specs and slots.
			setSlotVisible(armorModel, slot);
			// The pose is copied on every draw so the armour follows the NPC's current animation.
			func_215332_c().copyPoseTo(armorModel);
			IVertexBuilder vertexBuilder = ItemRenderer.func_239386_a_(buffer,
					RenderType.func_239263_a_(texture), false, false);
			// Drawn with the NPC's light and the overlay value from LivingRenderer, untinted and
			// at full alpha.
			armorModel.func_225598_a_(matrixStack, vertexBuilder, packedLight,
					LivingRenderer.func_229117_c_(npc, 0), 1.0F, 1.0F, 1.0F, 1.0F);
		}
	}

	/**
	 * Hides every part, then shows only the parts the slot covers; LEGS also shows the body box,
	 * and any other slot leaves the model fully hidden.
	 */
	private static void setSlotVisible(BipedModel<?> model, EquipmentSlotType slot) {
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
