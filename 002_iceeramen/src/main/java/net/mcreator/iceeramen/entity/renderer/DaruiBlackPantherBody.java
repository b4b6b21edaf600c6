package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.DaruiBlackPantherPose;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The black panther's body for one pose: tubes of rings around the spine, neck, head, legs and
 * (at the near tiers) the tail, in the panther's frame relative to the entity. It shades the body
 * through a row of the ramp, draws inverted-hull outlines, and hands out surface points for the
 * lightning: veins, silhouette sparks, underside and back anchors, eyes and mouth.
 */
@OnlyIn(Dist.CLIENT)
final class DaruiBlackPantherBody {
	private static final double LX = -0.24, LY = 0.92, LZ = 0.31;

	final Vector3d center;
	final Vector3d chest;
	final Vector3d mouth;
	final Vector3d headForward;
	/** Left and right eye positions. */
	final float[][] eyes;
	/** Jaw opening, 0 closed to 1 wide. */
	final double open;
	private final List<Tube> tubes = new ArrayList<>();
	private final double scale;

	/** Maps skeleton points (x side, y up, z nose) into the panther's facing. */
	static final class Frame {
		private final Vector3d forward;
		private final Vector3d right;

		Frame(Vector3d forward, Vector3d right) {
			this.forward = forward;
			this.right = right;
		}

		double[] at(double[] p) {
			return new double[] {right.field_72450_a * p[0] + forward.field_72450_a * p[2], p[1],
					right.field_72449_c * p[0] + forward.field_72449_c * p[2]};
		}
	}

	/** The pose matrix, the camera in its space, the vertex sink and a reused shade buffer. */
	static final class Ctx {
		final Matrix4f m;
		final double camX, camY, camZ;
		IVertexBuilder b;
		float[] u = new float[0];

		Ctx(Matrix4f m, Vector3d camera) {
			this.m = m;
			this.camX = camera.field_72450_a;
			this.camY = camera.field_72448_b;
			this.camZ = camera.field_72449_c;
		}
	}

	/** One tube: rings of `sides` vertices with outward normals. */
	private static final class Tube {
		final int rings;
		final int sides;
		final float[] p;
		final float[] n;
		final double[][] axis;
		final double[] radius;

		Tube(double[][] axis, double[] rx, double[] ry, int sides) {
			this.rings = axis.length;
			this.sides = sides;
			this.axis = axis;
			this.radius = new double[rings];
			this.p = new float[rings * sides * 3];
			this.n = new float[rings * sides * 3];
			for (int i = 0; i < rings; i++) {
				double[] a = axis[Math.max(0, i - 1)], b = axis[Math.min(rings - 1, i + 1)];
				double[] t = LightningCel.normalize(b[0] - a[0], b[1] - a[1], b[2] - a[2], new double[] {0, 0, 1});
				double[] side = LightningCel.normalize(t[2], 0.0D, -t[0], new double[] {1, 0, 0});
				double[] up = LightningCel.cross(side, t);
				radius[i] = (rx[i] + ry[i]) * 0.5D;
				for (int j = 0; j < sides; j++) {
					double angle = 2.0D * Math.PI * j / sides;
					double cx = Math.cos(angle), sy = Math.sin(angle);
					int k = (i * sides + j) * 3;
					for (int d = 0; d < 3; d++) {
						p[k + d] = (float) (axis[i][d] + side[d] * cx * rx[i] + up[d] * sy * ry[i]);
						n[k + d] = (float) (side[d] * cx + up[d] * sy);
					}
				}
			}
		}
	}

