package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {
	/**
	 * Renders the lightning effects in entity-local space, where the origin is the entity's
	 * position; every end point is passed relative to it.
	 */
	public static class CustomRender extends EntityRenderer<LightningStyleVfxEntity.CustomEntity> {
		private static void renderLightningBallChain(Vector3d localEnd, float radius, int seed, float progress, float alpha, MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			// A chain of almost zero length has no direction to build bolts along, so nothing is
			// drawn.
			if (localEnd.func_189985_c() < 1.0E-5) {
				return;
			}
			// The smoothstep input stays 0 until progress reaches 0.1 and reaches 1 at progress 1;
			// at progress 0.55 it is 0.5.
			float snap = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.1F) / 0.9F, 0.0F, 1.0F));
			// The flash input reaches 1 at progress 0.45, so the flash fades out before the first
			// half ends.
			float flash = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.45F, 0.0F, 1.0F));
			// At radius 1 the width is 0.132 at full flash and 0.081 once the flash is gone.
			float width = 0.092F * radius * (0.88F + flash * 0.56F);
			drawGoldenLayeredBolt(stack, arc, Vector3d.field_186680_a, localEnd, width, seed, alpha * (1.28F + flash * 0.58F));
			drawGoldenLayeredBolt(stack, arc, new Vector3d(0.0, 0.06, 0.0), localEnd.func_72441_c(0.0, -0.04, 0.0), width * 0.7F, seed ^ 21930, alpha * 0.82F * snap);
			// Math.round on a float gives an int, so radius 1.4 gives 3 branches and radius 2.6
			// gives 5.
			int branches = 2 + Math.round(radius);
			for (int i = 0; i < branches; i++) {
				// With random01 between 0 and 1, anchors fall between 18% and 80% of the way along
				// the chain.
				double t = 0.18 + random01(seed, i, 500.0) * 0.62;
				Vector3d anchor = localEnd.func_186678_a(t);
				Vector3d side = right(safeNormalize(localEnd, new Vector3d(0.0, 0.0, 1.0)));
				Vector3d lift = new Vector3d(0.0, 1.0, 0.0);
				Vector3d branch = side.func_186678_a((random01(seed, i, 501.0) - 0.5) * 0.85).func_178787_e(lift.func_186678_a((random01(seed, i, 502.0) - 0.2) * 0.55));
				// Multiplication binds tighter than XOR, so the seed is seed ^ (i * 97).
				drawGoldenLayeredBolt(stack, arc, anchor, anchor.func_178787_e(branch), width * 0.48F, seed ^ i * 97, alpha * snap * (0.44F + (float) random01(seed, i, 503.0) * 0.38F));
			}
			// The haze grows with the chain length: a length of 10 gives a size of 0.48 + 0.85 =
			// 1.33.
			drawBillboard(stack, haze, localEnd.func_186678_a(0.5), 0.48F + (float) localEnd.func_72433_c() * 0.085F, 0.18F, 255, 244, 146, alpha255(alpha * flash * 0.18F));
		}

		private static void renderLightningBallTargetShock(LightningStyleVfxEntity.CustomEntity entity, float progress, float alpha, MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			renderLightningBallTargetShock(entity.getRadius(), entity.getVisualSeed(), progress, alpha, stack, arc, haze);
		}

		private static void renderLightningBallTargetShock(float rawRadius, int seed, float progress, float alpha, MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			// The radius has a floor of 0.38, so a tiny or zero radius still gives a visible
			// shock.
			float radius = Math.max(0.38F, rawRadius);
			float flash = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.62F, 0.0F, 1.0F));
			float fade = 1.0F - smoothstep(progress);
			drawBillboard(stack, haze, new Vector3d(0.0, 0.12, 0.0), radius * (0.78F + progress * 0.26F), radius * (0.78F + progress * 0.26F), 255, 246, 150, alpha255(alpha * fade * 0.34F));
			drawHorizontalRing(stack, arc, radius * (0.26F + progress * 0.7F), 0.032F + flash * 0.022F, 255, 252, 178, alpha255(alpha * fade * 0.82F));
			for (int i = 0; i < 10; i++) {
				double angle = random01(seed, i, 520.0) * Math.PI * 2.0;
				// Arc heights range from -0.55 to +0.90 times the radius, so most of them sit
				// above the center.
				double height = -radius * 0.55 + random01(seed, i, 521.0) * radius * 1.45;
				Vector3d from = new Vector3d(Math.cos(angle) * radius * 0.34, height, Math.sin(angle) * radius * 0.34);
				// Each arc ends 0.45 radians further around than it starts and reaches out from
				// 0.34 to between 0.62 and 0.94 of the radius.
				Vector3d to = new Vector3d(Math.cos(angle + 0.45) * radius * (0.62 + random01(seed, i, 522.0) * 0.32), height + (random01(seed, i, 523.0) - 0.5) * radius * 0.5, Math.sin(angle + 0.45) * radius * (0.62 + random01(seed, i, 524.0) * 0.32));
				drawGoldenLayeredBolt(stack, arc, from, to, 0.018F + flash * 0.02F, seed ^ i * 67, alpha * fade * (0.44F + flash * 0.5F));
			}
		}

		private static void renderKibaMeleeChain(LightningStyleVfxEntity.CustomEntity entity, float progress,
				float alpha, MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			// The end is made relative to the origin so it matches the entity-local drawing space.
			Vector3d localEnd = entity.getEndVec().func_178788_d(entity.getOriginVec());
			if (localEnd.func_189985_c() < 1.0E-5) {
				return;
			}
			// The radius has a floor of 1, so branch and cage counts never drop below their base
			// values.
			float radius = Math.max(1.0F, entity.getRadius());
			int seed = entity.getVisualSeed();
			Vector3d forward = safeNormalize(localEnd, new Vector3d(0.0, 0.0, 1.0));
			Vector3d side = right(forward);
			// The fallback up vector is used when the cross product cannot be normalized.
			Vector3d up = safeNormalize(forward.func_72431_c(side), new Vector3d(0.0, 1.0, 0.0));
			float flash = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.42F, 0.0F, 1.0F));
			// Hold stays at 1 until progress 0.48, then falls to 0 by progress 1.
			float hold = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.48F) / 0.52F, 0.0F, 1.0F));
			// Pulse swings between 0.68 and 1.0. seed & 15 gives each entity a phase offset from 0
			// to 15.
			float pulse = 0.84F + 0.16F * MathHelper.func_76126_a(progress * 58.0F + (seed & 15));
			float width = radius * (0.068F + flash * 0.034F);

			drawKibaLayeredBolt(stack, arc, Vector3d.field_186680_a, localEnd, width, seed,
					alpha * hold * (1.18F + flash * 0.42F));
			drawKibaLayeredBolt(stack, arc, side.func_186678_a(radius * 0.055), localEnd.func_178787_e(up.func_186678_a(radius * 0.035)),
					width * 0.70F, seed ^ 0x35A7, alpha * hold * pulse * 0.92F);
			drawKibaLayeredBolt(stack, arc, up.func_186678_a(-radius * 0.045), localEnd.func_178787_e(side.func_186678_a(-radius * 0.050)),
					width * 0.62F, seed ^ 0x6C19, alpha * hold * (1.02F - pulse * 0.16F));

			// Radius 1 gives 13 branches and radius 2 gives 16.
			int branches = 10 + Math.round(radius * 3.0F);
			for (int index = 0; index < branches; index++) {
				double along = 0.08 + random01(seed, index, 730.0) * 0.84;
				Vector3d anchor = localEnd.func_186678_a(along);
				double angle = random01(seed, index, 731.0) * Math.PI * 2.0;
				double reach = radius * (0.24 + random01(seed, index, 732.0) * 0.46);
				Vector3d branchDirection = side.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
				Vector3d tip = anchor.func_178787_e(branchDirection.func_186678_a(reach))
						.func_178787_e(forward.func_186678_a((random01(seed, index, 733.0) - 0.5) * radius * 0.18));
				// The int product may overflow and wrap; this only changes the seed value.
				drawKibaLayeredBolt(stack, arc, anchor, tip, width * (0.28F + (float) random01(seed, index, 734.0) * 0.22F),
						seed ^ index * 73_244_475, alpha * hold * pulse * (0.62F + (float) random01(seed, index, 735.0) * 0.42F));
			}

			// Glow nodes sit at 1/5, 2/5, 3/5 and 4/5 of the chain.
			for (int node = 1; node <= 4; node++) {
				float nodeScale = radius * (0.18F + flash * 0.07F);
				drawBillboard(stack, haze, localEnd.func_186678_a(node / 5.0), nodeScale, nodeScale, 76, 190, 255,
						alpha255(alpha * hold * (0.18F + flash * 0.20F)));
			}

			float impactGrow = smoothstep(progress);
			drawBillboard(stack, haze, localEnd, radius * (0.72F + impactGrow * 0.34F),
					radius * (0.82F + impactGrow * 0.38F), 82, 198, 255, alpha255(alpha * (0.36F + flash * 0.42F)));
			drawContactFlash(stack, arc, localEnd, radius * (0.42F + flash * 0.22F), seed ^ 0x51C3,
					alpha * hold * (0.82F + flash * 0.44F));
			// The push and translate center both rings on the chain end; the pop below must match
			// this push.
			stack.func_227860_a_();
			stack.func_227861_a_(localEnd.field_72450_a, localEnd.field_72448_b, localEnd.field_72449_c);
			drawHorizontalRing(stack, haze, radius * (0.26F + impactGrow * 0.78F), radius * 0.16F, 42, 142, 255,
					alpha255(alpha * hold * 0.34F));
			drawHorizontalRing(stack, arc, radius * (0.22F + impactGrow * 0.88F), radius * (0.036F + flash * 0.018F),
					190, 242, 255, alpha255(alpha * hold * (0.72F + flash * 0.28F)));
			stack.func_227865_b_();

			int cageArcs = 14;
			for (int index = 0; index < cageArcs; index++) {
				double angle = random01(seed, index, 750.0) * Math.PI * 2.0;
				// The 0.44 bias makes vertical offsets range from -0.59 to +0.76 times the radius,
				// so cage arcs lean upward.
				double vertical = (random01(seed, index, 751.0) - 0.44) * radius * 1.35;
				Vector3d radial = side.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
				Vector3d from = localEnd.func_178787_e(radial.func_186678_a(radius * 0.12));
				Vector3d to = localEnd.func_178787_e(radial.func_186678_a(radius * (0.64 + random01(seed, index, 752.0) * 0.52)))
						.func_72441_c(0.0, vertical, 0.0);
				drawKibaLayeredBolt(stack, arc, from, to,
						width * (0.30F + (float) random01(seed, index, 753.0) * 0.20F),
						seed ^ index * 668_265_261, alpha * hold * (0.64F + flash * 0.48F));
			}
		}

		private static void renderLightningBallFieldCast(LightningStyleVfxEntity.CustomEntity entity, float progress, float alpha, MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			float radius = entity.getRadius();
			int seed = entity.getVisualSeed();
			float expand = smoothstep(progress);
			// The field stays at full strength until progress 0.52, then fades out by progress 1.
			float fade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.52F) / 0.48F, 0.0F, 1.0F));
			float localAlpha = alpha * fade;
			drawHorizontalRing(stack, haze, radius * (0.16F + expand * 0.78F), 0.24F, 255, 246, 136, alpha255(localAlpha * 0.16F));
			drawHorizontalRing(stack, arc, radius * (0.14F + expand * 0.86F), 0.066F, 255, 252, 178, alpha255(localAlpha * 0.92F));
			drawBillboard(stack, haze, new Vector3d(0.0, 0.85, 0.0), radius * (0.30F + expand * 0.16F), radius * (0.30F + expand * 0.16F), 255, 250, 180, alpha255(localAlpha * 0.34F));
			for (int i = 0; i < 18; i++) {
				double angle = random01(seed, i, 540.0) * Math.PI * 2.0;
				double inner = radius * (0.08 + random01(seed, i, 541.0) * 0.22);
				double outer = radius * (0.35 + expand * (0.44 + random01(seed, i, 542.0) * 0.44));
				Vector3d from = flatDirection((float) angle).func_186678_a(inner).func_72441_c(0.0, 0.12 + random01(seed, i, 543.0) * 0.80, 0.0);
				// The end angle is offset from the start angle by up to ±0.29 radians.
				Vector3d to = flatDirection((float) (angle + (random01(seed, i, 544.0) - 0.5) * 0.58)).func_186678_a(outer).func_72441_c(0.0, 0.18 + random01(seed, i, 545.0) * 1.35, 0.0);
				drawGoldenLayeredBolt(stack, arc, from, to, 0.020F + (float) random01(seed, i, 546.0) * 0.016F, seed ^ i * 109, localAlpha * 0.66F);
			}
		}

		private static void drawSolidLightningImpactMass(MatrixStack stack, IVertexBuilder solidBody, Vector3d center,
				Vector3d flatForward, float radius, float expansion, float flash, float presence, int seed, float progress) {
			// Below this presence the mass is skipped entirely, not drawn at near-zero size.
			if (presence <= 0.02F) {
				return;
			}
			// fadeScale runs from 0.36 at presence 0 to 1.0 at presence 1.
			float fadeScale = 0.36F + presence * 0.64F;
			float outerScale = (0.18F + expansion * 0.44F) * fadeScale;
			drawStaticForceSphereSurface(stack, solidBody, center, radius * outerScale, 22, 44,
					56, 190, 255, 255, seed ^ 0x076D, progress * 0.08F, -progress * 0.04F);
			drawStaticForceSphereSurface(stack, solidBody, center.func_72441_c(0.0, 0.035, 0.0),
					radius * (0.13F + expansion * 0.28F + flash * 0.04F) * fadeScale, 18, 36, 214, 252, 255, 255,
					seed ^ 0x0773, -progress * 0.12F, expansion * 0.06F);
			drawStaticForceSphereSurface(stack, solidBody,
					center.func_178787_e(flatForward.func_186678_a(0.10)).func_72441_c(0.0, 0.04, 0.0),
					radius * (0.08F + expansion * 0.16F + flash * 0.10F) * fadeScale, 14, 30, 250, 255, 255, 255,
					seed ^ 0x0779, progress * 0.24F, 0.0F);
			for (int i = 0; i < 5; i++) {
				float angle = (float) (random01(seed, i, 201.0) * Math.PI * 2.0);
				Vector3d direction = rotateFlat(flatForward, angle);
				double offset = radius * (0.045 + random01(seed, i, 202.0) * 0.10) * expansion;
				double lift = 0.015 + random01(seed, i, 203.0) * 0.12;
				float scale = (0.07F + expansion * (0.08F + (float) random01(seed, i, 204.0) * 0.055F)) * fadeScale;
				// The green channel varies from 210 to 248, which keeps the color within the cyan
				// range.
				int green = 210 + (int) (random01(seed, i, 205.0) * 38.0);
				drawStaticForceSphereSurface(stack, solidBody,
						center.func_178787_e(direction.func_186678_a(offset)).func_72441_c(0.0, lift, 0.0),
						radius * scale, 12, 26, 36, green, 255, 255, seed ^ i * 53 + 1_931,
						progress * (0.07F + i * 0.018F), -progress * 0.04F);
			}
		}

		private static void drawImpactFlashDisk(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius,
				float height, int r, int g, int b, float alpha) {
			if (radius <= 0.02F || alpha <= 0.01F) {
				return;
			}
			// 48 segments make each slice 7.5 degrees wide.
			int segments = 48;
			Vector3d top = center.func_72441_c(0.0, height, 0.0);
			// The lower apex sits only 0.35 times as far below the center as the top apex sits
			// above it, which gives an uneven double cone.
			Vector3d bottom = center.func_72441_c(0.0, -height * 0.35, 0.0);
			for (int i = 0; i < segments; i++) {
				// Each angle is computed from its index, so the last segment ends exactly at 2π
				// and the rim closes.
				float startAngle = (float) i / segments * (float) (Math.PI * 2.0);
				float endAngle = (float) (i + 1) / segments * (float) (Math.PI * 2.0);
				Vector3d rimStart = center.func_72441_c(MathHelper.func_76134_b(startAngle) * radius, 0.0,
						MathHelper.func_76126_a(startAngle) * radius);
				Vector3d rimEnd = center.func_72441_c(MathHelper.func_76134_b(endAngle) * radius, 0.0,
						MathHelper.func_76126_a(endAngle) * radius);
				addQuad(stack, builder, bottom, rimStart, top, rimEnd, r, g, b, alpha255(alpha));
			}
		}

		private static void drawRadialBlastStreaks(MatrixStack stack, IVertexBuilder builder, Vector3d center,
				Vector3d flatForward, float radius, float expansion, float alpha, int seed, float progress) {
			if (alpha <= 0.01F) {
				return;
			}
			for (int i = 0; i < 34; i++) {
				float angle = (float) (random01(seed, i, 310.0) * Math.PI * 2.0);
				Vector3d direction = rotateFlat(flatForward, angle);
				double start = radius * (0.05 + random01(seed, i, 311.0) * 0.08);
				// Streak length scales by 0.60 at expansion 0 and by 1.22 at expansion 1.
				double length = radius * (0.70 + random01(seed, i, 312.0) * 0.86) * (0.60 + expansion * 0.62);
				Vector3d from = center.func_178787_e(direction.func_186678_a(start)).func_72441_c(0.0,
						0.14 + random01(seed, i, 313.0) * 0.12, 0.0);
				// The end lift grows with the radius while the start lift does not, so larger
				// blasts tilt their streaks more steeply upward.
				Vector3d to = center.func_178787_e(direction.func_186678_a(length)).func_72441_c(0.0,
						0.18 + random01(seed, i, 314.0) * radius * 0.22, 0.0);
				drawLayeredBolt(stack, builder, from, to, 0.032F + (float) random01(seed, i, 315.0) * 0.028F,
						seed ^ i * 239, alpha * (0.70F + (float) random01(seed, i, 316.0) * 0.56F));
			}
		}
	}

}
