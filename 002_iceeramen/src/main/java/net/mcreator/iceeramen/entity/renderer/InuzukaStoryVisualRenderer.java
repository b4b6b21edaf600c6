/*
 * Draws the client-side visuals of the Inuzuka visual entity and picks what to draw by the
 * entity's kind: kind 1 gets a textured feral aura around the owner, and every other kind gets the
 * drill with its trail, wake smoke and impact swirl. Rendering shifts the matrix stack from the
 * entity's own position to an anchor, which is the owner's interpolated mid-body or the entity
 * itself when there is no owner, so every helper builds geometry relative to that anchor. The
 * drill path turns state and age into a DrillPose, builds an orthonormal Frame and a Drill shape
 * from it, then writes core, blade, sheet, ring and wind-wheel quads. The trail path filters the
 * recorded nodes, smooths them into TrailSamples with Catmull-Rom, and gives each sample a local
 * frame and fade values before drawing twisted strands, sheets and rings. Culling widens the
 * bounds around the anchor and, for the drill, around every trail node.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenVertexWriter;
import net.mcreator.iceeramen.systems.jutsu.InuzukaStoryVisuals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Client-only renderer for the Inuzuka story visuals: a spinning drill with its trail,
 * wake and impact swirl, and a feral aura drawn around the owner.
 */
@OnlyIn(Dist.CLIENT)
public final class InuzukaStoryVisualRenderer extends EntityRenderer<InuzukaStoryVisuals.InuzukaVisualEntity> {
	/**
	 * Returned as the entity texture. The drill and trail quads are written through the wind
	 * material and the aura through its own render type, so this texture does not shape them.
	 */
	private static final ResourceLocation WHITE = new ResourceLocation("minecraft",
			"textures/block/white_concrete.png");
	private static final ResourceLocation FERAL_AURA_TEXTURE = new ResourceLocation("iceeramen",
			"textures/effects/four_legs_feral_aura.png");
	/**
	 * Built once when the class loads and shared by every aura draw, so all auras use one render
	 * type instance.
	 */
	private static final RenderType FERAL_AURA_RENDER = AuraType.create(FERAL_AURA_TEXTURE);
	/**
	 * Packs block light 15 and sky light 15 into the standard packed-light layout. It is given to
	 * aura vertices and to the base render call, so these visuals ignore the world light.
	 */
	private static final int FULL_LIGHT = 0xF000F0;
	/**
	 * After spin-up the spin phase grows by this many radians each tick. The spin-up curve in
	 * pose() ends at exactly this speed, so the spin rate does not jump.
	 */
	static final float SPIN_RADIANS_PER_TICK = 1.25f;
	/**
	 * 32 blocks squared. A camera farther than 32 blocks from the anchor makes the drill use its
	 * reduced detail path.
	 */
	private static final double LOD_DISTANCE_SQ = 1024.0D;
	/**
	 * drawWake also divides by a literal 16, so a puff's life reaches zero exactly at this cutoff
	 * while both values are 16.
	 */
	private static final int WAKE_TICKS = 16;

	/**
	 * Private, so instances are created only through the factory in ModelRegisterHandler.
	 */
	private InuzukaStoryVisualRenderer(EntityRendererManager manager) {
		super(manager);
		// Sets the inherited shadow size to zero so no ground shadow is drawn under the visual.
		this.field_76989_e = 0f;
	}

