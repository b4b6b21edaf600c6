package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Arrays;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Geometry helpers for the magnet's sand rendering: tubes, lumps, convex solids and grains,
 * each drawn either as the grain body or as a slightly inflated fuzz shell.
 */
@OnlyIn(Dist.CLIENT)
final class MagnetCel {

	static final ResourceLocation IRON_GRAIN = new ResourceLocation("iceeramen", "textures/entity/magnet/iron_sand_grain.png");
	static final ResourceLocation IRON_FUZZ = new ResourceLocation("iceeramen", "textures/entity/magnet/iron_sand_fuzz.png");
	static final ResourceLocation DESERT_GRAIN = new ResourceLocation("iceeramen", "textures/entity/magnet/desert_sand_grain.png");
	static final ResourceLocation DESERT_FUZZ = new ResourceLocation("iceeramen", "textures/entity/magnet/desert_sand_fuzz.png");
	static final RenderType IRON_BODY = CelImpactKit.ImpactTypes.solid("iceeramen_magnet_iron_grain", IRON_GRAIN);
	static final RenderType IRON_SHELL = CelImpactKit.ImpactTypes.solid("iceeramen_magnet_iron_fuzz", IRON_FUZZ);
	static final RenderType DESERT_BODY = CelImpactKit.ImpactTypes.solid("iceeramen_magnet_desert_grain", DESERT_GRAIN);
	static final RenderType DESERT_SHELL = CelImpactKit.ImpactTypes.solid("iceeramen_magnet_desert_fuzz", DESERT_FUZZ);

	static final double DENSITY = 1.4;

	private MagnetCel() {
	}

	/**
	 * Everything the geometry needs about where it is going to be drawn: the pose matrix and
	 * buffer, which layer (grain body or fuzz shell), the tint, the camera offset and whether
	 * the higher detail level is used.  The fuzz shell thickness grows with camera distance.
	 */
	static final class Sand {
		final Matrix4f m;
		final IVertexBuilder b;
		final boolean fuzzPass;
		final float tint;
		final Vector3d camera;
		final boolean detail;
		final double fuzz;

		Sand(Matrix4f m, IVertexBuilder b, boolean fuzzPass, float tint, Vector3d camera, boolean detail) {
			this.m = m;
			this.b = b;
			this.fuzzPass = fuzzPass;
			this.tint = tint;
			this.camera = camera;
			this.detail = detail;
			// Shell thickness is 0.004 per block of camera offset, held within 0.05..0.16: 20
			// blocks gives 0.08, and anything nearer than 12.5 blocks stays at 0.05.
			this.fuzz = MathHelper.func_151237_a(camera.func_72433_c() * 0.004D, 0.05D, 0.16D);
		}
	}

	/**
	 * Orthonormal basis for one segment (forward along +z in local coordinates); when the
	 * forward axis is nearly vertical the up hint switches to +x.
	 */
	static final class Frame {
		final Vector3d f;
		final Vector3d r;
		final Vector3d u;

		Frame(Vector3d direction) {
			this.f = unit(direction, new Vector3d(0, 0, 1));
			// Crossing a nearly vertical forward axis with +y would give a near-zero right vector,
			// so +x is used as the hint instead.
			Vector3d hint = Math.abs(this.f.field_72448_b) > 0.96D ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
			this.r = unit(this.f.func_72431_c(hint), new Vector3d(1, 0, 0));
			this.u = unit(this.r.func_72431_c(this.f), new Vector3d(0, 1, 0));
		}

		Frame(Vector3d f, Vector3d r, Vector3d u) {
			this.f = f;
			this.r = r;
			this.u = u;
		}

		/**
		 * x runs along r, y along u and z along f, all measured from the anchor.
		 */
		Vector3d at(Vector3d anchor, double x, double y, double z) {
			return anchor.func_178787_e(this.r.func_186678_a(x)).func_178787_e(this.u.func_186678_a(y)).func_178787_e(this.f.func_186678_a(z));
		}
	}

	// ---------------------------------------------------------------------
	// Shading
	// ---------------------------------------------------------------------

