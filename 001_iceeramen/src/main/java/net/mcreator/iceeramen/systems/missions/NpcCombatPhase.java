/*
 * Describes one combat phase, built through a nested builder that checks each input as it is set
 * and checks rules across fields in build. The builder's constructor needs a positive phase
 * number, a non-blank name that it stores trimmed, and a health ratio in (0, 1]; loadout and
 * signatureMoves copy and check their arrays, while timing and visual check scales, skin path and
 * visual. build requires a loadout, a skin, and every signature move to appear in the loadout, and
 * then the private constructor wraps copies of both move arrays in unmodifiable collections.
 * legacy creates phase 1 at ratio 1.0 from a move list, skin path and visual.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Validated, immutable description of one NPC combat phase.
 *
 * <p>Holds the phase's move loadout, signature moves, timing scales and visual. It contains
 * data only.</p>
 */
public final class NpcCombatPhase {
    private final int phaseNumber;
    private final String displayName;
    private final double activationHealthRatio;
    /**
     * Keeps loadout order; it never holds duplicates or blank ids because validatedMoves rejects
     * them.
     */
    private final List<String> loadout;
    /**
     * Insertion-ordered, and build ensures each element also appears in loadout.
     */
    private final Set<String> signatureMoves;
    private final double recoveryScale;
    private final double cooldownScale;
    private final String skinPath;
    private final ShinobiNpcDojutsuVisual dojutsuVisual;

