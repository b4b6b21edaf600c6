/*
 * Runs the server side of two Black Lightning casts. Lightning Bolt spends chakra, fires one fast
 * projectile, then schedules a volley of slower bolts keyed to the caster's UUID; a bolt that
 * strikes a living entity scatters fifteen short-lived shards from that target. Thunder Cloud
 * Inner Wave fires one projectile whose impact may root and silence the struck target and starts
 * an eight-stage pulse sequence at the impact point, each pulse sweeping a cube around it. The
 * tick methods reapply projectile flags, draw trails and expire projectiles by age, and every
 * spawn passes through the validate and configure helpers first.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.particle.BlackStormParticleParticle;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/** Black Lightning projectile and Thunder Cloud Inner Wave cast helper. */
public final class BlackLightningJutsuCastHelper {
    /**
     * Shared key for the Thunder Cloud cast: it gates the cast, names the area for suppression
     * checks, effect scopes and scheduled pulses, and selects the pulse damage source.
     */
    public static final String THUNDER_CLOUD_REQUIREMENT_ID = "black_lightning_thunder_cloud_inner_wave";
    /**
     * Requirement key passed to JutsuCastContext.require for Lightning Bolt.
     */
    public static final String LIGHTNING_BOLT_REQUIREMENT_ID = "black_lightning_lightning_bolt";

    /**
     * Chakra is spent before anything spawns; a failed spend ends the cast with false and sets no
     * cooldown.
     */
    public static final double THUNDER_CLOUD_CHAKRA_COST = 250.0D;
    public static final double LIGHTNING_BOLT_CHAKRA_COST = 200.0D;
    /**
     * Cooldowns in ticks, set only after chakra is spent and the first projectile has spawned.
     */
    public static final int THUNDER_CLOUD_COOLDOWN_TICKS = 150;
    public static final int LIGHTNING_BOLT_COOLDOWN_TICKS = 800;

    /**
     * Age limits in ticks, checked only on the server by the tick methods; the 100-tick limit
     * covers primary projectiles, volley bolts included, and the 60-tick one covers hit shards.
     */
    public static final int PRIMARY_PROJECTILE_MAX_LIFE_TICKS = 100;
    public static final int HIT_PROJECTILE_MAX_LIFE_TICKS = 60;
    /**
     * Speed of each cast's first projectile; volley bolts use the slower
     * LIGHTNING_BOLT_VOLLEY_SPEED.
     */
    public static final float PRIMARY_PROJECTILE_SPEED = 2.0F;
    public static final float LIGHTNING_BOLT_VOLLEY_SPEED = 1.0F;
    public static final float LIGHTNING_BOLT_DAMAGE = 5.0F;
    /**
     * Ten volley bolts, one every 10 ticks starting 10 ticks after the cast, so the last fires 100
     * ticks in; with the first shot a full cast fires 11 bolts.
     */
    public static final int LIGHTNING_BOLT_VOLLEY_COUNT = 10;
    public static final int LIGHTNING_BOLT_VOLLEY_INTERVAL_TICKS = 10;
    /**
     * Shard count per bolt hit; shards move at speed 0.05 and are shot with the inaccuracy value
     * 500.
     */
    public static final int LIGHTNING_BOLT_HIT_BURST_COUNT = 15;
    public static final float LIGHTNING_BOLT_HIT_SPEED = 0.05F;
    public static final float LIGHTNING_BOLT_HIT_INACCURACY = 500F;

    public static final float THUNDER_CLOUD_DAMAGE = 5.0F;
    public static final int THUNDER_CLOUD_KNOCKBACK = 5;
    /**
     * Root and silence length in ticks for the directly struck target; pulse hits use 25 ticks
     * instead.
     */
    public static final int THUNDER_CLOUD_CONTROL_TICKS = 100;
    /**
     * Delay before the first pulse and between pulses; with eight stages the pulses land 5, 10 and
     * on up to 40 ticks after impact.
     */
    public static final int THUNDER_CLOUD_PULSE_INTERVAL_TICKS = 5;
    /**
     * Half-width of the axis-aligned cube each pulse sweeps, so the box is 10 blocks per side and
     * its corners lie farther than 5 blocks from the center.
     */
    public static final double THUNDER_CLOUD_RADIUS = 5.0D;

    /**
     * Source tag sent with every root, silence and wood-clone interception request made here.
     */
    static final String BLACK_LIGHTNING_CONTROL_SOURCE = "black_lightning";

