/*
 * Fixed tuning values and stateless checks for the six-path technique. Each method depends only on
 * its arguments or the passed Random. The role filter hands the Deva, Asura, Animal and Naraka
 * cases to other classes' id lookups.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

public final class PainRules {
   public static final String ID = "rinnegan_six_paths_technique";
   public static final int JP = 12;
   public static final int COOLDOWN = 240 * 50;
   public static final int REVEAL = 20, SCAN = 10, CATCHUP = 100;
   public static final double COST = 1_500, UPKEEP = 0.2, SPEED = 1.5, LEASH = 64;
   public static final float DAMAGE_FACTOR = 0.6F;
   public enum Role { DEVA, ASURA, HUMAN, ANIMAL, PRETA, NARAKA }

   private PainRules() {}
   public static int pushCharge(int roll) {
      if (roll < 0 || roll >= 100) throw new IllegalArgumentException("Push roll must be 0..99");
      // The cumulative buckets give charge 1 on 40 of 100 rolls, 2 on 30, 3 on 20, 4 on 8 and 5 on
      // 2. For example, a roll of 75 yields 3.
      return roll < 40 ? 1 : roll < 70 ? 2 : roll < 90 ? 3 : roll < 98 ? 4 : 5;
   }
   /**
    * nextInt(61) returns 0..60, so the delay lies in 100..160 inclusive.
    */
   public static int animalSummonDelay(Random random) { return 100 + random.nextInt(61); }
   public static boolean repairEligible(float hp, float max, float ownerHp, float ownerMax) {
      return max > 0 && ownerMax > 0 && hp > 0 && hp / max < 0.4F && ownerHp / ownerMax > 0.6F;
   }
   public static double upkeep(int living) { return UPKEEP * Math.max(0, Math.min(6, living)); }
   public static boolean allows(Role role, String id) {
      return switch (role) {
         case DEVA -> "rinnegan_almighty_push".equals(id) || "rinnegan_universal_pull".equals(id) || ChibakuLifecycle.isAbility(id);
         case ASURA -> AsuraBalance.isAbility(id);
         case HUMAN -> "rinnegan_soul_removal".equals(id);
         case ANIMAL -> AnimalKind.forId(id) != null;
         case PRETA -> "rinnegan_chakra_absorption".equals(id);
         case NARAKA -> KingOfHellLifecycle.Variant.forId(id) != null;
      };
   }
}
