/*
 * Draws a water whip entity on the client as a chain of crossed-quad tubes along an arc from a
 * hand point to a target point, rebuilt every frame from the entity's age, partial ticks and state
 * flags. The entity renderer works out reach and pulse timing and moves both ends into coordinates
 * local to the entity. It then hands them to drawWhip, which samples whipPoint along the lash.
 * drawWhip fills the body, rim, glow and bolt render types in that order; tube and vertex write
 * the quads, and WhipRenderTypes builds the two blend setups. A separate per-tick hook registers
 * the whip with the client pose state.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.effects.LayeredLightningGeometry;
import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.KiriWaterWhip;
import net.mcreator.iceeramen.systems.jutsu.KiriWaterWhipMath;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Client renderer for the Kiri Water Whip.
 *
 * The lash is drawn as translucent crossed-quad tube segments along a sagging,
 * rippling arc from the owner's hand to the target, with an additive rim on
 * top. While the wrap pulse runs, glow billboards and lightning bolts travel
 * along the whip and burst from its head; while the whip conducts, bolts crawl
 * along its length.
 *
 * The owner's body pose is handed to {@link StoryNpcPoseClientState} from
 * {@link #tickClient}.
 */
@OnlyIn(Dist.CLIENT)
public final class KiriWaterWhipRenderer {
	/**
	 * Holds only static members and nested types, so it is never instantiated.
	 */
	private KiriWaterWhipRenderer() {
	}

	// ---- registration ----

