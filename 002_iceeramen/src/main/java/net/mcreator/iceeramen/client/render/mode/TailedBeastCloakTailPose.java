/*
 * Builds a tail's centreline as local-space points, plus the cross-section radius along it,
 * without keeping any state between calls. sample turns time, a hashed seed phase, speed, turn and
 * pose flags into six control points. It then evaluates a cubic Hermite curve through them at
 * evenly spaced fractions scaled by eased visibility, so a partly visible tail is a shorter prefix
 * of the full curve. radiusAt and its side and vertical variants map the same 0–1 fraction to an
 * eased, piecewise thickness profile. Pose and Point carry the results.
 */
package net.mcreator.iceeramen.client.render.mode;

public final class TailedBeastCloakTailPose {
	public static final int MIN_SEGMENTS = 6;
	public static final int MAX_SEGMENTS = 20;
	/**
	 * Root position and radius constants; MAX_AUTHORED_LENGTH is the tail's z extent at zero speed
	 * and grows by up to 0.30 at full speed.
	 */
	public static final double ROOT_Y = 0.66;
	public static final double ROOT_Z = 0.18;
	public static final double BASE_RADIUS = 0.205;
	public static final double MAX_RADIUS = 0.30;
	public static final double TIP_RADIUS = 0.0025;
	public static final double MAX_AUTHORED_LENGTH = 2.18;

	private static final double TWO_PI = Math.PI * 2.0;
	/**
	 * Positions of the six control points along the tail, increasing from 0 to 1; the controls
	 * array is indexed in step with this one.
	 */
	private static final double[] CONTROL_FRACTIONS = new double[] { 0.0, 0.16, 0.36, 0.58, 0.80, 1.0 };

	private TailedBeastCloakTailPose() {
	}

	/**
	 * Speed is normalised so that 0.36 maps to 1 (0.18 gives 0.5). The seed becomes a phase in [0,
	 * 2π) so different seeds sway out of step. The root drops to 0.46 when swimming or gliding,
	 * and rises by 0.10 when crouching.
	 */
	public static Pose sample(int segmentCount, double ageTicks, long seed, double horizontalSpeed, double turnDeltaDegrees, float visibility, boolean crouching, boolean swimming, boolean elytra) {
		int segments = clamp(segmentCount, MIN_SEGMENTS, MAX_SEGMENTS);
		double speed = clamp(finiteOrZero(horizontalSpeed) / 0.36, 0.0, 1.0);
		double turn = Math.toRadians(clamp(finiteOrZero(turnDeltaDegrees), -35.0, 35.0));
		double visible = clamp(finiteOrZero(visibility), 0.0, 1.0);
		double time = finiteOrZero(ageTicks);
		double seedPhase = unit(mix64(seed)) * TWO_PI;
		double rootY = swimming || elytra ? 0.46 : ROOT_Y + (crouching ? 0.10 : 0.0);
		Point root = new Point(0.0, rootY, ROOT_Z);
		Point[] controls = buildControlPoints(root, time, seedPhase, speed, turn, swimming, elytra);
		Point[] points = new Point[segments + 1];
		// Point i lies at fraction i/segments*extension. With 10 segments and visibility 0.5
		// (smoothstep 0.5), the last point sits halfway along the curve; at visibility 0 every
		// point is the root.
		double extension = smoothstep(visible);
		for (int index = 0; index <= segments; index++) {
			if (index == 0 || extension <= 0.0) {
				points[index] = root;
				continue;
			}
			double ringFraction = (double) index / (double) segments;
			points[index] = sampleControlCurve(controls, ringFraction * extension);
		}
		return new Pose(points, visible);
	}

