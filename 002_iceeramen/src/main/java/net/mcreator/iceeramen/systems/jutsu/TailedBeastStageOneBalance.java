/*
 * Computes stat scaling for tailed beast forms from three numbers: the beast's tail cap, the form
 * stage and the current tail count. Nine shared instances cover each cap at stage 1 with one tail,
 * and forForm checks any other combination through TailedBeastFormProgression before building a
 * fresh instance. Each getter adds per-cap, per-tail and per-stage steps to a base constant, and
 * getTier groups caps into three bands.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;

public final class TailedBeastStageOneBalance {
    public static final double MOVEMENT_SPEED_BONUS = 1.5;
    public static final double BASE_MELEE_DAMAGE_MULTIPLIER = 5.0;
    public static final double BASE_JUTSU_DAMAGE_MULTIPLIER = 1.35;
    public static final double BASE_DEFENSE = 0.6;
    public static final double BASE_HEALTH = 0.2;
    /**
     * Index i holds cap i + 1, so forTailNumber(n) reads index n - 1, and LOW, MIDDLE and TOP are
     * caps 1, 4 and 7.
     */
    private static final List<TailedBeastStageOneBalance> ALL = Collections.unmodifiableList(new ArrayList<TailedBeastStageOneBalance>() {
        {
            for (int id = 1; id <= 9; ++id) {
                this.add(new TailedBeastStageOneBalance(id, 1, 1));
            }
        }
    });
    public static final TailedBeastStageOneBalance LOW = ALL.get(0);
    public static final TailedBeastStageOneBalance MIDDLE = ALL.get(3);
    public static final TailedBeastStageOneBalance TOP = ALL.get(6);
    private final int cap;
    private final int stage;
    private final int tails;

    private TailedBeastStageOneBalance(int cap, int stage, int tails) {
        this.cap = cap;
        this.stage = stage;
        this.tails = tails;
    }

    public static List<TailedBeastStageOneBalance> all() {
        return ALL;
    }

    public static TailedBeastStageOneBalance forTailNumber(int tailNumber) {
        if (tailNumber < 1 || tailNumber > 9) {
            throw new IllegalArgumentException("Tail number must be between 1 and 9: " + tailNumber);
        }
        return ALL.get(tailNumber - 1);
    }

    public static TailedBeastStageOneBalance forBeastId(String beastId) {
        return TailedBeastStageOneBalance.forTailNumber(TailedBeastDefinitionRegistry.require(beastId).getTailNumber());
    }

    /**
     * Stage 4 is looked up as the mode form, and combinations the progression rejects throw. A
     * stage 1, one-tail request returns the cached instance for that cap instead of a new one.
     */
    public static TailedBeastStageOneBalance forForm(String beastId, int stage, int tails) {
        int tailCap = TailedBeastDefinitionRegistry.require(beastId).getTailNumber();
        String formId = stage == 4 ? "tailed_beast_mode" : "tailed_beast_stage_" + stage;
        if (!TailedBeastFormProgression.valid(formId, tails, tailCap)) {
            throw new IllegalArgumentException("Unreachable beast form");
        }
        return stage == 1 && tails == 1 ? TailedBeastStageOneBalance.forTailNumber(tailCap) : new TailedBeastStageOneBalance(tailCap, stage, tails);
    }

    /**
     * Stage 4 counts as 7 steps and stages 1 to 3 as 0 to 2, so stage 4 jumps well above stage 3.
     */
    private int stageIncrements() {
        return this.stage == 4 ? 7 : this.stage - 1;
    }

    public Tier getTier() {
        // Caps up to 3 are LOW, up to 6 are MIDDLE, and the rest are TOP, matching the Tier
        // ranges.
        return this.cap <= 3 ? Tier.LOW : (this.cap <= 6 ? Tier.MIDDLE : Tier.TOP);
    }

    public double getHealthBonusFraction() {
        // For cap 9, tails 9, stage 4: 0.2 + 0.08 + 0.08 + 0.21 = 0.57.
        return BASE_HEALTH + 0.01 * (double)(this.cap - 1) + 0.01 * (double)(this.tails - 1) + 0.03 * (double)this.stageIncrements();
    }

    public double getMeleeDamageMultiplier() {
        // At cap 9, tails 9, stage 4: 5.0 + 0.4 + 0.8 + 1.75 = 7.95.
        return BASE_MELEE_DAMAGE_MULTIPLIER + 0.05 * (double)(this.cap - 1) + 0.1 * (double)(this.tails - 1) + 0.25 * (double)this.stageIncrements();
    }

    public double getJutsuDamageMultiplier() {
        // Same form: 1.35 + 0.04 + 0.04 + 0.245 = 1.675.
        return BASE_JUTSU_DAMAGE_MULTIPLIER + 0.005 * (double)(this.cap - 1) + 0.005 * (double)(this.tails - 1) + 0.035 * (double)this.stageIncrements();
    }

    public double getDamageReductionFraction() {
        // Same form: 0.6 + 0.04 + 0.04 + 0.14 = 0.82.
        return BASE_DEFENSE + 0.005 * (double)(this.cap - 1) + 0.005 * (double)(this.tails - 1) + 0.02 * (double)this.stageIncrements();
    }

    public double getMovementSpeedBonus() {
        // Same form: 1.5 + 0.08 + 0.16 + 0.35 = 2.09, so getMovementSpeedMultiplier gives 3.09.
        return MOVEMENT_SPEED_BONUS + 0.01 * (double)(this.cap - 1) + 0.02 * (double)(this.tails - 1) + 0.05 * (double)this.stageIncrements();
    }

    public double getMovementSpeedMultiplier() {
        return 1.0 + this.getMovementSpeedBonus();
    }

    /**
     * Bands of tail caps for display. getTier does not read min and max and uses its own
     * thresholds.
     */
    public static enum Tier {
        LOW("Low", 1, 3),
        MIDDLE("Middle", 4, 6),
        TOP("Top", 7, 9);

        private final String name;
        private final int min;
        private final int max;

        private Tier(String name, int min, int max) {
            this.name = name;
            this.min = min;
            this.max = max;
        }

        public String getDisplayName() {
            return this.name;
        }

        public int getMinimumTailNumber() {
            return this.min;
        }

        public int getMaximumTailNumber() {
            return this.max;
        }
    }
}
