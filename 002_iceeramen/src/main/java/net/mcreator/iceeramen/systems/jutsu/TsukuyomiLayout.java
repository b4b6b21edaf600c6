/*
 * Computes where each of three crosses sits around a shared field anchor, which way each one
 * faces, and the release and victim points in front of it, with no world or entity state.
 * createFormation calls getCrossTransform once per index. Each transform offsets the anchor using
 * the per-index tables along vectors from forwardVector and rightVector, turns the field yaw by
 * that index's offset, and then derives the release and victim points from the cross. Every public
 * entry point rejects non-finite input before using it, and neither the returned list nor a
 * CrossTransform can be changed.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.math.vector.Vector3d;

/**
 * Pure Tsukuyomi field geometry. Three crosses are placed around a shared field anchor
 * and turned relative to the field yaw.
 */
public final class TsukuyomiLayout {
	/**
	 * Bounds both the loop in createFormation and the index check, and must equal the length of
	 * the three tables below.
	 */
	public static final int CROSS_COUNT = 3;
	/** Distance from a cross anchor to the release point, along the cross's facing. */
	public static final double VICTIM_FORWARD_OFFSET = 0.31D;
	/** Height of the victim anchor above the release point. */
	public static final double VICTIM_VERTICAL_OFFSET = 0.60D;

	/**
	 * The three tables share the cross index. Changing CROSS_COUNT without extending all of them
	 * makes getCrossTransform throw ArrayIndexOutOfBoundsException instead of the
	 * IllegalArgumentException.
	 */
	private static final double[] LOCAL_LATERAL = { 0.0D, -2.75D, 2.75D };
	private static final double[] LOCAL_FORWARD = { 3.00D, -1.50D, -1.35D };
	private static final float[] YAW_OFFSETS = { 0.0F, 6.0F, -6.0F };

	private TsukuyomiLayout() {
	}

	/**
	 * Transforms are built in index order 0 to 2, so a transform's list position equals its
	 * getCrossIndex(). getCrossTransform repeats the finite checks on each call.
	 */
	public static List<CrossTransform> createFormation(Vector3d fieldAnchor, float fieldYaw) {
		requireFinite(fieldAnchor, "Tsukuyomi field anchor");
		requireFinite(fieldYaw, "Tsukuyomi field yaw");
		List<CrossTransform> transforms = new ArrayList<>(CROSS_COUNT);
		for (int index = 0; index < CROSS_COUNT; index++) {
			transforms.add(getCrossTransform(fieldAnchor, fieldYaw, index));
		}
		return Collections.unmodifiableList(transforms);
	}

	public static CrossTransform getCrossTransform(Vector3d fieldAnchor, float fieldYaw, int crossIndex) {
		requireFinite(fieldAnchor, "Tsukuyomi field anchor");
		requireFinite(fieldYaw, "Tsukuyomi field yaw");
		// The "0-2" in the message is tied to CROSS_COUNT being 3.
		if (crossIndex < 0 || crossIndex >= CROSS_COUNT)
			throw new IllegalArgumentException("Tsukuyomi cross index must be 0-2: " + crossIndex + ".");

		Vector3d fieldForward = forwardVector(fieldYaw);
		Vector3d fieldRight = rightVector(fieldYaw);
		Vector3d crossAnchor = fieldAnchor
				.func_178787_e(fieldRight.func_186678_a(LOCAL_LATERAL[crossIndex]))
				.func_178787_e(fieldForward.func_186678_a(LOCAL_FORWARD[crossIndex]));
		// For example, fieldYaw 178 with index 1 gives 184, which normalizes to -176.
		float crossYaw = normalizeYaw(fieldYaw + YAW_OFFSETS[crossIndex]);
		Vector3d releaseAnchor = releaseAnchorFromCross(crossAnchor, crossYaw);
		Vector3d victimAnchor = victimAnchorFromCross(crossAnchor, crossYaw);
		return new CrossTransform(crossIndex, crossAnchor, releaseAnchor, victimAnchor, crossYaw,
				LOCAL_LATERAL[crossIndex], LOCAL_FORWARD[crossIndex], YAW_OFFSETS[crossIndex]);
	}

	/**
	 * Validates its own arguments because it is public and can be called directly as well as from
	 * getCrossTransform.
	 */
	public static Vector3d releaseAnchorFromCross(Vector3d crossAnchor, float crossYaw) {
		requireFinite(crossAnchor, "Tsukuyomi cross anchor");
		requireFinite(crossYaw, "Tsukuyomi cross yaw");
		return crossAnchor.func_178787_e(forwardVector(crossYaw).func_186678_a(VICTIM_FORWARD_OFFSET));
	}

