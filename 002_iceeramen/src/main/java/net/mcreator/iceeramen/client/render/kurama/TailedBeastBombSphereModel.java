/*
 * Builds a unit sphere mesh once, checks it, and draws it scaled to a radius for the tailed beast
 * bomb. buildTopology lays out a grid of latitude rows by longitude columns through vertex, then
 * writes four indices per grid cell. validateTopology and its helpers reject bad counts,
 * non-finite values, off-sphere points, a broken seam or inward-facing quads before the result is
 * cached in a static field. render then walks the cached indices on each call, scaling positions
 * by the radius while passing unit normals unchanged.
 */
package net.mcreator.iceeramen.client.render.kurama;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class TailedBeastBombSphereModel {
	static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen",
			"textures/entity/tailed_beast_bomb.png");
	static final int LATITUDE_BANDS = 18;
	static final int LONGITUDE_SEGMENTS = 36;
	/**
	 * With 18 bands and 36 segments the grid holds 19 × 37 = 703 vertices, because each row and
	 * each column repeats its closing edge, and 18 × 36 = 648 quads, giving 2592 indices.
	 */
	static final int VERTEX_COUNT = (LATITUDE_BANDS + 1) * (LONGITUDE_SEGMENTS + 1);
	static final int QUAD_COUNT = LATITUDE_BANDS * LONGITUDE_SEGMENTS;
	static final int INDEX_COUNT = QUAD_COUNT * 4;

	/**
	 * Built and checked during class initialization, so a failed check throws while the class
	 * loads rather than mid-frame; every render call then shares these arrays, which are never
	 * changed afterwards.
	 */
	private static final Topology CACHED_TOPOLOGY = buildTopology();

	private TailedBeastBombSphereModel() {
	}

	/**
	 * Returns without drawing for a zero or negative radius; otherwise each index adds one vertex,
	 * so every four consecutive writes describe one quad in the corner order buildTopology chose.
	 */
	static void render(MatrixStack poseStack, IVertexBuilder builder, float radius) {
		if (radius <= 0.0F)
			return;
		MatrixStack.Entry pose = poseStack.func_227866_c_();
		Matrix4f position = pose.func_227870_a_();
		Matrix3f normal = pose.func_227872_b_();
		// Normals go through the normal matrix but are not multiplied by the radius, since they
		// are already unit length.
		for (int index : CACHED_TOPOLOGY.indices) {
			Vertex vertex = CACHED_TOPOLOGY.vertices[index];
			// full-bright light, no overlay tint
			builder.func_227888_a_(position, vertex.x * radius, vertex.y * radius, vertex.z * radius)
					.func_225586_a_(255, 255, 255, 255)
					.func_225583_a_(vertex.u, vertex.v)
					.func_227891_b_(OverlayTexture.field_229196_a_)
					.func_227886_a_(0x00F000F0)
					.func_227887_a_(normal, vertex.normalX, vertex.normalY, vertex.normalZ)
					.func_181675_d();
		}
	}

	private static Topology buildTopology() {
		int rowWidth = LONGITUDE_SEGMENTS + 1;
		Vertex[] vertices = new Vertex[VERTEX_COUNT];
		int vertexCursor = 0;
		for (int latitude = 0; latitude <= LATITUDE_BANDS; latitude++) {
			// Row 0 is the south pole at -π/2 and row 18 the north pole at +π/2, stepping 10
			// degrees per row; v runs the other way, from 1 at the south pole to 0 at the north.
			double lat = -Math.PI / 2.0D + Math.PI * latitude / LATITUDE_BANDS;
			float v = 1.0F - (float) latitude / LATITUDE_BANDS;
			for (int longitude = 0; longitude <= LONGITUDE_SEGMENTS; longitude++) {
				// Column 36 reaches 2π and lands on the same point as column 0 but with u = 1, so
				// the last cell spans to the texture's right edge instead of jumping back to u =
				// 0.
				double lon = 2.0D * Math.PI * longitude / LONGITUDE_SEGMENTS;
				float u = (float) longitude / LONGITUDE_SEGMENTS;
				vertices[vertexCursor++] = vertex(lat, lon, u, v);
			}
		}

		int[] indices = new int[INDEX_COUNT];
		int indexCursor = 0;
		for (int latitude = 0; latitude < LATITUDE_BANDS; latitude++) {
			int lowerRow = latitude * rowWidth;
			int upperRow = (latitude + 1) * rowWidth;
			for (int longitude = 0; longitude < LONGITUDE_SEGMENTS; longitude++) {
				// Corners go lower-left, upper-left, upper-right, lower-right;
				// validateOutwardQuads requires this winding to face away from the center, so
				// reordering these four lines makes class loading fail.
				indices[indexCursor++] = lowerRow + longitude;
				indices[indexCursor++] = upperRow + longitude;
				indices[indexCursor++] = upperRow + longitude + 1;
				indices[indexCursor++] = lowerRow + longitude + 1;
			}
		}
		validateTopology(vertices, indices);
		return new Topology(vertices, indices);
	}

	private static Vertex vertex(double latitude, double longitude, float u, float v) {
		double equator = Math.cos(latitude);
		float x;
		float y;
		float z;
		// snap the poles to exact unit points
		if (Math.abs(equator) < 1.0E-7D) {
			x = 0.0F;
			y = latitude < 0.0D ? -1.0F : 1.0F;
			z = 0.0F;
		} else {
			// Away from the poles the point is (cos lat · cos lon, sin lat, cos lat · sin lon),
			// which already has length one.
			x = (float) (equator * Math.cos(longitude));
			y = (float) Math.sin(latitude);
			z = (float) (equator * Math.sin(longitude));
		}
		return new Vertex(x, y, z, u, v);
	}

	private static void validateTopology(Vertex[] vertices, int[] indices) {
		if (vertices.length != VERTEX_COUNT || indices.length != INDEX_COUNT)
			throw new IllegalStateException("Tailed Beast Bomb sphere counts are inconsistent");
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float minZ = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		float maxZ = Float.NEGATIVE_INFINITY;
		for (Vertex vertex : vertices) {
			requireFinite(vertex.x, "position x");
			requireFinite(vertex.y, "position y");
			requireFinite(vertex.z, "position z");
			requireFinite(vertex.u, "texture u");
			requireFinite(vertex.v, "texture v");
			requireFinite(vertex.normalX, "normal x");
			requireFinite(vertex.normalY, "normal y");
			requireFinite(vertex.normalZ, "normal z");
			if (vertex.u < 0.0F || vertex.u > 1.0F || vertex.v < 0.0F || vertex.v > 1.0F)
				throw new IllegalStateException("Tailed Beast Bomb sphere UV is outside [0,1]");
			// Position and normal must each have a squared length within 1e-5 of one.
			float positionLengthSquared = vertex.x * vertex.x + vertex.y * vertex.y
					+ vertex.z * vertex.z;
			float normalLengthSquared = vertex.normalX * vertex.normalX
					+ vertex.normalY * vertex.normalY + vertex.normalZ * vertex.normalZ;
			if (Math.abs(positionLengthSquared - 1.0F) > 1.0E-5F
					|| Math.abs(normalLengthSquared - 1.0F) > 1.0E-5F)
				throw new IllegalStateException("Tailed Beast Bomb sphere is not unit radius");
			minX = Math.min(minX, vertex.x);
			minY = Math.min(minY, vertex.y);
			minZ = Math.min(minZ, vertex.z);
			maxX = Math.max(maxX, vertex.x);
			maxY = Math.max(maxY, vertex.y);
			maxZ = Math.max(maxZ, vertex.z);
		}
		// Column 0 gives x = 1 and column 18 gives x = -1, columns 9 and 27 on the equator row
		// give z = ±1, and the poles give y = ±1, so every axis must reach both extremes within
		// 1e-5.
		if (!approximately(minX, -1.0F) || !approximately(minY, -1.0F) || !approximately(minZ, -1.0F)
				|| !approximately(maxX, 1.0F) || !approximately(maxY, 1.0F)
				|| !approximately(maxZ, 1.0F))
			throw new IllegalStateException("Tailed Beast Bomb sphere has invalid unit bounds");
		for (int index : indices)
			if (index < 0 || index >= vertices.length)
				throw new IllegalStateException("Tailed Beast Bomb sphere index is out of bounds");
		validateSeam(vertices);
		validateOutwardQuads(vertices, indices);
	}

	/**
	 * For each row the first and last columns must share position and v, with u at 0 and 1, so the
	 * texture seam closes without a gap.
	 */
	private static void validateSeam(Vertex[] vertices) {
		int rowWidth = LONGITUDE_SEGMENTS + 1;
		for (int latitude = 0; latitude <= LATITUDE_BANDS; latitude++) {
			Vertex first = vertices[latitude * rowWidth];
			Vertex last = vertices[latitude * rowWidth + LONGITUDE_SEGMENTS];
			if (!approximately(first.x, last.x) || !approximately(first.y, last.y)
					|| !approximately(first.z, last.z) || !approximately(first.v, last.v)
					|| !approximately(first.u, 0.0F) || !approximately(last.u, 1.0F))
				throw new IllegalStateException(
						"Tailed Beast Bomb sphere longitude seam is invalid");
		}
	}

	private static void validateOutwardQuads(Vertex[] vertices, int[] indices) {
		for (int offset = 0; offset < indices.length; offset += 4) {
			Vertex a = vertices[indices[offset]];
			Vertex b = vertices[indices[offset + 1]];
			Vertex c = vertices[indices[offset + 2]];
			Vertex d = vertices[indices[offset + 3]];
			float firstFacing = triangleFacing(a, b, c);
			float secondFacing = triangleFacing(a, c, d);
			// Quads touching a pole have two corners at the same point, so one triangle has zero
			// area and near-zero facing; the check allows that, but rejects a clearly negative
			// triangle or a quad whose two triangles are both near zero.
			if (firstFacing < -1.0E-6F || secondFacing < -1.0E-6F
					|| firstFacing <= 1.0E-6F && secondFacing <= 1.0E-6F)
				throw new IllegalStateException(
						"Tailed Beast Bomb sphere quad faces inward or is degenerate");
		}
	}

	/**
	 * Crosses the two edges leaving a and dots the result with the triangle's centroid: the value
	 * is positive when the winding's normal points away from the origin, which for this
	 * origin-centered sphere means outward.
	 */
	private static float triangleFacing(Vertex a, Vertex b, Vertex c) {
		float abX = b.x - a.x;
		float abY = b.y - a.y;
		float abZ = b.z - a.z;
		float acX = c.x - a.x;
		float acY = c.y - a.y;
		float acZ = c.z - a.z;
		float crossX = abY * acZ - abZ * acY;
		float crossY = abZ * acX - abX * acZ;
		float crossZ = abX * acY - abY * acX;
		float centerX = (a.x + b.x + c.x) / 3.0F;
		float centerY = (a.y + b.y + c.y) / 3.0F;
		float centerZ = (a.z + b.z + c.z) / 3.0F;
		return crossX * centerX + crossY * centerY + crossZ * centerZ;
	}

	private static void requireFinite(float value, String component) {
		if (Float.isNaN(value) || Float.isInfinite(value))
			throw new IllegalStateException("Tailed Beast Bomb sphere has non-finite " + component);
	}

	private static boolean approximately(float first, float second) {
		return Math.abs(first - second) <= 1.0E-5F;
	}

	private static final class Vertex {
		private final float x;
		private final float y;
		private final float z;
		private final float u;
		private final float v;
		private final float normalX;
		private final float normalY;
		private final float normalZ;

		/**
		 * The normal copies the position, which holds only because every vertex lies on a unit
		 * sphere centered at the origin.
		 */
		private Vertex(float x, float y, float z, float u, float v) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.u = u;
			this.v = v;
			this.normalX = x;
			this.normalY = y;
			this.normalZ = z;
		}
	}

	private static final class Topology {
		private final Vertex[] vertices;
		private final int[] indices;

		private Topology(Vertex[] vertices, int[] indices) {
			this.vertices = vertices;
			this.indices = indices;
		}
	}
}
