/*
 * Credits damage to an entity per thread. withSource and attack set a thread-local source around a
 * call and restore the earlier one afterwards. Damage handlers then resolve that source to a
 * server player, following a projectile to its shooter.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.function.Supplier;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.world.World;

public final class ShinobiDamageFeedbackAttribution {
   private static final ThreadLocal<Entity> RESPONSIBLE_SOURCE = new ThreadLocal<>();

   private ShinobiDamageFeedbackAttribution() {
   }

   /**
    * A null target or damageSource returns false without calling anything; otherwise the result of
    * target.func_70097_a is returned while source is credited.
    */
   public static boolean attack(Entity source, Entity target, DamageSource damageSource, float amount) {
      if (target != null && damageSource != null) {
         return (Boolean)withSource(source, () -> target.func_70097_a(damageSource, amount));
      } else {
         return false;
      }
   }

   public static void withSource(Entity source, Runnable runnable) {
      if (runnable == null) {
         return;
      }
      // Restoring the saved value in finally lets wrappers nest: after an inner withSource(B)
      // inside withSource(A), A is active again even if B's call throws. A null source leaves the
      // outer one in place.
      Entity previous = RESPONSIBLE_SOURCE.get();
      if (source != null) {
         RESPONSIBLE_SOURCE.set(source);
      }
      try {
         runnable.run();
      } finally {
         restore(previous);
      }
   }

   public static <T> T withSource(Entity source, Supplier<T> supplier) {
      if (supplier == null) {
         return null;
      }
      Entity previous = RESPONSIBLE_SOURCE.get();
      if (source != null) {
         RESPONSIBLE_SOURCE.set(source);
      }
      try {
         return supplier.get();
      } finally {
         restore(previous);
      }
   }

   public static ServerPlayerEntity getCurrentResponsiblePlayer(World world) {
      return resolveResponsiblePlayer(RESPONSIBLE_SOURCE.get(), world);
   }

   public static Entity getCurrentResponsibleSource() {
      return RESPONSIBLE_SOURCE.get();
   }

   /**
    * A projectile counts only when its func_234616_v_ is a server player; anything else, null
    * included, gives null.
    */
   public static ServerPlayerEntity resolveResponsiblePlayer(Entity source, World world) {
      if (source instanceof ServerPlayerEntity) {
         return (ServerPlayerEntity)source;
      }
      if (source instanceof ProjectileEntity) {
         Entity shooter = ((ProjectileEntity)source).func_234616_v_();
         if (shooter instanceof ServerPlayerEntity) {
            return (ServerPlayerEntity)shooter;
         }
      }
      return null;
   }

   private static void restore(Entity previous) {
      // Removing rather than setting null empties the slot once the outermost wrapper ends.
      if (previous == null) {
         RESPONSIBLE_SOURCE.remove();
      } else {
         RESPONSIBLE_SOURCE.set(previous);
      }
   }
}
