package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;

/**
 * Server-side healing entry points. Regeneration modes use a fixed dose rather than
 * caster-authored heal amounts.
 */
public final class ServerHealingService {
    /** One shared regeneration amount for all power modes. */
    public static final float FIXED_MODE_REGEN_AMOUNT = 1.0F;

    public enum Source {
        SAGE_MODE_REGENERATION,
        TENSEIGAN_CHAKRA_MODE_REGENERATION
    }

    private ServerHealingService() {
    }

    /**
     * A null source passes this check but is rejected in runModeRegenerationScope before any heal.
     * Every source heals the same FIXED_MODE_REGEN_AMOUNT.
     */
    public static void healModeRegeneration(LivingEntity target, Source source) {
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Mode regeneration requires a server living entity.");
        }
        runModeRegenerationScope(target, source, new Runnable() {
            @Override
            public void run() {
                target.func_70691_i(FIXED_MODE_REGEN_AMOUNT);
            }
        });
    }

    /** Validates the inputs, then runs the heal call. */
    static void runModeRegenerationScope(LivingEntity target, Source source, Runnable healingCall) {
        // Validation runs before the heal call, so a rejected input never heals.
        if (target == null || source == null || healingCall == null) {
            throw new IllegalArgumentException("Mode regeneration scope requires a target, source, and heal call.");
        }
        healingCall.run();
    }

    /**
     * Heals a medical-jutsu target by the caster-scaled amount, limited to the target's missing health.
     *
     * @param target the medical target
     * @param caster the caster supplying the healing multiplier
     * @param authoredAmount the authored amount before the healing multiplier
     * @param minimumAmount lower bound applied after multiplication
     * @param maximumAmount upper bound applied after multiplication
     */
    public static void healMedicalJutsuOutput(LivingEntity target, Entity caster,
            float authoredAmount, float minimumAmount, float maximumAmount) {
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Medical-jutsu healing requires a server living target.");
        }
        if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Medical-jutsu healing requires a server caster.");
        }
        // Example: authored 4 with multiplier 1.5 gives 6, inside bounds [2, 10]; a target at 17
        // of 20 health then heals 3.
        float scaledAmount = scaleMedicalJutsuOutputAmount(
                caster, authoredAmount, minimumAmount, maximumAmount);
        target.func_70691_i(clampToMissingHealth(scaledAmount,
                target.func_110143_aJ(), target.func_110138_aP()));
    }

    /** Applies the caster's healing multiplier and clamps the result to the given bounds. */
    static float scaleMedicalJutsuOutputAmount(Entity caster, float authoredAmount,
            float minimumAmount, float maximumAmount) {
        if (caster == null || !Float.isFinite(authoredAmount)
                || !Float.isFinite(minimumAmount) || !Float.isFinite(maximumAmount)
                || authoredAmount < 0.0F || minimumAmount < 0.0F
                || maximumAmount < minimumAmount) {
            throw new IllegalArgumentException("Medical output requires a caster, finite nonnegative amount, and valid bounds.");
        }
        // Returns before the multiplier and the minimum bound, so zero stays zero even when
        // minimumAmount is above zero.
        if (authoredAmount == 0.0F) {
            return 0.0F;
        }
        double scaled = authoredAmount * ShinobiBuildSystem.getHealingMultiplier(caster);
        // minimumAmount equal to maximumAmount is allowed and fixes the result at that value.
        return (float) Math.max(minimumAmount, Math.min(maximumAmount, scaled));
    }

    /** Limits the heal amount to the health missing below the maximum. */
    static float clampToMissingHealth(float amount, float health, float maximumHealth) {
        if (!Float.isFinite(amount) || !Float.isFinite(health)
                || !Float.isFinite(maximumHealth) || amount < 0.0F || maximumHealth < 0.0F) {
            throw new IllegalArgumentException("Healing clamp requires finite nonnegative amount and maximum health.");
        }
        // Health at or above the maximum yields 0, never a negative heal. For example, amount 5,
        // health 18, max 20 gives 2.
        return Math.min(amount, Math.max(0.0F, maximumHealth - health));
    }
}
