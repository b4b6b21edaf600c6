/*
 * Builds the two Chinoike projectile entity types and the arrow-based classes behind them. Both
 * types are created in static initializers with the same settings: 0.5 by 0.5 size, tracking range
 * 64, update interval 3, velocity updates, and a client factory that builds the entity from a
 * spawn packet. Each class hands its hits and ticks to ChinoikeJutsuCastHelper, which applies the
 * effects and removes the projectile. Each class also removes itself once field_70254_i is set.
 * BLOOD_DRAGON is initialized before EXPLODING_HUMAN, in declaration order.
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
   public static final EntityType<ChinoikeProjectiles.BloodDragonProjectile> BLOOD_DRAGON = registerBloodDragon();
   public static final EntityType<ChinoikeProjectiles.ExplodingHumanProjectile> EXPLODING_HUMAN = registerExplodingHuman();

   private ChinoikeProjectiles() {
   }

   /**
    * The func_206830_a id and the registry name both use projectile_blood_dragon.
    */
   private static EntityType<ChinoikeProjectiles.BloodDragonProjectile> registerBloodDragon() {
      return (EntityType)(Object)EntityType.Builder.func_220322_a(
            ChinoikeProjectiles.BloodDragonProjectile::new,
            EntityClassification.MISC
         )
         .setShouldReceiveVelocityUpdates(true)
         .setTrackingRange(64)
         .setUpdateInterval(3)
         .setCustomClientFactory(ChinoikeProjectiles.BloodDragonProjectile::new)
         .func_220321_a(0.5F, 0.5F)
         .func_206830_a("projectile_blood_dragon")
         .setRegistryName("projectile_blood_dragon");
   }

   private static EntityType<ChinoikeProjectiles.ExplodingHumanProjectile> registerExplodingHuman() {
      return (EntityType)(Object)EntityType.Builder.func_220322_a(
            ChinoikeProjectiles.ExplodingHumanProjectile::new,
            EntityClassification.MISC
         )
         .setShouldReceiveVelocityUpdates(true)
         .setTrackingRange(64)
         .setUpdateInterval(3)
         .setCustomClientFactory(ChinoikeProjectiles.ExplodingHumanProjectile::new)
         .func_220321_a(0.5F, 0.5F)
         .func_206830_a("projectile_exploding_human")
         .setRegistryName("projectile_exploding_human");
   }

   public static class BloodDragonProjectile extends AbstractArrowEntity {
      /**
       * Client constructor used by the custom factory; it ignores the packet and takes its type
       * from the static BLOOD_DRAGON field.
       */
      public BloodDragonProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
         super(ChinoikeProjectiles.BLOOD_DRAGON, world);
      }

      public BloodDragonProjectile(EntityType<? extends ChinoikeProjectiles.BloodDragonProjectile> type, World world) {
         super((EntityType)type, world);
      }

      public BloodDragonProjectile(
         EntityType<? extends ChinoikeProjectiles.BloodDragonProjectile> type,
         double x,
         double y,
         double z,
         World world
      ) {
         super((EntityType)type, x, y, z, world);
      }

      public BloodDragonProjectile(
         EntityType<? extends ChinoikeProjectiles.BloodDragonProjectile> type, LivingEntity shooter, World world
      ) {
         super((EntityType)type, shooter, world);
      }

      /**
       * Returns the Forge NetworkHooks spawn packet, which lets the custom client factory rebuild
       * this entity on clients.
       */
      public IPacket<?> func_213297_N() {
         return NetworkHooks.getEntitySpawningPacket(this);
      }

      /**
       * Both item accessors return ItemStack.field_190927_a, so the projectile has no item of its
       * own.
       */
      @OnlyIn(Dist.CLIENT)
      public ItemStack getItem() {
         return ItemStack.field_190927_a;
      }

      protected ItemStack func_184550_j() {
         return ItemStack.field_190927_a;
      }

      /**
       * After the base handling, lowers the hit entity's func_85035_bI value by one through
       * func_85034_r.
       */
      @Override
      protected void func_184548_a(LivingEntity living) {
         super.func_184548_a(living);
         living.func_85034_r(living.func_85035_bI() - 1);
      }

      /**
       * The base hit handling runs first; the helper then applies the area drowning and removes
       * this projectile on the server.
       */
      @Override
      public void func_213868_a(EntityRayTraceResult entityHitResult) {
         super.func_213868_a(entityHitResult);
         ChinoikeJutsuCastHelper.applyBloodDragonEntityImpact(this, entityHitResult.func_216348_a());
      }

      /**
       * Passes the hit block position's integer coordinates, not the exact hit point, as the
       * impact centre.
       */
      @Override
      public void func_230299_a_(BlockRayTraceResult blockHitResult) {
         super.func_230299_a_(blockHitResult);
         double x = blockHitResult.func_216350_a().func_177958_n();
         double y = blockHitResult.func_216350_a().func_177956_o();
         double z = blockHitResult.func_216350_a().func_177952_p();
         ChinoikeJutsuCastHelper.applyBloodDragonBlockImpact(this, x, y, z);
      }

      /**
       * An invalid projectile is removed before the base tick can move it. After the helper tick,
       * the projectile is removed as soon as field_70254_i is set.
       */
      @Override
      public void func_70071_h_() {
         if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
            return;
         }

         if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
            return;
         }

         super.func_70071_h_();
         ChinoikeJutsuCastHelper.tickBloodDragonProjectile(this);
         if (this.field_70254_i) {
            this.func_70106_y();
         }
      }
   }

   /**
    * Same structure as BloodDragonProjectile, but built with EXPLODING_HUMAN and with no block-hit
    * override, so block contact ends it only through field_70254_i in the tick.
    */
   public static class ExplodingHumanProjectile extends AbstractArrowEntity {
      public ExplodingHumanProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
         super(ChinoikeProjectiles.EXPLODING_HUMAN, world);
      }

      public ExplodingHumanProjectile(EntityType<? extends ChinoikeProjectiles.ExplodingHumanProjectile> type, World world) {
         super((EntityType)type, world);
      }

      public ExplodingHumanProjectile(
         EntityType<? extends ChinoikeProjectiles.ExplodingHumanProjectile> type, double x, double y, double z, World world
      ) {
         super((EntityType)type, x, y, z, world);
      }

      public ExplodingHumanProjectile(
         EntityType<? extends ChinoikeProjectiles.ExplodingHumanProjectile> type, LivingEntity shooter, World world
      ) {
         super((EntityType)type, shooter, world);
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

      /**
       * Same func_85035_bI decrement as in the Blood Dragon class.
       */
      @Override
      protected void func_184548_a(LivingEntity living) {
         super.func_184548_a(living);
         living.func_85034_r(living.func_85035_bI() - 1);
      }

      /**
       * Roots the target and schedules pulses only for a valid living target; the helper removes
       * the projectile whenever it runs on the server with a live owner.
       */
      @Override
      public void func_213868_a(EntityRayTraceResult entityHitResult) {
         super.func_213868_a(entityHitResult);
         ChinoikeJutsuCastHelper.applyExplodingHumanEntityImpact(this, entityHitResult.func_216348_a());
      }

      /**
       * One invalid check, then the base tick, the helper tick, and removal once field_70254_i is
       * set.
       */
      @Override
      public void func_70071_h_() {
         if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
            return;
         }

         super.func_70071_h_();
         ChinoikeJutsuCastHelper.tickExplodingHumanProjectile(this);
         if (this.field_70254_i) {
            this.func_70106_y();
         }
      }
   }
}
