/*
 * Spawns the two Wood Dragon arrow projectiles, either along the caster's look vector or aimed at
 * a target, and resolves their impacts as timed damage pulses. Each spawn path first validates the
 * entity type registration and the world, then builds the projectile, applies the shared
 * configuration and adds it to the world; the look and NPC paths also play a sound. The tick hooks
 * remove a projectile on the server once its owner is gone or it is too old. An impact runs its
 * zero-delay pulses at once and hands the rest to JutsuTaskScheduler through ImpactPulseScheduler,
 * and the live owner is looked up again before each pulse.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Creates, configures, and resolves the physical Wood Dragon projectile cast.
 *
 * <p>This helper owns the physical entity lifecycle: entity registration
 * validation, server-side authority, projectile configuration, and impact
 * effects.
 *
 * <p>Both regular and Hashirama projectiles are removed on the server once
 * their owner is gone or after {@link #MAX_LIFE_TICKS}.
 */
public final class WoodDragonCastHelper {

    /**
     * Requirement id shared by the area-suppression check, the elemental damage lookup and the
     * scheduler's area task, so all three refer to the same jutsu.
     */
    public static final String REQUIREMENT_ID = "senju_wood_dragon";

    /**
     * Fixed values that castNpc passes to spawnRegularAtTarget; an NPC cast cannot choose its own
     * speed, damage, knockback or inaccuracy.
     */
    public static final float NPC_PROJECTILE_SPEED = 2.0F;
    public static final double NPC_PROJECTILE_DAMAGE = 5.0D;

    public static final int NPC_PROJECTILE_KNOCKBACK = 0;
    public static final float NPC_INACCURACY = 12.0F;
    /**
     * Compared with the projectile's field_70173_aa using >=, so removal happens on the tick that
     * counter reaches 200.
     */
    public static final int MAX_LIFE_TICKS = 200;
    /**
     * One radius for pulse damage, the scheduler's area bounds and its sphere test, so the
     * scheduled area matches what each pulse damages.
     */
    private static final double IMPACT_RADIUS = 4.0D;

    /**
     * Static-only helper; never instantiated.
     */
    private WoodDragonCastHelper() {
    }

    /**
     * Casts the regular Wood Dragon from an NPC caster at a target.
     *
     * @return true if the projectile was spawned; false if the gating or target
     * state is no longer valid
     */
    public static boolean castNpc(LivingEntity caster, LivingEntity target) {
        // canCast rules out null, self-targeting, the world flag and the state of both entities
        // before spawnRegularAtTarget can throw for them, but a missing entity type registration
        // still throws IllegalStateException from the spawn call.
        if (!canCast(caster, target)) {
            return false;
        }

        spawnRegularAtTarget(
                caster.field_70170_p,
                caster,
                target,
                NPC_PROJECTILE_SPEED,
                NPC_PROJECTILE_DAMAGE,
                NPC_PROJECTILE_KNOCKBACK,
                NPC_INACCURACY);

        // Pitch is 0.7 plus up to 0.15, so it falls in [0.7, 0.85); the sound is played at the
        // caster with a null player argument.
        caster.field_70170_p.func_184148_a(
                (PlayerEntity) null,
                caster.func_226277_ct_(),
                caster.func_226280_cw_(),
                caster.func_226281_cx_(),
                SoundEvents.field_187737_v,
                SoundCategory.PLAYERS,
                0.85F,
                0.7F + (caster.func_70681_au().nextFloat() * 0.15F));

        return true;
    }

