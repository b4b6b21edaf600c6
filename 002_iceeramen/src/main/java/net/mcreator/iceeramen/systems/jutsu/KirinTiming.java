package net.mcreator.iceeramen.systems.jutsu;

/**
 * Converts between Kirin's authored timeline ticks and runtime ticks; the authored
 * timeline plays back at {@link #PLAYBACK_RATE}.
 */
public final class KirinTiming {
    public static final float PLAYBACK_RATE = 1.5F;

    private KirinTiming() {
    }

    /** Server duration for an authored timeline that plays at the target rate. */
    public static int runtimeTicks(int authoredTicks) {
        // Zero and negative durations are rejected.
        if (authoredTicks < 1) {
            throw new IllegalArgumentException("Kirin authored duration must be positive: " + authoredTicks);
        }
        // 10 authored ticks gives round(6.67) = 7 runtime ticks. The result is never below 1.
        return Math.max(1, Math.round(authoredTicks / PLAYBACK_RATE));
    }

    /** Authored timeline position for a runtime age. */
    public static float authoredTicks(float runtimeTicks) {
        if (!Float.isFinite(runtimeTicks) || runtimeTicks < 0.0F) {
            throw new IllegalArgumentException("Kirin runtime age must be finite and non-negative: " + runtimeTicks);
        }
        // Runtime age 4 maps to authored position 6.
        return runtimeTicks * PLAYBACK_RATE;
    }
}
