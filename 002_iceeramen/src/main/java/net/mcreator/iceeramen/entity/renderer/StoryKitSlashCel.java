package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// Cel-shaded sword-slash geometry helpers: flat camera-facing quads, strokes, stars, diamonds,
// flame tongues and bolts, written straight into the vertex buffer `b`. Layered shapes are
// nudged toward the camera by `lift` per layer so outline / fill / core stack cleanly in depth,
// and the outline width scales mildly with camera distance.
@OnlyIn(Dist.CLIENT)
final class StoryKitSlashCel {
	/**
	 * Matrix that every vertex goes through; shape coordinates are in its local space, the same
	 * space as camX/camY/camZ.
	 */
	final Matrix4f m;
	final double camX;
	final double camY;
	final double camZ;
	final double distance;
	final int tier;
	final float outline;
	final double lift;
	final float u;
	final float v;

	/**
	 * Not final: it must be set before any draw call, since quad writes every vertex into it.
	 */
	IVertexBuilder b;
	final List<double[]> glows = new ArrayList<>();

	StoryKitSlashCel(Matrix4f matrix, double camX, double camY, double camZ, int tier, float uCoord, float vCoord) {
		this.m = matrix;
		this.camX = camX;
		this.camY = camY;
		this.camZ = camZ;
		// Distance from the camera to the local origin. At 40 blocks this gives an outline of 0.18
		// and a lift of 0.036.
		this.distance = Math.sqrt(camX * camX + camY * camY + camZ * camZ);
		this.tier = tier;
		// outline width in world blocks — a mild camera-distance nudge over a tight range
		this.outline = (float) MathHelper.func_151237_a(distance * 0.0045, 0.022, 0.36);
		// camera-facing offset so overlapping layers read separately; grows with distance so
		// the layers don't z-fight further out
		this.lift = Math.max(0.004, distance * 0.0009);
		this.u = uCoord;
		this.v = vCoord;
	}

	// one corner-ordered quad in a single solid colour
	void quad(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz, double dx, double dy,
			double dz, int rgb) {
		// Packed 0xRRGGBB. Any high byte is ignored, and alpha is always 255.
		int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, bl = rgb & 255;
		// Every vertex uses the same u/v, so a shape shows one flat colour regardless of texture.
		b.func_227888_a_(m, (float) ax, (float) ay, (float) az).func_225586_a_(r, g, bl, 255).func_225583_a_(u, v).func_181675_d();
		b.func_227888_a_(m, (float) bx, (float) by, (float) bz).func_225586_a_(r, g, bl, 255).func_225583_a_(u, v).func_181675_d();
		b.func_227888_a_(m, (float) cx, (float) cy, (float) cz).func_225586_a_(r, g, bl, 255).func_225583_a_(u, v).func_181675_d();
		b.func_227888_a_(m, (float) dx, (float) dy, (float) dz).func_225586_a_(r, g, bl, 255).func_225583_a_(u, v).func_181675_d();
	}

	void tri(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz, int rgb) {
		// Repeats c as the fourth corner, turning a four-vertex quad into a triangle.
		quad(ax, ay, az, bx, by, bz, cx, cy, cz, cx, cy, cz, rgb);
	}

	// unit direction from (x,y,z) toward the camera
	double[] toward(double x, double y, double z) {
		return norm(camX - x, camY - y, camZ - z);
	}

