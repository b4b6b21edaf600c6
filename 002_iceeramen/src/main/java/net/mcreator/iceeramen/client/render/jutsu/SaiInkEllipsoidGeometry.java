/*
 * Builds a unit-sphere mesh once at class load, with 5 latitude bands from the bottom pole upward.
 * Each band is split into 8 longitude segments, and each segment is stored as a quad of four
 * points, so 5 × 8 × 4 = 160 vertices of three doubles each.
 */
package net.mcreator.iceeramen.client.render.jutsu;

/**
 * Unit ellipsoid mesh of 5 latitude rings by 8 longitude segments, stored as quads of unit-sphere points.
 */
public final class SaiInkEllipsoidGeometry {
	public static final int VERTICES = 160;
	private static final double[] UNIT = new double[VERTICES * 3];

	static {
		int index = 0;
		for (int ring = 0; ring < 5; ring++) {
			// The band step is π/5, so ring 0 spans −90° to −54° and ring 4 spans 54° to 90°.
			double a = -Math.PI / 2 + ring * Math.PI / 5;
			double next = a + Math.PI / 5;
			for (int segment = 0; segment < 8; segment++) {
				double u = segment * Math.PI / 4;
				double v = u + Math.PI / 4;
				index = point(index, a, u);
				index = point(index, a, v);
				index = point(index, next, v);
				index = point(index, next, u);
			}
		}
	}

	private SaiInkEllipsoidGeometry() {
	}

	private static int point(int index, double latitude, double longitude) {
		UNIT[index++] = Math.cos(latitude) * Math.cos(longitude);
		UNIT[index++] = Math.sin(latitude);
		UNIT[index++] = Math.cos(latitude) * Math.sin(longitude);
		return index;
	}

	public static double coordinate(int vertex, int axis) {
		return UNIT[vertex * 3 + axis];
	}
}
