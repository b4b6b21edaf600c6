/*
 * Defines three arrow-based ability projectiles and the server-side helpers that fire them, either
 * from a player's item cast, from any living entity's look direction, or aimed at a chosen target.
 * An item cast validates the server context, then checks the kenjutsu level and spends chakra with
 * a cooldown through WeaponProjectileService. Only if both succeed is a projectile built, aimed,
 * configured and spawned, after which the item takes damage and pickup is blocked. Target casts
 * skip those costs, take the world from the caster and aim with an upward lift. Each projectile
 * class passes its hits to WeaponStatusService and removes itself once it lands in a block.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.Random;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static holder that cannot be instantiated; the three entity types are built once, when the class
 * is first loaded.
 */
public final class WeaponAbilityProjectiles {
    /**
     * Source ids are passed to every validation, service call and error message, so each failure
     * names the ability that caused it.
     */
    private static final String KIBA_BLADE_PROJECTILE_SOURCE = "kiba_blade_projectile";
    private static final String NUIBARI_RANGE_SOURCE = "nuibari_range";
    private static final String MULTI_CHAIN_SOURCE = "multi_chain";

    /**
     * Item casts need a kenjutsu level of 50, cost 10 chakra and put the item on a 50-tick
     * cooldown, which is two and a half seconds at the standard 20 ticks per second.
     */
    private static final double ITEM_CAST_KENJUTSU_REQUIREMENT = 50.0;
    private static final double ITEM_CAST_CHAKRA_COST = 10.0;
    private static final int ITEM_CAST_COOLDOWN_TICKS = 50;

    /**
     * Lifetimes are handed to WeaponProjectileService on every tick; the Nuibari projectile has
     * none and lasts until it lands.
     */
    private static final int KIBA_BLADE_LIFETIME_TICKS = 100;
    private static final int MULTI_CHAIN_LIFETIME_TICKS = 200;

    /**
     * Item shown for the Nuibari projectile on the client; it is resolved through the item
     * registry on each getItem call.
     */
    private static final ResourceLocation NUIBARI_DISPLAY_ITEM_ID = itemId("nuibari");

    /**
     * Each type is a MISC entity with a 0.5 by 0.5 hitbox, tracked within 64 blocks with velocity
     * sent every tick. The packet constructor is its client factory, so the Forge spawn packet
     * recreates the subclass on the client.
     */
    public static final EntityType<KibaBladeProjectile> KIBA_BLADE_PROJECTILE = (EntityType) EntityType.Builder.<KibaBladeProjectile>func_220322_a(KibaBladeProjectile::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true)
            .setTrackingRange(64)
            .setUpdateInterval(1)
            .setCustomClientFactory(KibaBladeProjectile::new)
            .func_220321_a(0.5f, 0.5f)
            .func_206830_a("projectile_kiba_blade_projectile")
            .setRegistryName("projectile_kiba_blade_projectile");

    /**
     * Same settings as the Kiba blade type; only the entity class and the registry name differ.
     */
    public static final EntityType<NuibariRangeProjectile> NUIBARI_RANGE = (EntityType) EntityType.Builder.<NuibariRangeProjectile>func_220322_a(NuibariRangeProjectile::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true)
            .setTrackingRange(64)
            .setUpdateInterval(1)
            .setCustomClientFactory(NuibariRangeProjectile::new)
            .func_220321_a(0.5f, 0.5f)
            .func_206830_a("projectile_nuibari_range")
            .setRegistryName("projectile_nuibari_range");

    /**
     * Same settings again, for the chain projectile.
     */
    public static final EntityType<MultiChainProjectile> MULTI_CHAIN = (EntityType) EntityType.Builder.<MultiChainProjectile>func_220322_a(MultiChainProjectile::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true)
            .setTrackingRange(64)
            .setUpdateInterval(1)
            .setCustomClientFactory(MultiChainProjectile::new)
            .func_220321_a(0.5f, 0.5f)
            .func_206830_a("projectile_multi_chain")
            .setRegistryName("projectile_multi_chain");

