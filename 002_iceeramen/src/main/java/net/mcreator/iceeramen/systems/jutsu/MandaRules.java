/*
 * Constants and small rules for the Manda summon: cost, upkeep, timings in ticks, limits and
 * damage. The helpers classify actions by name, give each timed action its length, pick squeeze
 * ticks and ease values.
 */
package net.mcreator.iceeramen.systems.jutsu;

public final class MandaRules {
	public static final String ID = "sage_manda_summon";
	public static final String UNLOCK = "iceeramen:" + ID + "_unlock";
	public static final double HEALTH = 1500D;
	public static final double COST = 250D;
	public static final double UPKEEP_PER_TICK = 0.5D;
	public static final double SPEED = 1.8435937500000001D;
	public static final double CAMERA_DISTANCE = 18D;
	public static final int JP = 6;
	/**
	 * Ticks at 20 per second: 6000 ticks is five minutes, and WRAP_COOLDOWN is one minute.
	 */
	public static final int COOLDOWN = 20 * 60 * 5;
	public static final int WRAP_COOLDOWN = 20 * 60;
	public static final int LEASH = 32;
	public static final double WRAP_DISTANCE = 5D;
	public static final int START = 84;
	public static final int HOLD = 100;
	public static final int END = 60;
	public static final int MAX_MODULES = 256;
	public static final float BITE_DAMAGE = 30F;
	public static final float SQUEEZE_DAMAGE = 10F;

	private MandaRules() {
	}

	public static boolean wrapping(String action) {
		return action.startsWith("wrap_");
	}

	public static boolean mobile(String action) {
		return action.equals("idle") || action.equals("slither");
	}

	/**
	 * Unlisted actions, including idle and slither, get Integer.MAX_VALUE, so they never run out
	 * by time.
	 */
	public static int duration(String action) {
		switch (action) {
		case "bite":
			return 25;
		case "wrap_start":
			return START;
		case "wrap_loop":
			return HOLD;
		case "wrap_end":
			return END;
		default:
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * True at ages 20, 40, 60, 80 and 100, which gives five squeezes over HOLD.
	 */
	public static boolean squeeze(int age) {
		return age > 0 && age <= HOLD && age % 20 == 0;
	}

	/**
	 * Smoothstep on t clamped to 0..1; for example, 0.25 gives 0.0625 × 2.5 = 0.15625.
	 */
	public static double smooth(double t) {
		t = Math.max(0D, Math.min(1D, t));
		return t * t * (3D - 2D * t);
	}
}
