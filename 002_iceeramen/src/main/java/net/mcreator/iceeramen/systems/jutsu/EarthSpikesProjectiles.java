/*
 * Defines the Earth Spikes arrow entity type and its behavior: a projectile that cannot be picked
 * up, makes at most 80 server-side moves, and goes no farther than 32 blocks from its range
 * origin. When it hits an entity or block on the server, it hands the impact to
 * EarthSpikesCastHelper and removes itself. A caster must call setRangeOrigin before the first
 * server tick, because ticking with a live owner, saving and loading all throw without it. Around
 * each entity hit, the direct damage is prepared and then restored through
 * NatureJutsuArrowDamageData. Save data carries the origin, tick count, pulse damage and authored
 * damage.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuArrowDamageData;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuCastUpgradeData;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class EarthSpikesProjectiles {
    /**
     * Built once during class initialization; the spawn-packet constructor reads this field, so
     * client-built instances use this type.
     */
    public static final EntityType<EarthSpikesProjectile> EARTH_SPIKES = registerEarthSpikes();

    private EarthSpikesProjectiles() {}

    private static EntityType<EarthSpikesProjectile> registerEarthSpikes() {
        // Half-block hitbox, tracked within 64 blocks with updates every 3 ticks and velocity
        // updates on; the custom client factory builds instances from the packet made by
        // func_213297_N.
        return (EntityType<EarthSpikesProjectile>) EntityType.Builder.<EarthSpikesProjectile>func_220322_a(EarthSpikesProjectile::new, EntityClassification.MISC)
                .setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
                .setCustomClientFactory(EarthSpikesProjectile::new).func_220321_a(0.5F, 0.5F)
                .func_206830_a("projectile_earth_spikes").setRegistryName("projectile_earth_spikes");
    }

    public static class EarthSpikesProjectile extends AbstractArrowEntity {
        /**
         * NBT key for the authored direct damage, written and read through
         * NatureJutsuArrowDamageData with 8.0 as the reference value.
         */
        private static final String NBT_AUTHORED_DIRECT_DAMAGE = "EarthSpikesAuthoredDirectDamage";
        /**
         * Point the 32-block range is measured from; it stays null until setRangeOrigin or a load
         * supplies it, and the range checks, save and server tick throw while it is null.
         */
        private Vector3d rangeOrigin = null;
        /**
         * Damage handed to the impact field; requirePulseDamage keeps it within 0 to 1.5, so this
         * default is also the maximum.
         */
        private float impactFieldPulseDamage = 1.5F;
        private double authoredDirectDamage = 8.0;
        /**
         * Counts completed server-side advances only; setRangeOrigin resets it and a load restores
         * it.
         */
        private int flightTicks;
        /**
         * Cleared just before each vanilla entity hit and set by func_184548_a during it, so it
         * tells only whether that one hit dealt direct damage; transient, never saved.
         */
        private transient boolean directDamageLanded;

        /**
         * The packet's contents are not read; the type is fixed to EARTH_SPIKES.
         */
        public EarthSpikesProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
            super(EarthSpikesProjectiles.EARTH_SPIKES, world);
            // Every constructor disallows pickup, matching the empty arrow stack returned below.
            this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }

        public EarthSpikesProjectile(EntityType<? extends EarthSpikesProjectile> type, World world) {
            super((EntityType) type, world);
            this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }

        public EarthSpikesProjectile(EntityType<? extends EarthSpikesProjectile> type, double x, double y, double z, World world) {
            super((EntityType) type, x, y, z, world);
            this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }

        public EarthSpikesProjectile(EntityType<? extends EarthSpikesProjectile> type, LivingEntity entity, World world) {
            super((EntityType) type, entity, world);
            this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
        }

        @Override
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        /**
         * Rejects null and restarts the 80-tick lifetime, so calling it again mid-flight measures
         * both age and range afresh from the new origin.
         */
        public void setRangeOrigin(Vector3d origin) {
            if (origin == null) {
                throw new IllegalArgumentException("Earth Spikes projectile range origin is required.");
            }
            this.rangeOrigin = origin;
            this.flightTicks = 0;
        }

        public void setImpactFieldPulseDamage(float pulseDamage) {
            this.impactFieldPulseDamage = requirePulseDamage(pulseDamage, "Earth Spikes projectile field pulse damage");
        }

        /**
         * Validated against the 8.0 reference by requireAuthoredBase, then restoreAuthoredBase
         * runs at once so the entity carries the new value before any hit.
         */
        public void setAuthoredDirectDamage(double damage) {
            this.authoredDirectDamage = NatureJutsuArrowDamageData.requireAuthoredBase(
                    damage,
                    8.0,
                    "Earth Spikes authored direct damage");
            NatureJutsuArrowDamageData.restoreAuthoredBase(this, authoredDirectDamage,
                    8.0);
        }

        @OnlyIn(Dist.CLIENT)
        public ItemStack getItem() {
            return ItemStack.field_190927_a;
        }

        /**
         * Empty stack: there is no item to recover from this projectile.
         */
        @Override
        protected ItemStack func_184550_j() {
            return ItemStack.field_190927_a;
        }

        @Override
        protected void func_184548_a(LivingEntity entity) {
            // Marks this hit as having landed direct damage, then lowers the target's stuck-arrow
            // count by one so the spike leaves no arrow lodged in it.
            this.directDamageLanded = true;
            super.func_184548_a(entity);
            entity.func_85034_r(entity.func_85035_bI() - 1);
        }

        @Override
        public void func_213868_a(EntityRayTraceResult rayTraceResult) {
            // On the server, a projectile with no live owner ignores the hit entirely and is not
            // removed here.
            if (!this.field_70170_p.field_72995_K
                    && JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
                return;
            }
            Entity hitEntity = rayTraceResult.func_216348_a();
            // Living targets keep their pre-hit motion for stabilizeDirectImpactTarget; any other
            // target gets the zero vector.
            Vector3d targetMotionBefore =
                    hitEntity instanceof LivingEntity ? hitEntity.func_213322_ci() : Vector3d.field_186680_a;
            // Captured before the vanilla hit, which may reverse and scale this projectile's motion.
            Vector3d motionBeforeHit = this.func_213322_ci();
            if (!this.field_70170_p.field_72995_K) {
                // Sets up this hit's damage under the earth_release_earth_spikes id before vanilla
                // applies it.
                NatureJutsuArrowDamageData.prepareHit(this, "earth_release_earth_spikes",
                        this.authoredDirectDamage, 8.0);
            }
            // The finally block restores the authored base even if the vanilla hit throws, so one
            // hit's prepared damage does not carry into the next.
            try {
                this.directDamageLanded = false;
                super.func_213868_a(rayTraceResult);
            } finally {
                NatureJutsuArrowDamageData.restoreAuthoredBase(this, this.authoredDirectDamage,
                        8.0);
            }
            Entity sourceentity = this.func_234616_v_();
            double x = this.func_226277_ct_();
            double y = this.func_226278_cu_();
            double z = this.func_226281_cx_();
            World world = this.field_70170_p;
            if (!world.field_72995_K) {
                // The normal points back along the incoming path: pre-hit motion (0, 0, 2) gives
                // (0, 0, -1); near-zero motion, with a squared length of at most 1e-6, falls back
                // to straight up.
                Vector3d impactNormal = motionBeforeHit.func_189985_c() > 1.0E-6
                        ? motionBeforeHit.func_72432_b().func_186678_a(-1.0)
                        : new Vector3d(0.0, 1.0, 0.0);
                // The captured upgrade tier is read from this projectile at impact time; the
                // returned center is reused for stabilizing the target.
                Vector3d stabilizedCenter = EarthSpikesCastHelper.applyEntityImpact(
                        world, x, y, z, sourceentity, hitEntity, impactNormal,
                        this.impactFieldPulseDamage,
                        NatureJutsuCastUpgradeData.getCapturedTier(this,
                                "earth_release_earth_spikes"));
                // Only a hit that actually dealt direct damage pins the target relative to that
                // center, using its motion from before the hit.
                if (this.directDamageLanded) {
                    EarthSpikesCastHelper.stabilizeDirectImpactTarget(
                            hitEntity, stabilizedCenter, targetMotionBefore);
                }
                this.func_70106_y();
            }
        }

        @Override
        public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
            // Vanilla block handling runs first; the field then starts at the exact hit point
            // rather than at the projectile's position.
            super.func_230299_a_(blockRayTraceResult);
            Vector3d impactPos = blockRayTraceResult.func_216347_e();
            double x = impactPos.field_72450_a;
            double y = impactPos.field_72448_b;
            double z = impactPos.field_72449_c;
            World world = this.field_70170_p;
            Entity entity = this.func_234616_v_();
            if (!world.field_72995_K) {
                // The normal is the hit face's unit offset, for example (0, 1, 0) for a top face.
                Vector3d impactNormal = new Vector3d(
                        blockRayTraceResult.func_216354_b().func_82601_c(),
                        blockRayTraceResult.func_216354_b().func_96559_d(),
                        blockRayTraceResult.func_216354_b().func_82599_e());
                EarthSpikesCastHelper.applyBlockImpact(world, x, y, z, entity, impactNormal,
                        this.impactFieldPulseDamage,
                        NatureJutsuCastUpgradeData.getCapturedTier(this,
                                "earth_release_earth_spikes"));
                this.func_70106_y();
            }
        }

        @Override
        public void func_70071_h_() {
            // Without a live owner, the whole server tick is skipped, so the projectile neither
            // moves nor ages.
            if (!this.field_70170_p.field_72995_K) {
                if (JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
                    return;
                }
                if (this.rangeOrigin == null) {
                    throw new IllegalStateException("Earth Spikes projectile is missing its range origin.");
                }
                if (this.shouldExpireBeforeMove()) {
                    this.func_70106_y();
                    return;
                }
            }
            // Runs on both sides, after the server-only checks have passed.
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
                return;
            }
            super.func_70071_h_();
            // Counting after the move means flightTicks equals the number of completed server
            // advances.
            if (!this.field_70170_p.field_72995_K) {
                this.flightTicks++;
            }
            // Removal also follows when vanilla has left it lodged in ground or when the post-move
            // check fires.
            if (this.field_70254_i || this.shouldExpire()) {
                this.func_70106_y();
            }
        }

        private boolean shouldExpire() {
            if (this.field_70170_p.field_72995_K) {
                return false;
            }
            // Strictly greater than 80, one past the pre-move limit, so in normal flight the
            // pre-move check removes it first.
            if (this.flightTicks > 80) {
                return true;
            }
            Vector3d origin = this.rangeOrigin;
            if (origin == null) {
                throw new IllegalStateException("Earth Spikes projectile range check is missing its origin.");
            }
            // 8 * 8 * 16 = 1024 is a squared distance, so the limit is 32 blocks from the origin.
            return origin.func_72436_e(this.func_213303_ch()) > 8.0 * 8.0 * 16.0;
        }

        /**
         * Expires in the same server tick that first crosses the live range
         * boundary instead of allowing one final terrain advance and impact.
         */
        private boolean shouldExpireBeforeMove() {
            // Trace: flightTicks reaches 80 after the 80th advance, and the next tick removes the
            // projectile here before an 81st.
            if (this.flightTicks >= 80) {
                return true;
            }
            Vector3d origin = this.rangeOrigin;
            if (origin == null) {
                throw new IllegalStateException("Earth Spikes projectile pre-move range check is missing its origin.");
            }
            Vector3d nextPosition = this.func_213303_ch().func_178787_e(this.func_213322_ci());
            // Uses the position plus one tick of motion: origin x 0, position x 31 and motion x 2
            // give 33 squared = 1089 > 1024, so it expires before reaching 33.
            return origin.func_72436_e(nextPosition) > 8.0 * 8.0 * 16.0;
        }

        @Override
        public void func_70037_a(CompoundNBT compound) {
            super.func_70037_a(compound);
            // Authored damage is read with the 8.0 reference values and re-applied before the
            // range fields are loaded.
            this.authoredDirectDamage = NatureJutsuArrowDamageData.readAuthoredBase(compound,
                    NBT_AUTHORED_DIRECT_DAMAGE, 8.0,
                    8.0);
            NatureJutsuArrowDamageData.restoreAuthoredBase(this, this.authoredDirectDamage,
                    8.0);
            // All three origin keys are required; a save missing any of them throws instead of
            // loading a projectile with no range limit.
            if (compound.func_74764_b("EarthSpikesOriginX") && compound.func_74764_b("EarthSpikesOriginY")
                    && compound.func_74764_b("EarthSpikesOriginZ")) {
                this.rangeOrigin = new Vector3d(compound.func_74769_h("EarthSpikesOriginX"),
                        compound.func_74769_h("EarthSpikesOriginY"), compound.func_74769_h("EarthSpikesOriginZ"));
                this.flightTicks = compound.func_74762_e("EarthSpikesFlightTicks");
                // Pulse damage defaults to 1.5 when the key is absent, but throws when the key is
                // present and its value is outside 0 to 1.5.
                this.impactFieldPulseDamage = compound.func_74764_b("EarthSpikesFieldPulseDamage")
                        ? requirePulseDamage(compound.func_74760_g("EarthSpikesFieldPulseDamage"),
                                "Earth Spikes projectile save data field pulse damage")
                        : 1.5F;
            } else {
                throw new IllegalStateException("Earth Spikes projectile save is missing its range origin.");
            }
        }

        @Override
        public void func_213281_b(CompoundNBT compound) {
            // Restoring first means vanilla serializes state after the authored base has been
            // re-applied.
            NatureJutsuArrowDamageData.restoreAuthoredBase(this, this.authoredDirectDamage,
                    8.0);
            super.func_213281_b(compound);
            NatureJutsuArrowDamageData.writeAuthoredBase(compound, NBT_AUTHORED_DIRECT_DAMAGE,
                    this.authoredDirectDamage, 8.0);
            // The origin must be written because loading rejects saves without it.
            if (this.rangeOrigin == null) {
                throw new IllegalStateException("Earth Spikes projectile cannot save without a range origin.");
            }
            compound.func_74780_a("EarthSpikesOriginX", this.rangeOrigin.field_72450_a);
            compound.func_74780_a("EarthSpikesOriginY", this.rangeOrigin.field_72448_b);
            compound.func_74780_a("EarthSpikesOriginZ", this.rangeOrigin.field_72449_c);
            compound.func_74768_a("EarthSpikesFlightTicks", this.flightTicks);
            compound.func_74776_a("EarthSpikesFieldPulseDamage", this.impactFieldPulseDamage);
        }

        /**
         * Accepts 0 through 1.5 inclusive; NaN, infinities, negatives or a value such as 2.0 throw
         * with the given source in the message.
         */
        private static float requirePulseDamage(float pulseDamage, String source) {
            if (Float.isNaN(pulseDamage) || Float.isInfinite(pulseDamage)
                    || pulseDamage < 0.0F || pulseDamage > 1.5F) {
                throw new IllegalArgumentException(source
                        + " must be a finite authored value from 0 through "
                        + 1.5F + ".");
            }
            return pulseDamage;
        }
    }
}
