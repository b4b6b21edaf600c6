/*
 * Registers the Kikaichu Sphere and its bug burst as arrow-like entity types and defines both
 * entities. On an entity hit, each entity records whether damage actually landed and passes that
 * to its cast helper, so effects follow only real hits. The sphere also turns block hits into a
 * bug burst through KikaichuSphereCastHelper. Both entities run JutsuProjectileLifecycle's
 * validity check before each vanilla tick and remove themselves once stuck in the ground.
 * isTravellingArrow and refireArrow back the KamuiRiftRelocatable methods, letting a rift test
 * whether a projectile is still flying and launch it again along a new direction.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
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

public final class KikaichuSphereProjectiles {
    /**
     * Built when the class loads. The cast helpers treat a null value here as unregistered and
     * throw.
     */
    public static final EntityType<KikaichuSphereProjectile> KIKAICHU_SPHERE = registerSphere();
    public static final EntityType<KikaichuSphereBugProjectile> KIKAICHU_SPHERE_BUG = registerBug();

    private KikaichuSphereProjectiles() {
    }

    /**
     * True while the arrow is not removed, not in the ground and moving faster than 0.001 blocks
     * per tick, which is a squared speed above 1e-6.
     */
    static boolean isTravellingArrow(AbstractArrowEntity arrow, boolean inGround) {
        return !arrow.field_70128_L && !inGround && arrow.func_213322_ci().func_189985_c() > 0.000001;
    }

    /**
     * Refuses removed, grounded, worldless or client-side arrows, null or near-zero directions
     * (squared length under 1e-8) and non-finite or non-positive speeds. In those cases it returns
     * false and changes nothing.
     */
    static boolean refireArrow(AbstractArrowEntity arrow, boolean inGround, Vector3d direction, double speed) {
        if (arrow.field_70128_L || inGround || arrow.field_70170_p == null || arrow.field_70170_p.field_72995_K
                || direction == null || direction.func_189985_c() < 0.00000001 || !Double.isFinite(speed) || speed <= 0.0) return false;
        // Resetting the age restarts the tick-based lifetime. Motion is the unit direction times
        // speed; for example, direction (0, 0, 2) at speed 1.5 gives (0, 0, 1.5).
        arrow.field_70173_aa = 0;
        arrow.func_213317_d(direction.func_72432_b().func_186678_a(speed));
        return true;
    }

    private static EntityType<KikaichuSphereProjectile> registerSphere() {
        // Client spawns use the packet constructor through setCustomClientFactory. The type tracks
        // within 64 blocks, syncs velocity every 3 ticks and has a 0.5 by 0.5 hitbox.
        return (EntityType<KikaichuSphereProjectile>) (EntityType) EntityType.Builder
                .func_220322_a(KikaichuSphereProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
                .setCustomClientFactory(KikaichuSphereProjectile::new).func_220321_a(0.5f, 0.5f)
                .func_206830_a("projectile_kikaichu_sphere").setRegistryName("projectile_kikaichu_sphere");
    }

    private static EntityType<KikaichuSphereBugProjectile> registerBug() {
        // Same settings as the sphere, under its own id and registry name.
        return (EntityType<KikaichuSphereBugProjectile>) (EntityType) EntityType.Builder
                .func_220322_a(KikaichuSphereBugProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
                .setCustomClientFactory(KikaichuSphereBugProjectile::new).func_220321_a(0.5f, 0.5f)
                .func_206830_a("projectile_kikaichu_sphere_bug").setRegistryName("projectile_kikaichu_sphere_bug");
    }

    public static class KikaichuSphereProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {
        /**
         * Per-hit flag, cleared before each entity hit and set only in arrowHit.
         */
        private transient boolean directDamageLanded;

        /**
         * The packet constructor ignores the packet and always uses KIKAICHU_SPHERE.
         */
        public KikaichuSphereProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(KikaichuSphereProjectiles.KIKAICHU_SPHERE, world);
        }

        public KikaichuSphereProjectile(EntityType<? extends KikaichuSphereProjectile> type, World world) {
            super(type, world);
        }

        public KikaichuSphereProjectile(EntityType<? extends KikaichuSphereProjectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        public KikaichuSphereProjectile(EntityType<? extends KikaichuSphereProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        /**
         * Uses Forge's spawn packet so the client builds the entity through the custom client
         * factory.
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
         * The empty stack means nothing is picked up or dropped from this projectile.
         */
        @Override
        protected ItemStack func_184550_j() {
            return ItemStack.field_190927_a;
        }

        @Override
        protected void func_184548_a(LivingEntity entity) {
            // Vanilla calls this only after damage to a living target succeeds, so the flag marks
            // a landed hit. The decrement after super offsets the arrow count vanilla hit handling
            // adds, so no stuck arrow shows on the target.
            directDamageLanded = true;
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            // Cleared first so a blocked or failed hit reports false. The base hit may call
            // arrowHit, which sets the flag before the helper reads it.
            directDamageLanded = false;
            super.func_213868_a(entityRayTraceResult);
            KikaichuSphereCastHelper.applyEntityImpact(entityRayTraceResult.func_216348_a(), directDamageLanded);
        }

        @Override
        public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
            // Vanilla block handling runs first. A burst then spawns only if the owner is still
            // live, at the integer block position that was hit.
            super.func_230299_a_(blockRayTraceResult);
            Entity owner = JutsuOwnerLifecycle.getLiveProjectileOwner(this);
            if (owner == null) return;
            double x = blockRayTraceResult.func_216350_a().func_177958_n();
            double y = blockRayTraceResult.func_216350_a().func_177956_o();
            double z = blockRayTraceResult.func_216350_a().func_177952_p();
            KikaichuSphereCastHelper.applyBlockImpact(this.field_70170_p, owner, x, y, z);
        }

        @Override
        public boolean isKamuiRiftable() {
            // The grounded state comes from the vanilla inGround field.
            return KikaichuSphereProjectiles.isTravellingArrow(this, this.field_70254_i);
        }

        @Override
        public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
            return KikaichuSphereProjectiles.refireArrow(this, this.field_70254_i, direction, speed);
        }

        @Override
        public void func_70071_h_() {
            // An invalid projectile is removed and skips the vanilla tick entirely.
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) return;
            super.func_70071_h_();
            // The helper enforces no gravity, no pickup and the age limit. Removal on ground
            // contact means the sphere never lingers after a block hit.
            KikaichuSphereCastHelper.tickProjectile(this);
            if (this.field_70254_i) this.func_70106_y();
        }
    }

    public static class KikaichuSphereBugProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {
        /**
         * Same landed-hit flag as the sphere, cleared per entity hit and set in arrowHit.
         */
        private transient boolean directDamageLanded;

        public KikaichuSphereBugProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(KikaichuSphereProjectiles.KIKAICHU_SPHERE_BUG, world);
        }

        public KikaichuSphereBugProjectile(EntityType<? extends KikaichuSphereBugProjectile> type, World world) {
            super(type, world);
        }

        public KikaichuSphereBugProjectile(EntityType<? extends KikaichuSphereBugProjectile> type, double x, double y, double z, World world) {
            super(type, x, y, z, world);
        }

        public KikaichuSphereBugProjectile(EntityType<? extends KikaichuSphereBugProjectile> type, LivingEntity entity, World world) {
            super(type, entity, world);
        }

        @Override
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
            directDamageLanded = true;
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        @Override
        public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
            directDamageLanded = false;
            super.func_213868_a(entityRayTraceResult);
            Entity entity = entityRayTraceResult.func_216348_a();
            // The bug's effects come from KikaichuSphereBugCastHelper, fed the same landed-hit
            // flag.
            KikaichuSphereBugCastHelper.applyEntityImpact(entity, directDamageLanded);
        }

        @Override
        public boolean isKamuiRiftable() {
            return KikaichuSphereProjectiles.isTravellingArrow(this, this.field_70254_i);
        }

        @Override
        public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
            return KikaichuSphereProjectiles.refireArrow(this, this.field_70254_i, direction, speed);
        }

        @Override
        public void func_70071_h_() {
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) return;
            super.func_70071_h_();
            // Unlike the sphere, it stops here if the vanilla tick removed it, so the bug helper
            // never runs on a removed bug.
            if (this.field_70128_L) return;
            KikaichuSphereBugCastHelper.tickProjectile(this);
            // A grounded bug is removed at once.
            if (this.field_70254_i) this.func_70106_y();
        }
    }
}
