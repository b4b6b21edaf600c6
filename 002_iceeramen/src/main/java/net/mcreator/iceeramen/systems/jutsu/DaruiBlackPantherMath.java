/*
 * Holds the tuning values and pure math for a black-panther dash and its homing chase: run and
 * pounce timing from distance, a keyframed throw pose, hit tests, damage scaling, yaw steering,
 * chase speed and a stride cycle. Every method is static and computes only from its arguments and
 * these constants.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

public final class DaruiBlackPantherMath {
	private DaruiBlackPantherMath() {
	}

	public static final String NPC_JUTSU_ID = "npc_black_panther";

	public static final int CROUCH_TICKS = 12;
	public static final int LOCK_TICKS = 3;
	public static final double CAST_MIN_RANGE = 4D;
	public static final double CAST_MAX_RANGE = 18D;
	public static final double RUN_SPEED = 0.9D;
	public static final double MAX_RUN = 20D;
	public static final double HIT_HALF_WIDTH = 0.6D;
	public static final double HIT_HEIGHT = 1.0D;
	public static final double WATER_HALF_WIDTH = 2.5D;
	public static final float DAMAGE = 7.0F;
	public static final int PARALYSIS_TICKS = 20;
	public static final int COOLDOWN_TICKS = 200;
	/**
	 * 12 crouch ticks plus ceil(20 / 0.9) = 23 run ticks plus 10 gives 45.
	 */
	public static final int LIFETIME_TICKS = CROUCH_TICKS
			+ (int) Math.ceil(MAX_RUN / RUN_SPEED) + 10;
	public static final int END_VISUAL_TICKS = 26;
	public static final int SHOCK_TICKS = 24;

	/**
	 * The run is distance plus 4, clamped to 4..20 blocks, at 0.9 per tick; distance 10 gives 14 /
	 * 0.9 = 15.6, rounded up to 16.
	 */
	public static int runTicks(double distance) {
		double run = MathHelper.func_151237_a(distance + 4.0D, 4.0D, MAX_RUN);
		return (int) Math.ceil(run / RUN_SPEED);
	}

	/**
	 * Tick where distance minus one block has been covered; distance 10 gives round(9 / 0.9) = 10.
	 * Returns -1 when that tick is not before runTicks, e.g. distance 22 gives 23 against 23.
	 */
	public static int pounceTick(double distance, int runTicks) {
		int tick = (int) Math.round(Math.max(0.0D, distance - 1.0D) / RUN_SPEED);
		return tick < runTicks ? tick : -1;
	}

			/**
			 * Column 0 is the age in ticks and columns 1 to 4 feed rig[1..4]; rows must stay in
			 * ascending age for the segment search.
			 */
			static final float[][] THROW_KEYS = {
			{0.0F, 0.0F, 6.0F, 10.0F, 5.0F},
			{4.0F, 8.0F, 40.0F, 46.0F, 84.0F},
			{10.0F, 10.0F, 36.0F, 54.0F, 78.0F},
			{13.0F, 20.0F, 16.0F, 94.0F, 4.0F},
			{19.0F, 14.0F, 20.0F, 88.0F, 8.0F},
			{25.0F, 0.0F, 6.0F, 10.0F, 5.0F}};
	public static final int THROW_BLEND_TICKS = 5;
	public static final int THROW_HOLD_END_TICK = 19;

	public static final float HOMING_MAX_TURN_DEGREES = 36.0F;
	public static final double HOMING_CLOSING_SPEED = 0.18D;
	public static final double HOMING_MAX_SPEED = 2.4D;
		public static final double HOMING_MAX_RUN = 48.0D;
	public static final double HOMING_OVERRUN = 3.0D;
	public static final int HOMING_RUN_TICKS = 100;
