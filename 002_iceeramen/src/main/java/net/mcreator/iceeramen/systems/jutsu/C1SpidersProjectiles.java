/*
 * Defines and registers the two arrow-based entity types behind C1 Spiders: the primary projectile
 * and the after-projectile. Both types are built eagerly in static field initializers when the
 * class loads. They share one configuration: velocity updates on, tracking range 64, update
 * interval 3, a 0.5 by 0.5 size, and a client factory that uses the packet constructors. Each
 * projectile forbids pickup in every constructor and, on a hit or a tick, hands off to
 * C1SpidersCastHelper, which checks these same fields for null before spawning.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class C1SpidersProjectiles {
    /**
     * Initialized in declaration order, so C1_SPIDERS is built before C1_SPIDER_AFTER.
     */
    public static final EntityType<C1SpidersProjectile> C1_SPIDERS = registerC1Spiders();
    public static final EntityType<C1SpiderAfterProjectile> C1_SPIDER_AFTER = registerC1SpiderAfter();

    private C1SpidersProjectiles() {
    }

    private static EntityType<C1SpidersProjectile> registerC1Spiders() {
        // The same id string is passed to both func_206830_a and setRegistryName, so a rename must
        // change both.
        return (EntityType) (EntityType.Builder.func_220322_a(C1SpidersProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true)
                .setTrackingRange(64)
                .setUpdateInterval(3)
                .setCustomClientFactory(C1SpidersProjectile::new)
                .func_220321_a(0.5F, 0.5F)
                .func_206830_a("projectile_c_1_spiders")
                .setRegistryName("projectile_c_1_spiders"));
    }

    private static EntityType<C1SpiderAfterProjectile> registerC1SpiderAfter() {
        return (EntityType) (EntityType.Builder.func_220322_a(C1SpiderAfterProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true)
                .setTrackingRange(64)
                .setUpdateInterval(3)
                .setCustomClientFactory(C1SpiderAfterProjectile::new)
                .func_220321_a(0.5F, 0.5F)
                .func_206830_a("projectile_c_1_spider_after")
                .setRegistryName("projectile_c_1_spider_after"));
    }

    /**
     * Every constructor sets pickup to DISALLOWED, so even entities built from a packet or a bare
     * type cannot be picked up. The helper sets it again during configuration.
     */
    public static class C1SpidersProjectile extends AbstractArrowEntity {
        public C1SpidersProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(C1_SPIDERS, world);
            this.field_70251_a = PickupStatus.DISALLOWED;
        }

        public C1SpidersProjectile(EntityType<? extends C1SpidersProjectile> type, World world) {
            super((EntityType) type, world);
            this.field_70251_a = PickupStatus.DISALLOWED;
        }

        public C1SpidersProjectile(EntityType<? extends C1SpidersProjectile> type, double x, double y, double z, World world) {
            super((EntityType) type, x, y, z, world);
            this.field_70251_a = PickupStatus.DISALLOWED;
        }

        public C1SpidersProjectile(EntityType<? extends C1SpidersProjectile> type, LivingEntity entity, World world) {
            super((EntityType) type, entity, world);
            this.field_70251_a = PickupStatus.DISALLOWED;
        }

        /**
         * Uses the Forge spawning packet so the client can build the entity through the custom
         * client factory.
         */
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            // Returns the constant ItemStack.field_190927_a, which func_184550_j also returns.
            return ItemStack.field_190927_a;
        }

        protected ItemStack func_184550_j() {
            return ItemStack.field_190927_a;
        }

        protected void func_184548_a(LivingEntity entity) {
            super.func_184548_a(entity);
            // After super's handling, writes back func_85035_bI() minus one through func_85034_r.
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            super.func_213868_a(entityRayTraceResult);
            // Passes the projectile's current position, the entity from the ray-trace result, and
            // the owner from func_234616_v_. The helper returns early when that owner is not live.
            C1SpidersCastHelper.applyPrimaryEntityImpact(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), entityRayTraceResult.func_216348_a(), this.func_234616_v_());
        }

        public void func_70071_h_() {
            // When removeIfInvalid reports true, the base tick, lifetime check and removal below
            // are all skipped for this tick.
            if (!JutsuProjectileLifecycle.removeIfInvalid(this)) {
                super.func_70071_h_();
                C1SpidersCastHelper.tickPrimaryProjectile(this);
                // Once field_70254_i is set, the projectile is removed in the same tick.
                if (this.field_70254_i) {
                    this.func_70106_y();
                }
            }
        }
    }

    /**
     * Implements KamuiRiftRelocatable, but both of its methods return false.
     */
    public static class C1SpiderAfterProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {
        public C1SpiderAfterProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(C1_SPIDER_AFTER, world);
            this.field_70251_a = PickupStatus.DISALLOWED;
        }

        public C1SpiderAfterProjectile(EntityType<? extends C1SpiderAfterProjectile> type, World world) {
            super((EntityType) type, world);
            this.field_70251_a = PickupStatus.DISALLOWED;
        }

        public C1SpiderAfterProjectile(EntityType<? extends C1SpiderAfterProjectile> type, double x, double y, double z, World world) {
            super((EntityType) type, x, y, z, world);
            this.field_70251_a = PickupStatus.DISALLOWED;
        }

        public C1SpiderAfterProjectile(EntityType<? extends C1SpiderAfterProjectile> type, LivingEntity entity, World world) {
            super((EntityType) type, entity, world);
            this.field_70251_a = PickupStatus.DISALLOWED;
        }

        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            return ItemStack.field_190927_a;
        }

        protected ItemStack func_184550_j() {
            return ItemStack.field_190927_a;
        }

        protected void func_184548_a(LivingEntity entity) {
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            super.func_213868_a(entityRayTraceResult);
            C1SpidersCastHelper.applyAfterEntityImpact(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), this.func_234616_v_());
        }

        public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
            super.func_230299_a_(blockRayTraceResult);
            // Uses the integer coordinates of the hit block's position rather than the exact hit
            // point, so the blast centers on that block's corner.
            double x = blockRayTraceResult.func_216350_a().func_177958_n();
            double y = blockRayTraceResult.func_216350_a().func_177956_o();
            double z = blockRayTraceResult.func_216350_a().func_177952_p();
            C1SpidersCastHelper.applyAfterBlockImpact(this.field_70170_p, x, y, z, this.func_234616_v_());
        }

        public boolean isKamuiRiftable() {
            return false;
        }

        public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
            return false;
        }

        public void func_70071_h_() {
            if (!JutsuProjectileLifecycle.removeIfInvalid(this)) {
                super.func_70071_h_();
                // Unlike the primary tick, this one skips the lifetime check and removal when
                // field_70128_L is already set after the base tick.
                if (!this.field_70128_L) {
                    C1SpidersCastHelper.tickAfterProjectile(this);
                    if (this.field_70254_i) {
                        this.func_70106_y();
                    }
                }
            }
        }
    }
}
