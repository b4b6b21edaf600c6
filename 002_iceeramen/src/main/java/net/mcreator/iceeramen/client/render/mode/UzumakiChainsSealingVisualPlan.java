package net.mcreator.iceeramen.client.render.mode;

/**
 * Client-side timing and easing for the sealing chains' chakra flow visuals.
 */
public final class UzumakiChainsSealingVisualPlan {
    /**
     * 1,200 ticks is 60 seconds at 20 ticks per second.
     */
    public static final int SEALING_TICKS = 1_200;
    public static final int FLOW_PULSES = 6;

    private UzumakiChainsSealingVisualPlan() {}

    /** Smoothstep-eased remaining chakra for a sealing progress in [0, 1]. */
    public static float remainingChakra(float sealingProgress) {
        float clamped = Math.max(0.0f, Math.min(1.0f, sealingProgress));
        // For example, progress 0.25 eases to 0.15625, leaving 0.84375.
        float eased = clamped * clamped * (3.0f - 2.0f * clamped);
        return 1.0f - eased;
    }

    /** Constant-speed pulse position along a strand, wrapping from 1 down to 0. */
    public static float flowPosition(float ticks, int fragmentIndex, int pulseIndex) {
        // At 0.016 per tick a pulse crosses once every 62.5 ticks. Fragments are offset by 0.137,
        // and the six pulses are spaced 1/6 apart.
        double phase = Math.max(0.0f, ticks) * 0.016d
                + fragmentIndex * 0.137d + pulseIndex / (double) FLOW_PULSES;
        // One minus the fractional part, e.g. phase 2.3 gives 0.7.
        return (float) (1.0d - (phase - Math.floor(phase)));
    }

    public static float fragmentAlpha(float flowPosition) {
        float clamped = Math.max(0.0f, Math.min(1.0f, flowPosition));
        // Fade out near both ends of the path.
        return Math.min(1.0f, Math.min(clamped, 1.0f - clamped) * 12.0f);
    }
}
