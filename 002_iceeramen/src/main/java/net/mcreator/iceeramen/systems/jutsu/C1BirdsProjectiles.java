/*
 * Defines the C1 Birds clay projectile and the abstract base that makes clay projectiles burst on
 * contact. C1_BIRDS is built once, when the class initializes. On an entity or block hit,
 * ClayImpactProjectile runs the arrow parent's hit handling, then the subclass's explode() hook,
 * then func_70106_y. Each tick it first asks JutsuProjectileLifecycle.removeIfInvalid. Only when
 * that returns false does it run the parent tick and then the subclass's tickRules() hook.
 * C1BirdsProjectile forwards both hooks to C1BirdsCastHelper.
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
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * The entity type is built during static initialization. C1BirdsCastHelper null-checks the field
 * before spawning.
 */
public final class C1BirdsProjectiles {
    public static final EntityType<C1BirdsProjectile> C1_BIRDS = registerC1Birds();

    private C1BirdsProjectiles() {
    }

    private static EntityType<C1BirdsProjectile> registerC1Birds() {
        return (EntityType) (EntityType.Builder.func_220322_a(C1BirdsProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true)
                .setTrackingRange(64)
                .setUpdateInterval(3)
                .setCustomClientFactory(C1BirdsProjectile::new)
                .func_220321_a(0.5F, 0.5F)
                .func_206830_a("projectile_c_1_birds")
                .setRegistryName("projectile_c_1_birds"));
    }

    /**
     * Explodes on whatever it hits, entity or block. Pickup is always DISALLOWED.
     */
    public static class C1BirdsProjectile extends ClayImpactProjectile {
        /**
         * The spawn packet is ignored here; the type comes from the static C1_BIRDS field, so that
         * field must already be set when a client builds the entity from a packet.
         */
        public C1BirdsProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(C1_BIRDS, world);
        }

        public C1BirdsProjectile(EntityType<? extends C1BirdsProjectile> type, World world) {
            super(type, world);
        }

        public C1BirdsProjectile(EntityType<? extends C1BirdsProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        void explode() {
            // The impact is handed the entity's world, its three position coordinates and
            // func_234616_v_, read at the moment of the hit, before func_70106_y runs in the base
            // class.
            C1BirdsCastHelper.applyImpact(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), this.func_234616_v_());
        }

        void tickRules() {
            C1BirdsCastHelper.tickProjectile(this);
        }
    }

    /** The clay projectiles that explode where they land (C1 Birds, C2 Dragon). */
    abstract static class ClayImpactProjectile extends AbstractArrowEntity {
        /**
         * Both base constructors set the pickup status after the parent constructor, so every clay
         * projectile, including those built from a spawn packet, starts as DISALLOWED.
         */
        ClayImpactProjectile(EntityType<? extends ClayImpactProjectile> type, World world) {
            super((EntityType) type, world);
            this.field_70251_a = PickupStatus.DISALLOWED;
        }

        ClayImpactProjectile(EntityType<? extends ClayImpactProjectile> type, LivingEntity entity, World world) {
            super((EntityType) type, entity, world);
            this.field_70251_a = PickupStatus.DISALLOWED;
        }

        /**
         * Package-private hooks: only classes in this package, such as the C1 and C2 projectiles,
         * can implement them.
         */
        abstract void explode();

        abstract void tickRules();

        /**
         * Forge's spawning packet is used so the custom client factory, not a plain arrow path,
         * builds the client copy.
         */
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

        /**
         * The parent's handling runs first, and func_70106_y runs last, after explode() has read
         * the position.
         */
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            super.func_213868_a(entityRayTraceResult);
            explode();
            this.func_70106_y();
        }

        public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
            super.func_230299_a_(blockRayTraceResult);
            explode();
            this.func_70106_y();
        }

        public void func_70071_h_() {
            // When removeIfInvalid returns true, neither the parent tick nor tickRules runs on
            // that tick.
            if (!JutsuProjectileLifecycle.removeIfInvalid(this)) {
                super.func_70071_h_();
                tickRules();
            }
        }
    }
}
