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
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only holder for jutsu renderers; the nested renderer is never constructed from here.
 */
@OnlyIn(Dist.CLIENT)
public final class UzumakiJutsuEntityRenderer {

	/**
	 * Draws the rasengan's impact effects from spheres, rings, ribbons and camera-facing quads.
	 */
	@OnlyIn(Dist.CLIENT)
	public static class RasenganRenderer extends EntityRenderer<UzumakiJutsuEntities.RasenganEntity> {
		/**
		 * The fill sphere uses the translucent no-depth type, while core, halo and thread layers
		 * go through the additive types.
		 */
		private static final RenderType SPHERE_RENDER = RasenganRenderTypes.translucentNoDepth(
				"iceeramen_rasengan_sphere_fill", SPHERE_FILL_TEXTURE);

		private static final RenderType CORE_RENDER = RasenganRenderTypes.additive(
				"iceeramen_rasengan_core", CORE_TEXTURE, true);

		private static final RenderType HALO_RENDER = RasenganRenderTypes.additive(
				"iceeramen_rasengan_core_halo", HALO_TEXTURE, true);

		private static final RenderType THREAD_RENDER = RasenganRenderTypes.additive(
				"iceeramen_rasengan_thread", THREAD_TEXTURE, true);

		/**
		 * Draws the compressed orb at the impact point. Below a compression of 0.025 nothing is
		 * drawn, so alphas that scale with compression never reach tiny nonzero values.
		 */
		private void renderRasenganImpactCompression(MatrixStack matrixStack, IRenderTypeBuffer buffer,
				Vector3d impactPoint, float lifeFactor, int seed, float compression, float explosionProgress,
				int lod) {
			if (compression <= 0.025F)
				return;
			// Sine pulse keeps the radius within 0.93 to 1.07 of its base. The low seed bits
			// offset the phase per entity.
			float pulse = 1.0F + 0.07F * MathHelper.func_76126_a(lifeFactor * 2.4F + (seed & 31));
			// With compression 1 and no explosion, the base radius is 0.24 + 0.2 = 0.44, and it
			// grows to 0.50 at full explosion.
			float radius = (0.24F + 0.2F * compression + 0.06F * explosionProgress) * pulse;
			matrixStack.func_227860_a_();
			matrixStack.func_227861_a_(impactPoint.field_72450_a, impactPoint.field_72448_b, impactPoint.field_72449_c);
			IVertexBuilder halo = buffer.getBuffer(SPHERE_RENDER);
			drawRasenganTexturedSphere(matrixStack, halo, radius, lifeFactor * 0.22F, seed ^ 0xB135, 0.0F, 0.0F, 146,
					235, 255, clampAlpha((58.0F + 52.0F * explosionProgress) * compression), 0.00036F);
			IVertexBuilder star = buffer.getBuffer(CORE_RENDER);
			drawRasenganTexturedSphere(matrixStack, star, radius * (0.32F + 0.1F * explosionProgress),
					lifeFactor * 0.68F, seed ^ 0x71F, 0.0F, 0.0F, 255, 255, 255,
					clampAlpha((122.0F + 118.0F * explosionProgress) * compression), 0.00008F);
			// The pose is popped before the camera quads because drawCameraQuad translates by the
			// impact point itself. Left pushed, the quads would be offset twice.
			matrixStack.func_227865_b_();
			drawCameraQuad(matrixStack, buffer.getBuffer(HALO_RENDER), impactPoint, radius * 1.34F, radius * 1.34F,
					lifeFactor * 18.0F, 138, 234, 255,
					clampAlpha((54.0F + 46.0F * explosionProgress) * compression));
			drawCameraQuad(matrixStack, buffer.getBuffer(CORE_RENDER), impactPoint, radius * 0.36F, radius * 0.36F,
					-lifeFactor * 32.0F, 255, 255, 255,
					clampAlpha((158.0F + 82.0F * explosionProgress) * compression));
		}

