package net.mcreator.iceeramen.systems.jutsu;

/**
 * Turns raw button states into an edge-triggered wrap request, and tracks whether attack is held
 * and whether a wrap is queued.
 */
public final class MandaControls {
boolean attackHeld;
boolean queuedWrap;
boolean rightArmed;
boolean rightHeld;

public void reset() {
    rightHeld = false;
    rightArmed = false;
    queuedWrap = false;
    attackHeld = false;
}

/**
 * A request needs right to change from released to pressed, at least one released call since
 * reset, and no wrap in progress. Holding right through reset fires nothing until it is released.
 * A request made while not ready is returned but not queued, and queuedWrap stays set until reset.
 */
public boolean accept(boolean left, boolean right, boolean wrapping, boolean ready) {
    attackHeld = left;
    if (!right)
        rightArmed = true;
    boolean requested = right && !rightHeld && rightArmed && !wrapping;
    if (requested && ready)
        queuedWrap = true;
    rightHeld = right;
    return requested;
}
}