	private DaruiBlackPantherBody(DaruiBlackPantherPose.Skeleton s, Frame f) {
		this.scale = s.scale;
		double[] c = new double[3];
		for (double[] point : s.spine)
			for (int d = 0; d < 3; d++)
				c[d] += point[d] / s.spine.length;
		this.center = vec(f.at(c));
		this.chest = vec(f.at(s.spine[s.spine.length - 2]));
		Vector3d head = vec(f.at(s.head));
		this.headForward = head.func_178788_d(vec(f.at(s.neckTop))).func_72432_b();
		this.mouth = head.func_178787_e(headForward.func_186678_a(0.22D * scale)).func_72441_c(0.0D, -0.05D * scale, 0.0D);
		this.open = MathHelper.func_151237_a(s.gape, 0.0D, 1.0D);
		Vector3d side = new Vector3d(headForward.field_72449_c, 0.0D, -headForward.field_72450_a);
		this.eyes = new float[2][];
		for (int e = 0; e < 2; e++) {
			Vector3d eye = head.func_178787_e(headForward.func_186678_a(0.12D * scale))
					.func_178787_e(side.func_186678_a((e == 0 ? 0.1D : -0.1D) * scale)).func_72441_c(0.0D, 0.06D * scale, 0.0D);
			this.eyes[e] = new float[] {(float) eye.field_72450_a, (float) eye.field_72448_b, (float) eye.field_72449_c};
		}
	}

	/** Builds the body; `details` adds the tail. */
	static DaruiBlackPantherBody build(DaruiBlackPantherPose.Skeleton s, Vector3d forward, Vector3d right, int segs,
			boolean details) {
		Frame f = new Frame(forward, right);
		DaruiBlackPantherBody body = new DaruiBlackPantherBody(s, f);
		double k = s.scale;
		body.add(f, s.spine, s.spineRx, s.spineRy, segs);
		body.add(f, new double[][] {s.neckBase, s.neckTop, s.head}, even(3, 0.24D * k, 0.2D * k), even(3, 0.26D * k, 0.2D * k), segs);
		for (double[][] leg : s.legs)
			body.add(f, leg, even(leg.length, 0.13D * k, 0.06D * k), even(leg.length, 0.13D * k, 0.06D * k), Math.max(5, segs - 3));
		if (details)
			body.add(f, s.tail, even(s.tail.length, 0.08D * k, 0.02D * k), even(s.tail.length, 0.08D * k, 0.02D * k), Math.max(5, segs - 4));
		return body;
	}

	private void add(Frame f, double[][] points, double[] rx, double[] ry, int sides) {
		double[][] axis = new double[points.length][];
		for (int i = 0; i < points.length; i++)
			axis[i] = f.at(points[i]);
		tubes.add(new Tube(axis, rx, ry, Math.max(3, sides)));
	}

	/** Radii easing linearly from `from` to `to` over n points. */
	private static double[] even(int n, double from, double to) {
		double[] out = new double[n];
		for (int i = 0; i < n; i++)
			out[i] = from + (to - from) * i / Math.max(1, n - 1);
		return out;
	}

	// ---- points for the lightning ----

	/** Short walks over the surface: four points each, drifting around and along a tube. */
	List<Vector3d[]> veins(int seed, int step, int count) {
		List<Vector3d[]> out = new ArrayList<>();
		for (int v = 0; v < count; v++) {
			Tube t = tubes.get((int) (CelImpactKit.hash01(seed, v, 2100 + step) * tubes.size()));
			int ring = (int) (CelImpactKit.hash01(seed, v, 2101 + step) * t.rings);
			double side = CelImpactKit.hash01(seed, v, 2102 + step) * t.sides;
			Vector3d[] walk = new Vector3d[4];
			for (int i = 0; i < walk.length; i++) {
				walk[i] = surface(t, Math.min(t.rings - 1, ring + i / 2), side, 1.03D);
				side += (CelImpactKit.hash01(seed, v * 4 + i, 2103 + step) - 0.5D) * 2.0D;
			}
			out.add(walk);
		}
		return out;
	}

