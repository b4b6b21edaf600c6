/*
 * Entity renderer for the raid bomb. In phase 0 it draws the orb at the bomb's visual radius, and
 * in any other phase it draws the impact effect. Both use the phase age interpolated by partial
 * ticks, and the impact effect draws nothing once that age reaches 100.
 */
package net.mcreator.iceeramen.client.render.tailedbeast;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.mode.PlayerTailedBeastBombRenderer;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidBombEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;

public final class TailedBeastRaidBombRenderer extends EntityRenderer<TailedBeastRaidBombEntity> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/tailed_beast/bomb/core_00.png");

	public TailedBeastRaidBombRenderer(EntityRendererManager manager) {
		super(manager);
		// No shadow is drawn under the bomb.
		this.field_76989_e = 0.0F;
	}

	@Override public ResourceLocation func_110775_a(TailedBeastRaidBombEntity entity) { return TEXTURE; }

	@Override
	public void func_225623_a_(TailedBeastRaidBombEntity entity, float entityYaw, float partialTicks, MatrixStack poseStack, IRenderTypeBuffer bufferSource, int packedLight) {
		// Age counted within the current phase, at the interpolated frame time.
		double age = entity.phaseAge(partialTicks);
		if (entity.phase() == 0)
			PlayerTailedBeastBombRenderer.orb(poseStack, bufferSource, entity.visualRadius(), age);
		else
			TailedBeastRaidBombImpact.render(entity, age, poseStack, bufferSource);
	}
}