	/**
	 * Each control advances along z in proportion to its fraction. Lateral sway sums two sines
	 * whose phase lags toward the tip, plus a turn bias weighted toward the tip, clamped to ±0.62.
	 * At fraction 1 the sway amplitude is 0.348 at rest and about 0.202 at full speed. The y drop
	 * reaches 0.88 at the tip normally and 0.29 when swimming or gliding.
	 */
	private static Point[] buildControlPoints(Point root, double time, double seedPhase, double speed, double turn, boolean swimming, boolean elytra) {
		Point[] controls = new Point[CONTROL_FRACTIONS.length];
		controls[0] = root;
		double streamedLength = MAX_AUTHORED_LENGTH + speed * 0.30;
		for (int index = 1; index < controls.length; index++) {
			double fraction = CONTROL_FRACTIONS[index];
			double phaseLag = fraction * 1.42;
			double idlePhase = time * 0.112 + seedPhase - phaseLag;
			double secondaryPhase = time * 0.071 + seedPhase * 0.63 - fraction * 2.15;
			double tipWeight = Math.pow(fraction, 1.65);
			double swayAmplitude = (0.018 + tipWeight * 0.330) * (1.0 - speed * 0.42);
			double lateral = Math.sin(idlePhase) * swayAmplitude + Math.sin(secondaryPhase) * 0.042 * fraction + turn * 0.50 * tipWeight;
			lateral = clamp(lateral, -0.62, 0.62);
			double verticalWave = Math.sin(time * 0.086 + seedPhase - fraction * 1.85) * 0.060 * fraction * (1.0 - speed * 0.25);
			double tipLift = smoothstep(clamp((fraction - 0.78) / 0.22, 0.0, 1.0));
			double rise = swimming || elytra
					? 0.13 * fraction + 0.11 * fraction * fraction + 0.05 * tipLift
					: 0.12 * fraction + 0.54 * fraction * fraction + 0.22 * tipLift;
			controls[index] = new Point(lateral, root.getY() - rise + verticalWave, ROOT_Z + streamedLength * fraction);
		}
		return controls;
	}

	// Cubic Hermite interpolation across the control points.
	private static Point sampleControlCurve(Point[] controls, double fraction) {
		double f = clamp(finiteOrZero(fraction), 0.0, 1.0);
		if (f <= 0.0) {
			return controls[0];
		}
		if (f >= 1.0) {
			return controls[controls.length - 1];
		}
		int interval = 0;
		// Finds the interval holding f; for f = 0.5 it stops at interval 2 (0.36–0.58), giving t ≈
		// 0.636. The bound keeps it at the last interval or below.
		while (interval + 1 < CONTROL_FRACTIONS.length - 1 && f > CONTROL_FRACTIONS[interval + 1]) {
			interval++;
		}
		double fromFraction = CONTROL_FRACTIONS[interval];
		double toFraction = CONTROL_FRACTIONS[interval + 1];
		double span = toFraction - fromFraction;
		double t = (f - fromFraction) / span;
		Point from = controls[interval];
		Point to = controls[interval + 1];
		// Tangents are per unit of fraction; multiplying them by span rescales them to the 0–1
		// parameter t.
		Point fromDerivative = derivativeAtControl(controls, interval);
		Point toDerivative = derivativeAtControl(controls, interval + 1);
		double t2 = t * t;
		double t3 = t2 * t;
		double h00 = 2.0 * t3 - 3.0 * t2 + 1.0;
		double h10 = t3 - 2.0 * t2 + t;
		double h01 = -2.0 * t3 + 3.0 * t2;
		double h11 = t3 - t2;
		return new Point(
				h00 * from.getX() + h10 * span * fromDerivative.getX() + h01 * to.getX() + h11 * span * toDerivative.getX(),
				h00 * from.getY() + h10 * span * fromDerivative.getY() + h01 * to.getY() + h11 * span * toDerivative.getY(),
				h00 * from.getZ() + h10 * span * fromDerivative.getZ() + h01 * to.getZ() + h11 * span * toDerivative.getZ());
	}

	/**
	 * One-sided differences at the two ends and a central difference over both neighbours inside,
	 * each divided by the actual fraction gap.
	 */
	private static Point derivativeAtControl(Point[] controls, int index) {
		int last = controls.length - 1;
		if (index <= 0) {
			return difference(controls[1], controls[0], CONTROL_FRACTIONS[1] - CONTROL_FRACTIONS[0]);
		}
		if (index >= last) {
			return difference(controls[last], controls[last - 1], CONTROL_FRACTIONS[last] - CONTROL_FRACTIONS[last - 1]);
		}
		return difference(controls[index + 1], controls[index - 1], CONTROL_FRACTIONS[index + 1] - CONTROL_FRACTIONS[index - 1]);
	}

