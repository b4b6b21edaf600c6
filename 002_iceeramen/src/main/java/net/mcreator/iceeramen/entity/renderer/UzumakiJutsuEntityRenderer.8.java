package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only holder for the renderers of the Uzumaki jutsu entities.
 */
@OnlyIn(Dist.CLIENT)
public final class UzumakiJutsuEntityRenderer {

	/**
	 * Draws the Rasengan and its impact effects. Impact layers are timed by a shared 0..1 phase,
	 * and each element runs in its own window of that phase.
	 */
	@OnlyIn(Dist.CLIENT)
	public static class RasenganRenderer extends EntityRenderer<UzumakiJutsuEntities.RasenganEntity> {
		/**
		 * The two sphere types share one texture. The core, halo, thread and arc types are all
		 * created through the additive factory.
		 */
		private static final RenderType SPHERE_RENDER = RasenganRenderTypes.translucentNoDepth("iceeramen_rasengan_sphere_fill",
				RasenganRenderer.SPHERE_FILL_TEXTURE);
		private static final RenderType SPHERE_SURFACE_RENDER = RasenganRenderTypes.translucentNoDepthCull("iceeramen_rasengan_sphere_surface",
				RasenganRenderer.SPHERE_FILL_TEXTURE);
		private static final RenderType CORE_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_core",
				RasenganRenderer.CORE_TEXTURE, true);
		private static final RenderType HALO_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_core_halo",
				RasenganRenderer.HALO_TEXTURE, true);
		private static final RenderType THREAD_SOFT_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_thread_soft",
				RasenganRenderer.THREAD_TEXTURE, true);
		private static final RenderType THREAD_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_thread",
				RasenganRenderer.THREAD_TEXTURE, true);
		private static final RenderType ARC_RENDER = RasenganRenderTypes.additive("iceeramen_rasengan_windmill_arc",
				RasenganRenderer.ARC_TEXTURE, true);

		private void renderRasenganImpactShockRingParticles(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center,
				Vector3d look, Vector3d right, Vector3d up, int seed, float phase, float alphaScale, int detail) {
			// Below this scale nothing would be visible, so the buffer is not even requested.
			if (alphaScale <= 0.025F) {
				return;
			}

			IVertexBuilder ring = buffer.getBuffer(THREAD_RENDER);
			// The detail level trades element count for cost. Level 0 is the richest, and any
			// value above 1 gets the minimum.
			int rings = detail == 0 ? 3 : detail == 1 ? 2 : 1;

			for (int i = 0; i < rings; i++) {
				// Each ring starts 0.055 of phase after the previous one and lasts 0.50. For
				// example, ring 1 runs from phase 0.135 to 0.635.
				float local = MathHelper.func_76131_a((phase - 0.08F - i * 0.055F) / 0.50F, 0.0F, 1.0F);
				// Rings outside their window, including the exact ends, are skipped.
				if (local <= 0.0F || local >= 1.0F) {
					continue;
				}
				float expand = easeOut(local);
				// Ring 0 grows from radius 0.28 to 1.58, and each later ring expands 0.28 further.
				float radius = 0.28F + expand * (1.30F + i * 0.28F);
				float band = 0.034F + (1.0F - local) * 0.028F + i * 0.006F;
				// Base alpha steps down per ring: 205, 171, 137.
				int alpha = clampAlpha((1.0F - smoothStep(0.52F, 1.0F, local)) * alphaScale * (205.0F - i * 34.0F));
				Vector3d ringCenter = center.func_178787_e(look.func_186678_a(0.020F + expand * (0.18F + i * 0.035F)));
				drawRing(stack, ring, ringCenter, right, up, radius, band, i == 0 ? 255 : 132, i == 0 ? 255 : 230, 255, alpha);
				// Only the first ring gets a tilted companion. Its phase is in degrees, because
				// the tilted ring multiplies by pi/180.
				if (i == 0) {
					drawRasenganImpactTiltedRing(stack, ring, ringCenter, look, right, up, radius * 0.78F,
							band * 0.54F, seed * 0.013F + phase * 320.0F, i + 3, clampAlpha(alpha * 0.58F));
				}
			}
		}

		private void renderRasenganImpactWraparoundTurbulence(MatrixStack stack, IRenderTypeBuffer buffer,
				Vector3d targetCenter, float targetHeight, Vector3d look, Vector3d right, Vector3d up,
				float age, int seed, float phase, float alphaScale, int detail) {
			// There is no target to wrap around when the center is null.
			if (alphaScale <= 0.025F || targetCenter == null) {
				return;
			}

			IVertexBuilder soft = buffer.getBuffer(THREAD_SOFT_RENDER);
			IVertexBuilder bright = buffer.getBuffer(THREAD_RENDER);
			IVertexBuilder mote = buffer.getBuffer(CORE_RENDER);
			Vector3d worldUp = new Vector3d(0.0D, 1.0D, 0.0D);
			// A non-positive height falls back to 1.8 before the 1.0..2.8 bound, so the wrap
			// always has a usable height.
			float targetHeightClamped = MathHelper.func_76131_a(targetHeight <= 0.0F ? 1.8F : targetHeight, 1.0F, 2.8F);

			// The wrap basis is built against world up rather than the view, so the helixes circle
			// the target's vertical axis. safeNormalize falls back to right or look when the
			// result degenerates.
			Vector3d wrapRight = safeNormalize(right.func_178788_d(worldUp.func_186678_a(right.func_72430_b(worldUp))), right);
			Vector3d wrapLook = safeNormalize(worldUp.func_72431_c(wrapRight), look);
			int helixes = detail == 0 ? 9 : detail == 1 ? 6 : 4;

			for (int i = 0; i < helixes; i++) {
				float haloSeed = seed * 0.019F + i * 3.911F;
				// Delays repeat every four helixes: 0, 0.026, 0.052, 0.078.
				float localDelay = 0.026F * (i % 4);
				float local = MathHelper.func_76131_a((phase - localDelay) / 0.58F, 0.0F, 1.0F);
				if (local <= 0.0F || local >= 1.0F) {
					continue;
				}

				// Alternate helixes spin in opposite directions.
				float direction = (i % 2 == 0) ? 1.0F : -1.0F;
				// Bloom rises and falls over the window and is cut to zero over its last 30%.
				float bloom = MathHelper.func_76126_a(local * (float) Math.PI) * (1.0F - smoothStep(0.70F, 1.0F, local));
				float angleStart = haloSeed + direction * (age * 0.30F + local * 5.6F);
				float sweep = direction * (3.30F + 1.30F * hash01(haloSeed + 3.0F));
				float radius = 0.36F + 0.18F * hash01(haloSeed + 5.0F);
				float yBottom = -targetHeightClamped * (0.30F + 0.12F * hash01(haloSeed + 7.0F));
				float yTop = targetHeightClamped * (0.24F + 0.20F * hash01(haloSeed + 9.0F));

				// A ribbon needs two points, so the first of the segments + 1 points only seeds
				// previous.
				Vector3d previous = null;
				int segments = detail == 0 ? 9 : 7;
				for (int s = 0; s <= segments; s++) {
					float t = s / (float) segments;
					float angle = angleStart + sweep * t;
					float y = yBottom + (yTop - yBottom) * t + 0.080F * MathHelper.func_76126_a(t * (float) Math.PI * 2.0F + haloSeed);
					float swell = 0.80F + 0.22F * MathHelper.func_76126_a(haloSeed + t * (float) Math.PI);
					float r = radius * swell;
					Vector3d cur = targetCenter
							.func_178787_e(worldUp.func_186678_a(y))
							.func_178787_e(wrapRight.func_186678_a(MathHelper.func_76134_b(angle) * r))
							.func_178787_e(wrapLook.func_186678_a(MathHelper.func_76126_a(angle) * r));

					if (previous != null) {
						float width = 0.020F + 0.020F * hash01(haloSeed + 11.0F);
						drawRibbon(stack, soft, previous, cur, width * 1.25F, 74, 206, 255,
								clampAlpha(104.0F * alphaScale * bloom), look, age * 0.040F + t);
						drawRibbon(stack, bright, previous, cur, width * 0.32F, 230, 255, 255,
								clampAlpha(132.0F * alphaScale * bloom), look, age * 0.060F + t);
					}
					previous = cur;
				}

				// Only even helixes carry a mote.
				if (i % 2 == 0) {
					Vector3d pos = targetCenter
							.func_178787_e(worldUp.func_186678_a(targetHeightClamped * (-0.20F + 0.42F * hash01(haloSeed + 13.0F))))
							.func_178787_e(wrapRight.func_186678_a(MathHelper.func_76134_b(angleStart + local * 4.2F) * radius))
							.func_178787_e(wrapLook.func_186678_a(MathHelper.func_76126_a(angleStart + local * 4.2F) * radius));
					float size = 0.026F + 0.024F * hash01(haloSeed + 15.0F);
					drawCameraLockedQuad(stack, mote, pos, size, size, age * 92.0F + haloSeed,
							238, 255, 255, clampAlpha(128.0F * alphaScale * bloom));
				}
			}
		}

		private void renderRasenganImpactResidualMotes(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center,
				Vector3d look, Vector3d right, Vector3d up, float age, int seed, float phase, float alphaScale, int detail) {
			if (alphaScale <= 0.025F) {
				return;
			}

			IVertexBuilder mote = buffer.getBuffer(CORE_RENDER);
			IVertexBuilder soft = buffer.getBuffer(THREAD_SOFT_RENDER);
			int motes = detail == 0 ? 26 : detail == 1 ? 17 : 10;

			for (int i = 0; i < motes; i++) {
				float moteSeed = seed * 0.023F + i * 4.271F;
				// Motes start at phase 0.38, staggered by up to 0.09, and last 0.56. The latest
				// ones would end at phase 1.03.
				float local = MathHelper.func_76131_a((phase - 0.38F - (i % 6) * 0.018F) / 0.56F, 0.0F, 1.0F);
				if (local <= 0.0F || local >= 1.0F) {
					continue;
				}

				float angle = moteSeed + age * (0.12F + 0.12F * hash01(moteSeed + 2.0F)) + local * (1.8F + hash01(moteSeed + 4.0F));
				float radius = 0.18F + easeOut(local) * (0.68F + 0.42F * hash01(moteSeed + 6.0F));
				Vector3d direction = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(angle))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle)))
						.func_178787_e(look.func_186678_a(0.12D * MathHelper.func_76134_b(moteSeed))), right);
				Vector3d pos = center.func_178787_e(direction.func_186678_a(radius))
						.func_178787_e(look.func_186678_a(0.10F + local * (0.42F + 0.30F * hash01(moteSeed + 8.0F))));
				float fade = (1.0F - smoothStep(0.52F, 1.0F, local)) * alphaScale;
				float size = 0.016F + 0.025F * (1.0F - local) + 0.014F * hash01(moteSeed + 10.0F);
				int alpha = clampAlpha((80.0F + 70.0F * hash01(moteSeed + 12.0F)) * fade);
				drawCameraLockedQuad(stack, mote, pos, size, size, age * 74.0F + moteSeed, 220, 252, 255, alpha);
				// Only every third mote (i % 3 == 1) gets a trailing ribbon.
				if (i % 3 == 1) {
					Vector3d tail = pos.func_178788_d(direction.func_186678_a(0.10F + 0.16F * local))
							.func_178788_d(look.func_186678_a(0.050D));
					drawRibbon(stack, soft, tail, pos, size * 0.42F, 90, 214, 255, clampAlpha(alpha * 0.52F), look, age * 0.030F + i);
				}
			}
		}

		private void renderRasenganImpactContactBurst(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center,
				float age, int seed, float targetShow, float fade) {
			if (targetShow <= 0.025F) {
				return;
			}

			// The burst stays fully bright until fade 0.28 and is gone by 0.92.
			float alphaScale = 1.0F - smoothStep(0.28F, 0.92F, fade);
			// seed & 63 keeps the per-entity pulse offset in 0..63.
			float pulse = 1.0F + 0.080F * MathHelper.func_76126_a(age * 3.40F + (seed & 63));

			// The spheres are drawn around the origin of a stack moved to center. The pop must
			// come before the quads, which are given center in world terms.
			stack.func_227860_a_();
			stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			// These are the nested core, fill and surface shells: radius 0.16, 0.28 and 0.38 at
			// pulse 1, before the targetShow growth.
			drawRasenganTexturedSphere(stack, buffer.getBuffer(CORE_RENDER),
					0.160F * pulse + targetShow * 0.100F, age * 0.55F, seed ^ 0x441,
					0.0F, 0.0F, 255, 255, 255, clampAlpha((230.0F * alphaScale + 112.0F) * targetShow), 0.00012F);
			drawRasenganTexturedSphere(stack, buffer.getBuffer(SPHERE_RENDER),
					0.280F * pulse + targetShow * 0.180F, -age * 0.35F, seed ^ 0x943,
					0.0F, 0.0F, 70, 210, 255, clampAlpha((126.0F + 42.0F * alphaScale) * targetShow), 0.00055F);
			drawRasenganTexturedSphere(stack, buffer.getBuffer(SPHERE_SURFACE_RENDER),
					0.380F * pulse + targetShow * 0.120F, age * 0.20F, seed ^ 0xB21,
					0.0F, 0.0F, 176, 248, 255, clampAlpha((72.0F + 38.0F * alphaScale) * targetShow), 0.00038F);
			stack.func_227865_b_();

			// The flash and halo quads still show while fade hides the core, because the halo
			// alpha ignores alphaScale.
			drawCameraQuad(stack, buffer.getBuffer(CORE_RENDER), center,
					0.300F + targetShow * 0.120F, 0.300F + targetShow * 0.120F, age * 74.0F,
					255, 255, 255, clampAlpha(184.0F * targetShow * alphaScale));
			drawCameraQuad(stack, buffer.getBuffer(HALO_RENDER), center,
					0.640F + targetShow * 0.180F, 0.640F + targetShow * 0.180F, -age * 28.0F,
					76, 210, 255, clampAlpha(92.0F * targetShow));
		}

	private void renderRasenganImpactVortexEruption(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center,
				Vector3d look, Vector3d right, Vector3d up, float age, int seed, float targetShow, float pulse, int detail) {
			if (targetShow <= 0.025F) {
				return;
			}

		IVertexBuilder broad = buffer.getBuffer(THREAD_SOFT_RENDER);
		IVertexBuilder bright = buffer.getBuffer(THREAD_RENDER);
		// Arcs alternate spin direction. Per-arc shapes come from hash01 of id, so they stay
		// stable from frame to frame for one seed.
		int arcs = detail == 0 ? 32 : detail == 1 ? 22 : 12;

			for (int i = 0; i < arcs; i++) {
				float id = seed * 0.017F + i * 3.221F;
				float direction = (i % 2 == 0) ? 1.0F : -1.0F;
				float angle = id + age * (0.95F + 0.52F * hash01(id + 5.0F)) * direction;
				float sweep = direction * (1.35F + 1.45F * hash01(id + 9.0F));
				float startRadius = 0.08F + 0.12F * hash01(id + 13.0F);
				float endRadius = 0.42F + 0.40F * hash01(id + 17.0F);
				float depth = -0.10F + 0.32F * hash01(id + 21.0F);
				Vector3d radA = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(angle))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle)))
						.func_178787_e(look.func_186678_a(0.20D * MathHelper.func_76126_a(id))), right);
				Vector3d radB = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(angle + sweep))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle + sweep)))
						.func_178787_e(look.func_186678_a(0.25D * MathHelper.func_76134_b(id))), up);
				Vector3d tangent = safeNormalize(radA.func_72431_c(look).func_178787_e(radB.func_186678_a(0.35D)), right);
				Vector3d p0 = center.func_178787_e(radA.func_186678_a(startRadius)).func_178788_d(look.func_186678_a(0.055D));
				Vector3d p3 = center.func_178787_e(radB.func_186678_a(endRadius)).func_178787_e(look.func_186678_a(depth));
				Vector3d p1 = center.func_178787_e(radA.func_186678_a(startRadius + 0.20F)).func_178787_e(tangent.func_186678_a(0.18D)).func_178787_e(look.func_186678_a(0.055D));
				Vector3d p2 = center.func_178787_e(radB.func_186678_a(endRadius * 0.80F)).func_178787_e(tangent.func_186678_a(-0.16D)).func_178787_e(look.func_186678_a(depth * 0.70F + 0.10F));
				float width = 0.028F + 0.026F * hash01(id + 25.0F);
				float block = 0.70F + 0.30F * MathHelper.func_76126_a(id + age * (2.0F + 0.4F * hash01(id + 27.0F)));
				int alpha = clampAlpha((108.0F + 88.0F * hash01(id + 29.0F)) * targetShow * pulse * block);
				drawClippedBezierStrand(stack, broad, center, p0, p1, p2, p3, 1.05F, detail == 0 ? 9 : 6, width, width * 0.16F, 60, 198, 255, clampAlpha(alpha * 0.72F), look, id, age);
				// The bright inner strand is drawn on two of every three arcs.
				if (i % 3 != 0) {
					drawClippedBezierStrand(stack, bright, center, p0, p1, p2, p3, 1.0F, detail == 0 ? 8 : 5, width * 0.26F, width * 0.045F, 232, 255, 255, clampAlpha(alpha * 0.62F), look, id + 7.0F, age);
				}
			}

			IVertexBuilder ring = buffer.getBuffer(ARC_RENDER);
			int rings = detail == 0 ? 5 : detail == 1 ? 4 : 2;
			for (int i = 0; i < rings; i++) {
				// Ring phase is in degrees, and odd rings counter-rotate.
				float phase = (age * (68.0F + i * 23.0F) + seed * 0.13F) * (i % 2 == 0 ? 1.0F : -1.0F);
				float radius = 0.30F + i * 0.075F + 0.035F * MathHelper.func_76126_a(age * 1.7F + i);
				float band = 0.016F + i * 0.004F;
				// The flat rings step outward by 0.075 and forward by 0.025 so they do not overlap
				// exactly.
				drawRing(stack, ring, center.func_178787_e(look.func_186678_a(0.030D + i * 0.025D)), right, up, radius, band, i == 0 ? 255 : 86, i == 0 ? 255 : 214, 255, clampAlpha((88.0F - i * 10.0F) * targetShow * pulse));
				drawRasenganImpactTiltedRing(stack, ring, center, look, right, up, radius * 0.88F, band * 0.72F, phase, i, clampAlpha((58.0F - i * 7.0F) * targetShow * pulse));
			}
		}

		private void renderRasenganImpactEnergyResidue(UzumakiJutsuEntities.RasenganEntity entity, MatrixStack stack, IRenderTypeBuffer buffer,
				Vector3d center, Vector3d look, Vector3d right, Vector3d up, float age, float fade, float targetShow, int detail) {
			if (targetShow <= 0.025F) {
				return;
			}

			// Residue is at full strength until fade 0.45.
			float alpha = 1.0F - smoothStep(0.45F, 1.0F, fade);
			IVertexBuilder broad = buffer.getBuffer(THREAD_SOFT_RENDER);
			IVertexBuilder mote = buffer.getBuffer(CORE_RENDER);
			int shreds = detail == 0 ? 18 : detail == 1 ? 12 : 7;
			for (int i = 0; i < shreds; i++) {
				// Shred layout is keyed to the entity's visual seed, so it is stable for each
				// entity.
				float seed = entity.getVisualSeed() * 0.021F + i * 4.119F;
				float angle = seed + age * (0.55F + 0.20F * hash01(seed + 3.0F));
				Vector3d dir = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(angle))
						.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(angle)))
						.func_178787_e(look.func_186678_a(0.16D * MathHelper.func_76126_a(seed))), right);
				Vector3d tangent = safeNormalize(dir.func_72431_c(look).func_178787_e(up.func_186678_a(0.12D)), up);
				Vector3d start = center.func_178787_e(dir.func_186678_a(0.16F + 0.18F * hash01(seed + 5.0F))).func_178787_e(look.func_186678_a(0.05F + 0.08F * hash01(seed + 7.0F)));
				Vector3d end = start.func_178787_e(dir.func_186678_a(0.24F + 0.42F * hash01(seed + 9.0F))).func_178787_e(tangent.func_186678_a(0.08F + 0.18F * hash01(seed + 11.0F))).func_178787_e(look.func_186678_a(0.14F + 0.28F * hash01(seed + 13.0F)));
				float width = 0.012F + 0.013F * hash01(seed + 15.0F);
				int a = clampAlpha((74.0F + 64.0F * hash01(seed + 17.0F)) * targetShow * alpha);
				drawRibbon(stack, broad, start, end, width, 72, 204, 255, a, look, age * 0.040F + i * 0.13F);
				// Width and height use the same hash, so the mote is square.
				drawCameraQuad(stack, mote, end, 0.022F + 0.024F * hash01(seed + 21.0F), 0.022F + 0.024F * hash01(seed + 21.0F), age * 85.0F + seed * 12.0F, 226, 255, 255, clampAlpha(a * 0.72F));
			}
		}

		private void drawRasenganImpactTiltedRing(MatrixStack stack, IVertexBuilder vb, Vector3d center, Vector3d look,
				Vector3d right, Vector3d up, float radius, float width, float phase, int ring, int alpha) {
			// A zero or negative alpha draws nothing.
			if (alpha <= 0) {
				return;
			}
			// The ring index fixes the tilt, so the same index always gives the same orientation.
			Vector3d tiltRight = safeNormalize(right.func_186678_a(MathHelper.func_76134_b(ring * 1.7F))
					.func_178787_e(up.func_186678_a(MathHelper.func_76126_a(ring * 1.7F) * 0.52F))
					.func_178787_e(look.func_186678_a(0.18D)), right);
			Vector3d tiltUp = safeNormalize(up.func_186678_a(MathHelper.func_76134_b(ring * 0.9F))
					.func_178787_e(look.func_186678_a(MathHelper.func_76126_a(ring * 0.9F) * 0.48F))
					.func_178787_e(right.func_186678_a(0.12D)), up);
			// 0.01745 converts the degree phase to radians.
			drawReferenceOrbitArc(stack, vb, center, look, tiltRight, tiltUp, radius, width, phase * 0.01745F, 0.0F, 5.1F,
					180, 244, 255, alpha);
		}
	}
}