    // Damage per pulse stage; zero-damage stages still apply root and silence.
    private static final float[] THUNDER_CLOUD_PULSE_DAMAGE = {
            0.0F, 25.0F, 0.0F, 0.0F, 10.0F, 0.0F, 0.0F, 5.0F
    };

    private BlackLightningJutsuCastHelper() {
    }

    /**
     * Spends chakra, fires one bolt along the player's func_70040_Z vector at speed 2 with no
     * knockback or spread, then schedules the volley and the cooldown; returns false, with nothing
     * spawned, only when the spend fails.
     */
    public static boolean castLightningBolt(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(
                context, "Lightning Bolt cast", LIGHTNING_BOLT_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!castContext.spendChakra(LIGHTNING_BOLT_CHAKRA_COST)) {
            return false;
        }

        spawnLightningBoltProjectile(
                player.field_70170_p,
                player,
                player.func_70040_Z(),
                PRIMARY_PROJECTILE_SPEED,
                LIGHTNING_BOLT_DAMAGE,
                0,
                0F);
        // The volley is keyed by the caster's UUID, so each later bolt starts from the caster's
        // position and facing at that tick, not at cast time.
        new DelayedLightningBoltVolley(LIGHTNING_BOLT_VOLLEY_COUNT).start(
                (ServerWorld) player.field_70170_p, player.func_110124_au());
        castContext.setCooldown(LIGHTNING_BOLT_COOLDOWN_TICKS);
        // Cast sound at the player's position; the two casts differ only in volume and pitch.
        playCastSound(player.field_70170_p, player.func_226277_ct_(),
                player.func_226280_cw_(), player.func_226281_cx_(),
                0.75F, 0.82F);
        return true;
    }

    /**
     * Same spend-then-spawn order as castLightningBolt, but one projectile with knockback 5 and no
     * follow-up task; its effects come from applyThunderCloudEntityImpact.
     */
    public static boolean castThunderCloudInnerWave(JutsuCastContext context) {
        JutsuCastContext castContext = JutsuCastContext.require(
                context, "Thunder Cloud Inner Wave cast", THUNDER_CLOUD_REQUIREMENT_ID);
        ServerPlayerEntity player = castContext.getPlayer();
        if (!castContext.spendChakra(THUNDER_CLOUD_CHAKRA_COST)) {
            return false;
        }

        spawnThunderCloudProjectile(
                player.field_70170_p,
                player,
                player.func_70040_Z(),
                PRIMARY_PROJECTILE_SPEED,
                THUNDER_CLOUD_DAMAGE,
                THUNDER_CLOUD_KNOCKBACK,
                0F);
        castContext.setCooldown(THUNDER_CLOUD_COOLDOWN_TICKS);
        playCastSound(player.field_70170_p, player.func_226277_ct_(),
                player.func_226280_cw_(), player.func_226281_cx_(),
                0.92F, 0.55F);
        return true;
    }

