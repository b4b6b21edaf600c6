/*
 * Defines and registers an arrow-based projectile entity type that carries no item. The
 * RENDING_SLASH field is built once by register() when the class loads. The spawn-packet
 * constructor reads that field, so the class must be loaded before such a packet is handled. Each
 * tick runs three steps in order: JutsuProjectileLifecycle may discard the instance, then the
 * inherited arrow tick runs, then RendingSlashCastHelper applies the technique's own behavior.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class RendingSlashProjectiles {
    public static final EntityType<RendingSlashProjectile> RENDING_SLASH = register();

    private RendingSlashProjectiles() {
    }

    @SuppressWarnings("unchecked")
    private static EntityType<RendingSlashProjectile> register() {
        // The unchecked cast is needed because setRegistryName returns the generic registry-entry
        // type, not EntityType<RendingSlashProjectile>. The builder turns velocity updates on,
        // with tracking range 64 and update interval 3, and registers setCustomClientFactory so
        // clients build instances through the packet constructor.
        return (EntityType<RendingSlashProjectile>) EntityType.Builder
            .<RendingSlashProjectile>func_220322_a(RendingSlashProjectile::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true)
            .setTrackingRange(64)
            .setUpdateInterval(3)
            .setCustomClientFactory(RendingSlashProjectile::new)
            .func_220321_a(0.5f, 0.5f)
            .func_206830_a("projectile_rending_slash")
            .setRegistryName("projectile_rending_slash");
    }

    public static class RendingSlashProjectile extends AbstractArrowEntity {
        public RendingSlashProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            // The packet's contents are not read, so the type always comes from the static
            // RENDING_SLASH field.
            super(RENDING_SLASH, world);
        }

        public RendingSlashProjectile(EntityType<? extends RendingSlashProjectile> type, World world) {
            super(type, world);
        }

        public RendingSlashProjectile(EntityType<? extends RendingSlashProjectile> type,
                double x,
                double y,
                double z,
                World world) {
            super(type, x, y, z, world);
        }

        public RendingSlashProjectile(EntityType<? extends RendingSlashProjectile> type,
                LivingEntity entity,
                World world) {
            super(type, entity, world);
        }

        @Override
        public IPacket<?> func_213297_N() {
            // Using the Forge spawning packet is what makes clients go through the custom client
            // factory instead of the vanilla spawn path.
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            // Both this and func_184550_j return the same ItemStack.field_190927_a constant, so
            // the projectile exposes no stack of its own.
            return ItemStack.field_190927_a;
        }

        @Override
        protected ItemStack func_184550_j() {
            return ItemStack.field_190927_a;
        }

        @Override
        protected void func_184548_a(LivingEntity entity) {
            super.func_184548_a(entity);
            // After the inherited hit handling, the hit entity's func_85035_bI value is written
            // back one lower through func_85034_r.
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        @Override
        public void func_70071_h_() {
            // Drop invalid projectiles before any gameplay tick runs.
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }
            super.func_70071_h_();
            RendingSlashCastHelper.tickProjectile(this);
            // field_70254_i is checked only after the cast helper's tick, so the helper still runs
            // on the tick that flag becomes set, before func_70106_y is called.
            if (this.field_70254_i) {
                this.func_70106_y();
            }
        }
    }
}
