/*
 * Draws the phoenix flower fireball projectile on the client as layers of additive, fully lit
 * quads rather than a model. ModelRegisterHandler attaches CustomRender to the projectile type.
 * Each frame, CustomRender derives size, pulse, colour and fade from the entity's age, shot index
 * and cast seed. It draws velocity-aligned ribbons and a petal flame body, then a stack of
 * spinning billboards, all passing through addQuad and addVertex. PhoenixRenderTypes supplies the
 * two blending render types. The static activeBuffers is shared state that render must set before
 * the flame body reads it.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.PhoenixFlowerProjectiles;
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
public class PhoenixFlowerRenderer {
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// The renderer factory is used whenever the model registry event reaches this handler;
			// the handler is an instance method, so an instance must be on the event bus.
			RenderingRegistry.registerEntityRenderingHandler(PhoenixFlowerProjectiles.PHOENIX_FLOWER,
					renderManager -> new CustomRender(renderManager));
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class CustomRender extends EntityRenderer<PhoenixFlowerProjectiles.PhoenixFlowerProjectile> {
		/**
		 * Packed light with 0xF0 in both 16-bit halves, the brightest value, so the flame ignores
		 * world lighting.
		 */
		private static final int FULL_LIGHT = 0x00F000F0;

		/**
		 * Upper bound on size: visualScale is this times the entity's visual growth, e.g. growth
		 * 0.5 gives 0.44.
		 */
		private static final float MAX_VISUAL_SCALE = 0.88f;

		private static final ResourceLocation FLAME_TEXTURE = new ResourceLocation(
				"iceeramen", "textures/particle/flame_particle_animated_4.png");
		private static final ResourceLocation CORE_TEXTURE = new ResourceLocation(
				"iceeramen", "textures/particle/fireparticleframe4.png");

		/**
		 * Flame layers ask for sorting (true), core layers pass false; otherwise the two types
		 * differ only in name and texture.
		 */
		private static final RenderType FLAME_RENDER = PhoenixRenderTypes.additive(
				"iceeramen_phoenix_flame", FLAME_TEXTURE, true);

		private static final RenderType CORE_RENDER = PhoenixRenderTypes.additive(
				"iceeramen_phoenix_core", CORE_TEXTURE, false);

		// The buffer source of the current render call, used to switch buffers in the flame body.
		private static IRenderTypeBuffer activeBuffers;

		public CustomRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0f;
		}

		@Override
		public void func_225623_a_(PhoenixFlowerProjectiles.PhoenixFlowerProjectile entityIn, float entityYaw,
				float partialTicks, MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn) {
			// Age in ticks plus the fraction of the current frame, so pulses and spins move
			// smoothly between ticks.
			float age = entityIn.field_70173_aa + partialTicks;
			float life = MathHelper.func_76131_a(age / 18.0f, 0f, 1f);
			// Position is blended between the previous and current tick by partialTicks, so growth
			// follows the drawn position.
			double interpolatedX = entityIn.field_70169_q + (entityIn.func_226277_ct_() - entityIn.field_70169_q) * partialTicks;
			double interpolatedY = entityIn.field_70167_r + (entityIn.func_226278_cu_() - entityIn.field_70167_r) * partialTicks;
			double interpolatedZ = entityIn.field_70166_s + (entityIn.func_226281_cx_() - entityIn.field_70166_s) * partialTicks;
			float visualGrowth = (float) entityIn.getVisualGrowth(interpolatedX, interpolatedY, interpolatedZ);
			float visualScale = MAX_VISUAL_SCALE * visualGrowth;
			// Outer glow never drops below 55% of its size: growth 0 gives 0.55, growth 1 gives
			// 1.0.
			float outerGlowGrowth = 0.55f + visualGrowth * 0.45f;
			// life is age/18, so the quadratic fade keeps the shot bright early: age 9 gives life
			// 0.5 and alpha 0.75, and near age 18 alpha falls under 0.01 and drawing stops.
			float alpha = 1f - life * life;

			if (alpha <= 0.01f)
				return;

			// shots are laid out in lanes of four per burst
			int burst = entityIn.getShotIndex();
			// Example: shot index 6 gives lane 2 and subBurst 1.
			int lane = burst % 4;
			int subBurst = burst / 4;
			int seed = entityIn.getCastSeed();
			// Phase offsets each shot's animation from the seed's low 10 bits plus lane and
			// sub-burst steps; seed 100 with index 6 gives (100 + 194 + 47) * 0.017 ≈ 5.80.
			float phase = ((seed & 1023) + lane * 97 + subBurst * 47) * 0.017f;
			// The pulse centres on 0.92 and is moved by up to 0.08 and 0.035 by two waves of
			// different speed, so it spans about 0.805 to 1.035.
			float organicPulse = 0.92f
					+ MathHelper.func_76126_a(age * 0.9f + phase) * 0.08f
					+ MathHelper.func_76126_a(age * 1.7f + phase * 0.6f) * 0.035f;
			// One 4-bit nibble of the seed, picked by lane + subBurst, becomes a 0..1 variation;
			// lane 2 with subBurst 1 reads bits 12-15. Java takes the shift count mod 32, so a sum
			// of 8 reads bits 0-3 again.
			float seededColor = ((seed >> ((lane + subBurst) * 4)) & 15) / 15f;
			float rawScale = (0.19f + seededColor * 0.045f + lane * 0.007f) * organicPulse;
			float radius = rawScale * visualScale;
			float flameStretch = 0.86f + seededColor * 0.18f + subBurst * 0.045f;
			int ruby = 255;
			// With seededColor in 0..1, green spans 210-240, blue 70-98 and orange 92-134; the
			// clamps keep every channel inside 0..255.
			int brightGreen = MathHelper.func_76125_a(210 + (int) (seededColor * 30), 0, 255);
			int rubyBlue = MathHelper.func_76125_a(70 + (int) (seededColor * 28), 0, 255);
			int orange = MathHelper.func_76125_a(92 + (int) (seededColor * 42), 0, 255);
			int outerAlpha = MathHelper.func_76125_a((int) (alpha * 255), 0, 255);

			// Both render types may share one builder, so each buffer is fetched again right
			// before it is drawn to.
			IVertexBuilder coreVertexConsumer = bufferIn.getBuffer(CORE_RENDER);
			IVertexBuilder flameVertexConsumer = coreVertexConsumer;
			// Must be assigned before renderVelocityFlameBody runs, because that method fetches
			// the flame buffer through it.
			activeBuffers = bufferIn;

			// Three ribbons run from wide and dim to a thin, bright core streak; the outer two are
			// dimmed further by outerGlowGrowth, e.g. outerAlpha 255 at growth 0 gives (int)(255 *
			// 0.18 * 0.55) = 25.
			renderVelocityRibbon(matrixStackIn, coreVertexConsumer, entityIn.func_213322_ci(), (0.34f + rawScale * 0.24f) * visualScale * flameStretch,
					rawScale * 0.25f * visualScale, ruby, 48, 8, MathHelper.func_76125_a((int) (outerAlpha * 0.18f * outerGlowGrowth), 0, 255));
			renderVelocityRibbon(matrixStackIn, coreVertexConsumer, entityIn.func_213322_ci(), (0.48f + rawScale * 0.36f) * visualScale * flameStretch,
					rawScale * 0.17f * visualScale, ruby, 82, 16, MathHelper.func_76125_a((int) (outerAlpha * 0.32f * outerGlowGrowth), 0, 255));
			renderVelocityRibbon(matrixStackIn, coreVertexConsumer, entityIn.func_213322_ci(), (0.24f + rawScale * 0.22f) * visualScale * flameStretch,
					rawScale * 0.046f * visualScale, ruby, brightGreen, 170, MathHelper.func_76125_a((int) (outerAlpha * 0.70f), 0, 255));
			// flameVertexConsumer is still the core builder here; the body replaces it with its
			// own fetch.
			renderVelocityFlameBody(matrixStackIn, flameVertexConsumer, coreVertexConsumer, entityIn.func_213322_ci(), radius, visualScale, age, phase, lane, subBurst,
					brightGreen, rubyBlue, outerAlpha);

			// This pose is popped only after every billboard, and the Z rotations below
			// accumulate, so each layer is turned relative to the one before it.
			matrixStackIn.func_227860_a_();
			matrixStackIn.func_227863_a_(field_76990_c.func_229098_b_());
			matrixStackIn.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180f));
			// phase * 57.2957795 converts the phase to degrees; the spin rate grows with lane,
			// e.g. lane 2 turns 26 degrees per tick.
			matrixStackIn.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(phase * 57.2957795f + age * (18f + lane * 4f)));

			coreVertexConsumer = bufferIn.getBuffer(CORE_RENDER);
			// Two faint halos 1.72 and 1.26 radii wide, with heights smaller than widths, so the
			// glow is oval.
			drawBillboard(matrixStackIn, coreVertexConsumer, radius * 1.72f, radius * 1.16f, ruby, 48, 10,
					MathHelper.func_76125_a((int) (outerAlpha * 0.11f * outerGlowGrowth), 0, 255));
			drawBillboard(matrixStackIn, coreVertexConsumer, radius * 1.26f, radius * 0.86f, ruby, orange, 16,
					MathHelper.func_76125_a((int) (outerAlpha * 0.25f * outerGlowGrowth), 0, 255));

			// Flame quads turn 34 degrees plus lane and sub-burst offsets past the halos, then -68
			// degrees, then a wobbling third turn, so the three fan out.
			matrixStackIn.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(34f + lane * 11f + subBurst * 8f));
			flameVertexConsumer = bufferIn.getBuffer(FLAME_RENDER);
			drawBillboard(matrixStackIn, flameVertexConsumer, radius * 0.74f, radius * 0.62f, ruby, 112, 14,
					MathHelper.func_76125_a((int) (outerAlpha * 0.53f), 0, 255));
			matrixStackIn.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(-68f - lane * 7f));
			drawBillboard(matrixStackIn, flameVertexConsumer, radius * 0.54f, radius * 0.82f, ruby, brightGreen, rubyBlue,
					MathHelper.func_76125_a((int) (outerAlpha * 0.66f), 0, 255));
			matrixStackIn.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(112f + subBurst * 23f + MathHelper.func_76126_a(age * 0.52f + phase) * 18f));
			drawBillboard(matrixStackIn, flameVertexConsumer, radius * 0.28f, radius * (0.70f + seededColor * 0.12f), ruby, MathHelper.func_76125_a(brightGreen + 18, 0, 255), 36,
					MathHelper.func_76125_a((int) (outerAlpha * 0.38f), 0, 255));

			// The hot centre is drawn last on the core texture: a tinted inner disc, then a
			// near-white dot at full outerAlpha.
			coreVertexConsumer = bufferIn.getBuffer(CORE_RENDER);
			drawBillboard(matrixStackIn, coreVertexConsumer, radius * 0.42f, radius * 0.42f, ruby, brightGreen, 128,
					MathHelper.func_76125_a((int) (outerAlpha * 0.78f), 0, 255));
			drawBillboard(matrixStackIn, coreVertexConsumer, radius * 0.17f, radius * 0.17f, 255, 255, 224,
					outerAlpha);

			matrixStackIn.func_227865_b_();

			// FULL_LIGHT is handed on in place of the packedLightIn received.
			super.func_225623_a_(entityIn, entityYaw, partialTicks, matrixStackIn, bufferIn, FULL_LIGHT);
		}

		private static void renderVelocityRibbon(MatrixStack matrixStackIn, IVertexBuilder vb,
				Vector3d velocity, float length, float width, int red, int green, int blue, int alpha) {
			// Builds a frame around the motion, where forward is the unit velocity, or +Z when the
			// entity is nearly still. side = (-z, 0, x) has zero dot product with forward and lies
			// flat; for straight vertical motion it vanishes and +X is used. upish falls back to
			// +Y if it comes out near zero.
			Vector3d forward = velocity.func_189985_c() < 0.00001d ? new Vector3d(0d, 0d, 1d) : velocity.func_72432_b();
			Vector3d side = new Vector3d(-forward.field_72449_c, 0d, forward.field_72450_a);
			side = side.func_189985_c() < 0.00001d ? new Vector3d(1d, 0d, 0d) : side.func_72432_b();
			Vector3d upish = side.func_72431_c(forward);
			upish = upish.func_189985_c() < 0.00001d ? new Vector3d(0d, 1d, 0d) : upish.func_72432_b();

			// Two quads crossed along side and upish keep the ribbon visible around its axis; the
			// second is 82% as long, 62% as wide, greener and dimmer.
			addRibbonQuad(matrixStackIn, vb, forward, side, length, width, red, green, blue, alpha);
			addRibbonQuad(matrixStackIn, vb, forward, upish, length * 0.82f, width * 0.62f, red, MathHelper.func_76125_a(green + 54, 0, 255), blue,
					MathHelper.func_76125_a((int) (alpha * 0.82f), 0, 255));
		}

		private static void renderVelocityFlameBody(MatrixStack matrixStackIn, IVertexBuilder flameVb, IVertexBuilder coreVb,
				Vector3d velocity, float radius, float visualScale, float age, float phase, int lane, int subBurst,
				int brightGreen, int rubyBlue, int alpha) {
			Vector3d forward = velocity.func_189985_c() < 0.00001d ? new Vector3d(0d, 0d, 1d) : velocity.func_72432_b();
			Vector3d side = new Vector3d(-forward.field_72449_c, 0d, forward.field_72450_a);
			side = side.func_189985_c() < 0.00001d ? new Vector3d(1d, 0d, 0d) : side.func_72432_b();
			Vector3d upish = side.func_72431_c(forward);
			upish = upish.func_189985_c() < 0.00001d ? new Vector3d(0d, 1d, 0d) : upish.func_72432_b();

			// Length grows with radius and sub-burst: radius 0.1 and subBurst 1 give (0.28 +
			// 0.255) * 0.98 ≈ 0.524.
			float bodyLength = (0.28f + radius * 2.55f) * (0.92f + subBurst * 0.06f);
			float bodyWidth = (0.07f + radius * 0.82f) * visualScale;
			int innerAlpha = MathHelper.func_76125_a((int) (alpha * 0.24f), 0, 255);

			// Tail width 1.32x and head 0.26x bodyWidth make the core quad flare backward; it is
			// written before the flame fetch, since that fetch may switch the shared builder.
			addTaperedVelocityQuad(matrixStackIn, coreVb, forward, side, bodyLength * 1.08f, bodyWidth * 1.32f,
					bodyWidth * 0.26f, 255, 78, 12, innerAlpha);

			// The flameVb argument is replaced by a fresh fetch through activeBuffers.
			flameVb = activeBuffers.getBuffer(FLAME_RENDER);
			for (int petal = 0; petal < 3; petal++) {
				// Petals start 2π/3 apart and turn at 0.12 + 0.035 * (lane + 1) per tick, so
				// higher lanes spin faster.
				float angle = phase + petal * (float) (Math.PI * 2d / 3d) + age * (0.12f + (lane + 1) * 0.035f);
				Vector3d lateral = side.func_186678_a(MathHelper.func_76134_b(angle)).func_178787_e(upish.func_186678_a(MathHelper.func_76126_a(angle)));
				// A near-zero lateral falls back to side instead of being normalised.
				lateral = lateral.func_189985_c() < 0.00001d ? side : lateral.func_72432_b();
				float petalLength = bodyLength * (0.78f + petal * 0.11f);
				float petalWidth = bodyWidth * (0.72f + petal * 0.13f);
				int petalRed = 255;
				// Later petals are longer, wider, greener and fainter: brightGreen 220 gives
				// greens 176, 198 and 220, with alphas of 0.40, 0.345 and 0.29 of alpha; green is
				// kept to 72-255 and blue to 8-130.
				int petalGreen = MathHelper.func_76125_a(brightGreen - 44 + petal * 22, 72, 255);
				int petalBlue = MathHelper.func_76125_a(rubyBlue - 42 + petal * 10, 8, 130);
				int petalAlpha = MathHelper.func_76125_a((int) (alpha * (0.40f - petal * 0.055f)), 0, 255);
				// petalOffset is forward plus a small wobbling sideways shift, so it is not unit
				// length.
				Vector3d petalOffset = forward.func_178787_e(lateral.func_186678_a(0.10d * MathHelper.func_76126_a(phase + age * 0.42f + petal)));
				addTaperedVelocityQuad(matrixStackIn, flameVb, petalOffset, lateral, petalLength, petalWidth,
						petalWidth * 0.22f, petalRed, petalGreen, petalBlue, petalAlpha);
			}
		}

		private static void addRibbonQuad(MatrixStack matrixStackIn, IVertexBuilder vb, Vector3d forward, Vector3d side,
				float length, float width, int red, int green, int blue, int alpha) {
			// The front edge sits 0.12 ahead at full width and the back edge length behind at 28%
			// width, so width 0.1 tapers to 0.028.
			Vector3d frontLeft = forward.func_186678_a(0.12d).func_178787_e(side.func_186678_a(width));
			Vector3d frontRight = forward.func_186678_a(0.12d).func_178787_e(side.func_186678_a(-width));
			Vector3d backRight = forward.func_186678_a(-length).func_178787_e(side.func_186678_a(-width * 0.28f));
			Vector3d backLeft = forward.func_186678_a(-length).func_178787_e(side.func_186678_a(width * 0.28f));
			addQuad(matrixStackIn, vb, frontLeft, frontRight, backRight, backLeft, red, green, blue, alpha);
		}

		private static void addTaperedVelocityQuad(MatrixStack matrixStackIn, IVertexBuilder vb, Vector3d forward,
				Vector3d side, float length, float tailWidth, float headWidth, int red, int green, int blue, int alpha) {
			// The head uses forward as given, so a non-unit forward such as a petal offset moves
			// the head; the tail uses the unit direction so length stays exact.
			Vector3d frontLeft = forward.func_186678_a(0.13d).func_178787_e(side.func_186678_a(headWidth));
			Vector3d frontRight = forward.func_186678_a(0.13d).func_178787_e(side.func_186678_a(-headWidth));
			Vector3d unitForward = forward.func_72432_b();
			Vector3d backRight = unitForward.func_186678_a(-length).func_178787_e(side.func_186678_a(-tailWidth));
			Vector3d backLeft = unitForward.func_186678_a(-length).func_178787_e(side.func_186678_a(tailWidth));

			addQuad(matrixStackIn, vb, frontLeft, frontRight, backRight, backLeft, red, green, blue, alpha);
		}

		private static void drawBillboard(MatrixStack matrixStackIn, IVertexBuilder vb, float width,
				float height, int red, int green, int blue, int alpha) {
			// A flat quad in the pose's XY plane centred on the origin, spanning plus or minus
			// width and height; its facing comes entirely from the caller's rotations.
			Vector3d topLeft = new Vector3d(-width, -height, 0d);
			Vector3d topRight = new Vector3d(width, -height, 0d);
			Vector3d bottomRight = new Vector3d(width, height, 0d);
			Vector3d bottomLeft = new Vector3d(-width, height, 0d);

			addQuad(matrixStackIn, vb, topLeft, topRight, bottomRight, bottomLeft, red, green, blue, alpha);
		}

		private static void addQuad(MatrixStack matrixStackIn, IVertexBuilder vb, Vector3d a, Vector3d b, Vector3d c,
				Vector3d d, int red, int green, int blue, int alpha) {
			// Reads the top of the pose stack, so each quad follows whatever pushes and rotations
			// are active when it is added.
			MatrixStack.Entry entry = matrixStackIn.func_227866_c_();
			Matrix4f matrix = entry.func_227870_a_();
			Matrix3f normal = entry.func_227872_b_();

			// Corners go around the quad with UVs (0,1), (1,1), (1,0), (0,0), so each quad shows
			// the whole texture once.
			addVertex(vb, matrix, normal, a, 0f, 1f, red, green, blue, alpha);
			addVertex(vb, matrix, normal, b, 1f, 1f, red, green, blue, alpha);
			addVertex(vb, matrix, normal, c, 1f, 0f, red, green, blue, alpha);
			addVertex(vb, matrix, normal, d, 0f, 0f, red, green, blue, alpha);
		}

		private static void addVertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, Vector3d pos,
				float u, float v, int red, int green, int blue, int alpha) {
			// Every vertex gets the same colour, no overlay, FULL_LIGHT and an upward normal, so
			// world light never tints the flame.
			vb.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
					.func_225586_a_(red, green, blue, alpha)
					.func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_)
					.func_227886_a_(FULL_LIGHT)
					.func_227887_a_(normal, 0f, 1f, 0f)
					.func_181675_d();
		}

		@Override
		public ResourceLocation func_110775_a(PhoenixFlowerProjectiles.PhoenixFlowerProjectile entity) {
			// Quads take their textures from their render types; this only answers the base
			// renderer's texture lookup.
			return FLAME_TEXTURE;
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class PhoenixRenderTypes extends RenderType {
		/**
		 * Adds source colour scaled by its alpha onto what is already drawn, so overlapping layers
		 * brighten and dark texels add little; the clear step restores default blending.
		 */
		private static final TransparencyState ADDITIVE_TRANSPARENCY = new TransparencyState(
				"iceeramen_phoenix_additive_transparency",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				},
				() -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		/**
		 * RenderType has no no-argument constructor, so the subclass must declare one; extending
		 * it gives additive access to the inherited protected state fields.
		 */
		private PhoenixRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
				boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 256, true,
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
	}
}