    /**
     * Validates before building anything, so an unregistered entity type or a bad world throws
     * with no entity created; both the first shot and each volley bolt come through here.
     */
    public static BlackLightningProjectiles.LightningBoltProjectile spawnLightningBoltProjectile(
            World world,
            LivingEntity shooter,
            Vector3d direction,
            float speed,
            float damage,
            int knockback,
            float inaccuracy) {
        validateLightningBoltCast(world, shooter);
        // A direction that safeNormalize cannot use falls back to the shooter's own func_70040_Z
        // vector.
        Vector3d safeDirection = LightningBallCastHelper.safeNormalize(
                direction, shooter.func_70040_Z());

        BlackLightningProjectiles.LightningBoltProjectile projectile =
                new BlackLightningProjectiles.LightningBoltProjectile(
                        BlackLightningProjectiles.LIGHTNING_BOLT, shooter, world);
        configurePrimaryProjectile(projectile, shooter, damage, knockback);
        // Spawn point is 0.1 below the shooter's func_226280_cw_ height, at its x and z.
        projectile.func_70107_b(shooter.func_226277_ct_(),
                shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
        projectile.func_70186_c(
                safeDirection.field_72450_a,
                safeDirection.field_72448_b,
                safeDirection.field_72449_c,
                speed,
                inaccuracy);
        // Added to the world only after owner, damage and motion are set, so its first tick
        // already has them.
        world.func_217376_c(projectile);
        return projectile;
    }

    /**
     * Mirror of spawnLightningBoltProjectile for the Thunder Cloud entity type, with its own
     * validation.
     */
    public static BlackLightningProjectiles.ThunderCloudInnerWaveProjectile spawnThunderCloudProjectile(
            World world,
            LivingEntity shooter,
            Vector3d direction,
            float speed,
            float damage,
            int knockback,
            float inaccuracy) {
        validateThunderCloudCast(world, shooter);
        Vector3d safeDirection = LightningBallCastHelper.safeNormalize(
                direction, shooter.func_70040_Z());

        BlackLightningProjectiles.ThunderCloudInnerWaveProjectile projectile =
                new BlackLightningProjectiles.ThunderCloudInnerWaveProjectile(
                        BlackLightningProjectiles.THUNDER_CLOUD_INNER_WAVE, shooter, world);
        configurePrimaryProjectile(projectile, shooter, damage, knockback);
        projectile.func_70107_b(shooter.func_226277_ct_(),
                shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
        projectile.func_70186_c(
                safeDirection.field_72450_a,
                safeDirection.field_72448_b,
                safeDirection.field_72449_c,
                speed,
                inaccuracy);
        world.func_217376_c(projectile);
        return projectile;
    }

    /**
     * Does nothing on the client or when the owner is no longer live, and in those cases the bolt
     * is not removed here; a living target gets the shard burst, any other target just removes the
     * bolt.
     */
    public static void applyLightningBoltEntityImpact(
            BlackLightningProjectiles.LightningBoltProjectile projectile, Entity directTarget) {
        if (projectile == null || projectile.field_70170_p == null
                || projectile.field_70170_p.field_72995_K) {
            return;
        }
        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        if (owner == null) {
            return;
        }
        if (directTarget instanceof LivingEntity) {
            spawnLightningBoltHitBurst(projectile.field_70170_p, owner, (LivingEntity) directTarget);
        }
        projectile.func_70106_y();
    }

    /**
     * triggeringDamageAccepted reports whether the projectile's own hit landed; only then is the
     * struck target rooted and silenced for 100 ticks, while the pulse sequence starts either way.
     */
    public static void applyThunderCloudEntityImpact(
            BlackLightningProjectiles.ThunderCloudInnerWaveProjectile projectile,
            Entity directTarget, boolean triggeringDamageAccepted) {
        if (projectile == null || projectile.field_70170_p == null
                || projectile.field_70170_p.field_72995_K) {
            return;
        }
        Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(projectile);
        if (owner == null) {
            return;
        }

        double x = projectile.func_226277_ct_();
        double y = projectile.func_226278_cu_();
        double z = projectile.func_226281_cx_();
        // A suppressed impact point cancels all effects: no control, particles or pulses, only
        // removal.
        if (DeepForestAreaControlSystem.isAreaImpactSuppressed(
                projectile.field_70170_p, new Vector3d(x, y, z),
                THUNDER_CLOUD_REQUIREMENT_ID, owner)) {
            projectile.func_70106_y();
            return;
        }

        // Validity is judged against the live owner, so the owner itself and party-protected
        // entities are not controlled here.
        if (triggeringDamageAccepted && directTarget instanceof LivingEntity
                && isValidTarget(owner, (LivingEntity) directTarget)) {
            CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(owner, directTarget, THUNDER_CLOUD_CONTROL_TICKS,
                    directTarget.func_213303_ch(), BLACK_LIGHTNING_CONTROL_SOURCE);
        }
        // Impact burst uses count 100, which spawnThunderCloudParticles turns into scale 100 / 40
        // = 2.5.
        spawnThunderCloudParticles(projectile.field_70170_p, x, y, z, false, 100);
        // Pulses are anchored to the impact coordinates and keyed by the owner's UUID, so they
        // keep running after this projectile is removed.
        new ThunderCloudPulseSequence(x, y, z).start(
                (ServerWorld) projectile.field_70170_p, owner.func_110124_au());
        projectile.func_70106_y();
    }

    /**
     * Runs on both sides and reapplies two of the settings configurePrimaryProjectile makes; on
     * the server an ownerless bolt returns before the trail and age check, while the client skips
     * the owner lookup.
     */
    public static void tickLightningBoltProjectile(
            BlackLightningProjectiles.LightningBoltProjectile projectile) {
        if (projectile == null || projectile.field_70170_p == null) {
            return;
        }
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        if (!projectile.field_70170_p.field_72995_K
                && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
            return;
        }
        // Five trail particles per call; the hit shard uses one with smaller spreads.
        JutsuClientParticleTrail.spawn(projectile,
                BlackStormParticleParticle.particle, 5, 0.10D, 0.04D);
        // Age expiry is server-only; at 100 ticks the bolt is removed.
        if (!projectile.field_70170_p.field_72995_K
                && projectile.field_70173_aa >= PRIMARY_PROJECTILE_MAX_LIFE_TICKS) {
            projectile.func_70106_y();
        }
    }

    /**
     * Same flow as tickLightningBoltProjectile but with a single trail particle and the shorter
     * 60-tick life.
     */
    public static void tickLightningBoltHitProjectile(
            BlackLightningProjectiles.LightningBoltHitProjectile projectile) {
        if (projectile == null || projectile.field_70170_p == null) {
            return;
        }
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        if (!projectile.field_70170_p.field_72995_K
                && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
            return;
        }
        JutsuClientParticleTrail.spawn(projectile,
                BlackStormParticleParticle.particle, 1, 0.08D, 0.03D);
        if (!projectile.field_70170_p.field_72995_K
                && projectile.field_70173_aa >= HIT_PROJECTILE_MAX_LIFE_TICKS) {
            projectile.func_70106_y();
        }
    }

    /**
     * Draws no trail, unlike the bolt ticks; only the reapplied settings, the owner check and the
     * 100-tick server expiry apply.
     */
    public static void tickThunderCloudProjectile(
            BlackLightningProjectiles.ThunderCloudInnerWaveProjectile projectile) {
        if (projectile == null || projectile.field_70170_p == null) {
            return;
        }
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        if (!projectile.field_70170_p.field_72995_K
                && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
            return;
        }
        if (!projectile.field_70170_p.field_72995_K
                && projectile.field_70173_aa >= PRIMARY_PROJECTILE_MAX_LIFE_TICKS) {
            projectile.func_70106_y();
        }
    }

    /**
     * Shared setup for every projectile spawned here, hit shards included, which receive their
     * owner only through this call because their constructor takes no shooter. A null projectile
     * throws IllegalArgumentException; damage and knockback come from the caller and pickup is set
     * to DISALLOWED.
     */
    private static void configurePrimaryProjectile(
            AbstractArrowEntity projectile, Entity shooter, float damage, int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("Black Lightning projectile cannot be null.");
        }
        projectile.func_212361_a(shooter);
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_189654_d(true);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
    }

    /**
     * A missing shard entity type throws before any other check, even on the client; otherwise a
     * null world, a client world or a null target returns quietly.
     */
    private static void spawnLightningBoltHitBurst(World world, Entity owner, LivingEntity target) {
        if (world == null || world.field_72995_K || target == null
                || BlackLightningProjectiles.LIGHTNING_BOLT_HIT == null) {
            if (BlackLightningProjectiles.LIGHTNING_BOLT_HIT == null) {
                throw new IllegalStateException("Lightning Bolt hit projectile entity type is not registered.");
            }
            return;
        }
        // All 15 shards start at the target's position and share its func_70040_Z vector, so any
        // difference in their paths comes from the inaccuracy argument of 500.
        Vector3d look = target.func_70040_Z();
        for (int i = 0; i < LIGHTNING_BOLT_HIT_BURST_COUNT; i++) {
            BlackLightningProjectiles.LightningBoltHitProjectile projectile =
                    new BlackLightningProjectiles.LightningBoltHitProjectile(
                            BlackLightningProjectiles.LIGHTNING_BOLT_HIT, world);
            // Shards deal the bolt damage of 5 with knockback 1, credited to the bolt's owner.
            configurePrimaryProjectile(projectile, owner, LIGHTNING_BOLT_DAMAGE, 1);
            projectile.func_70107_b(target.func_226277_ct_(),
                    target.func_226280_cw_() - 0.1D, target.func_226281_cx_());
            projectile.func_70186_c(
                    look.field_72450_a,
                    look.field_72448_b,
                    look.field_72449_c,
                    LIGHTNING_BOLT_HIT_SPEED,
                    LIGHTNING_BOLT_HIT_INACCURACY);
            world.func_217376_c(projectile);
        }
    }

    /**
     * One pulse: opens an effect scope over the cube around the impact point, then lets each
     * qualifying target be intercepted, damaged and rooted and silenced for 25 ticks. blackStorm
     * is passed true exactly for the damaging stages.
     */
    private static void applyThunderCloudPulse(
            ServerWorld world, Entity owner, double x, double y, double z, float damage,
            boolean blackStorm) {
        Vector3d center = new Vector3d(x, y, z);
        AxisAlignedBB bounds = new AxisAlignedBB(
                x - THUNDER_CLOUD_RADIUS,
                y - THUNDER_CLOUD_RADIUS,
                z - THUNDER_CLOUD_RADIUS,
                x + THUNDER_CLOUD_RADIUS,
                y + THUNDER_CLOUD_RADIUS,
                z + THUNDER_CLOUD_RADIUS);
        // Try-with-resources closes the scope on every exit, including the early return after
        // absorption.
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(
                world, THUNDER_CLOUD_REQUIREMENT_ID, owner, bounds, center)) {
            // An absorbed pulse returns before particles or any target processing.
            if (JutsuEffectContext.current().tryAbsorb()) {
                return;
            }
            // Damaging stages send count 140, giving scale 3.5 and variant 7; the others send 90,
            // giving scale 2.25 and variant 6.
            spawnThunderCloudParticles(world, x, y, z, blackStorm,
                    blackStorm ? 140 : 90);
            // isValidTarget filters candidates before the per-target suppression and
            // line-of-effect checks.
            for (LivingEntity target : MultipartCombatTargets.livingEntities(
                    world, bounds, candidate -> isValidTarget(owner, candidate))) {
                if (DeepForestAreaControlSystem.isTargetSuppressed(world, target, owner)
                        || !JutsuRadialCombat.hasAreaLineOfEffect(world, center, target)) {
                    continue;
                }
                // Interception is consulted only for damaging pulses that would newly root and
                // silence the target; zero-damage stages and other targets get NOT_APPLICABLE.
                YamatoWoodClonePassiveSystem.HardControlInterception interception =
                        damage > 0.0F && CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(
                                owner, target, Math.max(10, 25), BLACK_LIGHTNING_CONTROL_SOURCE)
                                ? YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(
                                owner, target, BLACK_LIGHTNING_CONTROL_SOURCE)
                                : YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
                // A consumed attempt skips the target entirely, damage included.
                if (interception.consumesControlAttempt()) {
                    continue;
                }
                DamageSource pulseDamage = ElementalJutsuDamage.forRequirement(
                        THUNDER_CLOUD_REQUIREMENT_ID, owner);
                // Zero-damage stages go straight to control; damaging stages control only when the
                // attack call returns true, so stage 1 must land its 25 damage before the 25-tick
                // root applies.
                boolean controlAllowed = damage <= 0.0F
                                || ShinobiDamageFeedbackAttribution.attack(owner, target, pulseDamage, damage);
                if (controlAllowed) {
                    // The damage source is attached only for damaging stages; the 25-tick length
                    // matches the one used in the interception check.
                    CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(owner, target, Math.max(10, 25),
                            target.func_213303_ch(), BLACK_LIGHTNING_CONTROL_SOURCE,
                            damage > 0.0F ? pulseDamage : null);
                }
            }
        }
    }

