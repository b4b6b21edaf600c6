/*
 * Stage 1 tailed beast balance table: three fixed tiers, each covering a range of tail numbers and
 * holding a health bonus fraction, a jutsu damage multiplier and a shared movement speed bonus. A
 * lookup by beast id goes through TailedBeastDefinitionRegistry to a tail number, then to the
 * first tier whose range contains it. A static initializer checks the whole table when the class
 * loads, so a bad edit to the constants fails class initialization instead of surfacing during
 * play.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;

public final class TailedBeastStageOneBalance {

    /**
     * Inclusive tail ranges that together cover 1 through 9 with no gap or overlap.
     */
    public enum Tier {
        LOW("Low", 1, 3),
        MIDDLE("Middle", 4, 6),
        TOP("Top", 7, 9);

        private final String displayName;
        private final int minimumTailNumber;
        private final int maximumTailNumber;

        Tier(String displayName, int minimumTailNumber, int maximumTailNumber) {
            this.displayName = displayName;
            this.minimumTailNumber = minimumTailNumber;
            this.maximumTailNumber = maximumTailNumber;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getMinimumTailNumber() {
            return minimumTailNumber;
        }

        public int getMaximumTailNumber() {
            return maximumTailNumber;
        }

        /**
         * Both bounds are inclusive, so MIDDLE contains 4, 5 and 6.
         */
        private boolean contains(int tailNumber) {
            return tailNumber >= minimumTailNumber && tailNumber <= maximumTailNumber;
        }
    }

    /**
     * Added to a base of one: 1.50 gives the 2.50 returned by getMovementSpeedMultiplier.
     */
    public static final double MOVEMENT_SPEED_BONUS = 1.50D;

    public static final TailedBeastStageOneBalance LOW = new TailedBeastStageOneBalance(
            Tier.LOW, 0.10D, 1.15D, MOVEMENT_SPEED_BONUS);
    public static final TailedBeastStageOneBalance MIDDLE = new TailedBeastStageOneBalance(
            Tier.MIDDLE, 0.15D, 1.20D, MOVEMENT_SPEED_BONUS);
    public static final TailedBeastStageOneBalance TOP = new TailedBeastStageOneBalance(
            Tier.TOP, 0.20D, 1.25D, MOVEMENT_SPEED_BONUS);

    /**
     * Entry order must match Tier.values(); validateDefinitions compares them index by index.
     */
    private static final List<TailedBeastStageOneBalance> ALL =
            Collections.unmodifiableList(Arrays.asList(LOW, MIDDLE, TOP));

    private final Tier tier;
    private final double healthBonusFraction;
    private final double jutsuDamageMultiplier;
    private final double movementSpeedBonus;

    static {
        validateDefinitions();
    }

    private TailedBeastStageOneBalance(Tier tier, double healthBonusFraction,
                                       double jutsuDamageMultiplier,
                                       double movementSpeedBonus) {
        if (tier == null) {
            throw new IllegalArgumentException(
                    "Tailed Beast Stage 1 tier is required.");
        }
        // The lower bounds are exclusive, so the health bonus must exceed 0 and the damage
        // multiplier must exceed 1.0: a multiplier of 1.0 throws while 1.25 passes.
        requireFiniteRange(healthBonusFraction, 0.0D, 0.20D,
                "health bonus");
        requireFiniteRange(jutsuDamageMultiplier, 1.0D, 1.25D,
                "jutsu damage multiplier");
        requireFiniteRange(movementSpeedBonus, 0.0D, 1.50D,
                "movement speed bonus");
        this.tier = tier;
        this.healthBonusFraction = healthBonusFraction;
        this.jutsuDamageMultiplier = jutsuDamageMultiplier;
        this.movementSpeedBonus = movementSpeedBonus;
    }

    public static List<TailedBeastStageOneBalance> all() {
        return ALL;
    }

    /**
     * Linear scan in tier order: 5 misses LOW (1 to 3) and matches MIDDLE (4 to 6), while 0 or 10
     * match nothing and throw.
     */
    public static TailedBeastStageOneBalance forTailNumber(int tailNumber) {
        for (TailedBeastStageOneBalance balance : ALL) {
            if (balance.tier.contains(tailNumber)) {
                return balance;
            }
        }
        throw new IllegalArgumentException(
                "Tailed Beast Stage 1 tail number must be between 1 and 9: "
                        + tailNumber + ".");
    }

    /**
     * Takes the tail number from the registry's definition and applies the same range rules as
     * forTailNumber.
     */
    public static TailedBeastStageOneBalance forBeastId(String beastId) {
        return forTailNumber(TailedBeastDefinitionRegistry.require(beastId)
                .getTailNumber());
    }

    public Tier getTier() {
        return tier;
    }

    public double getHealthBonusFraction() {
        return healthBonusFraction;
    }

    public double getJutsuDamageMultiplier() {
        return jutsuDamageMultiplier;
    }

    public double getMovementSpeedBonus() {
        return movementSpeedBonus;
    }

    /**
     * One plus the bonus: 1.0 + 1.50 = 2.50, the exact value validateDefinitions expects.
     */
    public double getMovementSpeedMultiplier() {
        return 1.0D + movementSpeedBonus;
    }

    /**
     * Any broken rule throws IllegalStateException from the static initializer, which makes the
     * class fail to initialize.
     */
    private static void validateDefinitions() {
        if (ALL.size() != Tier.values().length || ALL.size() != 3) {
            throw new IllegalStateException(
                    "Tailed Beast Stage 1 must contain exactly three balance tiers.");
        }
        for (int index = 0; index < ALL.size(); index++) {
            TailedBeastStageOneBalance balance = ALL.get(index);
            if (balance.tier != Tier.values()[index]) {
                throw new IllegalStateException(
                        "Tailed Beast Stage 1 tiers must use canonical order.");
            }
            if (index > 0) {
                TailedBeastStageOneBalance previous = ALL.get(index - 1);
                // Strict growth: health 0.10 < 0.15 < 0.20 and damage 1.15 < 1.20 < 1.25; equal
                // values in neighbouring tiers also throw.
                if (balance.healthBonusFraction
                        <= previous.healthBonusFraction
                        || balance.jutsuDamageMultiplier
                        <= previous.jutsuDamageMultiplier) {
                    throw new IllegalStateException(
                            "Tailed Beast Stage 1 health and damage tier bonuses must "
                                    + "increase strictly.");
                }
            }
            // Exact double equality works here because 1.0 + 1.50 is exactly 2.50 in binary
            // floating point.
            if (balance.movementSpeedBonus != MOVEMENT_SPEED_BONUS
                    || balance.getMovementSpeedMultiplier() != 2.50D) {
                throw new IllegalStateException(
                        "Every Tailed Beast Stage 1 tier must grant +150% movement speed "
                                + "(2.50x total).");
            }
        }
        for (int tailNumber = 1; tailNumber <= 9; tailNumber++) {
            // If a tail number had no tier, forTailNumber would throw IllegalArgumentException
            // before this comparison ran.
            if (!forTailNumber(tailNumber).tier.contains(tailNumber)) {
                throw new IllegalStateException(
                        "Tailed Beast Stage 1 has no balance tier for tail number "
                                + tailNumber + ".");
            }
        }
        // TOP must sit exactly at the constructor's upper limits of 0.20 and 1.25.
        if (TOP.healthBonusFraction != 0.20D
                || TOP.jutsuDamageMultiplier != 1.25D
                || TOP.movementSpeedBonus != MOVEMENT_SPEED_BONUS) {
            throw new IllegalStateException(
                    "Tailed Beast Stage 1 top tier must match the configured caps.");
        }
    }

    private static void requireFiniteRange(double value, double exclusiveMinimum,
                                           double inclusiveMaximum, String field) {
        // isFinite rejects NaN and the infinities before the range is compared.
        if (!Double.isFinite(value) || value <= exclusiveMinimum
                || value > inclusiveMaximum) {
            throw new IllegalArgumentException(
                    "Tailed Beast Stage 1 " + field + " must be finite, greater than "
                            + exclusiveMinimum + ", and at most " + inclusiveMaximum
                            + ": " + value + ".");
        }
    }
}
