/*
 * Rotations are held as unit quaternions with a canonical sign. They are built from
 * Minecraft-style yaw and pitch plus an optional bank, advanced by local pitch, yaw and roll
 * deltas, and read back as body axis vectors or as yaw, pitch and bank angles. Every instance
 * passes through the private constructor, which rejects non-finite components. Every instance
 * except IDENTITY is normalized there, and all are sign-canonicalized. Orientations are written
 * into an NBT compound together with a revision and a server tick, and read back into a Snapshot
 * that reports invalid instead of throwing.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Immutable unit quaternion used for continuous Perfect Susanoo flight orientation.
 *
 * Local pitch/yaw/roll deltas are multiplied onto the quaternion instead of
 * accumulating Euler angles, which avoids gimbal lock near straight up or down.
 */
public final class PerfectSusanooFlightOrientation {
	/**
	 * The writer and the reader share these keys; renaming one breaks parsing of snapshots written
	 * with the other.
	 */
	private static final String X_KEY = "X";
	private static final String Y_KEY = "Y";
	private static final String Z_KEY = "Z";
	private static final String W_KEY = "W";
	private static final String REVISION_KEY = "Revision";
	private static final String SERVER_TICK_KEY = "ServerTick";
	/**
	 * Also used in slerp as the threshold for a near-zero sine.
	 */
	private static final double MINIMUM_NORM_SQUARED = 1.0E-12D;
	// Above this dot product slerp falls back to normalized linear interpolation
	// to avoid dividing by a tiny sine.
	private static final double LINEAR_SLERP_DOT = 0.9995D;

	/**
	 * Built without normalization because (0, 0, 0, 1) is already unit length.
	 */
	public static final PerfectSusanooFlightOrientation IDENTITY =
			new PerfectSusanooFlightOrientation(0.0D, 0.0D, 0.0D, 1.0D, false);

	private final double x;
	private final double y;
	private final double z;
	private final double w;

	private PerfectSusanooFlightOrientation(double x, double y, double z, double w,
			boolean normalize) {
		if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
				|| !Double.isFinite(w)) {
			throw new IllegalArgumentException(
					"Perfect Susanoo flight orientation must be finite.");
		}

		// For example, of(0, 0, 0, 2) becomes (0, 0, 0, 1).
		if (normalize) {
			double normSquared = x * x + y * y + z * z + w * w;
			// A near-zero norm has no direction to normalize to, for example all four components
			// being zero, so it is rejected.
			if (!Double.isFinite(normSquared) || normSquared < MINIMUM_NORM_SQUARED) {
				throw new IllegalArgumentException(
						"Perfect Susanoo flight orientation must have a nonzero norm.");
			}
			double inverseNorm = 1.0D / Math.sqrt(normSquared);
			x *= inverseNorm;
			y *= inverseNorm;
			z *= inverseNorm;
			w *= inverseNorm;
		}
		// Runs after normalization. For example, (0, 0, 0, -1) is stored as the identity.
		if (shouldNegateCanonical(x, y, z, w)) {
			x = -x;
			y = -y;
			z = -z;
			w = -w;
		}

		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public static PerfectSusanooFlightOrientation of(double x, double y, double z,
			double w) {
		return new PerfectSusanooFlightOrientation(x, y, z, w, true);
	}

	/**
	 * Yaw is applied about world Y with its sign flipped, then pitch about the yawed X axis. Yaw
	 * 90 gives forward (-1, 0, 0); pitch 90 gives forward (0, -1, 0), looking down.
	 */
	public static PerfectSusanooFlightOrientation fromMinecraftLook(float yawDegrees,
			float pitchDegrees) {
		if (!Float.isFinite(yawDegrees) || !Float.isFinite(pitchDegrees)) {
			throw new IllegalArgumentException(
					"Perfect Susanoo look orientation must be finite.");
		}
		PerfectSusanooFlightOrientation yaw = axisAngle(0.0D, 1.0D, 0.0D, -yawDegrees);
		PerfectSusanooFlightOrientation pitch = axisAngle(1.0D, 0.0D, 0.0D, pitchDegrees);
		return yaw.multiply(pitch);
	}

	/**
	 * Creates the look orientation followed by a local-Z bank.
	 */
	public static PerfectSusanooFlightOrientation fromMinecraftLookAndBank(float yawDegrees,
			float pitchDegrees, double bankDegrees) {
		if (!Double.isFinite(bankDegrees)) {
			throw new IllegalArgumentException(
					"Perfect Susanoo bank orientation must be finite.");
		}
		// The bank is a roll about body Z, so it turns around the facing direction and leaves
		// forward unchanged.
		return fromMinecraftLook(yawDegrees, pitchDegrees)
				.integrateLocalDegrees(0.0D, 0.0D, bankDegrees);
	}