	/**
	 * Three value steps against one fixed light direction.
	 */
	static float shadeStep(double nx, double ny, double nz) {
		// The light direction is close to unit length, so a unit normal gives light in 0..1.
		// Straight up gives 0.96 (full), straight down gives 0.04 (0.70).
		double light = 0.5D + 0.5D * (nx * -0.24D + ny * 0.92D + nz * 0.31D);
		return light > 0.62D ? 1.0F : light > 0.40D ? 0.84F : 0.70F;
	}

	// ---------------------------------------------------------------------
	// Core emitter: a quad with self-consistent winding.  The face normal is computed
	// from the geometry and compared with the supplied outward direction; the vertex
	// order is reversed only when the two disagree.
	// ---------------------------------------------------------------------

	private static void vertex(IVertexBuilder builder, Matrix4f matrix, double x, double y, double z, int grey, float u, float v) {
		builder.func_227888_a_(matrix, (float) x, (float) y, (float) z).func_225586_a_(grey, grey, grey, 255).func_225583_a_(u, v).func_181675_d();
	}

	/**
	 * The sum of outward directions only has to point the right way; it is compared by sign, so
	 * its length does not matter.
	 */
	private static void quad(IVertexBuilder builder, Matrix4f matrix, double[] x, double[] y, double[] z, int[] grey, float[] u, float[] v, double nx, double ny, double nz) {
		int i0 = 0, i1 = 1, i2 = 2;
		double ux = x[i1] - x[i0], uy = y[i1] - y[i0], uz = z[i1] - z[i0];
		double vx = x[i2] - x[i0], vy = y[i2] - y[i0], vz = z[i2] - z[i0];
		// degenerate first edge (e.g. a zero-radius ring): use the triangle through the fourth corner
		if (ux * ux + uy * uy + uz * uz < 1.0E-12D) {
			ux = x[3] - x[i0];
			uy = y[3] - y[i0];
			uz = z[3] - z[i0];
			double cx = vy * uz - vz * uy, cy = vz * ux - vx * uz, cz = vx * uy - vy * ux;
			emit(builder, matrix, x, y, z, grey, u, v, cx * nx + cy * ny + cz * nz >= 0.0D);
			return;
		}
		double cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
		emit(builder, matrix, x, y, z, grey, u, v, cx * nx + cy * ny + cz * nz >= 0.0D);
	}

	private static void emit(IVertexBuilder builder, Matrix4f matrix, double[] x, double[] y, double[] z, int[] grey, float[] u, float[] v, boolean keepWinding) {
		// keepWinding=true emits the order it was handed; false reverses it
		for (int i = 0; i < 4; i++) {
			// Reversing keeps corner 0 first and emits 0,3,2,1.
			int idx = keepWinding ? i : (4 - i) % 4;
			vertex(builder, matrix, x[idx], y[idx], z[idx], grey[idx], u[idx], v[idx]);
		}
	}

	private static int grey(Sand sand, float shade, float wet) {
		// With shade 0.7, tint 0.9 and wet 0, this gives 0.63 * 255 = 160. Wet lifts the value,
		// and anything over 1 saturates at 255.
		return MathHelper.func_76125_a((int) (255.0F * Math.min(1.0F, shade * sand.tint + wet)), 0, 255);
	}

	// ---------------------------------------------------------------------
	// Builders -- every quad wound outward
	// ---------------------------------------------------------------------

