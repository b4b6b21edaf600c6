/*
 * Smooths a synchronized roll angle on the client: tick moves the presented value toward the
 * target by at most 6 degrees through WoodDragonPathGeometry.approachDegrees, and sample
 * interpolates from the previous tick's value.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Presents each projectile's synchronized roll on the client with a bounded
 * change per tick, interpolated between ticks.
 */
final class WoodDragonClientRollState {
    static final float MAX_CHANGE_PER_TICK = 6.0F;

    private float previous;
    private float presented;

    void reset(float rollDegrees) {
        float safe = Float.isFinite(rollDegrees) ? rollDegrees : 0.0F;
        previous = safe;
        presented = safe;
    }

    void tick(float synchronizedTarget) {
        // previous is copied before the finiteness check, so a non-finite target leaves both
        // values equal and the roll holds still.
        previous = presented;
        if (!Float.isFinite(synchronizedTarget)) {
            return;
        }
        presented = WoodDragonPathGeometry.approachDegrees(
                presented, synchronizedTarget, MAX_CHANGE_PER_TICK);
    }

    float sample(float partialTicks) {
        // With previous 10, presented 16 and partialTicks 0.5 this returns 13; values outside [0,
        // 1] are clamped.
        float partial = Math.max(0.0F, Math.min(1.0F, partialTicks));
        return previous + (presented - previous) * partial;
    }
}
