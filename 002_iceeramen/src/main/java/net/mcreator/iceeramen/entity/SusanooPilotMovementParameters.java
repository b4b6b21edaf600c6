/*
 * Takes the active sprint bonus back out of the owner's speed, then multiplies by 1.3 when
 * sprinting: 0.13 with bonus 0.3 gives 0.1, or 0.13 when sprinting.
 */
package net.mcreator.iceeramen.entity;

final class SusanooPilotMovementParameters {
    private SusanooPilotMovementParameters() {
    }

    static double sprintSpeed(double ownerSpeed, double activeSprintAmount, boolean sprint) {
        return (ownerSpeed / (1.0 + activeSprintAmount)) * (sprint ? 1.3 : 1.0);
    }
}