	/**
	 * Tube along a path: one radius per sample, {@code sides} faces around, v running along
	 * the flow -- used on both the grain and the fuzz layer.  {@code ridges} cuts flutes of
	 * the given depth, twisted along the length by {@code spin} and rotated by {@code clock};
	 * the deepest parts of a flute shade one step darker.
	 */
	static void tube(Sand sand, Vector3d[] path, double[] radius, int samples, int sides, double flow, int ridges, double depth, double spin, double clock, float wet) {
		// Needs path and radius to hold at least samples entries, since there is no segment below
		// two.
		if (samples < 2) {
			return;
		}
		// parallel-transported frames, so the sides do not corkscrew
		Vector3d[] right = new Vector3d[samples];
		Vector3d[] up = new Vector3d[samples];
		double[] length = new double[samples];
		// Coincident first points fall back to +y.
		Vector3d forward = unit(path[1].func_178788_d(path[0]), new Vector3d(0, 1, 0));
		Frame frame = new Frame(forward);
		Vector3d r = frame.r;
		for (int i = 0; i < samples; i++) {
			// This is a central difference inside the path and one-sided at both ends. When the
			// neighbours coincide, the previous heading is kept.
			Vector3d heading = unit(path[Math.min(samples - 1, i + 1)].func_178788_d(path[Math.max(0, i - 1)]), forward);
			// The previous right vector is kept minus its part along the new heading, so the frame
			// turns only as much as the path does.
			r = unit(r.func_178788_d(heading.func_186678_a(r.func_72430_b(heading))), frame.r);
			right[i] = r;
			up[i] = unit(heading.func_72431_c(r), frame.u);
			forward = heading;
			// Cumulative arc length drives both v and the flute twist.
			length[i] = i == 0 ? 0.0D : length[i - 1] + path[i].func_72438_d(path[i - 1]);
		}
		double average = 0.0D;
		for (int i = 0; i < samples; i++) {
			average += radius[i];
		}
		// The 0.05 floor keeps at least one texture repeat on very thin tubes. For example, an
		// average radius of 0.5 gives round(4.40) = 4 repeats.
		average = Math.max(0.05D, average / samples);
		/* about 1.4 texture repeats per block of circumference; integer repeats keep the
		   wrap seam invisible. */
		double around = Math.max(1.0D, Math.round(Math.PI * 2.0D * average * DENSITY));
		boolean fuzz = sand.fuzzPass;
		IVertexBuilder b = sand.b;
		double shell = fuzz ? sand.fuzz : 0.0D;
		// The fuzz layer scrolls 1.18 times as fast and starts 0.37 further, so its pattern never
		// lines up with the grain.
		double scroll = fuzz ? flow * 1.18D + 0.37D : flow;
		for (int s = 0; s + 1 < samples; s++) {
			for (int k = 0; k < sides; k++) {
				int[] si = {s, s, s + 1, s + 1};
				// k + 1 may equal sides, which sits at the same position as k = 0 but with u =
				// around, so the texture closes the ring without a jump.
				int[] ki = {k, k + 1, k + 1, k};
				double[] x = new double[4];
				double[] y = new double[4];
				double[] z = new double[4];
				int[] g = new int[4];
				float[] u = new float[4];
				float[] v = new float[4];
				double nxs = 0.0D, nys = 0.0D, nzs = 0.0D;
				for (int i = 0; i < 4; i++) {
					int sample = si[i];
					double turn = Math.PI * 2.0D * ki[i] / sides;
					// This factor lies between 1 - depth at a flute's deepest point and 1 on its
					// crest.
					double fluting = ridges > 0 ? 1.0D - depth * (0.5D + 0.5D * Math.cos(ridges * (turn + clock) + spin * length[sample])) : 1.0D;
					// A tip that has tapered to zero only gets 40% of the shell, so the fuzz does
					// not balloon past the point.
					double rr = radius[sample] * fluting + (radius[sample] > 0.0001D ? shell : shell * 0.4D);
					double c = Math.cos(turn);
					double ss = Math.sin(turn);
					double nx = right[sample].field_72450_a * c + up[sample].field_72450_a * ss;
					double ny = right[sample].field_72448_b * c + up[sample].field_72448_b * ss;
					double nz = right[sample].field_72449_c * c + up[sample].field_72449_c * ss;
					// The darker step applies where the cosine term exceeds 0.2, the inner part of
					// each flute.
					float shade = shadeStep(nx, ny, nz) * (ridges > 0 && fluting < 1.0D - depth * 0.6D ? 0.82F : 1.0F);
					g[i] = grey(sand, shade, wet);
					/* u: fraction of the ring times the whole repeat count, offset on the
					   fuzz layer and turned with the flute rotation. */
					u[i] = (float) ((double) ki[i] / sides * around + (fuzz ? 0.29D : 0.0D) + clock * around / (Math.PI * 2.0D));
					v[i] = (float) (length[sample] * DENSITY - scroll * DENSITY);
					x[i] = path[sample].field_72450_a + nx * rr;
					y[i] = path[sample].field_72448_b + ny * rr;
					z[i] = path[sample].field_72449_c + nz * rr;
					nxs += nx;
					nys += ny;
					nzs += nz;
				}
				// The summed radial directions tell quad which side is outward.
				quad(b, sand.m, x, y, z, g, u, v, nxs, nys, nzs);
			}
		}
	}

