package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

/**
 * The petal vortex's pure math, in the model's local frame (along, side, up).
 *
 * <p>The shape is authored as a path in space over a parameter {@code u}; each petal follows it
 * after its own seeded delay, then scatters outward and upward past the end.
 *
 * <p>Timeline within one {@code u} parameter:
 * <pre>
 *   0.00..0.25  enter and open out to the wrap radius (smoothstep)
 *   0.25..0.75  spiral along at the wrap radius
 *   0.75..1.00  move to the exit, closing in
 *   1.00..1.60  scatter past the end
 * </pre>
 */
public final class MoonPetalVortexMath {

	private MoonPetalVortexMath() {
	}

	/** Vortex ticks before either version condenses. */
	public static final int VORTEX_TICKS = 17;
	public static final int VORTEX_PETALS = 96;
	public static final int STRANDS = 3;

	/** Timing: maximum seeded start delay and path length in ticks; scatter ends at this {@code u}. */
	static final float DELAY_MAX = 4f;
	static final float PATH_TICKS = 8f;
	public static final float SCATTER_END = 1.6f;

	/** Path geometry (local space). */
	static final double ENTER = -1.15;
	static final double EXIT = 1.0;
	/** Vertical squash of the ring. */
	static final double UP_SQUASH = 0.72;

	/** Field-array slots. */
	public static final int ALONG = 0;
	public static final int SIDE = 1;
	public static final int UP = 2;
	public static final int ALPHA = 3;
	public static final int SPIN_A = 4;
	public static final int SPIN_B = 5;
	public static final int SIZE = 6;
	public static final int FIELDS = 7;

	static double smooth(double t) {
		double c = net.minecraft.util.math.MathHelper.func_151237_a(t, 0, 1);
		return c * c * (3 - 2 * c);
	}

	/**
	 * The center path. {@code wrap} is the circle radius while wrapping, {@code theta0} the entry
	 * spoke, {@code turns} the number of laps, {@code scatterOut} and {@code scatterUp} how far
	 * outward and how much upward to fling past the end. Continuous everywhere.
	 */
	static void path(double u, double wrap, double theta0, double turns, double scatterOut,
			double scatterUp, double[] out) {
		double along;
		double radius;
		// The hand-set constants meet at every boundary. At u = 0.25 the path is at -0.35 and
		// radius wrap. At 0.75 it is at 0.3 and wrap. At 1.0 it is at EXIT with radius 0.18.
		if (u < 0.25) { // enter and open out to the wrap radius
			double s = smooth(u / 0.25);
			along = ENTER + (-0.35 - ENTER) * s;
			radius = 0.08 + (wrap - 0.08) * s;
		} else if (u < 0.75) { // spiral along at the wrap radius
			double s = (u - 0.25) / 0.50;
			along = -0.35 + 0.65 * s;
			radius = wrap;
		} else if (u < 1.0) { // move to the exit, closing in
			double s = smooth((u - 0.75) / 0.25);
			along = 0.3 + 0.7 * s;
			radius = wrap + (0.18 - wrap) * s;
		} else { // escape: fling outward
			double s = u - 1.0;
			along = EXIT + s * (2.5) * scatterOut;
			radius = 0.18 + s * 3.0 * (0.5 + scatterOut * 0.5);
		}
		// Winding stops at u = 1. Past that it adds a loose 2 radians per unit, so the angle stays
		// continuous.
		double theta = theta0 + Math.min(u, 1.0) * turns * Math.PI * 2
				+ Math.max(0, u - 1.0) * 2.0; // unwinds loosely past the end
		out[ALONG] = along;
		out[SIDE] = Math.cos(theta) * radius;
		double up = Math.sin(theta) * radius * UP_SQUASH;
		if (u > 1.0) // escape floats open — a flung plume
			up += (scatterUp - 0.35) * (u - 1.0) * 1.6 - (u - 1.0) * (u - 1.0) * 1.2;
		out[UP] = up;
	}

	/**
	 * One petal, or false when it is not on screen. {@code t} is raw age — the delay lives inside
	 * the field.
	 */
	public static boolean petal(int seed, int k, float t, double[] out) {
		double n0 = MoonMercenaryMath.noise(seed, k, 501); // delay
		double n1 = MoonMercenaryMath.noise(seed, k, 503); // tight or wide wrap
		double n2 = MoonMercenaryMath.noise(seed, k, 507); // wrap tightness
		double n3 = MoonMercenaryMath.noise(seed, k, 509); // entry spoke
		double n4 = MoonMercenaryMath.noise(seed, k, 511); // escape outward
		double n5 = MoonMercenaryMath.noise(seed, k, 521); // escape tilt

		// The delay is up to 4 ticks. A petal is gone by delay + 12.8 ticks, so at most about
		// 16.8, which is inside VORTEX_TICKS.
		double u = (t - n0 * DELAY_MAX) / PATH_TICKS;
		if (u <= 0 || u >= SCATTER_END)
			return false;

		// A quarter of the petals hug the core tightly; the rest wrap wide
		double wrap = n1 < 0.25 ? 0.10 + n2 * 0.10 : 0.40 + n2 * 0.16;
		path(u, wrap, n3 * Math.PI * 2, 2.0 + n2 * 0.6, 0.6 + n4 * 0.8, n5, out);

		// Fade in quickly, evaporate as it scatters
		double in = smooth(u / 0.08);
		// Alpha holds full until u = 1, then drops linearly to 0 at SCATTER_END.
		double gone = u > 1.0 ? 1.0 - (u - 1.0) / (SCATTER_END - 1.0) : 1.0;
		out[ALPHA] = (in * Math.pow(gone, 0.8));
		// Each axis tumbles at its own rate
		out[SPIN_A] = t * 0.6 + n4 * 6;
		out[SPIN_B] = t * 0.45 + n5 * 6;
		out[SIZE] = 0.075 + n2 * 0.04;
		return out[ALPHA] > 0.01;
	}

	/**
	 * Progress of ribbon {@code strand} along the same path family as the petals, staggered by
	 * 1.2 ticks per strand.
	 */
	public static double strandProgress(int strand, float t) {
		// Strand 2 starts 2.4 ticks late. Before its start, u is negative and the path sits at the
		// entry, since smooth clamps.
		return (t - strand * 1.2) / PATH_TICKS;
	}

	public static void strand(int strand, double u, double[] out) {
		// The three strands enter 120 degrees apart.
		path(u, 0.46, strand * Math.PI * 2 / STRANDS, 2.2, 1.0, 0.5, out);
	}

	/** Strand envelope: quick fade in, fade out ending at 13 ticks. */
	public static float strandAlpha(float t) {
		// Alpha is full from 1.5 to 9 ticks and reaches 0 at 13.
		return net.minecraft.util.math.MathHelper.func_76131_a(t / 1.5f, 0, 1)
				* net.minecraft.util.math.MathHelper.func_76131_a((13f - t) / 4f, 0, 1);
	}
}
