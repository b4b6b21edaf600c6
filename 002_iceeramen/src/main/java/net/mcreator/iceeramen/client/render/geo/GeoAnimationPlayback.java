/*
 * Holds a playback request: an optional clip name with a time, plus position, rotation and scale
 * overrides keyed by bone name. Callers start from staticPose or clip and chain the with methods.
 * Each with method copies the override map and returns a new instance, so the shared STATIC
 * instance and earlier instances are never changed. Package-private getters expose the state to
 * code in this package.
 */
package net.mcreator.iceeramen.client.render.geo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable playback state: an optional clip and time plus per-bone overrides.
 *
 * The override methods reject blank bone names and non-finite values.
 */
public final class GeoAnimationPlayback {

	/**
	 * Has no clip and no overrides; it can be reused because every change yields a new object.
	 */
	private static final GeoAnimationPlayback STATIC = new GeoAnimationPlayback(null, 0.0D, Collections.emptyMap());

	private final String clipName;
	private final double timeSeconds;
	private final Map<String, BoneOverride> overrides;

	private GeoAnimationPlayback(String clipName, double timeSeconds, Map<String, BoneOverride> overrides) {
		// A null clipName means no clip, which the constructor allows but clip() rejects, so only
		// STATIC and instances derived from it carry none.
		if (clipName != null && clipName.trim().isEmpty())
			throw new IllegalArgumentException("Geo animation clip cannot be blank.");
		if (!Double.isFinite(timeSeconds))
			throw new IllegalArgumentException("Geo animation time must be finite.");
		this.clipName = clipName;
		this.timeSeconds = timeSeconds;
		this.overrides = overrides;
	}

	public static GeoAnimationPlayback staticPose() {
		return STATIC;
	}

	public static GeoAnimationPlayback clip(String clipName, double timeSeconds) {
		if (clipName == null)
			throw new IllegalArgumentException("Geo animation clip is required.");
		return new GeoAnimationPlayback(clipName, timeSeconds, Collections.emptyMap());
	}

	/**
	 * BoneOverride stores degrees, so each radian value is converted; for example, Math.PI / 2
	 * becomes 90. A second call for the same bone replaces its earlier rotation rather than adding
	 * to it, while position and scale set earlier are kept.
	 */
	public GeoAnimationPlayback withAdditiveRotationRadians(String boneName, float xRadians, float yRadians, float zRadians) {
		requireBone(boneName);
		requireFinite(xRadians, yRadians, zRadians, "rotation");
		BoneOverride current = overrides.get(boneName);
		BoneOverride updated = current == null ? BoneOverride.identity() : current;
		updated = updated.withRotation((float) Math.toDegrees(xRadians), (float) Math.toDegrees(yRadians),
				(float) Math.toDegrees(zRadians));
		return withOverride(boneName, updated);
	}

	/**
	 * Replaces any position set earlier for this bone, keeping its rotation and scale.
	 */
	public GeoAnimationPlayback withAdditivePositionPixels(String boneName, float x, float y, float z) {
		requireBone(boneName);
		requireFinite(x, y, z, "position");
		BoneOverride current = overrides.get(boneName);
		BoneOverride updated = current == null ? BoneOverride.identity() : current;
		return withOverride(boneName, updated.withPosition(x, y, z));
	}

	/**
	 * A bone with no earlier override starts from identity, so its rotation stays 0 and only the
	 * scale changes.
	 */
	public GeoAnimationPlayback withMultiplicativeScale(String boneName, float x, float y, float z) {
		requireBone(boneName);
		requireFinite(x, y, z, "scale");
		BoneOverride current = overrides.get(boneName);
		BoneOverride updated = current == null ? BoneOverride.identity() : current;
		return withOverride(boneName, updated.withScale(x, y, z));
	}

	private GeoAnimationPlayback withOverride(String boneName, BoneOverride override) {
		// Copying leaves the previous instance's map untouched and keeps the insertion order of
		// bones.
		Map<String, BoneOverride> next = new LinkedHashMap<>(overrides);
		next.put(boneName, override);
		return new GeoAnimationPlayback(clipName, timeSeconds, Collections.unmodifiableMap(next));
	}

	private static void requireBone(String boneName) {
		if (boneName == null || boneName.trim().isEmpty())
			throw new IllegalArgumentException("Geo bone override requires a name.");
	}

	private static void requireFinite(float x, float y, float z, String kind) {
		if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z))
			throw new IllegalArgumentException("Geo bone " + kind + " override must be finite.");
	}

	String getClipName() {
		return clipName;
	}

	double getTimeSeconds() {
		return timeSeconds;
	}

	Map<String, BoneOverride> getOverrides() {
		return overrides;
	}

	/**
	 * Holds one bone's override values; identity means zero position and rotation with a unit
	 * scale.
	 */
	static final class BoneOverride {
		private final float positionX;
		private final float positionY;
		private final float positionZ;
		private final float rotationX;
		private final float rotationY;
		private final float rotationZ;
		private final float scaleX;
		private final float scaleY;
		private final float scaleZ;

		private BoneOverride(float positionX, float positionY, float positionZ, float rotationX, float rotationY, float rotationZ,
				float scaleX, float scaleY, float scaleZ) {
			this.positionX = positionX;
			this.positionY = positionY;
			this.positionZ = positionZ;
			this.rotationX = rotationX;
			this.rotationY = rotationY;
			this.rotationZ = rotationZ;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.scaleZ = scaleZ;
		}

		private static BoneOverride identity() {
			return new BoneOverride(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
		}

		private BoneOverride withPosition(float x, float y, float z) {
			return new BoneOverride(x, y, z, rotationX, rotationY, rotationZ, scaleX, scaleY, scaleZ);
		}

		private BoneOverride withRotation(float x, float y, float z) {
			return new BoneOverride(positionX, positionY, positionZ, x, y, z, scaleX, scaleY, scaleZ);
		}

		private BoneOverride withScale(float x, float y, float z) {
			return new BoneOverride(positionX, positionY, positionZ, rotationX, rotationY, rotationZ, x, y, z);
		}

		/**
		 * Axis 0 selects x, 1 selects y, and any other value selects z.
		 */
		float position(int axis) { return axis == 0 ? positionX : axis == 1 ? positionY : positionZ; }
		float rotationDegrees(int axis) { return axis == 0 ? rotationX : axis == 1 ? rotationY : rotationZ; }
		float scale(int axis) { return axis == 0 ? scaleX : axis == 1 ? scaleY : scaleZ; }
	}
}
