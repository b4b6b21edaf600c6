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
public final class UzumakiJutsuEntityRenderer {

	@OnlyIn(Dist.CLIENT)
	public static class RasenganRenderer extends EntityRenderer<UzumakiJutsuEntities.RasenganEntity> {
		private static final RenderType CORE_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_core", RasenganRenderer.CORE_TEXTURE, true);
		private static final RenderType HALO_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_core_halo", RasenganRenderer.HALO_TEXTURE, true);
		private static final RenderType THREAD_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_thread", RasenganRenderer.THREAD_TEXTURE, true);
		private static final RenderType RASENGAN_IMPACT_STEAM_RENDER = RasenganRenderTypes.translucentNoDepth("iceeramen_rasengan_impact_mist", RasenganRenderer.RASENGAN_IMPACT_STEAM_TEXTURE);
		private static final RenderType RASENGAN_IMPACT_SHOCKWAVE_RENDER = RasenganRenderTypes.translucentNoTexture("iceeramen_rasengan_impact_white_shockwave", true);

		/**
		 * Bernstein weights always sum to 1, so t = 0 returns start and t = 1 returns end. At t =
		 * 0.5 they are 0.125, 0.375, 0.375, 0.125.
		 */
		private static Vector3d cubicBezier(Vector3d start, Vector3d control1, Vector3d control2, Vector3d end, float t) {
			float inv = 1.0F - t;
			double w0 = inv * inv * inv;
			double w1 = 3.0F * inv * inv * t;
			double w2 = 3.0F * inv * t * t;
			double w3 = t * t * t;
			return start.func_186678_a(w0).func_178787_e(control1.func_186678_a(w1)).func_178787_e(control2.func_186678_a(w2)).func_178787_e(end.func_186678_a(w3));
		}

		private static Vector3d sphericalDirection(Vector3d right, Vector3d up, Vector3d forward, float seed, int index) {
			// For hash01 values from 0 to 1, z spans -0.92 to 0.92, keeping directions off the
			// exact poles. The max() below keeps the square root from going negative if z ever
			// exceeds 1.
			float z = -0.92F + 1.84F * hash01(seed + index * 0.37F + 1.7F);
			float radial = MathHelper.func_76129_c(Math.max(0.0F, 1.0F - z * z));
			// Successive indices step about 2.4 radians (about 137.5 degrees) apart, so
			// neighbouring directions never line up.
			float angle = seed + index * 2.3999631F + hash01(seed + 9.1F) * 0.72F;
			return safeNormalize(right.func_186678_a(MathHelper.func_76134_b(angle) * radial).func_178787_e(up.func_186678_a(z)).func_178787_e(forward.func_186678_a(MathHelper.func_76126_a(angle) * radial)), up);
		}

		/**
		 * Draws a flat quad of total width 2 * width in the matrix's XY plane. V runs from uvShift
		 * to 1 + uvShift so a changing shift scrolls the texture along the strip.
		 */
		private void drawCameraSpaceRibbon(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x0, float y0, float x1, float y1, float width, int r, int g, int b, int a, float uvShift) {
			if (a <= 0) return;
			float dx = x1 - x0;
			float dy = y1 - y0;
			float lenSq = dx * dx + dy * dy;
			// A near-zero segment has no direction. Skipping it avoids an infinite inverse length.
			if (lenSq < 0.0000001F) return;
			float invLen = MathHelper.func_226165_i_(lenSq);
			// (-dy, dx) scaled to unit length is the perpendicular. For (0,0) to (2,0) with width
			// 0.1, the offset is (0, 0.1).
			float sx = -dy * invLen * width;
			float sy = dx * invLen * width;
			vertex(vb, matrix, normal, x0 - sx, y0 - sy, 0.0F, 0.0F, 1.0F + uvShift, r, g, b, a);
			vertex(vb, matrix, normal, x1 - sx, y1 - sy, 0.0F, 1.0F, 1.0F + uvShift, r, g, b, a);
			vertex(vb, matrix, normal, x1 + sx, y1 + sy, 0.0F, 1.0F, uvShift, r, g, b, a);
			vertex(vb, matrix, normal, x0 + sx, y0 + sy, 0.0F, 0.0F, uvShift, r, g, b, a);
		}

