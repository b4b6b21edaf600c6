package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

public final class AoKitMath {

	// -------------------------------------------------------------- water wave
	public static final String WAVE_ID = "npc_water_colliding_wave";
	public static final int VORTEX_TICKS = 16;
	/**
	 * The burst fires on the tick the vortex phase ends.
	 */
	public static final int BURST_TICK = 16;
	public static final int WAVE_TRAVEL_TICKS = 18;
	public static final double WAVE_START_RADIUS = 1.8;
	public static final double WAVE_RADIUS = 13.0;
	public static final double WAVE_HALF_ARC_DEGREES = 110.0;
	public static final double CREST_START = 2.8;
	public static final double CREST_END = 1.4;
	public static final double WAVE_BELOW = 1.6;
	public static final double VORTEX_RADIUS = 2.6;
	public static final int FLOOD_TICKS = 140;
	public static final int FLOOD_FADE_TICKS = 30;
	public static final float WAVE_DAMAGE_HITS = 2.4f;
	public static final double WAVE_PUSH = 1.15;
	public static final double WAVE_LIFT = 0.42;
	public static final int SOAK_TICKS = 60;
	public static final int SOAK_AMPLIFIER = 1;
	public static final int WADE_AMPLIFIER = 0;
	public static final int WAVE_COOLDOWN_TICKS = 460;
	public static final double WAVE_CAST_MAX_RANGE = 11.0;
	public static final int WAVE_LIFETIME_TICKS = 180;

	// ----------------------------------------------------------- byakugan sight
	public static final String SIGHT_ID = "npc_byakugan_sight";
	public static final double SIGHT_RANGE = 20.0;
	public static final double SENSE_RANGE = 40.0;
	public static final int SIGHT_PULSE_TICKS = 18;
	public static final int GENJUTSU_SHRUG_TICKS = 8;
	public static final double BLIND_SPOT_RANGE = 8.0;
	public static final int MARK_INTERVAL_TICKS = 5;
	public static final int MAX_MARKS = 8;
	public static final int CALLOUT_COOLDOWN_TICKS = 160;

	// --------------------------------------------------------------- pose keys
	/**
	 * Wave pose keyframes: {@code [tick, rig[1], rig[2], rig[3], rig[4]]}, eased
	 * between by {@link #rig}.
	 */
	public static final float[][] WAVE_KEYS = { { 0, 0, 6, 10, 5 }, { 3, 8, -14, 86, 12 },
			{ 14, 6, -16, 88, 10 }, { 17, -6, 72, 70, 0 }, { 24, -4, 60, 52, 4 }, { 32, 0, 6, 10, 5 } };

	private AoKitMath() {
	}