public static final int HOMING_LIFETIME_TICKS = 122;

		public static final double HOMING_CLIMB = 3.0D, HOMING_DROP = 8.0D, HOMING_POUNCE_HEIGHT = 3.2D;
	public static final float STRIDE_TICKS = 6.0F;

	/**
	 * Null outside ages 0..25. rig[0] is a weight: the lower of a 3-tick fade-in and a 5-tick
	 * fade-out at the end, or from endTick when it is 0..11. Age 7 lies between keys 4 and 10, so
	 * the eased fraction is taken at 0.5.
	 */
	public static float[] throwRig(float age, int endTick) {
		float[][] keys = THROW_KEYS;
		float last = keys[keys.length - 1][0];
		if (age < 0 || age > last) {
			return null;
		}
		float[] from = keys[0];
		float[] to = keys[keys.length - 1];
		for (int i = 0; i + 1 < keys.length; i++) {
			if (age >= keys[i][0] && age <= keys[i + 1][0]) {
				from = keys[i];
				to = keys[i + 1];
				break;
			}
		}
		float t = RockLeeTaijutsuMath.smootherstep(
				MathHelper.func_76131_a((age - from[0]) / Math.max(0.001F, to[0] - from[0]), 0.0F, 1.0F));
				float[] rig = new float[6];
		rig[1] = from[1] + (to[1] - from[1]) * t;
		rig[2] = from[2] + (to[2] - from[2]) * t;
		rig[3] = from[3] + (to[3] - from[3]) * t;
		rig[4] = from[4] + (to[4] - from[4]) * t;
				float in = RockLeeTaijutsuMath
				.smootherstep(MathHelper.func_76131_a(age / 3.0F, 0.0F, 1.0F));
				float out = 1.0F - RockLeeTaijutsuMath.smootherstep(
				MathHelper.func_76131_a((age - (last - THROW_BLEND_TICKS)) / THROW_BLEND_TICKS,
						0.0F, 1.0F));
		if (endTick >= 0 && endTick < 12) {
			out = Math.min(out, 1.0F - RockLeeTaijutsuMath.smootherstep(MathHelper
					.func_76131_a((age - endTick) / THROW_BLEND_TICKS, 0.0F, 1.0F)));
		}
		rig[0] = Math.min(in, out);
				// The age > 3 guard keeps the opening frames, whose fade-in weight starts at zero.
				if (rig[0] <= 0.001F && age > 3.0F) {
			return null;
		}
		rig[5] = 0.0F;
		return rig;
	}

	/**
	 * Half-width is 0.6, or 2.5 over water, plus half the width; width 0.6 on land gives 0.9.
	 * feetAbove must lie strictly between -1 and 1.
	 */
	public static boolean hits(double across, double feetAbove,
			double width, boolean overWater) {
		double half = (overWater ? WATER_HALF_WIDTH : HIT_HALF_WIDTH)
				+ width * 0.5D;
		return Math.abs(across) <= half && feetAbove < HIT_HEIGHT
				&& feetAbove > -1.0D;
	}

	public static float damage(float levelScale) {
		return DAMAGE * Math.max(1.0F, levelScale);
	}

	/**
	 * The delta is wrapped first, so yaw 170 toward -170 turns +20 to 190, not -340; the result is
	 * not rewrapped.
	 */
	public static float steer(float yaw, float desired, float maxTurn) {
		float delta = MathHelper.func_76142_g(desired - yaw);
		return yaw + MathHelper.func_76131_a(delta, -maxTurn, maxTurn);
	}

	/**
	 * Non-finite or negative speeds count as 0; a still target gives 0.9 and speed 1.0 gives 1.18.
	 */
	public static double pursuitSpeed(double targetSpeed) {
		double observed = Double.isFinite(targetSpeed)
				? Math.max(0.0D, targetSpeed) : 0.0D;
				return MathHelper.func_151237_a(observed + HOMING_CLOSING_SPEED,
				RUN_SPEED, HOMING_MAX_SPEED);
	}

	public static boolean homingHits(double across, double feetAbove,
			double width) {
				return Math.abs(across) <= HIT_HALF_WIDTH + width * 0.5D + 0.3D
				&& feetAbove < HOMING_POUNCE_HEIGHT && feetAbove > -1.5D;
	}

	/**
	 * Any leg above 2 uses offset 0.62; age 9 on leg 2 gives 1.5 + 0.5 = 2.0, so phase 0.
	 */
	public static float legPhase(float age, int leg) {
		float offset = leg == 0 ? 0.0F : leg == 1 ? 0.12F : leg == 2 ? 0.50F : 0.62F;
		float t = age / STRIDE_TICKS + offset; return t - MathHelper.func_76141_d(t);
	}

	/**
	 * Zero every 6 ticks, peaking at 0.14 halfway through each stride.
	 */
	public static float bound(float age) {
		float t = age / STRIDE_TICKS; return 0.14F * Math.abs(MathHelper.func_76126_a((float) Math.PI * t));
	}
}
