package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {

	private static final ResourceLocation CLEAN_LIGHT_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
	private static final ResourceLocation PANTHER_SMOKE_0 = new ResourceLocation("iceeramen", "textures/particle/hollow_smash_smoke_0.png");
	private static final ResourceLocation LIGHTNING_ARC_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/lightning_vfx_arc_1.png");
	private static final ResourceLocation KIRIN_ARC_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/kirin_vfx_arc_1.png");
	private static final RenderType PANTHER_SMOKE_RENDER_0 = makeDustRenderType("iceeramen_static_force_panther_smoke_0", PANTHER_SMOKE_0);
	private static final RenderType PANTHER_SMOKE_RENDER_2 = makeDustRenderType("iceeramen_static_force_panther_smoke_2", PANTHER_SMOKE_2);
	private static final RenderType PANTHER_ENERGY_RENDER = makeEnergyRenderType("iceeramen_static_force_panther_energy", CLEAN_LIGHT_TEXTURE);

	public static class CustomRender extends EntityRenderer<LightningStyleVfxEntity.CustomEntity> {
		@Override
		public ResourceLocation func_110775_a(LightningStyleVfxEntity.CustomEntity entity) {
			int type = entity.getVfxType();
			if (type == 0)
				return PANTHER_SMOKE_0;
			if (type == 1 || type == 2)
				return KIRIN_ARC_TEXTURE;
			if (type == 3)
				return LIGHTNING_ARC_TEXTURE;
			// Types 4 to 12 share the plain white texture. Any other type falls back to the
			// lightning arc.
			if (type == 4
					|| type == 5
					|| type == 6
					|| type == 7
					|| type == 8
					|| type == 9
					|| type == 10
					|| type == 11
					|| type == 12)
				return CLEAN_LIGHT_TEXTURE;
			return LIGHTNING_ARC_TEXTURE;
		}

		private static void drawElectricPressureSpikes(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d flatForward, float radius, float pulse, float alpha, int seed, float progress) {
			// The spikes fade out as progress goes from 0.70 to 1.0. At progress 0.85 the ramp
			// input is (0.85 - 0.70) / 0.30 = 0.5. Below 0.70 only alpha and pulse scale the
			// spikes.
			float localAlpha = alpha * pulse * (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.70F) / 0.30F, 0.0F, 1.0F)));
			if (localAlpha <= 0.01F)
				return;
			for (int i = 0; i < 28; i++) {
				float angle = (float) (random01(seed, i, 340.0) * Math.PI * 2.0);
				// Spike feet land between 10% and 84% of the radius from the center.
				double distance = radius * (0.10 + random01(seed, i, 341.0) * 0.74);
				Vector3d foot = center.func_178787_e(rotateFlat(flatForward, angle).func_186678_a(distance)).func_72441_c(0.0, 0.08, 0.0);
				Vector3d lean = rotateFlat(flatForward, (float) (angle + (random01(seed, i, 342.0) - 0.5) * 0.75)).func_186678_a(0.10 + random01(seed, i, 343.0) * 0.28);
				// Spike height is 0.40 plus up to max(0.92, radius * 0.38). For example, radius 4
				// gives up to 1.52 extra, for about 1.92 in total.
				Vector3d tip = foot.func_178787_e(lean).func_72441_c(0.0, 0.40 + random01(seed, i, 344.0) * Math.max(0.92, radius * 0.38), 0.0);
				// Flicker swings between 0.48 and 1.0, with a random phase for each spike.
				float flicker = 0.74F + 0.26F * MathHelper.func_76126_a(progress * 42.0F + (float) random01(seed, i, 347.0) * 6.2831855F);
				// The XOR takes i * 257 first, because multiplication binds tighter, so each spike
				// gets its own bolt seed. The other bolt loops follow the same pattern with 311,
				// 337 and 353.
				drawResidualElectricBolt(stack, builder, foot, tip, 0.018F + (float) random01(seed, i, 345.0) * 0.020F, seed ^ i * 257, localAlpha * flicker * (0.64F + (float) random01(seed, i, 346.0) * 0.54F));
			}
		}

		private static void drawElectricArcCage(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d flatForward, float radius, float expansion, float progress, float alpha, int seed) {
			// The cage fades in over the first 8% of progress and fades out between 0.55 and 0.77.
			// The loop is skipped when either end of that window leaves nearly nothing visible.
			float window = (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.55F) / 0.22F, 0.0F, 1.0F))) * smoothstep(MathHelper.func_76131_a(progress / 0.08F, 0.0F, 1.0F));
			if (alpha <= 0.01F || window <= 0.01F)
				return;
			int bands = 12;
			for (int i = 0; i < bands; i++) {
				// Twelve evenly spaced bands, each jittered by up to 0.28 rad, spin at their own
				// rate as progress rises.
				float angle = (float) i / bands * 6.2831855F + (float) random01(seed, i, 370.0) * 0.28F + progress * (0.80F + (float) random01(seed, i, 371.0) * 0.70F);
				Vector3d side = rotateFlat(flatForward, angle);
				Vector3d tangent = rotateFlat(side, 1.5707964F);
				double cageRadius = radius * (0.22 + expansion * (0.35 + random01(seed, i, 372.0) * 0.12));
				Vector3d a = center.func_178787_e(side.func_186678_a(cageRadius)).func_72441_c(0.0, 0.18 + random01(seed, i, 373.0) * radius * 0.18, 0.0);
				Vector3d mid = center.func_178787_e(tangent.func_186678_a((random01(seed, i, 374.0) - 0.5) * cageRadius * 0.55)).func_72441_c(0.0, 0.44 + random01(seed, i, 375.0) * radius * 0.30, 0.0);
				// b is taken on the opposite side of the center from a, so each band arcs across
				// the cage through mid.
				Vector3d b = center.func_178788_d(side.func_186678_a(cageRadius * (0.82 + random01(seed, i, 376.0) * 0.26))).func_72441_c(0.0, 0.16 + random01(seed, i, 377.0) * radius * 0.20, 0.0);
				float width = 0.020F + (float) random01(seed, i, 378.0) * 0.018F;
				float local = alpha * window * (0.56F + (float) random01(seed, i, 379.0) * 0.44F);
				drawResidualElectricBolt(stack, builder, a, mid, width, seed ^ i * 311, local);
				drawResidualElectricBolt(stack, builder, mid, b, width * 0.88F, seed ^ i * 337, local * 0.90F);
			}
		}

		private static void drawInnerStaticField(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d flatForward, float radius, float residual, float residualFade, float alpha, int seed, float progress) {
			float window = residual * residualFade * (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.85F) / 0.15F, 0.0F, 1.0F)));
			if (alpha <= 0.01F || window <= 0.01F)
				return;
			for (int i = 0; i < 30; i++) {
				float angle = (float) (random01(seed, i, 390.0) * Math.PI * 2.0 + progress * (0.90 + random01(seed, i, 391.0)));
				double startRadius = radius * (0.08 + random01(seed, i, 392.0) * 0.58);
				double length = radius * (0.05 + random01(seed, i, 393.0) * 0.18);
				Vector3d dir = rotateFlat(flatForward, angle);
				Vector3d bend = rotateFlat(dir, (float) ((random01(seed, i, 394.0) - 0.5) * 1.4));
				Vector3d from = center.func_178787_e(dir.func_186678_a(startRadius)).func_72441_c(0.0, 0.12 + random01(seed, i, 395.0) * radius * 0.18, 0.0);
				// The end of each static streak is kept within 76% of the radius.
				Vector3d to = center.func_178787_e(bend.func_186678_a(Math.min(radius * 0.76, startRadius + length))).func_72441_c(0.0, 0.14 + random01(seed, i, 396.0) * radius * 0.22, 0.0);
				// The flicker here ranges from 0.10 to 1.0, deeper than the spikes' flicker.
				float flicker = 0.55F + 0.45F * MathHelper.func_76126_a(progress * 54.0F + (float) random01(seed, i, 397.0) * 6.2831855F);
				drawResidualElectricBolt(stack, builder, from, to, 0.010F + (float) random01(seed, i, 398.0) * 0.012F, seed ^ i * 353, alpha * window * flicker * 0.72F);
			}
		}
	}

	private static void drawHorizontalRing(MatrixStack stack, IVertexBuilder builder, float radius, float width, int r, int g, int b, int a) {
		if (radius <= 0.02F || width <= 0.002F || a <= 0)
			return;
		int segments = 56;
		// The inner edge is held at 0.01 or more, so a band wider than the radius stays on its own
		// side of the center instead of flipping through it.
		float inner = Math.max(0.01F, radius - width);
		float outer = radius + width;
		for (int i = 0; i < segments; i++) {
			float a0 = (float) i / segments * 6.2831855F;
			float a1 = (float) (i + 1) / segments * 6.2831855F;
			// Ring quads sit 0.03 above the entity's origin plane.
			Vector3d p0 = new Vector3d(MathHelper.func_76134_b(a0) * inner, 0.03D, MathHelper.func_76126_a(a0) * inner);
			Vector3d p1 = new Vector3d(MathHelper.func_76134_b(a1) * inner, 0.03D, MathHelper.func_76126_a(a1) * inner);
			Vector3d p2 = new Vector3d(MathHelper.func_76134_b(a1) * outer, 0.03D, MathHelper.func_76126_a(a1) * outer);
			Vector3d p3 = new Vector3d(MathHelper.func_76134_b(a0) * outer, 0.03D, MathHelper.func_76126_a(a0) * outer);
			addQuad(stack, builder, p0, p1, p2, p3, r, g, b, a);
		}
	}

	private static void drawElectricRing(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze, float radius, float coreWidth, float alpha) {
		if (radius <= 0.02F || alpha <= 0.01F)
			return;
		// The ring is built from three layers: a wide faint haze, a mid band and a thin bright
		// core. At alpha 1 their alphas are 46, 118 and 245. The clamp keeps alphas above about
		// 1.04 from passing 255.
		drawHorizontalRing(stack, haze, radius, coreWidth * 3.30F, 44, 124, 230, MathHelper.func_76125_a((int) (alpha * 46.0F), 0, 255));
		drawHorizontalRing(stack, arc, radius, coreWidth * 1.80F, 68, 184, 255, MathHelper.func_76125_a((int) (alpha * 118.0F), 0, 255));
		drawHorizontalRing(stack, arc, radius, coreWidth * 0.56F, 232, 252, 255, MathHelper.func_76125_a((int) (alpha * 245.0F), 0, 255));
	}

	private static void renderStaticForceImpactPulseSpheres(LightningStyleVfxEntity.CustomEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, float impactProgress, float radius, float baseAlpha) {
		IVertexBuilder energy = buffer.getBuffer(PANTHER_ENERGY_RENDER);
		// The sphere center is at least 0.62 above the ground. Radius 5 lifts it to 1.0.
		Vector3d center = new Vector3d(0.0D, Math.max(0.62D, radius * 0.20D), 0.0D);
		float expansion = smoothstep(impactProgress);
		float impactFade = 1.0F - smoothstep(MathHelper.func_76131_a((impactProgress - 0.58F) / 0.42F, 0.0F, 1.0F));
		// The echo starts late and runs slightly fast. Its ramp input is 0 until progress reaches
		// about 0.056 (0.06 / 1.08) and hits 1 at about 0.98.
		float echoProgress = smoothstep(MathHelper.func_76131_a(impactProgress * 1.08F - 0.06F, 0.0F, 1.0F));
		float echoScale = 1.28F;
		float echoRadius = radius * (0.32F + echoProgress * echoScale);
		// At full expansion the outer shell reaches radius * (0.52 + 1.28 * 1.14), which is about
		// 1.98 times radius.
		float outerRadius = radius * (0.52F + expansion * (echoScale * 1.14F));
		drawReiatsuSphereSurface(stack, energy, center, radius, 28, 56, 0.74F, 0.70F, 0.62F, baseAlpha * impactFade * 0.34F, impactProgress * 0.28F, expansion * 0.20F, 15728880);
		drawReiatsuSphereSurface(stack, energy, center.func_72441_c(0.0D, 0.06D, 0.0D), radius * 0.92F, 24, 48, 0.08F, 0.58F, 0.62F, baseAlpha * impactFade * 0.26F, -impactProgress * 0.22F, expansion * 0.12F, 15728880);
		if (echoProgress > 0.01F) {
			float echoAlpha = baseAlpha * (1.0F - smoothstep(MathHelper.func_76131_a((impactProgress - 0.66F) / 0.34F, 0.0F, 1.0F)));
			drawReiatsuSphereSurface(stack, energy, center.func_72441_c(0.0D, 0.12D, 0.0D), echoRadius, 22, 44, 0.0656F, 0.49880F, 0.57040F, echoAlpha * 0.080F, impactProgress * 0.12F, -echoProgress * 0.14F, 15728880);
		}
		// The displaced-air shell only appears after 42% of the impact. airDisplacement then
		// climbs over the remaining 0.42 to 1.0 range while the shell fades out.
		if (impactProgress > 0.42F) {
			float airDisplacement = smoothstep(MathHelper.func_76131_a((impactProgress - 0.42F) / 0.58F, 0.0F, 1.0F));
			float outerAlpha = baseAlpha * (1.0F - airDisplacement) * 0.055F;
			drawReiatsuSphereSurface(stack, energy, center.func_72441_c(0.0D, 0.20D, 0.0D), outerRadius, 20, 44, 0.0496F, 0.39440F, 0.44640F, outerAlpha, -impactProgress * 0.08F, airDisplacement * 0.10F, 15728880);
		}
	}

	private static void renderStaticForceImpactCoreFlash(MatrixStack stack, IRenderTypeBuffer buffer, float impactProgress, float radius, float baseAlpha) {
		IVertexBuilder energy = buffer.getBuffer(PANTHER_ENERGY_RENDER);
		// The flare dies out over the first 34% of the impact while the bloom grows over the first
		// 28%. After the flare ends, nothing is drawn.
		float flare = 1.0F - smoothstep(MathHelper.func_76131_a(impactProgress / 0.34F, 0.0F, 1.0F));
		float bloom = smoothstep(MathHelper.func_76131_a(impactProgress / 0.28F, 0.0F, 1.0F));
		if (flare <= 0.01F)
			return;
		Vector3d center = new Vector3d(0.0D, Math.max(0.42D, radius * 0.12D), 0.0D);
		drawReiatsuSphereSurface(stack, energy, center, radius * (0.12F + bloom * 0.36F), 16, 32, 0.74F, 0.70F, 0.62F, baseAlpha * flare * 0.72F, impactProgress * 0.30F, 0.0F, 15728880);
		drawReiatsuSphereSurface(stack, energy, center.func_72441_c(0.0D, 0.04D, 0.0D), radius * (0.20F + bloom * 0.58F), 18, 36, 0.08F, 0.58F, 0.62F, baseAlpha * flare * 0.46F, -impactProgress * 0.24F, bloom * 0.10F, 15728880);
	}

	private static void renderStaticForceImpactCoreCompression(LightningStyleVfxEntity.CustomEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d forward, Vector3d right, float age, float radius, float baseAlpha) {
		IVertexBuilder smoke0 = buffer.getBuffer(PANTHER_SMOKE_RENDER_0);
		IVertexBuilder smoke2 = buffer.getBuffer(PANTHER_SMOKE_RENDER_2);
		IVertexBuilder energy = buffer.getBuffer(PANTHER_ENERGY_RENDER);
		float grow = smoothstep(phase(age, 0, 8));
		float fade = 1.0F - smoothstep(phase(age, 16, entity.getDurationTicks()));
		if (grow <= 0.01F || fade <= 0.01F)
			return;
		int seed = entity.getVisualSeed();
		drawIrregularGroundArc(stack, smoke0, new Vector3d(0.0D, 0.030D, 0.0D), forward, seed, 501, radius * (0.30F + grow * 0.22F), 17, Math.max(0.46F, radius * 0.18F), 0.28F, 0.025F, 0.045F, 0.050F, baseAlpha * fade * 0.26F, 15728880, 0.22F);
		drawIrregularGroundArc(stack, energy, new Vector3d(0.0D, 0.070D, 0.0D), forward, seed, 523, radius * (0.18F + grow * 0.26F), 15, Math.max(0.38F, radius * 0.15F), 0.16F, 0.080F, 0.58F, 0.62F, baseAlpha * fade * 0.32F, 15728880, 0.187F);
		// Ring of ground sheets alternating between smoke and energy
		for (int i = 0; i < 10; i++) {
			// 0.62831855 is a tenth of a full turn, so the ten sheets are evenly spaced. They
			// rotate 0.03 rad per unit of age.
			float angle = i * 0.62831855F + age * 0.03F;
			Vector3d dir = rotateFlat(forward, angle);
			Vector3d tangent = rotateFlat(dir, 1.5707964F);
			Vector3d center = dir.func_186678_a(radius * (0.30F + grow * 0.36F)).func_72441_c(0.0D, 0.052D, 0.0D);
			// Even-numbered sheets use the smoke layer with a dark tint, and odd-numbered sheets
			// use the energy layer with a bright tint.
			drawGroundSheet(stack, i % 2 == 0 ? smoke2 : energy, center, tangent, dir, radius * 0.20F, 0.16F + grow * 0.06F, i % 2 == 0 ? 0.025F : 0.74F, i % 2 == 0 ? 0.045F : 0.70F, i % 2 == 0 ? 0.050F : 0.62F, baseAlpha * fade * 0.18F, 15728880);
		}
	}
}
