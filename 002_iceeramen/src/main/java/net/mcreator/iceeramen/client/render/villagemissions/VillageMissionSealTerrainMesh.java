/*
 * Builds a terrain-following mesh of quads over the square from centre minus radius to centre plus
 * radius on X and Z. gridLines splits each axis at the exact seal edges and at every world
 * multiple of GRID_SPACING between them. build then walks each cell, reads four corner heights
 * from the SurfaceSampler just inside the cell, and drops any cell with a non-finite height. Each
 * remaining cell becomes a Quad of centre-relative vertices with UVs spread over the square, and
 * Quad works out its own normal. The list is returned wrapped in a read-only Mesh.
 */
package net.mcreator.iceeramen.client.render.villagemissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a quad mesh that follows the terrain beneath a floor seal.
 * Each grid cell samples its four corner heights and becomes its own
 * quad, so uneven ground does not receive a stretched blended surface.
 *
 * <p>The mesh is expressed in local coordinates around the seal
 * centre.  Adjacent cells share exact grid coordinates, while clipped
 * edge cells end at the seal radius instead of widening to fill the
 * grid.
 */
final class VillageMissionSealTerrainMesh {
	/**
	 * Grid spacing of the terrain-following cells.
	 */
	static final float GRID_SPACING = 0.25F;

	/**
	 * Small upward offset that keeps the quads from Z-fighting with
	 * the ground beneath them.
	 */
	static final float SURFACE_OFFSET = 0.014F;

	/**
	 * Corner heights are read this far inside the cell so that a corner lying on a grid line is
	 * sampled from within this cell's own span; insetLow and insetHigh cap it at 20% of the cell
	 * width.
	 */
	private static final double SAMPLE_INSET = 0.002D;

	private VillageMissionSealTerrainMesh() {
	}

	static Mesh build(double centerX, double centerY, double centerZ,
			float radius, SurfaceSampler sampler) {
		if (radius <= 0.0F) {
			throw new IllegalArgumentException("Seal radius must be positive");
		}
		if (sampler == null) {
			throw new IllegalArgumentException("Surface sampler is required");
		}
		List<Double> xLines = gridLines(centerX, radius);
		List<Double> zLines = gridLines(centerZ, radius);
		// This is the largest possible quad count; the list ends up shorter when cells are
		// skipped.
		List<Quad> quads = new ArrayList<>(
				(xLines.size() - 1) * (zLines.size() - 1));
		for (int xIndex = 0; xIndex < xLines.size() - 1; xIndex++) {
			double worldX0 = xLines.get(xIndex);
			double worldX1 = xLines.get(xIndex + 1);
			double sampleX0 = insetLow(worldX0, worldX1);
			double sampleX1 = insetHigh(worldX0, worldX1);
			for (int zIndex = 0; zIndex < zLines.size() - 1; zIndex++) {
				double worldZ0 = zLines.get(zIndex);
				double worldZ1 = zLines.get(zIndex + 1);
				double sampleZ0 = insetLow(worldZ0, worldZ1);
				double sampleZ1 = insetHigh(worldZ0, worldZ1);
				// Vertex positions use the unshifted cell edges, while the heights come from the
				// inset sample points.
				double y00 = sampler.surfaceY(sampleX0, sampleZ0);
				double y01 = sampler.surfaceY(sampleX0, sampleZ1);
				double y11 = sampler.surfaceY(sampleX1, sampleZ1);
				double y10 = sampler.surfaceY(sampleX1, sampleZ0);
				if (!finite(y00) || !finite(y01) || !finite(y11)
						|| !finite(y10)) {
					// Omitting one tile preserves valid neighbours
					// instead of discarding the entire seal.
					continue;
				}
				// The corner order (x0,z0), (x0,z1), (x1,z1), (x1,z0) sets the winding. On flat
				// ground the edges are a = (0,0,dz) and b = (dx,0,0), and their cross product has
				// Y = dz*dx > 0, so the normal points up.
				quads.add(new Quad(
						vertex(worldX0, y00, worldZ0, centerX, centerY, centerZ,
								radius),
						vertex(worldX0, y01, worldZ1, centerX, centerY, centerZ,
								radius),
						vertex(worldX1, y11, worldZ1, centerX, centerY, centerZ,
								radius),
						vertex(worldX1, y10, worldZ0, centerX, centerY, centerZ,
								radius)));
			}
		}
		return new Mesh(quads);
	}

