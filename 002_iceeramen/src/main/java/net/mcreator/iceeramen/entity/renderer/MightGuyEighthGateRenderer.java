/*
 * Draws the client-side visuals for the two Eighth Gate entity types entirely from generated
 * geometry, with no model files. Each renderer interpolates its entity's position, builds a Pen
 * from the current matrices, that position and the camera, and passes the age in fractional ticks
 * to a routine chosen by the entity's kind. Those routines derive positions from the entity's tick
 * stamps (launch, impact, end) and the math helpers. They then emit rings, streaks, tubes,
 * ellipsoids and textured tongues through the Pen into the glow, shade, steam and hull buffers.
 * Separately, tickClient runs each client tick to flag the owner's fast motion and story pose.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.MightGuyEighthGate;
import net.mcreator.iceeramen.systems.jutsu.MightGuyEighthGateMath;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsuMath;
import net.mcreator.iceeramen.systems.jutsu.StoryNpcFastMotion;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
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
 * Eighth Gate visuals drawn entirely from generated geometry: rings, streaks,
 * tubes, ellipsoids and textured flame tongues.
 * <p>
 * Body kind 0 draws the punch shock rings; any other kind draws the Night Guy
 * dragon with its flight trail and the ash afterwards. Fx kinds: 0 pillar,
 * 1 kick-off rings, anything else the impact burst.
 */
@OnlyIn(Dist.CLIENT)
public final class MightGuyEighthGateRenderer {
	/**
	 * The class only groups static helpers and nested renderers, so it has no instances.
	 */
	private MightGuyEighthGateRenderer() {
	}

	/**
	 * Every primitive except the tongue samples this texture at UV (0.5, 0.5), so vertex colour
	 * alone sets the tint.
	 */
	static final ResourceLocation WHITE = new ResourceLocation("iceeramen",
			"textures/jutsu/dust_release_longcube_white.png");
	/**
	 * Flame-strip texture that tongue divides along U into four quarter-width slices, one per
	 * frame index.
	 */
	static final ResourceLocation STEAM = new ResourceLocation("iceeramen",
			"textures/effects/night_guy_steam.png");
	/** Additive glow on the white texture. */
	static final RenderType GLOW = CelImpactKit.ImpactTypes.additive("iceeramen_eighth_gate_glow", WHITE);
	/** Additive glow on the steam flame-strip texture. */
	static final RenderType STEAM_GLOW = CelImpactKit.ImpactTypes.additive("iceeramen_eighth_gate_steam_glow", STEAM);
	/** Translucent shaded passes. */
	static final RenderType SHADE = RenderType.func_228644_e_(WHITE);
	/**
	 * Translucent material on the steam strip, used for the dark vapour pass of every tongue
	 * effect.
	 */
	static final RenderType STEAM_SHADE = RenderType.func_228644_e_(STEAM);
	/** Solid hull material. */
	static final RenderType HULL = CelImpactKit.ImpactTypes.solid("iceeramen_eighth_gate_hull", WHITE);
	/**
	 * Packed light with both halves at 0xF0, the brightest level, so generated geometry ignores
	 * world lighting.
	 */
	static final int FULL_LIGHT = 0x00F000F0;
	static final int STEAM_FRAMES = 4;

	// ===================================================================
	//  Registration + client tick
	// ===================================================================

