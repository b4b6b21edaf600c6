/*
 * Tags a regeneration heal so that a heal-event handler can tell it apart from other heals.
 * healModeRegeneration runs target.func_70691_i(1.0F) inside a per-thread scope that records the
 * target and its Source. While that scope is set, consumeMedicalMultiplierBypass reports whether a
 * LivingHealEvent for that same entity may skip the medical multiplier. A handler only sees the
 * scope if it runs on the same thread while the heal call is executing.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHealEvent;

public final class ServerHealingService {
   public static final float FIXED_MODE_REGEN_AMOUNT = 1.0F;

   /**
    * Holds the innermost scope for the current thread, so scopes on different threads never see
    * each other.
    */
   private static final ThreadLocal<ServerHealingService.ModeRegenerationScope> ACTIVE_SCOPE = new ThreadLocal<>();

   private ServerHealingService() {
   }

   /**
    * Rejects a null target, a null field_70170_p or a true field_72995_K with an exception instead
    * of returning quietly; a null source is rejected one level down, in runModeRegenerationScope.
    */
   public static void healModeRegeneration(LivingEntity target, ServerHealingService.Source source) {
      if (target != null && target.field_70170_p != null && !target.field_70170_p.field_72995_K) {
         runModeRegenerationScope(target, source, new Runnable() {
            @Override
            public void run() {
               target.func_70691_i(1.0F);
            }
         });
      } else {
         throw new IllegalArgumentException("Mode regeneration requires a server living entity.");
      }
   }

   /**
    * Scopes nest: the previous value is saved before the new one is set and is put back
    * afterwards. For example, scope A wrapping a call that opens scope B leaves A active again
    * once B's call returns.
    */
   static void runModeRegenerationScope(LivingEntity target, ServerHealingService.Source source, Runnable healingCall) {
      if (target != null && source != null && healingCall != null) {
         ServerHealingService.ModeRegenerationScope previous = ACTIVE_SCOPE.get();
         ServerHealingService.ModeRegenerationScope current = new ServerHealingService.ModeRegenerationScope(target, source);
         ACTIVE_SCOPE.set(current);

         try {
            healingCall.run();
         } finally {
            // Runs in finally so that an exception from healingCall cannot leave a stale scope
            // behind; when there was no outer scope, remove() clears the thread's entry instead of
            // storing null.
            if (previous == null) {
               ACTIVE_SCOPE.remove();
            } else {
               ACTIVE_SCOPE.set(previous);
            }
         }
      } else {
         throw new IllegalArgumentException("Mode regeneration scope requires a target, source, and heal call.");
      }
   }

   /**
    * Returns true at most once per scope, and only when the event entity is the very same object
    * (==) as the scope's target and the source allows the bypass; a second event inside the same
    * scope gets false.
    */
   static boolean consumeMedicalMultiplierBypass(LivingHealEvent event) {
      if (event == null) {
         return false;
      } else {
         ServerHealingService.ModeRegenerationScope scope = ACTIVE_SCOPE.get();
         if (scope != null && !scope.consumed && scope.source.bypassesMedicalMultiplier && scope.target == event.getEntityLiving()) {
            scope.consumed = true;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Each constant carries whether its heals skip the medical multiplier; both constants shown set
    * this to true.
    */
   public static enum Source {
      SAGE_MODE_REGENERATION(true),
      TENSEIGAN_CHAKRA_MODE_REGENERATION(true);

      private final boolean bypassesMedicalMultiplier;

      private Source(boolean bypassesMedicalMultiplier) {
         this.bypassesMedicalMultiplier = bypassesMedicalMultiplier;
      }
   }

   private static final class ModeRegenerationScope {
      private final LivingEntity target;
      private final ServerHealingService.Source source;
      /**
       * Starts false and is set by the first matching consumeMedicalMultiplierBypass call, which
       * keeps one scope from granting more than one bypass.
       */
      private boolean consumed;

      private ModeRegenerationScope(LivingEntity target, ServerHealingService.Source source) {
         this.target = target;
         this.source = source;
      }
   }
}