    /**
     * Does nothing unless the world is a ServerWorld; count only sets the scale, count / 40
     * clamped to 0.5..4, so 100 gives 2.5 and 10 gives 0.5.
     */
    private static void spawnThunderCloudParticles(
            World world, double x, double y, double z, boolean blackStorm, int count) {
        if (world instanceof ServerWorld) {
            ServerWorld serverWorld = (ServerWorld) world;
            int variant = blackStorm ? 7 : 6;
            float scale = Math.max(0.5F, Math.min(4.0F, count / 40.0F));
            // The fixed arguments pass through unchanged; each burst carries a fresh int from the
            // world's random generator.
            JutsuVisualBurstNetwork.send(
                    serverWorld, 33, new Vector3d(x, y, z),
                    new Vector3d(0.0D, 1.0D, 0.0D), scale, variant,
                    serverWorld.field_73012_v.nextInt(), 96.0D);
        }
    }

    private static void playCastSound(
            World world, double x, double y, double z, float volume, float pitch) {
        // A null world plays nothing.
        if (world != null) {
            world.func_184148_a(null, x, y, z,
                    SoundEvents.field_187754_de, SoundCategory.PLAYERS, volume, pitch);
        }
    }

    /**
     * Short-circuit order puts the party check last, so it runs only for a non-null, non-owner
     * target that passes both entity-state checks.
     */
    private static boolean isValidTarget(Entity owner, LivingEntity target) {
        return target != null
                && target != owner
                && target.func_70089_S()
                && !target.func_175149_v()
                && !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(
                        owner, target);
    }

