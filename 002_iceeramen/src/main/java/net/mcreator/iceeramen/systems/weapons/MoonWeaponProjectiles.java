/*
 * Defines the moon weapon projectiles: eight arrow-based entity types, the item casts that fire
 * them and the delayed follow-up shots each cast schedules. An item cast first validates the
 * server world, caster and random source, then asks WeaponProjectileService to spend chakra and
 * start the cooldown. Only if that succeeds does it fire a projectile along the caster's look,
 * damage the item, block pickup and queue the later shots through the same service. Each concrete
 * projectile supplies only its source id, lifetime, particle and hit handler. The shared
 * MoonProjectile base calls those hooks from its tick and entity-hit methods.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.Random;

import net.mcreator.iceeramen.particle.OkamiFullMoonParticle;
import net.mcreator.iceeramen.particle.OkamiNewMoonParticle;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.particles.IParticleData;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Static entity types and helpers only; the private constructor keeps it from being instantiated.
 */
public final class MoonWeaponProjectiles {
    /**
     * Only four source ids serve all eight types: each crescent side shares one id across its
     * three variants. The ids label error messages and service calls, and
     * MoonProjectile.isHostileImpact tests them for the "waning_" prefix.
     */
    private static final String WAXING_CRESCENT_SOURCE = "waxing_crescent";
    private static final String WANING_CRESCENT_SOURCE = "waning_crescent";
    private static final String WAXING_GIBBOUS_SOURCE = "waxing_gibbous";
    private static final String WANING_GIBBOUS_SOURCE = "waning_gibbous";

    /**
     * Lifetimes in ticks, handed to WeaponProjectileService.applyFlight on every tick: 100 for all
     * six crescents, 5 for waxing gibbous and 3 for waning gibbous.
     */
    private static final int CRESCENT_LIFETIME_TICKS = 100;
    private static final int WAXING_GIBBOUS_LIFETIME_TICKS = 5;
    private static final int WANING_GIBBOUS_LIFETIME_TICKS = 3;

    /**
     * Crescent casts queue a second shot 15 ticks after the first and a third at 30 ticks.
     */
    private static final int DELAYED_CRESCENT_SECOND_TICKS = 15;
    private static final int DELAYED_CRESCENT_THIRD_TICKS = 30;
    /**
     * Gibbous casts pass first delay 5, count 8 and interval 5 to scheduleRepeatedProjectile. The
     * call takes count before interval, the reverse of the declaration order here.
     */
    private static final int DELAYED_GIBBOUS_FIRST_TICKS = 5;
    private static final int DELAYED_GIBBOUS_INTERVAL_TICKS = 5;
    private static final int DELAYED_GIBBOUS_COUNT = 8;