		private void renderRasenganImpactExplosionFlash(MatrixStack matrixStack, IRenderTypeBuffer buffer,
				Vector3d impactPoint, float lifeFactor, int seed, float explosionProgress, float flashLife) {
			if (flashLife <= 0.025F)
				return;
			// The 1.25 factor makes the flash reach full size when explosionProgress is 0.8, not
			// 1.0.
			float progress = easeOut(MathHelper.func_76131_a(explosionProgress * 1.25F, 0.0F, 1.0F));
			// Only the core sphere uses this fade. The outer sphere and halo scale with flashLife
			// instead.
			float fade = 1.0F - smoothStep(0.16F, 0.74F, explosionProgress);
			matrixStack.func_227860_a_();
			matrixStack.func_227861_a_(impactPoint.field_72450_a, impactPoint.field_72448_b, impactPoint.field_72449_c);
			drawRasenganTexturedSphere(matrixStack, buffer.getBuffer(CORE_RENDER), 0.22F + progress * 0.68F,
					lifeFactor * 0.30F, seed ^ 0x45D, 0.0F, 0.0F, 255, 255, 255, clampAlpha(138.0F * fade), 0.00012F);
			drawRasenganTexturedSphere(matrixStack, buffer.getBuffer(SPHERE_RENDER), 0.42F + progress * 1.05F,
					-lifeFactor * 0.16F, seed ^ 0xA59, 0.0F, 0.0F, 90, 214, 255, clampAlpha(88.0F * flashLife), 0.00040F);
			// Popped for the same reason as in the compression pass, since the halo quad adds the
			// impact point again.
			matrixStack.func_227865_b_();
			drawCameraQuad(matrixStack, buffer.getBuffer(HALO_RENDER), impactPoint, 0.82F + progress * 1.15F,
					0.82F + progress * 1.15F, lifeFactor * 10.0F, 92, 214, 255, clampAlpha(82.0F * flashLife));
		}

		private void renderRasenganImpactShockwaves(MatrixStack matrixStack, IRenderTypeBuffer buffer,
				Vector3d impactPoint, Vector3d forward, Vector3d right, Vector3d up, float explosionProgress,
				float flashLife, int lod) {
			IVertexBuilder vertices = buffer.getBuffer(THREAD_RENDER);
			// Any lod of 2 or more gets the minimum of two rings.
			int rings = lod == 0 ? 4 : lod == 1 ? 3 : 2;
			for (int i = 0; i < rings; i++) {
				// Each ring starts 0.13 later on the scaled timeline. Ring 3 first appears once
				// explosionProgress passes 0.312.
				float local = MathHelper.func_76131_a(explosionProgress * 1.25F - i * 0.13F, 0.0F, 1.0F);
				if (local <= 0.0F)
					continue;
				// Final radius widens per ring: ring 0 ends at 0.30 + 1.58 = 1.88, and ring 3 at
				// 1.88 + 3 × 0.36 = 2.96.
				float eased = easeOut(local), radius = 0.30F + eased * (1.58F + i * 0.36F);
				float width = 0.032F + i * 0.010F + (1.0F - local) * 0.030F;
				int alpha = clampAlpha((1.0F - smoothStep(0.48F, 1.0F, local)) * flashLife * (188.0F - i * 18.0F));
				// Rings drift slightly along the forward axis as they expand, with later rings
				// drifting further.
				Vector3d center = impactPoint.func_178787_e(forward.func_186678_a(0.04D + eased * (0.12F + i * 0.030F)));
				// The first ring is tinted near-white and the rest cyan.
				drawRing(matrixStack, vertices, center, right, up, radius, width, i == 0 ? 245 : 150,
						i == 0 ? 255 : 234, 255, alpha);
			}
		}

