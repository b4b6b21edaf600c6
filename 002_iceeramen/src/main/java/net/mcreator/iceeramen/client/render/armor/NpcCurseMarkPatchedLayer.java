/*
 * Epic Fight counterpart of NpcCurseMarkLayer: it draws the same curse-mark geometry and textures,
 * but skins each slot's GeckoLib model with Epic Fight's pose matrices through
 * GeoArmorClientModel. The cutout pass uses Epic Fight's animated armour type, and the tint pass
 * uses the triangle tint type to match what GeoArmorTriangleBuffer emits.
 */
package net.mcreator.iceeramen.client.render.armor;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.mcreator.iceeramen.entity.renderer.TayuyaCursedSealSkin;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.inventory.EquipmentSlotType;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class NpcCurseMarkPatchedLayer extends PatchedLayer<
		ShinobiNpcEntity.CustomEntity,
		LivingEntityPatch<ShinobiNpcEntity.CustomEntity>,
		ShinobiNpcRenderer.ModelShinobiNpc,
		NpcCurseMarkLayer> {
	/**
	 * Client models per geometry and slot, each built from the cached model returned by
	 * NpcCurseMarkLayer.model.
	 */
	private static final Map<String, GeoArmorClientModel> MODELS = new HashMap<>();

	@Override
	public void renderLayer(
			LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entityPatch,
			ShinobiNpcEntity.CustomEntity npc, NpcCurseMarkLayer originalLayer,
			MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
			OpenMatrix4f[] poseMatrices, float yaw, float pitch, float partialTicks) {
		// Without pose matrices there is nothing to skin against, so nothing is drawn.
		if (npc == null || npc.func_82150_aj() || poseMatrices == null) return;
		int level = TayuyaCursedSealSkin.level(npc);
		String geometry = NpcCurseMarkLayer.geometry(level);
		if (geometry == null) return;
		// Same stage-two tint rule as the vanilla layer.
		float tint = level >= 2 ? TayuyaCursedSealSkin.tintAlpha(npc, partialTicks) : 0F;
		for (EquipmentSlotType slot : NpcCurseMarkLayer.SLOTS)
			drawSlot(matrixStack, buffer, packedLight, poseMatrices, level, slot, tint);
	}

	public static void drawSlot(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
			OpenMatrix4f[] poseMatrices, int level, EquipmentSlotType slot, float tint) {
		// Repeats the level check so the method can be called on its own.
		String geometry = NpcCurseMarkLayer.geometry(level);
		if (geometry == null) return;
		GeoArmorClientModel model = MODELS.computeIfAbsent(geometry + "#" + slot,
				ignored -> new GeoArmorClientModel(NpcCurseMarkLayer.model(geometry, slot)));
		model.drawAnimatedModel(matrixStack,
				buffer.getBuffer(EpicFightRenderTypes.animatedArmor(NpcCurseMarkLayer.cutoutTexture(level), false)),
				packedLight, 1F, 1F, 1F, 1F, OverlayTexture.field_229196_a_, poseMatrices);
		// Same 0.002 cutoff as the vanilla layer; both passes use the same pose matrices, so the
		// tint lies exactly over the cutout.
		if (level >= 2 && tint > 0.002F)
			model.drawAnimatedModel(matrixStack,
					buffer.getBuffer(NpcCurseMarkLayer.Types.tint(NpcCurseMarkLayer.tintTexture(), true)),
					packedLight, 1F, 1F, 1F, tint, OverlayTexture.field_229196_a_, poseMatrices);
	}

}
