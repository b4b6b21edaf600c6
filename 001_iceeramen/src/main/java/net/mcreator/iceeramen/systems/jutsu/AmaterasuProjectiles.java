/*
 * Builds the two Amaterasu projectile entity types and defines their entities, both on top of the
 * vanilla arrow so they reuse its flight and hit detection. Each entity passes its hits to its own
 * cast helper's applyImpact, and the fireball also calls its helper's tickProjectile after the
 * vanilla tick. Both remove themselves once they come to rest in a block. The types are created in
 * static initializers when this class loads, and AmaterasuFireballCastHelper reads
 * AMATERASU_FIREBALL from here.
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

public final class AmaterasuProjectiles {
   /**
    * The packet constructors read these fields, so the types must exist before any client spawn
    * packet is handled.
    */
   public static final EntityType<AmaterasuProjectiles.AmaterasuArrowProjectile> AMATERASU_ARROW = registerArrow();
   public static final EntityType<AmaterasuProjectiles.AmaterasuFireballProjectile> AMATERASU_FIREBALL = registerFireball();

   private AmaterasuProjectiles() {
   }

   private static EntityType<AmaterasuProjectiles.AmaterasuArrowProjectile> registerArrow() {
      // Builds a 0.5 by 0.5 type that is tracked within 64 blocks, sends updates every 3 ticks,
      // and creates client copies through the packet constructor.
      return (EntityType)EntityType.Builder.func_220322_a(AmaterasuProjectiles.AmaterasuArrowProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(AmaterasuProjectiles.AmaterasuArrowProjectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_amatersu_arrow").setRegistryName("projectile_amatersu_arrow");
   }

   private static EntityType<AmaterasuProjectiles.AmaterasuFireballProjectile> registerFireball() {
      return (EntityType)EntityType.Builder.func_220322_a(AmaterasuProjectiles.AmaterasuFireballProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(AmaterasuProjectiles.AmaterasuFireballProjectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_amatersu_fireball").setRegistryName("projectile_amatersu_fireball");
   }

   public static class AmaterasuArrowProjectile extends AbstractArrowEntity {
      /**
       * The spawn packet's contents are not read; the constructor always uses the static arrow
       * type.
       */
      public AmaterasuArrowProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
         super(AmaterasuProjectiles.AMATERASU_ARROW, world);
      }

      public AmaterasuArrowProjectile(EntityType<? extends AmaterasuProjectiles.AmaterasuArrowProjectile> type, World world) {
         super(type, world);
      }

      public AmaterasuArrowProjectile(EntityType<? extends AmaterasuProjectiles.AmaterasuArrowProjectile> type, double x, double y, double z, World world) {
         super(type, x, y, z, world);
      }

      public AmaterasuArrowProjectile(EntityType<? extends AmaterasuProjectiles.AmaterasuArrowProjectile> type, LivingEntity entity, World world) {
         super(type, entity, world);
      }

      /**
       * The spawn packet is sent through Forge so the client builds the entity with the custom
       * client factory.
       */
      public IPacket<?> func_213297_N() {
         return NetworkHooks.getEntitySpawningPacket(this);
      }

      @OnlyIn(Dist.CLIENT)
      public ItemStack getItem() {
         return ItemStack.field_190927_a;
      }

      /**
       * An empty stack means there is no item to hand back from the arrow.
       */
      protected ItemStack func_184550_j() {
         return ItemStack.field_190927_a;
      }

      protected void func_184548_a(LivingEntity entity) {
         super.func_184548_a(entity);
         // Lowers the target's stuck-arrow count by one after the base hit, so the hit leaves no
         // visible arrow in the target.
         entity.func_85034_r(entity.func_85035_bI() - 1);
      }

      public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
         super.func_213868_a(entityRayTraceResult);
         AmaterasuArrowCastHelper.applyImpact(this, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_());
      }

      public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
         super.func_230299_a_(blockRayTraceResult);
         // Block hits use the integer corner of the hit block, not the exact point of impact.
         double x = (double)blockRayTraceResult.func_216350_a().func_177958_n();
         double y = (double)blockRayTraceResult.func_216350_a().func_177956_o();
         double z = (double)blockRayTraceResult.func_216350_a().func_177952_p();
         AmaterasuArrowCastHelper.applyImpact(this, x, y, z);
      }

      public void func_70071_h_() {
         if (!JutsuProjectileLifecycle.removeIfInvalid(this)) {
            if (!JutsuProjectileLifecycle.removeIfInvalid(this)) {
               super.func_70071_h_();
               AmaterasuArrowCastHelper.tickProjectile(this);
               // A projectile that has landed is removed instead of staying stuck in the block.
               if (this.field_70254_i) {
                  this.func_70106_y();
               }

            }
         }
      }
   }

   public static class AmaterasuFireballProjectile extends AbstractArrowEntity {
      public AmaterasuFireballProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
         super(AmaterasuProjectiles.AMATERASU_FIREBALL, world);
      }

      public AmaterasuFireballProjectile(EntityType<? extends AmaterasuProjectiles.AmaterasuFireballProjectile> type, World world) {
         super(type, world);
      }

      public AmaterasuFireballProjectile(EntityType<? extends AmaterasuProjectiles.AmaterasuFireballProjectile> type, double x, double y, double z, World world) {
         super(type, x, y, z, world);
      }

      public AmaterasuFireballProjectile(EntityType<? extends AmaterasuProjectiles.AmaterasuFireballProjectile> type, LivingEntity entity, World world) {
         super(type, entity, world);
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
         entity.func_85034_r(entity.func_85035_bI() - 1);
      }

      public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
         super.func_213868_a(entityRayTraceResult);
         // Entity hits pass the shooter as owner and this projectile as the impact source. Here 25
         // bursts of 20 particles give a clamped scale of 4.0.
         AmaterasuFireballCastHelper.applyImpact(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), this.func_234616_v_(), this, 25, 20);
      }

      public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
         super.func_230299_a_(blockRayTraceResult);
         double x = (double)blockRayTraceResult.func_216350_a().func_177958_n();
         double y = (double)blockRayTraceResult.func_216350_a().func_177956_o();
         double z = (double)blockRayTraceResult.func_216350_a().func_177952_p();
         // Block hits use the block's integer corner and a smaller burst: 20 × 6 gives a scale of
         // 1.5.
         AmaterasuFireballCastHelper.applyImpact(this.field_70170_p, x, y, z, this.func_234616_v_(), this, 20, 6);
      }

      public void func_70071_h_() {
         // The vanilla tick runs first, so tickProjectile sees this tick's age and position before
         // the landed check.
         super.func_70071_h_();
         AmaterasuFireballCastHelper.tickProjectile(this);
         if (this.field_70254_i) {
            this.func_70106_y();
         }

      }
   }
}
