/*
 * Fixed stats and tick rules for the wood golem summon: which actions stay mobile, how long each
 * action runs, how the wrap pose holds still, and on which ticks an attack lands. duration and
 * poseTick both use the CLOSE, HOLD and RECOVERY phase lengths, so changing one of those constants
 * shifts both.
 */
package net.mcreator.iceeramen.systems.jutsu;

public final class WoodGolemRules {
	public static final String ID = "sage_wood_golem_summon", UNLOCK = "iceeramen:" + ID + "_unlock";
	public static final double HEIGHT = 28.4484375, SIZE_MULTIPLIER = 2.370703125, HEALTH = 1500, COST = 250, UPKEEP_PER_TICK = 0.5, CAMERA_DISTANCE = 42.672656249999996, SPEED = 1.84359375, RUN_SPEED = 2.7653906249999998;
	/**
	 * WRAP_TICKS works out to 44 + 80 + 40 = 164 ticks.
	 */
	public static final int JP = 6, COOLDOWN = 6000, WRAP_COOLDOWN = 1200, LEASH = 32, CLOSE = 44, HOLD = 80, RECOVERY = 40, WRAP_TICKS = CLOSE + HOLD + RECOVERY, LIFT = 8;
	public static final double CAPTURE_DISTANCE = 5, CAPTURE_RADIUS = 3, CAPTURE_HEIGHT = 4;
	public static final float DAMAGE = 30, SQUEEZE_DAMAGE = 10;
	private WoodGolemRules() {}

	public static boolean mobile(String action) {
		return action.equals("idle") || action.equals("walk") || action.equals("run");
	}

	public static String attack(float roll) {
		// Rolls below 0.3 choose dragon_bite; any other roll, including exactly 0.3, chooses
		// punch_combo.
		return roll < .3f ? "dragon_bite" : "punch_combo";
	}

	public static int duration(String action) {
		// Mobile actions never end on their own. Every other action runs for the model's length
		// times 20, the game's ticks per second, rounded up; for example, 1.23 becomes 24.6 and
		// then 25 ticks.
		return action.equals("dragon_wrap") ? WRAP_TICKS : mobile(action) ? Integer.MAX_VALUE : (int) Math.ceil(WoodGolemRig.MODEL.duration(action) * 20);
	}

	public static double poseTick(String action, double tick) {
		if (!action.equals("dragon_wrap")) return tick;
		// The wrap pose stays on its closed frame for the whole hold.
		return tick < CLOSE ? tick : tick < CLOSE + HOLD ? CLOSE : tick - HOLD;
	}

	public static int contact(String action, int age) {
		// Returns which hit is in contact: punch_combo hits at ages 10 to 14 and 22 to 26, and
		// dragon_bite hits at 11 to 15. A result of 0 means no contact.
		return action.equals("punch_combo") ? age >= 10 && age <= 14 ? 1 : age >= 22 && age <= 26 ? 2 : 0 : action.equals("dragon_bite") && age >= 11 && age <= 15 ? 1 : 0;
	}

	public static boolean squeeze(int holdAge) {
		// True at hold ages 20, 40, 60 and 80, which gives four squeezes per wrap.
		return holdAge > 0 && holdAge <= HOLD && holdAge % 20 == 0;
	}
}
