package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only renderer: these classes must not be loaded on a dedicated server.
 */
@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {

	/**
	 * Draws the lightning-ball variants of the effect entity, each built around the entity's
	 * radius and visual seed.
	 */
	public static class CustomRender extends EntityRenderer<LightningStyleVfxEntity.CustomEntity> {

		/**
		 * Muzzle burst: haze billboard, nine short bolts fanning forward and a ring that widens
		 * with progress.
		 */
		private static void renderLightningBallMuzzle(LightningStyleVfxEntity.CustomEntity entity, float progress,
				float alpha, MatrixStack ms, IVertexBuilder arcLayer, IVertexBuilder hazeLayer) {
			// Falls back to +Z when end and origin coincide, so a zero-length shot still has a
			// facing.
			Vector3d direction = safeNormalize(entity.getEndVec().func_178788_d(entity.getOriginVec()),
					new Vector3d(0.0D, 0.0D, 1.0D));
			float r = entity.getRadius();
			int seed = entity.getVisualSeed();
			drawBillboard(ms, hazeLayer, direction.func_186678_a(0.18D), r * (0.42F + progress * 0.18F), r * 0.32F, 58,
					138, 255, (int) (alpha * 42.0F));

			// Each bolt XORs the seed with index * 47, so bolts differ while the same seed redraws
			// the same shape; index 0 keeps the entity seed as is.
			for (int index = 0; index < 9; index++) {
				double angle = random01(seed, index, 70.0D) * Math.PI * 2.0D;
				double distance = r * (0.35D + random01(seed, index, 71.0D) * 0.56D);
				Vector3d side = new Vector3d(Math.cos(angle) * distance,
						(random01(seed, index, 72.0D) - 0.5D) * r * 0.35D, Math.sin(angle) * distance);
				drawLayeredBolt(ms, arcLayer, direction.func_186678_a(-0.08D),
						direction.func_186678_a(0.28D).func_178787_e(side),
						0.024F + (float) random01(seed, index, 73.0D) * 0.020F, seed ^ (index * 47),
						alpha * (1.0F - progress * 0.35F));
			}

			drawElectricRing(ms, arcLayer, hazeLayer, r * (0.18F + progress * 0.52F), 0.028F, alpha * 0.72F);
		}

		/**
		 * Impact blast, in phases: flash pulses early, expansion up to progress 0.54, aftershock
		 * from 0.22 on, and fade-out over the last 0.28.
		 */
		private static void renderLightningBallImpact(LightningStyleVfxEntity.CustomEntity entity, float progress,
				float alpha, MatrixStack ms, IVertexBuilder solidBody, IVertexBuilder arcLayer,
				IVertexBuilder hazeLayer) {
			// Impact and pulse fall back to +Y, not +Z, when there is no travel direction.
			Vector3d direction = safeNormalize(entity.getEndVec().func_178788_d(entity.getOriginVec()),
					new Vector3d(0.0D, 1.0D, 0.0D));
			float r = entity.getRadius();
			int seed = entity.getVisualSeed();
			// Drops the vertical part. A straight-down hit has no horizontal part, so ground rings
			// then orient along +Z.
			Vector3d flatForward = safeNormalize(new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c),
					new Vector3d(0.0D, 0.0D, 1.0D));

			float expansion = smoothstep(MathHelper.func_76131_a(progress / 0.54F, 0.0F, 1.0F));
			float opener = smoothstep(MathHelper.func_76131_a(progress / 0.26F, 0.0F, 1.0F));
			// Full until progress 0.04, then ramps to zero by 0.30.
			float flash = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.04F) / 0.26F, 0.0F, 1.0F));
			float flashPulseA = flashPulse(progress, 0.035F, 0.050F);
			float flashPulseB = flashPulse(progress, 0.160F, 0.075F);
			float flashPulseC = flashPulse(progress, 0.320F, 0.090F);
			float flashPulseD = flashPulse(progress, 0.460F, 0.100F);
			// Strongest of the four pulses wins, with later pulses weighted down (0.88, 0.74,
			// 0.58), so each repeat flash is dimmer.
			float flashBurst = Math.max(Math.max(flashPulseA, flashPulseB * 0.88F),
					Math.max(flashPulseC * 0.74F, flashPulseD * 0.58F));
			// Ramp input is clamped to 0 up to progress 0.22 and reaches 1 at 0.46.
			float aftershock = smoothstep(MathHelper.func_76131_a((progress - 0.22F) / 0.24F, 0.0F, 1.0F));
			float aftershockFade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.72F) / 0.28F, 0.0F, 1.0F));
			// Boosts alpha but caps it at 1: alpha 0.5 gives 0.725, and alpha 0.8 gives 1.
			float visibleAlpha = Math.min(1.0F, alpha * 1.45F);
			float solidPresence = 1.0F
					- smoothstep(MathHelper.func_76131_a((progress - 0.55F) / 0.20999998F, 0.0F, 1.0F));
			// Lifts the blast centre with the radius but never below 0.30: r = 3 gives 0.48, and
			// any r under 1.875 gives 0.30.
			Vector3d center = new Vector3d(0.0D, Math.max(0.30D, r * 0.16D), 0.0D);

			drawSolidLightningImpactMass(ms, solidBody, center, flatForward, r, opener, flashBurst, solidPresence, seed,
					progress);

			drawImpactFlashDisk(ms, arcLayer, center, r * (0.14F + opener * 0.46F), 0.060F, 240, 255, 255,
					visibleAlpha * flashPulseA);
			drawImpactFlashDisk(ms, arcLayer, center.func_72441_c(0.0D, 0.035D, 0.0D),
					r * (0.22F + opener * 0.64F), 0.044F, 112, 224, 255, visibleAlpha * flashPulseB * 0.88F);
			drawImpactFlashDisk(ms, arcLayer, center.func_72441_c(0.0D, 0.025D, 0.0D),
					r * (0.30F + expansion * 0.76F), 0.034F, 236, 255, 255, visibleAlpha * flashPulseC * 0.70F);
			drawImpactFlashDisk(ms, arcLayer, center.func_72441_c(0.0D, 0.020D, 0.0D),
					r * (0.34F + expansion * 0.82F), 0.030F, 158, 236, 255, visibleAlpha * flashPulseD * 0.62F);

			drawStaticForceSphereSurface(ms, hazeLayer, center, r * (0.24F + opener * 0.68F), 20, 42, 110, 214, 255,
					alpha255(visibleAlpha * (0.18F + flashBurst * 0.12F)), seed ^ 0x709, progress * 0.16F,
					-progress * 0.06F);
			drawStaticForceSphereSurface(ms, hazeLayer, center.func_72441_c(0.0D, 0.02D, 0.0D),
					r * (0.36F + expansion * 0.78F), 18, 38, 22, 76, 170,
					alpha255(visibleAlpha * aftershockFade * 0.035F), seed ^ 0x713, -progress * 0.09F, expansion * 0.04F);
			drawStaticForceSphereSurface(ms, arcLayer, center.func_72441_c(0.0D, 0.04D, 0.0D),
					r * (0.12F + opener * 0.44F), 18, 36, 242, 255, 255,
					alpha255(visibleAlpha * Math.max(flash, flashBurst) * 0.92F), seed ^ 0x719, progress * 0.26F, 0.0F);
			drawStaticForceSphereSurface(ms, arcLayer, center.func_72441_c(0.0D, 0.06D, 0.0D),
					r * (0.30F + opener * 0.70F), 22, 44, 126, 232, 255,
					alpha255(visibleAlpha * (1.0F - progress * 0.34F) * 0.34F), seed ^ 0x727, -progress * 0.20F,
					opener * 0.09F);

			drawElectricRing(ms, arcLayer, hazeLayer, r * (0.16F + opener * 0.98F), 0.064F,
					visibleAlpha * Math.max(1.0F - progress * 0.10F, flashPulseC * 0.90F));
			drawElectricRing(ms, arcLayer, hazeLayer, r * (0.08F + opener * 0.56F), 0.034F,
					visibleAlpha * Math.max(flash, flashBurst) * 1.05F);
			drawSegmentedGroundRing(ms, arcLayer, Vector3d.field_186680_a.func_72441_c(0.0D, 0.072D, 0.0D), flatForward,
					r * (0.20F + opener * 0.74F), 40, r * 0.13F, 0.082F, 236, 254, 255,
					alpha255(visibleAlpha * aftershockFade * 0.58F));
			drawSegmentedGroundRing(ms, hazeLayer, Vector3d.field_186680_a.func_72441_c(0.0D, 0.036D, 0.0D), flatForward,
					r * (0.34F + expansion * 0.80F), 30, r * 0.17F, 0.15F, 60, 148, 255,
					alpha255(visibleAlpha * aftershockFade * 0.28F));

			drawElectricArcCage(ms, arcLayer, center, flatForward, r, opener, progress, visibleAlpha, seed);
			drawRadialBlastStreaks(ms, arcLayer, center, flatForward, r, opener,
					visibleAlpha * Math.max(flashBurst, 1.0F - progress * 0.50F), seed, progress);
			drawElectricPressureSpikes(ms, arcLayer, center, flatForward, r,
					Math.max(flashBurst * 0.72F, aftershock * aftershockFade), visibleAlpha, seed, progress);
			drawInnerStaticField(ms, arcLayer, center, flatForward, r, aftershock, aftershockFade, visibleAlpha, seed,
					progress);

			for (int index = 0; index < 44; index++) {
				double angle = random01(seed, index, 80.0D) * Math.PI * 2.0D;
				double distance = r * (0.32D + random01(seed, index, 81.0D) * 1.02D);
				// Bolt reach grows from 0.62x to 1.32x the rolled distance as the opener goes from
				// 0 to 1.
				distance *= (0.62D + opener * 0.70D);
				Vector3d lateral = new Vector3d(Math.cos(angle) * distance,
						(random01(seed, index, 82.0D) - 0.5D) * r * 0.36D, Math.sin(angle) * distance);
				Vector3d from = direction.func_186678_a(-0.08D).func_72441_c(0.0D, 0.12D, 0.0D);
				Vector3d to = direction.func_186678_a(0.18D + random01(seed, index, 83.0D) * 0.40D).func_178787_e(lateral)
						.func_72441_c(0.0D, 0.18D + random01(seed, index, 84.0D) * r * 0.28D, 0.0D);
				// The alpha factor runs from 1.34 at the start to 1.10 at the end, so it can
				// exceed visibleAlpha.
				drawLayeredBolt(ms, arcLayer, from, to, 0.034F + (float) random01(seed, index, 85.0D) * 0.034F,
						seed ^ (index * 89), visibleAlpha * (1.34F - progress * 0.24F));
			}

			// Skips both residual loops until the aftershock has visibly started.
			if (aftershock > 0.01F) {
				for (int index = 0; index < 32; index++) {
					double baseAngle = random01(seed, index, 120.0D) * Math.PI * 2.0D;
					// Rotates the whole residual pattern by up to 0.72 rad over the effect's life.
					double angle = baseAngle + progress * 0.72D;
					double startDistance = r * (0.10D + random01(seed, index, 121.0D) * 0.74D);
					double length = r * (0.05D + random01(seed, index, 122.0D) * 0.18D);
					double bend = (random01(seed, index, 123.0D) - 0.5D) * 1.00D;
					Vector3d from = flatDirection((float) angle).func_186678_a(startDistance)
							.func_72441_c(0.0D, 0.08D + random01(seed, index, 124.0D) * 0.16D, 0.0D);
					// The tip is capped at 0.98 r, so residual arcs stay inside the blast radius.
					Vector3d to = flatDirection((float) (angle + bend))
							.func_186678_a(Math.min(r * 0.98D, startDistance + length))
							.func_72441_c(0.0D, 0.09D + random01(seed, index, 125.0D) * 0.22D, 0.0D);
					drawResidualElectricBolt(ms, arcLayer, from, to,
							0.012F + (float) random01(seed, index, 126.0D) * 0.016F, seed ^ (index * 149),
							visibleAlpha * aftershock * aftershockFade * 1.02F);
				}

				for (int index = 0; index < 12; index++) {
					double angle = random01(seed, index, 150.0D) * Math.PI * 2.0D;
					double distance = r * (0.18D + random01(seed, index, 151.0D) * 0.70D);
					// Rising arcs are at least 0.28 tall, and their extra height scales with r
					// only once r * 0.24 exceeds 0.70.
					double height = 0.28D + random01(seed, index, 152.0D) * Math.max(0.70D, r * 0.24D);
					Vector3d foot = flatDirection((float) angle).func_186678_a(distance)
							.func_72441_c(0.0D, 0.08D, 0.0D);
					Vector3d tip = foot.func_72441_c((random01(seed, index, 153.0D) - 0.5D) * 0.18D, height,
							(random01(seed, index, 154.0D) - 0.5D) * 0.18D);
					drawResidualElectricBolt(ms, arcLayer, foot, tip,
							0.016F + (float) random01(seed, index, 155.0D) * 0.014F, seed ^ (index * 191),
							visibleAlpha * aftershock * aftershockFade * 0.92F);
				}
			}

		}

		/**
		 * Ground pulse: rings grow over the first 0.62 of progress, an inner snap fades early, and
		 * everything fades after 0.58.
		 */
		private static void renderLightningBallPulse(LightningStyleVfxEntity.CustomEntity entity, float progress,
				float alpha, MatrixStack ms, IVertexBuilder arcLayer, IVertexBuilder hazeLayer) {
			float r = entity.getRadius();
			int seed = entity.getVisualSeed();
			Vector3d direction = safeNormalize(entity.getEndVec().func_178788_d(entity.getOriginVec()),
					new Vector3d(0.0D, 1.0D, 0.0D));
			Vector3d flatForward = safeNormalize(new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c),
					new Vector3d(0.0D, 0.0D, 1.0D));

			float grow = smoothstep(MathHelper.func_76131_a(progress / 0.62F, 0.0F, 1.0F));
			float snap = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.08F) / 0.34F, 0.0F, 1.0F));
			float fade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.58F) / 0.42F, 0.0F, 1.0F));
			// fade is folded in here, so every layer below fades together.
			float visibleAlpha = Math.min(1.0F, alpha * fade * 1.55F);
			Vector3d center = new Vector3d(0.0D, 0.12D, 0.0D);
			// Grows from 12% to 100% of r. The ground ring reuses it at 95%.
			float ringRadius = r * (0.12F + grow * 0.88F);

			// Ring width thins from 0.066 to 0.048 at progress 1.
			drawElectricRing(ms, arcLayer, hazeLayer, ringRadius, 0.066F - progress * 0.018F,
					visibleAlpha * (0.92F + snap * 0.38F));
			drawElectricRing(ms, arcLayer, hazeLayer, r * (0.06F + grow * 0.48F), 0.032F,
					visibleAlpha * snap * 1.08F);
			drawSegmentedGroundRing(ms, arcLayer, center.func_72441_c(0.0D, -0.04D, 0.0D), flatForward,
					ringRadius * 0.95F, 42, r * 0.12F, 0.080F, 238, 254, 255, alpha255(visibleAlpha * 0.72F));
			drawStaticForceSphereSurface(ms, hazeLayer, center.func_72441_c(0.0D, 0.16D, 0.0D),
					r * (0.16F + grow * 0.56F), 18, 36, 34, 116, 230, alpha255(visibleAlpha * 0.18F), seed ^ 0xA29,
					progress * 0.16F, -progress * 0.06F);

			for (int index = 0; index < 28; index++) {
				double angle = random01(seed, index, 260.0D) * Math.PI * 2.0D;
				double startDistance = r * (0.08D + random01(seed, index, 261.0D) * 0.22D);
				double finalDistance = r * (0.38D + grow * (0.42D + random01(seed, index, 262.0D) * 0.58D));
				Vector3d from = center.func_178787_e(flatDirection((float) angle).func_186678_a(startDistance))
						.func_72441_c(0.0D, 0.04D + random01(seed, index, 263.0D) * 0.16D, 0.0D);
				Vector3d horizontal = flatDirection(
						(float) (angle + (random01(seed, index, 264.0D) - 0.5D) * 0.48D));
				Vector3d to = center.func_178787_e(horizontal.func_186678_a(finalDistance)).func_72441_c(0.0D,
						0.06D + random01(seed, index, 265.0D) * Math.max(0.70D, r * 0.22D), 0.0D);
				float local = visibleAlpha * (0.46F + (float) random01(seed, index, 266.0D) * 0.58F) * (0.76F + snap * 0.42F);
				drawResidualElectricBolt(ms, arcLayer, from, to,
						0.014F + (float) random01(seed, index, 267.0D) * 0.018F, seed ^ (index * 401), local);
			}

			for (int index = 0; index < 10; index++) {
				double angle = random01(seed, index, 280.0D) * Math.PI * 2.0D;
				// The 0.24 floor keeps vertical arcs off the exact centre while grow is still near
				// 0.
				double distance = r * (0.22D + random01(seed, index, 281.0D) * 0.66D) * Math.max(0.24D, grow);
				Vector3d foot = center.func_178787_e(flatDirection((float) angle).func_186678_a(distance));
				Vector3d tip = foot.func_72441_c((random01(seed, index, 282.0D) - 0.5D) * 0.22D,
						0.44D + random01(seed, index, 283.0D) * Math.max(0.90D, r * 0.32D),
						(random01(seed, index, 284.0D) - 0.5D) * 0.22D);
				drawResidualElectricBolt(ms, arcLayer, foot, tip,
						0.018F + (float) random01(seed, index, 285.0D) * 0.016F, seed ^ (index * 431),
						visibleAlpha * 0.66F);
			}
		}

		/**
		 * Converts the end point to an offset from the origin, so the overload works in
		 * entity-local space.
		 */
		private static void renderLightningBallChain(LightningStyleVfxEntity.CustomEntity entity, float progress,
				float alpha, MatrixStack ms, IVertexBuilder arcLayer, IVertexBuilder hazeLayer) {
			Vector3d localEnd = entity.getEndVec().func_178788_d(entity.getOriginVec());
			renderLightningBallChain(localEnd, entity.getRadius(), entity.getVisualSeed(), progress, alpha, ms, arcLayer,
					hazeLayer);
		}

	}
}
