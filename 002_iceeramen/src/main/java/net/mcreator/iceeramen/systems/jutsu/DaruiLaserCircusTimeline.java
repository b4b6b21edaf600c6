package net.mcreator.iceeramen.systems.jutsu;

import static net.mcreator.iceeramen.systems.jutsu.DaruiLaserCircusMath.TELL_TICKS;

import net.minecraft.util.math.MathHelper;

/**
 * The clock of the Darui laser-circus effect: the charge core's radius, the impact flash and the
 * scorch fade as functions of age in ticks.
 */
public final class DaruiLaserCircusTimeline {

	private DaruiLaserCircusTimeline() {
	}

	/** Afterglow duration in ticks. */
	public static final int AFTERGLOW_TICKS = 30;

	// ---- gathering (age < TELL_TICKS) — integer steps so the shape advances in whole quanta

	/** Steps of 2 ticks. */
	public static final int SHAPE_STEP_TICKS = 2;
	/** Core radius per gather stage (5 stages of 3 ticks over the 14-tick tell). */
	static final int[] TELL_STEPS = {0, 3, 6, 9, 12};
	/**
	 * Must stay the same length as TELL_STEPS, which tellStage indexes by.
	 */
	static final float[] TELL_CORE = {0.07f, 0.12f, 0.17f, 0.23f, 0.30f};

	/** Radius/shape step of the gathering body at this tick. */
	public static int shapeStep(float age) {
		// Age 5 gives step 2. The step changes only on even ticks.
		return MathHelper.func_76141_d(age / SHAPE_STEP_TICKS);
	}

	/** Index of the gather size stage active at this tick. */
	public static int tellStage(float age) {
		int stage = 0;
		// Takes the last stage whose start is reached, which relies on TELL_STEPS ascending. Age 7
		// gives stage 2, and a negative age gives stage 0.
		for (int i = 0; i < TELL_STEPS.length; i++) if (age >= TELL_STEPS[i]) stage = i;
		return stage;
	}

	// ---- the pop and the aftermath ------------------------------------------------------------

	public static final int PINCH_TICK = TELL_TICKS - 1;
	public static final float PINCH_CORE = 0.20f;
	public static final int WHITE_FRAME = TELL_TICKS;
	public static final int INVERT_FRAME = TELL_TICKS + 1;
	public static final float FLASH_CORE = 0.55f;
	public static final float INVERT_CORE = 0.45f;
	public static final float EMIT_CORE = 0.26f; // muzzles already launching
	static final float[] POP_CORE = {0.18f, 0.1f}; // residual glow after the pop

	// ---- the impact ---------------------------------------------------------------------------

	/** Six one-tick frames of the impact flash scale. */
	public static final int IMPACT_TICKS = 6;
	/**
	 * The second frame overshoots to 1.25 before the decay.
	 */
	static final float[] IMPACT_SCALE = {1f, 1.25f, 1.05f, 0.8f, 0.55f, 0.35f};

	/** The impact flash scale {@code since} ticks after impact; 0 outside the six frames. */
	public static float impactScale(float since) {
		if (since < 0) return 0f;
		int beat = MathHelper.func_76141_d(since);
		return beat < IMPACT_SCALE.length ? IMPACT_SCALE[beat] : 0f;
	}

	/** The lingering scorch disc: it holds at full alpha for SCORCH_HOLD_TICKS, then fades out in
	 * steps of SCORCH_STEP_TICKS. */
	public static final int SCORCH_HOLD_TICKS = 14;
	public static final int SCORCH_STEPS = 4;
	public static final int SCORCH_STEP_TICKS = 3;

	public static int scorchTicks() {
		// 14 + 3 * 3 = 23, the first tick at which scorchAlpha reaches 0.
		return SCORCH_HOLD_TICKS + (SCORCH_STEPS - 1) * SCORCH_STEP_TICKS;
	}

	public static float scorchAlpha(float since) {
		if (since < 0) return 0f;
		if (since < SCORCH_HOLD_TICKS) return 1f;
		// Ticks 14, 17 and 20 step the alpha to 0.75, 0.5 and 0.25. Tick 23 reaches 0.
		int step = MathHelper.func_76141_d((since - SCORCH_HOLD_TICKS) / SCORCH_STEP_TICKS) + 1;
		return step >= SCORCH_STEPS ? 0f : 1f - step / (float) SCORCH_STEPS;
	}

	/**
	 * The charge core's radius.
	 *
	 * @param endTick when the charge is cut short ({@code 0 <= endTick < TELL_TICKS}): the core holds
	 * its gather size until then and fades out over 3 frames. Otherwise the full sequence runs:
	 * gather, pinch, flash, invert, emit until two ticks after {@link #lastLaunch}, then the pop
	 * frames.
	 */
	public static float coreRadius(float age, int beams, int endTick) {
		if (age < 0) return 0f;
		// A negative endTick, or one at TELL_TICKS or later, means the charge was not cut short.
		// For example endTick 9 holds 0.23, then shows 0.23, 0.153 and 0.077 before reaching 0.
		if (endTick >= 0 && endTick < TELL_TICKS) {
			if (age < endTick) return tellCore(age);
			int frames = MathHelper.func_76141_d(age - endTick);
			if (frames >= 3) return 0f;
			return tellCore(endTick) * (1f - frames / 3f);
		}
		// The thresholds rise in order, so each branch relies on the earlier ones having failed.
		if (age < PINCH_TICK) return tellCore(age);
		if (age < WHITE_FRAME) return PINCH_CORE;
		if (age < INVERT_FRAME) return FLASH_CORE;
		if (age < INVERT_FRAME + 1) return INVERT_CORE;
		// Six beams launch last at tick 19, so the pop starts at 21. It shows 0.18, then 0.1, then
		// 0.
		int pop = lastLaunch(beams) + 2;
		if (age < pop) return EMIT_CORE;
		int frame = MathHelper.func_76141_d(age - pop);
		return frame < POP_CORE.length ? POP_CORE[frame] : 0f;
	}

	/** Stepped gather curve. */
	private static float tellCore(float age) {
		return TELL_CORE[tellStage(age)];
	}

	/** Whether the charge is still gathering at this age. */
	public static boolean gathering(float age, int endTick) {
		// An endTick of 0 means the charge never gathers.
		return age < TELL_TICKS && (endTick < 0 || age < endTick);
	}

	/** Last beam's launch tick. */
	public static int lastLaunch(int beams) {
		// A beam count below 1 is treated as one beam, giving tick 14.
		return DaruiLaserCircusMath.launchTick(Math.max(1, beams) - 1);
	}
}
