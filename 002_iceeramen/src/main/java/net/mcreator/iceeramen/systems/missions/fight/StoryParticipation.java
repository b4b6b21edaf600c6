/*
 * Keeps per-encounter tallies of player damage to boss and add NPCs, and uses them to turn a win
 * or exit into a loss when the owner's share looks too small. TALLIES maps each encounter weakly
 * to a lazily created Tally, guarded by synchronizing on the map. recordDamage feeds the tallies
 * and verify reads them at the end. The other helpers list live encounters owned or helped by a
 * player and the team members online.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.entity.player.ServerPlayerEntity;

public final class StoryParticipation {
   /**
    * Window for a player's running boss-damage burst: a gap longer than this restarts the burst.
    */
   static final long RECENT_TICKS = 200L;
   private static final Map<NpcFightRuntime.Encounter, StoryParticipation.Tally> TALLIES = new WeakHashMap();

   private StoryParticipation() {
   }

   /**
    * Only lookup and creation are synchronized; the returned Tally's maps are used without
    * locking.
    */
   public static StoryParticipation.Tally tally(NpcFightRuntime.Encounter encounter) {
      synchronized(TALLIES) {
         StoryParticipation.Tally existing = TALLIES.get(encounter);
         if (existing == null) {
            existing = new StoryParticipation.Tally();
            TALLIES.put(encounter, existing);
         }

         return existing;
      }
   }

   /**
    * Hits on other roles, or with no role, are not tallied.
    */
   static void recordDamage(NpcFightRuntime.Encounter encounter, @Nullable NpcFightRuntime.Role role, UUID player, double amount, long now) {
      if (role == NpcFightRuntime.Role.BOSS || role == NpcFightRuntime.Role.ADD) {
         tally(encounter).record(role == NpcFightRuntime.Role.BOSS, player, amount, now);
      }

   }

   static double recentDamage(NpcFightRuntime.Encounter encounter, UUID player, long now) {
      StoryParticipation.Tally tally = tally(encounter);
      Long at = tally.recentAt.get(player);
      // Counts only when the player's last boss hit is within the window: last hit at 1000 counts
      // at 1200, and gives 0 at 1201.
      return at != null && now - at <= RECENT_TICKS ? tally.recent.getOrDefault(player, 0.0D) : 0.0D;
   }

   @Nullable
   static StoryParticipation.Verdict verify(NpcFightRuntime.Encounter encounter, NpcFightSpec.Outcome outcome, @Nullable String reason) {
      if (reason == null && (outcome == NpcFightSpec.Outcome.WIN || outcome == NpcFightSpec.Outcome.EXIT)) {
         NpcFightSpec.WinType win = encounter.spec.win.type;
         StoryParticipation.Tally tally = tally(encounter);
         double owner;
         double players;
         boolean keyAction;
         if (win != NpcFightSpec.WinType.DEFEAT && win != NpcFightSpec.WinType.REDUCE_TO) {
            if (win != NpcFightSpec.WinType.DEFEAT_ALL) {
               return null;
            }

            owner = tally.enemyDamageBy(encounter.owner);
            players = tally.enemyDamageTotal();
            keyAction = encounter.owner.equals(tally.lastEnemyHitter);
         } else {
            owner = tally.bossDamageBy(encounter.owner);
            players = tally.bossDamageTotal();
            keyAction = encounter.owner.equals(tally.lastBossHitter);
         }

         // The floor on the divisor keeps the percentage finite when no damage was tallied. As a
         // worked case, owner 30 of 200 total prints 15%.
         return StoryScalingPolicy.ownerEarnedWin(owner, players, keyAction) ? null : new StoryParticipation.Verdict(NpcFightSpec.Outcome.LOSS, "your team carried this one: you dealt " + (int)Math.round(100.0D * owner / Math.max(1.0E-9D, players)) + "% of the damage; deal " + Math.round(20.0D) + "% yourself or land the final blow");
      } else {
         return null;
      }
   }

   @Nullable
   public static NpcFightRuntime.Encounter liveFightOwnedBy(UUID owner) {
      return NpcFightRuntime.ownedBy(owner);
   }

   /**
    * Scans every encounter and keeps each unfinished one whose allow list contains the given UUID.
    */
   public static List<NpcFightRuntime.Encounter> liveFightsHelpedBy(UUID helper) {
      List<NpcFightRuntime.Encounter> result = new ArrayList();

      for(NpcFightRuntime.Encounter encounter : NpcFightRuntime.encounters()) {
         if (!encounter.isFinished() && encounter.allowlist.contains(helper)) {
            result.add(encounter);
         }
      }

      return result;
   }

   /**
    * Resolves each allow-listed UUID through the server's player list and skips players who are
    * offline; with no server it returns an empty list.
    */
   public static List<ServerPlayerEntity> onlineTeam(NpcFightRuntime.Encounter encounter) {
      List<ServerPlayerEntity> result = new ArrayList();
      if (encounter.world.func_73046_m() == null) {
         return result;
      } else {
         for(UUID id : encounter.allowlist) {
            ServerPlayerEntity player = encounter.world.func_73046_m().func_184103_al().func_177451_a(id);
            if (player != null) {
               result.add(player);
            }
         }

         return result;
      }
   }

   /**
    * Linked maps keep players in first-hit order. Boss hits go into both boss and enemy totals, so
    * enemy figures include boss damage.
    */
   public static final class Tally {
      final Map<UUID, Double> bossDamage = new LinkedHashMap();
      final Map<UUID, Double> enemyDamage = new LinkedHashMap();
      final Map<UUID, Double> recent = new LinkedHashMap();
      final Map<UUID, Long> recentAt = new LinkedHashMap();
      @Nullable
      UUID lastBossHitter;
      @Nullable
      UUID lastEnemyHitter;

      void record(boolean boss, UUID player, double amount, long now) {
         // Non-positive and infinite amounts are dropped; NaN also fails the positive check.
         if (amount > 0.0D && !Double.isInfinite(amount)) {
            this.enemyDamage.merge(player, amount, Double::sum);
            this.lastEnemyHitter = player;
            if (boss) {
               this.bossDamage.merge(player, amount, Double::sum);
               this.lastBossHitter = player;
               Long at = this.recentAt.get(player);
               // Continues the player's burst when the previous boss hit was within the window,
               // otherwise restarts it from this hit alone.
               double kept = at != null && now - at <= RECENT_TICKS ? this.recent.getOrDefault(player, 0.0D) : 0.0D;
               this.recent.put(player, kept + amount);
               this.recentAt.put(player, now);
            }

         }
      }

      public double bossDamageBy(UUID player) {
         return this.bossDamage.getOrDefault(player, 0.0D);
      }

      public double enemyDamageBy(UUID player) {
         return this.enemyDamage.getOrDefault(player, 0.0D);
      }

      public double bossDamageTotal() {
         return sum(this.bossDamage);
      }

      public double enemyDamageTotal() {
         return sum(this.enemyDamage);
      }

      /**
       * A read-only copy of the players who dealt any tallied damage, in order of first hit.
       */
      public List<UUID> contributors() {
         return Collections.unmodifiableList(new ArrayList(this.enemyDamage.keySet()));
      }

      @Nullable
      public UUID lastBossHitter() {
         return this.lastBossHitter;
      }

      private static double sum(Map<UUID, Double> values) {
         double total = 0.0D;

         for(Double value : values.values()) {
            total += value;
         }

         return total;
      }
   }

   /**
    * The replacement outcome and player-facing reason that verify returns when a win is
    * overturned.
    */
   static final class Verdict {
      final NpcFightSpec.Outcome outcome;
      final String reason;

      Verdict(NpcFightSpec.Outcome outcome, String reason) {
         this.outcome = outcome;
         this.reason = reason;
      }
   }
}
