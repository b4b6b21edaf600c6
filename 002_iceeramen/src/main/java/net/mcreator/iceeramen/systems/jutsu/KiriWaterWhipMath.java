package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

/**
 * Deterministic numbers behind Water Whip.
 */
public final class KiriWaterWhipMath {
    /** Jutsu id used by NPC casters. */
    public static final String NPC_JUTSU_ID = "npc_water_whip";

    // Phase timeline (server ticks).
    /** Wind-up before the lash starts. */
    public static final int TELL_TICKS = 6;
    public static final int LASH_TICKS = 3;
    public static final int HOLD_TICKS = 60;

    /** First shock lands one second into the hold, then a steady beat. */
    public static final int CONDUCT_DELAY_TICKS = 20;
    public static final int CONDUCT_INTERVAL_TICKS = 10;

    /** Min/max cast reach in blocks. */
    public static final double CAST_MIN_RANGE = 3.0D;
    public static final double CAST_MAX_RANGE = 9.0D;

    public static final double SNAP_RANGE = 12.0D;

    public static final double BREAK_DAMAGE_SHARE = 0.06D;

    /** Base shock damage per pulse, before level scaling. */
    public static final float SHOCK_DAMAGE = 1.6F;

    /** Slowness amplifier applied by the whip. */
    public static final int SLOW_AMPLIFIER = 2;

    public static final int COOLDOWN_TICKS = 160;

    // Client-side arc timing.
    public static final int LIFETIME_TICKS = TELL_TICKS + LASH_TICKS + HOLD_TICKS + 8;
    /**
     * Total arc lifetime is 6 + 3 + 60 + 8 = 77 ticks, so the arc stays on screen 8 ticks after
     * the hold ends.
     */
    public static final float PULSE_TRAVEL_TICKS = 6.0F;
    public static final float PULSE_FLASH_TICKS = 4.0F;

    private KiriWaterWhipMath() {
    }

    /** 0 through the tell, rising linearly to 1 over the lash. */
    public static float lashProgress(float age) {
        if (age <= TELL_TICKS) {
            return 0.0F;
        }
        // Clamped to 0..1, so ages past the lash stay at 1. For example, age 7.5 gives 1.5 / 3 =
        // 0.5.
        return MathHelper.func_76131_a((age - TELL_TICKS) / (float) LASH_TICKS, 0.0F, 1.0F);
    }

    /** True on the hold ticks the conduct loop fires. */
    public static boolean conductsOn(int holdTick) {
        // With a 20-tick delay and a 10-tick beat, this fires on hold ticks 20, 30, 40 and 50, so
        // pulsesPerHold() returns 4.
        return holdTick >= CONDUCT_DELAY_TICKS && (holdTick - CONDUCT_DELAY_TICKS) % CONDUCT_INTERVAL_TICKS == 0;
    }

    /** Pulses in one full hold. Derived, never hand-counted. */
    public static int pulsesPerHold() {
        int count = 0;
        for (int tick = 0; tick < HOLD_TICKS; tick++) {
            if (conductsOn(tick)) {
                count++;
            }
        }
        return count;
    }

    public static float shockDamage(float levelScale) {
        // A levelScale below 1 never weakens the shock. A scale of 2 gives 3.2.
        return SHOCK_DAMAGE * Math.max(1.0F, levelScale);
    }

    /**
     * Normalised travel (0..1) of the shock pulse climbing the live tail at this hold
     * age, or -1 when no pulse is mid-flight. Each pulse climbs for
     * {@link #PULSE_TRAVEL_TICKS} and reaches the target on a conduct tick.
     */
    public static float pulseProgress(float hold) {
        // Only conduct ticks below HOLD_TICKS are walked, matching the ticks counted by
        // pulsesPerHold().
        for (int conduct = CONDUCT_DELAY_TICKS; conduct < HOLD_TICKS; conduct += CONDUCT_INTERVAL_TICKS) {
            float start = conduct - PULSE_TRAVEL_TICKS;
            // Both ends are inclusive, so the first pulse climbs from 14 to 20 and hold 17 gives
            // 0.5. Windows cannot overlap while travel (6) is shorter than the interval (10).
            if (hold >= start && hold <= conduct) {
                return (hold - start) / PULSE_TRAVEL_TICKS;
            }
        }
        return -1.0F;
    }

    /** How brightly the target flashes at this instant, per its most recent pulse. */
    public static float pulseFlash(float hold) {
        for (int conduct = CONDUCT_DELAY_TICKS; conduct < HOLD_TICKS; conduct += CONDUCT_INTERVAL_TICKS) {
            // Conduct ticks only rise, so once hold is before one, no earlier flash can still be
            // lit.
            if (hold < conduct) {
                break;
            }
            if (hold < conduct + PULSE_FLASH_TICKS) {
                // The flash fades over 4 ticks. Hold 22 gives 1 - 2 / 4 = 0.5, and hold 26 returns
                // 0 until tick 30.
                return 1.0F - ((hold - conduct) / PULSE_FLASH_TICKS);
            }
        }
        return 0.0F;
    }
}
