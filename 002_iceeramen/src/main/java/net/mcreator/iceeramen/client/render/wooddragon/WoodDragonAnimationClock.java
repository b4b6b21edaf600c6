/*
 * Turns entity ticks and a synchronised phase into a smooth animation time that does not fall back
 * within a state. sample re-anchors when the state changes or the entity tick goes backwards.
 * Otherwise it counts whole ticks since the anchor plus the clamped frame fraction.
 * getAnimationTicks reads the latest sample, so it must follow sample each frame.
 */
package net.mcreator.iceeramen.client.render.wooddragon;

public final class WoodDragonAnimationClock {
    /**
     * Integer.MIN_VALUE matches no real state, so the first sample always re-anchors.
     */
    private int visualState = Integer.MIN_VALUE;
    private int anchorEntityTick;
    private float anchorPhaseTicks;
    private float lastSampleTicks;
    private float cleanupAnimationStartTicks;
    private float cleanupPhaseStartTicks;

    public float sample(int visualState, int entityTick, float partialTick,
                        float synchronizedPhaseTicks) {
        float interpolation = finiteClamp(partialTick, 0.0F, 1.0F);
        float synchronizedPhase = finiteNonNegative(synchronizedPhaseTicks);
        if (visualState == this.visualState && entityTick >= anchorEntityTick) {
            lastSampleTicks = sampleFromAnchor(entityTick, interpolation);
            return lastSampleTicks;
        }
        float phaseTicks = synchronizedPhase + interpolation;
        // On TRAVEL to CLEANUP it stores how far travel had reached and the phase at that moment,
        // so cleanup time continues from there rather than from zero.
        if (visualState == WoodDragonVisualPlan.CLEANUP
                && this.visualState == WoodDragonVisualPlan.TRAVEL
                && entityTick >= anchorEntityTick) {
            cleanupAnimationStartTicks = sampleFromAnchor(entityTick, interpolation);
            cleanupPhaseStartTicks = phaseTicks;
        } else {
            cleanupAnimationStartTicks = 0.0F;
            cleanupPhaseStartTicks = 0.0F;
        }
        this.visualState = visualState;
        anchorEntityTick = entityTick;
        anchorPhaseTicks = synchronizedPhase;
        lastSampleTicks = phaseTicks;
        return lastSampleTicks;
    }

    public float getAnimationTicks() {
        if (visualState != WoodDragonVisualPlan.CLEANUP) return lastSampleTicks;
        // Example: travel anchored at phase 10 on tick 100. Cleanup at tick 106, partial 0.25,
        // phase 0 stores 16.25 and 0.25. At tick 110 with partial 0.25, this returns 16.25 + 4 =
        // 20.25.
        double ticks = cleanupAnimationStartTicks
                + Math.max(0.0D, (double) lastSampleTicks - cleanupPhaseStartTicks);
        return ticks >= Float.MAX_VALUE ? Float.MAX_VALUE : (float) ticks;
    }

    private float sampleFromAnchor(int entityTick, float interpolation) {
        // Long arithmetic keeps a large tick gap from overflowing int.
        long elapsedEntityTicks = Math.max(0L, (long) entityTick - anchorEntityTick);
        double candidate = (double) anchorPhaseTicks + elapsedEntityTicks + interpolation;
        float phaseTicks = candidate >= Float.MAX_VALUE ? Float.MAX_VALUE : (float) candidate;
        // Stops the output going backwards, for example when partialTick drops after a tick.
        if (phaseTicks < lastSampleTicks) phaseTicks = lastSampleTicks;
        return phaseTicks;
    }
    private static float finiteNonNegative(float value) {
        return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F;
    }
    private static float finiteClamp(float value, float minimum, float maximum) {
        if (!Float.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }
}
