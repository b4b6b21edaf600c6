package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.minecraft.util.math.MathHelper;

/**
 * Pure pose math for the Doki signature poses: pose kinds, key timelines, held
 * posture, timing and easing.
 */
public final class DokiPoseMath {

	/**
	 * These ids select a timeline in keys(). rig() clamps them to 0..3, and any unknown id in
	 * keys() falls back to the club slam.
	 */
	public static final int POSE_CLUB_SLAM = 0;
	public static final int POSE_CLAW_LUNGE = 1;
	public static final int POSE_NEEDLE_GRAB = 2;
	public static final int POSE_REVOLT = 3;
	public static final int POSE_COUNT = 4;

	/** Ease-in / ease-out blend in ticks. */
	public static final int BLEND_IN_TICKS = 3;
	public static final int BLEND_OUT_TICKS = 6;

	// --- timelines [tick, x, y, z, pitch] ----------------------------------------

	/** CLUB windup / hold / slam / recover. */
	static final float[][] CLUB_SLAM_KEYS = {
			{ 0f, 0f, 6f, 10f, 5f },
			{ 8f, -10f, 14f, 120f, 40f },
			{ 14f, -16f, 14f, 176f, 30f },
			{ 21f, -18f, 12f, 180f, 26f },
			{ 24f, 40f, 8f, 34f, 4f },
			{ 30f, 36f, 8f, 30f, 4f },
			{ 38f, 0f, 6f, 10f, 5f }
	};

	/** CLAW lunge windup / alternating claw strikes / recover. */
	static final float[][] CLAW_LUNGE_KEYS = {
			{ 0f, 0f, 6f, 10f, 5f },
			{ 5f, 26f, 38f, -26f, 58f },
			{ 10f, 20f, 72f, 74f, 12f },
			{ 12f, 24f, -20f, 86f, 22f },
			{ 15f, 18f, 66f, 62f, 10f },
			{ 17f, 24f, -22f, 88f, 22f },
			{ 29f, 0f, 6f, 10f, 5f }
	};

	/** NEEDLE held grab: eased grab/pull in, then a long hold. */
	static final float[][] NEEDLE_GRAB_KEYS = {
			{ 0f, 0f, 6f, 10f, 5f },
			{ 5f, 14f, 30f, 80f, 8f },
			{ 7f, 16f, -4f, 90f, 26f },
			{ 12f, 8f, -6f, 84f, 30f },
			{ 200f, 8f, -6f, 84f, 30f }
	};
	/** Held revolt pose: ease in, then a long hold. */
	static final float[][] REVOLT_KEYS = {
			{ 0f, 0f, 6f, 10f, 5f },
			{ 8f, -16f, 18f, 14f, 12f },
			{ 200f, -16f, 18f, 14f, 12f }
	};
	private DokiPoseMath() {
	}

	static float[][] keys(int kind) {
		switch (kind) {
			case POSE_CLAW_LUNGE:
				return CLAW_LUNGE_KEYS;
			case POSE_NEEDLE_GRAB:
				return NEEDLE_GRAB_KEYS;
			case POSE_REVOLT:
				return REVOLT_KEYS;
			default:
				return CLUB_SLAM_KEYS;
		}
	}

	/** True for the held poses (looping hold until released). */
	public static boolean held(int kind) {
		return kind == POSE_NEEDLE_GRAB || kind == POSE_REVOLT;
	}

	/** One-shot duration in ticks; held poses are open-ended (-1). */
	public static int length(int kind) {
		if (held(kind)) {
			return -1;
		}
		float[][] keys = keys(kind);
		// A one-shot lasts until its last key tick: 38 for the club slam, 29 for the claw lunge.
		return (int) keys[keys.length - 1][0];
	}

	/**
	 * Sampled rig for one pose at [age] ticks in, eased between the surrounding keys.
	 * The result is [blendAlpha, xOffset, yOffset, zOffset, pitchOffsetDegrees,
	 * yawOffsetDegrees]; an [endTick] >= 0 ramps the blend out from that tick,
	 * and null means the pose has fully blended out and should end.
	 */
	@Nullable
	public static float[] rig(int kind, float age, float endTick) {
		float[][] keys = keys(MathHelper.func_76125_a(kind, 0, POSE_COUNT - 1));
		float[] rig = new float[6];
		float[] from = keys[0];
		float[] to = keys[keys.length - 1];
		// If no segment matches (negative age), from and to stay as the first and last keys, and t
		// clamps to 0, giving the first key's values.
		for (int i = 0; i + 1 < keys.length; i++) {
			if (age >= keys[i][0] && age <= keys[i + 1][0]) {
				from = keys[i];
				to = keys[i + 1];
				break;
			}
		}
		// The floor prevents a divide by zero when two keys share a tick.
		float span = Math.max(0.001f, to[0] - from[0]);
		float t = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - from[0]) / span, 0f, 1f));
		if (age >= keys[keys.length - 1][0]) {
			t = 1f; // past the last key: stay on it
		}
		rig[1] = from[1] + (to[1] - from[1]) * t;
		rig[2] = from[2] + (to[2] - from[2]) * t;
		rig[3] = from[3] + (to[3] - from[3]) * t;
		rig[4] = from[4] + (to[4] - from[4]) * t;
		// The blend-in reaches full weight after 3 ticks.
		float in = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(age / BLEND_IN_TICKS, 0f, 1f));
		float out = 1f;
		// With a release tick, the pose fades over the 6 ticks after endTick; endTick 20 fades
		// from 20 to 26.
		if (endTick >= 0f) {
			out = 1f - RockLeeTaijutsuMath.smootherstep(
					MathHelper.func_76131_a((age - endTick) / BLEND_OUT_TICKS, 0f, 1f));
		} else if (!held(kind)) {
			// A one-shot fades during its last 6 ticks, for example ticks 32 to 38 of the club
			// slam.
			float last = keys[keys.length - 1][0];
			out = 1f - RockLeeTaijutsuMath.smootherstep(
					MathHelper.func_76131_a((age - (last - BLEND_OUT_TICKS)) / BLEND_OUT_TICKS, 0f, 1f));
		}
		rig[0] = Math.min(in, out);
		// The age check keeps age 0, where the blend-in weight is 0, from ending the pose before
		// it starts.
		if (rig[0] <= 0.001f && age > BLEND_IN_TICKS) {
			return null; // completely blended out
		}
		// No yaw offset.
		rig[5] = 0f;
		return rig;
	}
}
