/*
 * Builds a latitude/longitude grid on a unit sphere for the shell, giving each vertex a wobbling
 * radius, a gap coverage from a RasenshurikenBlastGaps.Pattern and an inner shade value. The sine
 * and cosine tables are filled once, statically. prepare then refills the per-vertex arrays, which
 * the accessors read by index row * STRIDE + slice, so prepare must run before any accessor.
 */
package net.mcreator.iceeramen.client.render.jutsu;

public final class RasenshurikenShellMesh {
	public static final int SLICES = 96;
	public static final int ROWS = 48;
	/**
	 * STRIDE has one extra column, so slice 96 repeats slice 0 at longitude TAU and strips can
	 * close the seam without wrapping indices. VERTICES is 97 * 49 = 4753.
	 */
	public static final int STRIDE = SLICES + 1;
	public static final int VERTICES = STRIDE * (ROWS + 1);

	private static final double[] LAT = new double[ROWS + 1];
	private static final double[] SIN_LAT = new double[ROWS + 1];
	private static final double[] COS_LAT = new double[ROWS + 1];
	private static final double[] LON = new double[SLICES + 1];
	private static final double[] SIN_LON = new double[SLICES + 1];
	private static final double[] COS_LON = new double[SLICES + 1];
	static {
		for (int row = 0; row <= ROWS; row++) {
			// Rows run from the south pole at -pi/2 to the north pole at pi/2, so the first and
			// last rows collapse to single points.
			double lat = -Math.PI / 2.0 + Math.PI * row / ROWS;
			LAT[row] = lat;
			SIN_LAT[row] = Math.sin(lat);
			COS_LAT[row] = Math.cos(lat);
		}
		for (int slice = 0; slice <= SLICES; slice++) {
			double lon = Math.PI * 2.0 * slice / SLICES;
			LON[slice] = lon;
			SIN_LON[slice] = Math.sin(lon);
			COS_LON[slice] = Math.cos(lon);
		}
	}

	private final double[] x = new double[VERTICES];
	private final double[] y = new double[VERTICES];
	private final double[] z = new double[VERTICES];
	private final float[] coverage = new float[VERTICES];
	private final float[] interior = new float[VERTICES];

	public void prepare(float age, int seed, float interiorRevealStrength, RasenshurikenBlastGaps.Pattern gaps) {
		float phaseTime = age * 4.0F;
		for (int row = 0; row <= ROWS; row++) {
			for (int slice = 0; slice <= SLICES; slice++) {
				int i = row * STRIDE + slice;
				double lat = LAT[row];
				double lon = LON[slice];
				// At age 0 the radius is exactly 1; otherwise two sine waves move it by at most
				// 0.06 either way.
				double repulsion = age == 0.0F ? 1.0 : 1.0
						+ 0.035 * Math.sin(lon * 7.0 + lat * 9.0 + age * 0.61 + seed % 31)
						+ 0.025 * Math.sin(lon * 13.0 - lat * 11.0 - age * 0.43);
				x[i] = COS_LON[slice] * COS_LAT[row] * repulsion;
				y[i] = SIN_LAT[row] * repulsion;
				z[i] = SIN_LON[slice] * COS_LAT[row] * repulsion;
				// The caller passes a prebuilt Pattern, so one set of pocket tables serves all
				// 4753 vertices.
				coverage[i] = gaps.coverage(lat, lon);

				if (interiorRevealStrength > 0.0F) {
					// Drifting sine bands give the shell a moving inner shade.
					double phase = lon * 5.0 + lat * 9.0 - phaseTime * 0.23 + (seed & 0xff) * 0.03;
					double depth = 0.5
							+ 0.28 * Math.sin(phase)
							+ 0.16 * Math.sin(lon * 11.0 - lat * 5.0 + phaseTime * 0.17);
					interior[i] = (float) (Math.max(0.0, Math.min(1.0, depth)) * interiorRevealStrength);
				} else {
					// The arrays are reused across prepare calls, so the shade must be cleared
					// explicitly when it is off.
					interior[i] = 0.0F;
				}
			}
		}
	}

	public double x(int vertex) {
		return x[vertex];
	}

	public double y(int vertex) {
		return y[vertex];
	}

	public double z(int vertex) {
		return z[vertex];
	}

	public float coverage(int vertex) {
		return coverage[vertex];
	}

	public float shadow(int vertex) {
		return interior[vertex];
	}
}