	/// Registers this renderer for the Inuzuka visual entity when client models are registered.
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			// The constructor is private, so this lambda factory is how the rendering registry
			// obtains a renderer for the visual entity type.
			RenderingRegistry.registerEntityRenderingHandler(InuzukaStoryVisuals.INUZUKA_VISUAL,
					manager -> new InuzukaStoryVisualRenderer(manager));
		}
	}

	/**
	 * Decides whether the entity is drawn this frame. Every test uses the anchor (the owner if one
	 * resolves) rather than the visual entity, so the visual stays drawn whenever its owner would
	 * be.
	 */
	@Override
	public boolean func_225626_a_(InuzukaStoryVisuals.InuzukaVisualEntity entity, ClippingHelper camera, double cameraX,
			double cameraY, double cameraZ) {
		LivingEntity owner = entity.resolveOwner();
		Entity anchor = owner != null ? owner : entity;
		// Squared camera distance to the anchor is checked against the entity's render range
		// first. Out of range returns false before any box is built.
		if (!entity.func_70112_a(anchor.func_70092_e(cameraX, cameraY, cameraZ)))
			return false;
		// Kind 0 is the drill. Every other kind only needs the anchor's box grown by 2.5
		// horizontally and 2.0 vertically on each side.
		if (entity.getKind() != 0)
			return camera.func_228957_a_(anchor.func_174813_aQ().func_72314_b(2.5D, 2.0D, 2.5D));
		// The drill's bounds also cover every recorded trail node, so the trail
		// stays visible while the anchor itself is off screen.
		AxisAlignedBB bounds = anchor.func_174813_aQ().func_72314_b(3.0D, 2.5D, 3.0D);
		// The drill starts from a slightly larger box than the aura (3.0 / 2.5 / 3.0) before the
		// trail nodes are merged in.
		double minX = bounds.field_72340_a;
		double minY = bounds.field_72338_b;
		double minZ = bounds.field_72339_c;
		double maxX = bounds.field_72336_d;
		double maxY = bounds.field_72337_e;
		double maxZ = bounds.field_72334_f;
		for (double[] node : entity.trail()) {
			// Entries 0 to 2 of a node are its world position, and a 2.5 margin surrounds each
			// one. Example: a node at x = 10 with a box minX of 12 lowers minX to 7.5.
			minX = Math.min(minX, node[0] - 2.5D);
			minY = Math.min(minY, node[1] - 2.5D);
			minZ = Math.min(minZ, node[2] - 2.5D);
			maxX = Math.max(maxX, node[0] + 2.5D);
			maxY = Math.max(maxY, node[1] + 2.5D);
			maxZ = Math.max(maxZ, node[2] + 2.5D);
		}
		return camera.func_228957_a_(new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ));
	}

	/**
	 * Interpolates the entity and owner positions, moves the stack origin to the anchor, draws by
	 * kind, and pops the stack before handing off to the base renderer.
	 */
	@Override
	public void func_225623_a_(InuzukaStoryVisuals.InuzukaVisualEntity entity, float yaw, float partialTicks,
			MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
		LivingEntity owner = entity.resolveOwner();
		Vector3d entityPosition = interpolated(entity, partialTicks);
		// The owner's interpolated feet position raised by half the owner's height, so drill and
		// aura center on the body rather than the feet.
		Vector3d anchor = owner != null ? interpolated(owner, partialTicks)
				.func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D) : entityPosition;
		// Continuous age in ticks, including the partial tick. Every pose, fade and spin
		// calculation below uses this same value.
		float age = entity.field_70173_aa + partialTicks;
		stack.func_227860_a_();
		// The stack origin sits at the entity's interpolated position, so translating by anchor
		// minus entity makes all later coordinates anchor-relative. The pop two steps below must
		// stay paired with this push.
		stack.func_227861_a_(anchor.field_72450_a - entityPosition.field_72450_a,
				anchor.field_72448_b - entityPosition.field_72448_b,
				anchor.field_72449_c - entityPosition.field_72449_c);
		if (entity.getKind() == 1) {
			// A local owner in first person would have the aura drawn over the camera, so it is
			// skipped.
			if (!isFirstPersonOwner(owner))
				drawFeralAura(entity, owner, stack, buffers, age);
		} else {
			// Any kind other than 1 reaches the drill path.
			drawDrill(entity, owner, stack, buffers, age, partialTicks, anchor);
		}
		stack.func_227865_b_();
		// The base renderer receives FULL_LIGHT instead of the incoming packedLight, so anything
		// it draws is lit at full brightness.
		super.func_225623_a_(entity, yaw, partialTicks, stack, buffers, FULL_LIGHT);
	}

	@Override
	public ResourceLocation func_110775_a(InuzukaStoryVisuals.InuzukaVisualEntity entity) {
		return WHITE;
	}

	/**
	 * True when the owner is the local camera entity viewed in first person, in which case
	 * body-attached visuals are hidden.
	 */
	static boolean isFirstPersonOwner(@Nullable LivingEntity owner) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// A null owner returns false, so visuals without an owner are never hidden by this check.
		return owner != null && owner == minecraft.func_175606_aa()
				&& minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
	}

	/**
	 * The drill pose as a pure function of the visual state and its age.
	 */
	public static final class DrillPose {
		/** How far the drill has formed, 0..1. */
		public final float formation;
		/** 0 while spinning upright, 1 once aimed along its axis as a cone. */
		public final float tilt;
		/**
		 * Overall visibility multiplier. It stays 1 except in the final branch of pose(), where it
		 * eases from 1 to 0 over the 12 ticks after the state change.
		 */
		public final float fade;
		/** Accumulated spin angle in radians. */
		public final float phase;

		/**
		 * Package-private, so pose() is the only place that creates poses.
		 */
		DrillPose(float formation, float tilt, float fade, float phase) {
			this.formation = formation;
			this.tilt = tilt;
			this.fade = fade;
			this.phase = phase;
		}
	}

	/**
	 * stateAge is the age at which the current state began: it is subtracted from age to get time
	 * in state, and it is compared with spinUp to know whether spin-up had finished when the state
	 * began. The result depends only on the arguments, so pose() can be called anywhere.
	 */
	public static DrillPose pose(int state, int stateAge, int spinUp, float age) {
		float formation;
		float tilt;
		float fade = 1.0f;
		// State 0: the drill forms upright. Example: spinUp 20 at age 10 gives formation
		// smooth(0.5) = 0.5.
		if (state == 0) {
			formation = smooth(age / spinUp);
			tilt = 0.0f;
		} else if (state == 3) {
			formation = 1.0f;
			tilt = smooth((age - stateAge) / 3.0f);
		} else if (InuzukaStoryVisuals.isLaunchedState(state)) {
			formation = 1.0f;
			tilt = 1.0f;
		} else {
			boolean launched = stateAge >= spinUp;
			formation = launched ? 1.0f : smooth(stateAge / (float) spinUp);
			tilt = launched ? 1.0f : 0.0f;
			fade = 1.0f - smooth((age - stateAge) / 12.0f);
		}
		// Spin accelerates linearly during spin-up, then turns at a constant rate.
		float spun = Math.min(age, spinUp);
		// Quadratic phase whose speed 1.25 × spun / spinUp reaches exactly SPIN_RADIANS_PER_TICK
		// at spun = spinUp. Example: spinUp 20 gives phase 3.125 at age 10, and 12.5 + 12.5 = 25
		// at age 30.
		float phase = 0.625f / spinUp * spun * spun;
		if (age > spinUp)
			phase += SPIN_RADIANS_PER_TICK * (age - spinUp);
		if (state == 2) {
			// Decelerate to a stop over 12 ticks.
			float releaseAge = MathHelper.func_76131_a(age - stateAge, 0.0f, 12.0f);
			// The subtracted term grows at 1.25 × r / 12 radians per tick, which cancels the
			// constant spin rate at r = 12. In total it removes 1.25 × 144 / 24 = 7.5 radians once
			// the release is finished.
			phase -= SPIN_RADIANS_PER_TICK * releaseAge * releaseAge / 24.0f;
		}
		return new DrillPose(formation, tilt, fade, phase);
	}

	/**
	 * Builds the whole drill scene relative to the anchor. Swirl, wake and trail come first
	 * because they must survive the early returns. The body follows, built from the pose, the
	 * Frame and the Drill shape: core, blades with motion-blur copies, sheets, launched echoes,
	 * tip rings and wind wheels. Segment counts, blur copies, echoes and the second wheel are
	 * reduced when the drill is distant.
	 */
	private static void drawDrill(InuzukaStoryVisuals.InuzukaVisualEntity entity, @Nullable LivingEntity owner,
			MatrixStack stack, IRenderTypeBuffer buffers, float age, float partialTicks, Vector3d anchor) {
		int state = entity.getState();
		DrillPose pose = pose(state, entity.getStateAge(), entity.getSpinUpTicks(), age);

		// Far-away drills use fewer segments and skip secondary detail.
		Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
		// Compares the camera position with the anchor's world position. Both are world
		// coordinates, so the stack translation does not affect this test.
		boolean distant = camera.func_72436_e(anchor) > LOD_DISTANCE_SQ;

		// The drill stands upright until it is aimed.
		Vector3d axis = state == 0 ? UP : entity.axis(partialTicks);
		Vector3d heading = entity.getHeading();
		Vector3d flatHeading = new Vector3d(heading.field_72450_a, 0.0D, heading.field_72449_c);
		// A heading with almost no horizontal part (length under 0.01) falls back to +Z, so Frame
		// and prepareTrail always have a side reference.
		if (flatHeading.func_189985_c() < 0.0001D)
			flatHeading = new Vector3d(0.0D, 0.0D, 1.0D);

		// A live trail is trimmed and extended to end at the anchor in drawTrail, and it fades
		// with the live head blend in prepareTrail.
		boolean live = owner != null && state != 2;
		drawImpactSwirl(entity, stack, buffers, age, anchor, distant);
		drawWake(entity, stack, buffers, age, anchor, camera, pose.fade);
		// Taken after the anchor translation and before any helper pushes its own transform. Core,
		// blade, sheet, ring and trail vertices all use this matrix and the one wind buffer.
		Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
		IVertexBuilder wind = buffers.getBuffer(UzumakiRasenshurikenRenderer.windMaterial());
		drawTrail(entity, matrix, wind, age, anchor, axis, flatHeading.func_72432_b(),
				live, distant);

		float drawn = pose.formation * pose.fade;
		// Formation times fade at or below 0.01 means the body would be invisible, so the whole
		// body is skipped.
		if (drawn <= 0.01f)
			return;

		// In first person only the drill body is hidden; trail, wake and swirl are already drawn.
		if (isFirstPersonOwner(owner))
			return;

		// The frame is built from the normalized flat heading, so its side vector never depends on
		// the vertical tilt of the heading.
		Frame frame = new Frame(axis, flatHeading.func_72432_b(), pose.tilt);
		float stretch = 0.6f + 0.4f * pose.formation;
		float length = lerp(2.3f, 2.75f, pose.tilt) * stretch;
		// Worked values: formation 1, tilt 1 and fade 1 give length 2.75 and radius 0.84.
		// Formation 0.5, tilt 0 and fade 1 give stretch 0.8, length 1.84 and radius 0.98 × 0.625 =
		// 0.6125. Fade 0.5 widens the radius by a further 15 %.
		float radius = lerp(0.98f, 0.84f, pose.tilt) * (0.25f + 0.75f * pose.formation) * (1.0f + 0.3f * (1.0f - pose.fade));
		Drill drill = new Drill(frame, length, radius, pose, age, entity.getVisualSeed());
		drawCore(matrix, wind, drill, distant ? 10 : 16);

		// Close drills draw three blur copies per strand, each offset by BLADE_BLUR_STEP with the
		// matching alpha. Distant drills draw only the first copy.
		int blur = distant ? 1 : BLADE_BLUR_ALPHA.length;
		for (int strand = 0; strand < 3; ++strand)
			for (int copy = 0; copy < blur; ++copy)
				drawBlade(matrix, wind, drill, strand, copy, Vector3d.field_186680_a, 1.0f,
						BLADE_BLUR_ALPHA[copy]);
		for (int sheet = 0; sheet < 2; ++sheet)
			drawSheet(matrix, wind, drill, sheet);

		if (!distant && InuzukaStoryVisuals.isLaunchedState(state)) {
			// Fainter, slightly wider echoes of the blades behind a launched drill.
			for (int echo = 1; echo <= 2; ++echo) {
				// Each echo is shifted 0.42 blocks per step back along the axis, scaled by tilt so
				// an upright drill gets no offset, and widened 7 % per step.
				Vector3d offset = frame.axis.func_186678_a(-0.42D * echo * pose.tilt);
				for (int strand = 0; strand < 3; ++strand)
					drawBlade(matrix, wind, drill, strand, 0, offset, 1.0f + 0.07f * echo, echo == 1 ? 0.34f : 0.14f);
			}
		}

		// Tip rings only appear once the drill is mostly tilted into its cone.
		if (pose.tilt > 0.6f)
			drawTipRings(matrix, wind, drill);

		// The first wheel sits near the base (u = 0.03), and its size follows the profile at that
		// point.
		drawWheel(stack, buffers, drill, 0.03f, 1.35f, distant);
		if (!distant)
			// A second, smaller wheel around the middle of the drill when close by.
			drawWheel(stack, buffers, drill, 0.48f, 1.18f, true);
	}

	// Orthonormal frame around the drill axis, with its center shifted by the tilt.
	private static final class Frame {
		/**
		 * Unit drill axis; a zero axis is replaced by UP.
		 */
		final Vector3d axis;
		/**
		 * Unit vector perpendicular to the axis, taken from the horizontal heading.
		 */
		final Vector3d side;
		/**
		 * Completes the right-handed basis as side × axis, so point() can place circles around the
		 * axis.
		 */
		final Vector3d up;
		/**
		 * Example: tilt 0 gives (0, 0.2, 0), a small lift while upright. Tilt 1 gives 0.22 × axis,
		 * pushing the drill forward along its aim.
		 */
		final Vector3d center;

		Frame(Vector3d axis, Vector3d flatHeading, float tilt) {
			this.axis = axis.func_189985_c() < 1.0e-6D ? UP : axis.func_72432_b();
			// Near-vertical axes fall back to the flat heading to pick the side vector.
			Vector3d horizontal = new Vector3d(this.axis.field_72450_a, 0.0D, this.axis.field_72449_c);
			// The threshold 0.04 is a squared length, so axes whose horizontal part is under 0.2
			// use the flat heading instead.
			Vector3d focusHeading = horizontal.func_189985_c() > 0.04D ? horizontal.func_72432_b() : flatHeading;
			Vector3d rawSide = UP.func_72431_c(focusHeading);
			// Removes the part of the side vector that lies along the axis, so side stays
			// perpendicular to a tilted axis.
			rawSide = rawSide.func_178788_d(this.axis.func_186678_a(rawSide.func_72430_b(this.axis)));
			this.side = rawSide.func_189985_c() < 1.0e-6D ? new Vector3d(1.0D, 0.0D, 0.0D)
					: rawSide.func_72432_b();
			this.up = this.side.func_72431_c(this.axis).func_72432_b();
			this.center = this.axis.func_186678_a(0.22D * tilt)
					.func_72441_c(0.0D, 0.2D * (1.0f - tilt), 0.0D);
		}
	}

	/**
	 * Bundles the frame, size, pose, age and seed, so the draw helpers share one shape description
	 * instead of recomputing it.
	 */
	private static final class Drill {
		final Frame frame;
		final float length;
		final float radius;
		final DrillPose pose;
		final float age;
		final int seed;

		Drill(Frame frame, float length, float radius, DrillPose pose, float age, int seed) {
			this.frame = frame;
			this.length = length;
			this.radius = radius;
			this.pose = pose;
			this.age = age;
			this.seed = seed;
		}

		double along(float u) {
			// Maps u from 0 to 1 onto the axis from -length/2 to +length/2 around the frame
			// center: u = 0 is the base and u = 1 is the tip.
			return (u - 0.5f) * this.length;
		}

		// A tornado-like funnel while upright blends into a conical tip as the drill tilts.
		float profile(float u) {
			// Example at u = 1: the tornado factor is 1.0 and the drill factor is 0.03, so a
			// tilted drill narrows to a point while an upright one is widest at its top. At u =
			// 0.14 the drill factor peaks at 1.0.
			float tornado = 0.4f + 0.6f * (float) Math.pow(u, 1.1);
			float drill = u < 0.14f ? 0.62f + 0.38f * (u / 0.14f)
					: 1.0f - 0.97f * (float) Math.pow((u - 0.14f) / 0.86f, 1.25);
			return this.radius * lerp(tornado, drill, pose.tilt);
		}

		Vector3d point(float u, double angle, double radial, Vector3d offset) {
			// Frame center plus offset, moved along the axis by along(u), then out by radial in
			// the side/up plane at the given angle.
			return frame.center.func_178787_e(offset).func_178787_e(frame.axis.func_186678_a(along(u)))
					.func_178787_e(frame.side.func_186678_a(Math.cos(angle) * radial))
					.func_178787_e(frame.up.func_186678_a(Math.sin(angle) * radial));
		}

		Vector3d tangent(double angle) {
			// Unit direction of increasing angle on the circle at that angle, because side and up
			// are orthonormal. Blades and sheets take their width along it.
			return frame.side.func_186678_a(-Math.sin(angle)).func_178787_e(frame.up.func_186678_a(Math.cos(angle)));
		}
	}

	/**
	 * Number of bands along the core from base to tip. Each band is split into sides quads.
	 */
	private static final int CORE_RINGS = 14;

	/**
	 * Each band is a ring of quads with vertices in the order p00, p01, p11, p10, and alpha is
	 * taken per ring edge so opacity varies only along the length.
	 */
	private static void drawCore(Matrix4f matrix, IVertexBuilder builder, Drill drill, int sides) {
		float visible = drill.pose.formation * drill.pose.fade;
		for (int ring = 0; ring < CORE_RINGS; ++ring) {
			float u0 = ring / (float) CORE_RINGS;
			float u1 = (ring + 1) / (float) CORE_RINGS;
			for (int side = 0; side < sides; ++side) {
				double a0 = Math.PI * 2.0 * side / sides;
				double a1 = Math.PI * 2.0 * (side + 1) / sides;
				Vector3d p00 = corePoint(drill, u0, a0);
				Vector3d p01 = corePoint(drill, u0, a1);
				Vector3d p11 = corePoint(drill, u1, a1);
				Vector3d p10 = corePoint(drill, u1, a0);
				float alpha0 = coreAlpha(drill, u0) * visible;
				float alpha1 = coreAlpha(drill, u1) * visible;
				vertex(matrix, builder, p00, coreShade(a0, u0), alpha0);
				vertex(matrix, builder, p01, coreShade(a1, u0), alpha0);
				vertex(matrix, builder, p11, coreShade(a1, u1), alpha1);
				vertex(matrix, builder, p10, coreShade(a0, u1), alpha1);
			}
		}
		// Cap the base end of the core with a fan around the hub.
		Vector3d hub = drill.point(0f, 0.0, 0.0, drill.frame.axis.func_186678_a(-0.06D * drill.pose.tilt));
		float hubAlpha = coreAlpha(drill, 0f) * visible * 0.85f;
		float[] hubShade = {0.62f, 0.64f, 0.67f};
		for (int side = 0; side < sides; ++side) {
			double a0 = Math.PI * 2.0 * side / sides;
			double a1 = Math.PI * 2.0 * (side + 1) / sides;
			// Each fan triangle is sent as a quad with the hub repeated, so every primitive in the
			// buffer has four vertices.
			vertex(matrix, builder, hub, hubShade, hubAlpha);
			vertex(matrix, builder, hub, hubShade, hubAlpha);
			vertex(matrix, builder, corePoint(drill, 0f, a1), coreShade(a1, 0f), hubAlpha);
			vertex(matrix, builder, corePoint(drill, 0f, a0), coreShade(a0, 0f), hubAlpha);
		}
	}

	private static Vector3d corePoint(Drill drill, float u, double angle) {
		// Adding u × GROOVE_TWIST makes the grooves spiral along the length, and subtracting the
		// phase turns them with the spin.
		double twist = angle + u * GROOVE_TWIST - drill.pose.phase;
		// Subtle surface agitation so the shell does not spin as a rigid solid.
		double wobble = 1.0D + 0.045D * Math.sin(angle * 3.0D + u * 7.0D + drill.age * 0.9D);
		return drill.point(u, twist, drill.profile(u) * wobble, Vector3d.field_186680_a);
	}

	private static float coreAlpha(Drill drill, float u) {
		// Example: u = 0 gives alpha 0.8 × 0.55 = 0.44 upright and 0.8 × 0.8 = 0.64 tilted. u = 1
		// gives 0.8 upright and 0.64 tilted.
		float tornado = 0.55f + 0.45f * u;
		float drill_ = 0.8f + 0.2f * (1f - u);
		return 0.8f * lerp(tornado, drill_, drill.pose.tilt);
	}

	private static float[] coreShade(double angle, float u) {
		// Two bright ridges and two darker grooves around the core, slightly darker toward u = 0.
		float ridge = 0.5f + 0.5f * (float) Math.cos(angle * 2.0D);
		float depth = 0.9f + 0.1f * u;
		float r = lerp(118f, 214f, ridge) * depth / 255f;
		float g = lerp(122f, 216f, ridge) * depth / 255f;
		float b = lerp(130f, 221f, ridge) * depth / 255f;
		return new float[] {r, g, b};
	}

	/**
	 * Total radians the core grooves turn from base to tip.
	 */
	private static final float GROOVE_TWIST = 8.168141f;

	/**
	 * Quads per blade or sheet along the drill length.
	 */
	private static final int BLADE_STEPS = 22;
	/**
	 * Total radians a blade winds around the axis from base to tip.
	 */
	private static final float BLADE_TWIST = 10.367256f;
	/**
	 * Alpha of each motion-blur copy, first to last. Its length sets how many copies a close drill
	 * draws.
	 */
	private static final float[] BLADE_BLUR_ALPHA = {0.90f, 0.42f, 0.16f};
	/**
	 * Angular step, in radians, between blur copies, so the faint copies trail the main blade.
	 */
	private static final float BLADE_BLUR_STEP = 0.17f;
	private static final float[] STRAND_WHITE = {247f / 255f, 249f / 255f, 252f / 255f};

	/**
	 * Draws one twisted ribbon. The three strands start 120° apart and spin at 1.10 times the
	 * phase, slightly ahead of the core grooves, and each sits 7 % plus 0.025 blocks outside the
	 * core profile. Returns early when the combined visibility is negligible.
	 */
	private static void drawBlade(Matrix4f matrix, IVertexBuilder builder, Drill drill, int strand,
			int blurSlice, Vector3d offset, float widthScale, float alphaScale) {
		float visible = drill.pose.formation * drill.pose.fade * alphaScale;
		if (visible <= 0.01f)
			return;
		double base = strand * Math.PI * 2.0D / 3.0D + blurSlice * BLADE_BLUR_STEP;
		for (int step = 0; step < BLADE_STEPS; ++step) {
			float u0 = step / (float) BLADE_STEPS;
			float u1 = (step + 1) / (float) BLADE_STEPS;
			double a0 = base + u0 * BLADE_TWIST - drill.pose.phase * 1.10D;
			double a1 = base + u1 * BLADE_TWIST - drill.pose.phase * 1.10D;
			double r0 = (drill.profile(u0) * 1.07D + 0.025D) * widthScale;
			double r1 = (drill.profile(u1) * 1.07D + 0.025D) * widthScale;
			// Blades are widest at the base and taper toward the tip.
			double w0 = (0.070D + 0.170D * (1.0D - u0)) * (0.6D + 0.4D * drill.pose.formation);
			double w1 = (0.070D + 0.170D * (1.0D - u1)) * (0.6D + 0.4D * drill.pose.formation);
			Vector3d c0 = drill.point(u0, a0, r0, offset);
			Vector3d c1 = drill.point(u1, a1, r1, offset);
			Vector3d t0 = drill.tangent(a0);
			Vector3d t1 = drill.tangent(a1);
			float alpha0 = envelope(u0) * visible;
			float alpha1 = envelope(u1) * visible;
			// Each step is a quad spanning ±width along the circle tangent at both ends, so the
			// ribbon lies flat on the surface around the drill.
			vertex(matrix, builder, c0.func_178787_e(t0.func_186678_a(w0)), STRAND_WHITE, alpha0);
			vertex(matrix, builder, c1.func_178787_e(t1.func_186678_a(w1)), STRAND_WHITE, alpha1);
			vertex(matrix, builder, c1.func_178787_e(t1.func_186678_a(-w1)), STRAND_WHITE, alpha1);
			vertex(matrix, builder, c0.func_178787_e(t0.func_186678_a(-w0)), STRAND_WHITE, alpha0);
		}
	}

	/**
	 * Radians the drill sheets wind from base to tip.
	 */
	private static final float SHEET_TWIST = 5.3407073f;
	/**
	 * Color shared by the trail sheets. The drill sheets use their own local shade.
	 */
	private static final float[] SHEET_GREY = {226f / 255f, 230f / 255f, 237f / 255f};

	/**
	 * Draws a wide, faint, torn ribbon outside the blades. It spins at only 0.62 times the phase,
	 * so the sheets lag behind the body.
	 */
	private static void drawSheet(Matrix4f matrix, IVertexBuilder builder, Drill drill, int sheet) {
		float visible = drill.pose.formation * drill.pose.fade;
		// The two sheets start on opposite sides, offset by the visual seed.
		double base = sheet * Math.PI + (drill.seed & 0xF) * 0.21D;
		float[] shade = {228f / 255f, 232f / 255f, 238f / 255f};
		for (int step = 0; step < BLADE_STEPS; ++step) {
			float u0 = step / (float) BLADE_STEPS;
			float u1 = (step + 1) / (float) BLADE_STEPS;
			double a0 = base + u0 * SHEET_TWIST - drill.pose.phase * 0.62D;
			double a1 = base + u1 * SHEET_TWIST - drill.pose.phase * 0.62D;
			// The radius sits 36 % outside the profile plus 0.1 blocks, with a 0.05-block ripple
			// that moves with age.
			double r0 = drill.profile(u0) * 1.36D + 0.10D + 0.05D * Math.sin(u0 * 11.0D + drill.age * 0.7D);
			double r1 = drill.profile(u1) * 1.36D + 0.10D + 0.05D * Math.sin(u1 * 11.0D + drill.age * 0.7D);
			double w0 = 0.26D * (1.0D - 0.5D * u0);
			double w1 = 0.26D * (1.0D - 0.5D * u1);
			float alpha0 = 0.22f * envelope(u0) * torn(u0, drill, sheet) * visible;
			float alpha1 = 0.22f * envelope(u1) * torn(u1, drill, sheet) * visible;
			// A step whose two ends are both nearly transparent is dropped, which leaves visible
			// gaps in the sheet.
			if (alpha0 <= 0.003f && alpha1 <= 0.003f)
				continue;
			Vector3d c0 = drill.point(u0, a0, r0, Vector3d.field_186680_a);
			Vector3d c1 = drill.point(u1, a1, r1, Vector3d.field_186680_a);
			Vector3d t0 = drill.tangent(a0);
			Vector3d t1 = drill.tangent(a1);
			vertex(matrix, builder, c0.func_178787_e(t0.func_186678_a(w0)), shade, alpha0);
			vertex(matrix, builder, c1.func_178787_e(t1.func_186678_a(w1)), shade, alpha1);
			vertex(matrix, builder, c1.func_178787_e(t1.func_186678_a(-w1)), shade, alpha1);
			vertex(matrix, builder, c0.func_178787_e(t0.func_186678_a(-w0)), shade, alpha0);
		}
	}

	private static float torn(float u, Drill drill, int sheet) {
		// The value is 0 wherever the sine is at or below about -0.54, so each sheet shows
		// travelling holes whose pattern shifts with the spin.
		return MathHelper.func_76131_a(0.35f + 0.65f * (float) Math.sin(u * 10.0D + drill.pose.phase * 0.55D + sheet * 2.1D), 0f, 1f);
	}

	private static void drawTipRings(Matrix4f matrix, IVertexBuilder builder, Drill drill) {
		float strength = drill.pose.tilt * drill.pose.fade;
		float[] white = {1f, 1f, 1f};
		// Two rings travel back from the tip, widening and fading as they go.
		for (int ring = 0; ring < 2; ++ring) {
			// t repeats every 1 / 0.16 = 6.25 ticks, and the two rings are half a cycle apart.
			float t = fractional(drill.age * 0.16f + ring * 0.5f);
			double along = drill.length * 0.5D + 0.12D - t * 1.25D;
			// Example at t = 0.5: the ring sits 0.625 blocks back from 0.12 past the tip, its
			// radius is 0.57 × radius / 0.84, and alpha is 0.16 × strength.
			double radius = (0.18D + t * 0.78D) * drill.radius / 0.84D;
			float alpha = 0.32f * (1f - t) * strength;
			if (alpha <= 0.004f)
				continue;
			Vector3d center = drill.frame.center.func_178787_e(drill.frame.axis.func_186678_a(along));
			drawRing(matrix, builder, center, drill.frame.side, drill.frame.up, radius, 0.05D, white, alpha, 24);
		}
	}

	// Wind wheel placed along the drill axis at u, scaled to the drill's profile there.
	private static void drawWheel(MatrixStack stack, IRenderTypeBuffer buffers, Drill drill, float u,
			float scale, boolean distant) {
		float amount = MathHelper.func_76131_a(drill.pose.formation * drill.pose.fade, 0f, 1f);
		if (amount <= 0.02f)
			return;
		Vector3d at = drill.frame.center.func_178787_e(drill.frame.axis.func_186678_a(drill.along(u)));
		// u is floored at 0.02 before the profile lookup. Dividing by amount, floored at 0.05,
		// enlarges the scale as amount drops: amount 0.5 doubles it.
		float local = drill.profile(Math.max(u, 0.02f)) * scale / 1.20f / Math.max(0.05f, amount);
		stack.func_227860_a_();
		stack.func_227861_a_(at.field_72450_a, at.field_72448_b, at.field_72449_c);
		// Rotates the stack so its +Y points along the drill axis before the wheel is drawn.
		stack.func_227863_a_(fromUp(drill.frame.axis));
		stack.func_227862_a_(local, local, local);
		RasenshurikenWindWheel.render(stack, buffers, drill.age, amount, distant);
		stack.func_227865_b_();
	}

	/**
	 * Rotates +Y onto the given unit axis by acos(axis.y) around UP × axis. The dot product is
	 * only the y component, so the axis must already be normalized, as Frame ensures.
	 */
	private static Quaternion fromUp(Vector3d axis) {
		double dot = MathHelper.func_151237_a(axis.field_72448_b, -1.0D, 1.0D);
		// Parallel and antiparallel axes have no usable cross product: identity and a half turn.
		if (dot > 0.9999D)
			return Quaternion.field_227060_a_.func_227068_g_();
		if (dot < -0.9999D)
			return Vector3f.field_229179_b_.func_229193_c_((float) Math.PI);
		Vector3d cross = UP.func_72431_c(axis).func_72432_b();
		return new Vector3f((float) cross.field_72450_a, (float) cross.field_72448_b,
				(float) cross.field_72449_c).func_229193_c_((float) Math.acos(dot));
	}

	private static final class TrailSample {
		/**
		 * Anchor-relative position on the smoothed trail.
		 */
		final Vector3d position;
		/**
		 * Trail distance from the node data, interpolated linearly between the two neighbouring
		 * nodes.
		 */
		final double arc;
		/**
		 * Age at which this point was recorded, interpolated the same way as arc.
		 */
		final double tick;
		/**
		 * tangent, e1 and e2 are filled by prepareTrail. The defaults only stand in until then.
		 */
		Vector3d tangent = UP;
		Vector3d e1 = new Vector3d(1.0D, 0.0D, 0.0D);
		Vector3d e2 = new Vector3d(0.0D, 0.0D, 1.0D);
		/**
		 * life is the age fade from 0 to 1, grow is how far aging has progressed from 0 to 1, and
		 * head is the fade near the newest end of the trail.
		 */
		float life;
		float grow;
		float head;

		TrailSample(Vector3d position, double arc, double tick) {
			this.position = position;
			this.arc = arc;
			this.tick = tick;
		}
	}

	// Catmull-Rom sampling keeps the recorded turns of the trail smooth.
	private static final double TRAIL_TWIST = 2.1666156231653746D;
	/**
	 * Target spacing, in blocks, between smoothed samples; each segment is still limited to 24
	 * steps.
	 */
	private static final double TRAIL_SPACING = 0.20D;
	private static final double TRAIL_SPACING_DISTANT = 0.45D;
	/**
	 * Alpha of each strand blur slice. Its length sets how many slices a close trail draws.
	 */
	private static final float[] TRAIL_STRAND_ALPHA = {0.64f, 0.28f};
	private static final double TRAIL_STRAND_BLUR = 0.24D;
	/**
	 * Base orbit radius of the strands around the trail line. Sheets and rings use multiples of
	 * it.
	 */
	private static final double TRAIL_RADIUS = 0.90D;
	/**
	 * Rings are placed every 2.2 blocks of arc.
	 */
	private static final double TRAIL_RING_SPACING = 2.20D;
	private static final double TRAIL_HEAD_START = 0.45D;
	/**
	 * With a live head, strands are hidden within 0.45 blocks of the head and fade in over the
	 * next 1.4 blocks. Example: 1.15 blocks from the head gives smooth(0.5) = 0.5.
	 */
	private static final double TRAIL_HEAD_BLEND = 1.40D;

	/**
	 * Nodes are read as entries 0 to 2 world position, 6 arc distance and 7 recorded age. A live
	 * trail is trimmed to lie behind the anchor and gets an extra node at the anchor. The nodes
	 * are then smoothed, prepared and drawn as strands, sheets and, when close, rings.
	 */
	private static void drawTrail(InuzukaStoryVisuals.InuzukaVisualEntity entity, Matrix4f matrix,
			IVertexBuilder builder, float age, Vector3d anchor, Vector3d launchedAxis, Vector3d flatHeading,
			boolean live, boolean distant) {
		List<double[]> raw = entity.trail();
		if (raw.isEmpty())
			return;
		// Only nodes recorded up to the current interpolated age.
		List<double[]> nodes = new ArrayList<>();
		for (double[] node : raw) {
			// A small tolerance keeps nodes recorded at exactly the current age.
			if (node[7] <= age + 0.001D)
				nodes.add(node);
		}
		if (nodes.isEmpty())
			return;
		if (live) {
			// Drop newest nodes that are not behind the anchor along the axis, then end the
			// trail at the anchor itself.
			while (nodes.size() > 1) {
				double[] last = nodes.get(nodes.size() - 1);
				// Signed distance of the newest node along the launch axis from the anchor. Zero
				// or positive means at or ahead of the drill.
				double ahead = (last[0] - anchor.field_72450_a) * launchedAxis.field_72450_a
						+ (last[1] - anchor.field_72448_b) * launchedAxis.field_72448_b
						+ (last[2] - anchor.field_72449_c) * launchedAxis.field_72449_c;
				if (ahead < -0.05D)
					break;
				nodes.remove(nodes.size() - 1);
			}
			double[] lastNode = nodes.get(nodes.size() - 1);
			double adjust = Math.sqrt(sq(anchor.field_72450_a - lastNode[0])
					+ sq(anchor.field_72448_b - lastNode[1]) + sq(anchor.field_72449_c - lastNode[2]));
			if (adjust > 0.05D) {
				// The synthetic node extends arc by the straight-line gap and is stamped with the
				// current age. Its direction and wake entries are zero, so it never leaves smoke.
				// Example: a last node 1 block behind at arc 5 adds a node at arc 6.
				nodes.add(new double[] {
						anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c,
						0.0D, 0.0D, 0.0D, lastNode[6] + adjust, age, 0.0D, 0.0D
				});
			}
		}
		if (nodes.size() < 2)
			return;
		List<TrailSample> samples = sampleTrail(nodes, anchor, distant ? TRAIL_SPACING_DISTANT : TRAIL_SPACING);
		if (samples.size() < 2)
			return;
		// The arc at the newest node, which may be the synthetic one. Head fades and ring
		// placement are measured from it.
		double headArc = nodes.get(nodes.size() - 1)[6];
		prepareTrail(samples, age, headArc, flatHeading, live);
		int seed = entity.getVisualSeed();
		int blur = distant ? 1 : TRAIL_STRAND_ALPHA.length;
		for (int twist = 0; twist < 3; ++twist)
			for (int slice = 0; slice < blur; ++slice)
				drawTrailStrand(matrix, builder, samples, twist * Math.PI * 2.0D / 3.0D + slice * TRAIL_STRAND_BLUR,
						slice == 0 ? 1.0D : 1.30D, TRAIL_STRAND_ALPHA[slice]);
		int sheets = distant ? 1 : 2;
		for (int sheet = 0; sheet < sheets; ++sheet)
			drawTrailSheet(matrix, builder, samples, sheet, seed);
		if (!distant)
			drawTrailRings(matrix, builder, samples, headArc);
	}

	/**
	 * Uniform Catmull-Rom through the nodes, reusing the end nodes as outer control points. A
	 * segment of length L gets ceil(L / spacing) steps, between 1 and 24, and skips its end point
	 * unless it is the final segment, so shared nodes are not duplicated. Example: L = 1.0 at
	 * spacing 0.2 gives samples at t = 0, 0.2, 0.4, 0.6 and 0.8.
	 */
	private static List<TrailSample> sampleTrail(List<double[]> nodes, Vector3d anchor, double spacing) {
		List<TrailSample> out = new ArrayList<>();
		int count = nodes.size();
		for (int index = 0; index < count - 1; ++index) {
			double[] p0 = nodes.get(Math.max(0, index - 1));
			double[] p1 = nodes.get(index);
			double[] p2 = nodes.get(index + 1);
			double[] p3 = nodes.get(Math.min(count - 1, index + 2));
			double length = Math.sqrt(sq(p2[0] - p1[0]) + sq(p2[1] - p1[1]) + sq(p2[2] - p1[2]));
			int steps = Math.max(1, Math.min(24,(int) Math.ceil(length / spacing)));
			int last = index == count - 2 ? steps : steps - 1;
			for (int step = 0; step <= last; ++step) {
				double t = step / (double) steps;
				Vector3d point = new Vector3d(
						catmull(p0[0], p1[0], p2[0], p3[0], t),
						catmull(p0[1], p1[1], p2[1], p3[1], t),
						catmull(p0[2], p1[2], p2[2], p3[2], t)).func_178788_d(anchor);
				// Arc and tick are interpolated linearly in t, not along the curve length, so arc
				// spacing between samples can differ from their actual distance.
				double arc = p1[6] + (p2[6] - p1[6]) * t;
				double tick = p1[7] + (p2[7] - p1[7]) * t;
				out.add(new TrailSample(point, arc, tick));
			}
		}
		return out;
	}

	/**
	 * Fills each sample's frame and fade values. The tangent is a central difference, and a zero
	 * tangent reuses the previous one (UP for the first). The side vector is chosen as in Frame.
	 * Samples are fully visible for 6 ticks after recording and then fade to 0 at 26 ticks.
	 * Example: 16 ticks old gives life 1 - smooth(0.5) = 0.5 and grow 16 / 26 ≈ 0.62.
	 */
	private static void prepareTrail(List<TrailSample> samples, float age, double headArc,
			Vector3d flatHeading, boolean live) {
		int count = samples.size();
		final double hold = 6.0D;
		final double life = 26.0D;
		for (int index = 0; index < count; ++index) {
			TrailSample sample = samples.get(index);
			Vector3d before = samples.get(Math.max(0, index - 1)).position;
			Vector3d after = samples.get(Math.min(count - 1, index + 1)).position;
			Vector3d rawTangent = after.func_178788_d(before);
			sample.tangent = rawTangent.func_189985_c() < 1.0e-8D && index > 0 ? samples.get(index - 1).tangent
					: rawTangent.func_189985_c() < 1.0e-8D ? UP : rawTangent.func_72432_b();
			Vector3d horizontal = new Vector3d(sample.tangent.field_72450_a, 0.0D, sample.tangent.field_72449_c);
			Vector3d focusHeading = horizontal.func_189985_c() > 0.04D ? horizontal.func_72432_b() : flatHeading;
			Vector3d raw = UP.func_72431_c(focusHeading);
			raw = raw.func_178788_d(sample.tangent.func_186678_a(raw.func_72430_b(sample.tangent)));
			sample.e1 = raw.func_189985_c() < 1.0e-6D ? new Vector3d(1.0D, 0.0D, 0.0D) : raw.func_72432_b();
			sample.e2 = sample.tangent.func_72431_c(sample.e1).func_72432_b();
			double age0 = Math.max(0.0D, age - sample.tick);
			sample.life = age0 <= hold ? 1f : 1f - smooth((float) ((age0 - hold) / (life - hold)));
			sample.grow = MathHelper.func_76131_a((float) (age0 / life), 0f, 1f);
			double remaining = headArc - sample.arc;
			// A finished trail fades over its newest 0.8 blocks of arc instead of using the live
			// head offset.
			sample.head = live ? smooth((float) ((remaining - TRAIL_HEAD_START) / TRAIL_HEAD_BLEND))
					: smooth((float) (remaining / 0.8D));
		}
	}

	/**
	 * Each sample gives an edge of two points ±width along the trail tangent around a point
	 * orbiting the trail line. Consecutive edges are joined into quads, and a quad is skipped when
	 * both of its ends are nearly transparent.
	 */
	private static void drawTrailStrand(Matrix4f matrix, IVertexBuilder builder, List<TrailSample> samples,
			double phase, double widthScale, float alphaScale) {
		Vector3d p2 = null;
		Vector3d q2 = null;
		float alpha2 = 0f;
		for (TrailSample sample : samples) {
			// Recovers ticks since recording from grow (at most 26), so older parts of the strand
			// unwind and widen.
			double age = sample.grow * 26.0f;
			double angle = phase + sample.arc * TRAIL_TWIST - age * 0.16D;
			double radius = TRAIL_RADIUS * (1.0D + 0.60D * sample.grow);
			Vector3d center = sample.position.func_178787_e(sample.e1.func_186678_a(Math.cos(angle) * radius))
					.func_178787_e(sample.e2.func_186678_a(Math.sin(angle) * radius));
			// Small asymmetrical ripple in the strand width.
			double ripple = 0.70D + 0.45D * Math.sin(sample.arc * 2.7D + phase * 1.7D);
			double width = (0.10D + 0.09D * sample.grow) * widthScale * ripple;
			Vector3d p1 = center.func_178787_e(sample.tangent.func_186678_a(-width));
			Vector3d q1 = center.func_178787_e(sample.tangent.func_186678_a(width));
			float fiber = MathHelper.func_76131_a(0.62f + 0.50f * (float) Math.sin(sample.arc * 1.9D + phase * 2.3D)
					+ 0.18f * (float) Math.sin(sample.arc * 5.3D + phase), 0.08f, 1f);
			float alpha1 = alphaScale * fiber * sample.life * sample.head * (1f - 0.35f * sample.grow);
			if (p2 != null && (alpha1 > 0.004f || alpha2 > 0.004f)) {
				vertex(matrix, builder, p2, STRAND_WHITE, alpha2);
				vertex(matrix, builder, q2, STRAND_WHITE, alpha2);
				vertex(matrix, builder, q1, STRAND_WHITE, alpha1);
				vertex(matrix, builder, p1, STRAND_WHITE, alpha1);
			}
			p2 = p1;
			q2 = q1;
			alpha2 = alpha1;
		}
	}

	/**
	 * Works like drawTrailStrand, but on a wider, slower orbit outside the strands. It twists at
	 * 0.55 times the strand rate, and its start angle comes from the seed.
	 */
	private static void drawTrailSheet(Matrix4f matrix, IVertexBuilder builder, List<TrailSample> samples,
			int sheet, int seed) {
		Vector3d p2 = null;
		Vector3d q2 = null;
		float alpha2 = 0f;
		double phase = sheet * Math.PI + (seed & 0xF) * 0.21D;
		for (TrailSample sample : samples) {
			double age = sample.grow * 26.0f;
			double angle = phase + sample.arc * TRAIL_TWIST * 0.55D - age * 0.08D;
			// The sheets orbit outside the strands.
			double radius = TRAIL_RADIUS * 1.32D * (1.0D + 0.75D * sample.grow)
					+ 0.05D * Math.sin(sample.arc * 3.0D + sheet * 2.0D);
			Vector3d center = sample.position.func_178787_e(sample.e1.func_186678_a(Math.cos(angle) * radius))
					.func_178787_e(sample.e2.func_186678_a(Math.sin(angle) * radius));
			double width = 0.34D * (1.0D + 0.60D * sample.grow);
			Vector3d p1 = center.func_178787_e(sample.tangent.func_186678_a(-width));
			Vector3d q1 = center.func_178787_e(sample.tangent.func_186678_a(width));
			float fringe = MathHelper.func_76131_a(0.30f + 0.70f * (float) Math.sin(sample.arc * 2.3D
					+ sheet * 2.1D + (seed & 7)), 0f, 1f);
			float alpha1 = 0.30f * fringe * sample.life * sample.head;
			if (p2 != null && (alpha1 > 0.004f || alpha2 > 0.004f)) {
				vertex(matrix, builder, p2, SHEET_GREY, alpha2);
				vertex(matrix, builder, q2, SHEET_GREY, alpha2);
				vertex(matrix, builder, q1, SHEET_GREY, alpha1);
				vertex(matrix, builder, p1, SHEET_GREY, alpha1);
			}
			p2 = p1;
			q2 = q1;
			alpha2 = alpha1;
		}
	}

	/**
	 * Places rings at whole multiples of the ring spacing from the first sample's arc up to, but
	 * not including, the head. Example: a first arc of 3.0 puts the first ring at arc 4.4.
	 */
	private static void drawTrailRings(Matrix4f matrix, IVertexBuilder builder, List<TrailSample> samples,
			double headArc) {
		float[] white = {1f, 1f, 1f};
		double first = Math.ceil(samples.get(0).arc / TRAIL_RING_SPACING) * TRAIL_RING_SPACING;
		int cursor = 0;
		for (double emitted = first; emitted < headArc; emitted += TRAIL_RING_SPACING) {
			// The cursor only moves forward and stops at the second-to-last sample. Each ring uses
			// the last sample whose next sample is not yet past the ring's arc, without
			// interpolation.
			while (cursor < samples.size() - 2 && samples.get(cursor + 1).arc < emitted)
				++cursor;
			TrailSample sample = samples.get(cursor);
			float alpha = 0.28f * sample.life * sample.head;
			if (alpha <= 0.004f)
				continue;
			// Rings widen as the trail ages.
			double radius = TRAIL_RADIUS * (1.0D + 0.95D * sample.grow);
			drawRing(matrix, builder, sample.position, sample.e1, sample.e2, radius,
					0.045D + 0.040D * sample.grow, white, alpha, 24);
		}
	}

	/**
	 * Entries 0 to 2 of the impact are its world position and entry 3 is its age. The swirl fades
	 * in over 2 ticks, holds for 6 ticks and fades out by 26 ticks.
	 */
	private static void drawImpactSwirl(InuzukaStoryVisuals.InuzukaVisualEntity entity, MatrixStack stack,
			IRenderTypeBuffer buffers, float age, Vector3d anchor, boolean distant) {
		double[] impact = entity.impact();
		if (impact == null)
			return;
		float life = age - (float) impact[3];
		if (life < 0.0f || life > 26.0f)
			return;
		float hold = 6.0f;
		float fade = life <= hold ? 1f : 1f - smooth((life - hold) / (26f - hold));
		float amount = MathHelper.func_76131_a(fade * smooth(life / 2.0f), 0f, 1f);
		if (amount <= 0.02f)
			return;
		// A flat wind wheel at the impact point that grows slightly over its life.
		float size = 1.25f + 0.55f * smooth(life / 26f);
		stack.func_227860_a_();
		// The 0.06 lift keeps the flat wheel just above the impact surface.
		stack.func_227861_a_(impact[0] - anchor.field_72450_a, impact[1] + 0.06D - anchor.field_72448_b,
				impact[2] - anchor.field_72449_c);
		// Example at life 16: amount is 0.5 and size is about 1.62, so the stack is scaled by
		// about 3.24.
		float local = size / Math.max(0.05f, amount);
		stack.func_227862_a_(local, local, local);
		RasenshurikenWindWheel.render(stack, buffers, age, amount, distant);
		stack.func_227865_b_();
	}

	// Smoke puffs along the trail, grouped by smoke frame so each frame's render type is
	// fetched once.
	private static void drawWake(InuzukaStoryVisuals.InuzukaVisualEntity entity, MatrixStack stack,
			IRenderTypeBuffer buffers, float age, Vector3d anchor, Vector3d camera, float fade) {
		// Entries 3 and 5 are a horizontal direction and entry 9 is the base height of the smoke.
		// Puffs are collected per smoke frame first and drawn afterwards.
		List<double[]> trail = entity.trail();
		if (trail.isEmpty())
			return;
		List<List<double[]>> byFrame = new ArrayList<>();
		List<Integer> bufferParameter = new ArrayList<>();
		int seed = entity.getVisualSeed();
		for (int node = 0; node < trail.size(); ++node) {
			double[] sample = trail.get(node);
			// Only nodes whose wake flag (index 8) is set leave smoke.
			if (sample[8] < 0.5D)
				continue;
			float since = age - (float) sample[7];
			if (since < 0.0f || since > WAKE_TICKS)
				continue;
			float life = 1.0f - since / 16.0f;
			// Example: 4 ticks old gives life 0.75 and alpha 0.42 × 0.75 × 0.866 ≈ 0.27, scaled by
			// 0.35 + 0.65 × fade.
			float alpha = 0.42f * life * (float) Math.sqrt(life) * (0.35f + 0.65f * fade);
			// Alternate puffs to either side of the heading, drifting apart and upward with age.
			double side = (node % 2 == 0 ? 1.0D : -1.0D) * (0.25D + since * 0.03D);
			Vector3d aft = new Vector3d(sample[3], 0.0D, sample[5]);
			if (aft.func_189985_c() < 1.0e-4D)
				aft = new Vector3d(0.0D, 0.0D, 1.0D);
			else
				aft = aft.func_72432_b();
			// Offsets the puff perpendicular to the horizontal direction, left or right by node
			// parity, and raises it 0.35 blocks plus 0.03 per tick.
			Vector3d sampled = new Vector3d(sample[0] - aft.field_72449_c * side,
					sample[9] + 0.35D + since * 0.03D, sample[2] + aft.field_72450_a * side)
					.func_178788_d(anchor);
			float size = 0.50f + since * 0.085f;
			int frame = SkilledMistSmokePresentation.frame(seed, age, node);
			// The lists grow lazily to the largest frame index. A frame with no puffs keeps -1 and
			// is skipped below.
			while (byFrame.size() <= frame) {
				byFrame.add(new ArrayList<>());
				bufferParameter.add(-1);
			}
			if (bufferParameter.get(frame) < 0)
				bufferParameter.set(frame, node);
			byFrame.get(frame).add(new double[] {sampled.field_72450_a, sampled.field_72448_b,
					sampled.field_72449_c, size, alpha});
		}
		for (int frame = 0; frame < byFrame.size(); ++frame) {
			if (byFrame.get(frame).isEmpty())
				continue;
			IVertexBuilder puffs = buffers.getBuffer(SkilledMistSmokePresentation.renderType(seed, age, bufferParameter.get(frame)));
			for (double[] sample : byFrame.get(frame)) {
				SkilledMistSmokePresentation.drawBillboardPuff(stack, puffs, anchor, camera,
						new Vector3d(sample[0], sample[1], sample[2]), (float) sample[3], 176, 168, 156,
						(float) sample[4]);
			}
		}
	}

	/**
	 * Flat annulus in the plane of basisA and basisB. thickness is the half-width, so each segment
	 * quad spans radius ± thickness.
	 */
	private static void drawRing(Matrix4f matrix, IVertexBuilder builder, Vector3d center,
			Vector3d basisA, Vector3d basisB, double radius, double thickness, float[] color,
			float alpha, int segments) {
		for (int segment = 0; segment < segments; ++segment) {
			double a0 = Math.PI * 2.0D * segment / segments;
			double a1 = Math.PI * 2.0D * (segment + 1) / segments;
			Vector3d d0 = basisA.func_186678_a(Math.cos(a0)).func_178787_e(basisB.func_186678_a(Math.sin(a0)));
			Vector3d d1 = basisA.func_186678_a(Math.cos(a1)).func_178787_e(basisB.func_186678_a(Math.sin(a1)));
			vertex(matrix, builder, center.func_178787_e(d0.func_186678_a(radius - thickness)), color, alpha);
			vertex(matrix, builder, center.func_178787_e(d1.func_186678_a(radius - thickness)), color, alpha);
			vertex(matrix, builder, center.func_178787_e(d1.func_186678_a(radius + thickness)), color, alpha);
			vertex(matrix, builder, center.func_178787_e(d0.func_186678_a(radius + thickness)), color, alpha);
		}
	}

	// Two rising aura layers around the owner, fading in at the start and out after state 2.
	private static void drawFeralAura(InuzukaStoryVisuals.InuzukaVisualEntity entity, LivingEntity owner,
			MatrixStack stack, IRenderTypeBuffer buffers, float age) {
		// Nothing is drawn without an owner or while the owner is invisible.
		if (owner == null || owner.func_82150_aj())
			return;
		// Fades in over the first 8 ticks. In state 2 it fades out over the 10 ticks after the
		// state began.
		float fadeIn = smooth(age / 8.0f);
		float fadeOut = entity.getState() == 2
				? 1.0f - smooth((age - entity.getStateAge()) / 10.0f) : 1.0f;
		float strength = fadeIn * fadeOut;
		if (strength <= 0.01f)
			return;
		IVertexBuilder aura = buffers.getBuffer(FERAL_AURA_RENDER);
		MatrixStack.Entry entry = stack.func_227866_c_();
		int seed = entity.getVisualSeed();
		// Sizes have floors, 0.5 wide and 1.4 tall, so small owners still get a visible aura.
		float width = Math.max(0.50f, owner.func_213311_cf() * 0.90f);
		float height = Math.max(1.40f, owner.func_213302_cg() * 0.95f);
		// Planes are oriented relative to the horizontal direction from the owner to the camera.
		Vector3d cameraSpace = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
		double baseViewAngle = Math.atan2(cameraSpace.field_72449_c - owner.func_226281_cx_(),
				cameraSpace.field_72450_a - owner.func_226277_ct_()) + Math.PI * 0.5D;
		drawAuraLayer(entry, aura, age, seed, width * 1.35f, height, owner.func_213302_cg(),
				0.055f, 46, 30, 28, (int) (118.0f * strength), baseViewAngle);
		drawAuraLayer(entry, aura, age * 1.30f, seed ^ 0x5A17, width * 0.90f, height * 0.82f,
				owner.func_213302_cg(), 0.070f, 138, 22, 18, (int) (86.0f * strength), baseViewAngle);
	}

	/**
	 * Draws three copies of the layer, spaced a third of a cycle apart. Each rises by 0.38 of the
	 * owner's height per cycle. At speed 0.055 a cycle lasts about 18 ticks. Alpha follows sin(raw
	 * × π), so a copy is invisible at both ends of its rise and fully visible halfway.
	 */
	private static void drawAuraLayer(MatrixStack.Entry entry, IVertexBuilder builder, float age, int seed,
			float width, float height, float ownerHeight, float speed, int red, int green, int blue,
			int maxAlpha, double baseViewAngle) {
		float lift = ownerHeight * 0.38f;
		for (int layer = 0; layer < 3; ++layer) {
			float raw = fractional(age * speed + layer / 3.0f + (seed & 31) * 0.0037f);
			// Each layer fades in and out as it rises through its cycle.
			float travelProfile = MathHelper.func_76126_a(raw * (float) Math.PI);
			float pulse = 0.90f + 0.06f * MathHelper.func_76126_a(age * 0.24f + layer * 2.17f)
					+ 0.04f * MathHelper.func_76126_a(age * 1.7f + layer * 4.1f + seed * 0.0013f);
			float side = width * pulse * (0.92f + raw * 0.11f);
			// The stack origin is the owner's mid-body, so -ownerHeight/2 starts the layer at the
			// feet. Example: height 1.8 and raw 0.5 give lower = -0.9 + 0.342 = -0.558.
			float lower = -ownerHeight * 0.5f + raw * lift;
			float upper = lower + height;
			int alpha = MathHelper.func_76125_a((int) (travelProfile * maxAlpha), 0, 255);
			if (alpha <= 1)
				continue;
			// Three crossed vertical planes, each narrowing toward the top.
			for (int plane = 0; plane < 3; ++plane) {
				// Planes sit 60° apart so the three cross, and each copy is turned a further ±0.12
				// radians.
				double viewAngle = baseViewAngle + plane * Math.PI / 3.0D + (layer - 1) * 0.12D;
				Vector3d lateral = new Vector3d(Math.cos(viewAngle), 0.0D, Math.sin(viewAngle));
				Vector3d normal = new Vector3d(-lateral.field_72449_c, 0.0D, lateral.field_72450_a);
				Vector3d bl = lateral.func_186678_a(-side).func_72441_c(0.0D, lower, 0.0D);
				Vector3d br = lateral.func_186678_a(side).func_72441_c(0.0D, lower, 0.0D);
				Vector3d tr = lateral.func_186678_a(side * 0.76f).func_72441_c(0.0D, upper, 0.0D);
				Vector3d tl = lateral.func_186678_a(-side * 0.76f).func_72441_c(0.0D, upper, 0.0D);
				texturedVertex(builder, entry, bl, 0.0f, 1.0f, red, green, blue, alpha, normal);
				texturedVertex(builder, entry, br, 1.0f, 1.0f, red, green, blue, alpha, normal);
				texturedVertex(builder, entry, tr, 1.0f, 0.0f, red, green, blue, alpha, normal);
				texturedVertex(builder, entry, tl, 0.0f, 0.0f, red, green, blue, alpha, normal);
			}
		}
	}

	/**
	 * Writes one complete aura vertex (position, color, texture coordinate, no-overlay value, full
	 * light and normal through the normal matrix) and then ends it.
	 */
	private static void texturedVertex(IVertexBuilder builder, MatrixStack.Entry entry, Vector3d position,
			float u, float v, int red, int green, int blue, int alpha, Vector3d normal) {
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normalMatrix = entry.func_227872_b_();
		builder.func_227888_a_(matrix, (float) position.field_72450_a, (float) position.field_72448_b,
				(float) position.field_72449_c).func_225586_a_(red, green, blue, alpha)
				.func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(FULL_LIGHT).func_227887_a_(normalMatrix, (float) normal.field_72450_a,
						(float) normal.field_72448_b, (float) normal.field_72449_c).func_181675_d();
	}

	// Translucent, textured render type for the feral aura.
	private static final class AuraType extends RenderType {
		/**
		 * Color is blended by source alpha. The alpha channel uses one and one-minus-source-alpha.
		 * Clearing turns blending off and restores the default blend function.
		 */
		private static final RenderState.TransparencyState ALPHA = new RenderState.TransparencyState(
				"iceeramen_four_legs_aura_alpha", () -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
							GlStateManager.SourceFactor.ONE,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				}, () -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		private AuraType(String name, VertexFormat format, int drawMode, int bufferSize, boolean delegate,
				boolean sorting, Runnable setup, Runnable clear) {
			super(name, format, drawMode, bufferSize, delegate, sorting, setup, clear);
		}

		static RenderType create(ResourceLocation texture) {
			// Draw mode 7 is GL_QUADS, which matches the four vertices written per plane. Sorting
			// is enabled for this translucent geometry.
			return RenderType.func_228633_a_("iceeramen_four_legs_feral_aura", DefaultVertexFormats.field_227849_i_,
					7, 65536, true, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ALPHA).func_228716_a_(RenderType.field_228533_y_)
							.func_228713_a_(RenderType.field_228517_i_)
							.func_228714_a_(RenderType.field_228491_A_)
							.func_228715_a_(RenderType.field_228494_D_)
							.func_228719_a_(RenderType.field_228529_u_)
							.func_228722_a_(RenderType.field_228531_w_)
							.func_228727_a_(RenderType.field_228496_F_)
							.func_228728_a_(true));
		}
	}

	// Push one position + color vertex.
	private static void vertex(Matrix4f matrix, IVertexBuilder builder, Vector3d point, float[] rgb, float alpha) {
		RasenshurikenVertexWriter
				.position(builder, matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
				.func_227885_a_(rgb[0], rgb[1], rgb[2], MathHelper.func_76131_a(alpha, 0f, 1f))
				.func_181675_d();
	}

	private static double catmull(double p0, double p1, double p2, double p3, double t) {
		double t2 = t * t;
		double t3 = t2 * t;
		// Uniform Catmull-Rom. t = 0 returns p1 and t = 1 returns p2, so the curve passes through
		// every node.
		return 0.5D * (2.0D * p1 + (-p0 + p2) * t + (2.0D * p0 - 5.0D * p1 + 4.0D * p2 - p3) * t2
				+ (-p0 + 3.0D * p1 - 3.0D * p2 + p3) * t3);
	}

	static float smooth(float value) {
		// Clamped smoothstep. Example: 0.5 maps to 0.5 and 0.25 maps to 0.15625, and any value
		// outside 0 to 1 maps to the nearer end.
		float clamped = MathHelper.func_76131_a(value, 0.0f, 1.0f);
		return clamped * clamped * (3.0f - 2.0f * clamped);
	}

	private static float lerp(float from, float to, float t) {
		return from + (to - from) * t;
	}

	private static float fractional(float value) {
		// Subtracts the floor, so negative values wrap into 0 to 1: -0.25 becomes 0.75.
		return value - MathHelper.func_76141_d(value);
	}

	// Soft sine-based taper along a blade or sheet.
	private static float envelope(float u) {
		// Example: u = 0 gives sqrt(sin(0.04π)) ≈ 0.35. The peak is at u ≈ 0.4, and the value is 0
		// from u ≈ 0.835 on, so the last part toward the tip is transparent.
		return (float) Math.pow(Math.max(0.0D, Math.sin(Math.PI * Math.min(1.0D, u * 1.15D + 0.04D))), 0.5D);
	}

	private static Vector3d interpolated(Entity entity, float partialTicks) {
		// Blends each coordinate from last tick's position to the current one by the partial tick,
		// matching how entities move between ticks.
		return new Vector3d(
				MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
	}

	private static double sq(double value) {
		return value * value;
	}

	/**
	 * Shared world up direction used for fallbacks, cross products and the upright drill axis.
	 */
	private static final Vector3d UP = new Vector3d(0.0D, 1.0D, 0.0D);
}