	public static PerfectSusanooFlightOrientation fromNetworkSnapshot(
			CompoundNBT snapshot) {
		// An invalid snapshot yields IDENTITY, because INVALID carries it.
		return readNetworkSnapshot(snapshot).getOrientation();
	}

	public static Snapshot readNetworkSnapshot(CompoundNBT snapshot) {
		// Tag type 99 matches any numeric tag.
		if (snapshot == null
				|| !snapshot.func_150297_b(X_KEY, 99)
				|| !snapshot.func_150297_b(Y_KEY, 99)
				|| !snapshot.func_150297_b(Z_KEY, 99)
				|| !snapshot.func_150297_b(W_KEY, 99)
				|| !snapshot.func_150297_b(REVISION_KEY, 99)
				|| !snapshot.func_150297_b(SERVER_TICK_KEY, 99)) {
			// A missing or non-numeric field makes the snapshot invalid.
			return Snapshot.INVALID;
		}

		// of throws for non-finite or zero-norm components. Catching that exception turns bad data
		// into INVALID as well. A server tick of -1 means none.
		try {
			long revision = snapshot.func_74763_f(REVISION_KEY);
			long serverTick = snapshot.func_74763_f(SERVER_TICK_KEY);
			if (revision < 0L || serverTick < -1L) {
				return Snapshot.INVALID;
			}
			// The components read back are normalized and canonicalized again.
			return new Snapshot(
					of(snapshot.func_74769_h(X_KEY), snapshot.func_74769_h(Y_KEY),
							snapshot.func_74769_h(Z_KEY), snapshot.func_74769_h(W_KEY)),
					revision, serverTick, true);
		} catch (IllegalArgumentException exception) {
			return Snapshot.INVALID;
		}
	}

	public CompoundNBT toNetworkSnapshot() {
		// Revision 0 with no server tick.
		return toNetworkSnapshot(0L, -1L);
	}

