/*
 * Holds the EMS Uchiha boss's attack-selection rules as static, side-effect-free functions over
 * move ids, phases, cooldowns and game time. Move ids are trimmed and lowercased before any
 * comparison, so case and surrounding spaces never matter. A caller can weigh candidates with
 * selectionWeight, filter Dust beams with isSelectionEligible, pick one with chooseIntent, and
 * then check that the intent still fits its target and phase and decide the next action with
 * isIntentScopeCurrent and intentReadiness. The string keys name storage slots the boss logic
 * elsewhere can use, and none of them is read here.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Central gameplay policy for selection weights, anti-spam rules, and attack intents. */
public final class EmsUchihaAttackPolicy {
    public static final String LAST_SUCCESSFUL_MOVE_KEY = "iceeramen_ems_last_successful_move";
    public static final String LAST_SUCCESSFUL_FAMILY_KEY = "iceeramen_ems_last_successful_family";
    public static final String DUST_BEAM_GATE_UNTIL_KEY = "iceeramen_ems_dust_beam_gate_until";
    public static final String INTENDED_MOVE_KEY = "iceeramen_ems_intended_move";
    public static final String INTENDED_TARGET_KEY = "iceeramen_ems_intended_target";
    public static final String INTENDED_PHASE_KEY = "iceeramen_ems_intended_phase";

    public static final String DUST_CYLINDER_ID = "dust_primitive_world_cylinder";
    public static final String DUST_DRILL_ID = "dust_primitive_world_drill";
    /**
     * One shared unmodifiable list, so callers of dustBeamIds cannot change it.
     */
    private static final List<String> DUST_BEAM_IDS =
            Collections.unmodifiableList(Arrays.asList(DUST_CYLINDER_ID, DUST_DRILL_ID));

    public static final double DUST_SELECTION_MULTIPLIER = 0.6D;
    public static final double REPEATED_FAMILY_MULTIPLIER = 0.4D;
    public static final int DUST_BEAM_BASE_COOLDOWN_TICKS = 600;

    public enum MoveFamily {
        MELEE,
        NATURE,
        UCHIHA,
        MANGEKYO,
        KEKKEI_GENKAI,
        DUST,
        SUSANOO,
        OTHER;

        public String serializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Null, blank or unknown names map to OTHER instead of failing.
         */
        public static MoveFamily fromSerialized(String value) {
            String normalizedValue = normalized(value);
            for (MoveFamily family : values()) {
                if (family.serializedName().equals(normalizedValue)) return family;
            }
            return OTHER;
        }
    }

    public enum IntentReadiness {
        INVALID(false),
        APPROACH(true),
        CREATE_SPACE(true),
        WAIT_FOR_LINE(true),
        ATTEMPT_CAST(true);

        private final boolean retainsIntent;

        IntentReadiness(boolean retainsIntent) {
            this.retainsIntent = retainsIntent;
        }

        /** Every readiness except INVALID keeps the current attack intent. */
        public boolean retainsIntent() {
            return retainsIntent;
        }
    }

    /** Immutable weighted candidate; selection probability is weight / total. */
    public static final class WeightedMove {
        private final String moveId;
        private final int weightUnits;

        /**
         * The id is stored normalized, so later comparisons against normalized ids match. A blank
         * id or a weight below 1 throws.
         */
        public WeightedMove(String moveId, int weightUnits) {
            String normalizedId = normalized(moveId);
            if (normalizedId.isEmpty() || weightUnits < 1) {
                throw new IllegalArgumentException(
                        "EMS weighted moves require an id and positive weight.");
            }
            this.moveId = normalizedId;
            this.weightUnits = weightUnits;
        }

        public String getMoveId() {
            return moveId;
        }

        public int getWeightUnits() {
            return weightUnits;
        }
    }

    private EmsUchihaAttackPolicy() {
    }

    public static boolean isEmsTemplate(String templateId) {
        return "ems_uchiha_world_boss".equals(templateId);
    }

    /**
     * Both beam ids carry this prefix, so every Dust beam is also a Dust move.
     */
    public static boolean isDust(String moveId) {
        return normalized(moveId).startsWith("dust_primitive_world_");
    }

    public static boolean isDustBeam(String moveId) {
        String id = normalized(moveId);
        return DUST_CYLINDER_ID.equals(id) || DUST_DRILL_ID.equals(id);
    }

    public static List<String> dustBeamIds() {
        return DUST_BEAM_IDS;
    }

    /** Dust moves are damped in phases 5-6, and repeating the last successful family is damped. */
    public static double selectionWeight(double existingWeight, int phaseNumber, String moveId,
            String lastSuccessfulFamily) {
        if (!Double.isFinite(existingWeight) || existingWeight <= 0.0D) {
            throw new IllegalArgumentException("EMS selection weight must be positive and finite.");
        }
        double adjusted = existingWeight;
        // Damping stacks: weight 10 for a Dust move in phase 5 whose family repeats becomes
        // 10*0.6*0.4, about 2.4.
        if (phaseNumber >= 5 && phaseNumber <= 6 && isDust(moveId)) {
            adjusted *= DUST_SELECTION_MULTIPLIER;
        }
        MoveFamily candidateFamily = familyFor(moveId);
        MoveFamily priorFamily = MoveFamily.fromSerialized(lastSuccessfulFamily);
        // OTHER never counts as a repeat, so unclassified moves are not damped for following each
        // other.
        if (candidateFamily != MoveFamily.OTHER && candidateFamily == priorFamily) {
            adjusted *= REPEATED_FAMILY_MULTIPLIER;
        }
        return adjusted;
    }

