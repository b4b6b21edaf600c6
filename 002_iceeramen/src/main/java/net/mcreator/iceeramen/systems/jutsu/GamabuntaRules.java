/*
 * Fixed tuning values for the gamabunta summon, plus pure helpers that group action names and time
 * them. duration() gives how long an action lasts, contact() the ages at which it lands hits, and
 * hopStep() the forward distance for each hop tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

public final class GamabuntaRules {
    public static final String ID = "sage_gamabunta_summon", UNLOCK = "iceeramen:sage_gamabunta_summon_unlock";

    public static final double COST = 250.0, UPKEEP_PER_TICK = 0.5, HEALTH = 1500.0;

    public static final float DAMAGE = 30.0f,
            SWORD_DAMAGE = 40.0f;

    public static final int COOLDOWN = 6000,
            JP = 6,
            LEASH = 32,
            HOP_TICKS = 32;

    public static final double HOP_DISTANCE = 58.995;
    public static final double THIRD_PERSON_CAMERA_DISTANCE = 18.0;

    public static boolean hopping(String action) {
        return action.equals("hop") || action.equals("sword_hop");
    }

    public static boolean idle(String action) {
        return action.equals("idle") || action.equals("sword_idle");
    }

    public static boolean changingSword(String action) {
        return action.equals("sword_draw") || action.equals("sword_sheath");
    }

    /**
     * Integer.MAX_VALUE marks actions with no built-in end, such as idle.
     */
    public static int duration(String action) {
        if (hopping(action))
            return HOP_TICKS;
        if (changingSword(action))
            return 44;
        if (action.equals("hit"))
            return 22;
        if (action.equals("sword_combo"))
            return 38;
        return Integer.MAX_VALUE;
    }

    /**
     * Returns 1 or 2 for the first or second contact tick of an action, otherwise 0.
     */
    public static int contact(String action, int age) {
        if (action.equals("hit") && age == 9)
            return 1;
        if (action.equals("sword_combo"))
            return age == 11 ? 1 : age == 25 ? 2 : 0;
        return 0;
    }

    /**
     * Smoothstep increments over ages 9 to 22 add up to exactly HOP_DISTANCE, because smooth(1) -
     * smooth(0) = 1. Age 9 moves about 0.86 blocks, and age 15 moves about 6.3.
     */
    public static double hopStep(int age) {
        if (age < 9 || age >= 23)
            return 0.0;
        return HOP_DISTANCE * (smooth((age - 8) / 14.0) - smooth((age - 9) / 14.0));
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private GamabuntaRules() {
    }
}