	public CompoundNBT toNetworkSnapshot(long revision, long serverGameTick) {
		// These bounds match the reader's, so any snapshot written here reads back as valid.
		if (revision < 0L || serverGameTick < -1L) {
			throw new IllegalArgumentException(
					"Perfect Susanoo orientation snapshot ordering is invalid.");
		}
		CompoundNBT snapshot = new CompoundNBT();
		snapshot.func_74780_a(X_KEY, x);
		snapshot.func_74780_a(Y_KEY, y);
		snapshot.func_74780_a(Z_KEY, z);
		snapshot.func_74780_a(W_KEY, w);
		snapshot.func_74772_a(REVISION_KEY, revision);
		snapshot.func_74772_a(SERVER_TICK_KEY, serverGameTick);
		return snapshot;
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

	public double getW() {
		return w;
	}

	/** Spacecraft left vector (body +X). */
	public Vector3d left() {
		return rotate(new Vector3d(1.0D, 0.0D, 0.0D));
	}

	/** Spacecraft right vector (body -X). */
	public Vector3d right() {
		return rotate(new Vector3d(-1.0D, 0.0D, 0.0D));
	}

	/** Absolute spacecraft up vector (body +Y). */
	public Vector3d up() {
		return rotate(new Vector3d(0.0D, 1.0D, 0.0D));
	}

	/** Absolute spacecraft facing vector (body +Z). */
	public Vector3d forward() {
		return rotate(new Vector3d(0.0D, 0.0D, 1.0D));
	}

	public float minecraftYawDegrees() {
		Vector3d forward = forward();
		// For yaw 90 the forward vector is (-1, 0, 0), and atan2(1, 0) gives 90. Straight up or
		// down, x and z are near 0 and the yaw is meaningless.
		return (float)Math.toDegrees(Math.atan2(-forward.field_72450_a, forward.field_72449_c));
	}

	public float minecraftPitchDegrees() {
		Vector3d forward = forward();
		// The clamp keeps rounding from pushing |y| above 1, where asin would return NaN.
		return (float)Math.toDegrees(Math.asin(MathHelper.func_151237_a(-forward.field_72448_b, -1.0D, 1.0D)));
	}

	/**
	 * Extracts the signed local-Z bank relative to the unbanked look with the same yaw
	 * and pitch. When the facing is nearly vertical the supplied heading is used as the
	 * yaw; otherwise the heading is moved to the facing's yaw along the shortest wrap.
	 */
	public float minecraftBankDegrees(float fallbackHeadingYawDegrees) {
		if (!Float.isFinite(fallbackHeadingYawDegrees)) {
			throw new IllegalArgumentException(
					"Perfect Susanoo bank fallback heading must be finite.");
		}
		Vector3d forward = forward();
		double horizontalSquared = forward.field_72450_a * forward.field_72450_a
				+ forward.field_72449_c * forward.field_72449_c;
		float yaw = fallbackHeadingYawDegrees;
		if (horizontalSquared > 1.0E-12D) {
			float canonical = (float)Math.toDegrees(Math.atan2(
					-forward.field_72450_a, forward.field_72449_c));
			// This keeps the result continuous with the caller's heading. For example, a heading
			// of 350 and a canonical yaw of -10 differ by a whole turn, so yaw stays 350.
			yaw += MathHelper.func_76142_g(canonical - yaw);
		}
		PerfectSusanooFlightOrientation noBank = fromMinecraftLook(yaw,
				minecraftPitchDegrees());
		// Both are unit quaternions. The residual's Z-axis term is therefore
		// their signed roll (within the model's +/-180 degree extraction range).
		PerfectSusanooFlightOrientation residual = noBank.conjugate().multiply(this);
		// For example, an orientation built with a bank of 30 leaves the residual (0, 0, sin 15°,
		// cos 15°), so 2 × 15 = 30.
		return MathHelper.func_76142_g((float)Math.toDegrees(
				2.0D * Math.atan2(residual.z, residual.w)));
	}

	/**
	 * Applies a local delta. pitch=rotation around body X, yaw=rotation around
	 * body Y, roll=rotation around body Z (forward).
	 */
	public PerfectSusanooFlightOrientation integrateLocalDegrees(double pitchDegrees,
			double yawDegrees, double rollDegrees) {
		if (!Double.isFinite(pitchDegrees) || !Double.isFinite(yawDegrees)
				|| !Double.isFinite(rollDegrees)) {
			throw new IllegalArgumentException(
					"Perfect Susanoo flight rotation deltas must be finite.");
		}
		// Each delta is right-multiplied, so pitch, yaw and roll apply in that order, each about
		// the already-rotated body axes.
		return multiply(axisAngle(1.0D, 0.0D, 0.0D, pitchDegrees))
				.multiply(axisAngle(0.0D, 1.0D, 0.0D, yawDegrees))
				.multiply(axisAngle(0.0D, 0.0D, 1.0D, rollDegrees));
	}

	/**
	 * Expresses this orientation relative to a level heading at the given yaw.
	 */
	public PerfectSusanooFlightOrientation relativeToMinecraftHeading(float headingYawDegrees) {
		if (!Float.isFinite(headingYawDegrees)) {
			throw new IllegalArgumentException("Perfect Susanoo heading must be finite.");
		}
		PerfectSusanooFlightOrientation heading = fromMinecraftLook(headingYawDegrees, 0.0F);
		// For example, an orientation built from look(h, p) and taken relative to heading h is a
		// pure pitch of p.
		return heading.conjugate().multiply(this);
	}

	public double angularDistanceDegrees(PerfectSusanooFlightOrientation target) {
		if (target == null) {
			throw new IllegalArgumentException(
					"Perfect Susanoo target orientation is required.");
		}
		// The absolute value treats q and -q as the same rotation, so the result lies in 0 to 180.
		// For example, identity against a 90 degree yaw gives a dot of 0.7071, which is 90
		// degrees.
		double dot = Math.abs(x * target.x + y * target.y + z * target.z
				+ w * target.w);
		dot = Math.max(-1.0D, Math.min(1.0D, dot));
		return Math.toDegrees(2.0D * Math.acos(dot));
	}

	public PerfectSusanooFlightOrientation slerp(PerfectSusanooFlightOrientation target,
			double alpha) {
		if (target == null || !Double.isFinite(alpha)) {
			throw new IllegalArgumentException(
					"Perfect Susanoo orientation interpolation must be finite.");
		}
		double bounded = Math.max(0.0D, Math.min(1.0D, alpha));
		double targetX = target.x;
		double targetY = target.y;
		double targetZ = target.z;
		double targetW = target.w;
		double dot = x * targetX + y * targetY + z * targetZ + w * targetW;
		// Flipping the target when the dot is negative makes the interpolation take the shorter
		// arc.
		if (dot < 0.0D) {
			dot = -dot;
			targetX = -targetX;
			targetY = -targetY;
			targetZ = -targetZ;
			targetW = -targetW;
		}
		dot = Math.max(-1.0D, Math.min(1.0D, dot));
		if (dot > LINEAR_SLERP_DOT) {
			// of renormalizes, so this lerp becomes a normalized lerp.
			return of(x + (targetX - x) * bounded,
					y + (targetY - y) * bounded,
					z + (targetZ - z) * bounded,
					w + (targetW - w) * bounded);
		}

		double theta = Math.acos(dot);
		double sine = Math.sin(theta);
		if (Math.abs(sine) < MINIMUM_NORM_SQUARED) {
			return bounded < 0.5D ? this : target;
		}
		// At alpha 0 the weights are (1, 0); at alpha 1 they give the possibly flipped target,
		// which of canonicalizes back.
		double sourceWeight = Math.sin((1.0D - bounded) * theta) / sine;
		double targetWeight = Math.sin(bounded * theta) / sine;
		return of(x * sourceWeight + targetX * targetWeight,
				y * sourceWeight + targetY * targetWeight,
				z * sourceWeight + targetZ * targetWeight,
				w * sourceWeight + targetW * targetWeight);
	}

	private PerfectSusanooFlightOrientation conjugate() {
		// For a unit quaternion the conjugate is its inverse.
		return of(-x, -y, -z, w);
	}

	private PerfectSusanooFlightOrientation multiply(PerfectSusanooFlightOrientation right) {
		// Hamilton product this × right, so right acts in this orientation's body frame.
		return of(
				w * right.x + x * right.w + y * right.z - z * right.y,
				w * right.y - x * right.z + y * right.w + z * right.x,
				w * right.z + x * right.y - y * right.x + z * right.w,
				w * right.w - x * right.x - y * right.y - z * right.z);
	}

	private Vector3d rotate(Vector3d vector) {
		// Uses v' = v + w·t + q×t, where t = 2(q×v), the rotation of v by a unit quaternion.
		double twiceCrossX = 2.0D * (y * vector.field_72449_c - z * vector.field_72448_b);
		double twiceCrossY = 2.0D * (z * vector.field_72450_a - x * vector.field_72449_c);
		double twiceCrossZ = 2.0D * (x * vector.field_72448_b - y * vector.field_72450_a);
		return new Vector3d(
				vector.field_72450_a + w * twiceCrossX + y * twiceCrossZ - z * twiceCrossY,
				vector.field_72448_b + w * twiceCrossY + z * twiceCrossX - x * twiceCrossZ,
				vector.field_72449_c + w * twiceCrossZ + x * twiceCrossY - y * twiceCrossX);
	}

	private static PerfectSusanooFlightOrientation axisAngle(double axisX, double axisY,
			double axisZ, double degrees) {
		// Half-angle construction, which needs a unit axis; every caller passes a unit axis.
		double halfRadians = Math.toRadians(degrees) * 0.5D;
		double sine = Math.sin(halfRadians);
		return of(axisX * sine, axisY * sine, axisZ * sine, Math.cos(halfRadians));
	}

	// q and -q represent the same rotation. Canonicalizing keeps a single sign
	// for each rotation in snapshots and interpolation.
	private static boolean shouldNegateCanonical(double x, double y, double z, double w) {
		// Prefers w > 0. If w is 0, the sign is decided by z, then y, then x.
		if (w < 0.0D) {
			return true;
		}
		if (w > 0.0D) {
			return false;
		}
		if (z < 0.0D) {
			return true;
		}
		if (z > 0.0D) {
			return false;
		}
		if (y < 0.0D) {
			return true;
		}
		return y == 0.0D && x < 0.0D;
	}

	public static final class Snapshot {
		/**
		 * INVALID holds the identity, revision -1 and tick -1, so callers must check isValid
		 * before trusting the other values.
		 */
		private static final Snapshot INVALID = new Snapshot(IDENTITY, -1L, -1L, false);

		private final PerfectSusanooFlightOrientation orientation;
		private final long revision;
		private final long serverGameTick;
		private final boolean valid;

		private Snapshot(PerfectSusanooFlightOrientation orientation, long revision,
				long serverGameTick, boolean valid) {
			this.orientation = orientation;
			this.revision = revision;
			this.serverGameTick = serverGameTick;
			this.valid = valid;
		}

		public PerfectSusanooFlightOrientation getOrientation() {
			return orientation;
		}

		public long getRevision() {
			return revision;
		}

		public long getServerGameTick() {
			return serverGameTick;
		}

		public boolean isValid() {
			return valid;
		}
	}
}
