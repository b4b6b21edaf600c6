package net.mcreator.iceeramen.systems.jutsu;

/**
 * Rider input.  The attack button is held state; the right button only counts
 * on a released-to-pressed transition, and flight requests accumulate until
 * cleared.
 */
public final class DragonSageControls {
    boolean attackHeld;
    boolean queuedSkill;
    boolean queuedFlight;
    private boolean rightArmed;
    private boolean rightDown;

    /**
     * The right button fires only on a released-to-pressed edge after a release has been seen
     * since reset, so a button already held at mount does nothing. Returns the edge even when
     * unavailable.
     */
    boolean accept(boolean attack, boolean right, boolean flightPulse,
                   boolean available) {
        attackHeld = attack;
        if (!right) rightArmed = true;
        boolean edge = right && !rightDown && rightArmed;
        if (edge && available) queuedSkill = true;
        rightDown = right;
        queuedFlight |= flightPulse;
        return edge;
    }

    /** Clears queued requests and the held attack. */
    void stale() {
        queuedFlight = false;
        queuedSkill = false;
        attackHeld = false;
    }

    void reset() {
        stale();
        rightDown = false;
        rightArmed = false;
    }
}
