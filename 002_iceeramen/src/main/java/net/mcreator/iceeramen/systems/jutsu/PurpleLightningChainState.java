/*
 * Tracks a Purple Lightning chain as a small state machine of hops. The caller advances travel one
 * tick at a time until a hop arrives, then must call resolveArrival before advancing again. This
 * repeats until a rejected hit, the bounce limit or terminate stops the chain. Calls made out of
 * order throw IllegalStateException, and restore accepts only the values of a live hop that is
 * still in travel.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * Persistable Purple Lightning lifecycle state.
 *
 * Each hop travels for a fixed number of ticks. An accepted hit counts a bounce and starts the next hop,
 * while a rejected hit stops the chain.
 */
public final class PurpleLightningChainState {
   public enum TravelStep {
      TRAVELING,
      ARRIVED
   }

   public enum ArrivalResult {
      CONTINUE,
      STOP_REJECTED,
      STOP_COMPLETE
   }

   /**
    * Accepted hits so far; reaching MAX_BOUNCES ends the chain.
    */
   private int completedBounces;
   private int travelAge;
   /**
    * Set on arrival; it blocks further ticks until resolveArrival clears it.
    */
   private boolean awaitingArrivalResolution;
   private boolean stopped;

   /**
    * Rejects bounce counts of 3 or more and ages outside 0 to 5, so a restored state is always
    * live and mid-travel, with both flags false.
    */
   private PurpleLightningChainState(int completedBounces, int travelAge) {
      this.completedBounces = requireActiveBounceCount(completedBounces);
      this.travelAge = requirePersistedTravelAge(travelAge);
   }

   public static PurpleLightningChainState initial() {
      return new PurpleLightningChainState(0, 0);
   }

   /**
    * Restores only a live in-travel age.
    */
   public static PurpleLightningChainState restore(int completedBounces, int travelAge) {
      return new PurpleLightningChainState(completedBounces, travelAge);
   }

   /**
    * Starting from age 0, the sixth call brings the age to TRAVEL_TICKS and returns ARRIVED;
    * earlier calls return TRAVELING.
    */
   public TravelStep advanceTravelTick() {
      requireTravelCanAdvance();
      travelAge++;
      if (travelAge == PurpleLightningChainRules.TRAVEL_TICKS) {
         awaitingArrivalResolution = true;
         return TravelStep.ARRIVED;
      }
      return TravelStep.TRAVELING;
   }

   public ArrivalResult resolveArrival(boolean damageAccepted) {
      if (stopped || !awaitingArrivalResolution || travelAge != PurpleLightningChainRules.TRAVEL_TICKS) {
         throw new IllegalStateException("Purple Lightning can resolve damage only at a live hop arrival.");
      }
      awaitingArrivalResolution = false;
      if (!damageAccepted) {
         stopped = true;
         return ArrivalResult.STOP_REJECTED;
      }

      // With two completed bounces, an accepted hit makes three, which reaches MAX_BOUNCES and
      // stops the chain; otherwise the age resets for the next hop.
      completedBounces++;
      if (completedBounces >= PurpleLightningChainRules.MAX_BOUNCES) {
         stopped = true;
         return ArrivalResult.STOP_COMPLETE;
      }
      travelAge = 0;
      return ArrivalResult.CONTINUE;
   }

   /**
    * Stops the chain at any point without a result; any later advance or resolve call throws.
    */
   public void terminate() {
      stopped = true;
      awaitingArrivalResolution = false;
   }

   public int getCompletedBounces() {
      return completedBounces;
   }

   public int getTravelAge() {
      return travelAge;
   }

   public boolean isStopped() {
      return stopped;
   }

   private void requireTravelCanAdvance() {
      if (stopped || awaitingArrivalResolution || travelAge < 0 || travelAge >= PurpleLightningChainRules.TRAVEL_TICKS) {
         throw new IllegalStateException("Purple Lightning cannot advance an inactive or unresolved hop.");
      }
   }

   private static int requireActiveBounceCount(int count) {
      if (count < 0 || count >= PurpleLightningChainRules.MAX_BOUNCES) {
         throw new IllegalArgumentException("Purple Lightning active bounce count is out of bounds: " + count + '.');
      }
      return count;
   }

   private static int requirePersistedTravelAge(int age) {
      if (age < 0 || age >= PurpleLightningChainRules.TRAVEL_TICKS) {
         throw new IllegalArgumentException("Purple Lightning persisted travel age is out of bounds: " + age + '.');
      }
      return age;
   }
}
