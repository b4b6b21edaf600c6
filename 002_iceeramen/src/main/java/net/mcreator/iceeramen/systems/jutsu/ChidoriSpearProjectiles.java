/*
 * Registers one projectile entity type and defines the projectile it spawns. The static field
 * CHIDORI_SPEAR is filled by register() at class load, and the packet constructor reads that
 * field, so the type has to exist before any client spawn packet is handled. Each tick the
 * projectile first asks JutsuProjectileLifecycle whether it should go, then runs the parent arrow
 * logic. It removes itself on any entity hit, or when the flag checked after super is set.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.block.Blocks;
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

/**
 * The entity type is built when the class loads.
 */
public final class ChidoriSpearProjectiles {
    public static final EntityType<ChidoriSpearProjectile> CHIDORI_SPEAR = register();

    /**
     * Private so no instances are made; the class only holds the static type.
     */
    private ChidoriSpearProjectiles() {
    }

    @SuppressWarnings("unchecked")
    private static EntityType<ChidoriSpearProjectile> register() {
        // The double cast goes through a wildcard because the builder's type does not match the
        // subclass directly. Velocity updates plus interval 2 keep clients tracking it within
        // range 64.
        return (EntityType<ChidoriSpearProjectile>) (EntityType<?>) EntityType.Builder.func_220322_a(
                        ChidoriSpearProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true)
                .setTrackingRange(64)
                .setUpdateInterval(2)
                .setCustomClientFactory(ChidoriSpearProjectile::new)
                .func_220321_a(0.5F, 0.5F)
                .func_206830_a("projectile_chidori_spear")
                .setRegistryName("projectile_chidori_spear");
    }

    public static class ChidoriSpearProjectile extends AbstractArrowEntity {
        /**
         * The spawn packet's contents are ignored; the type is always CHIDORI_SPEAR.
         */
        public ChidoriSpearProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(CHIDORI_SPEAR, world);
        }

        public ChidoriSpearProjectile(EntityType<? extends ChidoriSpearProjectile> type, World world) {
            // The cast widens the subclass type to the parameter type the parent expects; the
            // three type-taking constructors differ only in passing a position or an owner entity
            // on.
            super((EntityType<? extends AbstractArrowEntity>) type, world);
        }

        public ChidoriSpearProjectile(EntityType<? extends ChidoriSpearProjectile> type, double x, double y,
                double z, World world) {
            super((EntityType<? extends AbstractArrowEntity>) type, x, y, z, world);
        }

        public ChidoriSpearProjectile(EntityType<? extends ChidoriSpearProjectile> type, LivingEntity entity,
                World world) {
            super((EntityType<? extends AbstractArrowEntity>) type, entity, world);
        }

        /**
         * Pairs with setCustomClientFactory so clients build the entity through the packet
         * constructor.
         */
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            // A fresh stack is built on each call, and only on the client.
            return new ItemStack(Blocks.field_150348_b);
        }

        protected ItemStack func_184550_j() {
            // Returns the library's shared empty stack, not the stack that getItem builds.
            return ItemStack.field_190927_a;
        }

        @Override
        protected void func_184548_a(LivingEntity entity) {
            // The parent's hit handling runs first, then one is subtracted from the count read
            // back from the same entity, so the net change is whatever the parent did minus one.
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            // Any entity hit removes the projectile without calling super, so the parent's
            // entity-hit handling never runs here.
            this.func_70106_y();
        }

        @Override
        public void func_70071_h_() {
            // The lifecycle check runs before super, and field_70254_i ends it afterwards.
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                // Returning early skips the parent tick entirely for that tick.
                return;
            }
            super.func_70071_h_();
            // Checked after super so the flag reflects the movement done this tick.
            if (this.field_70254_i) {
                this.func_70106_y();
            }
        }
    }
}