    private WeaponAbilityProjectiles() {
    }

    /**
     * Spawns nothing and leaves the item untouched when the level check or the chakra payment
     * fails.
     */
    public static void castKibaBladeItem(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
        if (canActivateItemProjectile(world, entity, itemStack, random, KIBA_BLADE_PROJECTILE_SOURCE)) {
            KibaBladeProjectile projectile = shootKibaBlade(world, entity, random, 1f, 5d, 5);

            finishItemProjectileCast(projectile, itemStack, entity);
        }
    }

    /**
     * Returns the projectile after it has already been added to the world.
     */
    public static KibaBladeProjectile shootKibaBlade(World world, LivingEntity entity, Random random,
            float velocity, double damage, int knockback) {
        KibaBladeProjectile projectile = new KibaBladeProjectile(KIBA_BLADE_PROJECTILE, entity, world);

        shootFromLook(projectile, KIBA_BLADE_PROJECTILE_SOURCE, world, entity, random, velocity, damage, knockback);

        return projectile;
    }

    /**
     * Casts at a target with no item costs; speed 2 matches an item cast at velocity 1 once
     * shootFromLook doubles it, with a spread of 12.
     */
    public static KibaBladeProjectile shootKibaBladeAtTarget(LivingEntity entity, LivingEntity target) {
        KibaBladeProjectile projectile = new KibaBladeProjectile(
                KIBA_BLADE_PROJECTILE,
                entity,
                requireServerWorld(entity, KIBA_BLADE_PROJECTILE_SOURCE)
        );

        shootAtTarget(projectile, KIBA_BLADE_PROJECTILE_SOURCE, entity, target, 2f, 12f, 5d, 5);

        return projectile;
    }

    /**
     * Velocity 3 becomes speed 6 after doubling, with damage 25 and knockback 5.
     */
    public static void castNuibariRangeItem(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
        if (canActivateItemProjectile(world, entity, itemStack, random, NUIBARI_RANGE_SOURCE)) {
            NuibariRangeProjectile projectile = shootNuibariRange(world, entity, random, 3f, 25d, 5);

            finishItemProjectileCast(projectile, itemStack, entity);
        }
    }

    public static NuibariRangeProjectile shootNuibariRange(World world, LivingEntity entity, Random random,
            float velocity, double damage, int knockback) {
        NuibariRangeProjectile projectile = new NuibariRangeProjectile(NUIBARI_RANGE, entity, world);

        shootFromLook(projectile, NUIBARI_RANGE_SOURCE, world, entity, random, velocity, damage, knockback);

        return projectile;
    }

    /**
     * Speed 6, damage 25 and knockback 5 match the doubled item cast.
     */
    public static NuibariRangeProjectile shootNuibariRangeAtTarget(LivingEntity entity, LivingEntity target) {
        NuibariRangeProjectile projectile = new NuibariRangeProjectile(
                NUIBARI_RANGE,
                entity,
                requireServerWorld(entity, NUIBARI_RANGE_SOURCE)
        );

        shootAtTarget(projectile, NUIBARI_RANGE_SOURCE, entity, target, 6f, 12f, 25d, 5);

        return projectile;
    }

    /**
     * The chain deals no arrow damage or knockback, so any effect comes from its hit handler;
     * velocity 0.5 gives speed 1.
     */
    public static void castMultiChainItem(World world, ServerPlayerEntity entity, ItemStack itemStack, Random random) {
        if (canActivateItemProjectile(world, entity, itemStack, random, MULTI_CHAIN_SOURCE)) {
            MultiChainProjectile projectile = shootMultiChain(world, entity, random, 0.5f, 0d, 0);

            finishItemProjectileCast(projectile, itemStack, entity);
        }
    }

    public static MultiChainProjectile shootMultiChain(World world, LivingEntity entity, Random random,
            float velocity, double damage, int knockback) {
        MultiChainProjectile projectile = new MultiChainProjectile(MULTI_CHAIN, entity, world);

        shootFromLook(projectile, MULTI_CHAIN_SOURCE, world, entity, random, velocity, damage, knockback);

        return projectile;
    }

