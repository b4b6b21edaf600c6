/*
 * Draws a raid boss: the full body, which fades out during death, plus the bomb charge and roar
 * effects while the raid is alive. Frustum culling is widened to cover those effects, so the
 * body's box leaving the screen does not hide a charge or roar that is still in view. Culling and
 * drawing both check the same charge window, ages 8 up to 80, so the widened box matches what is
 * drawn.
 */
package net.mcreator.iceeramen.client.render.tailedbeast;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.mode.FullTailedBeastBodyRenderer;
import net.mcreator.iceeramen.client.render.mode.PlayerTailedBeastBombCharge;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidState;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

public final class TailedBeastRaidBossRenderer extends EntityRenderer<TailedBeastRaidEntity> {

	public TailedBeastRaidBossRenderer(EntityRendererManager manager) {
		super(manager);
		// Large ground shadow radius for the boss body.
		this.field_76989_e = 8.0F;
	}

	@Override
	public ResourceLocation func_110775_a(TailedBeastRaidEntity entity) {
		// The texture path follows the profile's base name, so each profile needs a texture file
		// with that name.
		return new ResourceLocation("iceeramen", "textures/entities/tailed_beast/" + entity.profile().base() + ".png");
	}

	@Override
	public boolean func_225626_a_(TailedBeastRaidEntity entity, ClippingHelper camera, double x, double y, double z) {
		AxisAlignedBB bounds = entity.func_184177_bl();
		// Culling has no partial ticks, so the charge is sampled at the tick start (0). The roar
		// is sampled at both the tick start and the tick end (1), so its motion within the tick
		// stays covered.
		double chargeAge = entity.bombChargeAge(0.0F);
		if (chargeAge >= 8.0
			&& chargeAge < 80.0) {
			Vector3d center = entity.bombChargeCenter(0.0F);
			bounds = bounds.func_111270_a(new AxisAlignedBB(center, center)
				.func_186662_g(entity.bombRadius() * 3.3 + 2.0));
		}
		AxisAlignedBB roarBounds = TailedBeastRaidRoarRenderer.bounds(entity, 0.0F);
		AxisAlignedBB nextRoarBounds = TailedBeastRaidRoarRenderer.bounds(entity, 1.0F);
		if (nextRoarBounds != null)
			roarBounds = roarBounds == null ? nextRoarBounds : roarBounds.func_111270_a(nextRoarBounds);
		if (roarBounds != null)
			bounds = bounds.func_111270_a(roarBounds.func_186662_g(0.25));
		// The render distance check still uses the entity's own distance to the camera. Only the
		// frustum test uses the widened box.
		return entity.func_70112_a(entity.func_70092_e(x, y, z)) && camera.func_228957_a_(bounds);
	}

	@Override
	public void func_225623_a_(TailedBeastRaidEntity entity, float entityYaw, float partialTicks, MatrixStack poseStack,
			IRenderTypeBuffer bufferSource, int packedLight) {
		// During death, alpha falls from 1 at deathFadeStartTicks to 0 at deathTicks and stays at
		// 0 afterwards. For example, fade start 40, death 60 and age 50 give 0.5. The max(1, ...)
		// keeps a zero or negative span from dividing by zero.
		float alpha = entity.state() == TailedBeastRaidState.DEATH
			? (float)Math.max(0.0, 1.0 - Math.max(0.0, entity.actionAge(partialTicks) - entity.raidProfile().deathFadeStartTicks())
				/ Math.max(1.0, entity.raidProfile().deathTicks() - entity.raidProfile().deathFadeStartTicks())) : 1.0F;
		FullTailedBeastBodyRenderer.draw(entity.profile(), entity.sample(partialTicks), entity.bodyYaw(partialTicks), alpha,
			poseStack, bufferSource, packedLight);
		if (entity.raidAlive()) {
			renderCharge(entity, partialTicks, poseStack, bufferSource);
			TailedBeastRaidRoarRenderer.render(entity, partialTicks, poseStack, bufferSource);
		}
		// The base renderer adds its own output, such as the name tag, after the body and effects.
		super.func_225623_a_(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
	}

	private static void renderCharge(TailedBeastRaidEntity entity, float partialTicks, MatrixStack poseStack,
			IRenderTypeBuffer bufferSource) {
		double chargeAge = entity.bombChargeAge(partialTicks);
		if (chargeAge < 8.0
			|| chargeAge >= 80.0) return;
		// The charge centre is made relative to the entity position, because the pose stack sits
		// at the entity.
		Vector3d center = entity.bombChargeCenter(partialTicks).func_178788_d(entity.func_213303_ch());
		PlayerTailedBeastBombCharge.renderFullCharge(center, entity.bombRadius(), chargeAge,
			entity.bombChargeSeed(), poseStack, bufferSource);
	}
}