	public static final class ModelRegisterHandler {
		@OnlyIn(Dist.CLIENT)
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			// Binds the whip entity type to the Render class below; this handler must be
			// registered on an event bus for the method to be called.
			RenderingRegistry.registerEntityRenderingHandler(KiriWaterWhip.WHIP, manager -> new Render(manager));
		}
	}

	/** Registers the whip as the pose source for its owner on the client. */
	public static void tickClient(KiriWaterWhip.WhipEntity whip) {
		// Only a client-side world passes the check; a null whip or world is ignored.
		if (whip != null && whip.field_70170_p != null && whip.field_70170_p.field_72995_K) {
			// Runs every client tick while the whip lives, regardless of the
			// jutsu phase.
			StoryNpcPoseClientState.register(whip.getOwnerId(), whip);
		}
	}

	/**
	 * Lash point at {@code t} in [0,1]: the line from {@code hand} to
	 * {@code target} with a vertical sag (downward while held) and a
	 * sideways ripple that travels with {@code age}; both fade out at the
	 * ends.
	 */
	static Vector3d whipPoint(Vector3d hand, Vector3d target, double t, float age, boolean held) {
		// line is the full hand-to-target span; a near-zero span falls back to +Z so that
		// normalizing never divides by zero.
		Vector3d line = target.func_178788_d(hand);
		Vector3d dir = line.func_189985_c() < 1.0e-6 ? new Vector3d(0, 0, 1) : line.func_72432_b();
		// side is horizontal and perpendicular to the lash; for a vertical lash the cross product
		// with up vanishes, so +X is used instead.
		Vector3d side = dir.func_72431_c(new Vector3d(0, 1, 0));
		if (side.func_189985_c() < 1.0e-6)
			side = new Vector3d(1, 0, 0);
		side = side.func_72432_b();
		// weight is sin(pi*t): 0 at both ends and 1 at t = 0.5, which pins the ends exactly on
		// hand and target.
		double weight = Math.sin(Math.PI * t);
		// crawl is a sideways wave of at most 0.10 blocks; because age is subtracted from the
		// phase, the crests move toward the target as time passes.
		double crawl = Math.sin(t * 9.0 - age * 0.9) * 0.10 * weight;
		// Example at t = 0.5: held sags the midpoint 0.22 blocks down, otherwise it lifts 0.05
		// blocks up.
		double arc = held ? -0.22 * weight : 0.05 * weight;
		return hand.func_178787_e(line.func_186678_a(t))
				.func_178787_e(side.func_186678_a(crawl)).func_72441_c(0.0D, arc, 0.0D);
	}

	// ---- renderer ----

	private static final int FULL_LIGHT = 0x00F000F0;
	/**
	 * Shared by the body, rim and bolt types and also returned as the entity texture.
	 */
	private static final ResourceLocation WHITE = new ResourceLocation("iceeramen",
			"textures/jutsu/dust_release_longcube_white.png");
	/**
	 * The body uses ordinary alpha blending, while the rim, bolts and glow add light, so
	 * overlapping strokes brighten.
	 */
	private static final RenderType WATER = WhipRenderTypes.translucent("iceeramen_water_whip_body", WHITE);
	private static final RenderType RIM = WhipRenderTypes.additive("iceeramen_water_whip_rim", WHITE);
	private static final RenderType BOLTS = WhipRenderTypes.additive("iceeramen_water_whip_bolts", WHITE);
	private static final ResourceLocation SOFT_GLOW = new ResourceLocation("iceeramen",
			"textures/entity/story_setpiece/soft_glow.png");
	private static final RenderType GLOW = WhipRenderTypes.additive("iceeramen_water_whip_glow", SOFT_GLOW);
	// Number of segments along the fully extended lash.
	private static final int SEGMENTS = 16;

	private static final class Render extends EntityRenderer<KiriWaterWhip.WhipEntity> {
		private Render(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F; // no shadow
		}

		@Override
		public ResourceLocation func_110775_a(KiriWaterWhip.WhipEntity entity) {
			return WHITE;
		}

		@Override
		public void func_225623_a_(KiriWaterWhip.WhipEntity whip, float entityYaw, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			// Includes the partial tick so animation is smooth between ticks; this one time base
			// drives reach, ripple, pulse and bolts.
			float age = whip.field_70173_aa + partialTicks;
			// Interpolated hand and target points, both in world space.
			Vector3d hand = whip.handPoint(partialTicks);
			Vector3d target = whip.targetPoint(partialTicks);
			// A missing hand or target skips the lash, but the base render below still runs.
			if (hand != null && target != null) {
				// Reach follows the lash progress and retracts over 4 ticks
				// once the whip has ended.
				float reach = KiriWaterWhip.lashProgress(age);
				// Example: endTick = 40 and age = 42 give 1 - 2/4 = 0.5, so reach is capped at
				// half; from age 44 on it is 0.
				int endTick = whip.getEndTick();
				if (endTick >= 0)
					reach = Math.min(reach, MathHelper.func_76131_a(1.0F - (age - endTick) / 4.0F, 0.0F, 1.0F));
				// Below 1% reach nothing is drawn.
				if (reach > 0.01F) {
					// Despite its name this is the entity's interpolated position, the origin of
					// the render stack for this entity, so subtracting it makes the lash points
					// local.
					Vector3d camera = new Vector3d(
							MathHelper.func_219803_d(partialTicks, whip.field_70142_S, whip.func_226277_ct_()),
							MathHelper.func_219803_d(partialTicks, whip.field_70137_T, whip.func_226278_cu_()),
							MathHelper.func_219803_d(partialTicks, whip.field_70136_U, whip.func_226281_cx_()));
					int wrapTick = whip.getWrapTick();
					// pulseAge is -1 when not wrapped or when no wrap tick is set; drawWhip treats
					// any negative value as no pulse.
					float pulseAge = whip.isWrapped() && wrapTick >= 0 ? (age - wrapTick) : -1.0F;
					drawWhip(stack, buffers, hand.func_178788_d(camera), target.func_178788_d(camera), reach,
							age, whip.isWrapped(), whip.isConducting(age), pulseAge, whip.func_145782_y());
				}
			}
			// Runs whether or not the lash was drawn.
			super.func_225623_a_(whip, entityYaw, partialTicks, stack, buffers, FULL_LIGHT);
		}
	}

	private static void drawWhip(MatrixStack stack, IRenderTypeBuffer buffers, Vector3d hand,
			Vector3d target, float progress, float age, boolean wrapped, boolean conducting, float pulseAge,
			int entityId) {
		// Segment count scales with reach, with at least one. Example: progress 0.53 gives
		// ceil(8.48) = 9 segments, and the ninth ends at t = min(0.53, 0.5625) = 0.53, so only the
		// last segment is short.
		int segments = Math.max(1, (int) Math.ceil(SEGMENTS * progress));
		// The lash body follows the arc from whipPoint, not the straight
		// hand->target line.
		Vector3d[] points = new Vector3d[segments + 1];
		float[] radii = new float[segments + 1];
		// ts keeps each point's t for the rim's distance-to-pulse test; index 0 stays 0.
		double[] ts = new double[segments + 1];
		points[0] = whipPoint(hand, target, 0.0, age, wrapped);
		for (int i = 1; i <= segments; i++) {
			double t = Math.min(progress, i / (double) SEGMENTS);
			ts[i] = t;
			points[i] = whipPoint(hand, target, t, age, wrapped);
			// radii[i] sizes the segment that ends at point i and ripples between 0.045 and 0.105
			// blocks; radii[0] is never read.
			radii[i] = 0.075F + 0.030F * MathHelper.func_76126_a((float) (t * 7.0 + age * 0.6));
		}
		// Both stay at their idle values (-1 and 0) without a pulse, which gates the glow and bolt
		// passes below.
		float pulseProgress = pulseAge >= 0.0F ? KiriWaterWhipMath.pulseProgress(pulseAge) : -1.0F;
		float strike = pulseAge >= 0.0F ? KiriWaterWhipMath.pulseFlash(pulseAge) : 0.0F;

		IVertexBuilder water = buffers.getBuffer(WATER);
		// Every body segment is the same blue at alpha 150 of 255.
		for (int i = 1; i <= segments; i++)
			tube(stack, water, points[i - 1], points[i], radii[i], 50, 125, 225, 150);
		// Head: a short vertical tube at the lash end, thicker while wrapped.
		Vector3d head = points[segments];
		tube(stack, water, head.func_72441_c(0.0, -0.12, 0.0), head.func_72441_c(0.0, 0.12, 0.0),
				wrapped ? 0.22F : 0.12F, 80, 160, 240, 110);

		IVertexBuilder rim = buffers.getBuffer(RIM);
		for (int i = 1; i <= segments; i++) {
			// mid is the segment's centre t, compared against the pulse position.
			double mid = (ts[i] + ts[i - 1]) * 0.5;
			// nearPulse falls linearly from 1 at the pulse to 0 at a distance of 0.14. Example: a
			// midpoint 0.07 away gives 0.5, so the radius scale is 0.575 and alpha is 155.
			float nearPulse = pulseProgress < 0.0F ? 0.0F
					: (float) MathHelper.func_151237_a(1.0 - Math.abs(mid - pulseProgress) / 0.14, 0.0, 1.0);
			// Away from the pulse the rim is a thin pale line at 30% of the body radius with alpha
			// 60; near it the rim widens to 85% and brightens toward white.
			tube(stack, rim, points[i - 1], points[i], radii[i] * (0.30F + 0.55F * nearPulse),
					150 + (int) (105 * nearPulse), 205 + (int) (50 * nearPulse), 255,
					60 + (int) (190 * nearPulse));
		}

		// Glow: the travelling pulse knot plus the flash at the head.
		if (pulseProgress >= 0.0F || strike > 0.0F) {
			IVertexBuilder glow = buffers.getBuffer(GLOW);
			if (pulseProgress >= 0.0F) {
				// The knot position is clamped to the drawn reach so it never sits past the lash
				// end.
				Vector3d serpent = whipPoint(hand, target, Math.min(progress, pulseProgress), age, wrapped);
				// Two counter-rotating billboards: a large blue halo and a small near-white core.
				LayeredLightningGeometry.drawBillboard(stack, glow, serpent, 0.6F, 0.6F, age * 40.0F,
						100, 185, 255, 255);
				LayeredLightningGeometry.drawBillboard(stack, glow, serpent, 0.28F, 0.28F, -age * 55.0F,
						250, 255, 250, 255);
			}
			if (strike > 0.0F) {
				// Flash size grows with strike, from 0.35 at strike 0 to 0.80 at strike 1; both
				// alphas scale with strike as well.
				float size = 0.35F + 0.45F * strike;
				LayeredLightningGeometry.drawBillboard(stack, glow, head, size, size, age * 30.0F, 80,
						165, 255, (int) (230 * strike));
				LayeredLightningGeometry.drawBillboard(stack, glow, head, size * 0.45F, size * 0.45F,
						0.0F, 240, 250, 255, (int) (255 * strike));
			}
		}

		// Bolts: a crawl spiralling along the whip while conducting, a surge
		// following the pulse, and a short-lived burst from the head.
		if (conducting || pulseProgress >= 0.0F || strike > 0.0F) {
			IVertexBuilder bolts = buffers.getBuffer(BOLTS);
			if (conducting) {
				// This frame is built from the straight hand-target line rather than the arc, so
				// the helix offsets keep one fixed orientation along the whole lash.
				Vector3d line = target.func_178788_d(hand);
				Vector3d dir = line.func_189985_c() < 1.0e-6 ? new Vector3d(0, 0, 1) : line.func_72432_b();
				Vector3d side = dir.func_72431_c(new Vector3d(0, 1, 0));
				side = side.func_189985_c() < 1.0e-6 ? new Vector3d(1, 0, 0) : side.func_72432_b();
				// up completes an orthonormal frame with side and dir, so the cos/sin offsets
				// trace a circle of radius 0.10 around each lash point.
				Vector3d up = side.func_72431_c(dir).func_72432_b();
				// Three helical strands, each a third of a turn apart (2.094 rad), each split into
				// four quarter-length bolts.
				for (int tube = 0; tube < 3; tube++) {
					for (int segment = 0; segment < 4; segment++) {
						double t0 = segment / 4.0;
						double t1 = (segment + 1) / 4.0;
						// The phase advances 7 rad over the full length and 0.9 rad per tick, so
						// the spirals appear to turn.
						double h0 = tube * 2.094 + age * 0.9 + t0 * 7.0;
						double h1 = tube * 2.094 + age * 0.9 + t1 * 7.0;
						Vector3d from = whipPoint(hand, target, t0, age, wrapped)
								.func_178787_e(side.func_186678_a(Math.cos(h0) * 0.10))
								.func_178787_e(up.func_186678_a(Math.sin(h0) * 0.10));
						Vector3d to = whipPoint(hand, target, t1, age, wrapped)
								.func_178787_e(side.func_186678_a(Math.cos(h1) * 0.10))
								.func_178787_e(up.func_186678_a(Math.sin(h1) * 0.10));
						// The seed differs per entity, strand and quarter, so each bolt gets its
						// own shape.
						LayeredLightningGeometry.drawGappedBolt(stack, bolts, from, to, 0.030F,
								entityId * 31 + tube * 7 + segment, 3, age, 1.0F,
								LayeredLightningGeometry.TopologyClock.FINE);
					}
				}
			}
			if (pulseProgress >= 0.0F) {
				// The surge spans from 0.20 behind the pulse to 0.04 ahead of it, clamped to [0,
				// progress]. Example: pulse 0.5 at full reach gives t 0.30 to 0.54.
				double from = Math.max(0.0, pulseProgress - 0.20);
				double to = Math.min(progress, pulseProgress + 0.04);
				// Two bolts with different seeds overlay the same span.
				for (int bolt = 0; bolt < 2; bolt++)
					LayeredLightningGeometry.drawNormalBolt(stack, bolts,
							whipPoint(hand, target, from, age, wrapped),
							whipPoint(hand, target, to, age, wrapped), 0.070F, entityId * 977 + bolt * 131,
							4, age, 1.0F, LayeredLightningGeometry.TopologyClock.FINE);
			}
			if (strike > 0.0F) {
				// frame changes once per whole tick, so arc directions re-roll each tick rather
				// than each frame.
				int frame = MathHelper.func_76141_d(age);
				for (int arc = 0; arc < 4; arc++) {
					// An integer mix spreads the seed bits; h is also reused below as the bolt
					// seed.
					int h = entityId * 7919 + frame * 31 + arc * 977;
					h ^= h >>> 13;
					h *= 0x5BD1E995;
					h ^= h >>> 15;
					// Yaw maps the low 10 bits onto a full turn; pitch maps the next 10 bits onto
					// -0.8..0.8 rad, which keeps arcs away from straight up or down.
					double yaw = ((h & 1023) / 1023.0) * Math.PI * 2.0;
					double pitch = (((h >> 10) & 1023) / 1023.0 - 0.5) * 1.6;
					// Arc length runs from 0.45 to 0.85 blocks with strike; the direction vector
					// has unit length before it is scaled.
					double length = 0.45 + 0.40 * strike;
					Vector3d out = new Vector3d(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch),
							Math.sin(yaw) * Math.cos(pitch)).func_186678_a(length);
					LayeredLightningGeometry.drawNormalBolt(stack, bolts, head, head.func_178787_e(out),
							0.050F, h, 3, age, strike, LayeredLightningGeometry.TopologyClock.FINE);
				}
			}
		}
	}

	/** Two crossed quads from 'from' to 'to', each 'radius' wide on either
	 *  side of the axis; skipped for zero-length segments. */
	private static void tube(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float radius,
			int r, int g, int b, int a) {
		Vector3d axis = to.func_178788_d(from);
		if (axis.func_189985_c() < 1.0e-8)
			return;
		Vector3d dir = axis.func_72432_b();
		// side and side2 are perpendicular to each other and to the axis, so the two quads form a
		// plus-shaped cross-section that is visible from any side.
		Vector3d side = dir.func_72431_c(new Vector3d(0, 1, 0));
		// Fallback for a vertical axis, where the cross product with up is zero.
		if (side.func_189985_c() < 1.0e-6)
			side = new Vector3d(1, 0, 0);
		side = side.func_72432_b();
		Vector3d side2 = side.func_72431_c(dir).func_72432_b();
		// The current pose matrix transforms positions, and its normal matrix goes with the fixed
		// up normal in vertex.
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normalMatrix = entry.func_227872_b_();
		Vector3d[] sides = {side, side2};
		for (Vector3d sideAxis : sides) {
			Vector3d o = sideAxis.func_186678_a(radius);
			// Corners go around the quad edge in order (+o at from, -o at from, -o at to, +o at
			// to), so each group of four makes one quad; u spans the width and v the length.
			vertex(builder, matrix, normalMatrix, from.func_178787_e(o), 0, 0, r, g, b, a);
			vertex(builder, matrix, normalMatrix, from.func_178788_d(o), 1, 0, r, g, b, a);
			vertex(builder, matrix, normalMatrix, to.func_178788_d(o), 1, 1, r, g, b, a);
			vertex(builder, matrix, normalMatrix, to.func_178787_e(o), 0, 1, r, g, b, a);
		}
	}

	private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normals, Vector3d pos, float u,
			float v, int r, int g, int b, int a) {
		// Alpha is clamped to 0..255 before it is written; light is always full and the overlay is
		// the default one, so world lighting does not darken the whip.
		builder.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
				.func_225586_a_(r, g, b, MathHelper.func_76125_a(a, 0, 255))
				.func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normals, 0, 1, 0).func_181675_d();
	}

	/**
	 * Extends RenderType to use its protected factory method and shared state fields.
	 */
	@OnlyIn(Dist.CLIENT)
	private static final class WhipRenderTypes extends RenderType {
		private WhipRenderTypes(String name, VertexFormat format, int mode, int buffer, boolean crumbling,
				boolean sorted, Runnable setup, Runnable clear) {
			super(name, format, mode, buffer, crumbling, sorted, setup, clear);
		}

		/**
		 * Additive: the source colour, weighted by its alpha, is added to the frame, so low alpha
		 * gives faint light and black adds nothing.
		 */
		private static final RenderState.TransparencyState ADDITIVE = new RenderState.TransparencyState(
				"iceeramen_water_whip_additive",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				}, () -> {
					// Clearing restores the default blending so later render types start clean.
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		/**
		 * Standard over blending for colour, while the alpha channel uses ONE and
		 * ONE_MINUS_SRC_ALPHA.
		 */
		private static final RenderState.TransparencyState ALPHA = new RenderState.TransparencyState(
				"iceeramen_water_whip_alpha", () -> {
			RenderSystem.enableBlend();
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
					GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
					GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		}, () -> {
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		});

		private static RenderType additive(String name, ResourceLocation texture) {
			// Drawing mode 7 is GL quads, which matches the four-vertex groups written by tube.
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 2048, true, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ADDITIVE)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228715_a_(field_228494_D_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_)
							.func_228728_a_(true));
		}

		/**
		 * Same state as additive except for the ALPHA transparency.
		 */
		private static RenderType translucent(String name, ResourceLocation texture) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 2048, true, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ALPHA)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228715_a_(field_228494_D_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_)
							.func_228728_a_(true));
		}
	}
}