	public static final class ModelRegisterHandler {
		/**
		 * Non-static subscriber, so an instance of this handler must be registered for the event
		 * to reach it.
		 */
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			// The constructor references act as factories that the registry calls with the render
			// manager, one renderer per entity type.
			RenderingRegistry.registerEntityRenderingHandler(MightGuyEighthGate.BODY, BodyRenderer::new);
			RenderingRegistry.registerEntityRenderingHandler(MightGuyEighthGate.FX, FxRenderer::new);
		}
	}

	/** Client tick: marks the owner as fast-moving and registers the story pose while the body has one. */
	public static void tickClient(MightGuyEighthGate.BodyEntity body) {
		// Returns early for a null body, a body without a world, or a world that is not
		// client-side, so the owner is only touched on the client.
		if (body == null || body.field_70170_p == null || !body.field_70170_p.field_72995_K)
			return;
		// Fast motion stays marked until 3 ticks after the end.
		if (body.getEndTick() < 0 || body.field_70173_aa < body.getEndTick() + 3)
			StoryNpcFastMotion.mark(body.getOwnerEntity(), 3);
		// A negative end tick means the move has not ended. Pose registration and the yaw copy
		// below only happen on ticks where the body yields a pose rig for its current age.
		if (body.storyPoseRig(body.field_70173_aa) == null)
			return;
		// Keyed by owner id, so the pose state can be looked up from the owner's side.
		StoryNpcPoseClientState.register(body.getOwnerId(), body);
		LivingEntity owner = body.getOwnerEntity();
		if (owner != null && body.getEndTick() < 0)
			owner.field_70761_aq = owner.field_70177_z; // body turns with the owner's yaw while active
	}

	// ===================================================================
	//  BodyRenderer
	// ===================================================================

	static final class BodyRenderer extends EntityRenderer<MightGuyEighthGate.BodyEntity> {
		BodyRenderer(EntityRendererManager manager) {
			super(manager);
			// Zero shadow size: the effect casts no ground shadow.
			this.field_76989_e = 0.0F;
		}

		@Override
		public boolean func_225626_a_(MightGuyEighthGate.BodyEntity entity, ClippingHelper camera, double camX,
				double camY, double camZ) {
			// Visibility depends only on the entity's own range check against the squared distance
			// to the camera. The clipping helper is ignored, so geometry reaching far outside the
			// entity box is not frustum-culled away.
			return entity.func_70112_a(entity.func_70092_e(camX, camY, camZ));
		}

		@Override
		public ResourceLocation func_110775_a(MightGuyEighthGate.BodyEntity entity) {
			// Only WHITE is reported; the steam and hull passes pick their own textures through
			// their render types.
			return WHITE;
		}

		@Override
		public void func_225623_a_(MightGuyEighthGate.BodyEntity e, float yaw, float pt, MatrixStack stack,
				IRenderTypeBuffer buffers, int light) {
			LivingEntity owner = e.getOwnerEntity();
			// Every body effect is placed relative to the owner, so without an owner nothing is
			// drawn.
			if (owner == null)
				return;
			Vector3d origin = lerp(e, pt);
			Vector3d camera = field_76990_c.field_217783_c.func_216785_c();
			// The stack arrives already translated to the entity's render position, and Pen
			// subtracts this same interpolated origin from every world point. All effect code can
			// therefore work in world coordinates.
			Pen pen = new Pen(stack, origin, camera);
			// Partial ticks are added so the animation stays smooth between game ticks.
			float age = e.field_70173_aa + pt;

			if (e.getKind() == 0)
				renderShimmer(e, owner, age, pt, pen, buffers);
			else
				renderNightGuy(e, owner, age, pt, pen, buffers);
		}
	}

	// ===================================================================
	//  Body kind 0: punch shock rings
	// ===================================================================

	/**
	 * Shock rings pushed forward from the striking hand around each of the five
	 * punches; guard-breaking punches get larger rings.
	 */
	static void renderShimmer(MightGuyEighthGate.BodyEntity e, LivingEntity owner, float age, float pt, Pen pen,
			IRenderTypeBuffer buffers) {
		// The rig is sampled at the same fractional age as the punch windows, so the hand
		// positions follow the animated pose.
		float[] rig = MightGuyEighthGateMath.eveningElephantRig(age);
		Vector3d feet = lerpFeet(owner, pt);
		// Body yaw is interpolated between last tick and this tick for the partial tick, keeping
		// rings aligned with a turning owner.
		float bodyYaw = MathHelper.func_219805_h(pt, owner.field_70760_ar, owner.field_70761_aq);
		Vector3d facing = facing(bodyYaw);

		IVertexBuilder b = buffers.getBuffer(GLOW);
		for (int i = 0; i < 5; i++) {
			// Example: a punch at tick 20 gives t = 0 at age 18 and t = 8 at age 26.
			float t = age - (MightGuyEighthGateMath.punchTick(i) - 2.0F); // burst starts 2 ticks before the punch
			// Each punch draws only during its own 8-tick window, so the five bursts can overlap
			// only where their windows do.
			if (t < 0.0F || t > 8.0F)
				continue;
			float life = t / 8.0F;
			int side = MightGuyEighthGateMath.punchSide(i);
			// hand() gives a body-local offset; bodyPoint turns it into world space with the same
			// yaw used for facing.
			Vector3d hand = bodyPoint(feet, bodyYaw, MightGuyEighthGateMath.hand(rig, side));
			double big = MightGuyEighthGateMath.breaksGuard(i) ? 1.5D : 1.0D;
			for (int ring = 0; ring < 3; ring++) {
				// The three rings start 0.12 of the life apart. Once clamped, a ring that has not
				// started (0) or has finished (1) is skipped below.
				float rl = MathHelper.func_76131_a(life - ring * 0.12F, 0.0F, 1.0F);
				if (rl <= 0.0F || rl >= 1.0F)
					continue;
				// Example at life 0.5, ring 2: rl = 0.26, so alpha = 0.74 squared times 0.55,
				// about 0.30, and the centre sits 0.15 + 0.7 + 0.156, about 1.0 block ahead of the
				// hand.
				double r = (0.22D + 0.75D * RockLeeTaijutsuMath.easeOutCubic(rl)) * big;
				Vector3d c = hand.func_178787_e(facing.func_186678_a(0.15D + 0.35D * ring + 0.6D * rl));
				float a = (1.0F - rl) * (1.0F - rl) * 0.55F;
				// The band narrows from 0.12 to 0.07 as the ring ages, and the 1.5x factor above
				// enlarges guard-breaking punches.
				pen.ring(b, c, facing, r, 0.07D + 0.05D * (1.0D - rl), 20, 0.85F, 0.93F, 1.0F, a);
			}
		}

	}

	// ===================================================================
	//  Night Guy: the Night Dragon, spine drawn per frame
	// ===================================================================

	/** Sampled dragon spine: points, radii and the head frame. */
	static final class Spine {
		/**
		 * Sample count, fixed by the level of detail; points and radius both have this length.
		 */
		final int n;
		final Vector3d[] points;
		final double[] radius;
		/**
		 * Defaults are replaced by spine() before any drawing.
		 */
		Vector3d heading = new Vector3d(0.0D, 0.0D, 1.0D);
		Vector3d up = new Vector3d(0.0D, 1.0D, 0.0D);
		/**
		 * Index of the first point whose radius has grown above zero; tube, tongues and the tail
		 * skip every point before it.
		 */
		int firstVisible;

		Spine(int n) {
			this.n = n;
			this.points = new Vector3d[n];
			this.radius = new double[n];
		}
	}

	static void renderNightGuy(MightGuyEighthGate.BodyEntity e, LivingEntity owner, float age, float pt, Pen pen,
			IRenderTypeBuffer buffers) {
		int end = e.getEndTick();
		int impact = e.getImpactTick();
		int launch = e.getLaunchTick();
		// -1 stands for "no impact yet" when passed to the afterglow curve.
		float sinceImpact = impact >= 0 ? age - impact : -1.0F;
		float glow = MightGuyEighthGateMath.dragonAfterglow(sinceImpact);

		double distance = pen.camera.func_72438_d(lerpFeet(owner, pt));
		// Level of detail from the camera-to-owner distance: within 28 blocks 0, up to 56 blocks
		// 1, beyond that 2.
		int lod = distance > 56.0D ? 2 : distance > 28.0D ? 1 : 0;

		// Only the dragon depends on the afterglow; the trail and ash each check their own timing.
		if (glow > 0.01F) {
			Spine spine = spine(e, owner, age, pt, lod);
			drawDragon(e, spine, age, glow, lod, pen, buffers);
		}
		if (launch >= 0)
			drawWarp(e, owner, age, pt, pen, buffers);
		if (end >= 0)
			drawAsh(e, owner, age - end, age, pt, pen, buffers);
	}

	/**
	 * Samples the dragon spine for this frame: coiled around the owner before
	 * launch, blended toward the flight trail after it.
	 */
	static Spine spine(MightGuyEighthGate.BodyEntity e, LivingEntity owner, float age, float pt, int lod) {
		// 34, 24 or 14 samples for detail levels 0, 1 and 2.
		int n = lod == 0 ? 34 : lod == 1 ? 24 : 14;
		Spine spine = new Spine(n);
		int launch = e.getLaunchTick();
		// Before launch the blend stays 0, so the spine stays coiled around the owner.
		float blend = launch >= 0 ? MightGuyEighthGateMath.flightBlend(age) : 0.0F;
		// After launch the coil is anchored at the launch point, no longer at the moving owner.
		Vector3d feet = launch >= 0 ? e.getLaunch() : lerpFeet(owner, pt);
		float bodyYaw = MathHelper.func_219805_h(pt, owner.field_70760_ar, owner.field_70761_aq);
		Vector3d dir = e.getDirection();
		// Yaw recovered so facing(yaw) points along the horizontal part of dir. Example: dir (1,
		// 0, 0) gives atan2(-1, 0) = -90 degrees, and facing(-90) = (1, 0, 0).
		if (launch >= 0)
			bodyYaw = (float) Math.toDegrees(Math.atan2(-dir.field_72450_a, dir.field_72449_c));
		Vector3d axis = dir;
		Vector3d right = axis.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
		// A nearly vertical axis makes the cross product vanish, so +X stands in as the side
		// vector.
		right = right.func_189985_c() < 1.0E-6D ? new Vector3d(1.0D, 0.0D, 0.0D) : right.func_72432_b();
		// right, upPath and axis form the frame in which trailPoint's three components are laid
		// out.
		Vector3d upPath = right.func_72431_c(axis).func_72432_b();
		// Distance flown along the axis: up to just before the impact point, or
		// to the owner's current position while still in flight.
		double travelled = 0.0D;
		if (launch >= 0) {
			// After impact the distance is measured to 0.6 block short of the impact point; only
			// the component along the axis counts, and negatives clamp to zero.
			Vector3d at = e.getImpactTick() >= 0 ? e.getImpact().func_178788_d(axis.func_186678_a(0.6D))
					: lerpFeet(owner, pt);
			travelled = Math.max(0.0D, at.func_178788_d(e.getLaunch()).func_72430_b(axis));
		}
		// The coiled body grows in with dragonForm before launch and is fully formed from launch
		// on.
		float form = launch >= 0 ? 1.0F : MightGuyEighthGateMath.dragonForm(age);
		spine.firstVisible = 0;

		for (int i = 0; i < n; i++) {
			// u runs from 0 at the head sample to 1 at the tail sample; n is at least 14, so n - 1
			// is never zero.
			double u = (double) i / (n - 1);
			Vector3d coil = bodyPoint(feet, bodyYaw, MightGuyEighthGateMath.coilPoint(u, age));
			Vector3d point = coil;
			if (blend > 0.0F) {
				double[] t = MightGuyEighthGateMath.trailPoint(u, travelled, age);
				// The trail point's offsets are applied along right, upPath and axis, starting
				// from the launch point.
				Vector3d trail = e.getLaunch().func_178787_e(right.func_186678_a(t[0]))
						.func_178787_e(upPath.func_186678_a(t[1])).func_178787_e(axis.func_186678_a(t[2]));
				// The blend is not clamped here, so the coil-to-trail mix follows flightBlend
				// exactly.
				point = lerp(coil, trail, blend);
			}
			spine.points[i] = point;
			// Points appear tail first as the form grows.
			double grow = MathHelper.func_151237_a((form - (1.0D - u)) / 0.18D, 0.0D, 1.0D);
			// Example with form 0.5 and n = 34: index 16 (u near 0.485) has grow below zero, while
			// index 17 (u near 0.515) has grow of about 0.08.
			spine.radius[i] = MightGuyEighthGateMath.dragonRadius(u) * grow;
			// grow rises with i, so the hidden points form one run from the head end, and
			// firstVisible lands just past it (17 in the example above).
			if (grow <= 0.0D)
				spine.firstVisible = i + 1;
		}
		// Head heading eases toward the flight direction as the flight blend rises.
		Vector3d face = facing(bodyYaw);
		// The result is normalised because a straight mix of two unit vectors is shorter than one
		// in between.
		spine.heading = lerp(face, axis, blend).func_72432_b();
		Vector3d side = spine.heading.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
		// If the heading is vertical, the path's right vector stands in to keep the frame defined.
		side = side.func_189985_c() < 1.0E-6D ? right : side.func_72432_b();
		spine.up = side.func_72431_c(spine.heading).func_72432_b();
		return spine;
	}

	/** Hull, shaded body, hot core, steam tongues and the head. */
	static void drawDragon(MightGuyEighthGate.BodyEntity e, Spine spine, float age, float glow, int lod, Pen pen,
			IRenderTypeBuffer buffers) {
		// Ring segments around the tube: 10, 8 or 6 by level of detail.
		int seg = lod == 0 ? 10 : lod == 1 ? 8 : 6;
		// After launch the head is full size with the jaw fixed open at 34 degrees; before that
		// both follow the summon animation.
		float headScale = e.getLaunchTick() >= 0 ? 1.0F : MightGuyEighthGateMath.dragonHeadScale(age);
		float jaw = e.getLaunchTick() >= 0 ? 34.0F : MightGuyEighthGateMath.dragonJaw(age);
		// The head is centred on the first spine point, whether or not that point is already
		// visible, and scales with the afterglow.
		Head head = headScale > 0.01F
				? new Head(spine.points[0], spine.heading, spine.up, 1.5D * headScale * glow, jaw)
				: null;

		// Dark red hull, red shaded body, hot orange core.
		IVertexBuilder hull = buffers.getBuffer(HULL);
		// Solid hull at 1.12 times the radius, sent through flat vertices; the translucent body
		// (1.0x) and the hot core (0.55x) follow in that order.
		pen.tube(hull, spine, 1.12D * glow, seg, 0.16F, 0.02F, 0.02F, 1.0F, true, true);
		// The hull head uses grow 1.1, slightly larger than the shaded head at 1.0, mirroring the
		// tube scales.
		if (head != null)
			head.draw(pen, hull, true, 0.16F, 0.02F, 0.02F, 1.0F, 1.1D);
		IVertexBuilder shade = buffers.getBuffer(SHADE);
		pen.tube(shade, spine, 1.0D * glow, seg, 0.62F, 0.05F, 0.04F, 0.5F * glow, false, false);
		if (head != null)
			head.draw(pen, shade, false, 0.66F, 0.06F, 0.05F, 0.6F * glow, 1.0D);
		// Steam tongues: the dark vapour pass here, the additive pass last.
		IVertexBuilder steamShade = buffers.getBuffer(STEAM_SHADE);
		// The dark tongues go in before the glow passes; the bright tongues reuse the same hashes,
		// so each one overlays its dark twin.
		tongues(spine, age, glow, lod, pen, steamShade, false);
		if (head != null)
			head.mane(pen, steamShade, age, glow, false);
		IVertexBuilder hot = buffers.getBuffer(GLOW);
		// Core tube on the additive material, dimmed by the afterglow.
		pen.tube(hot, spine, 0.55D * glow, seg, 1.0F, 0.28F, 0.16F, 0.35F * glow, false, false);
		// Head glow detail: eyes and whiskers.
		if (head != null)
			head.eyes(pen, hot, age, glow);
		if (head != null)
			head.whiskers(pen, hot, age, glow);
		IVertexBuilder steamHot = buffers.getBuffer(STEAM_GLOW);
		// Same hashed positions as the vapour pass but shorter and narrower, so the bright flame
		// sits inside the dark one.
		tongues(spine, age, glow, lod, pen, steamHot, true);
		if (head != null)
			head.mane(pen, steamHot, age, glow, true);
	}

	/**
	 * Steam tongues along the body, each on its own hashed cycle, side and
	 * texture frame. {@code hot} selects the bright orange pass, else the dark
	 * vapour pass.
	 */
	static void tongues(Spine spine, float age, float glow, int lod, Pen pen, IVertexBuilder b, boolean hot) {
		// Tongues per spine point: 3, 2 or 1 by level of detail.
		int perPoint = lod == 0 ? 3 : lod == 1 ? 2 : 1;
		// Starts at 1 and stops before the last index because each point needs both neighbours for
		// its direction.
		for (int i = Math.max(1, spine.firstVisible); i < spine.n - 1; i++) {
			double r = spine.radius[i];
			// Points whose radius is still tiny (growing in) carry no tongues.
			if (r < 0.04D)
				continue;
			Vector3d p = spine.points[i];
			// back points from the previous sample to the next, that is toward the tail, with
			// -heading as the fallback when the neighbours coincide.
			Vector3d back = spine.points[Math.min(spine.n - 1, i + 1)]
					.func_178788_d(spine.points[i - 1]);
			back = back.func_189985_c() < 1.0E-8D ? spine.heading.func_186678_a(-1.0D) : back.func_72432_b();
			Vector3d side = back.func_72431_c(spine.up);
			side = side.func_189985_c() < 1.0E-6D ? new Vector3d(1.0D, 0.0D, 0.0D) : side.func_72432_b();
			// side, up and back form an orthonormal frame around the body at this point.
			Vector3d up = side.func_72431_c(back).func_72432_b();
			for (int k = 0; k < perPoint; k++) {
				// A slot per point and tongue, spaced by 7 so the up-to-three tongues per point
				// never collide.
				int slot = i * 7 + k;
				float period = 7.0F + 4.0F * MightGuyEighthGateMath.hash01(17, slot, 0);
				// Each slot has its own period (7 to 11 ticks) and a hashed offset. Example: age
				// 20, period 8, offset 0.25 gives phase 2.75, cycle 2, life 0.75, size about 0.71.
				float phase = age / period + MightGuyEighthGateMath.hash01(17, slot, 1);
				int cycle = (int) Math.floor(phase);
				float life = phase - cycle;
				// Each tongue lives one cycle; its size follows a sine over the cycle.
				float size = MathHelper.func_76126_a((float) Math.PI * life);
				if (size <= 0.02F)
					continue;
				// Angle, length and frame are hashed on the cycle, so every new cycle re-rolls
				// them.
				float angle = (float) (Math.PI * 2.0D * MightGuyEighthGateMath.hash01(29, slot, cycle));
				// Biased toward the upper side of the body.
				double ca = Math.cos(angle);
				// sa runs from -0.4 to 1.1 while ca runs from -1 to 1, so normals lean toward up.
				double sa = Math.sin(angle) * 0.75D + 0.35D;
				Vector3d normal = side.func_186678_a(ca).func_178787_e(up.func_186678_a(sa)).func_72432_b();
				// Base starts three quarters of the radius out from the spine and drifts tailward
				// up to 0.6 block over the tongue's life.
				Vector3d base = p.func_178787_e(normal.func_186678_a(r * 0.75D))
						.func_178787_e(back.func_186678_a(life * 0.6D));
				// The axis leans back, outward and slightly up in world Y, so flames trail and
				// rise.
				Vector3d axis = back.func_186678_a(0.55D).func_178787_e(normal.func_186678_a(0.8D))
						.func_72441_c(0.0D, 0.25D, 0.0D).func_72432_b();
				// Length is 1.3 to 2.2 radii, then shrinks toward 0.6x at the ends of the cycle.
				double length = r * (1.3D + 0.9D * MightGuyEighthGateMath.hash01(31, slot, cycle)) * (0.6D + 0.6D * size);
				double width = length * 0.62D;
				// The hash is scaled by 3 and truncated to pick a frame index; tongue clamps it to
				// 0..3.
				int frame = (int) (MightGuyEighthGateMath.hash01(37, slot, cycle) * 3.0F);
				float alpha = size * glow;
				// The hot pass uses 72 percent of the length and about 43 percent of the dark
				// sheet's width.
				if (hot)
					pen.tongue(b, base, axis, length * 0.72D, width * 0.7D, frame, 1.0F, 0.32F, 0.18F, alpha * 0.85F);
				else
					pen.tongue(b, base, axis, length, width, frame, 0.5F, 0.03F, 0.03F, alpha * 0.8F);
			}
		}
	}

	/** Dragon head built from ellipsoid lobes, horn tubes, streaks and tongues. */
	static final class Head {
		final Vector3d centre;
		final Vector3d forward;
		final Vector3d up;
		final Vector3d right;
		final double scale;
		final double jaw;

		/**
		 * The axes are re-orthonormalised here because spine.up need not be exactly perpendicular
		 * to the heading.
		 */
		Head(Vector3d centre, Vector3d forward, Vector3d up, double scale, float jawDegrees) {
			this.centre = centre;
			this.forward = forward.func_72432_b();
			this.right = this.forward.func_72431_c(up).func_72432_b();
			this.up = this.right.func_72431_c(this.forward).func_72432_b();
			this.scale = scale;
			// The jaw is stored in radians for the trigonometry in draw and lobe.
			this.jaw = Math.toRadians(jawDegrees);
		}

		/**
		 * Maps head-local (right, up, forward) units to world space, scaled by the head scale.
		 */
		Vector3d at(double x, double y, double z) {
			return centre.func_178787_e(right.func_186678_a(x * scale))
					.func_178787_e(up.func_186678_a(y * scale)).func_178787_e(forward.func_186678_a(z * scale));
		}

		/** Draws the skull, muzzle, jaw and horns. */
		void draw(Pen pen, IVertexBuilder b, boolean hull, float r, float g, float bl, float a, double grow) {

			// grow only inflates the lobe radii; lobe centres stay fixed, so the hull shell and
			// the shaded shell share one outline.
			double s = grow;
			// Skull lobe + muzzle.
			lobe(pen, b, hull, 0.0D, 0.05D, -0.1D, 0.72D * s, 0.58D * s, 0.8D * s, 0.0D, r, g, bl, a);
			// The muzzle pitches up by a quarter of the jaw angle as the jaw opens.
			lobe(pen, b, hull, 0.0D, 0.06D, 0.85D, 0.46D * s, 0.3D * s, 0.78D * s, -jaw * 0.25D, r, g, bl, a);
			// Lower jaw hinges open by the jaw angle.
			double hinge = -0.15D;
			// Example at 34 degrees: jy = -0.32 - 0.559 * 0.55, about -0.63, and jz = -0.15 +
			// 0.829 * 0.85, about 0.55.
			double jy = -0.32D - Math.sin(jaw) * 0.55D;
			double jz = hinge + Math.cos(jaw) * 0.85D;
			// The jaw lobe pitches by the full jaw angle, opposite in sign to the muzzle.
			lobe(pen, b, hull, 0.0D, jy, jz, 0.38D * s, 0.15D * s, 0.7D * s, jaw, r, g, bl, a);
			// Horns, swept back and tapering to the tips.
			for (int side = -1; side <= 1; side += 2) {
				// side is -1 then 1, mirroring the horn across the head.
				horn(pen, b, hull, side, s, r, g, bl, a);
			}
		}

		void lobe(Pen pen, IVertexBuilder b, boolean hull, double x, double y, double z, double rx, double ry,
				double rz, double pitch, float r, float g, float bl, float a) {
			Vector3d c = at(x, y, z);
			// Pitch the lobe's forward axis around the side axis for the jaw hinge.
			Vector3d f = forward.func_186678_a(Math.cos(pitch)).func_178787_e(up.func_186678_a(-Math.sin(pitch)));
			// f and u are forward and up rotated by the pitch about right, so the ellipsoid tilts
			// with the hinge.
			Vector3d u = up.func_186678_a(Math.cos(pitch)).func_178787_e(forward.func_186678_a(Math.sin(pitch)));
			// Radii are scaled by the head scale here, on top of the grow factor applied by the
			// caller.
			pen.ellipsoid(b, c, right, u, f, rx * scale, ry * scale, rz * scale, 7, 10, r, g, bl, a, hull);
		}

		void horn(Pen pen, IVertexBuilder b, boolean hull, int side, double s, float r, float g, float bl, float a) {
			int segments = 6;
			Vector3d[] spine = new Vector3d[segments + 1];
			double[] radius = new double[segments + 1];
			for (int i = 0; i <= segments; i++) {
				double t = (double) i / segments;
				// As t goes from 0 to 1 the horn moves outward (0.38 to 0.66), rises and then
				// levels (0.45 to 0.75), and sweeps back from -0.25 to -1.6.
				spine[i] = at(side * (0.38D + 0.28D * t), 0.45D + 0.55D * t - 0.25D * t * t, -0.25D - 1.35D * t);
				// Radius tapers from 0.18 to 0.02 head units, scaled by both scale and grow.
				radius[i] = (0.16D * (1.0D - t) + 0.02D) * scale * s;
			}
			// Hull horns use flat vertices through tubeOf's hull flag, like the rest of the hull.
			pen.tubeOf(b, spine, radius, 6, r, g, bl, a, hull);
		}

		/** Pulsing eyes: a bright inner streak and a wider, dimmer one around it. */
		void eyes(Pen pen, IVertexBuilder b, float age, float glow) {
			// The pulse swings between 0.7 and 1.0 times the eye brightness.
			float pulse = 0.85F + 0.15F * MathHelper.func_76126_a(age * 0.7F);
			for (int side = -1; side <= 1; side += 2) {
				Vector3d eye = at(side * 0.42D, 0.3D, 0.55D)
						.func_178787_e(right.func_186678_a(side * 0.04D));
				// Each eye slants forward, outward to its own side and slightly up.
				Vector3d along = forward.func_186678_a(0.85D).func_178787_e(right.func_186678_a(side * 0.45D))
						.func_178787_e(up.func_186678_a(0.2D)).func_72432_b();
				pen.streak(b, eye.func_178788_d(along.func_186678_a(0.16D * scale)),
						eye.func_178787_e(along.func_186678_a(0.16D * scale)), 0.09D * scale, 1.0F, 0.95F, 0.7F,
						0.95F * glow * pulse);
				// Outer halo: longer, twice as wide and dimmer than the inner streak.
				pen.streak(b, eye.func_178788_d(along.func_186678_a(0.26D * scale)),
						eye.func_178787_e(along.func_186678_a(0.26D * scale)), 0.2D * scale, 1.0F, 0.45F, 0.2F,
						0.4F * glow * pulse);
			}
		}

		/** Whiskers trailing back from the muzzle, tapering and dimming. */
		void whiskers(Pen pen, IVertexBuilder b, float age, float glow) {
			for (int side = -1; side <= 1; side += 2) {
				// Each whisker is a chain of 10 streaks, each one starting where the last ended.
				Vector3d previous = at(side * 0.42D, -0.02D, 1.35D);
				for (int i = 1; i <= 10; i++) {
					double t = i / 10.0D;
					// The wave grows with t, so the roots stay still and the tips sway.
					double wave = Math.sin(age * 0.45D + t * 5.0D + side) * 0.35D * t;
					Vector3d next = at(side * (0.42D + 0.9D * t), -0.1D + wave, 1.35D - 2.6D * t);
					// Width tapers from 0.085 to 0.015 head units and alpha from 0.8 to 0.32 of
					// the glow along the whisker.
					pen.streak(b, previous, next, (0.07D * (1.0D - t) + 0.015D) * scale, 1.0F, 0.35F, 0.2F,
							0.8F * glow * (float) (1.0D - t * 0.6D));
					previous = next;
				}
			}
		}

		/** Mane flames rising over the back of the head. */
		void mane(Pen pen, IVertexBuilder b, float age, float glow, boolean hot) {
			for (int i = 0; i < 9; i++) {
				// Same hashed cycle scheme as the body tongues, with a 6 to 9 tick period and its
				// own seed.
				float period = 6.0F + 3.0F * MightGuyEighthGateMath.hash01(53, i, 0);
				float phase = age / period + MightGuyEighthGateMath.hash01(53, i, 1);
				int cycle = (int) Math.floor(phase);
				float life = phase - cycle;
				float size = MathHelper.func_76126_a((float) Math.PI * life);
				if (size <= 0.02F)
					continue;
				// The nine flames spread evenly from -0.6 to 0.6 head units across the head.
				double across = ((double) i / 8.0D - 0.5D) * 1.2D;
				// Bases drift back by up to half a unit over each flame's life.
				Vector3d base = at(across, 0.45D, -0.35D - 0.5D * life);
				Vector3d axis = up.func_186678_a(0.6D).func_178787_e(forward.func_186678_a(-0.8D))
						.func_178787_e(right.func_186678_a(across * 0.4D)).func_72432_b();
				// Length already includes the head scale, so the mane shrinks with the head.
				double length = scale * (1.1D + 0.5D * MightGuyEighthGateMath.hash01(59, i, cycle)) * (0.6D + 0.5D * size);
				int frame = (int) (MightGuyEighthGateMath.hash01(61, i, cycle) * 3.0F);
				if (hot)
					pen.tongue(b, base, axis, length * 0.7D, length * 0.42D, frame, 1.0F, 0.34F, 0.2F, size * glow * 0.85F);
				else
					pen.tongue(b, base, axis, length, length * 0.6D, frame, 0.5F, 0.03F, 0.03F, size * glow * 0.8F);
			}
		}
	}

	// ===================================================================
	//  Night Guy: flight trail and ash
	// ===================================================================

	/**
	 * The flight path: rings born along the axis as the body passes (and past
	 * the impact point afterwards), plus a faint tube with drifting streaks.
	 */
	static void drawWarp(MightGuyEighthGate.BodyEntity e, LivingEntity owner, float age, float pt, Pen pen,
			IRenderTypeBuffer buffers) {
		int launch = e.getLaunchTick();
		int impact = e.getImpactTick();
		Vector3d axis = e.getDirection();
		// The trail runs 0.95 block above the launch feet; the impact branch below measures from
		// this raised start.
		Vector3d start = e.getLaunch().func_72441_c(0.0D, 0.95D, 0.0D);
		double travelled;
		if (impact >= 0)
			travelled = Math.max(0.0D, e.getImpact().func_178788_d(start).func_72430_b(axis));
		else
			travelled = Math.max(0.0D,
					lerpFeet(owner, pt).func_72441_c(0.0D, 0.95D, 0.0D).func_178788_d(start).func_72430_b(axis));
		// flightTicks is only used once the impact tick is known; before that the distance is
		// estimated at 3.2 blocks per tick.
		float flightTicks = impact >= 0 ? (float) Math.max(1, impact - launch) : (float) (travelled / 3.2D);
		// Example: 24 blocks flown over 6 ticks gives speed 4, so the ring at s = 12 is born 3
		// ticks after launch. The 0.5 floor keeps ring birth times finite.
		double speed = impact >= 0 ? Math.max(0.5D, travelled / flightTicks) : 3.2D;
		float sinceImpact = impact >= 0 ? age - impact : -1.0F;
		// The whole trail vanishes 30 ticks after impact.
		if (sinceImpact > 30.0F)
			return;
		// After impact the rings keep spreading past the hit point.
		double beyond = impact >= 0 ? Math.min(10.0D, Math.max(0.0D, sinceImpact) * 6.0D) : 0.0D;
		// beyond grows 6 blocks per tick after impact and caps at 10, so rings keep appearing
		// briefly past the hit point.
		double extent = travelled + beyond;

		IVertexBuilder shade = buffers.getBuffer(SHADE);
		// Rings sit every 1.4 blocks at 0.7, 2.1, 3.5 and so on. Example: extent 6.0 gives count
		// 5, but the fifth ring at 6.3 breaks out below.
		int count = (int) Math.ceil(extent / 1.4D);
		for (int i = 0; i < count; i++) {
			double s = (i + 0.5D) * 1.4D;
			if (s > extent)
				break;
			// Each ring is born when the body passes its spot.
			float born = s <= travelled ? (float) (launch + s / speed) : (float) (impact + (s - travelled) / 6.0D);
			// Rings past the hit point are born at 6 blocks per tick, matching how beyond grows,
			// so each one appears as the front reaches it.
			float a = age - born;
			float alpha = MightGuyEighthGateMath.warpRingAlpha(a);
			if (alpha <= 0.01F)
				continue;
			double radius = MightGuyEighthGateMath.warpRingRadius(a) * (s > travelled ? 1.3D : 1.0D);
			Vector3d c = start.func_178787_e(axis.func_186678_a(s));
			// Dark under-band, narrower than the bright ring radius and drawn before it.
			pen.ring(shade, c, axis, radius * 0.86D, radius * 0.16D, 28, 0.2F, 0.18F, 0.26F, alpha * 0.22F);
		}

		IVertexBuilder glow = buffers.getBuffer(GLOW);
		// Repeats the same ring positions and birth times for the additive pass, so each bright
		// ring lines up with its dark band.
		for (int i = 0; i < count; i++) {
			double s = (i + 0.5D) * 1.4D;
			if (s > extent)
				break;
			float born = s <= travelled ? (float) (launch + s / speed) : (float) (impact + (s - travelled) / 6.0D);
			float a = age - born;
			float alpha = MightGuyEighthGateMath.warpRingAlpha(a);
			if (alpha <= 0.01F)
				continue;
			double radius = MightGuyEighthGateMath.warpRingRadius(a) * (s > travelled ? 1.3D : 1.0D);
			Vector3d c = start.func_178787_e(axis.func_186678_a(s));
			pen.ring(glow, c, axis, radius, 0.06D, 28, 1.0F, 0.92F, 0.9F, alpha * 0.8F);
			// Second, wider ring at 1.18 times the radius, faint, acting as a soft halo.
			pen.ring(glow, c, axis, radius * 1.18D, radius * 0.14D, 28, 1.0F, 0.55F, 0.45F, alpha * 0.18F);
		}

		// Faint tube along the flown path, fading out after impact.
		float tubeAlpha = impact >= 0 ? MathHelper.func_76131_a(1.0F - sinceImpact / 16.0F, 0.0F, 1.0F) : 1.0F;
		// The tube needs more than half a block of flight, and it fades linearly to zero over 16
		// ticks after impact.
		if (tubeAlpha > 0.01F && travelled > 0.5D) {
			// About one hoop per half block, never fewer than two.
			int steps = Math.max(2, (int) (travelled / 0.5D));
			for (int i = 0; i < steps; i++) {
				double s0 = travelled * i / steps;
				// The radius ripples along the path and over time, making the rings appear to
				// flow.
				double r0 = 1.25D + 0.28D * Math.sin(s0 * 2.1D - age * 2.6D);
				Vector3d c = start.func_178787_e(axis.func_186678_a(s0));
				pen.ring(glow, c, axis, r0, 0.04D, 18, 0.95F, 0.85F, 1.0F, 0.22F * tubeAlpha);
			}
			// Streaks drifting along the tube.
			for (int i = 0; i < 10; i++) {
				double ang = Math.PI * 2.0D * i / 10.0D + 0.4D * MightGuyEighthGateMath.hash01(71, i, 0);
				double rad = 1.6D + 0.8D * MightGuyEighthGateMath.hash01(71, i, 1);
				double len = 2.0D + 3.0D * MightGuyEighthGateMath.hash01(71, i, 2);
				// s wraps over travelled + 2 and is shifted by -1, so each streak loops from one
				// block before the start to one block past the end.
				double s = (age * 2.5D + i * 3.1D) % Math.max(1.0D, travelled + 2.0D) - 1.0D;
				Vector3d right = perpendicular(axis);
				Vector3d upv = axis.func_72431_c(right).func_72432_b();
				Vector3d off = right.func_186678_a(Math.cos(ang) * rad)
						.func_178787_e(upv.func_186678_a(Math.sin(ang) * rad));
				// The tail clamps at the start and the head at the current extent, so a wrapping
				// streak is clipped, not drawn outside the path.
				Vector3d a0 = start.func_178787_e(axis.func_186678_a(Math.max(0.0D, s))).func_178787_e(off);
				Vector3d a1 = start.func_178787_e(axis.func_186678_a(Math.min(travelled + beyond, s + len)))
						.func_178787_e(off);
				pen.streak(glow, a0, a1, 0.035D, 1.0F, 0.9F, 0.85F, 0.35F * tubeAlpha);
			}
		}
	}

	/** Steam, ash flecks and embers rising from the owner for 160 ticks after the end. */
	static void drawAsh(MightGuyEighthGate.BodyEntity e, LivingEntity owner, float sinceEnd, float age, float pt,
			Pen pen, IRenderTypeBuffer buffers) {
		// Nothing is drawn outside the 160 ticks after the end.
		if (sinceEnd < 0.0F || sinceEnd > 160.0F)
			return;
		float[] colour = MightGuyEighthGateMath.ashColour(sinceEnd);
		float fadeIn = MathHelper.func_76131_a(sinceEnd / 4.0F, 0.0F, 1.0F);
		// Fades in over 4 ticks and out over the last 30. Example: at 145 ticks since the end,
		// fadeOut = 15 / 30 = 0.5.
		float fadeOut = MathHelper.func_76131_a((160.0F - sinceEnd) / 30.0F, 0.0F, 1.0F);
		// The fourth element of ashColour acts as the overall strength, multiplied by both fades.
		float amount = colour[3] * fadeIn * fadeOut;
		Vector3d feet = lerpFeet(owner, pt);

		// Steam tongues rising around the body.
		IVertexBuilder b = buffers.getBuffer(STEAM_SHADE);
		int slots = 24;
		for (int i = 0; i < slots; i++) {
			float period = 13.0F + 6.0F * MightGuyEighthGateMath.hash01(83, i, 0);
			float phase = age / period + MightGuyEighthGateMath.hash01(83, i, 1);
			int cycle = (int) Math.floor(phase);
			float life = phase - cycle;
			// The size reaches zero at life 0.714 and stays there, so each steam puff ends before
			// its cycle does. Example: at life 0.5 it is sin(0.7 pi) * 0.75, about 0.61.
			float size = MathHelper.func_76126_a((float) Math.PI * Math.min(1.0F, life * 1.4F)) * (1.0F - life * 0.5F);
			if (size <= 0.02F)
				continue;
			// The position around the owner, the distance out, the height and the climb rate are
			// re-rolled each cycle.
			double angle = Math.PI * 2.0D * MightGuyEighthGateMath.hash01(89, i, cycle);
			double rad = 0.15D + 0.35D * MightGuyEighthGateMath.hash01(89, i, cycle + 7);
			double height = 0.15D + 0.9D * MightGuyEighthGateMath.hash01(97, i, cycle);
			double rise = life * (1.6D + 0.6D * MightGuyEighthGateMath.hash01(97, i, cycle + 3));
			double sway = Math.sin(age * 0.2D + i) * 0.25D * life;
			// The base rises with life and sways sideways in X only.
			Vector3d base = feet.func_72441_c(Math.cos(angle) * rad + sway, height + rise, Math.sin(angle) * rad);
			double length = (0.9D + 0.8D * life) * (0.8D + 0.4D * size);
			// Here about 35 percent of tongues use frame 3, which this code requests directly; the
			// rest take the same truncated-hash frame choice as the other tongues.
			int frame = MightGuyEighthGateMath.hash01(101, i, cycle) < 0.35F ? 3
					: (int) (MightGuyEighthGateMath.hash01(103, i, cycle) * 3.0F);
			// The axis stays near vertical, tilting by the sway.
			Vector3d axis = new Vector3d(sway * 0.4D, 1.0D, 0.0D).func_72432_b();
			pen.tongue(b, base, axis, length, length * 0.75D, frame, colour[0], colour[1], colour[2],
					0.8F * size * amount);
		}

		// Dark ash flecks spiralling upward.
		IVertexBuilder shade = buffers.getBuffer(SHADE);
		for (int i = 0; i < 18; i++) {
			// Flecks cycle every 22 to 32 ticks, much slower than the steam.
			float period = 22.0F + 10.0F * MightGuyEighthGateMath.hash01(107, i, 0);
			float phase = age / period + MightGuyEighthGateMath.hash01(107, i, 1);
			int cycle = (int) Math.floor(phase);
			float life = phase - cycle;
			double angle = Math.PI * 2.0D * MightGuyEighthGateMath.hash01(109, i, cycle);
			// Flecks spiral out from 0.3 to 0.8 block and climb from 0.3 to 2.9 blocks over each
			// cycle.
			Vector3d p = feet.func_72441_c(Math.cos(angle) * (0.3D + life * 0.5D), 0.3D + life * 2.6D,
					Math.sin(angle) * (0.3D + life * 0.5D));
			double spin = age * 0.3D + i;
			// Each fleck is a tiny streak of about 0.1 block whose direction spins with age.
			Vector3d a = new Vector3d(Math.cos(spin), 0.4D, Math.sin(spin)).func_72432_b().func_186678_a(0.05D);
			float alpha = MathHelper.func_76126_a((float) Math.PI * life) * amount * 0.9F;
			pen.streak(shade, p.func_178788_d(a), p.func_178787_e(a), 0.05D, 0.16F, 0.15F, 0.15F, alpha);
		}

		// Embers during the first 70 ticks.
		if (sinceEnd < 70.0F) {
			IVertexBuilder glow = buffers.getBuffer(GLOW);
			// Ember strength falls linearly to zero at 70 ticks and shares the ash fade-in.
			float ember = MathHelper.func_76131_a(1.0F - sinceEnd / 70.0F, 0.0F, 1.0F) * fadeIn;
			for (int i = 0; i < 12; i++) {
				float period = 10.0F + 6.0F * MightGuyEighthGateMath.hash01(113, i, 0);
				float phase = age / period + MightGuyEighthGateMath.hash01(113, i, 1);
				int cycle = (int) Math.floor(phase);
				float life = phase - cycle;
				double angle = Math.PI * 2.0D * MightGuyEighthGateMath.hash01(127, i, cycle);
				// Embers rise 1.8 blocks per cycle on a ring of radius 0.35 around the owner.
				Vector3d p = feet.func_72441_c(Math.cos(angle) * 0.35D, 0.4D + life * 1.8D, Math.sin(angle) * 0.35D);
				Vector3d v = new Vector3d(0.0D, 0.06D, 0.0D);
				pen.streak(glow, p.func_178788_d(v), p.func_178787_e(v), 0.04D, 1.0F, 0.45F, 0.2F,
						MathHelper.func_76126_a((float) Math.PI * life) * ember * 0.9F);
			}
		}
	}

	// ===================================================================
	//  Shared geometry samplers
	// ===================================================================

	static Vector3d lerp(Entity e, float pt) {
		// Interpolates between the previous-tick position and the current position by the partial
		// tick.
		return new Vector3d(MathHelper.func_219803_d(pt, e.field_70142_S, e.func_226277_ct_()),
				MathHelper.func_219803_d(pt, e.field_70137_T, e.func_226278_cu_()),
				MathHelper.func_219803_d(pt, e.field_70136_U, e.func_226281_cx_()));
	}

	static Vector3d lerpFeet(LivingEntity owner, float pt) {
		// The owner's interpolated position serves as the feet point for every body-relative
		// placement.
		return lerp(owner, pt);
	}

	static Vector3d lerp(Vector3d a, Vector3d b, double t) {
		// Straight linear mix with t unclamped: t = 0 gives a and t = 1 gives b.
		return a.func_178787_e(b.func_178788_d(a).func_186678_a(t));
	}

	static Vector3d facing(float yaw) {
		double r = Math.toRadians(yaw);
		// Yaw 0 faces +Z and yaw 90 faces -X.
		return new Vector3d(-Math.sin(r), 0.0D, Math.cos(r));
	}

	/** A point authored in body-local space (side, up, forward) at the given feet. */
	static Vector3d bodyPoint(Vector3d feet, float yaw, double[] local) {
		double r = Math.toRadians(yaw);
		double fx = -Math.sin(r);
		double fz = Math.cos(r);
		// local is (side, up, forward). Example at yaw 0: fx = 0 and fz = 1, so the result is
		// (feet.x - side, feet.y + up, feet.z + forward).
		return new Vector3d(feet.field_72450_a - fz * local[0] + fx * local[2], feet.field_72448_b + local[1],
				feet.field_72449_c + fx * local[0] + fz * local[2]);
	}

	static Vector3d perpendicular(Vector3d v) {
		// Crosses with +Y unless v is within about 25 degrees of vertical, then with +X, so the
		// cross product never collapses.
		Vector3d helper = Math.abs(v.field_72448_b) < 0.9D ? new Vector3d(0.0D, 1.0D, 0.0D)
				: new Vector3d(1.0D, 0.0D, 0.0D);
		Vector3d side = v.func_72431_c(helper);
		// Returns a unit vector perpendicular to v, or +X if v itself is zero.
		return side.func_189985_c() < 1.0E-10D ? new Vector3d(1.0D, 0.0D, 0.0D) : side.func_72432_b();
	}

	// ===================================================================
	//  Pen: geometry primitives
	// ===================================================================

	/** Emits world-space primitives relative to the render origin. */
	static final class Pen {
		/**
		 * Top-entry matrices captured once at construction, so a Pen only reflects the stack as it
		 * was when built.
		 */
		final Matrix4f m;
		final Matrix3f n;
		final Vector3d origin;
		/**
		 * Camera position used for view-facing sheets, fresnel and the near fade.
		 */
		final Vector3d camera;

		Pen(MatrixStack stack, Vector3d origin, Vector3d camera) {
			this.m = stack.func_227866_c_().func_227870_a_();
			this.n = stack.func_227866_c_().func_227872_b_();
			this.origin = origin;
			this.camera = camera;
		}

		void vertex(IVertexBuilder b, Vector3d p, float r, float g, float bl, float a, float u, float v) {
			// Full lightmap, no overlay and a fixed upward normal, with alpha clamped to 0..1
			// before it is written.
			b.func_227888_a_(m, (float) (p.field_72450_a - origin.field_72450_a),
					(float) (p.field_72448_b - origin.field_72448_b), (float) (p.field_72449_c - origin.field_72449_c))
					.func_227885_a_(r, g, bl, MathHelper.func_76131_a(a, 0.0F, 1.0F)).func_225583_a_(u, v)
					.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
					.func_227887_a_(n, 0.0F, 1.0F, 0.0F).func_181675_d();
		}

		/** Position, colour and UV only, for the hull material. */
		void flatVertex(IVertexBuilder b, Vector3d p, float r, float g, float bl, float a) {
			// The hull passes route through here and every other pass through vertex, so each
			// buffer gets the element layout its material expects.
			b.func_227888_a_(m, (float) (p.field_72450_a - origin.field_72450_a),
					(float) (p.field_72448_b - origin.field_72448_b), (float) (p.field_72449_c - origin.field_72449_c))
					.func_227885_a_(r, g, bl, a).func_225583_a_(0.5F, 0.5F).func_181675_d();
		}

		/** Quad with an independent alpha per corner. */
		void quadAlpha(IVertexBuilder b, Vector3d a, Vector3d c, Vector3d d, Vector3d e, float r, float g, float bl,
				float a0, float a1, float a2, float a3) {
			// Vertices go out in the order a, c, d, e, so callers pass corners in winding order.
			vertex(b, a, r, g, bl, a0, 0.5F, 0.5F);
			vertex(b, c, r, g, bl, a1, 0.5F, 0.5F);
			vertex(b, d, r, g, bl, a2, 0.5F, 0.5F);
			vertex(b, e, r, g, bl, a3, 0.5F, 0.5F);
		}

		/** Fade near the lens so additive sheets dissolve instead of slicing. */
		float near(Vector3d p) {
			// Zero within 1 block of the camera, one from 3 blocks on. Example: at 2 blocks, (2 -
			// 1) / 2 = 0.5.
			return (float) MathHelper.func_151237_a((camera.func_72438_d(p) - 1.0D) / 2.0D, 0.0D, 1.0D);
		}

		/** 0 where the surface faces the camera, rising to 1 edge-on. */
		float fresnel(Vector3d p, Vector3d normal) {
			Vector3d view = camera.func_178788_d(p);
			double length = view.func_72433_c();
			// A point at the camera returns 0, which avoids dividing by zero.
			if (length < 1.0E-4D)
				return 0.0F;
			// The absolute value makes back faces and front faces fade alike. Example: at 45
			// degrees facing is 0.707 and the result is 0.293 raised to 2.2, about 0.067.
			double facing = Math.abs(normal.func_72430_b(view) / length);
			return (float) Math.pow(1.0D - facing, 2.2D);
		}

		/** Flat annular band; alpha tapers to the inner edge (rings fade hollow). */
		void ring(IVertexBuilder b, Vector3d centre, Vector3d normal, double radius, double width, int segments,
				float r, float g, float bl, float a) {
			// Skips nearly invisible rings and rings of non-positive radius.
			if (a <= 0.003F || radius <= 0.0D)
				return;
			Vector3d side = perpendicular(normal);
			Vector3d up = normal.func_72431_c(side).func_72432_b();
			// The inner edge clamps at the centre when the width exceeds the diameter, turning the
			// band into a disc.
			double inner = Math.max(0.0D, radius - width * 0.5D);
			double outer = radius + width * 0.5D;
			for (int i = 0; i < segments; i++) {
				double a0 = Math.PI * 2.0D * i / segments;
				double a1 = Math.PI * 2.0D * (i + 1) / segments;
				Vector3d d0 = side.func_186678_a(Math.cos(a0)).func_178787_e(up.func_186678_a(Math.sin(a0)));
				Vector3d d1 = side.func_186678_a(Math.cos(a1)).func_178787_e(up.func_186678_a(Math.sin(a1)));
				// Inner vertices get 35 percent of the alpha and outer ones full alpha, so each
				// band fades toward its hole.
				vertex(b, centre.func_178787_e(d0.func_186678_a(inner)), r, g, bl, a * 0.35F, 0.5F, 0.5F);
				vertex(b, centre.func_178787_e(d1.func_186678_a(inner)), r, g, bl, a * 0.35F, 0.5F, 0.5F);
				vertex(b, centre.func_178787_e(d1.func_186678_a(outer)), r, g, bl, a, 0.5F, 0.5F);
				vertex(b, centre.func_178787_e(d0.func_186678_a(outer)), r, g, bl, a, 0.5F, 0.5F);
			}
		}

		/** Camera-facing quad strip from a to c. */
		void streak(IVertexBuilder b, Vector3d a, Vector3d c, double width, float r, float g, float bl, float alpha) {
			if (alpha <= 0.003F)
				return;
			Vector3d along = c.func_178788_d(a);
			// The width vector lies across both the streak and the line to the camera at its
			// midpoint, so the strip faces the viewer.
			Vector3d view = camera.func_178788_d(a.func_178787_e(c).func_186678_a(0.5D));
			Vector3d side = along.func_72431_c(view);
			// Draws nothing when the streak has zero length or points straight at the camera.
			if (side.func_189985_c() < 1.0E-10D)
				return;
			side = side.func_72432_b().func_186678_a(width * 0.5D);
			vertex(b, a.func_178788_d(side), r, g, bl, alpha, 0.5F, 0.5F);
			vertex(b, a.func_178787_e(side), r, g, bl, alpha, 0.5F, 0.5F);
			vertex(b, c.func_178787_e(side), r, g, bl, alpha, 0.5F, 0.5F);
			vertex(b, c.func_178788_d(side), r, g, bl, alpha, 0.5F, 0.5F);
		}

		/**
		 * Camera-facing sheet along the axis; {@code frame} (clamped 0..3) picks one
		 * of four horizontal texture slices.
		 */
		void tongue(IVertexBuilder b, Vector3d base, Vector3d axis, double length, double width, int frame,
				float r, float g, float bl, float alpha) {
			// Skips sheets too faint or too short to see.
			if (alpha <= 0.003F || length <= 0.01D)
				return;
			Vector3d view = camera.func_178788_d(base);
			Vector3d side = axis.func_72431_c(view);
			if (side.func_189985_c() < 1.0E-10D)
				side = perpendicular(axis);
			side = side.func_72432_b().func_186678_a(width * 0.5D);
			Vector3d bottom = base.func_178788_d(axis.func_186678_a(length * 0.12D));
			// The sheet extends 12 percent of its length below the base and 88 percent above.
			Vector3d top = base.func_178787_e(axis.func_186678_a(length * 0.88D));
			// Example: frame 2 maps u from 0.5 to 0.75, one quarter of the strip.
			float u0 = MathHelper.func_76125_a(frame, 0, 3) / 4.0F;
			float u1 = u0 + 0.25F;
			// The bottom of the sheet maps to v = 1, the top to v = 0.
			vertex(b, bottom.func_178788_d(side), r, g, bl, alpha, u0, 1.0F);
			vertex(b, bottom.func_178787_e(side), r, g, bl, alpha, u1, 1.0F);
			vertex(b, top.func_178787_e(side), r, g, bl, alpha, u1, 0.0F);
			vertex(b, top.func_178788_d(side), r, g, bl, alpha, u0, 0.0F);
		}

		/** Tube along the visible part of the spine, radii scaled by {@code scale}. */
		void tube(IVertexBuilder b, Spine spine, double scale, int segments, float r, float g, float bl, float a,
				boolean hull, boolean solid) {
			// Skip the points that have not appeared yet.
			Vector3d[] pts = new Vector3d[spine.n - spine.firstVisible];
			// The visible run is copied so tubeOf sees only grown points.
			double[] rad = new double[pts.length];
			for (int i = 0; i < pts.length; i++) {
				pts[i] = spine.points[i + spine.firstVisible];
				rad[i] = spine.radius[i + spine.firstVisible] * scale;
			}
			// At least two points are needed to form one segment.
			if (pts.length < 2)
				return;
			// The spine's radii are multiplied by scale, which is how the hull, body and core
			// tubes differ in thickness.
			tubeOf(b, pts, rad, segments, r, g, bl, a, hull);
		}

		/**
		 * Tube through the given points with per-point radii; each ring's side
		 * vector is carried over from the previous one to avoid twisting.
		 */
		void tubeOf(IVertexBuilder b, Vector3d[] pts, double[] rad, int segments, float r, float g, float bl, float a,
				boolean hull) {
			Vector3d prevSide = null;
			Vector3d[][] rings = new Vector3d[pts.length][segments];
			for (int i = 0; i < pts.length; i++) {
				// Central difference for inner points, one-sided at the ends, with +Z when
				// neighbouring points coincide.
				Vector3d tangent = pts[Math.min(pts.length - 1, i + 1)].func_178788_d(pts[Math.max(0, i - 1)]);
				tangent = tangent.func_189985_c() < 1.0E-10D ? new Vector3d(0.0D, 0.0D, 1.0D) : tangent.func_72432_b();
				Vector3d side = prevSide == null ? perpendicular(tangent)
						: prevSide.func_178788_d(tangent.func_186678_a(prevSide.func_72430_b(tangent)));
				// If that projection collapses (a sharp turn), the side restarts from a fixed
				// perpendicular.
				side = side.func_189985_c() < 1.0E-8D ? perpendicular(tangent) : side.func_72432_b();
				prevSide = side;
				Vector3d up = tangent.func_72431_c(side).func_72432_b();
				for (int j = 0; j < segments; j++) {
					double ang = Math.PI * 2.0D * j / segments;
					// All rings are built before any quads, because each segment joins ring i to
					// ring i + 1.
					rings[i][j] = pts[i].func_178787_e(side.func_186678_a(Math.cos(ang) * rad[i]))
							.func_178787_e(up.func_186678_a(Math.sin(ang) * rad[i]));
				}
			}
			for (int i = 0; i + 1 < pts.length; i++) {
				// Segments where both ends are essentially zero radius emit nothing, which trims
				// the ungrown tail of horns and spines.
				if (rad[i] < 0.001D && rad[i + 1] < 0.001D)
					continue;
				for (int j = 0; j < segments; j++) {
					// k wraps to 0 on the last segment, closing the tube around its circumference;
					// the two ends stay open.
					int k = (j + 1) % segments;
					if (hull) {
						flatVertex(b, rings[i][j], r, g, bl, a);
						flatVertex(b, rings[i + 1][j], r, g, bl, a);
						flatVertex(b, rings[i + 1][k], r, g, bl, a);
						flatVertex(b, rings[i][k], r, g, bl, a);
					} else {
						vertex(b, rings[i][j], r, g, bl, a, 0.5F, 0.5F);
						vertex(b, rings[i + 1][j], r, g, bl, a, 0.5F, 0.5F);
						vertex(b, rings[i + 1][k], r, g, bl, a, 0.5F, 0.5F);
						vertex(b, rings[i][k], r, g, bl, a, 0.5F, 0.5F);
					}
				}
			}
		}

		/** Uniformly tinted ellipsoid; hull shells use flat vertices. */
		void ellipsoid(IVertexBuilder b, Vector3d c, Vector3d x, Vector3d y, Vector3d z, double rx, double ry,
				double rz, int lat, int lon, float r, float g, float bl, float a, boolean hull) {
			// The grid has lat + 1 rows and lon + 1 columns, so quads index [i + 1][j + 1] without
			// wrapping.
			Vector3d[][] grid = ellipsoidGrid(c, x, y, z, rx, ry, rz, lat, lon);
			for (int i = 0; i < lat; i++)
				for (int j = 0; j < lon; j++) {
					Vector3d p00 = grid[i][j];
					Vector3d p01 = grid[i][j + 1];
					Vector3d p11 = grid[i + 1][j + 1];
					Vector3d p10 = grid[i + 1][j];
					if (hull) {
						// Hull quads use the opposite winding.
						flatVertex(b, p00, r, g, bl, a);
						flatVertex(b, p10, r, g, bl, a);
						flatVertex(b, p11, r, g, bl, a);
						flatVertex(b, p01, r, g, bl, a);
					} else {
						// Non-hull shells wind p00, p01, p11, p10, the reverse of the hull order
						// above.
						vertex(b, p00, r, g, bl, a, 0.5F, 0.5F);
						vertex(b, p01, r, g, bl, a, 0.5F, 0.5F);
						vertex(b, p11, r, g, bl, a, 0.5F, 0.5F);
						vertex(b, p10, r, g, bl, a, 0.5F, 0.5F);
					}
				}
		}

		/** Ellipsoid shell that is brighter toward its silhouette. */
		void ellipsoidGlow(IVertexBuilder b, Vector3d c, Vector3d x, Vector3d y, Vector3d z, double rx, double ry,
				double rz, int lat, int lon, float r, float g, float bl, float a) {
			// Skips invisible shells before building the grid.
			if (a <= 0.003F)
				return;
			Vector3d[][] grid = ellipsoidGrid(c, x, y, z, rx, ry, rz, lat, lon);
			for (int i = 0; i < lat; i++)
				for (int j = 0; j < lon; j++) {
					Vector3d p00 = grid[i][j];
					Vector3d p01 = grid[i][j + 1];
					Vector3d p11 = grid[i + 1][j + 1];
					Vector3d p10 = grid[i + 1][j];
					// Per-corner alpha runs from 25 to 100 percent of a by fresnel, using the
					// direction from the centre as the normal; that normal is exact only for a
					// sphere.
					quadAlpha(b, p00, p01, p11, p10, r, g, bl,
							a * (0.25F + 0.75F * fresnel(p00, p00.func_178788_d(c).func_72432_b())),
							a * (0.25F + 0.75F * fresnel(p01, p01.func_178788_d(c).func_72432_b())),
							a * (0.25F + 0.75F * fresnel(p11, p11.func_178788_d(c).func_72432_b())),
							a * (0.25F + 0.75F * fresnel(p10, p10.func_178788_d(c).func_72432_b())));
				}
		}

		static Vector3d[][] ellipsoidGrid(Vector3d c, Vector3d x, Vector3d y, Vector3d z, double rx, double ry,
				double rz, int lat, int lon) {
			// The seam column at phi = 2 pi repeats the first column, and the top and bottom rows
			// collapse to the poles along z.
			Vector3d[][] grid = new Vector3d[lat + 1][lon + 1];
			for (int i = 0; i <= lat; i++) {
				// Theta runs pole to pole along z, phi around x and y.
				double theta = Math.PI * i / lat;
				double st = Math.sin(theta);
				double ct = Math.cos(theta);
				for (int j = 0; j <= lon; j++) {
					double phi = Math.PI * 2.0D * j / lon;
					grid[i][j] = c.func_178787_e(x.func_186678_a(rx * st * Math.cos(phi)))
							.func_178787_e(y.func_186678_a(ry * st * Math.sin(phi)))
							.func_178787_e(z.func_186678_a(rz * ct));
				}
			}
			return grid;
		}
	}

	// ===================================================================
	//  FxRenderer
	// ===================================================================

	static final class FxRenderer extends EntityRenderer<MightGuyEighthGate.FxEntity> {
		FxRenderer(EntityRendererManager manager) {
			super(manager);
			// Zero shadow size, as for the body renderer.
			this.field_76989_e = 0.0F;
		}

		@Override
		public boolean func_225626_a_(MightGuyEighthGate.FxEntity entity, ClippingHelper camera, double camX,
				double camY, double camZ) {
			// Same distance-only visibility test as the body renderer.
			return entity.func_70112_a(entity.func_70092_e(camX, camY, camZ));
		}

		@Override
		public ResourceLocation func_110775_a(MightGuyEighthGate.FxEntity entity) {
			return WHITE;
		}

		@Override
		public void func_225623_a_(MightGuyEighthGate.FxEntity e, float yaw, float pt, MatrixStack stack,
				IRenderTypeBuffer buffers, int light) {
			// The fx entity is the origin, while its from and to points are world positions, so
			// Pen offsets them correctly.
			Vector3d origin = lerp(e, pt);
			Pen pen = new Pen(stack, origin, field_76990_c.field_217783_c.func_216785_c());
			float age = e.field_70173_aa + pt;
			// Any kind other than 0 or 1 falls through to the impact burst.
			switch (e.getKind()) {
			case 0:
				renderPillar(e, age, pen, buffers);
				break;
			case 1:
				renderKickOff(e, age, pen, buffers);
				break;
			default:
				renderImpact(e, age, pen, buffers);
				break;
			}
		}
	}

	// ===================================================================
	//  Fx kind 0: pillar
	// ===================================================================

	/**
	 * A glowing column growing from {@code from} toward {@code to}: translucent
	 * surface, climbing cap, travelling hoops, inner streaks, helical ropes and
	 * a shock ring near the far end.
	 */
	static void renderPillar(MightGuyEighthGate.FxEntity e, float age, Pen pen, IRenderTypeBuffer buffers) {
		int index = e.getIndex();
		Vector3d from = e.getFrom();
		Vector3d to = e.getTo();
		Vector3d axis = to.func_178788_d(from);
		double length = axis.func_72433_c();
		// Columns shorter than 0.2 block are skipped, which also keeps the axis normalisation from
		// dividing by almost nothing.
		if (length < 0.2D)
			return;
		// Scaling by 1 / length leaves axis as a unit vector.
		axis = axis.func_186678_a(1.0D / length);
		Vector3d side = perpendicular(axis);
		Vector3d up = axis.func_72431_c(side).func_72432_b();
		float head = MightGuyEighthGateMath.pillarHead(age);
		float dissipate = MightGuyEighthGateMath.pillarDissipate(age);
		// alive gates the surface, cap, hoops and streaks; ropes and the shock ring have their own
		// fades.
		float alive = 1.0F - dissipate;
		// Example: length 10 with head 0.4 gives reach 4.
		double reach = length * head; // the head climbs the column as it forms

		// Fewer slices when the camera is far away.
		double distance = pen.camera.func_72438_d(from.func_178787_e(axis.func_186678_a(reach * 0.5D)));
		// Beyond 48 blocks from the column's midpoint: 12 sides and 8 slices instead of 20 and 16.
		int around = distance > 48.0D ? 12 : 20;
		int along = distance > 48.0D ? 8 : 16;

		IVertexBuilder glow = buffers.getBuffer(GLOW);
		// Everything up to the rope block depends on the column still being alive.
		if (alive > 0.01F) {
			// Column surface, faded in over the first 1.2 blocks.
			for (int i = 0; i < along; i++) {
				double s0 = reach * i / along;
				double s1 = reach * (i + 1) / along;
				// The radius is sampled as a fraction of the full length, so the column shape
				// stays put while the head climbs it.
				double r0 = MightGuyEighthGateMath.pillarShapeRadius(index, age, s0 / length);
				double r1 = MightGuyEighthGateMath.pillarShapeRadius(index, age, s1 / length);
				for (int j = 0; j < around; j++) {
					double a0 = Math.PI * 2.0D * j / around;
					double a1 = Math.PI * 2.0D * (j + 1) / around;
					Vector3d n0 = side.func_186678_a(Math.cos(a0)).func_178787_e(up.func_186678_a(Math.sin(a0)));
					Vector3d n1 = side.func_186678_a(Math.cos(a1)).func_178787_e(up.func_186678_a(Math.sin(a1)));
					Vector3d p00 = from.func_178787_e(axis.func_186678_a(s0)).func_178787_e(n0.func_186678_a(r0));
					Vector3d p01 = from.func_178787_e(axis.func_186678_a(s0)).func_178787_e(n1.func_186678_a(r0));
					Vector3d p11 = from.func_178787_e(axis.func_186678_a(s1)).func_178787_e(n1.func_186678_a(r1));
					Vector3d p10 = from.func_178787_e(axis.func_186678_a(s1)).func_178787_e(n0.func_186678_a(r1));
					// Brighter toward the silhouette edge.
					float f00 = pen.fresnel(p00, n0);
					// fresnel uses the unscaled ring normals, exact for a round cross-section.
					float f01 = pen.fresnel(p01, n1);
					float f11 = pen.fresnel(p11, n1);
					float f10 = pen.fresnel(p10, n0);
					float near0 = (float) MathHelper.func_151237_a(s0 / 1.2D, 0.0D, 1.0D);
					float near1 = (float) MathHelper.func_151237_a(s1 / 1.2D, 0.0D, 1.0D);
					// Alpha combines life, the base fade and a 5 to 47 percent fresnel term per
					// corner.
					pen.quadAlpha(glow, p00, p01, p11, p10, 0.82F, 0.9F, 1.0F, alive * near0 * (0.05F + 0.42F * f00),
							alive * near0 * (0.05F + 0.42F * f01), alive * near1 * (0.05F + 0.42F * f11),
							alive * near1 * (0.05F + 0.42F * f10));
				}
			}
			// Cap glow at the climbing head.
			double rTip = MightGuyEighthGateMath.pillarShapeRadius(index, age, head);
			Vector3d tip = from.func_178787_e(axis.func_186678_a(reach));
			// The cap stops once the head reaches the far end.
			if (head < 0.999F)
				pen.ellipsoidGlow(glow, tip, side, up, axis, rTip, rTip, rTip * 0.55D, 6, around, 0.85F, 0.92F, 1.0F,
						alive * 0.42F);
			// Hoops travelling up the column, brightest mid-way.
			for (int k = 0; k < 5; k++) {
				// Five hoops evenly phased, each crossing the formed column every 1 / 0.22, about
				// 4.5 ticks. Example: k = 2 at age 3 gives s = 0.06 of reach and band sin(0.06
				// pi), about 0.19.
				double s = (((double) k / 5.0D + age * 0.22D) % 1.0D) * reach;
				// The extra 1 percent lifts hoops just off the surface to avoid overlap flicker.
				double r = MightGuyEighthGateMath.pillarShapeRadius(index, age, s / length) * 1.01D;
				float band = (float) Math.sin(
						Math.PI * MathHelper.func_151237_a(s / Math.max(0.1D, reach), 0.0D, 1.0D));
				pen.ring(glow, from.func_178787_e(axis.func_186678_a(s)), axis, r, 0.09D, around, 0.9F, 0.96F,
						1.0F, 0.32F * alive * band);
			}
			// Streaks flowing up inside the column.
			for (int k = 0; k < 16; k++) {
				// Hashes seeded by the entity id give each pillar its own stable streak pattern
				// across frames.
				double ang = Math.PI * 2.0D * MightGuyEighthGateMath.hash01(e.func_145782_y(), k, 0);
				double rr = 0.3D + 0.6D * MightGuyEighthGateMath.hash01(e.func_145782_y(), k, 1);
				double len = 1.2D + 1.6D * MightGuyEighthGateMath.hash01(e.func_145782_y(), k, 2);
				// s ranges from -len to reach, so streaks slide in from below the base and out
				// past the head.
				double s = ((MightGuyEighthGateMath.hash01(e.func_145782_y(), k, 3) + age * 0.45D) % 1.0D)
						* (reach + len) - len;
				double s0 = MathHelper.func_151237_a(s, 0.0D, reach);
				double s1 = MathHelper.func_151237_a(s + len, 0.0D, reach);
				// Streaks clipped to under 0.1 block are dropped.
				if (s1 - s0 < 0.1D)
					continue;
				// rr places streaks at 30 to 90 percent of the local radius, inside the column.
				double r = MightGuyEighthGateMath.pillarShapeRadius(index, age, s0 / length) * rr;
				Vector3d off = side.func_186678_a(Math.cos(ang) * r).func_178787_e(up.func_186678_a(Math.sin(ang) * r));
				pen.streak(glow, from.func_178787_e(axis.func_186678_a(s0)).func_178787_e(off),
						from.func_178787_e(axis.func_186678_a(s1)).func_178787_e(off), 0.045D, 0.95F, 0.98F, 1.0F,
						0.55F * alive);
			}
		}

		// Three helical rope arcs travelling along the column, fading out late in
		// the dissipation.
		float ropeAlpha = 1.0F - MathHelper.func_76131_a((dissipate - 0.3F) / 0.7F, 0.0F, 1.0F);
		// Ropes stay at full alpha until dissipate reaches 0.3, then fade linearly to zero at 1.
		// Example: dissipate 0.65 gives 0.5.
		if (ropeAlpha > 0.01F) {
			IVertexBuilder shade = buffers.getBuffer(SHADE);
			// Dark wide outline first, then the bright core on the glow buffer with the same
			// geometry.
			ropes(e, index, age, from, axis, side, up, reach, length, dissipate, pen, shade, true, ropeAlpha);
			IVertexBuilder glowAgain = buffers.getBuffer(GLOW);
			ropes(e, index, age, from, axis, side, up, reach, length, dissipate, pen, glowAgain, false, ropeAlpha);
		}

		// Shock ring just short of the far end.
		float since = age - 2.0F;
		// The ring timing starts 2 ticks after the fx spawns.
		float ringAlpha = MightGuyEighthGateMath.shockRingAlpha(since);
		if (ringAlpha > 0.01F) {
			double r = MightGuyEighthGateMath.pillarRadius(index)
					* MightGuyEighthGateMath.shockRingScale(since);
			// Centred 0.3 block short of the far end.
			Vector3d c = to.func_178788_d(axis.func_186678_a(0.3D));
			// Dark band beside the bright ring.
			IVertexBuilder shade = buffers.getBuffer(SHADE);
			pen.ring(shade, c, axis, r * 1.06D, 0.14D, 32, 0.2F, 0.24F, 0.32F, ringAlpha * 0.75F);
			IVertexBuilder glowRing = buffers.getBuffer(GLOW);
			// The bright ring narrows as it brightens: width 0.36 at alpha 0 and 0.22 at alpha 1.
			pen.ring(glowRing, c, axis, r, (0.28D * (1.0D - 0.5D * ringAlpha) + 0.08D), 32, 1.0F, 1.0F, 1.0F,
					ringAlpha * 0.9F);
			// Second ring lags 2 ticks, sits 0.4 block further back and is drawn at 80 percent of
			// its radius.
			double r2 = MightGuyEighthGateMath.pillarRadius(index)
					* MightGuyEighthGateMath.shockRingScale(Math.max(0.0F, since - 2.0F));
			pen.ring(glowRing, c.func_178788_d(axis.func_186678_a(0.4D)), axis, r2 * 0.8D, 0.1D, 32, 0.85F, 0.93F, 1.0F,
					MightGuyEighthGateMath.shockRingAlpha(since - 2.0F) * 0.6F);
		}

	}

	/**
	 * Helical rope arcs winding around the pillar surface. {@code edge} draws
	 * the wide dark outline pass, else the bright core.
	 */
	static void ropes(MightGuyEighthGate.FxEntity e, int index, float age, Vector3d from, Vector3d axis, Vector3d side,
			Vector3d up, double reach, double length, float dissipate, Pen pen, IVertexBuilder b, boolean edge,
			float alpha) {
		int steps = 14;
		// The rope window is capped by reach, so on a short column a rope never exceeds the formed
		// part.
		double window = Math.min(reach, 3.2D + 0.5D * index);
		for (int rope = 0; rope < 3; rope++) {
			// Each rope sweeps once every 7 ticks, the three spaced a third of a cycle apart plus
			// a hashed offset.
			double phase = (age / 7.0D + rope / 3.0D
					+ MightGuyEighthGateMath.hash01(e.func_145782_y(), rope, 9)) % 1.0D;
			// The window centre runs from -window/2 to reach + window/2, entering and leaving the
			// column fully.
			double centre = phase * (reach + window) - window * 0.5D;
			Vector3d previous = null;
			for (int i = 0; i <= steps; i++) {
				double t = (double) i / steps;
				double s = centre - window * 0.5D + window * t;
				// Points outside the formed column break the chain, so no streak bridges the gap.
				if (s < 0.0D || s > reach) {
					previous = null;
					continue;
				}
				// One full turn per 4.5 blocks of column, ropes 120 degrees apart, spinning 0.5
				// radian per tick.
				double turn = s / 4.5D * Math.PI * 2.0D + rope * Math.PI * 2.0D / 3.0D + age * 0.5D;
				// Ropes sit 6 percent outside the surface and swell up to 1.56x as the column
				// dissipates.
				double r = MightGuyEighthGateMath.pillarShapeRadius(index, age, s / length) * (1.06D + 0.5D * dissipate);
				Vector3d p = from.func_178787_e(axis.func_186678_a(s)).func_178787_e(side.func_186678_a(Math.cos(turn) * r))
						.func_178787_e(up.func_186678_a(Math.sin(turn) * r));
				if (previous != null) {
					float taper = (float) Math.sin(Math.PI * t);
					// The taper is zero at both window ends, and the near fade stops ropes from
					// slicing through the camera.
					float a = alpha * taper * pen.near(p);
					if (edge)
						pen.streak(b, previous, p, 0.15D, 0.22F, 0.27F, 0.36F, a * 0.55F);
					else
						pen.streak(b, previous, p, 0.08D, 0.96F, 0.98F, 1.0F, a * 0.85F);
				}
				previous = p;
			}
		}
	}

	// ===================================================================
	//  Fx kinds 1 and 2: kick-off and impact
	// ===================================================================

	/** Three staggered expanding rings at the kick-off point, dark outline first. */
	static void renderKickOff(MightGuyEighthGate.FxEntity e, float age, Pen pen, IRenderTypeBuffer buffers) {

		Vector3d at = e.getFrom();
		Vector3d normal = e.getTo().func_178788_d(at);
		// The ring plane faces from toward to, or +Z if the two points coincide.
		normal = normal.func_189985_c() < 1.0E-6D ? new Vector3d(0.0D, 0.0D, 1.0D) : normal.func_72432_b();
		// Dark outline rings.
		IVertexBuilder shade = buffers.getBuffer(SHADE);
		IVertexBuilder dummy = shade;
		{
			for (int k = 0; k < 3; k++) {
				// Three rings start 1.5 ticks apart and each lives 9 ticks. Example: at age 6 ring
				// 2 has t = 1/3 and outline alpha 0.33.
				float t = MathHelper.func_76131_a((age - k * 1.5F) / 9.0F, 0.0F, 1.0F);
				if (t <= 0.0F || t >= 1.0F)
					continue;
				double r = 0.25D + 1.5D * RockLeeTaijutsuMath.easeOutCubic(t);
				// The outline sits 5 percent outside the bright ring of the same step.
				pen.ring(dummy, at, normal, r * 1.05D, 0.08D, 24, 0.22F, 0.27F, 0.36F, (1.0F - t) * 0.5F);
			}
		}
		// Bright rings.
		IVertexBuilder glow = buffers.getBuffer(GLOW);
		for (int k = 0; k < 3; k++) {
			float t = MathHelper.func_76131_a((age - k * 1.5F) / 9.0F, 0.0F, 1.0F);
			if (t <= 0.0F || t >= 1.0F)
				continue;
			double r = 0.25D + 1.5D * RockLeeTaijutsuMath.easeOutCubic(t);
			// The bright band thins from 0.15 to 0.03 as the ring expands.
			pen.ring(glow, at, normal, r, 0.12D * (1.0F - t) + 0.03D, 24, 0.9F, 0.96F, 1.0F, (1.0F - t) * 0.85F);
		}
	}

	/**
	 * Impact burst: steam tongues, dark and bright expanding wavefront rings,
	 * a short flash and outward shrapnel streaks.
	 */
	static void renderImpact(MightGuyEighthGate.FxEntity e, float age, Pen pen, IRenderTypeBuffer buffers) {
		Vector3d at = e.getFrom();
		Vector3d dir = e.getTo().func_178788_d(at);
		dir = dir.func_189985_c() < 1.0E-6D ? new Vector3d(0.0D, 0.0D, 1.0D) : dir.func_72432_b();
		Vector3d side = perpendicular(dir);
		Vector3d up = dir.func_72431_c(side).func_72432_b();
		// The entity id seeds every hash, keeping tongues and shrapnel stable per impact.
		int seed = e.func_145782_y();

		// Steam tongues off the strike point (dark vapour pass).
		IVertexBuilder steamShade = buffers.getBuffer(STEAM_SHADE);
		// The dark tongues go first; the matching bright ones are drawn last, on top of
		// everything.
		impactTongues(seed, age, at, dir, side, up, pen, steamShade, false);

		// Dark rings behind the wavefronts.
		{
			IVertexBuilder shade = buffers.getBuffer(SHADE);
			for (int k = 0; k < 3; k++) {
				// Each wavefront lives 12 ticks, the three starting 2 ticks apart.
				float t = MathHelper.func_76131_a((age - k * 2.0F) / 12.0F, 0.0F, 1.0F);
				if (t <= 0.0F || t >= 1.0F)
					continue;
				// Later rings spread wider: final radii are 6.5, 8 and 9.5 blocks.
				double r = 1.0D + (5.5D + k * 1.5D) * RockLeeTaijutsuMath.easeOutCubic(t);
				// Each ring is offset 0.8 block further along the direction than the last.
				pen.ring(shade, at.func_178787_e(dir.func_186678_a(k * 0.8D)), dir, r * 1.04D, 0.2D, 40, 0.25F,
						0.05F, 0.05F, (1.0F - t) * 0.7F);
			}
		}

		IVertexBuilder glow = buffers.getBuffer(GLOW);
		// Short flash: a growing shell with a white core.
		{
			// The flash rises over 2 ticks, then falls over 8. Example: age 1 gives 0.5, and age 6
			// gives 1 * (1 - 0.5) = 0.5.
			float flash = MathHelper.func_76131_a(age / 2.0F, 0.0F, 1.0F)
					* (1.0F - MathHelper.func_76131_a((age - 2.0F) / 8.0F, 0.0F, 1.0F));
			if (flash > 0.01F) {
				// The shell radius eases from 1 to 3.6 blocks over 6 ticks.
				double r = 1.0D + 2.6D * RockLeeTaijutsuMath.easeOutCubic(MathHelper.func_76131_a(age / 6.0F, 0.0F, 1.0F));
				// The outer shell shifts toward red over the first 7 ticks.
				float redden = MathHelper.func_76131_a(age / 7.0F, 0.0F, 1.0F);
				pen.ellipsoidGlow(glow, at, side, up, dir, r, r, r, 8, 14, 1.0F, 1.0F - 0.6F * redden,
						1.0F - 0.7F * redden, flash * 0.35F);
				// The white core is half the shell's radius and stronger.
				pen.ellipsoidGlow(glow, at, side, up, dir, r * 0.5D, r * 0.5D, r * 0.5D, 6, 12, 1.0F, 1.0F, 1.0F,
						flash * 0.8F);
			}
		}

		// Three bright expanding wavefront rings.
		for (int k = 0; k < 3; k++) {
			float t = MathHelper.func_76131_a((age - k * 2.0F) / 12.0F, 0.0F, 1.0F);
			if (t <= 0.0F || t >= 1.0F)
				continue;
			double r = 1.0D + (5.5D + k * 1.5D) * RockLeeTaijutsuMath.easeOutCubic(t);
			// Green and blue fall with k, so the later wavefronts are redder, and every band thins
			// as it expands.
			pen.ring(glow, at.func_178787_e(dir.func_186678_a(k * 0.8D)), dir, r, 0.36D * (1.0F - t) + 0.06D, 40,
					1.0F, 0.9F - 0.3F * k, 0.85F - 0.35F * k, (1.0F - t) * 0.9F);
		}

		// Shrapnel rays flung outward across the strike plane.
		for (int k = 0; k < 22; k++) {
			double ang = Math.PI * 2.0D * MightGuyEighthGateMath.hash01(seed, k, 0);
			// t does not depend on k, so from age 9 on the loop exits at its first ray and no
			// shrapnel draws.
			float t = MathHelper.func_76131_a(age / 9.0F, 0.0F, 1.0F);
			if (t >= 1.0F)
				break;
			Vector3d radial = side.func_186678_a(Math.cos(ang)).func_178787_e(up.func_186678_a(Math.sin(ang)));
			double r0 = 1.2D + 6.0D * RockLeeTaijutsuMath.easeOutCubic(t);
			double len = 1.0D + 2.2D * MightGuyEighthGateMath.hash01(seed, k, 1);
			// Rays begin 1.2 to 7.2 blocks out, run 1 to 3.2 blocks outward, and tip 0.6 block
			// along the strike direction.
			pen.streak(glow, at.func_178787_e(radial.func_186678_a(r0)),
					at.func_178787_e(radial.func_186678_a(r0 + len)).func_178787_e(dir.func_186678_a(0.6D)), 0.06D,
					1.0F, 0.95F, 0.9F, (1.0F - t) * 0.8F);
		}
		// Bright steam tongues on top.
		IVertexBuilder steamGlow = buffers.getBuffer(STEAM_GLOW);
		impactTongues(seed, age, at, dir, side, up, pen, steamGlow, true);
	}

	/**
	 * Twenty flame tongues fanning out from the hit point across the strike
	 * plane and tilted along the direction; {@code hot} picks the bright pass,
	 * else the dark one.
	 */
	static void impactTongues(int seed, float age, Vector3d at, Vector3d dir, Vector3d side, Vector3d up, Pen pen,
			IVertexBuilder b, boolean hot) {
		// Tongues last 16 ticks.
		float t = MathHelper.func_76131_a(age / 16.0F, 0.0F, 1.0F);
		if (t >= 1.0F)
			return;
		// Tongues reach full reach and length after 5 ticks.
		float grow = (float) RockLeeTaijutsuMath
				.easeOutCubic(MathHelper.func_76131_a(age / 5.0F, 0.0F, 1.0F));
		float fade = 1.0F - RockLeeTaijutsuMath.smootherstep(t);
		for (int k = 0; k < 20; k++) {
			// Twenty evenly spaced angles, each nudged by up to 0.6 of its slot.
			double ang = Math.PI * 2.0D * (k + MightGuyEighthGateMath.hash01(seed, k, 4) * 0.6D) / 20.0D;
			Vector3d radial = side.func_186678_a(Math.cos(ang)).func_178787_e(up.func_186678_a(Math.sin(ang)));
			// The axis leans mostly outward with some tilt along the direction.
			Vector3d axis = radial.func_186678_a(0.85D).func_178787_e(dir.func_186678_a(0.45D)).func_72432_b();
			// Length runs 1.6 to 4.2 blocks at full growth, 40 percent of that at the start.
			double length = (1.6D + 2.6D * MightGuyEighthGateMath.hash01(seed, k, 5)) * (0.4D + 0.6D * grow);
			Vector3d base = at.func_178787_e(radial.func_186678_a(0.4D + 1.8D * grow))
					.func_178787_e(dir.func_186678_a(0.3D * k % 3.0D));
			int frame = (int) (MightGuyEighthGateMath.hash01(seed, k, 6) * 3.0F);
			// The bright pass is 70 percent of the dark sheet's length, nested inside it.
			if (hot)
				pen.tongue(b, base, axis, length * 0.7D, length * 0.45D, frame, 1.0F, 0.4F, 0.25F, fade * 0.9F);
			else
				pen.tongue(b, base, axis, length, length * 0.62D, frame, 0.55F, 0.04F, 0.03F, fade * 0.8F);
		}
	}

}