	// distance from (x,y,z) to the camera
	double cameraDistance(double x, double y, double z) {
		double dx = camX - x, dy = camY - y, dz = camZ - z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	// orthonormal (right, up) axes of a plane whose normal is f
	static double[][] basis(double[] f) {
		// When f is near vertical, crossing with +Y would be unstable, so +X is used as the
		// reference instead.
		double[] anchor = Math.abs(f[1]) > 0.95 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
		double[] right = cross(f, anchor);
		right = norm(right[0], right[1], right[2]);
		// Both inputs are unit and perpendicular, so up is already unit; normalising again only
		// trims rounding.
		double[] up = cross(right, f);
		return new double[][] {right, norm(up[0], up[1], up[2])};
	}

	static double[] cross(double[] a, double[] b) {
		return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	static double[] norm(double x, double y, double z) {
		double l = Math.sqrt(x * x + y * y + z * z);
		// A near-zero vector falls back to +Y instead of dividing into NaN.
		if (l < 1.0e-7) return new double[] {0, 1, 0};
		return new double[] {x / l, y / l, z / l};
	}

	// one stroke = a flat screen-facing ribbon between two 3D points, widening or tapering from
	// w0 to w1; layer = outline layer index (scaled by `lift` so layers stack cleanly in depth)
	void stroke(double ax, double ay, double az, double bx, double by, double bz, double w0, double w1, int rgb, double layer) {
		double mx = (ax + bx) * 0.5, my = (ay + by) * 0.5, mz = (az + bz) * 0.5;
		double[] f = toward(mx, my, mz);
		double[] along = norm(bx - ax, by - ay, bz - az);
		double[] w = cross(along, f);
		double wl = Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]);
		// A segment pointing straight at the camera has no screen width, so it is skipped. A
		// zero-length segment still draws: norm falls back to +Y and the quad has zero area.
		if (wl < 1.0e-5) return;
		w[0] /= wl;
		w[1] /= wl;
		w[2] /= wl;
		// A negative layer pushes away from the camera; outlines use -1.
		double push = lift * layer;
		double ox = f[0] * push, oy = f[1] * push, oz = f[2] * push;
		quad(ax - w[0] * w0 + ox, ay - w[1] * w0 + oy, az - w[2] * w0 + oz,
			 ax + w[0] * w0 + ox, ay + w[1] * w0 + oy, az + w[2] * w0 + oz,
			 bx + w[0] * w1 + ox, by + w[1] * w1 + oy, bz + w[2] * w1 + oz,
			 bx - w[0] * w1 + ox, by - w[1] * w1 + oy, bz - w[2] * w1 + oz, rgb);
	}

