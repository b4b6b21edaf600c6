/*
 * Runs the server-side behaviour of the Rasenshuriken projectiles: per-tick lifetime handling,
 * area impacts that deal damage in timed pulses, and the Super Tailed Beast cast that fires one
 * projectile and then schedules a volley of eight themed projectiles. Each impact entry point
 * picks a particle table and a damage table and funnels into impact. impact applies the first
 * pulse at once and hands the rest to an ImpactPulse task on JutsuTaskScheduler, which runs every
 * 5 ticks. The cast path spawns the main projectile, then schedules DelayedProjectileVolley, which
 * walks SUPER_VOLLEY_FACTORIES and SUPER_VOLLEY_SOURCE_IDS in step every 22 ticks. Shared state is
 * limited to static tables that are only read after class initialisation, while progress lives in
 * the counter of each scheduled task instance.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;
import java.util.function.Predicate;

import net.mcreator.iceeramen.particle.LavarepalceparticleParticle;
import net.mcreator.iceeramen.particle.RasenganparticleParticle;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.particles.IParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class RasenshurikenProjectileService {
    /**
     * Age threshold used by expireAfterLifetime: a projectile is removed once field_70173_aa
     * reaches 200, so a value of exactly 200 already removes it.
     */
    private static final int PROJECTILE_LIFETIME_TICKS = 200;
    /**
     * Delay between the follow-up pulses of one impact; with a 9-entry table, pulses 1 to 8 follow
     * pulse 0 in 5-tick steps, the last one 40 ticks after the first.
     */
    private static final int IMPACT_INTERVAL_TICKS = 5;
    /**
     * Delay before the first volley projectile and between each later one; eight factories give
     * spawns at 22, 44 and so on up to 176 ticks after the cast.
     */
    private static final int SUPER_VOLLEY_INTERVAL_TICKS = 22;
    /**
     * Radius shared by the first hit, every follow-up pulse, the cube from getAreaBounds and the
     * sphere test in getInkFlushIntersection.
     */
    private static final double IMPACT_RADIUS = 3.0D;
    /**
     * Damage tables are indexed by pulse number and have 9 entries so they match the 9-entry
     * particle tables, since impact rejects mismatched lengths. Entry 0 goes to applyComposed and
     * entries 1 onward go to ImpactPulse.
     */
    private static final float[] BASE_BLOCK_DAMAGE = repeated(2.0F, 9);
    private static final float[] BASE_ENTITY_DAMAGE = repeated(1.0F, 9);
    private static final float[] MULTI_DAMAGE = repeated(4.0F, 9);
    /**
     * Eight pulses of 4 and a final pulse of 1, totalling 33.
     */
    private static final float[] BOIL_DAMAGE = {4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 4.0F, 1.0F};
    /**
     * Totals 60: 10 three times, then 5 six times, with the first 10 dealt by the composed hit.
     */
    private static final float[] SUPER_DAMAGE = {10.0F, 10.0F, 10.0F, 5.0F, 5.0F, 5.0F, 5.0F, 5.0F, 5.0F};
    /**
     * Particle tables are matched by reference in visualVariantForParticles, so the array
     * instance, not its contents, selects the variant; this class reads their entries only through
     * the length check in impact.
     */
    private static final IParticleData[] RASENGAN_PARTICLES = repeated(RasenganparticleParticle.particle, 9);
    private static final IParticleData[] SLIME_PARTICLES = repeated(ParticleTypes.field_197592_C, 9);
    private static final IParticleData[] SMOKE_PARTICLES = repeated(ParticleTypes.field_197594_E, 9);
    private static final IParticleData[] PORTAL_PARTICLES = repeated(ParticleTypes.field_197599_J, 9);
    private static final IParticleData[] CLOUD_PARTICLES = repeated(ParticleTypes.field_197613_f, 9);
    private static final IParticleData[] LAVA_PARTICLES = repeated(LavarepalceparticleParticle.particle, 9);
    /**
     * Volley order; each lambda makes its projectile with 12 damage and knockback 1, against 0 for
     * the main Super projectile. Must have the same length as SUPER_VOLLEY_SOURCE_IDS because
     * DelayedProjectileVolley indexes both with one counter.
     */
    private static final ProjectileFactory[] SUPER_VOLLEY_FACTORIES = {
            world -> createGreenMulti(world, 12.0F, 1),
            world -> createInkMulti(world, 12.0F, 1),
            world -> createPinkMulti(world, 12.0F, 1),
            world -> createWaterMulti(world, 12.0F, 1),
            world -> createBoilMulti(world, 12.0F, 1),
            world -> createMatatabiMulti(world, 12.0F, 1),
            world -> createMagnetMulti(world, 12.0F, 1),
            world -> createLavaMulti(world, 12.0F, 1)
    };
    /**
     * Used only as labels in spawnDelayedProjectile's exception messages, paired by index with the
     * factory above.
     */
    private static final String[] SUPER_VOLLEY_SOURCE_IDS = {
            "Super Tailed Beast Rasenshuriken green volley",
            "Super Tailed Beast Rasenshuriken ink volley",
            "Super Tailed Beast Rasenshuriken pink volley",
            "Super Tailed Beast Rasenshuriken water volley",
            "Super Tailed Beast Rasenshuriken boil volley",
            "Super Tailed Beast Rasenshuriken Matatabi volley",
            "Super Tailed Beast Rasenshuriken magnet volley",
            "Super Tailed Beast Rasenshuriken lava volley"
    };
    /**
     * Its length of 9 is what impact checks against the damage table, and its identity maps to
     * variant 34.
     */
    private static final IParticleData[] MATATABI_PARTICLES = {
            ParticleTypes.field_239811_B_,
            ParticleTypes.field_239811_B_,
            ParticleTypes.field_239811_B_,
            ParticleTypes.field_239811_B_,
            ParticleTypes.field_239811_B_,
            ParticleTypes.field_239811_B_,
            ParticleTypes.field_197613_f,
            ParticleTypes.field_197613_f,
            ParticleTypes.field_197613_f
    };
    /**
     * Identity maps to variant 32; its length of 9 matches MULTI_DAMAGE.
     */
    private static final IParticleData[] WATER_PARTICLES = {
            ParticleTypes.field_218422_X,
            ParticleTypes.field_218422_X,
            ParticleTypes.field_218422_X,
            ParticleTypes.field_218422_X,
            ParticleTypes.field_197613_f,
            ParticleTypes.field_197613_f,
            ParticleTypes.field_197613_f,
            ParticleTypes.field_197613_f,
            ParticleTypes.field_197613_f
    };

    private RasenshurikenProjectileService() {
    }

    /**
     * Validates first, so a null projectile or world throws before any call on it;
     * func_189654_d(true) is called on every tick before the shared 200-tick expiry.
     */
    public static void tickBaseProjectile(Entity projectile) {
        validateProjectile(projectile, "Rasenshuriken");
        projectile.func_189654_d(true);
        expireAfterLifetime(projectile, "Rasenshuriken");
    }

    /**
     * Same as tickBaseProjectile without the func_189654_d call; sourceId only labels the
     * exception thrown when the projectile or its world is null.
     */
    public static void tickTimedProjectile(Entity projectile, String sourceId) {
        validateProjectile(projectile, sourceId);
        expireAfterLifetime(projectile, sourceId);
    }

    /**
     * Base impacts use requirement id rasenshuriken instead of the multi id; the block table
     * pulses 2 nine times (18 total), while the entity table pulses 1 nine times.
     */
    public static void impactBaseBlock(World world, Entity owner, double x, double y, double z) {
        impact(world, owner, x, y, z, RASENGAN_PARTICLES, BASE_BLOCK_DAMAGE, "rasenshuriken",
                "Rasenshuriken block impact");
    }

    public static void impactBaseEntity(World world, Entity owner, double x, double y, double z) {
        impact(world, owner, x, y, z, RASENGAN_PARTICLES, BASE_ENTITY_DAMAGE, "rasenshuriken",
                "Rasenshuriken entity impact");
    }

    /**
     * Themed impacts differ only in their particle table, which decides the visual variant, and
     * their damage table; all of them share the multi requirement id.
     */
    public static void impactGreenMulti(World world, Entity owner, double x, double y, double z) {
        impactMulti(world, owner, x, y, z, SLIME_PARTICLES, MULTI_DAMAGE, "Green Rasenshuriken impact");
    }

    public static void impactInkMulti(World world, Entity owner, double x, double y, double z) {
        impactMulti(world, owner, x, y, z, SMOKE_PARTICLES, MULTI_DAMAGE, "Ink Rasenshuriken impact");
    }

    public static void impactPinkMulti(World world, Entity owner, double x, double y, double z) {
        impactMulti(world, owner, x, y, z, PORTAL_PARTICLES, MULTI_DAMAGE, "Pink Rasenshuriken impact");
    }

    public static void impactWaterMulti(World world, Entity owner, double x, double y, double z) {
        impactMulti(world, owner, x, y, z, WATER_PARTICLES, MULTI_DAMAGE, "Water Rasenshuriken impact");
    }

    /**
     * CLOUD_PARTICLES has no branch in visualVariantForParticles, so Boil, Magnet and Super all
     * fall back to variant 33.
     */
    public static void impactBoilMulti(World world, Entity owner, double x, double y, double z) {
        impactMulti(world, owner, x, y, z, CLOUD_PARTICLES, BOIL_DAMAGE, "Boil Rasenshuriken impact");
    }

    public static void impactMatatabiMulti(World world, Entity owner, double x, double y, double z) {
        impactMulti(world, owner, x, y, z, MATATABI_PARTICLES, MULTI_DAMAGE, "Matatabi Rasenshuriken impact");
    }

    public static void impactMagnetMulti(World world, Entity owner, double x, double y, double z) {
        impactMulti(world, owner, x, y, z, CLOUD_PARTICLES, MULTI_DAMAGE, "Magnet Rasenshuriken impact");
    }

    public static void impactLavaMulti(World world, Entity owner, double x, double y, double z) {
        impactMulti(world, owner, x, y, z, LAVA_PARTICLES, MULTI_DAMAGE, "Lava Rasenshuriken impact");
    }

    /**
     * First pulse 10 via applyComposed, then eight follow-ups of 10, 10, 5, 5, 5, 5, 5, 5 at
     * 5-tick steps.
     */
    public static void impactSuper(World world, Entity owner, double x, double y, double z) {
        impactMulti(world, owner, x, y, z, CLOUD_PARTICLES, SUPER_DAMAGE, "Super Tailed Beast Rasenshuriken impact");
    }

    public static void castSuperTailedBeastRasenshuriken(ServerPlayerEntity shooter) {
        // A null shooter or world throws; a set field_72995_K flag returns quietly, so neither the
        // projectile nor the volley is created there.
        if (shooter == null || shooter.field_70170_p == null) {
            throw new IllegalArgumentException("Super Tailed Beast Rasenshuriken requires a server player.");
        }

        if (shooter.field_70170_p.field_72995_K) {
            return;
        }

        // Damage 12 and knockback 0; it is placed at the shooter with func_226280_cw_ lowered by
        // 0.1 and aimed along func_70040_Z with 4.0F and 0.0F, where volley projectiles get 2.35F
        // and 5.0F.
        AbstractArrowEntity projectile = createSuper(shooter.field_70170_p, 12.0F, 0);
        projectile.func_212361_a(shooter);
        projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
        projectile.func_70186_c(shooter.func_70040_Z().field_72450_a, shooter.func_70040_Z().field_72448_b,
                shooter.func_70040_Z().field_72449_c, 4.0F, 0.0F);
        // DISALLOWED stops the projectile from being picked up as an item.
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        shooter.field_70170_p.func_217376_c(projectile);
        // The volley is scheduled after the spawn, and each volley projectile takes its position
        // and aim from the owner passed in at that later run, not from this moment.
        scheduleSuperTailedBeastVolley(shooter);
    }

    /**
     * Scheduled under the shooter's UUID; a world that is not a ServerWorld skips the volley
     * without error.
     */
    private static void scheduleSuperTailedBeastVolley(LivingEntity shooter) {
        if (!(shooter.field_70170_p instanceof ServerWorld)) {
            return;
        }

        JutsuTaskScheduler.schedule((ServerWorld) shooter.field_70170_p, shooter.func_110124_au(),
                SUPER_VOLLEY_INTERVAL_TICKS, new DelayedProjectileVolley());
    }

    private static void impactMulti(World world, Entity owner, double x, double y, double z,
                                    IParticleData[] particles, float[] damagePulses, String sourceId) {
        // Every themed and Super impact goes through this one fixed requirement id.
        impact(world, owner, x, y, z, particles, damagePulses, "s_06_p_naruto_super_tb_rasenshurikens", sourceId);
    }

    private static void impact(World world, Entity owner, double x, double y, double z, IParticleData[] particles,
                               float[] damagePulses, String requirementId, String sourceId) {
        // Argument checks come before the field_72995_K return, so a null world or mismatched
        // tables throw on either side; the ServerWorld check runs only once that flag is clear.
        if (world == null) {
            throw new IllegalArgumentException(sourceId + " requires a world.");
        }

        if (particles == null || damagePulses == null || particles.length != damagePulses.length
                || damagePulses.length == 0) {
            throw new IllegalArgumentException(sourceId + " requires matching non-empty particle and damage pulses.");
        }

        if (world.field_72995_K) {
            return;
        }

        if (!(world instanceof ServerWorld)) {
            throw new IllegalStateException(sourceId + " requires a ServerWorld.");
        }

        ServerWorld serverWorld = (ServerWorld) world;
        // A null live owner drops the whole impact, pulses included, because the pulses are
        // scheduled under this owner's UUID.
        Entity liveOwner = JutsuOwnerLifecycle.getLiveOwner(world, owner);
        if (liveOwner == null) {
            return;
        }
        Vector3d damageCenter = new Vector3d(x, y, z);
        // Suppression is checked only here; later pulses skip this call, and ImpactPulse instead
        // exposes requirementId, bounds and an intersection test to the scheduler.
        if (DeepForestAreaControlSystem.isAreaImpactSuppressed(serverWorld, damageCenter, requirementId, liveOwner)) {
            return;
        }
        // The (int) casts truncate toward zero while damage uses exact values: x = -2.7 gives -2.0
        // here but stays -2.7 in damageCenter.
        Vector3d explosionCenter = new Vector3d((int) x, (int) y, (int) z);
        int visualVariant = visualVariantForParticles(particles);
        JutsuVisualBurstNetwork.send(serverWorld, 33, damageCenter,
                new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, visualVariant, serverWorld.field_73012_v.nextInt(), 96.0D);
        // Only the first pulse uses applyComposed, with the 5.0F value and both centres; later
        // pulses use applyFixedDamage at damageCenter with no explosion centre.
        JutsuRadialCombat.applyComposed(serverWorld, liveOwner, explosionCenter, 5.0F, liveOwner, damageCenter,
                IMPACT_RADIUS, DamageSource.field_76377_j, damagePulses[0], false, null);
        // A one-entry table ends here; otherwise the task starts at index 1 because index 0 was
        // just applied.
        if (damagePulses.length > 1) {
            new ImpactPulse(x, y, z, visualVariant, damagePulses, 1, requirementId).start(serverWorld, liveOwner.func_110124_au());
        }
    }

    private static void runImpactPulse(ServerWorld world, Entity owner, double x, double y, double z, int visualVariant,
                                       float damage) {
        // Each follow-up pulse repeats the burst send from the first hit at the exact impact
        // point, then applies fixed damage within IMPACT_RADIUS.
        Vector3d center = new Vector3d(x, y, z);
        JutsuVisualBurstNetwork.send(world, 33, center,
                new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, visualVariant, world.field_73012_v.nextInt(), 96.0D);
        JutsuRadialCombat.applyFixedDamage(world, owner, center, IMPACT_RADIUS, DamageSource.field_76377_j, damage,
                false, null);
    }

    // Maps the particle set to the burst's visual variant; unknown sets use the default variant.
    private static int visualVariantForParticles(IParticleData[] particles) {
        // Comparisons are by reference: a new array with the same contents as RASENGAN_PARTICLES
        // returns 33, not 28.
        if (particles == RASENGAN_PARTICLES) {
            return 28;
        }
        if (particles == SLIME_PARTICLES) {
            return 29;
        }
        if (particles == SMOKE_PARTICLES) {
            return 30;
        }
        if (particles == PORTAL_PARTICLES) {
            return 31;
        }
        if (particles == WATER_PARTICLES) {
            return 32;
        }
        if (particles == MATATABI_PARTICLES) {
            return 34;
        }
        if (particles == LAVA_PARTICLES) {
            return 35;
        }
        // CLOUD_PARTICLES and any unlisted table land here.
        return 33;
    }

    private static void spawnDelayedProjectile(ServerWorld world, LivingEntity shooter, ProjectileFactory factory,
                                               String sourceId) {
        // The only caller shown already excludes null through its instanceof check, so this throws
        // only for other callers.
        if (shooter == null) {
            throw new IllegalArgumentException(sourceId + " requires a shooter in a world.");
        }

        ProjectileEntity projectile = factory.create(world);
        // A null from the factory throws instead of skipping this volley step.
        if (projectile == null) {
            throw new IllegalStateException(sourceId + " projectile factory returned null.");
        }
        projectile.func_212361_a(shooter);
        projectile.func_70107_b(shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_());
        projectile.func_70186_c(shooter.func_70040_Z().field_72450_a, shooter.func_70040_Z().field_72448_b,
                shooter.func_70040_Z().field_72449_c, 2.35F, 5.0F);
        world.func_217376_c(projectile);
    }

    /**
     * Each create method throws if its entity type constant is null, before constructing anything,
     * then passes the new projectile through configureArrow.
     */
    private static AbstractArrowEntity createGreenMulti(World world, float damage, int knockback) {
        requireEntityType(RasenshurikenProjectiles.GREEN_MULTI, "Green Rasenshuriken");
        return configureArrow(new RasenshurikenProjectiles.GreenMultiProjectile(
                RasenshurikenProjectiles.GREEN_MULTI, world), damage, knockback);
    }

    private static AbstractArrowEntity createInkMulti(World world, float damage, int knockback) {
        requireEntityType(RasenshurikenProjectiles.INK_MULTI, "Ink Rasenshuriken");
        return configureArrow(new RasenshurikenProjectiles.InkMultiProjectile(
                RasenshurikenProjectiles.INK_MULTI, world), damage, knockback);
    }

    private static AbstractArrowEntity createPinkMulti(World world, float damage, int knockback) {
        requireEntityType(RasenshurikenProjectiles.PINK_MULTI, "Pink Rasenshuriken");
        return configureArrow(new RasenshurikenProjectiles.PinkMultiProjectile(
                RasenshurikenProjectiles.PINK_MULTI, world), damage, knockback);
    }

    private static AbstractArrowEntity createWaterMulti(World world, float damage, int knockback) {
        requireEntityType(RasenshurikenProjectiles.WATER_MULTI, "Water Rasenshuriken");
        return configureArrow(new RasenshurikenProjectiles.WaterMultiProjectile(
                RasenshurikenProjectiles.WATER_MULTI, world), damage, knockback);
    }

    private static AbstractArrowEntity createBoilMulti(World world, float damage, int knockback) {
        requireEntityType(RasenshurikenProjectiles.BOIL_MULTI, "Boil Rasenshuriken");
        return configureArrow(new RasenshurikenProjectiles.BoilMultiProjectile(
                RasenshurikenProjectiles.BOIL_MULTI, world), damage, knockback);
    }

    private static AbstractArrowEntity createMatatabiMulti(World world, float damage, int knockback) {
        requireEntityType(RasenshurikenProjectiles.MATATABI_MULTI, "Matatabi Rasenshuriken");
        return configureArrow(new RasenshurikenProjectiles.MatatabiMultiProjectile(
                RasenshurikenProjectiles.MATATABI_MULTI, world), damage, knockback);
    }

    private static AbstractArrowEntity createMagnetMulti(World world, float damage, int knockback) {
        requireEntityType(RasenshurikenProjectiles.MAGNET_MULTI, "Magnet Rasenshuriken");
        return configureArrow(new RasenshurikenProjectiles.MagnetMultiProjectile(
                RasenshurikenProjectiles.MAGNET_MULTI, world), damage, knockback);
    }

    private static AbstractArrowEntity createLavaMulti(World world, float damage, int knockback) {
        requireEntityType(RasenshurikenProjectiles.LAVA_MULTI, "Lava Rasenshuriken");
        return configureArrow(new RasenshurikenProjectiles.LavaMultiProjectile(
                RasenshurikenProjectiles.LAVA_MULTI, world), damage, knockback);
    }

    private static AbstractArrowEntity createSuper(World world, float damage, int knockback) {
        requireEntityType(RasenshurikenProjectiles.SUPER_TAILED_BEAST, "Super Tailed Beast Rasenshuriken");
        return configureArrow(new RasenshurikenProjectiles.SuperTailedBeastProjectile(
                RasenshurikenProjectiles.SUPER_TAILED_BEAST, world), damage, knockback);
    }

    /**
     * Passes damage to func_70239_b, knockback to func_70240_a and true to func_174810_b, then
     * returns the same arrow.
     */
    private static AbstractArrowEntity configureArrow(AbstractArrowEntity arrow, float damage, int knockback) {
        arrow.func_70239_b(damage);
        arrow.func_70240_a(knockback);
        arrow.func_174810_b(true);
        return arrow;
    }

    /**
     * Takes Object so any RasenshurikenProjectiles type constant fits; null is the only value it
     * rejects.
     */
    private static void requireEntityType(Object entityType, String sourceId) {
        if (entityType == null) {
            throw new IllegalStateException(sourceId + " projectile entity type is not registered.");
        }
    }

    private static void validateProjectile(Entity projectile, String sourceId) {
        if (projectile == null || projectile.field_70170_p == null) {
            throw new IllegalArgumentException(sourceId + " projectile tick requires a projectile in a world.");
        }
    }

    private static void expireAfterLifetime(Entity projectile, String sourceId) {
        // Repeats the null check so this method holds when called on its own; removal needs
        // field_72995_K to be false and an age of at least 200.
        validateProjectile(projectile, sourceId);
        if (!projectile.field_70170_p.field_72995_K && projectile.field_70173_aa >= PROJECTILE_LIFETIME_TICKS) {
            projectile.func_70106_y();
        }
    }

    /**
     * Builds count copies of value; count 9 gives the standard table length, while count 0 gives
     * an empty array that impact would reject.
     */
    private static float[] repeated(float value, int count) {
        float[] values = new float[count];
        for (int index = 0; index < count; index++) {
            values[index] = value;
        }
        return values;
    }

    private static IParticleData[] repeated(IParticleData particle, int count) {
        // Every slot holds the same particle reference.
        IParticleData[] particles = new IParticleData[count];
        for (int index = 0; index < count; index++) {
            particles[index] = particle;
        }
        return particles;
    }

    /**
     * Lets the volley table hold lambdas that each pass fixed damage and knockback to a create
     * method.
     */
    private interface ProjectileFactory {
        ProjectileEntity create(World world);
    }

    /**
     * One instance is made per cast; volleyIndex is never reset, so each instance runs through the
     * table only once.
     */
    private static final class DelayedProjectileVolley implements JutsuTaskScheduler.Task {
        private int volleyIndex;

        @Override
        public int run(ServerWorld world, Entity owner) {
            // A non-living owner skips this spawn, but the index still advances, so the volley
            // keeps its timing and loses only that projectile.
            if (owner instanceof LivingEntity) {
                spawnDelayedProjectile(world, (LivingEntity) owner, SUPER_VOLLEY_FACTORIES[volleyIndex],
                        SUPER_VOLLEY_SOURCE_IDS[volleyIndex]);
            }
            volleyIndex++;
            // After index 7 spawns, the counter is 8 and -1 is returned; otherwise the next delay
            // is 22 ticks.
            return volleyIndex >= SUPER_VOLLEY_FACTORIES.length ? -1 : SUPER_VOLLEY_INTERVAL_TICKS;
        }
    }

    /**
     * Holds the follow-up pulses of one impact; coordinates, variant, table and requirement id are
     * fixed, and pulseIndex moves forward by one on each run.
     */
    private static final class ImpactPulse implements JutsuTaskScheduler.AreaTask {
        private final double x;
        private final double y;
        private final double z;
        private final int visualVariant;
        private final float[] damagePulses;
        private final String requirementId;
        private int pulseIndex;

        private ImpactPulse(double x, double y, double z, int visualVariant, float[] damagePulses, int pulseIndex,
                            String requirementId) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.visualVariant = visualVariant;
            this.damagePulses = damagePulses;
            this.pulseIndex = pulseIndex;
            this.requirementId = requirementId;
        }

        private void start(ServerWorld world, UUID ownerId) {
            // The first scheduled run comes 5 ticks after the pulse applied directly in impact.
            JutsuTaskScheduler.schedule(world, ownerId, IMPACT_INTERVAL_TICKS, this);
        }

        @Override
        public String getAreaRequirementId() {
            return requirementId;
        }

        @Override
        public AxisAlignedBB getAreaBounds(ServerWorld world, Entity owner) {
            // A cube of side 6 centred on the impact, enclosing the damage sphere.
            return new AxisAlignedBB(x - IMPACT_RADIUS, y - IMPACT_RADIUS, z - IMPACT_RADIUS,
                    x + IMPACT_RADIUS, y + IMPACT_RADIUS, z + IMPACT_RADIUS);
        }

        @Override
        public Predicate<AxisAlignedBB> getInkFlushIntersection(ServerWorld world, Entity owner) {
            Vector3d pulseCenter = new Vector3d(x, y, z);
            // Tests the radius-3 sphere rather than the cube, so a box touching only a corner of
            // the cube fails here.
            return candidate -> JutsuEffectContext.sphereIntersects(pulseCenter, IMPACT_RADIUS, candidate);
        }

        @Override
        public int run(ServerWorld world, Entity owner) {
            // With a 9-entry table, runs cover indices 1 through 8, eight runs in all, and -1 is
            // returned once pulseIndex reaches the table length.
            runImpactPulse(world, owner, x, y, z, visualVariant, damagePulses[pulseIndex]);
            pulseIndex++;
            return pulseIndex >= damagePulses.length ? -1 : IMPACT_INTERVAL_TICKS;
        }
    }
}
