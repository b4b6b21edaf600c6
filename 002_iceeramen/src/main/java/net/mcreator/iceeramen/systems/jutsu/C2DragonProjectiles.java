/*
 * Registers the C2 Dragon projectile type and reuses the clay base from C1BirdsProjectiles, so a
 * hit triggers the same parent-hit, explode(), func_70106_y sequence. Its two hooks forward to
 * C2DragonCastHelper instead of the C1 helper.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.FMLPlayMessages;

/**
 * The entity type is built during static initialization. C2DragonCastHelper null-checks the field
 * before spawning.
 */
public final class C2DragonProjectiles {
    /**
     * Built inline at class initialization with the same tracking range, update interval and size
     * as C1 Birds; only the factory and the registry name differ.
     */
    public static final EntityType<C2DragonProjectile> C2_DRAGON = (EntityType) (EntityType.Builder
            .func_220322_a(C2DragonProjectile::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true)
            .setTrackingRange(64)
            .setUpdateInterval(3)
            .setCustomClientFactory(C2DragonProjectile::new)
            .func_220321_a(0.5F, 0.5F)
            .func_206830_a("projectile_c_2_dragon")
            .setRegistryName("projectile_c_2_dragon"));

    private C2DragonProjectiles() {
    }

    /** Explodes on whatever it hits, entity or block. */
    public static class C2DragonProjectile extends C1BirdsProjectiles.ClayImpactProjectile {
        /**
         * The packet argument goes unused; the static C2_DRAGON field supplies the type.
         */
        public C2DragonProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(C2_DRAGON, world);
        }

        public C2DragonProjectile(EntityType<? extends C2DragonProjectile> type, World world) {
            super(type, world);
        }

        public C2DragonProjectile(EntityType<? extends C2DragonProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        void explode() {
            C2DragonCastHelper.applyImpact(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), this.func_234616_v_());
        }

        void tickRules() {
            C2DragonCastHelper.tickProjectile(this);
        }
    }
}