    public static WoodDragonProjectiles.RegularWoodDragonProjectile spawnRegularFromLook(
            World world,
            LivingEntity caster,
            Random random,
            float power,
            double damage,
            int knockback) {
        // Validation runs before construction, so an unregistered type or a world with the
        // field_72995_K flag throws before any entity exists.
        validateRegularCast(world, caster);

        WoodDragonProjectiles.RegularWoodDragonProjectile projectile = new WoodDragonProjectiles.RegularWoodDragonProjectile(
                validateRegularRegistration(),
                caster,
                world);

        // Each component comes from its own func_70676_i(1.0F) call. In shootAtTarget the same
        // call takes speed and inaccuracy in the last two positions, so power 1.5 launches at 3.0
        // with inaccuracy 0.
        projectile.func_70186_c(
                caster.func_70676_i(1.0F).field_72450_a,
                caster.func_70676_i(1.0F).field_72448_b,
                caster.func_70676_i(1.0F).field_72449_c,
                power * 2F,
                0F);

        // Configuration comes after the launch call and before the projectile is added, so it
        // enters the world with its damage, knockback and pickup rule already set.
        configureRegularProjectile(projectile, damage, knockback);
        world.func_217376_c(projectile);

        // Pitch is 1/(r*0.5+1) + power/2 with r in [0,1): the first term lies in (0.667, 1], so
        // power 1 gives a pitch in (1.167, 1.5].
        world.func_184148_a(
                (PlayerEntity) null,
                caster.func_226277_ct_(),
                caster.func_226278_cu_(),
                caster.func_226281_cx_(),
                SoundEvents.field_187737_v,
                SoundCategory.PLAYERS,
                0.85F,
                1F / (random.nextFloat() * 0.5F + 1F) + (power / 2F));

        return projectile;
    }

    public static WoodDragonProjectiles.RegularWoodDragonProjectile spawnRegularAtTarget(
            World world,
            LivingEntity caster,
            LivingEntity target,
            float speed,
            double damage,
            int knockback,
            float inaccuracy) {
        validateRegularCast(world, caster);

        // The target is checked after the world and caster, so a world with the field_72995_K flag
        // reports that error even when the target is also null.
        if (target == null) {
            throw new IllegalArgumentException("Wood Dragon target casts require a target.");
        }

        WoodDragonProjectiles.RegularWoodDragonProjectile projectile = new WoodDragonProjectiles.RegularWoodDragonProjectile(
                validateRegularRegistration(),
                caster,
                world);

        // Configured before aiming. shootAtTarget measures the vertical aim from the projectile's
        // own func_226278_cu_ rather than the caster's.
        configureRegularProjectile(projectile, damage, knockback);
        shootAtTarget(projectile, caster, target, speed, inaccuracy);
        world.func_217376_c(projectile);
        return projectile;
    }

    public static WoodDragonProjectiles.HashiramaWoodDragonProjectile spawnHashiramaFromLook(
            World world,
            LivingEntity caster,
            Random random,
            float power,
            double damage,
            int knockback) {
        // Same sequence as spawnRegularFromLook, with only the Hashirama entity type, configure
        // method and error messages differing.
        validateHashiramaCast(world, caster);

        WoodDragonProjectiles.HashiramaWoodDragonProjectile projectile = new WoodDragonProjectiles.HashiramaWoodDragonProjectile(
                validateHashiramaRegistration(),
                caster,
                world);

        projectile.func_70186_c(
                caster.func_70676_i(1.0F).field_72450_a,
                caster.func_70676_i(1.0F).field_72448_b,
                caster.func_70676_i(1.0F).field_72449_c,
                power * 2F,
                0F);

        configureHashiramaProjectile(projectile, damage, knockback);
        world.func_217376_c(projectile);

        world.func_184148_a(
                (PlayerEntity) null,
                caster.func_226277_ct_(),
                caster.func_226278_cu_(),
                caster.func_226281_cx_(),
                SoundEvents.field_187737_v,
                SoundCategory.PLAYERS,
                0.85F,
                1F / (random.nextFloat() * 0.5F + 1F) + (power / 2F));

        return projectile;
    }

