/*
 * Draws an air palm blast entity on the client as three stacked passes along its direction: a
 * refraction tube that samples a copy of the frame already drawn, a faint translucent body with
 * compression rings, a travelling head ring and an end burst, and additive spiralling ribbons.
 * Each pass builds geometry in entity-local space from the direction and two perpendicular axes,
 * using a parameter t that runs from 0 at the origin to 1 at the blast length. Each pass stops at
 * the entity's head progress and fades by its tail, wake and peak values. A nested render-type
 * class holds the shared GL state: a scene texture copied from the framebuffer, the captured
 * projection matrix, and a distortion render type cached per texture id. The distortion pass must
 * run first, and the body pass lowers its own alpha when the distortion pass succeeds.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.HyugaJutsuEntities;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

import org.lwjgl.opengl.GL11;

/**
 * Groups the registration handler, the renderer and its render types; the private constructor
 * keeps it from being instantiated.
 */
@OnlyIn(Dist.CLIENT)
public final class HyugaJutsuEntityRenderer {

	private HyugaJutsuEntityRenderer() {
	}

	/**
	 * registerModels is a non-static subscriber method, so an instance of this class has to be
	 * registered on the bus that fires ModelRegistryEvent before the binding happens.
	 */
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// The constructor reference serves as the factory, so each renderer instance receives
			// the manager passed in by the registry.
			RenderingRegistry.registerEntityRenderingHandler(
					HyugaJutsuEntities.AIR_PALM_BLAST,
					AirPalmBlastRenderer::new);
		}
	}

	/**
	 * Stateless apart from its constants; all per-frame values are recomputed from the entity in
	 * each render call and passed down as parameters.
	 */
	@OnlyIn(Dist.CLIENT)
	public static class AirPalmBlastRenderer
			extends EntityRenderer<HyugaJutsuEntities.AirPalmBlastEntity> {

		/**
		 * Every vertex this renderer emits uses this constant as its light value instead of the
		 * packedLight argument.
		 */
		private static final int FULL_LIGHT = 15728880;
		/**
		 * Sampled by the accent ribbons and also reported as the entity's texture.
		 */
		private static final ResourceLocation THREAD_TEXTURE = new ResourceLocation(
				"iceeramen", "textures/effects/rasengan_thread.png");
		/**
		 * Accent ribbons use additive blending with the thread texture, and their quads are not
		 * sorted.
		 */
		private static final RenderType ACCENT_RENDER = HyugaAirPalmRenderTypes
				.additive("iceeramen_hyuga_air_palm_accents", THREAD_TEXTURE, false);
		/**
		 * The body, compression rings, head ring and burst ring all share this untextured,
		 * alpha-blended type.
		 */
		private static final RenderType HEAT_BODY_RENDER = HyugaAirPalmRenderTypes
				.translucentNoTexture("iceeramen_hyuga_air_palm_heat_body");
		private static final float TWO_PI = (float) Math.PI * 2.0F;

		public AirPalmBlastRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(HyugaJutsuEntities.AirPalmBlastEntity entity, float entityYaw,
				float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
			// A length of 0.1 or less draws nothing, and the super call is skipped as well.
			float length = entity.getBlastLength();
			if (length <= 0.1F) {
				return;
			}

			Vector3d direction = entity.getDirection();
			// right is a horizontal axis perpendicular to direction. up is derived from right and
			// direction, with world up as the fallback if the result is near zero. Together they
			// give the two axes used for every cross-section below.
			Vector3d right = right(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			// age adds partialTicks to an entity tick field, so every sine-based wobble, spin and
			// drift advances smoothly between ticks.
			float age = entity.field_70173_aa + partialTicks;
			float head = entity.getHeadProgress(partialTicks);
			float tail = entity.getTailProgress(partialTicks);
			float wake = entity.getWakeProgress(partialTicks);
			float impact = entity.getImpactProgress(partialTicks);
			float peak = entity.getPeakProgress(partialTicks);
			// With head above 0.01, the first ring (t0 = 0) of every tube loop is never cut off by
			// the head check.
			if (peak <= 0.01F || head <= 0.01F) {
				return;
			}

			// The order matters here: distortion copies the scene before anything of its own is
			// queued, and its boolean result drops the body alpha per unit of peak from 0.18 to
			// 0.095.
			boolean distorted = renderDistortion(entity, stack, buffer, direction, right, up,
					age, length, tail, head, wake, peak);
			renderReadableHeatVolume(entity, stack, buffer, direction, right, up, age, length,
					tail, head, wake, impact, peak, distorted);
			renderPressureAccents(entity, stack, buffer, direction, right, up, age, length, tail,
					head, wake, impact, peak);
			super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, packedLight);
		}

		@Override
		public ResourceLocation func_110775_a(
				HyugaJutsuEntities.AirPalmBlastEntity entity) {
			return THREAD_TEXTURE;
		}

		/**
		 * Returns true only when distortion quads were queued. It returns false if the buffer is
		 * not an IRenderTypeBuffer.Impl or if no scene texture exists yet.
		 */
		private boolean renderDistortion(HyugaJutsuEntities.AirPalmBlastEntity entity,
				MatrixStack stack, IRenderTypeBuffer buffer, Vector3d direction, Vector3d right,
				Vector3d up, float age, float length, float tail, float head, float wake,
				float peak) {
			// Both buffer calls and the scene copy need the concrete Impl type, so any other
			// buffer skips distortion entirely.
			if (!(buffer instanceof IRenderTypeBuffer.Impl)) {
				return false;
			}

			((IRenderTypeBuffer.Impl) buffer).func_228461_a_();
			// The copy is taken after the buffer call above and before any distortion quads are
			// queued, so the quads can never sample themselves.
			HyugaAirPalmRenderTypes.captureScene();
			int sceneTexId = HyugaAirPalmRenderTypes.getSceneTextureId();
			// captureScene leaves the id at -1 when there is no Minecraft instance or the window
			// has zero size and no texture was made earlier.
			if (sceneTexId < 0) {
				return false;
			}
			// The returned array is the static one shared by the render types, and each capture
			// overwrites it, so it is only valid for this frame.
			float[] projection = HyugaAirPalmRenderTypes.captureProjectionMatrix();

			// The render type is reused until the scene texture id changes, for example after a
			// window resize recreates the texture.
			IVertexBuilder builder = buffer.getBuffer(
					HyugaAirPalmRenderTypes.getDistortionRenderType(sceneTexId));
			// Level of detail sets the tessellation: near blasts get 30 rings by 18 panels,
			// mid-range 22 by 14, and far 14 by 10.
			int lod = getLod(entity);
			int rings = lod == 0 ? 30 : lod == 1 ? 22 : 14;
			int panels = lod == 0 ? 18 : lod == 1 ? 14 : 10;
			// Refraction strength is the UV shift per unit normal. At peak 1 it is 0.036 at LOD 0
			// and 0.036 × 0.66 ≈ 0.0238 at LOD 2.
			float strength = (0.018F + peak * 0.018F)
					* (lod == 0 ? 1.0F : lod == 1 ? 0.82F : 0.66F);
			// At peak 1 alpha is 0.70; at peak 0.5 it is (0.46 + 0.12) × 0.5 = 0.29.
			float alpha = (0.46F + peak * 0.24F) * peak;
			Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
			Matrix3f normalMatrix = stack.func_227866_c_().func_227872_b_();

			// Rings are cut at the head. For example, with 30 rings and head 0.41, ring 12 spans
			// 0.4 to 0.41 and ring 13 starts at 0.433, so the loop breaks there.
			for (int ring = 0; ring < rings; ring++) {
				float t0 = ring / (float) rings;
				float t1 = (ring + 1) / (float) rings;
				if (t0 > head) {
					break;
				}
				t1 = Math.min(t1, head);
				for (int panel = 0; panel < panels; panel++) {
					float a0 = TWO_PI * panel / panels;
					float a1 = TWO_PI * (panel + 1) / panels;
					// Each panel emits four corners in the order (t0,a0), (t1,a0), (t1,a1),
					// (t0,a1), making one quad. Each corner's alpha is faded by travelWindowFade
					// at that corner's own t.
					emitDistortionVertex(builder, matrix, normalMatrix, projection, direction, right,
							up, t0, a0, length, age, entity.getVisualSeed(), strength,
							alpha * travelWindowFade(t0, tail, head, wake));
					emitDistortionVertex(builder, matrix, normalMatrix, projection, direction, right,
							up, t1, a0, length, age, entity.getVisualSeed(), strength,
							alpha * travelWindowFade(t1, tail, head, wake));
					emitDistortionVertex(builder, matrix, normalMatrix, projection, direction, right,
							up, t1, a1, length, age, entity.getVisualSeed(), strength,
							alpha * travelWindowFade(t1, tail, head, wake));
					emitDistortionVertex(builder, matrix, normalMatrix, projection, direction, right,
							up, t0, a1, length, age, entity.getVisualSeed(), strength,
							alpha * travelWindowFade(t0, tail, head, wake));
				}
			}
			((IRenderTypeBuffer.Impl) buffer).func_228461_a_();
			return true;
		}

		/**
		 * Writes the body tube, the compression rings, the head ring and the optional burst ring
		 * into one builder of HEAT_BODY_RENDER. The distortionRendered flag dims the tube so it
		 * does not double the refraction tint.
		 */
		private void renderReadableHeatVolume(HyugaJutsuEntities.AirPalmBlastEntity entity,
				MatrixStack stack, IRenderTypeBuffer buffer, Vector3d direction, Vector3d right,
				Vector3d up, float age, float length, float tail, float head, float wake,
				float impact, float peak, boolean distortionRendered) {
			IVertexBuilder builder = buffer.getBuffer(HEAT_BODY_RENDER);
			int lod = getLod(entity);
			int rings = lod == 0 ? 20 : lod == 1 ? 14 : 9;
			int panels = lod == 0 ? 20 : lod == 1 ? 14 : 10;
			float bodyAlpha = peak * (distortionRendered ? 0.095F : 0.18F);
			Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
			Matrix3f normal = stack.func_227866_c_().func_227872_b_();

			// Uses the same head-clipped ring and panel pattern as the distortion tube, but with
			// coarser counts and its own vertex shape.
			for (int ring = 0; ring < rings; ring++) {
				float t0 = ring / (float) rings;
				float t1 = (ring + 1) / (float) rings;
				if (t0 > head) {
					break;
				}
				t1 = Math.min(t1, head);
				for (int panel = 0; panel < panels; panel++) {
					float a0 = TWO_PI * panel / panels;
					float a1 = TWO_PI * (panel + 1) / panels;
					emitHeatBodyVertex(builder, matrix, normal, direction, right, up, t0, a0,
							length, age, entity.getVisualSeed(),
							bodyAlpha * travelWindowFade(t0, tail, head, wake));
					emitHeatBodyVertex(builder, matrix, normal, direction, right, up, t1, a0,
							length, age, entity.getVisualSeed(),
							bodyAlpha * travelWindowFade(t1, tail, head, wake));
					emitHeatBodyVertex(builder, matrix, normal, direction, right, up, t1, a1,
							length, age, entity.getVisualSeed(),
							bodyAlpha * travelWindowFade(t1, tail, head, wake));
					emitHeatBodyVertex(builder, matrix, normal, direction, right, up, t0, a1,
							length, age, entity.getVisualSeed(),
							bodyAlpha * travelWindowFade(t0, tail, head, wake));
				}
			}

			// Bands sit at (band + 0.45) / ringBands; with 8 bands the first ones fall at t =
			// 0.05625 and 0.18125. Bands past the head end the loop, and bands whose window fade
			// is 0.05 or less are skipped.
			int ringBands = lod == 0 ? 8 : lod == 1 ? 5 : 3;
			for (int band = 0; band < ringBands; band++) {
				float t = (band + 0.45F) / ringBands;
				if (t > head) {
					break;
				}
				float fade = travelWindowFade(t, tail, head, wake);
				if (fade > 0.05F) {
					renderCompressionRing(builder, stack, direction, right, up, length, t, age,
							entity.getVisualSeed(), peak * fade);
				}
			}
			// Called unconditionally; the method itself returns early when head or peak is 0.01 or
			// less.
			renderTravelHeadRing(builder, stack, direction, right, up, length, head, age,
					entity.getVisualSeed(), peak);
			// The burst ring at the far end only appears while impact progress is positive, and
			// its strength scales with peak × impact.
			if (impact > 0.0F) {
				renderEndpointBurstRing(builder, stack, direction, right, up, length, age,
						entity.getVisualSeed(), peak * impact);
			}
		}

		/**
		 * Draws spiralling additive ribbons ("lanes") that wind around the tube. Each lane is
		 * split into separated dashes along t, and each dash is drawn as a camera-facing ribbon.
		 */
		private void renderPressureAccents(HyugaJutsuEntities.AirPalmBlastEntity entity,
				MatrixStack stack, IRenderTypeBuffer buffer, Vector3d direction, Vector3d right,
				Vector3d up, float age, float length, float tail, float head, float wake,
				float impact, float peak) {
			IVertexBuilder builder = buffer.getBuffer(ACCENT_RENDER);
			int lod = getLod(entity);
			int lanes = lod == 0 ? 16 : lod == 1 ? 10 : 6;
			int segments = lod == 0 ? 14 : lod == 1 ? 9 : 6;
			for (int lane = 0; lane < lanes; lane++) {
				// Lanes are spaced evenly around the circle, plus a per-lane jitter of up to ±0.38
				// radians. The jitter is derived from the visual seed, so it stays the same from
				// frame to frame.
				float lanePhase = (TWO_PI * lane / lanes)
						+ deterministicSigned(entity.getVisualSeed(), lane, 0) * 0.38F;
				// Lanes 0 to 7 are brighter and wider. At LOD 2 there are only 6 lanes, so all of
				// them use the bright, wide values.
				float laneAlpha = peak * (lane < 8 ? 0.42F : 0.28F);
				float width = lane < 8 ? 0.07F : 0.04F;
				for (int segment = 0; segment < segments; segment++) {
					// Each dash covers 15% to 90% of its slot, which leaves gaps. With 14
					// segments, segment 0 runs from t ≈ 0.0107 to t ≈ 0.0643.
					float t0 = (segment + 0.15F) / segments;
					float t1 = (segment + 0.90F) / segments;
					if (t0 > head) {
						break;
					}
					t1 = Math.min(t1, head);
					// The weaker end sets the dash fade, and dashes at or below 0.03 are skipped
					// so no near-invisible quads are emitted.
					float segmentFade = Math.min(travelWindowFade(t0, tail, head, wake),
							travelWindowFade(t1, tail, head, wake));
					if (segmentFade <= 0.03F) {
						continue;
					}
					Vector3d startPoint = pressurePoint(direction, right, up, length, t0,
							lanePhase, age, entity.getVisualSeed(), lane);
					Vector3d endPoint = pressurePoint(direction, right, up, length, t1,
							lanePhase, age, entity.getVisualSeed(), lane);
					// Width grows with t0: for a wide lane it is 0.07 × 0.65 ≈ 0.046 at the origin
					// and 0.07 × 1.30 = 0.091 at the end. The endpoint fades at both ends taper
					// the dashes near t = 0 and t = 1.
					drawRibbon(builder, stack, startPoint, endPoint,
							width * (0.65F + t0 * 0.65F), 176, 238, 255,
							clampAlpha(255.0F * laneAlpha * segmentFade * endpointFade(t0)
									* endpointFade(t1)));
				}
			}
		}

		/**
		 * Each body vertex sits on an elliptical cross-section whose vertical axis is 0.72 of the
		 * horizontal one. The cross-section is scaled by blastRadius(t) and a ±8% wobble, and
		 * centred on a drifting centreline.
		 */
		private static void emitHeatBodyVertex(IVertexBuilder builder, Matrix4f matrix,
				Matrix3f normalMatrix, Vector3d direction, Vector3d right, Vector3d up,
				float t, float angle, float length, float age, int seed, float alpha) {
			float radius = blastRadius(t);
			float wobble = 1.0F + 0.08F * MathHelper.func_76126_a(age * 1.10F + t * 16.0F
					+ angle * 2.7F + (seed & 63));
			Vector3d radial = right.func_186678_a(Math.cos(angle) * radius * wobble)
					.func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.72D * wobble));
			// The centreline sways sideways and vertically by an amount proportional to t, so it
			// stays fixed at the origin and drifts most at the far end.
			Vector3d center = direction.func_186678_a(length * t)
					.func_178787_e(right.func_186678_a(Math.sin(age * 0.18F + t * 6.0F
							+ (seed & 31)) * 0.075D * t))
					.func_178787_e(up.func_186678_a(Math.cos(age * 0.15F + t * 5.4F
							+ (seed & 47)) * 0.052D * t));
			Vector3d local = center.func_178787_e(radial);

			// The radial offset serves as the outward normal. A near-zero vector falls back to
			// world up so that normalising never divides by zero.
			Vector3f normal = new Vector3f((float) radial.field_72450_a,
					(float) radial.field_72448_b, (float) radial.field_72449_c);
			if (normal.func_195899_a() * normal.func_195899_a()
					+ normal.func_195900_b() * normal.func_195900_b()
					+ normal.func_195902_c() * normal.func_195902_c() < 1.0E-6F) {
				normal = new Vector3f(0.0F, 1.0F, 0.0F);
			}
			normal.func_229194_d_();
			Vector3f viewNormal = normal.func_229195_e_();
			viewNormal.func_229188_a_(normalMatrix);
			// edge is 1 where the view-space normal has no z component, which is the silhouette.
			// It falls to 0 once |z| reaches about 0.571 (1 / 1.75), so outlines read brighter
			// than faces seen head-on.
			float edge = 1.0F - MathHelper.func_76131_a(
					Math.abs(viewNormal.func_195902_c()) * 1.75F, 0.0F, 1.0F);
			float rib = 0.46F + 0.54F * MathHelper.func_76126_a(age * 5.7F + t * 38.0F
					+ angle * 3.0F);
			float endpoint = endpointFade(t);
			// The shading factor ranges from about 0.21 to 1.04 because rib spans −0.08 to 1.0.
			// clampAlpha caps the result at 255.
			int colorAlpha = clampAlpha(255.0F * alpha * endpoint
					* (0.22F + edge * 0.74F + rib * 0.08F));
			// UV is fixed at the centre because the body render type has no texture. Unlike the
			// distortion vertices, the position here is transformed by matrix as it is written.
			builder.func_227888_a_(matrix, (float) local.field_72450_a,
					(float) local.field_72448_b, (float) local.field_72449_c)
					.func_225586_a_(154, 236, 255, colorAlpha).func_225583_a_(0.5F, 0.5F)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
					.func_227887_a_(normalMatrix, viewNormal.func_195899_a(),
							viewNormal.func_195900_b(), viewNormal.func_195902_c())
					.func_181675_d();
		}

		/**
		 * Draws a dashed ring of 26 ribbon segments around the tube at position t. A segment is
		 * dropped whenever (i + seed) is divisible by 5; with seed 3 that removes i = 2, 7, 12, 17
		 * and 22.
		 */
		private static void renderCompressionRing(IVertexBuilder builder, MatrixStack stack,
				Vector3d direction, Vector3d right, Vector3d up, float length, float t,
				float age, int seed, float peak) {
			int points = 26;
			// The ring stays just inside the body, at 0.90 to 0.98 of blastRadius(t), and pulses
			// over time.
			float radius = blastRadius(t) * (0.94F + 0.04F * MathHelper.func_76126_a(
					age * 2.6F + t * 11.0F + (seed & 31)));
			float width = 0.025F + t * 0.018F;
			// At peak 1 and t = 0.5, endpointFade is 1, so alpha is (int) 45.9 = 45. A zero alpha
			// skips all the ribbon work.
			int alpha = clampAlpha(255.0F * peak * endpointFade(t) * 0.18F);
			if (alpha <= 0) {
				return;
			}
			for (int i = 0; i < points; i++) {
				// The whole ring turns by 0.2 radians per unit of age.
				float a0 = TWO_PI * i / points + age * 0.2F;
				float a1 = TWO_PI * (i + 1) / points + age * 0.2F;
				if ((i + seed) % 5 == 0) {
					continue;
				}
				Vector3d startPoint = direction.func_186678_a(length * t)
						.func_178787_e(right.func_186678_a(Math.cos(a0) * radius))
						.func_178787_e(up.func_186678_a(Math.sin(a0) * radius * 0.72D));
				Vector3d endPoint = direction.func_186678_a(length * t)
						.func_178787_e(right.func_186678_a(Math.cos(a1) * radius))
						.func_178787_e(up.func_186678_a(Math.sin(a1) * radius * 0.72D));
				drawRibbon(builder, stack, startPoint, endPoint, width, 208, 248, 255, alpha);
			}
		}

		/**
		 * Draws the bright leading ring at the head position. It grows with head: at head 1 the
		 * radius is 0.98 of blastRadius(1) and alpha is (int)(255 × 0.64) = 163 for peak 1.
		 */
		private static void renderTravelHeadRing(IVertexBuilder builder, MatrixStack stack,
				Vector3d direction, Vector3d right, Vector3d up, float length, float head,
				float age, int seed, float peak) {
			if (head <= 0.01F || peak <= 0.01F) {
				return;
			}
			int points = 34;
			float radius = blastRadius(head) * (0.82F + head * 0.16F);
			float width = 0.055F + head * 0.035F;
			int alpha = clampAlpha(255.0F * peak * (0.42F + head * 0.22F));
			// Spin adds a seed-based angle offset, so blasts with different seeds do not rotate in
			// step.
			float spin = age * 0.58F + (seed & 63) * 0.03F;
			for (int i = 0; i < points; i++) {
				if ((i + seed) % 7 == 0) {
					continue;
				}
				float a0 = TWO_PI * i / points + spin;
				float a1 = TWO_PI * (i + 1) / points + spin;
				// Each endpoint gets its own wobble, from 0.82 to 1.02 times the radius, which
				// makes the ring ripple instead of scaling evenly.
				float wobble0 = 0.92F + 0.10F * MathHelper.func_76126_a(
						age * 2.9F + a0 * 2.0F + head * 11.0F);
				float wobble1 = 0.92F + 0.10F * MathHelper.func_76126_a(
						age * 2.9F + a1 * 2.0F + head * 11.0F);
				Vector3d startPoint = direction.func_186678_a(length * head)
						.func_178787_e(right.func_186678_a(Math.cos(a0) * radius * wobble0))
						.func_178787_e(up.func_186678_a(Math.sin(a0) * radius * 0.72D * wobble0));
				Vector3d endPoint = direction.func_186678_a(length * head)
						.func_178787_e(right.func_186678_a(Math.cos(a1) * radius * wobble1))
						.func_178787_e(up.func_186678_a(Math.sin(a1) * radius * 0.72D * wobble1));
				drawRibbon(builder, stack, startPoint, endPoint, width, 218, 250, 255, alpha);
			}
		}

		/**
		 * Draws an expanding ring at the full blast length that rotates in the direction opposite
		 * to the other rings and skips every point where (i + seed) is divisible by 4.
		 */
		private static void renderEndpointBurstRing(IVertexBuilder builder, MatrixStack stack,
				Vector3d direction, Vector3d right, Vector3d up, float length, float age,
				int seed, float peak) {
			if (peak <= 0.01F) {
				return;
			}
			int points = 30;
			// Expansion ramps linearly from age 11 to age 17. At age 14, expand is 0.5, the radius
			// is 1.529 × 0.81 ≈ 1.24, and alpha at peak 1 is (int)(255 × 0.725 × 0.32) = 59.
			float expand = MathHelper.func_76131_a((age - 11.0F) / 6.0F, 0.0F, 1.0F);
			float radius = blastRadius(1.0F) * (0.58F + expand * 0.46F);
			float width = 0.035F + expand * 0.035F;
			int alpha = clampAlpha(255.0F * peak * (1.0F - expand * 0.55F) * 0.32F);
			Vector3d center = direction.func_186678_a(length);
			for (int i = 0; i < points; i++) {
				if ((i + seed) % 4 == 0) {
					continue;
				}
				float a0 = TWO_PI * i / points - age * 0.25F;
				float a1 = TWO_PI * (i + 1) / points - age * 0.25F;
				Vector3d startPoint = center.func_178787_e(
						right.func_186678_a(Math.cos(a0) * radius))
						.func_178787_e(up.func_186678_a(Math.sin(a0) * radius * 0.72D));
				Vector3d endPoint = center.func_178787_e(
						right.func_186678_a(Math.cos(a1) * radius))
						.func_178787_e(up.func_186678_a(Math.sin(a1) * radius * 0.72D));
				drawRibbon(builder, stack, startPoint, endPoint, width, 205, 246, 255, alpha);
			}
		}

		/**
		 * Builds one distortion vertex. The tube point is transformed by matrix, then projected by
		 * hand with the captured projection to find its screen UV. That UV is pushed along the
		 * projected normal so the scene texture appears refracted at the silhouette.
		 */
		private static void emitDistortionVertex(IVertexBuilder builder, Matrix4f matrix,
				Matrix3f normalMatrix, float[] projection, Vector3d direction, Vector3d right,
				Vector3d up, float t, float angle, float length, float age, int seed,
				float strength, float alpha) {
			float radius = blastRadius(t);
			// This shape matches the body vertex, but with a smaller wobble (±5.5%) and a smaller
			// centreline drift, so the refraction hugs the visible body.
			float wobble = 1.0F + 0.055F * MathHelper.func_76126_a(age * 1.65F + t * 18.0F
					+ angle * 2.0F + (seed & 31));
			Vector3d radial = right.func_186678_a(Math.cos(angle) * radius * wobble)
					.func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.72D * wobble));
			Vector3d center = direction.func_186678_a(length * t)
					.func_178787_e(right.func_186678_a(Math.sin(age * 0.12F + t * 7.0F
							+ (seed & 15)) * 0.055D * t))
					.func_178787_e(up.func_186678_a(Math.cos(age * 0.15F + t * 6.2F
							+ (seed & 23)) * 0.038D * t));
			Vector3d local = center.func_178787_e(radial);
			Vector4f pos = new Vector4f((float) local.field_72450_a,
					(float) local.field_72448_b, (float) local.field_72449_c, 1.0F);
			// From this point pos holds transformed coordinates. Both the projection and the final
			// vertex use them, which is why the vertex is written later without a matrix.
			pos.func_229372_a_(matrix);

			// Project the vertex into NDC using the captured projection matrix.
			// This gives screen-space UVs for the scene texture sample.
			// OpenGL matrices are column-major: projection[col*4 + row].
			float clipX = projection[0] * pos.func_195910_a()
					+ projection[4] * pos.func_195913_b()
					+ projection[8] * pos.func_195914_c()
					+ projection[12];
			float clipY = projection[1] * pos.func_195910_a()
					+ projection[5] * pos.func_195913_b()
					+ projection[9] * pos.func_195914_c()
					+ projection[13];
			float clipW = projection[3] * pos.func_195910_a()
					+ projection[7] * pos.func_195913_b()
					+ projection[11] * pos.func_195914_c()
					+ projection[15];
			float u = 0.5F;
			float v = 0.5F;
			// When clipW is near zero, the perspective divide is skipped and the UV stays at the
			// screen centre. Otherwise NDC maps to [0,1]: an NDC x of 0.2 gives u = 0.6.
			if (Math.abs(clipW) > 0.001F) {
				float invW = 1.0F / clipW;
				u = clipX * invW * 0.5F + 0.5F;
				v = clipY * invW * 0.5F + 0.5F;
			}

			// Project the surface normal (view space) to screen space to
			// determine the refraction direction along the silhouette.
			Vector3f normal = new Vector3f((float) radial.field_72450_a,
					(float) radial.field_72448_b, (float) radial.field_72449_c);
			if (normal.func_195899_a() * normal.func_195899_a()
					+ normal.func_195900_b() * normal.func_195900_b()
					+ normal.func_195902_c() * normal.func_195902_c() < 1.0E-6F) {
				normal = new Vector3f(0.0F, 1.0F, 0.0F);
			}
			normal.func_229194_d_();
			Vector3f viewNormal = normal.func_229195_e_();
			viewNormal.func_229188_a_(normalMatrix);

			// Project the 3D normal to clip space for screen-space refraction.
			float nProjX = projection[0] * viewNormal.func_195899_a()
					+ projection[4] * viewNormal.func_195900_b()
					+ projection[8] * viewNormal.func_195902_c();
			float nProjY = projection[1] * viewNormal.func_195899_a()
					+ projection[5] * viewNormal.func_195900_b()
					+ projection[9] * viewNormal.func_195902_c();
			float nLen = MathHelper.func_76129_c(nProjX * nProjX + nProjY * nProjY);
			if (nLen > 0.001F) {
				nProjX /= nLen;
				nProjY /= nLen;
			}

			float px = pos.func_195910_a();
			float py = pos.func_195913_b();
			float pz = pos.func_195914_c();
			// vibrate is a sum of three sines with a combined amplitude of at most 0.88, so the
			// factor (1 + vibrate) stays between 0.12 and 1.88. The factor varies with position
			// and age, which makes the refraction shimmer.
			float vibrate = 0.42F * MathHelper.func_76126_a(
					age * 3.10F + px * 19.0F + py * 23.0F + pz * 13.0F)
					+ 0.28F * MathHelper.func_76126_a(
							age * 5.20F - px * 27.0F + py * 17.0F - pz * 21.0F)
					+ 0.18F * MathHelper.func_76126_a(
							age * 8.70F + px * 41.0F - py * 31.0F + pz * 29.0F);
			// cross adds a sideways shift of at most ±0.36 × strength, perpendicular to the
			// projected normal.
			float cross = 0.24F * MathHelper.func_76126_a(
					age * 4.00F + px * 21.0F + py * 14.0F - pz * 33.0F)
					+ 0.12F * MathHelper.func_76126_a(
							age * 7.10F - px * 36.0F + pz * 20.0F);
			float edge = 1.0F - MathHelper.func_76131_a(
					Math.abs(viewNormal.func_195902_c()) * 1.4F, 0.0F, 1.0F);
			// When |z| is 0, edge is 1 and fade is 0.70 before endpointFade. When |z| is 0.5, the
			// sum reaches 0.25 + 1.1 + 0.135 and clamps to 1.
			float fade = endpointFade(t) * MathHelper.func_76131_a(
					0.25F + Math.abs(viewNormal.func_195902_c()) * 2.2F + edge * 0.45F,
					0.0F, 1.0F);

			// Refract the projected normal through the scene texture.
			u += nProjX * strength * (1.0F + vibrate) - nProjY * strength * cross;
			v += nProjY * strength * (1.0F + vibrate) + nProjX * strength * cross;

			// Clamping just inside [0,1] keeps samples on the texture even when the offset pushes
			// past the screen edge.
			u = MathHelper.func_76131_a(u, 0.001F, 0.999F);
			v = MathHelper.func_76131_a(v, 0.001F, 0.999F);

			// The vertex colour is a fixed pale blue, and its alpha is the per-ring alpha times
			// the silhouette and endpoint fade.
			builder.func_225582_a_(pos.func_195910_a(), pos.func_195913_b(), pos.func_195914_c())
					.func_227885_a_(0.62F, 0.90F, 1.0F, alpha * fade)
					.func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_)
					.func_227886_a_(FULL_LIGHT)
					.func_225584_a_(viewNormal.func_195899_a(), viewNormal.func_195900_b(),
							viewNormal.func_195902_c()).func_181675_d();
		}

		/**
		 * Returns the point on a lane's spiral at t. For lane 0 the angle gains t × 2π × 2.15, so
		 * the lane winds about 2.15 times over the full length, and the winding also turns with
		 * age.
		 */
		private static Vector3d pressurePoint(Vector3d direction, Vector3d right, Vector3d up,
				float length, float t, float lanePhase, float age, int seed, int lane) {
			float spiral = lanePhase + age * (0.42F + (lane % 3) * 0.08F)
					+ t * TWO_PI * (2.15F + (lane % 4) * 0.22F);
			// Each lane sits at 0.66 to 0.90 of blastRadius(t), depending on its seeded offset.
			float radius = blastRadius(t) * (0.78F + deterministicSigned(seed, lane, 2) * 0.12F);
			Vector3d radial = right.func_186678_a(Math.cos(spiral) * radius)
					.func_178787_e(up.func_186678_a(Math.sin(spiral) * radius * 0.72D));
			// A small wave displacement, scaled by t, bends the lanes more toward the far end.
			Vector3d wave = right.func_186678_a(
					Math.sin(age * 0.35F + t * 8.0F + lanePhase) * 0.09D * t)
					.func_178787_e(up.func_186678_a(
							Math.cos(age * 0.31F + t * 6.0F + lanePhase) * 0.055D * t));
			return direction.func_186678_a(length * t).func_178787_e(radial).func_178787_e(wave);
		}

		/**
		 * Draws a quad from start to end that is width wide on each side and faces the camera. The
		 * start edge has the given alpha and the end edge has alpha 0, so each ribbon fades along
		 * its length. Zero alpha and near-zero-length segments are skipped.
		 */
		private static void drawRibbon(IVertexBuilder builder, MatrixStack stack, Vector3d start,
				Vector3d end, float width, int red, int green, int blue, int alpha) {
			if (alpha <= 0) {
				return;
			}
			Vector3d axis = end.func_178788_d(start);
			if (axis.func_189985_c() < 1.0E-6D) {
				return;
			}
			Minecraft minecraft = Minecraft.func_71410_x();
			// The view vector comes from minecraft.field_71460_t when it exists; otherwise (0, 0,
			// −1) is used. Negating it gives a direction toward the viewer.
			Vector3f look = minecraft != null && minecraft.field_71460_t != null
					? minecraft.field_71460_t.func_215316_n().func_227996_l_()
					: new Vector3f(0.0F, 0.0F, -1.0F);
			Vector3d camera = new Vector3d(-look.func_195899_a(), -look.func_195900_b(),
					-look.func_195902_c());
			// Entity render translation is already applied via the MatrixStack, so
			// do not subtract the camera from these entity-local coordinates.
			Vector3d worldStart = start;
			Vector3d toCamera = safeNormalize(camera, new Vector3d(0.0D, 1.0D, 0.0D));
			// side is derived from the segment axis and toCamera, normalised with world up as the
			// fallback, then scaled to width. This turns the ribbon's broad face toward the
			// viewer.
			Vector3d side = safeNormalize(axis.func_72431_c(toCamera),
					new Vector3d(0.0D, 1.0D, 0.0D)).func_186678_a(width);
			Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
			Matrix3f normal = stack.func_227866_c_().func_227872_b_();
			// The corners go start+side, start−side, end−side, end+side, with U running 0 to 1
			// along the ribbon and V running across it.
			vertex(builder, matrix, normal, worldStart.func_178787_e(side), 0.0F, 0.0F,
					red, green, blue, alpha);
			vertex(builder, matrix, normal, worldStart.func_178788_d(side), 0.0F, 1.0F,
					red, green, blue, alpha);
			vertex(builder, matrix, normal, end.func_178788_d(side), 1.0F, 1.0F,
					red, green, blue, 0);
			vertex(builder, matrix, normal, end.func_178787_e(side), 1.0F, 0.0F,
					red, green, blue, 0);
		}

		/**
		 * Every ribbon vertex gets a fixed up normal, the default overlay and FULL_LIGHT.
		 */
		private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal,
				Vector3d pos, float u, float v, int red, int green, int blue, int alpha) {
			builder.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b,
					(float) pos.field_72449_c).func_225586_a_(red, green, blue, alpha)
					.func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_)
					.func_227886_a_(FULL_LIGHT)
					.func_227887_a_(normal, 0.0F, 1.0F, 0.0F)
					.func_181675_d();
		}

		/**
		 * Picks the detail level from the local player's squared distance to the entity. Under 24
		 * blocks (576) gives 0, under 56 blocks (3136) gives 1, and anything farther gives 2. With
		 * no client or player it returns 1.
		 */
		private static int getLod(HyugaJutsuEntities.AirPalmBlastEntity entity) {
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null || minecraft.field_71439_g == null) {
				return 1;
			}
			double distanceSq = minecraft.field_71439_g.func_70068_e(entity);
			return distanceSq < 24.0D * 24.0D ? 0 : distanceSq < 56.0D * 56.0D ? 1 : 2;
		}

		/**
		 * A smoothstep curve that swells from 0.30 at t = 0 to 0.975 at t = 0.5 and about 1.48 at
		 * t = 0.78. Past 0.78 a linear term slows the growth, so t = 1 gives 1.65 − 0.121 ≈ 1.529.
		 * Inputs outside [0,1] are clamped.
		 */
		private static float blastRadius(float t) {
			float x = MathHelper.func_76131_a(t, 0.0F, 1.0F);
			float eased = x * x * (3.0F - 2.0F * x);
			return 0.30F + eased * 1.35F
					- Math.max(0.0F, x - 0.78F) * 0.55F;
		}

		/**
		 * Rises from 0 at t = 0 to 1 at t = 0.2, holds 1 until t = 0.75, then falls to 0 at t = 1.
		 * For example, t = 0.1 gives 0.5 and t = 0.9 gives 0.4.
		 */
		private static float endpointFade(float t) {
			return MathHelper.func_76131_a(t * 5.0F, 0.0F, 1.0F)
					* MathHelper.func_76131_a((1.0F - t) * 4.0F, 0.0F, 1.0F);
		}

		/**
		 * Returns 0 ahead of the head. Between tail and head the value rises linearly from 0.38 to
		 * 1. Behind the tail it falls off quadratically from at most 0.18. Every branch is scaled
		 * by wake.
		 */
		private static float travelWindowFade(float t, float tail, float head, float wake) {
			if (t > head) {
				return 0.0F;
			}
			// The 0.035 floor prevents dividing by zero when tail catches up with head. With tail
			// 0.3 and head 0.6, t = 0.45 gives x = 0.5 and a fade of 0.69 × wake.
			float window = Math.max(0.035f, head - tail);
			if (t >= tail) {
				float x = MathHelper.func_76131_a((t - tail) / window, 0.0f, 1.0f);
				return (0.38F + 0.62F * x) * wake;
			}
			// For the same window, wakeDistance is max(0.12, 0.405) = 0.405, so t = 0.1 gives x ≈
			// 0.506 and a fade of about 0.046 × wake.
			float wakeDistance = Math.max(0.12F, window * 1.35F);
			float x = MathHelper.func_76131_a(1.0F - (tail - t) / wakeDistance, 0.0F, 1.0F);
			return x * x * 0.18F * wake;
		}

		private static int clampAlpha(float alpha) {
			// Truncates toward zero before clamping, so 45.9 becomes 45 and negative inputs become
			// 0.
			return MathHelper.func_76125_a((int) alpha, 0, 255);
		}

		/**
		 * Hashes seed, index and salt into a value from −1 to 1. The same inputs always give the
		 * same result, so seeded jitter does not flicker between frames. The low 16 bits map 0 to
		 * −1 and 65535 to 1.
		 */
		private static float deterministicSigned(int seed, int index, int salt) {
			// Each int operand is widened to long before its multiplication, so the products are
			// computed in 64 bits.
			long value = seed * 341873128712L ^ index * 132897987541L ^ salt * 42317861L;
			value ^= value >> 13;
			value *= 1274126177L;
			value ^= value >> 16;
			return (float) ((value & 0xffffL) / 32767.5D - 1.0D);
		}

		/**
		 * Gives a horizontal vector perpendicular to forward: a direction of (1,0,0) yields
		 * (0,0,1). A vertical forward gives a near-zero vector, and the world X axis is used
		 * instead.
		 */
		private static Vector3d right(Vector3d forward) {
			Vector3d right = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
			if (right.func_189985_c() < 1.0E-6D) {
				right = new Vector3d(1.0D, 0.0D, 0.0D);
			}
			return safeNormalize(right, new Vector3d(1.0D, 0.0D, 0.0D));
		}

		/**
		 * Normalises vector, or returns the normalised fallback when vector is null or near zero.
		 */
		private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
			return vector == null || vector.func_189985_c() <= 1.0E-6D
					? fallback.func_72432_b() : vector.func_72432_b();
		}
	}

	/**
	 * Extends RenderType only so the builders below can reach its protected state fields and
	 * factory. Its static fields hold the scene texture, the projection capture and the distortion
	 * cache shared by all renderer instances.
	 */
	@OnlyIn(Dist.CLIENT)
	private static class HyugaAirPalmRenderTypes extends RenderType {

		/**
		 * A placeholder location for the distortion TextureState, whose overridden setup binds the
		 * scene texture instead.
		 */
		private static final ResourceLocation DUMMY_TEXTURE = new ResourceLocation(
				"iceeramen", "textures/effects/rasengan_thread.png");
		/**
		 * Holds the 16 floats of a 4x4 matrix for glGetFloatv, which takes an NIO buffer instead
		 * of an array.
		 */
		private static final java.nio.FloatBuffer PROJECTION_BUFFER =
				org.lwjgl.BufferUtils.createFloatBuffer(16);
		private static final float[] PROJECTION_MATRIX = new float[16];
		/**
		 * −1 means no texture has been created. The size fields record what the texture was
		 * allocated for, so a window resize can be detected.
		 */
		private static int sceneTextureId = -1;
		private static int sceneTexWidth = 0;
		private static int sceneTexHeight = 0;
		/**
		 * Holds the distortion render type together with the texture id it was built for.
		 */
		private static RenderType cachedDistortionType = null;
		private static int cachedSceneTexId = -1;

		/**
		 * Source-alpha by ONE blending adds colour onto the scene, so overlapping ribbons
		 * brighten. Teardown restores the default blend function.
		 */
		private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY =
				new RenderState.TransparencyState(
						"iceeramen_hyuga_air_palm_additive",
						() -> {
							RenderSystem.enableBlend();
							RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
									GlStateManager.DestFactor.ONE);
						},
						() -> {
							RenderSystem.disableBlend();
							RenderSystem.defaultBlendFunc();
						});
		/**
		 * RGB blends by source alpha over the scene, while the destination alpha channel
		 * accumulates with ONE and 1 − source alpha.
		 */
		private static final RenderState.TransparencyState DISTORTION_TRANSPARENCY =
				new RenderState.TransparencyState(
						"iceeramen_hyuga_air_palm_distortion_blend",
						() -> {
							RenderSystem.enableBlend();
							RenderSystem.blendFuncSeparate(
									GlStateManager.SourceFactor.SRC_ALPHA,
									GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
									GlStateManager.SourceFactor.ONE,
									GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
						},
						() -> {
							RenderSystem.disableBlend();
							RenderSystem.defaultBlendFunc();
						});
		/**
		 * Uses the same blend setup as the distortion state under its own name, which keeps the
		 * heat body's render state separate.
		 */
		private static final RenderState.TransparencyState HEAT_TRANSPARENCY =
				new RenderState.TransparencyState(
						"iceeramen_hyuga_air_palm_heat_transparency",
						() -> {
							RenderSystem.enableBlend();
							RenderSystem.blendFuncSeparate(
									GlStateManager.SourceFactor.SRC_ALPHA,
									GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
									GlStateManager.SourceFactor.ONE,
									GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
						},
						() -> {
							RenderSystem.disableBlend();
							RenderSystem.defaultBlendFunc();
						});

		private HyugaAirPalmRenderTypes(String name, VertexFormat format, int drawMode,
				int bufferSize, boolean useDelegate, boolean needsSorting,
				Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask,
					clearTask);
		}

		/**
		 * Makes sure a scene texture exists at the window's current size, then copies the current
		 * framebuffer into it. Each call does a full-screen copy.
		 */
		private static void captureScene() {
			Minecraft minecraft = Minecraft.func_71410_x();
			if (minecraft == null) {
				return;
			}
			MainWindow window = minecraft.func_228018_at_();
			int width = window.func_198109_k();
			int height = window.func_198091_l();
			if (width <= 0 || height <= 0) {
				return;
			}
			if (sceneTextureId < 0 || sceneTexWidth != width || sceneTexHeight != height) {
				if (sceneTextureId >= 0) {
					// On a resize the old texture is deleted before a new one is generated. The
					// changed id then invalidates the cached distortion render type.
					org.lwjgl.opengl.GL11.glDeleteTextures(sceneTextureId);
				}
				sceneTextureId = org.lwjgl.opengl.GL11.glGenTextures();
				RenderSystem.bindTexture(sceneTextureId);
				// Allocates storage of the right size with no data, because the copy below fills
				// it.
				org.lwjgl.opengl.GL11.glTexImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
						0, org.lwjgl.opengl.GL14.GL_RGBA8, width, height, 0,
						org.lwjgl.opengl.GL11.GL_RGBA,
						org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
				org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
						org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER,
						org.lwjgl.opengl.GL11.GL_LINEAR);
				org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
						org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER,
						org.lwjgl.opengl.GL11.GL_LINEAR);
				org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
						org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S,
						org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
				org.lwjgl.opengl.GL11.glTexParameteri(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
						org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T,
						org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
				sceneTexWidth = width;
				sceneTexHeight = height;
			}
			RenderSystem.bindTexture(sceneTextureId);
			// Copies from the read buffer's origin over the full window. The texture is then
			// unbound so that later texture state does not inherit it.
			org.lwjgl.opengl.GL11.glCopyTexSubImage2D(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
					0, 0, 0, 0, 0, width, height);
			RenderSystem.bindTexture(0);
		}

		private static int getSceneTextureId() {
			return sceneTextureId;
		}

		private static float[] captureProjectionMatrix() {
			PROJECTION_BUFFER.clear();
			org.lwjgl.opengl.GL11.glGetFloatv(org.lwjgl.opengl.GL11.GL_PROJECTION_MATRIX,
					PROJECTION_BUFFER);
			PROJECTION_BUFFER.rewind();
			PROJECTION_BUFFER.get(PROJECTION_MATRIX);
			return PROJECTION_MATRIX;
		}

		/**
		 * The render type is rebuilt only when the texture id differs from the cached one.
		 */
		private static RenderType getDistortionRenderType(int sceneTexId) {
			if (cachedDistortionType == null || cachedSceneTexId != sceneTexId) {
				cachedSceneTexId = sceneTexId;
				cachedDistortionType = RenderType.func_228633_a_(
						"iceeramen_hyuga_air_palm_distortion",
						DefaultVertexFormats.field_227849_i_,
						GL11.GL_QUADS,
						65536,
						true,
						false,
						RenderType.State.func_228694_a_()
								.func_228724_a_(new RenderState.TextureState(DUMMY_TEXTURE,
										false, false) {
									@Override
									public void func_228547_a_() {
										RenderSystem.enableTexture();
										// cachedSceneTexId is read when the state is set up, not
										// when the type is built, so it always binds the current
										// cached id.
										RenderSystem.bindTexture(cachedSceneTexId);
										org.lwjgl.opengl.GL11.glTexParameteri(
												org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
												org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER,
												org.lwjgl.opengl.GL11.GL_LINEAR);
										org.lwjgl.opengl.GL11.glTexParameteri(
												org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
												org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER,
												org.lwjgl.opengl.GL11.GL_LINEAR);
										org.lwjgl.opengl.GL11.glTexParameteri(
												org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
												org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S,
												org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
										org.lwjgl.opengl.GL11.glTexParameteri(
												org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
												org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T,
												org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE);
									}

									@Override
									public void func_228549_b_() {
									}
								})
								.func_228726_a_(DISTORTION_TRANSPARENCY)
								.func_228715_a_(field_228494_D_)
								.func_228727_a_(field_228496_F_)
								.func_228714_a_(field_228491_A_)
								.func_228719_a_(field_228529_u_)
								.func_228722_a_(field_228531_w_)
								.func_228716_a_(field_228533_y_)
								.func_228728_a_(false));
			}
			return cachedDistortionType;
		}

		/**
		 * An additive, textured quad type. The caller decides whether quads are sorted. The final
		 * state flag is true here, unlike the other two types.
		 */
		private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
			return RenderType.func_228633_a_(
					name,
					DefaultVertexFormats.field_227849_i_,
					GL11.GL_QUADS,
					65536,
					true,
					sorting,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ADDITIVE_TRANSPARENCY)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_)
							.func_228728_a_(true));
		}

		/**
		 * Uses the same state fields as additive, but with field_228523_o_ in place of a texture,
		 * HEAT_TRANSPARENCY for blending, and unsorted quads.
		 */
		private static RenderType translucentNoTexture(String name) {
			return RenderType.func_228633_a_(
					name,
					DefaultVertexFormats.field_227849_i_,
					GL11.GL_QUADS,
					65536,
					true,
					false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(field_228523_o_)
							.func_228726_a_(HEAT_TRANSPARENCY)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_)
							.func_228728_a_(false));
		}
	}
}
