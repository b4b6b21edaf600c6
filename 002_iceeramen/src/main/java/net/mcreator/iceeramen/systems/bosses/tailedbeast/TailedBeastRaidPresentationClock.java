/*
 * Keeps a smoothed time value for each world, used to drive raid presentation. On worlds whose
 * field_72995_K flag is false, time returns the raw func_82737_E value plus the clamped partial
 * tick. On worlds where the flag is set, a Timeline is created on first use and advanced once per
 * tickClient call. It is pulled toward server tick stamps given to anchor or anchorFallback, and
 * time samples between its previous and current values. generation exposes a counter that changes
 * whenever those values move, and all public methods lock on the class, which also guards the
 * shared map.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.World;

public final class TailedBeastRaidPresentationClock {
   /**
    * Keyed weakly, so a world with no other references can drop its timeline; clear removes one
    * explicitly.
    */
   private static final Map<World, Timeline> CLOCKS = new WeakHashMap();

   private TailedBeastRaidPresentationClock() {
   }

   public static synchronized double time(World world, float partialTicks) {
      // NaN or infinite partials become 0 and the rest clamp to [0, 1], so 1.7 samples as 1.
      double partial = Float.isFinite(partialTicks) ? (double)Math.max(0.0F, Math.min(1.0F, partialTicks)) : 0.0D;
      if (world == null) {
         return 0.0D;
      } else {
         return !world.field_72995_K ? (double)world.func_82737_E() + partial : timeline(world).sample(partial);
      }
   }

   public static synchronized long generation(World world) {
      // Null worlds and worlds whose field_72995_K flag is false get 0, since they never receive a
      // timeline.
      return world != null && world.field_72995_K ? timeline(world).generation : 0L;
   }

   public static synchronized void tickClient(World world) {
      if (world != null && world.field_72995_K) {
         timeline(world).advance(world.func_82737_E());
      }
   }

   public static synchronized void anchor(World world, long packetTick) {
      if (world != null && world.field_72995_K && packetTick > 0L) {
         timeline(world).anchor(packetTick);
      }
   }

   /**
    * Only the first anchor can come from here; once any anchor has landed, later fallback ticks
    * are ignored.
    */
   public static synchronized void anchorFallback(World world, long sourceTick) {
      if (world != null && world.field_72995_K && sourceTick > 0L) {
         Timeline timeline = timeline(world);
         if (!timeline.anchored()) {
            timeline.anchor(sourceTick);
         }
      }
   }

   public static synchronized void clear(World world) {
      if (world != null) {
         CLOCKS.remove(world);
      }
   }

   /**
    * Callers already hold the class lock. A new timeline starts at the world's current raw time.
    */
   private static Timeline timeline(World world) {
      Timeline timeline = CLOCKS.get(world);
      if (timeline == null) {
         timeline = new Timeline(world.func_82737_E());
         CLOCKS.put(world, timeline);
      }

      return timeline;
   }

   /**
    * Holds a previous and a current point, one tick apart in steady state, plus a rate that maps
    * local ticks to server ticks between anchors.
    */
   static final class Timeline {
      private static final double MAX_SLEW = 0.25D;
      private static final double MAX_LEAD = 4.0D;
      private static final double FORWARD_REANCHOR = 4.0D;
      static final double DOMAIN_SWITCH = 40.0D;
      static final long STAMP_HOLD = 60L;
      static final long RATE_WINDOW = 60L;
      private final long initialRaw;
      private boolean driverStarted;
      private boolean anchored;
      private double previous;
      private double current;
      private double rate = 1.0D;
      private long generation;
      private long localTicks;
      private long anchorServer;
      private long anchorLocal;
      private long rateServer;
      private long rateLocal;

      Timeline(long initialRaw) {
         this.initialRaw = initialRaw;
         this.previous = (double)initialRaw;
         this.current = (double)initialRaw + 1.0D;
      }

      double sample(double partial) {
         double bounded = Double.isFinite(partial) ? Math.max(0.0D, Math.min(1.0D, partial)) : 0.0D;
         return this.previous + (this.current - this.previous) * bounded;
      }

      boolean anchored() {
         return this.anchored;
      }

      double rate() {
         return this.rate;
      }

      void anchor(long server) {
         // A repeated stamp is ignored, so duplicate stamps do not reset anchorLocal.
         if (!this.anchored || server != this.anchorServer) {
            double predicted = this.anchored ? this.estimate() : Double.NaN;
            // The rate is refit only after at least 60 local ticks. Example: a window started at
            // server 1000 sixty local ticks ago plus stamp 1090 gives observed 1.5, and rate 1.0
            // moves halfway to 1.25, clamped to [0.25, 2].
            if (this.anchored && server > this.rateServer && this.localTicks - this.rateLocal >= RATE_WINDOW) {
               double observed = (double)(server - this.rateServer) / (double)(this.localTicks - this.rateLocal);
               this.rate = Math.max(0.25D, Math.min(2.0D, this.rate + (observed - this.rate) * 0.5D));
               this.rateServer = server;
               this.rateLocal = this.localTicks;
            }

            // On the first anchor, or when the stamp misses the prediction by more than 40 ticks,
            // the timeline snaps to the stamp and restarts the rate window instead of slewing.
            boolean domainDiscontinuity = !this.anchored || Math.abs(predicted - (double)server) > DOMAIN_SWITCH;
            if (domainDiscontinuity) {
               this.rateServer = server;
               this.rateLocal = this.localTicks;
            }

            this.anchored = true;
            this.anchorServer = server;
            this.anchorLocal = this.localTicks;
            if (domainDiscontinuity) {
               this.driverStarted = true;
               this.previous = (double)server;
               this.current = (double)server + 1.0D;
               ++this.generation;
            }

         }
      }

      private double estimate() {
         // Extrapolation stops 60 local ticks after the last anchor. Example: anchor 1000 at rate
         // 1.0 gives 1010 ten ticks later and still 1060 a hundred ticks later.
         return (double)this.anchorServer + (double)Math.min(this.localTicks - this.anchorLocal, STAMP_HOLD) * this.rate;
      }

      void advance(long worldTime) {
         ++this.localTicks;
         if (this.anchored) {
            this.follow(this.estimate());
         } else {
            // The first unanchored advance is skipped while the raw time still equals the
            // construction value, since the constructor already placed previous and current there.
            if (!this.driverStarted) {
               this.driverStarted = true;
               if (worldTime == this.initialRaw) {
                  return;
               }
            }

            this.follow((double)worldTime);
         }
      }

      private void follow(double target) {
         double targetCurrent = target + 1.0D;
         // This reduces to target minus current; more than 4 ticks ahead makes the timeline jump.
         double error = targetCurrent - (this.current + 1.0D);
         if (error > FORWARD_REANCHOR) {
            this.previous = target;
            this.current = targetCurrent;
         } else {
            this.previous = this.current;
            // Otherwise it moves 0.75 to 1.25 per tick and never ends more than 4 past target.
            // Example: current 100 and target 100.5 give step 1.25 and current 101.25; a previous
            // already 4 past target gives step 0.
            double step = 1.0D + Math.max(-MAX_SLEW, Math.min(MAX_SLEW, error));
            step = Math.min(step, Math.max(0.0D, target + MAX_LEAD - this.previous));
            this.current = this.previous + step;
         }

         ++this.generation;
      }
   }
}
