package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.config.IceeRamenClientConfig;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Cel-shaded (anime look) lightning primitives shared by the Chidori family: jagged paths drawn as
 * flat camera-facing colour bands (outer edge first, each inner band lifted a little toward the
 * camera), stars, discs, rings and soft glow discs. All points are in the pose's local space.
 */
@OnlyIn(Dist.CLIENT)
final class LightningCel {
	private LightningCel() {
	}

	static final double[] UP = {0.0D, 1.0D, 0.0D};
	static final Palette BLUE = new Palette(0x1C44B8, 0x3080F6, 0x56BAFF, 0xFFFFFF, 0xCFEAFF);
	private static final RenderType OPAQUE = CelImpactKit.ImpactTypes.solid("iceeramen_lightning_cel", CelImpactKit.RAMP);
	private static final RenderType GLOW = CelImpactKit.ImpactTypes.additive("iceeramen_lightning_cel_glow", CelImpactKit.RAMP);

	/** Config gate: false when the classic, glowing Chidori-family visuals are selected. */
	static boolean chidoriEnabled() {
		return !IceeRamenClientConfig.classicChidoriVisuals();
	}

	/** Band colours from the outline inward. */
	static final class Palette {
		final int edge, body, mid, white, pale;

		Palette(int edge, int body, int mid, int white, int pale) {
			this.edge = edge;
			this.body = body;
			this.mid = mid;
			this.white = white;
			this.pale = pale;
		}
	}

	/** One draw: the pose, the camera in its local space, the detail tier, the clock and the seed. */
	static final class Frame {
		final CelImpactKit.Ctx c;
		final int tier;
		final int seed;
		/** Whole ticks of age; the shapes re-roll per tick or per {@link #step}. */
		final int tick;
		final double distance;
		/** How far each inner band sits toward the camera, growing with distance. */
		final double lift;
		final Palette p;

		Frame(MatrixStack stack, int tier, float age, int seed, Palette p) {
			Matrix4f m = stack.func_227866_c_().func_227870_a_();
			Vector3d camera = cameraLocal(m);
			this.distance = camera.func_72433_c();
			this.c = new CelImpactKit.Ctx(m, camera, tier, CelImpactKit.outlineFor(this.distance), 1.0F);
			this.tier = MathHelper.func_76125_a(tier, 0, 2);
			this.seed = seed;
			this.tick = MathHelper.func_76141_d(age);
			this.lift = 0.004D + this.distance * 0.0005D;
			this.p = p;
		}

		/** The tick counted in steps of the given length. */
		int step(int ticks) {
			return Math.floorDiv(this.tick, Math.max(1, ticks));
		}

		void opaque(IRenderTypeBuffer buffers) {
			this.c.b = buffers.getBuffer(OPAQUE);
		}

		void glow(IRenderTypeBuffer buffers) {
			this.c.b = buffers.getBuffer(GLOW);
		}
	}

	/** The camera position in the pose's local space: the inverse pose applied to the origin. */
	static Vector3d cameraLocal(Matrix4f pose) {
		Matrix4f inverse = pose.func_226601_d_();
		Vector4f eye = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
		if (!inverse.func_226600_c_())
			return Vector3d.field_186680_a;
		eye.func_229372_a_(inverse);
		float w = Math.abs(eye.func_195915_d()) < 1.0e-6F ? 1.0F : eye.func_195915_d();
		return new Vector3d(eye.func_195910_a() / w, eye.func_195913_b() / w, eye.func_195914_c() / w);
	}

	// ---- vectors ----

	static double[] scale(double[] v, double s) {
		return new double[] {v[0] * s, v[1] * s, v[2] * s};
	}

	/** a + dir * s. */
	static double[] add(double[] a, double[] dir, double s) {
		return new double[] {a[0] + dir[0] * s, a[1] + dir[1] * s, a[2] + dir[2] * s};
	}

	static double sq(double x, double y, double z) {
		return x * x + y * y + z * z;
	}

