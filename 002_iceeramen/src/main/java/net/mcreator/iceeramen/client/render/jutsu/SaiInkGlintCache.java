/*
 * Caches the glint strip of one rectangular support for smooth drawing between ticks. For each
 * whole tick it samples SaiInkPoolSurfaceMath.glint at SEGMENTS + 1 points on two sides of the
 * strip. sample then blends the current tick's samples toward the next tick's by the fractional
 * part. A step forward of exactly one tick swaps buffers, so only one new tick is sampled; any
 * other jump resamples both.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/**
 * Samples a support's glint strip once per whole tick and interpolates linearly between consecutive ticks.
 */
public final class SaiInkGlintCache {
	public static final int SEGMENTS = 10;
	/**
	 * 11 points × 2 sides × 3 coordinates = 66 doubles.
	 */
	public static final int COORDINATE_COUNT = (SEGMENTS + 1) * 2 * 3;

	private final double x0;
	private final double z0;
	private final double x1;
	private final double z1;
	private final double y;
	private final int seed;
	private double[] current = new double[COORDINATE_COUNT];
	private double[] next = new double[COORDINATE_COUNT];
	private final double[] interpolated = new double[COORDINATE_COUNT];
	/**
	 * NaN equals nothing, so the first call resamples both buffers.
	 */
	private double currentTick = Double.NaN;
	private int wholeTickSampleCount;

	public SaiInkGlintCache(double x0, double z0, double x1, double z1, double y, int seed) {
		if (!Double.isFinite(x0) || !Double.isFinite(z0) || !Double.isFinite(x1) || !Double.isFinite(z1)
				|| !Double.isFinite(y) || x1 <= x0 || z1 <= z0)
			throw new IllegalArgumentException("Ink glints require finite, nonempty support bounds.");
		this.x0 = x0;
		this.z0 = z0;
		this.x1 = x1;
		this.z1 = z1;
		this.y = y;
		this.seed = seed;
	}

	/**
	 * Returns the interpolated strip: for each of the SEGMENTS + 1 points, two xyz vertices (side -1, then +1).
	 * The returned array is reused between calls.
	 */
	public double[] sample(double tick) {
		if (!Double.isFinite(tick))
			throw new IllegalArgumentException("Ink glint time must be finite.");
		double wholeTick = Math.floor(tick);
		if (wholeTick != currentTick) {
			// After a one-tick step the old next already holds this tick's samples, so it becomes
			// current.
			if (wholeTick == currentTick + 1.0D) {
				double[] reusable = current;
				current = next;
				next = reusable;
			} else {
				sampleWholeTick(current, wholeTick);
			}
			sampleWholeTick(next, wholeTick + 1.0D);
			currentTick = wholeTick;
		}
		double partial = tick - wholeTick;
		for (int i = 0; i < COORDINATE_COUNT; i++)
			interpolated[i] = current[i] + (next[i] - current[i]) * partial;
		return interpolated;
	}

	private void sampleWholeTick(double[] destination, double tick) {
		for (int vertex = 0; vertex <= SEGMENTS; vertex++)
			for (int side = 0; side < 2; side++) {
				Vector3d point = SaiInkPoolSurfaceMath.glint(x0, z0, x1, z1, y, seed, tick,
						vertex / (double) SEGMENTS, side == 0 ? -1.0D : 1.0D);
				// Each point uses 6 doubles: side −1 xyz, then side +1 xyz.
				int offset = vertex * 6 + side * 3;
				destination[offset] = point.field_72450_a;
				destination[offset + 1] = point.field_72448_b;
				destination[offset + 2] = point.field_72449_c;
			}
		// Counts whole-tick samplings; the package-private accessor exposes it.
		wholeTickSampleCount++;
	}

	int wholeTickSampleCount() {
		return wholeTickSampleCount;
	}
}
