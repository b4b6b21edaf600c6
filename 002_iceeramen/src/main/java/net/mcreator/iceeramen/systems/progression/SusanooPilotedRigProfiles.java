/*
 * Chooses the piloted rig profile for a Susanoo type at a logical stage, and returns one only for
 * stages 4 and 5. require throws when forStage finds no profile, and isSupported reports whether
 * it found one.
 */
package net.mcreator.iceeramen.systems.progression;

import javax.annotation.Nullable;

/** Resolves piloted Susanoo rig profiles by type and logical stage. */
public final class SusanooPilotedRigProfiles {
    public static final int COMPLETE_STAGE = 4;
    public static final int PERFECT_STAGE = 5;

    private SusanooPilotedRigProfiles() {
    }

    public static @Nullable SusanooPilotedRigProfile forStage(@Nullable SusanooType type,
            int logicalStage) {
        if (logicalStage != COMPLETE_STAGE && logicalStage != PERFECT_STAGE)
            return null;
        // At stage 5, SASUKE gets the shared Sasuke instance and every other type, null included,
        // goes to PerfectSusanooVariantRigProfile. Stage 4 goes to SusanooStageThreeRigProfile.
        if (logicalStage == PERFECT_STAGE)
            return type == SusanooType.SASUKE
                    ? SasukePerfectSusanooRigProfile.INSTANCE
                    : PerfectSusanooVariantRigProfile.forType(type);
        return SusanooStageThreeRigProfile.forType(type);
    }

    public static SusanooPilotedRigProfile require(SusanooType type, int logicalStage) {
        SusanooPilotedRigProfile profile = forStage(type, logicalStage);
        if (profile == null)
            throw new IllegalArgumentException("No piloted Susanoo rig for "
                    + (type == null ? "null" : type.getId()) + " at stage " + logicalStage + ".");
        return profile;
    }

    public static boolean isSupported(SusanooType type, int logicalStage) {
        return forStage(type, logicalStage) != null;
    }

    public static boolean isSasukePerfect(SusanooType type, int logicalStage) {
        // Compares by reference against the shared Sasuke instance rather than by type.
        return forStage(type, logicalStage) == SasukePerfectSusanooRigProfile.INSTANCE;
    }
}