    /**
     * Speed 1 again matches the doubled item-cast velocity.
     */
    public static MultiChainProjectile shootMultiChainAtTarget(LivingEntity entity, LivingEntity target) {
        MultiChainProjectile projectile = new MultiChainProjectile(
                MULTI_CHAIN,
                entity,
                requireServerWorld(entity, MULTI_CHAIN_SOURCE)
        );

        shootAtTarget(projectile, MULTI_CHAIN_SOURCE, entity, target, 1f, 12f, 0d, 0);

        return projectile;
    }

    /**
     * A bad context throws instead of returning false. Because && short-circuits, chakra is spent
     * and the cooldown applied only after the kenjutsu check passes.
     */
    private static boolean canActivateItemProjectile(
            World world,
            ServerPlayerEntity entity,
            ItemStack itemStack,
            Random random,
            String sourceId
    ) {
        validateServerCast(sourceId, world, entity, random);

        return WeaponProjectileService.hasKenjutsuLevel(
                entity,
                ITEM_CAST_KENJUTSU_REQUIREMENT,
                sourceId
        ) && WeaponProjectileService.trySpendChakraAndApplyCooldown(
                entity,
                itemStack,
                ITEM_CAST_CHAKRA_COST,
                ITEM_CAST_COOLDOWN_TICKS,
                sourceId
        );
    }

    /**
     * Runs only after the projectile has been spawned.
     */
    private static void finishItemProjectileCast(AbstractArrowEntity projectile, ItemStack itemStack, ServerPlayerEntity entity) {
        if (projectile == null) {
            throw new IllegalStateException("Weapon ability item cast did not create a projectile.");
        }

        // Costs one point of durability; if that breaks the stack, the break animation plays for
        // the hand the player is actively using.
        itemStack.func_222118_a(1, entity, player -> player.func_213334_d(entity.func_184600_cs()));
        // Stops players from collecting the landed projectile.
        projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
    }

    /**
     * The validation repeats here because the public shoot methods can be called without going
     * through an item cast.
     */
    private static void shootFromLook(
            WeaponAbilityProjectile projectile,
            String sourceId,
            World world,
            LivingEntity entity,
            Random random,
            float velocity,
            double damage,
            int knockback
    ) {
        validateServerCast(sourceId, world, entity, random);

        // Aims along the caster's look vector with zero spread at twice the velocity, so velocity
        // 1 gives speed 2.
        projectile.func_70186_c(
                entity.func_70676_i(1).field_72450_a,
                entity.func_70676_i(1).field_72448_b,
                entity.func_70676_i(1).field_72449_c,
                velocity * 2f,
                0f
        );

        // Damage and knockback are set before the entity is added, so the spawned entity already
        // carries them.
        configureProjectile(projectile, damage, knockback);

        world.func_217376_c(projectile);
        playShootSound(world, entity, random, velocity);
    }

    private static void shootAtTarget(
            WeaponAbilityProjectile projectile,
            String sourceId,
            LivingEntity entity,
            LivingEntity target,
            float velocity,
            float inaccuracy,
            double damage,
            int knockback
    ) {
        // A missing target throws before any world lookup or spawn.
        if (target == null) {
            throw new IllegalArgumentException(sourceId + " target cast requires a target.");
        }

        // The world comes from the caster, since target casts take no world argument.
        World world = requireServerWorld(entity, sourceId);

        // Aims 1.1 below the target's eye height.
        double targetEyeY = target.func_226278_cu_() + target.func_70047_e() - 1.1d;
        double deltaX = target.func_226277_ct_() - entity.func_226277_ct_();
        double deltaZ = target.func_226281_cx_() - entity.func_226281_cx_();

        // The vertical component adds a fifth of the horizontal distance as lift. A target 3
        // blocks along x and 4 along z is 5 away, adding 1.0. The height difference is taken from
        // the projectile's own start position near the caster's eyes.
        projectile.func_70186_c(
                deltaX,
                targetEyeY - projectile.func_226278_cu_() + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2,
                deltaZ,
                velocity,
                inaccuracy
        );

        configureProjectile(projectile, damage, knockback);

        world.func_217376_c(projectile);
        // A fresh Random and velocity 1 are used for the pitch, so the pitch does not follow the
        // shot speed.
        playShootSound(world, entity, new Random(), 1f);
    }

