/*
 * Casts a lightning jutsu for players and NPCs by spawning a field of lightning entities around
 * the caster and playing cast effects, and also runs a repeating area-damage impact. A player cast
 * checks that the caster is alive, spends chakra, spawns the field and then sets the cooldown. An
 * NPC cast has no chakra cost or cooldown and may first turn to face its target. An impact plays
 * its visuals, applies one damaging pulse at once and schedules the remaining pulses on
 * JutsuTaskScheduler. All pulses of one impact share an ImpactPulseState, so pulse numbering, the
 * visual seed and one-time knockback carry across ticks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class LightningBallCastHelper {
    /**
     * The same id tags the cast requirement, the slowness source, every effect scope and the
     * scheduled area task, so changing it changes how all of them are matched.
     */
    public static final String REQUIREMENT_ID = "lightning_release_lightning_ball";

    public static final double CHAKRA_COST = 45.0D;
    /**
     * At the standard 20 ticks per second, 200 ticks is a 10 second player cooldown.
     */
    public static final int COOLDOWN_TICKS = 200;
    public static final int NPC_COOLDOWN_TICKS = 100;

    public static final float DIRECT_DAMAGE = 5.0F;
    public static final float AOE_DAMAGE = 4.5F;
    /**
     * This radius drives the effect sphere, the square entity query, the per-target distance test,
     * the scheduled task bounds and the knockback falloff.
     */
    public static final double AOE_RADIUS = 3.75D;
    public static final int SLOWNESS_TICKS = 80;
    public static final int SLOWNESS_AMPLIFIER = 2;
    public static final int FIELD_ORB_COUNT = 7;
    public static final int FIELD_DURATION_TICKS = 100;
    public static final double FIELD_ZAP_RANGE = 10.0D;
    public static final double FIELD_CHAIN_RANGE = 5.0D;
    public static final int FIELD_CHAIN_JUMPS = 2;
    public static final float FIELD_PRIMARY_DAMAGE = 1.6F;
    public static final float FIELD_CHAIN_DAMAGE = 0.8F;
    public static final int FIELD_SLOWNESS_TICKS = 32;
    public static final int FIELD_FIRE_INTERVAL_TICKS = 12;
    public static final int IMPACT_PULSE_INTERVAL_TICKS = 3;
    /**
     * The first pulse fires immediately and the other IMPACT_PULSE_COUNT - 1 are scheduled
     * IMPACT_PULSE_INTERVAL_TICKS apart, so with 3 and 3 the pulses land at about ticks 0, 3 and
     * 6.
     */
    public static final int IMPACT_PULSE_COUNT = 3;
    public static final float IMPACT_PULSE_DAMAGE = 1.5F;
    public static final int IMPACT_VFX_DURATION = 22;
    public static final int PULSE_VFX_DURATION = 10;
    public static final double IMPACT_KNOCKBACK = 0.42D;
    /**
     * Knockback strength is IMPACT_KNOCKBACK times a falloff that never drops below this floor, so
     * even a target at the sphere edge is still pushed at 35% strength.
     */
    public static final double IMPACT_KNOCKBACK_MIN_FALLOFF = 0.35D;

    public static final int MAX_LIFE_TICKS = 60;
    public static final float PROJECTILE_SPEED = 2.6F;

    private LightningBallCastHelper() {
    }

    /**
     * Returns false without spending chakra when the player is dead or removed, and returns false
     * without a cooldown when the chakra spend fails; the cooldown is set only after the field has
     * been spawned.
     */
    public static boolean cast(JutsuCastContext castContext) {
        JutsuCastContext context = JutsuCastContext.require(castContext, "Lightning Ball cast", REQUIREMENT_ID);
        ServerPlayerEntity player = context.getPlayer();
        if (!player.func_70089_S() || player.field_70128_L) {
            return false;
        }
        if (!context.spendChakra(CHAKRA_COST)) {
            return false;
        }
        // The player's own random number generator supplies the seed that is passed on to the
        // field entities.
        LightningBallFieldEntities.spawn(player.field_70170_p, player, player.func_70681_au().nextInt());
        context.setCooldown(COOLDOWN_TICKS);
        // Relies on a server player's world being a ServerWorld.
        spawnFieldCastVfx((ServerWorld) player.field_70170_p, player);
        return true;
    }

    /**
     * Returns false for a null caster, a missing or client-side world, or a dead or removed
     * caster. A null target only skips the turn toward it.
     */
    public static boolean castNpc(LivingEntity caster, LivingEntity target) {
        if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K
                || !caster.func_70089_S() || caster.field_70128_L) {
            return false;
        }

        if (target != null) {
            faceTarget(caster, target);
        }
        // Unlike cast, this path spends no chakra and sets no cooldown, so any NPC cooldown must
        // be handled by the caller.
        LightningBallFieldEntities.spawn(caster.field_70170_p, caster, caster.func_70681_au().nextInt());
        spawnFieldCastVfx((ServerWorld) caster.field_70170_p, caster);
        return true;
    }

    /**
     * Turns the caster horizontally toward the target. The angle comes from the arctangent of dz
     * over dx, scaled into degrees and shifted by -90. For example, a target straight ahead on +Z
     * (dx 0, dz 5) gives 90 - 90 = 0.
     */
    private static void faceTarget(LivingEntity caster, LivingEntity target) {
        double dx = target.func_226277_ct_() - caster.func_226277_ct_();
        double dz = target.func_226281_cx_() - caster.func_226281_cx_();
        float yaw = (float) (MathHelper.func_181159_b(dz, dx) * 57.2957763671875D) - 90.0F;
        // All six rotation fields get the same angle, so the current and previous body and head
        // values agree and no turn is left between old and new values.
        caster.field_70177_z = yaw;
        caster.field_70759_as = yaw;
        caster.field_70761_aq = yaw;
        caster.field_70126_B = yaw;
        caster.field_70758_at = yaw;
        caster.field_70760_ar = yaw;
    }

    private static LightningBallProjectiles.LightningBallProjectile spawnProjectile(World world, LivingEntity shooter,
            int visualSeed, float speed, float damage, int knockback, float inaccuracy) {
        LightningBallProjectiles.LightningBallProjectile projectile = new LightningBallProjectiles.LightningBallProjectile(
                LightningBallProjectiles.LIGHTNING_BALL, shooter, world);
        configureProjectile(projectile, shooter, visualSeed, damage, knockback);

        Vector3d look = safeNormalize(shooter.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
        projectile.func_70107_b(shooter.func_226277_ct_() + look.field_72450_a * 0.72D,
                shooter.func_226280_cw_() - 0.12D + look.field_72448_b * 0.08D,
                shooter.func_226281_cx_() + look.field_72449_c * 0.72D);
        projectile.func_70186_c(look.field_72450_a, look.field_72448_b, look.field_72449_c, speed, inaccuracy);
        world.func_217376_c(projectile);
        return projectile;
    }

    private static LightningBallProjectiles.LightningBallProjectile spawnProjectileAtTarget(World world,
            LivingEntity shooter, LivingEntity target, int visualSeed) {
        LightningBallProjectiles.LightningBallProjectile projectile = new LightningBallProjectiles.LightningBallProjectile(
                LightningBallProjectiles.LIGHTNING_BALL, shooter, world);
        configureProjectile(projectile, shooter, visualSeed, DIRECT_DAMAGE, 0);

        Vector3d start = shooter.func_213303_ch().func_72441_c(0.0D, shooter.func_70047_e() * 0.82D, 0.0D);
        Vector3d aim = target.func_213303_ch().func_72441_c(0.0D, target.func_70047_e() * 0.62D, 0.0D).func_178788_d(start);
        Vector3d direction = safeNormalize(aim, shooter.func_70040_Z());
        projectile.func_70107_b(start.field_72450_a + direction.field_72450_a * 0.65D,
                start.field_72448_b + direction.field_72448_b * 0.08D,
                start.field_72449_c + direction.field_72449_c * 0.65D);
        projectile.func_70186_c(direction.field_72450_a, direction.field_72448_b, direction.field_72449_c,
                PROJECTILE_SPEED, 5.0F);
        world.func_217376_c(projectile);
        return projectile;
    }

    private static void configureProjectile(LightningBallProjectiles.LightningBallProjectile projectile, Entity shooter,
            int visualSeed, float damage, int knockback) {
        projectile.func_212361_a(shooter);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        projectile.setLightningBallVisual(visualSeed);
    }

    private static void applyEntityImpact(World world, double x, double y, double z, Entity owner,
            Entity directTarget, Vector3d impactDirection) {
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (liveOwner == null) {
            return;
        }
        if (directTarget instanceof LivingEntity
                && ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(liveOwner, (LivingEntity) directTarget)) {
            return;
        }

        if (directTarget instanceof LivingEntity && directTarget.field_70170_p != null && !directTarget.field_70170_p.field_72995_K) {
            StatusController.applyMovementSlow((LivingEntity) directTarget, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER,
                    REQUIREMENT_ID);
        }
        startImpactEvent(world, x, y, z, liveOwner, impactDirection, 1.0F);
    }

    private static void applyBlockImpact(World world, double x, double y, double z, Entity owner, Vector3d impactDirection) {
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (liveOwner == null) {
            return;
        }
        startImpactEvent(world, x, y, z, liveOwner, impactDirection, 0.9F);
    }

    /**
     * Does nothing off the server or when the owner can no longer be resolved as live. A missing
     * or zero-length direction falls back to straight up.
     */
    private static void startImpactEvent(World world, double x, double y, double z, Entity owner,
            Vector3d impactDirection, float scale) {
        if (!(world instanceof ServerWorld)) {
            return;
        }

        ServerWorld serverWorld = (ServerWorld) world;
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (liveOwner == null) {
            return;
        }

        Vector3d direction = safeNormalize(impactDirection, new Vector3d(0.0D, 1.0D, 0.0D));
        Vector3d center = new Vector3d(x, y, z);
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(serverWorld, REQUIREMENT_ID,
                liveOwner, center, AOE_RADIUS)) {
            // If the scope absorbs the effect, no visual and no pulse happens, and nothing is
            // scheduled.
            if (JutsuEffectContext.current().tryAbsorb()) {
                return;
            }
            ImpactPulseState state = new ImpactPulseState();
            spawnImpact(serverWorld, x, y, z, direction, scale);
            // The first pulse runs now, so the delayed sequence gets one fewer than
            // IMPACT_PULSE_COUNT; with a count of 3, that leaves 2 scheduled pulses that reuse the
            // same state object.
            applyPulse(serverWorld, center, liveOwner, direction, state);
            new DelayedImpactPulseSequence(center, direction, state, IMPACT_PULSE_COUNT - 1)
                    .start(serverWorld, liveOwner.func_110124_au());
        }
    }

    /**
     * Shared by every pulse of one impact. The seed is drawn once so that all pulse visuals derive
     * from a common base, pulsesApplied numbers the pulses from 0, and pushedTargets records who
     * has already been knocked back.
     */
    private static final class ImpactPulseState {
        private final int visualSeed = new Random().nextInt();
        private int pulsesApplied;
        private final Set<UUID> pushedTargets = new HashSet<>();
    }

    /**
     * Scheduled area task that fires the pulses after the first one; its remaining count is
     * decremented in place, so each instance drives exactly one impact.
     */
    private static final class DelayedImpactPulseSequence implements JutsuTaskScheduler.AreaTask {
        private final Vector3d center;
        private final Vector3d direction;
        private final ImpactPulseState state;
        private int remaining;

        private DelayedImpactPulseSequence(Vector3d center, Vector3d direction, ImpactPulseState state,
                int remaining) {
            this.center = center;
            this.direction = direction;
            this.state = state;
            this.remaining = remaining;
        }

        private void start(ServerWorld world, UUID ownerId) {
            JutsuTaskScheduler.schedule(world, ownerId, IMPACT_PULSE_INTERVAL_TICKS, this);
        }

        /**
         * Returns -1 to stop, or the delay before the next run. With remaining at 2, the first run
         * returns 3 and the second returns -1.
         */
        @Override
        public int run(ServerWorld world, Entity owner) {
            applyPulse(world, center, owner, direction, state);
            remaining--;
            return remaining <= 0 ? -1 : IMPACT_PULSE_INTERVAL_TICKS;
        }

        @Override
        public String getAreaRequirementId() {
            return REQUIREMENT_ID;
        }

        /**
         * A cube of side 2 × AOE_RADIUS (7.5 blocks) centred on the impact, which is looser than
         * the sphere that actually deals damage.
         */
        @Override
        public AxisAlignedBB getAreaBounds(ServerWorld world, Entity owner) {
            return new AxisAlignedBB(center, center).func_186662_g(AOE_RADIUS);
        }

        /**
         * Gives a sphere test that is tighter than the cube bounds, so only boxes that really
         * touch the damage sphere count as intersecting.
         */
        @Override
        public Predicate<AxisAlignedBB> getInkFlushIntersection(ServerWorld world, Entity owner) {
            Vector3d pulseCenter = center;
            return candidate -> JutsuEffectContext.sphereIntersects(pulseCenter, AOE_RADIUS, candidate);
        }
    }

    /**
     * Each pulse resolves the owner again and opens its own effect scope, so a pulse is skipped if
     * the owner is gone or that single pulse is absorbed, while the other pulses still run.
     */
    private static void applyPulse(ServerWorld world, Vector3d center, Entity owner, Vector3d direction,
            ImpactPulseState state) {
        if (world == null || center == null || state == null) {
            return;
        }

        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (liveOwner == null) {
            return;
        }

        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(world, REQUIREMENT_ID,
                liveOwner, center, AOE_RADIUS)) {
            if (JutsuEffectContext.current().tryAbsorb()) {
                return;
            }
            DamageSource source = lightningDamage(liveOwner);
            // Post-increment, so the first pulse gets index 0 and the third gets index 2, which
            // the visuals clamp against.
            int pulseIndex = state.pulsesApplied++;
            spawnPulseVisual(world, center, direction, pulseIndex, state.visualSeed);
            // The cube query is only a broad pass; the distance check below trims its corners down
            // to the sphere.
            AxisAlignedBB bounds = new AxisAlignedBB(center.field_72450_a - AOE_RADIUS,
                    center.field_72448_b - AOE_RADIUS, center.field_72449_c - AOE_RADIUS,
                    center.field_72450_a + AOE_RADIUS, center.field_72448_b + AOE_RADIUS,
                    center.field_72449_c + AOE_RADIUS);

            for (LivingEntity target : MultipartCombatTargets.livingEntities(world, bounds,
                    candidate -> candidate != liveOwner && candidate.func_70089_S() && !candidate.func_175149_v())) {
                double distanceSq = MultipartCombatTargets.targetDistanceSquared(target, center);
                // A target must be inside the radius and also have line of effect from the centre,
                // so walls can shield targets that are within range.
                if (distanceSq <= AOE_RADIUS * AOE_RADIUS
                        && JutsuRadialCombat.hasAreaLineOfEffect(world, center, target)) {
                    boolean damaged = attackBypassingLocalIFrames(target, source, IMPACT_PULSE_DAMAGE);
                    if (damaged) {
                        StatusController.applyMovementSlow(target, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER, REQUIREMENT_ID);
                        spawnTargetShock(world, target, center, pulseIndex);
                    }
                    // Set.add returns false for a UUID that is already recorded, so a target hit
                    // by all three pulses is slowed and shocked three times but pushed only on the
                    // first damaging pulse.
                    if (damaged && state.pushedTargets.add(target.func_110124_au())) {
                        // The real distance is passed, not the squared one, because the falloff
                        // divides it by the radius.
                        applyPressureKnockback(target, center, direction, Math.sqrt(distanceSq));
                    }
                }
            }
        }
    }

    /**
     * Clears the hurt-resistance timer so that pulses only 3 ticks apart can land despite the
     * invulnerability window. On a miss, the old value is restored so that a failed hit does not
     * strip protection the target already had.
     */
    private static boolean attackBypassingLocalIFrames(LivingEntity target, DamageSource source, float damage) {
        int previousHurtResistantTime = target.field_70172_ad;
        target.field_70172_ad = 0;
        boolean hit = target.func_70097_a(source, damage);
        if (!hit) {
            target.field_70172_ad = previousHurtResistantTime;
        }
        return hit;
    }

    /**
     * Pushes only horizontally. A target almost exactly on the centre uses the flattened fallback
     * direction instead, and if that is vertical too, safeNormalize falls back to +Z.
     */
    private static void applyPressureKnockback(LivingEntity target, Vector3d center, Vector3d fallback, double distance) {
        Vector3d away = target.func_213303_ch().func_178788_d(center);
        away = new Vector3d(away.field_72450_a, 0.0D, away.field_72449_c);
        if (away.func_189985_c() < 0.000001D) {
            away = new Vector3d(fallback.field_72450_a, 0.0D, fallback.field_72449_c);
        }

        // For example, at distance 0 the falloff is 1.0 and the push is 0.42. At distance 3, 1 -
        // 3/3.75 = 0.2 is raised to 0.35, which gives a push of 0.147 and a lift of 0.028.
        double falloff = Math.max(IMPACT_KNOCKBACK_MIN_FALLOFF, 1.0D - distance / AOE_RADIUS);
        Vector3d push = safeNormalize(away, new Vector3d(0.0D, 0.0D, 1.0D))
                .func_186678_a(IMPACT_KNOCKBACK * falloff);
        target.func_70024_g(push.field_72450_a, 0.08D * falloff, push.field_72449_c);
        target.field_70133_I = true;
    }

    private static void spawnPulseVisual(ServerWorld world, Vector3d center, Vector3d direction, int pulseIndex,
            int visualSeed) {
        if (world == null || center == null) {
            return;
        }

        // Clamped to the range 0 to 2, so a pulse index outside the expected range still yields
        // valid scales.
        int safePulse = Math.max(0, Math.min(IMPACT_PULSE_COUNT - 1, pulseIndex));
        // Each later pulse shrinks by 8% and shortens by a tick, never below 6 ticks. For pulse 2
        // this gives a radius of 3.75 × 0.84 = 3.15, a duration of 8 and a volume of (0.28 - 0.07)
        // × 0.5 = 0.105.
        float radiusScale = 1.0F - safePulse * 0.08F;
        int duration = Math.max(6, PULSE_VFX_DURATION - safePulse);
        Vector3d safeDirection = safeNormalize(direction, new Vector3d(0.0D, 1.0D, 0.0D));
        LightningStyleVfxEntity.spawn(world, 6, center,
                center.func_178787_e(safeDirection), (float) AOE_RADIUS * radiusScale, duration,
                visualSeed ^ (safePulse * 9176) ^ world.field_73012_v.nextInt());
        world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
                SoundEvents.field_187752_dd, SoundCategory.PLAYERS, (0.28F - safePulse * 0.035F) * 0.5F,
                1.64F + world.field_73012_v.nextFloat() * 0.24F);
        JutsuVisualBurstNetwork.send(world, 19, center,
                safeDirection, radiusScale, safePulse, visualSeed ^ (safePulse * 9176), 96.0D);
    }

    private static void spawnTargetShock(ServerWorld world, LivingEntity target, Vector3d impactCenter,
            int pulseIndex) {
        if (world == null || target == null || impactCenter == null) {
            return;
        }

        // Points away from the impact centre, and falls back to where the target is looking when
        // the target sits on the centre.
        Vector3d away = safeNormalize(target.func_213303_ch().func_178788_d(impactCenter),
                target.func_70040_Z());
        int safePulse = Math.max(0, Math.min(IMPACT_PULSE_COUNT - 1, pulseIndex));
        // Placed at 45% of the target's height but never lower than 0.35, so very short entities
        // still get the shock above their feet.
        Vector3d center = target.func_213303_ch()
                .func_72441_c(0.0D, Math.max(0.35D, target.func_213302_cg() * 0.45D), 0.0D);
        JutsuVisualBurstNetwork.send(world, 20,
                center, away, MathHelper.func_76131_a(target.func_213302_cg(), 0.5F, 4.0F),
                safePulse, world.field_73012_v.nextInt(), 64.0D);
    }

    /**
     * Does nothing unless the world is a ServerWorld. The visual radius uses the raw scale, while
     * the network burst clamps the scale to between 0.05 and 16. At a scale of 1.0 the radius is
     * 3.75 and the two sounds play at volumes 0.34 and 0.11.
     */
    public static void spawnImpact(World world, double x, double y, double z, Vector3d impactDirection, float scale) {
        if (!(world instanceof ServerWorld)) {
            return;
        }

        ServerWorld serverWorld = (ServerWorld) world;
        Random random = serverWorld.field_73012_v;
        Vector3d direction = safeNormalize(impactDirection, new Vector3d(0.0D, 1.0D, 0.0D));
        Vector3d origin = new Vector3d(x, y, z);
        // The burst is nudged 0.035 along the direction, so it starts just off the surface it hit.
        double impactX = x + direction.field_72450_a * 0.035D;
        double impactY = y + direction.field_72448_b * 0.035D;
        double impactZ = z + direction.field_72449_c * 0.035D;
        LightningStyleVfxEntity.spawn(serverWorld, 5, origin,
                origin.func_178787_e(direction), (float) AOE_RADIUS * scale, IMPACT_VFX_DURATION,
                random.nextInt());
        JutsuVisualBurstNetwork.send(serverWorld, 21,
                new Vector3d(impactX, impactY, impactZ), direction,
                MathHelper.func_76131_a(scale, 0.05F, 16.0F), 0, random.nextInt(), 96.0D);

        serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_187752_dd, SoundCategory.PLAYERS,
                0.34F * scale, 1.12F + random.nextFloat() * 0.18F);
        serverWorld.func_184148_a(null, x, y, z, SoundEvents.field_206940_M, SoundCategory.PLAYERS,
                0.11F * scale, 1.86F + random.nextFloat() * 0.16F);
    }

    private static void spawnMuzzle(ServerWorld world, LivingEntity shooter) {
        Vector3d look = safeNormalize(shooter.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
        double x = shooter.func_226277_ct_() + look.field_72450_a * 0.58D;
        double y = shooter.func_226280_cw_() - 0.08D + look.field_72448_b * 0.08D;
        double z = shooter.func_226281_cx_() + look.field_72449_c * 0.58D;
        Vector3d origin = new Vector3d(x, y, z);
        LightningStyleVfxEntity.spawn(world, 4, origin,
                origin.func_178787_e(look), 1.25F, 9, world.field_73012_v.nextInt());
        JutsuVisualBurstNetwork.send(world, 22, origin,
                look, 1.0F, 0, world.field_73012_v.nextInt(), 64.0D);
    }

    /**
     * The visual entity is spawned on every path that gets past the null check; only the sounds
     * and the burst depend on the private viewer checks below.
     */
    private static void spawnFieldCastVfx(ServerWorld world, LivingEntity caster) {
        if (world == null || caster == null) {
            return;
        }

        Vector3d center = LightningBallFieldEntities.getOwnerFieldCenter(caster);
        LightningStyleVfxEntity.spawn(world, 9, center,
                center.func_72441_c(0.0D, 1.0D, 0.0D), 4.6F, 14, world.field_73012_v.nextInt());
        // The pitches and the seed are drawn once before branching, so whichever path runs uses
        // the same values.
        float powerPitch = 1.84F + world.field_73012_v.nextFloat() * 0.12F;
        float impactPitch = 1.70F + world.field_73012_v.nextFloat() * 0.18F;
        int seed = world.field_73012_v.nextInt();
        ServerPlayerEntity privateViewer =
                ClanMissionSystem.getItachiNightPrivateViewerForSource(caster);
        // When the mission system names a private viewer, the sounds and the burst go to that
        // player alone by direct packet, and nothing is broadcast.
        if (privateViewer != null) {
            privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                    SoundEvents.field_206941_N, SoundCategory.PLAYERS, center.field_72450_a, center.field_72448_b,
                    center.field_72449_c, 0.18F, powerPitch));
            privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                    SoundEvents.field_187752_dd, SoundCategory.PLAYERS, center.field_72450_a, center.field_72448_b,
                    center.field_72449_c, 0.24F, impactPitch));
            JutsuVisualBurstNetwork.sendTo(privateViewer, 23,
                    center, new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, 0, seed);
            return;
        }
        // A private source with no viewer gets no sounds and no burst at all.
        if (ClanMissionSystem.isItachiNightPrivateSource(caster)) {
            return;
        }

        world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
                SoundEvents.field_206941_N, SoundCategory.PLAYERS, 0.18F, powerPitch);
        world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c,
                SoundEvents.field_187752_dd, SoundCategory.PLAYERS, 0.24F, impactPitch);
        // The public path sends the burst within 96 blocks, the same range used for impact and
        // pulse bursts.
        JutsuVisualBurstNetwork.send(world, 23,
                center, new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, 0, seed, 96.0D);
    }

    /**
     * Delegates to ElementalJutsuDamage, so every pulse draws its damage source from that one
     * place with the live owner.
     */
    public static DamageSource lightningDamage(Entity owner) {
        return ElementalJutsuDamage.lightningBall(owner);
    }

    /**
     * Returns the unit vector of value. A null value, or one with a squared length below 1e-6,
     * uses the normalized fallback instead, and a degenerate fallback gives +Z. For example,
     * (0,0,0) with a fallback of (0,2,0) returns (0,1,0).
     */
    public static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        if (value == null || value.func_189985_c() < 0.000001D) {
            return fallback == null || fallback.func_189985_c() < 0.000001D
                    ? new Vector3d(0.0D, 0.0D, 1.0D)
                    : fallback.func_72432_b();
        }
        return value.func_72432_b();
    }
}
