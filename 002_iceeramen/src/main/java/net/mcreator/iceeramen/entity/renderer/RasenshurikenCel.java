package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.function.BiFunction;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Cel-shaded Rasenshuriken: the held orb and spinning wheel, its flight trail, the blast and the
 * dust it raises.
 *
 * <p>The blades are drawn as segmented strips along curved spines, so each one reads as a sweeping
 * crescent that curves back against the spin.
 */
@OnlyIn(Dist.CLIENT)
final class RasenshurikenCel {
	private RasenshurikenCel() {
	}

	// palette
	private static final int BLADE_SHADOW = 0xD8E6F6;
	private static final int SMEAR_NEAR = 0xE6EFF9;
	private static final int SMEAR_FAR = 0xC4D8EE;
	private static final int STROKE = 0x9AB4DC;
	private static final int STROKE_DEEP = 0x7090C6;
	private static final int NEEDLE_CYAN = 0x6FD2FF;
	private static final int NEEDLE_BLUE = 0x2C66D2;

	/** Wheel spin per tick in radians; its sign also sets which way the blades curve and smear. */
	static final double SPIN = -0.78;
	static final double BLADE_REACH = 1.22;
	static final double CORE_RADIUS = 0.22;
	static final double NEEDLE_SPEED = 3.0;

	/* =================== in-hand coil =================== */

