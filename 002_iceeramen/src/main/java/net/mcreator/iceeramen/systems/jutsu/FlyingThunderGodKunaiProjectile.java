/*
 * Steers a server-owned arrow entity toward an optional homing target. The arrow deals no damage
 * of its own, ignores gravity and cannot be picked up. Each tick it re-applies those arrow
 * settings and lets FlyingThunderGodKunaiCastHelper steer it. On the server it also tests swept
 * collisions, then runs the normal arrow movement and expires after 100 ticks. Entity hits, block
 * hits and swept block impacts all consult the same NamikazeSingleImpactGate. The homing fields
 * (last position, sample tick, sampled velocity) are reset by setHomingTarget and advanced by
 * sampleTargetVelocity at most once per game tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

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
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class FlyingThunderGodKunaiProjectile extends AbstractArrowEntity {
   public static final EntityType<FlyingThunderGodKunaiProjectile> TYPE = registerType();
   @Nullable
   private UUID homingTargetUuid;
   @Nullable
   private Vector3d lastTargetPosition;
   private long lastTargetSampleTick;
   private Vector3d sampledTargetVelocity = Vector3d.field_186680_a;
   private final NamikazeSingleImpactGate impactGate = new NamikazeSingleImpactGate();
   private boolean npcCast;

   /**
    * Clients track the kunai within 96 blocks and get position and velocity updates every 2 ticks,
    * with a 0.45 by 0.45 hitbox. The custom client factory builds the entity from the Forge spawn
    * packet.
    */
   private static EntityType<FlyingThunderGodKunaiProjectile> registerType() {
      return (EntityType)EntityType.Builder.func_220322_a(
              FlyingThunderGodKunaiProjectile::new, EntityClassification.MISC
            )
            .setShouldReceiveVelocityUpdates(true)
            .setTrackingRange(96)
            .setUpdateInterval(2)
            .setCustomClientFactory(FlyingThunderGodKunaiProjectile::new)
            .func_220321_a(0.45F, 0.45F)
            .func_206830_a("namikaze_flying_thunder_god_kunai")
            .setRegistryName("namikaze_flying_thunder_god_kunai");
   }

   public FlyingThunderGodKunaiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
      this(TYPE, world);
   }

   public FlyingThunderGodKunaiProjectile(EntityType<? extends FlyingThunderGodKunaiProjectile> type, World world) {
      super((EntityType<? extends AbstractArrowEntity>)type, world);
   }

   /**
    * Throws unless called on the server with a non-null owner in the same world. It zeroes damage
    * and knockback, turns off gravity and blocks pickup, so only the helper's hit logic affects a
    * target.
    */
   public void configure(LivingEntity owner) {
      if (owner == null || owner.field_70170_p != this.field_70170_p || this.field_70170_p.field_72995_K) {
         throw new IllegalArgumentException("Flying Thunder God kunai requires a live server owner.");
      } else {
         this.func_212361_a(owner);
         this.func_174810_b(true);
         this.func_70243_d(false);
         this.func_70239_b(0.0);
         this.func_70240_a(0);
         this.func_189654_d(true);
         this.field_70251_a = PickupStatus.DISALLOWED;
      }
   }

   @Nullable
   public UUID getHomingTargetUuid() {
      return this.homingTargetUuid;
   }

   void markNpcCast() {
      this.npcCast = true;
   }

   public boolean isNpcCast() {
      return this.npcCast;
   }

   /**
    * Retargeting resets the sampling baseline to the target's current position at the current game
    * time, with zero velocity. The next sample therefore measures only movement after this call. A
    * null target leaves no baseline position.
    */
   public void setHomingTarget(@Nullable LivingEntity target) {
      this.homingTargetUuid = target == null ? null : target.func_110124_au();
      this.lastTargetPosition = target == null ? null : target.func_213303_ch();
      this.lastTargetSampleTick = this.field_70170_p.func_82737_E();
      this.sampledTargetVelocity = Vector3d.field_186680_a;
   }

   /**
    * Recomputes only when game time has advanced since the last sample, so repeated calls within
    * one tick return the cached velocity. For example, a baseline at tick 100 sampled at tick 102
    * passes both positions and an elapsed span of 2 to observedVelocity, then moves the baseline
    * to tick 102.
    */
   Vector3d sampleTargetVelocity(LivingEntity target) {
      long now = this.field_70170_p.func_82737_E();
      if (now != this.lastTargetSampleTick) {
         Vector3d position = target.func_213303_ch();
         this.sampledTargetVelocity = NamikazeKunaiHomingGeometry.observedVelocity(
            this.lastTargetPosition, position, now - this.lastTargetSampleTick
         );
         this.lastTargetPosition = position;
         this.lastTargetSampleTick = now;
      }

      return this.sampledTargetVelocity;
   }

   public boolean claimImpact() {
      return this.impactGate.claim(this.field_70128_L);
   }

   boolean hasResolvedImpact() {
      return this.impactGate.isResolved();
   }

   /**
    * True tells the caller to stop. Either this call claimed the impact and removed the kunai, or
    * the kunai was already removed or its impact already resolved.
    */
   boolean resolveSweptBlockImpact() {
      if (this.impactGate.claim(this.field_70128_L)) {
         this.func_70106_y();
         return true;
      } else {
         return this.field_70128_L || this.impactGate.isResolved();
      }
   }

   /**
    * Ignores null or near-zero directions (squared length below 1e-8). Yaw is atan2(x, z) and
    * pitch is atan2(y, horizontal length), both in degrees, so (1, 0, 0) gives yaw 90 and pitch 0.
    * Snap copies the new angles into the previous rotation so rendering shows no turn; otherwise
    * the old angles become the previous rotation and the turn is interpolated.
    */
   public void orientToward(Vector3d direction, boolean snap) {
      if (direction != null && !(direction.func_189985_c() < 1.0E-8)) {
         Vector3d normalized = direction.func_72432_b();
         double horizontal = Math.sqrt(normalized.field_72450_a * normalized.field_72450_a + normalized.field_72449_c * normalized.field_72449_c);
         float yaw = (float)(MathHelper.func_181159_b(normalized.field_72450_a, normalized.field_72449_c) * 180.0 / 3.141592653589793);
         float pitch = (float)(MathHelper.func_181159_b(normalized.field_72448_b, horizontal) * 180.0 / 3.141592653589793);
         if (snap) {
            this.field_70126_B = yaw;
            this.field_70127_C = pitch;
         } else {
            this.field_70126_B = this.field_70177_z;
            this.field_70127_C = this.field_70125_A;
         }

         this.field_70177_z = yaw;
         this.field_70125_A = pitch;
      }
   }

   public IPacket<?> func_213297_N() {
      return NetworkHooks.getEntitySpawningPacket(this);
   }

   /**
    * Returns an empty stack, so the kunai renders and yields no item.
    */
   @OnlyIn(Dist.CLIENT)
   public ItemStack getItem() {
      return ItemStack.field_190927_a;
   }

   protected ItemStack func_184550_j() {
      return ItemStack.field_190927_a;
   }

   /**
    * Left empty so the normal arrow after-hit effects are not applied to a struck living entity.
    */
   protected void func_184548_a(LivingEntity entity) {
   }

   /**
    * Rejected hits return without removing the kunai: non-living entities, targets the helper
    * deems unusable, and, for NPC casts, anything but the locked target. Only an accepted hit
    * reaches resolveHit.
    */
   public void func_213868_a(EntityRayTraceResult result) {
      if (result != null && !this.impactGate.isResolved()) {
         Entity hit = result.func_216348_a();
         if (!(hit instanceof LivingEntity)) {
            return;
         }

         Entity owner = this.func_234616_v_();
         LivingEntity target = (LivingEntity)hit;
         if (!FlyingThunderGodKunaiCastHelper.isUsableTarget(owner, target)) {
            return;
         }

         if (this.isNpcCast() && !NamikazeNpcFlyingThunderGod.isLockedTarget(this, target)) {
            return;
         }

         FlyingThunderGodKunaiCastHelper.resolveHit(this, target);
      }
   }

   /**
    * A block hit removes the kunai only when this call wins the impact claim.
    */
   public void func_230299_a_(BlockRayTraceResult result) {
      if (this.impactGate.claim(this.field_70128_L)) {
         this.func_70106_y();
      }
   }

   /**
    * Returning false means the kunai is not written when entity data is saved.
    */
   public boolean func_184198_c(CompoundNBT compound) {
      return false;
   }

   /**
    * The client always runs the arrow tick. On the server, a resolved swept collision ends the
    * tick before vanilla movement, and the 100-tick lifetime applies only there.
    */
   public void func_70071_h_() {
      if (!JutsuProjectileLifecycle.removeIfInvalid(this)) {
         this.func_189654_d(true);
         this.field_70251_a = PickupStatus.DISALLOWED;
         this.func_70239_b(0.0);
         FlyingThunderGodKunaiCastHelper.tickHoming(this);
         if (!this.field_70128_L && (this.field_70170_p.field_72995_K || !FlyingThunderGodKunaiCastHelper.resolveSweptCollision(this))) {
            super.func_70071_h_();
            if (!this.field_70170_p.field_72995_K && this.field_70173_aa >= 100) {
               this.func_70106_y();
            }
         }
      }
   }
}
