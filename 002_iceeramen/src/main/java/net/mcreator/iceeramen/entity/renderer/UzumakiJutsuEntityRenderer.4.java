package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class UzumakiJutsuEntityRenderer {
	@OnlyIn(Dist.CLIENT)
	public static class RasenganRenderer extends EntityRenderer<UzumakiJutsuEntities.RasenganEntity> {
		/**
		 * Exits before any vertex is written when fully transparent or when the radius is 0.01 or
		 * less, so the buffer receives nothing rather than degenerate quads.
		 */
		private void drawRasenganGlowSphere(MatrixStack matrixStack, IVertexBuilder buffer, float sphereRadius, int r, int g, int b, int a, float age, int seed) {
			if (a <= 0 || sphereRadius <= 0.01F)
				return;
			int latitudeBands = 20;
			int longitudeBands = 44;
			MatrixStack.Entry entry = matrixStack.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normalMatrix = entry.func_227872_b_();
			// Latitude runs from 1 to 19 and each step also uses latitude + 1, so bands 1 to 20
			// are covered and the band between 0 and 1 is never emitted. That gives 19 × 44 = 836
			// quads, or 3344 vertices per call.
			for (int latitude = 1; latitude < latitudeBands; latitude++) {
				for (int longitude = 0; longitude < longitudeBands; longitude++) {
					// The four vertices go in the order (lat, lon), (lat+1, lon), (lat+1, lon+1),
					// (lat, lon+1), with matching UV corners. Reordering them changes the quad's
					// winding.
					addRasenganSphereVertex(buffer, matrix, normalMatrix, sphereRadius, latitude, longitude, age, seed, 0.0F, 1.0F, r, g, b, a, 0.018F, false);
					addRasenganSphereVertex(buffer, matrix, normalMatrix, sphereRadius, latitude + 1, longitude, age, seed, 0.0F, 0.0F, r, g, b, a, 0.018F, false);
					addRasenganSphereVertex(buffer, matrix, normalMatrix, sphereRadius, latitude + 1, longitude + 1, age, seed, 1.0F, 0.0F, r, g, b, a, 0.018F, false);
					addRasenganSphereVertex(buffer, matrix, normalMatrix, sphereRadius, latitude, longitude + 1, age, seed, 1.0F, 1.0F, r, g, b, a, 0.018F, false);
				}
			}
		}

		private static void drawInternal3DStrands(MatrixStack matrixStack, IVertexBuilder buffer, int seed, float age, float sphereRadius, int lod, float fade) {
			// Below these thresholds all three layers are skipped at once. Later layers are drawn
			// over earlier ones, so changing the call order changes how the translucent strands
			// overlap.
			if (fade <= 0.025F || sphereRadius <= 0.035F)
				return;
			drawRasenganCoreWhirlpool(matrixStack, buffer, seed, age, sphereRadius, lod, fade);
			drawRasenganTiltedOrbits(matrixStack, buffer, seed, age, sphereRadius, lod, fade);
			drawRasenganLayeredOrbitFilaments(matrixStack, buffer, seed, age, sphereRadius, lod, fade);
		}

		private static void drawRasenganCoreWhirlpool(MatrixStack matrixStack, IVertexBuilder buffer, int seed, float age, float sphereRadius, int lod, float fade) {
			// Only lod 0 and 1 have their own counts. Any other value, including negatives, falls
			// through to the cheapest setting.
			int strands = lod == 0 ? 34 : (lod == 1 ? 24 : 13);
			int segments = lod == 0 ? 26 : (lod == 1 ? 20 : 13);
			for (int i = 0; i < strands; i++) {
				float pseed = seed * 0.013F + i * 2.917F;
				Vector3d direction = localSphericalDirection(pseed + age * 0.004F, i + 71);
				Vector3d side = localBasisA(direction, pseed + 0.33F);
				Vector3d tangent = safeNormalize(direction.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
				// Shifts the spiral plane along its own direction by at most ±2.8% of the radius.
				// With a hash01 value of 0 the shift is -0.028r, and with 1 it is +0.028r.
				Vector3d center = direction.func_186678_a(sphereRadius * (-0.028F + 0.056F * hash01(pseed + 17.0F)));
				// Even strands spin one way and odd strands the other, so neighbouring strands
				// counter-rotate over time.
				float angleOffset = pseed + age * (1.32F + 0.58F * hash01(pseed + 3.0F)) * (i % 2 == 0 ? 1.0F : -1.0F);
				float turns = 1.22F + 0.98F * hash01(pseed + 9.0F);
				float startFraction = 0.105F + 0.035F * hash01(pseed + 12.0F);
				float endFraction = 0.630F + 0.200F * hash01(pseed + 14.0F);
				// The floor of 0.0025 keeps strands visible on very small spheres. The tip then
				// narrows to 30% of the start width.
				float startWidth = Math.max(sphereRadius * (0.0052F + 0.0048F * hash01(pseed + 31.0F)), 0.0025F);
				float endWidth = startWidth * 0.30F;
				int alpha = clampAlpha((126.0F + 98.0F * hash01(pseed + 47.0F)) * fade);
				// Every fourth strand is pure white-red (255). The rest take 210 to 248 to tint
				// toward cyan.
				int r = i % 4 == 0 ? 255 : 210 + Math.round(38.0F * hash01(pseed + 51.0F));
				int g = 248 + Math.round(7.0F * hash01(pseed + 53.0F));
				// A turns value of 1.22 to 2.20 times 2π gives a sweep of about 7.67 to 13.82
				// radians.
				drawSpiralRibbon(matrixStack, buffer, Vector3d.field_186680_a, center, side, tangent, direction, sphereRadius, startFraction, endFraction, angleOffset, turns * 6.2831855F, 0.78F + 0.16F * hash01(pseed + 22.0F), sphereRadius * 0.90F, segments, startWidth, endWidth, r, g, 255, alpha, pseed, age);
			}
		}

		private static void drawRasenganTiltedOrbits(MatrixStack matrixStack, IVertexBuilder buffer, int seed, float age, float sphereRadius, int lod, float fade) {
			int orbits = lod == 0 ? 64 : (lod == 1 ? 40 : 20);
			int segments = lod == 0 ? 20 : (lod == 1 ? 15 : 10);
			for (int i = 0; i < orbits; i++) {
				float pseed = seed * 0.017F + i * 3.719F;
				Vector3d direction = localSphericalDirection(pseed + age * 0.003F, i + 211);
				Vector3d side = localBasisA(direction, pseed + 5.0F);
				Vector3d tangent = safeNormalize(direction.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
				float shellMix = hash01(pseed + 16.0F);
				// The ellipse size ranges from 0.47r to 0.84r, and the minor axis is 68% to 90% of
				// the major axis.
				float orbitMajor = sphereRadius * (0.47F + 0.37F * shellMix);
				float orbitMinor = orbitMajor * (0.68F + 0.22F * hash01(pseed + 18.0F));
				float planeOffset = sphereRadius * (-0.065F + 0.130F * hash01(pseed + 23.0F));
				Vector3d center = direction.func_186678_a(planeOffset);
				float angleOffset = pseed + age * (0.76F + 0.54F * hash01(pseed + 29.0F)) * (i % 2 == 0 ? 1.0F : -1.0F);
				// Every eighth orbit gets a fixed near-full arc of 5.15 rad. The others sweep 2.10
				// to 4.30 rad.
				float totalAngle = i % 8 == 0 ? 5.15F : (2.10F + 2.20F * hash01(pseed + 37.0F));
				float halfWidth = Math.max(sphereRadius * (0.0039F + 0.0038F * hash01(pseed + 41.0F)), 0.0020F);
				float endWidth = halfWidth * 0.30F;
				int alpha = clampAlpha((92.0F + 104.0F * hash01(pseed + 43.0F)) * fade);
				int r = i % 5 == 0 ? 255 : 176 + Math.round(72.0F * hash01(pseed + 45.0F));
				int g = 240 + Math.round(15.0F * hash01(pseed + 47.0F));
				int b = 255;
				drawOrbitalRibbon(matrixStack, buffer, Vector3d.field_186680_a, center, side, tangent, direction, orbitMajor, orbitMinor, sphereRadius * (-0.018F + 0.036F * hash01(pseed + 49.0F)), angleOffset, totalAngle, sphereRadius * 0.92F, segments, halfWidth, endWidth, r, g, b, alpha, pseed, age);
			}
		}

		private static void drawRasenganLayeredOrbitFilaments(MatrixStack matrixStack, IVertexBuilder buffer, int seed, float age, float sphereRadius, int lod, float fade) {
			int shells = lod == 0 ? 26 : (lod == 1 ? 17 : 9);
			int segments = lod == 0 ? 30 : (lod == 1 ? 22 : 15);
			for (int i = 0; i < shells; i++) {
				float pseed = seed * 0.014F + i * 2.913F;
				Vector3d axis = localSphericalDirection(pseed + age * 0.002F, i + 811);
				Vector3d side = localBasisA(axis, pseed + 12.0F);
				Vector3d tangent = safeNormalize(axis.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
				// The spin rate and the arc direction below both flip with the same parity, so
				// each filament's sweep follows its spin.
				float angle = pseed + age * (1.05F + 0.46F * hash01(pseed + 5.0F)) * (i % 2 == 0 ? 1.0F : -1.0F);
				float totalAngle = (i % 2 == 0 ? 1.0F : -1.0F) * (4.90F + 1.35F * hash01(pseed + 9.0F));
				float major = sphereRadius * (0.72F + 0.13F * hash01(pseed + 13.0F));
				float minor = major * (0.72F + 0.18F * hash01(pseed + 17.0F));
				float startWidth = Math.max(sphereRadius * (0.0036F + 0.0027F * hash01(pseed + 21.0F)), 0.0018F);
				float endWidth = startWidth * 0.22F;
				int alpha = clampAlpha((96.0F + 62.0F * hash01(pseed + 25.0F)) * fade);
				int r = i % 3 == 0 ? 255 : 204 + Math.round(36.0F * hash01(pseed + 27.0F));
				int g = 248 + Math.round(7.0F * hash01(pseed + 29.0F));
				// Both the clip centre and the plane centre are the origin, so these ellipses stay
				// centred on the sphere and are only tilted by their axis.
				drawOrbitalRibbon(matrixStack, buffer, Vector3d.field_186680_a, Vector3d.field_186680_a, side, tangent, axis, major, minor, sphereRadius * (-0.012F + 0.024F * hash01(pseed + 31.0F)), angle, totalAngle, sphereRadius * 0.94F, segments, startWidth, endWidth, r, g, 255, alpha, pseed, age);
			}
		}

		private static void drawRasenganChaosWisps(MatrixStack matrixStack, IVertexBuilder buffer, int seed, float age, float sphereRadius, int lod, float fade) {
			int wisps = lod == 0 ? 42 : (lod == 1 ? 26 : 12);
			int segments = lod == 0 ? 8 : (lod == 1 ? 6 : 5);
			for (int i = 0; i < wisps; i++) {
				float pseed = seed * 0.021F + i * 4.197F;
				Vector3d direction = localSphericalDirection(pseed + age * 0.011F, i + 311);
				Vector3d side = localBasisA(direction, pseed + 20.0F);
				Vector3d tangent = safeNormalize(direction.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
				float localRadius = sphereRadius * (0.43F + 0.555F * hash01(pseed + 11.0F));
				float planeOffset = sphereRadius * (-0.2F + 0.4F * hash01(pseed + 19.0F));
				Vector3d center = direction.func_186678_a(planeOffset);
				float angle = pseed + age * (0.55F + 0.6F * hash01(pseed + 5.0F)) * (i % 2 == 0 ? 1.0F : -1.0F);
				float totalAngle = 0.78F + 2.05F * hash01(pseed + 41.0F);
				// Cubic Bezier control points around the tilted circle, bulging outward then inward along the axis
				Vector3d p0 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle) * localRadius)).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle) * localRadius));
				Vector3d p3 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle + totalAngle) * localRadius * (0.84F + 0.2F * hash01(pseed + 6.0F)))).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle + totalAngle) * localRadius));
				Vector3d p1 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle + totalAngle * 0.3F) * localRadius)).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle + totalAngle * 0.3F) * localRadius)).func_178787_e(direction.func_186678_a(sphereRadius * (0.045F + 0.095F * hash01(pseed + 13.0F))));
				Vector3d p2 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle + totalAngle * 0.7F) * localRadius)).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle + totalAngle * 0.7F) * localRadius * (0.82F + 0.22F * hash01(pseed + 8.0F)))).func_178788_d(direction.func_186678_a(sphereRadius * (0.035F + 0.08F * hash01(pseed + 17.0F))));
				float startWidth = Math.max(sphereRadius * (0.0045F + 0.0046F * hash01(pseed + 61.0F)), 0.0022F);
				int alpha = clampAlpha((62.0F + 96.0F * hash01(pseed + 77.0F)) * fade);
				drawClippedBezierStrand(matrixStack, buffer, Vector3d.field_186680_a, p0, p1, p2, p3, sphereRadius * 0.998F, segments, startWidth, startWidth * 0.36F, 188, 246, 255, alpha, direction, pseed, age);
			}
		}

		private static void drawRasenganNearShellScribbles(MatrixStack matrixStack, IVertexBuilder buffer, int seed, float age, float sphereRadius, int lod, float fade) {
			int strands = lod == 0 ? 44 : (lod == 1 ? 26 : 12);
			int segments = lod == 0 ? 9 : (lod == 1 ? 7 : 5);
			for (int i = 0; i < strands; i++) {
				float pseed = seed * 0.026F + i * 5.417F;
				Vector3d direction = localSphericalDirection(pseed + age * 0.007F, i + 571);
				Vector3d side = localBasisA(direction, pseed + 37.0F);
				Vector3d tangent = safeNormalize(direction.func_72431_c(side), new Vector3d(0.0D, 1.0D, 0.0D));
				float localRadius = sphereRadius * (0.895F + 0.102F * hash01(pseed + 11.0F));
				float planeOffset = sphereRadius * (-0.055F + 0.11F * hash01(pseed + 13.0F));
				Vector3d center = direction.func_186678_a(planeOffset);
				float angle = pseed + age * (0.48F + 0.68F * hash01(pseed + 5.0F)) * (i % 2 == 0 ? 1.0F : -1.0F);
				float totalAngle = 0.72F + 2.45F * hash01(pseed + 41.0F);
				float oval = 0.76F + 0.24F * hash01(pseed + 23.0F);
				Vector3d p0 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle) * localRadius)).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle) * localRadius * oval));
				Vector3d p3 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle + totalAngle) * localRadius * (0.94F + 0.08F * hash01(pseed + 6.0F)))).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle + totalAngle) * localRadius * oval));
				Vector3d p1 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle + totalAngle * 0.31F) * localRadius * 1.035F)).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle + totalAngle * 0.31F) * localRadius * oval)).func_178787_e(direction.func_186678_a(sphereRadius * (0.02F + 0.055F * hash01(pseed + 17.0F))));
				Vector3d p2 = center.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(angle + totalAngle * 0.69F) * localRadius * 0.98F)).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(angle + totalAngle * 0.69F) * localRadius * oval * (0.94F + 0.1F * hash01(pseed + 8.0F)))).func_178788_d(direction.func_186678_a(sphereRadius * (0.016F + 0.05F * hash01(pseed + 19.0F))));
				float startWidth = Math.max(sphereRadius * (0.0038F + 0.0035F * hash01(pseed + 61.0F)), 0.002F);
				int alpha = clampAlpha((58.0F + 74.0F * hash01(pseed + 77.0F)) * fade);
				int r = i % 4 == 0 ? 255 : 206 + Math.round(42.0F * hash01(pseed + 81.0F));
				int g = 248 + Math.round(7.0F * hash01(pseed + 83.0F));
				drawClippedBezierStrand(matrixStack, buffer, Vector3d.field_186680_a, p0, p1, p2, p3, sphereRadius * 0.999F, segments, startWidth, startWidth * 0.34F, r, g, 255, alpha, direction, pseed, age);
			}
		}

		private static void drawInwardFlowRibbon(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d left, Vector3d up, Vector3d facing, float sphereRadius, float startFraction, float endFraction, float startAngle, float totalAngle, float heightScale, int segments, float startWidth, float endWidth, int r, int g,
				int b, int a, float seed, float age) {
			if (a <= 0 || segments < 3)
				return;
			// Requests for 3 or 4 segments are raised to 5. Anything below 3 has already returned.
			int segs = Math.max(5, segments);
			Vector3d[] centers = new Vector3d[segs + 1];
			Vector3d[] directions = new Vector3d[segs + 1];
			float[] widths = new float[segs + 1];
			int[] alphas = new int[segs + 1];
			for (int i = 0; i <= segs; i++) {
				float t = (float) i / segs;
				// t runs from 0 to 1 but the radius uses 1 - t. The ribbon starts at endFraction
				// of the radius and moves to startFraction, while the pull along facing eases from
				// -0.22r to zero.
				float inward = 1.0F - t;
				float fraction = startFraction + (endFraction - startFraction) * inward;
				float radius = sphereRadius * fraction;
				float angle = startAngle + totalAngle * t;
				float toward = sphereRadius * (-0.22F * inward + 0.045F * MathHelper.func_76126_a(seed + age * 0.7F + t * 8.1F));
				Vector3d planar = left.func_186678_a(MathHelper.func_76134_b(angle) * radius);
				Vector3d height = up.func_186678_a(MathHelper.func_76126_a(angle) * radius * heightScale);
				Vector3d depth = facing.func_186678_a(toward);
				Vector3d center = planar.func_178787_e(height).func_178787_e(depth);
				centers[i] = center;
				// The sine of tπ is 0 at both ends and 1 at the midpoint. Widths therefore go from
				// ×0.65 at the ends to ×1.13 in the middle.
				float grow = MathHelper.func_76126_a(t * 3.1415927F);
				widths[i] = (startWidth + (endWidth - startWidth) * t) * (0.65F + 0.48F * grow);
				// The Math.max keeps Math.pow from receiving a slightly negative base near t = 1,
				// which would return NaN. Alpha goes from 0.24a at the ends to 1.10a at the
				// midpoint, and clampAlpha limits the overshoot.
				alphas[i] = clampAlpha(a * (0.24F + 0.86F * (float) Math.pow(Math.max(0.0F, grow), 0.42D)));
			}
			// Unlike the spiral and orbital ribbons, these centres are not passed through
			// clampToSphere.
			drawSampledRibbon(matrixStack, buffer, Vector3d.field_186680_a, centers, directions, widths, alphas, r, g, b, facing, age);
		}

		private static void drawSpiralRibbon(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d clipCenter, Vector3d planeCenter, Vector3d left, Vector3d up, Vector3d facing, float sphereRadius, float startFraction, float endFraction, float startAngle, float totalAngle, float heightScale, float maxRadius, int segments, float startWidth,
				float endWidth, int r, int g, int b, int a, float seed, float age) {
			if (a <= 0 || segments < 3)
				return;
			int segs = Math.max(5, segments);
			Vector3d[] centers = new Vector3d[segs + 1];
			Vector3d[] directions = new Vector3d[segs + 1];
			float[] widths = new float[segs + 1];
			int[] alphas = new int[segs + 1];
			for (int i = 0; i <= segs; i++) {
				float t = (float) i / segs;
				// Only the radius is eased. The angle advances linearly, so the spiral tightens or
				// widens mostly in its middle while turning at a steady rate.
				float eased = smoothStep(0.0F, 1.0F, t);
				float angle = startAngle + totalAngle * t;
				float radius = sphereRadius * (startFraction + (endFraction - startFraction) * eased);
				// The radius breathes by ±5.5%, and the depth wobbles by ±5.5% of the sphere
				// radius along facing.
				float pulse = 1.0F + 0.055F * MathHelper.func_76126_a(seed * 1.31F + age * 1.16F + t * 11.7F);
				float zOffset = sphereRadius * 0.055F * MathHelper.func_76126_a(seed * 0.73F + age * 0.82F + t * 7.4F);
				Vector3d planar = left.func_186678_a(MathHelper.func_76134_b(angle) * radius * pulse);
				Vector3d height = up.func_186678_a(MathHelper.func_76126_a(angle) * radius * heightScale * pulse);
				Vector3d depth = facing.func_186678_a(zOffset);
				Vector3d raw = planeCenter.func_178787_e(planar).func_178787_e(height).func_178787_e(depth);
				// Each sample is passed to clampToSphere with maxRadius around clipCenter before
				// widths and alphas are assigned.
				centers[i] = clampToSphere(clipCenter, raw, maxRadius);
				float grow = MathHelper.func_76126_a(t * 3.1415927F);
				widths[i] = (startWidth + (endWidth - startWidth) * t) * (0.70F + 0.38F * grow);
				alphas[i] = clampAlpha(a * (0.28F + 0.82F * (float) Math.pow(Math.max(0.0F, grow), 0.42D)));
			}
			drawSampledRibbon(matrixStack, buffer, clipCenter, centers, directions, widths, alphas, r, g, b, facing, age);
		}

		private static void drawOrbitalRibbon(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d clipCenter, Vector3d planeCenter, Vector3d left, Vector3d up, Vector3d facing, float majorRadius, float minorRadius, float zRadius, float startAngle, float totalAngle, float maxRadius, int segments, float startWidth,
				float endWidth, int r, int g, int b, int a, float seed, float age) {
			if (a <= 0 || segments < 3)
				return;
			int segs = Math.max(5, segments);
			Vector3d[] centers = new Vector3d[segs + 1];
			Vector3d[] directions = new Vector3d[segs + 1];
			float[] widths = new float[segs + 1];
			int[] alphas = new int[segs + 1];
			for (int i = 0; i <= segs; i++) {
				float t = (float) i / segs;
				float angle = startAngle + totalAngle * t;
				// The in-plane wobble is ±4.5% of both axes. The offset along facing is zRadius
				// plus ±3.5% of the major radius.
				float wobble = 1.0F + 0.045F * MathHelper.func_76126_a(seed + age * 0.92F + t * 10.5F);
				float down = zRadius + majorRadius * 0.035F * MathHelper.func_76126_a(seed * 1.7F + age * 0.74F + t * 6.9F);
				Vector3d planar = left.func_186678_a(MathHelper.func_76134_b(angle) * majorRadius * wobble);
				Vector3d height = up.func_186678_a(MathHelper.func_76126_a(angle) * minorRadius * wobble);
				Vector3d depth = facing.func_186678_a(down);
				Vector3d raw = planeCenter.func_178787_e(planar).func_178787_e(height).func_178787_e(depth);
				centers[i] = clampToSphere(clipCenter, raw, maxRadius);
				float grow = MathHelper.func_76126_a(t * 3.1415927F);
				widths[i] = (startWidth + (endWidth - startWidth) * t) * (0.62F + 0.56F * grow);
				// This uses a lower floor and a lower exponent than the spiral, so orbit ends fade
				// harder (0.18a) while the bright middle is wider. The peak is still 1.10a before
				// clamping.
				alphas[i] = clampAlpha(a * (0.18F + 0.92F * (float) Math.pow(Math.max(0.0F, grow), 0.36D)));
			}
			drawSampledRibbon(matrixStack, buffer, clipCenter, centers, directions, widths, alphas, r, g, b, facing, age);
		}
	}
}
