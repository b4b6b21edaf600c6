package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

/**
 * The maths of Temari's war fan: panel angles, grip transitions, the arm rig and the swing smear.
 * Kept free of client renderer classes so every side resolves the same values.
 */
public final class TemariWarFanMath {
	private TemariWarFanMath() {
	}

	public static final int PANELS = 9;
	public static final float PANEL_DEGREES = 20.0F;
	public static final int PANELS_PER_MOON = 3;
	/** 3 moons = all nine panels open. */
	public static final int MAX_MOONS = PANELS / PANELS_PER_MOON;
	/** Ticks per moon while opening (and between the staggered open clacks). */
	public static final int MOON_STEP_TICKS = 3;
	/** Ticks a close takes. */
	public static final int CLOSE_TICKS = 5;

	public static final int MODE_BACK = 0;
	public static final int MODE_HAND = 1;
	public static final int MODE_GLIDE = 2;
	public static final int MODE_COUNT = 3;

	public static final float GRIP_X = 0.0F;
	public static final float GRIP_Y = -0.03F;
	public static final float GRIP_Z = 0.1F;
	public static final float GRIP_SCALE = 1.05F;

	/** Grip pose targets (degrees). */
	static final float CLOSED_PITCH = 12.0F;
	static final float CLOSED_ROLL = 8.0F;
	static final float OPEN_PITCH = 8.0F;
	static final float OPEN_ROLL = 26.0F;
	/** Twist of the open fan toward her face (degrees). */
	static final float OPEN_FACE_YAW = -20.0F;
	/** How much the wrist flexion and abduction feed into pitch and roll. */
	static final float WRIST_FLEX = 0.65F;
	static final float WRIST_ABDUCT = 0.60F;
	/** The resting arm pose written into the rest rig. */
	public static final float REST_ABDUCT = 55.0F;
	public static final float REST_FLEX = -30.0F;
	static final float REST_PITCH = -60.0F;
	static final float REST_ROLL = 20.0F;
	static final float REST_FACE_YAW = 0.0F;

	/** Index of the fan cock channel and length of a rig that carries it. */
	public static final int RIG_FAN_COCK = 6;
	public static final int RIG_FAN_SIZE = 7;

	public static final int SMEAR_STROKE_TICKS = 8;
	public static final int SMEAR_HOLD_TICKS = 84;
	public static final int SMEAR_FADE_TICKS = 20;
	public static final float SMEAR_FROM_DEGREES = 8.0F;
	public static final float SMEAR_TO_DEGREES = 172.0F;

	/** Angle of one panel (negative degrees); panels past the open edge stack half a panel inside it. */
	public static float panelAngle(int panel, float moons) {
		float open = (panel + 0.5F) * PANEL_DEGREES;
		// The edge is never below one panel. Example at 1 moon: the edge is 60, panels 0, 1 and 2
		// sit at -10, -30 and -50, and every later panel stacks at -50. When closed, every panel
		// sits at -10.
		float edge = Math.max(MathHelper.func_76131_a(moons, 0.0F, MAX_MOONS) * PANELS_PER_MOON, 1.0F) * PANEL_DEGREES;
		return -Math.min(open, edge - PANEL_DEGREES / 2.0F);
	}

	/** Angle of the outer guard rib (negative degrees); at least one panel wide. */
	public static float guardAngle(float moons) {
		// Never shallower than -20, one panel.
		return -Math.max(MathHelper.func_76131_a(moons, 0.0F, MAX_MOONS) * PANELS_PER_MOON, 1.0F) * PANEL_DEGREES;
	}