    public static WoodDragonProjectiles.HashiramaWoodDragonProjectile spawnHashiramaAtTarget(
            World world,
            LivingEntity caster,
            LivingEntity target,
            float speed,
            double damage,
            int knockback,
            float inaccuracy) {
        // Mirrors spawnRegularAtTarget step for step with the Hashirama type.
        validateHashiramaCast(world, caster);

        if (target == null) {
            throw new IllegalArgumentException("Hashirama Wood Dragon target casts require a target.");
        }

        WoodDragonProjectiles.HashiramaWoodDragonProjectile projectile = new WoodDragonProjectiles.HashiramaWoodDragonProjectile(
                validateHashiramaRegistration(),
                caster,
                world);

        configureHashiramaProjectile(projectile, damage, knockback);
        shootAtTarget(projectile, caster, target, speed, inaccuracy);
        world.func_217376_c(projectile);
        return projectile;
    }

    public static void configureRegularProjectile(
            WoodDragonProjectiles.RegularWoodDragonProjectile projectile,
            double damage,
            int knockback) {
        // configureProjectile dereferences the projectile without a check, so each typed wrapper
        // rejects null first with a message naming its variant.
        if (projectile == null) {
            throw new IllegalArgumentException("Wood Dragon projectile cannot be null.");
        }

        configureProjectile(projectile, damage, knockback);
    }

    public static void configureHashiramaProjectile(
            WoodDragonProjectiles.HashiramaWoodDragonProjectile projectile,
            double damage,
            int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("Hashirama Wood Dragon projectile cannot be null.");
        }