	/**
	 * The returned list always starts with the minimum and ends with the maximum. If no multiple
	 * of GRID_SPACING lies strictly between them, the result is just those two values, which gives
	 * a single cell.
	 */
	private static List<Double> gridLines(double center, float radius) {
		double minimum = center - radius;
		double maximum = center + radius;
		List<Double> lines = new ArrayList<>();
		lines.add(minimum);
		int firstGridLine = (int) Math.ceil(minimum / GRID_SPACING);
		int lastGridLine = (int) Math.floor(maximum / GRID_SPACING);
		for (int gridIndex = firstGridLine; gridIndex <= lastGridLine; gridIndex++) {
			double coordinate = gridIndex * GRID_SPACING;
			// The 1e-7 margin drops a grid line that lands on the edge itself, which would
			// otherwise make a cell of zero width.
			if (coordinate > minimum + 1.0E-7D
					&& coordinate < maximum - 1.0E-7D) {
				lines.add(coordinate);
			}
		}
		lines.add(maximum);
		return lines;
	}

	/**
	 * For narrow edge cells the inset shrinks to 20% of the width, so the two sample points never
	 * cross. A width of 0.005 gives an inset of 0.001.
	 */
	private static double insetLow(double low, double high) {
		return low + Math.min(SAMPLE_INSET, (high - low) * 0.2D);
	}

	private static double insetHigh(double low, double high) {
		return high - Math.min(SAMPLE_INSET, (high - low) * 0.2D);
	}

	private static Vertex vertex(double worldX, double worldY, double worldZ,
			double centerX, double centerY, double centerZ, float radius) {
		float localX = (float) (worldX - centerX);
		float localY = (float) (worldY - centerY) + SURFACE_OFFSET;
		float localZ = (float) (worldZ - centerZ);
		// U and V map the range -radius to +radius onto 0 to 1. localX = -radius gives u = 0, and
		// localX = 0 gives u = 0.5.
		float u = (localX + radius) / (radius * 2.0F);
		float v = (localZ + radius) / (radius * 2.0F);
		return new Vertex(localX, localY, localZ, u, v);
	}

	/**
	 * Rejects NaN and both infinities.
	 */
	private static boolean finite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	/**
	 * Returns the ground Y at a world X/Z point. Any non-finite value drops every cell that
	 * sampled it.
	 */
	@FunctionalInterface
	interface SurfaceSampler {
		double surfaceY(double worldX, double worldZ);
	}

	static final class Vertex {
		final float x;
		final float y;
		final float z;
		final float u;
		final float v;

		private Vertex(float x, float y, float z, float u, float v) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.u = u;
			this.v = v;
		}
	}

	/**
	 * The normal is the normalised cross product of the first-to-second and first-to-fourth edges.
	 * A near-zero length below 1e-5 falls back to straight up.
	 */
	static final class Quad {
		final Vertex first;
		final Vertex second;
		final Vertex third;
		final Vertex fourth;
		final float normalX;
		final float normalY;
		final float normalZ;

		private Quad(Vertex first, Vertex second, Vertex third,
				Vertex fourth) {
			this.first = first;
			this.second = second;
			this.third = third;
			this.fourth = fourth;
			float ax = second.x - first.x;
			float ay = second.y - first.y;
			float az = second.z - first.z;
			float bx = fourth.x - first.x;
			float by = fourth.y - first.y;
			float bz = fourth.z - first.z;
			float x = ay * bz - az * by;
			float y = az * bx - ax * bz;
			float z = ax * by - ay * bx;
			float length = (float) Math.sqrt(x * x + y * y + z * z);
			if (length < 1.0E-5F) {
				normalX = 0.0F;
				normalY = 1.0F;
				normalZ = 0.0F;
			} else {
				normalX = x / length;
				normalY = y / length;
				normalZ = z / length;
			}
		}
	}

	/**
	 * Holds a read-only view of the quad list built by build.
	 */
	static final class Mesh {
		final List<Quad> quads;

		private Mesh(List<Quad> quads) {
			this.quads = Collections.unmodifiableList(quads);
		}
	}
}