    /**
     * Registration is checked first, so a missing entity type throws IllegalStateException even
     * when the arguments are also bad; a null world, a null caster or a world with field_72995_K
     * set throws IllegalArgumentException.
     */
    private static void validateLightningBoltCast(World world, LivingEntity caster) {
        if (BlackLightningProjectiles.LIGHTNING_BOLT == null) {
            throw new IllegalStateException("Lightning Bolt projectile entity type is not registered.");
        }
        if (world == null || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException("Lightning Bolt casts require a server world and caster.");
        }
    }

    /**
     * Same checks and order as validateLightningBoltCast, for the Thunder Cloud entity type.
     */
    private static void validateThunderCloudCast(World world, LivingEntity caster) {
        if (BlackLightningProjectiles.THUNDER_CLOUD_INNER_WAVE == null) {
            throw new IllegalStateException(
                    "Thunder Cloud Inner Wave projectile entity type is not registered.");
        }
        if (world == null || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException(
                    "Thunder Cloud Inner Wave casts require a server world and caster.");
        }
    }

    /**
     * Scheduled task that fires the follow-up bolts; remaining counts how many are still to fire.
     */
    private static final class DelayedLightningBoltVolley
            implements JutsuTaskScheduler.Task {
        private int remaining;

        private DelayedLightningBoltVolley(int count) {
            this.remaining = count;
        }

        private void start(ServerWorld world, UUID casterId) {
            JutsuTaskScheduler.schedule(world, casterId, LIGHTNING_BOLT_VOLLEY_INTERVAL_TICKS, this);
        }

        @Override
        public int run(ServerWorld world, Entity caster) {
            // A caster that is no longer a LivingEntity returns -1 at once, leaving the count
            // unchanged.
            if (!(caster instanceof LivingEntity)) {
                return -1;
            }
            LivingEntity livingCaster = (LivingEntity) caster;
            // Each volley bolt aims along the caster's current func_70040_Z vector with knockback
            // 1 and no spread.
            spawnLightningBoltProjectile(world, livingCaster, livingCaster.func_70040_Z(),
                    LIGHTNING_BOLT_VOLLEY_SPEED, LIGHTNING_BOLT_DAMAGE, 1, 0F);
            remaining--;
            // Starting from 10, the tenth run brings remaining to 0 and returns -1; every earlier
            // run returns the 10-tick interval.
            return remaining <= 0 ? -1 : LIGHTNING_BOLT_VOLLEY_INTERVAL_TICKS;
        }
    }