	static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	static double[] cross(double[] a, double[] b) {
		return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	/** The unit vector, or the fallback for a vector of (nearly) no length. */
	static double[] normalize(double x, double y, double z, double[] fallback) {
		double length = Math.sqrt(sq(x, y, z));
		return length < 1.0e-9D ? fallback.clone() : new double[] {x / length, y / length, z / length};
	}

	/** A unit vector at right angles to v, taken against the axis v leans on least. */
	static double[] perpendicular(double[] v) {
		double[] axis = Math.abs(v[1]) < 0.9D ? UP : new double[] {1.0D, 0.0D, 0.0D};
		double[] c = cross(v, axis);
		return normalize(c[0], c[1], c[2], new double[] {0.0D, 0.0D, 1.0D});
	}

	/** 0 at or nearer than `near` to the camera, 1 at or beyond `far`, linear between. */
	static double nearFade(Frame f, double[] p, double near, double far) {
		double d = Math.sqrt(sq(f.c.camX - p[0], f.c.camY - p[1], f.c.camZ - p[2]));
		return MathHelper.func_151237_a((d - near) / Math.max(1.0e-6D, far - near), 0.0D, 1.0D);
	}

	/** Basis {u, v, toward camera} of the plane at p that faces the camera. */
	static double[][] facing(Frame f, double[] p) {
		double[] view = CelImpactKit.toward(f.c, p[0], p[1], p[2]);
		double[] u = perpendicular(view);
		return new double[][] {u, cross(view, u), view};
	}

	// ---- paths ----

	/**
	 * A jagged path of `points` points from a to b: inner points are pushed sideways by up to
	 * `jitter`, most in the middle, both ends stay put.
	 */
	static double[][] path(double[] a, double[] b, int points, int seed, double jitter) {
		int n = Math.max(2, points);
		double[] dir = normalize(b[0] - a[0], b[1] - a[1], b[2] - a[2], UP);
		double[] e1 = perpendicular(dir);
		double[] e2 = cross(dir, e1);
		double[][] out = new double[n][];
		for (int i = 0; i < n; i++) {
			double t = (double) i / (n - 1);
			double swing = (i == 0 || i == n - 1) ? 0.0D : jitter * Math.sin(Math.PI * t) * 2.0D;
			double s1 = (CelImpactKit.hash01(seed, i, 1) - 0.5D) * swing;
			double s2 = (CelImpactKit.hash01(seed, i, 2) - 0.5D) * swing;
			out[i] = new double[] {a[0] + (b[0] - a[0]) * t + e1[0] * s1 + e2[0] * s2,
					a[1] + (b[1] - a[1]) * t + e1[1] * s1 + e2[1] * s2,
					a[2] + (b[2] - a[2]) * t + e1[2] * s1 + e2[2] * s2};
		}
		return out;
	}

	/**
	 * Draws the path as nested colour bands: band k is `width * factors[k]` wide in colours[k] and
	 * lifted k steps toward the camera. `taper` narrows the far end by that share.
	 */
	static void bands(Frame f, double[][] path, double width, int[] colours, double[] factors, double taper) {
		for (int k = 0; k < colours.length; k++)
			ribbon(f, path, width * factors[Math.min(k, factors.length - 1)], taper, f.lift * k, colours[k]);
	}

	/** A bolt from start along dir, optionally with one fork from its middle. */
	static void bolt(Frame f, double[] start, double[] dir, double length, int seed, double width, int[] colours,
			double[] factors, boolean fork) {
		double[][] main = path(start, add(start, dir, length), 5, seed, length * 0.15D);
		bands(f, main, width, colours, factors, 0.5D);
		if (!fork)
			return;
		double[] side = perpendicular(dir);
		double[] forkDir = normalize(dir[0] + side[0] * 0.8D, dir[1] + side[1] * 0.8D, dir[2] + side[2] * 0.8D, dir);
		double[] mid = main[main.length / 2];
		bands(f, path(mid, add(mid, forkDir, length * 0.45D), 3, seed + 1, length * 0.08D), width * 0.7D, colours, factors, 0.6D);
	}

	private static void ribbon(Frame f, double[][] p, double width, double taper, double lift, int rgb) {
		int n = p.length;
		if (n < 2 || width <= 0.0D)
			return;
		double[][] left = new double[n][];
		double[][] right = new double[n][];
		for (int i = 0; i < n; i++) {
			double[] before = p[Math.max(0, i - 1)];
			double[] after = p[Math.min(n - 1, i + 1)];
			double[] view = CelImpactKit.toward(f.c, p[i][0], p[i][1], p[i][2]);
			double[] tangent = normalize(after[0] - before[0], after[1] - before[1], after[2] - before[2], view);
			double[] c = cross(tangent, view);
			double[] side = normalize(c[0], c[1], c[2], perpendicular(view));
			double half = width * (1.0D - taper * i / (n - 1));
			double[] lifted = add(p[i], view, lift);
			left[i] = add(lifted, side, -half);
			right[i] = add(lifted, side, half);
		}
		for (int i = 0; i + 1 < n; i++)
			quad(f, left[i], right[i], right[i + 1], left[i + 1], rgb);
	}

	/** A closed ring around an axis, its points pushed in and out by up to `jag` widths. */
	static void axisRing(Frame f, double[] centre, double[] axis, double radius, double width, int segs, double lift,
			int rgb, int seed, double jag) {
		double[] u = perpendicular(axis);
		double[] v = cross(axis, u);
		double[][] ring = new double[segs + 1][];
		for (int i = 0; i <= segs; i++) {
			double a = 2.0D * Math.PI * (i % segs) / segs;
			double r = radius + (CelImpactKit.hash01(seed, i % segs, 3) - 0.5D) * width * jag;
			ring[i] = add(add(centre, u, Math.cos(a) * r), v, Math.sin(a) * r);
		}
		ribbon(f, ring, width, 0.0D, lift, rgb);
	}

	// ---- flat shapes ----

	/** A star of `points` tips between the outer and inner radius, tips jittered by the seed. */
	static void starPolygon(Frame f, double[] centre, double[][] basis, double outer, double inner, int points,
			double rotation, double lift, int rgb, int seed) {
		double[] radii = new double[points * 2];
		for (int k = 0; k < radii.length; k++)
			radii[k] = (k & 1) == 0 ? outer * (0.8D + 0.4D * CelImpactKit.hash01(seed, k, 4)) : inner;
		fan(f, centre, basis, radii, rotation, lift, rgb);
	}

	/** A regular four-pointed star. */
	static void star4(Frame f, double[] centre, double[][] basis, double radius, double spin, double lift, int rgb) {
		fan(f, centre, basis, new double[] {radius, radius * 0.28D, radius, radius * 0.28D, radius, radius * 0.28D,
				radius, radius * 0.28D}, spin, lift, rgb);
	}

	static void disc(Frame f, double[] centre, double[][] basis, double radius, int segments, double lift, int rgb) {
		double[] radii = new double[Math.max(3, segments)];
		java.util.Arrays.fill(radii, radius);
		fan(f, centre, basis, radii, 0.0D, lift, rgb);
	}

	/** White star over a dark outline star: the first impact tick. */
	static void impactWhite(Frame f, double[] centre, double radius, double rotation) {
		double[][] basis = facing(f, centre);
		starPolygon(f, centre, basis, radius, radius * 0.45D, 8, rotation, 0.0D, f.p.edge, f.seed);
		starPolygon(f, centre, basis, radius * 0.85D, radius * 0.38D, 8, rotation, f.lift, f.p.white, f.seed);
	}

	/** The same star with the colours swapped: the second impact tick. */
	static void impactInverted(Frame f, double[] centre, double radius, double rotation) {
		double[][] basis = facing(f, centre);
		starPolygon(f, centre, basis, radius, radius * 0.45D, 8, rotation, 0.0D, f.p.white, f.seed);
		starPolygon(f, centre, basis, radius * 0.85D, radius * 0.38D, 8, rotation, f.lift, f.p.edge, f.seed);
	}

	/** A camera-facing disc that fades from `alpha` at the centre to nothing at the rim (glow buffer). */
	static void glowDisc(Frame f, double[] centre, double radius, int segments, int alpha) {
		double[][] basis = facing(f, centre);
		int n = Math.max(3, segments);
		for (int k = 0; k < n; k++) {
			double[] a = rim(centre, basis, radius, 2.0D * Math.PI * k / n);
			double[] b = rim(centre, basis, radius, 2.0D * Math.PI * (k + 1) / n);
			vertex(f, centre, f.p.mid, alpha);
			vertex(f, centre, f.p.mid, alpha);
			vertex(f, b, f.p.mid, 0);
			vertex(f, a, f.p.mid, 0);
		}
	}

	private static void fan(Frame f, double[] centre, double[][] basis, double[] radii, double rotation, double lift, int rgb) {
		double[] middle = add(centre, basis[2], lift);
		int n = radii.length;
		for (int k = 0; k < n; k++) {
			double[] a = rim(middle, basis, radii[k], rotation + 2.0D * Math.PI * k / n);
			double[] b = rim(middle, basis, radii[(k + 1) % n], rotation + 2.0D * Math.PI * (k + 1) / n);
			quad(f, middle, a, b, b, rgb);
		}
	}

	private static double[] rim(double[] centre, double[][] basis, double radius, double angle) {
		return add(add(centre, basis[0], Math.cos(angle) * radius), basis[1], Math.sin(angle) * radius);
	}

	private static void quad(Frame f, double[] a, double[] b, double[] c, double[] d, int rgb) {
		CelImpactKit.flatQuad(f.c, a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2], d[0], d[1], d[2], rgb);
	}

	private static void vertex(Frame f, double[] p, int rgb, int alpha) {
		f.c.b.func_227888_a_(f.c.m, (float) p[0], (float) p[1], (float) p[2])
				.func_225586_a_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, MathHelper.func_76125_a(alpha, 0, 255))
				.func_225583_a_(0.5F, CelImpactKit.rowV(CelImpactKit.ROW_WHITE)).func_181675_d();
	}
}
