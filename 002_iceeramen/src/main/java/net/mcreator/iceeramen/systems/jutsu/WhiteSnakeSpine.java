/*
 * Keeps a short trail of world positions behind a moving anchor and turns it into per-bone yaw and
 * pitch for the snake's spine. Each tick, record() takes the anchor position and adds a new head
 * sample once the anchor has moved far enough. It rebuilds the trail as a straight line on the
 * first sample or after a jump larger than TELEPORT_DISTANCE, and trim() drops samples so the
 * trail stays about keepLength long. exportRelative and importRelative carry the trail as offsets
 * from an origin. offsets() walks the trail by arc length through pointAt to build clamped joint
 * angles for each bone segment.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Movement-anchored trail that drives the white snake's spine bones.
 *
 * The samples begin at the entity anchor and grow toward the tail; index zero is
 * therefore the head side and the highest index is the tail side.
 */
public final class WhiteSnakeSpine {
	public static final int MAX_POINTS = 96;
	public static final double MIN_STEP = 0.04d;
	/** Movement beyond this distance in one tick is treated as a teleport. */
	public static final double TELEPORT_DISTANCE = 6d;
	public static final double MAX_JOINT_YAW = 38d;
	public static final double MAX_JOINT_PITCH = 35d;
	public static final double PITCH_WINDOW = 0.6d;

	/**
	 * Three parallel coordinate arrays, valid up to count; index 0 is always the newest sample
	 * because push shifts older samples toward the tail.
	 */
	private final double[] xs = new double[MAX_POINTS];
	private final double[] ys = new double[MAX_POINTS];
	private final double[] zs = new double[MAX_POINTS];
	private int count;
	private boolean hasLast;
	private double lastX;
	private double lastY;
	private double lastZ;
	private double distance;
	private double previousDistance;
	/**
	 * Set only when record pushed a sample in the current call; offsets reads it to decide whether
	 * to skip sample 0.
	 */
	private boolean newestAddedThisTick;
	private double keepLength = 4d;

	/**
	 * Values that are not finite or not positive are ignored, and the length is capped at 64
	 * blocks.
	 */
	public void setKeepLength(double length) {
		if (!Double.isFinite(length) || length <= 0d)
			return;
		this.keepLength = Math.min(64d, length);
	}

	public int size() {
		return this.count;
	}

	public double[] point(int index) {
		if (index < 0 || index >= this.count)
			throw new IndexOutOfBoundsException("Trail point " + index);
		return new double[]{this.xs[index], this.ys[index], this.zs[index]};
	}

	/** Travelled distance interpolated between the previous and current tick. */
	public double distance(float partial) {
		return this.previousDistance + (this.distance - this.previousDistance) * partial;
	}

	public void reset(double x, double y, double z, float yaw, double length) {
		double yawRad = Math.toRadians(yaw);
		double baseX = Math.sin(yawRad);
		double baseZ = -Math.cos(yawRad);
		// The straight trail runs behind the yaw heading. With keepLength 4 and length 4, span is
		// 4.5, small is ceil(37.5)+1 = 39 points, and step is 4.5/38 ≈ 0.118.
		double span = Math.max(0.5d, Math.min(this.keepLength, length) + 0.5d);
		int small = (int) Math.min(MAX_POINTS, Math.ceil(span / 0.12d) + 1d);
		double step = span / Math.max(1, small - 1);
		this.count = small;
		for (int i = 0; i < small; ++i) {
			this.xs[i] = x + baseX * step * i;
			this.ys[i] = y;
			this.zs[i] = z + baseZ * step * i;
		}
		this.lastX = x;
		this.lastY = y;
		this.lastZ = z;
		this.hasLast = true;
		// The travelled distance is kept rather than zeroed, and previous is matched to it so
		// distance(partial) does not jump after a reset.
		this.previousDistance = this.distance;
		this.newestAddedThisTick = false;
	}