		private void renderRasenganImpactForceStreaks(UzumakiJutsuEntities.RasenganEntity entity,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, Vector3d impactPoint, Vector3d forward,
				Vector3d right, Vector3d up, float lifeFactor, float explosionProgress, float flashLife, int lod) {
			if (flashLife <= 0.025F)
				return;
			IVertexBuilder vertices = buffer.getBuffer(THREAD_RENDER);
			int count = lod == 0 ? 30 : lod == 1 ? 18 : 10;
			float forceProgress = easeOut(MathHelper.func_76131_a(explosionProgress * 1.35F, 0.0F, 1.0F));
			for (int i = 0; i < count; i++) {
				// Spacing each streak's seed by 2.37 spreads their angles around the impact axis.
				// The entity's visual seed keeps the pattern stable per entity across frames.
				float seed = entity.getVisualSeed() * 0.011F + i * 2.37F,
						spin = seed + lifeFactor * (0.24F + 0.18F * hash01(seed + 5.0F));
				Vector3d lateral = right.func_186678_a(MathHelper.func_76134_b(spin))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(spin)));
				float radius0 = 0.08F + 0.22F * hash01(seed + 9.0F);
				Vector3d start = impactPoint.func_178787_e(lateral.func_186678_a(radius0)).func_178788_d(
						forward.func_186678_a(0.08F * hash01(seed + 12.0F)));
				// Each streak runs from a small ring just behind the impact point to a wider,
				// further ring ahead of it. Its length grows with forceProgress.
				Vector3d end = impactPoint.func_178787_e(forward.func_186678_a(0.72F
						+ forceProgress * (1.35F + 0.52F * hash01(seed + 17.0F))))
						.func_178787_e(lateral.func_186678_a(0.34F + forceProgress * (0.62F + 0.38F * hash01(seed + 21.0F))));
				// Width shrinks to 65% at full forceProgress.
				float width = Math.max(0.014F + 0.018F * hash01(seed + 31.0F), 0.008F) * (1.0F - 0.35F * forceProgress);
				int alpha = clampAlpha((1.0F - smoothStep(0.52F, 1.0F, explosionProgress)) * flashLife
						* (126.0F + 80.0F * hash01(seed + 77.0F)));
				// Every third streak is white and the others cyan. The per-index V offset keeps
				// their textures from scrolling in step.
				drawRibbon(matrixStack, vertices, start, end, width, i % 3 == 0 ? 255 : 112, i % 3 == 0 ? 255 : 224,
						255, alpha, lateral, lifeFactor * 0.030F + i * 0.070F);
			}
		}

		private void renderRasenganImpactWisps(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack matrixStack,
				IRenderTypeBuffer buffer, Vector3d impactPoint, Vector3d forward, Vector3d right, Vector3d up,
				float lifeFactor, float explosionProgress, float flashLife, int lod) {
			if (flashLife <= 0.025F)
				return;
			IVertexBuilder vertices = buffer.getBuffer(CORE_RENDER);
			int count = lod == 0 ? 16 : lod == 1 ? 10 : 6;
			// The 1.18 factor saturates the wisp spread at explosionProgress ≈ 0.847.
			float forceProgress = easeOut(MathHelper.func_76131_a(explosionProgress * 1.18F, 0.0F, 1.0F));
			for (int i = 0; i < count; i++) {
				float seed = entity.getVisualSeed() * 0.017F + i * 4.19F,
						spin = seed + lifeFactor * (0.18F + 0.14F * hash01(seed + 8.0F));
				Vector3d lateral = right.func_186678_a(MathHelper.func_76134_b(spin))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(spin)));
				Vector3d center = impactPoint
						.func_178787_e(forward.func_186678_a(0.18F + forceProgress * (0.62F + 0.74F * hash01(seed + 11.0F))))
						.func_178787_e(lateral.func_186678_a(forceProgress * (0.24F + 0.86F * hash01(seed + 13.0F))));
				float size = 0.020F + 0.030F * hash01(seed + 17.0F);
				int alpha = clampAlpha(flashLife * (84.0F + 76.0F * hash01(seed + 23.0F))
						* (1.0F - smoothStep(0.62F, 1.0F, explosionProgress)));
				drawCameraQuad(matrixStack, vertices, center, size, size, lifeFactor * 80.0F + seed * 21.0F, 235, 255,
						255, alpha);
			}
		}

		/**
		 * Approximates a circle in the plane of a and b with 30 straight ribbon segments.
		 */
		private void drawRing(MatrixStack ms, IVertexBuilder vb, Vector3d center, Vector3d a, Vector3d b, float radius,
				float width, int r, int g, int bb, int alpha) {
			int parts = 30;
			for (int i = 0; i < parts; i++) {
				float ang0 = i * 6.2831855F / parts, ang1 = (i + 1) * 6.2831855F / parts;
				drawRibbon(ms, vb,
						center.func_178787_e(a.func_186678_a(MathHelper.func_76134_b(ang0) * radius))
								.func_178787_e(b.func_186678_a(MathHelper.func_76126_a(ang0) * radius)),
						center.func_178787_e(a.func_186678_a(MathHelper.func_76134_b(ang1) * radius))
								.func_178787_e(b.func_186678_a(MathHelper.func_76126_a(ang1) * radius)),
						width, r, g, bb, alpha, b, 0.0F);
			}
		}

		/**
		 * Emits a UV sphere as quads, with theta running from the south pole (-π/2) to the north
		 * pole (π/2). Band and panel counts are raised to at least 3 and 6, so small lod values
		 * still form a closed shape.
		 */
		private void renderSphereShell(MatrixStack ms, IVertexBuilder vb, Vector3d center, float radius, int latBands,
				int lonPanels, int r, int g, int b, int alpha, float uvOffset) {
			if (alpha <= 0 || radius <= 0.01F)
				return;
			latBands = Math.max(3, latBands);
			lonPanels = Math.max(6, lonPanels);
			MatrixStack.Entry entry = ms.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();
			for (int y = 0; y < latBands; y++) {
				float vv0 = (float) y / latBands, vv1 = (float) (y + 1) / latBands;
				float theta0 = -1.5707964F + vv0 * 3.1415927F,
						theta1 = -1.5707964F + vv1 * 3.1415927F;
				for (int x = 0; x < lonPanels; x++) {
					float uu0 = (float) x / lonPanels, uu1 = (float) (x + 1) / lonPanels;
					float phi0 = uu0 * 6.2831855F, phi1 = uu1 * 6.2831855F;
					Vector3d p00 = spherePoint(center, radius, theta0, phi0),
							p10 = spherePoint(center, radius, theta0, phi1),
							p11 = spherePoint(center, radius, theta1, phi1),
							p01 = spherePoint(center, radius, theta1, phi0);
					// UVs are doubled so the texture tiles twice in each direction, and uvOffset
					// scrolls it horizontally.
					put(vb, matrix, normal, p00, uu0 * 2.0F + uvOffset, vv0 * 2.0F, r, g, b, alpha);
					put(vb, matrix, normal, p10, uu1 * 2.0F + uvOffset, vv0 * 2.0F, r, g, b, alpha);
					put(vb, matrix, normal, p11, uu1 * 2.0F + uvOffset, vv1 * 2.0F, r, g, b, alpha);
					put(vb, matrix, normal, p01, uu0 * 2.0F + uvOffset, vv1 * 2.0F, r, g, b, alpha);
				}
			}
		}

		private static Vector3d spherePoint(Vector3d center, float radius, float theta, float phi) {
			float mag = MathHelper.func_76134_b(theta);
			return center.func_72441_c(MathHelper.func_76134_b(phi) * mag * radius, MathHelper.func_76126_a(theta) * radius,
					MathHelper.func_76126_a(phi) * mag * radius);
		}

		/**
		 * Pulls a point outside the sphere back onto its surface and leaves points inside
		 * untouched. For example, center at the origin, point (3,0,4) and radius 2 give
		 * (1.2,0,1.6). An offset shorter than about 3e-4 is returned as-is so normalize never sees
		 * a zero vector.
		 */
		private static Vector3d clampToSphere(Vector3d center, Vector3d point, float radius) {
			Vector3d offset = point.func_178788_d(center);
			double max = radius;
			if (offset.func_189985_c() <= max * max || offset.func_189985_c() < 1.0E-7D)
				return point;
			return center.func_178787_e(offset.func_72432_b().func_186678_a(max));
		}

		private void drawOrientedQuad(MatrixStack ms, IVertexBuilder vb, Vector3d center, Vector3d halfAxisA,
				Vector3d halfAxisB, float halfA, float halfB, int r, int g, int b, int a) {
			if (a <= 0)
				return;
			// The half axes are normalized, so only their direction matters. halfA and halfB set
			// the extent.
			Vector3d ax = safeNormalize(halfAxisA, new Vector3d(1, 0, 0)).func_186678_a(halfA);
			Vector3d ay = safeNormalize(halfAxisB, new Vector3d(0, 1, 0)).func_186678_a(halfB);
			MatrixStack.Entry e = ms.func_227866_c_();
			Matrix4f m = e.func_227870_a_();
			Matrix3f n = e.func_227872_b_();
			put(vb, m, n, center.func_178788_d(ax).func_178788_d(ay), 0, 1, r, g, b, a);
			put(vb, m, n, center.func_178787_e(ax).func_178788_d(ay), 1, 1, r, g, b, a);
			put(vb, m, n, center.func_178787_e(ax).func_178787_e(ay), 1, 0, r, g, b, a);
			put(vb, m, n, center.func_178788_d(ax).func_178787_e(ay), 0, 0, r, g, b, a);
		}

		private static void drawCameraQuad(MatrixStack ms, IVertexBuilder vb, Vector3d center, float halfA, float halfB,
				float rollDegrees, int r, int g, int b, int a) {
			// Translates to the center, turns the quad's XY plane toward the camera, then rolls it
			// about its own Z axis.
			ms.func_227860_a_();
			ms.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			ms.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
			ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rollDegrees));
			MatrixStack.Entry e = ms.func_227866_c_();
			Matrix4f m = e.func_227870_a_();
			Matrix3f n = e.func_227872_b_();
			vertex(vb, m, n, -halfA, -halfB, 0.0F, 0.0F, 1.0F, r, g, b, a);
			vertex(vb, m, n, halfA, -halfB, 0.0F, 1.0F, 1.0F, r, g, b, a);
			vertex(vb, m, n, halfA, halfB, 0.0F, 1.0F, 0.0F, r, g, b, a);
			vertex(vb, m, n, -halfA, halfB, 0.0F, 0.0F, 0.0F, r, g, b, a);
			ms.func_227865_b_();
		}

		// Builds a camera-facing quad in the current pose's local space instead of pushing a new pose.
		private static void drawCameraLockedQuad(MatrixStack ms, IVertexBuilder vb, Vector3d center, float halfA,
				float halfB, float rollDegrees, int r, int g, int b, int a) {
			// Quads with no alpha or near-zero size are skipped before any matrix work.
			if (a <= 0 || halfA <= 0.001F || halfB <= 0.001F)
				return;
			MatrixStack.Entry e = ms.func_227866_c_();
			Matrix4f world = e.func_227870_a_();
			Matrix4f inverse = world.func_226601_d_();
			// If the copied pose can't be inverted, this falls back to the pose-pushing variant.
			if (!inverse.func_226600_c_()) {
				drawCameraQuad(ms, vb, center, halfA, halfB, rollDegrees, r, g, b, a);
				return;
			}
			// These use w = 0 so that only rotation is applied and translation in the inverse pose
			// is ignored. The camera's right and up axes are mapped into the current pose's local
			// space.
			Vector4f localRight = new Vector4f(1, 0, 0, 0), localUp = new Vector4f(0, 1, 0, 0);
			localRight.func_195912_a(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
			localUp.func_195912_a(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
			localRight.func_229372_a_(inverse);
			localUp.func_229372_a_(inverse);
			Vector3d rightVec = safeNormalize(new Vector3d(localRight.func_195910_a(), localRight.func_195913_b(),
					localRight.func_195914_c()), new Vector3d(1, 0, 0)),
					upVec = safeNormalize(new Vector3d(localUp.func_195910_a(), localUp.func_195913_b(),
							localUp.func_195914_c()), new Vector3d(0, 1, 0));
			float rad = rollDegrees * ((float) Math.PI / 180.0F), cos = MathHelper.func_76134_b(rad),
					sin = MathHelper.func_76126_a(rad);
			// Rotates the right and up axes in their own plane by rollDegrees, matching the Z roll
			// in drawCameraQuad.
			Vector3d ax = rightVec.func_186678_a(cos).func_178787_e(upVec.func_186678_a(sin)).func_186678_a(halfA),
					ay = upVec.func_186678_a(cos).func_178787_e(rightVec.func_186678_a(-sin)).func_186678_a(halfB);
			Matrix4f m = e.func_227870_a_();
			Matrix3f n = e.func_227872_b_();
			put(vb, m, n, center.func_178788_d(ax).func_178788_d(ay), 0, 1, r, g, b, a);
			put(vb, m, n, center.func_178787_e(ax).func_178788_d(ay), 1, 1, r, g, b, a);
			put(vb, m, n, center.func_178787_e(ax).func_178787_e(ay), 1, 0, r, g, b, a);
			put(vb, m, n, center.func_178788_d(ax).func_178787_e(ay), 0, 0, r, g, b, a);
		}

		private void drawCameraQuadDepth(MatrixStack ms, IVertexBuilder vb, Vector3d center, float halfA, float halfB,
				float depth, float rollDegrees, int r, int g, int b, int a) {
			if (a <= 0 || halfA <= 0.001F || halfB <= 0.001F)
				return;
			ms.func_227860_a_();
			ms.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			ms.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
			ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rollDegrees));
			MatrixStack.Entry e = ms.func_227866_c_();
			Matrix4f m = e.func_227870_a_();
			Matrix3f n = e.func_227872_b_();
			// depth shifts the quad along the camera-facing normal rather than toward the world
			// origin.
			vertex(vb, m, n, -halfA, -halfB, depth, 0, 1, r, g, b, a);
			vertex(vb, m, n, halfA, -halfB, depth, 1, 1, r, g, b, a);
			vertex(vb, m, n, halfA, halfB, depth, 1, 0, r, g, b, a);
			vertex(vb, m, n, -halfA, halfB, depth, 0, 0, r, g, b, a);
			ms.func_227865_b_();
		}

		private void drawRibbon(MatrixStack ms, IVertexBuilder vb, Vector3d start, Vector3d end, float width, int r,
				int g, int b, int a, Vector3d widthAxis, float offset) {
			// Near-zero segments are skipped because their direction can't be normalized.
			if (a <= 0 || start.func_72436_e(end) < 1.0E-6D)
				return;
			Vector3d along = safeNormalize(end.func_178788_d(start), new Vector3d(0, 1, 0)),
					side = safeNormalize(along.func_72431_c(widthAxis), new Vector3d(0, 1, 0)).func_186678_a(width);
			MatrixStack.Entry e = ms.func_227866_c_();
			Matrix4f m = e.func_227870_a_();
			Matrix3f n = e.func_227872_b_();
			// offset shifts V along the ribbon so repeated ribbons can sample different parts of
			// the texture.
			put(vb, m, n, start.func_178788_d(side), 0, 1 + offset, r, g, b, a);
			put(vb, m, n, end.func_178788_d(side), 1, 1 + offset, r, g, b, a);
			put(vb, m, n, end.func_178787_e(side), 1, 0 + offset, r, g, b, a);
			put(vb, m, n, start.func_178787_e(side), 0, 0 + offset, r, g, b, a);
		}

		/**
		 * Corners are taken as given in the current pose and must be in winding order. UVs map
		 * a→(0,1), b→(1,1), c→(1,0), d→(0,0).
		 */
		private static void addLocalQuad(MatrixStack ms, IVertexBuilder builder, Vector3d a, Vector3d b, Vector3d c,
				Vector3d d, int r, int g, int bb, int alpha) {
			if (alpha <= 0)
				return;
			MatrixStack.Entry e = ms.func_227866_c_();
			Matrix4f m = e.func_227870_a_();
			Matrix3f n = e.func_227872_b_();
			put(builder, m, n, a, 0, 1, r, g, bb, alpha);
			put(builder, m, n, b, 1, 1, r, g, bb, alpha);
			put(builder, m, n, c, 1, 0, r, g, bb, alpha);
			put(builder, m, n, d, 0, 0, r, g, bb, alpha);
		}

	}

}