    /**
     * Scheduled area task that plays the eight pulse stages at a fixed point; stage indexes
     * THUNDER_CLOUD_PULSE_DAMAGE and starts at 0.
     */
    private static final class ThunderCloudPulseSequence
            implements JutsuTaskScheduler.AreaTask {
        private final double x;
        private final double y;
        private final double z;
        private int stage;

        private ThunderCloudPulseSequence(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private void start(ServerWorld world, UUID ownerId) {
            JutsuTaskScheduler.schedule(world, ownerId, THUNDER_CLOUD_PULSE_INTERVAL_TICKS, this);
        }

        @Override
        public String getAreaRequirementId() {
            return THUNDER_CLOUD_REQUIREMENT_ID;
        }

        @Override
        public AxisAlignedBB getAreaBounds(ServerWorld world, Entity owner) {
            return new AxisAlignedBB(
                    x - THUNDER_CLOUD_RADIUS,
                    y - THUNDER_CLOUD_RADIUS,
                    z - THUNDER_CLOUD_RADIUS,
                    x + THUNDER_CLOUD_RADIUS,
                    y + THUNDER_CLOUD_RADIUS,
                    z + THUNDER_CLOUD_RADIUS);
        }

        @Override
        public int run(ServerWorld world, Entity owner) {
            // Stage 7 deals 5 damage, after which stage becomes 8, equal to the array length, and
            // run returns -1 instead of the 5-tick interval.
            float damage = THUNDER_CLOUD_PULSE_DAMAGE[stage];
            applyThunderCloudPulse(world, owner, x, y, z, damage, damage > 0.0F);
            stage++;
            return stage >= THUNDER_CLOUD_PULSE_DAMAGE.length ? -1 : THUNDER_CLOUD_PULSE_INTERVAL_TICKS;
        }
    }
}
