/*
 * Draws a two-shell tailed-beast cloak on shinobi NPCs. The visibility test, alphas, render types
 * and extra parts come from TailedBeastCloakRenderer and TailedBeastCloakEarRenderer. The NPC
 * model's pose is copied to each shell before it is drawn. Ears are then drawn in the head box's
 * space, and boiling accents and the tail in the torso's space, each inside its own push and pop
 * so the transforms do not leak.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class NpcTailedBeastCloakLayer
		extends LayerRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> {
	/**
	 * Inner and outer shells inflated by 0.85 and 1.45, so the outer one surrounds the inner.
	 */
	private final BipedModel<LivingEntity> innerShell = new BipedModel<LivingEntity>(0.85F, 0.0F, 64, 64) {
	};
	private final BipedModel<LivingEntity> outerShell = new BipedModel<LivingEntity>(1.45F, 0.0F, 64, 64) {
	};

	public NpcTailedBeastCloakLayer(IEntityRenderer<ShinobiNpcEntity.CustomEntity, ShinobiNpcRenderer.ModelShinobiNpc> renderer) {
		super(renderer);
		// This part is hidden once here and stays hidden on both shells for every draw.
		innerShell.field_178720_f.field_78806_j = false;
		outerShell.field_178720_f.field_78806_j = false;
	}

	@Override
	public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
			ShinobiNpcEntity.CustomEntity npc, float limbSwing, float limbSwingAmount, float partialTicks,
			float ageInTicks, float netHeadYaw, float headPitch) {
		if (!TailedBeastCloakRenderer.shouldRender(npc))
			return;
		float innerAlpha = TailedBeastCloakRenderer.innerAlpha(npc, partialTicks);
		float outerAlpha = TailedBeastCloakRenderer.outerAlpha(npc, partialTicks);
		int overlay = LivingRenderer.func_229117_c_(npc, 0);
		// The outer shell is optional; the inner shell always draws once the cloak is shown.
		if (TailedBeastCloakRenderer.shouldRenderOuterShell(npc)) {
			func_215332_c().copyPoseTo(outerShell);
			IVertexBuilder outer = buffer.getBuffer(TailedBeastCloakRenderer.getOuterRenderType());
			// Both shells use light value 15728880 instead of packedLight, so the cloak is lit the
			// same whatever the surroundings.
			outerShell.func_225598_a_(matrixStack, outer, 15728880, overlay, 1.0F, 0.245F, 0.095F, outerAlpha);
		}
		func_215332_c().copyPoseTo(innerShell);
		IVertexBuilder inner = buffer.getBuffer(TailedBeastCloakRenderer.getInnerRenderType());
		innerShell.func_225598_a_(matrixStack, inner, 15728880, overlay, 0.8F, 0.065F, 0.11F, innerAlpha);
		// The inner shell's head transform is applied so the ears follow the head box.
		matrixStack.func_227860_a_();
		innerShell.field_78116_c.func_228307_a_(matrixStack);
		TailedBeastCloakEarRenderer.renderEarsAtHead(matrixStack, buffer, npc, partialTicks, packedLight);
		matrixStack.func_227865_b_();
		// A separate push applies the torso transform for the accents and tail.
		matrixStack.func_227860_a_();
		innerShell.field_78115_e.func_228307_a_(matrixStack);
		TailedBeastCloakRenderer.renderBoilingAccentsAtTorso(matrixStack, buffer, npc, partialTicks, packedLight);
		TailedBeastCloakRenderer.renderTailAtTorso(matrixStack, buffer, npc, partialTicks, packedLight);
		matrixStack.func_227865_b_();
	}
}
