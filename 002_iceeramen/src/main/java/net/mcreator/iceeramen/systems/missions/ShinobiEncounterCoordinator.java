/*
 * Limits how often major NPC casts can start by holding one timed reservation per dimension,
 * source and group in a static map shared across all worlds. A caller reserves with a cooldown and
 * gets a token, or null while the slot is still cooling down. Releasing the token frees the slot
 * early, and periodic cleanup drops long-expired entries. Map access and the id counter go through
 * synchronized methods.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.server.ServerWorld;

public final class ShinobiEncounterCoordinator {
   private static final Map<String, ReservationState> GROUP_MAJOR_CASTS = new HashMap<>();
   /**
    * Reservation ids start at 1 and wrap back to 1 instead of going non-positive.
    */
   private static long nextReservationId = 1L;

   private ShinobiEncounterCoordinator() {
   }

   public static boolean reserveMajorCast(ServerWorld world, UUID sourceId, String groupKey, int cooldownTicks) {
      return reserveMajorCastToken(world, sourceId, groupKey, cooldownTicks) != null;
   }

   public static ReservationToken reserveMajorCastToken(ServerWorld world, UUID sourceId, String groupKey, int cooldownTicks) {
      if (world == null) {
         throw new IllegalArgumentException("Major NPC cast reservation requires a server world.");
      } else if (groupKey != null && !groupKey.trim().isEmpty()) {
         if (cooldownTicks < 1) {
            throw new IllegalArgumentException("Major NPC cast reservation requires a positive cooldown.");
         } else {
            // Reservations are scoped per dimension, source and group
            String key = world.func_234923_W_().func_240901_a_().toString() + ":" + majorCastSourceKey(sourceId) + ":" + groupKey;
            return reserveForKey(key, world.func_82737_E(), cooldownTicks);
         }
      } else {
         throw new IllegalArgumentException("Major NPC cast reservation requires a group key.");
      }
   }

   public static synchronized boolean releaseMajorCast(ReservationToken token) {
      // The token is marked released even when its entry was replaced, so a second release of the
      // same token returns false.
      if (token != null && !token.released) {
         token.released = true;
         ReservationState current = GROUP_MAJOR_CASTS.get(token.key);
         // Matching the id keeps a stale token from removing a newer reservation made under the
         // same key.
         if (current != null && current.reservationId == token.reservationId) {
            GROUP_MAJOR_CASTS.remove(token.key);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   static synchronized ReservationToken reserveForKey(String key, long now, int cooldownTicks) {
      if (key != null && !key.trim().isEmpty()) {
         if (now < 0L) {
            throw new IllegalArgumentException("Major NPC cast reservation time cannot be negative.");
         } else if (cooldownTicks < 1) {
            throw new IllegalArgumentException("Major NPC cast reservation requires a positive cooldown.");
         } else {
            ReservationState current = GROUP_MAJOR_CASTS.get(key);
            // For example, a reservation at tick 1000 with cooldown 200 has readyAt 1200, so a
            // request at 1199 gets null and one at 1200 replaces the entry.
            if (current != null && current.readyAt > now) {
               return null;
            } else {
               long reservationId = nextReservationId++;
               if (nextReservationId <= 0L) {
                  nextReservationId = 1L;
               }

               // The sum saturates at Long.MAX_VALUE rather than overflowing to a negative
               // readyAt.
               long readyAt = now > Long.MAX_VALUE - (long)cooldownTicks ? Long.MAX_VALUE : now + (long)cooldownTicks;
               GROUP_MAJOR_CASTS.put(key, new ReservationState(reservationId, readyAt));
               return new ReservationToken(key, reservationId);
            }
         }
      } else {
         throw new IllegalArgumentException("Major NPC cast reservation requires a storage key.");
      }
   }

   static String majorCastSourceKey(UUID sourceId) {
      return sourceId == null ? "ambient" : sourceId.toString();
   }

   public static synchronized void cleanup(ServerWorld world) {
      // Cleanup runs only on world times that are multiples of 600. For example, at 3000 an entry
      // with readyAt 1700 is removed (1300 ticks past), but one with readyAt 1900 stays.
      if (world != null && world.func_82737_E() % 600L == 0L) {
         long now = world.func_82737_E();
         GROUP_MAJOR_CASTS.entrySet().removeIf((entry) -> {
            long readyAt = entry.getValue().readyAt;
            return readyAt < now && now - readyAt > 1200L;
         });
      }
   }

   static synchronized void clearReservationsForTests() {
      GROUP_MAJOR_CASTS.clear();
      nextReservationId = 1L;
   }

   public static final class ReservationToken {
      private final String key;
      private final long reservationId;
      private boolean released;

      private ReservationToken(String key, long reservationId) {
         this.key = key;
         this.reservationId = reservationId;
      }
   }

   private static final class ReservationState {
      private final long reservationId;
      private final long readyAt;

      private ReservationState(long reservationId, long readyAt) {
         this.reservationId = reservationId;
         this.readyAt = readyAt;
      }
   }
}
