/*
 * Holds fixed tuning values for the Gamakichi summon and spreads one hop's horizontal distance
 * across its ticks.
 */
package net.mcreator.iceeramen.systems.jutsu;

public final class GamakichiRules {
	public static final String ID = "sage_gamakichi_summon";
	public static final String UNLOCK = "iceeramen:sage_gamakichi_summon_unlock";
	public static final double COST = 150.0;
	public static final double UPKEEP_PER_TICK = 0.3;
	public static final double HEALTH = 1000.0;
	public static final float DAMAGE = 20.0F;
	/**
	 * 20 × 60 × 5 = 6000 ticks.
	 */
	public static final int COOLDOWN = 20 * 60 * 5;
	public static final int JP = 4;
	public static final int LEASH = 32;
	public static final int HOP_TICKS = 20;
	public static final int HIT_TICKS = 16;
	public static final int HIT_CONTACT = 6;
	/** Total horizontal distance of one hop. */
	public static final double HOP_DISTANCE = 29.4975;

	private GamakichiRules() {
	}

	/** Horizontal distance for one tick of the hop, eased with smoothstep over ticks 4 to 13. */
	public static double hopStep(int age) {
		// Over ages 4 to 13 the differences telescope to smooth(1) − smooth(0) = 1, so a full hop
		// covers exactly HOP_DISTANCE. Age 4 gives about 0.826, and age 8 gives 29.4975 × (0.5 −
		// 0.352), about 4.366.
		if (age < 4 || age >= 14)
			return 0.0;
		return HOP_DISTANCE * (smooth((age - 3) / 10.0) - smooth((age - 4) / 10.0));
	}

	private static double smooth(double t) {
		return t * t * (3.0 - 2.0 * t);
	}
}
