/*
 * Collects vertices four at a time and writes each quad to the target as two triangles, 0-1-2 and
 * 0-2-3. Vertices arrive either through the one-call whole-vertex method, stored as floats in
 * whole and wholePacked, or through the per-element builder calls, stored in a Vertex and
 * completed by the end call. isWhole records which storage holds each corner. After the fourth
 * vertex, flush writes six corners and the counter restarts at zero.
 */
package net.mcreator.iceeramen.client.render.armor;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.BufferPairs;
import net.mcreator.iceeramen.client.render.geo.GeoFastVertexSink;
import net.mcreator.iceeramen.client.render.mode.ModeRenderOptimizations;
import net.minecraft.client.renderer.BufferBuilder;

/**
 * Adapts GeckoLib's four-vertex quad emission for Epic Fight's triangle-only armour type.
 * Diagonal splitting preserves all four explicit normals; legacy per-vertex calls retain an
 * exact passthrough for any non-GeckoLib caller.
 */
public final class GeoArmorTriangleBuffer implements GeoFastVertexSink {
	/**
	 * Corner order for two triangles sharing the 0-2 diagonal.
	 */
	private static final int[] TRIANGLES = {0, 1, 2, 0, 2, 3};
	private final IVertexBuilder target, buffer;
	private final Vertex[] quad = {new Vertex(), new Vertex(), new Vertex(), new Vertex()};
	/**
	 * Twelve floats per corner: position, RGBA colour, UV and normal.
	 */
	private final float[] whole = new float[12 * 4];
	/**
	 * Overlay then light for each corner.
	 */
	private final int[] wholePacked = new int[8];
	private final boolean[] isWhole = new boolean[4];
	/**
	 * Corner currently being filled, from 0 to 3.
	 */
	private int index;

	public GeoArmorTriangleBuffer(IVertexBuilder target) {
		this.target = target;
		// A BufferBuilder is written directly, and other targets go through BufferPairs.writer;
		// flush skips the fast path when this is null.
		buffer = target instanceof BufferBuilder ? target : BufferPairs.writer(target);
	}

	/**
	 * Per-element setters only fill the current corner, and nothing reaches the target until
	 * flush.
	 */
	public IVertexBuilder func_225582_a_(double x, double y, double z) {
		Vertex v = quad[index]; v.x = x; v.y = y; v.z = z; return this;
	}

	public IVertexBuilder func_225586_a_(int r, int g, int b, int a) {
		Vertex v = quad[index]; v.r = r; v.g = g; v.b = b; v.a = a; return this;
	}

	public IVertexBuilder func_225583_a_(float u, float v) {quad[index].u = u; quad[index].v = v; return this;}
	public IVertexBuilder func_225585_a_(int u, int v) {quad[index].ou = u; quad[index].ov = v; return this;}
	public IVertexBuilder func_225587_b_(int u, int v) {quad[index].lu = u; quad[index].lv = v; return this;}

	public IVertexBuilder func_225584_a_(float x, float y, float z) {
		Vertex v = quad[index]; v.nx = x; v.ny = y; v.nz = z; return this;
	}

	@Override
	public void func_225588_a_(float x, float y, float z, float red, float green, float blue, float alpha,
			float u, float v, int overlay, int light, float nx, float ny, float nz) {
		// Completes the vertex without a separate end call by advancing the corner itself.
		int f = index * 12;
		whole[f++] = x; whole[f++] = y; whole[f++] = z;
		whole[f++] = red; whole[f++] = green; whole[f++] = blue; whole[f++] = alpha;
		whole[f++] = u; whole[f++] = v; whole[f++] = nx; whole[f++] = ny; whole[f++] = nz;
		wholePacked[index * 2] = overlay;
		wholePacked[index * 2 + 1] = light;
		isWhole[index] = true;
		if (++index == 4) {index = 0; flush();}
	}

	@Override
	public void func_181675_d() {
		// Ends a per-element vertex and marks its corner as held in quad.
		isWhole[index] = false;
		if (++index == 4) {index = 0; flush();}
	}

	private void flush() {
		IVertexBuilder fastTarget = buffer;
		// When all four corners are whole, a fast target exists and fast vertices are enabled, the
		// stored floats go straight out.
		if (fastTarget != null && isWhole[0] && isWhole[1] && isWhole[2] && isWhole[3]
				&& ModeRenderOptimizations.fastGeoVertices()) {
			put(fastTarget, 0); put(fastTarget, 1); put(fastTarget, 2);
			put(fastTarget, 0); put(fastTarget, 2); put(fastTarget, 3);
			return;
		}
		// Mixed or per-element quads are written corner by corner; in fast mode each corner still
		// goes to the fast target when present.
		boolean fast = ModeRenderOptimizations.fastGeoVertices();
		for (int corner : TRIANGLES) {
			if (isWhole[corner]) emitWhole(corner, fast ? fastTarget : null);
			else quad[corner].emit(target, fast ? fastTarget : null);
		}
	}

	private void put(IVertexBuilder fastTarget, int corner) {
		int f = corner * 12;
		fastTarget.func_225588_a_(whole[f], whole[f + 1], whole[f + 2], whole[f + 3], whole[f + 4],
				whole[f + 5], whole[f + 6], whole[f + 7], whole[f + 8], wholePacked[corner * 2],
				wholePacked[corner * 2 + 1], whole[f + 9], whole[f + 10], whole[f + 11]);
	}

	/**
	 * Without a fast target, floats become per-element calls: colour is scaled by 255 and
	 * truncated, and overlay and light are split into low and high 16-bit halves.
	 */
	private void emitWhole(int corner, IVertexBuilder fastTarget) {
		if (fastTarget != null) {put(fastTarget, corner); return;}
		int f = corner * 12;
		int overlay = wholePacked[corner * 2], light = wholePacked[corner * 2 + 1];
		target.func_225582_a_(whole[f], whole[f + 1], whole[f + 2])
				.func_225586_a_((int) (whole[f + 3] * 255F), (int) (whole[f + 4] * 255F),
						(int) (whole[f + 5] * 255F), (int) (whole[f + 6] * 255F))
				.func_225583_a_(whole[f + 7], whole[f + 8])
				.func_225585_a_(overlay & 65535, (overlay >> 16) & 65535)
				.func_225587_b_(light & 65535, (light >> 16) & 65535)
				.func_225584_a_(whole[f + 9], whole[f + 10], whole[f + 11]).func_181675_d();
	}

	private static final class Vertex {
		double x, y, z; float u, v, nx, ny, nz; int r, g, b, a, ou, ov, lu, lv;

		void emit(IVertexBuilder out, IVertexBuilder fastTarget) {
			if (fastTarget != null) {
				// Half a step is added before dividing, so 128 becomes 128.5/255 ≈ 0.504, which
				// the truncating conversion in emitWhole maps back to 128. Overlay and light are
				// repacked with the second value in the high 16 bits.
				fastTarget.func_225588_a_((float) x, (float) y, (float) z,
						(r + 0.5F) / 255F, (g + 0.5F) / 255F, (b + 0.5F) / 255F, (a + 0.5F) / 255F,
						u, v, ou | (ov << 16), lu | (lv << 16), nx, ny, nz);
				return;
			}
			out.func_225582_a_(x, y, z).func_225586_a_(r, g, b, a).func_225583_a_(u, v)
					.func_225585_a_(ou, ov).func_225587_b_(lu, lv).func_225584_a_(nx, ny, nz)
					.func_181675_d();
		}
	}
}
