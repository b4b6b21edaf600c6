/*
 * Holds fixed tuning values for tailed-beast companions and scales health, damage taken and damage
 * dealt by the beast's tail count, which must be from 1 to 9.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;

public final class TailedBeastCompanionRules {
   public static final double BASE_HEALTH = 2000.0D;
   public static final double HEALTH_GROWTH_PER_TAIL = 0.05D;
   public static final double BASE_DAMAGE_TAKEN = 0.4D;
   public static final double DAMAGE_TAKEN_STEP_PER_TAIL = 0.02D;
   public static final double DAMAGE_SCALE = 0.4D;
   public static final double BOMB_COOLDOWN_SCALE = 2.0D;
   public static final double LEASH = 48.0D;
   public static final double FOLLOW = 14.0D;
   public static final double RELOCATE = 96.0D;
   public static final int MAXIMUM_COMBATANTS = 12;

   private TailedBeastCompanionRules() {
   }

   public static int tails(String beastId) {
      return TailedBeastDefinitionRegistry.require(beastId).getTailNumber();
   }

   public static double maximumHealth(int tails) {
      // Grows 5% per extra tail from the base value: 3 tails gives 2000 × 1.05² = 2205.
      return BASE_HEALTH * Math.pow(1.05D, (double)(requireTails(tails) - 1));
   }

   public static double damageTaken(int tails) {
      // Falls by 0.02 per extra tail: 1 tail gives 0.4 and 9 tails gives 0.4 − 0.16 = 0.24.
      return BASE_DAMAGE_TAKEN - DAMAGE_TAKEN_STEP_PER_TAIL * (double)(requireTails(tails) - 1);
   }

   public static float damage(float authoredBossDamage, int tails) {
      // Grows 10% per extra tail, then scales by 0.4: an authored damage of 10 with 2 tails gives
      // 10 × 1.1 × 0.4 = 4.4.
      return (float)((double)authoredBossDamage * Math.pow(1.1D, (double)(requireTails(tails) - 1)) * DAMAGE_SCALE);
   }

   private static int requireTails(int tails) {
      // Each formula calls this check first, so 0 or 10 tails throws before any arithmetic runs.
      if (tails >= 1 && tails <= 9) {
         return tails;
      } else {
         throw new IllegalArgumentException("A tailed beast has 1 to 9 tails: " + tails);
      }
   }
}
