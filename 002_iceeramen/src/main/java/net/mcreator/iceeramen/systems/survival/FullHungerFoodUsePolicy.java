/*
 * Tracks, per thread, whether the item currently in use is food. shouldAllowFoodAtFullHunger uses
 * this to allow eating at full hunger when no-hunger is on. On the server the setting comes from
 * the config, and on the client from a flag set externally. enterItemUse returns the previous
 * value and exitItemUse restores it, so the two calls must come in nested pairs.
 */
package net.mcreator.iceeramen.systems.survival;

import net.mcreator.iceeramen.config.IceeRamenConfig;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;

public final class FullHungerFoodUsePolicy {
   private static final ThreadLocal<Boolean> ACTIVE_STACK_IS_FOOD = new ThreadLocal<>();
   private static volatile boolean clientNoHungerEnabled;

   private FullHungerFoodUsePolicy() {
   }

   public static Boolean enterItemUse(ItemStack stack) {
      Boolean previous = ACTIVE_STACK_IS_FOOD.get();
      ACTIVE_STACK_IS_FOOD.set(stack != null && !stack.func_190926_b() && stack.func_222117_E());
      return previous;
   }

   public static void exitItemUse(Boolean previous) {
      // Null means nothing was set before the matching enter call, so the entry is removed instead
      // of being set to null.
      if (previous == null) {
         ACTIVE_STACK_IS_FOOD.remove();
      } else {
         ACTIVE_STACK_IS_FOOD.set(previous);
      }
   }

   public static boolean shouldAllowFoodAtFullHunger(PlayerEntity player) {
      if (player != null && Boolean.TRUE.equals(ACTIVE_STACK_IS_FOOD.get())) {
         // Worlds where func_201670_d is true read the client flag. A server world, or a null
         // world, reads the config instead.
         return player.field_70170_p != null && player.field_70170_p.func_201670_d() ? clientNoHungerEnabled : IceeRamenConfig.isNoHungerEnabled();
      } else {
         return false;
      }
   }

   public static void setClientNoHungerEnabled(boolean enabled) {
      clientNoHungerEnabled = enabled;
   }

   /**
    * Clears the flag, but removes the food entry only for the calling thread.
    */
   public static void clearClientState() {
      clientNoHungerEnabled = false;
      ACTIVE_STACK_IS_FOOD.remove();
   }
}