	/**
	 * Samples the anchor's travel and adds a trail point once it has moved at least
	 * {@link #MIN_STEP} from the newest one.
	 *
	 * @return true when the trail was reset (first sample or teleport).
	 */
	public boolean record(double x, double y, double z, float yaw) {
		this.previousDistance = this.distance;
		this.newestAddedThisTick = false;
		if (!this.hasLast || this.count == 0) {
			this.reset(x, y, z, yaw, keepLength);
			return true;
		}
		double dx = x - this.lastX;
		double dz = z - this.lastZ;
		double moved = Math.sqrt(dx * dx + dz * dz);
		// A jump of more than 6 blocks, either horizontally or vertically, rebuilds the trail
		// instead of stretching it.
		if (moved > TELEPORT_DISTANCE || Math.abs(y - this.lastY) > TELEPORT_DISTANCE) {
			this.reset(x, y, z, yaw, keepLength);
			return true;
		}
		// Only horizontal travel is added to the distance.
		this.distance += moved;
		this.lastX = x;
		this.lastY = y;
		this.lastZ = z;
		double hx = x - this.xs[0];
		double hz = z - this.zs[0];
		double hy = y - this.ys[0];
		// The step is measured in 3D against the newest sample rather than the last anchor
		// position, so slow movement still adds a point once it builds up to MIN_STEP.
		if (hx * hx + hz * hz + hy * hy >= MIN_STEP * MIN_STEP) {
			this.push(x, y, z);
			this.newestAddedThisTick = true;
		}
		return false;
	}

	private void push(double x, double y, double z) {
		// Capping at MAX_POINTS - 1 lets a full trail drop its oldest sample when everything
		// shifts by one.
		int keep = Math.min(this.count, MAX_POINTS - 1);
		System.arraycopy(this.xs, 0, this.xs, 1, keep);
		System.arraycopy(this.ys, 0, this.ys, 1, keep);
		System.arraycopy(this.zs, 0, this.zs, 1, keep);
		this.xs[0] = x;
		this.ys[0] = y;
		this.zs[0] = z;
		this.count = keep + 1;
		this.trim();
	}

	/** Drops samples beyond the kept trail length plus one block. */
	private void trim() {
		// The arc is measured horizontally. Keeping index i means the first sample past keepLength
		// + 1 stays, so the tail still reaches the limit.
		double arc = 0d;
		for (int i = 1; i < this.count; ++i) {
			double dx = this.xs[i] - this.xs[i - 1];
			double dz = this.zs[i] - this.zs[i - 1];
			arc += Math.sqrt(dx * dx + dz * dz);
			if (arc > this.keepLength + 1d) {
				this.count = i + 1;
				return;
			}
		}
	}

	/** Samples relative to the given origin, each offset clamped to 64 blocks. */
	public float[] exportRelative(double ox, double oy, double oz) {
		float[] data = new float[this.count * 3];
		for (int i = 0; i < this.count; ++i) {
			data[i * 3] = (float) clampOffset(this.xs[i] - ox);
			data[i * 3 + 1] = (float) clampOffset(this.ys[i] - oy);
			data[i * 3 + 2] = (float) clampOffset(this.zs[i] - oz);
		}
		return data;
	}

	public void importRelative(double ox, double oy, double oz, float[] data, float yaw) {
		if (data == null || data.length < 3) {
			this.reset(ox, oy, oz, yaw, keepLength);
			return;
		}
		// A trailing partial triple is ignored. The travelled distance is left unchanged.
		int small = Math.min(MAX_POINTS, data.length / 3);
		for (int i = 0; i < small; ++i) {
			this.xs[i] = ox + data[i * 3];
			this.ys[i] = oy + data[i * 3 + 1];
			this.zs[i] = oz + data[i * 3 + 2];
		}
		this.count = small;
		this.lastX = ox;
		this.lastY = oy;
		this.lastZ = oz;
		this.hasLast = true;
		this.newestAddedThisTick = false;
	}

	private static double clampOffset(double value) {
		return Math.max(-64d, Math.min(64d, value));
	}

