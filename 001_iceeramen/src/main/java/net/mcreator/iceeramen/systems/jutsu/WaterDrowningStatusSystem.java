/*
 * Applies a damage-over-time effect to a living target on the server. apply first tags the target
 * with the owner and a checked damage type. It then deals one pulse of 1.0 damage at once and
 * hands a Pulse task to JutsuTaskScheduler under the owner's UUID. Each run of that task looks the
 * target up again, tags and damages it, and returns the next delay or -1. Six pulses 20 ticks
 * apart give up to 6.0 damage: one hit now and five more at ticks 20, 40, 60, 80 and 100.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.world.server.ServerWorld;

/**
 * Water drowning status: one damage pulse right away, then further pulses
 * scheduled at a fixed interval until the total is reached or the target dies.
 */
public final class WaterDrowningStatusSystem {
    /**
     * Counts the immediate hit, so the scheduled task owes one fewer.
     */
    private static final int TOTAL_DAMAGE_PULSES = 6;
    private static final int PULSE_INTERVAL_TICKS = 20;
    private static final float DAMAGE_PER_PULSE = 1.0F;

    private WaterDrowningStatusSystem() {
    }

    public static void apply(LivingEntity target, Entity owner) {
        apply(target, owner, "iceeramen_water_dragon_drowning");
    }

    public static void apply(LivingEntity target, Entity owner, String damageType) {
        // Client-side calls and a missing target or world are ignored silently, whereas a missing
        // owner below is an error.
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
            return;
        }
        if (owner == null) {
            throw new IllegalArgumentException("Water drowning status requires a jutsu owner.");
        }
        // Validated before any tagging or damage, so a bad type throws without touching the
        // target.
        String resolvedDamageType = requireDamageType(damageType);
        UUID ownerId = owner.func_110124_au();

        JutsuNaturalDamageTracker.tagWaterDrowning(target, owner, resolvedDamageType);
        target.func_70097_a(
                JutsuNaturalDamageTracker.waterDrowningSource(target),
                DAMAGE_PER_PULSE
        );

        JutsuTaskScheduler.schedule(
                (ServerWorld) target.field_70170_p,
                ownerId,
                PULSE_INTERVAL_TICKS,
                new Pulse(target.func_110124_au(), resolvedDamageType, TOTAL_DAMAGE_PULSES - 1)
        );
    }

    /**
     * Rejects null or blank input and any type ElementalJutsuDamage does not accept as water
     * drowning; surrounding spaces are removed both for the check and in the returned value.
     */
    private static String requireDamageType(String damageType) {
        if (damageType == null || damageType.trim().isEmpty()) {
            throw new IllegalArgumentException("Water drowning status requires an explicit damage type.");
        }
        String resolved = damageType.trim();
        if (!ElementalJutsuDamage.isWaterDrowningDamageType(resolved)) {
            throw new IllegalArgumentException(
                    "Water drowning status received non-water-drowning damage type " + resolved + "."
            );
        }
        return resolved;
    }

    private static final class Pulse implements JutsuTaskScheduler.Task {
        private final UUID targetId;
        private final String damageType;
        /**
         * Pulses still owed; the only mutable state, changed only in run.
         */
        private int remainingPulses;

        private Pulse(UUID targetId, String damageType, int remainingPulses) {
            this.targetId = targetId;
            this.damageType = damageType;
            this.remainingPulses = remainingPulses;
        }

        @Override
        public int run(ServerWorld world, Entity owner) {
            Entity target = world.func_217461_a(targetId);
            // A target that unloaded, died or is not living ends the task with no further damage.
            if (!(target instanceof LivingEntity) || !target.func_70089_S()) {
                return -1;
            }
            LivingEntity livingTarget = (LivingEntity) target;
            JutsuNaturalDamageTracker.tagWaterDrowning(livingTarget, owner, damageType);
            livingTarget.func_70097_a(
                    JutsuNaturalDamageTracker.waterDrowningSource(livingTarget),
                    DAMAGE_PER_PULSE
            );
            // Starting from 5, the first run leaves 4 and returns 20, and the fifth run reaches 0
            // and returns -1.
            remainingPulses--;
            // -1 stops the task, otherwise the delay until the next pulse
            return remainingPulses <= 0 ? -1 : PULSE_INTERVAL_TICKS;
        }
    }
}
