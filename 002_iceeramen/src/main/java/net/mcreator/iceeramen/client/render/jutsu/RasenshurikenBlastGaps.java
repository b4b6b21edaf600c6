/*
 * Computes how visible a spherical shell is at a latitude and longitude by cutting curved
 * elliptical pockets into it that open wider as age grows. A Pattern builds ten pockets from age
 * and seed, as five pairs each mirrored onto the far side. It then sorts them into 32 longitude
 * bins as bitmasks, so a lookup tests only pockets near that longitude. coverage returns 1 where
 * the shell is fully shown and drops to 1 - opening inside a pocket core. The static coverage
 * builds a new Pattern on every call.
 */
package net.mcreator.iceeramen.client.render.jutsu;

public final class RasenshurikenBlastGaps {
	private RasenshurikenBlastGaps() {
	}

	public static float coverage(double lat, double lon, float age, int seed) {
		return new Pattern(age, seed).coverage(lat, lon);
	}

	public static final class Pattern {
		private static final int BINS = 32;
		private static final int POCKET_PAIRS = 5;
		private static final double TAU = Math.PI * 2.0;
		private final double[] lon = new double[POCKET_PAIRS * 2];
		private final double[] lat = new double[lon.length];
		private final double[] rx = new double[lon.length];
		private final double[] ry = new double[lon.length];
		private final double[] cosLat = new double[lon.length];
		private final int[] candidates = new int[BINS];
		private final double opening;

		public Pattern(float age, int seed) {
			// opening rises linearly from 0 at age 0 to 1 at age 6 and is clamped there, e.g. age
			// 3 gives 0.5.
			this.opening = Math.max(0.0, Math.min(1.0, age / 6.0));
			double phase = (seed & 0xffff) * 0.00031;
			for (int i = 0; i < lon.length; i++) {
				// Indices 0-4 and 5-9 share the same per-pair noise, so the second half copies the
				// first before being mirrored below.
				int pair = i % POCKET_PAIRS;
				lon[i] = phase + pair * 2.399963
						+ age * (0.1 + 0.012 * (pair % 3))
						+ (noise(seed, pair, 1) - 0.5) * 0.35;
				lat[i] = (noise(seed, pair, 2) - 0.5) * 1.5
						+ 0.12 * Math.sin(age * 0.09 + pair);
				// Mirrored pockets sit half a turn away in longitude at the negated latitude.
				if (i >= POCKET_PAIRS) {
					lon[i] += Math.PI;
					lat[i] = -lat[i];
				}
				// Normalise into [0, TAU).
				lon[i] -= Math.floor(lon[i] / TAU) * TAU;
				cosLat[i] = Math.cos(lat[i]);
				// Half-widths fall in 0.62..0.76 along longitude and 0.22..0.26 along latitude, in
				// radius units used by coverage.
				rx[i] = 0.62 + 0.14 * noise(seed, pair, 3);
				ry[i] = 0.22 + 0.04 * noise(seed, pair, 4);
			}
			for (int bin = 0; bin < BINS; bin++) {
				double center = (bin + 0.5) * TAU / BINS;
				for (int i = 0; i < lon.length; i++) {
					double delta = foldLongitude(center - lon[i]);
					// The 1.15 cutoff used in coverage, widened by about half a bin.
					if (Math.abs(delta) <= 1.2481747714246811) {
						// Bit i marks pocket i as a candidate for this bin; ten pockets fit easily
						// in an int.
						candidates[bin] |= 1 << i;
					}
				}
			}
		}

		public float coverage(double latitude, double longitude) {
			double visible = 1.0;
			longitude -= Math.floor(longitude / TAU) * TAU;
			// The min guards the case where rounding makes longitude * BINS / TAU reach exactly
			// 32.
			int bin = Math.min(BINS - 1, (int) (longitude * BINS / TAU));
			// Visits each set bit once, clearing the lowest bit after each step.
			for (int mask = candidates[bin]; mask != 0; mask &= mask - 1) {
				int i = Integer.numberOfTrailingZeros(mask);
				double delta = foldLongitude(longitude - lon[i]);
				if (Math.abs(delta) > 1.15) {
					continue;
				}
				// Scaling by the pocket centre's cosine makes a longitude step count less near the
				// poles, like arc length.
				double radiusLongitude = delta * cosLat[i] / rx[i];
				double side = i >= POCKET_PAIRS ? -1.0 : 1.0;
				// bend curves the ellipse as delta grows, and side flips the curve for mirrored
				// pockets.
				double bend = side * (0.22 * delta + 0.12 * delta * delta);
				double radiusLatitude = (latitude - lat[i] + bend) / ry[i];
				double r2 = radiusLongitude * radiusLongitude + radiusLatitude * radiusLatitude;
				if (r2 >= 1.0) {
					continue;
				}
				// A point in the inner core returns at once, since no other pocket can make it
				// less visible.
				if (r2 <= 0.30) {
					return (float) (1.0 - opening);
				}
				// edge maps r2 from 0.30..1.0 onto 0..1 and is then smoothstepped, e.g. r2 = 0.65
				// gives 0.5. Overlapping pockets keep the lowest value.
				double edge = Math.max(0.0, Math.min(1.0, (r2 - 0.30) / 0.70));
				visible = Math.min(visible, edge * edge * (3.0 - 2.0 * edge));
			}
			// E.g. opening 0.5 and visible 0.5 give 1 - 0.5 * 0.5 = 0.75.
			return (float) (1.0 - opening * (1.0 - visible));
		}

		/**
		 * Deterministic hash of seed, pair and channel, returning its low 16 bits scaled to 0..1.
		 */
		private static double noise(int seed, int pair, int channel) {
			long n = seed * 0x9e3779b9L
					+ pair * 0x85ebca6bL
					+ channel * 0xc2b2ae35L;
			n ^= n >>> 16;
			n *= 0x45d9f3bL;
			n ^= n >>> 16;
			return (n & 0xffffL) / 65535.0;
		}
	}

	/**
	 * One correction wraps a difference into [-pi, pi]. That is enough here because both callers
	 * subtract two values already in [0, TAU).
	 */
	private static double foldLongitude(double value) {
		if (value > Math.PI) {
			value -= Pattern.TAU;
		} else if (value < -Math.PI) {
			value += Pattern.TAU;
		}
		return value;
	}
}