	/** Same tube with the radius interpolated linearly from head to tail. */
	static void tube(Sand sand, Vector3d[] path, int samples, double headRadius, double tailRadius, int sides, double flow) {
		double[] radius = new double[samples];
		for (int i = 0; i < samples; i++) {
			// The max guards the division when samples is 1; t then runs 0..1 from head to tail.
			double t = (double) i / Math.max(1, samples - 1);
			radius[i] = MathHelper.func_219803_d(t, headRadius, tailRadius);
		}
		tube(sand, path, radius, samples, sides, flow, 0, 0.0D, 0.0D, 0.0D, 0.0F);
	}

	/**
	 * Catmull-Rom smoothing of an N-point path, m sub-samples per source segment; the last
	 * point is preserved.
	 */
	static Vector3d[] smooth(Vector3d[] path, int count, int subdivisions) {
		if (count < 3) {
			// Fewer than three points cannot be smoothed and are returned as they are.
			return Arrays.copyOf(path, count);
		}
		// For example, 4 points with 5 subdivisions give 3 * 5 + 1 = 16 output points.
		Vector3d[] out = new Vector3d[(count - 1) * subdivisions + 1];
		int n = 0;
		for (int i = 0; i + 1 < count; i++) {
			// At the ends the missing neighbour is replaced by the end point itself.
			Vector3d a = path[Math.max(0, i - 1)];
			Vector3d b = path[i];
			Vector3d c = path[i + 1];
			Vector3d d = path[Math.min(count - 1, i + 2)];
			for (int j = 0; j < subdivisions; j++) {
				// t stays below 1, so each segment starts exactly on its own point b and never
				// repeats c; the final point is appended after the loop.
				double t = (double) j / subdivisions;
				double t2 = t * t;
				double t3 = t2 * t;
				out[n++] = a.func_186678_a(-0.5D * t3 + t2 - 0.5D * t).func_178787_e(b.func_186678_a(1.5D * t3 - 2.5D * t2 + 1.0D)).func_178787_e(c.func_186678_a(-1.5D * t3 + 2.0D * t2 + 0.5D * t)).func_178787_e(d.func_186678_a(0.5D * t3 - 0.5D * t2));
			}
		}
		out[n] = path[count - 1];
		return out;
	}

