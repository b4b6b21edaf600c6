/*
 * Creates the entity type for the Fang Over Fang arrow and defines the arrow entity. The type is
 * built once, during class initialisation, and the spawn-packet constructor uses that stored type.
 * The arrow holds no item, is removed as soon as it lodges in the ground, and can be redirected by
 * Kamui rift logic while it is still flying. All of its jutsu behaviour runs through
 * FangOverFangCastHelper.tickProjectile on each tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Registers the arrow-like projectile used by Fang Over Fang.
 */
public final class FangOverFangProjectiles {
    /**
     * Assigned during class initialisation; FangOverFangCastHelper checks it for null before
     * spawning.
     */
    public static final EntityType<FangOverFangProjectile> FANG_OVER_FANG = register();

    private FangOverFangProjectiles() {
    }

    /**
     * Builds a 0.5 by 0.5 MISC entity, tracked within 64 blocks, updated every 3 ticks and with
     * velocity sync. The custom client factory sends client spawns through the packet constructor.
     * The double cast converts the builder's result to the projectile's entity type.
     */
    private static EntityType<FangOverFangProjectile> register() {
        return (EntityType) (Object) EntityType.Builder.func_220322_a(FangOverFangProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
                .setCustomClientFactory(FangOverFangProjectile::new).func_220321_a(0.5F, 0.5F)
                .func_206830_a("projectile_fang_over_fang").setRegistryName("projectile_fang_over_fang");
    }

    public static class FangOverFangProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {
        /**
         * The packet contents are not read; the registered type is used.
         */
        public FangOverFangProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(FANG_OVER_FANG, world);
        }

        public FangOverFangProjectile(EntityType<? extends FangOverFangProjectile> type, World world) {
            super((EntityType) type, world);
        }

        public FangOverFangProjectile(EntityType<? extends FangOverFangProjectile> type, double x, double y, double z, World world) {
            super((EntityType) type, x, y, z, world);
        }

        public FangOverFangProjectile(EntityType<? extends FangOverFangProjectile> type, LivingEntity entity, World world) {
            super((EntityType) type, entity, world);
        }

        /**
         * Uses the Forge spawning packet, so the client builds the entity through the custom
         * client factory.
         */
        @Override
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            return ItemStack.field_190927_a;
        }

        /**
         * Returns an empty stack, so a hit or pickup yields no item.
         */
        @Override
        protected ItemStack func_184550_j() {
            return ItemStack.field_190927_a;
        }

        /**
         * After the base hit handling runs, this lowers the target's stuck-arrow count by one.
         */
        @Override
        protected void func_184548_a(LivingEntity entity) {
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        /**
         * Only an arrow that is neither removed nor lodged in the ground can be relocated.
         */
        @Override
        public boolean isKamuiRiftable() {
            return !this.field_70128_L && !this.field_70254_i;
        }

        /**
         * Refuses once the arrow is lodged. Otherwise it resets the age to 0, which restarts both
         * the 80-tick lifetime and the sweep timing. It then sets the motion to direction scaled
         * by speed, so a unit direction with speed 2 gives motion of length 2.
         */
        @Override
        public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
            if (this.field_70254_i) {
                return false;
            }
            this.field_70173_aa = 0;
            this.func_213317_d(direction.func_186678_a(speed));
            return true;
        }

        /**
         * The order matters. An invalid arrow is dropped before it moves; the base arrow tick
         * moves it and handles collision; the helper then sweeps and ages it. Only after that is a
         * landed arrow removed, so the landing tick can still sweep.
         */
        @Override
        public void func_70071_h_() {
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }
            super.func_70071_h_();
            FangOverFangCastHelper.tickProjectile(this);
            if (this.field_70254_i) {
                this.func_70106_y();
            }
        }
    }
}