	/**
	 * Relies on releaseAnchorFromCross for validation, and adds VICTIM_VERTICAL_OFFSET on the y
	 * component only.
	 */
	public static Vector3d victimAnchorFromCross(Vector3d crossAnchor, float crossYaw) {
		return releaseAnchorFromCross(crossAnchor, crossYaw).func_72441_c(0.0D, VICTIM_VERTICAL_OFFSET, 0.0D);
	}

	/**
	 * Horizontal unit vector: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
	 */
	public static Vector3d forwardVector(float yawDegrees) {
		requireFinite(yawDegrees, "Tsukuyomi yaw");
		double radians = Math.toRadians(yawDegrees);
		return new Vector3d(-Math.sin(radians), 0.0D, Math.cos(radians));
	}

	/**
	 * Perpendicular to forwardVector for the same yaw, since -sin·cos + cos·sin is 0. Yaw 0 gives
	 * (1, 0, 0) and yaw 90 gives (0, 0, 1).
	 */
	public static Vector3d rightVector(float yawDegrees) {
		requireFinite(yawDegrees, "Tsukuyomi yaw");
		double radians = Math.toRadians(yawDegrees);
		return new Vector3d(Math.cos(radians), 0.0D, Math.sin(radians));
	}

	public static float normalizeYaw(float yawDegrees) {
		requireFinite(yawDegrees, "Tsukuyomi yaw");
		// Java's % keeps the sign of the dividend, so this value lies in (-360, 360) and one shift
		// brings it into [-180, 180). For example, 190 becomes -170, -190 becomes 170, and 540
		// becomes 180 and then -180.
		float normalized = yawDegrees % 360.0F;
		if (normalized >= 180.0F)
			normalized -= 360.0F;
		else if (normalized < -180.0F)
			normalized += 360.0F;
		return normalized;
	}

	/**
	 * The boundary counts as inside: dx 3, dz 4 and radius 5 give 25 <= 25, which is true. A
	 * radius of zero or below throws.
	 */
	static boolean isInsideHorizontalCircle(double dx, double dz, double radius) {
		if (!Double.isFinite(dx) || !Double.isFinite(dz) || !Double.isFinite(radius) || radius <= 0.0D)
			throw new IllegalArgumentException("Tsukuyomi circle check requires finite offsets and a positive radius.");
		return dx * dx + dz * dz <= radius * radius;
	}

	/**
	 * A null vector fails with the same message as a non-finite one.
	 */
	private static void requireFinite(Vector3d vector, String label) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c))
			throw new IllegalArgumentException(label + " must be finite.");
	}

	private static void requireFinite(float value, String label) {
		if (!Float.isFinite(value))
			throw new IllegalArgumentException(label + " must be finite.");
	}

	/**
	 * The private constructor means only getCrossTransform creates instances. Each instance keeps
	 * the raw table entries alongside the derived anchors and yaw.
	 */
	public static final class CrossTransform {
		private final int crossIndex;
		private final Vector3d crossAnchor;
		private final Vector3d releaseAnchor;
		private final Vector3d victimAnchor;
		private final float facingYaw;
		private final double localLateral;
		private final double localForward;
		private final float yawOffset;

		private CrossTransform(int crossIndex, Vector3d crossAnchor, Vector3d releaseAnchor,
				Vector3d victimAnchor, float facingYaw, double localLateral, double localForward,
				float yawOffset) {
			this.crossIndex = crossIndex;
			this.crossAnchor = crossAnchor;
			this.releaseAnchor = releaseAnchor;
			this.victimAnchor = victimAnchor;
			this.facingYaw = facingYaw;
			this.localLateral = localLateral;
			this.localForward = localForward;
			this.yawOffset = yawOffset;
		}

		public int getCrossIndex() { return crossIndex; }
		public Vector3d getCrossAnchor() { return crossAnchor; }
		public Vector3d getVictimAnchor() { return victimAnchor; }
		public Vector3d getReleaseAnchor() { return releaseAnchor; }
		public float getFacingYaw() { return facingYaw; }
		public double getLocalLateral() { return localLateral; }
		public double getLocalForward() { return localForward; }
		public float getYawOffset() { return yawOffset; }
	}
}
