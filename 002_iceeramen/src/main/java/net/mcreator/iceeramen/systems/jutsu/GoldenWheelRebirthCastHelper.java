/*
 * Starts and cancels Golden Wheel beams, with a player path, an NPC path and a forced cancel. Both
 * cast paths reserve Truth-Seeking Orbs before creating the beam. They hand that reservation back
 * on every failure after it was taken, so orbs are kept only once the world accepts the beam. The
 * player path also stores the beam as the player's active beam, and the cancel method reconciles
 * that stored reference after cancelling owned beams.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Starts Golden Wheel Rebirth for players and NPCs by spawning a Dust beam entity configured as a Golden Wheel,
 * backed by a Truth-Seeking Orb reservation.
 */
public final class GoldenWheelRebirthCastHelper {
    public static final String REQUIREMENT_ID = "tenseigan_golden_wheel_rebirth";
    /**
     * Both cast paths reserve this many orbs.
     */
    public static final int TRUTH_SEEKING_ORB_COST = 5;

    public static final int APERTURE_FIRST_ORB_INDEX = 0;
    public static final int APERTURE_ORB_COUNT = 5;
    public static final double APERTURE_RADIUS = 0.54D;
    /** 32.4 degrees per tick. */
    public static final double APERTURE_ORBIT_RADIANS_PER_TICK = 0.5654866776461628D;

    private GoldenWheelRebirthCastHelper() {
    }

    /**
     * Returns false with nothing reserved if chakra mode or the orb system is inactive, or if the
     * player already has an active beam.
     */
    public static boolean startGoldenWheelRebirth(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(context, "Golden Wheel Rebirth cast",
                REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!TenseiganChakraModeSystem.isActive(player)
                || !TenseiganTruthSeekingOrbSystem.isActive(player)
                || KekkeiJutsuCastHelper.hasActiveBeam(player)) {
            return false;
        }

        TenseiganTruthSeekingOrbSystem.Reservation reservation = TenseiganTruthSeekingOrbSystem.reserve(player,
                TRUTH_SEEKING_ORB_COST);
        if (reservation == null) {
            return false;
        }
        // A zero amount is passed here; if the call still returns false, the reservation taken
        // above is released.
        if (!castContext.spendChakra(0.0D)) {
            TenseiganTruthSeekingOrbSystem.cancelReservation(player, reservation);
            return false;
        }

        KekkeiJutsuEntities.DustBeamEntity beam = new KekkeiJutsuEntities.DustBeamEntity(
                KekkeiJutsuEntities.DUST_BEAM, player.field_70170_p);
        // A configuration failure releases the reservation before the exception is rethrown to the
        // caller.
        try {
            beam.configureGoldenWheel(player, castContext.getSlot(), castContext.getRequirement().getId(), reservation);
        } catch (RuntimeException failure) {
            TenseiganTruthSeekingOrbSystem.cancelReservation(player, reservation);
            throw failure;
        }
        // If the world does not accept the beam, the orbs are released and the cast fails.
        if (!player.field_70170_p.func_217376_c(beam)) {
            TenseiganTruthSeekingOrbSystem.cancelReservation(player, reservation);
            return false;
        }
        // Tracking happens only after a successful spawn, so the active-beam check blocks a second
        // player cast.
        KekkeiJutsuCastHelper.trackActiveBeam(player, beam);
        return true;
    }

    /**
     * Unlike the player path, there is no orb-mode, active-beam or chakra check, and the beam is
     * not tracked; it aims at a target that must pass the Chidori validity test.
     */
    public static boolean castGoldenWheelRebirthNpc(LivingEntity caster, LivingEntity target) {
        if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K
                || !TenseiganChakraModeSystem.isActive(caster)
                || target == null || !ChidoriTechniqueSupport.isValidTarget(caster, target)) {
            return false;
        }

        TenseiganTruthSeekingOrbSystem.Reservation reservation = TenseiganTruthSeekingOrbSystem.reserve(caster,
                TRUTH_SEEKING_ORB_COST);
        if (reservation == null) {
            return false;
        }

        KekkeiJutsuEntities.DustBeamEntity beam = new KekkeiJutsuEntities.DustBeamEntity(
                KekkeiJutsuEntities.DUST_BEAM, caster.field_70170_p);
        try {
            beam.configureGoldenWheel(caster, 0, REQUIREMENT_ID, reservation);
        } catch (RuntimeException failure) {
            TenseiganTruthSeekingOrbSystem.cancelReservation(caster, reservation);
            throw failure;
        }
        // 200 ticks is ten seconds at Minecraft's 20 ticks per second.
        beam.setNpcChannelTicks(200);
        beam.setNpcTarget(target);
        if (target != null) {
            // Aims from 0.74 of the caster's func_70047_e value toward half the target's
            // func_213302_cg, so 1.62 gives an origin about 1.2 above the position, with
            // func_70040_Z passed as safeNormalize's second argument.
            Vector3d origin = caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.74D, 0.0D);
            Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
            beam.setJutsuDirection(KekkeiJutsuEntities.safeNormalize(targetCenter.func_178788_d(origin),
                    caster.func_70040_Z()));
        }
        if (!caster.field_70170_p.func_217376_c(beam)) {
            TenseiganTruthSeekingOrbSystem.cancelReservation(caster, reservation);
            return false;
        }
        return true;
    }

    /**
     * Cancels every Golden Wheel beam owned by the given entity and reconciles a player's active beam reference.
     */
    public static void cancelGoldenWheelImmediately(LivingEntity player) {
        // Callers must pass an entity in a ServerWorld, or this throws.
        if (player == null || !(player.field_70170_p instanceof ServerWorld) || player.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException("Golden Wheel cancellation requires a server living owner.");
        }
        // Iterates over a snapshot array, not the live entity collection, while beams are
        // cancelled.
        for (Entity entity : ((ServerWorld) player.field_70170_p).getEntities().toArray(Entity[]::new)) {
            if (entity instanceof KekkeiJutsuEntities.DustBeamEntity) {
                KekkeiJutsuEntities.DustBeamEntity beam = (KekkeiJutsuEntities.DustBeamEntity) entity;
                // Only Golden Wheel dust beams whose owner UUID equals this entity's are
                // cancelled.
                if (beam.isGoldenWheel() && player.func_110124_au().equals(beam.getJutsuOwnerUuid())) {
                    beam.cancelImmediately();
                }
            }
        }
        // Only players have a tracked beam reference to reconcile.
        if (player instanceof ServerPlayerEntity) {
            KekkeiJutsuCastHelper.reconcileActiveBeamReference((ServerPlayerEntity) player);
        }
    }
}