	/** The shown moon count during a transition from {@code fromMoons} to {@code toMoons}. */
	public static float shownMoons(int fromMoons, int toMoons, float sinceChange) {
		fromMoons = MathHelper.func_76125_a(fromMoons, 0, MAX_MOONS);
		toMoons = MathHelper.func_76125_a(toMoons, 0, MAX_MOONS);
		// A negative elapsed time shows the start count. An unchanged count shows the target.
		if (fromMoons == toMoons || sinceChange < 0.0F) return sinceChange < 0.0F ? fromMoons : toMoons;
		if (toMoons < fromMoons) {
			// Closing: one smoothstep over CLOSE_TICKS.
			float t = MathHelper.func_76131_a(sinceChange / (float) CLOSE_TICKS, 0.0F, 1.0F);
			// Smoothstep. Closing 3 to 0 at 2.5 ticks gives t 0.5 and a shown 1.5.
			float steady = t * t * (3.0F - 2.0F * t);
			return fromMoons + (toMoons - fromMoons) * steady;
		}
		// Opening: one cubic ease-out per moon, MOON_STEP_TICKS each.
		float steps = sinceChange / (float) MOON_STEP_TICKS;
		int whole = (int) Math.floor(steps);
		// Past the last step the result is exactly the target, never an overshoot.
		if (whole >= toMoons - fromMoons) return toMoons;
		float t = steps - whole;
		// Cubic ease-out within the current moon. Halfway through a step it adds 0.875.
		return fromMoons + whole + (1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t));
	}

	/** Ticks a transition takes to settle. */
	public static int settleTicks(int fromMoons, int toMoons) {
		if (fromMoons == toMoons) return 0;
		// Example: 0 to 3 takes 9 ticks. Any close takes 5 ticks, however far it travels.
		return toMoons < fromMoons ? CLOSE_TICKS : (toMoons - fromMoons) * MOON_STEP_TICKS;
	}

	/** Whether a transition has finished. */
	public static boolean settled(int fromMoons, int toMoons, float sinceChange) {
		return sinceChange >= settleTicks(fromMoons, toMoons);
	}

	public static float[] grip(float moons, float flex, float abduct) {
		return grip(moons, flex, abduct, 1.0F);
	}

	/**
	 * Hand grip pose. {@code swing} blends the open pose from the rest pose toward the full open pose.
	 *
	 * @return {pitch, roll, faceYaw, centre} in degrees.
	 */
	public static float[] grip(float moons, float flex, float abduct, float swing) {
		// The pose blend saturates at one moon. Only centre uses the full count, so 3 moons gives
		// a guard of -180 and a centre of 90.
		float open = MathHelper.func_76131_a(moons, 0.0F, 1.0F);
		float s = MathHelper.func_76131_a(swing, 0.0F, 1.0F);
		// With swing 0 the open pose is the rest pose (-60 pitch, 20 roll, 0 yaw).
		float openPitch = REST_PITCH + (OPEN_PITCH + WRIST_FLEX * flex - REST_PITCH) * s;
		float openRoll = REST_ROLL + (OPEN_ROLL + WRIST_ABDUCT * abduct - REST_ROLL) * s;
		float openYaw = REST_FACE_YAW + OPEN_FACE_YAW * s;
		float closedPitch = CLOSED_PITCH + WRIST_FLEX * flex;
		float closedRoll = CLOSED_ROLL + WRIST_ABDUCT * abduct;
		float pitch = closedPitch + (openPitch - closedPitch) * open;
		float roll = closedRoll + (openRoll - closedRoll) * open;
		float faceYaw = openYaw * open;
		float centre = -guardAngle(moons) * 0.5F;
		return new float[] {pitch, roll, faceYaw, centre};
	}

	/**
	 * The resting arm rig, weighted by a smoothstep of how far the fan is open; null when closed.
	 *
	 * @return {weight, 0, REST_ABDUCT, REST_FLEX, 0, 1, cock}.
	 */
	public static float[] restRig(float open) {
		float w = MathHelper.func_76131_a(open, 0.0F, 1.0F);
		// Near-zero opens return null, so callers treat the fan as having no rest rig.
		if (w <= 0.001F) return null;
		float[] rig = new float[RIG_FAN_SIZE];
		rig[0] = w * w * (3.0F - 2.0F * w);
		rig[1] = 0.0F;
		rig[2] = REST_ABDUCT;
		rig[3] = REST_FLEX;
		rig[4] = 0.0F;
		rig[5] = 1.0F;
		rig[RIG_FAN_COCK] = 1.0F;
		return rig;
	}

	/**
	 * Blends a swing rig over the rest rig by the swing's weight. Channel 5 is never blended, and the
	 * cock channel only when the rig carries it; extended rigs pass through unchanged.
	 */
	public static float[] overRest(float[] rest, float[] rig) {
		if (rest == null) return rig;
		if (rig == null) return rest;
		if (StoryNpcLimbRig.extended(rig)) return rig;
		float ws = MathHelper.func_76131_a(rig[0], 0.0F, 1.0F);
		float[] out = rig.clone();
		boolean fanChannel = rig.length == RIG_FAN_SIZE;
		for (int i = 1; i < rig.length; i++) {
			// If the rig is longer than RIG_FAN_SIZE, index 6 is copied from the rig unblended,
			// like channel 5.
			if (i != 5 && (i != RIG_FAN_COCK || fanChannel)) {
				// Channels missing from a shorter rest blend from 0.
				float from = i < rest.length ? rest[i] : 0.0F;
				out[i] = from + (rig[i] - from) * ws;
			}
		}
		// The weight never drops below the rest weight.
		out[0] = Math.max(rest[0], ws);
		return out;
	}

	/** How much of the vanilla hand swing still plays with the rest held and the swing rig applied. */
	public static float swingWeight(float[] rest, float[] rig) {
		float wr = rest == null ? 0.0F : MathHelper.func_76131_a(rest[0], 0.0F, 1.0F);
		float ws = rig == null ? 0.0F : MathHelper.func_76131_a(rig[0], 0.0F, 1.0F);
		float cock = rig != null && rig.length == RIG_FAN_SIZE ? MathHelper.func_76131_a(rig[RIG_FAN_COCK], 0.0F, 1.0F) : 0.0F;
		// With full rest and swing weights, cock 0 gives the vanilla swing a weight of 1 and cock
		// 1 gives it 0. With no rest rig the weight is always 1.
		float held = wr * (1.0F - ws * (1.0F - cock));
		return 1.0F - held;
	}

	/** Stroke progress (0-1) over SMEAR_STROKE_TICKS. */
	public static float smearProgress(float age) {
		if (age <= 0.0F) return 0.0F;
		float t = MathHelper.func_76131_a(age / (float) SMEAR_STROKE_TICKS, 0.0F, 1.0F);
		// Runs from 0 at t 0 to 1 at t 1. At t 0.5 it is about 0.59.
		return 1.0F - (1.0F - t) * (1.0F - t) * 0.35F - 0.65F * (1.0F - t);
	}

	/** Full alpha through the hold, then a linear fade. */
	public static float smearAlpha(float age) {
		if (age < 0.0F) return 0.0F;
		if (age <= SMEAR_HOLD_TICKS) return 1.0F;
		// Example: age 94 is halfway through the fade, so alpha is 0.5.
		return MathHelper.func_76131_a(1.0F - (age - SMEAR_HOLD_TICKS) / (float) SMEAR_FADE_TICKS, 0.0F, 1.0F);
	}

	public static boolean smearShows(float age) {
		return age >= 0.0F && age < SMEAR_HOLD_TICKS + SMEAR_FADE_TICKS;
	}

	public static float smearDegrees(float progress) {
		return SMEAR_FROM_DEGREES + (SMEAR_TO_DEGREES - SMEAR_FROM_DEGREES) * MathHelper.func_76131_a(progress, 0.0F, 1.0F);
	}

	/** Smear radius in pixels, wobbling along the arc. */
	public static float smearRadiusPx(float degrees) {
		double rad = Math.toRadians(degrees);
		return (float) (16.4 + 1.5 * Math.sin(rad * 2.3 + 0.4) - 0.9 * Math.sin(rad * 5.1));
	}

	/** Smear width in pixels along the stroke (0 = head, 1 = tail). */
	public static float smearWidthPx(float u) {
		u = MathHelper.func_76131_a(u, 0.0F, 1.0F);
		// Width is 4.2 at the head, 3.0 at u 0.08, then narrows linearly to 1.7 at the tail.
		return u < 0.08F ? 3.0F + 1.2F * (1.0F - u / 0.08F) : 3.0F - 1.3F * (u - 0.08F) / 0.92F;
	}

	/** Panel index under an angle. */
	public static int pleatAt(float degrees) {
		// Clamped to panels 0-8. Example: 45 degrees gives panel 2, and any negative angle gives
		// 0.
		return MathHelper.func_76125_a((int) Math.floor(degrees / PANEL_DEGREES), 0, PANELS - 1);
	}
}