		/**
		 * Same as drawCameraSpaceRibbon but places all four corners at depth z.
		 */
		private void drawCameraSpaceRibbonDepth(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x0, float y0, float x1, float y1, float z, float width, int r, int g, int b, int a, float uvShift) {
			if (a <= 0) return;
			float dx = x1 - x0;
			float dy = y1 - y0;
			float lenSq = dx * dx + dy * dy;
			if (lenSq < 0.0000001F) return;
			float invLen = MathHelper.func_226165_i_(lenSq);
			float sx = -dy * invLen * width;
			float sy = dx * invLen * width;
			vertex(vb, matrix, normal, x0 - sx, y0 - sy, z, 0.0F, 1.0F + uvShift, r, g, b, a);
			vertex(vb, matrix, normal, x1 - sx, y1 - sy, z, 1.0F, 1.0F + uvShift, r, g, b, a);
			vertex(vb, matrix, normal, x1 + sx, y1 + sy, z, 1.0F, uvShift, r, g, b, a);
			vertex(vb, matrix, normal, x0 + sx, y0 + sy, z, 0.0F, uvShift, r, g, b, a);
		}

		private void renderInternalLines(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, float radius, int lod, float presence) {
			if (presence <= 0.025F || radius <= 0.04F) return;
			IVertexBuilder vb = buffer.getBuffer(THREAD_RENDER);
			// lod 0 is the most detailed level; higher lod values draw fewer threads.
			int lines = lod == 0 ? 120 : lod == 1 ? 78 : 36;
			for (int i = 0; i < lines; i++) {
				float seed = entity.getVisualSeed() * 0.011F + i * 3.91F;
				Vector3d axisA = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(seed)).func_178787_e(up.func_186678_a(MathHelper.func_76126_a(seed))).func_178787_e(forward.func_186678_a(MathHelper.func_76126_a(seed * 1.7F) * 0.45)), right);
				Vector3d axisB = safeNormalize(forward.func_72431_c(axisA), up);
				Vector3d previous = null;
				// Each thread has 3 to 7 segments, giving segments + 1 points.
				int segments = 3 + i % 5;
				float localRadius = radius * (0.12F + 0.78F * hash01(seed + 12.4F));
				float arcLength = 0.62F + 2.75F * hash01(seed + 41.7F);
				// Odd threads spin the opposite way to even ones.
				float speed = (1.45F + hash01(seed + 4.0F) * 2.25F) * (i % 2 == 0 ? 1.0F : -1.0F);
				for (int s = 0; s <= segments; s++) {
					float t = s / (float) segments;
					float angle = seed + t * arcLength + age * speed + MathHelper.func_76126_a(seed + age * 0.9F + t * 5.2F) * 0.16F;
					float wobble = 0.76F + 0.24F * MathHelper.func_76126_a(seed * 2.2F + age * 1.8F + t * 4.1F);
					Vector3d point = origin.func_178787_e(axisA.func_186678_a(MathHelper.func_76134_b(angle) * localRadius * wobble)).func_178787_e(axisB.func_186678_a(MathHelper.func_76126_a(angle * 1.13F) * localRadius * wobble)).func_178787_e(forward.func_186678_a(MathHelper.func_76126_a(angle * 0.7F + seed) * radius * 0.1F));
					// Keeps the wobble from pushing threads outside the sphere.
					point = clampToSphere(origin, point, radius * 0.97F);
					// The first point has no predecessor, so it only seeds the next ribbon.
					if (previous != null) {
						// The floor keeps threads visible on very small spheres.
						float lineWidth = Math.max(radius * (0.008F + 0.007F * hash01(seed + 19.0F)), 0.0035F);
						drawRibbon(stack, vb, previous, point, lineWidth, 210, 248, 255, clampAlpha((145.0F + 66.0F * hash01(seed + 77.0F)) * presence), forward, t);
					}
					previous = point;
				}
			}
		}

		private void renderImpact(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, float impact, float dissolve, int lod) {
			// Only states 2 and 3 draw an impact. State 2 feeds the impact progress scaled to
			// 0.44, so the effect never runs past its early part. State 3 follows dissolve fully
			// and fades presence out between 0.86 and 1.
			if (entity.getState() != 2 && entity.getState() != 3) return;
			int state = entity.getState();
			if (state == 2) {
				float contact = smoothStep(0.0F, 0.42F, impact);
				renderRasenganCustomImpactMist(entity, stack, buffer, origin, forward, right, up, age, impact * 0.44F, contact, lod);
			} else {
				renderRasenganCustomImpactMist(entity, stack, buffer, origin, forward, right, up, age, dissolve, 1.0F - smoothStep(0.86F, 1.0F, dissolve), lod);
			}
		}

		private void renderRasenganCustomImpactMist(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, float phase, float presence, int lod) {
			if (presence <= 0.025F) return;
			float t = MathHelper.func_76131_a(phase, 0.0F, 1.0F);
			int seed = entity.getVisualSeed();
			// Mist fades out over the last 16 percent of the phase. The shockwave gets the raw
			// presence because it has already ended by phase 0.58.
			float mist = (1.0F - smoothStep(0.84F, 1.0F, t)) * presence;
			renderRasenganImpactWhiteShockwave(stack, buffer, origin, seed, t, presence, lod);
			renderRasenganImpactMistBurst(stack, buffer, origin, forward, right, up, age, seed, t, mist, lod);
		}

		private void renderRasenganImpactWhiteShockwave(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, int seed, float phase, float presence, int lod) {
			// The shockwave uses only the first 0.58 of the phase; at phase 0.29 local is 0.5. It
			// draws nothing at the exact ends, where it would be a point or finished.
			float local = MathHelper.func_76131_a(phase / 0.58F, 0.0F, 1.0F);
			if (local <= 0.0F || local >= 1.0F || presence <= 0.025F) return;
			// This is a cubic ease-out. At local 0.5, expansion is 0.875 and the radius is 0.34 +
			// 0.875 * 4.15 = 3.97 before the pulse.
			float expansion = 1.0F - (float) Math.pow(1.0F - local, 3.0D);
			float pulse = 1.0F + 0.025F * MathHelper.func_76126_a((seed & 255) + local * 5.4F);
			float radius = (0.34F + expansion * 4.15F) * pulse;
			// Alpha stays a 0 to 1 fraction here, capped at 0.34 of presence; the shell scales it
			// by 255.
			float alpha = (1.0F - smoothStep(0.34F, 1.0F, local)) * presence * 0.34F;
			drawRasenganImpactShockwaveShell(stack, buffer.getBuffer(RASENGAN_IMPACT_SHOCKWAVE_RENDER), origin, radius, alpha, lod);
		}

		private void renderRasenganImpactCustomFlash(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, float age, int seed, float presence, float phase) {
			if (presence <= 0.025F) return;
			// Snap falls from 1 to 0 over the first 0.22 of the phase.
			float snap = 1.0F - smoothStep(0.0F, 0.22F, phase);
			float compact = 0.18F + 0.24F * easeOut(phase);
			float glow = 0.46F + 0.76F * easeOut(MathHelper.func_76131_a(phase * 1.35F, 0.0F, 1.0F));
			drawCameraLockedQuad(stack, buffer.getBuffer(CORE_RENDER), origin, compact, compact, age * 96.0F + seed * 0.02F, 255, 255, 255, clampAlpha((210.0F + 45.0F * snap) * presence));
			drawCameraLockedQuad(stack, buffer.getBuffer(HALO_RENDER), origin, glow, glow, -age * 42.0F, 114, 226, 255, clampAlpha(156.0F * presence));
			// A smaller core is lifted 0.018 and spun the other way, layered over the first.
			drawCameraLockedQuad(stack, buffer.getBuffer(CORE_RENDER), origin.func_178787_e(new Vector3d(0.0D, 0.018D, 0.0D)), compact * 0.44F, compact * 0.44F, age * -132.0F, 255, 255, 255, clampAlpha(255.0F * snap * presence));
		}

		private void renderRasenganImpactMistBurst(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, int seed, float phase, float presence, int lod) {
			if (presence <= 0.025F) return;
			IVertexBuilder steam = buffer.getBuffer(RASENGAN_IMPACT_STEAM_RENDER);
			int particles = lod == 0 ? 214 : lod == 1 ? 142 : 84;
			for (int i = 0; i < particles; i++) {
				float seedValue = seed * 0.013F + i * 2.713F;
				float delay = 0.0008F * (i % 5) + 0.0025F * hash01(seedValue + 1.0F);
				// Life runs 0 to 1 over a window of 0.34 to 0.42 in phase, offset by 0.24 so the
				// burst is already mid-flight on the first frame. With no delay and a 0.34 window,
				// life starts at 0.71 and reaches 1 at phase 0.10. Particles outside the open
				// window are skipped.
				float life = MathHelper.func_76131_a((phase + 0.24F - delay) / (0.34F + 0.08F * hash01(seedValue + 3.0F)), 0.0F, 1.0F);
				if (life <= 0.0F || life >= 1.0F) continue;

				// Alternating direction makes neighbouring particles spiral against each other.
				float direction = (i % 2 == 0) ? 1.0F : -1.0F;
				float spiral = seedValue + direction * (life * (6.2F + 3.8F * hash01(seedValue + 5.0F)) + age * 0.22F);
				float radius = 0.08F + easeOut(life) * (1.05F + 0.82F * hash01(seedValue + 7.0F));
				float pressure = 0.76F + easeOut(life) * (6.8F + 3.65F * hash01(seedValue + 9.0F));
				float forwardBias = 0.90F + 0.54F * hash01(seedValue + 15.0F);
				Vector3d radial = safeNormalize(
						right.func_186678_a(MathHelper.func_76134_b(spiral))
								.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(spiral)))
								.func_178787_e(forward.func_186678_a(0.18D * MathHelper.func_76126_a(seedValue + life * 3.0F))),
						right);
				Vector3d tangent = safeNormalize(radial.func_72431_c(forward).func_186678_a(direction).func_178787_e(up.func_186678_a(0.08D * MathHelper.func_76126_a(seedValue))), up);

				// The head is pushed far forward by pressure while the tail stays near the origin,
				// stretching each streak along forward.
				Vector3d head = origin
						.func_178787_e(forward.func_186678_a(pressure + 0.96F * forwardBias))
						.func_178787_e(radial.func_186678_a(radius * (0.44F + 0.34F * hash01(seedValue + 19.0F))))
						.func_178787_e(tangent.func_186678_a(0.06F + 0.14F * MathHelper.func_76126_a(life * (float) Math.PI)));
				Vector3d tail = origin
						.func_178787_e(forward.func_186678_a(0.10F + pressure * 0.13F))
						.func_178787_e(radial.func_186678_a(0.05F + radius * (0.04F + 0.05F * life)))
						.func_178788_d(tangent.func_186678_a(0.07F + 0.11F * life));

				float fade = (0.42F + 0.58F * MathHelper.func_76126_a(life * (float) Math.PI)) * (1.0F - smoothStep(0.62F, 1.0F, life));
				float width = 0.15F + 0.24F * (1.0F - life) + 0.09F * hash01(seedValue + 11.0F);
				int alpha = clampAlpha((104.0F + 42.0F * hash01(seedValue + 13.0F)) * presence * fade);
				drawRibbon(stack, steam, tail, head, width * 2.80F, 176, 212, 220, clampAlpha(alpha * 0.68F), forward, age * 0.30F + i * 0.09F);
				drawRibbon(stack, steam, tail.func_178787_e(tangent.func_186678_a(0.045D)), head, width * 0.98F, 226, 244, 248, clampAlpha(alpha * 0.42F), forward, age * 0.42F + i * 0.13F);
				// Only every tenth particle adds a puff quad at its head.
				if (i % 10 == 0) {
					float size = 0.19F + 0.25F * (1.0F - life) + 0.09F * hash01(seedValue + 17.0F);
					drawCameraLockedQuad(stack, steam, head, size, size, age * 74.0F + seedValue, 206, 228, 234, clampAlpha(alpha * 0.34F));
				}
			}
			// Jets draw into the same steam buffer as the mist burst.
			renderRasenganImpactForwardJet(stack, steam, origin, forward, right, up, age, seed, phase, presence, lod);
		}

		private void renderRasenganImpactForwardJet(MatrixStack stack, IVertexBuilder steam, Vector3d origin, Vector3d forward, Vector3d right, Vector3d up, float age, int seed, float phase, float presence, int lod) {
			int jets = lod == 0 ? 150 : lod == 1 ? 96 : 58;
			for (int i = 0; i < jets; i++) {
				float seedValue = seed * 0.029F + i * 3.173F;
				float delay = 0.0015F * (i % 7) + 0.0028F * hash01(seedValue + 2.0F);
				// Jets use the same windowed life as the mist but start 0.32 ahead with a shorter
				// 0.28 to 0.34 window. Life reaches 1 when phase equals window - 0.32 + delay.
				float life = MathHelper.func_76131_a((phase + 0.32F - delay) / (0.28F + 0.06F * hash01(seedValue + 4.0F)), 0.0F, 1.0F);
				if (life <= 0.0F || life >= 1.0F) continue;

				float angle = seedValue + age * 0.24F + life * (1.60F + 1.0F * hash01(seedValue + 6.0F));
				float lateral = (0.05F + 0.82F * easeOut(life)) * (0.36F + 0.64F * hash01(seedValue + 8.0F));
				Vector3d spread = right.func_186678_a(MathHelper.func_76134_b(angle) * lateral)
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle) * lateral * (0.72F + 0.34F * hash01(seedValue + 10.0F))));
				Vector3d start = origin.func_178787_e(forward.func_186678_a(0.08F + 0.12F * hash01(seedValue + 12.0F))).func_178787_e(spread.func_186678_a(0.10D));
				Vector3d end = origin.func_178787_e(forward.func_186678_a(1.70F + easeOut(life) * (8.75F + 3.10F * hash01(seedValue + 14.0F))))
						.func_178787_e(spread)
						.func_178787_e(up.func_186678_a(0.12D * MathHelper.func_76126_a(seedValue + life * 6.0F)));
				float fade = (1.0F - smoothStep(0.58F, 1.0F, life)) * (0.54F + 0.46F * MathHelper.func_76126_a(life * (float) Math.PI));
				float width = 0.16F + 0.25F * (1.0F - life) + 0.095F * hash01(seedValue + 16.0F);
				int alpha = clampAlpha((118.0F + 46.0F * hash01(seedValue + 18.0F)) * presence * fade);
				drawRibbon(stack, steam, start, end, width * 3.0F, 182, 216, 224, clampAlpha(alpha * 0.62F), forward, age * 0.34F + seedValue);
				drawRibbon(stack, steam, start.func_178787_e(spread.func_186678_a(0.08D)), end, width * 0.90F, 236, 250, 252, clampAlpha(alpha * 0.36F), forward, age * 0.48F + seedValue * 0.7F);
				// Only every seventh jet adds a puff quad at its end.
				if (i % 7 == 0) {
					float size = 0.165F + 0.245F * (1.0F - life) + 0.08F * hash01(seedValue + 20.0F);
					drawCameraLockedQuad(stack, steam, end, size, size, age * 82.0F + seedValue, 206, 226, 232, clampAlpha(alpha * 0.30F));
				}
			}
		}

		/**
		 * Draws a sphere as latitude by longitude quads, all white, with only alpha varying.
		 */
		private static void drawRasenganImpactShockwaveShell(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius, float alpha, int lod) {
			if (radius <= 0.01F || alpha <= 0.003F) return;
			int latitudes = lod == 0 ? 14 : lod == 1 ? 11 : 8;
			int longitudes = lod == 0 ? 56 : lod == 1 ? 40 : 28;
			MatrixStack.Entry entry = stack.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();
			for (int lat = 0; lat < latitudes; lat++) {
				// Theta runs from -pi/2 to pi/2, pole to pole, one band per latitude.
				float theta0 = -((float) Math.PI / 2.0F) + (float) Math.PI * lat / latitudes;
				float theta1 = -((float) Math.PI / 2.0F) + (float) Math.PI * (lat + 1) / latitudes;
				// Bands are dimmed to between 0.82 and 1 of the base alpha.
				float latitudeFade = 0.82F + 0.18F * MathHelper.func_76126_a((lat + 1) * (float) Math.PI / (latitudes + 1));
				for (int lon = 0; lon < longitudes; lon++) {
					float phi0 = 2.0F * (float) Math.PI * lon / longitudes;
					float phi1 = 2.0F * (float) Math.PI * (lon + 1) / longitudes;
					Vector3d corner1 = spherePoint(center, radius, theta0, phi0);
					Vector3d corner2 = spherePoint(center, radius, theta0, phi1);
					Vector3d corner3 = spherePoint(center, radius, theta1, phi1);
					Vector3d corner4 = spherePoint(center, radius, theta1, phi0);
					int cellAlpha = clampAlpha(alpha * latitudeFade * 255.0F);
					// Corners go in the same order for every cell to keep the quad winding
					// consistent.
					put(builder, matrix, normal, corner1, 0.0F, 1.0F, 255, 255, 255, cellAlpha);
					put(builder, matrix, normal, corner2, 1.0F, 1.0F, 255, 255, 255, cellAlpha);
					put(builder, matrix, normal, corner3, 1.0F, 0.0F, 255, 255, 255, cellAlpha);
					put(builder, matrix, normal, corner4, 0.0F, 0.0F, 255, 255, 255, cellAlpha);
				}
			}
		}

	}
}