    /**
     * Makes the projectile silent and non-critical, then sets its base damage and knockback
     * strength.
     */
    private static void configureProjectile(WeaponAbilityProjectile projectile, double damage, int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("Weapon ability projectile cannot be null.");
        }

        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
    }

    /**
     * Rejects a missing world or caster, a client-side world, a caster standing in another world
     * and a missing random, each with its source id in the message.
     */
    private static void validateServerCast(String sourceId, World world, LivingEntity entity, Random random) {
        if (world == null || entity == null || world.field_72995_K) {
            throw new IllegalArgumentException(sourceId + " projectile cast requires a server world and caster.");
        }

        if (entity.field_70170_p != world) {
            throw new IllegalStateException(sourceId + " projectile cast world does not match the caster world.");
        }

        if (random == null) {
            throw new IllegalArgumentException(sourceId + " projectile cast requires a random source.");
        }
    }

    /**
     * Returns the caster's own world after rejecting a missing caster, a missing world or a
     * client-side world.
     */
    private static World requireServerWorld(LivingEntity entity, String sourceId) {
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(sourceId + " target cast requires a server-side caster.");
        }

        return entity.field_70170_p;
    }

    /**
     * Plays the arrow shoot sound at the caster, and the null player means nobody is left out.
     * Pitch is 1/(1 + random 0..0.5) + velocity/2, so velocity 1 spans about 1.17 to 1.5 and
     * velocity 3 about 2.17 to 2.5.
     */
    private static void playShootSound(World world, LivingEntity entity, Random random, float velocity) {
        world.func_184148_a(
                (PlayerEntity) null,
                entity.func_226277_ct_(),
                entity.func_226278_cu_(),
                entity.func_226281_cx_(),
                SoundEvents.field_187737_v,
                SoundCategory.PLAYERS,
                1f,
                1f / (random.nextFloat() * 0.5f + 1f) + velocity / 2f
        );
    }

    /**
     * Builds ids in the iceeramen namespace.
     */
    private static ResourceLocation itemId(String path) {
        return new ResourceLocation("iceeramen", path);
    }

    /**
     * Throws rather than returning an empty stack when the id has no registered item; each call
     * returns a new stack of one.
     */
    private static ItemStack getRegisteredDisplayStack(ResourceLocation itemId) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);

        if (item == null) {
            throw new IllegalStateException("Weapon ability projectile is missing registered display item " + itemId + ".");
        }

        return new ItemStack(item);
    }

    /**
     * Common base that spawns through the Forge packet, yields an empty stack as its pickup item
     * and adjusts the stuck-arrow count on hits.
     */
    public static abstract class WeaponAbilityProjectile extends AbstractArrowEntity {
        protected WeaponAbilityProjectile(EntityType<? extends WeaponAbilityProjectile> type, World world) {
            super(type, world);
        }

        protected WeaponAbilityProjectile(EntityType<? extends WeaponAbilityProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        /**
         * The pickup stack is empty, so pickup would give nothing even if it were allowed.
         */
        @Override
        protected ItemStack func_184550_j() {
            return ItemStack.field_190927_a;
        }

        /**
         * The base arrow hit logic adds one to the target's count of stuck arrows; taking one back
         * off keeps these projectiles from showing as arrows stuck in the target.
         */
        @Override
        protected void func_184548_a(LivingEntity entity) {
            super.func_184548_a(entity);

            entity.func_85034_r(entity.func_85035_bI() - 1);
        }
    }

    /**
     * Renders no item, flies without gravity after its first tick, trails particles and expires
     * after 100 ticks.
     */
    public static class KibaBladeProjectile extends WeaponAbilityProjectile {
        /**
         * The packet contents are ignored; the static type is used because the client factory
         * passes no type.
         */
        public KibaBladeProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(KIBA_BLADE_PROJECTILE, world);
        }

        public KibaBladeProjectile(EntityType<? extends KibaBladeProjectile> type, World world) {
            super(type, world);
        }

        public KibaBladeProjectile(EntityType<? extends KibaBladeProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        /**
         * Returns an empty stack, so there is no item model to draw.
         */
        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            return ItemStack.field_190927_a;
        }

        /**
         * The superclass applies arrow damage first; the hit entity is then passed to
         * WeaponStatusService.
         */
        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            super.func_213868_a(entityRayTraceResult);

            Entity entity = entityRayTraceResult.func_216348_a();

            WeaponStatusService.applyKibaBladeProjectileHit(entity);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();

            // Gravity is switched off after the superclass tick, so the first tick still applies
            // it once and later ticks fly straight.
            func_189654_d(true);

            // Particles spawn only on the server, which sends them to clients: 5 per tick, with a
            // spread of 0.1 on each axis and near-zero speed.
            if (field_70170_p instanceof ServerWorld) {
                ((ServerWorld) field_70170_p).func_195598_a(
                        ParticleTypes.field_197629_v,
                        func_226277_ct_(),
                        func_226278_cu_(),
                        func_226281_cx_(),
                        5,
                        0.1D,
                        0.1D,
                        0.1D,
                        0.0001D
                );
            }

            // The lifetime check runs every tick, after movement.
            WeaponProjectileService.expireProjectileAfterTicks(
                    this,
                    KIBA_BLADE_LIFETIME_TICKS,
                    KIBA_BLADE_PROJECTILE_SOURCE
            );

            // Removes the blade as soon as it sticks in a block.
            if (field_70254_i) {
                func_70106_y();
            }
        }
    }

    /**
     * Keeps normal arrow gravity and has no lifetime; it renders as the registered Nuibari item
     * and disappears on landing.
     */
    public static class NuibariRangeProjectile extends WeaponAbilityProjectile {
        public NuibariRangeProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(NUIBARI_RANGE, world);
        }

        public NuibariRangeProjectile(EntityType<? extends NuibariRangeProjectile> type, World world) {
            super(type, world);
        }

        public NuibariRangeProjectile(EntityType<? extends NuibariRangeProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        /**
         * Looks up the registry on every call and throws if the item is missing.
         */
        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            return getRegisteredDisplayStack(NUIBARI_DISPLAY_ITEM_ID);
        }

        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            super.func_213868_a(entityRayTraceResult);

            Entity entity = entityRayTraceResult.func_216348_a();

            WeaponStatusService.applyNuibariRangeProjectileHit(entity);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();

            if (field_70254_i) {
                func_70106_y();
            }
        }
    }

    /**
     * Flies without gravity like the blade but has no particles, and expires after 200 ticks.
     */
    public static class MultiChainProjectile extends WeaponAbilityProjectile {
        public MultiChainProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(MULTI_CHAIN, world);
        }

        public MultiChainProjectile(EntityType<? extends MultiChainProjectile> type, World world) {
            super(type, world);
        }

        public MultiChainProjectile(EntityType<? extends MultiChainProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            return ItemStack.field_190927_a;
        }

        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            super.func_213868_a(entityRayTraceResult);

            Entity entity = entityRayTraceResult.func_216348_a();

            WeaponStatusService.applyMultiChainProjectileHit(entity);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();

            func_189654_d(true);

            WeaponProjectileService.expireProjectileAfterTicks(
                    this,
                    MULTI_CHAIN_LIFETIME_TICKS,
                    MULTI_CHAIN_SOURCE
            );

            // A landed chain is removed, even before its lifetime runs out.
            if (field_70254_i) {
                func_70106_y();
            }
        }
    }
}