	/**
	 * A lumpy sphere stretched along an axis, radius-modulated by trig waves (no noise tables).
	 * The texture scrolls with the phase, faster on the fuzz layer.
	 */
	static void lump(Sand sand, Vector3d center, double radius, Vector3d axis, double stretch, int seed, double phase, double bulge, float wet) {
		int lats = sand.detail ? 7 : 5;
		int lons = sand.detail ? 11 : 8;
		Frame frame = new Frame(axis);
		// The rows at la = 0 and la = lats are poles. All lons entries there coincide, which
		// leaves collapsed edges that quad handles.
		Vector3d[] vertices = new Vector3d[(lats + 1) * lons];
		Vector3d[] normals = new Vector3d[(lats + 1) * lons];
		for (int la = 0; la <= lats; la++) {
			double theta = Math.PI * la / lats;
			for (int lo = 0; lo < lons; lo++) {
				double phi = Math.PI * 2.0D * lo / lons;
				double dx = Math.sin(theta) * Math.cos(phi);
				double dy = Math.sin(theta) * Math.sin(phi);
				double dz = Math.cos(theta);
				// The wave swings the radius by up to 1.5 * bulge either way.
				double wave = 1.0D + bulge * (Math.sin(dx * 3.1D + phase * 0.21D + seed * 0.37D) * Math.cos(dy * 2.7D - phase * 0.17D + seed * 0.11D) + 0.5D * Math.sin(dz * 4.3D + phase * 0.29D + seed));
				Vector3d unit = frame.at(Vector3d.field_186680_a, dx, dy, dz * stretch);
				vertices[la * lons + lo] = center.func_178787_e(unit.func_186678_a(radius * wave));
				// Dividing the axial part by the stretch instead of multiplying tilts the normal
				// to match the stretched surface. The 0.3 floor limits how far it can tilt.
				normals[la * lons + lo] = unit(frame.at(Vector3d.field_186680_a, dx, dy, dz / Math.max(0.3D, stretch)), unit);
			}
		}
		boolean fuzz = sand.fuzzPass;
		IVertexBuilder b = sand.b;
		double shell = fuzz ? sand.fuzz : 0.0D;
		/* about 1.4 texture repeats per block of circumference (integer wrap, see tube()). */
		double around = Math.max(1.0D, Math.round(Math.PI * 2.0D * radius * DENSITY));
		double scroll = phase * 0.03D * (fuzz ? 1.3D : 1.0D);
		for (int la = 0; la < lats; la++) {
			for (int lo = 0; lo < lons; lo++) {
				// Longitude wraps by index, so the seam shares vertices, while ki is left
				// unwrapped so u reaches the full repeat count there.
				int[] idx = {la * lons + lo, la * lons + (lo + 1) % lons, (la + 1) * lons + (lo + 1) % lons, (la + 1) * lons + lo};
				int[] ki = {lo, lo + 1, lo + 1, lo};
				int[] alt = {la, la, la + 1, la + 1};
				double[] x = new double[4];
				double[] y = new double[4];
				double[] z = new double[4];
				int[] g = new int[4];
				float[] u = new float[4];
				float[] v = new float[4];
				double nxs = 0.0D, nys = 0.0D, nzs = 0.0D;
				for (int i = 0; i < 4; i++) {
					Vector3d vv = vertices[idx[i]].func_178787_e(normals[idx[i]].func_186678_a(shell));
					x[i] = vv.field_72450_a;
					y[i] = vv.field_72448_b;
					z[i] = vv.field_72449_c;
					g[i] = grey(sand, shadeStep(normals[idx[i]].field_72450_a, normals[idx[i]].field_72448_b, normals[idx[i]].field_72449_c), wet);
					u[i] = (float) ((double) ki[i] / lons * around + scroll + (fuzz ? 0.41D : 0.0D));
					// From pole to pole there are half as many repeats as around the equator.
					v[i] = (float) ((double) alt[i] / lats * around * 0.5D - scroll * 0.6D);
					nxs += normals[idx[i]].field_72450_a;
					nys += normals[idx[i]].field_72448_b;
					nzs += normals[idx[i]].field_72449_c;
				}
				quad(b, sand.m, x, y, z, g, u, v, nxs, nys, nzs);
			}
		}
	}

	// ---------------------------------------------------------------------
	// Convex solids
	// ---------------------------------------------------------------------

	/**
	 * Draws a convex solid from a point cloud and a triangle list.  Each triangle is turned
	 * to face away from the centroid, then emitted as a degenerate quad with flat shading
	 * and dominant-axis planar texture coordinates.
	 */
	static void convex(Sand sand, float[] points, int[] proposed, float wet, double phase) {
		int n = points.length / 3;
		// Fewer than four points cannot enclose a solid.
		if (n < 4) {
			return;
		}
		// centroid, to orient every face normal outward
		double cx = 0.0D, cy = 0.0D, cz = 0.0D;
		for (int i = 0; i < n; i++) {
			cx += (double) points[i * 3];
			cy += (double) points[i * 3 + 1];
			cz += (double) points[i * 3 + 2];
		}
		cx /= n;
		cy /= n;
		cz /= n;
		// The copy is required because the swap below would otherwise rewrite the caller's list,
		// including the shared BOX_TRIS.
		int[] tris = proposed.clone();
		for (int t = 0; t < tris.length; t += 3) {
			double[] normal = CelImpactKit.triangleNormal(points, tris[t], tris[t + 1], tris[t + 2]);
			double fx = (points[tris[t] * 3] + points[tris[t + 1] * 3] + points[tris[t + 2] * 3]) / 3.0D - cx;
			double fy = (points[tris[t] * 3 + 1] + points[tris[t + 1] * 3 + 1] + points[tris[t + 2] * 3 + 1]) / 3.0D - cy;
			double fz = (points[tris[t] * 3 + 2] + points[tris[t + 1] * 3 + 2] + points[tris[t + 2] * 3 + 2]) / 3.0D - cz;
			// A face whose centre lies opposite its normal, seen from the centroid, is flipped.
			// This only holds for solids that contain their centroid.
			if (normal[0] * fx + normal[1] * fy + normal[2] * fz < 0.0D) {
				int swap = tris[t + 1];
				tris[t + 1] = tris[t + 2];
				tris[t + 2] = swap;
			}
		}
		boolean fuzz = sand.fuzzPass;
		IVertexBuilder b = sand.b;
		// the fuzz layer floats off along each face normal, above the grain
		double shell = fuzz ? sand.fuzz : 0.0D;
		double offset = fuzz ? 0.43D : 0.0D;
		for (int t = 0; t < tris.length; t += 3) {
			// The normal is recomputed because the swap may have reversed it.
			double[] normal = CelImpactKit.triangleNormal(points, tris[t], tris[t + 1], tris[t + 2]);
			int g = grey(sand, shadeStep(normal[0], normal[1], normal[2]), wet);
			double ax = Math.abs(normal[0]), ay = Math.abs(normal[1]), az = Math.abs(normal[2]);
			for (int i = 0; i < 4; i++) {
				// Corner 2 is repeated as the fourth vertex, which turns each triangle into a
				// quad.
				int vi = tris[t + Math.min(i, 2)] * 3;
				double px = points[vi] + normal[0] * shell;
				double py = points[vi + 1] + normal[1] * shell;
				double pz = points[vi + 2] + normal[2] * shell;
				// dominant-axis planar mapping, 1.4 repeats per block
				double u = ax >= ay && ax >= az ? pz : px;
				double v = ay >= ax && ay >= az ? pz : py;
				vertex(b, sand.m, px, py, pz, g, (float) (u * DENSITY + offset + phase), (float) (v * DENSITY + offset - phase * 0.7D));
			}
		}
	}

