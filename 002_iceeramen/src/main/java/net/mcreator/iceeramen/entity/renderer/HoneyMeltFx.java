/*
 * Keeps up to eight short-lived melt effects in a static list and redraws each one every frame as
 * world-space geometry. spawn records a melt whose constructor finds the ground, a horizontal
 * frame and a size. A tick handler drops melts from another world or outside their age window, and
 * an unload handler drops those tied to the unloading world. The render handler translates by the
 * negated camera position. For each of four render types, in a fixed order, it then has every live
 * melt emit that pass's quads, so all melts share one buffer per type. Melt turns HoneyMeltMath's
 * timing curves into positions, Mesh turns point grids into cel-shaded, outlined or overlay quads,
 * and Ctx carries the matrix, buffer, camera, tint and detail settings down to each vertex.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.HoneyMeltMath;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side honey melt effect.
 *
 * <p>A deforming body melts into a wax puddle, with drip streams, falling
 * drops, honeycomb plates and bees. Each melt is drawn in four passes:
 * cel-shaded wax/honey geometry, honeycomb overlay, gloss highlights and
 * bees (see HoneyMeltMath for the timing curves).</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class HoneyMeltFx {
	/**
	 * The four textures pair one to one with the four render types below, in the same order as the
	 * passes.
	 */
	static final ResourceLocation WAX_TEXTURE = new ResourceLocation("iceeramen", "textures/entity/honey/honey_wax.png");
	static final ResourceLocation COMB_TEXTURE = new ResourceLocation("iceeramen", "textures/entity/honey/honeycomb.png");
	static final ResourceLocation GLOSS_TEXTURE = new ResourceLocation("iceeramen", "textures/entity/honey/honey_gloss.png");
	static final ResourceLocation BEE_TEXTURE = new ResourceLocation("iceeramen", "textures/entity/honey/bee.png");

	/**
	 * Render types in pass order: pass 0 writes into HONEY, 1 into COMB, 2 into GLOSS and 3 into
	 * BEE, as set up in onRenderWorldLast and dispatched in Melt.draw. COMB is the overlay built
	 * with culled set to true.
	 */
	static final RenderType HONEY = HoneyTypes.solid("iceeramen_honey_melt_wax", WAX_TEXTURE);
	static final RenderType COMB = HoneyTypes.overlay("iceeramen_honey_melt_comb", COMB_TEXTURE, true);
	static final RenderType GLOSS = HoneyTypes.overlay("iceeramen_honey_melt_gloss", GLOSS_TEXTURE, false);
	static final RenderType BEE = HoneyTypes.bee("iceeramen_honey_melt_bee", BEE_TEXTURE);

	/** 4-step cel ramp: deep shadow -> body -> lit -> specular. */
	static final int[] HONEY_STEPS = {0xA4560F, 0xD8861C, 0xF4AE34, 0xFFE6A0};
	/**
	 * Wax ramp in the same shadow-to-specular order as HONEY_STEPS, so blend can mix the two entry
	 * by entry and celStep can index either with 0 to 3.
	 */
	static final int[] WAX_STEPS = {0xB98A3A, 0xDDB25E, 0xF3D283, 0xFFF2C8};
	/**
	 * Dark brown used for the outline shells, the puddle skirt and the side walls of honeycomb
	 * plates.
	 */
	static final int OUTLINE = 0x4A2405;
	/** Key-light direction. */
	static final double LX = -0.24;
	/**
	 * With LX and LZ this vector has length very close to 1 (0.0576 + 0.8464 + 0.0961 = 1.0001),
	 * so its dot product with a unit normal serves as a cosine in celStep.
	 */
	static final double LY = 0.92;
	static final double LZ = 0.31;

	/**
	 * Cap on live melts; spawn evicts the entry at index 0, the earliest added, before adding a
	 * ninth.
	 */
	private static final int MAX_MELTS = 8;
	/**
	 * Per-melt element counts; each loop index also selects that element's noise values.
	 */
	private static final int DRIPS = 11;
	private static final int DROPS = 5;
	private static final int PLATES = 8;
	private static final int BEES = 5;
	/**
	 * Shared by spawn and the three event handlers; entries are kept in insertion order, which the
	 * eviction in spawn relies on.
	 */
	private static final List<Melt> MELTS = new ArrayList<>();

	private HoneyMeltFx() {
	}

	/**
	 * Rejects a null world or feet and feet with NaN or infinite coordinates, since every derived
	 * vertex would inherit them. height is clamped to 0.6..4.0 before Melt turns it into scale =
	 * height / 1.8, so 1.8 gives scale 1 and 5.0 is drawn as 4.0, about 2.22. The current
	 * func_82737_E value becomes the start that ages are measured from.
	 */
	public static void spawn(ClientWorld world, Vector3d feet, Vector3d facing, float height, int seed) {
		if (world == null || feet == null || !Double.isFinite(feet.field_72450_a) || !Double.isFinite(feet.field_72448_b) || !Double.isFinite(feet.field_72449_c))
			return;
		if (MELTS.size() >= MAX_MELTS)
			MELTS.remove(0);
		MELTS.add(new Melt(world, feet, facing, MathHelper.func_76131_a(height, 0.6F, 4.0F), seed, world.func_82737_E()));
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Pruning runs once per tick, in the END phase, and only when there is something to prune.
		if (event.phase != TickEvent.Phase.END || MELTS.isEmpty())
			return;
		ClientWorld world = Minecraft.func_71410_x().field_71441_e;
		// Without a client world nothing can be drawn, so every melt is dropped.
		if (world == null) {
			MELTS.clear();
			return;
		}
		long now = world.func_82737_E();
		Iterator<Melt> it = MELTS.iterator();
		while (it.hasNext()) {
			Melt melt = it.next();
			// A melt goes when it belongs to another world, when the clock is more than 2 before
			// its start (which happens if the value moves backwards), or when more than 110 have
			// passed; 110 matches the age window in onRenderWorldLast.
			if (melt.world != world || now < melt.start - 2L || now - melt.start > 110L)
				it.remove();
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Removal is gated on the func_201670_d check of the unloading world and only takes melts
		// tied to that world.
		if (event.getWorld().func_201670_d())
			MELTS.removeIf(melt -> melt.world == event.getWorld());
	}

	@SubscribeEvent
	public static void onRenderWorldLast(RenderWorldLastEvent event) {
		if (MELTS.isEmpty())
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientWorld world = minecraft.field_71441_e;
		if (world == null)
			return;
		// Vertices are emitted in absolute world coordinates; translating by the negated camera
		// position makes them camera-relative for the whole frame, and the matching call at the
		// end restores the stack.
		Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
		MatrixStack ms = event.getMatrixStack();
		IRenderTypeBuffer.Impl buffers = minecraft.func_228019_au_().func_228487_b_();
		long now = world.func_82737_E();
		ms.func_227860_a_();
		ms.func_227861_a_(-camera.field_72450_a, -camera.field_72448_b, -camera.field_72449_c);
		Matrix4f matrix = ms.func_227866_c_().func_227870_a_();
		// Pass order is fixed: each pass fetches one buffer, every live melt writes into it, and
		// func_228462_a_ is called for that type before the next is requested, so all solid
		// geometry goes out before the comb, gloss and bee layers.
		RenderType[] passes = {HONEY, COMB, GLOSS, BEE};
		for (int pass = 0; pass < passes.length; pass++) {
			IVertexBuilder builder = buffers.getBuffer(passes[pass]);
			for (Melt melt : MELTS) {
				if (melt.world != world)
					continue;
				// Age is fractional, whole ticks since start plus the frame's partial tick, so
				// motion stays smooth between ticks. Melts outside 0..110 are skipped here even
				// before the tick handler removes them.
				float age = (float) (now - melt.start) + event.getPartialTicks();
				if (age < 0.0F || age > 110.0F)
					continue;
				// A fresh Ctx per melt and pass is needed because draw writes that melt's outline
				// width and detail flag into it.
				melt.draw(new Ctx(matrix, builder, camera, melt.tint()), pass, age);
			}
			buffers.func_228462_a_(passes[pass]);
		}
		ms.func_227865_b_();
	}

	/** Top of the first solid collision shape at or below the feet, checking six blocks down. */
	private static double groundBelow(ClientWorld world, Vector3d feet) {
		// The scan starts in the block holding feet.y + 0.2, so feet resting exactly on a block
		// top at 64.0 begin in block 64; if it is empty, block 63 is found and 63 plus its shape's
		// top, 64.0 for a full block, is returned. After six empty blocks the feet height itself
		// is returned.
		BlockPos.Mutable cursor = new BlockPos.Mutable(MathHelper.func_76128_c(feet.field_72450_a), MathHelper.func_76128_c(feet.field_72448_b + 0.2D), MathHelper.func_76128_c(feet.field_72449_c));
		for (int i = 0; i < 6; ++i) {
			if (!world.func_180495_p(cursor).func_196952_d(world, cursor).func_197766_b())
				return (double) cursor.func_177956_o() + world.func_180495_p(cursor).func_196952_d(world, cursor).func_197758_c(Direction.Axis.Y);
			cursor.func_196234_d(0, -1, 0);
		}
		return feet.field_72448_b;
	}

	/**
	 * One spawned effect. Every field is fixed at construction; age, tint and camera arrive per
	 * call, so the same melt is drawn once in each of the four passes.
	 */
	private static final class Melt {
		final ClientWorld world;
		/** Feet snapped to the ground found below them. */
		final Vector3d feet;
		/** Horizontal forward (unit). */
		final Vector3d fwd;
		/** Horizontal right (unit). */
		final Vector3d right;
		/**
		 * Size factor applied to every local body coordinate by world(); 1.0 for a body 1.8 tall.
		 */
		final double scale;
		/**
		 * Feeds HoneyMeltMath.noise and deform, so a melt's random layout stays the same from
		 * frame to frame.
		 */
		final int seed;
		/**
		 * func_82737_E value at spawn; every age is measured from it.
		 */
		final long start;
		/** Ground height below the feet, used as the floor for puddle, drips and falling pieces. */
		final double ground;

		Melt(ClientWorld world, Vector3d groundedFeet, Vector3d forward, float height, int seed, long start) {
			this.world = world;
			Vector3d f = new Vector3d(forward.field_72450_a, 0.0D, forward.field_72449_c);
			// Facing is flattened to the horizontal plane; if almost nothing remains, as with a
			// straight up or down facing, +Z is used. right = (-fwd.z, 0, fwd.x), so fwd (0,0,1)
			// gives right (-1,0,0).
			this.fwd = f.func_189985_c() < 1.0e-6D ? new Vector3d(0.0D, 0.0D, 1.0D) : f.func_72432_b();
			this.right = new Vector3d(-fwd.field_72449_c, 0.0D, fwd.field_72450_a);
			this.scale = height / 1.8D;
			this.seed = seed;
			this.start = start;
			double ground = groundBelow(world, groundedFeet);
			// The scanned ground is accepted only within 1.2 blocks of the feet, otherwise the
			// feet height becomes the floor: feet at 70 with ground found at 66 keep 70. feet is
			// then moved onto that floor.
			this.ground = Math.abs(ground - groundedFeet.field_72448_b) < 1.2D ? ground : groundedFeet.field_72448_b;
			this.feet = new Vector3d(groundedFeet.field_72450_a, this.ground, groundedFeet.field_72449_c);
		}

		float tint() {
			// Light is sampled 0.6 above the snapped feet on every call and converted by
			// CelImpactKit.lightTint; Ctx.vertex multiplies every colour channel by the result.
			return CelImpactKit.lightTint(WorldRenderer.func_228421_a_(world, new BlockPos(feet.func_72441_c(0.0D, 0.6D, 0.0D))));
		}

		/** Local body point to world space, scaled and sunk. */
		Vector3d world(double[] local, double sink) {
			// local[0] runs along right, local[1] up and local[2] along fwd, all times scale.
			// Sinking shrinks horizontal spread by up to 30% and lowers points by 0.24 * scale *
			// sink, never below 0.04 under the feet: with scale 1 and sink 1, a local point at
			// height 0.1 lands at -0.04 instead of -0.14 and its horizontal offset is cut to 70%.
			double s = scale;
			double shrink = 1.0D - 0.30D * sink;
			double y = Math.max(-0.04D, local[1] * s - sink * 0.24D * s);
			return feet.func_178787_e(right.func_186678_a(local[0] * s * shrink)).func_178787_e(fwd.func_186678_a(local[2] * s * shrink)).func_72441_c(0.0D, y, 0.0D);
		}

		double noise(int index, int salt) {
			// The same seed and index with different salts give independent values, and each
			// caller uses a distinct salt per random parameter.
			return HoneyMeltMath.noise(seed, index, salt);
		}

		void draw(Ctx c, int pass, float age) {
			// The four curves are sampled once per call and shared by every shape in the pass.
			double m = HoneyMeltMath.melt(age);
			double sink = HoneyMeltMath.sink(age);
			double set = HoneyMeltMath.set(age);
			double fade = HoneyMeltMath.fade(age);
			if (fade <= 0.0D)
				return;
			// Outline width follows camera distance through CelImpactKit.outlineFor; detail
			// selects denser meshes while the camera is within 28 blocks, comparing a squared
			// distance with 784.
			c.outline = CelImpactKit.outlineFor(c.camera.func_72438_d(feet)) * 0.80D;
			c.detail = c.camera.func_72436_e(feet) < 28.0D * 28.0D;
			// Passes 0 and 1 build the same body and puddle grids, so the comb overlay lies
			// exactly on the filled surface; pass 2 adds highlights and pass 3 the bees.
			switch (pass) {
			case 0:
				puddle(c, age, set, fade, false);
				body(c, age, m, sink, set, fade, 0);
				drips(c, age, m, sink, fade, 0);
				drops(c, age, fade);
				plates(c, age, fade, 0);
				break;
			case 1:
				puddle(c, age, set, fade, true);
				body(c, age, m, sink, set, fade, 1);
				plates(c, age, fade, 1);
				break;
			case 2:
				bodyGloss(c, m, sink, set, fade);
				drips(c, age, m, sink, fade, 2);
				puddleGloss(c, age, set, fade);
				break;
			default:
				bees(c, age, m);
				break;
			}
		}

		/** Deforming segment body. pass 0 = honey fill, pass 1 = comb overlay. */
		void body(Ctx c, float age, double m, double sink, double set, double fade, int pass) {
			// With detail each part's sphere grid is 9 by 14 cells (10 x 15 = 150 points),
			// otherwise 6 by 9.
			int lat = c.detail ? 9 : 6;
			int lon = c.detail ? 14 : 9;
			double pop = 1.0D + 0.045D * HoneyMeltMath.pop(age);
			double round = HoneyMeltMath.roundness(m);
			// Colour turns from wax to honey as m reaches 0.45, then partly back as the wax sets:
			// with m = 0.45 the mix is 1 (full honey) while set is 0 and 0.25 when set is 1.
			int[] steps = blend(WAX_STEPS, HONEY_STEPS, HoneyMeltMath.smoothstep(0.0D, 0.45D, m) * (1.0D - set * 0.75D));
			double combU = HoneyMeltMath.combU(0.06D);
			double combV = HoneyMeltMath.combV(0.06D);
			for (double[] part : HoneyMeltMath.PARTS) {
				// One mesh per body part. Every row centre is the part's deformed centre, so
				// Mesh.normal orients each quad away from the middle of its part.
				Mesh mesh = new Mesh(lat + 1, lon + 1);
				Vector3d centre = world(HoneyMeltMath.deform(part[0], part[1], part[2], m, seed), sink);
				for (int i = 0; i <= lat; i++) {
					double phi = Math.PI * i / lat;
					mesh.rowCenter[i] = centre;
					for (int j = 0; j <= lon; j++) {
						double theta = 2.0D * Math.PI * j / lon;
						double[] bp = HoneyMeltMath.partPoint(part, phi, theta, pop, round);
						double bx = bp[0], by = bp[1], bz = bp[2];
						int k = i * (lon + 1) + j;
						mesh.pos[k] = world(HoneyMeltMath.deform(bx, by, bz, m, seed), sink);
						if (pass == 0) {
							// u wraps twice around the part; v follows local height and slides
							// with age in proportion to m, so the texture streams downward as
							// melting advances.
							mesh.us[k] = (float) (2.0D * j / lon);
							mesh.vs[k] = (float) (by * scale * 1.3D - age * 0.03D * m);
						} else {
							// Comb coverage spreads outward from the crack origin.
							double dx = bx - HoneyMeltMath.CRACK_ORIGIN[0];
							double dy = by - HoneyMeltMath.CRACK_ORIGIN[1];
							double dz = bz - HoneyMeltMath.CRACK_ORIGIN[2];
							double crack = HoneyMeltMath.crackAlpha(age, Math.sqrt(dx * dx + dy * dy + dz * dz));
							// Once the wax sets, the whole body is covered.
							mesh.alphas[k] = Math.max(crack * 0.80D, set * 0.85D) * fade;
							if (age < 44.0F) {
								// Early on, comb UVs wrap around each part.
								double around = Math.max(1.0D, Math.round(2.0D * (part[3] + part[5]) * scale * combU));
								mesh.us[k] = (float) ((j / (double) lon) * around);
								mesh.vs[k] = (float) (by * scale * combV);
							} else {
								// Later, comb UVs are world-locked on the
								// horizontal plane.
								mesh.us[k] = (float) ((mesh.pos[k].field_72450_a - feet.field_72450_a) * combU);
								mesh.vs[k] = (float) ((mesh.pos[k].field_72449_c - feet.field_72449_c) * combV);
							}
						}
					}
				}
				// The outline fades with sinking, down to 20% of the fill alpha at sink 1.
				if (pass == 0) {
					mesh.fill(c, steps, fade, null);
					mesh.outline(c, c.outline, fade * (1.0D - 0.80D * sink));
				} else {
					// The per-vertex alphas set above already include fade, so overlay needs no
					// alpha argument.
					mesh.overlay(c);
				}
			}
		}

		/** Specular highlights on two body parts, fading as the wax sets. */
		void bodyGloss(Ctx c, double m, double sink, double set, double fade) {
			// Gloss vanishes as the wax sets; at alpha 0.02 or less nothing is drawn.
			double alpha = 0.90D * (1.0D - set) * fade;
			if (alpha <= 0.02D)
				return;
			int[] parts = {2, 5};
			for (int index : parts) {
				double[] part = HoneyMeltMath.PARTS[index];
				// The view direction uses the part's undeformed, unsunk centre; only the final
				// highlight position is deformed and sunk.
				Vector3d centre = world(part, 0.0D);
				Vector3d view = unit(c.camera.func_178788_d(centre), fwd);
				// Half vector between light and view places the highlight.
				Vector3d half = unit(new Vector3d(LX, LY, LZ).func_178787_e(view), new Vector3d(0.0D, 1.0D, 0.0D));
				// The half vector is expressed in the body frame (right, up, fwd) and turned into
				// sphere angles: hy is clamped so acos stays defined, and atan2 gives the angle
				// around. partPoint then gives the part's point at those angles.
				double hx = half.func_72430_b(right), hy = MathHelper.func_151237_a(half.field_72448_b, -1.0D, 1.0D), hz = half.func_72430_b(fwd);
				double[] surface = HoneyMeltMath.partPoint(part, Math.acos(hy), Math.atan2(hz, hx), 1.0D);
				double[] p = HoneyMeltMath.deform(surface[0], surface[1], surface[2], m, seed);
				// The glint is lifted 0.02 along the half vector so it sits in front of the
				// surface.
				Vector3d at = world(p, sink).func_178787_e(half.func_186678_a(0.02D));
				// Part 2 gets the larger mark; its length halves as m goes from 0 to 1.
				double length = (index == 2 ? 0.17D : 0.11D) * scale * (1.0D - 0.5D * m);
				double width = (index == 2 ? 0.065D : 0.05D) * scale;
				billboard(c, at, new Vector3d(0.0D, 1.0D, 0.0D), length, width, 0xFFFFFF, alpha);
			}
		}

		/** Drip streams running down the body with a bead at the tip; pass 0 draws the honey, pass 2 the highlights. */
		void drips(Ctx c, float age, double m, double sink, double fade, int pass) {
			int samples = c.detail ? 10 : 6;
			int sides = c.detail ? 7 : 5;
			// Each drip draws five parameters from noise with its own salt: angle around the body,
			// top height, start time, speed and thickness.
			for (int d = 0; d < DRIPS; d++) {
				double theta = noise(d, 3) * Math.PI * 2.0D;
				double top = 0.60D + noise(d, 5) * 0.85D;
				double startAt = 1.5D + noise(d, 7) * 10.0D;
				double speed = 0.034D + noise(d, 11) * 0.026D;
				double thick = 0.80D + noise(d, 13) * 0.55D;
				// Streams shorter than 0.03 are not drawn.
				double length = HoneyMeltMath.dripLength(age, startAt, speed, top + 0.02D);
				if (length < 0.03D)
					continue;
				Vector3d[] points = new Vector3d[samples];
				double[] radii = new double[samples];
				double lastR = 0.10D;
				// Samples run from the top (f = 0) to the tip (f = 1); heights below 0 are clamped
				// to feet level.
				for (int s = 0; s < samples; s++) {
					double f = s / (double) (samples - 1);
					double y = Math.max(0.0D, top - length * f);
					// Streams follow the body outline; below it the
					// radius keeps tapering from the last value.
					double r = HoneyMeltMath.envelope(theta, y);
					// Where the envelope gives no radius, the last one is reused at 85%: after
					// 0.2, two empty samples give 0.17 and then 0.1445.
					if (r <= 0.0D)
						r = lastR * 0.85D;
					lastR = r;
					// The stream thickens toward its tip, from 0.026 to 0.052 times thick.
					double radius = (0.026D + 0.026D * f * f) * thick;
					// The stream's centre is moved 0.6 of its radius outside the body outline
					// before deforming.
					double[] p = HoneyMeltMath.deform((r + radius * 0.6D) * Math.cos(theta), y, (r + radius * 0.6D) * Math.sin(theta), m, seed);
					points[s] = world(p, sink);
					radii[s] = radius * scale;
				}
				// The bead is 1.1 to 1.3 times the tip radius, pulsing with age and offset per
				// drip by d.
				double bead = radii[samples - 1] * (1.20D + 0.10D * Math.sin(age * 0.45D + d));
				Vector3d tip = points[samples - 1];
				// Once the tip reaches the ground, the bead shrinks away.
				boolean landed = tip.field_72448_b <= ground + 0.06D;
				if (landed)
					bead *= 1.0D - HoneyMeltMath.smoothstep(0.0D, 8.0D, age - startAt - top / speed);
				if (pass == 0) {
					// flow = age * 0.06 scrolls the tube's v so the texture slides along the
					// stream.
					Mesh tube = Mesh.tube(points, radii, sides, age * 0.06D);
					int[] steps = HONEY_STEPS;
					tube.fill(c, steps, fade, null);
					tube.outline(c, c.outline * 0.8D, fade);
					// The bead hangs just below the tip.
					if (bead > 0.004D) {
						Mesh drop = Mesh.ellipsoid(tip.func_72441_c(0.0D, -bead * 0.25D, 0.0D), bead, bead * 1.35D, c.detail ? 6 : 4, c.detail ? 9 : 6);
						drop.fill(c, steps, fade, null);
						drop.outline(c, c.outline * 0.8D, fade);
					}
				} else if (pass == 2) {
					// Highlight strip along the middle of the stream, plus
					// a glint on the bead.
					int from = samples / 5;
					int to = Math.max(from + 1, samples * 3 / 4);
					for (int s = from; s < to; s++) {
						Vector3d a = points[s], b = points[s + 1];
						Vector3d along = unit(b.func_178788_d(a), new Vector3d(0.0D, -1.0D, 0.0D));
						Vector3d view = unit(c.camera.func_178788_d(a), fwd);
						Vector3d half = unit(new Vector3d(LX, LY, LZ).func_178787_e(view), view);
						// side is the half vector with its along-stream part removed, putting the
						// strip on the side of the tube facing light and viewer; across completes
						// the frame.
						Vector3d side = unit(half.func_178788_d(along.func_186678_a(half.func_72430_b(along))), view);
						Vector3d across = unit(along.func_72431_c(side), right);
						double ra = radii[s], rb = radii[s + 1];
						// v runs from 0 to 1 over the whole strip.
						float v0 = (float) (s - from) / (to - from);
						float v1 = (float) (s + 1 - from) / (to - from);
						Vector3d a0 = a.func_178787_e(side.func_186678_a(ra * 1.05D)).func_178787_e(across.func_186678_a(-ra * 0.38D));
						Vector3d a1 = a.func_178787_e(side.func_186678_a(ra * 1.05D)).func_178787_e(across.func_186678_a(ra * 0.38D));
						Vector3d b1 = b.func_178787_e(side.func_186678_a(rb * 1.05D)).func_178787_e(across.func_186678_a(rb * 0.38D));
						Vector3d b0 = b.func_178787_e(side.func_186678_a(rb * 1.05D)).func_178787_e(across.func_186678_a(-rb * 0.38D));
						// Strip alpha fades as the wax sets, like the body gloss.
						int alpha = (int) (230 * fade * (1.0D - HoneyMeltMath.set(age)));
						c.vertex(a0, 0xFFFFFF, alpha, 0.0F, v0);
						c.vertex(a1, 0xFFFFFF, alpha, 1.0F, v0);
						c.vertex(b1, 0xFFFFFF, alpha, 1.0F, v1);
						c.vertex(b0, 0xFFFFFF, alpha, 0.0F, v1);
					}
					if (bead > 0.01D) {
						Vector3d view = unit(c.camera.func_178788_d(tip), fwd);
						Vector3d half = unit(new Vector3d(LX, LY, LZ).func_178787_e(view), view);
						billboard(c, tip.func_72441_c(0.0D, -bead * 0.25D, 0.0D).func_178787_e(half.func_186678_a(bead * 1.0D)), new Vector3d(0.0D, 1.0D, 0.0D), bead * 0.75D, bead * 0.45D, 0xFFFFFF, 0.85D * fade);
					}
				}
			}
		}

		/** Elongated drops that slowly hang, then fall until they reach the ground. */
		void drops(Ctx c, float age, double fade) {
			// Local points the drops hang from.
			double[][] sources = {{-0.36D, 0.70D, 0.02D}, {0.36D, 0.70D, -0.02D}, {0.0D, 1.35D, 0.17D}, {-0.18D, 0.72D, 0.13D}, {0.20D, 0.74D, 0.12D}};
			// Gravity in blocks per tick squared: after 5 ticks of falling a drop is 0.5 below its
			// start.
			double gravity = 0.04D;
			for (int d = 0; d < DROPS; d++) {
				// Detach time in ticks; the drop grows over the 9 ticks from detach - 9 to detach
				// and is skipped before that.
				double detach = 9.0D + noise(d, 17) * 22.0D;
				double grow = MathHelper.func_151237_a((age - (detach - 9.0D)) / 9.0D, 0.0D, 1.0D);
				if (grow <= 0.0D)
					continue;
				double size = (0.035D + noise(d, 19) * 0.025D) * scale;
				// DROPS equals the number of sources, so each drop hangs from its own point.
				double[] src = sources[d % sources.length];
				// The anchor follows the melting surface until the drop
				// detaches.
				Vector3d hang = world(HoneyMeltMath.deform(src[0], src[1], src[2], HoneyMeltMath.melt(Math.min(age, detach)), seed), 0.0D);
				Vector3d at;
				double stretch;
				// While hanging, the drop slides down by its own size as it grows and stretches
				// from 1 to 1.5, the value the fall starts from.
				if (age < detach) {
					at = hang.func_72441_c(0.0D, -size * grow, 0.0D);
					stretch = 1.0D + 0.5D * grow;
				} else {
					double t = age - detach;
					// Free fall from just below the anchor; once within 0.02 of the ground the
					// drop is no longer drawn.
					double y = hang.field_72448_b - size - 0.5D * gravity * t * t;
					if (y <= ground + 0.02D)
						continue; // landed
					at = new Vector3d(hang.field_72450_a, y, hang.field_72449_c);
					// Stretch grows 0.08 per tick of fall and caps at 2.1 after 7.5 ticks.
					stretch = 1.5D + Math.min(0.6D, t * 0.08D);
				}
				Mesh drop = Mesh.ellipsoid(at, size * grow, size * grow * stretch, c.detail ? 5 : 4, c.detail ? 8 : 6);
				drop.fill(c, HONEY_STEPS, fade, null);
				drop.outline(c, c.outline * 0.7D, fade);
			}
		}

		/** Honeycomb plates that pop off the body, tumble and land. */
		void plates(Ctx c, float age, double fade, int pass) {
			double gravity = 0.045D;
			// Each plate takes its angle, height, detach time, size, outward speed and upward
			// speed from noise with distinct salts.
			for (int k = 0; k < PLATES; k++) {
				double theta = noise(k, 23) * Math.PI * 2.0D;
				double y = 0.70D + noise(k, 29) * 0.85D;
				double r = HoneyMeltMath.envelope(theta, y);
				// Plates whose point has no envelope radius are not drawn.
				if (r <= 0.0D)
					continue;
				double detach = 0.5D + noise(k, 31) * 2.5D;
				Vector3d origin = world(new double[] {r * Math.cos(theta), y, r * Math.sin(theta)}, 0.0D);
				// out is horizontal: the axis point is taken at the origin's own height, so only
				// the sideways offset remains.
				Vector3d out = unit(origin.func_178788_d(feet.func_72441_c(0.0D, origin.field_72448_b - feet.field_72448_b, 0.0D)), fwd);
				double radius = (0.065D + noise(k, 37) * 0.040D) * scale;
				double t = Math.max(0.0D, age - detach);
				double speed = 0.07D + noise(k, 41) * 0.07D;
				double vy = 0.07D + noise(k, 43) * 0.09D;
				// Ballistic flight down to the floor, then a short slide.
				double floor = ground + 0.02D;
				double disc = vy * vy + 2.0D * gravity * (origin.field_72448_b - floor);
				// land solves origin.y + vy t - 0.5 g t^2 = floor for the later root: with vy 0.1,
				// g 0.045 and a drop of 1.0, disc = 0.1 and land is about 9.25 ticks. Clamping
				// disc at 0 keeps sqrt defined for an origin below the floor.
				double land = (vy + Math.sqrt(Math.max(0.0D, disc))) / gravity;
				double tt = Math.min(t, land);
				// After landing the plate slides a further 1.2 * speed, approached exponentially
				// at rate 0.5 per tick.
				double slide = t > land ? 1.0D - Math.exp(-(t - land) * 0.5D) : 0.0D;
				Vector3d at = origin
						.func_178787_e(out.func_186678_a(speed * tt + speed * 1.2D * slide))
						.func_72441_c(0.0D, vy * tt - 0.5D * gravity * tt * tt, 0.0D);
				// Landed plates are pinned to the floor height.
				if (t >= land)
					at = new Vector3d(at.field_72450_a, floor, at.field_72449_c);
				// Whole number of half-turns over the flight.
				double turns = Math.max(1.0D, Math.round(land / 9.0D));
				double angle = Math.PI * turns * Math.min(1.0D, tt / Math.max(1.0D, land));
				// Plates shrink away between ages 38 and 76 and are skipped below 2% of full size.
				double shrink = 1.0D - HoneyMeltMath.smoothstep(38.0D, 76.0D, age);
				if (shrink <= 0.02D)
					continue;
				Vector3d axis = unit(new Vector3d(-out.field_72449_c, 0.0D, out.field_72450_a), right);
				// The tilt axis is horizontal and perpendicular to out, so the plate tumbles end
				// over end along its path.
				Vector3d normal = rotate(new Vector3d(0.0D, 1.0D, 0.0D), axis, angle);
				Vector3d tangent = rotate(out, axis, angle);
				hexPlate(c, at, normal, tangent, radius * shrink, 0.028D * scale * shrink, fade, pass);
			}
		}

		/** Spreading pool at the feet; with comb set, draws its honeycomb overlay instead. */
		void puddle(Ctx c, float age, double set, double fade, boolean comb) {
			double grow = HoneyMeltMath.puddle(age);
			if (grow <= 0.01D)
				return;
			// Full radius is scale * (0.95 + 0.25 * noise); puddleGloss repeats the formula with
			// the same salt so its marks land on this pool.
			double full = scale * (0.95D + noise(0, 47) * 0.25D);
			double radius = full * grow;
			int rings = c.detail ? 7 : 4;
			int segs = c.detail ? 40 : 24;
			// Random phases for the 3-, 5- and 8-lobe ripples of the rim; the 8-lobe one also
			// drifts with age.
			double a1 = noise(1, 53) * 6.28D, a2 = noise(2, 53) * 6.28D, a3 = noise(3, 53) * 6.28D;
			// Dome height, highest at the centre through 1 - rho^2, lowered by up to 55% as the
			// wax sets and rising as the pool grows.
			double dome = 0.055D * scale * (1.0D - 0.55D * set) * (0.4D + 0.6D * grow);
			// Centred slightly ahead of the feet.
			Vector3d centre = feet.func_178787_e(fwd.func_186678_a(0.05D * scale));
			Mesh disc = new Mesh(rings + 1, segs + 1);
			int[] bias = new int[rings + 1];
			double combU = HoneyMeltMath.combU(0.075D), combV = HoneyMeltMath.combV(0.075D);
			for (int i = 0; i <= rings; i++) {
				double rho = i / (double) rings;
				// Row centres sit one block below the pool, so Mesh.normal turns the quads upward.
				disc.rowCenter[i] = centre.func_72441_c(0.0D, -1.0D, 0.0D);
				// Outer rings shade one step darker.
				bias[i] = rho > 0.80D ? -1 : 0;
				for (int j = 0; j <= segs; j++) {
					double phi = 2.0D * Math.PI * j / segs;
					double lobe = 1.0D + 0.12D * Math.sin(3.0D * phi + a1) + 0.07D * Math.sin(5.0D * phi + a2) + 0.045D * Math.sin(8.0D * phi + a3 + age * 0.02D);
					double r = radius * rho * lobe;
					double x = centre.field_72450_a + Math.cos(phi) * r;
					double z = centre.field_72449_c + Math.sin(phi) * r;
					double y = ground + 0.014D + dome * (1.0D - rho * rho);
					int k = i * (segs + 1) + j;
					disc.pos[k] = new Vector3d(x, y, z);
					// Fill UVs are planar around the pool centre and scroll slowly with age until
					// the wax sets.
					disc.us[k] = (float) ((x - centre.field_72450_a) * 1.1D);
					disc.vs[k] = (float) ((z - centre.field_72449_c) * 1.1D + age * 0.01D * (1.0D - set));
					if (comb) {
						disc.us[k] = (float) ((x - centre.field_72450_a) * combU);
						disc.vs[k] = (float) ((z - centre.field_72449_c) * combV);
						// Comb alpha rises from 0.18 to 1 with set and fades out over the last 18%
						// of the radius.
						disc.alphas[k] = (0.18D + 0.82D * set) * fade * (1.0D - HoneyMeltMath.smoothstep(0.82D, 1.0D, rho));
					}
				}
			}
			if (comb) {
				disc.overlay(c);
				return;
			}
			// Pool colour runs from honey to wax as set goes from 0 to 1, the opposite of the
			// body's blend direction.
			int[] steps = blend(HONEY_STEPS, WAX_STEPS, set);
			double alpha = (0.86D + 0.14D * set) * fade;
			disc.fill(c, steps, alpha, bias);
			// Dark skirt from the pool rim down to the ground.
			Mesh skirt = new Mesh(2, segs + 1);
			for (int j = 0; j <= segs; j++) {
				// The top row hugs the rim just outside it; the bottom row reaches just above the
				// ground and 0.03 * scale further out, closing the gap under the rim.
				Vector3d edge = disc.pos[rings * (segs + 1) + j];
				Vector3d outward = unit(new Vector3d(edge.field_72450_a - centre.field_72450_a, 0.0D, edge.field_72449_c - centre.field_72449_c), fwd);
				skirt.pos[j] = edge.func_178787_e(outward.func_186678_a(0.004D));
				skirt.pos[segs + 1 + j] = new Vector3d(edge.field_72450_a, ground + 0.003D, edge.field_72449_c).func_178787_e(outward.func_186678_a(0.030D * scale));
			}
			// normal averages these two centres to a point 0.01 above ground in the middle, so
			// skirt quads face away from the pool centre.
			skirt.rowCenter[0] = new Vector3d(centre.field_72450_a, ground + 0.02D, centre.field_72449_c);
			skirt.rowCenter[1] = new Vector3d(centre.field_72450_a, ground, centre.field_72449_c);
			skirt.solid(c, OUTLINE, alpha);
		}

		/** Two specular patches on the pool surface. */
		void puddleGloss(Ctx c, float age, double set, double fade) {
			double grow = HoneyMeltMath.puddle(age);
			// Gloss fades in while the pool's growth goes from 0.15 to 0.45 and fades out as the
			// wax sets.
			double alpha = 0.80D * (1.0D - set) * fade * HoneyMeltMath.smoothstep(0.15D, 0.45D, grow);
			if (alpha <= 0.02D)
				return;
			// Radius, dome and centre repeat puddle's formulas so the marks follow the pool
			// surface.
			double radius = scale * (0.95D + noise(0, 47) * 0.25D) * grow;
			double dome = 0.055D * scale * (1.0D - 0.55D * set) * (0.4D + 0.6D * grow);
			// toward points at the key light projected onto the ground; along is horizontal and
			// perpendicular to it.
			Vector3d toward = unit(new Vector3d(LX, 0.0D, LZ), fwd);
			Vector3d along = new Vector3d(-toward.field_72449_c, 0.0D, toward.field_72450_a);
			Vector3d centre = feet.func_178787_e(fwd.func_186678_a(0.05D * scale));
			// Each mark holds distance from centre, sideways offset, half-length and half-width,
			// all as fractions of the radius.
			double[][] marks = {{0.42D, 0.0D, 0.34D, 0.075D}, {0.68D, 0.18D, 0.16D, 0.045D}};
			for (double[] mark : marks) {
				double rho = mark[0];
				Vector3d at = centre.func_178787_e(toward.func_186678_a(radius * rho)).func_178787_e(along.func_186678_a(radius * mark[1]));
				// Height is the dome at that rho plus 0.006, so the mark sits above the pool.
				at = new Vector3d(at.field_72450_a, ground + 0.014D + dome * (1.0D - rho * rho) + 0.006D, at.field_72449_c);
				double length = radius * mark[2], width = radius * mark[3];
				Vector3d a0 = at.func_178787_e(along.func_186678_a(-length)).func_178787_e(toward.func_186678_a(-width));
				Vector3d a1 = at.func_178787_e(along.func_186678_a(-length)).func_178787_e(toward.func_186678_a(width));
				Vector3d b1 = at.func_178787_e(along.func_186678_a(length)).func_178787_e(toward.func_186678_a(width));
				Vector3d b0 = at.func_178787_e(along.func_186678_a(length)).func_178787_e(toward.func_186678_a(-width));
				int a = (int) (255 * alpha);
				c.vertex(a0, 0xFFFFFF, a, 0.0F, 0.0F);
				c.vertex(a1, 0xFFFFFF, a, 1.0F, 0.0F);
				c.vertex(b1, 0xFFFFFF, a, 1.0F, 1.0F);
				c.vertex(b0, 0xFFFFFF, a, 0.0F, 1.0F);
			}
		}

		/** Bees flying out of the body. */
		void bees(Ctx c, float age, double m) {
			for (int k = 0; k < BEES; k++) {
				// Each bee emerges 2 + 10 * noise ticks after start and flies for up to 46 ticks.
				double emerge = 2.0D + noise(k, 59) * 10.0D;
				double t = age - emerge;
				if (t < 0.0D || t > 46.0D)
					continue;
				// Fades in over 3 ticks and out between 34 and 46 ticks of flight.
				double alpha = Math.min(1.0D, t / 3.0D) * (1.0D - HoneyMeltMath.smoothstep(34.0D, 46.0D, t));
				if (alpha <= 0.02D)
					continue;
				Vector3d at = beeAt(k, t, emerge);
				// Heading is a central difference of the path half a tick either side.
				Vector3d heading = unit(beeAt(k, t + 0.5D, emerge).func_178788_d(beeAt(k, t - 0.5D, emerge)), fwd);
				// Size never drops below that for scale 0.8; the flap phase runs with age and
				// differs per bee.
				bee(c, at, heading, 0.075D * Math.max(0.8D, scale), age * 2.7D + k, alpha);
			}
		}

		/** Flight path of a bee leaving the body surface. */
		Vector3d beeAt(int k, double t, double emerge) {
			// The start point lies on the body envelope, at least 0.12 out, at the melt state of
			// the emerge time, so it stays fixed while the bee flies.
			double theta = noise(k, 61) * Math.PI * 2.0D;
			double y = 0.90D + noise(k, 67) * 0.60D;
			double r = Math.max(0.12D, HoneyMeltMath.envelope(theta, y));
			Vector3d origin = world(HoneyMeltMath.deform(r * Math.cos(theta), y, r * Math.sin(theta), HoneyMeltMath.melt(emerge), seed), 0.0D);
			Vector3d out = unit(right.func_186678_a(Math.cos(theta)).func_178787_e(fwd.func_186678_a(Math.sin(theta))), fwd);
			Vector3d side = new Vector3d(-out.field_72449_c, 0.0D, out.field_72450_a);
			double tc = Math.max(0.0D, t);
			// Outward distance 0.085 t - 0.0006 t^2 keeps growing until about 71 ticks, past the
			// 46-tick flight, reaching about 2.64 at t = 46. Height rises 0.03 per tick with a
			// 0.22 bob, and the side term sways up to 0.35 across the path.
			return origin
					.func_178787_e(out.func_186678_a(0.085D * tc - 0.0006D * tc * tc))
					.func_72441_c(0.0D, 0.030D * tc + 0.22D * Math.sin(tc * 0.23D + k), 0.0D)
					.func_178787_e(side.func_186678_a(0.35D * Math.sin(tc * 0.16D + k * 2.0D)));
		}
	}

	/**
	 * Per-melt drawing state: the camera-relative matrix, the current pass's buffer and the camera
	 * position, plus the outline width and detail flag that Melt.draw fills in.
	 */
	static final class Ctx {
		final Matrix4f matrix;
		final IVertexBuilder builder;
		final Vector3d camera;
		final float tint;
		double outline;
		boolean detail = true;

		Ctx(Matrix4f matrix, IVertexBuilder builder, Vector3d camera, float tint) {
			this.matrix = matrix;
			this.builder = builder;
			this.camera = camera;
			this.tint = tint;
		}

		/**
		 * Each channel is scaled by tint and clamped to 0..255, so 0xF4AE34 with tint 0.5 becomes
		 * 122, 87, 26; alpha is clamped too, so values derived from fades may arrive out of range.
		 */
		void vertex(Vector3d p, int rgb, int alpha, float u, float v) {
			int r = MathHelper.func_76125_a((int) (((rgb >> 16) & 0xFF) * tint), 0, 255);
			int g = MathHelper.func_76125_a((int) (((rgb >> 8) & 0xFF) * tint), 0, 255);
			int b = MathHelper.func_76125_a((int) ((rgb & 0xFF) * tint), 0, 255);
			builder.func_227888_a_(matrix, (float) p.field_72450_a, (float) p.field_72448_b, (float) p.field_72449_c).func_225586_a_(r, g, b, MathHelper.func_76125_a(alpha, 0, 255)).func_225583_a_(u, v).func_181675_d();
		}
	}

	/**
	 * A rows x cols grid of world-space points drawn as quads with flat,
	 * outward-flipped normals.
	 */
	static final class Mesh {
		/**
		 * Points are row-major, point (i, j) at index i * cols + j. Grids built here repeat the
		 * first column at the end so UVs run their full range across the seam.
		 */
		final int rows, cols;
		final Vector3d[] pos;
		/**
		 * One centre per row; normal and emit measure outward from it.
		 */
		final Vector3d[] rowCenter;
		final float[] us;
		final float[] vs;
		/**
		 * Per-point alphas, read only by overlay.
		 */
		final double[] alphas;

		Mesh(int rows, int cols) {
			this.rows = rows;
			this.cols = cols;
			this.pos = new Vector3d[rows * cols];
			this.rowCenter = new Vector3d[rows];
			this.us = new float[rows * cols];
			this.vs = new float[rows * cols];
			this.alphas = new double[rows * cols];
		}

		/**
		 * phi 0 is the top pole (+ry) and pi the bottom; quads touching a pole have two coincident
		 * corners and draw as triangles.
		 */
		static Mesh ellipsoid(Vector3d centre, double rxz, double ry, int lat, int lon) {
			Mesh mesh = new Mesh(lat + 1, lon + 1);
			for (int i = 0; i <= lat; i++) {
				double phi = Math.PI * i / lat;
				mesh.rowCenter[i] = centre;
				for (int j = 0; j <= lon; j++) {
					double theta = 2.0D * Math.PI * j / lon;
					int k = i * (lon + 1) + j;
					mesh.pos[k] = centre.func_72441_c(Math.sin(phi) * Math.cos(theta) * rxz, Math.cos(phi) * ry, Math.sin(phi) * Math.sin(theta) * rxz);
					mesh.us[k] = (float) j / lon;
					mesh.vs[k] = (float) i / lat;
				}
			}
			return mesh;
		}

		/** Tube along a polyline using parallel-transport frames. */
		static Mesh tube(Vector3d[] points, double[] radii, int sides, double flow) {
			int count = points.length;
			Mesh mesh = new Mesh(count, sides + 1);
			double along = 0.0D;
			// The first tangent defaults to straight down; the first side vector crosses with X
			// instead of Y when the tangent is within about 18 degrees of vertical, where a cross
			// with Y would nearly vanish.
			Vector3d tangent = unit(points[Math.min(1, count - 1)].func_178788_d(points[0]), new Vector3d(0.0D, -1.0D, 0.0D));
			Vector3d r = unit(tangent.func_72431_c(Math.abs(tangent.field_72448_b) > 0.95D ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D)), new Vector3d(1.0D, 0.0D, 0.0D));
			for (int i = 0; i < count; i++) {
				// Tangents span the neighbours on both sides (one-sided at the ends); r is
				// re-orthogonalised against each new tangent, carrying the frame along without
				// sudden twists.
				Vector3d t = unit(points[Math.min(count - 1, i + 1)].func_178788_d(points[Math.max(0, i - 1)]), tangent);
				r = unit(r.func_178788_d(t.func_186678_a(r.func_72430_b(t))), r);
				Vector3d up = unit(t.func_72431_c(r), new Vector3d(0.0D, 0.0D, 1.0D));
				tangent = t;
				mesh.rowCenter[i] = points[i];
				// along accumulates arc length, so v spaces the texture evenly at 2.5 repeats per
				// block while flow scrolls it.
				if (i > 0)
					along += points[i].func_72438_d(points[i - 1]);
				for (int j = 0; j <= sides; j++) {
					double angle = 2.0D * Math.PI * j / sides;
					int k = i * (sides + 1) + j;
					mesh.pos[k] = points[i].func_178787_e(r.func_186678_a(Math.cos(angle) * radii[i])).func_178787_e(up.func_186678_a(Math.sin(angle) * radii[i]));
					mesh.us[k] = (float) j / sides;
					mesh.vs[k] = (float) (along * 2.5D - flow);
				}
			}
			return mesh;
		}

		/**
		 * Alpha is quantised first; 2 or less (alpha below about 0.012) draws nothing. Each quad's
		 * colour is the ramp entry for its normal, shifted by rowBias of its outer row and clamped
		 * to 0..3.
		 */
		void fill(Ctx c, int[] steps, double alpha, int[] rowBias) {
			int al = (int) (255 * alpha);
			if (al <= 2)
				return;
			for (int i = 0; i + 1 < rows; i++)
				for (int j = 0; j + 1 < cols; j++) {
					int[] q = quad(i, j);
					Vector3d n = normal(q, i);
					if (n == null)
						continue;
					int step = celStep(n);
					if (rowBias != null)
						step = MathHelper.func_76125_a(step + rowBias[i + 1], 0, 3);
					emit(c, q, n, steps[step], al, false, 0.0D, i);
				}
		}

		/** Single flat colour, no cel shading. */
		void solid(Ctx c, int rgb, double alpha) {
			int al = (int) (255 * alpha);
			if (al <= 2)
				return;
			for (int i = 0; i + 1 < rows; i++)
				for (int j = 0; j + 1 < cols; j++) {
					int[] q = quad(i, j);
					Vector3d n = normal(q, i);
					if (n == null)
						continue;
					emit(c, q, n, rgb, al, false, 0.0D, i);
				}
		}

		/**
		 * Draws a shell of the same quads in the outline colour, wound the other way and pushed
		 * out by width from each row centre, so it surrounds the fill.
		 */
		void outline(Ctx c, double width, double alpha) {
			int al = (int) (255 * alpha);
			if (al <= 2)
				return;
			for (int i = 0; i + 1 < rows; i++)
				for (int j = 0; j + 1 < cols; j++) {
					int[] q = quad(i, j);
					Vector3d n = normal(q, i);
					if (n == null)
						continue;
					emit(c, q, n, OUTLINE, al, true, width, i);
				}
		}

		/** White textured overlay with per-vertex alpha. */
		void overlay(Ctx c) {
			// Quads whose four corners are all nearly transparent are skipped; normal still runs
			// for the rest so their winding faces outward.
			for (int i = 0; i + 1 < rows; i++)
				for (int j = 0; j + 1 < cols; j++) {
					int[] q = quad(i, j);
					if (alphas[q[0]] < 0.01D && alphas[q[1]] < 0.01D && alphas[q[2]] < 0.01D && alphas[q[3]] < 0.01D)
						continue;
					if (normal(q, i) == null)
						continue;
					for (int k = 0; k < 4; k++) {
						int idx = q[k];
						c.vertex(pos[idx], 0xFFFFFF, (int) (255 * alphas[idx]), us[idx], vs[idx]);
					}
				}
		}

		/** Corner indices of the grid cell at (i, j). */
		private int[] quad(int i, int j) {
			// Corners go around the cell: (i,j), (i,j+1), (i+1,j+1), (i+1,j).
			int j1 = j + 1;
			return new int[] {i * cols + j, i * cols + j1, (i + 1) * cols + j1, (i + 1) * cols + j};
		}

		/** Flat normal of an outward-flipped quad, or null if degenerate. */
		private Vector3d normal(int[] q, int row) {
			// The cross product of the two diagonals gives a facing even for quads with two
			// coincident corners, as at ellipsoid poles.
			Vector3d d0 = pos[q[2]].func_178788_d(pos[q[0]]);
			Vector3d d1 = pos[q[3]].func_178788_d(pos[q[1]]);
			Vector3d n = d0.func_72431_c(d1);
			double len = n.func_72433_c();
			if (len < 1.0e-10D)
				return null;
			n = n.func_186678_a(1.0D / len);
			Vector3d mid = pos[q[0]].func_178787_e(pos[q[1]]).func_178787_e(pos[q[2]]).func_178787_e(pos[q[3]]).func_186678_a(0.25D);
			// Outward is judged from the quad's middle against the midpoint of its two row
			// centres; if the normal points the other way, corners 1 and 3 are swapped in the
			// caller's array, reversing the winding emit and overlay then use.
			Vector3d out = mid.func_178788_d(rowCenter[row].func_178787_e(rowCenter[Math.min(rows - 1, row + 1)]).func_186678_a(0.5D));
			if (n.func_72430_b(out) < 0.0D) {
				int t = q[1];
				q[1] = q[3];
				q[3] = t;
				n = n.func_186678_a(-1.0D);
			}
			return n;
		}

		/**
		 * inward reads q as 0, 3, 2, 1, reversing the winding. push moves each corner away from
		 * its own row's centre (row idx / cols), falling back to the quad normal at that centre.
		 */
		private void emit(Ctx c, int[] q, Vector3d n, int rgb, int alpha, boolean inward, double push, int row) {
			for (int k = 0; k < 4; k++) {
				int idx = q[inward ? ((4 - k) % 4) : k];
				Vector3d p = pos[idx];
				if (push > 0.0D) {
					int r = idx / cols;
					Vector3d dir = unit(p.func_178788_d(rowCenter[r]), n);
					p = p.func_178787_e(dir.func_186678_a(push));
				}
				c.vertex(p, rgb, alpha, us[idx], vs[idx]);
			}
		}
	}

	/**
	 * light maps the cosine to 0..1. A face pointing straight up gives 0.5 + 0.5 * 0.92 = 0.96,
	 * step 2; only faces almost along the key light pass 0.975 for step 3; straight down gives
	 * 0.04, step 0.
	 */
	static int celStep(Vector3d n) {
		double light = 0.5D + 0.5D * (n.field_72450_a * LX + n.field_72448_b * LY + n.field_72449_c * LZ);
		return light > 0.975D ? 3 : light > 0.66D ? 2 : light > 0.42D ? 1 : 0;
	}

	/**
	 * b needs at least a.length entries; lerpColor clamps t.
	 */
	static int[] blend(int[] a, int[] b, double t) {
		int[] out = new int[a.length];
		for (int i = 0; i < a.length; i++)
			out[i] = lerpColor(a[i], b[i], t);
		return out;
	}

	/**
	 * Each 8-bit channel is mixed separately with rounding: 164 and 185 at t = 0.5 give 174.5,
	 * rounded to 175. Bits above the low 24 are dropped.
	 */
	static int lerpColor(int a, int b, double t) {
		double f = MathHelper.func_151237_a(t, 0.0D, 1.0D);
		int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * f);
		int g = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * f);
		int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
		return (r << 16) | (g << 8) | bl;
	}

	/**
	 * Near-zero vectors return the caller's fallback instead of dividing by a tiny length; every
	 * frame construction in this class supplies one.
	 */
	static Vector3d unit(Vector3d v, Vector3d fallback) {
		double length = v.func_72433_c();
		return length < 1.0e-8D ? fallback : v.func_186678_a(1.0D / length);
	}

	/**
	 * Rodrigues rotation about axis, which must be unit length; the caller in plates passes a
	 * vector from unit.
	 */
	static Vector3d rotate(Vector3d v, Vector3d axis, double angle) {
		double cos = Math.cos(angle), sin = Math.sin(angle);
		return v.func_186678_a(cos).func_178787_e(axis.func_72431_c(v).func_186678_a(sin)).func_178787_e(axis.func_186678_a(axis.func_72430_b(v) * (1.0D - cos)));
	}

	/** Camera-facing quad centred on a point (sparkles, glints). */
	static void billboard(Ctx c, Vector3d at, Vector3d up, double length, double width, int rgb, double alpha) {
		// side is perpendicular to up and the view, along to the view and side, so the quad faces
		// the camera with its long axis as close to up as possible. length and width are
		// half-extents.
		Vector3d view = unit(c.camera.func_178788_d(at), new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d side = unit(up.func_72431_c(view), new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d along = unit(view.func_72431_c(side), up);
		int a = (int) (255 * alpha);
		c.vertex(at.func_178787_e(side.func_186678_a(-width)).func_178787_e(along.func_186678_a(-length)), rgb, a, 0.0F, 1.0F);
		c.vertex(at.func_178787_e(side.func_186678_a(width)).func_178787_e(along.func_186678_a(-length)), rgb, a, 1.0F, 1.0F);
		c.vertex(at.func_178787_e(side.func_186678_a(width)).func_178787_e(along.func_186678_a(length)), rgb, a, 1.0F, 0.0F);
		c.vertex(at.func_178787_e(side.func_186678_a(-width)).func_178787_e(along.func_186678_a(length)), rgb, a, 0.0F, 0.0F);
	}

	/** Hexagonal plate prism. Pass 0 = wax/honey faces with dark sides, pass 1 = comb texture on the top face. */
	static void hexPlate(Ctx c, Vector3d at, Vector3d normal, Vector3d tangent, double radius, double thickness, double fade, int pass) {
		// Frame: n from normal, t as tangent with its n part removed, b = n x t. Top and bottom
		// hex rings lie half the thickness either side of at; the inner ring at 66% radius sits
		// 0.15 thickness above the top, forming a raised centre.
		Vector3d n = unit(normal, new Vector3d(0.0D, 1.0D, 0.0D));
		Vector3d t = unit(tangent.func_178788_d(n.func_186678_a(tangent.func_72430_b(n))), new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d b = n.func_72431_c(t);
		Vector3d[] top = new Vector3d[6];
		Vector3d[] bottom = new Vector3d[6];
		Vector3d[] inner = new Vector3d[6];
		Vector3d topCentre = at.func_178787_e(n.func_186678_a(thickness * 0.5D));
		for (int i = 0; i < 6; i++) {
			double angle = Math.PI / 3.0D * i;
			Vector3d d = t.func_186678_a(Math.cos(angle)).func_178787_e(b.func_186678_a(Math.sin(angle)));
			top[i] = topCentre.func_178787_e(d.func_186678_a(radius));
			bottom[i] = at.func_178787_e(n.func_186678_a(-thickness * 0.5D)).func_178787_e(d.func_186678_a(radius));
			inner[i] = topCentre.func_178787_e(n.func_186678_a(thickness * 0.15D)).func_178787_e(d.func_186678_a(radius * 0.66D));
		}
		int alpha = (int) (255 * fade);
		if (pass == 1) {
			// One comb cell of the texture is fanned over the top face.
			for (int i = 0; i < 6; i++) {
				// Each of the six fan triangles is sent as four corners with the third repeated;
				// edge corners sit 0.002 and the centre 0.16 thickness above the top face, clear
				// of the filled geometry.
				int j = (i + 1) % 6;
				double a0 = Math.PI / 6.0D + Math.PI / 3.0D * i;
				double a1 = Math.PI / 6.0D + Math.PI / 3.0D * j;
				float cu = 0.125F, cv = 1.0F / 12.0F;
				float su = 0.137F, sv = 0.158F;
				c.vertex(topCentre.func_178787_e(n.func_186678_a(thickness * 0.16D)), 0xFFFFFF, alpha, cu, cv);
				c.vertex(top[i].func_178787_e(n.func_186678_a(0.0020D)), 0xFFFFFF, alpha, cu + su * (float) Math.cos(a0), cv + sv * (float) Math.sin(a0));
				c.vertex(top[j].func_178787_e(n.func_186678_a(0.0020D)), 0xFFFFFF, alpha, cu + su * (float) Math.cos(a1), cv + sv * (float) Math.sin(a1));
				c.vertex(top[j].func_178787_e(n.func_186678_a(0.0020D)), 0xFFFFFF, alpha, cu + su * (float) Math.cos(a1), cv + sv * (float) Math.sin(a1));
			}
			return;
		}
		// Top and bottom are shaded by how their normals face the key light; the side walls always
		// use OUTLINE.
		int faceStep = celStep(n);
		int backStep = celStep(n.func_186678_a(-1.0D));
		Vector3d centreUp = topCentre.func_178787_e(n.func_186678_a(thickness * 0.15D));
		for (int i = 0; i < 6; i++) {
			int j = (i + 1) % 6;
			// Per sector: an outer bevel in wax, a honey triangle (last corner doubled) rising to
			// centreUp, a bottom triangle, and a side wall.
			face(c, new Vector3d[] {top[i], top[j], inner[j], inner[i]}, n, WAX_STEPS[Math.min(3, faceStep)], alpha);
			face(c, new Vector3d[] {inner[i], inner[j], centreUp, centreUp}, n, HONEY_STEPS[Math.min(3, faceStep)], alpha);
			face(c, new Vector3d[] {bottom[j], bottom[i], at.func_178787_e(n.func_186678_a(-thickness * 0.5D)), at.func_178787_e(n.func_186678_a(-thickness * 0.5D))}, n.func_186678_a(-1.0D), WAX_STEPS[backStep], alpha);
			// The side normal points from the top centre to the middle of that edge.
			Vector3d sideN = unit(top[i].func_178787_e(top[j]).func_186678_a(0.5D).func_178788_d(topCentre), t);
			face(c, new Vector3d[] {top[i], bottom[i], bottom[j], top[j]}, sideN, OUTLINE, alpha);
		}
	}

	/** Quad with its winding flipped to face along out. */
	static void face(Ctx c, Vector3d[] q, Vector3d out, int rgb, int alpha) {
		// Facing is taken from the diagonals' cross product; if it opposes out, corners are read
		// 0, 3, 2, 1. UVs cover the 0..0.5 corner of the texture.
		Vector3d n = q[2].func_178788_d(q[0]).func_72431_c(q[3].func_178788_d(q[1]));
		boolean forward = n.func_72430_b(out) >= 0.0D;
		for (int k = 0; k < 4; k++) {
			Vector3d p = q[forward ? k : ((4 - k) % 4)];
			c.vertex(p, rgb, alpha, (k == 1 || k == 2) ? 0.5F : 0.0F, k >= 2 ? 0.5F : 0.0F);
		}
	}

	/** Box-bodied bee with two flapping wings. */
	static void bee(Ctx c, Vector3d at, Vector3d heading, double size, double flap, double alpha) {
		// Frame: f along heading, r = f x up, u = r x f; for a vertical heading r falls back to X
		// and u follows from it.
		Vector3d f = unit(heading, new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d r = unit(f.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D)), new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d u = r.func_72431_c(f);
		double hl = size, hw = size * 0.45D, hh = size * 0.45D;
		int a = (int) (255 * alpha);
		// Corners of the body box.
		Vector3d[] corner = new Vector3d[8];
		for (int i = 0; i < 8; i++) {
			// Bit 0 of i picks back or front, bit 1 left or right, bit 2 bottom or top; half-sizes
			// are size along f and 0.45 * size across.
			corner[i] = at.func_178787_e(f.func_186678_a((i & 1) == 0 ? -hl : hl)).func_178787_e(r.func_186678_a((i & 2) == 0 ? -hw : hw)).func_178787_e(u.func_186678_a((i & 4) == 0 ? -hh : hh));
		}
		// Four long sides; u is 0 at back corners and 0.5 at front ones, v runs 0 to 1.
		int[][] sides = {{0, 1, 5, 4}, {2, 6, 7, 3}, {4, 5, 7, 6}, {0, 2, 3, 1}};
		for (int[] s : sides) {
			c.vertex(corner[s[0]], 0xFFFFFF, a, (s[0] & 1) == 0 ? 0.0F : 0.5F, 0.0F);
			c.vertex(corner[s[1]], 0xFFFFFF, a, (s[1] & 1) == 0 ? 0.0F : 0.5F, 0.0F);
			c.vertex(corner[s[2]], 0xFFFFFF, a, (s[2] & 1) == 0 ? 0.0F : 0.5F, 1.0F);
			c.vertex(corner[s[3]], 0xFFFFFF, a, (s[3] & 1) == 0 ? 0.0F : 0.5F, 1.0F);
		}
		// Each end cap uses a single u (0.03 behind, 0.47 in front) at v 0.5.
		int[][] ends = {{0, 4, 6, 2}, {1, 3, 7, 5}};
		for (int[] s : ends) {
			float eu = (s[0] & 1) == 0 ? 0.03F : 0.47F;
			for (int k = 0; k < 4; k++)
				c.vertex(corner[s[k]], 0xFFFFFF, a, eu, 0.5F);
		}
		// The wing angle above horizontal swings between -0.2 and 0.9 radians with flap.
		double beat = 0.35D + 0.55D * Math.sin(flap);
		for (int side = -1; side <= 1; side += 2) {
			// Both wings start on top of the body 0.2 size ahead of its centre, reach 1.5 size out
			// and 0.9 size back, and use the right half of the texture.
			Vector3d root = at.func_178787_e(u.func_186678_a(hh)).func_178787_e(f.func_186678_a(size * 0.2D));
			Vector3d out = r.func_186678_a(side * Math.cos(beat)).func_178787_e(u.func_186678_a(Math.sin(beat)));
			Vector3d tip = root.func_178787_e(out.func_186678_a(size * 1.5D));
			Vector3d back = f.func_186678_a(-size * 0.9D);
			c.vertex(root, 0xFFFFFF, a, 0.5F, 0.0F);
			c.vertex(tip, 0xFFFFFF, a, 1.0F, 0.0F);
			c.vertex(tip.func_178787_e(back), 0xFFFFFF, a, 1.0F, 1.0F);
			c.vertex(root.func_178787_e(back), 0xFFFFFF, a, 0.5F, 1.0F);
		}
	}

	/** Private RenderType family for the effect's passes. */
	static final class HoneyTypes extends RenderType {
		/**
		 * Subclassing gives access to RenderType's protected factory and state fields used below.
		 */
		private HoneyTypes(String name, VertexFormat format, int mode, int buffer, boolean crumbling, boolean sorting, Runnable setup, Runnable clear) {
			super(name, format, mode, buffer, crumbling, sorting, setup, clear);
		}

		/** Opaque quads for the cel-shaded geometry. */
		static RenderType solid(String name, ResourceLocation texture) {
			// Quads (mode 7) with a 262144-byte buffer and sorting off; the other two factories
			// use smaller buffers and turn sorting on.
			return func_228633_a_(name, DefaultVertexFormats.field_227851_o_, 7, 262144, false, false,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(field_228515_g_)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228534_z_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228495_E_)
							.func_228728_a_(false));
		}

		/** Sorted quad overlay (comb, gloss), optionally culled. */
		static RenderType overlay(String name, ResourceLocation texture, boolean culled) {
			// The culled flag swaps one state constant: COMB passes true, GLOSS false.
			return func_228633_a_(name, DefaultVertexFormats.field_227851_o_, 7, 65536, false, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(field_228515_g_)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(culled ? field_228534_z_ : field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228718_a_(field_228499_I_)
							.func_228727_a_(field_228496_F_)
							.func_228728_a_(false));
		}

		/** Double-sided quads for the bees. */
		static RenderType bee(String name, ResourceLocation texture) {
			// Smallest buffer, 16384 bytes, for the bee quads.
			return func_228633_a_(name, DefaultVertexFormats.field_227851_o_, 7, 16384, false, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(field_228515_g_)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228495_E_)
							.func_228728_a_(false));
		}
	}
}