	/**
	 * Produces per-segment yaw and pitch relative to the previous segment, sampled
	 * along the current trail and clamped to the joint limits.
	 */
	public void offsets(double rx, double ry, double rz, float rootYaw, double[] segmentStart,
			double[] segmentEnd, double scale, double[] outYaw, double[] outPitch) {
		int segments = Math.min(segmentStart.length, segmentEnd.length);
		double yawRad = Math.toRadians(rootYaw);
		double headingX = -Math.sin(yawRad);
		double headingZ = Math.cos(yawRad);
		int first = 0;
		// The newest sample can lie ahead of the root along the heading. Walking from the root to
		// it would make the first segment point forward.
		if (this.count > 0 && this.newestAddedThisTick) {
			double ax = this.xs[0] - rx;
			double az = this.zs[0] - rz;
			// Skip the newest sample when it lies ahead of the root.
			if (ax * headingX + az * headingZ > 1.0E-4d)
				first = 1;
		}
		double previousHeading = rootYaw;
		double previousPitch = 0d;
		double[] a = new double[3];
		double[] b = new double[3];
		for (int k = 0; k < segments; ++k) {
			// Segment bounds are scaled by the creature scale, and s1 is kept at least 0.001 past
			// s0 so each segment has a direction.
			double s0 = Math.max(0d, segmentStart[k] * scale);
			double s1 = Math.max(s0 + 0.001d, segmentEnd[k] * scale);
			pointAt(s0, rx, ry, rz, headingX, headingZ, first, a);
			pointAt(s1, rx, ry, rz, headingX, headingZ, first, b);
			double dx = a[0] - b[0];
			double dz = a[2] - b[2];
			// atan2(-dx, dz) uses the same yaw convention as headingX and headingZ, measured from
			// the tail-side point toward the head-side point.
			double targetYaw = dx * dx + dz * dz < 1.0E-10d ? previousHeading
					: Math.toDegrees(Math.atan2(-dx, dz));
			// The yaw is relative to the previous joint and clamped to ±38°. previousHeading
			// builds up the clamped values, so each segment bends relative to the one before it.
			double relYaw = clamp(wrapDegrees(targetYaw - previousHeading), MAX_JOINT_YAW);
			previousHeading += relYaw;

			// The pitch sample window is at least PITCH_WINDOW wide. For example, s0 = 1 and s1 =
			// 1.2 give a middle of 1.1 and sample points at 0.8 and 1.4.
			double pitchSpan = Math.max(PITCH_WINDOW, s1 - s0) * 0.5d;
			double middle = (s0 + s1) * 0.5d;
			pointAt(Math.max(0d, middle - pitchSpan), rx, ry, rz, headingX, headingZ, first, a);
			pointAt(middle + pitchSpan, rx, ry, rz, headingX, headingZ, first, b);
			double horiz = Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[2] - b[2]) * (a[2] - b[2]));
			double targetPitch = horiz < 1.0E-6d ? previousPitch
					: Math.toDegrees(Math.atan2(a[1] - b[1], horiz));
			double relPitch = clamp(targetPitch - previousPitch, MAX_JOINT_PITCH);
			previousPitch += relPitch;
			if (k < outYaw.length)
				outYaw[k] = relYaw;
			if (k < outPitch.length)
				outPitch[k] = relPitch;
		}
	}

	/**
	 * The walk starts at the root position and follows the samples in turn, counting horizontal
	 * length only, until the requested arc is reached.
	 */
	private void pointAt(double arc, double rx, double ry, double rz, double headingX,
			double headingZ, int first, double[] out) {
		double px = rx;
		double py = ry;
		double pz = rz;
		double walked = 0d;
		double fallbackX = -headingX;
		double fallbackZ = -headingZ;
		double fallbackY = 0d;
		for (int i = first; i < this.count; ++i) {
			double dx = this.xs[i] - px;
			double dy = this.ys[i] - py;
			double dz = this.zs[i] - pz;
			double len = Math.sqrt(dx * dx + dz * dz);
			// A sample directly above or below the current point adds no horizontal length, so
			// only its height is taken.
			if (len < 1.0E-6d) {
				py = this.ys[i];
				continue;
			}
			if (walked + len >= arc) {
				double t = (arc - walked) / len;
				out[0] = px + dx * t;
				out[1] = py + dy * t;
				out[2] = pz + dz * t;
				return;
			}
			walked += len;
			fallbackX = dx / len;
			fallbackZ = dz / len;
			fallbackY = dy / len;
			px = this.xs[i];
			py = this.ys[i];
			pz = this.zs[i];
		}
		// Past the end of the trail, the point carries on along the last segment's direction. With
		// no segment walked, it goes straight behind the root heading.
		double rest = arc - walked;
		out[0] = px + fallbackX * rest;
		// Beyond the recorded trail, extrapolate with a damped vertical slope.
		double lift = Math.max(-0.5d, Math.min(0.5d, fallbackY));
		out[1] = py + lift * rest;
		out[2] = pz + fallbackZ * rest;
	}

	/**
	 * The result lies in [-180, 180). For example, 350 becomes -10, and -190 stays -190 after %
	 * and then becomes 170.
	 */
	static double wrapDegrees(double degrees) {
		degrees %= 360d;
		if (degrees >= 180d)
			degrees -= 360d;
		if (degrees < -180d)
			degrees += 360d;
		return degrees;
	}

	private static double clamp(double value, double limit) {
		return Math.max(-limit, Math.min(limit, value));
	}
}
