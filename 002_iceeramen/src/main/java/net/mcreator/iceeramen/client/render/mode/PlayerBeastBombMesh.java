/*
 * Draws latitude-longitude spheres as quads from two precomputed unit-sphere grids: 18×36 in
 * general and 6×12 for radii up to 0.15. Each vertex is scaled by the radius and its UVs are
 * multiplied by the tile counts. In cloud mode the position gets a small sine wobble driven by
 * age; otherwise the color gets a fixed directional shade. When
 * ModeRenderOptimizations.fastBeastGeometry() is on, values are computed once per grid point and
 * written through FastVertexWrites. Otherwise each quad corner is computed and written through the
 * IVertexBuilder chain.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.FastVertexWrites;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;

public final class PlayerBeastBombMesh {
	private static final float[][] VERTICES = mesh(18, 36);
	private static final float[][] MOTE_VERTICES = mesh(6, 12);

	/**
	 * The grid has (rows + 1) × (columns + 1) points, so the seam column and each pole row are
	 * repeated with their own UVs. Each entry holds x, y, z, u and v. Latitude runs from the
	 * bottom pole (v = 1) to the top (v = 0); with 6 rows, y = 3 is the equator.
	 */
	private static float[][] mesh(int rows, int columns) {
		float[][] mesh = new float[(rows + 1) * (columns + 1)][5];
		for (int y = 0; y <= rows; y++) {
			for (int x = 0; x <= columns; x++) {
				double lat = -Math.PI / 2.0D + Math.PI * y / rows;
				double lon = Math.PI * 2.0D * x / columns;
				mesh[y * (columns + 1) + x] = new float[] { (float) (Math.cos(lat) * Math.cos(lon)),
						(float) Math.sin(lat), (float) (Math.cos(lat) * Math.sin(lon)), (float) x / columns,
						1.0F - (float) y / rows };
			}
		}
		return mesh;
	}

	private PlayerBeastBombMesh() {
	}

	public static void sphere(MatrixStack stack, IVertexBuilder vertices, double radius, int red, int green, int blue,
			int alpha, double age, boolean cloud) {
		sphere(stack, vertices, radius, red, green, blue, alpha, age, cloud, 1, 1);
	}

	public static void sphere(MatrixStack stack, IVertexBuilder vertices, double radius, int red, int green, int blue,
			int alpha, double age, boolean cloud, int tilesU, int tilesV) {
		// A non-positive radius or alpha draws nothing.
		if (radius <= 0.0D || alpha <= 0)
			return;
		// columns must stay 2 × rows, and 6 must select MOTE_VERTICES, so that stride matches the
		// grid built by mesh(6, 12) or mesh(18, 36); otherwise the indexes read the wrong points.
		int rows = radius <= 0.15D ? 6 : 18;
		int columns = rows * 2;
		int stride = columns + 1;
		float[][] mesh = rows == 6 ? MOTE_VERTICES : VERTICES;
		if (ModeRenderOptimizations.fastBeastGeometry()) {
			sharedSphere(stack, vertices, mesh, rows, columns, radius, red, green, blue, alpha, age, cloud, tilesU,
					tilesV);
			return;
		}
		// Corner order per quad is (y, x), (y + 1, x), (y + 1, x + 1), (y, x + 1). The fine grid
		// gives 648 quads, or 2592 corner writes.
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				vertex(stack, vertices, mesh[y * stride + x], radius, red, green, blue, alpha, age, cloud, tilesU,
						tilesV);
				vertex(stack, vertices, mesh[(y + 1) * stride + x], radius, red, green, blue, alpha, age, cloud, tilesU,
						tilesV);
				vertex(stack, vertices, mesh[(y + 1) * stride + x + 1], radius, red, green, blue, alpha, age, cloud,
						tilesU, tilesV);
				vertex(stack, vertices, mesh[y * stride + x + 1], radius, red, green, blue, alpha, age, cloud, tilesU,
						tilesV);
			}
		}
	}

	/**
	 * Computes each of the 19 × 37 = 703 fine-grid points once instead of once per corner (2592),
	 * then indexes into those arrays per quad. Its output must match what vertex() computes.
	 */
	private static void sharedSphere(MatrixStack stack, IVertexBuilder out, float[][] mesh, int rows, int columns,
			double radius, int r, int g, int b, int a, double age, boolean cloud, int tilesU, int tilesV) {
		int stride = columns + 1;
		int count = (rows + 1) * stride;
		float[] px = new float[count];
		float[] py = new float[count];
		float[] pz = new float[count];
		float[] u = new float[count];
		float[] t = new float[count];
		int[] cr = new int[count];
		int[] cg = new int[count];
		int[] cb = new int[count];
		for (int i = 0; i < count; i++) {
			float[] v = mesh[i];
			// The wobble stays within ±2.5% of the radius; with radius 2, points lie between 1.95
			// and 2.05 from the center.
			double deform = cloud ? 1.0D + 0.025D * Math.sin(v[0] * 7.0F + v[1] * 9.0F + v[2] * 5.0F + age * 0.07D)
					: 1.0D;
			// The factor 0.62 + 0.38 × max(0, 0.8y − 0.6z) ranges over [0.62, 1.0]. At the top
			// pole (y = 1, z = 0) it is 0.924.
			float shade = cloud ? 1.0F : (float) (0.62D + 0.38D * Math.max(0.0D, v[1] * 0.8D - v[2] * 0.6D));
			px[i] = (float) (v[0] * radius * deform);
			py[i] = (float) (v[1] * radius * deform);
			pz[i] = (float) (v[2] * radius * deform);
			cr[i] = (int) (r * shade);
			cg[i] = (int) (g * shade);
			cb[i] = (int) (b * shade);
			u[i] = v[3] * tilesU;
			t[i] = v[4] * tilesV;
		}

		// The pose and normal matrices are fetched once per sphere; vertex() fetches them for
		// every corner.
		Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
		Matrix3f normal = stack.func_227866_c_().func_227872_b_();
		FastVertexWrites writer = new FastVertexWrites();
		// Whether FastVertexWrites.accepts this builder is checked once and passed to every write.
		boolean fast = FastVertexWrites.accepts(out);
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				int index00 = y * stride + x;
				int index10 = (y + 1) * stride + x;
				int index11 = (y + 1) * stride + x + 1;
				int index01 = y * stride + x + 1;
				corner(writer, fast, out, matrix, normal, mesh, px, py, pz, cr, cg, cb, a, u, t, index00);
				corner(writer, fast, out, matrix, normal, mesh, px, py, pz, cr, cg, cb, a, u, t, index10);
				corner(writer, fast, out, matrix, normal, mesh, px, py, pz, cr, cg, cb, a, u, t, index11);
				corner(writer, fast, out, matrix, normal, mesh, px, py, pz, cr, cg, cb, a, u, t, index01);
			}
		}
	}

	private static void corner(FastVertexWrites writer, boolean fast, IVertexBuilder out, Matrix4f matrix,
			Matrix3f normal, float[][] mesh, float[] px, float[] py, float[] pz, int[] cr, int[] cg, int[] cb, int a,
			float[] u, float[] t, int i) {
		// The normal is the undeformed unit-sphere position, so the cloud wobble does not change
		// the normals. Overlay and packed light are the same constants vertex() uses.
		writer.vertex(fast, out, matrix, normal, px[i], py[i], pz[i], cr[i], cg[i], cb[i], a, u[i], t[i],
				OverlayTexture.field_229196_a_, 0x00F000F0, mesh[i][0], mesh[i][1], mesh[i][2]);
	}

	private static void vertex(MatrixStack stack, IVertexBuilder out, float[] v, double radius, int r, int g, int b,
			int a, double age, boolean cloud, int tilesU, int tilesV) {
		// Same formulas as sharedSphere's per-point loop, so a change to one must be made to the
		// other.
		double deform = cloud ? 1.0D + 0.025D * Math.sin(v[0] * 7.0F + v[1] * 9.0F + v[2] * 5.0F + age * 0.07D) : 1.0D;
		float shade = cloud ? 1.0F : (float) (0.62D + 0.38D * Math.max(0.0D, v[1] * 0.8D - v[2] * 0.6D));
		out.func_227888_a_(stack.func_227866_c_().func_227870_a_(), (float) (v[0] * radius * deform),
				(float) (v[1] * radius * deform), (float) (v[2] * radius * deform))
				.func_225586_a_((int) (r * shade), (int) (g * shade), (int) (b * shade), a)
				.func_225583_a_(v[3] * tilesU, v[4] * tilesV).func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(0x00F000F0).func_227887_a_(stack.func_227866_c_().func_227872_b_(), v[0], v[1], v[2])
				.func_181675_d();
	}
}
