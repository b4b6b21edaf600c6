/*
 * Defines and registers a stationary, gravity-free arrow entity that marks a wind jutsu's
 * breakthrough beam, running from an origin along a direction for a set range. The caster's code
 * configures it through prepareBreakthrough and may re-aim it each tick with
 * updateBreakthroughAim; requestBreakthroughStop starts the fade. Each tick the entity pins itself
 * in place and hands the beam's effects to WindReleaseCastHelper.tickBreakthrough, then copies its
 * local state into synced data parameters so clients can render it. The same fields round-trip
 * through NBT saves and the spawn packet. Every value read back is checked first, and out-of-range
 * ticks, ranges or vectors throw IllegalStateException.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeEffects;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class BreakthroughProjectiles {
   /**
    * Built when the class is first loaded, so the entity type exists as soon as anything touches
    * this holder class.
    */
   public static final EntityType<BreakthroughProjectiles.BreakthroughController> BREAKTHROUGH = registerBreakthrough();

   private BreakthroughProjectiles() {
   }

   /**
    * Uses the MISC classification, a tracking range of 96, position updates every 3 ticks with
    * velocity updates on, and a 1x1 hitbox. The client factory is the packet constructor, so
    * clients build the entity and then get its state through readSpawnData. The builder id and the
    * registry name are both "projectile_breakthrough".
    */
   private static EntityType<BreakthroughProjectiles.BreakthroughController> registerBreakthrough() {
      return (EntityType<BreakthroughProjectiles.BreakthroughController>) EntityType.Builder.<BreakthroughProjectiles.BreakthroughController>func_220322_a(
            BreakthroughProjectiles.BreakthroughController::new, EntityClassification.MISC
         )
         .setShouldReceiveVelocityUpdates(true)
         .setTrackingRange(96)
         .setUpdateInterval(3)
         .setCustomClientFactory(BreakthroughProjectiles.BreakthroughController::new)
         .func_220321_a(1.0F, 1.0F)
         .func_206830_a("projectile_breakthrough")
         .setRegistryName("projectile_breakthrough");
   }

   /**
    * Pickup is turned off in every constructor and again each tick, so no path can leave the
    * entity collectable. Each piece of beam state lives twice: once in a plain field the server
    * works with, and once in a synced data parameter that clients read.
    */
   public static class BreakthroughController extends AbstractArrowEntity implements IEntityAdditionalSpawnData {
      /**
       * Each data parameter is registered against this class, and func_70088_a gives it a default.
       * The defaults there match the field initialisers below: range 8, 24 active ticks, and a
       * direction of +Z.
       */
      private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(
         BreakthroughProjectiles.BreakthroughController.class, DataSerializers.field_187192_b
      );
      private static final DataParameter<Integer> LIFE_TICKS = EntityDataManager.func_187226_a(
         BreakthroughProjectiles.BreakthroughController.class, DataSerializers.field_187192_b
      );
      private static final DataParameter<Float> RANGE = EntityDataManager.func_187226_a(
         BreakthroughProjectiles.BreakthroughController.class, DataSerializers.field_187193_c
      );
      private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(
         BreakthroughProjectiles.BreakthroughController.class, DataSerializers.field_187193_c
      );
      private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(
         BreakthroughProjectiles.BreakthroughController.class, DataSerializers.field_187193_c
      );
      private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(
         BreakthroughProjectiles.BreakthroughController.class, DataSerializers.field_187193_c
      );
      private static final DataParameter<Float> ORIGIN_X = EntityDataManager.func_187226_a(
         BreakthroughProjectiles.BreakthroughController.class, DataSerializers.field_187193_c
      );
      private static final DataParameter<Float> ORIGIN_Y = EntityDataManager.func_187226_a(
         BreakthroughProjectiles.BreakthroughController.class, DataSerializers.field_187193_c
      );
      private static final DataParameter<Float> ORIGIN_Z = EntityDataManager.func_187226_a(
         BreakthroughProjectiles.BreakthroughController.class, DataSerializers.field_187193_c
      );
      private static final DataParameter<Integer> MAX_ACTIVE_TICKS = EntityDataManager.func_187226_a(
         BreakthroughProjectiles.BreakthroughController.class, DataSerializers.field_187192_b
      );
      private static final DataParameter<Boolean> FADING = EntityDataManager.func_187226_a(
         BreakthroughProjectiles.BreakthroughController.class, DataSerializers.field_187198_h
      );
      private static final DataParameter<Integer> FADE_TICKS = EntityDataManager.func_187226_a(
         BreakthroughProjectiles.BreakthroughController.class, DataSerializers.field_187192_b
      );
      /**
       * Upper bound used by isRangeInBounds. Every stored, synced, saved or received range must
       * lie in (0, this value].
       */
      private static final float MAX_BREAKTHROUGH_RANGE = (float)NatureJutsuUpgradeEffects.breakthroughRange(
         NatureJutsuUpgradeTier.TIER_V
      );
      private int visualSeed;
      /**
       * Public tick counters with no increment anywhere in this class. They must stay
       * non-negative, because every sync, save and packet write checks them and throws on a
       * negative value.
       */
      public int lifeTicks;
      public int fadeTicks;
      private float breakthroughRange = 8.0F;
      private int maxActiveTicks = 24;
      private boolean fading;
      private Vector3d origin = Vector3d.field_186680_a;
      private Vector3d windDirection = new Vector3d(0.0, 0.0, 1.0);
      /**
       * -1 means no caster id is known. hasBreakthroughCasterReference treats the entity as owned
       * while either this id or casterUuid is set.
       */
      private int casterId = -1;
      private UUID casterUuid = null;
      private UUID targetUuid = null;
      private final WindReleaseCastHelper.HitMemory affectedTargets = new WindReleaseCastHelper.HitMemory();
      private final WindReleaseCastHelper.PulseMemory pulseMemory = new WindReleaseCastHelper.PulseMemory();
      private final Set<UUID> pressureAuthorizedTargets = new HashSet<>();
      /**
       * Entity query results, reused between refreshes. candidateRefreshTick starts at
       * Integer.MIN_VALUE to mark that no query has run yet.
       */
      private List<LivingEntity> cachedLivingCandidates = Collections.emptyList();
      private List<ProjectileEntity> cachedProjectileCandidates = Collections.emptyList();
      private int candidateRefreshTick = Integer.MIN_VALUE;

      /**
       * Used by the client factory. The packet argument is ignored here, because readSpawnData
       * fills in the state afterwards.
       */
      public BreakthroughController(FMLPlayMessages.SpawnEntity packet, World world) {
         super(BreakthroughProjectiles.BREAKTHROUGH, world);
         this.field_70251_a = PickupStatus.DISALLOWED;
      }

      public BreakthroughController(EntityType<? extends BreakthroughProjectiles.BreakthroughController> type, World world) {
         super(type, world);
         this.field_70251_a = PickupStatus.DISALLOWED;
      }

      public BreakthroughController(EntityType<? extends BreakthroughProjectiles.BreakthroughController> type, double x, double y, double z, World world) {
         super(type, x, y, z, world);
         this.field_70251_a = PickupStatus.DISALLOWED;
      }

      public BreakthroughController(EntityType<? extends BreakthroughProjectiles.BreakthroughController> type, LivingEntity entity, World world) {
         super(type, entity, world);
         this.field_70251_a = PickupStatus.DISALLOWED;
      }

      @Override
      protected void func_70088_a() {
         // Calls super first so the arrow's own data parameters are registered before this class's
         // ones.
         super.func_70088_a();
         this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
         this.field_70180_af.func_187214_a(LIFE_TICKS, 0);
         this.field_70180_af.func_187214_a(RANGE, 8.0F);
         this.field_70180_af.func_187214_a(DIR_X, 0.0F);
         this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
         this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
         this.field_70180_af.func_187214_a(ORIGIN_X, 0.0F);
         this.field_70180_af.func_187214_a(ORIGIN_Y, 0.0F);
         this.field_70180_af.func_187214_a(ORIGIN_Z, 0.0F);
         this.field_70180_af.func_187214_a(MAX_ACTIVE_TICKS, 24);
         this.field_70180_af.func_187214_a(FADING, false);
         this.field_70180_af.func_187214_a(FADE_TICKS, 0);
      }

      /**
       * Sets both the field and the synced value. A seed of 0 counts as unset in getVisualSeed.
       */
      public void setBreakthroughVisual(int seed) {
         this.visualSeed = seed;
         this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
      }

      public int getVisualSeed() {
         // A non-zero local seed wins. Otherwise the synced seed is used, which covers a client
         // that has not read the spawn data.
         return this.visualSeed != 0 ? this.visualSeed : this.field_70180_af.func_187225_a(VISUAL_SEED);
      }

      /**
       * The caster must be non-null and in this entity's world; the target may be null. Every
       * value is checked before it is stored. The controller is then placed at the origin with
       * zero velocity and no gravity, turned to face the direction, and its counters and fade flag
       * are reset. syncVisualState pushes all of this to clients at once.
       */
      public void prepareBreakthrough(LivingEntity caster, LivingEntity target, Vector3d origin, Vector3d direction, float range, int maxActiveTicks) {
         if (caster == null || caster.field_70170_p != this.field_70170_p) {
            throw new IllegalArgumentException("Breakthrough controller requires a caster in the controller world.");
         }

         this.casterId = requireCasterId(caster.func_145782_y(), "configuration");
         this.casterUuid = caster.func_110124_au();
         this.targetUuid = target == null ? null : target.func_110124_au();
         this.origin = requireVector(origin, "configuration origin");
         this.windDirection = requireDirection(direction, "configuration direction");
         this.breakthroughRange = requireRange(range, "configuration");
         this.maxActiveTicks = requireMaxActiveTicks(maxActiveTicks, "configuration");
         this.fading = false;
         this.lifeTicks = 0;
         this.fadeTicks = 0;
         this.syncVisualState();
         this.field_70251_a = PickupStatus.DISALLOWED;
         this.func_189654_d(true);
         this.func_203045_n(true);
         this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
         this.func_213293_j(0.0, 0.0, 0.0);
         // Yaw and pitch come from the normalised direction, so a renderer that uses the entity's
         // rotation points along the beam.
         this.setRotationFromDirection(this.windDirection);
         this.field_70160_al = true;
      }

      /**
       * Changes only the geometry: counters, fade state and caster are left alone. The direction
       * is normalised by requireDirection, so callers may pass any vector of non-trivial length.
       */
      public void updateBreakthroughAim(Vector3d origin, Vector3d direction, float range) {
         this.origin = requireVector(origin, "aim update origin");
         this.windDirection = requireDirection(direction, "aim update direction");
         this.breakthroughRange = requireRange(range, "aim update");
         this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
         this.func_213293_j(0.0, 0.0, 0.0);
         this.setRotationFromDirection(this.windDirection);
         this.syncVisualState();
      }

      /**
       * Only sets the flag. Nothing here counts fadeTicks up or removes the entity.
       */
      public void requestBreakthroughStop() {
         this.fading = true;
         this.field_70180_af.func_187227_b(FADING, true);
      }

      public boolean isOwnedBy(Entity caster) {
         return caster != null && this.casterUuid != null && this.casterUuid.equals(caster.func_110124_au());
      }

      /**
       * Does nothing on the client or on an entity already removed. The cached lists and
       * authorisations are cleared before removal so the controller keeps no references to other
       * entities.
       */
      public void cancelImmediately() {
         if (this.field_70170_p != null && !this.field_70170_p.field_72995_K && !this.field_70128_L) {
            this.cachedLivingCandidates = Collections.emptyList();
            this.cachedProjectileCandidates = Collections.emptyList();
            this.pressureAuthorizedTargets.clear();
            this.func_70106_y();
         }
      }

      public boolean isBreakthroughFading() {
         // Latches: once the local or synced flag is true, the local flag stays true. This is what
         // lets a client, which only gets the synced flag, report fading.
         this.fading = this.fading || this.field_70180_af.func_187225_a(FADING);
         return this.fading;
      }

      public int getMaxActiveTicks() {
         // Both values must lie in 1..100 or this throws. The larger one is kept. For example,
         // local 24 and synced 40 stores and returns 40.
         int synced = requireMaxActiveTicks(this.field_70180_af.func_187225_a(MAX_ACTIVE_TICKS), "synced state");
         this.maxActiveTicks = Math.max(requireMaxActiveTicks(this.maxActiveTicks, "local state"), synced);
         return this.maxActiveTicks;
      }

      public float getFadeAlpha(float partialTick) {
         if (!this.isBreakthroughFading()) {
            return 1.0F;
         }

         // Uses whichever fade counter is ahead, local or synced, plus the partial tick. The fade
         // spans 5 ticks: with 2 ticks elapsed and partialTick 0.5, alpha is 1 - 2.5/5 = 0.5, and
         // from 5 ticks on it is clamped to 0.
         float elapsed = Math.max(
                  (float)requireNonNegativeTicks(this.fadeTicks, "local fade ticks"),
                  (float)requireNonNegativeTicks(this.field_70180_af.func_187225_a(FADE_TICKS).intValue(), "synced fade ticks")
               )
               + partialTick;
         return MathHelper.func_76131_a(1.0F - elapsed / 5.0F, 0.0F, 1.0F);
      }

      /**
       * Writes every synced parameter from the local fields. Each value is checked first, so an
       * invalid local state throws here and no partial update reaches the data parameters.
       * Direction and origin are also written back to their fields after the check, which keeps
       * the local direction normalised.
       */
      private void syncVisualState() {
         this.field_70180_af.func_187227_b(LIFE_TICKS, requireNonNegativeTicks(this.lifeTicks, "local life ticks"));
         this.field_70180_af.func_187227_b(FADE_TICKS, requireNonNegativeTicks(this.fadeTicks, "local fade ticks"));
         this.field_70180_af.func_187227_b(RANGE, requireRange(this.breakthroughRange, "local range"));
         this.field_70180_af.func_187227_b(MAX_ACTIVE_TICKS, requireMaxActiveTicks(this.maxActiveTicks, "local max active ticks"));
         this.field_70180_af.func_187227_b(FADING, this.fading);
         this.windDirection = requireDirection(this.windDirection, "local direction");
         this.origin = requireVector(this.origin, "local origin");
         this.field_70180_af.func_187227_b(DIR_X, (float)this.windDirection.field_72450_a);
         this.field_70180_af.func_187227_b(DIR_Y, (float)this.windDirection.field_72448_b);
         this.field_70180_af.func_187227_b(DIR_Z, (float)this.windDirection.field_72449_c);
         this.field_70180_af.func_187227_b(ORIGIN_X, (float)this.origin.field_72450_a);
         this.field_70180_af.func_187227_b(ORIGIN_Y, (float)this.origin.field_72448_b);
         this.field_70180_af.func_187227_b(ORIGIN_Z, (float)this.origin.field_72449_c);
      }

      /**
       * Always rebuilds the direction from the synced floats, normalises it, and overwrites the
       * local field, on the server as well. After this call the local direction carries only float
       * precision.
       */
      public Vector3d getWindDirection() {
         Vector3d synced = new Vector3d(
            this.field_70180_af.func_187225_a(DIR_X).floatValue(),
            this.field_70180_af.func_187225_a(DIR_Y).floatValue(),
            this.field_70180_af.func_187225_a(DIR_Z).floatValue()
         );
         this.windDirection = requireDirection(synced, "synced direction");
         return this.windDirection;
      }

      /**
       * Same as getWindDirection: the local origin is replaced by the float-precision synced copy
       * every time this runs.
       */
      public Vector3d getOrigin() {
         Vector3d synced = new Vector3d(
            this.field_70180_af.func_187225_a(ORIGIN_X).floatValue(),
            this.field_70180_af.func_187225_a(ORIGIN_Y).floatValue(),
            this.field_70180_af.func_187225_a(ORIGIN_Z).floatValue()
         );
         this.origin = requireVector(synced, "synced origin");
         return this.origin;
      }

      public float getBreakthroughRange() {
         // Clients read the range from synced data. The server keeps its local value, which
         // prepareBreakthrough, updateBreakthroughAim or NBT loading set.
         if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
            this.breakthroughRange = requireRange(this.field_70180_af.func_187225_a(RANGE), "synced state");
         }

         return requireRange(this.breakthroughRange, "runtime state");
      }

      public float getVisualProgress(float partialTick) {
         // Same as getLifeAge but scaled to a 12-tick ramp. At 6 ticks with partialTick 0,
         // progress is 0.5, and from 12 ticks on it is 1.
         float age = Math.max(
                  (float)requireNonNegativeTicks(this.lifeTicks, "local life ticks"),
                  (float)requireNonNegativeTicks(this.field_70180_af.func_187225_a(LIFE_TICKS).intValue(), "synced life ticks")
               )
               + partialTick;
         return MathHelper.func_76131_a(age / 12.0F, 0.0F, 1.0F);
      }

      public float getLifeAge(float partialTick) {
         return Math.max(
               (float)requireNonNegativeTicks(this.lifeTicks, "local life ticks"),
               (float)requireNonNegativeTicks(this.field_70180_af.func_187225_a(LIFE_TICKS).intValue(), "synced life ticks")
            )
            + partialTick;
      }

      /**
       * Passes to the shared hit memory. The boolean it returns comes from HitMemory.add.
       */
      public boolean markAffected(Entity entity) {
         return this.affectedTargets.add(entity);
      }

      public boolean shouldPulseTarget(Entity entity, int interval) {
         // lifeTicks is the clock passed to the pulse memory, so pulse spacing follows this
         // controller's own tick counter.
         return this.pulseMemory.shouldPulse(entity, this.lifeTicks, interval);
      }

      /**
       * Keyed by UUID, so the mark survives an entity being re-created with a new numeric id. A
       * null entity is ignored.
       */
      public void setPressureAuthorized(Entity entity, boolean allowed) {
         if (entity != null) {
            if (allowed) {
               this.pressureAuthorizedTargets.add(entity.func_110124_au());
            } else {
               this.pressureAuthorizedTargets.remove(entity.func_110124_au());
            }
         }
      }

      public boolean isPressureAuthorized(Entity entity) {
         return entity != null && this.pressureAuthorizedTargets.contains(entity.func_110124_au());
      }

      public LivingEntity getBreakthroughCaster() {
         // Tries the numeric id first, which works on both sides. On success the UUID is refreshed
         // from the entity found.
         Entity knownEntity = this.field_70170_p != null && this.casterId >= 0 ? this.field_70170_p.func_73045_a(this.casterId) : null;
         LivingEntity knownOwner = JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, knownEntity);
         if (knownOwner != null) {
            this.casterUuid = knownEntity.func_110124_au();
            return knownOwner;
         } else {
            // Falls back to a UUID lookup, which needs a ServerWorld. On success the numeric id is
            // updated for the next call. A client that cannot resolve the id gets null.
            if (this.casterUuid != null && this.field_70170_p instanceof ServerWorld) {
               LivingEntity resolved = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld)this.field_70170_p, this.casterUuid);
               if (resolved != null) {
                  this.casterId = resolved.func_145782_y();
                  return resolved;
               }
            }

            return null;
         }
      }

      public LivingEntity getBreakthroughTarget() {
         // Resolves the target only on the server, and only when it is a LivingEntity. Otherwise,
         // and always on the client, this returns null.
         if (this.targetUuid != null && this.field_70170_p instanceof ServerWorld) {
            Entity entity = ((ServerWorld)this.field_70170_p).func_217461_a(this.targetUuid);
            if (entity instanceof LivingEntity) {
               return (LivingEntity)entity;
            }
         }

         return null;
      }

      /**
       * Both getters share one refresh. The living and projectile lists always come from the same
       * query tick and the same bounds.
       */
      public List<LivingEntity> getLivingCandidates(AxisAlignedBB bounds) {
         this.refreshCandidatesIfDue(bounds);
         return this.cachedLivingCandidates;
      }

      public List<ProjectileEntity> getProjectileCandidates(AxisAlignedBB bounds) {
         this.refreshCandidatesIfDue(bounds);
         return this.cachedProjectileCandidates;
      }

      private void refreshCandidatesIfDue(AxisAlignedBB bounds) {
         if (this.field_70170_p != null && !this.field_70170_p.field_72995_K && bounds != null) {
            // Nearby entities are re-queried at most every 2 ticks.
            if (this.candidateRefreshTick == Integer.MIN_VALUE || this.lifeTicks - this.candidateRefreshTick >= 2) {
               // Both queries keep only entities for which func_70089_S holds, the same alive test
               // used for the cached lists.
               this.cachedLivingCandidates = MultipartCombatTargets.livingEntities(this.field_70170_p, bounds, Entity::func_70089_S);
               this.cachedProjectileCandidates = this.field_70170_p.func_175647_a(ProjectileEntity.class, bounds, Entity::func_70089_S);
               this.candidateRefreshTick = this.lifeTicks;
            }
         } else {
            this.cachedLivingCandidates = Collections.emptyList();
            this.cachedProjectileCandidates = Collections.emptyList();
         }
      }

      /**
       * Uses Forge's spawn packet so that writeSpawnData and readSpawnData run when the entity
       * reaches a client.
       */
      public IPacket<?> func_213297_N() {
         return NetworkHooks.getEntitySpawningPacket(this);
      }

      @Override
      public void func_213281_b(CompoundNBT compound) {
         // Values are saved through the same getters the rest of the code uses. Max active ticks,
         // range, origin and direction are therefore checked or re-derived from synced state
         // before they are written, and a bad value throws here.
         super.func_213281_b(compound);
         compound.func_74768_a("BreakthroughVisualSeed", this.getVisualSeed());
         compound.func_74768_a("BreakthroughLifeTicks", requireNonNegativeTicks(this.lifeTicks, "save life ticks"));
         compound.func_74768_a("BreakthroughFadeTicks", requireNonNegativeTicks(this.fadeTicks, "save fade ticks"));
         compound.func_74768_a("BreakthroughMaxActiveTicks", this.getMaxActiveTicks());
         compound.func_74757_a("BreakthroughFading", this.isBreakthroughFading());
         compound.func_74776_a("BreakthroughRange", this.getBreakthroughRange());
         Vector3d persistedOrigin = this.getOrigin();
         compound.func_74780_a("BreakthroughOriginX", persistedOrigin.field_72450_a);
         compound.func_74780_a("BreakthroughOriginY", persistedOrigin.field_72448_b);
         compound.func_74780_a("BreakthroughOriginZ", persistedOrigin.field_72449_c);
         Vector3d persistedDirection = this.getWindDirection();
         compound.func_74780_a("BreakthroughDirectionX", persistedDirection.field_72450_a);
         compound.func_74780_a("BreakthroughDirectionY", persistedDirection.field_72448_b);
         compound.func_74780_a("BreakthroughDirectionZ", persistedDirection.field_72449_c);
         // The caster id and both UUIDs are written only when they are set. func_70037_a treats a
         // missing key as not set.
         if (this.casterId >= 0) {
            compound.func_74768_a("BreakthroughCasterId", this.casterId);
         }

         if (this.casterUuid != null) {
            compound.func_186854_a("BreakthroughCaster", this.casterUuid);
         }

         if (this.targetUuid != null) {
            compound.func_186854_a("BreakthroughTarget", this.targetUuid);
         }
      }

      @Override
      public void func_70037_a(CompoundNBT compound) {
         super.func_70037_a(compound);
         // Reset before reading, so a missing or out-of-bounds saved range falls back to 8 instead
         // of keeping an earlier value.
         this.breakthroughRange = 8.0F;
         if (compound.func_74764_b("BreakthroughVisualSeed")) {
            this.setBreakthroughVisual(compound.func_74762_e("BreakthroughVisualSeed"));
         }

         if (compound.func_74764_b("BreakthroughLifeTicks")) {
            // Negative saved counters are clamped to 0 rather than rejected.
            this.lifeTicks = Math.max(0, compound.func_74762_e("BreakthroughLifeTicks"));
         }

         if (compound.func_74764_b("BreakthroughFadeTicks")) {
            this.fadeTicks = Math.max(0, compound.func_74762_e("BreakthroughFadeTicks"));
         }

         if (compound.func_74764_b("BreakthroughMaxActiveTicks")) {
            int savedMaxActiveTicks = compound.func_74762_e("BreakthroughMaxActiveTicks");
            // A saved value outside 1..100 is ignored, and the current maxActiveTicks is kept.
            if (savedMaxActiveTicks >= 1 && savedMaxActiveTicks <= 100) {
               this.maxActiveTicks = savedMaxActiveTicks;
            }
         }

         if (compound.func_74764_b("BreakthroughFading")) {
            this.fading = compound.func_74767_n("BreakthroughFading");
         }

         if (compound.func_74764_b("BreakthroughRange")) {
            float savedRange = compound.func_74760_g("BreakthroughRange");
            if (isRangeInBounds(savedRange)) {
               this.breakthroughRange = savedRange;
            }
         }

         // The origin is applied only when all three components are present. A partial set keeps
         // the current origin.
         if (hasSavedVector(compound, "BreakthroughOrigin")) {
            this.origin = new Vector3d(
               compound.func_74769_h("BreakthroughOriginX"),
               compound.func_74769_h("BreakthroughOriginY"),
               compound.func_74769_h("BreakthroughOriginZ")
            );
         }

         if (hasSavedVector(compound, "BreakthroughDirection")) {
            Vector3d savedDirection = new Vector3d(
               compound.func_74769_h("BreakthroughDirectionX"),
               compound.func_74769_h("BreakthroughDirectionY"),
               compound.func_74769_h("BreakthroughDirectionZ")
            );
            // A direction of near-zero length is ignored rather than normalised, because
            // normalising it would give no usable heading.
            if (savedDirection.func_189985_c() > 1.0E-6) {
               this.windDirection = savedDirection.func_72432_b();
            }
         }

         if (compound.func_74764_b("BreakthroughCasterId")) {
            int savedCasterId = compound.func_74762_e("BreakthroughCasterId");
            // Any negative saved id becomes -1, the marker for no caster.
            this.casterId = savedCasterId >= 0 ? savedCasterId : -1;
         }

         this.casterUuid = compound.func_186855_b("BreakthroughCaster") ? compound.func_186857_a("BreakthroughCaster") : null;
         this.targetUuid = compound.func_186855_b("BreakthroughTarget") ? compound.func_186857_a("BreakthroughTarget") : null;
         // With no caster id and no UUID, the controller is set to fade. The tick on the server
         // also removes any controller without a caster reference.
         if (!this.hasBreakthroughCasterReference()) {
            this.fading = true;
         }

         // Pushes the loaded values to the synced parameters, and checks them on the way.
         this.syncVisualState();
      }

      /**
       * The field order here must match readSpawnData exactly: seed, three counters as VarInts,
       * fading, range, origin, direction, caster id, caster UUID flag and value, then the optional
       * target.
       */
      public void writeSpawnData(PacketBuffer buffer) {
         buffer.writeInt(this.getVisualSeed());
         buffer.func_150787_b(requireNonNegativeTicks(this.lifeTicks, "spawn write life ticks"));
         buffer.func_150787_b(requireNonNegativeTicks(this.fadeTicks, "spawn write fade ticks"));
         buffer.func_150787_b(this.getMaxActiveTicks());
         buffer.writeBoolean(this.isBreakthroughFading());
         buffer.writeFloat(this.getBreakthroughRange());
         buffer.writeDouble(this.getOrigin().field_72450_a);
         buffer.writeDouble(this.getOrigin().field_72448_b);
         buffer.writeDouble(this.getOrigin().field_72449_c);
         Vector3d direction = this.getWindDirection();
         buffer.writeDouble(direction.field_72450_a);
         buffer.writeDouble(direction.field_72448_b);
         buffer.writeDouble(direction.field_72449_c);
         // When no caster is known, the controller's own id and UUID are written instead. The
         // packet therefore always holds a non-negative id and a UUID, which readSpawnData
         // requires. The caster-UUID flag is always true for the same reason.
         int writeCasterId = this.casterId >= 0 ? this.casterId : Math.max(0, this.func_145782_y());
         UUID writeCasterUuid = this.casterUuid == null ? this.func_110124_au() : this.casterUuid;
         buffer.func_150787_b(requireCasterId(writeCasterId, "spawn write"));
         buffer.writeBoolean(true);
         buffer.func_179252_a(writeCasterUuid);
         buffer.writeBoolean(this.targetUuid != null);
         if (this.targetUuid != null) {
            buffer.func_179252_a(this.targetUuid);
         }
      }

      public void readSpawnData(PacketBuffer buffer) {
         // Every field is read and checked into locals, and the buffer is confirmed empty, before
         // any field is assigned. A malformed packet throws and leaves the entity unchanged.
         int visualSeed = buffer.readInt();
         int lifeTicks = requireNonNegativeTicks(buffer.func_150792_a(), "spawn packet life ticks");
         int fadeTicks = requireNonNegativeTicks(buffer.func_150792_a(), "spawn packet fade ticks");
         int maxActiveTicks = requireMaxActiveTicks(buffer.func_150792_a(), "spawn packet");
         boolean fading = buffer.readBoolean();
         float range = requireRange(buffer.readFloat(), "spawn packet");
         Vector3d packetOrigin = requireVector(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), "spawn packet origin");
         Vector3d packetDirection = requireDirection(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), "spawn packet direction");
         int packetCasterId = requireCasterId(buffer.func_150792_a(), "spawn packet");
         // A false caster-UUID flag is rejected, because the writer always sends true.
         if (!buffer.readBoolean()) {
            throw new IllegalStateException("Breakthrough spawn packet is missing caster UUID.");
         }

         UUID packetCasterUuid = requireUuid(buffer.func_179253_g(), "spawn packet caster UUID");
         UUID packetTargetUuid = buffer.readBoolean() ? requireUuid(buffer.func_179253_g(), "spawn packet target UUID") : null;
         StrictPacketValidator.requireNoTrailingBytes(buffer, "Breakthrough spawn data");
         // Only after all checks pass are the values applied and pushed to the synced parameters.
         this.setBreakthroughVisual(visualSeed);
         this.lifeTicks = lifeTicks;
         this.fadeTicks = fadeTicks;
         this.maxActiveTicks = maxActiveTicks;
         this.fading = fading;
         this.breakthroughRange = range;
         this.origin = packetOrigin;
         this.windDirection = packetDirection;
         this.casterId = packetCasterId;
         this.casterUuid = packetCasterUuid;
         this.targetUuid = packetTargetUuid;
         this.syncVisualState();
      }

      private static UUID requireUuid(UUID uuid, String source) {
         if (uuid == null) {
            throw new IllegalStateException("Breakthrough " + source + " is missing.");
         } else {
            return uuid;
         }
      }

      private static int requireCasterId(int casterId, String source) {
         if (casterId < 0) {
            throw new IllegalStateException("Invalid Breakthrough caster id from " + source + ": " + casterId);
         } else {
            return casterId;
         }
      }

      /**
       * 1..100 is the same range func_70037_a accepts for saved values.
       */
      private static int requireMaxActiveTicks(int maxActiveTicks, String source) {
         if (maxActiveTicks >= 1 && maxActiveTicks <= 100) {
            return maxActiveTicks;
         } else {
            throw new IllegalStateException("Invalid Breakthrough max active ticks from " + source + ": " + maxActiveTicks);
         }
      }

      private static int requireNonNegativeTicks(int ticks, String source) {
         if (ticks < 0) {
            throw new IllegalStateException("Invalid Breakthrough tick counter from " + source + ": " + ticks);
         } else {
            return ticks;
         }
      }

      private static float requireRange(float range, String source) {
         if (!isRangeInBounds(range)) {
            throw new IllegalStateException("Invalid Breakthrough range from " + source + ": " + range);
         } else {
            return range;
         }
      }

      private static boolean isRangeInBounds(float range) {
         // Rejects NaN, infinities, zero and negatives. For example, 0.5 passes, and so does any
         // value up to MAX_BREAKTHROUGH_RANGE.
         return Float.isFinite(range) && range > 0.0F && range <= MAX_BREAKTHROUGH_RANGE;
      }

      @Override
      public AxisAlignedBB func_184177_bl() {
         Vector3d start = this.getOrigin();
         Vector3d end = start.func_178787_e(this.getWindDirection().func_186678_a(this.getBreakthroughRange()));
         double pad = 5.65;
         return new AxisAlignedBB(
               Math.min(start.field_72450_a, end.field_72450_a),
               Math.min(start.field_72448_b, end.field_72448_b),
               Math.min(start.field_72449_c, end.field_72449_c),
               Math.max(start.field_72450_a, end.field_72450_a),
               Math.max(start.field_72448_b, end.field_72448_b),
               Math.max(start.field_72449_c, end.field_72449_c)
            )
            .func_186662_g(pad);
      }

      /**
       * Besides being finite, each component must fit within float's largest magnitude, because
       * syncVisualState casts origin components to float.
       */
      private static Vector3d requireVector(Vector3d vector, String source) {
         if (vector != null && Double.isFinite(vector.field_72450_a) && Double.isFinite(vector.field_72448_b) && Double.isFinite(vector.field_72449_c)) {
            if (Math.abs(vector.field_72450_a) <= 3.4028234663852886E38
               && Math.abs(vector.field_72448_b) <= 3.4028234663852886E38
               && Math.abs(vector.field_72449_c) <= 3.4028234663852886E38) {
               return vector;
            } else {
               throw new IllegalStateException("Breakthrough vector from " + source + " cannot be represented by synced float state.");
            }
         } else {
            throw new IllegalStateException("Invalid Breakthrough vector from " + source);
         }
      }

      private static Vector3d requireDirection(Vector3d direction, String source) {
         // A null direction is given a NaN length so that it fails the same check as other invalid
         // input. The result is always a unit vector.
         double lengthSquared = direction == null ? Double.NaN : direction.func_189985_c();
         if (direction != null
            && Double.isFinite(direction.field_72450_a)
            && Double.isFinite(direction.field_72448_b)
            && Double.isFinite(direction.field_72449_c)
            && Double.isFinite(lengthSquared)
            && lengthSquared > 1.0E-6) {
            return direction.func_72432_b();
         } else {
            throw new IllegalStateException("Invalid Breakthrough direction from " + source);
         }
      }

      @OnlyIn(Dist.CLIENT)
      public ItemStack getItem() {
         return ItemStack.field_190927_a;
      }

      /**
       * An empty stack, so the entity never yields an arrow item.
       */
      protected ItemStack func_184550_j() {
         return ItemStack.field_190927_a;
      }

      /**
       * Left empty, so touching a player has no effect, pickup included.
       */
      public void func_70100_b_(PlayerEntity entity) {
      }

      @Override
      protected void func_184548_a(LivingEntity entity) {
         // Lowers the entity's stored arrow count by one, never below zero.
         entity.func_85034_r(Math.max(0, entity.func_85035_bI() - 1));
      }

      /**
       * Left empty, so the arrow's own entity-hit handling does not run.
       */
      @Override
      public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
      }

      @Override
      public void func_70071_h_() {
         // Pickup, gravity, the arrow flag set by func_203045_n, and zero motion are forced both
         // before and after the arrow's own tick. That keeps the controller fixed at its origin
         // even if the parent tick changes any of them.
         this.field_70251_a = PickupStatus.DISALLOWED;
         this.func_189654_d(true);
         this.func_203045_n(true);
         this.func_213293_j(0.0, 0.0, 0.0);
         // An entity judged invalid by the shared lifecycle check is dealt with there, and this
         // tick stops.
         if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
            return;
         }

         super.func_70071_h_();
         this.func_189654_d(true);
         this.func_203045_n(true);
         this.func_213293_j(0.0, 0.0, 0.0);
         // The caster check runs only on the server. A client always goes on to tickBreakthrough
         // and then syncs, while the server removes a controller that has no caster reference.
         if (!this.field_70170_p.field_72995_K && !this.hasBreakthroughCasterReference()) {
            this.func_70106_y();
         } else {
            WindReleaseCastHelper.tickBreakthrough(this);
            this.syncVisualState();
         }
      }

      private boolean hasBreakthroughCasterReference() {
         return this.casterId >= 0 || this.casterUuid != null;
      }

      private static boolean hasSavedVector(CompoundNBT compound, String prefix) {
         return compound != null
            && compound.func_74764_b(prefix + "X")
            && compound.func_74764_b(prefix + "Y")
            && compound.func_74764_b(prefix + "Z");
      }

      private void setRotationFromDirection(Vector3d direction) {
         // Falls back to +Z when the direction cannot be normalised.
         Vector3d normalized = WindReleaseCastHelper.safeNormalize(direction, new Vector3d(0.0, 0.0, 1.0));
         float horizontal = MathHelper.func_76133_a(normalized.field_72450_a * normalized.field_72450_a + normalized.field_72449_c * normalized.field_72449_c);
         // Yaw is atan2(x, z) in degrees and pitch is atan2(y, horizontal length), so (1,0,0)
         // gives yaw 90 and (0,1,0) gives pitch 90. The previous rotation is set to match so the
         // first frame does not interpolate from a stale angle.
         this.field_70177_z = (float)(MathHelper.func_181159_b(normalized.field_72450_a, normalized.field_72449_c) * (180.0F / (float)Math.PI));
         this.field_70125_A = (float)(MathHelper.func_181159_b(normalized.field_72448_b, horizontal) * (180.0F / (float)Math.PI));
         this.field_70126_B = this.field_70177_z;
         this.field_70127_C = this.field_70125_A;
      }
   }
}