	private static Point difference(Point to, Point from, double fractionSpan) {
		// A zero or negative gap yields a zero tangent instead of a division by zero.
		double inverseSpan = fractionSpan <= 0.0 ? 0.0 : 1.0 / fractionSpan;
		return new Point(
				(to.getX() - from.getX()) * inverseSpan,
				(to.getY() - from.getY()) * inverseSpan,
				(to.getZ() - from.getZ()) * inverseSpan);
	}

	/**
	 * Eased profile: 0.205 at the root, swelling to 0.30 at 0.25, then tapering through 0.282,
	 * 0.248 and 0.105 to 0.0025 at the tip. Visibility scales it between 58% and 100%, and the
	 * pass scale is clamped to 0.5–2. At f = 0.25 and scale 1 this gives 0.30 when fully visible
	 * and 0.174 when invisible.
	 */
	public static double radiusAt(double fraction, float visibility, float passScale) {
		double f = clamp(finiteOrZero(fraction), 0.0, 1.0);
		double visible = clamp(finiteOrZero(visibility), 0.0, 1.0);
		double scale = clamp(finiteOrZero(passScale), 0.5, 2.0);
		double authored;
		if (f <= 0.25) {
			authored = smoothMix(BASE_RADIUS, MAX_RADIUS, f / 0.25);
		} else if (f <= 0.55) {
			authored = smoothMix(MAX_RADIUS, 0.282, (f - 0.25) / 0.30);
		} else if (f <= 0.68) {
			authored = smoothMix(0.282, 0.248, (f - 0.55) / 0.13);
		} else if (f <= 0.86) {
			authored = smoothMix(0.248, 0.105, (f - 0.68) / 0.18);
		} else {
			authored = smoothMix(0.105, TIP_RADIUS, (f - 0.86) / 0.14);
		}
		return authored * (0.58 + visible * 0.42) * scale;
	}

	/**
	 * About 7.5% wider than radiusAt at the root, narrowing to 4% wider at the tip.
	 */
	public static double sideRadiusAt(double fraction, float visibility, float passScale) {
		double f = clamp(finiteOrZero(fraction), 0.0, 1.0);
		return radiusAt(f, visibility, passScale) * (1.075 - 0.035 * f);
	}

	/**
	 * 92.5% of radiusAt at the root, rising to 95% at the tip, so the cross-section is flattened
	 * vertically.
	 */
	public static double verticalRadiusAt(double fraction, float visibility, float passScale) {
		double f = clamp(finiteOrZero(fraction), 0.0, 1.0);
		return radiusAt(f, visibility, passScale) * (0.925 + 0.025 * f);
	}

	private static double smoothMix(double from, double to, double fraction) {
		double weight = smoothstep(clamp(fraction, 0.0, 1.0));
		return from + (to - from) * weight;
	}

	/**
	 * Eases 0–1 with zero slope at both ends; 0.25 maps to 0.15625 and 0.5 to 0.5.
	 */
	private static double smoothstep(double value) {
		double clamped = clamp(value, 0.0, 1.0);
		return clamped * clamped * (3.0 - 2.0 * clamped);
	}

	private static double finiteOrZero(double value) {
		return Double.isNaN(value) || Double.isInfinite(value) ? 0.0 : value;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	// Maps the top 53 bits of a long onto [0, 1).
	private static double unit(long value) {
		return (value >>> 11) * 0x1.0p-53;
	}

	/**
	 * Scrambles the seed's bits so that nearby seeds give unrelated phases.
	 */
	private static long mix64(long value) {
		value = (value ^ (value >>> 30)) * -4658895280553007687L;
		value = (value ^ (value >>> 27)) * -7723592293110705685L;
		return value ^ (value >>> 31);
	}

	/**
	 * Point 0 is always the root; the segment count is one less than the point count.
	 */
	public static final class Pose {
		private final Point[] points;
		private final double visibility;

		private Pose(Point[] points, double visibility) {
			this.points = points;
			this.visibility = visibility;
		}

		public int getSegmentCount() {
			return points.length - 1;
		}

		public Point getPoint(int index) {
			return points[index];
		}

		public double getVisibility() {
			return visibility;
		}
	}

	public static final class Point {
		private final double x;
		private final double y;
		private final double z;

		private Point(double x, double y, double z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}

		public double getZ() {
			return z;
		}

		public double distanceSquared(Point other) {
			double dx = x - other.x;
			double dy = y - other.y;
			double dz = z - other.z;
			return dx * dx + dy * dy + dz * dz;
		}
	}
}