	/**
	 * A box of half-extents (hx, hy, hz) in the given frame, its eight corners scaled by a
	 * deterministic per-corner jitter.
	 */
	static void box(Sand sand, Frame frame, Vector3d center, double hx, double hy, double hz, double jitter, int seed, float wet, double phase) {
		float[] corners = new float[24];
		for (int i = 0; i < 8; i++) {
			// Each axis has its own salt. A hash of 0.75 with jitter 0.2 scales that half-extent
			// by 1.1.
			double sx = ((i & 1) == 0 ? -hx : hx) * (1.0D + (CelImpactKit.hash01(seed, i, 601) - 0.5D) * jitter * 2.0D);
			double sy = ((i & 2) == 0 ? -hy : hy) * (1.0D + (CelImpactKit.hash01(seed, i, 602) - 0.5D) * jitter * 2.0D);
			double sz = ((i & 4) == 0 ? -hz : hz) * (1.0D + (CelImpactKit.hash01(seed, i, 603) - 0.5D) * jitter * 2.0D);
			Vector3d p = frame.at(center, sx, sy, sz);
			corners[i * 3] = (float) p.field_72450_a;
			corners[i * 3 + 1] = (float) p.field_72448_b;
			corners[i * 3 + 2] = (float) p.field_72449_c;
		}
		convex(sand, corners, BOX_TRIS, wet, phase);
	}

	/** Eight arbitrary corners in box bit order, drawn as a convex solid. */
	static void hexahedron(Sand sand, Vector3d[] corners, float wet, double phase) {
		float[] points = new float[24];
		for (int i = 0; i < 8; i++) {
			points[i * 3] = (float) corners[i].field_72450_a;
			points[i * 3 + 1] = (float) corners[i].field_72448_b;
			points[i * 3 + 2] = (float) corners[i].field_72449_c;
		}
		convex(sand, points, BOX_TRIS, wet, phase);
	}

