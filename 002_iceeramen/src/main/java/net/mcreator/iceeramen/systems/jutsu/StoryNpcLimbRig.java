package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.minecraft.util.math.MathHelper;

/**
 * Storyline-NPC limb rig: a 26-float frame. Slot 0 holds the blend weight,
 * slots 1..4 the first four pose channels, slot {@link #EXT} the extension
 * flag and slots {@link #R_FLEX}..{@link #DROP} the pose's limb channels.
 */
public final class StoryNpcLimbRig {
	private StoryNpcLimbRig() {
	}

	public static final int EXT = 12;
	public static final int R_FLEX = 13, R_ABDUCT = 14, R_ELBOW = 15;
	public static final int L_FLEX = 16, L_ABDUCT = 17, L_ELBOW = 18;
	public static final int RL_FLEX = 19, RL_ABDUCT = 20, RL_KNEE = 21;
	public static final int LL_FLEX = 22, LL_ABDUCT = 23, LL_KNEE = 24;
	public static final int DROP = 25;
	public static final int SIZE = 26;

	/** Number of channels in a pose frame. */
	public static final int POSE_CHANNELS = 14;

	/** Segment lengths in blocks (5 px and 5.5 px). */
	public static final double UPPER_ARM = 5.0 / 16.0, FOREARM = 5.5 / 16.0;

	/** True when the limb rig is active for this NPC this frame. */
	public static boolean extended(@Nullable float[] rig) {
		return rig != null && rig.length >= SIZE && rig[EXT] > 0.5f;
	}

	/**
	 * Builds a full rig out of a pose frame: the blend weight goes to slot 0,
	 * pose channels 0..3 to slots 1..4, the extension flag is set, and pose
	 * channels 1..13 fill the limb slots.
	 */
	public static float[] fromPose(float[] pose, float blend) {
		// pose must hold at least POSE_CHANNELS (14) values, because channel 13 is read below.
		float[] rig = new float[SIZE];
		rig[0] = MathHelper.func_76131_a(blend, 0f, 1f);
		rig[1] = pose[0];
		// Pose channel 1 goes to slot 3 and channel 2 goes to slot 2, in that crossed order.
		rig[3] = pose[1];
		rig[2] = pose[2];
		rig[4] = pose[3];
		rig[EXT] = 1f;
		// Pose channels 1..13 fill slots 13..25. Channel 1 therefore appears twice: once in slot 3
		// and once in R_FLEX.
		for (int i = 0; i < 13; i++) {
			rig[R_FLEX + i] = pose[1 + i];
		}
		return rig;
	}

	/** Linear mix between two rigs. */
	public static float[] mix(float[] a, float[] b, float t) {
		// b must be at least as long as a. t is not clamped, so a value outside 0..1 pushes the
		// result past either rig.
		float[] out = new float[a.length];
		for (int i = 0; i < a.length; i++) {
			out[i] = a[i] + (b[i] - a[i]) * t;
		}
		return out;
	}

	/** Leg flex for a vanilla model: the flex minus half the knee bend. */
	public static float vanillaLegFlex(float flexDeg, float kneeDeg) {
		// For example, a flex of 30 with a knee bend of 40 gives 10.
		return flexDeg - kneeDeg * 0.5f;
	}

	/** Arm flex for a vanilla model: the flex plus half the elbow bend. */
	public static float vanillaArmFlex(float flexDeg, float elbowDeg) {
		// For example, a flex of 30 with an elbow bend of 40 gives 50.
		return flexDeg + elbowDeg * 0.5f;
	}
}
