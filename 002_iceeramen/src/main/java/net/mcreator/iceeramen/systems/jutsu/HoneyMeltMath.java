package net.mcreator.iceeramen.systems.jutsu;

/**
 * Pure timing/envelope maths for the Honey Melt, kept separate from the particle layer.
 */
public final class HoneyMeltMath {

	/** Total lifetime of the melt in ticks. */
	public static final int LIFETIME = 110;

	private HoneyMeltMath() {
	}

	/** Hermite smoothstep in [0,1], used to stage the animation. */
	public static double smoothstep(double edge0, double edge1, double x) {
		// edge1 must differ from edge0. An x outside the edges clamps t to 0 or 1. Example:
		// smoothstep(4, 46, 25) gives t = 0.5 and returns 0.5.
		double t = Math.max(0, Math.min(1, (x - edge0) / (edge1 - edge0)));
		// 3t² − 2t³ has zero slope at both ends, so each stage eases in and out instead of
		// starting or stopping abruptly.
		return t * t * (3 - 2 * t);
	}

	/** Body melt progression in [0,1] over the first ~46 ticks. */
	public static double melt(double age) {
		return smoothstep(4, 46, age);
	}

	/** One broad "pop" wobble during the first 4 ticks, else zero. */
	public static double pop(double age) {
		if (age <= 0 || age >= 4)
			return 0;
		// Peaks at 1 at age 2 and is 0 at both ends, so it meets the zero branches without a jump.
		return Math.sin(Math.PI * age / 4.0);
	}

	/** Radius the creeping crack front has reached by age {@code age} ticks. */
	public static double crackRadius(double age) {
		return Math.max(0, age) * 0.15;
	}

	/** Crack-line fill alpha for a point at {@code distance} from the origin, in [0,1]. */
	public static double crackAlpha(double age, double distance) {
		double reach = crackRadius(age);
		// A point fills over the 0.22 after the front passes it. At age 20 the reach is 3.0, so a
		// distance of 2.89 gives alpha 0.5.
		double inFront = Math.max(0, Math.min(1, (reach - distance) / 0.22));
		double fadeOut = 1 - smoothstep(26, 44, age);
		return inFront * fadeOut;
	}

	/** Puddle radius with an ease-out curve. */
	public static double puddle(double age) {
		// Starts at age 6 and reaches full size at age 50. At age 28, t = 0.5 gives 1 − 0.125 =
		// 0.875.
		double t = Math.max(0, Math.min(1, (age - 6) / 44.0));
		return 1 - (1 - t) * (1 - t) * (1 - t);
	}

	/** Setting amount in [0,1]: the honey hardens as it cools. */
	public static double set(double age) {
		return smoothstep(42, 78, age);
	}

	/** Sink amount in [0,1]: the set honey settles into the ground. */
	public static double sink(double age) {
		return smoothstep(52, 96, age);
	}

	/** Master alpha envelope: fully visible, then a smooth vanish in the final beat. */
	public static double fade(double age) {
		// The vanish ends exactly at LIFETIME, so the melt is fully invisible by its last tick.
		return 1 - smoothstep(86, LIFETIME, age);
	}

	/**
	 * Deterministic liquefying deformation applied to a body-relative point (ground = 0). As
	 * {@code m} → 1 the figure collapses into a puddle dome. No random state — the mapping is a
	 * pure function of ({@code x},{@code y},{@code z}, m, seed).
	 */
	public static double[] deform(double x, double y, double z, double m, int seed) {
		// Points above the head count as h = 1.
		double h = Math.max(0, Math.min(1, y / MODEL_HEIGHT));
		// Clamped so an m above 1 never raises a negative base to a fractional power, which would
		// give NaN.
		double coh = Math.max(0, 1 - m);
		// Higher points collapse faster: the cohesion exponent grows with height.
		double ry = y * (0.1 + 0.9 * Math.pow(coh, 0.5 + 1.5 * h));
		// Lump noise: low-frequency waves in two axes so the drip pattern is blobby, not uniform.
		double lump = 0.5 + 0.5 * Math.sin(x * 7.3 + z * 5.1 + seed * 0.37) * Math.cos(y * 3.1 + seed * 0.11);
		// Lumps sag the surface most in the middle of the melt (m·(1−m) peaks at m = 0.5).
		ry -= m * (1 - m) * 0.22 * lump * h;
		// The lump sag can push low points below ground, so they are held at 0.
		ry = Math.max(0, ry);
		// Limbs only: pull the arms in. No x-collapse for the head and torso.
		double limb = Math.abs(x) > 0.27 ? (1 - 0.3 * m) : 1;
		// Lower points spread further outward as the melt progresses.
		double spread = 1 + m * 2.1 * (1 - Math.min(1, ry / 0.9)) * (1 - Math.min(1, ry / 0.9));
		// A gentle azimuth wobble adds asymmetric ropes.
		double ang = m * 0.05 * Math.sin(Math.atan2(z, x) * 3 + seed * 0.7 + y * 4);
		double rx = x * limb * spread;
		double rz = z * spread;
		// Apply the wobble as a small shift along the point's horizontal radius.
		double len = Math.sqrt(rx * rx + rz * rz);
		// Points on the vertical axis have no direction to shift along. Skipping them avoids
		// dividing by zero.
		if (len > 1.0E-6) {
			rx += rx / len * ang;
			rz += rz / len * ang;
		}
		return new double[] { rx, ry, rz };
	}

	// ------------------------------------------------------------------- body