	/** Points on the outline as seen from the camera, each with its outward direction. */
	List<Vector3d[]> silhouette(Vector3d camera, int seed, int step, int count) {
		List<Vector3d[]> out = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			Tube t = tubes.get((int) (CelImpactKit.hash01(seed, i, 2200 + step) * tubes.size()));
			int ring = (int) (CelImpactKit.hash01(seed, i, 2201 + step) * t.rings);
			double[] a = t.axis[Math.max(0, ring - 1)], b = t.axis[Math.min(t.rings - 1, ring + 1)];
			Vector3d at = vec(t.axis[ring]);
			Vector3d view = camera.func_178788_d(at);
			Vector3d edge = new Vector3d(b[0] - a[0], b[1] - a[1], b[2] - a[2]).func_72431_c(view);
			if (edge.func_189985_c() < 1.0e-9D)
				edge = new Vector3d(0.0D, 1.0D, 0.0D);
			Vector3d dir = edge.func_72432_b().func_186678_a(CelImpactKit.hash01(seed, i, 2202 + step) < 0.5F ? 1.0D : -1.0D);
			out.add(new Vector3d[] {at.func_178787_e(dir.func_186678_a(t.radius[ring])), dir});
		}
		return out;
	}

	/** A point under the belly. */
	Vector3d underside(int seed, int i) {
		Tube spine = tubes.get(0);
		int ring = 2 + (int) (CelImpactKit.hash01(seed, i, 2300) * (spine.rings - 4));
		return vec(spine.axis[ring]).func_72441_c(0.0D, -spine.radius[ring], 0.0D);
	}

	/** A point on the back and the direction an arc leaves it. */
	Vector3d[] topside(int seed, int i) {
		Tube spine = tubes.get(0);
		int ring = 1 + (int) (CelImpactKit.hash01(seed, i, 2400) * (spine.rings - 2));
		Vector3d at = vec(spine.axis[ring]).func_72441_c(0.0D, spine.radius[ring], 0.0D);
		return new Vector3d[] {at, new Vector3d(0.0D, 1.0D, 0.0D).func_178787_e(headForward.func_186678_a(-0.3D)).func_72432_b()};
	}

	private static Vector3d surface(Tube t, int ring, double side, double push) {
		int j = Math.floorMod((int) Math.floor(side), t.sides);
		int k = (ring * t.sides + j) * 3;
		double r = t.radius[ring] * (push - 1.0D);
		return new Vector3d(t.p[k] + t.n[k] * r, t.p[k + 1] + t.n[k + 1] * r, t.p[k + 2] + t.n[k + 2] * r);
	}

	// ---- drawing ----

	/**
	 * The shaded body through a ramp row. Each step re-rolls a slight shade flicker per tube;
	 * `explode` pushes alternate tubes apart and `shrink` pulls each toward its own middle.
	 */
	void drawBody(Ctx c, int row, int seed, int step, float wobble, Vector3d explode, float shrink) {
		float v = DaruiBlackPantherRenderer.rowV(row);
		for (int i = 0; i < tubes.size(); i++) {
			Tube t = tubes.get(i);
			float[] p = placed(t, i, explode, shrink, 0.0F);
			if (c.u.length < t.rings * t.sides)
				c.u = new float[t.rings * t.sides];
			double flicker = (CelImpactKit.hash01(seed, i, step) - 0.5D) * 0.06D + wobble;
			for (int q = 0; q < t.rings * t.sides; q++) {
				int k = q * 3;
				double vx = c.camX - p[k], vy = c.camY - p[k + 1], vz = c.camZ - p[k + 2];
				double facing = Math.max(0.0D, (t.n[k] * vx + t.n[k + 1] * vy + t.n[k + 2] * vz)
						/ Math.max(1.0e-4D, Math.sqrt(vx * vx + vy * vy + vz * vz)));
				double light = 0.5D + 0.5D * (t.n[k] * LX + t.n[k + 1] * LY + t.n[k + 2] * LZ);
				c.u[q] = (float) MathHelper.func_151237_a(0.62D * light + 0.24D * facing + 0.12D + flicker, 0.004D, 0.996D);
			}
			for (int r = 0; r + 1 < t.rings; r++)
				for (int j = 0; j < t.sides; j++) {
					int a = r * t.sides + j, b = r * t.sides + (j + 1) % t.sides;
					int d = (r + 1) * t.sides + j, e = (r + 1) * t.sides + (j + 1) % t.sides;
					for (int idx : new int[] {a, b, e, d})
						vertex(c, p, idx, 0xFFFFFF, c.u[idx], v);
				}
		}
	}

	/** Dark mouth and two pale fangs, drawn only while the jaw is open. */
	void drawDetails(Ctx c, boolean flash) {
		if (open <= 0.05D)
			return;
		Vector3d side = new Vector3d(headForward.field_72449_c, 0.0D, -headForward.field_72450_a).func_186678_a(0.07D * scale);
		Vector3d drop = new Vector3d(0.0D, -0.12D * open * scale, 0.0D);
		float mouthRow = DaruiBlackPantherRenderer.rowV(flash ? DaruiBlackPantherRenderer.ROW_FLASH : DaruiBlackPantherRenderer.ROW_MOUTH);
		flat(c, mouth.func_178787_e(side), mouth.func_178788_d(side), mouth.func_178788_d(side).func_178787_e(drop),
				mouth.func_178787_e(side).func_178787_e(drop), mouthRow);
		float fangRow = DaruiBlackPantherRenderer.rowV(DaruiBlackPantherRenderer.ROW_FANG);
		for (int s = -1; s <= 1; s += 2) {
			Vector3d root = mouth.func_178787_e(side.func_186678_a(0.6D * s));
			Vector3d tip = root.func_178787_e(drop.func_186678_a(0.6D));
			flat(c, root, root.func_178787_e(side.func_186678_a(0.25D)), tip, tip, fangRow);
		}
	}

	/** The outline: each tube again, pushed out by `thick` with its winding reversed. */
	void drawHull(Ctx c, float thick, int rgb, Vector3d explode, float shrink) {
		float v = DaruiBlackPantherRenderer.rowV(DaruiBlackPantherRenderer.ROW_WHITE);
		for (int i = 0; i < tubes.size(); i++) {
			Tube t = tubes.get(i);
			float[] p = placed(t, i, explode, shrink, thick);
			for (int r = 0; r + 1 < t.rings; r++)
				for (int j = 0; j < t.sides; j++) {
					int a = r * t.sides + j, b = r * t.sides + (j + 1) % t.sides;
					int d = (r + 1) * t.sides + j, e = (r + 1) * t.sides + (j + 1) % t.sides;
					for (int idx : new int[] {a, d, e, b})
						vertex(c, p, idx, rgb, 0.5F, v);
				}
		}
	}

	private float[] placed(Tube t, int index, Vector3d explode, float shrink, float push) {
		double[] mid = t.axis[t.rings / 2];
		double ox = 0.0D, oy = 0.0D, oz = 0.0D;
		if (explode != null) {
			double sign = (index & 1) == 0 ? 1.0D : -1.0D;
			ox = explode.field_72450_a * sign;
			oy = explode.field_72448_b;
			oz = explode.field_72449_c * sign;
		}
		float[] out = new float[t.p.length];
		for (int k = 0; k < out.length; k += 3) {
			out[k] = (float) (mid[0] + (t.p[k] - mid[0]) * shrink + t.n[k] * push + ox);
			out[k + 1] = (float) (mid[1] + (t.p[k + 1] - mid[1]) * shrink + t.n[k + 1] * push + oy);
			out[k + 2] = (float) (mid[2] + (t.p[k + 2] - mid[2]) * shrink + t.n[k + 2] * push + oz);
		}
		return out;
	}

	private static void vertex(Ctx c, float[] p, int idx, int rgb, float u, float v) {
		int k = idx * 3;
		c.b.func_227888_a_(c.m, p[k], p[k + 1], p[k + 2]).func_225586_a_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 255)
				.func_225583_a_(u, v).func_181675_d();
	}

	/** A double-sided quad through the ramp row's middle. */
	private static void flat(Ctx c, Vector3d a, Vector3d b, Vector3d cc, Vector3d d, float v) {
		Vector3d[] quad = {a, b, cc, d, a, d, cc, b};
		for (Vector3d q : quad)
			c.b.func_227888_a_(c.m, (float) q.field_72450_a, (float) q.field_72448_b, (float) q.field_72449_c)
					.func_225586_a_(255, 255, 255, 255).func_225583_a_(0.5F, v).func_181675_d();
	}

	private static Vector3d vec(double[] p) {
		return new Vector3d(p[0], p[1], p[2]);
	}
}
