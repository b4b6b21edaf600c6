/*
 * Draws a lightning-ball projectile on the client as stacked, additively blended geometry: a
 * tinted body sphere, a scrolling textured core and shell, faint glow spheres, orbit rings,
 * wrapping ribbons, corona spikes, force rays, surface arcs and a wake that trails opposite the
 * motion. ModelRegisterHandler hands the entity type a factory that builds CustomRender, and its
 * render method derives a fade from entity age, a seed phase and a flickering radius, then passes
 * them to the drawing helpers. Sphere pieces end in addSphereVertex; flat pieces go through
 * drawLayeredRibbon, drawRibbon or addQuad and end in addVertex. All vertex colours are 0–255
 * integers. Scatter comes from random01, a pure function of seed, index and salt, so each ball
 * keeps a stable layout that only age animates. The render types all come from
 * LightningBallRenderTypes.additive and share one blend state.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.LightningBallProjectiles;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class LightningBallRenderer {
	/**
	 * Holds a non-static subscriber, so the model event reaches it only through an instance
	 * registered on an event bus.
	 */
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Each renderer manager passed to the lambda gets its own CustomRender for the
			// LIGHTNING_BALL entity type.
			RenderingRegistry.registerEntityRenderingHandler(
					LightningBallProjectiles.LIGHTNING_BALL,
					renderManager -> new CustomRender(renderManager));
		}
	}

	/**
	 * Builds the whole effect again every frame from age, seed and motion; apart from the static
	 * tables and render types, no state survives between frames.
	 */
	@OnlyIn(Dist.CLIENT)
	public static class CustomRender extends EntityRenderer<LightningBallProjectiles.LightningBallProjectile> {

		/**
		 * Passed as the light value for every vertex, and to the superclass call, in place of the
		 * packedLightIn the method receives.
		 */
		private static final int FULL_LIGHT = 0x00F000F0;
		/**
		 * RINGS bands of latitude and SEGMENTS slices of longitude make one sphere, so a full
		 * sphere is 12 × 28 = 336 quads.
		 */
		private static final int RINGS = 12;
		private static final int SEGMENTS = 28;
		private static final int ORBIT_SEGMENTS = 28;

		/**
		 * Three wrap strands of 36 segments each give 108 ribbon pieces, each drawn three times by
		 * drawLayeredRibbon.
		 */
		private static final int WRAP_STRANDS = 3;
		private static final int WRAP_SEGMENTS = 36;

		/**
		 * Counts for the three loops of radial and surface strokes; each stroke costs three quads.
		 */
		private static final int SURFACE_ARC_COUNT = 18;
		private static final int FORCE_RAY_COUNT = 24;
		private static final int CORONA_SPIKE_COUNT = 20;

		/**
		 * The wake has three spiral strands of this many segments, plus the stated number of fixed
		 * streaks.
		 */
		private static final int WAKE_STREAM_SEGMENTS = 8;
		private static final int WAKE_RESIDUAL_STREAKS = 10;

		/**
		 * The tables hold RINGS + 1 and SEGMENTS + 1 entries, so the last index repeats the first
		 * angle plus a half or full turn and closes the sphere seam without wrapping the index.
		 */
		private static final float[] SPHERE_PHI = buildPhiTable();
		private static final float[] SPHERE_SIN_PHI = buildSinPhiTable();
		private static final float[] SPHERE_COS_PHI = buildCosPhiTable();
		private static final float[] SPHERE_THETA = buildThetaTable();
		private static final float[] SPHERE_SIN_THETA = buildSinThetaTable();
		private static final float[] SPHERE_COS_THETA = buildCosThetaTable();

		private static final ResourceLocation CLEAN_LIGHT_TEXTURE =
				new ResourceLocation("minecraft", "textures/block/white_concrete.png");

		private static final ResourceLocation CORE_TEXTURE =
				new ResourceLocation("iceeramen", "textures/entity/lightning_ball_storm_core.png");

		private static final ResourceLocation SHELL_TEXTURE =
				new ResourceLocation("iceeramen", "textures/entity/lightning_ball_energy_shell.png");

		private static final ResourceLocation ARC_TEXTURE =
				CLEAN_LIGHT_TEXTURE;

		private static final ResourceLocation GLOW_TEXTURE =
				new ResourceLocation("iceeramen", "textures/particle/lightning_ball_flash_1.png");

		/**
		 * Body, core and arc render types do not sort; shell and glow pass true for sorting.
		 */
		private static final RenderType BODY_RENDER =
				LightningBallRenderTypes.additive("iceeramen_lightning_ball_body", CLEAN_LIGHT_TEXTURE, false);

		private static final RenderType CORE_RENDER =
				LightningBallRenderTypes.additive("iceeramen_lightning_ball_core", CORE_TEXTURE, false);

		private static final RenderType SHELL_RENDER =
				LightningBallRenderTypes.additive("iceeramen_lightning_ball_energy_shell", SHELL_TEXTURE, true);

		private static final RenderType ARC_RENDER =
				LightningBallRenderTypes.additive("iceeramen_lightning_ball_arc", ARC_TEXTURE, false);

		private static final RenderType GLOW_RENDER =
				LightningBallRenderTypes.additive("iceeramen_lightning_ball_glow", GLOW_TEXTURE, true);

		public CustomRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(
				LightningBallProjectiles.LightningBallProjectile entityIn,
				float entityYaw,
				float partialTicks,
				MatrixStack matrixStackIn,
				IRenderTypeBuffer bufferIn,
				int packedLightIn
		) {
			// Age counts whole ticks plus the partial tick, so every animation term moves smoothly
			// between ticks.
			final float age = entityIn.field_70173_aa + partialTicks;
			final float life = MathHelper.func_76131_a(age / 60.0F, 0.0F, 1.0F);

			// Full strength until 82% of a 60-tick life, then a linear drop to zero: at age 57,
			// life is 0.95 and fade is (1 − 0.95) / 0.18 ≈ 0.28.
			final float fade =
					life < 0.82F
							? 1.0F
							: MathHelper.func_76131_a((1.0F - life) / 0.18F, 0.0F, 1.0F);

			// Past this point, scaled alphas such as fade × 9 would round to zero, so nothing is
			// drawn.
			if (fade <= 0.01F) {
				return;
			}

			int seed = entityIn.getLightningBallSeed();
			// Masking to the low 11 bits keeps the phase between 0 and 2047 × 0.008 ≈ 16.4,
			// whatever the sign or size of the seed.
			float seedPhase = (seed & 0x7FF) * 0.008F;

			// Starts at 0.94 and adds two terms scaled by 0.055 and 0.025 at different rates; the
			// seed offset keeps neighbouring balls out of step.
			float flicker =
					0.94F
							+ MathHelper.func_76126_a(age * 1.18F + seedPhase) * 0.055F
							+ MathHelper.func_76126_a(age * 2.35F + seedPhase * 0.60F) * 0.025F;

			// Every layer below sizes itself from this one value, so all of them pulse together.
			float radius = 0.54F * flicker;

			IVertexBuilder body = bufferIn.getBuffer(BODY_RENDER);

			// Starts a stack level for the two spin rotations; all layers up to the matching
			// closing call share this spun frame, and the wake after it does not.
			matrixStackIn.func_227860_a_();

			// The factor 57.29578 (180/π) turns the radian seed phase into degrees, the unit these
			// rotation calls take.
			matrixStackIn.func_227863_a_(
					Vector3f.field_229181_d_.func_229187_a_(age * 13.0F + seedPhase * 57.29578F)
			);

			matrixStackIn.func_227863_a_(
					Vector3f.field_229179_b_.func_229187_a_(age * 7.0F + 31.0F)
			);

			// Blue body sphere, brighter towards the middle band.
			drawOpaqueBodySphere(
					matrixStackIn,
					body,
					radius * 1.06F,
					age,
					seed
			);

			// Bright textured inner core.
			IVertexBuilder core = bufferIn.getBuffer(CORE_RENDER);
			// The core keeps alpha 255 and ignores fade, so only the shell, glow and strokes dim
			// near the end of life.
			drawTexturedSphere(
					matrixStackIn,
					core,
					radius * 0.96F,
					age,
					seed,
					age * 0.011F,
					age * 0.0025F,
					255,
					255,
					255,
					255,
					0.020F
			);

			// Intense electric energy shell.
			IVertexBuilder shell = bufferIn.getBuffer(SHELL_RENDER);
			// The shell uses a different seed and a reversed u scroll from the core, so the two
			// textures slide past each other.
			drawTexturedSphere(
					matrixStackIn,
					shell,
					radius * 1.38F,
					age,
					seed ^ 0x49,
					-age * 0.020F,
					age * 0.0030F,
					175,
					238,
					255,
					(int) (fade * 132.0F),
					0.046F
			);

			// Two faint bloom layers.
			IVertexBuilder glow = bufferIn.getBuffer(GLOW_RENDER);
			// Two larger spheres with low alphas (at most 24 and 9) add only a faint haze;
			// drawGlowSphere returns early once the scaled alpha reaches zero.
			drawGlowSphere(
					matrixStackIn,
					glow,
					radius * 1.56F,
					72,
					184,
					255,
					(int) (fade * 24.0F),
					age,
					seed ^ 0x29
			);

			drawGlowSphere(
					matrixStackIn,
					glow,
					radius * 2.05F,
					34,
					132,
					255,
					(int) (fade * 9.0F),
					age,
					seed ^ 0x3F
			);

			// Ribbon strands wrapping around the body, plus short hooks reaching inward.
			IVertexBuilder arc = bufferIn.getBuffer(ARC_RENDER);
			// Ribbons get the unscaled fade and compute their own per-segment alpha from it; the
			// other stroke helpers take an alpha already scaled by fade.
			drawInfinityWrapRibbons(
					matrixStackIn,
					arc,
					radius,
					age,
					seed,
					fade
			);

			// Four orbital rings with clearly different tilt and speed.
			drawOrbitRing(matrixStackIn, arc, radius * 1.08F, 0.034F, 18.0F, age * 32.0F + seedPhase * 40.0F, 160, 238, 255, (int) (fade * 158.0F));
			drawOrbitRing(matrixStackIn, arc, radius * 0.94F, 0.028F, -42.0F, -age * 39.0F + seedPhase * 22.0F, 238, 252, 255, (int) (fade * 176.0F));
			drawOrbitRing(matrixStackIn, arc, radius * 1.24F, 0.022F, 68.0F, age * 45.0F - seedPhase * 17.0F, 72, 176, 255, (int) (fade * 116.0F));
			drawOrbitRing(matrixStackIn, arc, radius * 0.74F, 0.017F, -72.0F, age * 61.0F + seedPhase * 13.0F, 235, 252, 255, (int) (fade * 98.0F));

			// Pulsing corona spikes radiating from the sphere.
			drawCoronaSpikes(
					matrixStackIn,
					arc,
					radius,
					age,
					seed,
					(int) (fade * 152.0F)
			);

			// Long force rays from the sphere.
			drawForceRays(
					matrixStackIn,
					arc,
					radius,
					age,
					seed,
					(int) (fade * 188.0F)
			);

			// Arcs crawling over the sphere surface.
			drawSurfaceArcs(
					matrixStackIn,
					arc,
					radius,
					age,
					seed,
					(int) (fade * 230.0F)
			);

			// Closes the spun frame, so the wake that follows lines up with the motion vector
			// rather than the spinning body.
			matrixStackIn.func_227865_b_();

			Vector3d motion = entityIn.func_213322_ci();

			// Directional energy wake with loose residual streaks.
			drawEnergyWake(
					matrixStackIn,
					arc,
					glow,
					motion,
					radius,
					age,
					seed,
					fade
			);

			// Same fallback as drawEnergyWake: a near-still ball uses +Z, so the trailing glow
			// below still has a direction.
			Vector3d wakeForward =
					motion.func_189985_c() < 0.00001D
							? new Vector3d(0.0D, 0.0D, 1.0D)
							: motion.func_72432_b();

			glow = bufferIn.getBuffer(GLOW_RENDER);

			matrixStackIn.func_227860_a_();

			// Moves 0.42 blocks back along the direction of travel; with age − 1.6 the extra glow
			// sphere reads as an afterimage of the ball.
			matrixStackIn.func_227861_a_(
					-wakeForward.field_72450_a * 0.42D,
					-wakeForward.field_72448_b * 0.42D,
					-wakeForward.field_72449_c * 0.42D
			);

			drawGlowSphere(
					matrixStackIn,
					glow,
					radius * 0.72F,
					90,
					190,
					255,
					(int) (fade * 14.0F),
					age - 1.6F,
					seed ^ 0xD3
			);

			matrixStackIn.func_227865_b_();

			// The superclass gets FULL_LIGHT instead of packedLightIn, matching the light on every
			// vertex drawn above.
			super.func_225623_a_(
					entityIn,
					entityYaw,
					partialTicks,
					matrixStackIn,
					bufferIn,
					FULL_LIGHT
			);
		}

		/**
		 * Draws a closed sphere quad by quad, with colour set per quad; despite the name, it
		 * writes to BODY_RENDER, which uses additive blending.
		 */
		private static void drawOpaqueBodySphere(
				MatrixStack stack,
				IVertexBuilder builder,
				float radius,
				float age,
				int seed
		) {
			MatrixStack.Entry entry = stack.func_227866_c_();

			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();

			for (int ring = 0; ring < RINGS; ring++) {
				float v0 = ring / (float) RINGS;
				float v1 = (ring + 1) / (float) RINGS;

				for (int seg = 0; seg < SEGMENTS; seg++) {
					// Peaks at the equator: ring 0 gives v0 + v1 = 1/12 and centerMass ≈ 0.083,
					// while rings 5 and 6 give ≈ 0.917, so the middle band is brightest.
					float centerMass = 1.0F - Math.abs((v0 + v1) - 1.0F);

					float heat =
							0.42F
									+ MathHelper.func_76126_a(seg * 0.83F + age * 0.42F + (seed & 0xFF) * 0.03F) * 0.12F
									+ centerMass * 0.18F;

					// Example: heat 0.6 and centerMass 0.917 give r 108, g 195, b 248 and a 229;
					// the bounds 0 and 255 stop larger heat values from running past a byte.
					int r = MathHelper.func_76125_a((int) (22.0F + heat * 58.0F + centerMass * 56.0F), 0, 255);
					int g = MathHelper.func_76125_a((int) (86.0F + heat * 112.0F + centerMass * 46.0F), 0, 255);
					int b = MathHelper.func_76125_a((int) (170.0F + heat * 82.0F + centerMass * 32.0F), 0, 255);
					int a = MathHelper.func_76125_a((int) (168.0F + heat * 54.0F + centerMass * 32.0F), 0, 255);

					// Corners go in the order (ring, seg), (ring, seg + 1), (ring + 1, seg + 1),
					// (ring + 1, seg), the same winding addQuad uses.
					addSphereVertex(builder, matrix, normal, radius, ring, seg, age, seed, 0.0F, 1.0F, r, g, b, a, 0.045F, false);
					addSphereVertex(builder, matrix, normal, radius, ring, seg + 1, age, seed, 1.0F, 1.0F, r, g, b, a, 0.045F, false);
					addSphereVertex(builder, matrix, normal, radius, ring + 1, seg + 1, age, seed, 1.0F, 0.0F, r, g, b, a, 0.045F, false);
					addSphereVertex(builder, matrix, normal, radius, ring + 1, seg, age, seed, 0.0F, 0.0F, r, g, b, a, 0.045F, false);
				}
			}
		}

		/**
		 * Like the body sphere, but with real texture coordinates per quad, an offset that scrolls
		 * them, and the textured two-term warp noise.
		 */
		private static void drawTexturedSphere(
				MatrixStack stack,
				IVertexBuilder builder,
				float radius,
				float age,
				int seed,
				float uScroll,
				float vScroll,
				int r,
				int g,
				int b,
				int alpha,
				float warp
		) {
			// Skips the whole sphere once the fade-scaled alpha is zero.
			if (alpha <= 0) return;

			MatrixStack.Entry entry = stack.func_227866_c_();

			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();

			for (int ring = 0; ring < RINGS; ring++) {
				float v0 = ring / (float) RINGS;
				float v1 = (ring + 1) / (float) RINGS;

				for (int seg = 0; seg < SEGMENTS; seg++) {
					float u0 = seg / (float) SEGMENTS;
					float u1 = (seg + 1) / (float) SEGMENTS;

					// The lower ring gets v1 and the upper ring gets v0, so the texture is flipped
					// vertically against ring order; the scroll offsets push coordinates into 0–2.
					addSphereVertex(
							builder,
							matrix,
							normal,
							radius,
							ring,
							seg,
							age,
							seed,
							u0 + wrap01(uScroll),
							v1 + wrap01(vScroll),
							r,
							g,
							b,
							alpha,
							warp,
							true
					);

					addSphereVertex(
							builder,
							matrix,
							normal,
							radius,
							ring,
							seg + 1,
							age,
							seed,
							u1 + wrap01(uScroll),
							v1 + wrap01(vScroll),
							r,
							g,
							b,
							alpha,
							warp,
							true
					);

					addSphereVertex(
							builder,
							matrix,
							normal,
							radius,
							ring + 1,
							seg + 1,
							age,
							seed,
							u1 + wrap01(uScroll),
							v0 + wrap01(vScroll),
							r,
							g,
							b,
							alpha,
							warp,
							true
					);

					addSphereVertex(
							builder,
							matrix,
							normal,
							radius,
							ring + 1,
							seg,
							age,
							seed,
							u0 + wrap01(uScroll),
							v0 + wrap01(vScroll),
							r,
							g,
							b,
							alpha,
							warp,
							true
					);
				}
			}
		}

		/**
		 * Keeps only the fractional part: 2.3 becomes 0.3, and −0.4 becomes 0.6 when the helper
		 * rounds down.
		 */
		private static float wrap01(float value) {
			return value - MathHelper.func_76141_d(value);
		}

		/**
		 * A sphere for bloom with one flat colour and alpha.
		 */
		private static void drawGlowSphere(
				MatrixStack stack,
				IVertexBuilder builder,
				float radius,
				int r,
				int g,
				int b,
				int alpha,
				float age,
				int seed
		) {
			if (alpha <= 0) return;

			MatrixStack.Entry entry = stack.func_227866_c_();

			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();

			// Starting at 1 and stopping before RINGS − 1 leaves out the band of quads at each
			// pole, so both ends of the glow sphere stay open.
			for (int ring = 1; ring < RINGS - 1; ring++) {
				for (int seg = 0; seg < SEGMENTS; seg++) {
					addSphereVertex(builder, matrix, normal, radius, ring, seg, age, seed, 0.0F, 1.0F, r, g, b, alpha, 0.035F, false);
					addSphereVertex(builder, matrix, normal, radius, ring, seg + 1, age, seed, 1.0F, 1.0F, r, g, b, alpha, 0.035F, false);
					addSphereVertex(builder, matrix, normal, radius, ring + 1, seg + 1, age, seed, 1.0F, 0.0F, r, g, b, alpha, 0.035F, false);
					addSphereVertex(builder, matrix, normal, radius, ring + 1, seg, age, seed, 0.0F, 0.0F, r, g, b, alpha, 0.035F, false);
				}
			}
		}

		/**
		 * Draws a flat annulus in the local XZ plane between radius − width and radius + width,
		 * turned by three rotations derived from tilt and spin.
		 */
		private static void drawOrbitRing(
				MatrixStack stack,
				IVertexBuilder builder,
				float radius,
				float width,
				float tilt,
				float spin,
				int r,
				int g,
				int b,
				int a
		) {
			if (a <= 0) return;

			stack.func_227860_a_();

			// Tilt, spin, then a third rotation of 0.36 × tilt; the bracketing stack calls keep
			// these rotations from leaking into the next ring or later layers.
			stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(tilt));
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(spin));
			stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(tilt * 0.36F));

			int segments = ORBIT_SEGMENTS;
			float inner = radius - width;
			float outer = radius + width;

			for (int i = 0; i < segments; i++) {
				// Each of the 28 segments spans 2π/28 rad (about 12.9°).
				float a0 = (float) i / segments * (float) (Math.PI * 2.0);
				float a1 = (float) (i + 1) / segments * (float) (Math.PI * 2.0);

				addQuad(
						stack,
						builder,
						new Vector3d(MathHelper.func_76134_b(a0) * inner, 0.0D, MathHelper.func_76126_a(a0) * inner),
						new Vector3d(MathHelper.func_76134_b(a1) * inner, 0.0D, MathHelper.func_76126_a(a1) * inner),
						new Vector3d(MathHelper.func_76134_b(a1) * outer, 0.0D, MathHelper.func_76126_a(a1) * outer),
						new Vector3d(MathHelper.func_76134_b(a0) * outer, 0.0D, MathHelper.func_76126_a(a0) * outer),
						r,
						g,
						b,
						a
				);
			}

			stack.func_227865_b_();
		}

		/**
		 * Draws three seeded spiral ribbons around the sphere, then five short hooks from outside
		 * the body toward it.
		 */
		private static void drawInfinityWrapRibbons(
				MatrixStack stack,
				IVertexBuilder builder,
				float radius,
				float age,
				int seed,
				float fade
		) {
			if (fade <= 0.0F) return;

			for (int strand = 0; strand < WRAP_STRANDS; strand++) {
				// The seed fixes each strand's start phase and tilt jitter, so the strands keep
				// their place from frame to frame.
				float phase =
						(float) random01(seed, strand, 201.0D) * (float) (Math.PI * 2.0);

				// The strands fan across −48..−32°, −10..+6° and +28..+44° of tilt, so they never
				// share a plane.
				float tilt =
						-48.0F
								+ strand * 38.0F
								+ (float) random01(seed, strand, 202.0D) * 16.0F;

				// Multiplying the phase by 57.29578 turns it into degrees for the rotation; later
				// strands spin slightly faster.
				float spin =
						age * (7.0F + strand * 1.6F)
								+ phase * 57.29578F;

				stack.func_227860_a_();

				stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(tilt));
				stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(spin));
				stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(-tilt * 0.34F + strand * 17.0F));

				Vector3d previous = null;

				for (int step = 0; step <= WRAP_SEGMENTS; step++) {
					// t runs from 0 to 1 across the strand, and the angle sweeps 7.15 rad (just
					// over one turn) while drifting with age.
					float t = (float) step / WRAP_SEGMENTS;

					float angle =
							phase
									+ t * 7.15F
									+ age * (0.075F + strand * 0.008F);

					float vertical =
							MathHelper.func_76126_a(angle * 1.65F + phase * 0.70F)
									* radius
									* (0.31F + strand * 0.025F);

					// Zero at both ends and 1 at t = 0.5, so each strand bulges outward in the
					// middle to about 1.29 × radius.
					float pull =
							MathHelper.func_76126_a(t * (float) Math.PI);

					float localRadius =
							radius
									* (1.12F + pull * 0.17F + MathHelper.func_76126_a(angle * 2.0F + age * 0.12F) * 0.035F);

					Vector3d point = new Vector3d(
							MathHelper.func_76134_b(angle) * localRadius,
							vertical,
							MathHelper.func_76126_a(angle) * localRadius
					);

					// The first point has no predecessor, so each strand draws WRAP_SEGMENTS
					// pieces from WRAP_SEGMENTS + 1 points.
					if (previous != null) {
						// Taper is 0.63 at the ends and 1 at the midpoint, and it scales both
						// alpha and width; strand 2 at its midpoint gets alpha 144 × fade.
						float taper = 1.0F - Math.abs(t - 0.5F) * 0.74F;

						int alpha =
								MathHelper.func_76125_a(
										(int) (fade * taper * (120.0F + strand * 12.0F)),
										0,
										255
								);

						drawLayeredRibbon(
								stack,
								builder,
								previous,
								point,
								(0.017F + strand * 0.0025F) * taper,
								30,
								120,
								255,
								232,
								252,
								255,
								alpha
						);
					}

					previous = point;
				}

				stack.func_227865_b_();
			}

			// Five hooks, each a single ribbon from 1.62 × radius down to 1.05 × radius, twisted
			// 0.42 rad ahead and pulled to 68% of its height.
			for (int hook = 0; hook < 5; hook++) {
				double theta =
						random01(seed, hook, 221.0D) * Math.PI * 2.0
								+ age * (0.048D + random01(seed, hook, 222.0D) * 0.025D);

				double y =
						(random01(seed, hook, 223.0D) - 0.5D) * radius * 1.10D;

				// y stays within ±0.55 radius, so the term under the root is at least 1 − 0.44² ≈
				// 0.81; the max guard only protects against a negative value there.
				double xz =
						Math.sqrt(Math.max(0.0D, 1.0D - (y / (radius * 1.25D)) * (y / (radius * 1.25D))));

				Vector3d outer = new Vector3d(
						Math.cos(theta) * xz * radius * 1.62D,
						y,
						Math.sin(theta) * xz * radius * 1.62D
				);

				Vector3d inner = new Vector3d(
						Math.cos(theta + 0.42D) * xz * radius * 1.05D,
						y * 0.68D,
						Math.sin(theta + 0.42D) * xz * radius * 1.05D
				);

				int alpha =
						MathHelper.func_76125_a(
								(int) (fade * (82.0D + random01(seed, hook, 224.0D) * 58.0D)),
								0,
								255
						);

				drawLayeredRibbon(
						stack,
						builder,
						outer,
						inner,
						0.013F + (float) random01(seed, hook, 225.0D) * 0.012F,
						28,
						108,
						255,
						230,
						252,
						255,
						alpha
				);
			}
		}

		/**
		 * Draws short strokes that start just inside the surface at 0.88 × radius and sweep
		 * outward to 1.30 × radius; each stroke turns 0.24–0.76 rad around the vertical.
		 */
		private static void drawSurfaceArcs(
				MatrixStack stack,
				IVertexBuilder builder,
				float radius,
				float age,
				int seed,
				int alpha
		) {
			for (int i = 0; i < SURFACE_ARC_COUNT; i++) {
				double theta =
						random01(seed, i, 1.0D) * Math.PI * 2.0D
								+ age * (0.070D + random01(seed, i, 2.0D) * 0.075D);

				// A height in −0.75..0.75 on a unit sphere; xz below is the matching horizontal
				// reach, so the start point sits near the sphere before scaling.
				double y =
						random01(seed, i, 3.0D) * 1.5D - 0.75D;

				double xz =
						Math.sqrt(Math.max(0.0D, 1.0D - y * y));

				// No early return on alpha here; drawLayeredRibbon drops the stroke when its local
				// alpha is zero.
				double sweep =
						0.24D + random01(seed, i, 6.0D) * 0.52D;

				Vector3d from = new Vector3d(
						Math.cos(theta) * xz * radius * 0.88D,
						y * radius,
						Math.sin(theta) * xz * radius * 0.88D
				);

				Vector3d to = new Vector3d(
						Math.cos(theta + sweep) * xz * radius * 1.30D,
						y * radius + (random01(seed, i, 4.0D) - 0.5D) * 0.32D,
						Math.sin(theta + sweep) * xz * radius * 1.30D
				);

				// Each arc keeps 42% to 100% of the passed alpha, chosen from its seed.
				int localAlpha =
						MathHelper.func_76125_a(
								(int) (alpha * (0.42F + (float) random01(seed, i, 7.0D) * 0.58F)),
								0,
								255
						);

				drawLayeredRibbon(
						stack,
						builder,
						from,
						to,
						0.026F + (float) random01(seed, i, 5.0D) * 0.032F,
						54,
						166,
						255,
						238,
						252,
						255,
						localAlpha
				);
			}
		}

		/**
		 * Draws straight radial rays: a seeded direction spins slowly around the vertical, and a
		 * ribbon runs along it between two distances.
		 */
		private static void drawForceRays(
				MatrixStack stack,
				IVertexBuilder builder,
				float radius,
				float age,
				int seed,
				int alpha
		) {
			if (alpha <= 0) return;

			for (int i = 0; i < FORCE_RAY_COUNT; i++) {
				double theta =
						random01(seed, i, 50.0D) * Math.PI * 2.0D
								+ age * (0.040D + random01(seed, i, 51.0D) * 0.045D);

				double y =
						random01(seed, i, 52.0D) * 1.5D - 0.75D;

				double xz =
						Math.sqrt(Math.max(0.0D, 1.0D - y * y));

				// The direction is normalised, so start and end below are true distances from the
				// centre: 1.10–1.20 and 1.42–1.78 times radius.
				Vector3d normal = new Vector3d(
						Math.cos(theta) * xz,
						y,
						Math.sin(theta) * xz
				).func_72432_b();

				double start =
						radius * (1.10D + random01(seed, i, 53.0D) * 0.10D);

				double end =
						radius * (1.42D + random01(seed, i, 54.0D) * 0.36D);

				int a =
						MathHelper.func_76125_a(
								(int) (alpha * (0.28F + (float) random01(seed, i, 55.0D) * 0.54F)),
								0,
								255
						);

				drawLayeredRibbon(
						stack,
						builder,
						normal.func_186678_a(start),
						normal.func_186678_a(end),
						0.014F + (float) random01(seed, i, 56.0D) * 0.020F,
						38,
						128,
						255,
						224,
						250,
						255,
						a
				);
			}
		}

		/**
		 * Draws spikes spread evenly over the sphere, each pulsing in length and brightness.
		 */
		private static void drawCoronaSpikes(
				MatrixStack stack,
				IVertexBuilder builder,
				float radius,
				float age,
				int seed,
				int alpha
		) {
			if (alpha <= 0) return;

			for (int i = 0; i < CORONA_SPIKE_COUNT; i++) {
				double t = i + 0.5D;

				// Golden-angle spiral: t = i + 0.5 spaces cos(phi) evenly, so i = 0 gives cos(phi)
				// = 1 − 1/20 = 0.95 and i = 19 gives −0.95.
				double phi =
						Math.acos(1.0D - 2.0D * t / CORONA_SPIKE_COUNT);

				// π(3 − √5) ≈ 2.4 rad is the golden angle, which keeps spikes from lining up; age
				// adds a slow spin and the seed adds jitter of up to 0.42 rad.
				double theta =
						Math.PI * (3.0D - Math.sqrt(5.0D)) * t
								+ age * 0.090D
								+ random01(seed, i, 91.0D) * 0.42D;

				Vector3d normal = new Vector3d(
						Math.cos(theta) * Math.sin(phi),
						Math.cos(phi),
						Math.sin(theta) * Math.sin(phi)
				).func_72432_b();

				// Pulse swings between 0.24 and 1.0 and lengthens the spike's end; a pulse of 1
				// with the largest jitter reaches 1.78 × radius.
				double pulse = 0.62D + 0.38D * Math.sin(
						age * (0.58D + random01(seed, i, 92.0D) * 0.28D)
								+ random01(seed, i, 93.0D) * Math.PI * 2.0D
				);

				double start =
						radius * (1.15D + random01(seed, i, 94.0D) * 0.06D);

				double end =
						radius * (1.42D + pulse * (0.18D + random01(seed, i, 95.0D) * 0.18D));

				// Alpha follows the pulse, from about 0.37 to 0.78 of the passed value.
				int a =
						MathHelper.func_76125_a(
								(int) (alpha * (0.24F + (float) pulse * 0.54F)),
								0,
								255
						);

				drawLayeredRibbon(
						stack,
						builder,
						normal.func_186678_a(start),
						normal.func_186678_a(end),
						0.012F + (float) random01(seed, i, 96.0D) * 0.016F,
						30,
						108,
						255,
						235,
						252,
						255,
						a
				);
			}
		}

		/**
		 * Builds a frame from the motion (forward, side, up) and draws two tail quads, three
		 * spiral strands and ten streaks, all trailing behind the ball.
		 */
		private static void drawEnergyWake(
				MatrixStack stack,
				IVertexBuilder arc,
				IVertexBuilder glow,
				Vector3d motion,
				float radius,
				float age,
				int seed,
				float fade
		) {
			// A ball that is barely moving falls back to +Z so the frame below never comes from a
			// zero vector; drawTail repeats this test itself.
			Vector3d forward =
					motion.func_189985_c() < 0.00001D
							? new Vector3d(0.0D, 0.0D, 1.0D)
							: motion.func_72432_b();

			Vector3d side = right(forward);
			Vector3d up = side.func_72431_c(forward).func_72432_b();

			// A wide, dim outer tail under a narrow, bright inner one; both taper to 18% of their
			// width at the far end.
			drawTail(stack, arc, motion, 1.42F, 0.110F, 62, 170, 255, (int) (fade * 128.0F));
			drawTail(stack, arc, motion, 0.92F, 0.052F, 232, 252, 255, (int) (fade * 210.0F));

			// Strand phase mixes a seeded offset with age, so the spirals twist along the wake
			// over time.
			for (int strand = 0; strand < 3; strand++) {
				float phase =
						(float) random01(seed, strand, 121.0D) * 6.2831855F
								+ age * (0.32F + strand * 0.07F);

				Vector3d previous = null;

				for (int step = 0; step <= WAKE_STREAM_SEGMENTS; step++) {
					double t = step / (double) WAKE_STREAM_SEGMENTS;

					// Points run from 0.12 to 1.67 behind the centre, and their spiral radius
					// grows from 0.18 to 0.52 × radius, squashed to 72% on the up axis.
					double back = 0.12D + t * 1.55D;

					double orbit =
							(0.18D + t * 0.34D) * radius;

					// Strands are spaced a third of a turn apart.
					double angle =
							phase
									+ t * 7.2D
									+ strand * 2.0943951023931953D;

					Vector3d point =
							forward.func_186678_a(-back)
									.func_178787_e(side.func_186678_a(Math.cos(angle) * orbit))
									.func_178787_e(up.func_186678_a(Math.sin(angle) * orbit * 0.72D));

					if (previous != null) {
						// Alpha falls along the strand: 170 × fade at the head and 170 × 0.28 ≈ 48
						// × fade at the tail.
						int a =
								MathHelper.func_76125_a(
										(int) (fade * (170.0D * (1.0D - t * 0.72D))),
										0,
										255
								);

						drawLayeredRibbon(
								stack,
								arc,
								previous,
								point,
								(float) (0.020D * (1.0D - t * 0.46D)),
								40,
								140,
								255,
								230,
								252,
								255,
								a
						);
					}

					previous = point;
				}
			}

			// Streak positions depend only on seed and index, not age, so they hold still relative
			// to the frame and change only through fade.
			for (int i = 0; i < WAKE_RESIDUAL_STREAKS; i++) {
				double t =
						random01(seed, i, 141.0D);

				double back =
						0.45D + t * 1.28D;

				double spread =
						radius * (0.20D + random01(seed, i, 142.0D) * 0.34D);

				Vector3d start = forward.func_186678_a(-back)
						.func_178787_e(side.func_186678_a((random01(seed, i, 143.0D) - 0.5D) * spread))
						.func_178787_e(up.func_186678_a((random01(seed, i, 144.0D) - 0.5D) * spread));

				// Each streak runs a further 0.12–0.44 backward from its start, with a small
				// sideways drift.
				Vector3d end = start
						.func_178787_e(forward.func_186678_a(-0.12D - random01(seed, i, 145.0D) * 0.32D))
						.func_178787_e(side.func_186678_a((random01(seed, i, 146.0D) - 0.5D) * 0.26D));

				drawLayeredRibbon(
						stack,
						arc,
						start,
						end,
						0.012F + (float) random01(seed, i, 147.0D) * 0.012F,
						42,
						132,
						255,
						225,
						250,
						255,
						(int) (fade * 112.0F)
				);
			}
		}

		/**
		 * Draws one quad from 0.18 behind the centre to length behind it: full width at the head,
		 * 18% width at the tail.
		 */
		private static void drawTail(
				MatrixStack stack,
				IVertexBuilder builder,
				Vector3d motion,
				float length,
				float width,
				int r,
				int g,
				int b,
				int a
		) {
			Vector3d forward =
					motion.func_189985_c() < 0.00001D
							? new Vector3d(0.0D, 0.0D, 1.0D)
							: motion.func_72432_b();

			Vector3d side = right(forward);

			Vector3d head = forward.func_186678_a(-0.18D);
			Vector3d tail = forward.func_186678_a(-length);

			// The width is a half-width; the quad spans head ± side × width.
			addQuad(
					stack,
					builder,
					head.func_178787_e(side.func_186678_a(width)),
					head.func_178788_d(side.func_186678_a(width)),
					tail.func_178788_d(side.func_186678_a(width * 0.18F)),
					tail.func_178787_e(side.func_186678_a(width * 0.18F)),
					r,
					g,
					b,
					a
			);
		}

		/**
		 * Draws one stroke as three stacked quads: a wide halo, a fixed light-blue middle layer
		 * and a thin core.
		 */
		private static void drawLayeredRibbon(
				MatrixStack stack,
				IVertexBuilder builder,
				Vector3d from,
				Vector3d to,
				float width,
				int haloR,
				int haloG,
				int haloB,
				int coreR,
				int coreG,
				int coreB,
				int alpha
		) {
			if (alpha <= 0) return;

			// Example: alpha 200 and width 0.02 give a halo of half-width 0.06 at alpha 72, a
			// middle layer of 0.025 at alpha 144 and a core of 0.0096 at alpha 200.
			drawRibbon(
					stack,
					builder,
					from,
					to,
					width * 3.00F,
					haloR,
					haloG,
					haloB,
					MathHelper.func_76125_a((int) (alpha * 0.36F), 0, 255)
			);

			drawRibbon(
					stack,
					builder,
					from,
					to,
					width * 1.25F,
					86,
					202,
					255,
					MathHelper.func_76125_a((int) (alpha * 0.72F), 0, 255)
			);

			drawRibbon(
					stack,
					builder,
					from,
					to,
					width * 0.48F,
					coreR,
					coreG,
					coreB,
					alpha
			);
		}

		/**
		 * Draws one quad from `from` to `to`; it is full width at the start and half width at the
		 * end, so every stroke tapers toward its tip.
		 */
		private static void drawRibbon(
				MatrixStack stack,
				IVertexBuilder builder,
				Vector3d from,
				Vector3d to,
				float width,
				int r,
				int g,
				int b,
				int a
		) {
			Vector3d dir = to.func_178788_d(from);

			// A zero-length segment has no direction to build a side vector from, so it is
			// skipped.
			if (dir.func_189985_c() < 0.00001D) return;

			// The side vector comes from right(), so it always lies in the horizontal plane; a
			// stroke seen end-on along that axis looks like a line.
			Vector3d side = right(dir.func_72432_b()).func_186678_a(width);

			addQuad(
					stack,
					builder,
					from.func_178787_e(side),
					from.func_178788_d(side),
					to.func_178788_d(side.func_186678_a(0.50D)),
					to.func_178787_e(side.func_186678_a(0.50D)),
					r,
					g,
					b,
					a
			);
		}

		/**
		 * Returns a horizontal direction at right angles to dir in the XZ plane, (−z, 0, x).
		 */
		private static Vector3d right(Vector3d dir) {
			Vector3d side =
					new Vector3d(-dir.field_72449_c, 0.0D, dir.field_72450_a);

			// A direction that is almost vertical has no XZ part, so the X axis is used instead.
			if (side.func_189985_c() < 0.000001D) {
				side = new Vector3d(1.0D, 0.0D, 0.0D);
			}

			return side.func_72432_b();
		}

		/**
		 * Returns the fractional part of a scaled sine of a seed/index/salt mix, so results fall
		 * in [0, 1) and the same inputs always give the same value; each distinct salt gives an
		 * independent stream for one property.
		 */
		private static double random01(int seed, int index, double salt) {
			double value =
					Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;

			return value - Math.floor(value);
		}

		/**
		 * Emits four corners in order with the texture coordinates (0,1), (1,1), (1,0), (0,0);
		 * callers pass corners going around the outline so the quad does not twist.
		 */
		private static void addQuad(
				MatrixStack stack,
				IVertexBuilder builder,
				Vector3d corner0,
				Vector3d corner1,
				Vector3d corner2,
				Vector3d corner3,
				int r,
				int g,
				int b,
				int a
		) {
			MatrixStack.Entry entry = stack.func_227866_c_();

			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();

			addVertex(builder, matrix, normal, corner0, 0.0F, 1.0F, r, g, b, a);
			addVertex(builder, matrix, normal, corner1, 1.0F, 1.0F, r, g, b, a);
			addVertex(builder, matrix, normal, corner2, 1.0F, 0.0F, r, g, b, a);
			addVertex(builder, matrix, normal, corner3, 0.0F, 0.0F, r, g, b, a);
		}

		/**
		 * Every flat vertex gets the fixed normal (0, 1, 0), passed through the normal matrix, and
		 * FULL_LIGHT, so strokes ignore scene lighting.
		 */
		private static void addVertex(
				IVertexBuilder builder,
				Matrix4f matrix,
				Matrix3f normal,
				Vector3d pos,
				float u,
				float v,
				int r,
				int g,
				int b,
				int a
		) {
			builder
					.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
					.func_225586_a_(r, g, b, a)
					.func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_)
					.func_227886_a_(FULL_LIGHT)
					.func_227887_a_(normal, 0.0F, 1.0F, 0.0F)
					.func_181675_d();
		}

		/**
		 * Turns a ring/segment grid index into a warped position on the sphere and writes one
		 * vertex whose normal is that position made unit-length.
		 */
		private static void addSphereVertex(
				IVertexBuilder builder,
				Matrix4f matrix,
				Matrix3f normalMatrix,
				float radius,
				int ring,
				int seg,
				float age,
				int seed,
				float u,
				float v,
				int r,
				int g,
				int b,
				int a,
				float warp,
				boolean texturedNoise
		) {
			// ring + 1 and seg + 1 can reach RINGS and SEGMENTS, which the tables hold; the bounds
			// stop any larger index from running past them.
			int ringIndex = MathHelper.func_76125_a(ring, 0, RINGS);
			int segmentIndex = MathHelper.func_76125_a(seg, 0, SEGMENTS);

			// The raw angles feed only the noise; the position comes from the sine and cosine
			// tables.
			float phi = SPHERE_PHI[ringIndex];
			float theta = SPHERE_THETA[segmentIndex];

			float noise;

			// The textured spheres mix two waves along and across the surface; other spheres use
			// one wave around the vertical axis.
			if (texturedNoise) {
				noise =
						MathHelper.func_76126_a(
								theta * 2.0F
										+ phi * 3.0F
										+ age * 0.16F
										+ (seed & 0x1FF) * 0.011F
						) * warp;

				noise +=
						MathHelper.func_76126_a(theta * 5.0F - age * 0.09F + (seed & 0x7F) * 0.021F)
								* warp
								* 0.45F;
			} else {
				noise =
						MathHelper.func_76126_a(theta * 3.0F + age * 0.21F + (seed & 0x1FF) * 0.010F)
								* warp;
			}

			// With warp 0.045 and a noise term of 1, the radius swells by 4.5%; the seed shifts
			// the wave so each ball ripples differently.
			float warpedRadius = radius * (1.0F + noise);

			// Ring 0 sits at phi = −π/2 and ring RINGS at +π/2, so y runs from bottom to top and
			// the horizontal reach shrinks toward both poles.
			float xz = SPHERE_COS_PHI[ringIndex] * warpedRadius;

			float x = SPHERE_COS_THETA[segmentIndex] * xz;
			float y = SPHERE_SIN_PHI[ringIndex] * warpedRadius;
			float z = SPHERE_SIN_THETA[segmentIndex] * xz;

			float length =
					MathHelper.func_76129_c(x * x + y * y + z * z);

			// Fallback normal for a vertex that lands at the centre, where dividing by the length
			// is not possible.
			float nx = 0.0F;
			float ny = 1.0F;
			float nz = 0.0F;

			if (length > 0.00001F) {
				nx = x / length;
				ny = y / length;
				nz = z / length;
			}

			builder
					.func_227888_a_(matrix, x, y, z)
					.func_225586_a_(r, g, b, a)
					.func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_)
					.func_227886_a_(FULL_LIGHT)
					.func_227887_a_(normalMatrix, nx, ny, nz)
					.func_181675_d();
		}

		/**
		 * Latitude runs from −π/2 to +π/2 in steps of π/12 (15°), giving 13 entries.
		 */
		private static float[] buildPhiTable() {
			float[] values = new float[RINGS + 1];

			for (int i = 0; i <= RINGS; i++) {
				values[i] =
						-1.5707964F + 3.1415927F * i / RINGS;
			}

			return values;
		}

		private static float[] buildSinPhiTable() {
			float[] values = new float[RINGS + 1];

			for (int i = 0; i <= RINGS; i++) {
				values[i] =
						MathHelper.func_76126_a(-1.5707964F + 3.1415927F * i / RINGS);
			}

			return values;
		}

		private static float[] buildCosPhiTable() {
			float[] values = new float[RINGS + 1];

			for (int i = 0; i <= RINGS; i++) {
				values[i] =
						MathHelper.func_76134_b(-1.5707964F + 3.1415927F * i / RINGS);
			}

			return values;
		}

		/**
		 * Longitude runs from 0 to 2π in 28 steps, giving 29 entries; the first and last angles
		 * mark the same seam.
		 */
		private static float[] buildThetaTable() {
			float[] values = new float[SEGMENTS + 1];

			for (int i = 0; i <= SEGMENTS; i++) {
				values[i] =
						6.2831855F * i / SEGMENTS;
			}

			return values;
		}

		private static float[] buildSinThetaTable() {
			float[] values = new float[SEGMENTS + 1];

			for (int i = 0; i <= SEGMENTS; i++) {
				values[i] =
						MathHelper.func_76126_a(6.2831855F * i / SEGMENTS);
			}

			return values;
		}

		private static float[] buildCosThetaTable() {
			float[] values = new float[SEGMENTS + 1];

			for (int i = 0; i <= SEGMENTS; i++) {
				values[i] =
						MathHelper.func_76134_b(6.2831855F * i / SEGMENTS);
			}

			return values;
		}

		@Override
		public ResourceLocation func_110775_a(LightningBallProjectiles.LightningBallProjectile entity) {
			return GLOW_TEXTURE;
		}
	}

	/**
	 * Subclasses RenderType so its static helpers can reach the protected factory and state
	 * fields.
	 */
	@OnlyIn(Dist.CLIENT)
	private static class LightningBallRenderTypes extends RenderType {
		/**
		 * Blends with source × alpha + destination × 1, so layers only add light: a pixel at (50,
		 * 100, 200) under (232, 252, 255) at alpha 0.5 becomes about (166, 226, 255).
		 */
		private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY =
				new RenderState.TransparencyState(
						"iceeramen_lightning_ball_additive_transparency",
						() -> {
							RenderSystem.enableBlend();
							RenderSystem.blendFunc(
									GlStateManager.SourceFactor.SRC_ALPHA,
									GlStateManager.DestFactor.ONE
							);
						},
						() -> {
							// Turns blending off and restores the default function, so the
							// added-light mode does not carry over to later draws.
							RenderSystem.disableBlend();
							RenderSystem.defaultBlendFunc();
						}
				);

		/**
		 * Only forwards to the superclass; nothing in this file calls it.
		 */
		private LightningBallRenderTypes(
				String name,
				VertexFormat format,
				int drawMode,
				int bufferSize,
				boolean useDelegate,
				boolean needsSorting,
				Runnable setupTask,
				Runnable clearTask
		) {
			super(
					name,
					format,
					drawMode,
					bufferSize,
					useDelegate,
					needsSorting,
					setupTask,
					clearTask
			);
		}

		/**
		 * Every additive type differs only in name, texture and sorting flag; each is built on the
		 * shared ADDITIVE_TRANSPARENCY.
		 */
		private static RenderType additive(
				String name,
				ResourceLocation texture,
				boolean sorting
		) {
			return func_228633_a_(
					name,
					DefaultVertexFormats.field_227849_i_,
					7,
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
							.func_228728_a_(true)
			);
		}

		/**
		 * Matches additive() except for a different transparency and last state field, and a
		 * sorting flag fixed to false.
		 */
		private static RenderType opaque(
				String name,
				ResourceLocation texture
		) {
			return func_228633_a_(
					name,
					DefaultVertexFormats.field_227849_i_,
					7,
					65536,
					true,
					false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(field_228510_b_)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228495_E_)
							.func_228728_a_(true)
			);
		}
	}
}