	// Superellipsoid body model: two legs, torso, two arms and a head. Each entry is
	// {centerX, centerY, centerZ, radiusX, radiusY, radiusZ}; the figure is ~1.8 tall.
	public static final double[][] PARTS = {
			{ -0.1125, 0.34, 0.00, 0.110, 0.345, 0.110 }, // right leg
			{ 0.1125, 0.34, 0.00, 0.110, 0.345, 0.110 }, // left leg
			{ 0.0, 1.01, 0.00, 0.225, 0.340, 0.115 }, // torso
			{ -0.34, 1.00, 0.00, 0.108, 0.345, 0.108 }, // right arm
			{ 0.34, 1.00, 0.00, 0.108, 0.345, 0.108 }, // left arm
			{ 0.0, 1.575, 0.00, 0.225, 0.225, 0.225 }, // head
	};
	public static final double ROUNDNESS = 0.42;
	/** Superellipsoid exponent for melt progress {@code m}: rises from ROUNDNESS to 1 as the body melts. */
	public static double roundness(double m) {
		// For m ≤ 0.1 this is ROUNDNESS (0.42). For m ≥ 0.8 it is 1.
		return ROUNDNESS + (1 - ROUNDNESS) * smoothstep(0.1, 0.8, m);
	}
	public static final double MODEL_HEIGHT = 1.8;

	// Hexagonal comb cell size and its derived scale factors.
	public static final double COMB_SIDE = 0.060;
	/**
	 * side must be non-zero. With COMB_SIDE, combV is 1 / 0.36 ≈ 2.78.
	 */
	public static double combU(double side) { return 1 / (4 * Math.sqrt(3) * side); }
	public static double combV(double side) { return 1 / (6 * side); }
	/** Origin of the crack front. */
	public static final double[] CRACK_ORIGIN = { 0.0, 1.15, 0.12 };

	// Each part's surface is P(φ,θ) = (x + rx·bt(φ)·ct(θ),
	//                                   y + ry·cp(φ),
	//                                   z + rz·bt(φ)·st(θ)),
	// bt/cp = signed-power on sin/cos (φ), ct/st = signed-power on cos/sin (θ).
	public static double spow(double v, double e) {
		// Math.pow gives NaN for a negative base with a fractional exponent, so the sign is split
		// off and restored.
		return Math.signum(v) * Math.pow(Math.abs(v), e);
	}

	/** Body surface point at parameters (φ, θ) with the default roundness. */
	public static double[] partPoint(double[] p, double phi, double theta, double scale) { return partPoint(p, phi, theta, scale, ROUNDNESS); }
	/** As above with an explicit roundness e (animate it upward to soften edges into the puddle). */
	public static double[] partPoint(double[] p, double phi, double theta, double scale, double e) {
		double bt = spow(Math.sin(phi), e);
		return new double[] {
				p[0] + p[3] * bt * spow(Math.cos(theta), e) * scale,
				p[1] + p[4] * spow(Math.cos(phi), e) * scale,
				p[2] + p[5] * bt * spow(Math.sin(theta), e) * scale };
	}

	/**
	 * Body envelope along horizontal angle {@code theta} at height {@code y}: the largest
	 * horizontal distance from the body axis still inside any part.
	 */
	public static double envelope(double theta, double y) {
		double cosT = Math.cos(theta);
		double sinT = Math.sin(theta);
		// Superellipsoid exponent 1 / 0.21.
		final double power = 4.761904761904762;
		double best = 0;
		for (double[] p : PARTS) {
			double dy = Math.abs((y - p[1]) / p[4]);
			if (dy >= 1) continue;
			// Horizontal cross-section limit of this part at this height.
			double k = Math.pow(1 - Math.pow(dy, power), 0.21);
			double rhs = Math.pow(k, power);
			// Coarse-step 1.2→0 to bracket the crossing, then bisect.
			double outHi = 1.2, inLo = -1;
			// Scans inward from 1.2 in 0.01 steps. The first inside hit is the outermost crossing,
			// and any part reaching past 1.2 is cut off at 1.2.
			for (double t = outHi; t >= 0; t -= 0.01) {
				double h = Math.pow(Math.abs((t * cosT - p[0]) / p[3]), power)
						+ Math.pow(Math.abs((t * sinT - p[2]) / p[5]), power);
				if (h <= rhs) { inLo = t; break; }
				outHi = t;
			}
			if (inLo < 0) continue; // ray misses this part entirely
			// Twenty halvings of a 0.01 bracket leave an error below 1e-8.
			for (int i = 0; i < 20; i++) {
				double m = 0.5 * (inLo + outHi);
				double h = Math.pow(Math.abs((m * cosT - p[0]) / p[3]), power)
						+ Math.pow(Math.abs((m * sinT - p[2]) / p[5]), power);
				if (h <= rhs) inLo = m; else outHi = m;
			}
			if (inLo > best) best = inLo;
		}
		// 0 when no part spans height y.
		return best;
	}

	/**
	 * Drip-stream growth: nothing until {@code start}, then length grows at {@code speed} plus a
	 * quadratic gravity term, capped at {@code maxLen}.
	 */
	public static double dripLength(double age, double start, double speed, double maxLen) {
		double a = age - start;
		if (a <= 0) return 0;
		// Example: speed 0.05 at a = 10 gives 0.5 + 0.09 = 0.59, before the cap.
		return Math.min(maxLen, speed * a + 0.0009 * a * a);
	}

	/** Per-particle deterministic hash → [0,1). */
	public static double noise(int seed, int index, int salt) {
		// The long constants promote each product to long, so int inputs never overflow as ints.
		// Long overflow simply wraps.
		long v = seed * 341873128712L + index * 132897987541L + salt * 42317861L;
		v ^= (v >>> 13);
		v *= 25214903917L;
		v ^= (v >>> 17);
		// Keeps the low 24 bits, so the largest result is (2^24 − 1) / 2^24 and the value never
		// reaches 1.
		return ((v) & 0xFFFFFF) / (double) (1L << 24);
	}
}
