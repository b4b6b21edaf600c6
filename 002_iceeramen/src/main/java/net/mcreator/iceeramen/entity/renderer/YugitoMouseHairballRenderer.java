/*
 * Draws the client-side look of the hairball entity. ModelRegisterHandler binds Render to
 * YugitoMouseHairball.HAIRBALL. tickClient spawns flame, ember and smoke particles each tick, and
 * Render draws the body from textured quads. Both paths branch on the entity's state in the same
 * way: state 2 follows each live strand through strandPoint, and any other state follows one ball
 * from ballPoint, which is scaled by chargeProgress in state 0. Render computes the geometry
 * twice, once for an additive flame buffer and once for an additive core buffer. Every quad goes
 * through the shared ribbon, billboard, quad and vertex helpers at FULL_LIGHT.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.particle.PhoenixFlowerEmberParticle;
import net.mcreator.iceeramen.particle.PhoenixFlowerFlameParticle;
import net.mcreator.iceeramen.particle.PhoenixFlowerSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.YugitoMouseHairball;
import net.mcreator.iceeramen.systems.jutsu.YugitoMouseHairball.HairballEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.LivingEntity;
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
public final class YugitoMouseHairballRenderer {

	/**
	 * Every vertex and the superclass render call use this packed light instead of the incoming
	 * packedLight, so brightness does not change with the light at the entity's position.
	 */
	private static final int FULL_LIGHT = 0xF000F0;
	private static final ResourceLocation FLAME_TEXTURE = new ResourceLocation("iceeramen",
			"textures/particle/flame_particle_animated_4.png");
	private static final ResourceLocation CORE_TEXTURE = new ResourceLocation("iceeramen",
			"textures/particle/fireparticleframe4.png");
	/**
	 * The flame layer passes sorting true and the core layer below passes false. Both use the
	 * ADDITIVE blend from HairballRenderTypes.
	 */
	private static final RenderType FLAME_RENDER = HairballRenderTypes.additive("iceeramen_mouse_hairball_flame",
			FLAME_TEXTURE, true);
	private static final RenderType CORE_RENDER = HairballRenderTypes.additive("iceeramen_mouse_hairball_core",
			CORE_TEXTURE, false);
	/**
	 * Base ball size before growth and flicker. At grow 1 and peak flicker, the widest billboard's
	 * half-width is 2.3 × 0.34 ≈ 0.78.
	 */
	private static final float BALL_RADIUS = 0.34F;

	private YugitoMouseHairballRenderer() {
	}

	public static final class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(YugitoMouseHairball.HAIRBALL, Render::new);
		}
	}

	/**
	 * Does nothing unless entity and field_70170_p are non-null and field_72995_K is true. It
	 * samples the same strand and ball methods as Render, but at whole ticks (ballPoint gets 1F,
	 * not partialTicks).
	 */
	public static void tickClient(HairballEntity entity) {
		if (entity == null || entity.field_70170_p == null || !entity.field_70170_p.field_72995_K)
			return;

		int state = entity.getState();
		float age = entity.field_70173_aa;
		if (state == 2) {
			float strandAge = entity.strandAge(age);
			int count = entity.getStrandCount();
			for (int index = 0; index < count; index++) {
				if (!entity.isStrandAlive(index))
					continue;
				Vector3d point = entity.strandPoint(index, strandAge);
				// One strand-age step back gives a per-step motion. Math.max stops young strands
				// from sampling a negative age, so at strandAge 0 both calls use 0 and motion is
				// zero.
				Vector3d previous = entity.strandPoint(index, Math.max(0F, strandAge - 1F));
				if (point == null || previous == null)
					continue;
				Vector3d motion = point.func_178788_d(previous);
				// Strands grow linearly and then clamp: strandAge 0 gives 0.35, 2 gives 0.67, and
				// about 4.06 onward gives 1.
				float grow = MathHelper.func_76131_a(0.35F + strandAge * 0.16F, 0.35F, 1F);
				// Each spawn sits between setNextScale(x) and setNextScale(1F), so the override
				// covers only that one call. Flames start 0.35 of a step behind the point and
				// drift against the motion at 5%, with a small fixed lift.
				PhoenixFlowerFlameParticle.setNextScale(0.62F * grow);
				entity.field_70170_p.func_195594_a(PhoenixFlowerFlameParticle.particle,
						point.field_72450_a - motion.field_72450_a * 0.35,
						point.field_72448_b - motion.field_72448_b * 0.35,
						point.field_72449_c - motion.field_72449_c * 0.35,
						-motion.field_72450_a * 0.05, 0.008, -motion.field_72449_c * 0.05);
				PhoenixFlowerFlameParticle.setNextScale(1F);
				// Adding index alternates neighbouring strands: on even ticks strands 0, 2, 4 emit
				// embers, and on odd ticks strands 1, 3, 5 do.
				if ((entity.field_70173_aa + index) % 2 == 0) {
					PhoenixFlowerEmberParticle.setNextScale(0.8F * grow);
					entity.field_70170_p.func_195594_a(PhoenixFlowerEmberParticle.particle, point.field_72450_a,
							point.field_72448_b, point.field_72449_c,
							-motion.field_72450_a * 0.03 + (entity.field_70170_p.field_73012_v.nextDouble() - 0.5) * 0.03,
							0.015,
							-motion.field_72449_c * 0.03 + (entity.field_70170_p.field_73012_v.nextDouble() - 0.5) * 0.03);
					PhoenixFlowerEmberParticle.setNextScale(1F);
				}
			}
			return;
		}

		Vector3d ball = entity.ballPoint(age, 1F);
		if (ball == null)
			return;
		// Growth is linear here but smoothed in drawPass. For example, chargeProgress 0.25 gives
		// 0.5125 for particles and 0.35 + 0.65 × 0.15625 ≈ 0.452 for the drawn ball.
		float grow = state == 0 ? 0.35F + 0.65F * entity.chargeProgress(age) : 1F;
		Vector3d heading = state == 0 ? new Vector3d(0, 0.04, 0) : entity.ballHeading().func_186678_a(-0.08);
		// One flame per tick while charging (state 0), three otherwise.
		for (int i = 0; i < (state == 0 ? 1 : 3); i++) {
			// The jitter box scales with grow: at grow 1 it is ±0.14 horizontally and ±0.11
			// vertically. The velocity then reuses 5% of the horizontal offset.
			double ox = (entity.field_70170_p.field_73012_v.nextDouble() - 0.5) * 0.28 * grow;
			double oy = (entity.field_70170_p.field_73012_v.nextDouble() - 0.5) * 0.22 * grow;
			double oz = (entity.field_70170_p.field_73012_v.nextDouble() - 0.5) * 0.28 * grow;
			PhoenixFlowerFlameParticle.setNextScale(0.85F * grow);
			entity.field_70170_p.func_195594_a(PhoenixFlowerFlameParticle.particle,
					ball.field_72450_a + ox, ball.field_72448_b + oy, ball.field_72449_c + oz,
					heading.field_72450_a + ox * 0.05, heading.field_72448_b + 0.01, heading.field_72449_c + oz * 0.05);
			PhoenixFlowerFlameParticle.setNextScale(1F);
		}
		// Embers spawn on even ticks only, with a random spread of ±0.025 horizontally and a rise
		// of 0.02–0.05.
		if (entity.field_70173_aa % 2 == 0) {
			PhoenixFlowerEmberParticle.setNextScale(grow);
			entity.field_70170_p.func_195594_a(PhoenixFlowerEmberParticle.particle, ball.field_72450_a,
					ball.field_72448_b, ball.field_72449_c,
					(entity.field_70170_p.field_73012_v.nextDouble() - 0.5) * 0.05,
					0.02 + entity.field_70170_p.field_73012_v.nextDouble() * 0.03,
					(entity.field_70170_p.field_73012_v.nextDouble() - 0.5) * 0.05);
			PhoenixFlowerEmberParticle.setNextScale(1F);
		}
		// Smoke appears only in state 1, every third tick, and carries 20% of the scaled heading
		// horizontally.
		if (state == 1 && entity.field_70173_aa % 3 == 0) {
			PhoenixFlowerSmokeParticle.setNextScale(0.8F);
			entity.field_70170_p.func_195594_a(PhoenixFlowerSmokeParticle.particle, ball.field_72450_a,
					ball.field_72448_b, ball.field_72449_c,
					heading.field_72450_a * 0.2, 0.012, heading.field_72449_c * 0.2);
			PhoenixFlowerSmokeParticle.setNextScale(1F);
		}
	}

	/**
	 * The quads take their textures from FLAME_RENDER and CORE_RENDER. func_110775_a only reports
	 * FLAME_TEXTURE.
	 */
	private static final class Render extends EntityRenderer<HairballEntity> {
		private Render(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0F;
		}

		@Override
		public void func_225623_a_(HairballEntity entity, float yaw, float partialTicks, MatrixStack stack,
				IRenderTypeBuffer buffers, int packedLight) {
			// age includes partialTicks so the sine-based flicker, sway and spin move smoothly
			// between ticks. The origin is interpolated the same way, and every world point is
			// made relative to it.
			float age = entity.field_70173_aa + partialTicks;
			Vector3d origin = new Vector3d(
					MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
			// Two passes, each with one builder null. quad skips a null builder, so the first pass
			// writes only flame vertices and the second only core vertices, and the full geometry
			// is computed twice.
			drawPass(entity, stack, buffers.getBuffer(FLAME_RENDER), null, origin, age, partialTicks);
			drawPass(entity, stack, null, buffers.getBuffer(CORE_RENDER), origin, age, partialTicks);
			// The superclass gets FULL_LIGHT rather than packedLight, to match the quads.
			super.func_225623_a_(entity, yaw, partialTicks, stack, buffers, FULL_LIGHT);
		}

		private void drawPass(HairballEntity entity, MatrixStack stack, IVertexBuilder flame, IVertexBuilder core,
				Vector3d origin, float age, float partialTicks) {
			int seed = entity.getSeed();
			int state = entity.getState();
			if (state == 2) {
				float strandAge = entity.strandAge(age);
				int count = entity.getStrandCount();
				for (int index = 0; index < count; index++) {
					if (!entity.isStrandAlive(index))
						continue;
					Vector3d head = entity.strandPoint(index, strandAge);
					// drawStrand fetches the head again itself; this check just skips strands with
					// no current point.
					if (head != null)
						drawStrand(stack, flame, core, entity, index, strandAge, origin, age, seed);
				}
				return;
			}
			Vector3d ball = entity.ballPoint(age, partialTicks);
			if (ball == null)
				return;
			// The smoothstep eases the charge. At progress 0.5 the result is unchanged (0.675),
			// while the ends flatten.
			float grow = state == 0 ? 0.35F + 0.65F * smooth(entity.chargeProgress(age)) : 1F;
			// While charging, the face follows the owner's yaw (see chargeHeading). Afterwards it
			// uses the entity's ballHeading.
			Vector3d heading = state == 0 ? chargeHeading(entity, partialTicks) : entity.ballHeading();
			drawMouse(stack, flame, core, ball.func_178788_d(origin), heading, BALL_RADIUS * grow, age, seed);
		}

		/**
		 * Draws a seven-segment tail and two ears as crossed ribbons, then a stack of
		 * camera-facing billboards at center. Tail and ears use the untransformed stack; only the
		 * billboards sit inside the push/pop.
		 */
		private void drawMouse(MatrixStack stack, IVertexBuilder flame, IVertexBuilder core, Vector3d center,
				Vector3d heading, float radius, float age, int seed) {
			// The flicker stays within 0.86–1.0. seed & 63 shifts the phase so different hairballs
			// do not pulse together.
			float flicker = 0.93F + 0.07F * MathHelper.func_76126_a(age * 0.9F + (seed & 63));
			float r = radius * flicker;
			// safe swaps in the axis fallbacks whenever a heading or product is null or has
			// near-zero length, so the basis never collapses.
			Vector3d forward = safe(heading, new Vector3d(0, 0, 1));
			Vector3d side = safe(forward.func_72431_c(new Vector3d(0, 1, 0)), new Vector3d(1, 0, 0));
			Vector3d up = safe(side.func_72431_c(forward), new Vector3d(0, 1, 0));

			Vector3d previous = center;
			int segments = 7;
			// Segment distance is r × (1.1 + 3.4t): t = 1/7 gives about 1.59r and t = 1 gives
			// 4.5r. The sideways wave grows with t, up to 0.12.
			for (int segment = 1; segment <= segments; segment++) {
				float t = (float) segment / segments;
				double wave = Math.sin(age * 0.8 - t * 4.2 + (seed & 15)) * 0.12 * t;
				Vector3d point = center.func_178788_d(forward.func_186678_a(r * (1.1 + t * 3.4)))
						.func_178787_e(side.func_186678_a(wave))
						.func_178787_e(up.func_186678_a(-0.04 * t));
				// The taper runs from 0.266r at t = 1/7 down to 0.06r at t = 1. Flame green falls
				// from 120 toward 70 and alpha from 200 toward 40.
				float width = r * (0.30F - 0.24F * t);
				ribbon(stack, flame, previous, point, side, width,
						255, 120 - (int) (50 * t), 20, (int) (200 * (1F - t * 0.8F)));
				// The core ribbon is widened along up instead of side, so it crosses the flame
				// ribbon. At t = 1 its alpha is 0, so ribbon skips the last one.
				ribbon(stack, core, previous, point, up, width * 0.5F, 255, 200, 90, (int) (150 * (1F - t)));
				previous = point;
			}

			// ear takes only −1 and 1, mirroring each ear across side. sway adds up to ±0.08 to
			// the outward lean of the tip.
			for (int ear = -1; ear <= 1; ear += 2) {
				Vector3d base = center.func_178787_e(up.func_186678_a(r * 0.62))
						.func_178787_e(side.func_186678_a(ear * r * 0.42))
						.func_178787_e(forward.func_186678_a(r * 0.15));
				double sway = Math.sin(age * 1.1 + ear) * 0.08;
				Vector3d tip = base.func_178787_e(up.func_186678_a(r * 0.95))
						.func_178787_e(side.func_186678_a(ear * r * (0.25 + sway)));
				ribbon(stack, flame, base, tip, side, r * 0.26F, 255, 150, 30, 220);
				ribbon(stack, core, base, tip, forward, r * 0.12F, 255, 220, 120, 170);
			}

			// From here the billboards face the camera through field_76990_c and spin by (seed &
			// 255) + 22° per age unit. Every push must be matched by the pop at the end.
			stack.func_227860_a_();
			stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			stack.func_227863_a_(field_76990_c.func_229098_b_());
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180F));
			stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_((seed & 255) + age * 22F));
			billboard(stack, core, r * 2.3F, r * 1.9F, 255, 52, 10, 70);
			billboard(stack, core, r * 1.6F, r * 1.4F, 255, 104, 18, 130);
			// Rotations stack: the next layers add 40°, and then a further −75° ± 14° on top.
			stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(40F));
			billboard(stack, flame, r * 1.15F, r * 1.0F, 255, 128, 18, 190);
			stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(-75F + MathHelper.func_76126_a(age * 0.6F) * 14F));
			billboard(stack, flame, r * 0.82F, r * 1.15F, 255, 200, 70, 210);
			billboard(stack, core, r * 0.55F, r * 0.55F, 255, 236, 140, 230);
			billboard(stack, core, r * 0.25F, r * 0.25F, 255, 255, 230, 255);
			stack.func_227865_b_();
		}

		/**
		 * Builds a trail from seven samples of the strand path, going back 0.45 strand-age units
		 * each, then caps the current head with three spinning billboards.
		 */
		private void drawStrand(MatrixStack stack, IVertexBuilder flame, IVertexBuilder core, HairballEntity entity,
				int index, float strandAge, Vector3d origin, float age, int seed) {
			float grow = MathHelper.func_76131_a(0.35F + strandAge * 0.16F, 0.35F, 1F);

			int samples = 6;
			Vector3d previous = null;
			// Samples run oldest first, from back 2.7 to 0. Ages below zero clamp to 0, so a young
			// strand repeats the same point and gives zero-length segments whose side falls back
			// through safe.
			for (int sample = samples; sample >= 0; sample--) {
				float back = sample * 0.45F;
				Vector3d point = entity.strandPoint(index, Math.max(0D, strandAge - back));
				if (point == null)
					continue;
				point = point.func_178788_d(origin);
				// The first non-null sample only seeds previous, so at most six segments are
				// drawn.
				if (previous != null) {
					float t = (float) sample / samples;
					Vector3d along = point.func_178788_d(previous);
					Vector3d side = safe(along.func_72431_c(new Vector3d(0, 1, 0)), new Vector3d(1, 0, 0));
					Vector3d up = safe(side.func_72431_c(along), new Vector3d(0, 1, 0));
					// Width grows toward the head. With grow 1, the oldest segment (t = 5/6) is
					// about 0.068 and the newest (t = 0) is 0.16.
					float width = (0.05F + 0.11F * (1F - t)) * grow;
					ribbon(stack, flame, previous, point, side, width, 255, 96 + (int) (60 * (1F - t)), 16,
							(int) (210 * (1F - t * 0.85F)));
					ribbon(stack, core, previous, point, up, width * 0.55F, 255, 210, 110, (int) (170 * (1F - t)));
				}
				previous = point;
			}

			Vector3d head = entity.strandPoint(index, strandAge);
			if (head == null)
				return;
			head = head.func_178788_d(origin);
			// The head pulses between 0.92 and 1.0 of 0.17 × grow. index × 1.7 keeps the strands
			// out of phase.
			float size = 0.17F * grow * (0.92F + 0.08F * MathHelper.func_76126_a(age * 1.3F + index * 1.7F));
			stack.func_227860_a_();
			stack.func_227861_a_(head.field_72450_a, head.field_72448_b, head.field_72449_c);
			stack.func_227863_a_(field_76990_c.func_229098_b_());
			stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180F));
			// index × 47° gives each strand head a different starting spin.
			stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(index * 47F + age * 31F + (seed & 127)));
			billboard(stack, core, size * 2.2F, size * 1.7F, 255, 64, 12, 90);
			billboard(stack, flame, size * 1.3F, size * 1.05F, 255, 140, 24, 200);
			billboard(stack, core, size * 0.6F, size * 0.6F, 255, 240, 170, 240);
			stack.func_227865_b_();
		}

		@Override
		public ResourceLocation func_110775_a(HairballEntity entity) {
			return FLAME_TEXTURE;
		}
	}

	/**
	 * Without an owner the heading defaults to +Z. Otherwise it uses the interpolated yaw: yaw 0
	 * gives (0, 0, 1) and yaw 90 gives (−1, 0, 0).
	 */
	private static Vector3d chargeHeading(HairballEntity entity, float partialTicks) {
		LivingEntity owner = entity.getOwnerEntity();
		if (owner == null)
			return new Vector3d(0, 0, 1);
		float yaw = MathHelper.func_219799_g(partialTicks, owner.field_70758_at, owner.field_70759_as);
		double rad = Math.toRadians(yaw);
		return new Vector3d(-Math.sin(rad), 0, Math.cos(rad));
	}

	/**
	 * Clamps to [0, 1], then applies u²(3 − 2u). For example 0.25 → 0.15625 and 0.75 → 0.84375.
	 */
	private static float smooth(float t) {
		float u = MathHelper.func_76131_a(t, 0F, 1F);
		return u * u * (3F - 2F * u);
	}

	/**
	 * Returns fallback for null or when func_189985_c is below 1.0E-8; otherwise returns the
	 * func_72432_b result.
	 */
	private static Vector3d safe(Vector3d value, Vector3d fallback) {
		return value == null || value.func_189985_c() < 1.0E-8 ? fallback : value.func_72432_b();
	}

	/**
	 * Skips invisible or hairline strips (alpha ≤ 0 or halfWidth ≤ 0.0005). Otherwise it emits a
	 * quad from ±offset at from to ∓offset at to. Colour channels are not clamped; alpha is.
	 */
	private static void ribbon(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, Vector3d side,
			float halfWidth, int r, int g, int b, int a) {
		if (a <= 0 || halfWidth <= 0.0005F)
			return;
		Vector3d offset = side.func_186678_a(halfWidth);
		quad(stack, builder, from.func_178787_e(offset), from.func_178788_d(offset), to.func_178788_d(offset),
				to.func_178787_e(offset), r, g, b, MathHelper.func_76125_a(a, 0, 255));
	}

	/**
	 * Centred in the current stack's XY plane at z = 0, so its facing and spin come entirely from
	 * the caller's rotations.
	 */
	private static void billboard(MatrixStack stack, IVertexBuilder builder, float halfWidth, float halfHeight, int r,
			int g, int b, int a) {
		quad(stack, builder, new Vector3d(-halfWidth, -halfHeight, 0), new Vector3d(halfWidth, -halfHeight, 0),
				new Vector3d(halfWidth, halfHeight, 0), new Vector3d(-halfWidth, halfHeight, 0), r, g, b,
				MathHelper.func_76125_a(a, 0, 255));
	}

	/**
	 * A null builder returns here; this is what limits each drawPass call to a single buffer. The
	 * corners map to UV (0,1), (1,1), (1,0), (0,0) in order.
	 */
	private static void quad(MatrixStack stack, IVertexBuilder builder, Vector3d corner0, Vector3d corner1,
			Vector3d corner2, Vector3d corner3, int r, int g, int b, int a) {
		if (builder == null)
			return;
		Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
		Matrix3f normal = stack.func_227866_c_().func_227872_b_();
		vertex(builder, matrix, normal, corner0, 0F, 1F, r, g, b, a);
		vertex(builder, matrix, normal, corner1, 1F, 1F, r, g, b, a);
		vertex(builder, matrix, normal, corner2, 1F, 0F, r, g, b, a);
		vertex(builder, matrix, normal, corner3, 0F, 0F, r, g, b, a);
	}

	/**
	 * Every vertex gets the default overlay, FULL_LIGHT and a fixed (0, 1, 0) normal, transformed
	 * by the stack's normal matrix.
	 */
	private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d pos, float u, float v,
			int r, int g, int b, int a) {
		builder.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
				.func_225586_a_(r, g, b, a)
				.func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, 0F, 1F, 0F).func_181675_d();
	}

	/**
	 * Subclasses RenderType only to reach its protected builders and state classes. The
	 * constructor just forwards and is never called here.
	 */
	@OnlyIn(Dist.CLIENT)
	private static final class HairballRenderTypes extends RenderType {
		/**
		 * SRC_ALPHA, ONE blending adds colour weighted by alpha, so overlapping layers brighten
		 * instead of hiding each other. The clear step restores the default blend.
		 */
		private static final TransparencyState ADDITIVE = new TransparencyState("iceeramen_mouse_hairball_additive",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				}, () -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		private HairballRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean delegate,
				boolean sorting, Runnable setup, Runnable clear) {
			super(name, format, drawMode, bufferSize, delegate, sorting, setup, clear);
		}

		/**
		 * Each type gets a 1024-size buffer and the given sorting flag: true for the flame layer,
		 * false for the core layer.
		 */
		private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 1024, true, sorting,
					State.func_228694_a_().func_228724_a_(new TextureState(texture, false, false))
							.func_228726_a_(ADDITIVE).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));
		}
	}
}
