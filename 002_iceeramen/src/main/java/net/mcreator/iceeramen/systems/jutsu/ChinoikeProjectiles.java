/*
 * Defines two arrow-based jutsu projectile entity types, a blood dragon and an exploding human,
 * and builds each type once when the class loads. Each projectile lets the arrow base class move
 * it and detect hits, then passes the hit or tick to ChinoikeJutsuCastHelper for the jutsu effect.
 * Every tick first asks JutsuProjectileLifecycle whether the projectile should be dropped. A
 * projectile that sticks in a block is removed instead of staying as a stuck arrow. The exploding
 * human also checks YamatoWoodClonePassiveSystem before it damages what it hits.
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

public final class ChinoikeProjectiles {

    /**
     * Static fields are built in declaration order when the class loads, so both types exist
     * before any projectile is built from a spawn packet.
     */
    public static final EntityType<BloodDragonProjectile> BLOOD_DRAGON = registerBloodDragon();
    public static final EntityType<ExplodingHumanProjectile> EXPLODING_HUMAN = registerExplodingHuman();

    private ChinoikeProjectiles() {
    }

    /**
     * Both builders use a 0.5 by 0.5 box, a tracking range of 64 and an update interval of 3. The
     * custom client factory points at the packet constructor, which then reads BLOOD_DRAGON for
     * its type.
     */
    private static EntityType<BloodDragonProjectile> registerBloodDragon() {
        return (EntityType) EntityType.Builder
                .func_220322_a(BloodDragonProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true)
                .setTrackingRange(64)
                .setUpdateInterval(3)
                .setCustomClientFactory(BloodDragonProjectile::new)
                .func_220321_a(0.5F, 0.5F)
                .func_206830_a("projectile_blood_dragon")
                .setRegistryName("projectile_blood_dragon");
    }

    private static EntityType<ExplodingHumanProjectile> registerExplodingHuman() {
        return (EntityType) EntityType.Builder
                .func_220322_a(ExplodingHumanProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true)
                .setTrackingRange(64)
                .setUpdateInterval(3)
                .setCustomClientFactory(ExplodingHumanProjectile::new)
                .func_220321_a(0.5F, 0.5F)
                .func_206830_a("projectile_exploding_human")
                .setRegistryName("projectile_exploding_human");
    }

    public static class BloodDragonProjectile extends AbstractArrowEntity {

        /**
         * The packet is not read: the type is always BLOOD_DRAGON, and position and motion come
         * from the spawn handling.
         */
        public BloodDragonProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(BLOOD_DRAGON, world);
        }

        public BloodDragonProjectile(EntityType<? extends BloodDragonProjectile> type, World world) {
            super((EntityType) type, world);
        }

        public BloodDragonProjectile(EntityType<? extends BloodDragonProjectile> type, double x, double y, double z, World world) {
            super((EntityType) type, x, y, z, world);
        }

        public BloodDragonProjectile(EntityType<? extends BloodDragonProjectile> type, LivingEntity entity, World world) {
            super((EntityType) type, entity, world);
        }

        /**
         * Sends a spawn packet built through NetworkHooks so the client can create this entity
         * with the custom factory set up in registerBloodDragon.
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
         * After the base hook runs, the struck entity's count read through func_85035_bI is
         * lowered by one through func_85034_r.
         */
        @Override
        protected void func_184548_a(LivingEntity entity) {
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            super.func_213868_a(entityRayTraceResult);
            ChinoikeJutsuCastHelper.applyBloodDragonEntityImpact(this, entityRayTraceResult.func_216348_a());
        }

        /**
         * The block position's integer coordinates are passed as doubles, so a hit at block 10,
         * 64, -3 reaches the helper as 10.0, 64.0, -3.0 and not as the exact point where the
         * projectile struck.
         */
        @Override
        public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
            super.func_230299_a_(blockRayTraceResult);
            double x = blockRayTraceResult.func_216350_a().func_177958_n();
            double y = blockRayTraceResult.func_216350_a().func_177956_o();
            double z = blockRayTraceResult.func_216350_a().func_177952_p();
            ChinoikeJutsuCastHelper.applyBloodDragonBlockImpact(this, x, y, z);
        }

        @Override
        public void func_70071_h_() {
            // An invalid projectile returns at once, so neither base movement nor the helper's
            // tick runs for it.
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }

            super.func_70071_h_();
            ChinoikeJutsuCastHelper.tickBloodDragonProjectile(this);
            // field_70254_i is checked after the helper's tick, so the helper still runs on the
            // tick the projectile lands before it is removed.
            if (field_70254_i) {
                func_70106_y();
            }
        }
    }

    public static class ExplodingHumanProjectile extends AbstractArrowEntity {

        public ExplodingHumanProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(EXPLODING_HUMAN, world);
        }

        public ExplodingHumanProjectile(EntityType<? extends ExplodingHumanProjectile> type, World world) {
            super((EntityType) type, world);
        }

        public ExplodingHumanProjectile(EntityType<? extends ExplodingHumanProjectile> type, double x, double y, double z, World world) {
            super((EntityType) type, x, y, z, world);
        }

        public ExplodingHumanProjectile(EntityType<? extends ExplodingHumanProjectile> type, LivingEntity entity, World world) {
            super((EntityType) type, entity, world);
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

        @Override
        protected void func_184548_a(LivingEntity entity) {
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            // Health and absorption are read before any damage so the helper can later tell
            // whether this hit hurt the target. A non-living target leaves directTarget null and
            // both values at 0.
            LivingEntity directTarget = entityRayTraceResult.func_216348_a() instanceof LivingEntity
                    ? (LivingEntity) entityRayTraceResult.func_216348_a()
                    : null;
            float healthBefore = directTarget == null ? 0.0F : directTarget.func_110143_aJ();
            float absorptionBefore = directTarget == null ? 0.0F : directTarget.func_110139_bj();
            YamatoWoodClonePassiveSystem.HardControlInterception interception =
                    YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuProjectile(
                            this, entityRayTraceResult.func_216348_a(), "chinoike_exploding_human", 100);
            // When the interception uses up the control attempt, the base hit logic is skipped and
            // that hit deals no damage through it.
            if (!interception.consumesControlAttempt()) {
                super.func_213868_a(entityRayTraceResult);
            }
            // A blocked or defended hit removes the projectile and applies no impact effect. Any
            // other result still reaches the helper, along with the landed-damage check.
            if (interception == YamatoWoodClonePassiveSystem.HardControlInterception.BLOCKED
                    || interception == YamatoWoodClonePassiveSystem.HardControlInterception.DEFENDED) {
                func_70106_y();
                return;
            }
            ChinoikeJutsuCastHelper.applyExplodingHumanEntityImpact(
                    this,
                    entityRayTraceResult.func_216348_a(),
                    YamatoWoodClonePassiveSystem.didLivingDamageLand(healthBefore, absorptionBefore, directTarget));
        }

        @Override
        public void func_70071_h_() {
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }

            super.func_70071_h_();
            // The base tick may already have removed this projectile, so the helper's tick is
            // skipped in that case; the blood dragon has no such check.
            if (field_70128_L) {
                return;
            }
            ChinoikeJutsuCastHelper.tickExplodingHumanProjectile(this);
            if (field_70254_i) {
                func_70106_y();
            }
        }
    }
}
