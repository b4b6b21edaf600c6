package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {

	private static void drawStaticForcePressureCurtain(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d horizontal, float width,
			float height, int red, int green, int blue, int alpha) {
		// Zero alpha or a sheet thinner than 0.01 would draw nothing visible, so return early.
		if (alpha <= 0 || width <= 0.01F || height <= 0.01F)
			return;
		Vector3d offset = safeNormalize(horizontal, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(width * 0.5D);
		// The curtain spans 35% of height below center and 65% above. For height 2, base is 0.7
		// below and top 1.3 above.
		Vector3d base = center.func_178786_a(0.0D, height * 0.35D, 0.0D);
		Vector3d top = center.func_72441_c(0.0D, height * 0.65D, 0.0D);
		addQuad(matrixStack, buffer, base.func_178788_d(offset), base.func_178787_e(offset), top.func_178787_e(offset), top.func_178788_d(offset), red, green,
				blue, alpha);
	}

	/**
	 * The float is scaled to 0..255 and clamped; for example, 0.5 gives 127 and 1.2 gives 255.
	 */
	private static int alpha255(float alpha) {
		return MathHelper.func_76125_a((int) (alpha * 255.0F), 0, 255);
	}

	private static void drawSegmentedGroundRing(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d forward, float radius, int segments,
			float segmentLength, float segmentWidth, float red, float green, float blue, float alpha, int packedLight) {
		// 0.003 is under one 8-bit alpha step (1/255 is about 0.0039), so nothing visible is
		// skipped.
		if (alpha <= 0.003F || segments <= 0)
			return;

		// A negative radius collapses every segment onto center instead of mirroring the ring.
		float safeRadius = Math.max(0.0F, radius);
		for (int i = 0; i < segments; i++) {
			// Evenly spaced angles. For example, 4 segments give 0, PI/2, PI and 3*PI/2.
			float angle = i * 6.2831855F / segments;
			Vector3d direction = rotateFlat(forward, angle);
			// The sheet's length runs along the tangent and its width along the radial direction,
			// so segments trace the circle.
			Vector3d tangent = rotateFlat(direction, 1.5707964F);
			Vector3d segmentCenter = center.func_178787_e(direction.func_186678_a(safeRadius));
			drawGroundSheet(matrixStack, buffer, segmentCenter, tangent, direction, segmentLength, segmentWidth, red, green, blue, alpha, packedLight);
		}
	}

	private static void drawIrregularGroundArc(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d forward, int seed, int salt, float radius,
			int arcs, float segmentLength, float segmentWidth, float red, float green, float blue, float alpha, int packedLight, float breakup) {
		if (alpha <= 0.003F || arcs <= 0)
			return;

		// With breakup at or below 0, angle and radius jitter vanish and the arcs stay evenly
		// spaced on radius.
		float safeBreakup = Math.max(0.0F, breakup);
		for (int i = 0; i < arcs; i++) {
			float baseAngle = i * 6.2831855F / arcs;
			// Each property uses a different salt offset, so angle, radius, size and alpha vary
			// independently per arc.
			float angle = baseAngle + (randomUnit(seed, i, salt) - 0.5F) * safeBreakup * 2.6F;
			float radialScale = 1.0F + (randomUnit(seed, i, salt + 3) - 0.5F) * safeBreakup;
			float lengthScale = 0.75F + randomUnit(seed, i, salt + 7) * 0.62F;
			float widthScale = 0.78F + randomUnit(seed, i, salt + 11) * 0.56F;
			float localAlpha = alpha * (0.7F + randomUnit(seed, i, salt + 13) * 0.45F);
			Vector3d direction = rotateFlat(forward, angle);
			Vector3d tangent = rotateFlat(direction, 1.5707964F + (randomUnit(seed, i, salt + 17) - 0.5F) * 0.18F);
			Vector3d arcCenter = center.func_178787_e(direction.func_186678_a(radius * radialScale))
					.func_72441_c(0.0D, (randomUnit(seed, i, salt + 19) - 0.5D) * 0.035D, 0.0D);
			drawGroundSheet(matrixStack, buffer, arcCenter, tangent, direction, segmentLength * lengthScale, segmentWidth * widthScale, red, green, blue, localAlpha,
					packedLight);
		}
	}

	private static void drawReiatsuSphereSurface(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, float radius, int latSegments, int lonSegments,
			float red, float green, float blue, float alpha, float uOffset, float vOffset, int packedLight) {
		if (alpha <= 0.003F || radius <= 0.001F)
			return;

		// Tessellation never drops below 10 by 16, whatever the caller asks.
		int safeLat = Math.max(10, latSegments);
		int safeLon = Math.max(16, lonSegments);
		MatrixStack.Entry entry = matrixStack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();

		// v runs 0 to 1 from the top pole to the bottom; u runs 0 to 1 once around. uOffset and
		// vOffset scroll the texture.
		for (int lat = 0; lat < safeLat; lat++) {
			float v0 = lat / (float) safeLat;
			float v1 = (lat + 1) / (float) safeLat;
			float phi0 = v0 * 3.1415927F;
			float phi1 = v1 * 3.1415927F;
			for (int lon = 0; lon < safeLon; lon++) {
				float u0 = lon / (float) safeLon;
				float u1 = (lon + 1) / (float) safeLon;
				float theta0 = u0 * 6.2831855F;
				float theta1 = u1 * 6.2831855F;
				Vector3d p00 = reiatsuSpherePoint(radius, phi0, theta0);
				Vector3d p10 = reiatsuSpherePoint(radius, phi1, theta0);
				Vector3d p11 = reiatsuSpherePoint(radius, phi1, theta1);
				Vector3d p01 = reiatsuSpherePoint(radius, phi0, theta1);
				// Corner order p00, p10, p11, p01 walks the cell's perimeter, so the four vertices
				// form one quad.
				sphereVertex(buffer, matrix, normal, center, p00, u0 + uOffset, v0 + vOffset, red, green, blue, alpha, packedLight);
				sphereVertex(buffer, matrix, normal, center, p10, u0 + uOffset, v1 + vOffset, red, green, blue, alpha, packedLight);
				sphereVertex(buffer, matrix, normal, center, p11, u1 + uOffset, v1 + vOffset, red, green, blue, alpha, packedLight);
				sphereVertex(buffer, matrix, normal, center, p01, u1 + uOffset, v0 + vOffset, red, green, blue, alpha, packedLight);
			}
		}
	}

	private static Vector3d reiatsuSpherePoint(float radius, float phi, float theta) {
		double sinPhi = Math.sin(phi);
		// phi is measured from +Y: phi 0 gives (0, radius, 0) and phi PI gives (0, -radius, 0).
		return new Vector3d(Math.cos(theta) * sinPhi * radius, Math.cos(phi) * radius, Math.sin(theta) * sinPhi * radius);
	}

	private static void sphereVertex(IVertexBuilder buffer, Matrix4f matrix, Matrix3f normal, Vector3d center, Vector3d localPoint, float u, float v, float red,
			float green, float blue, float alpha, int packedLight) {
		// The unit direction from the sphere's center is the outward normal; +Y serves only if the
		// point is at the center.
		Vector3d normalVec = safeNormalize(localPoint, new Vector3d(0.0D, 1.0D, 0.0D));
		vertex(buffer, matrix, normal, center.func_178787_e(localPoint), u, v, red, green, blue, alpha, packedLight, (float) normalVec.field_72450_a,
				(float) normalVec.field_72448_b, (float) normalVec.field_72449_c);
	}

	private static void drawGroundSheet(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d forward, Vector3d right, float length,
			float width, float red, float green, float blue, float alpha, int packedLight) {
		if (alpha <= 0.003F)
			return;
		drawSheet(matrixStack, buffer, center, forward, right, length, width, red, green, blue, alpha, packedLight);
	}

	private static void drawVerticalSheet(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d forward, float width, float height, float red,
			float green, float blue, float alpha, int packedLight) {
		if (alpha <= 0.003F)
			return;
		// On a vertical sheet, the width lies along forward and the height along world up.
		drawSheet(matrixStack, buffer, center, forward, new Vector3d(0.0D, 1.0D, 0.0D), width, height, red, green, blue, alpha, packedLight);
	}

	private static void drawSheet(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d axisA, Vector3d axisB, float length, float width,
			float red, float green, float blue, float alpha, int packedLight) {
		if (alpha <= 0.003F)
			return;
		// The sheet extends half of length each way along axisA and half of width each way along
		// axisB.
		Vector3d a = safeNormalize(axisA, new Vector3d(0.0D, 0.0D, 1.0D)).func_186678_a(length * 0.5D);
		Vector3d b = safeNormalize(axisB, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(width * 0.5D);
		Vector3d p00 = center.func_178788_d(b).func_178788_d(a);
		Vector3d p10 = center.func_178787_e(b).func_178788_d(a);
		Vector3d p11 = center.func_178787_e(b).func_178787_e(a);
		Vector3d p01 = center.func_178788_d(b).func_178787_e(a);
		// The normal is always straight up, even for vertical sheets, so they light as if facing
		// the sky.
		drawQuad(matrixStack, buffer, p00, p10, p11, p01, red, green, blue, alpha, packedLight, 0.0F, 1.0F, 0.0F);
	}

	private static void drawDustCurtain(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d horizontal, float width, float height, float red,
			float green, float blue, float alpha, int packedLight) {
		if (alpha <= 0.003F)
			return;
		Vector3d offset = safeNormalize(horizontal, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(width * 0.5D);
		// Same 35/65 split as the pressure curtain: the quad's total height equals height.
		Vector3d base = center.func_178786_a(0.0D, height * 0.35D, 0.0D);
		Vector3d top = center.func_72441_c(0.0D, height * 0.65D, 0.0D);
		drawQuad(matrixStack, buffer, base.func_178788_d(offset), base.func_178787_e(offset), top.func_178787_e(offset),
				top.func_178788_d(offset), red, green, blue, alpha, packedLight, 0.0F, 1.0F, 0.0F);
	}

	private static void drawQuad(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d p00, Vector3d p10, Vector3d p11, Vector3d p01, float red, float green,
			float blue, float alpha, int packedLight, float nx, float ny, float nz) {
		// The pose matrix places the vertices; the normal matrix turns the normals with them.
		Matrix4f matrix = matrixStack.func_227866_c_().func_227870_a_();
		Matrix3f normal = matrixStack.func_227866_c_().func_227872_b_();
		vertex(buffer, matrix, normal, p00, 0.0F, 1.0F, red, green, blue, alpha, packedLight, nx, ny, nz);
		vertex(buffer, matrix, normal, p10, 1.0F, 1.0F, red, green, blue, alpha, packedLight, nx, ny, nz);
		vertex(buffer, matrix, normal, p11, 1.0F, 0.0F, red, green, blue, alpha, packedLight, nx, ny, nz);
		vertex(buffer, matrix, normal, p01, 0.0F, 0.0F, red, green, blue, alpha, packedLight, nx, ny, nz);
	}

	private static void vertex(IVertexBuilder buffer, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v, float red, float green, float blue,
			float alpha, int packedLight, float nx, float ny, float nz) {
		// The calls go position, color, texture, overlay, light, normal, then end the vertex; this
		// order must match the buffer's vertex format. Colors are clamped to 0..1.
		buffer.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
				.func_227885_a_(MathHelper.func_76131_a(red, 0.0F, 1.0F), MathHelper.func_76131_a(green, 0.0F, 1.0F),
						MathHelper.func_76131_a(blue, 0.0F, 1.0F), MathHelper.func_76131_a(alpha, 0.0F, 1.0F))
				.func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(packedLight).func_227887_a_(normal, nx, ny, nz).func_181675_d();
	}

	private static void drawStaticForcePantherGroundField(MatrixStack matrixStack, IVertexBuilder arcBuffer, IVertexBuilder hazeBuffer, float radius, float progress,
			float alpha, int seed) {
		// startup eases 0 to 1 over progress 0 to 0.22; fade holds at 1 until 0.74, then eases to
		// 0 by progress 1.0.
		float startup = smoothstep(MathHelper.func_76131_a(progress / 0.22F, 0.0F, 1.0F));
		float fade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.74F) / 0.26F, 0.0F, 1.0F));
		Vector3d groundCenter = Vector3d.field_186680_a.func_72441_c(0.0D, 0.025D, 0.0D);
		Vector3d forward = new Vector3d(0.0D, 0.0D, 1.0D);

		// Both inner rings scale by (1 - startup), so they show only during the first 22% of
		// progress and are gone once startup reaches 1.
		drawSegmentedGroundRing(matrixStack, hazeBuffer, groundCenter, forward, radius * (0.18F + progress * 0.12F), 22, radius * 0.12F, 0.28F, 13, 35, 72,
				(int) (alpha * (1.0F - startup) * 72.0F));
		drawSegmentedGroundRing(matrixStack, arcBuffer, Vector3d.field_186680_a.func_72441_c(0.0D, 0.058D, 0.0D), forward, radius * (0.24F + progress * 0.18F),
				26, radius * 0.11F, 0.12F, 226, 252, 255, (int) (alpha * (1.0F - startup) * 220.0F));

		for (int i = 0; i < 4; i++) {
			// Ring i starts at progress 0.05 + 0.10*i and runs for 0.58; for example, ring 3
			// covers progress 0.35 to 0.93.
			float localT = MathHelper.func_76131_a((progress - (0.05F + i * 0.10F)) / 0.58F, 0.0F, 1.0F);
			// Skip a ring before its window opens and after it closes; clamping alone would hold
			// it frozen at its first or last radius.
			if (localT <= 0.0F || localT >= 1.0F)
				continue;
			float eased = smoothstep(localT);
			float ringFade = fade * (1.0F - smoothstep(MathHelper.func_76131_a((localT - 0.62F) / 0.38F, 0.0F, 1.0F)));
			// The radius grows from 0.30*radius to (1.02 + 0.08*i)*radius, so later rings end
			// wider.
			float ringRadius = radius * (0.30F + eased * (0.72F + i * 0.08F));
			int segments = 28 + i * 4;
			Vector3d center = Vector3d.field_186680_a.func_72441_c(0.0D, 0.030D + i * 0.006D, 0.0D);
			int blue = i % 2 == 0 ? 255 : 230;
			drawSegmentedGroundRing(matrixStack, hazeBuffer, center, forward, ringRadius, segments, radius * (0.14F + i * 0.018F), 0.22F, 18, 62, 122,
					(int) (alpha * ringFade * 48.0F));
			drawSegmentedGroundRing(matrixStack, arcBuffer, Vector3d.field_186680_a.func_72441_c(0.0D, 0.070D + i * 0.008D, 0.0D), forward,
					ringRadius * (0.96F + i * 0.015F), segments, radius * (0.105F + i * 0.012F), 0.10F, i == 1 ? 232 : 86, i == 1 ? 252 : 192, blue,
					(int) (alpha * ringFade * (i == 1 ? 180.0F : 132.0F)));
		}

		for (int i = 0; i < 24; i++) {
			// The whole streak pattern turns by 0.28 rad over the full run.
			float angle = (float) (random01(seed, i, 210.0D) * 3.141592653589793D * 2.0D + progress * 0.28D);
			Vector3d radial = flatDirection(angle);
			Vector3d tangent = flatDirection(angle + 1.5707964F + (float) (random01(seed, i, 211.0D) - 0.5D) * 0.18F);
			double segmentRadius = radius * (0.16D + random01(seed, i, 212.0D) * 0.74D) * (0.50D + progress * 0.72D);
			Vector3d center = radial.func_186678_a(segmentRadius).func_72441_c(0.0D, 0.050D, 0.0D);
			int segmentAlpha = MathHelper.func_76125_a((int) (alpha * fade * (34.0D + random01(seed, i, 213.0D) * 54.0D)), 0, 255);
			float length = radius * (0.085F + (float) random01(seed, i, 214.0D) * 0.12F);
			float width = 0.11F + (float) random01(seed, i, 215.0D) * 0.08F;
			// Every third streak goes to the haze buffer with a darker blue; the rest are bright
			// arcs.
			drawGroundSheet(
					matrixStack, i % 3 == 0 ? hazeBuffer : arcBuffer, center, tangent, radial, length, width, i % 3 == 0 ? 18 : 80, i % 3 == 0 ? 52 : 190,
					i % 3 == 0 ? 112 : 255, segmentAlpha);
		}
	}

	private static void drawStaticForcePressureSpheres(MatrixStack matrixStack, IVertexBuilder arcBuffer, IVertexBuilder hazeBuffer, float radius, float progress,
			float alpha, int seed) {
		float entry = MathHelper.func_76131_a(progress / 0.18F, 0.0F, 1.0F);
		float compressFade = 1.0F - smoothstep(entry);
		if (compressFade > 0.01F) {
			// The entry sphere's center never sits lower than 0.75.
			Vector3d entryCenter = new Vector3d(0.0D, Math.max(0.75D, radius * 0.13D), 0.0D);
			drawLightningSphereSurface(matrixStack, hazeBuffer, entryCenter, radius * (0.18F + progress * 0.18F), 14, 30, 40, 125, 255,
					(int) (alpha * compressFade * 72.0F), seed ^ 0x137, progress * 0.18F);
			drawLightningSphereSurface(matrixStack, arcBuffer, entryCenter, radius * (0.10F + progress * 0.24F), 12, 26, 235, 252, 255,
					(int) (alpha * compressFade * 118.0F), seed ^ 0x14B, -progress * 0.14F);
		}

		// Arrival runs from progress 0.12 to 0.70; its fade starts at 0.58 and would reach 0 at
		// 0.86, but the branch already stops at 0.70.
		float arrive = MathHelper.func_76131_a((progress - 0.12F) / 0.58F, 0.0F, 1.0F);
		if (arrive > 0.0F && arrive < 1.0F) {
			float arriveEase = smoothstep(arrive);
			float arriveFade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.58F) / 0.28F, 0.0F, 1.0F));
			float sphereRadius = radius * (0.28F + arriveEase * 0.78F);
			Vector3d center = new Vector3d(0.0D, Math.max(0.72D, sphereRadius * 0.22D), 0.0D);
			drawLightningSphereSurface(matrixStack, hazeBuffer, center, sphereRadius * 1.08F, 18, 42, 30, 90, 210, (int) (alpha * arriveFade * 58.0F),
					seed ^ 0x161, arriveEase * 0.22F);
			drawLightningSphereSurface(matrixStack, arcBuffer, center, sphereRadius, 18, 44, 100, 210, 255, (int) (alpha * arriveFade * 96.0F), seed ^ 0x16F,
					-arriveEase * 0.20F);
			drawLightningSphereSurface(matrixStack, arcBuffer, center.func_72441_c(0.0D, 0.08D, 0.0D), sphereRadius * 0.72F, 14, 34, 232, 252, 255,
					(int) (alpha * arriveFade * 62.0F), seed ^ 0x175, arriveEase * 0.12F);
		}

		float aftershock = MathHelper.func_76131_a((progress - 0.48F) / 0.52F, 0.0F, 1.0F);
		if (aftershock <= 0.0F)
			return;
		// shockEase and shockFade always sum to 1: the shell widens as it fades.
		float shockEase = smoothstep(aftershock);
		float shockFade = 1.0F - smoothstep(aftershock);
		float shockRadius = radius * (0.62F + shockEase * 0.66F);
		Vector3d shockCenter = new Vector3d(0.0D, Math.max(0.82D, shockRadius * 0.18D), 0.0D);
		drawLightningSphereSurface(matrixStack, hazeBuffer, shockCenter, shockRadius, 16, 38, 24, 70, 165, (int) (alpha * shockFade * 42.0F), seed ^ 0x185,
				shockEase * 0.16F);
	}

	private static void drawStaticForceImpactBeacon(MatrixStack matrixStack, IVertexBuilder arcBuffer, IVertexBuilder hazeBuffer, float radius, float progress,
			float alpha, int seed) {
		// Pillars grow over progress 0.14 to 0.46 and shrink over 0.62 to 0.96. The 0.01 cut-offs
		// skip them at both ends.
		float pillarIn = smoothstep(MathHelper.func_76131_a((progress - 0.14F) / 0.32F, 0.0F, 1.0F));
		float pillarOut = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.62F) / 0.34F, 0.0F, 1.0F));
		if (pillarIn <= 0.01F || pillarOut <= 0.01F)
			return;

		float height = radius * (0.22F + pillarIn * 0.34F);
		for (int i = 0; i < 9; i++) {
			// Nine sheets spaced 2*PI/9 apart, each jittered by its own random value and all
			// turning 0.42 rad over the run.
			float angle = (float) (6.283185307179586D * i / 9.0D + (random01(seed, i, 240.0D) - 0.5D) * 0.34D + progress * 0.42D);
			Vector3d radial = flatDirection(angle);
			Vector3d center = radial.func_186678_a(radius * (0.08D + random01(seed, i, 241.0D) * 0.18D)).func_72441_c(0.0D,
					0.42D + random01(seed, i, 242.0D) * 0.26D, 0.0D);
			int segmentAlpha = MathHelper.func_76125_a((int) (alpha * pillarOut * (72.0D + random01(seed, i, 243.0D) * 70.0D)), 0, 255);
			drawVerticalSheet(
					matrixStack, i % 2 == 0 ? arcBuffer : hazeBuffer, center, radial,
					radius * (0.08F + (float) random01(seed, i, 244.0D) * 0.08F),
					height * (0.7F + (float) random01(seed, i, 245.0D) * 0.5F), i % 2 == 0 ? 180 : 20, i % 2 == 0 ? 240 : 70, 255, segmentAlpha);
		}
		// Two crossed sheets, facing X and facing Z, form the bright core, so it reads from any
		// side.
		drawVerticalSheet(matrixStack, arcBuffer, new Vector3d(0.0D, 0.70D + pillarIn * 0.24D, 0.0D), new Vector3d(1.0D, 0.0D, 0.0D), radius * 0.18F,
				height * 1.18F, 236, 252, 255, (int) (alpha * pillarOut * 120.0F));
		drawVerticalSheet(matrixStack, arcBuffer, new Vector3d(0.0D, 0.66D + pillarIn * 0.22D, 0.0D), new Vector3d(0.0D, 0.0D, 1.0D), radius * 0.16F,
				height, 72, 184, 255, (int) (alpha * pillarOut * 112.0F));
	}

}
