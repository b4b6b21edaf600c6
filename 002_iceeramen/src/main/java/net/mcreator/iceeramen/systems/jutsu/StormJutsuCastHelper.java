/*
 * Implements two storm jutsu, Laser Circus and Black Hunting, from cast to impact. Player casts go
 * through JutsuCastContext, which checks the requirement, takes chakra and sets the cooldown; NPC
 * casts skip all three. Cast methods spawn projectiles whose tick and impact callbacks call back
 * into the static tick and apply methods here. Laser Circus only roots and silences, on a direct
 * hit or in a 4-block area on a block hit. Black Hunting deals area damage, then roots and
 * silences, at its impact point. Later Black Hunting shots are fired by a scheduled task keyed to
 * the caster's UUID.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.particle.BlackStormParticleParticle;
import net.mcreator.iceeramen.particle.StormParticleParticle;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Stateless holder of static methods; the private constructor stops instances, so all state lives
 * on the projectiles, the cast context and the task scheduler.
 */
public final class StormJutsuCastHelper {
    /**
     * Requirement id passed to JutsuCastContext.require and used as the jutsu key for effect
     * scopes and, for Black Hunting, the damage source.
     */
    public static final String LASER_CIRCUS_REQUIREMENT_ID = "storm_release_laser_circus";
    public static final String BLACK_HUNTING_REQUIREMENT_ID = "storm_release_black_hunting";
    public static final double LASER_CIRCUS_CHAKRA_COST = 20.0D;
    public static final int LASER_CIRCUS_COOLDOWN_TICKS = 60;
    /**
     * Player volley size; NPC volleys use Math.max(5, 11 / 2), which is 5 with this value.
     */
    public static final int LASER_CIRCUS_PROJECTILE_COUNT = 11;
    public static final float LASER_CIRCUS_DAMAGE = 10.0F;
    public static final float LASER_CIRCUS_SPEED = 2.0F;
    public static final float LASER_CIRCUS_INACCURACY = 10.0F;
    /**
     * Root-and-silence length for a direct laser hit; a laser block hit uses a fixed 35 instead.
     */
    public static final int LASER_CIRCUS_CONTROL_TICKS = 70;
    public static final double LASER_CIRCUS_BLOCK_RADIUS = 4.0D;
    public static final double BLACK_HUNTING_CHAKRA_COST = 30.0D;
    public static final int BLACK_HUNTING_COOLDOWN_TICKS = 100;
    /**
     * Total Black Hunting shots per player cast: one at once, then three more spaced
     * BLACK_HUNTING_DELAY_TICKS apart.
     */
    public static final int BLACK_HUNTING_PROJECTILE_COUNT = 4;
    public static final int BLACK_HUNTING_DELAY_TICKS = 10;
    public static final float BLACK_HUNTING_DAMAGE = 5.0F;
    public static final float BLACK_HUNTING_AOE_DAMAGE = 15.0F;
    public static final float BLACK_HUNTING_SPEED = 2.0F;
    public static final float BLACK_HUNTING_INACCURACY = 1.0F;
    public static final int BLACK_HUNTING_CONTROL_TICKS = 80;
    public static final double BLACK_HUNTING_ENTITY_RADIUS = 2.0D;
    public static final double BLACK_HUNTING_BLOCK_RADIUS = 4.0D;
    /**
     * Server-side age limit shared by both projectile kinds; a projectile whose age passes 200 is
     * removed on its next tick.
     */
    public static final int PROJECTILE_MAX_LIFE_TICKS = 200;
    /**
     * Source tag passed to every root, silence and wood-clone call here, so those systems can tell
     * storm control from other sources.
     */
    static final String STORM_CONTROL_SOURCE = "storm_release";

    private StormJutsuCastHelper() {
    }

