/*
 * Draws an entity that shows a small model before impact and a layered burst after it. Each frame
 * the pose comes from DragonPlanetRig using the impact state and age. Before impact the model is
 * drawn at 0.075 scale. After impact, drawing is pinned to the impact point, 19 tinted spheres
 * from DragonPlanetBurstVisualPlan are layered there, and the full-size model stays until the
 * impact age reaches 46.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.DragonPlanetBurstVisualPlan;
import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.DragonPlanetEntity;
import net.mcreator.iceeramen.systems.jutsu.DragonPlanetRig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class DragonPlanetRenderer extends EntityRenderer<DragonPlanetEntity> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/dragon_planet_implosion.png");
	private static final GeoModelAsset MODEL = GeoModelAsset.staticModel(new ResourceLocation("iceeramen", "geo/dragon_planet_implosion.geo.json"), DragonPlanetRig.MODEL.geometry);

	public DragonPlanetRenderer(EntityRendererManager manager) { super(manager); field_76989_e = 0; }
	@Override public ResourceLocation func_110775_a(DragonPlanetEntity e) { return TEXTURE; }

	@Override
	public void func_225623_a_(DragonPlanetEntity entity, float yaw, float partial, MatrixStack stack, IRenderTypeBuffer buffers, int light) {
		AnimalPose.Sample pose = DragonPlanetRig.pose(entity.impacted(), entity.impactAge(partial));
		double[] c = pose.anchor("planet_implosion");
		double scale = entity.impacted() ? 1.0 : 0.075;
		// Each transform below is undone by the pop in finally, even if drawing throws.
		stack.func_227860_a_();
		try {
			if (entity.impacted()) {
				Vector3d rendered = new Vector3d(MathHelper.func_219803_d(partial, entity.field_70142_S, entity.func_226277_ct_()),
						MathHelper.func_219803_d(partial, entity.field_70137_T, entity.func_226278_cu_()),
						MathHelper.func_219803_d(partial, entity.field_70136_U, entity.func_226281_cx_()));
				// Offset from the interpolated render origin to the impact point, so the burst
				// stays fixed there even if the entity keeps moving.
				Vector3d correction = entity.impactPoint().func_178788_d(rendered);
				stack.func_227861_a_(correction.field_72450_a, correction.field_72448_b, correction.field_72449_c);

				// Camera position relative to the impact point, handed to every sphere.
				Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c().func_178788_d(entity.impactPoint());
				// Each layer takes its own progress, alpha, radius and colour from the plan for
				// this age; a layer whose alpha is zero or below is not drawn.
				for (int layer = 0; layer < 19; layer++) {
					float local = DragonPlanetBurstVisualPlan.progress(entity.impactAge(partial), layer);
					float alpha = DragonPlanetBurstVisualPlan.alpha(local);
					if (alpha <= 0.0F) continue;
					int[] color = DragonPlanetBurstVisualPlan.color(layer);
					RinneganJutsuEntityRenderer.renderTintedPressureSphere(
							stack, buffers, DragonPlanetBurstVisualPlan.radius(local), camera,
							alpha, color[0], color[1], color[2]);
				}
			}
			// 23 * 2 = 46: once impacted, the model is drawn only while the impact age is below
			// 46.
			if (!entity.impacted() || entity.impactAge(partial) < 23 * 2) {
				stack.func_227861_a_(-c[0] * scale, -c[1] * scale, -c[2] * scale);
				// Negating Y and Z is a half turn about X that makes the model upright.
				stack.func_227862_a_((float) scale, (float) -scale, (float) -scale);
				// After the upright flip, lower the model so its base sits on the spawn floor.
				stack.func_227861_a_(0.0, -1.5, 0.0);
				// Drawn at full packed brightness instead of the incoming light, with the sampled
				// rig pose supplying the geometry options.
				GeoModelRenderer.INSTANCE.sample(MODEL, GeoAnimationPlayback.staticPose(), AnimalSummonRenderer.options(pose))
						.render(stack, buffers.getBuffer(RenderType.func_228644_e_(TEXTURE)), 0x00F000F0, OverlayTexture.field_229196_a_, 1, 1, 1, 1);
			}
		} finally {
			stack.func_227865_b_();
		}
		// Runs after the pop, so the base renderer sees the stack as it came in.
		super.func_225623_a_(entity, yaw, partial, stack, buffers, light);
	}
}
