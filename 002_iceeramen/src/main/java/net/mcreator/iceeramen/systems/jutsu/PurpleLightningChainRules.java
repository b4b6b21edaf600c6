/*
 * Static rules for the Purple Lightning chain: damage scaling, a range test on squared distances,
 * and a total order for ranking candidates. Bad inputs throw IllegalArgumentException rather than
 * producing NaN or infinite results.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Purple Lightning timing, scaling, and target-ranking rules.
 *
 * Damage is the normal Chidori damage scaled by {@link #DAMAGE_MULTIPLIER}; candidates are ranked by
 * squared distance, then by entity id.
 */
public final class PurpleLightningChainRules {
   public static final float DAMAGE_MULTIPLIER = 1.2F;
   public static final double SEARCH_RANGE = 20.0D;
   public static final int TRAVEL_TICKS = 6;
   public static final int MAX_BOUNCES = 3;
   /**
    * The first target plus three bounces, four targets in all.
    */
   public static final int MAX_TOTAL_TARGETS = MAX_BOUNCES + 1;

   /**
    * 20 squared, 400, so callers compare squared distances without a square root.
    */
   private static final double SEARCH_RANGE_SQUARED = SEARCH_RANGE * SEARCH_RANGE;

   private PurpleLightningChainRules() {
   }

   public static float damageFromNormal(float normalDamage) {
      if (!Float.isFinite(normalDamage) || normalDamage <= 0.0F) {
         throw new IllegalArgumentException("Purple Lightning requires positive finite normal Chidori damage: " + normalDamage + '.');
      }
      float damage = normalDamage * DAMAGE_MULTIPLIER;
      // Checks the product too: a finite input near Float.MAX_VALUE overflows to infinity when
      // multiplied and is rejected here.
      if (!Float.isFinite(damage) || damage <= 0.0F) {
         throw new IllegalArgumentException("Purple Lightning damage is not positive and finite: " + damage + '.');
      }
      return damage;
   }

   public static boolean isWithinSearchRangeSquared(double distanceSquared) {
      // Rejects NaN, infinite and negative values; the bound is inclusive, so exactly 400 is in
      // range.
      return Double.isFinite(distanceSquared)
         && distanceSquared >= 0.0D
         && distanceSquared <= SEARCH_RANGE_SQUARED;
   }

   /**
    * Nearer candidates come first, with ties broken by the lower entity id, so ranking is
    * deterministic. For example, (9.0, id 5) against (9.0, id 3) returns a positive value, ranking
    * id 3 first.
    */
   public static int compareCandidates(double firstDistanceSquared, int firstEntityId, double secondDistanceSquared, int secondEntityId) {
      requireCandidateDistance(firstDistanceSquared, "first");
      requireCandidateDistance(secondDistanceSquared, "second");
      int distanceOrder = Double.compare(firstDistanceSquared, secondDistanceSquared);
      return distanceOrder != 0 ? distanceOrder : Integer.compare(firstEntityId, secondEntityId);
   }

   private static void requireCandidateDistance(double distanceSquared, String label) {
      if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0D) {
         throw new IllegalArgumentException("Purple Lightning " + label + " candidate distance must be finite and non-negative: " + distanceSquared + '.');
      }
   }
}
