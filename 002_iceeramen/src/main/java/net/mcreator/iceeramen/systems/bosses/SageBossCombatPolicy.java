/*
 * Decision rules for sage bosses, written as static functions over plain numbers and flags, so
 * every result depends only on the arguments the caller passes. They cover whether to wait, move
 * or act; whether a move, summon or defense is allowed; weighted random choice among moves; phase
 * changes; health scaling; and capped crediting.
 */
package net.mcreator.iceeramen.systems.bosses;

/** Pure combat rules for sage bosses, independent of Minecraft entity state. */
public final class SageBossCombatPolicy {
   public static final double MOVEMENT_SPEED = 0.40800000000000003;
   public static final double HEALTH_BASE = 1024.0;
   public static final double ATTACK = 18.0;
   /**
    * Phase codes returned by phase(); once a boss reaches TOGETHER, phase() keeps returning it.
    */
   public static final int FOOT = 0;
   public static final int SUMMONING = 1;
   public static final int MOUNTED = 2;
   public static final int TOGETHER = 3;

   private SageBossCombatPolicy() {
   }

   /**
    * Control or recovery forces WAIT before distance is considered. Inside the inclusive range
    * minimum..maximum, the sight flag picks EXECUTE or FIND_SIGHT.
    */
   public static SageBossCombatPolicy.Preparation prepare(double distance, double minimum, double maximum, boolean sight, boolean controlled, int recovery) {
      if (controlled || recovery > 0) {
         return SageBossCombatPolicy.Preparation.WAIT;
      } else if (distance < minimum) {
         return SageBossCombatPolicy.Preparation.RETREAT;
      } else if (distance > maximum) {
         return SageBossCombatPolicy.Preparation.APPROACH;
      } else {
         return sight ? SageBossCombatPolicy.Preparation.EXECUTE : SageBossCombatPolicy.Preparation.FIND_SIGHT;
      }
   }

   public static boolean usable(int cooldown, double chakra, double cost, boolean effectActive, boolean controlReady) {
      return cooldown <= 0 && chakra >= cost && !effectActive && controlReady;
   }

   /**
    * 0.6F is widened to double, so the cutoff sits a hair above 0.6; a fraction of exactly 0.6
    * passes.
    */
   public static boolean maySummon(boolean used, double healthFraction, boolean target, long now, long retryAt) {
      return !used && healthFraction <= 0.6F && target && now >= retryAt;
   }

   public static boolean mayDefend(boolean mounted, boolean committed, boolean controlled, long now, long readyAt) {
      return !mounted && !committed && !controlled && now >= readyAt;
   }

   /**
    * Subtracts each weight from the roll in turn, counting negative weights as zero. With weights
    * {3,5,2} and roll 4: 4-3=1, then 1-5=-4, so it returns 1. A roll at or above the sum returns
    * -1.
    */
   public static int choose(int[] weights, int roll) {
      for (int i = 0; i < weights.length; i++) {
         roll -= Math.max(0, weights[i]);
         if (roll < 0) {
            return i;
         }
      }

      return -1;
   }

   /**
    * A boss at TOGETHER stays there. A living summon at 0.3 of its health gives TOGETHER; at 0.8
    * it gives MOUNTED when ready, else SUMMONING. With no summon used, a boss at 0.5 gives
    * SUMMONING.
    */
   public static int phase(int current, double bossFraction, double summonFraction, boolean summonUsed, boolean summonAlive, boolean ready) {
      if (current == TOGETHER
         || summonUsed && !summonAlive
         || summonAlive && summonFraction <= 0.4F) {
         return TOGETHER;
      } else if (summonAlive) {
         return ready ? MOUNTED : SUMMONING;
      } else {
         return bossFraction <= 0.6F ? SUMMONING : FOOT;
      }
   }

   public static double health(int level, int players) {
      // Level is clamped to 30..100 and players is at least 1. For level 50 and 3 players: 1280 ×
      // 3.25 × 1.4 = 5824.
      return 1280.0 * (1.0 + Math.max(30, Math.min(100, level)) * 0.045) * (1.0 + 0.2 * (Math.max(1, players) - 1));
   }

   /**
    * Tests substrings in the order close, control, defense, and falls back to ranged; id must not
    * be null.
    */
   public static String family(String id) {
      if (!id.equals("melee") && !id.contains("rasengan") && !id.equals("body_flicker")) {
         if (!id.contains("bind") && !id.contains("frog_call") && !id.contains("forest") && !id.contains("static_force")) {
            return id.contains("armor") ? "defense" : "ranged";
         } else {
            return "control";
         }
      } else {
         return "close";
      }
   }

   /**
    * A repeat of the last move is multiplied by 0.15, otherwise a repeat of the last family by
    * 0.55, then template bonuses apply. For base 5, same family, perfect toad and close: 5 × 0.55
    * × 1.7 = 4.675, which becomes 47.
    */
   public static int weight(String template, String id, int base, String last, String lastFamily) {
      double weight = base;
      if (id.equals(last)) {
         weight *= 0.15;
      } else if (family(id).equals(lastFamily)) {
         weight *= 0.55;
      }

      if (template.equals("hourly_sage_perfect_toad") && family(id).equals("close")) {
         weight *= 1.7;
      }

      if ((template.equals("hourly_sage_snake") || template.equals("hourly_sage_hashirama")) && family(id).equals("control")) {
         weight *= 1.6;
      }

      return Math.max(1, (int)Math.round(weight * 10.0));
   }

   /**
    * Returns the room left under maximum, floored at 0. For maximum 100, credited 80 and requested
    * 50 it returns 20; a negative request returns 0.
    */
   public static long credit(long maximum, long credited, long requested) {
      return Math.max(0L, Math.min(Math.max(0L, requested), maximum - Math.min(maximum, credited)));
   }

   public static enum Preparation {
      WAIT,
      APPROACH,
      RETREAT,
      FIND_SIGHT,
      EXECUTE;
   }
}