	/**
	 * Interpolates the keyframes with Rock Lee's smootherstep and fades the pose
	 * in and out at the ends; null outside the timeline.
	 */
	public static float[] rig(float[][] keys, float age, boolean rightOnly) {
		if (age < 0)
			return null;
		float last = keys[keys.length - 1][0];
		if (age > last + 1)
			return null;
		float[] from = keys[0], to = keys[keys.length - 1];
		for (int i = 0; i + 1 < keys.length; i++) {
			if (age >= keys[i][0] && age <= keys[i + 1][0]) {
				from = keys[i];
				to = keys[i + 1];
				break;
			}
		}
		// The floor avoids dividing by zero when two keys share a tick.
		float span = Math.max(0.001f, to[0] - from[0]);
		float t = age >= last ? 1 : RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - from[0]) / span, 0, 1));
		float[] rig = new float[6];
		rig[1] = from[1] + (to[1] - from[1]) * t;
		rig[2] = from[2] + (to[2] - from[2]) * t;
		rig[3] = from[3] + (to[3] - from[3]) * t;
		rig[4] = from[4] + (to[4] - from[4]) * t;
		float in = RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a(age / 2f, 0, 1));
		float out = 1f - RockLeeTaijutsuMath.smootherstep(MathHelper.func_76131_a((age - (last - 4f)) / 4f, 0, 1));
		rig[0] = Math.min(in, out);
		// A zero weight is still returned up to age 2, so the very first frames yield a rig.
		if (rig[0] <= 0.001f && age > 2)
			return null;
		rig[5] = rightOnly ? 1 : 0;
		return rig;
	}

	// ---------------------------------------------------------------- geometry
	/** The front sweeps outward on a decelerating curve. */
	public static double waveRadius(float ticksSinceBurst) {
		if (ticksSinceBurst <= 0)
			return WAVE_START_RADIUS;
		float u = MathHelper.func_76131_a(ticksSinceBurst / (float) WAVE_TRAVEL_TICKS, 0, 1);
		double eased = 1 - (1 - u) * (1 - u);
		return WAVE_START_RADIUS + (WAVE_RADIUS - WAVE_START_RADIUS) * eased;
	}

	/**
	 * Linear fall from 2.8 to 1.4 over 18 ticks, giving 2.1 at tick 9.
	 */
	public static double crestHeight(float ticksSinceBurst) {
		float u = MathHelper.func_76131_a(ticksSinceBurst / (float) WAVE_TRAVEL_TICKS, 0, 1);
		return CREST_START + (CREST_END - CREST_START) * u;
	}

	/** Whether a vertical offset lies within the crest column of the front. */
	public static boolean withinCrest(double dy, float ticksSinceBurst) {
		return dy >= -WAVE_BELOW && dy <= crestHeight(ticksSinceBurst) - 0.2;
	}

	/**
	 * Forward is (-sin yaw, cos yaw). A 110° half arc covers 220° in total. A point at the centre
	 * always counts as inside.
	 */
	public static boolean inArc(float yawDegrees, double dx, double dz, double halfArcDegrees) {
		double length = Math.sqrt(dx * dx + dz * dz);
		if (length < 0.0001)
			return true;
		double yaw = Math.toRadians(yawDegrees);
		double cos = (-Math.sin(yaw) * dx + Math.cos(yaw) * dz) / length;
		return cos >= Math.cos(Math.toRadians(halfArcDegrees));
	}

	/** An annulus one tick wide so damage lands once as the front passes. */
	public static boolean frontReaches(double distance, float ticksSinceBurst) {
		double now = waveRadius(ticksSinceBurst) + 0.6;
		double before = ticksSinceBurst <= 1 ? 0 : waveRadius(ticksSinceBurst - 1) - 0.6;
		return distance <= now && distance >= before;
	}

	/** Rises over the first ticks, holds, then fades out. */
	public static float floodLevel(float ticksSinceBurst) {
		float flood = ticksSinceBurst - 9f;
		if (flood < 0)
			return MathHelper.func_76131_a(ticksSinceBurst / 9f, 0, 1);
		float left = (9 + FLOOD_TICKS) - ticksSinceBurst;
		if (left <= 0)
			return 0;
		return MathHelper.func_76131_a(left / (float) FLOOD_FADE_TICKS, 0, 1);
	}

	/** The spiral rises on an ease-out curve and tops out before the burst. */
	public static double vortexHeight(float age) {
		// Reaches the full 3.4 at age 9.6, which is 60% of BURST_TICK.
		float u = MathHelper.func_76131_a(age / (BURST_TICK * 0.6f), 0, 1);
		return 3.4 * (1 - (1 - u) * (1 - u));
	}

	public static double vortexRadius(float age) {
		float u = MathHelper.func_76131_a(age / (float) BURST_TICK, 0, 1);
		return 1.3 + 0.9 * u;
	}

	/**
	 * 2.4 × 3.2 = 7.68 per unit of scale. The scale is floored at 0.1, so the minimum damage is
	 * 0.768.
	 */
	public static float waveDamage(float levelScale) {
		return WAVE_DAMAGE_HITS * 3.2f * Math.max(0.1f, levelScale);
	}

	/**
	 * True when the player cannot see the caster: invisible, in mist, out of line
	 * of sight, or behind within the blind-spot range.
	 */
	public static boolean hiddenFromPlayer(boolean invisible, boolean inMist, boolean lineOfSight, boolean behind,
			double distance) {
		if (invisible || inMist)
			return true;
		if (!lineOfSight)
			return true;
		// Being behind hides the caster only within BLIND_SPOT_RANGE, 8 blocks.
		return behind && distance <= BLIND_SPOT_RANGE;
	}
}
