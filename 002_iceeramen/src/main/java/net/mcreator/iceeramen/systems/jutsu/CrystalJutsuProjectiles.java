/*
 * Builds the Crimson Fruit entity type when the class loads and defines the projectile as an arrow
 * entity. The projectile carries no item and can't be picked up. It passes its entity hits and
 * per-tick work to CrystalJutsuCastHelper, which roots targets and enforces the lifetime.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class CrystalJutsuProjectiles {
    /**
     * Built in the static initializer, so the type exists as soon as any code touches this class.
     */
    public static final EntityType<CrimsonFruitProjectile> CRIMSON_FRUIT = registerCrimsonFruit();

    private CrystalJutsuProjectiles() {
    }

    private static EntityType<CrimsonFruitProjectile> registerCrimsonFruit() {
        // The double cast turns the builder's result into the projectile's type. The entity is
        // tracked within 64 blocks, updated every 3 ticks with velocity sync, and 0.5 by 0.5 in
        // size; the custom client factory lets clients build it from the spawn packet.
        return (EntityType<CrimsonFruitProjectile>) (EntityType<?>) EntityType.Builder
                .func_220322_a(CrimsonFruitProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true)
                .setTrackingRange(64)
                .setUpdateInterval(3)
                .setCustomClientFactory(CrimsonFruitProjectile::new)
                .func_220321_a(0.5F, 0.5F)
                .func_206830_a("projectile_crimson_fruit")
                .setRegistryName("projectile_crimson_fruit");
    }

    public static class CrimsonFruitProjectile extends AbstractArrowEntity {
        /**
         * Client-side constructor used by the custom factory, always with CRIMSON_FRUIT; every
         * constructor sets pickup to disallowed.
         */
        public CrimsonFruitProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(CRIMSON_FRUIT, world);
            this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }

        public CrimsonFruitProjectile(EntityType<? extends CrimsonFruitProjectile> type, World world) {
            super(type, world);
            this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }

        public CrimsonFruitProjectile(EntityType<? extends CrimsonFruitProjectile> type, double x, double y,
                double z, World world) {
            super(type, x, y, z, world);
            this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }

        public CrimsonFruitProjectile(EntityType<? extends CrimsonFruitProjectile> type, LivingEntity entity,
                World world) {
            super(type, entity, world);
            this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }

        /**
         * Forge's spawning packet is used so the custom client factory receives the spawn.
         */
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            // Empty stack: the projectile has no item to show or drop.
            return ItemStack.field_190927_a;
        }

        protected ItemStack func_184550_j() {
            return ItemStack.field_190927_a;
        }

        @Override
        protected void func_184548_a(LivingEntity entity) {
            // Takes one off the target's stuck-arrow count, so the hit leaves no extra arrow on
            // the body.
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            // The base hit handling runs first, then the jutsu effect, which on the server also
            // removes the projectile.
            super.func_213868_a(entityRayTraceResult);
            CrystalJutsuCastHelper.applyCrimsonFruitEntityImpact(this, entityRayTraceResult.func_216348_a());
        }

        @Override
        public void func_70071_h_() {
            // When removeIfInvalid returns true, neither the base motion nor the jutsu tick runs.
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }

            super.func_70071_h_();
            CrystalJutsuCastHelper.tickCrimsonFruitProjectile(this);
            // Landing in a block ends the projectile at once; only entity hits trigger the root.
            if (this.field_70254_i) {
                this.func_70106_y();
            }
        }
    }
}