        configureProjectile(projectile, damage, knockback);
    }

    public static void applyRegularBlockImpact(
            World world,
            double x,
            double y,
            double z,
            Entity owner) {
        // Three explosion pulses 10 ticks apart (15, 10, 10 damage) with no particle burst,
        // because a particleCount of 0 skips the visual send.
        runImpactSequence(world, x, y, z, owner,
                new ImpactPulse(0, 15.0F, true, 0, 0.0D),
                new ImpactPulse(10, 10.0F, true, 0, 0.0D),
                new ImpactPulse(20, 10.0F, true, 0, 0.0D));
    }

    public static void applyRegularEntityImpact(
            World world,
            double x,
            double y,
            double z,
            Entity owner) {
        // Seven explosion pulses from tick 0 to 60 at 10 damage each, each with a burst of spread
        // 4.0; the last one's count of 5 only changes the burst seed.
        runImpactSequence(world, x, y, z, owner,
                new ImpactPulse(0, 10.0F, true, 10, 4.0D),
                new ImpactPulse(10, 10.0F, true, 10, 4.0D),
                new ImpactPulse(20, 10.0F, true, 10, 4.0D),
                new ImpactPulse(30, 10.0F, true, 10, 4.0D),
                new ImpactPulse(40, 10.0F, true, 10, 4.0D),
                new ImpactPulse(50, 10.0F, true, 10, 4.0D),
                new ImpactPulse(60, 10.0F, true, 5, 4.0D));
    }

    public static void applyHashiramaBlockImpact(
            World world,
            double x,
            double y,
            double z,
            Entity owner) {
        // createExplosion false routes these through applyFixedDamage instead of applyComposed:
        // 24, 24, then 15 damage at ticks 0, 10 and 20, with bursts of spread 3.0.
        runImpactSequence(world, x, y, z, owner,
                new ImpactPulse(0, 24.0F, false, 5, 3.0D),
                new ImpactPulse(10, 24.0F, false, 5, 3.0D),
                new ImpactPulse(20, 15.0F, false, 5, 3.0D));
    }

    public static void applyHashiramaEntityImpact(
            World world,
            double x,
            double y,
            double z,
            Entity owner) {
        // Same timing, damage and bursts as applyRegularEntityImpact; only the fixed-damage path
        // differs.
        runImpactSequence(world, x, y, z, owner,
                new ImpactPulse(0, 10.0F, false, 10, 4.0D),
                new ImpactPulse(10, 10.0F, false, 10, 4.0D),
                new ImpactPulse(20, 10.0F, false, 10, 4.0D),
                new ImpactPulse(30, 10.0F, false, 10, 4.0D),
                new ImpactPulse(40, 10.0F, false, 10, 4.0D),
                new ImpactPulse(50, 10.0F, false, 10, 4.0D),
                new ImpactPulse(60, 10.0F, false, 5, 4.0D));
    }

    /**
     * Both typed tick hooks share tickProjectile, so the lifetime and owner rules stay identical
     * for the two variants.
     */
    public static void tickRegularProjectile(WoodDragonProjectiles.RegularWoodDragonProjectile projectile) {
        tickProjectile(projectile);
    }

    public static void tickHashiramaProjectile(WoodDragonProjectiles.HashiramaWoodDragonProjectile projectile) {
        tickProjectile(projectile);
    }

    private static void configureProjectile(
            AbstractArrowEntity projectile,
            double damage,
            int knockback) {
        // Shared arrow settings; pickup is DISALLOWED, so the projectile can never be collected.
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.func_189654_d(true);
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
    }

    private static void shootAtTarget(
            AbstractArrowEntity projectile,
            LivingEntity caster,
            LivingEntity target,
            float speed,
            float inaccuracy) {
        // targetY offsets the target's func_226278_cu_ by func_70047_e minus 1.1; only the
        // horizontal deltas are taken between caster and target.
        double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
        double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
        // For deltaX 30 and deltaZ 40 the horizontal distance is 50, which adds 0.2 * 50 = 10 to
        // the vertical component.
        double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();

        // Aim slightly above the target in proportion to horizontal distance.
        projectile.func_70186_c(
                deltaX,
                targetY - projectile.func_226278_cu_() + (MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D),
                deltaZ,
                speed,
                inaccuracy);
    }

    private static void tickProjectile(AbstractArrowEntity projectile) {
        // The null guard lets a tick hook be called on a detached projectile without failing.
        if (projectile == null || projectile.field_70170_p == null) {
            return;
        }

        // The owner check runs first and returns, so a removed projectile skips the flag and age
        // steps; when field_72995_K is set, neither removal runs.
        if (!projectile.field_70170_p.field_72995_K
                && JutsuOwnerLifecycle.getLiveProjectileOwner(projectile) == null) {
            projectile.func_70106_y();
            return;
        }

        // Re-applies the func_189654_d(true) flag from configureProjectile on every tick on both
        // sides, so anything that clears it is undone on the next tick.
        projectile.func_189654_d(true);

        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= MAX_LIFE_TICKS) {
            projectile.func_70106_y();
        }
    }

    /**
     * Applies every immediate pulse now and schedules the remaining delayed
     * pulses on the server.
     */
    private static void runImpactSequence(
            World world,
            double x,
            double y,
            double z,
            Entity owner,
            ImpactPulse... pulses) {
        // Does nothing for a null world, a world with the field_72995_K flag or an empty pulse
        // list.
        if (world == null || world.field_72995_K || pulses.length == 0) {
            return;
        }

        // The owner is resolved once here; the scheduler later gets only the owner's UUID from
        // func_110124_au.
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (liveOwner == null) {
            return;
        }

        Vector3d impactCenter = new Vector3d(x, y, z);
        // A suppressed area cancels the whole sequence, delayed pulses included, because nothing
        // gets scheduled.
        if (DeepForestAreaControlSystem.isAreaImpactSuppressed(
                world,
                impactCenter,
                REQUIREMENT_ID,
                liveOwner)) {
            return;
        }

        // Pulses must be in ascending delay order, since this loop stops at the first positive
        // delay and a zero-delay pulse listed after it would go to the scheduler. In every
        // sequence shown, only the first pulse runs here.
        int nextPulse = 0;
        while (nextPulse < pulses.length && pulses[nextPulse].delayTicks <= 0) {
            applyPulse(world, x, y, z, liveOwner, pulses[nextPulse]);
            nextPulse++;
        }

        // Scheduling resumes at nextPulse. If the world is not a ServerWorld the delayed pulses
        // are dropped, and the immediate ones did nothing either, because applyPulse also needs a
        // ServerWorld.
        if (nextPulse < pulses.length && world instanceof ServerWorld) {
            new ImpactPulseScheduler(x, y, z, pulses, nextPulse)
                    .start((ServerWorld) world, liveOwner.func_110124_au());
        }
    }

    private static void applyPulse(
            World world,
            double x,
            double y,
            double z,
            Entity owner,
            ImpactPulse pulse) {
        // The owner is looked up again for every pulse, so a delayed pulse that runs after the
        // owner is gone applies nothing.
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (liveOwner == null || !(world instanceof ServerWorld)) {
            return;
        }

        ServerWorld serverWorld = (ServerWorld) world;
        Vector3d impactCenter = new Vector3d(x, y, z);
        if (pulse.createExplosion) {
            // The int casts truncate toward zero, so (3.7, 64.2, -3.7) becomes (3, 64, -3) and
            // this center can differ from the exact impactCenter passed alongside it.
            Vector3d explosionCenter = new Vector3d((int) x, (int) y, (int) z);
            JutsuRadialCombat.applyComposed(
                    serverWorld,
                    null,
                    explosionCenter,
                    1.0F,
                    liveOwner,
                    impactCenter,
                    IMPACT_RADIUS,
                    ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, liveOwner),
                    pulse.damage,
                    true,
                    null);
        } else {
            // Uses the same radius, damage source and pulse damage, but without the truncated
            // center and the 1.0F value that applyComposed takes.
            JutsuRadialCombat.applyFixedDamage(
                    serverWorld,
                    liveOwner,
                    impactCenter,
                    IMPACT_RADIUS,
                    ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, liveOwner),
                    pulse.damage,
                    true,
                    null);
        }

        // A burst is sent only for a positive count, and the count itself only feeds the seed XOR.
        if (pulse.particleCount > 0) {
            // Spread is clamped to [0.05, 16]; the values 3.0 and 4.0 used here pass unchanged.
            float visualScale = (float) Math.max(0.05, Math.min(16.0, pulse.particleSpread));
            JutsuVisualBurstNetwork.send(
                    serverWorld,
                    33,
                    impactCenter,
                    new Vector3d(0.0D, 1.0D, 0.0D),
                    visualScale,
                    22,
                    serverWorld.field_73012_v.nextInt() ^ pulse.particleCount,
                    96.0D);
        }
    }

    private static void validateRegularCast(World world, LivingEntity caster) {
        // Registration is checked before the world, so an unregistered type throws
        // IllegalStateException even for an otherwise valid cast.
        validateRegularRegistration();
        if (world == null || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException("Wood Dragon casts require a server world and caster.");
        }
    }

    private static void validateHashiramaCast(World world, LivingEntity caster) {
        validateHashiramaRegistration();
        if (world == null || caster == null || world.field_72995_K) {
            throw new IllegalArgumentException("Hashirama Wood Dragon casts require a server world and caster.");
        }
    }

    private static EntityType<WoodDragonProjectiles.RegularWoodDragonProjectile> validateRegularRegistration() {
        // Both a null type and a type with no registry name count as unregistered.
        if (WoodDragonProjectiles.REGULAR_WOOD_DRAGON == null
                || WoodDragonProjectiles.REGULAR_WOOD_DRAGON.getRegistryName() == null) {
            throw new IllegalStateException("Wood Dragon projectile entity type is not registered.");
        }
        return WoodDragonProjectiles.REGULAR_WOOD_DRAGON;
    }

    private static EntityType<WoodDragonProjectiles.HashiramaWoodDragonProjectile> validateHashiramaRegistration() {
        if (WoodDragonProjectiles.HASHIRAMA_WOOD_DRAGON == null
                || WoodDragonProjectiles.HASHIRAMA_WOOD_DRAGON.getRegistryName() == null) {
            throw new IllegalStateException("Hashirama Wood Dragon projectile entity type is not registered.");
        }
        return WoodDragonProjectiles.HASHIRAMA_WOOD_DRAGON;
    }

    private static boolean canCast(LivingEntity caster, LivingEntity target) {
        // Rejects self-targeting and a caster whose world is missing or has the field_72995_K
        // flag, then requires func_70089_S on both entities and func_175149_v false on the target.
        return caster != null
                && target != null
                && caster != target
                && caster.field_70170_p != null
                && !caster.field_70170_p.field_72995_K
                && caster.func_70089_S()
                && target.func_70089_S()
                && !target.func_175149_v();
    }

    /**
     * One step of an impact; delayTicks counts from the impact itself, not from the previous
     * pulse.
     */
    private static final class ImpactPulse {
        private final int delayTicks;
        private final float damage;
        private final boolean createExplosion;
        private final int particleCount;
        private final double particleSpread;

        private ImpactPulse(
                int delayTicks,
                float damage,
                boolean createExplosion,
                int particleCount,
                double particleSpread) {
            this.delayTicks = delayTicks;
            this.damage = damage;
            this.createExplosion = createExplosion;
            this.particleCount = particleCount;
            this.particleSpread = particleSpread;
        }
    }

    /**
     * Delayed part of one impact sequence; it shares the pulse array and keeps a cursor,
     * nextPulse, that run advances.
     */
    private static final class ImpactPulseScheduler
            implements JutsuTaskScheduler.AreaTask {
        private final double x;
        private final double y;
        private final double z;
        private final ImpactPulse[] pulses;
        private int nextPulse;

        private ImpactPulseScheduler(
                double x,
                double y,
                double z,
                ImpactPulse[] pulses,
                int nextPulse) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.pulses = pulses;
            this.nextPulse = nextPulse;
        }

        private void start(ServerWorld world, UUID ownerId) {
            // The first wait is the absolute delay of the first pending pulse, because the
            // immediate pulses ran at tick 0.
            JutsuTaskScheduler.schedule(world, ownerId, pulses[nextPulse].delayTicks, this);
        }

        @Override
        public int run(ServerWorld world, Entity owner) {
            // Applies every pulse whose delay is at most the current one, then returns the gap to
            // the next. For the regular block impact, start waits 10, the first run applies the
            // tick-10 pulse and returns 20 - 10 = 10, and the second applies tick 20 and returns
            // -1.
            int completedDelay = pulses[nextPulse].delayTicks;
            while (nextPulse < pulses.length
                    && pulses[nextPulse].delayTicks <= completedDelay) {
                applyPulse(world, x, y, z, owner, pulses[nextPulse]);
                nextPulse++;
            }
            return nextPulse >= pulses.length
                    ? -1
                    : pulses[nextPulse].delayTicks - completedDelay;
        }

        @Override
        public String getAreaRequirementId() {
            return REQUIREMENT_ID;
        }

        @Override
        public AxisAlignedBB getAreaBounds(ServerWorld world, Entity owner) {
            // A zero-size box at the impact point passed to func_186662_g with IMPACT_RADIUS, the
            // same radius that each pulse damages.
            return new AxisAlignedBB(x, y, z, x, y, z)
                    .func_186662_g(IMPACT_RADIUS);
        }

        @Override
        public Predicate<AxisAlignedBB> getInkFlushIntersection(
                ServerWorld world,
                Entity owner) {
            // The center is captured once, and the predicate checks each box against it and
            // IMPACT_RADIUS through JutsuEffectContext.sphereIntersects.
            Vector3d pulseCenter = new Vector3d(x, y, z);
            return box -> JutsuEffectContext.sphereIntersects(
                    pulseCenter,
                    IMPACT_RADIUS,
                    box);
        }
    }
}
