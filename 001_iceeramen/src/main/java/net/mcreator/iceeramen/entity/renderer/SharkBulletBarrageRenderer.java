/*
 * Draws the shark barrage entity as a spread of shark models, each flying along its own cubic
 * Bezier curve ahead of the entity in its locked direction. The render method builds a right/up
 * frame from that direction and takes a continuous age from the tick count plus partial ticks. For
 * each hero arc it asks arcState for timing and drawHeroShark for placement. buildPath turns a
 * seed and arc index into four control points. All per-arc variation comes from random01, a
 * deterministic hash, so a given seed and arc give the same curve, size and roll on every frame,
 * and a global fade scales every shark's alpha.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.SharkBulletBarrageEntity;
import net.mcreator.iceeramen.systems.jutsu.SharkBulletCastHelper;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class SharkBulletBarrageRenderer {
	private static final ResourceLocation SHARK_TEXTURE =
			new ResourceLocation("iceeramen:textures/entities/watersharktexture.png");
	/**
	 * Passed as the packed light for every shark instead of the packedLight given to render, so
	 * shark brightness does not follow the light at the entity.
	 */
	private static final int FULL_LIGHT = 15728880;
	private static final int ARC_COUNT = 24;
	/**
	 * Indices of the arcs that are drawn. Each index sets the launch delay in arcState (index ×
	 * 8/6 ticks after tick 6) and the path style in buildPath (index % 9). For example, arc 13
	 * launches near tick 23.3 and uses style 4.
	 */
	private static final int[] HERO_ARCS = new int[] {0, 2, 4, 7, 8, 10, 13, 16, 17, 19, 21, 22};
	/**
	 * Ticks an arc takes to go from travel 0 to 1 along its curve; its fade-out starts only after
	 * this and lasts ARC_FADE_TICKS.
	 */
	private static final float ARC_TRAVEL_TICKS = 11.0F;
	private static final float ARC_FADE_TICKS = 4.5F;
	private static final float SHARK_MODEL_BASE_SCALE = 1.22F;
	/**
	 * Offset along world Y, multiplied by each shark's scale in drawSharkModel.
	 */
	private static final float MODEL_VERTICAL_OFFSET = -0.18F;

	public SharkBulletBarrageRenderer() {
	}

	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Binds the entity type to CustomRender's constructor, so the game builds this
			// renderer through it.
			RenderingRegistry.registerEntityRenderingHandler(
					SharkBulletBarrageEntity.entity,
					CustomRender::new
			);
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class CustomRender extends EntityRenderer<SharkBulletBarrageEntity.CustomEntity> {
		/**
		 * One model instance is shared by every shark this renderer draws; it keeps no per-draw
		 * state because each pose comes from the matrix stack.
		 */
		private final ModelWaterShark3 sharkModel = new ModelWaterShark3();

		public CustomRender(EntityRendererManager renderManager) {
			super(renderManager);
			// Zero shadow size, so no shadow is drawn under the barrage entity.
			this.field_76989_e = 0.0F;
		}

		public void func_225623_a_(SharkBulletBarrageEntity.CustomEntity entity, float entityYaw, float partialTicks,
								   MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
			// Every shark path is laid out in the frame built from this direction. Right is kept
			// horizontal, and up is forward crossed with right, with world up used if that product
			// is near zero.
			Vector3d forward = entity.getLockedDirection();
			Vector3d right = SharkBulletBarrageRenderer.rightFrom(forward);
			Vector3d up = SharkBulletBarrageRenderer.safeNormalize(forward.func_72431_c(right), new Vector3d(0.0D, 1.0D, 0.0D));
			// Partial ticks make age continuous between game ticks, so curve travel and fades move
			// smoothly at any frame rate.
			float age = (float) entity.field_70173_aa + partialTicks;
			float globalFade = SharkBulletBarrageRenderer.computeGlobalFade(age);
			// Skips all work at the very start (age 0 gives fade 0) and once the global fade has
			// ended at age 46.
			if (globalFade <= 0.01F) {
				return;
			}

			// One vertex buffer for the shark texture is fetched once and shared by every shark
			// drawn this frame.
			IVertexBuilder shark = buffer.getBuffer(RenderType.func_228644_e_(SharkBulletBarrageRenderer.SHARK_TEXTURE));
			for (int arc : SharkBulletBarrageRenderer.HERO_ARCS) {
				SharkBulletBarrageRenderer.ArcState state =
						SharkBulletBarrageRenderer.arcState(entity.getVisualSeed(), arc, age);
				// Arcs that have not launched get visibility 0 from arcState and are skipped, as
				// are arcs that have faded out.
				if (state.visibility > 0.03F) {
					SharkBulletBarrageRenderer.drawHeroShark(matrixStack, shark, sharkModel, forward, right, up,
							entity.getRange(), arc, state, entity.getVisualSeed(), globalFade);
				}
			}
			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
		}

		public ResourceLocation func_110775_a(SharkBulletBarrageEntity.CustomEntity entity) {
			return SHARK_TEXTURE;
		}
	}

	/**
	 * Product of a 6-tick smooth rise and an 8-tick smooth fall that starts at age 38. For
	 * example, age 3 gives 0.5 × 1 = 0.5, age 20 gives 1, age 42 gives 1 × (1 − 0.5) = 0.5, and
	 * age 46 or later gives 0.
	 */
	private static float computeGlobalFade(float age) {
		float startup = smooth(MathHelper.func_76131_a(age / 6.0F, 0.0F, 1.0F));
		float fadeAge = age - 38.0F;
		float fade = fadeAge <= 0.0F ? 1.0F : 1.0F - smooth(MathHelper.func_76131_a(fadeAge / 8.0F, 0.0F, 1.0F));
		return startup * fade;
	}

	/**
	 * Launch ticks are spaced 8/6 apart from tick 6, each shifted by up to ±0.29 ticks from
	 * random01. Travel eases from 0 to 1 over 11 ticks; visibility is a 1.8-tick fade-in times a
	 * fade-out from localAge 11 to 15.5. For example, arc 0 with no shift at age 12 has localAge
	 * 6, travel smooth(6/11) ≈ 0.57 and visibility 1.
	 */
	private static ArcState arcState(int seed, int arc, float age) {
		float spacing = 8.0F / 6.0F;
		float startTick = 6.0F + arc * spacing + (float) (random01(seed, arc, 2) - 0.5D) * 0.58F;
		float localAge = age - startTick;
		// Before launch the arc has no visibility or travel, but localAge is still returned,
		// negative.
		if (localAge < 0.0F) {
			return new ArcState(0.0F, 0.0F, localAge);
		}
		float travel = smooth(MathHelper.func_76131_a(localAge / ARC_TRAVEL_TICKS, 0.0F, 1.0F));
		float spawn = smooth(MathHelper.func_76131_a(localAge / 1.8F, 0.0F, 1.0F));
		float fade = 1.0F - smooth(MathHelper.func_76131_a((localAge - ARC_TRAVEL_TICKS) / ARC_FADE_TICKS, 0.0F, 1.0F));
		return new ArcState(spawn * fade, travel, localAge);
	}

	/**
	 * Places one shark on its curve at state.travel and aims it along the normalized curve
	 * tangent, or along forward if the tangent vanishes. A small swim sway of up to 0.07 sideways
	 * and 0.03 along the path's up axis is added before drawing.
	 */
	private static void drawHeroShark(MatrixStack matrixStack, IVertexBuilder shark, ModelWaterShark3 sharkModel,
									  Vector3d forward, Vector3d right, Vector3d up, float range, int arc,
									  ArcState state, int seed, float globalFade) {
		BezierPath path = buildPath(forward, right, up, range, arc, seed);
		Vector3d center = cubic(path.p0, path.p1, path.p2, path.p3, state.travel);
		Vector3d tangent = safeNormalize(cubicTangent(path.p0, path.p1, path.p2, path.p3, state.travel), forward);
		Vector3d pathRight = rightFrom(tangent);
		Vector3d pathUp = safeNormalize(tangent.func_72431_c(pathRight), up);
		// The 1.35 gain makes alpha reach 1 once visibility × globalFade is about 0.74 or more, so
		// sharks keep full alpha for most of their flight.
		float alpha = MathHelper.func_76131_a(state.visibility * globalFade * 1.35F, 0.0F, 1.0F);
		float scale = getHeroSharkScale(seed, arc);
		float swim = (float) Math.sin(state.localAge * 1.05F + arc * 0.83F + seed * 0.001F);
		center = center.func_178787_e(pathRight.func_186678_a(swim * 0.07D))
				.func_178787_e(pathUp.func_186678_a(Math.sin(state.localAge * 1.55F + arc) * 0.03D));
		drawSharkModel(matrixStack, shark, sharkModel, center, tangent, scale, alpha, arc, seed, state.localAge);
	}

	/**
	 * Control points are built as right/up/forward offsets from the entity's origin. style = arc %
	 * 9 picks the side and height ranges: styles 0–3, 5 and 6 start 3 to 6 units to one side and
	 * end nearer the centre line or past it, while styles 4, 7 and the default start close to it.
	 * sideSign only matters for styles 5, 6 and the default. Each salt gives random01 a different
	 * input, so paths differ between arcs but stay fixed across frames.
	 */
	private static BezierPath buildPath(Vector3d forward, Vector3d right, Vector3d up, float range, int arc, int seed) {
		int style = arc % 9;
		double sideSign = (style == 1 || style == 3 || style == 6 || style == 8) ? 1.0D : -1.0D;
		double sideStart;
		double sideEnd;
		double heightStart;
		double heightEnd;
		double controlSide;
		double controlLift;

		switch (style) {
			case 0: {
				sideStart = -5.2D - random01(seed, arc, 5) * 0.8D;
				sideEnd = -0.6D + random01(seed, arc, 6) * 1.0D;
				heightStart = 1.3D + random01(seed, arc, 7) * 0.7D;
				heightEnd = 0.14D + random01(seed, arc, 8) * 0.36D;
				controlSide = 1.8D;
				controlLift = 0.44D;
				break;
			}
			case 1: {
				sideStart = 5.2D + random01(seed, arc, 9) * 0.8D;
				sideEnd = -0.4D + random01(seed, arc, 10) * 1.0D;
				heightStart = 1.3D + random01(seed, arc, 11) * 0.7D;
				heightEnd = 0.14D + random01(seed, arc, 12) * 0.36D;
				controlSide = -1.8D;
				controlLift = 0.44D;
				break;
			}
			case 2: {
				sideStart = -4.5D - random01(seed, arc, 13) * 0.7D;
				sideEnd = 0.7D + random01(seed, arc, 14) * 1.0D;
				heightStart = -0.28D + random01(seed, arc, 15) * 0.18D;
				heightEnd = -0.1D + random01(seed, arc, 16) * 0.26D;
				controlSide = 2.6D;
				controlLift = 0.26D;
				break;
			}
			case 3: {
				sideStart = 4.5D + random01(seed, arc, 17) * 0.7D;
				sideEnd = -1.7D + random01(seed, arc, 18) * 1.0D;
				heightStart = -0.28D + random01(seed, arc, 19) * 0.18D;
				heightEnd = -0.1D + random01(seed, arc, 20) * 0.26D;
				controlSide = -2.6D;
				controlLift = 0.26D;
				break;
			}
			case 4: {
				sideStart = (random01(seed, arc, 21) - 0.5D) * 1.4D;
				sideEnd = (random01(seed, arc, 22) - 0.5D) * 1.9D;
				heightStart = -0.36D + random01(seed, arc, 23) * 0.18D;
				heightEnd = 0.26D + random01(seed, arc, 24) * 0.32D;
				controlSide = (random01(seed, arc, 25) - 0.5D) * 1.1D;
				controlLift = 0.42D;
				break;
			}
			case 5: {
				sideStart = sideSign * (3.0D + random01(seed, arc, 26) * 2.0D);
				sideEnd = -sideSign * (0.6D + random01(seed, arc, 27) * 1.5D);
				heightStart = 0.42D + random01(seed, arc, 28) * 0.58D;
				heightEnd = 0.08D + random01(seed, arc, 29) * 0.32D;
				controlSide = -sideStart * 0.32D;
				controlLift = 0.34D;
				break;
			}
			case 6: {
				sideStart = sideSign * (3.8D + random01(seed, arc, 30) * 1.8D);
				sideEnd = sideSign * (0.2D + random01(seed, arc, 31) * 1.0D);
				heightStart = 0.6D + random01(seed, arc, 32) * 0.75D;
				heightEnd = 0.0D + random01(seed, arc, 33) * 0.3D;
				controlSide = -sideSign * 1.4D;
				controlLift = 0.38D;
				break;
			}
			case 7: {
				sideStart = (random01(seed, arc, 30) - 0.5D) * 1.2D;
				sideEnd = (random01(seed, arc, 31) - 0.5D) * 0.62D;
				heightStart = -0.16D + random01(seed, arc, 32) * 0.28D;
				heightEnd = -0.04D + random01(seed, arc, 33) * 0.22D;
				controlSide = (random01(seed, arc, 39) - 0.5D) * 0.48D;
				controlLift = 0.18D;
				break;
			}
			default: {
				sideStart = sideSign * (0.55D + random01(seed, arc, 40) * 0.95D);
				sideEnd = -sideSign * (random01(seed, arc, 41) * 0.55D);
				heightStart = 0.08D + random01(seed, arc, 42) * 0.5D;
				heightEnd = -0.02D + random01(seed, arc, 43) * 0.24D;
				controlSide = -sideSign * (0.2D + random01(seed, arc, 44) * 0.46D);
				controlLift = 0.24D;
				break;
			}
		}

		double startForward = 0.45D + random01(seed, arc, 34) * 0.9D;
		// The end point lies 74–95% of range ahead but never less than 8; for example, range 20
		// gives 14.8 to 19 and range 5 gives 8.
		double endForward = Math.max(8.0D, range * (0.74D + random01(seed, arc, 35) * 0.21D));
		Vector3d p0 = right.func_186678_a(sideStart).func_178787_e(up.func_186678_a(heightStart))
				.func_178787_e(forward.func_186678_a(startForward));
		Vector3d p3 = right.func_186678_a(sideEnd).func_178787_e(up.func_186678_a(heightEnd))
				.func_178787_e(forward.func_186678_a(endForward));
		// Inner control points sit at 20–28% and 58–72% of endForward. The controlSide and
		// controlLift offsets pull them sideways and upward, so the curve bows instead of running
		// straight.
		Vector3d p1 = right.func_186678_a(sideStart * 0.78D + controlSide)
				.func_178787_e(up.func_186678_a(heightStart + controlLift))
				.func_178787_e(forward.func_186678_a(endForward * (0.2D + random01(seed, arc, 36) * 0.08D)));
		Vector3d p2 = right.func_186678_a(sideEnd + controlSide * 0.54D)
				.func_178787_e(up.func_186678_a(heightEnd + controlLift * (0.42D + random01(seed, arc, 37) * 0.36D)))
				.func_178787_e(forward.func_186678_a(endForward * (0.58D + random01(seed, arc, 38) * 0.14D)));
		return new BezierPath(p0, p1, p2, p3);
	}

	private static void drawSharkModel(MatrixStack matrixStack, IVertexBuilder builder, ModelWaterShark3 sharkModel,
									   Vector3d center, Vector3d tangent, float scale, float alpha, int arc,
									   int seed, float localAge) {
		// The matching pop at the end keeps this shark's translation, rotations and scale from
		// leaking into the next shark or the rest of the entity render.
		matrixStack.func_227860_a_();
		matrixStack.func_227861_a_(center.field_72450_a,
				center.field_72448_b + MODEL_VERTICAL_OFFSET * scale,
				center.field_72449_c);
		// Yaw comes from atan2 of the tangent's x and z. Pitch comes from atan2 of its y against
		// its horizontal length and is clamped to ±38, so steep sections never tilt the shark
		// further.
		float yaw = (float) (MathHelper.func_181159_b(tangent.field_72450_a, tangent.field_72449_c) * 57.2957763671875D);
		float horizontal = MathHelper.func_76133_a(tangent.field_72450_a * tangent.field_72450_a
				+ tangent.field_72449_c * tangent.field_72449_c);
		float pitch = MathHelper.func_76131_a(
				(float) (MathHelper.func_181159_b(tangent.field_72448_b, horizontal) * 57.2957763671875D),
				-38.0F,
				38.0F
		);
		float swim = (float) Math.sin(localAge * 1.2F + arc * 0.74F + seed * 0.001F);
		// Roll combines a fixed per-arc tilt of up to ±3.5 from random01 with a ±7 oscillation in
		// step with the swim wave.
		float roll = (float) ((random01(seed, arc, 39) - 0.5D) * 7.0D + swim * 7.0D);
		// The order of the Y, Z and X rotations and the −90 and +90 offsets set how the model's
		// built-in orientation maps onto the tangent heading; changing either changes every
		// shark's pose.
		matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw - 90.0F));
		matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(90.0F + pitch));
		matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(roll));
		// Squash and stretch: at the top of the swim wave the first axis grows by 1.8% while the
		// other two shrink by 1.0%, and the reverse at the bottom.
		matrixStack.func_227862_a_(scale * (1.0F + swim * 0.018F),
				scale * (1.0F - swim * 0.010F),
				scale * (1.0F - swim * 0.010F));
		// Red is cut to 0.5 and green to 0.95 to tint the texture, while alpha carries the arc and
		// global fades.
		sharkModel.func_225598_a_(matrixStack, builder, FULL_LIGHT, OverlayTexture.field_229196_a_,
				0.50F, 0.95F, 1.0F, alpha);
		matrixStack.func_227865_b_();
	}

	/**
	 * One hash picks a size class and another picks the spread within it. Hash values below 0.65
	 * give scales 0.76–0.93, values up to 0.90 give 1.05–1.24, and the rest give 1.32–1.54, all
	 * including the 1.22 base.
	 */
	private static float getHeroSharkScale(int seed, int arc) {
		double bucket = random01(seed, arc, 52);
		double variance = random01(seed, arc, 53);
		if (bucket < 0.65D) {
			return SHARK_MODEL_BASE_SCALE * (0.62F + (float) variance * 0.14F);
		}
		if (bucket < 0.90D) {
			return SHARK_MODEL_BASE_SCALE * (0.86F + (float) variance * 0.16F);
		}
		return SHARK_MODEL_BASE_SCALE * (1.08F + (float) variance * 0.18F);
	}

	/**
	 * Cubic Bernstein form: t = 0 returns p0 and t = 1 returns p3, while p1 and p2 only shape the
	 * curve between them.
	 */
	private static Vector3d cubic(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, float t) {
		double u = 1.0D - t;
		double tt = (double) t * t;
		double uu = u * u;
		double uuu = uu * u;
		double ttt = tt * t;
		return p0.func_186678_a(uuu).func_178787_e(p1.func_186678_a(3.0D * uu * t))
				.func_178787_e(p2.func_186678_a(3.0D * u * tt))
				.func_178787_e(p3.func_186678_a(ttt));
	}

	/**
	 * Derivative of cubic: it is 3 × (p1 − p0) at t = 0 and 3 × (p3 − p2) at t = 1. Its length
	 * varies along the curve, so callers normalize it.
	 */
	private static Vector3d cubicTangent(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, float t) {
		double u = 1.0D - t;
		return p1.func_178788_d(p0).func_186678_a(3.0D * u * u)
				.func_178787_e(p2.func_178788_d(p1).func_186678_a(6.0D * u * t))
				.func_178787_e(p3.func_178788_d(p2).func_186678_a(3.0D * t * t));
	}

	/**
	 * Turns the helper's direction (x, z) into (z, 0, −x), a horizontal vector at right angles to
	 * it; for example, (0, 0, 1) gives (1, 0, 0). A near-zero result, such as from a zero planar
	 * vector, falls back to +X.
	 */
	private static Vector3d rightFrom(Vector3d forward) {
		Vector3d planar = SharkBulletCastHelper.horizontalDirection(forward);
		Vector3d right = new Vector3d(planar.field_72449_c, 0.0D, -planar.field_72450_a);
		if (right.func_189985_c() < 1.0E-6D) {
			right = new Vector3d(1.0D, 0.0D, 0.0D);
		}
		return right.func_72432_b();
	}

	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		// The fallback is returned as given, not normalized; the test compares squared length
		// against 1e-6.
		return vector == null || vector.func_189985_c() < 1.0E-6D ? fallback : vector.func_72432_b();
	}

	private static float smooth(float t) {
		// Smoothstep 3t² − 2t³ on the clamped input maps 0 → 0, 0.5 → 0.5 and 1 → 1, with zero
		// slope at both ends so fades start and stop gently.
		t = MathHelper.func_76131_a(t, 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	// Deterministic xorshift hash mapped to [0, 1].
	private static double random01(int seed, int arc, int salt) {
		// Arc and salt are multiplied into the seed before the three xorshift steps, and int
		// overflow simply wraps. The low 24 bits divided by 16777215 give 0 when all are zero and
		// 1 when all are set, so both ends are reachable.
		int value = seed ^ (arc * 73428767) ^ (salt * 912931);
		value ^= value << 13;
		value ^= value >>> 17;
		value ^= value << 5;
		return (value & 0x00FFFFFF) / 1.6777215E7D;
	}

	/**
	 * Holds the four control points built by buildPath and read by drawHeroShark.
	 */
	private static class BezierPath {
		private final Vector3d p0;
		private final Vector3d p1;
		private final Vector3d p2;
		private final Vector3d p3;

		private BezierPath(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3) {
			this.p0 = p0;
			this.p1 = p1;
			this.p2 = p2;
			this.p3 = p3;
		}
	}

	/**
	 * Per-frame timing of one arc: visibility is spawn × fade, travel is the 0–1 curve parameter,
	 * and localAge is ticks since launch (negative before it), which also drives the swim waves.
	 */
	private static class ArcState {
		private final float visibility;
		private final float travel;
		private final float localAge;

		private ArcState(float visibility, float travel, float localAge) {
			this.visibility = visibility;
			this.travel = travel;
			this.localAge = localAge;
		}
	}

	/**
	 * Fixed shark model on a 64×64 texture. bbMain is the root and every other part hangs below
	 * it, with tailFinTip under tailFinRoot under tailFin, so drawing bbMain draws all parts and a
	 * parent's rotation carries its children.
	 */
	public static class ModelWaterShark3 extends EntityModel<Entity> {
		private final ModelRenderer bbMain;
		private final ModelRenderer tailFin;
		private final ModelRenderer tailFinRoot;
		private final ModelRenderer tailFinTip;
		private final ModelRenderer backFin;
		private final ModelRenderer leftFin;

		public ModelWaterShark3() {
			this.field_78090_t = 64;
			this.field_78089_u = 64;
			this.bbMain = new ModelRenderer(this);
			this.bbMain.func_78793_a(0.0F, 24.0F, 0.0F);
			this.tailFin = new ModelRenderer(this);
			this.tailFin.func_78793_a(-7.0F, -2.5F, 0.5F);
			this.bbMain.func_78792_a(this.tailFin);
			this.setRotationAngle(this.tailFin, 0.0F, 1.5708F, 1.5708F);
			this.tailFin.func_78784_a(0, 20).func_228303_a_(-2.0F, -7.5F, 7.5F, 4.0F, 5.0F, 7.0F, 0.0F, false);
			this.tailFin.func_78784_a(0, 0).func_228303_a_(-4.0F, -9.5F, -5.5F, 8.0F, 7.0F, 13.0F, 0.0F, false);
			this.tailFin.func_78784_a(29, 6).func_228303_a_(-3.0F, -3.5823F, -9.4197F, 6.0F, 1.0F, 4.0F, 0.0F, false);
			this.tailFin.func_78784_a(22, 20).func_228303_a_(-3.0F, -8.5F, -11.5F, 6.0F, 4.0F, 6.0F, 0.0F, false);
			this.tailFinRoot = new ModelRenderer(this);
			this.tailFinRoot.func_78793_a(0.0F, 0.0F, 16.0F);
			this.tailFin.func_78792_a(this.tailFinRoot);
			this.setRotationAngle(this.tailFinRoot, 0.0F, 0.0F, -1.5708F);
			this.tailFinTip = new ModelRenderer(this);
			this.tailFinTip.func_78793_a(5.0F, 0.0F, 0.0F);
			this.tailFinRoot.func_78792_a(this.tailFinTip);
			this.setRotationAngle(this.tailFinTip, 0.0F, -0.7418F, 0.0F);
			this.tailFinTip.func_78784_a(29, 0).func_228303_a_(-4.0F, -0.5F, -2.5F, 8.0F, 1.0F, 5.0F, 0.0F, false);
			this.backFin = new ModelRenderer(this);
			this.backFin.func_78793_a(-7.0F, -2.5F, 0.5F);
			this.bbMain.func_78792_a(this.backFin);
			this.setRotationAngle(this.backFin, 0.0F, 1.5708F, 1.5708F);
			this.backFin.func_78784_a(0, 0).func_228303_a_(-0.5F, -12.3509F, -3.2769F, 1.0F, 4.0F, 5.0F, 0.0F, false);
			this.leftFin = new ModelRenderer(this);
			this.leftFin.func_78793_a(-7.0F, -2.5F, 0.5F);
			this.bbMain.func_78792_a(this.leftFin);
			this.setRotationAngle(this.leftFin, 1.5708F, 0.7854F, 1.5708F);
			this.leftFin.func_78784_a(12, 36).func_228303_a_(-0.9393F, -2.5251F, 2.5F, 7.0F, 1.0F, 4.0F, 0.0F, false);
			this.leftFin.func_78784_a(15, 30).func_228303_a_(-2.5251F, -0.9393F, 2.5F, 1.0F, 7.0F, 4.0F, 0.0F, false);
		}

		/**
		 * Left empty, so entity state never poses the model; all motion comes from the renderer's
		 * matrix transforms.
		 */
		public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
								   float netHeadYaw, float headPitch) {
		}

		@Override
		public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight,
								   int packedOverlay, float red, float green, float blue, float alpha) {
			this.bbMain.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		}

		/**
		 * Sets the part's rotation about X, Y and Z in radians.
		 */
		public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
			modelRenderer.field_78795_f = x;
			modelRenderer.field_78796_g = y;
			modelRenderer.field_78808_h = z;
		}
	}
}
