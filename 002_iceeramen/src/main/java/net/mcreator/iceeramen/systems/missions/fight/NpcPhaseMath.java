package net.mcreator.iceeramen.systems.missions.fight;

/**
 * Pure health-phase boundary math shared by the NPC combat-phase paths. It is blind to
 * entities, worlds and config: "highest triggered phase" resolution, forward-only activation,
 * the per-hit damage clamp, the death-cancel health pin, and exhaustion.
 *
 * <p><b>Boundary rule.</b> A phase activates when health is at or below its ratio boundary.
 * Boundaries are computed as floats and land on the nearest representable health just below
 * the exact product ({@link Math#nextDown}).
 */
public final class NpcPhaseMath {
    private NpcPhaseMath() {}

    /**
     * Active phase number for a normalized health ratio: the last phase whose activation
     * boundary is at or above the ratio, defaulting to phase 1. A NaN ratio counts as full health.
     */
    public static int impliedPhase(double[] activationRatios, double healthRatio) {
        // Ratios {1.0, 0.6, 0.3}: a health ratio of 0.5 gives phase 2 and 0.3 gives phase 3, since
        // the test is inclusive. The last matching index wins whatever the ordering.
        requireActivations(activationRatios);
        double ratio = Double.isNaN(healthRatio) ? 1.0 : Math.max(0.0, Math.min(1.0, healthRatio));
        int implied = 1;
        for (int index = 0; index < activationRatios.length; index++) {
            if (ratio <= activationRatios[index]) implied = index + 1;
        }
        return implied;
    }

    /** Forward-only synchronization: never below current, never more than one step at a time. */
    public static int nextPhase(int currentPhase, int impliedPhase, int phaseCount) {
        int current = Math.max(1, Math.min(phaseCount, currentPhase));
        int implied = Math.max(1, Math.min(phaseCount, impliedPhase));
        // Current 1, implied 3, count 3 gives 2; current 2, implied 1 gives 2.
        return Math.max(current, Math.min(implied, current + 1));
    }

    /** Health value at which {@code activationRatio} of {@code maxHealth} is reached (representable). */
    public static float boundaryHealth(float maxHealth, double activationRatio) {
        // Non-finite or non-positive max health yields 0; the ratio is clamped to 0..1.
        if (!Float.isFinite(maxHealth) || maxHealth <= 0f) return 0f;
        double ratio = Math.max(0.0, Math.min(1.0, activationRatio));
        float health = (float) (maxHealth * ratio);
        // Land just below the float boundary so health reaching it always satisfies the ratio test.
        return Math.max(0f, Math.nextDown(health));
    }

    /** False on the final phase: no further phase can absorb a death. */
    public static boolean hasUnfiredPhase(int currentPhase, int phaseCount) {
        return currentPhase < phaseCount;
    }

    /**
     * Final per-hit damage amount: a single hit may drop health at most to the first unfired
     * phase boundary below current health. The clamp is the smallest representable amount that
     * reaches that boundary. NaN amounts become 0; non-positive amounts and invalid health pass
     * through unchanged.
     */
    public static float clampFinalDamage(float health, float maxHealth, float amount,
                                         int currentPhase, double[] activationRatios) {
        requireActivations(activationRatios);
        if (Float.isNaN(amount) || amount <= 0f) return Float.isNaN(amount) ? 0f : amount;
        if (!Float.isFinite(health) || !Float.isFinite(maxHealth) || maxHealth <= 0f || health <= 0f) {
            return amount;
        }
        int count = activationRatios.length;
        // Only phases after the current one count; boundaries at or above health are skipped, so
        // the first boundary below health sets the limit.
        for (int next = Math.max(1, currentPhase) + 1; next <= count; next++) {
            float boundary = boundaryHealth(maxHealth, activationRatios[next - 1]);
            if (boundary >= health) continue; // boundary already passed
            float ceiling;
            // Walks up from the plain difference until float subtraction lands at or below the
            // boundary, bounded by health. Example: health 100, max 100, ratio 0.5 give a boundary
            // just under 50 and a ceiling just over 50.
            for (ceiling = health - boundary; ceiling < health && health - ceiling > boundary; ceiling = Math.nextUp(ceiling)) {
            }
            return Math.min(amount, ceiling);
        }
        return amount;
    }

    /** Health pin applied by the death-cancel path: the next phase's boundary, at least 1. */
    public static float deathCancelHealth(float maxHealth, int currentPhase, double[] activationRatios) {
        requireActivations(activationRatios);
        // currentPhase is raised to at least 1 but not capped; past the last ratio the pin is 1.
        int next = Math.max(1, currentPhase) + 1;
        if (next > activationRatios.length) return 1f; // no next phase
        return Math.max(1f, boundaryHealth(maxHealth, activationRatios[next - 1]));
    }

    private static void requireActivations(double[] activationRatios) {
        if (activationRatios == null || activationRatios.length == 0) {
            throw new IllegalArgumentException("Phase math requires at least one activation ratio.");
        }
    }
}