    public static boolean castLaserCircus(JutsuCastContext context) {
        // require runs before any chakra is spent; the returned context is used for chakra, player
        // and cooldown.
        JutsuCastContext castContext = JutsuCastContext.require(context, "Laser Circus cast", LASER_CIRCUS_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        // A failed chakra spend returns false before any projectile, cooldown or sound, so a cast
        // with too little chakra costs nothing.
        if (!castContext.spendChakra(LASER_CIRCUS_CHAKRA_COST)) {
            return false;
        }

        // All 11 projectiles start from the same point with the same aim; spread comes only from
        // LASER_CIRCUS_INACCURACY in the shot call.
        spawnLaserCircusVolley(player.field_70170_p, player, player.func_70040_Z(), LASER_CIRCUS_PROJECTILE_COUNT,
                player.func_70681_au().nextInt());
        // The cooldown is set only after the volley call, so it applies only to casts that paid
        // chakra.
        castContext.setCooldown(LASER_CIRCUS_COOLDOWN_TICKS);
        player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), SoundEvents.field_187752_dd,
                SoundCategory.PLAYERS, 0.48F, 1.72F);
        return true;
    }

    public static boolean castBlackHunting(JutsuCastContext context) {
        // Same require, spend, spawn, cooldown, sound order as castLaserCircus, with Black Hunting
        // costs.
        JutsuCastContext castContext = JutsuCastContext.require(context, "Black Hunting cast", BLACK_HUNTING_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!castContext.spendChakra(BLACK_HUNTING_CHAKRA_COST)) {
            return false;
        }

        // Fires the first shot now and schedules the other three; the cooldown below starts at
        // cast time, not after the last shot.
        spawnBlackHuntingBurst(player, BLACK_HUNTING_PROJECTILE_COUNT, BLACK_HUNTING_DELAY_TICKS);
        castContext.setCooldown(BLACK_HUNTING_COOLDOWN_TICKS);
        player.field_70170_p.func_184148_a((PlayerEntity) null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(), SoundEvents.field_187754_de,
                SoundCategory.PLAYERS, 0.55F, 1.12F);
        return true;
    }

    /**
     * NPC entry point: no chakra, cooldown, requirement check or sound, and it returns false only
     * when there is no caster, no world, or the world flag field_72995_K is set.
     */
    public static boolean castLaserCircusNpc(LivingEntity caster, LivingEntity target) {
        if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
            return false;
        }
        // Aims from 0.75 of the caster's eye height to 0.55 of the target's, a vector that is not
        // normalised here; a null target falls back to func_70040_Z.
        Vector3d direction = target == null ? caster.func_70040_Z()
                : target.func_213303_ch().func_72441_c(0.0D, target.func_70047_e() * 0.55D, 0.0D)
                        .func_178788_d(caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.75D, 0.0D));
        // With 11 player projectiles, 11 / 2 is 5 in integer division and Math.max keeps at least
        // 5.
        spawnLaserCircusVolley(caster.field_70170_p, caster, direction, Math.max(5, LASER_CIRCUS_PROJECTILE_COUNT / 2),
                caster.func_70681_au().nextInt());
        return true;
    }

    /**
     * Fires one Black Hunting shot at the target, with no delayed follow-ups and none of the
     * player cast costs.
     */
    public static boolean castBlackHuntingNpc(LivingEntity caster, LivingEntity target) {
        if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
            return false;
        }
        spawnBlackHuntingProjectile(caster.field_70170_p, caster, getTargetDirection(caster, target), caster.func_70681_au().nextInt());
        return true;
    }

    /**
     * Runs only when the hit is a LivingEntity and the projectile has a live owner; a hit on the
     * owner returns without removing the projectile.
     */
    public static void applyLaserEntityImpact(StormJutsuProjectiles.LaserCircusProjectile projectile, Entity target, boolean triggeringDamageAccepted) {
        if (projectile == null || projectile.field_70170_p.field_72995_K || !(target instanceof LivingEntity)) {
            return;
        }
        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        if (owner == null) {
            return;
        }
        if (target == owner) {
            return;
        }
        LivingEntity living = (LivingEntity) target;
        // Control is applied only when the caller reports the triggering damage was accepted, but
        // the impact visual and removal happen either way.
        if (triggeringDamageAccepted) {
            CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(
                    owner,
                    living,
                    LASER_CIRCUS_CONTROL_TICKS,
                    living.func_213303_ch(),
                    STORM_CONTROL_SOURCE);
        }
        spawnLaserImpact(projectile.field_70170_p, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_(), 1.0F);
        projectile.func_70106_y();
    }

    /**
     * Block hit: opens an area effect scope around the impact point, roots and silences eligible
     * targets in range, then shows the impact and removes the projectile.
     */
    public static void applyLaserBlockImpact(StormJutsuProjectiles.LaserCircusProjectile projectile, double x, double y, double z) {
        if (projectile == null || projectile.field_70170_p.field_72995_K) {
            return;
        }
        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        if (owner == null) {
            return;
        }

        // Outside a ServerWorld the area step is skipped and only the visual and removal below
        // run.
        if (projectile.field_70170_p instanceof ServerWorld) {
            Vector3d center = new Vector3d(x, y, z);
            // A zero-size box at the centre grown by 4 on every side, an 8-block cube that matches
            // the box built explicitly below.
            AxisAlignedBB area = new AxisAlignedBB(center, center).func_186662_g(LASER_CIRCUS_BLOCK_RADIUS);
            try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea((ServerWorld) projectile.field_70170_p,
                    LASER_CIRCUS_REQUIREMENT_ID, projectile, area, center)) {
                // If another system absorbs the area effect, the projectile is removed with no
                // control and no impact visual.
                if (JutsuEffectContext.current().tryAbsorb()) {
                    projectile.func_70106_y();
                    return;
                }
                AxisAlignedBB box = new AxisAlignedBB(x - LASER_CIRCUS_BLOCK_RADIUS, y - LASER_CIRCUS_BLOCK_RADIUS, z - LASER_CIRCUS_BLOCK_RADIUS,
                        x + LASER_CIRCUS_BLOCK_RADIUS, y + LASER_CIRCUS_BLOCK_RADIUS, z + LASER_CIRCUS_BLOCK_RADIUS);
                // Candidates must pass isValidStormTarget, and each must also not be suppressed by
                // DeepForestAreaControlSystem and have area line of effect from the impact point.
                for (LivingEntity target : MultipartCombatTargets.livingEntities(projectile.field_70170_p, box,
                        candidate -> isValidStormTarget(owner, candidate))) {
                    if (!DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) projectile.field_70170_p, target, owner)
                            && JutsuRadialCombat.hasAreaLineOfEffect(projectile.field_70170_p, center, target)) {
                        // Applies 35 ticks of root and silence; no damage call is made for the
                        // laser area here.
                        CombatControlStatusSystem.tryRootAndSilenceFrom(owner, target, 35, target.func_213303_ch(), STORM_CONTROL_SOURCE);
                    }
                }
            }
        }
        spawnLaserImpact(projectile.field_70170_p, x, y, z, 0.75F);
        projectile.func_70106_y();
    }

    /**
     * Per-tick hook for laser projectiles; on the server a projectile whose owner is no longer
     * live returns at once, with no settings reapplied and no age check.
     */
    public static void tickLaserProjectile(StormJutsuProjectiles.LaserCircusProjectile projectile) {
        if (projectile == null) {
            return;
        }
        if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
            return;
        }

        // Pickup status and func_189654_d(true) are reset every tick, not only at spawn.
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        projectile.func_189654_d(true);
        JutsuClientParticleTrail.spawn(projectile, StormParticleParticle.particle, 4, 0.16D, 0.05D);
        // The age check runs only on the server; with a limit of 200, a projectile is removed on
        // the tick its age reaches 201.
        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa > PROJECTILE_MAX_LIFE_TICKS) {
            projectile.func_70106_y();
        }
    }

    /**
     * directHardControlPreEvaluated tells the shared impact code that the caller already ran the
     * wood-clone check for directTarget, so it is not repeated.
     */
    public static void applyBlackHuntingEntityImpact(StormJutsuProjectiles.BlackHuntingProjectile projectile, Entity directTarget,
            boolean directHardControlPreEvaluated) {
        if (projectile == null || projectile.field_70170_p.field_72995_K) {
            return;
        }
        // Entity hits use the projectile's own position and the smaller 2-block radius, with 15
        // area damage.
        applyBlackHuntingImpact(projectile, projectile.func_226277_ct_(), projectile.func_226278_cu_(), projectile.func_226281_cx_(),
                BLACK_HUNTING_ENTITY_RADIUS, BLACK_HUNTING_AOE_DAMAGE, directTarget, directHardControlPreEvaluated);
    }

    public static void applyBlackHuntingBlockImpact(StormJutsuProjectiles.BlackHuntingProjectile projectile, double x, double y, double z) {
        if (projectile == null || projectile.field_70170_p.field_72995_K) {
            return;
        }
        // Block hits pass a null direct target, so an absorbed area effect hits no one; the radius
        // is 4 instead of 2.
        applyBlackHuntingImpact(projectile, x, y, z, BLACK_HUNTING_BLOCK_RADIUS, BLACK_HUNTING_AOE_DAMAGE, null, false);
    }

    /**
     * Same tick routine as the laser, with the black storm particle and a wider, faster trail.
     */
    public static void tickBlackHuntingProjectile(StormJutsuProjectiles.BlackHuntingProjectile projectile) {
        if (projectile == null) {
            return;
        }
        if (!projectile.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
            return;
        }

        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        projectile.func_189654_d(true);
        JutsuClientParticleTrail.spawn(projectile, BlackStormParticleParticle.particle, 4, 0.3D, 0.08D);
        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa > PROJECTILE_MAX_LIFE_TICKS) {
            projectile.func_70106_y();
        }
    }

    /**
     * Spawns count projectiles from just below the caster's eye; the direction is normalised, with
     * func_70040_Z as the fallback when it cannot be.
     */
    private static void spawnLaserCircusVolley(World world, LivingEntity caster, Vector3d direction, int count, int seed) {
        if (world == null || world.field_72995_K || caster == null) {
            return;
        }

        Vector3d safeDirection = LightningBallCastHelper.safeNormalize(direction, caster.func_70040_Z());
        for (int i = 0; i < count; i++) {
            StormJutsuProjectiles.LaserCircusProjectile projectile =
                    new StormJutsuProjectiles.LaserCircusProjectile(StormJutsuProjectiles.LASER_CIRCUS, caster, world);
            // Each projectile is tied to the caster here; the impact and tick methods later look
            // that owner up through JutsuOwnerLifecycle.
            projectile.func_212361_a(caster);
            projectile.func_174810_b(true);
            projectile.func_70243_d(false);
            projectile.func_70239_b(LASER_CIRCUS_DAMAGE);
            projectile.func_70240_a(0);
            projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
            projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1D, caster.func_226281_cx_());
            projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c,
                    LASER_CIRCUS_SPEED, LASER_CIRCUS_INACCURACY);
            world.func_217376_c(projectile);
        }
    }

    /**
     * count <= 0 spawns nothing; count 1 fires only the immediate shot and schedules no task.
     */
    private static void spawnBlackHuntingBurst(LivingEntity caster, int count, int delayTicks) {
        if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K || count <= 0) {
            return;
        }

        // The first shot fires immediately; the rest are scheduled at the given delay.
        spawnBlackHuntingProjectile(caster.field_70170_p, caster, caster.func_70040_Z(), caster.func_70681_au().nextInt());
        if (count > 1) {
            // Schedules count - 1 further shots; the task stores the caster's UUID, not the
            // entity, and the cast only reaches here on a server, which the ServerWorld cast
            // relies on.
            new DelayedBlackHuntingBurst(count - 1, delayTicks)
                    .start((ServerWorld) caster.field_70170_p, caster.func_110124_au());
        }
    }

    /**
     * Single-shot version of the volley setup, using Black Hunting damage, speed and inaccuracy,
     * and 1 instead of 0 in func_70240_a.
     */
    private static void spawnBlackHuntingProjectile(World world, LivingEntity caster, Vector3d direction, int seed) {
        if (world == null || world.field_72995_K || caster == null) {
            return;
        }
        Vector3d safeDirection = LightningBallCastHelper.safeNormalize(direction, caster.func_70040_Z());
        StormJutsuProjectiles.BlackHuntingProjectile projectile =
                new StormJutsuProjectiles.BlackHuntingProjectile(StormJutsuProjectiles.BLACK_HUNTING, caster, world);
        projectile.func_212361_a(caster);
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_70239_b(BLACK_HUNTING_DAMAGE);
        projectile.func_70240_a(1);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        projectile.func_70107_b(caster.func_226277_ct_(), caster.func_226280_cw_() - 0.1D, caster.func_226281_cx_());
        projectile.func_70186_c(safeDirection.field_72450_a, safeDirection.field_72448_b, safeDirection.field_72449_c,
                BLACK_HUNTING_SPEED, BLACK_HUNTING_INACCURACY);
        world.func_217376_c(projectile);
    }

    /**
     * Shared Black Hunting impact: finds eligible targets in a cube of half-width radius, damages
     * each, applies control when the damage is accepted, then sends the visual and removes the
     * projectile.
     */
    private static void applyBlackHuntingImpact(StormJutsuProjectiles.BlackHuntingProjectile projectile, double x, double y, double z, double radius,
            float damage, Entity directTarget, boolean directHardControlPreEvaluated) {
        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        if (owner == null) {
            return;
        }

        if (projectile.field_70170_p instanceof ServerWorld) {
            ServerWorld world = (ServerWorld) projectile.field_70170_p;
            Vector3d center = new Vector3d(x, y, z);
            // With radius 2 at (10, 64, 10) the box runs from (8, 62, 8) to (12, 66, 12).
            AxisAlignedBB box = new AxisAlignedBB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
            JutsuEffectContext.Context areaContext;
            // The area context is captured inside a short scope so it can be re-entered for each
            // non-direct target below.
            try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(world, BLACK_HUNTING_REQUIREMENT_ID, projectile, box, center)) {
                areaContext = JutsuEffectContext.current();
            }
            // One absorption check for the whole area; if it succeeds, only directTarget is still
            // processed.
            boolean areaAbsorbed = areaContext.tryAbsorb();
            for (LivingEntity target : MultipartCombatTargets.livingEntities(world, box, candidate -> isValidStormTarget(owner, candidate))) {
                // An absorbed area effect still lets the direct hit through.
                if (areaAbsorbed && target != directTarget) {
                    continue;
                }
                // The direct target gets its own direct-effect scope keyed to the projectile's
                // UUID; every other target re-enters the shared area context.
                try (JutsuEffectContext.Scope ignored = target == directTarget
                        ? JutsuEffectContext.enterDirect(BLACK_HUNTING_REQUIREMENT_ID, projectile.func_110124_au(), owner)
                        : JutsuEffectContext.enter(areaContext)) {
                    // continue inside the try still closes the scope, so skipped targets do not
                    // leave a context open.
                    if (DeepForestAreaControlSystem.isTargetSuppressed(world, target, owner)) {
                        continue;
                    }
                    if (!JutsuRadialCombat.hasAreaLineOfEffect(world, center, target)) {
                        continue;
                    }

                    boolean alreadyEvaluated = directHardControlPreEvaluated && target == directTarget;
                    // Three cases: already checked by the caller gives NOT_APPLICABLE; if control
                    // would not be gained before the wood clone, also NOT_APPLICABLE; otherwise
                    // the wood clone system decides whether to intercept.
                    YamatoWoodClonePassiveSystem.HardControlInterception interception = alreadyEvaluated
                            ? YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE
                            : (!CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(owner, target,
                                    BLACK_HUNTING_CONTROL_TICKS, STORM_CONTROL_SOURCE)
                                    ? YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE
                                    : YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(
                                            owner, target, STORM_CONTROL_SOURCE));
                    DamageSource burstDamage = ElementalJutsuDamage.forRequirement(BLACK_HUNTING_REQUIREMENT_ID, owner);
                    // An interception that consumes the control attempt skips both damage and
                    // control; otherwise control follows only if the damage call returns true.
                    if (!interception.consumesControlAttempt() && target.func_70097_a(burstDamage, damage)) {
                        CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(
                                owner, target, BLACK_HUNTING_CONTROL_TICKS, target.func_213303_ch(),
                                STORM_CONTROL_SOURCE, burstDamage);
                    }
                }
            }
            // Visual size is the radius clamped to 0.05 to 16, so radius 2 sends 2.0 and radius 4
            // sends 4.0; the visual is sent even when the area was absorbed.
            JutsuVisualBurstNetwork.send(world, 33, center, new Vector3d(0.0D, 1.0D, 0.0D),
                    (float) Math.max(0.05D, Math.min(16.0D, radius)), 13, world.field_73012_v.nextInt(),
                    96.0D);
        }
        // Removal runs on every path that reaches it, including non-server worlds; only a missing
        // live owner returns earlier and leaves the projectile in place.
        projectile.func_70106_y();
    }

    /**
     * Sends the laser impact visual only in a ServerWorld, with scale clamped to 0.05 to 16, so
     * 1.0 for entity hits and 0.75 for block hits pass unchanged.
     */
    private static void spawnLaserImpact(World world, double x, double y, double z, float scale) {
        if (world instanceof ServerWorld) {
            ServerWorld serverWorld = (ServerWorld) world;
            JutsuVisualBurstNetwork.send(serverWorld, 33, new Vector3d(x, y, z),
                    new Vector3d(0.0D, 1.0D, 0.0D), Math.max(0.05F, Math.min(16.0F, scale)), 14,
                    serverWorld.field_73012_v.nextInt(), 96.0D);
        }
    }

    /**
     * Same aim as castLaserCircusNpc: the vector from 0.75 of the caster's eye height to 0.55 of
     * the target's, not normalised here.
     */
    private static Vector3d getTargetDirection(LivingEntity caster, LivingEntity target) {
        return target == null ? caster.func_70040_Z()
                : target.func_213303_ch().func_72441_c(0.0D, target.func_70047_e() * 0.55D, 0.0D)
                        .func_178788_d(caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.75D, 0.0D));
    }

    /**
     * Rejects null, the owner, entities failing func_70089_S or passing func_175149_v, and pairs
     * blocked by village PvP protection in ShinobiPartyRelations.
     */
    private static boolean isValidStormTarget(Entity owner, LivingEntity target) {
        return target != null && target != owner && target.func_70089_S() && !target.func_175149_v()
                && !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target);
    }

    /**
     * Scheduled task that fires the remaining Black Hunting shots one at a time from the caster's
     * current aim; fired is its only changing state.
     */
    private static final class DelayedBlackHuntingBurst implements JutsuTaskScheduler.Task {
        private final int remainingShots;
        private final int delayTicks;
        private int fired;

        private DelayedBlackHuntingBurst(int remainingShots, int delayTicks) {
            // Negative shot counts become 0 and delays below 1 become 1, so a delay of 0 still
            // spaces shots one tick apart.
            this.remainingShots = Math.max(0, remainingShots);
            this.delayTicks = Math.max(1, delayTicks);
        }

        private void start(ServerWorld world, UUID casterId) {
            JutsuTaskScheduler.schedule(world, casterId, this.delayTicks, this);
        }

        @Override
        public int run(ServerWorld world, Entity caster) {
            // If the scheduler passes a caster that is not a LivingEntity, the task returns -1
            // without firing.
            if (!(caster instanceof LivingEntity)) {
                return -1;
            }
            LivingEntity living = (LivingEntity) caster;
            // Each delayed shot uses the caster's current func_70040_Z, so turning between shots
            // changes where later shots go.
            spawnBlackHuntingProjectile(world, living, living.func_70040_Z(), living.func_70681_au().nextInt());
            this.fired++;
            // With remainingShots 3 and delay 10, runs return 10, 10 and then -1 after the third
            // shot.
            return this.fired >= this.remainingShots ? -1 : this.delayTicks;
        }
    }

}
