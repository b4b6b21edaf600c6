/*
 * Draws a cel-shaded Rasengan on the client. world() uses the entity state to choose between the
 * held ball and the impact sequence, and held() turns charge progress into the size, swirl speed,
 * wind and spike strength passed to orb(). ctx() builds a drawing context from the current pose,
 * including the camera position in the ball's local space and a detail tier picked from camera
 * distance. Every layer uses that camera position to shade and outline, and uses the tier to pick
 * its vertex, band and ray counts. Randomness comes only from hash() and stepHash() on the visual
 * seed, so a given seed and time always produce the same shapes.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.config.IceeRamenClientConfig;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// ============================================================================
//  RASENGAN RENDERER — ramp-shaded ball with inner orbits, surface streaks,
//  wind ribbons and spikes, plus a staged impact sequence.
// ============================================================================
@OnlyIn(Dist.CLIENT)
final class RasenganCel {
	/**
	 * Static helpers only; the class is never instantiated.
	 */
	private RasenganCel() {
	}

	// Tone ramp texture sampled by the cel render type.
	static final ResourceLocation RAMP = new ResourceLocation("iceeramen", "textures/entity/rasengan/rasengan_ramp.png");
	/**
	 * One render type built from the ramp texture; ctx() fetches its buffer, so every quad drawn
	 * through a context from this class goes to the same buffer.
	 */
	static final RenderType SOLID = GreatFireballCel.CelTypes.solid("iceeramen_rasengan_cel", RAMP);

	// Rows of the tone ramp.
	static final int ROW_ORB = 0;       // orb body
	static final int ROW_WIND = 1;      // wind blobs (shadeWind)
	static final int ROW_WIND_DEEP = 2; // impact puffs
	static final int ROW_DUST = 3;
	static final int ROW_FLASH = 4;     // white flash frame
	static final int ROW_INVERT = 5;    // inverted flash frame
	// Palette.
	static final int WHITE = 0xFFFFFF;
	static final int PALE_CYAN = 0xD0F4FF;
	static final int CYAN = 0x56BAFF;
	static final int BLUE = 0x3080F6;
	static final int OUTLINE = 0x1C44B8;
	static final int WIND_EDGE = 0x8CAEDC;
	static final int WIND_SHADOW = 0xC6DAF2;
	/**
	 * Dark colour used for the rays of the inverted flash frame's starburst.
	 */
	static final int NAVY = 0x0E142E;
	static final int DUST_EDGE = 0x5C4630;

	// orb() frame modes.
	static final int FRAME_NORMAL = 0;
	/**
	 * FRAME_WHITE shades by facing alone, while FRAME_INVERT keeps the swirl shading but uses the
	 * invert row and a white outline twice as thick.
	 */
	static final int FRAME_WHITE = 1;
	static final int FRAME_INVERT = 2;
	// Radius of the fully charged ball.
	static final float FINAL_RADIUS = 0.31F;

	/** Config gate: false when the classic Rasengan visuals are selected. */
	static boolean enabled() {
		return !IceeRamenClientConfig.classicRasenganVisuals();
	}

	// === Size ramp ============================================================
	// Ball radius for a charge value: grows from 0.055 to FINAL_RADIUS over
	// charge 0.28..1.
	static double chargedRadius(float charge) {
		// smooth() clamps, so charges below 0.28 hold 0.055 and charges at or above 1 hold 0.31.
		// Example: charge 0.64 gives (0.36/0.72)=0.5, which smooths to 0.5, for a radius of
		// 0.055+0.255*0.5=0.1825.
		float grow = smooth((charge - 0.28F) / 0.72F);
		return 0.055 + (FINAL_RADIUS - 0.055) * grow;
	}

	// === Held dispatch =========================================================

	/** Charging or armed ball; states 1 and 4 are drawn fully armed. */
	static void held(UzumakiJutsuEntities.RasenganEntity e, MatrixStack ps, IRenderTypeBuffer buf,
	                 float pt, float scale) {
		int st = e.getState();
		float life = e.field_70173_aa + pt;
		float charge = e.getChargeProgress(pt);
		// States 1 and 4 skip the charge ramps and use fixed full values, even if the stored
		// charge is lower.
		boolean ready = st == 1 || st == 4;
		int seed = e.getVisualSeed();
		GreatFireballCel.Ctx ctx = ctx(ps, buf);
		// While charging, formation ribbons gather around the ball.
		if (!ready) {
			double shellR = chargedRadius(charge);
			// The formation ring sits at 1.5 times the shell radius, but never below
			// 0.55*0.31=0.1705. Example: at charge 0.28 the shell is 0.055, so 0.0825 loses to
			// 0.1705.
			double formR = Math.max(shellR * 1.5, FINAL_RADIUS * 0.55);
			formation(ctx, life, seed, formR * scale, charge);
		}
		// Wind ribbons start at charge 0.45 and reach the full 1.22 orbit factor at 0.85. Example:
		// charge 0.65 gives 0.5 and smooths to 0.5, so windUp is 0.61. At zero, orb() skips the
		// ribbons.
		float windUp = ready ? 1.22F : 1.22F * smooth((charge - 0.45F) / 0.40F);
		// Passed to orb() as spike strength, so an uncharged ball draws no spikes.
		float illum = ready ? 1.0F : smooth(charge);
		// Spin rises from 0.8 to 1.2 while charging, then jumps to 1.25 once armed.
		orb(ctx, life, seed, chargedRadius(charge) * scale,
				ready ? 1.25F : 0.8F + 0.4F * charge, windUp, illum, FRAME_NORMAL);
	}

	// === World dispatch ========================================================
	/** World render: the held ball, or for states 2 and 3 the impact, drawn
	 *  slightly back along the look direction. */
	static void world(UzumakiJutsuEntities.RasenganEntity e, MatrixStack ps, IRenderTypeBuffer buf,
	                  float pt, double px, double py, double pz) {
		int st = e.getState();
		// Opens a pose-stack entry so the translations below stay local; the matching call at the
		// end closes it.
		ps.func_227860_a_();
		ps.func_227861_a_(px, py, pz);
		if (st == 2 || st == 3) {
			// State 3 adds 16, the blastTicks passed below, so impact() goes straight to the
			// puffs-only tail.
			float age = e.getPhaseAge(pt) + (st == 3 ? 16 : 0);
			Vector3d look = e.getLookDirection();
			// Backs the impact off 0.42 blocks against the look direction.
			ps.func_227861_a_(-look.field_72450_a * 0.42, -look.field_72448_b * 0.42, -look.field_72449_c * 0.42);
			GreatFireballCel.Ctx ctx = ctx(ps, buf);
			// The impact always uses the full radius, whatever the charge was. Blast and bore
			// ticks of 16 and 14 make the puffs end around age 30.
			impact(ctx, age, e.getVisualSeed(), FINAL_RADIUS,
					new double[]{look.field_72450_a, look.field_72448_b, look.field_72449_c},
					16, 14);
		} else {
			held(e, ps, buf, pt, 1.0F);
		}
		ps.func_227865_b_();
	}

	// === Matrix -> Ctx: camera position recovered from the inverted pose,
	//     drawing into the ball's own ramp buffer ================================
	static GreatFireballCel.Ctx ctx(MatrixStack stack, IRenderTypeBuffer buf) {
		// Pose matrix mapping ball-local space into the view space, where the camera sits at the
		// origin.
		Matrix4f m = stack.func_227866_c_().func_227870_a_();
		Matrix4f inv = m.func_226601_d_();
		double cx = 0;
		double cy = 0;
		double cz = 0;
		// If the matrix cannot be inverted, the camera stays at the local origin, giving a
		// distance of 0.
		if (inv.func_226600_c_()) {
			Vector4f o = new Vector4f(0, 0, 0, 1);
			// Sending the view-space origin through the inverse gives the camera position in
			// ball-local space. A w near zero is replaced by 1 to avoid dividing by it.
			o.func_229372_a_(inv);
			float w = Math.abs(o.func_195915_d()) < 1.0e-6F ? 1.0F : o.func_195915_d();
			cx = o.func_195910_a() / w;
			cy = o.func_195913_b() / w;
			cz = o.func_195914_c() / w;
		}
		double dist = Math.sqrt(cx * cx + cy * cy + cz * cz);
		// Detail tier comes from the camera's distance to the ball centre.
		GreatFireballCel.Ctx ctx = new GreatFireballCel.Ctx(m, cx, cy, cz, GreatFireballCel.tierFor(dist), 1.0F);
		ctx.b = buf.getBuffer(SOLID);
		return ctx;
	}

	// === Primitives ============================================================
	/** Outline width scale: a share of the radius, but never thinner than a
	 *  distance-based minimum. */
	static float outlineFor(GreatFireballCel.Ctx c, double depth, double fraction) {
		double dist = Math.sqrt(c.camX * c.camX + c.camY * c.camY + c.camZ * c.camZ);
		// Example: radius 0.31 with fraction 0.035 gives 0.01085, but at distance 10 the floor
		// 10*0.0022=0.022 wins. The result is then divided by the context's outline value, floored
		// at 1e-4.
		double world = Math.max(depth * fraction, dist * 0.0022);
		return (float) (world / Math.max(1.0e-4, c.outline));
	}

	/** Shaded ball body. FRAME_NORMAL adds inner orbits, streaks, wind ribbons
	 *  and spikes; FRAME_WHITE and FRAME_INVERT draw only the flash body. */
	static void orb(GreatFireballCel.Ctx c, float life, int seed, double radius,
	                float spin, float windAmount, float flash, int frame) {
		// A ball this small is not drawn at all, including its detail layers.
		if (radius <= 0.004) {
			return;
		}
		// Tier 0 uses an 18x30 mesh, tier 1 uses 13x22 and any other tier uses 9x14.
		int lat = c.tier == 0 ? 18 : c.tier == 1 ? 13 : 9;
		int lon = c.tier == 0 ? 30 : c.tier == 1 ? 22 : 14;
		GreatFireballCel.Blob b = GreatFireballCel.buildBlob(lat, lon, 0, 0, 0,
				radius, 1.0, 0.022, life * 0.42 + (seed & 63), Double.NaN);
		int n = b.count();
		// Per-vertex ramp coordinates, one per blob vertex, in the context's scratch array.
		float[] u = c.scratch(n);
		// facing term plus a rotating swirl pattern
		float yaw = life * 0.21F * spin + (seed & 255) * 0.07F;
		float cyaw = MathHelper.func_76134_b(yaw);
		float syaw = MathHelper.func_76126_a(yaw);
		for (int v = 0; v < n; v++) {
			int i = v * 3;
			double px = b.p[i];
			double py = b.p[i + 1];
			double pz = b.p[i + 2];
			double vx = c.camX - px;
			double vy = c.camY - py;
			double vz = c.camZ - pz;
			double l = 1.0 / Math.max(1.0e-5, Math.sqrt(vx * vx + vy * vy + vz * vz));
			// Cosine between the vertex normal and the direction to the camera, clamped at 0. It
			// is 1 at the centre facing the viewer and 0 at the silhouette.
			double facing = Math.max(0.0, (b.n[i] * vx + b.n[i + 1] * vy + b.n[i + 2] * vz) * l);
			if (frame == FRAME_WHITE) {
				// The white flash uses facing*1.6, so the middle saturates and only the rim drops
				// toward dark.
				u[v] = GreatFireballCel.clampU(facing * 1.6);
				continue;
			}
			// Rotates the vertex direction about Y by yaw so the eddy pattern turns with the ball.
			double x1 = b.dirs[i] * cyaw - b.dirs[i + 2] * syaw;
			double z2 = b.dirs[i] * syaw + b.dirs[i + 2] * cyaw;
			double y2 = b.dirs[i + 1];
			// Product of two sines, three lobes around Y mixed with height, kept within -1..1.
			double eddy = Math.sin(3.0 * Math.atan2(z2, x1) + 5.0 * y2 + life * 0.35) *
					Math.sin(2.00 * y2 + 1.50 * x1 - life * 0.22);
			// Example: a vertex facing the camera gets 0.96+0.02=0.98, plus or minus 0.085 of
			// eddy, while the rim gets only 0.02 plus eddy, before clampU.
			double lit = 0.96 * Math.pow(facing, 1.15) + 0.085 * eddy + 0.020;
			u[v] = GreatFireballCel.clampU(lit);
		}
		int row = frame == FRAME_WHITE ? ROW_FLASH : frame == FRAME_INVERT ? ROW_INVERT : ROW_ORB;
		int outline = frame == FRAME_WHITE ? CYAN : frame == FRAME_INVERT ? WHITE : OUTLINE;
		float lw = outlineFor(c, radius, frame == FRAME_INVERT ? 0.070 : 0.035);
		GreatFireballCel.drawShaded(c, b, u, row, WHITE, outline, lw);
		// Flash frames draw only the body; the detail layers belong to the normal frame.
		if (frame != FRAME_NORMAL) {
			return;
		}
		innerOrbits(c, life, seed, radius, spin);
		streaks(c, life, seed, radius, spin);
		if (windAmount > 0.0F) {
			windRibbons(c, life, seed, radius, windAmount, 3);
		}
		if (flash > 0.0F) {
			spikes(c, life, seed, radius, flash);
		}
	}

	// === Inner orbits: narrow bands projected onto the front of the shell,
	// tinted toward cyan by depth.
	static void innerOrbits(GreatFireballCel.Ctx c, float life, int seed, double radius, float spin) {
		// Tier 0 draws 28 bands, tier 1 draws 16 and any other tier draws 7.
		int count = c.tier == 0 ? 28 : c.tier == 1 ? 16 : 7;
		int samples = c.tier == 0 ? 16 : 9;
		for (int i = 0; i < count; i++) {
			// Random axis per band, drifted about Y at one of four rates. Odd bands drift the
			// other way.
			double[] axis = drift(GreatFireballCel.normalize(hash(seed, i, 31) - 0.5, hash(seed, i, 32) - 0.5, hash(seed, i, 33) - 0.5),
					life * (0.040F + 0.030F * (i % 4)) * (i % 2 == 0 ? 1.0F : -1.0F));
			double[][] pl = perpendicular(axis);
			// Band radius falls between 0.28 and 0.92 of the ball radius, so bands sit inside the
			// shell before projection.
			double a = radius * (0.28 + 0.64 * hash(seed, i, 34));
			double yaw = (0.55 + 0.60 * hash(seed, i, 35)) * spin
					* (i % 3 == 0 ? -1.0 : 1.0);
			double phase = hash(seed, i, 36) * Math.PI * 2.0 + life * yaw;
			double span = 3.20 + 2.60 * hash(seed, i, 37);
			double halfW = radius * (0.016 + 0.018 * hash(seed, i, 38));
			// i%5 of 3 and 4 both fall through to WHITE, so white bands are twice as common.
			int orbit = i % 5 == 0 ? BLUE : i % 5 == 1 ? 0x9CE0FF : i % 5 == 2 ? PALE_CYAN : WHITE;
			double[] pL = null;
			double[] pR = null;
			for (int s = 0; s <= samples; s++) {
				double t = s / (double) samples;
				double ang = phase + span * t;
				double ca = Math.cos(ang);
				double sa = Math.sin(ang);
				double rx = pl[0][0] * ca + pl[1][0] * sa;
				double ry = pl[0][1] * ca + pl[1][1] * sa;
				double rz = pl[0][2] * ca + pl[1][2] * sa;
				// Width direction leans toward the axis, so the band is not flat to the ring
				// plane.
				double ux = axis[0] * 0.60 + rx * 0.80;
				double uy = axis[1] * 0.60 + ry * 0.80;
				double uz = axis[2] * 0.60 + rz * 0.80;
				// sqrt(sin(pi*t)) is zero at both ends, so each band tapers to a point.
				double tube = halfW * Math.pow(Math.sin(Math.PI * t), 0.50);
				// Each edge point is pushed along its camera ray onto a shell slightly larger than
				// the ball, so the bands appear on the visible face.
				double[] left = onFront(c, rx * a + ux * tube, ry * a + uy * tube,
						rz * a + uz * tube, radius * 1.006);
				double[] right = onFront(c, rx * a - ux * tube, ry * a - uy * tube,
						rz * a - uz * tube, radius * 1.006);
				double[] to = GreatFireballCel.toward(c, 0.0, 0.0, 0.0);
				// Projection of the ring direction onto toward() for the centre, scaled by
				// a/radius. Inner rings give smaller magnitudes.
				double depth = (rx * to[0] + ry * to[1] + rz * to[2]) * a / radius;
				// The cyan share is 0.35-0.55*depth clamped to 0..0.75. Example: depth 0 gives
				// 0.35, depth 1 gives 0 (pure band colour), and depth -1 gives 0.9, clamped to
				// 0.75.
				int row = mix(orbit, CYAN, (float) MathHelper.func_151237_a(0.35 - 0.55 * depth, 0.0, 0.75));
				// The first sample only seeds the previous edge, so samples+1 points make samples
				// quads.
				if (pL != null) {
					strip(c, pL, pR, right, left, row);
				}
				pL = left;
				pR = right;
			}
		}
	}

	/** Moves a point along its camera ray onto the near side of a shell; the
	 *  point is returned unchanged if the ray misses or the camera is inside. */
	static double[] onFront(GreatFireballCel.Ctx c, double x, double y, double z, double radius) {
		double px = x - c.camX;
		double py = y - c.camY;
		double pz = z - c.camZ;
		double len = Math.sqrt(px * px + py * py + pz * pz);
		if (len < 1.0e-6) {
			return new double[]{x, y, z};
		}
		px /= len;
		py /= len;
		pz /= len;
		// With unit ray direction d from the camera, hits satisfy t^2+2bt+cc=0, so
		// t=-b±sqrt(b^2-cc). The near root -b-sqrt(d) is the front surface.
		double b = c.camX * px + c.camY * py + c.camZ * pz;
		double cc = c.camX * c.camX + c.camY * c.camY + c.camZ * c.camZ - radius * radius;
		double d = b * b - cc;
		// cc<=0 means the camera is on or inside the shell, and d<0 means the ray misses.
		if (cc <= 0.0 || d < 0.0) {
			return new double[]{x, y, z};
		}
		double t = -b - Math.sqrt(d);
		return new double[]{c.camX + px * t, c.camY + py * t, c.camZ + pz * t};
	}

	static int mix(int c0, int c1, float t) {
		// Linear blend per 8-bit channel, truncated toward zero. Example: with t=0.5, red 0x30 to
		// 0x56 gives 48+19=67.
		int r = (int) (((c0 >> 16) & 255) + (((c1 >> 16) & 255) - ((c0 >> 16) & 255)) * t);
		int g = (int) (((c0 >> 8) & 255) + (((c1 >> 8) & 255) - ((c0 >> 8) & 255)) * t);
		int b = (int) ((c0 & 255) + ((c1 & 255) - (c0 & 255)) * t);
		return (r << 16) | (g << 8) | b;
	}

	// === Ball detail layers ===================================================
	/** Short tapered arcs just above the ball surface, on drifting great
	 *  circles. */
	static void streaks(GreatFireballCel.Ctx c, float life, int seed, double radius, float spin) {
		int count = c.tier == 0 ? 15 : c.tier == 1 ? 9 : 5;
		int samples = c.tier == 0 ? 10 : 6;
		// Streaks ride 1.8% above the surface, on great circles of the shell.
		double orbit = radius * 1.018;
		for (int i = 0; i < count; i++) {
			double[] axis = drift(GreatFireballCel.normalize(hash(seed, i, 1) - 0.5,
					hash(seed, i, 2) - 0.5, hash(seed, i, 3) - 0.5),
					life * (0.030F + 0.020F * (i % 3)) * (i % 2 == 0 ? 1.0F : -1.0F));
			double[][] pl = perpendicular(axis);
			// Angular speed scales with spin, and every third streak runs backwards.
			double w = (0.32 + 0.36 * hash(seed, i, 4)) * spin * (i % 3 == 1 ? -1.0 : 1.0);
			double phase = hash(seed, i, 5) * Math.PI * 2.0 + life * w;
			double span = 1.0 + 1.3 * hash(seed, i, 6);
			double halfW = radius * (0.030 + 0.030 * hash(seed, i, 7));
			// i%4 of 0 and 2 both give WHITE.
			int base = i % 4 == 3 ? BLUE : i % 4 == 1 ? PALE_CYAN : WHITE;
			double[] pL = null;
			double[] pR = null;
			for (int s = 0; s <= samples; s++) {
				double t = s / (double) samples;
				double ang = phase + span * t;
				double ca = Math.cos(ang);
				double sa = Math.sin(ang);
				double px = (pl[0][0] * ca + pl[1][0] * sa) * orbit;
				double py = (pl[0][1] * ca + pl[1][1] * sa) * orbit;
				double pz = (pl[0][2] * ca + pl[1][2] * sa) * orbit;
				// Exponent 0.75 gives a sharper taper than the inner orbits' 0.5.
				double tube = halfW * Math.pow(Math.sin(Math.PI * t), 0.75);
				// Width runs along the circle's axis, so each streak is a band across the great
				// circle.
				double[] left = new double[]{px + axis[0] * tube, py + axis[1] * tube, pz + axis[2] * tube};
				double[] right = new double[]{px - axis[0] * tube, py - axis[1] * tube, pz - axis[2] * tube};
				if (pL != null) {
					GreatFireballCel.quad(c,
							pL[0], pL[1], pL[2], pR[0], pR[1], pR[2],
							right[0], right[1], right[2], left[0], left[1], left[2], base);
				}
				pL = left;
				pR = right;
			}
		}
	}

	/** Wind ribbons circling the ball; at most two on the lowest detail tier. */
	static void windRibbons(GreatFireballCel.Ctx c, float life, int seed, double radius,
	                        float windAmount, int maxRibbons) {
		// Any other tier draws maxRibbons ribbons; tier 2 is capped at 2.
		int ribbons = c.tier == 2 ? Math.min(maxRibbons, 2) : maxRibbons;
		int samples = c.tier == 0 ? 18 : 10;
		for (int i = 0; i < ribbons; i++) {
			// The y term of 0.9..1.9 against x and z in -0.5..0.5 keeps each axis mostly upright,
			// so ribbons circle roughly horizontally.
			double[] axis = drift(GreatFireballCel.normalize(hash(seed, i, 21) - 0.5,
					0.9 + hash(seed, i, 22), hash(seed, i, 23) - 0.5),
					life * 0.05F * (i % 2 == 0 ? 1.0F : -1.4F));
			// Ribbon radius is the ball radius times windAmount, plus up to 8%. Example: 1.22 at
			// radius 0.31 gives about 0.378 to 0.408.
			double orbit = radius * windAmount * (1.0 + 0.08 * hash(seed, i, 24));
			double phase = hash(seed, i, 25) * Math.PI * 2.0 + life * (0.42 + 0.12 * i);
			double span = 2.2 + 0.8 * hash(seed, i, 26);
			double halfW = radius * (0.070 + 0.030 * hash(seed, i, 27));
			ribbon(c, axis, orbit, phase, span, halfW, samples, WHITE, WIND_EDGE, 0.0, 0.0);
		}
	}

	/** One ribbon strip around an axis, tapered at both ends, with a wider
	 *  outline band pushed slightly behind it. spiral widens the orbit and climb
	 *  lifts it along the axis over the ribbon's length. */
	static void ribbon(GreatFireballCel.Ctx c, double[] axis, double orbit, double phase,
	                   double span, double halfW, int samples, int wind, int shadow, double spiral, double climb) {
		double[][] pl = perpendicular(axis);
		double[][] outL = new double[samples + 1][];
		double[][] outR = new double[samples + 1][];
		double[][] bandL = new double[samples + 1][];
		double[][] bandR = new double[samples + 1][];
		// Outline margin beyond the body: 22% of the ribbon half width, but at least 35% of the
		// context's outline value.
		double navy = Math.max(halfW * 0.22, c.outline * 0.35);
		for (int s = 0; s <= samples; s++) {
			double t = s / (double) samples;
			double ang = phase + span * t;
			double ca = Math.cos(ang);
			double sa = Math.sin(ang);
			// spiral scales the radius linearly over the ribbon. Example: -0.30, as formation
			// uses, ends at 70% of orbit. climb raises the ribbon by orbit*climb along the axis at
			// the far end.
			double r = orbit * (1.0 + spiral * t);
			double h = orbit * climb * t;
			double rx = pl[0][0] * ca + pl[1][0] * sa;
			double ry = pl[0][1] * ca + pl[1][1] * sa;
			double rz = pl[0][2] * ca + pl[1][2] * sa;
			double px = rx * r + axis[0] * h;
			double py = ry * r + axis[1] * h;
			double pz = rz * r + axis[2] * h;
			double tx = axis[0] * 0.55 + rx * 0.84;
			double ty = axis[1] * 0.55 + ry * 0.84;
			double tz = axis[2] * 0.55 + rz * 0.84;
			// Zero at both ends, and (0.35+0.65t) makes the tail wider than the head. At t=0.5 it
			// is 1*0.675.
			double taper = Math.pow(Math.sin(Math.PI * t), 0.70) * (0.35 + 0.65 * t);
			double bodyHalf = halfW * taper;
			// Once the body width vanishes the rim collapses too, so the outline closes to a point
			// with the body.
			double rimHalf = bodyHalf > 1.0e-4 ? bodyHalf + navy : 0.0;
			outL[s] = new double[]{px + tx * bodyHalf, py + ty * bodyHalf, pz + tz * bodyHalf};
			outR[s] = new double[]{px - tx * bodyHalf, py - ty * bodyHalf, pz - tz * bodyHalf};
			double[] toward = GreatFireballCel.toward(c, px, py, pz);
			// Outline points are moved opposite to toward(), placing the band just behind the body
			// so only its wider edge shows.
			double face = navy * 0.35;
			bandL[s] = new double[]{px + tx * rimHalf - toward[0] * face,
					py + ty * rimHalf - toward[1] * face, pz + tz * rimHalf - toward[2] * face};
			bandR[s] = new double[]{px - tx * rimHalf - toward[0] * face,
					py - ty * rimHalf - toward[1] * face, pz - tz * rimHalf - toward[2] * face};
		}
		for (int s = 0; s < samples; s++) {
			strip(c, bandL[s], bandR[s], bandR[s + 1], bandL[s + 1], shadow);
		}
		for (int s = 0; s < samples; s++) {
			strip(c, outL[s], outR[s], outR[s + 1], outL[s + 1], wind);
		}
	}

	// === Spikes =========================================================
	/** Spike rays around the ball in the plane facing the camera; their
	 *  lengths scale with strength. */
	static void spikes(GreatFireballCel.Ctx c, float life, int seed, double radius, float strength) {
		int spikes = c.tier == 0 ? 18 : c.tier == 1 ? 10 : 6;
		// Basis of the plane facing the camera, so spikes always radiate in screen space.
		double[] fwd = GreatFireballCel.toward(c, 0.0, 0.0, 0.0);
		double[][] pl = GreatFireballCel.basis(fwd);
		float b = life * 0.55F;
		for (int s = 0; s < spikes; s++) {
			// Slots are evenly spaced and jittered by up to 0.8 of a slot with stepHash, which
			// changes with b, plus a slow rotation.
			double ang = (Math.PI * 2.0) * (s + GreatFireballCel.stepHash(seed, s, 400, b) * 0.8)
					/ spikes + life * 0.04;
			double rx = pl[0][0] * Math.cos(ang) + pl[1][0] * Math.sin(ang);
			double ry = pl[0][1] * Math.cos(ang) + pl[1][1] * Math.sin(ang);
			double rz = pl[0][2] * Math.cos(ang) + pl[1][2] * Math.sin(ang);
			// Length is 0.10..0.52 of the radius times strength. Example: at strength 0.2 the
			// shortest is 0.02 of the radius and the next check skips it.
			double len = radius * (0.10 + 0.42 * GreatFireballCel.stepHash(seed, s, 500, b)) * strength;
			if (len < radius * 0.04) {
				continue;
			}
			int hue = s % 3 == 0 ? CYAN : s % 3 == 1 ? WHITE : PALE_CYAN;
			// Rays start just outside the ball at 1.05 of the radius.
			GreatFireballCel.ray(c, 0, 0, 0, new double[]{rx, ry, rz},
					radius * 1.05, radius * 1.05 + len, radius * 0.016, radius * 0.20, hue);
		}
	}

	// === FORMATION ========================================================
	/** Ribbons gathering around the ball while it charges; they fade out as
	 *  the charge nears full. */
	static void formation(GreatFireballCel.Ctx c, float life, int seed, double radius, float charge) {
		// gate is 1 up to charge 0.55 and falls to 0 at 0.90. Below 0.01 nothing is drawn.
		float gate = 1.0F - smooth(MathHelper.func_76131_a((charge - 0.55F) / 0.35F, 0.0F, 1.0F));
		if (gate <= 0.01F) {
			return;
		}
		int rings = c.tier == 0 ? 6 : 3;
		for (int m = 0; m < rings; m++) {
			double[] axis = GreatFireballCel.normalize(hash(seed, m, 61) - 0.5, 1.0, hash(seed, m, 62) - 0.5);
			// each ribbon loops on its own phase, pulling inward as it advances
			double life01 = (life * 0.045 + hash(seed, m, 63)) % 1.0;
			// Orbit shrinks from 1.25 to 0.75 of the radius over each loop, which gives the inward
			// pull.
			double orbit = radius * (0.75 + 0.50 * (1.0 - life01));
			double spin = hash(seed, m, 64) * Math.PI * 2.0 + life * 0.5;
			// Width follows sin(pi*life01), so each loop starts and ends at zero width and the
			// wrap back outward is not seen.
			ribbon(c, axis, orbit, spin, 2.0,
					radius * 0.060 * gate * Math.sin(Math.PI * life01), 12,
					WHITE, WIND_EDGE, -0.30, 0.0);
		}
	}

	// === IMPACT ========================================================
	/** Impact sequence: white flash, inverted flash, then the grinding ball
	 *  with drill, shock rings, rays and puffs until blastTicks, after which
	 *  only the puffs remain until they dissolve. */
	static void impact(GreatFireballCel.Ctx c, float life, int seed,
	                   double radius, double[] forward, int blastTicks, int boreTicks) {
		// Tick 0..1 is the white flash at 1.4 times the radius.
		if (life < 1.0F) {
			orb(c, life, seed, radius * 1.4, 1.0F, 0.0F, 0.0F, FRAME_WHITE);
			GreatFireballCel.starburst(c, 0, 0, 0,
					radius * 6.0, radius * 1.7, 9, WHITE, PALE_CYAN, seed);
			return;
		}
		// Tick 1..2 is the inverted flash at 1.55 times the radius, with a navy starburst.
		if (life < 2.0F) {
			orb(c, life, seed, radius * 1.55, 1.0F, 0.0F, 0.0F, FRAME_INVERT);
			GreatFireballCel.starburst(c, 0, 0, 0,
					radius * 5.2, radius * 1.8, 9, NAVY, WHITE, seed + 1);
			return;
		}
		if (life >= blastTicks) {
			puffs(c, life, seed, radius, forward, blastTicks + boreTicks);
			return;
		}
		// Size keyframes: 1.9 at tick 2, 1.7 at 5, 1.8 at 10, 2.15 at blastTicks. Example: tick
		// 3.5 is halfway from 2 to 5, and smooth(0.5)=0.5 gives 1.8.
		float figure = curve(life, 2.0F, 1.9F, 5.0F, 1.7F, 10.0F, 1.8F, (float) blastTicks, 2.15F);
		// Time is scaled by 1.4 and spin set to 3 so the surface churns faster than the held ball.
		orb(c, life * 1.40F, seed, radius * figure, 3.0F, 1.30F, 1.0F, FRAME_NORMAL);
		double[][] pl = perpendicular(forward);
		drill(c, life, seed, radius, forward, (float) blastTicks);
		shockRings(c, life, radius, pl);
		if (life < 7.0F) {
			// rays shrink away over the first few ticks
			float fade = 1.0F - smooth(MathHelper.func_76131_a((life - 3.5F) / 3.5F, 0.0F, 1.0F));
			int rays = c.tier == 0 ? 12 : 7;
			for (int r = 0; r < rays; r++) {
				double ang = (Math.PI * 2.0) * (r + 0.5 * hash(seed, r, 81)) / rays;
				// Rays leave in the impact plane with a 0.25 tilt along forward, renormalised
				// below.
				double[] dir = new double[]{pl[0][0] * Math.cos(ang) + pl[1][0] * Math.sin(ang) + forward[0] * 0.25,
						pl[0][1] * Math.cos(ang) + pl[1][1] * Math.sin(ang) + forward[1] * 0.25,
						pl[0][2] * Math.cos(ang) + pl[1][2] * Math.sin(ang) + forward[2] * 0.25};
				dir = GreatFireballCel.normalize(dir[0], dir[1], dir[2]);
				double len = radius * (3.0 + 4.5 * hash(seed, r, 82)) * fade;
				GreatFireballCel.ray(c, 0, 0, 0, dir, radius * 1.7, radius * 1.7 + len,
						radius * 0.070 * fade, 0.0, r % 2 == 0 ? WHITE : PALE_CYAN);
			}
		}
		puffs(c, life, seed, radius, forward, blastTicks + boreTicks);
	}

	/** Three spiralling ribbons along the forward axis, grown in after the
	 *  flash and faded out before the hold ends. */
	private static void drill(GreatFireballCel.Ctx c, float life, int seed,
	                          double radius, double[] forward, float apply) {
		// grow runs from 0 at tick 2 to 1 at tick 6.
		float grow = smooth(MathHelper.func_76131_a((life - 2.0F) / 4.0F, 0.0F, 1.0F));
		// The fade runs from apply-4 to apply+2. Example: with apply 16 at tick 14,
		// (14-12)/6=0.333 smooths to 0.259, so amount is 0.741.
		float amount = grow
				* (1.0F - smooth(MathHelper.func_76131_a((life - (apply - 4.0F)) / 6.0F, 0.0F, 1.0F)));
		if (amount <= 0.01F) {
			return;
		}
		int arms = 3;
		int samples = c.tier == 0 ? 16 : 9;
		for (int arm = 0; arm < arms; arm++) {
			// The three arms start 120 degrees apart and turn together.
			double phase = Math.PI * 2.0 * arm / arms + life * 0.95 + hash(seed, arm, 91);
			// At full grow each arm widens to 2.6 times its starting orbit and climbs 3.8 orbits
			// along forward, giving the drill shape.
			ribbon(c, forward, radius * 1.30, phase, 4.60,
					radius * 0.34 * amount, samples, WHITE, WIND_EDGE, 1.60 * grow, 3.80 * grow);
		}
	}

	/** Two staggered expanding rings in the impact plane, each with an outline
	 *  ring behind it. */
	private static void shockRings(GreatFireballCel.Ctx c, float life, double radius, double[][] pl) {
		for (int ring = 0; ring < 2; ring++) {
			// Rings start at ticks 2 and 5 and each lasts 7 ticks, so the second trails by 3.
			float start = 2.0F + 3.0F * ring;
			float k = (life - start) / 7.0F;
			if (k <= 0.0F || k >= 1.0F) {
				continue;
			}
			float ease = easeOut(k);
			// Radius eases from 1.4 to 7.9 times the ball radius, fast at first.
			double ringR = radius * (1.4 + 6.5 * ease);
			// Width narrows from 0.115 to 0.015 of the radius as the ring expands.
			double w = radius * 0.10 * (1.0 - ease) + radius * 0.015;
			// The outline ring is wider and drawn with back -1, so it sits behind the coloured
			// ring.
			planeRing(c, pl, ringR, w + Math.max(radius * 0.040, c.outline * 0.7), WIND_EDGE, -1.0);
			planeRing(c, pl, ringR, w, ring == 0 ? WHITE : PALE_CYAN, 0.0);
		}
	}

	/**
	 * Wind puffs around the impact: each grows in, moves outward and rises,
	 * then shrinks away towards burstEnd.
	 */
	private static void puffs(GreatFireballCel.Ctx c, float life, int seed,
	                          double radius, double[] forward, float burstEnd) {
		// Tier 0 draws 7 puffs, tier 1 draws 5 and any other tier draws 3.
		int count = c.tier == 0 ? 7 : c.tier == 1 ? 5 : 3;
		int lat = c.tier == 0 ? 9 : 6;
		int lon = c.tier == 0 ? 14 : 9;
		double[][] pl = perpendicular(forward);
		for (int k = 0; k < count; k++) {
			// Births are staggered 0.6 ticks apart from tick 2, and each puff fully grows in 4
			// ticks.
			float birth = 2.0F + 0.6F * k;
			float age = MathHelper.func_76131_a((life - birth) / 4.0F, 0.0F, 1.0F);
			// Puff k starts fading at burstEnd-10+k and is gone 9 ticks later. Example: with
			// burstEnd 30, puff 0 fades between ticks 20 and 29.
			float fade = MathHelper.func_76131_a((life - (burstEnd - 10.0F + k)) / 9.0F, 0.0F, 1.0F);
			float grow = smooth(age) * (1.0F - smooth(fade));
			if (grow <= 0.02F) {
				continue;
			}
			double phaseAngle = (Math.PI * 2.0) * (k + 0.4 * hash(seed, k, 101)) / count;
			// Negative factor tilts each puff against forward, back toward the side of the impact
			// it came from.
			double outward = -0.35 - 0.50 * hash(seed, k, 102);
			double[] dir = GreatFireballCel.normalize(pl[0][0] * Math.cos(phaseAngle) + pl[1][0] * Math.sin(phaseAngle) + forward[0] * outward,
					pl[0][1] * Math.cos(phaseAngle) + pl[1][1] * Math.sin(phaseAngle) + forward[1] * outward,
					pl[0][2] * Math.cos(phaseAngle) + pl[1][2] * Math.sin(phaseAngle) + forward[2] * outward);
			// Distance from the centre eases from 1.6 to 4.2 radii over 10 ticks.
			double st = easeOut(MathHelper.func_76131_a((life - birth) / 10.0F, 0.0F, 1.0F));
			double sphereR = radius * (1.6 + 2.6 * st);
			// Lift grows linearly with age and is never capped, unlike the outward motion.
			double lift = radius * 0.080 * Math.max(0.0F, life - birth); // air rises
			double puffR = radius * (0.40 + 0.30 * hash(seed, k, 103)) * grow;
			GreatFireballCel.Blob p = GreatFireballCel.buildBlob(lat, lon,
					dir[0] * sphereR, dir[1] * sphereR + lift, dir[2] * sphereR,
					puffR, 0.92, 0.16, life * 0.30 + k * 1.7, Double.NaN);
			shadeLit(c, p, ROW_WIND_DEEP, 0.12F, WIND_EDGE, 0.060);
		}
	}

	// === Blob shading ==========================================================
	/** Wind shading on the wind row with the wind-edge outline. */
	static void shadeWind(GreatFireballCel.Ctx c, GreatFireballCel.Blob b, float ramp) {
		shadeLit(c, b, ROW_WIND, ramp, WIND_EDGE, 0.050);
	}

	/** Blob shading: a fixed light direction plus a camera-facing term, offset
	 *  by ramp, outlined with the given colour. */
	static void shadeLit(GreatFireballCel.Ctx c, GreatFireballCel.Blob b, int row,
	                     float ramp, int outlineHex, double depth) {
		int n = b.count();
		float[] u = c.scratch(n);
		// half the vertical extent between the first and last vertex
		double span = Math.abs(b.p[1] - b.p[n * 3 - 2]) * 0.5;
		for (int i = 0; i < n; i++) {
			int j = i * 3;
			double vx = c.camX - b.p[j];
			double vy = c.camY - b.p[j + 1];
			double vz = c.camZ - b.p[j + 2];
			double l = 1.0 / Math.max(1.0e-5, Math.sqrt(vx * vx + vy * vy + vz * vz));
			double nx = b.n[j];
			double ny = b.n[j + 1];
			double nz = b.n[j + 2];
			double facing = Math.max(0.0, (nx * vx + ny * vy + nz * vz) * l);
			// Fixed light from (-0.24,0.92,0.31), mostly above, remapped from -1..1 to 0..1.
			double wet = 0.5 + 0.5 * (nx * -0.24 + ny * 0.92 + nz * 0.31);
			// Example: a top vertex facing the camera has wet near 0.96, giving
			// 0.528+0.38+0.06=0.968 plus ramp, before clampU.
			double lumen = 0.55 * wet + 0.38 * facing + 0.06 + ramp;
			u[i] = GreatFireballCel.clampU(lumen);
		}
		GreatFireballCel.drawShaded(c, b, u, row, WHITE, outlineHex,
				outlineFor(c, Math.max(0.05, span), depth));
	}

	// === Plane primitives =====================
	/** Flat ring in the given plane, shifted along toward() by back. */
	static void planeRing(GreatFireballCel.Ctx c, double[][] pl, double radius, double w, int hex, double back) {
		int segs = c.tier == 0 ? 40 : 24;
		double[] toward = GreatFireballCel.toward(c, 0.0, 0.0, 0.0);
		// back 0 leaves the ring in place, while -1 shifts it opposite to toward() by the larger
		// of 1% of the radius and half the outline value.
		double lift = back * Math.max(radius * 0.01, c.outline * 0.5);
		// The inner edge is clamped at 0, so a ring wider than its radius becomes a filled disc.
		double inner = Math.max(0.0, radius - w);
		double outer = radius + w;
		for (int s = 0; s < segs; s++) {
			double a0 = (Math.PI * 2.0) * s / segs;
			double a1 = (Math.PI * 2.0) * (s + 1) / segs;
			double[] u0 = new double[]{pl[0][0] * Math.cos(a0) + pl[1][0] * Math.sin(a0),
					pl[0][1] * Math.cos(a0) + pl[1][1] * Math.sin(a0),
					pl[0][2] * Math.cos(a0) + pl[1][2] * Math.sin(a0)};
			double[] u1 = new double[]{pl[0][0] * Math.cos(a1) + pl[1][0] * Math.sin(a1),
					pl[0][1] * Math.cos(a1) + pl[1][1] * Math.sin(a1),
					pl[0][2] * Math.cos(a1) + pl[1][2] * Math.sin(a1)};
			GreatFireballCel.quad(c,
					u0[0] * inner + toward[0] * lift, u0[1] * inner + toward[1] * lift, u0[2] * inner + toward[2] * lift,
					u0[0] * outer + toward[0] * lift, u0[1] * outer + toward[1] * lift, u0[2] * outer + toward[2] * lift,
					u1[0] * outer + toward[0] * lift, u1[1] * outer + toward[1] * lift, u1[2] * outer + toward[2] * lift,
					u1[0] * inner + toward[0] * lift, u1[1] * inner + toward[1] * lift, u1[2] * inner + toward[2] * lift, hex);
		}
	}

	/**
	 * Joins two consecutive edge pairs into one quad in the order pL, pR, qR, qL, keeping the
	 * winding the same along every strip.
	 */
	static void strip(GreatFireballCel.Ctx c, double[] pL, double[] pR, double[] qR, double[] qL, int hex) {
		GreatFireballCel.quad(c, pL[0], pL[1], pL[2], pR[0], pR[1], pR[2],
				qR[0], qR[1], qR[2], qL[0], qL[1], qL[2], hex);
	}

	// === Frame + math ===========================================
	/** Two unit vectors spanning the plane perpendicular to axis. */
	static double[][] perpendicular(double[] axis) {
		// Crosses with Y unless the axis is nearly vertical, where X is used, so the cross product
		// never nears zero.
		double[] seed = Math.abs(axis[1]) < 0.9 ? new double[]{0.0, 1.0, 0.0} : new double[]{1.0, 0.0, 0.0};
		double[] u = GreatFireballCel.cross(axis, seed);
		u = GreatFireballCel.normalize(u[0], u[1], u[2]);
		// axis×u completes the frame. The pair is only orthonormal if axis is unit length.
		double[] v = GreatFireballCel.cross(axis, u);
		return new double[][]{u, GreatFireballCel.normalize(v[0], v[1], v[2])};
	}

	/** Axis rotated about world-Y (preserves y). */
	static double[] drift(double[] a, float angle) {
		// s holds the cosine and si the sine, so this is a plain rotation about Y.
		double s = Math.cos(angle);
		double si = Math.sin(angle);
		return new double[]{a[0] * s - a[2] * si, a[1], a[0] * si + a[2] * s};
	}

	static double hash(int seed, int i, int salt) { return GreatFireballCel.hash01(seed, i, salt); }

	static float smooth(float t) {
		t = MathHelper.func_76131_a(t, 0.0F, 1.0F);
		// Smoothstep on the clamped input. Example: smooth(0.25)=0.0625*2.5=0.15625.
		return t * t * (3.0F - 2.0F * t);
	}

	static float easeOut(float t) {
		t = MathHelper.func_76131_a(t, 0.0F, 1.0F);
		// Cubic ease-out. Example: easeOut(0.5)=1-0.125=0.875.
		return 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
	}

	/** Keyframes (t0,v0,t1,v1,...) joined with smoothstep segments and held
	 *  constant outside the first and last key. */
	static float curve(float t, float... keys) {
		// keys must come in time/value pairs with rising times, since the loop reads keys[i+1]
		// after each time key.
		if (t <= keys[0]) {
			return keys[1];
		}
		for (int i = 2; i < keys.length; i += 2) {
			if (t <= keys[i]) {
				// Segment width is floored at 1e-4 so repeated key times cannot divide by zero.
				float u = (t - keys[i - 2]) / Math.max(1.0e-4F, keys[i] - keys[i - 2]);
				return keys[i - 1] + (keys[i + 1] - keys[i - 1]) * smooth(u);
			}
		}
		return keys[keys.length - 1];
	}
}