    /**
     * Every type uses the same settings: MISC classification, velocity updates, tracking range 64,
     * update interval 3 and a 0.5 by 0.5 size. The packet constructor serves as the custom client
     * factory. The same id string goes to func_206830_a and setRegistryName, so both must be
     * changed together.
     */
    public static final EntityType<WaxingCrescentProjectile> WAXING_CRESCENT = (EntityType<WaxingCrescentProjectile>) EntityType.Builder.func_220322_a(WaxingCrescentProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(WaxingCrescentProjectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_waxing_crescent").setRegistryName("projectile_waxing_crescent");
    public static final EntityType<WaxingCrescent2Projectile> WAXING_CRESCENT_2 = (EntityType<WaxingCrescent2Projectile>) EntityType.Builder.func_220322_a(WaxingCrescent2Projectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(WaxingCrescent2Projectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_waxing_crescent_2").setRegistryName("projectile_waxing_crescent_2");
    public static final EntityType<WaxingCrescent3Projectile> WAXING_CRESCENT_3 = (EntityType<WaxingCrescent3Projectile>) EntityType.Builder.func_220322_a(WaxingCrescent3Projectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(WaxingCrescent3Projectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_waxing_crescent_3").setRegistryName("projectile_waxing_crescent_3");
    public static final EntityType<WaningCrescentProjectile> WANING_CRESCENT = (EntityType<WaningCrescentProjectile>) EntityType.Builder.func_220322_a(WaningCrescentProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(WaningCrescentProjectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_waning_crescent").setRegistryName("projectile_waning_crescent");
    public static final EntityType<WaningCrescent2Projectile> WANING_CRESCENT_2 = (EntityType<WaningCrescent2Projectile>) EntityType.Builder.func_220322_a(WaningCrescent2Projectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(WaningCrescent2Projectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_waning_crescent_2").setRegistryName("projectile_waning_crescent_2");
    public static final EntityType<WaningCrescent3Projectile> WANING_CRESCENT_3 = (EntityType<WaningCrescent3Projectile>) EntityType.Builder.func_220322_a(WaningCrescent3Projectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(WaningCrescent3Projectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_waning_crescent_3").setRegistryName("projectile_waning_crescent_3");
    public static final EntityType<WaxingGibbousProjectile> WAXING_GIBBOUS = (EntityType<WaxingGibbousProjectile>) EntityType.Builder.func_220322_a(WaxingGibbousProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(WaxingGibbousProjectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_waxing_gibbous").setRegistryName("projectile_waxing_gibbous");
    public static final EntityType<WaningGibbousProjectile> WANING_GIBBOUS = (EntityType<WaningGibbousProjectile>) EntityType.Builder.func_220322_a(WaningGibbousProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(WaningGibbousProjectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_waning_gibbous").setRegistryName("projectile_waning_gibbous");

    private MoonWeaponProjectiles() {
    }

    /**
     * Steps run in a fixed order: validate and pay, fire the immediate shot with damage 0.0 and
     * knockback 0, finish the item cast, then queue the 15- and 30-tick shots. If
     * canActivateItemCast returns false, nothing is spawned or scheduled.
     */
    public static void castWaxingCrescent(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
        if (!canActivateItemCast(world, entity, itemStack, random, 50.0, 100, WAXING_CRESCENT_SOURCE)) {
            return;
        }
        WaxingCrescentProjectile projectile = shootWaxingCrescent(world, entity, random, 1.0f, 0.0, 0);
        finishItemCast(projectile, itemStack, entity);
        scheduleWaxingCrescentDelayedProjectiles(entity);
    }

    /**
     * Identical to castWaxingCrescent except that the immediate shot uses the second variant's
     * type. The delayed pair is still the second and third variants.
     */
    public static void castWaxingCrescent2(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
        if (!canActivateItemCast(world, entity, itemStack, random, 50.0, 100, WAXING_CRESCENT_SOURCE)) {
            return;
        }
        WaxingCrescent2Projectile projectile = shootWaxingCrescent2(world, entity, random, 1.0f, 0.0, 0);
        finishItemCast(projectile, itemStack, entity);
        scheduleWaxingCrescentDelayedProjectiles(entity);
    }

    /**
     * Same as castWaxingCrescent with the third variant as the immediate shot, so a cast can
     * contain that variant twice.
     */
    public static void castWaxingCrescent3(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
        if (!canActivateItemCast(world, entity, itemStack, random, 50.0, 100, WAXING_CRESCENT_SOURCE)) {
            return;
        }
        WaxingCrescent3Projectile projectile = shootWaxingCrescent3(world, entity, random, 1.0f, 0.0, 0);
        finishItemCast(projectile, itemStack, entity);
        scheduleWaxingCrescentDelayedProjectiles(entity);
    }

    /**
     * Waning crescent casts have the same cost (50.0 chakra, 100-tick cooldown) and timing as the
     * waxing ones. Their immediate shot, however, carries damage 5.0 instead of 0.0, and the
     * waning delayed schedule is used.
     */
    public static void castWaningCrescent(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
        if (!canActivateItemCast(world, entity, itemStack, random, 50.0, 100, WANING_CRESCENT_SOURCE)) {
            return;
        }
        WaningCrescentProjectile projectile = shootWaningCrescent(world, entity, random, 1.0f, 5.0, 0);
        finishItemCast(projectile, itemStack, entity);
        scheduleWaningCrescentDelayedProjectiles(entity);
    }

    /**
     * Waning counterpart of castWaxingCrescent2: second-variant type, damage 5.0 and the waning
     * delayed pair.
     */
    public static void castWaningCrescent2(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
        if (!canActivateItemCast(world, entity, itemStack, random, 50.0, 100, WANING_CRESCENT_SOURCE)) {
            return;
        }
        WaningCrescent2Projectile projectile = shootWaningCrescent2(world, entity, random, 1.0f, 5.0, 0);
        finishItemCast(projectile, itemStack, entity);
        scheduleWaningCrescentDelayedProjectiles(entity);
    }

    /**
     * Waning counterpart of castWaxingCrescent3, with the third variant fired first at damage 5.0.
     */
    public static void castWaningCrescent3(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
        if (!canActivateItemCast(world, entity, itemStack, random, 50.0, 100, WANING_CRESCENT_SOURCE)) {
            return;
        }
        WaningCrescent3Projectile projectile = shootWaningCrescent3(world, entity, random, 1.0f, 5.0, 0);
        finishItemCast(projectile, itemStack, entity);
        scheduleWaningCrescentDelayedProjectiles(entity);
    }

    /**
     * Costs 50.0 chakra with a shorter 75-tick cooldown, fires at damage 0.0 and then queues eight
     * repeated gibbous shots.
     */
    public static void castWaxingGibbous(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
        if (!canActivateItemCast(world, entity, itemStack, random, 50.0, 75, WAXING_GIBBOUS_SOURCE)) {
            return;
        }
        WaxingGibbousProjectile projectile = shootWaxingGibbous(world, entity, random, 1.0f, 0.0, 0);
        finishItemCast(projectile, itemStack, entity);
        scheduleWaxingGibbousDelayedProjectiles(entity);
    }

    /**
     * The costliest cast: 100.0 chakra and a 250-tick cooldown. The immediate shot deals 10.0
     * damage, while the queued repeats are scheduled with 5.0f.
     */
    public static void castWaningGibbous(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
        if (!canActivateItemCast(world, entity, itemStack, random, 100.0, 250, WANING_GIBBOUS_SOURCE)) {
            return;
        }
        WaningGibbousProjectile projectile = shootWaningGibbous(world, entity, random, 1.0f, 10.0, 0);
        finishItemCast(projectile, itemStack, entity);
        scheduleWaningGibbousDelayedProjectiles(entity);
    }

    /**
     * Builds the projectile with the caster as the shooting entity, hands it to shootFromLook and
     * returns it so item casts can run finishItemCast on it. Because these methods are public and
     * take any LivingEntity, they skip the chakra and cooldown check entirely.
     */
    public static WaxingCrescentProjectile shootWaxingCrescent(World world, LivingEntity entity, Random random, float power, double damage, int knockback) {
        WaxingCrescentProjectile projectile = new WaxingCrescentProjectile(WAXING_CRESCENT, entity, world);
        shootFromLook(projectile, WAXING_CRESCENT_SOURCE, world, entity, random, power, damage, knockback);
        return projectile;
    }

    public static WaxingCrescent2Projectile shootWaxingCrescent2(World world, LivingEntity entity, Random random, float power, double damage, int knockback) {
        WaxingCrescent2Projectile projectile = new WaxingCrescent2Projectile(WAXING_CRESCENT_2, entity, world);
        shootFromLook(projectile, WAXING_CRESCENT_SOURCE, world, entity, random, power, damage, knockback);
        return projectile;
    }

    public static WaxingCrescent3Projectile shootWaxingCrescent3(World world, LivingEntity entity, Random random, float power, double damage, int knockback) {
        WaxingCrescent3Projectile projectile = new WaxingCrescent3Projectile(WAXING_CRESCENT_3, entity, world);
        shootFromLook(projectile, WAXING_CRESCENT_SOURCE, world, entity, random, power, damage, knockback);
        return projectile;
    }

    public static WaningCrescentProjectile shootWaningCrescent(World world, LivingEntity entity, Random random, float power, double damage, int knockback) {
        WaningCrescentProjectile projectile = new WaningCrescentProjectile(WANING_CRESCENT, entity, world);
        shootFromLook(projectile, WANING_CRESCENT_SOURCE, world, entity, random, power, damage, knockback);
        return projectile;
    }

    public static WaningCrescent2Projectile shootWaningCrescent2(World world, LivingEntity entity, Random random, float power, double damage, int knockback) {
        WaningCrescent2Projectile projectile = new WaningCrescent2Projectile(WANING_CRESCENT_2, entity, world);
        shootFromLook(projectile, WANING_CRESCENT_SOURCE, world, entity, random, power, damage, knockback);
        return projectile;
    }

    public static WaningCrescent3Projectile shootWaningCrescent3(World world, LivingEntity entity, Random random, float power, double damage, int knockback) {
        WaningCrescent3Projectile projectile = new WaningCrescent3Projectile(WANING_CRESCENT_3, entity, world);
        shootFromLook(projectile, WANING_CRESCENT_SOURCE, world, entity, random, power, damage, knockback);
        return projectile;
    }

    public static WaxingGibbousProjectile shootWaxingGibbous(World world, LivingEntity entity, Random random, float power, double damage, int knockback) {
        WaxingGibbousProjectile projectile = new WaxingGibbousProjectile(WAXING_GIBBOUS, entity, world);
        shootFromLook(projectile, WAXING_GIBBOUS_SOURCE, world, entity, random, power, damage, knockback);
        return projectile;
    }

    public static WaningGibbousProjectile shootWaningGibbous(World world, LivingEntity entity, Random random, float power, double damage, int knockback) {
        WaningGibbousProjectile projectile = new WaningGibbousProjectile(WANING_GIBBOUS, entity, world);
        shootFromLook(projectile, WANING_GIBBOUS_SOURCE, world, entity, random, power, damage, knockback);
        return projectile;
    }

    /**
     * Aims at a living target instead of along the caster's look. The projectile is built first,
     * which also checks the caster's world, and the null-target check runs only afterwards. A type
     * outside the eight constants throws IllegalStateException from createTargetProjectile.
     * Knockback is always 0 on this path.
     */
    public static MoonProjectile shootAtTarget(EntityType<? extends MoonProjectile> projectileType, LivingEntity entity, LivingEntity target) {
        MoonProjectile projectile = createTargetProjectile(projectileType, entity);
        String sourceId = projectile.sourceId();
        if (target == null) {
            throw new IllegalArgumentException(sourceId + " target cast requires a target.");
        }

        World world = requireServerWorld(entity, sourceId);
        // Aim height is the target's Y plus func_70047_e() minus 1.1.
        double targetEyeY = target.func_226278_cu_() + target.func_70047_e() - 1.1;
        double deltaX = target.func_226277_ct_() - entity.func_226277_ct_();
        double deltaZ = target.func_226281_cx_() - entity.func_226281_cx_();
        // The horizontal parts are the plain caster-to-target X and Z differences. The vertical
        // part is measured from the projectile's own Y and gains 0.2 times func_76133_a of the
        // squared horizontal distance; for example, dx 3 and dz 4 give a squared sum of 25. The
        // last two arguments are fixed at 2.0f and 12.0f.
        projectile.func_70186_c(deltaX, targetEyeY - projectile.func_226278_cu_() + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2, deltaZ, 2.0f, 12.0f);
        // Damage follows the type, not the caller: 10.0 for WANING_GIBBOUS, 5.0 for any of the
        // three waning crescents and 0.0 for every waxing type.
        double damage = projectileType == WANING_GIBBOUS ? 10.0 : isWaningCrescent(projectileType) ? 5.0 : 0.0;
        configureProjectile(projectile, damage, 0);
        world.func_217376_c(projectile);
        // No Random is passed in on this path, so a fresh one is made only to vary the sound
        // pitch, with power fixed at 1.0f.
        playShootSound(world, entity, new Random(), 1.0f);
        return projectile;
    }

    /**
     * The float and int after the factory are 0.0f and 1 for waxing shots; the same slots hold
     * 5.0f and 0 in the waning schedule. These shots are built later by the factory methods below,
     * not from the caster's look.
     */
    public static void scheduleWaxingCrescentDelayedProjectiles(LivingEntity entity) {
        WeaponProjectileService.scheduleProjectile(entity, DELAYED_CRESCENT_SECOND_TICKS, MoonWeaponProjectiles::createWaxingCrescent2Projectile, 0.0f, 1, 1.0f, 0.0f, WAXING_CRESCENT_SOURCE);
        WeaponProjectileService.scheduleProjectile(entity, DELAYED_CRESCENT_THIRD_TICKS, MoonWeaponProjectiles::createWaxingCrescent3Projectile, 0.0f, 1, 1.0f, 0.0f, WAXING_CRESCENT_SOURCE);
    }

    /**
     * Same 15/30-tick timing as the waxing pair, but passes 5.0f and 0 in the slots where the
     * waxing pair passes 0.0f and 1.
     */
    public static void scheduleWaningCrescentDelayedProjectiles(LivingEntity entity) {
        WeaponProjectileService.scheduleProjectile(entity, DELAYED_CRESCENT_SECOND_TICKS, MoonWeaponProjectiles::createWaningCrescent2Projectile, 5.0f, 0, 1.0f, 0.0f, WANING_CRESCENT_SOURCE);
        WeaponProjectileService.scheduleProjectile(entity, DELAYED_CRESCENT_THIRD_TICKS, MoonWeaponProjectiles::createWaningCrescent3Projectile, 5.0f, 0, 1.0f, 0.0f, WANING_CRESCENT_SOURCE);
    }

    /**
     * One scheduleRepeatedProjectile call passes the 5-tick first delay, the count of 8 and the
     * 5-tick interval. Each repeat is made by createWaxingGibbousProjectile.
     */
    public static void scheduleWaxingGibbousDelayedProjectiles(LivingEntity entity) {
        WeaponProjectileService.scheduleRepeatedProjectile(entity, DELAYED_GIBBOUS_FIRST_TICKS, DELAYED_GIBBOUS_COUNT, DELAYED_GIBBOUS_INTERVAL_TICKS, MoonWeaponProjectiles::createWaxingGibbousProjectile, 0.0f, 1, 1.0f, 0.0f, WAXING_GIBBOUS_SOURCE);
    }

    /**
     * Uses the same timing as the waxing repeat, with 5.0f and 0 in the damage and
     * knockback-shaped slots. The immediate waning gibbous shot uses 10.0 instead.
     */
    public static void scheduleWaningGibbousDelayedProjectiles(LivingEntity entity) {
        WeaponProjectileService.scheduleRepeatedProjectile(entity, DELAYED_GIBBOUS_FIRST_TICKS, DELAYED_GIBBOUS_COUNT, DELAYED_GIBBOUS_INTERVAL_TICKS, MoonWeaponProjectiles::createWaningGibbousProjectile, 5.0f, 0, 1.0f, 0.0f, WANING_GIBBOUS_SOURCE);
    }

    /**
     * The factories match the (World, float, int) shape the scheduler calls. They use the
     * world-only constructor, so no LivingEntity is passed to the projectile here.
     */
    private static AbstractArrowEntity createWaxingCrescent2Projectile(World world, float damage, int knockback) {
        return configureDelayedProjectile(new WaxingCrescent2Projectile(WAXING_CRESCENT_2, world), damage, knockback);
    }

    private static AbstractArrowEntity createWaxingCrescent3Projectile(World world, float damage, int knockback) {
        return configureDelayedProjectile(new WaxingCrescent3Projectile(WAXING_CRESCENT_3, world), damage, knockback);
    }

    private static AbstractArrowEntity createWaningCrescent2Projectile(World world, float damage, int knockback) {
        return configureDelayedProjectile(new WaningCrescent2Projectile(WANING_CRESCENT_2, world), damage, knockback);
    }

    private static AbstractArrowEntity createWaningCrescent3Projectile(World world, float damage, int knockback) {
        return configureDelayedProjectile(new WaningCrescent3Projectile(WANING_CRESCENT_3, world), damage, knockback);
    }

    private static AbstractArrowEntity createWaxingGibbousProjectile(World world, float damage, int knockback) {
        return configureDelayedProjectile(new WaxingGibbousProjectile(WAXING_GIBBOUS, world), damage, knockback);
    }

    private static AbstractArrowEntity createWaningGibbousProjectile(World world, float damage, int knockback) {
        return configureDelayedProjectile(new WaningGibbousProjectile(WANING_GIBBOUS, world), damage, knockback);
    }

    /**
     * Unlike configureProjectile, it applies damage and knockback before func_174810_b(true) and
     * never calls func_70243_d(false). The two setup paths therefore differ in more than argument
     * types.
     */
    private static AbstractArrowEntity configureDelayedProjectile(AbstractArrowEntity projectile, float damage, int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("Delayed moon projectile cannot be null.");
        }
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
        projectile.func_174810_b(true);
        return projectile;
    }

    /**
     * Validation runs before anything is touched, so bad arguments throw before spawning or sound.
     * The projectile is configured before world.func_217376_c adds it, so it enters the world with
     * its damage and knockback already set.
     */
    private static void shootFromLook(MoonProjectile projectile, String sourceId, World world, LivingEntity entity, Random random, float power, double damage, int knockback) {
        validateServerCast(sourceId, world, entity, random);
        // The look vector is read three times at partial tick 1.0f for its x, y and z fields. The
        // caller's power is doubled, and the final argument is always 0.0f, so the look direction
        // is passed without any added spread.
        projectile.func_70186_c(entity.func_70676_i(1.0f).field_72450_a, entity.func_70676_i(1.0f).field_72448_b, entity.func_70676_i(1.0f).field_72449_c, power * 2.0f, 0.0f);
        configureProjectile(projectile, damage, knockback);
        world.func_217376_c(projectile);
        playShootSound(world, entity, random, power);
    }

    /**
     * Shared by the look and target paths. It calls func_174810_b(true) and func_70243_d(false)
     * before setting damage and knockback, and a null projectile throws rather than being skipped.
     */
    private static void configureProjectile(MoonProjectile projectile, double damage, int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("Moon projectile cannot be null.");
        }
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
    }

    /**
     * Validation comes before the service call, so an invalid world, caster or random throws
     * before any chakra is spent or cooldown applied. A false result from the service means the
     * cast silently does nothing.
     */
    private static boolean canActivateItemCast(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random, double chakraCost, int cooldownTicks, String sourceId) {
        validateServerCast(sourceId, world, entity, random);
        return WeaponProjectileService.trySpendChakraAndApplyCooldown(entity, itemStack, chakraCost, cooldownTicks, sourceId);
    }

    /**
     * Runs three checks in order: null world or caster, or a world with field_72995_K set, throws
     * IllegalArgumentException. A caster whose world field is not the same object throws
     * IllegalStateException. A null random throws IllegalArgumentException.
     */
    private static void validateServerCast(String sourceId, World world, LivingEntity entity, Random random) {
        if (world == null || entity == null || world.field_72995_K) {
            throw new IllegalArgumentException(sourceId + " projectile cast requires a server world and caster.");
        }
        // Compares references, not equality, so the caster must sit in exactly the world instance
        // passed in.
        if (entity.field_70170_p != world) {
            throw new IllegalStateException(sourceId + " projectile cast world does not match the caster world.");
        }
        if (random == null) {
            throw new IllegalArgumentException(sourceId + " projectile cast requires a random source.");
        }
    }

    /**
     * Used by the target path, which takes no World argument; the caster's own world is checked
     * and returned instead. A null caster, a null world field or a set field_72995_K flag all
     * throw IllegalArgumentException.
     */
    private static World requireServerWorld(LivingEntity entity, String sourceId) {
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(sourceId + " target cast requires a server-side caster.");
        }
        return entity.field_70170_p;
    }

    /**
     * Runs after the projectile has already been spawned, so an empty or null stack throws with
     * the shot in flight. Only item casts reach this method, so projectiles from the target and
     * delayed paths keep their default pickup status.
     */
    private static void finishItemCast(AbstractArrowEntity projectile, ItemStack itemStack, ServerPlayerEntity entity) {
        if (itemStack == null || itemStack.func_190926_b()) {
            throw new IllegalArgumentException("Moon weapon item cast requires a non-empty item stack.");
        }
        if (projectile == null) {
            throw new IllegalArgumentException("Moon weapon item cast requires a projectile.");
        }
        // Passes 1 and the caster to func_222118_a. The callback calls func_213334_d with the
        // caster's func_184600_cs() value.
        itemStack.func_222118_a(1, entity, e -> e.func_213334_d(entity.func_184600_cs()));
        // Set after spawning, directly on the field, so a player cannot collect the fired
        // projectile.
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
    }

    private static void playShootSound(World world, LivingEntity entity, Random random, float power) {
        // The sound plays at the caster's position for all nearby players, since the player
        // argument is null. Pitch is 1 / (r * 0.5 + 1) + power / 2 with r in [0, 1). At power 1.0,
        // r = 0 gives 1.5 and r = 0.5 gives 0.8 + 0.5 = 1.3.
        world.func_184148_a((PlayerEntity) null, entity.func_226277_ct_(), entity.func_226278_cu_(), entity.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 1.0f, 1.0f / (random.nextFloat() * 0.5f + 1.0f) + power / 2.0f);
    }

    /**
     * Identity checks against the three waning crescent constants. shootAtTarget uses it to pick
     * the 5.0 damage tier.
     */
    private static boolean isWaningCrescent(EntityType<? extends MoonProjectile> projectileType) {
        return projectileType == WANING_CRESCENT || projectileType == WANING_CRESCENT_2 || projectileType == WANING_CRESCENT_3;
    }

    /**
     * Maps each registered constant to its projectile class with the caster as shooter. Every
     * branch fetches the caster's world through requireServerWorld, so a client-side or world-less
     * caster fails here before shootAtTarget's own check. All three variants of a side share one
     * source id in the error message.
     */
    private static MoonProjectile createTargetProjectile(EntityType<? extends MoonProjectile> projectileType, LivingEntity entity) {
        if (projectileType == WAXING_CRESCENT) {
            return new WaxingCrescentProjectile(WAXING_CRESCENT, entity, requireServerWorld(entity, WAXING_CRESCENT_SOURCE));
        }
        if (projectileType == WAXING_CRESCENT_2) {
            return new WaxingCrescent2Projectile(WAXING_CRESCENT_2, entity, requireServerWorld(entity, WAXING_CRESCENT_SOURCE));
        }
        if (projectileType == WAXING_CRESCENT_3) {
            return new WaxingCrescent3Projectile(WAXING_CRESCENT_3, entity, requireServerWorld(entity, WAXING_CRESCENT_SOURCE));
        }
        if (projectileType == WANING_CRESCENT) {
            return new WaningCrescentProjectile(WANING_CRESCENT, entity, requireServerWorld(entity, WANING_CRESCENT_SOURCE));
        }
        if (projectileType == WANING_CRESCENT_2) {
            return new WaningCrescent2Projectile(WANING_CRESCENT_2, entity, requireServerWorld(entity, WANING_CRESCENT_SOURCE));
        }
        if (projectileType == WANING_CRESCENT_3) {
            return new WaningCrescent3Projectile(WANING_CRESCENT_3, entity, requireServerWorld(entity, WANING_CRESCENT_SOURCE));
        }
        if (projectileType == WAXING_GIBBOUS) {
            return new WaxingGibbousProjectile(WAXING_GIBBOUS, entity, requireServerWorld(entity, WAXING_GIBBOUS_SOURCE));
        }
        if (projectileType == WANING_GIBBOUS) {
            return new WaningGibbousProjectile(WANING_GIBBOUS, entity, requireServerWorld(entity, WANING_GIBBOUS_SOURCE));
        }
        throw new IllegalStateException("Unknown moon projectile entity type.");
    }

    /**
     * First waxing crescent: 100-tick lifetime, OkamiFullMoonParticle trail and the waxing
     * crescent hit effect from WeaponStatusService.
     */
    public static class WaxingCrescentProjectile extends MoonProjectile {
        /**
         * Client factory constructor. The packet is ignored, and the type always comes from the
         * WAXING_CRESCENT constant.
         */
        public WaxingCrescentProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(WAXING_CRESCENT, world);
        }

        public WaxingCrescentProjectile(EntityType<? extends WaxingCrescentProjectile> type, World world) {
            super(type, world);
        }

        public WaxingCrescentProjectile(EntityType<? extends WaxingCrescentProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        protected String sourceId() {
            return WAXING_CRESCENT_SOURCE;
        }

        @Override
        protected int lifetimeTicks() {
            return CRESCENT_LIFETIME_TICKS;
        }

        @Override
        protected IParticleData particle() {
            return OkamiFullMoonParticle.particle;
        }

        @Override
        protected void applyHit(World world, double x, double y, double z, Entity target) {
            WeaponStatusService.applyWaxingCrescentProjectileHit(world, x, y, z, target);
        }
    }

    /**
     * Behaves exactly like WaxingCrescentProjectile; only its registered type differs. That gives
     * the delayed second shot its own entity id.
     */
    public static class WaxingCrescent2Projectile extends MoonProjectile {
        public WaxingCrescent2Projectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(WAXING_CRESCENT_2, world);
        }

        public WaxingCrescent2Projectile(EntityType<? extends WaxingCrescent2Projectile> type, World world) {
            super(type, world);
        }

        public WaxingCrescent2Projectile(EntityType<? extends WaxingCrescent2Projectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        protected String sourceId() {
            return WAXING_CRESCENT_SOURCE;
        }

        @Override
        protected int lifetimeTicks() {
            return CRESCENT_LIFETIME_TICKS;
        }

        @Override
        protected IParticleData particle() {
            return OkamiFullMoonParticle.particle;
        }

        @Override
        protected void applyHit(World world, double x, double y, double z, Entity target) {
            WeaponStatusService.applyWaxingCrescentProjectileHit(world, x, y, z, target);
        }
    }

    /**
     * Third waxing crescent shot, with the same lifetime, particle and hit effect as the other
     * two.
     */
    public static class WaxingCrescent3Projectile extends MoonProjectile {
        public WaxingCrescent3Projectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(WAXING_CRESCENT_3, world);
        }

        public WaxingCrescent3Projectile(EntityType<? extends WaxingCrescent3Projectile> type, World world) {
            super(type, world);
        }

        public WaxingCrescent3Projectile(EntityType<? extends WaxingCrescent3Projectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        protected String sourceId() {
            return WAXING_CRESCENT_SOURCE;
        }

        @Override
        protected int lifetimeTicks() {
            return CRESCENT_LIFETIME_TICKS;
        }

        @Override
        protected IParticleData particle() {
            return OkamiFullMoonParticle.particle;
        }

        @Override
        protected void applyHit(World world, double x, double y, double z, Entity target) {
            WeaponStatusService.applyWaxingCrescentProjectileHit(world, x, y, z, target);
        }
    }

    /**
     * First waning crescent: same 100-tick lifetime as the waxing ones but an OkamiNewMoonParticle
     * trail and the waning crescent hit effect. Its "waning_" id makes isHostileImpact return
     * true.
     */
    public static class WaningCrescentProjectile extends MoonProjectile {
        public WaningCrescentProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(WANING_CRESCENT, world);
        }

        public WaningCrescentProjectile(EntityType<? extends WaningCrescentProjectile> type, World world) {
            super(type, world);
        }

        public WaningCrescentProjectile(EntityType<? extends WaningCrescentProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        protected String sourceId() {
            return WANING_CRESCENT_SOURCE;
        }

        @Override
        protected int lifetimeTicks() {
            return CRESCENT_LIFETIME_TICKS;
        }

        @Override
        protected IParticleData particle() {
            return OkamiNewMoonParticle.particle;
        }

        @Override
        protected void applyHit(World world, double x, double y, double z, Entity target) {
            WeaponStatusService.applyWaningCrescentProjectileHit(world, x, y, z, target);
        }
    }

    /**
     * Second waning crescent shot, identical to WaningCrescentProjectile apart from its registered
     * type.
     */
    public static class WaningCrescent2Projectile extends MoonProjectile {
        public WaningCrescent2Projectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(WANING_CRESCENT_2, world);
        }

        public WaningCrescent2Projectile(EntityType<? extends WaningCrescent2Projectile> type, World world) {
            super(type, world);
        }

        public WaningCrescent2Projectile(EntityType<? extends WaningCrescent2Projectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        protected String sourceId() {
            return WANING_CRESCENT_SOURCE;
        }

        @Override
        protected int lifetimeTicks() {
            return CRESCENT_LIFETIME_TICKS;
        }

        @Override
        protected IParticleData particle() {
            return OkamiNewMoonParticle.particle;
        }

        @Override
        protected void applyHit(World world, double x, double y, double z, Entity target) {
            WeaponStatusService.applyWaningCrescentProjectileHit(world, x, y, z, target);
        }
    }

    /**
     * Third waning crescent shot, also identical to the first apart from its type.
     */
    public static class WaningCrescent3Projectile extends MoonProjectile {
        public WaningCrescent3Projectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(WANING_CRESCENT_3, world);
        }

        public WaningCrescent3Projectile(EntityType<? extends WaningCrescent3Projectile> type, World world) {
            super(type, world);
        }

        public WaningCrescent3Projectile(EntityType<? extends WaningCrescent3Projectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        protected String sourceId() {
            return WANING_CRESCENT_SOURCE;
        }

        @Override
        protected int lifetimeTicks() {
            return CRESCENT_LIFETIME_TICKS;
        }

        @Override
        protected IParticleData particle() {
            return OkamiNewMoonParticle.particle;
        }

        @Override
        protected void applyHit(World world, double x, double y, double z, Entity target) {
            WeaponStatusService.applyWaningCrescentProjectileHit(world, x, y, z, target);
        }
    }

    /**
     * Lives only 5 ticks under applyFlight, so each of the eight repeated gibbous shots covers a
     * short range. It shares the full moon particle with the waxing crescents.
     */
    public static class WaxingGibbousProjectile extends MoonProjectile {
        public WaxingGibbousProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(WAXING_GIBBOUS, world);
        }

        public WaxingGibbousProjectile(EntityType<? extends WaxingGibbousProjectile> type, World world) {
            super(type, world);
        }

        public WaxingGibbousProjectile(EntityType<? extends WaxingGibbousProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        protected String sourceId() {
            return WAXING_GIBBOUS_SOURCE;
        }

        @Override
        protected int lifetimeTicks() {
            return WAXING_GIBBOUS_LIFETIME_TICKS;
        }

        @Override
        protected IParticleData particle() {
            return OkamiFullMoonParticle.particle;
        }

        @Override
        protected void applyHit(World world, double x, double y, double z, Entity target) {
            WeaponStatusService.applyWaxingGibbousProjectileHit(world, x, y, z, target);
        }
    }

    /**
     * The shortest lifetime, 3 ticks. It uses the new moon particle and the waning gibbous hit
     * effect, and isHostileImpact returns true for it.
     */
    public static class WaningGibbousProjectile extends MoonProjectile {
        public WaningGibbousProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(WANING_GIBBOUS, world);
        }

        public WaningGibbousProjectile(EntityType<? extends WaningGibbousProjectile> type, World world) {
            super(type, world);
        }

        public WaningGibbousProjectile(EntityType<? extends WaningGibbousProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        protected String sourceId() {
            return WANING_GIBBOUS_SOURCE;
        }

        @Override
        protected int lifetimeTicks() {
            return WANING_GIBBOUS_LIFETIME_TICKS;
        }

        @Override
        protected IParticleData particle() {
            return OkamiNewMoonParticle.particle;
        }

        @Override
        protected void applyHit(World world, double x, double y, double z, Entity target) {
            WeaponStatusService.applyWaningGibbousProjectileHit(world, x, y, z, target);
        }
    }

    /**
     * Base for all eight types. Subclasses supply the source id, lifetime, particle and hit
     * effect, and this class wires them into the inherited tick and entity-hit callbacks.
     */
    public static abstract class MoonProjectile extends AbstractArrowEntity {
        protected MoonProjectile(EntityType<? extends MoonProjectile> type, World world) {
            super((EntityType<? extends AbstractArrowEntity>) type, world);
        }

        protected MoonProjectile(EntityType<? extends MoonProjectile> type, LivingEntity entity, World world) {
            super((EntityType<? extends AbstractArrowEntity>) type, entity, world);
        }

        /**
         * Returns the spawn packet from Forge's NetworkHooks.getEntitySpawningPacket. That is what
         * lets each type's packet constructor, registered as its custom client factory, rebuild
         * the entity on the client.
         */
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        /**
         * Both item accessors return the same ItemStack.field_190927_a constant, so there is no
         * ammo item to return or render.
         */
        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            return ItemStack.field_190927_a;
        }

        protected ItemStack func_184550_j() {
            return ItemStack.field_190927_a;
        }

        /**
         * After the superclass handles the entity, reads func_85035_bI(), subtracts one and writes
         * it back with func_85034_r on that same entity.
         */
        @Override
        protected void func_184548_a(LivingEntity entity) {
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        /**
         * The superclass hit logic runs first. The effect is then applied at the projectile's own
         * coordinates, not the target's, with the target passed separately.
         */
        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            super.func_213868_a(entityRayTraceResult);
            Entity target = entityRayTraceResult.func_216348_a();
            applyHit(field_70170_p, func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), target);
        }

        /**
         * Flight behaviour runs every tick after the inherited tick. When the inherited
         * field_70254_i flag is set, the projectile calls func_70106_y instead of lingering.
         */
        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            WeaponProjectileService.applyFlight(this, particle(), lifetimeTicks(), sourceId());
            if (field_70254_i) {
                func_70106_y();
            }
        }

        /**
         * Depends only on the source id prefix: true for waning_crescent and waning_gibbous, false
         * for both waxing ids. Renaming an id therefore changes this result.
         */
        public boolean isHostileImpact() {
            return sourceId().startsWith("waning_");
        }

        /**
         * Hooks each subclass answers with a constant or one service call. They are read on every
         * tick and hit, so they should not depend on mutable state.
         */
        protected abstract String sourceId();

        protected abstract int lifetimeTicks();

        protected abstract IParticleData particle();

        protected abstract void applyHit(World world, double x, double y, double z, Entity target);
    }
}
