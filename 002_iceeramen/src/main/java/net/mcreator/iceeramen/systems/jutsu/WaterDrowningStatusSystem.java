/*
 * Starts a server-side drowning damage-over-time on a living target for a jutsu owner. apply trims
 * and checks the damage type and, for the two dragon types, refuses targets that
 * DeepForestAreaControlSystem.isTargetSuppressed reports. It then tags the target, deals the first
 * hit and hands a Pulse or an AreaPulse to JutsuTaskScheduler under the owner's UUID. Each later
 * pulse finds the target again by UUID, re-tags it and hits it, and the area variant also reports
 * a requirement id and bounds.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;

/**
 * Applies a drowning status: one immediate damage pulse, then further pulses
 * through the jutsu task scheduler. A pulse that deals no damage clears the
 * drowning tag and ends the status.
 */
public final class WaterDrowningStatusSystem {
    /**
     * Six pulses in total: one in apply and five scheduled, so if every hit lands the target takes
     * 6.0 damage over the 100 ticks after the first hit.
     */
    private static final int TOTAL_DAMAGE_PULSES = 6;
    private static final int PULSE_INTERVAL_TICKS = 20;
    private static final float DAMAGE_PER_PULSE = 1.0F;

    private WaterDrowningStatusSystem() {
    }

    public static boolean apply(LivingEntity target, Entity owner) {
        return apply(target, owner, "iceeramen_water_dragon_drowning");
    }

    public static boolean apply(LivingEntity target, Entity owner, String damageType) {
        // These cases return false before the owner check, so a call for a client-side or
        // worldless target never throws, even with a null owner.
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return false;
        }
        if (owner == null) {
            throw new IllegalArgumentException("Water drowning status requires a jutsu owner.");
        }
        String resolvedDamageType = requireDamageType(damageType);
        String areaRequirementId = areaRequirementId(resolvedDamageType);
        // Only the two dragon damage types have a requirement id, so only they go through the
        // suppression check.
        if (areaRequirementId != null
                && target.field_70170_p instanceof ServerWorld
                && DeepForestAreaControlSystem.isTargetSuppressed(
                        (ServerWorld) target.field_70170_p, target, owner)) {
            return false;
        }
        // Deal the first pulse now; the rest are scheduled only if it lands.
        if (!JutsuNaturalDamageTracker.tagWaterDrowning(target, owner, resolvedDamageType)) {
            return false;
        }
        // The damage source is fetched after tagging, so the tag must be in place before the
        // attack.
        boolean damaged = ShinobiDamageFeedbackAttribution.attack(
                owner,
                target,
                JutsuNaturalDamageTracker.waterDrowningSource(target),
                DAMAGE_PER_PULSE);
        if (!damaged) {
            // The hit did not land; clear the drowning tag again.
            JutsuNaturalDamageTracker.tagWaterDrowning(target, null, resolvedDamageType);
            return false;
        }
        // The scheduled task starts at 6 - 1 = 5 remaining pulses.
        JutsuTaskScheduler.Task pulse = areaRequirementId == null
                ? new Pulse(target.func_110124_au(), resolvedDamageType, TOTAL_DAMAGE_PULSES - 1)
                : new AreaPulse(target.func_110124_au(), resolvedDamageType, TOTAL_DAMAGE_PULSES - 1,
                        areaRequirementId);
        JutsuTaskScheduler.schedule((ServerWorld) target.field_70170_p, owner.func_110124_au(), PULSE_INTERVAL_TICKS, pulse);
        return true;
    }

    /**
     * The trimmed value is used for every later check and stored in the pulse; null, blank or
     * non-drowning types throw instead of returning false.
     */
    private static String requireDamageType(String damageType) {
        if (damageType == null || damageType.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Water drowning status requires an explicit damage type.");
        }
        String resolved = damageType.trim();
        if (!ElementalJutsuDamage.isWaterDrowningDamageType(resolved)) {
            throw new IllegalArgumentException(
                    "Water drowning status received non-water-drowning damage type "
                            + resolved + ".");
        }
        return resolved;
    }

    /**
     * Exact match on the trimmed type; any other drowning type gets null and so a plain Pulse with
     * no area checks.
     */
    private static String areaRequirementId(String damageType) {
        if ("iceeramen_blood_dragon_drowning".equals(damageType)) {
            return "chinoike_blood_dragon";
        }
        if ("iceeramen_water_dragon_drowning".equals(damageType)) {
            return "water_release_water_dragon";
        }
        return null;
    }

    /**
     * Holds only the target's UUID, so a target that dies or unloads ends the task at its next run
     * instead of being kept in memory.
     */
    private static class Pulse implements JutsuTaskScheduler.Task {
        protected final UUID targetId;
        protected final String damageType;
        private int remainingPulses;

        private Pulse(UUID targetId, String damageType, int remainingPulses) {
            this.targetId = targetId;
            this.damageType = damageType;
            this.remainingPulses = remainingPulses;
        }

        @Override
        public int run(ServerWorld world, Entity owner) {
            Entity target = world.func_217461_a(targetId);
            // Every stopping path returns -1; a missing, non-living or func_70089_S-failing target
            // ends the status.
            if (!(target instanceof LivingEntity) || !target.func_70089_S()) {
                return -1;
            }
            LivingEntity livingTarget = (LivingEntity) target;
            // If tagging is refused, no damage is dealt and the task stops.
            if (!JutsuNaturalDamageTracker.tagWaterDrowning(livingTarget, owner, damageType)) {
                return -1;
            }
            boolean damaged = ShinobiDamageFeedbackAttribution.attack(owner, livingTarget,
                    JutsuNaturalDamageTracker.waterDrowningSource(livingTarget),
                    DAMAGE_PER_PULSE);
            if (!damaged) {
                JutsuNaturalDamageTracker.tagWaterDrowning(livingTarget, null, damageType);
                return -1;
            }
            remainingPulses--;
            // Trace: starting at 5, each landed hit decrements, and the fifth reaches 0 and
            // returns -1; otherwise the next run is PULSE_INTERVAL_TICKS away.
            return remainingPulses <= 0 ? -1 : PULSE_INTERVAL_TICKS;
        }
    }

    private static final class AreaPulse extends Pulse implements JutsuTaskScheduler.AreaTask {
        private final String requirementId;

        private AreaPulse(UUID targetId, String damageType, int remainingPulses,
                String requirementId) {
            super(targetId, damageType, remainingPulses);
            this.requirementId = requirementId;
        }

        @Override
        public String getAreaRequirementId() {
            return requirementId;
        }

        @Override
        public AxisAlignedBB getAreaBounds(ServerWorld world, Entity owner) {
            Entity target = world.func_217461_a(targetId);
            // The target's box is passed through func_186662_g(0.25); when the target is not found
            // in the world, the owner's box is used instead.
            return target == null ? owner.func_174813_aQ() : target.func_174813_aQ().func_186662_g(0.25D);
        }
    }
}
