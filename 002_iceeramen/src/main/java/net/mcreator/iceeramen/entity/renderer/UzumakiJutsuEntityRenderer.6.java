package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class UzumakiJutsuEntityRenderer {
	// ===========================================================
	// Rasengan Entity Renderer
	// ===========================================================

	@OnlyIn(Dist.CLIENT)
	public static class RasenganRenderer extends EntityRenderer<UzumakiJutsuEntities.RasenganEntity> {

		private static final RenderType SCRIBBLE_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_scribble", SCRIBBLE_TEXTURE, true);
		private static final RenderType THREAD_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_thread", THREAD_TEXTURE, true);

		private void renderSurfaceSeep(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IVertexBuilder vb, Vector3d c, Vector3d forward, Vector3d right, Vector3d up, float age, float rr, int lod, float mix) {
			// Detail levels 0, 1 and anything higher give 18, 11 and 6 wisps.
			int wisps = lod == 0 ? 18 : lod == 1 ? 11 : 6;
			for (int i = 0; i < wisps; i++) {
				float seed = entity.getVisualSeed() * 0.031f + i * 4.37f;
				float angle = seed + age * (0.48f + 0.36f * hash01(seed + 8.0f));
				float rootAngle = -0.58f + 1.16f * hash01(seed + 2.0f);
				// Wisp directions circle mostly in the right/up plane, tilted slightly along
				// forward by rootAngle.
				Vector3d base = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(angle)).func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle))).func_178787_e(forward.func_186678_a(rootAngle * 0.45f)), up);
				Vector3d tangent = safeNormalize(up.func_72431_c(base).func_178787_e(right.func_186678_a(MathHelper.func_76126_a(seed + age) * 0.25f)), right);
				// Wisps start just inside to just outside the shell and then grow outward along
				// the same direction.
				Vector3d s = c.func_178787_e(base.func_186678_a(rr * (0.86f + 0.16f * hash01(seed + 3.0f))));
				Vector3d e = s.func_178787_e(base.func_186678_a(0.075 + 0.16 * hash01(seed + 5.0f))).func_178787_e(tangent.func_186678_a(MathHelper.func_76126_a(seed + age * 1.7f) * 0.07));
				float width = 0.0045f + 0.0060f * hash01(seed + 12.0f);
				drawRibbon(stack, vb, s, e, width, 82, 205, 255, clampAlpha((54.0f + 42.0f * hash01(seed + 16.0f)) * mix), forward, hash01(seed + 1.0f));
			}
		}

		private void renderDenseScribbleFill(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d c, Vector3d forward, Vector3d right, Vector3d up, float age, float rr, int lod, float mix) {
			// Nearly transparent or very small spheres skip the whole fill.
			if (mix <= 0.025f || rr <= 0.04f) return;
			IVertexBuilder scribble = buffer.getBuffer(SCRIBBLE_RENDER);
			int lines = lod == 0 ? 94 : lod == 1 ? 64 : 34;
			int softLines = lod == 0 ? 54 : lod == 1 ? 34 : 18;
			float seedBase = entity.getVisualSeed() * 0.011f;

			// Three scribble depths with a slight offset and rotation: front body, mid relief and inner shadow.
			renderCameraScribbleLayer(stack, scribble, c, rr * 0.99f, lines, age, seedBase, mix, -rr * 0.16f, 1.00f, 1.00f, 0.0f, 222, 252, 255);
			renderCameraScribbleLayer(stack, scribble, c, rr * 0.93f, lines, age, seedBase + 31.7f, mix, rr * 0.03f, 0.93f, 0.82f, 34.0f, 188, 246, 255);
			renderCameraScribbleLayer(stack, scribble, c, rr * 0.82f, softLines, age, seedBase + 68.2f, mix, rr * 0.18f, 0.84f, 0.58f, -28.0f, 240, 255, 255);

			// Tilted thread layers break up the flat camera-facing rings.
			IVertexBuilder thread = buffer.getBuffer(THREAD_RENDER);
			renderTiltedScribbleLayer(stack, thread, c, forward, right, up, rr * 0.95f, lod == 0 ? 34 : lod == 1 ? 22 : 12, age, seedBase + 101.0f, mix * 0.62f, 0);
			renderTiltedScribbleLayer(stack, thread, c, forward, right, up, rr * 0.88f, lod == 0 ? 28 : lod == 1 ? 18 : 9, age, seedBase + 151.0f, mix * 0.48f, 1);
		}

		private void renderCameraScribbleLayer(MatrixStack stack, IVertexBuilder vb, Vector3d c, float rr, int lines, float age, float seedBase, float mix, float depth, float radialScale, float alphaScale, float zDegrees, int r, int g, int b) {
			if (lines <= 0 || mix <= 0.0f) return;
			// Every push must be matched by the pop at the end of this method, including when no
			// lines are drawn inside.
			stack.func_227860_a_();
			stack.func_227861_a_(c.field_72450_a, c.field_72448_b, c.field_72449_c);
			// Rotating by the camera orientation turns the local XY plane toward the viewer. The Z
			// rotation then spins it in that plane, in a direction picked once per layer from the
			// seed.
			stack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
			stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(zDegrees + age * 8.0f * (hash01(seedBase + 9.0f) > 0.5f ? 1.0f : -1.0f)));
			MatrixStack.Entry entry = stack.func_227866_c_();
			Matrix4f mat = entry.func_227870_a_();
			Matrix3f nrm = entry.func_227872_b_();
			float R = rr * radialScale;
			for (int i = 0; i < lines; i++) {
				float seed = seedBase + i * 3.91f;
				// Between 2 and 6 segments per line, depending on the index.
				int segs = 2 + (i % 5);
				float m = R * (0.15f + 0.82f * hash01(seed + 12.4f));
				// Even and odd lines turn in opposite directions.
				float angle0 = seed + age * (1.05f + hash01(seed + 5.0f) * 2.25f) * (i % 2 == 0 ? 1.0f : -1.0f);
				float angleSpan = 0.52f + 2.5f * hash01(seed + 41.7f);
				float skew = -0.30f + 0.60f * hash01(seed + 6.3f);
				float prevX = 0, prevY = 0, prevFade = 0;
				boolean hasPrev = false;
				for (int s = 0; s <= segs; s++) {
					float t = (float) s / (float) segs;
					float u = t - 0.5f;
					float angle = angle0 + u * angleSpan + MathHelper.func_76126_a(seed + age * 1.15f + t * 5.2f) * 0.20f;
					float local = m * (0.84f + 0.19f * MathHelper.func_76126_a(seed * 2.2f + age * 1.55f + t * 4.1f));
					float x = MathHelper.func_76134_b(angle) * local + MathHelper.func_76126_a(seed * 0.77f + age * 0.70f) * R * skew * 0.18f;
					float y = MathHelper.func_76126_a(angle * (0.78f + 0.26f * hash01(seed + 8.0f))) * local + u * R * (0.07f + 0.17f * hash01(seed + 19.0f));
					float d2 = x * x + y * y;
					// Points outside the disc of radius R are pulled back onto its edge, and d2 is
					// recomputed so the fade sees the clamped distance. For example, with R = 1,
					// (1.2, 0.9) has length 1.5 and becomes (0.8, 0.6).
					if (d2 > R * R) {
						float k = R / MathHelper.func_76129_c(d2);
						x *= k;
						y *= k;
						d2 = x * x + y * y;
					}
					float fade = circularEdgeFade(d2, R);
					// A segment is drawn only once a previous point exists. It uses the smaller of
					// its two fades, so any segment touching the edge dims.
					if (hasPrev) {
						// The floor keeps lines visible on small spheres. At rr = 0.3 the base
						// width is 0.00204, which is raised to 0.003.
						float width = Math.max(rr * (0.0068f + 0.0062f * hash01(seed + 23.0f)), 0.0030f);
						int alpha = clampAlpha((118.0f + 102.0f * hash01(seed + 77.0f)) * mix * alphaScale * Math.min(prevFade, fade));
						drawCameraSpaceRibbonDepth(vb, mat, nrm, prevX, prevY, x, y, depth, width, r, g, b, alpha, t + age * 0.022f);
					}
					prevX = x;
					prevY = y;
					prevFade = fade;
					hasPrev = true;
				}
			}
			stack.func_227865_b_();
		}

		private void renderTiltedScribbleLayer(MatrixStack stack, IVertexBuilder vb, Vector3d c, Vector3d forward, Vector3d right, Vector3d up, float rr, int lines, float age, float seedBase, float mix, int layer) {
			// The plane normal leans mostly forward, with side and up tilts taken from the seed
			// and layer. du and dv complete a perpendicular basis on that plane.
			Vector3d normal = safeNormalize(forward.func_186678_a(0.62).func_178787_e(right.func_186678_a(MathHelper.func_76126_a(seedBase + layer) * 0.46)).func_178787_e(up.func_186678_a(MathHelper.func_76134_b(seedBase * 0.7f + layer) * 0.34)), forward);
			// If the normal is parallel to up, the cross product is zero and right is used
			// instead.
			Vector3d du = safeNormalize(up.func_72431_c(normal), right);
			Vector3d dv = safeNormalize(normal.func_72431_c(du), up);
			// Layer 0 sits slightly behind the center along the normal, and layer 1 slightly in
			// front.
			Vector3d center = c.func_178787_e(normal.func_186678_a((layer == 0 ? -0.12 : 0.15) * rr));
			float R = rr * (layer == 0 ? 0.90f : 0.78f);
			for (int i = 0; i < lines; i++) {
				float seed = seedBase + i * 4.23f;
				int segs = 3 + (i % 4);
				float m = R * (0.20f + 0.74f * hash01(seed + 12.4f));
				float angle0 = seed + age * (0.82f + hash01(seed + 5.0f) * 1.85f) * (i % 2 == 0 ? 1.0f : -1.0f);
				float angleSpan = 0.68f + 2.1f * hash01(seed + 41.7f);
				Vector3d prev = null;
				float prevFade = 0f;
				for (int s = 0; s <= segs; s++) {
					float t = (float) s / (float) segs;
					float u = t - 0.5f;
					float angle = angle0 + u * angleSpan + MathHelper.func_76126_a(seed + age + t * 4.8f) * 0.18f;
					float local = m * (0.82f + 0.20f * MathHelper.func_76126_a(seed * 1.9f + age * 1.3f + t * 4.0f));
					float x = MathHelper.func_76134_b(angle) * local;
					float y = MathHelper.func_76126_a(angle * (0.86f + 0.18f * hash01(seed + 8.0f))) * local + u * R * 0.14f;
					float d2 = x * x + y * y;
					if (d2 > R * R) {
						float k = R / MathHelper.func_76129_c(d2);
						x *= k;
						y *= k;
						d2 = x * x + y * y;
					}
					float fade = circularEdgeFade(d2, R);
					Vector3d cur = center.func_178787_e(du.func_186678_a(x)).func_178787_e(dv.func_186678_a(y));
					// The shifted plane center can put disc points outside the sphere, so each
					// point is pulled back inside 98.5% of rr.
					cur = clampToSphere(c, cur, rr * 0.985f);
					if (prev != null) {
						float width = Math.max(rr * (0.0065f + 0.0048f * hash01(seed + 23.0f)), 0.0028f);
						int alpha = clampAlpha((94.0f + 72.0f * hash01(seed + 77.0f)) * mix * Math.min(prevFade, fade));
						drawRibbon(stack, vb, prev, cur, width, 190, 248, 255, alpha, normal, t + age * 0.020f);
					}
					prev = cur;
					prevFade = fade;

				}
			}
		}

		private void renderSphericalInternalStrands(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d c, Vector3d forward, Vector3d right, Vector3d up, float age, float rr, int lod, float mix) {
			// Same cutoff as the scribble fill, so both layers vanish together.
			if (mix <= 0.025f || rr <= 0.04f) return;

			IVertexBuilder vb = buffer.getBuffer(THREAD_RENDER);

			int volumeLines = lod == 0 ? 96 : lod == 1 ? 62 : 30;
			int coreLines = lod == 0 ? 38 : lod == 1 ? 24 : 12;
			int surfaceLines = lod == 0 ? 28 : lod == 1 ? 18 : 9;

			// 1) Fibers crossing the volume: curved strands from the interior towards the outer shell.
			for (int i = 0; i < volumeLines; i++) {
				// Each loop mixes the entity's seed with its own index, so strands differ within
				// one entity and between entities.
				float seed = entity.getVisualSeed() * 0.011f + i * 3.91f;
				Vector3d startDir = sphericalDirection(right, up, forward, seed + 1.2f, i);
				Vector3d endDir = sphericalDirection(right, up, forward, seed + 17.6f, i + 31);
				Vector3d twirl = sphericalDirection(right, up, forward, seed + 43.4f, i + 79);
				float inner = rr * (0.11f + 0.33f * hash01(seed + 8.0f));
				float outer = rr * (0.38f + 0.55f * hash01(seed + 19.0f));
				float coil = MathHelper.func_76126_a(seed + age * (0.34f + hash01(seed + 4.0f) * 0.36f)) * rr * 0.10f;
				Vector3d p0 = c.func_178787_e(startDir.func_186678_a(inner)).func_178787_e(twirl.func_186678_a(coil));
				Vector3d p3 = c.func_178787_e(endDir.func_186678_a(outer)).func_178788_d(twirl.func_186678_a(coil * 0.35f));
				Vector3d p1 = c.func_178787_e(startDir.func_186678_a(rr * (0.24f + 0.20f * hash01(seed + 27.0f)))).func_178787_e(twirl.func_186678_a(rr * (0.08f + 0.12f * hash01(seed + 2.0f))));
				Vector3d p2 = c.func_178787_e(endDir.func_186678_a(rr * (0.30f + 0.32f * hash01(seed + 33.0f)))).func_178788_d(twirl.func_186678_a(rr * (0.07f + 0.12f * hash01(seed + 5.0f))));
				float width = Math.max(rr * (0.0046f + 0.0042f * hash01(seed + 23.0f)), 0.0024f);
				int alpha = clampAlpha((74.0f + 82.0f * hash01(seed + 77.0f)) * mix);
				// Volume fibers are clipped at 95.5% of rr, core lines at 91% and surface arcs at
				// 98.5%, so they all stay inside the shell.
				drawClippedBezierStrand(stack, vb, c, p0, p1, p2, p3, rr * 0.955f, 6 + i % 4, width, width * 0.44f, 196, 246, 255, alpha, forward, seed, age);
			}

			// 2) Dense internal network near the core.
			for (int i = 0; i < coreLines; i++) {
				float seed = entity.getVisualSeed() * 0.017f + i * 5.17f;
				Vector3d startDir = sphericalDirection(right, up, forward, seed + 6.7f, i + 97);
				Vector3d endDir = sphericalDirection(right, up, forward, seed + 27.9f, i + 153);
				Vector3d side = sphericalDirection(right, up, forward, seed + 61.2f, i + 211);
				Vector3d p0 = c.func_178787_e(startDir.func_186678_a(rr * (0.03f + 0.12f * hash01(seed + 3.0f))));
				Vector3d p3 = c.func_178787_e(endDir.func_186678_a(rr * (0.28f + 0.28f * hash01(seed + 13.0f))));
				Vector3d p1 = c.func_178787_e(side.func_186678_a(rr * (0.15f + 0.13f * hash01(seed + 29.0f)))).func_178787_e(startDir.func_186678_a(rr * 0.06f));
				Vector3d p2 = c.func_178788_d(side.func_186678_a(rr * (0.12f + 0.10f * hash01(seed + 31.0f)))).func_178787_e(endDir.func_186678_a(rr * 0.18f));
				float width = Math.max(rr * (0.0060f + 0.0040f * hash01(seed + 9.0f)), 0.0030f);
				int alpha = clampAlpha((92.0f + 76.0f * hash01(seed + 73.0f)) * mix);
				drawClippedBezierStrand(stack, vb, c, p0, p1, p2, p3, rr * 0.91f, 5 + i % 3, width, width * 0.38f, 224, 252, 255, alpha, forward, seed, age);
			}

			// 3) Arcs near the surface, on planes that turn with age.
			for (int i = 0; i < surfaceLines; i++) {
				float seed = entity.getVisualSeed() * 0.023f + i * 4.79f;
				Vector3d axis0 = sphericalDirection(right, up, forward, seed + age * 0.09f, i + 301);
				// side and side2 span the plane perpendicular to axis0. Fallbacks cover axis0
				// lying parallel to up or to side.
				Vector3d side = safeNormalize(axis0.func_72431_c(up), right);
				Vector3d side2 = safeNormalize(axis0.func_72431_c(side), forward);
				float loopAngle = seed + age * (0.5f + 0.45f * hash01(seed + 15.0f));
				float loopSpan = 0.62f + 1.45f * hash01(seed + 41.0f);
				float loopR = rr * (0.70f + 0.23f * hash01(seed + 11.0f));
				// All four control points lie on the same circle, at 0, 32%, 72% and 100% of the
				// span. The middle points are lifted further along axis0, so the arc bulges away
				// from the center.
				Vector3d p0 = c.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(loopAngle) * loopR)).func_178787_e(side2.func_186678_a(MathHelper.func_76126_a(loopAngle) * loopR)).func_178787_e(axis0.func_186678_a(rr * 0.18f));
				Vector3d p3 = c.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(loopAngle + loopSpan) * loopR)).func_178787_e(side2.func_186678_a(MathHelper.func_76126_a(loopAngle + loopSpan) * loopR)).func_178787_e(axis0.func_186678_a(rr * 0.12f));
				Vector3d p1 = c.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(loopAngle + loopSpan * 0.32f) * loopR)).func_178787_e(side2.func_186678_a(MathHelper.func_76126_a(loopAngle + loopSpan * 0.32f) * loopR)).func_178787_e(axis0.func_186678_a(rr * 0.26f));
				Vector3d p2 = c.func_178787_e(side.func_186678_a(MathHelper.func_76134_b(loopAngle + loopSpan * 0.72f) * loopR)).func_178787_e(side2.func_186678_a(MathHelper.func_76126_a(loopAngle + loopSpan * 0.72f) * loopR)).func_178787_e(axis0.func_186678_a(rr * 0.20f));
				float width = Math.max(rr * (0.0068f + 0.0048f * hash01(seed + 21.0f)), 0.0032f);
				int alpha = clampAlpha((82.0f + 58.0f * hash01(seed + 90.0f)) * mix);
				drawClippedBezierStrand(stack, vb, c, p0, p1, p2, p3, rr * 0.985f, 7 + i % 4, width, width * 0.30f, 150, 236, 255, alpha, forward, seed, age);
			}
		}

		private static void drawClippedBezierStrand(MatrixStack stack, IVertexBuilder vb, Vector3d center, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, float clipRadius, int samples, float w0, float w1, int r, int g, int b, int a, Vector3d fallbackNormal, float seed, float age) {
			// Zero-alpha or empty strands are skipped. Any positive count below 3 is raised to 3,
			// so every strand has at least four points.
			if (a <= 0 || samples < 1) return;
			samples = Math.max(3, samples);
			Vector3d[] pts = new Vector3d[samples + 1];
			Vector3d[] sides = new Vector3d[samples + 1];
			float[] widths = new float[samples + 1];
			int[] alphas = new int[samples + 1];
			for (int i = 0; i <= samples; i++) {
				float t = (float) i / (float) samples;
				// The pulse swings between 0.44 and 1.0 of the tapered width.
				float pulse = 0.72f + 0.28f * MathHelper.func_76126_a(seed + age * 1.28f + t * (float) Math.PI);
				pts[i] = clampToSphere(center, cubicBezier(p0, p1, p2, p3, t), clipRadius);
				widths[i] = (w0 + (w1 - w0) * t) * pulse;
				float localAlpha = 0.70f + 0.30f * MathHelper.func_76126_a(seed * 0.7f + age * 0.82f + t * 5.8f);
				// Alpha flickers along the strand and drops by up to 18% toward the end point.
				alphas[i] = clampAlpha(a * localAlpha * (1.0f - 0.18f * t));
			}
			// Each point gets a side offset perpendicular to both the strand and the line from the
			// sphere center. The ribbon width therefore lies along the surface instead of pointing
			// outward.
			for (int i = 0; i <= samples; i++) {
				// End points have only one neighbor, so the tangent at each end uses a one-sided
				// difference.
				Vector3d before = pts[Math.max(0, i - 1)];
				Vector3d after = pts[Math.min(samples, i + 1)];
				Vector3d tangent = safeNormalize(after.func_178788_d(before), new Vector3d(0, 1, 0));
				Vector3d radial = safeNormalize(pts[i].func_178788_d(center), fallbackNormal);
				// If the tangent is parallel to the radial direction, the cross product vanishes
				// and the fallback normal is used instead.
				Vector3d side = safeNormalize(tangent.func_72431_c(radial), fallbackNormal);
				sides[i] = side.func_186678_a(widths[i]);
			}
			MatrixStack.Entry entry = stack.func_227866_c_();
			Matrix4f mat = entry.func_227870_a_();
			Matrix3f nrm = entry.func_227872_b_();
			// One quad per segment, with alpha averaged from both ends. Segments whose squared
			// length is below 1e-7 are skipped so no zero-area quads are emitted.
			for (int i = 1; i <= samples; i++) {
				int av = clampAlpha((alphas[i - 1] + alphas[i]) * 0.5f);
				if (av <= 0 || pts[i - 1].func_72436_e(pts[i]) < 1.0E-7) continue;
				float u0 = (float) (i - 1) / (float) samples + age * 0.018f;
				float u1 = (float) i / (float) samples + age * 0.018f;
				// Vertices go around the quad: minus side at the start, minus side at the end,
				// plus side at the end, plus side at the start. The coordinates along the strand
				// scroll with age.
				put(vb, mat, nrm, pts[i - 1].func_178788_d(sides[i - 1]), 0f, 1f + u0, r, g, b, av);
				put(vb, mat, nrm, pts[i].func_178788_d(sides[i]), 1f, 1f + u1, r, g, b, av);
				put(vb, mat, nrm, pts[i].func_178787_e(sides[i]), 1f, u1, r, g, b, av);
				put(vb, mat, nrm, pts[i - 1].func_178787_e(sides[i - 1]), 0f, u0, r, g, b, av);
			}
		}

	}

}
