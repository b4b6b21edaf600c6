/*
 * Builds four arrow-based entity types for kunai and shuriken throws, in plain and infinite forms,
 * along with the static helpers that spawn them on the server. Each public shoot method goes
 * through prepareFromLook, which validates the call, constructs the projectile for the given type,
 * aims it along the caster's look vector and applies damage and knockback. shootFromLook then adds
 * the projectile to the world and plays a sound, while the prepare methods return it unspawned.
 * The projectile base class picks its rendered and pickup stacks by comparing its own entity type
 * against the four static types, so every path depends on those fields.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.Random;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

public final class ThrownWeaponProjectiles {
    /**
     * Passed to WeaponProjectileService on every projectile tick; 100 ticks is five seconds at the
     * standard 20 ticks per second.
     */
    private static final int PROJECTILE_LIFETIME_TICKS = 100;
    /**
     * Number of extra shurikens spawned by shootShurikenBonusBurst, each with a fixed damage of
     * 0.5 and knockback of 1.
     */
    private static final int SHURIKEN_BONUS_PROJECTILE_COUNT = 2;
    /**
     * Item ids in the iceeramen namespace whose registered items become the display and pickup
     * stacks for the kunai and shuriken families.
     */
    private static final ResourceLocation KUNAI_ITEM_ID = itemId("kunai");
    private static final ResourceLocation SHURIKEN_ITEM_ID = itemId("shuriken");

    /**
     * All four types share one builder setup: velocity updates on, tracking range 64, update
     * interval 3, func_220321_a(0.5f, 0.5f), and the packet constructor as the client factory, so
     * a client spawn rebuilds the right subclass.
     */
    public static final EntityType<KunaiProjectile> KUNAI = (EntityType<KunaiProjectile>) EntityType.Builder
            .<KunaiProjectile>func_220322_a(KunaiProjectile::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
            .setCustomClientFactory(KunaiProjectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_kunai")
            .setRegistryName("projectile_kunai");

    public static final EntityType<ShurikenProjectile> SHURIKEN = (EntityType<ShurikenProjectile>) EntityType.Builder
            .<ShurikenProjectile>func_220322_a(ShurikenProjectile::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
            .setCustomClientFactory(ShurikenProjectile::new).func_220321_a(0.5f, 0.5f)
            .func_206830_a("projectile_shuriken").setRegistryName("projectile_shuriken");

    /**
     * The infinite types differ from the plain ones only through isInfiniteFamily, which makes
     * func_184550_j return an empty stack.
     */
    public static final EntityType<InfiniteKunaiProjectile> INFINITE_KUNAI = (EntityType<InfiniteKunaiProjectile>) EntityType.Builder
            .<InfiniteKunaiProjectile>func_220322_a(InfiniteKunaiProjectile::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
            .setCustomClientFactory(InfiniteKunaiProjectile::new).func_220321_a(0.5f, 0.5f)
            .func_206830_a("projectile_infinite_kunai").setRegistryName("projectile_infinite_kunai");

    public static final EntityType<InfiniteShurikenProjectile> INFINITE_SHURIKEN = (EntityType<InfiniteShurikenProjectile>) EntityType.Builder
            .<InfiniteShurikenProjectile>func_220322_a(InfiniteShurikenProjectile::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
            .setCustomClientFactory(InfiniteShurikenProjectile::new).func_220321_a(0.5f, 0.5f)
            .func_206830_a("projectile_infinite_shuriken").setRegistryName("projectile_infinite_shuriken");

    private ThrownWeaponProjectiles() {
    }

    /**
     * Spawns a kunai aimed along the caster's look vector and plays the throw sound; the string
     * argument only labels exception messages.
     */
    public static ThrownWeaponProjectile shootKunai(World world, LivingEntity entity, Random random, float power,
            double damage, int knockback) {
        return shootFromLook(KUNAI, "kunai", world, entity, random, power, damage, knockback);
    }

    public static ThrownWeaponProjectile shootShuriken(World world, LivingEntity entity, Random random, float power,
            double damage, int knockback) {
        return shootFromLook(SHURIKEN, "shuriken", world, entity, random, power, damage, knockback);
    }

    public static ThrownWeaponProjectile shootInfiniteKunai(World world, LivingEntity entity, Random random, float power,
            double damage, int knockback) {
        return shootFromLook(INFINITE_KUNAI, "infinite_kunai", world, entity, random, power, damage, knockback);
    }

    public static ThrownWeaponProjectile shootInfiniteShuriken(World world, LivingEntity entity, Random random,
            float power, double damage, int knockback) {
        return shootFromLook(INFINITE_SHURIKEN, "infinite_shuriken", world, entity, random, power, damage, knockback);
    }

    /**
     * Unlike the shoot methods, this neither adds the projectile to the world nor plays a sound,
     * so the caller must spawn it.
     */
    public static ThrownWeaponProjectile prepareInfiniteKunai(World world, LivingEntity entity, Random random,
            float power, double damage, int knockback) {
        return prepareFromLook(INFINITE_KUNAI, "infinite_kunai", world, entity, random, power, damage, knockback);
    }

    public static ThrownWeaponProjectile prepareInfiniteShuriken(World world, LivingEntity entity, Random random,
            float power, double damage, int knockback) {
        return prepareFromLook(INFINITE_SHURIKEN, "infinite_shuriken", world, entity, random, power, damage, knockback);
    }

    /**
     * Adds two shurikens at the shooter regardless of power, with 1.4 and 15.0 as the last
     * func_70186_c arguments, where the look throws pass power * 2 and 0.
     */
    public static void shootShurikenBonusBurst(World world, LivingEntity entity) {
        if (world == null) {
            throw new IllegalArgumentException("shuriken bonus burst requires a world.");
        }
        if (entity == null) {
            throw new IllegalArgumentException("shuriken bonus burst requires a shooter.");
        }
        // A null or mismatched world throws, but a world with field_72995_K set returns silently
        // without spawning, whereas validateServerCast throws in that case.
        if (entity.field_70170_p != world) {
            throw new IllegalStateException("shuriken bonus burst world does not match the shooter world.");
        }
        if (world.field_72995_K) {
            return;
        }

        for (int index = 0; index < SHURIKEN_BONUS_PROJECTILE_COUNT; index += 1) {
            // The two-argument constructor passes no shooter, so the position is set explicitly on
            // the next line.
            ShurikenProjectile projectile = new ShurikenProjectile(SHURIKEN, world);
            configureProjectile(projectile, 0.5d, 1);
            // Y is 0.1 below func_226280_cw_; the direction comes from func_70040_Z, not the
            // func_70676_i(1.0F) used by prepareFromLook.
            projectile.func_70107_b(entity.func_226277_ct_(), entity.func_226280_cw_() - 0.1d, entity.func_226281_cx_());
            projectile.func_70186_c(entity.func_70040_Z().field_72450_a, entity.func_70040_Z().field_72448_b,
                    entity.func_70040_Z().field_72449_c, 1.4f, 15.0f);
            world.func_217376_c(projectile);
        }
    }

    private static ThrownWeaponProjectile shootFromLook(
            EntityType<? extends ThrownWeaponProjectile> projectileType, String sourceId, World world,
            LivingEntity entity, Random random, float power, double damage, int knockback) {
        // Preparation validates before anything is added, so a bad call throws without leaving a
        // projectile in the world.
        ThrownWeaponProjectile projectile = prepareFromLook(projectileType, sourceId, world, entity, random, power,
                damage, knockback);
        world.func_217376_c(projectile);
        // Pitch is 1 / (nextFloat * 0.5 + 1) + power / 2; nextFloat in [0, 1) puts the first term
        // in (2/3, 1], so power 1.0 gives a pitch between about 1.17 and 1.5.
        world.func_184148_a((PlayerEntity) null, entity.func_226277_ct_(), entity.func_226278_cu_(),
                entity.func_226281_cx_(), SoundEvents.field_187737_v, SoundCategory.PLAYERS, 1.0f,
                1.0f / (random.nextFloat() * 0.5f + 1.0f) + power / 2.0f);
        return projectile;
    }

    private static ThrownWeaponProjectile prepareFromLook(
            EntityType<? extends ThrownWeaponProjectile> projectileType, String sourceId, World world,
            LivingEntity entity, Random random, float power, double damage, int knockback) {
        // Validation runs first, so createProjectile never sees a null type, a world with
        // field_72995_K set, or a caster from another world.
        validateServerCast(projectileType, sourceId, world, entity, random);

        ThrownWeaponProjectile projectile = createProjectile(projectileType, entity, world);
        // The speed argument is power * 2, so power 1.5 gives 3.0, and the last argument is 0;
        // configureProjectile then applies damage and knockback.
        projectile.func_70186_c(entity.func_70676_i(1.0F).field_72450_a, entity.func_70676_i(1.0F).field_72448_b,
                entity.func_70676_i(1.0F).field_72449_c, power * 2.0F, 0.0F);
        configureProjectile(projectile, damage, knockback);
        return projectile;
    }

    /**
     * Matches by reference against the four static types; any other EntityType throws
     * IllegalStateException.
     */
    private static ThrownWeaponProjectile createProjectile(
            EntityType<? extends ThrownWeaponProjectile> projectileType, LivingEntity entity, World world) {
        if (projectileType == KUNAI) {
            return new KunaiProjectile(KUNAI, entity, world);
        }
        if (projectileType == SHURIKEN) {
            return new ShurikenProjectile(SHURIKEN, entity, world);
        }
        if (projectileType == INFINITE_KUNAI) {
            return new InfiniteKunaiProjectile(INFINITE_KUNAI, entity, world);
        }
        if (projectileType == INFINITE_SHURIKEN) {
            return new InfiniteShurikenProjectile(INFINITE_SHURIKEN, entity, world);
        }
        throw new IllegalStateException("Unknown thrown weapon projectile entity type.");
    }

    /**
     * Shared by the look throws and the bonus burst; sets two flags, first true and then false,
     * followed by the damage and knockback passed in.
     */
    private static void configureProjectile(ThrownWeaponProjectile projectile, double damage, int knockback) {
        if (projectile == null) {
            throw new IllegalArgumentException("Thrown weapon projectile cannot be null.");
        }
        projectile.func_174810_b(true);
        projectile.func_70243_d(false);
        projectile.func_70239_b(damage);
        projectile.func_70240_a(knockback);
    }

    private static void validateServerCast(EntityType<? extends ThrownWeaponProjectile> projectileType, String sourceId,
            World world, LivingEntity entity, Random random) {
        if (projectileType == null) {
            throw new IllegalStateException(sourceId + " projectile entity type is not registered.");
        }
        if (world == null || entity == null || world.field_72995_K) {
            throw new IllegalArgumentException(sourceId + " throw requires a server world and caster.");
        }
        if (entity.field_70170_p != world) {
            throw new IllegalStateException(sourceId + " throw world does not match the caster world.");
        }
        if (random == null) {
            throw new IllegalArgumentException(sourceId + " throw requires a random source.");
        }
    }

    private static ResourceLocation itemId(String path) {
        return new ResourceLocation("iceeramen", path);
    }

    /**
     * Looks the item up in the Forge item registry on every call and wraps it in a new stack of
     * one; a null lookup throws.
     */
    private static ItemStack getProjectileDisplayStack(ResourceLocation itemId) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null) {
            throw new IllegalStateException("Thrown weapon projectile is missing registered display item " + itemId
                    + ".");
        }
        return new ItemStack(item);
    }

    /**
     * Base class for all four projectile kinds; behaviour differs only by comparing func_200600_R
     * against the static types, not by subclass.
     */
    public static abstract class ThrownWeaponProjectile extends AbstractArrowEntity {
        protected ThrownWeaponProjectile(EntityType<? extends ThrownWeaponProjectile> type, World world) {
            super((EntityType<? extends AbstractArrowEntity>) type, world);
        }

        protected ThrownWeaponProjectile(EntityType<? extends ThrownWeaponProjectile> type, LivingEntity entity,
                World world) {
            super((EntityType<? extends AbstractArrowEntity>) type, entity, world);
        }

        /**
         * Returns the Forge spawning packet, so clients construct the entity through the builder's
         * custom client factory.
         */
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        /**
         * Client-only; both families render their plain item, so infinite projectiles look the
         * same as the normal ones.
         */
        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            return getProjectileDisplayStack(isShurikenFamily() ? SHURIKEN_ITEM_ID : KUNAI_ITEM_ID);
        }

        @Override
        protected ItemStack func_184550_j() {
            // Infinite projectiles yield the empty stack here, while normal ones yield a fresh
            // kunai or shuriken stack from the registry.
            if (isInfiniteFamily()) {
                return ItemStack.field_190927_a;
            }
            return getProjectileDisplayStack(isShurikenFamily() ? SHURIKEN_ITEM_ID : KUNAI_ITEM_ID);
        }

        @Override
        protected void func_184548_a(LivingEntity entity) {
            // Runs the inherited handling first, then lowers the target's func_85035_bI value by
            // one.
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            // Expiry is delegated each tick with the 100-tick limit and a label; the removal check
            // below runs after it on the same tick.
            WeaponProjectileService.expireProjectileAfterTicks(this, PROJECTILE_LIFETIME_TICKS,
                    "thrown_weapon_projectile");
            // Once field_70254_i is set, the projectile is removed on that tick.
            if (field_70254_i) {
                func_70106_y();
            }
        }

        /**
         * True for SHURIKEN and INFINITE_SHURIKEN, compared by reference.
         */
        private boolean isShurikenFamily() {
            EntityType<?> type = func_200600_R();
            return type == SHURIKEN || type == INFINITE_SHURIKEN;
        }

        /**
         * True for INFINITE_KUNAI and INFINITE_SHURIKEN, compared by reference.
         */
        private boolean isInfiniteFamily() {
            EntityType<?> type = func_200600_R();
            return type == INFINITE_KUNAI || type == INFINITE_SHURIKEN;
        }
    }

    public static class KunaiProjectile extends ThrownWeaponProjectile {
        /**
         * The packet constructor ignores the packet and always uses KUNAI; the builder registers
         * it as the client factory.
         */
        public KunaiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(KUNAI, world);
        }

        /**
         * Matches the factory signature passed to func_220322_a.
         */
        public KunaiProjectile(EntityType<? extends KunaiProjectile> type, World world) {
            super(type, world);
        }

        /**
         * Shooter constructor used by createProjectile.
         */
        public KunaiProjectile(EntityType<? extends KunaiProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }
    }

    public static class ShurikenProjectile extends ThrownWeaponProjectile {
        /**
         * Ignores the packet and always uses SHURIKEN, as the client factory.
         */
        public ShurikenProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(SHURIKEN, world);
        }

        public ShurikenProjectile(EntityType<? extends ShurikenProjectile> type, World world) {
            super(type, world);
        }

        public ShurikenProjectile(EntityType<? extends ShurikenProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }
    }

    public static class InfiniteKunaiProjectile extends ThrownWeaponProjectile {
        /**
         * Ignores the packet and always uses INFINITE_KUNAI, as the client factory.
         */
        public InfiniteKunaiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(INFINITE_KUNAI, world);
        }

        public InfiniteKunaiProjectile(EntityType<? extends InfiniteKunaiProjectile> type, World world) {
            super(type, world);
        }

        public InfiniteKunaiProjectile(EntityType<? extends InfiniteKunaiProjectile> type, LivingEntity entity,
                World world) {
            super(type, entity, world);
        }
    }

    public static class InfiniteShurikenProjectile extends ThrownWeaponProjectile {
        /**
         * Ignores the packet and always uses INFINITE_SHURIKEN, as the client factory.
         */
        public InfiniteShurikenProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(INFINITE_SHURIKEN, world);
        }

        public InfiniteShurikenProjectile(EntityType<? extends InfiniteShurikenProjectile> type, World world) {
            super(type, world);
        }

        public InfiniteShurikenProjectile(EntityType<? extends InfiniteShurikenProjectile> type, LivingEntity entity,
                World world) {
            super(type, entity, world);
        }
    }
}
