package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class UzumakiJutsuEntityRenderer {

	@OnlyIn(Dist.CLIENT)
	public static class RasenganRenderer extends EntityRenderer<UzumakiJutsuEntities.RasenganEntity> {
		private static final RenderType SPHERE_RENDER = RasenganRenderTypes.translucentNoDepth("iceeramen_rasengan_sphere_fill", SPHERE_FILL_TEXTURE);

		/**
		 * The additive types below brighten what lies behind them, so overlapping layers stack
		 * towards white instead of hiding one another.
		 */
		private static final RenderType CORE_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_core", CORE_TEXTURE, true);

		private static final RenderType HALO_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_core_halo", HALO_TEXTURE, true);

		private static final RenderType RASENGAN_GLOW_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_cyan_glow", RASENGAN_GLOW_TEXTURE, true);

		private static final RenderType RASENGAN_RADIANT_GLOW_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_radiant_glow", RASENGAN_RADIANT_GLOW_TEXTURE, true);

		private static final RenderType THREAD_SOFT_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_thread_soft", THREAD_TEXTURE, true);

		private static final RenderType THREAD_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_thread", THREAD_TEXTURE, true);

		private static final RenderType ARC_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_windmill_arc", ARC_TEXTURE, true);

		/**
		 * Ribbons and arcs are placed around the zero vector, so the caller must already have
		 * translated the stack to the sphere's center.
		 */
		private static void renderThickRasenganSwirlBands(MatrixStack stack, IRenderTypeBuffer buffer, float age, int seed, float radius, float presence, float impact, int lod, boolean inHand) {
			// Near-invisible or tiny spheres are skipped before any buffer is fetched.
			if (presence <= 0.025F || radius <= 0.035F)
				return;
			float bandPresence = presence * (inHand ? 0.66F : 1.0F);
			IVertexBuilder soft = buffer.getBuffer(THREAD_SOFT_RENDER);
			IVertexBuilder core = buffer.getBuffer(THREAD_RENDER);
			// Any lod other than 0 or 1 falls back to the cheapest setting. For example, lod 0
			// gives 18 bands of 26 samples, lod 1 gives 12 of 20, and lod 5 gives 7 of 14.
			int bandCount = lod == 0 ? 18 : (lod == 1 ? 12 : 7);
			int sampleCount = lod == 0 ? 26 : (lod == 1 ? 20 : 14);
			for (int i = 0; i < bandCount; i++) {
				// Each band's parameters depend only on the seed and the band index, so a given
				// entity keeps the same band layout from frame to frame.
				float s = seed * 0.019F + (float) i * 3.371F;
				Vector3d normal = localSphericalDirection(s + age * 0.006F, i + 1701);
				Vector3d tangent = localBasisA(normal, s + 2.0F);
				// The normal, tangent and bitangent form the plane the ribbon orbits in.
				Vector3d bitangent = safeNormalize(normal.func_72431_c(tangent), new Vector3d(0.0, 1.0, 0.0));
				// Even and odd bands turn in opposite directions. Both the phase and the sweep
				// take this sign.
				float dir = (i % 2 == 0) ? 1.0F : -1.0F;
				float phase = age * (1.30F + 0.55F * hash01(s + 5.0F)) * dir;
				float sweep = dir * (3.15F + 1.65F * hash01(s + 9.0F));
				float major = radius * (0.48F + 0.30F * hash01(s + 13.0F));
				float minor = major * (0.54F + 0.30F * hash01(s + 17.0F));
				float depth = radius * (-0.045F + 0.09F * hash01(s + 21.0F));
				// The 0.007 floor keeps bands visible on very small spheres. A radius of 0.2 gives
				// at most 0.2 × 0.036 = 0.0072, so the floor is reached near that size.
				float width = Math.max(radius * (0.022F + 0.014F * hash01(s + 25.0F)), 0.007F);
				float shimmer = 0.76F + 0.24F * MathHelper.func_76126_a(s + age * (2.25F + 0.55F * hash01(s + 27.0F)));
				int alpha = clampAlpha((92.0F + 64.0F * hash01(s + 29.0F) + impact * 18.0F) * bandPresence * shimmer);
				// Every fourth band is tinted near-white. The rest stay cyan.
				int red = i % 4 == 0 ? 248 : 74 + Math.round(64.0F * hash01(s + 31.0F));
				int green = 218 + Math.round(34.0F * hash01(s + 33.0F));
				drawOrbitalRibbon(stack, soft, Vector3d.field_186680_a, normal.func_186678_a(depth), tangent, bitangent, normal, major, minor, depth * 0.18F, s + phase, sweep, radius * 0.90F, sampleCount, width, width * 0.22F, red, green, 255, alpha, s, age);
				// The bright inner ribbon is left out when the Rasengan is held in hand, which
				// leaves only the soft ribbon at 66% presence.
				if (!inHand)
					drawOrbitalRibbon(stack, core, Vector3d.field_186680_a, normal.func_186678_a(depth * 0.55F), tangent, bitangent, normal, major * 0.94F, minor * 0.94F, depth * 0.12F, s + phase + dir * 0.18F, sweep * 0.58F, radius * 0.88F, Math.max(8, sampleCount - 8), width * 0.24F, width * 0.055F, 236, 255, 255, clampAlpha((float) alpha * 0.76F), s + 13.0F, age);
			}
			int arcCount = lod == 0 ? 7 : (lod == 1 ? 5 : 3);
			IVertexBuilder arcs = buffer.getBuffer(ARC_RENDER);
			for (int i = 0; i < arcCount; i++) {
				float s = seed * 0.013F + (float) i * 5.611F;
				// The tilts step by 31 degrees from -64, so the arcs fan across different planes
				// instead of overlapping.
				float tilt = -64.0F + (float) i * 31.0F + 10.0F * hash01(s + 1.0F);
				float spin = age * (64.0F + 18.0F * (float) i) * (i % 2 == 0 ? 1.0F : -1.0F);
				float arcRadius = radius * (0.64F + 0.046F * (float) i);
				float arcWidth = radius * (0.012F + 0.003F * hash01(s + 3.0F));
				drawRasenganOrbitRing(stack, arcs, arcRadius, arcWidth, tilt, spin, i % 2 == 0 ? 90 : 214, i % 2 == 0 ? 222 : 255, 255, clampAlpha((24.0F + 18.0F * hash01(s + 5.0F)) * bandPresence));
			}
		}

		private static void renderPremiumRasenganGlow(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float age, int seed, float radius, float presence, float impact, boolean inHand) {
			if (presence <= 0.025F || radius <= 0.025F)
				return;
			float chargePresence = inHand ? 0.68F : 1.0F;
			float alpha = presence * (inHand ? 0.48F : 0.86F);
			// Masking the seed keeps the phase offset between 0 and 63 even for negative seeds, so
			// the offset stays at most 63 × 0.17 = 10.71.
			float flicker = 0.88F + 0.12F * MathHelper.func_76126_a(age * 0.51F + (float) (seed & 0x3F) * 0.17F);
			float pulse = 1.0F + 0.03F * MathHelper.func_76126_a(age * 1.18F + (float) (seed & 0x7F) * 0.11F);
			float energy = (1.0F + impact * 0.08F) * chargePresence * pulse;
			IVertexBuilder halo = buffer.getBuffer(HALO_RENDER);
			IVertexBuilder glow = buffer.getBuffer(CORE_RENDER);
			// The three quads are drawn from the largest to the smallest and alternate their spin
			// direction.
			drawCameraQuad(stack, halo, center, radius * 1.62F * energy, radius * 1.62F * energy, age * 7.2F, 58, 184, 255, clampAlpha(44.0F * flicker * alpha));
			drawCameraQuad(stack, glow, center, radius * 1.18F * energy, radius * 1.18F * energy, age * -13.5F, 118, 232, 255, clampAlpha(76.0F * flicker * alpha));
			drawCameraQuad(stack, halo, center, radius * 0.78F * energy, radius * 0.78F * energy, age * 21.0F, 226, 255, 255, clampAlpha(48.0F * flicker * alpha));
			// Fewer drifting lobes are drawn in hand, and their offset is also reduced by
			// chargePresence.
			int lobeCount = inHand ? 3 : 5;
			for (int i = 0; i < lobeCount; i++) {
				float s = seed * 0.021F + (float) i * 4.731F;
				float angle = s + age * (0.115F + 0.055F * hash01(s + 4.0F)) * (i % 2 == 0 ? 1.0F : -1.0F);
				float offset = radius * (0.08F + 0.16F * hash01(s + 7.0F)) * chargePresence;
				Vector3d p = center.func_72441_c(MathHelper.func_76134_b(angle) * offset, MathHelper.func_76126_a(angle * 0.73F + s) * offset * 0.42F, MathHelper.func_76126_a(angle) * offset);
				float sx = radius * (0.68F + 0.28F * hash01(s + 11.0F)) * energy;
				float sy = radius * (0.28F + 0.17F * hash01(s + 17.0F)) * energy;
				float rot = age * (22.0F + 18.0F * hash01(s + 23.0F)) + s * 57.0F;
				float a = (18.0F + 18.0F * hash01(s + 29.0F)) * alpha * flicker;
				int r = i % 2 == 0 ? 126 : 194;
				int g = i % 2 == 0 ? 224 : 250;
				drawCameraQuad(stack, halo, p, sx, sy, rot, r, g, 255, clampAlpha(a));
			}
		}

		private static void renderRasenganTexturedGlowLayer(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float age, int seed, float radius, float presence, float impact, boolean inHand) {
			if (presence <= 0.025F || radius <= 0.025F)
				return;
			float alpha = presence * (inHand ? 0.50F : 0.86F);
			float softPulse = 0.94F + 0.06F * MathHelper.func_76126_a(age * 0.82F + (float) (seed & 0x3F) * 0.09F);
			float fastPulse = 0.97F + 0.03F * MathHelper.func_76126_a(age * 1.36F + (float) (seed & 0x7F) * 0.13F);
			float energy = 1.0F + impact * 0.18F;
			IVertexBuilder vb = buffer.getBuffer(RASENGAN_GLOW_RENDER);
			// The push here must stay paired with the pop below, or the three rotations leak into
			// every layer drawn afterwards.
			stack.func_227860_a_();
			stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			// The rotations are applied in Y, X, Z order. Reordering them changes how the shells
			// tumble.
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(age * 10.0F + (float) (seed & 0xFF) * 0.31F));
			stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(16.0F + age * -7.0F));
			stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(age * 5.0F));
			// Each shell uses a different seed mask and its own drift direction, so the layers do
			// not line up.
			drawRasenganTexturedSphere(stack, vb, radius * 1.185F * softPulse * energy, age * 0.10F, seed ^ 0x51B7, age * 0.0009F, -age * 0.0007F, 54, 190, 255, clampAlpha(72.0F * alpha), 0.0016F);
			drawRasenganTexturedSphere(stack, vb, radius * 1.085F * fastPulse * energy, age * -0.14F, seed ^ 0xA611, -age * 0.0006F, age * 0.0008F, 174, 248, 255, clampAlpha(52.0F * alpha), 0.0010F);
			drawRasenganOuterShell(stack, vb, radius * 1.245F * softPulse * energy, age * 0.08F, seed ^ 0x2C43, age * 0.0005F, 42, 170, 255, clampAlpha(34.0F * alpha), 0.0020F);
			stack.func_227865_b_();
		}

		private static void renderRasenganRadiantGlow(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float age, int seed, float radius, float presence, float impact, boolean inHand) {
			if (presence <= 0.025F || radius <= 0.025F)
				return;
			float alpha = presence * (inHand ? 0.52F : 0.94F);
			float pulse = 0.96F + 0.04F * MathHelper.func_76126_a(age * 0.72F + (float) (seed & 0x7F) * 0.11F);
			float mainRadius = radius * (1.58F + impact * 0.10F) * pulse;
			IVertexBuilder vb = buffer.getBuffer(RASENGAN_RADIANT_GLOW_RENDER);
			drawCameraLockedQuad(stack, vb, center, mainRadius, mainRadius, age * -2.0F, 122, 230, 255, clampAlpha(224.0F * alpha));
			// The second quad is 3.5% larger and counter-rotates against the first.
			drawCameraLockedQuad(stack, vb, center, mainRadius * 1.035F, mainRadius * 1.035F, age * 2.6F + 19.0F, 230, 255, 255, clampAlpha(92.0F * alpha));
		}

		private static void renderChargedRasenganChakraWhips(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float age, int seed, float radius, float presence, int lod) {
			if (presence <= 0.025F || radius <= 0.035F)
				return;
			IVertexBuilder soft = buffer.getBuffer(THREAD_SOFT_RENDER);
			IVertexBuilder core = buffer.getBuffer(THREAD_RENDER);
			int count = lod == 0 ? 18 : (lod == 1 ? 12 : 7);
			for (int i = 0; i < count; i++) {
				// The position along the Bezier curve is given by the order of the arguments, not
				// the order of assignment. Each whip starts inside the sphere at 0.88 radius (p0)
				// and reaches past the surface to radius plus len (p3).
				float s = seed * 0.019F + (float) i * 2.3999631F;
				Vector3d normal = localSphericalDirection(s + age * 0.012F, i + 1201);
				Vector3d tangent = localBasisA(normal, s + 8.0F);
				float alphaMod = 0.62F + 0.38F * MathHelper.func_76126_a(s + age * (1.55F + 0.35F * hash01(s + 5.0F)));
				float len = radius * (0.20F + 0.24F * hash01(s + 9.0F)) * (0.78F + 0.22F * alphaMod);
				float bend = radius * (0.07F + 0.07F * hash01(s + 17.0F));
				Vector3d p0 = center.func_178787_e(normal.func_186678_a(radius * 0.88F)).func_178787_e(tangent.func_186678_a(bend * 0.05F));
				// Only the tip sways with time. The other control points use a fixed bend.
				Vector3d p3 = center.func_178787_e(normal.func_186678_a(radius + len)).func_178787_e(tangent.func_186678_a(bend * MathHelper.func_76126_a(age * 1.2F + s)));
				Vector3d p1 = center.func_178787_e(normal.func_186678_a(radius * 1.01F)).func_178787_e(tangent.func_186678_a(bend * 0.54F));
				Vector3d p2 = center.func_178787_e(normal.func_186678_a(radius + len * 0.7F)).func_178787_e(tangent.func_186678_a(bend * 1.05F));
				float width = Math.max(radius * (0.012F + 0.007F * hash01(s + 23.0F)), 0.004F);
				int alpha = clampAlpha((40.0F + 42.0F * hash01(s + 31.0F)) * presence * alphaMod);
				// The soft pass is clipped at 1.38 radius and the inner core pass at 1.34, so the
				// bright center of each whip stays inside its halo.
				drawClippedBezierStrand(stack, soft, center, p0, p1, p2, p3, radius * 1.38F, lod == 0 ? 8 : 5, width, width * 0.16F, 72, 204, 255, clampAlpha((float) alpha * 0.68F), normal, s, age);
				drawClippedBezierStrand(stack, core, center, p0, p1, p2, p3, radius * 1.34F, lod == 0 ? 7 : 5, width * 0.28F, width * 0.05F, 230, 255, 255, clampAlpha((float) alpha * 0.72F), normal, s + 11.0F, age);
			}
		}

		private static void renderCompactRasenganCore(MatrixStack stack, IRenderTypeBuffer buffer, float age, int seed, float radius, float presence, float impact) {
			if (presence <= 0.025F || radius <= 0.020F)
				return;
			float pulse = 1.0F + 0.03F * MathHelper.func_76126_a(age * 3.35F + (float) (seed & 0x3F));
			IVertexBuilder vb = buffer.getBuffer(CORE_RENDER);
			// Unlike the other layers, these spheres have no drift. Only their spin is driven by
			// age, at a different rate and direction for each.
			drawRasenganTexturedSphere(stack, vb, radius * 0.42F * pulse, age * 0.25F, seed ^ 0x2BD, 0.0F, 0.0F, 118, 236, 255, clampAlpha((126.0F + impact * 18.0F) * presence), 0.00010F);
			drawRasenganTexturedSphere(stack, vb, radius * 0.31F * pulse, age * -0.38F, seed ^ 0x455, 0.0F, 0.0F, 220, 252, 255, clampAlpha((158.0F + impact * 22.0F) * presence), 0.00008F);
			drawRasenganTexturedSphere(stack, vb, radius * 0.20F * pulse, age * 0.72F, seed ^ 0x773, 0.0F, 0.0F, 255, 255, 255, clampAlpha((255.0F + impact * 24.0F) * presence), 0.00010F);
		}

		private static void renderRasenganOuterAura(MatrixStack stack, IRenderTypeBuffer buffer, float age, int seed, float radius, float presence, float impact, int lod, boolean inHand) {
			if (presence <= 0.025F || radius <= 0.025F)
				return;
			float aura = presence * (inHand ? 0.55F : 1.0F);
			IVertexBuilder sphere = buffer.getBuffer(SPHERE_RENDER);
			// A faint shell sits just outside the radius, at 1.035. The rays below rise from 0.90
			// to roughly 1.085 radius through it.
			drawRasenganTexturedSphere(stack, sphere, radius * 1.035F, age * 0.10F, seed ^ 0x7AC1, 0.0F, 0.0F, 202, 250, 255, clampAlpha((22.0F + impact * 5.0F) * aura), 0.00022F);
			IVertexBuilder soft = buffer.getBuffer(THREAD_SOFT_RENDER);
			int rayCount = lod == 0 ? 16 : (lod == 1 ? 10 : 5);
			for (int i = 0; i < rayCount; i++) {
				float s = seed * 0.015F + (float) i * 3.593F;
				Vector3d normal = localSphericalDirection(s + age * 0.006F, i + 901);
				Vector3d tangent = localBasisA(normal, s + 9.0F);
				Vector3d side = safeNormalize(normal.func_72431_c(tangent), tangent);
				float jitter = MathHelper.func_76126_a(s + age * 0.52F) * radius * (0.022F + 0.020F * hash01(s + 12.0F));
				// The jitter is sideways only. The radial distance of each control point depends
				// only on the seed.
				Vector3d p0 = normal.func_186678_a(radius * (0.90F + 0.04F * hash01(s + 1.0F))).func_178787_e(side.func_186678_a(jitter * 0.35));
				Vector3d p3 = normal.func_186678_a(radius * (1.025F + 0.060F * hash01(s + 2.0F))).func_178787_e(side.func_186678_a(jitter));
				Vector3d p1 = normal.func_186678_a(radius * (0.96F + 0.035F * hash01(s + 3.0F))).func_178787_e(side.func_186678_a(jitter * 0.80));
				Vector3d p2 = normal.func_186678_a(radius * (1.00F + 0.050F * hash01(s + 4.0F))).func_178787_e(side.func_186678_a(jitter * 1.05));
				float width = Math.max(radius * (0.0026F + 0.0022F * hash01(s + 11.0F)), 0.0013F);
				int alpha = clampAlpha((18.0F + 24.0F * hash01(s + 17.0F)) * aura);
				drawClippedBezierStrand(stack, soft, Vector3d.field_186680_a, p0, p1, p2, p3, radius * 1.10F, lod == 0 ? 6 : 4, width, width * 0.14F, 178, 244, 255, alpha, normal, s, age);
			}
		}
	}
}
