/*
 * Defines three arrow-based jutsu projectiles and builds their entity types into static fields
 * when the class is initialised. Each projectile's tick first asks JutsuProjectileLifecycle
 * whether to drop the instance, then runs the base arrow tick and hands per-tick behaviour to
 * BlackLightningJutsuCastHelper. It calls func_70106_y as soon as field_70254_i is set, so none of
 * them outlive that flag by a tick. Entity hits go to the helper, but the thunder-cloud wave first
 * consults YamatoWoodClonePassiveSystem, which can cancel the base hit or the whole impact. The
 * bolt and the wave accept Kamui rift relocation while in flight; the hit variant always refuses.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class BlackLightningProjectiles {
    /**
     * The packet constructors below read these fields, so the three builder calls must have
     * finished before any client-side instance is created.
     */
    public static final EntityType<LightningBoltProjectile> LIGHTNING_BOLT = registerLightningBolt();
    public static final EntityType<LightningBoltHitProjectile> LIGHTNING_BOLT_HIT = registerLightningBoltHit();
    public static final EntityType<ThunderCloudInnerWaveProjectile> THUNDER_CLOUD_INNER_WAVE = registerThunderCloudInnerWave();

    private BlackLightningProjectiles() {
    }

    /**
     * Builds the bolt type as MISC with velocity updates on, tracking range 64, update interval 3,
     * the two 0.5F values given to func_220321_a, and a custom client factory. The same id string
     * goes to func_206830_a and setRegistryName. The double cast through Object turns the builder
     * result into the declared generic return type.
     */
    private static EntityType<LightningBoltProjectile> registerLightningBolt() {
        return (EntityType) (Object) EntityType.Builder
                .<LightningBoltProjectile>func_220322_a(LightningBoltProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true)
                .setTrackingRange(64)
                .setUpdateInterval(3)
                .setCustomClientFactory(LightningBoltProjectile::new)
                .func_220321_a(0.5F, 0.5F)
                .func_206830_a("projectile_lightning_bolt")
                .setRegistryName("projectile_lightning_bolt");
    }

    /**
     * Same settings as registerLightningBolt; only the entity class and the id string differ.
     */
    private static EntityType<LightningBoltHitProjectile> registerLightningBoltHit() {
        return (EntityType) (Object) EntityType.Builder
                .<LightningBoltHitProjectile>func_220322_a(LightningBoltHitProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true)
                .setTrackingRange(64)
                .setUpdateInterval(3)
                .setCustomClientFactory(LightningBoltHitProjectile::new)
                .func_220321_a(0.5F, 0.5F)
                .func_206830_a("projectile_lightning_bolt_hit")
                .setRegistryName("projectile_lightning_bolt_hit");
    }

    /**
     * Same settings again, for the thunder-cloud wave class and its own id string.
     */
    private static EntityType<ThunderCloudInnerWaveProjectile> registerThunderCloudInnerWave() {
        return (EntityType) (Object) EntityType.Builder
                .<ThunderCloudInnerWaveProjectile>func_220322_a(ThunderCloudInnerWaveProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true)
                .setTrackingRange(64)
                .setUpdateInterval(3)
                .setCustomClientFactory(ThunderCloudInnerWaveProjectile::new)
                .func_220321_a(0.5F, 0.5F)
                .func_206830_a("projectile_thunder_cloud_inner_wave")
                .setRegistryName("projectile_thunder_cloud_inner_wave");
    }

    /**
     * Flying bolt that passes its entity impacts to the helper and can be redirected by a Kamui
     * rift until it lands or is removed.
     */
    public static class LightningBoltProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {
        /**
         * Client factory constructor: the packet argument is ignored and the type is always
         * LIGHTNING_BOLT.
         */
        public LightningBoltProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(LIGHTNING_BOLT, world);
        }

        public LightningBoltProjectile(EntityType<? extends LightningBoltProjectile> type, World world) {
            super((EntityType) type, world);
        }

        public LightningBoltProjectile(EntityType<? extends LightningBoltProjectile> type, double x, double y, double z, World world) {
            super((EntityType) type, x, y, z, world);
        }

        public LightningBoltProjectile(EntityType<? extends LightningBoltProjectile> type, LivingEntity entity, World world) {
            super((EntityType) type, entity, world);
        }

        /**
         * NetworkHooks builds the spawn packet, which pairs with the custom client factory set on
         * the type.
         */
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        /**
         * Both item accessors return ItemStack.field_190927_a, so no item stack is tied to this
         * projectile.
         */
        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            return ItemStack.field_190927_a;
        }

        @Override
        protected ItemStack func_184550_j() {
            return ItemStack.field_190927_a;
        }

        @Override
        protected void func_184548_a(LivingEntity entity) {
            // Base handling runs first; afterwards the target's func_85035_bI count is set one
            // lower through func_85034_r, so the net change from this call is one less than the
            // base call's.
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            // Base hit handling runs before the helper impact, so the helper sees the state it
            // leaves; the hit entity is passed on whether or not it is living.
            super.func_213868_a(entityRayTraceResult);
            BlackLightningJutsuCastHelper.applyLightningBoltEntityImpact(this, entityRayTraceResult.func_216348_a());
        }

        @Override
        public boolean isKamuiRiftable() {
            // Riftable only while neither field_70128_L nor field_70254_i is set.
            return !this.field_70128_L && !this.field_70254_i;
        }

        @Override
        public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
            // Only field_70254_i is checked here; the field_70128_L case is covered by
            // isKamuiRiftable.
            if (this.field_70254_i) {
                return false;
            }
            // Resets field_70173_aa to 0, then replaces motion with direction scaled by speed.
            // Direction is not normalised here, so a direction of length 2 with speed 1.5 yields
            // motion of length 3.
            this.field_70173_aa = 0;
            this.func_213317_d(direction.func_186678_a(speed));
            return true;
        }

        @Override
        public void func_70071_h_() {
            // When the lifecycle check reports the projectile invalid, the rest of the tick is
            // skipped, base tick included.
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }
            super.func_70071_h_();
            // The helper runs without a field_70128_L check after the base tick, unlike the other
            // two classes.
            BlackLightningJutsuCastHelper.tickLightningBoltProjectile(this);
            // Removal happens after the helper's tick, in the same tick field_70254_i becomes set.
            if (this.field_70254_i) {
                this.func_70106_y();
            }
        }
    }

    /**
     * Secondary bolt that is never rift-relocatable and has no entity-hit override, so base arrow
     * hit handling applies unchanged.
     */
    public static class LightningBoltHitProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {
        /**
         * Client factory constructor that ignores the packet and always uses LIGHTNING_BOLT_HIT.
         */
        public LightningBoltHitProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(LIGHTNING_BOLT_HIT, world);
        }

        public LightningBoltHitProjectile(EntityType<? extends LightningBoltHitProjectile> type, World world) {
            super((EntityType) type, world);
        }

        public LightningBoltHitProjectile(EntityType<? extends LightningBoltHitProjectile> type, double x, double y, double z, World world) {
            super((EntityType) type, x, y, z, world);
        }

        public LightningBoltHitProjectile(EntityType<? extends LightningBoltHitProjectile> type, LivingEntity entity, World world) {
            super((EntityType) type, entity, world);
        }

        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            return ItemStack.field_190927_a;
        }

        @Override
        protected ItemStack func_184550_j() {
            return ItemStack.field_190927_a;
        }

        @Override
        protected void func_184548_a(LivingEntity entity) {
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        @Override
        public boolean isKamuiRiftable() {
            // Always refuses, whatever the projectile's state.
            return false;
        }

        @Override
        public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
            return false;
        }

        @Override
        public void func_70071_h_() {
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }
            super.func_70071_h_();
            // If the base tick set field_70128_L, return before the helper so it never ticks a
            // flagged projectile.
            if (this.field_70128_L) {
                return;
            }
            BlackLightningJutsuCastHelper.tickLightningBoltHitProjectile(this);
            if (this.field_70254_i) {
                this.func_70106_y();
            }
        }
    }

    /**
     * Wave projectile whose entity hits pass through the wood-clone interception before damage and
     * impact effects are applied.
     */
    public static class ThunderCloudInnerWaveProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {
        public ThunderCloudInnerWaveProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(THUNDER_CLOUD_INNER_WAVE, world);
        }

        public ThunderCloudInnerWaveProjectile(EntityType<? extends ThunderCloudInnerWaveProjectile> type, World world) {
            super((EntityType) type, world);
        }

        public ThunderCloudInnerWaveProjectile(EntityType<? extends ThunderCloudInnerWaveProjectile> type, double x, double y, double z, World world) {
            super((EntityType) type, x, y, z, world);
        }

        public ThunderCloudInnerWaveProjectile(EntityType<? extends ThunderCloudInnerWaveProjectile> type, LivingEntity entity, World world) {
            super((EntityType) type, entity, world);
        }

        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            return ItemStack.field_190927_a;
        }

        @Override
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
            // Only living targets are snapshotted; for anything else directTarget is null and both
            // readings stay 0.0F.
            LivingEntity directTarget = entityRayTraceResult.func_216348_a() instanceof LivingEntity
                    ? (LivingEntity) entityRayTraceResult.func_216348_a()
                    : null;
            // Health and absorption are read before the base hit so didLivingDamageLand can
            // compare them with the target's state afterwards.
            float healthBefore = directTarget == null ? 0.0F : directTarget.func_110143_aJ();
            float absorptionBefore = directTarget == null ? 0.0F : directTarget.func_110139_bj();
            // Interception gets the projectile, the raw hit entity, the tag "black_lightning" and
            // the value 100. Its result decides whether base damage applies and whether the impact
            // goes on.
            YamatoWoodClonePassiveSystem.HardControlInterception interception =
                    YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuProjectile(
                            this,
                            entityRayTraceResult.func_216348_a(),
                            "black_lightning",
                            100
                    );
            // Base hit handling, and with it any damage, is skipped when the interception consumes
            // the control attempt.
            if (!interception.consumesControlAttempt()) {
                super.func_213868_a(entityRayTraceResult);
            }
            // BLOCKED and DEFENDED end the wave through func_70106_y with no thunder-cloud impact;
            // every other outcome reaches the helper.
            if (interception == YamatoWoodClonePassiveSystem.HardControlInterception.BLOCKED
                    || interception == YamatoWoodClonePassiveSystem.HardControlInterception.DEFENDED) {
                this.func_70106_y();
                return;
            }
            // The helper gets the raw hit entity and the result of didLivingDamageLand, computed
            // from the pre-hit snapshot and the target's current state.
            BlackLightningJutsuCastHelper.applyThunderCloudEntityImpact(
                    this,
                    entityRayTraceResult.func_216348_a(),
                    YamatoWoodClonePassiveSystem.didLivingDamageLand(healthBefore, absorptionBefore, directTarget)
            );
        }

        @Override
        public boolean isKamuiRiftable() {
            // Same rift rule as the bolt: eligible only while neither field_70128_L nor
            // field_70254_i is set.
            return !this.field_70128_L && !this.field_70254_i;
        }

        @Override
        public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
            // Relocation resets field_70173_aa and scales direction by speed exactly as in
            // LightningBoltProjectile, and is refused once field_70254_i is set.
            if (this.field_70254_i) {
                return false;
            }
            this.field_70173_aa = 0;
            this.func_213317_d(direction.func_186678_a(speed));
            return true;
        }

        @Override
        public void func_70071_h_() {
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }
            super.func_70071_h_();
            // Skipping the helper when the base tick set field_70128_L keeps a removed wave from
            // applying further tick effects.
            if (this.field_70128_L) {
                return;
            }
            BlackLightningJutsuCastHelper.tickThunderCloudProjectile(this);
            // The wave is removed in the tick it sets field_70254_i, after the helper has run for
            // that tick.
            if (this.field_70254_i) {
                this.func_70106_y();
            }
        }
    }
}
