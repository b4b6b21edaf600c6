/*
 * Timing and geometry for the spirit pulled out of a target: over 60 ticks it emerges forward from
 * the target's feet, then tilts toward, stretches and collapses into the caster's hand. Each
 * function is pure and keyed by age in ticks; Deformation precomputes the per-frame values so the
 * mesh can bend many corners with one instance. toLocal maps world points into a frame given by an
 * origin and three axes.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.util.math.vector.Vector3d;

public final class SoulRemovalVisualMath {
	/**
	 * Emergence runs over ticks 0 to 36, convergence over ticks 40 to 60, leaving 36 to 40 still.
	 */
	public static final float EMERGENCE_END = 36.0F;
	public static final float CONVERGENCE_START = 40.0F;
	public static final float END = 60.0F;

	private SoulRemovalVisualMath() {}

	public static float age(long now, long start, float partialTicks) { return Math.max(0, now - start + partialTicks); }
	/**
	 * Clamped smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, anything at or beyond 1 gives 1.
	 */
	public static double smooth(double value) { double t = Math.max(0, Math.min(1, value)); return t * t * (3 - 2 * t); }
	public static double emergence(float age) { return smooth(age / EMERGENCE_END); }
	public static double convergence(float age) { return smooth((age - CONVERGENCE_START) / (END - CONVERGENCE_START)); }
	/**
	 * Clamps the target height to 0.9..3.2; NaN or infinity falls back to 1.8.
	 */
	public static double height(double targetHeight) { return Double.isFinite(targetHeight) ? Math.max(0.9, Math.min(3.2, targetHeight)) : 1.8; }
	/**
	 * How far out the spirit stands; width 0.6, height 1.8 gives 0.3 + 0.594 + 0.25 = 1.144.
	 */
	public static double clearance(double targetWidth, double height) { return Math.max(0.85, Math.max(0.0, targetWidth) * 0.5 + height * 0.33 + 0.25); }
	public static Vector3d forward(Vector3d source, Vector3d hand) {
		Vector3d delta = hand.func_178788_d(source);
		Vector3d horizontal = new Vector3d(delta.field_72450_a, 0.0, delta.field_72449_c);
		// A hand straight above the feet gives no horizontal direction, so +z is used.
		return horizontal.func_189985_c() < 1e-8 ? new Vector3d(0, 0, 1) : horizontal.func_72432_b();
	}

	/**
	 * Builds a fresh Deformation per point; for many points reuse one instance.
	 */
	public static Vector3d point(Vector3d local, Vector3d targetFeet, Vector3d hand, double targetWidth,
			double targetHeight, float age, int seed) {
		return new Deformation(targetFeet, hand, targetWidth, targetHeight, age, seed).point(local);
	}

	public static final class Deformation {
		private final Vector3d root, hand, facing, right;
		private final double height, out, pull, phase, tiltSin, tiltCos, stretch;

		public Deformation(Vector3d targetFeet, Vector3d hand, double targetWidth, double targetHeight, float age, int seed) {
			height = height(targetHeight);
			this.hand = hand;
			facing = forward(targetFeet, hand);
			// Horizontal unit vector at right angles to facing.
			right = new Vector3d(facing.field_72449_c, 0.0, -facing.field_72450_a);
			out = emergence(age);
			pull = convergence(age);
			// The root slides out by the clearance and rises 16% of the height as emergence goes
			// from 0 to 1.
			root = targetFeet.func_178787_e(facing.func_186678_a(clearance(targetWidth, height) * out)).func_72441_c(0.0, height * 0.16 * out, 0.0);
			phase = age * 0.12 + (seed & 255) * 0.07;
			// The figure leans forward up to 82 degrees during ticks 40 to 48.
			double tilt = Math.toRadians(82) * smooth((age - CONVERGENCE_START) / 8.0);
			tiltSin = Math.sin(tilt);
			tiltCos = Math.cos(tilt);
			// Length swells to 1.35 midway through convergence and is back to 1 when it ends.
			stretch = 1.0 + 0.35 * Math.sin(Math.PI * pull);
		}

		public Vector3d point(Vector3d local) {
			double breathe = Math.sin(phase + local.field_72448_b * 5.0) * 0.014 * out * (1.0 - pull);
			double lateral = (local.field_72450_a + breathe) * height;
			double depth = local.field_72449_c * height;
			double pivot = height * 0.55;
			// Vertical offsets are measured from a pivot at 55% of the height, so the lean rotates
			// the body about its middle.
			double length = (local.field_72448_b * height - pivot) * stretch;
			double along = length * tiltSin + depth * tiltCos;
			double x = root.field_72450_a + right.field_72450_a * lateral + facing.field_72450_a * along;
			double y = root.field_72448_b + pivot + length * tiltCos - depth * tiltSin;
			double z = root.field_72449_c + right.field_72449_c * lateral + facing.field_72449_c * along;
			// Lower parts of the body lag behind, so the top is drawn toward the hand first.
			double delay = 0.24 * (1.0 - Math.max(0.0, Math.min(1.0, local.field_72448_b)));
			// Feet (delay 0.24) stay put until pull passes 0.24, but at pull 1 every point reaches
			// 1 and sits on the hand.
			double vertexPull = smooth((pull - delay) / (1.0 - delay));
			return new Vector3d(x + (hand.field_72450_a - x) * vertexPull, y + (hand.field_72448_b - y) * vertexPull,
					z + (hand.field_72449_c - z) * vertexPull);
		}
	}

	/**
	 * Fades in over the first 5 ticks and out over ticks 57 to 60, reaching zero at 60.
	 */
	public static float alpha(float age) { return (float) (smooth(age / 5.0) * (1.0 - smooth((age - 57.0) / 3.0))); }

	/**
	 * Solves delta = a·x + b·y + c·z by Cramer's rule; null when the axes are flat, nearly so, or
	 * not finite.
	 */
	public static Vector3d toLocal(Vector3d world, Vector3d o, Vector3d x, Vector3d y, Vector3d z) {
		double determinant = x.func_72430_b(y.func_72431_c(z));
		if (!Double.isFinite(determinant) || Math.abs(determinant) < 1e-10)
			return null;
		Vector3d delta = world.func_178788_d(o);
		return new Vector3d(delta.func_72430_b(y.func_72431_c(z)) / determinant,
				delta.func_72430_b(z.func_72431_c(x)) / determinant,
				delta.func_72430_b(x.func_72431_c(y)) / determinant);
	}
}
