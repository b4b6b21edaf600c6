package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only effect helpers. All variation comes from random01 keyed by seed, loop index and a
 * per-property salt, with no shared random source. Each property in a method uses its own salt so
 * that no two properties vary together.
 */
@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {

	private static void drawStaticForceCrawlingArcs(MatrixStack poseStack, IVertexBuilder arc, float radius,
													float progress, float alpha, int seed) {
		// Emission ramps up over progress 0.16 to 0.80; at 0.48 the input is 0.32 / 0.64 = 0.5.
		// Cleanup fades over 0.74 to 1.0.
		float mainEmission = smoothstep(MathHelper.func_76131_a((progress - 0.16F) / 0.64F, 0.0F, 1.0F));
		float cleanup = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.74F) / 0.26F, 0.0F, 1.0F));
		// Nothing is drawn before emission starts or once cleanup has run out.
		if (mainEmission <= 0.01F || cleanup <= 0.01F)
			return;

		for (int i = 0; i < 34; i++) {
			float start = (float) (random01(seed, i, 260.0) * Math.PI * 2.0);
			// The start radius grows with emission, from 0.55 to 1.07 of its base value.
			double startRadius = radius * (0.2 + random01(seed, i, 261.0) * 0.62) * (0.55 + mainEmission * 0.52);
			double length = radius * (0.08 + random01(seed, i, 262.0) * 0.2);
			double bend = (random01(seed, i, 263.0) - 0.5) * 1.25;
			Vector3d from = flatDirection(start).func_186678_a(startRadius).func_72441_c(0.0, 0.075, 0.0);
			Vector3d to = flatDirection(start + (float) bend).func_186678_a(startRadius + length)
					.func_72441_c(0.0, 0.085 + random01(seed, i, 264.0) * 0.04, 0.0);
			// XOR binds looser than multiplication, so this is seed ^ (i * 149), giving each arc
			// its own sub-seed.
			drawLayeredBolt(poseStack, arc, from, to, 0.016F + (float) random01(seed, i, 265.0) * 0.018F, seed ^ i * 149,
					alpha * cleanup * 0.82F);
		}
	}

	private static void drawSegmentedGroundRing(MatrixStack poseStack, IVertexBuilder builder, Vector3d center,
												Vector3d forward, float radius, int segmentCount, float length,
												float width, int red, int green, int blue, int alpha) {
		// Rings too small to see, with no segments or no alpha, are skipped before any work.
		if (radius <= 0.02F || segmentCount <= 0 || alpha <= 0)
			return;

		Vector3d baseForward = safeNormalize(forward, new Vector3d(0.0, 0.0, 1.0));
		for (int i = 0; i < segmentCount; i++) {
			// dense rings only draw every other segment
			if ((i & 1) != 0 && segmentCount > 24)
				continue;
			// The angle uses the full segmentCount, so skipped odd slots leave gaps instead of
			// respacing the drawn segments.
			float angle = (float) i / segmentCount * ((float) Math.PI * 2.0F);
			Vector3d direction = rotateFlat(baseForward, angle);
			Vector3d out = rotateFlat(direction, ((float) Math.PI / 2.0F));
			drawGroundSheet(poseStack, builder, center.func_178787_e(direction.func_186678_a(radius)), out, direction,
					length, width, red, green, blue, alpha);
		}
	}

	private static void drawIrregularGroundArc(MatrixStack poseStack, IVertexBuilder builder, Vector3d center,
											   Vector3d forward, int seed, int salt, float radius, int count,
											   float length, float width, int red, int green, int blue, int alpha,
											   float irregularity) {
		if (radius <= 0.02F || count <= 0 || alpha <= 0)
			return;

		// Negative irregularity counts as zero, which gives an evenly spaced ring of constant
		// radius.
		float safeIrregularity = Math.max(0.0F, irregularity);
		for (int i = 0; i < count; i++) {
			float spacing = i * ((float) Math.PI * 2.0F) / count;
			// Each piece shifts by up to ±1.3 × irregularity radians, and its radius factor spans
			// 1 ± 0.5 × irregularity. For 0.4 that is ±0.52 rad and 0.8 to 1.2.
			float angle = spacing
					+ ((float) random01(seed, i, salt) - 0.5F) * safeIrregularity * 2.6F;
			float localRadius = 1.0F + ((float) random01(seed, i, salt + 3) - 0.5F) * safeIrregularity;
			float localLength = 0.75F + (float) random01(seed, i, salt + 7) * 0.62F;
			float localWidth = 0.78F + (float) random01(seed, i, salt + 11) * 0.56F;
			float localAlpha = 0.7F + (float) random01(seed, i, salt + 13) * 0.45F;
			Vector3d direction = rotateFlat(forward, angle);
			Vector3d out = rotateFlat(direction,
					((float) Math.PI / 2.0F) + ((float) random01(seed, i, salt + 17) - 0.5F) * 0.18F);
			Vector3d position = center.func_178787_e(direction.func_186678_a(radius * localRadius))
					.func_72441_c(0.0, (random01(seed, i, salt + 19) - 0.5) * 0.035, 0.0);
			drawGroundSheet(poseStack, builder, position, out, direction, length * localLength, width * localWidth, red, green, blue,
					MathHelper.func_76125_a((int) (alpha * localAlpha), 0, 255));
		}
	}

	private static void drawGroundSheet(MatrixStack poseStack, IVertexBuilder builder, Vector3d center, Vector3d xAxis,
										Vector3d zAxis, float xSize, float zSize, int red, int green, int blue,
										int alpha) {
		// Zero alpha or near-zero size would give an invisible or degenerate quad, so it is
		// skipped.
		if (alpha <= 0 || xSize <= 0.01F || zSize <= 0.01F)
			return;
		drawSheet(poseStack, builder, center, xAxis, zAxis, xSize, zSize, red, green, blue, alpha);
	}

	private static void drawVerticalSheet(MatrixStack poseStack, IVertexBuilder builder, Vector3d center, Vector3d xAxis,
										  float xSize, float ySize, int red, int green, int blue, int alpha) {
		if (alpha <= 0 || xSize <= 0.01F || ySize <= 0.01F)
			return;
		drawSheet(poseStack, builder, center, xAxis, new Vector3d(0.0, 1.0, 0.0), xSize, ySize, red, green,
				blue, alpha);
	}

	private static void drawSheet(MatrixStack poseStack, IVertexBuilder builder, Vector3d center, Vector3d xAxis,
								  Vector3d zAxis, float xSize, float zSize, int red, int green, int blue, int alpha) {
		Vector3d x = safeNormalize(xAxis, new Vector3d(1.0, 0.0, 0.0)).func_186678_a(xSize * 0.5);
		Vector3d z = safeNormalize(zAxis, new Vector3d(0.0, 0.0, 1.0)).func_186678_a(zSize * 0.5);
		// Corners go -x-z, +x-z, +x+z, -x+z, winding once around the centre; keep this order so
		// the quad does not fold over itself.
		addQuad(poseStack, builder, center.func_178788_d(x).func_178788_d(z),
				center.func_178787_e(x).func_178788_d(z),
				center.func_178787_e(x).func_178787_e(z),
				center.func_178788_d(x).func_178787_e(z), red, green, blue, alpha);
	}

	private static void drawLightningSphereSurface(MatrixStack poseStack, IVertexBuilder builder, Vector3d center,
												   float radius, int latitudeSegments, int longitudeSegments, int red,
												   int green, int blue, int baseAlpha, int seed, float jitter) {
		if (radius <= 0.02F || baseAlpha <= 0)
			return;
		// Low segment counts are raised to at least 8 bands by 16 columns so the sphere never
		// turns faceted.
		int safeLatitude = Math.max(8, latitudeSegments);
		int safeLongitude = Math.max(16, longitudeSegments);
		for (int lat = 0; lat < safeLatitude; lat++) {
			float v0 = (float) lat / safeLatitude;
			float v1 = (float) (lat + 1) / safeLatitude;
			float phi0 = -((float) Math.PI / 2.0F) + (float) Math.PI * v0;
			float phi1 = -((float) Math.PI / 2.0F) + (float) Math.PI * v1;
			float latMix = (lat + 0.5F) / safeLatitude;
			// bands near the poles are drawn fainter than the equator
			float latitudeFade = 0.42F + (1.0F - Math.abs(latMix * 2.0F - 1.0F)) * 0.58F;
			int alpha = MathHelper.func_76125_a((int) (baseAlpha * latitudeFade), 0, 255);
			for (int lon = 0; lon < safeLongitude; lon++) {
				float t0 = lon / (float) safeLongitude * ((float) Math.PI * 2.0F);
				float t1 = (lon + 1) / (float) safeLongitude * ((float) Math.PI * 2.0F);
				// Noise depends on theta and the latitude index but not on lon, so neighbouring
				// quads compute identical corners on shared edges and the surface has no cracks.
				Vector3d p0 = lightningSpherePoint(center, radius, phi0, t0, seed, lat, lon, jitter);
				Vector3d p1 = lightningSpherePoint(center, radius, phi0, t1, seed, lat, lon + 1, jitter);
				Vector3d p2 = lightningSpherePoint(center, radius, phi1, t1, seed, lat + 1, lon + 1, jitter);
				Vector3d p3 = lightningSpherePoint(center, radius, phi1, t0, seed, lat + 1, lon, jitter);
				addQuad(poseStack, builder, p0, p1, p2, p3, red, green, blue, alpha);
			}
		}
	}

	private static Vector3d lightningSpherePoint(Vector3d center, float radius, float phi, float theta, int seed,
												 int lat, int lon, float jitter) {
		// The radius wobbles by at most 3.5%. Masking the seed to 0..511 keeps its phase term
		// between 0 and about 6.1 radians.
		float noise = MathHelper.func_76126_a(theta * 3.0F + lat * 0.82F + jitter * 5.0F + (seed & 511) * 0.012F)
				* 0.035F;
		float r = radius * (1.0F + noise);
		float xz = MathHelper.func_76134_b(phi) * r;
		return center.func_72441_c(MathHelper.func_76134_b(theta) * xz, MathHelper.func_76126_a(phi) * r,
				MathHelper.func_76126_a(theta) * xz);
	}

	private static void drawStaticForceCompression(MatrixStack poseStack, IVertexBuilder arc, IVertexBuilder haze,
												   float radius, float progress, float alpha, int seed) {
		// Compression only shows for progress 0 to 0.18 and shrinks to nothing by then.
		float compress = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.18F, 0.0F, 1.0F));
		if (compress <= 0.01F)
			return;

		drawHorizontalRing(poseStack, haze, radius * (0.2F + progress * 0.18F), 0.38F, 36, 104, 240,
				(int) (alpha * compress * 72.0F));
		drawHorizontalRing(poseStack, arc, radius * (0.1F + progress * 0.36F), 0.08F, 236, 252, 255,
				(int) (alpha * compress * 238.0F));
		for (int i = 0; i < 12; i++) {
			double angle = random01(seed, i, 90.0) * Math.PI * 2.0;
			double length = radius * (0.12 + random01(seed, i, 91.0) * 0.34);
			Vector3d from = new Vector3d(Math.cos(angle) * length * 0.24, 0.22, Math.sin(angle) * length * 0.24);
			Vector3d to = new Vector3d(Math.cos(angle) * length, 0.28 + random01(seed, i, 92.0) * 0.76,
					Math.sin(angle) * length);
			drawLayeredBolt(poseStack, arc, from, to, 0.032F, seed ^ i * 29, alpha * compress);
		}
	}

	private static void drawStaticForcePulseRings(MatrixStack poseStack, IVertexBuilder arc, IVertexBuilder haze,
												  float radius, float progress, float alpha, int seed) {
		// Three bands start at progress 0.08, 0.24 and 0.40, and each lasts 0.58. A band is
		// skipped outside its window, so the last one ends at 0.98.
		for (int band = 0; band < 3; band++) {
			float delay = 0.08F + band * 0.16F;
			float local = MathHelper.func_76131_a((progress - delay) / 0.58F, 0.0F, 1.0F);
			if (local <= 0.0F || local >= 1.0F)
				continue;
			float eased = smoothstep(local);
			float fade = 1.0F - smoothstep(MathHelper.func_76131_a((local - 0.68F) / 0.32F, 0.0F, 1.0F));
			// Later bands travel further; band 2 ends at radius × 1.08.
			float ringRadius = radius * (0.1F + eased * (0.86F + band * 0.06F));
			// Ring width (0.06, 0.054, 0.048) and alpha (0.9, 0.78, 0.66) drop with each later
			// band.
			drawElectricRing(poseStack, arc, haze, ringRadius, 0.06F - band * 0.006F,
					alpha * fade * (0.9F - band * 0.12F));
			drawSegmentedElectricRing(poseStack, arc, ringRadius * (0.86F + band * 0.05F), 0.026F, seed ^ band * 191,
					alpha * fade * 0.72F);
		}
	}

	private static void drawStaticForceDomeSurge(MatrixStack poseStack, IVertexBuilder arc, IVertexBuilder haze,
												 float radius, float progress, float alpha, int seed) {
		// The dome grows over progress 0.14 to 0.82 while its alpha fades over 0.64 to 1.0.
		float dome = smoothstep(MathHelper.func_76131_a((progress - 0.14F) / 0.68F, 0.0F, 1.0F));
		float domeRadius = radius * (0.28F + dome * 0.58F);
		float domeAlpha = alpha * (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.64F) / 0.36F, 0.0F, 1.0F)));
		if (domeAlpha <= 0.01F || domeRadius <= 0.08F)
			return;

		// Push before the lift and pop before the bolt loop. The dome rings are raised by 0.58 to
		// 1.5 blocks, while the bolts below set their own heights from ground level and would be
		// lifted twice if drawn inside this frame.
		poseStack.func_227860_a_();
		poseStack.func_227861_a_(0.0, 0.58 + dome * 0.92F, 0.0);
		drawHorizontalRing(poseStack, haze, domeRadius * 0.76F, 0.22F, 45, 120, 240, (int) (domeAlpha * 36.0F));
		drawSegmentedElectricRing(poseStack, arc, domeRadius, 0.03F, seed ^ 0x19B, domeAlpha * 0.65F);
		poseStack.func_227865_b_();

		for (int i = 0; i < 24; i++) {
			double side = random01(seed, i, 1.0) * Math.PI * 2.0;
			double turn = (random01(seed, i, 2.0) - 0.5) * 1.5;
			double r0 = domeRadius * (0.14 + random01(seed, i, 3.0) * 0.28);
			double r1 = domeRadius * (0.72 + random01(seed, i, 4.0) * 0.3);
			double y0 = 0.18 + random01(seed, i, 5.0) * 0.42;
			double y1 = 0.62 + random01(seed, i, 6.0) * 1.72;
			Vector3d from = new Vector3d(Math.cos(side) * r0, y0, Math.sin(side) * r0);
			Vector3d to = new Vector3d(Math.cos(side + turn) * r1, y1, Math.sin(side + turn) * r1);
			float width = 0.026F + (float) random01(seed, i, 7.0) * 0.024F;
			drawLayeredBolt(poseStack, arc, from, to, width, seed + i * 37,
					domeAlpha * (0.7F + (float) random01(seed, i, 8.0) * 0.34F));
		}
	}

	private static void drawStaticForceGroundFilaments(MatrixStack poseStack, IVertexBuilder arc, float radius,
													   int seed, float progress, float alpha) {
		float spread = smoothstep(MathHelper.func_76131_a((progress - 0.16F) / 0.62F, 0.0F, 1.0F));
		float current = radius * (0.22F + spread * 0.86F);
		if (current <= 0.08F || alpha <= 0.01F)
			return;

		for (int i = 0; i < 42; i++) {
			double angle = random01(seed, i, 11.0) * Math.PI * 2.0;
			double length = current * (0.11 + random01(seed, i, 12.0) * 0.24);
			double start = current * (0.28 + random01(seed, i, 13.0) * 0.68);
			double sweep = (random01(seed, i, 14.0) - 0.5) * 1.08;
			Vector3d from = new Vector3d(Math.cos(angle) * start, 0.06, Math.sin(angle) * start);
			Vector3d to = new Vector3d(Math.cos(angle + sweep) * (start + length), 0.075 + random01(seed, i, 15.0) * 0.05,
					Math.sin(angle + sweep) * (start + length));
			float fade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.72F) / 0.28F, 0.0F, 1.0F));
			drawLayeredBolt(poseStack, arc, from, to, 0.014F + (float) random01(seed, i, 16.0) * 0.014F, seed ^ i * 113,
					alpha * fade * 0.78F);
		}
	}

	private static void drawStaticForcePressureSpikes(MatrixStack poseStack, IVertexBuilder arc, float radius,
													  int seed, float progress, float alpha) {
		// The spikes rise over 0.18 to 0.42, hold full strength until 0.62, and are gone by 0.90.
		float crest = smoothstep(MathHelper.func_76131_a((progress - 0.18F) / 0.24F, 0.0F, 1.0F))
				* (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.62F) / 0.28F, 0.0F, 1.0F)));
		if (crest <= 0.01F)
			return;

		for (int i = 0; i < 24; i++) {
			double angle = random01(seed, i, 101.0) * Math.PI * 2.0;
			double start = radius * (0.28 + random01(seed, i, 102.0) * 0.66);
			double height = 0.62 + random01(seed, i, 103.0) * 1.8;
			Vector3d from = new Vector3d(Math.cos(angle) * start, 0.08, Math.sin(angle) * start);
			Vector3d to = new Vector3d(Math.cos(angle + (random01(seed, i, 104.0) - 0.5) * 0.2) * start, height,
					Math.sin(angle) * start);
			drawLayeredBolt(poseStack, arc, from, to, 0.026F + (float) random01(seed, i, 105.0) * 0.02F, seed ^ i * 67,
					alpha * crest * 0.88F);
		}
	}

	private static void drawStaticForceContactFlashes(MatrixStack poseStack, IVertexBuilder arc, float radius,
													  int seed, float progress, float alpha) {
		// Flashes start fading at progress 0.58 and are gone at 1.0.
		float flash = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.58F) / 0.42F, 0.0F, 1.0F));
		if (radius <= 0.1F || alpha <= 0.01F || flash <= 0.01F)
			return;
		for (int i = 0; i < 14; i++) {
			double angle = random01(seed, i, 21.0) * Math.PI * 2.0;
			double r = radius * (0.34 + random01(seed, i, 22.0) * 0.56);
			Vector3d center = new Vector3d(Math.cos(angle) * r, 0.38 + random01(seed, i, 23.0) * 1.15,
					Math.sin(angle) * r);
			float size = 0.16F + (float) random01(seed, i, 24.0) * 0.19F;
			drawContactFlash(poseStack, arc, center, size, seed + i * 59, alpha * flash * 0.95F);
		}
	}

	private static void drawStaticForceAftershock(MatrixStack poseStack, IVertexBuilder arc, IVertexBuilder haze,
												  float radius, float progress, float alpha) {
		// The aftershock appears only after progress 0.62, widening from 0.7 to 1.05 × radius
		// while it fades.
		float local = MathHelper.func_76131_a((progress - 0.62F) / 0.38F, 0.0F, 1.0F);
		if (local <= 0.0F)
			return;
		float fade = 1.0F - smoothstep(local);
		float r = radius * (0.7F + smoothstep(local) * 0.35F);
		drawHorizontalRing(poseStack, haze, r, 0.46F, 42, 110, 235, (int) (alpha * fade * 34.0F));
		drawHorizontalRing(poseStack, arc, r, 0.032F, 214, 248, 255, (int) (alpha * fade * 158.0F));
	}

	private static void drawSegmentedElectricRing(MatrixStack poseStack, IVertexBuilder arc, float radius,
												  float coreWidth, int seed, float alpha) {
		if (radius <= 0.04F || alpha <= 0.01F)
			return;

		int segments = 24;
		for (int i = 0; i < segments; i++) {
			// randomly leave gaps in the ring
			if (random01(seed, i, 120.0) < 0.22)
				continue;
			// Start and end jitter differ (±0.05 vs ±0.065 rad), so neighbouring segments can
			// overlap slightly or leave thin gaps.
			double start = i / (double) segments * Math.PI * 2.0 + (random01(seed, i, 121.0) - 0.5) * 0.1;
			double end = (i + 1) / (double) segments * Math.PI * 2.0 + (random01(seed, i, 122.0) - 0.5) * 0.13;
			Vector3d from = new Vector3d(Math.cos(start) * radius, 0.075 + random01(seed, i, 123.0) * 0.045,
					Math.sin(start) * radius);
			Vector3d to = new Vector3d(Math.cos(end) * radius, 0.075 + random01(seed, i, 124.0) * 0.045,
					Math.sin(end) * radius);
			drawLayeredBolt(poseStack, arc, from, to, coreWidth, seed ^ i * 41, alpha);
		}
	}

	private static void drawSphericalShell(MatrixStack poseStack, IVertexBuilder consumer, float radius, int red,
										   int green, int blue, int alpha) {
		if (radius <= 0.02F || alpha <= 0)
			return;
		// With 8 bands and lat starting at 1, only 7 bands are drawn. The lowest edge is phi =
		// -π/2 + π/8.
		int steps = 8;
		int longitude = 28;
		// starts at 1, so the lowest band is left open
		for (int lat = 1; lat < steps; lat++) {
			float v0 = (float) lat / steps;
			float v1 = (float) (lat + 1) / steps;
			float phi0 = -((float) Math.PI / 2.0F) + (float) Math.PI * v0;
			float phi1 = -((float) Math.PI / 2.0F) + (float) Math.PI * v1;
			for (int lon = 0; lon < longitude; lon++) {
				float theta0 = (float) lon / longitude * ((float) Math.PI * 2.0F);
				float theta1 = (float) (lon + 1) / longitude * ((float) Math.PI * 2.0F);
				Vector3d a = new Vector3d(MathHelper.func_76134_b(theta0) * MathHelper.func_76134_b(phi0) * radius,
						MathHelper.func_76126_a(phi0) * radius,
						MathHelper.func_76126_a(theta0) * MathHelper.func_76134_b(phi0) * radius);
				Vector3d b = new Vector3d(MathHelper.func_76134_b(theta1) * MathHelper.func_76134_b(phi0) * radius,
						MathHelper.func_76126_a(phi0) * radius,
						MathHelper.func_76126_a(theta1) * MathHelper.func_76134_b(phi0) * radius);
				Vector3d c = new Vector3d(MathHelper.func_76134_b(theta1) * MathHelper.func_76134_b(phi1) * radius,
						MathHelper.func_76126_a(phi1) * radius,
						MathHelper.func_76126_a(theta1) * MathHelper.func_76134_b(phi1) * radius);
				Vector3d d = new Vector3d(MathHelper.func_76134_b(theta0) * MathHelper.func_76134_b(phi1) * radius,
						MathHelper.func_76126_a(phi1) * radius,
						MathHelper.func_76126_a(theta0) * MathHelper.func_76134_b(phi1) * radius);
				addQuad(poseStack, consumer, a, b, c, d, red, green, blue, alpha);
			}
		}
	}

}
