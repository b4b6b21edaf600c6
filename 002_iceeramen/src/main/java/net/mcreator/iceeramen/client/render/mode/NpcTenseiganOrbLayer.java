/*
 * Adds the truth-seeking orb visuals to shinobi NPCs by handing each layer pass to
 * TenseiganTruthSeekingOrbRenderer, which both decides whether the NPC qualifies and draws. Unlike
 * the armour and cloak layers, it copies no model pose. It passes the unmodified stack, buffer,
 * partial ticks and light straight through.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class NpcTenseiganOrbLayer
		extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> {
	public NpcTenseiganOrbLayer(IEntityRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> renderer) {
		super(renderer);
	}

	@Override
	public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
			ShinobiNpcEntity.CustomEntity npc, float limbSwing, float limbSwingAmount, float partialTicks,
			float ageInTicks, float netHeadYaw, float headPitch) {
		if (!TenseiganTruthSeekingOrbRenderer.shouldRender(npc))
			return;
		TenseiganTruthSeekingOrbRenderer.renderAtPlayerRoot(matrixStack, buffer, npc, partialTicks, packedLight);
	}
}