	// a star burst with `points` tips around (x,y,z): seeded jitter on the tip lengths, with
	// camera-facing layer offset
	void star(double x, double y, double z, double outer, double inner, int points, double turn, int seed, int rgb, double layer) {
		if (outer <= 0.002) return;
		double[] f = toward(x, y, z);
		double[][] basis = basis(f); // basis[0]=right, basis[1]=up
		double push = lift * layer;
		// nudge the centre along the camera axis so outline layers stack like strokes do
		double ox2 = x + f[0] * push, oy2 = y + f[1] * push, oz2 = z + f[2] * push;
		// Makes 2×points triangles fanned from the centre, with even i at tips and odd i at
		// valleys. For points=4 that is 8 wedges of 45°. With points ≤ 0, nothing is drawn.
		for (int i = 0; i < points * 2; i++) {
			double a0 = turn + Math.PI * i / points;
			double a1 = turn + Math.PI * (i + 1) / points;
			double r0 = (i % 2 == 0) ? outer * (0.78 + 0.4 * hash01(seed, i, 131)) : inner;
			// The index wraps to 0 so the closing edge reuses the first tip's jitter and the star
			// has no seam. Tip radius falls within outer×[0.78, 1.18).
			double r1 = ((i + 1) % 2 == 0) ? outer * (0.78 + 0.4 * hash01(seed, (i + 1) % (points * 2), 131)) : inner;
			double[] p0 = onPlane(ox2, oy2, oz2, basis, Math.cos(a0) * r0, Math.sin(a0) * r0);
			double[] p1 = onPlane(ox2, oy2, oz2, basis, Math.cos(a1) * r1, Math.sin(a1) * r1);
			tri(ox2, oy2, oz2, p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], rgb);
		}
	}

	// a flat elongated diamond at 3D point (x,y,z): `length` ALONG `dir` (or at angle `turn` when
	// dir is null), `width` across, both camera-perpendicular, with camera-facing layer offset
	void diamond(double x, double y, double z, double[] dir, double turn, double length, double width, int rgb, double layer) {
		if (length <= 0.002) return;
		double[] f = toward(x, y, z);
		double[] along;
		if (dir != null) {
			// flatten dir onto the camera plane so the element always faces the viewer
			double d = dir[0] * f[0] + dir[1] * f[1] + dir[2] * f[2];
			along = norm(dir[0] - f[0] * d, dir[1] - f[1] * d, dir[2] - f[2] * d);
		} else {
			double[][] basis = basis(f);
			along = new double[] {
					basis[0][0] * Math.cos(turn) + basis[1][0] * Math.sin(turn),
					basis[0][1] * Math.cos(turn) + basis[1][1] * Math.sin(turn),
					basis[0][2] * Math.cos(turn) + basis[1][2] * Math.sin(turn)};
		}
		double[] across = cross(along, f);
		double push = lift * layer;
		double ox2 = x + f[0] * push, oy2 = y + f[1] * push, oz2 = z + f[2] * push;
		// Corners go tip, side, tail, side. length and width are half-extents from the centre.
		quad(ox2 + along[0] * length, oy2 + along[1] * length, oz2 + along[2] * length,
			 ox2 + across[0] * width, oy2 + across[1] * width, oz2 + across[2] * width,
			 ox2 - along[0] * length, oy2 - along[1] * length, oz2 - along[2] * length,
			 ox2 - across[0] * width, oy2 - across[1] * width, oz2 - across[2] * width, rgb);
	}

	// a flame tongue: base at (bx,by,bz), flaming out along dir, curling sideways, long taper.
	// tones = {outline, body, core}
	void tongue(double bx, double by, double bz, double[] dir, double length, double halfWidth, double curl, int[] tones) {
		if (length <= 0.01) return;
		double[] f = toward(bx, by, bz);
		// dir is not normalised, so the drawn length is length × |dir|.
		double[] perp = cross(dir, f); // camera-facing width direction
		double pl = Math.sqrt(perp[0] * perp[0] + perp[1] * perp[1] + perp[2] * perp[2]);
		if (pl < 1.0e-5) return;
		perp[0] /= pl;
		perp[1] /= pl;
		perp[2] /= pl;
		// outline layer (fatter by the outline width) -> body -> smaller core, each nudged a layer
		// closer to the camera so the layers separate cleanly
		float o = outline * 0.8f;
		// tones needs at least three entries: outline, body, core.
		tongueLayer(bx, by, bz, dir, perp, f, length + o, halfWidth + o, curl, tones[0], -1.0);
		tongueLayer(bx, by, bz, dir, perp, f, length, halfWidth, curl, tones[1], 0.0);
		tongueLayer(bx, by, bz, dir, perp, f, length * 0.58, halfWidth * 0.46, curl * 0.8, tones[2], 1.0);
	}

	private void tongueLayer(double bx, double by, double bz, double[] dir, double[] perp, double[] f,
							 double length, double halfWidth, double curl, int rgb, double layer) {
		// Higher tiers use 3 segments instead of 4.
		int steps = tier >= 1 ? 3 : 4;
		double push = lift * layer;
		double[] px = new double[steps + 1], py = new double[steps + 1], pz = new double[steps + 1];
		double[] hw = new double[steps + 1];
		for (int k = 0; k <= steps; k++) {
			double s = (double) k / steps;
			// A sine hump peaking mid-way plus a quadratic drift. The tip bends curl×length×0.35.
			// At s=0.5 the bend is curl×length×0.6375.
			double bend = curl * length * (Math.sin(Math.PI * s) * 0.55 + s * s * 0.35);
			px[k] = bx + dir[0] * length * s + perp[0] * bend + f[0] * push;
			py[k] = by + dir[1] * length * s + perp[1] * bend + f[1] * push;
			pz[k] = bz + dir[2] * length * s + perp[2] * bend + f[2] * push;
			// Width reaches 0 at the tip, so the last quad closes to a point. Below s=0.2 the base
			// pinches from 0.65× up to 1.0× with no step. At steps=4, s=0.25 gives about
			// 0.81×halfWidth.
			hw[k] = halfWidth * Math.pow(1.0 - s, 0.75) * (s < 0.2 ? 0.65 + 1.75 * s : 1.0);
		}
		for (int k = 0; k < steps; k++)
			quad(px[k] - perp[0] * hw[k], py[k] - perp[1] * hw[k], pz[k] - perp[2] * hw[k],
				 px[k] + perp[0] * hw[k], py[k] + perp[1] * hw[k], pz[k] + perp[2] * hw[k],
				 px[k + 1] + perp[0] * hw[k + 1], py[k + 1] + perp[1] * hw[k + 1], pz[k + 1] + perp[2] * hw[k + 1],
				 px[k + 1] - perp[0] * hw[k + 1], py[k + 1] - perp[1] * hw[k + 1], pz[k + 1] - perp[2] * hw[k + 1], rgb);
	}

	// a jagged bolt through `points` [x,y,z,...], tapering to 40% width by the last point;
	// drawn as outline, body and core layers with tones = {outline, body, core}
	void bolt(double[] points, double width, int[] tones) {
		// Reads whole x,y,z triples; extra values are ignored. Fewer than two points draws
		// nothing.
		int segments = points.length / 3 - 1;
		if (segments < 1 || width <= 0.002) return;
		double o = outline * 0.9;
		// Each row is {width, layer}. Drawn outline first, then body, then core.
		double[][] layers = {{width + o, -1}, {width, 0}, {width * 0.4, 1}};
		for (int layer = 0; layer < 3; layer++) {
			for (int k = 0; k < segments; k++) {
				// Width scale runs from 1.0 at the first point down to 0.4 at the last.
				double t0 = 1.0 - 0.6 * k / segments;
				double t1 = 1.0 - 0.6 * (k + 1) / segments;
				int a = k * 3, e = a + 3;
				double dx = points[e] - points[a], dy = points[e + 1] - points[a + 1], dz = points[e + 2] - points[a + 2];
				double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
				if (len < 1.0e-5) continue;
				// overlap segment ends so the zigzag reads as one continuous bolt
				double ext = Math.min(len * 0.3, layers[layer][0] * 0.6) / len;
				stroke(points[a] - dx * ext, points[a + 1] - dy * ext, points[a + 2] - dz * ext,
					   points[e] + dx * ext, points[e + 1] + dy * ext, points[e + 2] + dz * ext,
					   layers[layer][0] * t0, layers[layer][0] * t1, tones[layer], layers[layer][1]);
			}
		}
	}

	static float hash01(int seed, int index, int channel) {
		// Multiplies wrap in 32-bit int. The result depends only on (seed, index, channel).
		int h = seed * 0x9E3779B1 ^ index * 0x85EBCA77 ^ channel * 0xC2B2AE3D;
		h ^= h >>> 15;
		h *= 0x2C1B3C6D;
		h ^= h >>> 12;
		h *= 0x297A2D39;
		h ^= h >>> 15;
		// Keeps the top 24 bits, which float holds exactly, giving a value in [0, 1).
		return (h >>> 8) * 0x1.0p-24f;
	}

	// a point on the camera-facing plane anchored at (x,y,z), offset (right, up)
	static double[] onPlane(double x, double y, double z, double[][] basis, double right, double up) {
		return new double[] {
				x + basis[0][0] * right + basis[1][0] * up,
				y + basis[0][1] * right + basis[1][1] * up,
				z + basis[0][2] * right + basis[1][2] * up};
	}
}
