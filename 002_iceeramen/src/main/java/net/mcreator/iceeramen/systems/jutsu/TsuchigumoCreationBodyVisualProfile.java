package net.mcreator.iceeramen.systems.jutsu;

/**
 * Pure presence policy for Tsuchigumo's Soil Release body shell.
 */
public final class TsuchigumoCreationBodyVisualProfile {
    public static final int START_TICK = 20;
    public static final int END_TICK = 200;
    public static final int SELF_REVEAL_TICKS = 20;

    private TsuchigumoCreationBodyVisualProfile() {
    }

    /** Active strictly between START_TICK and END_TICK. */
    public static boolean isBodyWindowActive(float creationAge) {
        // Both ends are exclusive, so ages 20 and 200 are inactive. NaN and infinities are always
        // inactive.
        return Float.isFinite(creationAge) && creationAge > START_TICK && creationAge < END_TICK;
    }

    /**
     * Active after START_TICK while charging, or while detonating before the blast tick.
     */
    public static boolean isSelfWindowActive(float creationAge, boolean charging, boolean detonating,
            float phaseAge, float blastTick) {
        // There is no END_TICK cap here. Detonation stops counting once phaseAge reaches
        // blastTick.
        return Float.isFinite(creationAge) && creationAge > START_TICK
                && (charging || (detonating && Float.isFinite(phaseAge) && phaseAge < blastTick));
    }

    /** Smoothstep reveal over SELF_REVEAL_TICKS after START_TICK. */
    public static float selfRevealProgress(float creationAge) {
        if (!Float.isFinite(creationAge)) {
            return 0.0F;
        }
        // Age 30 gives 0.5. Ages up to 20 give 0 and non-finite ages give 0.
        float linear = clamp((creationAge - START_TICK) / (float) SELF_REVEAL_TICKS, 0.0F, 1.0F);
        return linear * linear * (3.0F - 2.0F * linear);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