    public static boolean isSelectionEligible(String moveId, boolean activeDustBeam,
            int cylinderCooldownTicks, int drillCooldownTicks, long worldGameTime,
            long dustBeamGateUntil, String lastSuccessfulMove) {
        // Non-beam moves are always eligible. A beam needs no active beam, both beam cooldowns
        // spent, the gate time reached and a last successful move that was not itself a beam,
        // which rules out two beams in a row.
        if (!isDustBeam(moveId)) return true;
        return !activeDustBeam && cylinderCooldownTicks <= 0 && drillCooldownTicks <= 0
                && worldGameTime >= dustBeamGateUntil && !isDustBeam(lastSuccessfulMove);
    }

    public static int baseCooldownTicks(String moveId, int existingCooldownTicks) {
        return isDustBeam(moveId) ? DUST_BEAM_BASE_COOLDOWN_TICKS : existingCooldownTicks;
    }

    public static long gateUntil(long worldGameTime, int scaledCooldownTicks) {
        if (scaledCooldownTicks < 0) {
            throw new IllegalArgumentException("EMS Dust Beam cooldown cannot be negative.");
        }
        long cooldown = scaledCooldownTicks;
        // Saturates at Long.MAX_VALUE instead of wrapping negative near the top of the range.
        return worldGameTime > Long.MAX_VALUE - cooldown
                ? Long.MAX_VALUE : worldGameTime + cooldown;
    }

    public static boolean isIntentScopeCurrent(String moveId, UUID storedTarget, int storedPhase,
            UUID currentTarget, int currentPhase, List<String> activeLoadout) {
        // The intent holds only for the same non-null target and phase, a phase of at least 1, and
        // a move that is still in the non-empty loadout.
        if (normalized(moveId).isEmpty() || storedTarget == null || currentTarget == null
                || !storedTarget.equals(currentTarget) || storedPhase != currentPhase
                || currentPhase < 1 || activeLoadout == null || activeLoadout.isEmpty()) {
            return false;
        }
        for (String candidate : activeLoadout) {
            if (normalized(moveId).equals(normalized(candidate))) return true;
        }
        return false;
    }

    /** Picks the candidate whose cumulative weight range contains rollUnits. */
    public static String chooseIntent(List<WeightedMove> candidates, int rollUnits) {
        // A null or empty list returns an empty id without consuming the roll.
        List<WeightedMove> safe = candidates == null ? Collections.emptyList() : candidates;
        if (safe.isEmpty()) return "";
        long total = 0L;
        for (WeightedMove candidate : safe) {
            if (candidate == null) {
                throw new IllegalArgumentException(
                        "EMS attack-intent candidates cannot contain null.");
            }
            total += candidate.weightUnits;
            // The running total is a long, so the check catches sums beyond int before rollUnits
            // is compared with them.
            if (total > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("EMS attack-intent weight total is too large.");
            }
        }
        if (rollUnits < 0 || rollUnits >= total) {
            throw new IllegalArgumentException("EMS attack-intent roll is outside its weight total.");
        }
        int remaining = rollUnits;
        // Weights 3 and 2 give a total of 5. Rolls 0 to 2 pick the first candidate; roll 3 leaves
        // 0 after the first, then -2 after the second, so it picks the second.
        for (WeightedMove candidate : safe) {
            remaining -= candidate.weightUnits;
            if (remaining < 0) return candidate.moveId;
        }
        throw new IllegalStateException("EMS attack-intent weighted selection did not resolve.");
    }

    public static IntentReadiness intentReadiness(boolean scopeCurrent, boolean preparationEligible,
            boolean inRange, boolean tooClose, boolean dustBeam, boolean clearBeamLine) {
        // Checks run in order: a stale or ineligible intent, then distance, then a blocked line
        // for beams; only when all pass is a cast attempted.
        if (!scopeCurrent || !preparationEligible) return IntentReadiness.INVALID;
        if (!inRange) return tooClose ? IntentReadiness.CREATE_SPACE : IntentReadiness.APPROACH;
        if (dustBeam && !clearBeamLine) return IntentReadiness.WAIT_FOR_LINE;
        return IntentReadiness.ATTEMPT_CAST;
    }

    /**
     * Checks run in order, so the first match wins: a Dust id that mentions susanoo is DUST, and
     * "uchiha_susanoo" is SUSANOO rather than UCHIHA.
     */
    public static MoveFamily familyFor(String moveId) {
        String id = normalized(moveId);
        if (id.isEmpty()) return MoveFamily.OTHER;
        if ("melee".equals(id)) return MoveFamily.MELEE;
        if (isDust(id)) return MoveFamily.DUST;
        if (id.contains("amaterasu") || id.contains("amatersu")
                || id.contains("flame_control") || id.contains("inferno_sword")
                || id.contains("tsukuyomi")) {
            return MoveFamily.MANGEKYO;
        }
        if (id.contains("susanoo")) return MoveFamily.SUSANOO;
        if (startsWithAny(id, "fire_", "water_", "earth_", "lightning_", "wind_")) {
            return MoveFamily.NATURE;
        }
        if (startsWithAny(id, "ice_", "scorch_", "boil_", "lava_", "magnet_")) {
            return MoveFamily.KEKKEI_GENKAI;
        }
        if (id.contains("uchiha") || id.startsWith("itachi_") || id.startsWith("sasuke_")) {
            return MoveFamily.UCHIHA;
        }
        return MoveFamily.OTHER;
    }

    private static boolean startsWithAny(String value, String... prefixes) {
        for (String prefix : prefixes) if (value.startsWith(prefix)) return true;
        return false;
    }

    /**
     * Null becomes the empty string, which no family, beam id or loadout entry matches.
     */
    private static String normalized(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
