package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class UzumakiJutsuEntityRenderer
{
	@OnlyIn(Dist.CLIENT)
	public static class RasenganRenderer extends EntityRenderer<UzumakiJutsuEntities.RasenganEntity>
	{
		private static final RenderType THREAD_SOFT_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_thread_soft", RasenganRenderer.THREAD_TEXTURE, true);
		private static final RenderType THREAD_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_thread", RasenganRenderer.THREAD_TEXTURE, true);
		private static final RenderType ARC_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_windmill_arc", RasenganRenderer.ARC_TEXTURE, true);
		/**
		 * shellVertexAlpha reads this table with indices 0 to 20, so it must hold at least 21
		 * entries.
		 */
		private static final float[] SPHERE_COS_PHI = buildSphereCosPhiTable();
		/**
		 * shellVertexAlpha reads this table with indices 0 to 43, so it must hold at least 44
		 * entries.
		 */
		private static final float[] SPHERE_SIN_THETA = buildSphereSinThetaTable();

		// Orbital ribbons hugging the sphere surface, followed by faint pressure rings.
		private static void renderRasenganPressureArcs(MatrixStack stack, IRenderTypeBuffer buffer, float age, int seed, float radius, float presence, float impact, int lod, boolean seedState)
		{
			if (presence <= 0.025F || radius <= 0.035F)
				return;

			// In the seed state, arcs draw at 60% strength.
			float arcPresence = presence * (seedState ? 0.6F : 1.0F);
			IVertexBuilder broad = buffer.getBuffer(THREAD_SOFT_RENDER);
			IVertexBuilder bright = buffer.getBuffer(THREAD_RENDER);
			// lod 0 is the most detailed. Any value other than 0 or 1 falls through to the
			// cheapest setting.
			int arcCount = lod == 0 ? 22 : lod == 1 ? 14 : 8;
			int samples = lod == 0 ? 18 : lod == 1 ? 14 : 10;
			for (int i = 0; i < arcCount; i++)
			{
				float rnd = seed * 0.016F + i * 2.744F;
				Vector3d normal = localSphericalDirection(rnd + age * 0.01F, i + 1401);
				Vector3d axisA = localBasisA(normal, rnd + 3.0F);
				// If the cross product degenerates, world up is used so the basis stays defined.
				Vector3d axisB = safeNormalize(normal.func_72431_c(axisA), new Vector3d(0.0D, 1.0D, 0.0D));
				// Even and odd arcs spin in opposite directions.
				float direction = i % 2 == 0 ? 1.0F : -1.0F;
				float spin = age * (1.08F + 0.62F * hash01(rnd + 5.0F)) * direction;
				float sweep = direction * (1.65F + 1.35F * hash01(rnd + 9.0F));
				float major = radius * (0.72F + 0.18F * hash01(rnd + 13.0F));
				float minor = major * (0.58F + 0.22F * hash01(rnd + 17.0F));
				// The floor keeps arcs visible when the radius is small.
				float width = Math.max(radius * (0.0046F + 0.0038F * hash01(rnd + 21.0F)), 0.0021F);
				float shimmer = 0.68F + 0.32F * MathHelper.func_76126_a(rnd + age * (1.85F + 0.35F * hash01(rnd + 23.0F)));
				int baseAlpha = clampAlpha((60.0F + 70.0F * hash01(rnd + 25.0F) + impact * 18.0F) * arcPresence * shimmer);
				// Every fourth arc uses full red, so it reads whiter than the cyan ones.
				int r = i % 4 == 0 ? 255 : 162 + Math.round(62.0F * hash01(rnd + 27.0F));
				int g = 238 + Math.round(17.0F * hash01(rnd + 29.0F));
				drawOrbitalRibbon(stack, broad, Vector3d.field_186680_a, normal.func_186678_a(radius * (-0.055F + 0.04F * hash01(rnd + 31.0F))), axisA, axisB, normal, major, minor, radius * (-0.03F + 0.026F * hash01(rnd + 33.0F)), rnd + spin, sweep, radius * 0.94F, samples, width * 1.18F, width * 0.2F, 94, 210, 255, clampAlpha(baseAlpha * 0.42F), rnd, age);
				// Bright cores are skipped in the seed state and on every arc where i % 3 == 1.
				if (!seedState && i % 3 != 1)
					drawOrbitalRibbon(stack, bright, Vector3d.field_186680_a, normal.func_186678_a(radius * (-0.04F + 0.03F * hash01(rnd + 37.0F))), axisA, axisB, normal, major * 0.96F, minor * 0.96F, radius * (-0.022F + 0.02F * hash01(rnd + 39.0F)), rnd + spin + 0.18F * direction, sweep * 0.78F, radius * 0.92F, Math.max(7, samples - 4), width * 0.36F, width * 0.07F, r, g, 255, clampAlpha(baseAlpha * 0.66F), rnd + 19.0F, age);
			}

			IVertexBuilder pressure = buffer.getBuffer(ARC_RENDER);
			int rings = lod == 0 ? 4 : lod == 1 ? 3 : 2;
			for (int i = 0; i < rings; i++)
			{
				float rnd = seed * 0.011F + i * 6.117F;
				float tilt = -52.0F + i * 36.0F + 14.0F * hash01(rnd + 1.0F);
				float ringRadius = radius * (0.78F + i * 0.045F);
				float width = radius * (0.0048F + i * 0.0012F);
				float spin = age * (54.0F + i * 19.0F) * (i % 2 == 0 ? 1.0F : -1.0F);
				// Each outer pressure ring is 3 alpha steps fainter than the one inside it.
				int alpha = clampAlpha((18.0F - i * 3.0F + impact * 8.0F) * arcPresence);
				drawRasenganOrbitRing(stack, pressure, ringRadius, width, tilt, spin, i == 0 ? 236 : 118, i == 0 ? 255 : 224, 255, alpha);
			}
		}

		// Spiral arms pulled toward the core while charging; fades in early and out near full charge.
		private static void renderRasenganInwardFlow(MatrixStack stack, IRenderTypeBuffer buffer, float age, int seed, float radius, float charge, int lod, float presence)
		{
			// The flow fades in between charge 0.04 and 0.28 and fades out between 0.7 and 0.96.
			// Outside 0.04 to 0.96 the product is 0 and the method returns.
			float chargeIn = smoothStep(0.04F, 0.28F, charge);
			float chargeOut = 1.0F - smoothStep(0.7F, 0.96F, charge);
			float flowPresence = presence * chargeIn * chargeOut;
			if (flowPresence <= 0.025F || radius <= 0.025F)
				return;

			IVertexBuilder base = buffer.getBuffer(THREAD_SOFT_RENDER);
			IVertexBuilder highlight = buffer.getBuffer(THREAD_RENDER);
			int arms = lod == 0 ? 8 : lod == 1 ? 6 : 4;
			int samples = lod == 0 ? 24 : lod == 1 ? 18 : 12;
			Vector3d axisA = new Vector3d(1.0D, 0.0D, 0.0D);
			Vector3d axisB = new Vector3d(0.0D, 1.0D, 0.0D);
			Vector3d normal = new Vector3d(0.0D, 0.0D, 1.0D);
			for (int i = 0; i < arms; i++)
			{
				float rnd = seed * 0.018F + i * 5.121F;
				// Odd arms counter-rotate about 8% slower, so the two sets do not mirror each
				// other.
				float direction = i % 2 == 0 ? 1.0F : -0.92F;
				// Arms are spaced 2π/arms apart. The max guard avoids division by zero.
				float startAngle = rnd + i * 6.2831855F / Math.max(1, arms) + age * (0.88F + charge * 1.58F) * direction;
				float sweep = direction * (4.35F + 1.85F * charge + 0.65F * hash01(rnd + 6.0F));
				float outer = 2.28F + 0.46F * (1.0F - charge) + 0.18F * hash01(rnd + 9.0F);
				float inner = 0.135F + 0.18F * charge;
				float squash = 0.66F + 0.18F * hash01(rnd + 13.0F);
				float width = Math.max(radius * (0.026F + 0.014F * hash01(rnd + 31.0F)), 0.006F);
				int alpha = clampAlpha((94.0F + 56.0F * hash01(rnd + 39.0F)) * flowPresence);
				drawInwardFlowRibbon(stack, base, axisA, axisB, normal, radius, inner, outer, startAngle, sweep, squash, samples, width, width * 0.12F, 70, 204, 255, alpha, rnd, age);
				drawInwardFlowRibbon(stack, highlight, axisA, axisB, normal, radius, inner * 0.72F, outer * 0.93F, startAngle + 0.11F * direction, sweep * 0.88F, squash, Math.max(8, samples - 5), width * 0.3F, width * 0.055F, 244, 255, 255, clampAlpha(alpha * 0.7F), rnd + 17.0F, age);
				if (lod == 0 && i % 2 == 0)
					drawInwardFlowRibbon(stack, base, axisA, axisB, normal, radius, inner * 0.95F, outer * 0.78F, startAngle - 0.32F * direction, sweep * 0.58F, squash * 1.08F, Math.max(8, samples - 8), width * 0.42F, width * 0.08F, 152, 236, 255, clampAlpha(alpha * 0.36F), rnd + 31.0F, age);
			}
		}

		/**
		 * Rotating camera-facing quads stacked at different depths through the sphere.
		 */
		private void renderReferenceScribbleLayers(MatrixStack stack, IVertexBuilder vb, Vector3d origin, float age, int seed, float radius, int lod, float presence)
		{
			if (presence <= 0.025F)
				return;

			int layers = lod == 2 ? 4 : 6;
			for (int i = 0; i < layers; i++)
			{
				float rnd = seed * 0.013F + i * 7.31F;
				// Layers sit evenly from -0.2r to +0.2r. With 6 layers the step is 0.08r. The max
				// guard covers a single layer.
				float depth = radius * (-0.20F + 0.40F * i / Math.max(1, layers - 1));
				float scale = 0.86F + 0.18F * hash01(rnd + 3.0F);
				float rot = age * (18.0F + 8.0F * hash01(rnd + 4.0F)) * (i % 2 == 0 ? 1.0F : -1.0F) + rnd * 31.0F;
				// Deeper layers lose 6 alpha each before the random boost.
				int alpha = clampAlpha((96.0F - i * 6.0F + 50.0F * hash01(rnd + 8.0F)) * presence);
				int r = i % 3 == 0 ? 248 : 196;
				int g = 250 + Math.round(5.0F * hash01(rnd + 11.0F));
				drawCameraQuadDepth(stack, vb, origin, radius * scale, radius * scale, depth, rot, r, g, 255, alpha);
			}
		}

		/**
		 * Shaded strands inside the sphere.  These ribbons bend and wrap among each other,
		 * but every point is clamped inside the sphere.
		 */
		private void renderReferenceDepthStrands(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IVertexBuilder vb, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, float radius, int lod, float presence)
		{
			if (presence <= 0.025F || radius <= 0.04F)
				return;

			int strands = lod == 0 ? 34 : lod == 1 ? 22 : 12;
			for (int i = 0; i < strands; i++)
			{
				float seed = entity.getVisualSeed() * 0.019F + i * 4.11F;
				Vector3d axisA = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(seed)).func_178787_e(up.func_186678_a(MathHelper.func_76126_a(seed))).func_178787_e(forward.func_186678_a(0.18D * MathHelper.func_76126_a(seed * 1.7F))), right);
				Vector3d axisB = safeNormalize(forward.func_72431_c(axisA), up);
				Vector3d previous = null;
				int segments = lod == 0 ? 5 : 4;
				float localRadius = radius * (0.20F + 0.70F * hash01(seed + 12.4F));
				float arcLength = 0.78F + 2.15F * hash01(seed + 41.7F);
				// segments + 1 points produce segments ribbons, and the first point only seeds
				// previous.
				for (int s = 0; s <= segments; s++)
				{
					float t = s / (float) segments;
					float angle = seed + t * arcLength + age * (0.95F + hash01(seed + 5.0F) * 1.30F) * (i % 2 == 0 ? 1.0F : -1.0F);
					float wobble = 0.78F + 0.22F * MathHelper.func_76126_a(seed * 2.2F + age * 1.2F + t * 4.1F);
					Vector3d point = origin
						.func_178787_e(axisA.func_186678_a(MathHelper.func_76134_b(angle) * localRadius * wobble))
						.func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(angle * 1.08F) * localRadius * wobble))
						.func_178787_e(forward.func_186678_a(MathHelper.func_76126_a(angle * 0.60F + seed) * radius * 0.15F));
					// Clamping to 0.92r keeps each strand inside the sphere, whatever the wobble
					// and forward offset add.
					point = clampToSphere(origin, point, radius * 0.92F);
					if (previous != null)
					{
						float lineWidth = Math.max(radius * (0.0042F + hash01(seed + 19.0F) * 0.0032F), 0.0020F);
						drawRibbon(stack, vb, previous, point, lineWidth, 222, 252, 255, clampAlpha((54.0F + 36.0F * hash01(seed + 77.0F)) * presence), forward, t + age * 0.02F);
					}
					previous = point;
				}
			}
		}

		/**
		 * Blue outer ellipse arcs around the sphere.
		 */
		private void renderReferenceOrbitArcs(MatrixStack stack, IVertexBuilder vb, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, int seed, float radius, float presence)
		{
			if (presence <= 0.025F)
				return;

			drawReferenceOrbitArc(stack, vb, origin, forward, right, up, radius * 1.06F, radius * 0.0065F, age * 1.05F + seed * 0.003F, 0.52F, 2.7F, 84, 210, 255, clampAlpha(64.0F * presence));
			drawReferenceOrbitArc(stack, vb, origin, forward, right, up, radius * 1.00F, radius * 0.0050F, -age * 0.86F + seed * 0.005F, -0.35F, 2.1F, 238, 252, 255, clampAlpha(48.0F * presence));
			drawReferenceOrbitArc(stack, vb, origin, forward, right, up, radius * 1.10F, radius * 0.0045F, age * 0.62F + seed * 0.007F, 0.96F, 1.82F, 36, 162, 255, clampAlpha(34.0F * presence));
		}

		private void drawReferenceOrbitArc(MatrixStack stack, IVertexBuilder vb, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float radius, float width, float spin, float tilt, float sweep, int r, int g, int b, int alpha)
		{
			Vector3d axisA = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(tilt)).func_178787_e(up.func_186678_a(MathHelper.func_76126_a(tilt) * 0.62F)), right);
			Vector3d axisB = safeNormalize(up.func_186678_a(MathHelper.func_76134_b(tilt * 0.70F)).func_178787_e(forward.func_186678_a(MathHelper.func_76126_a(tilt) * 0.46F)), up);
			Vector3d previous = null;
			int segments = 18;
			for (int i = 0; i <= segments; i++)
			{
				float t = i / (float) segments;
				// The arc is centered on spin and spans sweep radians in total.
				float angle = spin + (t - 0.5F) * sweep;
				// sin(πt) is 0 at both ends and 1 at the middle. Alpha therefore fades to nothing
				// at the tips, and width runs from 0.65 to 1.2 of the base.
				float edgeFade = MathHelper.func_76126_a(t * (float) Math.PI);
				Vector3d point = origin
					.func_178787_e(axisA.func_186678_a(MathHelper.func_76134_b(angle) * radius))
					.func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(angle) * radius * 0.72F));
				if (previous != null)
					drawRibbon(stack, vb, previous, point, width * (0.65F + edgeFade * 0.55F), r, g, b, clampAlpha(alpha * edgeFade), forward, t);
				previous = point;
			}
		}

		/**
		 * Physical orbit layer: 3D ellipse rings around the sphere while charging, then a fixed
		 * ring and energy-arc fragments on the surface once the jutsu has formed.
		 */
		private void renderPhysicalOrbitAura(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, float age, float radius, float charge, int lod, float presence)
		{
			if (presence <= 0.025F || radius <= 0.025F)
				return;

			IVertexBuilder arc = buffer.getBuffer(ARC_RENDER);
			int seed = entity.getVisualSeed();
			// This is 1 for charge up to 0.56 and 0 from 0.98 on. For example, charge 0.77 gives
			// 0.5.
			float termination = MathHelper.func_76131_a((0.98F - charge) / 0.42F, 0.0F, 1.0F);
			// This is 0 below charge 0.72 and reaches presence at 1.0. Between 0.72 and 0.98 both
			// layers show at once, so they cross-fade.
			float formation = MathHelper.func_76131_a((charge - 0.72F) / 0.28F, 0.0F, 1.0F) * presence;
			// Pushed only after the early return, so every push is matched by the pop at the end.
			stack.func_227860_a_();
			stack.func_227861_a_(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);

			if (termination > 0.025F)
			{
				int rings = lod == 2 ? 2 : 3;
				for (int i = 0; i < rings; i++)
				{
					float tilt = -62.0F + i * 47.0F + hash01(seed * 0.019F + i) * 14.0F;
					float ringRadius = radius * (1.08F + i * 0.22F + 0.12F * MathHelper.func_76126_a(age * 0.31F + i));
					drawRasenganOrbitRing(stack, arc, ringRadius, radius * (0.014F + i * 0.003F), tilt, age * (38.0F + i * 13.0F), 64, 196, 255, clampAlpha((72.0F - i * 10.0F) * termination * presence));
				}
			}

			if (formation > 0.025F)
			{
				// The radius and width here are fixed values and do not scale with radius.
				drawRasenganOrbitRing(stack, arc, 0.3472F, 0.012F, 8.0F, age * 34.0F, 145, 232, 255, clampAlpha(68.0F * formation));
				// XOR-ing the seed gives the surface arcs a random stream that differs from the
				// rings'.
				drawSurfaceEnergyArcs(stack, arc, seed ^ 0x79, age, 0.3224F, lod, formation * 0.46F);
			}
			stack.func_227865_b_();
		}

		private static void drawRasenganOuterShell(MatrixStack stack, IVertexBuilder builder, float radius, float age, int seed, float uScroll, int r, int g, int b, int alpha, float warp)
		{
			if (alpha <= 0 || radius <= 0.01F)
				return;
			MatrixStack.Entry entry = stack.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();
			// These counts must match the 20 and 44 that shellVertexAlpha clamps and wraps to, or
			// the alpha lookups would drift from the geometry.
			int rings = 20;
			int lon = 44;
			for (int ring = 0; ring < rings; ring++)
			{
				float v0 = ring / (float) rings;
				float v1 = (ring + 1) / (float) rings;
				for (int seg = 0; seg < lon; seg++)
				{
					float u0 = seg / (float) lon;
					float u1 = (seg + 1) / (float) lon;
					int a00 = shellVertexAlpha(alpha, ring, seg);
					int a10 = shellVertexAlpha(alpha, ring + 1, seg);
					int a11 = shellVertexAlpha(alpha, ring + 1, seg + 1);
					int a01 = shellVertexAlpha(alpha, ring, seg + 1);
					// V comes from v1 for ring and from v0 for ring + 1, so the texture runs
					// opposite to ring index. Keep the four-vertex order so every quad keeps the
					// same winding.
					addRasenganSphereVertex(builder, matrix, normal, radius, ring, seg, age, seed, wrap01(u0 + uScroll), v1, r, g, b, a00, warp, true);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring + 1, seg, age, seed, wrap01(u0 + uScroll), v0, r, g, b, a10, warp, true);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring + 1, seg + 1, age, seed, wrap01(u1 + uScroll), v0, r, g, b, a11, warp, true);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring, seg + 1, age, seed, wrap01(u1 + uScroll), v1, r, g, b, a01, warp, true);
				}
			}
		}

		private static int shellVertexAlpha(int alpha, int ring, int seg)
		{
			// ring + 1 reaches 20 on the last band, so the clamp keeps the index inside the cosine
			// table.
			int stackIndex = MathHelper.func_76125_a(ring, 0, 20);
			// seg + 1 reaches 44 on the last slice and wraps to 0, which closes the seam. The
			// negative check covers Java's signed modulo.
			int sliceIndex = seg % 44;
			if (sliceIndex < 0)
				sliceIndex += 44;
			float horizontal = Math.abs(SPHERE_SIN_THETA[sliceIndex] * SPHERE_COS_PHI[stackIndex]);
			float vertical = 0.86F + 0.14F * SPHERE_COS_PHI[stackIndex] * SPHERE_COS_PHI[stackIndex];
			// The rim is 1 for horizontal up to 0.28 and falls to 0 at 0.90.
			float rim = 1.0F - smoothStep(0.28F, 0.90F, horizontal);
			float centerShade = 0.30F + 0.70F * horizontal;
			// With horizontal 0 the factor is 0.40 + 0.70 + 0.048 = 1.148, and with horizontal 1
			// it is 0.40 + 0.16 = 0.56, so the silhouette edge stays brighter than the center.
			return clampAlpha(alpha * vertical * (0.40F + rim * 0.70F + centerShade * 0.16F));
		}

		private static void drawRasenganTexturedSphere(MatrixStack stack, IVertexBuilder builder, float radius, float age, int seed, float uScroll, float vScroll, int r, int g, int b, int alpha, float warp)
		{
			if (alpha <= 0 || radius <= 0.01F)
				return;
			MatrixStack.Entry entry = stack.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();
			int rings = 20;
			int lon = 44;
			for (int ring = 0; ring < rings; ring++)
			{
				float v0 = ring / (float) rings;
				float v1 = (ring + 1) / (float) rings;
				// At the equator bands v0 + v1 is about 1 and the factor is 1.0. At ring 0, v0 +
				// v1 = 0.05, which gives about 0.829, so the poles dim to roughly 82%.
				int localAlpha = clampAlpha(alpha * (0.82F + (1.0F - Math.abs((v0 + v1) - 1.0F)) * 0.18F));
				for (int seg = 0; seg < lon; seg++)
				{
					float u0 = seg / (float) lon;
					float u1 = (seg + 1) / (float) lon;
					// V is clamped rather than wrapped, so vScroll pins the poles to the texture
					// edge while U wraps around the seam.
					addRasenganSphereVertex(builder, matrix, normal, radius, ring, seg, age, seed, wrap01(u0 + uScroll), MathHelper.func_76131_a(v1 + vScroll, 0.0F, 1.0F), r, g, b, localAlpha, warp, true);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring + 1, seg, age, seed, wrap01(u0 + uScroll), MathHelper.func_76131_a(v0 + vScroll, 0.0F, 1.0F), r, g, b, localAlpha, warp, true);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring + 1, seg + 1, age, seed, wrap01(u1 + uScroll), MathHelper.func_76131_a(v0 + vScroll, 0.0F, 1.0F), r, g, b, localAlpha, warp, true);
					addRasenganSphereVertex(builder, matrix, normal, radius, ring, seg + 1, age, seed, wrap01(u1 + uScroll), MathHelper.func_76131_a(v1 + vScroll, 0.0F, 1.0F), r, g, b, localAlpha, warp, true);
				}
			}
		}
	}
}