	/**
	 * A pyramid shard: a ring of {@code sides} base corners around {@code head}, rotated by
	 * {@code phase}, and a tip {@code span} along the direction; the base is capped.
	 */
	static void shard(Sand sand, Vector3d head, Vector3d outward, double span, double girth, int sides, double phase, float wet) {
		Vector3d axis = unit(outward, new Vector3d(0, 1, 0));
		Frame frame = new Frame(axis);
		float[] points = new float[(sides + 1) * 3];
		for (int i = 0; i < sides; i++) {
			Vector3d p = ringPoint(frame, head, girth, phase + Math.PI * 2.0D * i / sides);
			points[i * 3] = (float) p.field_72450_a;
			points[i * 3 + 1] = (float) p.field_72448_b;
			points[i * 3 + 2] = (float) p.field_72449_c;
		}
		Vector3d tip = head.func_178787_e(axis.func_186678_a(span));
		points[sides * 3] = (float) tip.field_72450_a;
		points[sides * 3 + 1] = (float) tip.field_72448_b;
		points[sides * 3 + 2] = (float) tip.field_72449_c;
		// There are sides side triangles plus sides - 2 cap triangles fanned from corner 0; five
		// sides give 24 indices.
		int[] tris = new int[sides * 3 + (sides - 2) * 3];
		int t = 0;
		for (int i = 0; i < sides; i++) {
			tris[t++] = i;
			tris[t++] = (i + 1) % sides;
			tris[t++] = sides; // side fan to the tip
		}
		for (int i = 1; i < sides - 1; i++) {
			tris[t++] = 0;
			tris[t++] = i;
			tris[t++] = i + 1; // cap over the base
		}
		// Here phase only rotates the base ring; the texture does not scroll.
		convex(sand, points, tris, wet, 0.0D);
	}

	/** The twelve-triangle box, corners in bit order (bit 1 = +hx, bit 2 = +hy, bit 4 = +hz). */
	private static final int[] BOX_TRIS = {0, 1, 3, 0, 3, 2, 4, 6, 7, 4, 7, 5, 0, 4, 5, 0, 5, 1, 2, 3, 7, 2, 7, 6, 0, 2, 6, 0, 6, 4, 1, 5, 7, 1, 7, 3};

	/**
	 * A single tumbling sand grain -- drawn once, on the grain layer only.
	 */
	static void grain(Sand sand, Vector3d at, double size, int seed, double phase) {
		if (sand.fuzzPass) {
			return;
		}
		// The fixed 0.6 z component keeps this axis from ever being zero.
		Frame frame = new Frame(new Vector3d(Math.sin(phase * 0.3D + seed), Math.cos(phase * 0.23D + seed * 0.7D), 0.6D));
		float[] corners = new float[8 * 3];
		for (int i = 0; i < 8; i++) {
			Vector3d p = frame.at(at, (i & 1) == 0 ? -size : size, (i & 2) == 0 ? -size : size, (i & 4) == 0 ? -size : size);
			corners[i * 3] = (float) p.field_72450_a;
			corners[i * 3 + 1] = (float) p.field_72448_b;
			corners[i * 3 + 2] = (float) p.field_72449_c;
		}
		// Texture phase depends only on the seed, so the texture stays fixed to the grain while it
		// tumbles. A hash under 0.35 adds a 0.25 wet lift.
		convex(sand, corners, CUBE_TRIS, CelImpactKit.hash01(seed, 0, 801) < 0.35F ? 0.25F : 0.0F, seed * 0.13D);
	}

	/** The cube uses the same triangle list as the box. */
	private static final int[] CUBE_TRIS = BOX_TRIS;

	// ---------------------------------------------------------------------
	// Small self-contained math
	// ---------------------------------------------------------------------

	/** A point on the circle of the given radius around center, in the frame's right/up plane. */
	static Vector3d ringPoint(Frame frame, Vector3d center, double radius, double phase) {
		return center.func_178787_e(frame.r.func_186678_a(Math.cos(phase) * radius)).func_178787_e(frame.u.func_186678_a(Math.sin(phase) * radius));
	}

	static Vector3d unit(Vector3d vector, Vector3d fallback) {
		// A null vector, or one shorter than 1e-5, returns the fallback.
		return vector == null || vector.func_189985_c() < 1.0E-10D ? fallback : vector.func_72432_b();
	}

	static Vector3d bezier(Vector3d a, Vector3d b, Vector3d c, double t) {
		double omt = 1.0D - t;
		// t = 0 gives a and t = 1 gives c; b only pulls the curve toward itself.
		return a.func_186678_a(omt * omt).func_178787_e(b.func_186678_a(2.0D * omt * t)).func_178787_e(c.func_186678_a(t * t));
	}

	static double smoothstep(double a, double b, double x) {
		// x a quarter of the way from a to b gives 0.15625, and the midpoint gives 0.5.
		double t = MathHelper.func_151237_a((x - a) / (b - a), 0.0D, 1.0D);
		return t * t * (3.0D - 2.0D * t);
	}
}
