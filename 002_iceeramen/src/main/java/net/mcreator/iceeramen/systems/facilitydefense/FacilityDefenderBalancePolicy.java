/*
 * Scales defender wave delays, jutsu cooldowns, maximum health and dealt damage by multipliers
 * read from FacilityDefenseConfig. Tick values pass through scaledTicks, which rounds up and
 * clamps. Health is reconciled against an original maximum and a receipt of the applied
 * multiplier, both kept in the NPC's persistent NBT, so repeated calls never compound the
 * multiplier. A lowest-priority hurt listener rescales damage attributed to a defender. Each
 * scaling helper throws IllegalArgumentException for a non-positive or non-finite multiplier.
 */
package net.mcreator.iceeramen.systems.facilitydefense;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.Constants;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies the configured facility-defender balance multipliers to wave delays, jutsu cooldowns,
 * maximum health and dealt damage.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class FacilityDefenderBalancePolicy {
    /**
     * When the stored version differs from this value, the stored original and receipt are both
     * ignored, and the current maximum is taken as the new original.
     */
    static final int HEALTH_POLICY_VERSION = 1;
    static final String HEALTH_POLICY_VERSION_KEY = "IceeFacilityBalanceHealthVersion";
    static final String ORIGINAL_MAX_HEALTH_KEY = "IceeFacilityBalanceOriginalMaxHealth";
    static final String APPLIED_HEALTH_MULTIPLIER_KEY = "IceeFacilityBalanceHealthMultiplier";

    /**
     * Bounds for effectiveMaximumHealth: an original of 20 at multiplier 100 gives 2000, which is
     * clamped to 1024.
     */
    private static final double MINIMUM_MAX_HEALTH = 1.0D;
    private static final double MAX_MAX_HEALTH = 1024.0D;
    /**
     * Tolerance for comparing doubles that are read back from NBT against freshly computed values.
     */
    private static final double EPSILON = 1.0E-6D;

    private FacilityDefenderBalancePolicy() {
    }

    /**
     * Example: 100 canonical ticks at multiplier 1.5 gives 150. Only a non-finite or huge product
     * hits the Long.MAX_VALUE cap.
     */
    public static long effectiveWaveDelayTicks(long canonicalTicks) {
        return scaledTicks(canonicalTicks, FacilityDefenseConfig.waveDelayMultiplier(), Long.MAX_VALUE);
    }

    /**
     * Zero cooldowns, the melee attack and non-defender casters keep the canonical value. Others
     * are capped at Integer.MAX_VALUE, so the cast back to int cannot overflow.
     */
    public static int effectiveJutsuCooldownTicks(@Nullable Entity caster, String jutsuId, int canonicalTicks) {
        if (canonicalTicks < 0) {
            throw new IllegalArgumentException("Canonical NPC jutsu cooldown cannot be negative.");
        }
        if (canonicalTicks == 0 || "melee".equals(jutsuId)
                || !FacilityDefenseActorControl.isDefender(caster)) {
            return canonicalTicks;
        }
        return (int) scaledTicks(canonicalTicks, FacilityDefenseConfig.jutsuCooldownMultiplier(),
                Integer.MAX_VALUE);
    }

    /**
     * Applies the defender health multiplier to the canonical NPC base value. Attribute modifiers
     * remain untouched, and the original base is persisted so the multiplier can be re-applied
     * when the config value changes.
     */
    public static void reconcileMaximumHealth(ShinobiNpcEntity.CustomEntity npc) {
        // Returns early for a null NPC or world, when the world's field_72995_K flag is set, or
        // for a non-defender.
        if (npc == null || npc.field_70170_p == null || npc.field_70170_p.field_72995_K
                || !FacilityDefenseActorControl.isDefender(npc)) {
            return;
        }
        ModifiableAttributeInstance maxHealth = npc.func_110148_a(Attributes.field_233818_a_);
        if (maxHealth == null) {
            return;
        }

        CompoundNBT persistent = npc.getPersistentData();
        double currentMaximum = maxHealth.func_111125_b();
        // A stored original counts only when the version matches and a numeric value is present.
        // Otherwise, as on the first call, the current maximum becomes the original.
        double storedOriginal = persistent.func_74762_e(HEALTH_POLICY_VERSION_KEY) == HEALTH_POLICY_VERSION
                && persistent.func_150297_b(ORIGINAL_MAX_HEALTH_KEY, Constants.NBT.TAG_ANY_NUMERIC)
                ? persistent.func_74769_h(ORIGINAL_MAX_HEALTH_KEY) : currentMaximum;
        // Replaces a corrupt stored value such as NaN or 0, which effectiveMaximumHealth would
        // reject with an exception.
        if (!Double.isFinite(storedOriginal) || storedOriginal <= 0.0D) {
            storedOriginal = currentMaximum;
        }

        double multiplier = FacilityDefenseConfig.defenderHealthMultiplier();
        double targetMaximum = effectiveMaximumHealth(storedOriginal, multiplier);
        boolean receiptIsCurrent = persistent.func_74762_e(HEALTH_POLICY_VERSION_KEY)
                == HEALTH_POLICY_VERSION
                && persistent.func_150297_b(APPLIED_HEALTH_MULTIPLIER_KEY, Constants.NBT.TAG_ANY_NUMERIC)
                && Math.abs(persistent.func_74769_h(APPLIED_HEALTH_MULTIPLIER_KEY) - multiplier)
                <= EPSILON;
        // A matching receipt plus a maximum already at target makes the call a no-op. Otherwise
        // the multiplier is re-applied from the stored original: an original of 20, after a config
        // change from 2.0 to 1.5, gives 30, not 40 times 1.5.
        if (receiptIsCurrent && Math.abs(currentMaximum - targetMaximum) <= EPSILON) {
            return;
        }

        // The fraction is captured before the change and clamped to [0,1]. It is 0 when the
        // previous maximum is not positive.
        float previousHealth = npc.func_110143_aJ();
        float previousMaximum = Math.max(0.0F, npc.func_110138_aP());
        double healthFraction = previousMaximum <= 0.0F ? 0.0D
                : Math.max(0.0D, Math.min(1.0D, (double) previousHealth / previousMaximum));

        maxHealth.func_111128_a(targetMaximum);
        float newMaximum = Math.max(0.0F, npc.func_110138_aP());
        // New health keeps the old fraction of the re-read maximum but never exceeds the previous
        // health, so raising the maximum does not heal. At 10 of 20 with target 40 the preserved
        // value is 20, but health stays 10. Lowering the maximum to 10 gives 5.
        float preservedHealth = (float) Math.min(newMaximum, healthFraction * newMaximum);
        npc.func_70606_j(Math.max(0.0F, Math.min(previousHealth, preservedHealth)));

        // The receipt is written only after the change. It stores the unscaled original, so later
        // multipliers always scale from the same base.
        persistent.func_74768_a(HEALTH_POLICY_VERSION_KEY, HEALTH_POLICY_VERSION);
        persistent.func_74780_a(ORIGINAL_MAX_HEALTH_KEY, storedOriginal);
        persistent.func_74780_a(APPLIED_HEALTH_MULTIPLIER_KEY, multiplier);
    }

    /**
     * Example: 20 at multiplier 0.01 gives 0.2, which is raised to 1.0.
     */
    static double effectiveMaximumHealth(double originalMaximumHealth, double multiplier) {
        if (!Double.isFinite(originalMaximumHealth) || originalMaximumHealth <= 0.0D) {
            throw new IllegalArgumentException(
                    "Resolved facility-defender maximum health must be positive and finite.");
        }
        requirePositiveFiniteMultiplier(multiplier);
        return Math.min(MAX_MAX_HEALTH, Math.max(MINIMUM_MAX_HEALTH,
                originalMaximumHealth * multiplier));
    }

    /**
     * Zero stays zero. Any positive damage is clamped to at least Float.MIN_VALUE and at most
     * Float.MAX_VALUE, so it never rounds to zero or overflows.
     */
    static float effectiveDamage(float resolvedDamage, double multiplier) {
        if (!Float.isFinite(resolvedDamage) || resolvedDamage < 0.0F) {
            throw new IllegalArgumentException(
                    "Resolved facility-defender damage must be finite and non-negative.");
        }
        requirePositiveFiniteMultiplier(multiplier);
        if (resolvedDamage == 0.0F) {
            return 0.0F;
        }
        double scaled = resolvedDamage * multiplier;
        return (float) Math.max(Float.MIN_VALUE, Math.min((double) Float.MAX_VALUE, scaled));
    }

    /**
     * LOWEST priority runs after other listeners have adjusted the amount, so the multiplier
     * applies to the final resolved damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Non-positive amounts are skipped here, and so are non-finite ones, which would otherwise
        // make effectiveDamage throw.
        if (event == null || event.isCanceled()
                || !(event.getEntityLiving().field_70170_p instanceof ServerWorld)
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F
                || event.getSource() == null) {
            return;
        }
        ServerWorld serverWorld = (ServerWorld) event.getEntityLiving().field_70170_p;
        // Only damage whose source is attributed to a defender is scaled. The victim and server
        // world are passed along for that check.
        if (!ShinobiDamageFeedbackAttribution.isDamageAttributedTo(event.getSource(),
                event.getEntityLiving(), serverWorld, FacilityDefenseActorControl::isDefender)) {
            return;
        }
        event.setAmount(effectiveDamage(event.getAmount(),
                FacilityDefenseConfig.defenderDamageMultiplier()));
    }

    /**
     * The product is rounded up, so any positive input yields at least 1 tick: 3 ticks at 0.1
     * gives ceil(0.3) = 1, and 10 at 0.25 gives 3. Zero ticks or a zero maximum return 0.
     */
    static long scaledTicks(long canonicalTicks, double multiplier, long maximum) {
        if (canonicalTicks < 0L || maximum < 0L) {
            throw new IllegalArgumentException("Facility-defense timing values cannot be negative.");
        }
        requirePositiveFiniteMultiplier(multiplier);
        if (canonicalTicks == 0L || maximum == 0L) {
            return 0L;
        }
        double scaled = Math.ceil(canonicalTicks * multiplier);
        // Compared in double before the long cast, so a non-finite or oversized product returns
        // the maximum exactly.
        if (!Double.isFinite(scaled) || scaled >= (double) maximum) {
            return maximum;
        }
        return Math.max(1L, Math.min(maximum, (long) scaled));
    }

    private static void requirePositiveFiniteMultiplier(double multiplier) {
        if (!Double.isFinite(multiplier) || multiplier <= 0.0D) {
            throw new IllegalArgumentException(
                    "Facility-defense balance multiplier must be positive and finite.");
        }
    }
}