	/**
	 * The held technique: a charging orb with its forming spark, blooming into the spinning wheel
	 * once {@code wind} is above zero (eased outward).
	 */
	static void held(MatrixStack matrix, IRenderTypeBuffer buffer, float age, int seed, float charge,
			float wind, boolean distant) {
		// This push must pair with the pop at the end, since the wobble rotations apply only to
		// this draw.
		matrix.func_227860_a_();
		// a slow wobble so it never sits perfectly flat
		matrix.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(2.2F * MathHelper.func_76126_a(age * 0.21F + seed)));
		matrix.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(2.2F * MathHelper.func_76134_b(age * 0.17F + seed)));
		GreatFireballCel.Ctx ctx = RasenganCel.ctx(matrix, buffer);
		// The orb radius base goes from 0.3 at wind 0 down to CORE_RADIUS (0.22) at full wind.
		double base = CORE_RADIUS + (0.3 - CORE_RADIUS) * (1.0 - wind);
		// Once the wheel is out, the orb is drawn at full charge.
		float orbCharge = wind > 0.0F ? 1.0F : charge;
		if (wind <= 0.0F) {
			// the forming spark is only drawn during the charge
			RasenganCel.formation(ctx, age, seed, 0.30 * Math.max(0.2F, charge), orbCharge);
		}
		// the core orb, dimmer once the wheel is out
		RasenganCel.orb(ctx, age, seed, base * Math.max(0.12F, charge), 1.4F,
				wind > 0.0F ? 0.0F : 1.35F, wind > 0.0F ? 0.35F * (1.0F - wind) : 0.8F, 0);
		if (wind > 0.0F) {
			float t = RasenganCel.easeOut(wind);
			wheel(ctx, age, seed, t, distant);
		}
		matrix.func_227865_b_();
	}

	/**
	 * The spinning wheel: four curved blades, each with two trailing smear copies, a darker
	 * under-edge and a pale sliver on top, rings round the core and, up close, short white arcs.
	 * {@code grow} is the eased 0..1 size.
	 */
	private static void wheel(GreatFireballCel.Ctx c, float age, int seed, float grow, boolean distant) {
		// positive layers sit toward the camera side of the wheel plane, negative ones away from it
		double side = c.camY >= 0.0 ? 1.0 : -1.0;
		// The layers are flat copies in the same plane. This offset, never below 0.0035, keeps
		// them apart, and larger multiples of it draw over smaller ones. The stack runs from -3
		// (far smear) to +3 (inner ring and arcs).
		double layer = Math.max(0.0035, c.outline * 0.12) * side;
		double theta = age * SPIN;
		int n = distant ? 8 : 16;
		for (int i = 0; i < 4; i++) {
			double base = theta + (Math.PI / 2) * i;
			double flicker = 1.0 + 0.035 * Math.sin(age * 1.7 + i * 2.1 + seed);
			// the smears lag behind the blade, against the spin
			blade(c, base - SPIN * 0.62, grow * 0.86 * flicker, n, SMEAR_FAR, -3.0 * layer, 0.0, 0.78);
			blade(c, base - SPIN * 0.32, grow * 0.94 * flicker, n, SMEAR_NEAR, -2.0 * layer, 0.0, 0.9);
			// A slightly wider copy, pushed out by part of the outline width, sits one layer
			// behind the white blade to form its darker edge.
			blade(c, base, grow * flicker, n, 0x8CAEDC, -1.0 * layer, c.outline * 0.55, 1.0);
			blade(c, base, grow * flicker, n, 0xFFFFFF, 0.0, 0.0, 1.0);
			sliver(c, base, grow * flicker, n, layer);
		}
		double ringIn = 0.27 * grow;
		double ringOut = 0.37 * grow;
		GreatFireballCel.flatRing(c, -layer, (ringIn + ringOut) * 0.5, (ringOut - ringIn) * 0.5 + c.outline * 0.4, 40,
				0x8CAEDC);
		GreatFireballCel.flatRing(c, 2.0 * layer, (ringIn + ringOut) * 0.5, (ringOut - ringIn) * 0.5, 40, 0xFFFFFF);
		GreatFireballCel.flatRing(c, 3.0 * layer, ringIn + 0.012 * grow, 0.012 * grow, 32, 0xD0F4FF);
		if (distant) {
			return;
		}
		// The arc layout changes as this step advances at 0.6 per tick.
		float step = age * 0.6F;
		for (int i = 0; i < 8; i++) {
			double rad = (0.7 + 0.6 * GreatFireballCel.stepHash(seed, i, 700, step)) * BLADE_REACH * grow;
			double start = theta + i * 0.81 + GreatFireballCel.stepHash(seed, i, 710, step);
			// The arcs sweep the same way the blades curve, 0.35..0.75 rad long.
			arc(c, rad, start, -Math.signum(SPIN) * (0.35 + 0.4 * GreatFireballCel.hash01(seed, i, 720)),
					0.011 * grow, 3.0 * layer, 0xFFFFFF);
		}
	}

	private static void blade(GreatFireballCel.Ctx c, double theta, double scale, int n, int rgb,
			double layer, double push, double outerScale) {
		// The strip spans 1.15 widths on the negative side and 0.85 on the positive side. The
		// sliver's 0.25..0.8 stays entirely on the positive side.
		edges(c, theta, scale, n, rgb, layer, push, outerScale, -1.15, 0.85);
	}

	private static void sliver(GreatFireballCel.Ctx c, double theta, double scale, int n, double layer) {
		// a narrow band along the blade's leading half
		edges(c, theta, scale, n, BLADE_SHADOW, layer, 0.0, 1.0, 0.25, 0.8);
	}

	/**
	 * One blade as a strip along its curved spine, spanning {@code side1}..{@code side2} blade
	 * widths off the spine, widened by {@code outerScale} and pushed out by {@code push}.
	 */
	private static void edges(GreatFireballCel.Ctx c, double theta, double scale, int n, int rgb,
			double layer, double push, double outerScale, double side1, double side2) {
		double[] prevL = null, prevR = null;
		for (int i = 0; i <= n; i++) {
			double u = i / (double) n;
			double[] xz = spine(theta, scale, u, push);
			// The tangent is a central difference over ±0.02 of u, clamped at both ends. The 1e-6
			// floor on its length keeps the normal finite if the two samples coincide.
			double[] tan = spine(theta, scale, Math.min(1.0, u + 0.02), push);
			double[] tanPrev = spine(theta, scale, Math.max(0.0, u - 0.02), push);
			double tx = tan[0] - tanPrev[0], tz = tan[1] - tanPrev[1];
			double tlen = Math.max(1e-6, Math.sqrt(tx * tx + tz * tz));
			double nx = -tz / tlen, nz = tx / tlen;
			// orient the normal toward the spin motion so positive sides are the leading edge
			double pAngle = Math.atan2(xz[1], xz[0]);
			// The normal is flipped whenever it points against (mx, mz), so the side1/side2
			// offsets land on the same side of the spine at every sample, whichever way the spine
			// tangent runs.
			double mx = Math.signum(SPIN) * -Math.sin(pAngle), mz = Math.signum(SPIN) * Math.cos(pAngle);
			if (nx * mx + nz * mz < 0.0) {
				nx = -nx;
				nz = -nz;
			}
			double wide = stripWidth(u) * scale * outerScale + push * (1.0 - 0.5 * u);
			double[] l = {xz[0] + nx * wide * side1, layer, xz[1] + nz * wide * side1};
			double[] r = {xz[0] + nx * wide * side2, layer, xz[1] + nz * wide * side2};
			if (prevL != null) {
				RasenganCel.strip(c, prevL, prevR, r, l, rgb);
			}
			prevL = l;
			prevR = r;
		}
	}

	private static double[] spine(double theta, double scale, double u, double push) {
		// the blade curves back against the spin, more toward the tip
		double angle = theta + Math.signum(SPIN) * -0.8 * Math.pow(u, 1.35);
		double rr = (0.24 + 0.98 * u) * scale + push * u;
		return new double[]{rr * Math.cos(angle), rr * Math.sin(angle)};
	}

	/** Blade width profile along the spine: fat in the middle, pointed at the tip. */
	private static double stripWidth(double u) {
		double base = Math.pow(1.0 - u, 0.8);
		// The belly peaks at u ≈ 0.28, where u * 1.8 = 0.5, and clamps to 0.6 from u ≈ 0.56 on.
		// The width is 0.216 at the root, 0.36 * (1 - 0.28)^0.8 ≈ 0.28 at the peak, and 0 at the
		// tip.
		double belly = 0.6 + 0.4 * Math.sin(Math.PI * Math.min(1.0, u * 1.8));
		return 0.36 * base * belly;
	}

	private static void arc(GreatFireballCel.Ctx c, double rad, double start, double sweep, double width,
			double layer, int rgb) {
		int n = 8;
		double[] prevIn = null, prevOut = null;
		for (int i = 0; i <= n; i++) {
			double u = i / (double) n;
			double a = start + sweep * u;
			double w = width * Math.sin(Math.PI * u);
			double[] in = {(rad - w) * Math.cos(a), layer, (rad - w) * Math.sin(a)};
			double[] out = {(rad + w) * Math.cos(a), layer, (rad + w) * Math.sin(a)};
			if (prevIn != null) {
				RasenganCel.strip(c, prevIn, prevOut, out, in, rgb);
			}
			prevIn = in;
			prevOut = out;
		}
	}

	/** Visual state for {@link #blast}. */
	static final class Blast {
		float age;
		float fade;
		boolean fading;
		double radius;
		int seed;
		boolean inside;
	}

	/**
	 * The thrown wheel's trail: two paler echoes of the wheel's blades, held back along the local
	 * flight motion.
	 */
	static void flightTrail(MatrixStack matrix, IRenderTypeBuffer buffer, float age, int seed,
			double[] local) {
		for (int echo = 1; echo <= 2; echo++) {
			matrix.func_227860_a_();
			// Echo 1 sits 0.42 and echo 2 sits 0.84 of the local motion behind, lagging 1.5 and 3
			// ticks of spin. They are drawn at scale 0.84 and 0.68.
			matrix.func_227861_a_(-local[0] * echo * 0.42, -local[1] * echo * 0.42, -local[2] * echo * 0.42);
			GreatFireballCel.Ctx c = RasenganCel.ctx(matrix, buffer);
			double theta = (age - echo * 1.5F) * SPIN;
			// each echo sits a little further from the wheel plane, away from the camera
			double ghostLayer = -0.004 * (c.camY >= 0.0 ? 1.0 : -1.0) * echo;
			for (int i = 0; i < 4; i++) {
				double base = theta + (Math.PI / 2) * i;
				blade(c, base, 1.0 - 0.16 * echo, 8, echo == 1 ? SMEAR_NEAR : SMEAR_FAR, ghostLayer, 0.0, 0.82);
			}
			matrix.func_227865_b_();
		}
	}

	/**
	 * The blast: a bright flash with a starburst, then a white ball, then the swirling dome that
	 * shrinks away while brush strokes spread and needles flicker out. A viewer inside the blast
	 * gets no shell parts.
	 */
	static void blast(MatrixStack matrix, IRenderTypeBuffer buffer, Blast b) {
		GreatFireballCel.Ctx c = RasenganCel.ctx(matrix, buffer);
		float age = b.age;
		int seed = b.seed;
		double R = b.radius;
		// The phases run flash (age < 1), white ball (age < 2), then dome. Each early phase
		// returns so later ones stay hidden. Once fading, both early phases are skipped.
		if (!b.fading && age < 1.0F) {
			// the flash
			RasenganCel.orb(c, age, seed, R * 0.42, 1.0F, 0.0F, 0.0F, 1);
			if (!b.inside) {
				GreatFireballCel.starburst(c, 0.0, 0.0, 0.0, R * 1.15, R * 0.5, 11, 0xFFFFFF, 0xD0F4FF, seed);
			}
			return;
		}
		if (!b.fading && age < 2.0F) {
			if (!b.inside) {
				// the bright white ball
				GreatFireballCel.Blob core = GreatFireballCel.buildBlob(
						c.tier == 0 ? 18 : 12, c.tier == 0 ? 30 : 20,
						0, 0, 0, R * 0.6, 1.05, 0.05, seed, Double.NaN);
				// A uniform 0.5 shade gives the ball one flat tone.
				float[] u = c.scratch(core.count());
				for (int i = 0; i < core.count(); i++) {
					u[i] = 0.5F;
				}
				GreatFireballCel.drawShaded(c, core, u, 5, 0xFFFFFF, 0xFFFFFF,
						RasenganCel.outlineFor(c, R * 0.6, 0.03));
			}
			return;
		}
		float fade = b.fade;
		if (!b.inside) {
			// At fade 1 the dome shrinks to 15% of R.
			dome(c, age, seed, R * (1.0 - 0.85 * RasenganCel.smooth(fade)));
		}
		strokes(c, age, seed, R, fade);
		if (fade < 0.45F) {
			// Needles fade linearly over the first 0.45 of fade. For example, fade 0.225 gives
			// keep 0.5.
			needles(c, age, seed, R, 1.0F - fade / 0.45F, b.inside);
		}
	}

	/** The late-blast dome: a slightly tall shell, lit from above, brighter where it faces the
	 *  camera, with a slow banded swirl. */
	private static void dome(GreatFireballCel.Ctx c, float age, int seed, double R) {
		int stacksB = c.tier == 0 ? 22 : c.tier == 1 ? 15 : 10;
		int slicesB = c.tier == 0 ? 40 : c.tier == 1 ? 26 : 16;
		GreatFireballCel.Blob b = GreatFireballCel.buildBlob(stacksB, slicesB, 0.0, 0.0, 0.0,
				R * 0.82, 0.86 / 0.82, 0.045, age * 0.18 + (seed % 17), Double.NaN);
		int n = b.count();
		float[] u = c.scratch(n);
		double rot = age * 0.16;
		for (int i = 0; i < n; i++) {
			int k = i * 3;
			double vx = c.camX - b.p[k];
			double vy = c.camY - b.p[k + 1];
			double vz = c.camZ - b.p[k + 2];
			double inv = 1.0 / Math.max(1e-5, Math.sqrt(vx * vx + vy * vy + vz * vz));
			double nx = b.n[k], ny = b.n[k + 1], nz = b.n[k + 2];
			double fres = Math.max(0.0, (nx * vx + ny * vy + nz * vz) * inv);
			// The light direction has length ≈ 1, so this term stays within 0..1. Faces turned
			// from the camera get a fresnel term of 0 rather than a negative one.
			double light = 0.5 + 0.5 * (nx * -0.24 + ny * 0.92 + nz * 0.31);
			double lon = Math.atan2(b.dirs[k + 2], b.dirs[k]);
			double block = Math.sin(4.0 * lon + 5.0 * b.dirs[k + 1] - rot * 4.0);
			u[i] = GreatFireballCel.clampU(0.48 * light + 0.34 * fres + 0.17 * block + 0.08);
		}
		GreatFireballCel.drawShaded(c, b, u, 1, 0xFFFFFF, 0x8CAEDC,
				RasenganCel.outlineFor(c, R, 0.006));
	}

	/** Seeded brush strokes sweeping across the dome; as {@code fade} grows they thin and spread
	 *  outward. */
	private static void strokes(GreatFireballCel.Ctx c, float age, int seed, double R, float fade) {
		int count = c.tier == 0 ? 30 : c.tier == 1 ? 18 : 10;
		int slices = c.tier == 0 ? 12 : 7;
		float keep = 1.0F - RasenganCel.smooth(fade);
		if (keep <= 0.02F) {
			return;
		}
		double rx = R * 0.82 * 1.012, ry = R * 0.86 * 1.012;
		for (int i = 0; i < count; i++) {
			// Latitudes span -0.15..1.05 rad, rising another 0.28 along each stroke, so strokes
			// sit mostly on the upper half.
			double lat = -0.15 + 1.2 * RasenganCel.hash(seed, i, 811);
			double spd = 0.1 + 0.08 * RasenganCel.hash(seed, i, 812);
			double lon0 = RasenganCel.hash(seed, i, 813) * Math.PI * 2.0 + age * spd;
			double arc = 0.9 + 0.8 * RasenganCel.hash(seed, i, 814);
			double half = R * (0.03 + 0.03 * RasenganCel.hash(seed, i, 815)) * keep;
			double stretch = 1.0 + 0.6 * RasenganCel.easeOut(fade);
			int rgb = i % 3 == 0 ? STROKE_DEEP : STROKE;
			double[] prevL = null, prevR = null;
			for (int j = 0; j <= slices; j++) {
				double u = j / (double) slices;
				double lon = lon0 + arc * u;
				double latJ = lat + (0.28 * u);
				double cl = Math.cos(latJ);
				double x = Math.cos(lon) * cl * rx * stretch;
				double y = ry * Math.sin(latJ) * stretch;
				double z = Math.sin(lon) * cl * rx * stretch;
				// Width goes to zero at both ends of every stroke.
				double wid = half * Math.pow(Math.sin(Math.PI * u), 0.7);
				// perpendicular on the surface (toward latitude), scaled by ry/rx for the dome's
				// ovality
				double plx = -Math.cos(lon) * Math.sin(latJ);
				double ply = Math.cos(latJ) * (ry / rx);
				double plz = -Math.sin(lon) * Math.sin(latJ);
				double[] l = {x + plx * wid, y + ply * wid, z + plz * wid};
				double[] r = {x - plx * wid, y - ply * wid, z - plz * wid};
				if (prevL != null) {
					RasenganCel.strip(c, prevL, prevR, r, l, rgb);
				}
				prevL = l;
				prevR = r;
			}
		}
	}

	/** Short needles flickering on and inside the dome, each respawning at a new seeded spot and
	 *  direction every cycle. */
	private static void needles(GreatFireballCel.Ctx c, float age, int seed, double R, float keep,
			boolean inside) {
		int count = c.tier == 0 ? 140 : c.tier == 1 ? 80 : 36;
		double half = Math.max(R * 0.0045, c.outline * 0.4);
		for (int i = 0; i < count; i++) {
			double life = 5.0 + 3.0 * GreatFireballCel.hash01(seed, i, 900);
			// Each needle runs cycles of life / 3 ticks, about 1.7 to 2.7, offset by a seeded
			// phase. The integer cycle feeds the seed, so every cycle picks a new start and
			// direction.
			double t = (age * NEEDLE_SPEED) / life + GreatFireballCel.hash01(seed, i, 901);
			int cycle = MathHelper.func_76128_c(t);
			double p = t - cycle;
			int s = i * 131 + cycle;
			double[] start = GreatFireballCel.normalize(GreatFireballCel.hash01(seed, s, 902) - 0.5,
					GreatFireballCel.hash01(seed, s, 903) - 0.35, GreatFireballCel.hash01(seed, s, 904) - 0.5);
			// mostly spawned on the shell; a quarter, or all for a viewer inside, deeper in
			double sStart = (!inside && i % 4 != 0)
					? 0.93 + 0.14 * GreatFireballCel.hash01(seed, s, 905)
					: 0.25 + 0.7 * GreatFireballCel.hash01(seed, s, 905);
			double[] deflect = GreatFireballCel.normalize(GreatFireballCel.hash01(seed, s, 906) - 0.5,
					GreatFireballCel.hash01(seed, s, 907) - 0.5, GreatFireballCel.hash01(seed, s, 908) - 0.5);
			double seg = R * (0.14 + 0.2 * GreatFireballCel.hash01(seed, s, 909))
					* Math.pow(Math.sin(Math.PI * p), 0.6) * keep;
			// Length follows sin(pi * p), so needles near the start or end of a cycle fall under
			// 1% of R and are skipped.
			if (seg < R * 0.01) {
				continue;
			}
			double slide = R * 0.06 * (p - 0.5);
			double ax = start[0] * R * 0.82 * sStart + deflect[0] * slide;
			double ay = start[1] * R * 0.86 * sStart + deflect[1] * slide;
			double az = start[2] * R * 0.82 * sStart + deflect[2] * slide;
			int rgb = i % 3 == 0 ? NEEDLE_BLUE : (i % 3 == 1 ? NEEDLE_CYAN : 0xD0F4FF);
			// The ray starts half a segment back so the needle is centred on its anchor.
			GreatFireballCel.ray(c, ax - deflect[0] * seg * 0.5, ay - deflect[1] * seg * 0.5,
					az - deflect[2] * seg * 0.5, deflect, 0, seg, half, 0, rgb);
		}
	}

	/**
	 * Brown dust mounds in a ring on the ground around the blast, spreading outward over time.
	 *
	 * @param age ticks; mounds grow in from tick 1 to 9 and sink away from tick 55 to 80
	 * @param fade dissolve progress 0..1, shrinking the mounds
	 * @param ground camera-relative x/z to floor height, or null/NaN where there is no ground
	 */
	static void dust(MatrixStack matrix, IRenderTypeBuffer buffer, float age, int seed, double R, float fade,
			BiFunction<Double, Double, Double> ground) {
		GreatFireballCel.Ctx c = RasenganCel.ctx(matrix, buffer);
		int count = c.tier == 0 ? 28 : c.tier == 1 ? 18 : 10;
		int stacksB = c.tier == 0 ? 9 : 6;
		int slicesB = c.tier == 0 ? 14 : 9;
		// The mounds grow in over ticks 1..9 and sink over ticks 55..80, both smoothed, and are
		// scaled again by the dissolve.
		float present = RasenganCel.smooth(MathHelper.func_76131_a((age - 1.0F) / 8.0F, 0.0F, 1.0F))
				* (1.0F - RasenganCel.smooth(MathHelper.func_76131_a((age - 55.0F) / 25.0F, 0.0F, 1.0F)))
				* (1.0F - RasenganCel.smooth(fade));
		if (present <= 0.02F) {
			return;
		}
		for (int i = 0; i < count; i++) {
			// evenly spaced round the ring with a little seeded jitter
			double ang = Math.PI * 2.0 * (i + RasenganCel.hash(seed, i, 851) * 0.5) / count;
			// The ring spreads from 0.78R to 1.08R over the first 30 ticks.
			double sprawl = R * (0.78 + 0.30 * RasenganCel.easeOut(MathHelper.func_76131_a(age / 30.0F, 0.0F, 1.0F)));
			double wx = Math.cos(ang) * sprawl;
			double wz = Math.sin(ang) * sprawl;
			Double floorY = ground.apply(wx, wz);
			if (floorY == null || floorY.isNaN()) {
				continue;
			}
			double puffR = (0.55 + 0.50 * RasenganCel.hash(seed, i, 852)) * present;
			GreatFireballCel.Blob puff = GreatFireballCel.buildBlob(stacksB, slicesB, wx,
					floorY + puffR * 0.55 + (double) age * 0.010,
					wz, puffR, 0.80, 0.18, age * 0.12 + i, floorY);
			RasenganCel.shadeLit(c, puff, 3, 0.0F, 0x5C4630, 0.05);
		}
	}
}