    private NpcCombatPhase(Builder builder) {
        this.phaseNumber = builder.phaseNumber;
        this.displayName = builder.displayName;
        this.activationHealthRatio = builder.activationHealthRatio;
        // The array is copied again before wrapping, so the list does not share the builder's
        // array.
        this.loadout = Collections.unmodifiableList(Arrays.asList(
            Arrays.copyOf(builder.loadout, builder.loadout.length)));
        this.signatureMoves = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(builder.signatureMoves)));
        this.recoveryScale = builder.recoveryScale;
        this.cooldownScale = builder.cooldownScale;
        this.skinPath = builder.skinPath;
        this.dojutsuVisual = builder.dojutsuVisual;
    }

    public static Builder builder(int phaseNumber, String displayName, double activationHealthRatio) {
        return new Builder(phaseNumber, displayName, activationHealthRatio);
    }

    static NpcCombatPhase legacy(List<String> loadout, String skinPath,
        ShinobiNpcDojutsuVisual visual) {
        // A null list becomes an empty loadout, which build accepts because it refuses only a null
        // array; visual still rejects a blank skin path.
        String[] moves = loadout == null ? new String[0]
            : loadout.toArray(new String[loadout.size()]);
        return builder(1, "Phase I", 1.0D).loadout(moves).visual(skinPath, visual).build();
    }

    public int getPhaseNumber() {
        return phaseNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getActivationHealthRatio() {
        return activationHealthRatio;
    }

    public List<String> getLoadout() {
        return loadout;
    }

    public Set<String> getSignatureMoves() {
        return signatureMoves;
    }

    public boolean isSignatureMove(String moveId) {
        // Returns false for a null id without querying the set.
        return moveId != null && signatureMoves.contains(moveId);
    }

    public double getRecoveryScale() {
        return recoveryScale;
    }

    public double getCooldownScale() {
        return cooldownScale;
    }

    public String getSkinPath() {
        return skinPath;
    }

    public ShinobiNpcDojutsuVisual getDojutsuVisual() {
        return dojutsuVisual;
    }

    public static final class Builder {
        private final int phaseNumber;
        private final String displayName;
        private final double activationHealthRatio;
        private String[] loadout;
        /**
         * No signature moves by default, so the loadout check in build passes trivially.
         */
        private String[] signatureMoves = new String[0];
        private double recoveryScale = 1.0D;
        private double cooldownScale = 1.0D;
        /**
         * The empty default makes build throw unless visual ran, since visual stores only
         * non-blank trimmed paths.
         */
        private String skinPath = "";
        private ShinobiNpcDojutsuVisual dojutsuVisual = ShinobiNpcDojutsuVisual.NONE;

        private Builder(int phaseNumber, String displayName, double activationHealthRatio) {
            if (phaseNumber <= 0) {
                throw new IllegalArgumentException("NPC combat phase number must be positive.");
            }
            if (displayName == null || displayName.trim().isEmpty()) {
                throw new IllegalArgumentException("NPC combat phase requires a display name.");
            }
            // Zero, negatives, NaN, infinities and values above 1 throw; 0.5 and 1.0 pass.
            if (!isFinite(activationHealthRatio) || activationHealthRatio <= 0.0D
                || activationHealthRatio > 1.0D) {
                throw new IllegalArgumentException(
                    "NPC combat phase health ratio must be within (0, 1].");
            }
            this.phaseNumber = phaseNumber;
            // Stored trimmed, so " Phase II " becomes "Phase II".
            this.displayName = displayName.trim();
            this.activationHealthRatio = activationHealthRatio;
        }

        public Builder loadout(String... moveIds) {
            // Each call replaces the previous loadout instead of adding to it.
            this.loadout = validatedMoves(moveIds, "loadout");
            return this;
        }

        public Builder signatureMoves(String... moveIds) {
            this.signatureMoves = validatedMoves(moveIds, "signature moves");
            return this;
        }

        public Builder timing(double recoveryScale, double cooldownScale) {
            requirePositiveFinite(recoveryScale, "recovery scale");
            requirePositiveFinite(cooldownScale, "cooldown scale");
            this.recoveryScale = recoveryScale;
            this.cooldownScale = cooldownScale;
            return this;
        }

        public Builder visual(String skinPath, ShinobiNpcDojutsuVisual dojutsuVisual) {
            if (skinPath == null || skinPath.trim().isEmpty()) {
                throw new IllegalArgumentException("NPC combat phase requires a skin path.");
            }
            if (dojutsuVisual == null) {
                throw new IllegalArgumentException("NPC combat phase dojutsu visual cannot be null.");
            }
            this.skinPath = skinPath.trim();
            this.dojutsuVisual = dojutsuVisual;
            return this;
        }

        public NpcCombatPhase build() {
            if (loadout == null) {
                throw new IllegalStateException(
                    "NPC combat phase must configure a cumulative loadout.");
            }
            if (skinPath.isEmpty()) {
                throw new IllegalStateException("NPC combat phase must configure a visual skin.");
            }
            // For example, loadout {a, b} with signatures {b} passes, while signatures {c} throws
            // naming c.
            Set<String> loadoutSet = new LinkedHashSet<>(Arrays.asList(loadout));
            for (String signatureMove : signatureMoves) {
                if (!loadoutSet.contains(signatureMove)) {
                    throw new IllegalStateException(
                        "NPC combat phase signature move " + signatureMove
                            + " is not present in its cumulative loadout.");
                }
            }
            return new NpcCombatPhase(this);
        }

        private static String[] validatedMoves(String[] values, String label) {
            if (values == null) {
                throw new IllegalArgumentException(
                    "NPC combat phase " + label + " cannot be null.");
            }
            String[] copy = Arrays.copyOf(values, values.length);
            Set<String> unique = new LinkedHashSet<>();
            // Checks run on the copy, so later changes to the caller's array cannot reach the
            // stored moves. Blankness is tested on the trimmed id, but duplicates are compared
            // untrimmed, so "a" and " a" both pass.
            for (String value : copy) {
                if (value == null || value.trim().isEmpty()) {
                    throw new IllegalArgumentException(
                        "NPC combat phase " + label + " contains an empty move id.");
                }
                if (!unique.add(value)) {
                    throw new IllegalArgumentException(
                        "NPC combat phase " + label + " contains duplicate move " + value + ".");
                }
            }
            return copy;
        }

        private static void requirePositiveFinite(double value, String label) {
            if (!isFinite(value) || value <= 0.0D) {
                throw new IllegalArgumentException(
                    "NPC combat phase requires positive finite " + label + ".");
            }
        }

        /**
         * Shared by the constructor's ratio check and requirePositiveFinite.
         */
        private static boolean isFinite(double value) {
            return !Double.isNaN(value) && !Double.isInfinite(value);
        }
    }
}
