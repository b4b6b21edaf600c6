/*
 * Registers the bead entity type and defines the bead itself, an AbstractArrowEntity subclass.
 * Color, stage scale, visual seed and a held flag are stored as synced data parameters and also
 * sent in the spawn data. A held bead stays motionless, does not collide and is removed on the
 * server once SusanooWeaponActionSystem no longer claims it. A released bead homes each tick
 * through YasakaBeadCastHelper, explodes on blocks and on hostile living entities, and is removed
 * on the server after 100 ticks. Kamui rift relocation can re-aim a released bead in flight.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class YasakaBeadProjectiles {
   /**
    * Built during class initialization, so YasakaBeadCastHelper's null check on this field only
    * fails if building threw.
    */
   public static final EntityType<YasakaBeadProjectile> YASAKA_BEAD = registerProjectile();

   private YasakaBeadProjectiles() {
   }

    @SuppressWarnings("unchecked")
    private static EntityType<YasakaBeadProjectile> registerProjectile() {
      // The type has a 1 by 1 base size, a tracking range of 96, an update interval of 2 and
      // velocity updates enabled. The client factory points at the packet constructor.
      return (EntityType<YasakaBeadProjectile>) EntityType.Builder.func_220322_a(YasakaBeadProjectile::new, EntityClassification.MISC)
         .setShouldReceiveVelocityUpdates(true)
         .setTrackingRange(96)
         .setUpdateInterval(2)
         .setCustomClientFactory(YasakaBeadProjectile::new)
         .func_220321_a(1.0F, 1.0F)
         .func_206830_a("susanoo_yasaka_bead")
         .setRegistryName("susanoo_yasaka_bead");
   }

   public static final class YasakaBeadProjectile extends AbstractArrowEntity implements IEntityAdditionalSpawnData, KamuiRiftRelocatable {
      private static final DataParameter<Integer> COLOR = EntityDataManager.func_187226_a(YasakaBeadProjectile.class, DataSerializers.field_187192_b);
      private static final DataParameter<Float> STAGE_SCALE = EntityDataManager.func_187226_a(YasakaBeadProjectile.class, DataSerializers.field_187193_c);
      private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(YasakaBeadProjectile.class, DataSerializers.field_187192_b);
      private static final DataParameter<Boolean> HELD = EntityDataManager.func_187226_a(YasakaBeadProjectile.class, DataSerializers.field_187198_h);
      /**
       * A plain copy of the stage scale that func_213305_a reads. It is set by applyVisualProfile,
       * on the server through configure and on the client through readSpawnData.
       */
      private float collisionScale = 1.0F;
      @Nullable
      private UUID homingTargetUuid;

      /**
       * The packet's contents are not read here; the visual values arrive through readSpawnData.
       */
      public YasakaBeadProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
         this(YasakaBeadProjectiles.YASAKA_BEAD, world);
      }

      public YasakaBeadProjectile(EntityType<? extends YasakaBeadProjectile> type, World world) {
         super(type, world);
      }

      protected void func_70088_a() {
         super.func_70088_a();
         // The default color 16777215 is 0xFFFFFF, all 24 color bits set.
         this.field_70180_af.func_187214_a(COLOR, 16777215);
         this.field_70180_af.func_187214_a(STAGE_SCALE, 1.0F);
         this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
         this.field_70180_af.func_187214_a(HELD, false);
      }

      /**
       * The long seed is folded to 32 bits by XORing its high half into its low half; for example,
       * 0x100000002 becomes 3. A stage scale outside 1..3 throws here, after the owner and flags
       * have already been applied.
       */
      public void configure(LivingEntity owner, int packedRgb, double stageScale, long seed) {
         this.func_212361_a(owner);
         this.func_174810_b(true);
         this.func_70243_d(false);
         this.func_70239_b(0.0);
         this.func_70240_a(0);
         this.func_189654_d(true);
         this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
         this.applyVisualProfile(packedRgb, stageScale, (int)(seed ^ seed >>> 32));
      }

      private void applyVisualProfile(int packedRgb, double stageScale, int seed) {
         // Also runs on the client from readSpawnData, so a spawn packet with a scale outside 1..3
         // or a non-finite scale throws there too.
         if (!Double.isFinite(stageScale) || stageScale < 1.0D || stageScale > 3.0D) {
            throw new IllegalArgumentException("Invalid Yasaka scale: " + stageScale);
         }
         this.collisionScale = (float)stageScale;
         // Only the low 24 bits are kept; for example, 0xFF112233 is stored as 0x112233.
         this.field_70180_af.func_187227_b(COLOR, packedRgb & 16777215);
         this.field_70180_af.func_187227_b(STAGE_SCALE, (float)stageScale);
         this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
         // Called after collisionScale changes, since func_213305_a reads that field.
         this.func_213323_x_();
      }

      public int getPackedColor() {
         return this.field_70180_af.func_187225_a(COLOR);
      }

      public float getStageScale() {
         return this.field_70180_af.func_187225_a(STAGE_SCALE);
      }

      public long getVisualSeed() {
         // The int is widened, so a negative stored seed gives a negative long.
         return this.field_70180_af.func_187225_a(VISUAL_SEED).longValue();
      }

      public boolean isHeldVisual() {
         return this.field_70180_af.func_187225_a(HELD);
      }

      public void setHeldVisual(boolean held) {
         this.field_70180_af.func_187227_b(HELD, held);
         if (held) {
            this.func_213317_d(Vector3d.field_186680_a);
         }
      }

      /**
       * With snap set, the previous rotation equals the new one, so nothing is interpolated.
       * Without it, the old rotation becomes the previous one so rendering can ease between them.
       * The current rotation is passed as the fallback for a degenerate direction.
       */
      public void orientToward(Vector3d direction, boolean snap) {
         YasakaBeadOrientation.Angles angles = YasakaBeadOrientation.fromDirection(direction, this.field_70177_z, this.field_70125_A);
         if (snap) {
            this.field_70126_B = angles.yaw;
            this.field_70127_C = angles.pitch;
         } else {
            this.field_70126_B = this.field_70177_z;
            this.field_70127_C = this.field_70125_A;
         }

         this.field_70177_z = angles.yaw;
         this.field_70125_A = angles.pitch;
      }

      @Nullable
      public UUID getHomingTargetUuid() {
         return this.homingTargetUuid;
      }

      public void setHomingTarget(@Nullable LivingEntity target) {
         this.homingTargetUuid = target == null ? null : target.func_110124_au();
      }

          @Override
          public boolean isKamuiRiftable() {
             // Requires a non-held bead moving faster than 0.001 per tick, with field_70128_L and
             // field_70254_i both clear.
             return !this.field_70128_L && !this.isHeldVisual() && !this.field_70254_i && this.func_213322_ci().func_189985_c() > 1.0E-6D;
          }

          @Override
          public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
             if (caster == null || caster.field_70170_p != this.field_70170_p || this.field_70170_p.field_72995_K || this.isHeldVisual() || direction == null
                     || direction.func_189985_c() < 1.0E-8D || !Double.isFinite(speed) || speed <= 0.0D) {
                return false;
             }

             final Vector3d heading = direction.func_72432_b();
             if (this.func_234616_v_() != caster) {
                this.func_212361_a(caster);
             }

             this.homingTargetUuid = null;
             // Resetting the counter restarts the 100-tick limit in func_70071_h_ and re-aligns
             // the five-tick search cycle in tickHoming.
             this.field_70173_aa = 0;
             this.func_189654_d(true);
             this.func_213317_d(heading.func_186678_a(speed));
             this.orientToward(heading, true);
             return true;
          }

          /**
           * Writes int, float, int, boolean (13 bytes), the same order readSpawnData reads.
           */
          public void writeSpawnData(PacketBuffer buffer) {
             buffer.writeInt(this.getPackedColor());
         buffer.writeFloat(this.getStageScale());
         buffer.writeInt(this.field_70180_af.func_187225_a(VISUAL_SEED));
         buffer.writeBoolean(this.isHeldVisual());
      }

          public void readSpawnData(PacketBuffer buffer) {
             final int color = buffer.readInt();
             final float scale = buffer.readFloat();
             final int seed = buffer.readInt();
             final boolean held = buffer.readBoolean();
             // Any bytes left after the four fields make this call reject the packet before
             // anything is applied.
             StrictPacketValidator.requireNoTrailingBytes(buffer, "Yasaka Beads spawn data");
             this.applyVisualProfile(color, scale, seed);
             this.setHeldVisual(held);
          }

      public EntitySize func_213305_a(Pose pose) {
         // The scale is floored at 1, so the box is scale by scale; for example, 2.5 gives a 2.5
         // by 2.5 box.
         float scale = Math.max(1.0F, this.collisionScale);
         return EntitySize.func_220314_b(1.0F * scale, 1.0F * scale);
      }

      public AxisAlignedBB func_184177_bl() {
         // Grown by 5 times the stage scale on every side; scale 2 adds 10.
         return this.func_174813_aQ().func_186662_g(5.0 * (double)this.getStageScale());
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
         // After the superclass handling, one is subtracted from the value read through
         // func_85035_bI.
         entity.func_85034_r(entity.func_85035_bI() - 1);
      }

      public void func_213868_a(EntityRayTraceResult result) {
         if (!this.isHeldVisual()) {
            Entity owner = this.func_234616_v_();
            // Only living entities that canAffectHostileTarget accepts cause an explosion; other
            // hits do nothing in this method.
            if (result.func_216348_a() instanceof LivingEntity && JutsuRadialCombat.canAffectHostileTarget(owner, (LivingEntity)result.func_216348_a())) {
               YasakaBeadCastHelper.explode(this, result.func_216347_e());
            }
         }
      }

      public void func_230299_a_(BlockRayTraceResult result) {
         if (!this.isHeldVisual()) {
            YasakaBeadCastHelper.explode(this, result.func_216347_e());
         }
      }

      public boolean func_70067_L() {
         // Held beads report false here and in func_184198_c below, whatever the superclass would
         // return.
         return !this.isHeldVisual() && super.func_70067_L();
      }

      public boolean func_184198_c(CompoundNBT compound) {
         return !this.isHeldVisual() && super.func_184198_c(compound);
      }

      public void func_70071_h_() {
         // Motion is zeroed both before and after the superclass tick, so the arrow logic cannot
         // move a held bead.
         if (this.isHeldVisual()) {
            this.func_189654_d(true);
            this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
            this.func_70239_b(0.0);
            this.func_213317_d(Vector3d.field_186680_a);
            super.func_70071_h_();
            this.func_213317_d(Vector3d.field_186680_a);
            if (!this.field_70170_p.field_72995_K && !SusanooWeaponActionSystem.ownsHeldYasaka(this)) {
               this.func_70106_y();
            }
         } else {
            // removeIfInvalid runs first, so a removed bead neither steers nor moves.
            if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
               return;
            }

            this.func_189654_d(true);
            this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
            this.func_70239_b(0.0);
            // Homing runs before the superclass tick, so that tick uses the steered velocity.
            YasakaBeadCastHelper.tickHoming(this);
            super.func_70071_h_();
            // The 100-tick limit matches MAX_LIFE_TICKS; relocateForKamuiRift resets the counter
            // to restart it.
            if (!this.field_70170_p.field_72995_K && this.field_70173_aa >= 100) {
               this.func_70106_y();
            }
         }
      }
   }
}
