/*
 * Static rules for summoned doki of three kinds, indexed 0 to 2 as CLUB, CLAW and NEEDLE. They map
 * kinds to add keys and action ids, place each kind around the summoner, scale health, damage and
 * timing, choose which kind acts, and run hit tests in the flat x/z plane. No method keeps state,
 * so each result depends only on its arguments and the constants. Callers move between kind index
 * and string through addKey, actionId and kindOfAdd. headSpeed samples danceOffset twice, and
 * stanceOffHit combines meleeAttack with meleeLevelScale.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;

/**
 * The methods below use literal strings equal to the id and key constants rather than reading
 * them, so changing one of those constants alone leaves their behaviour unchanged.
 */
public final class DokiRules {
   /**
    * Move ids; isMusic recognises all six of these literals.
    */
   public static final String SUMMON_ID = "npc_doki_summon";
   public static final String FLUTE_ID = "npc_demonic_flute";
   public static final String CLUB_SLAM_ID = "npc_doki_club_slam";
   public static final String CLAW_LUNGE_ID = "npc_doki_claw_lunge";
   public static final String NEEDLE_GRAB_ID = "npc_doki_needle_grab";
   public static final String REVOLT_ID = "npc_revolt_of_the_demon_world";
   public static final String ADD_CLUB = "doki_club";
   public static final String ADD_CLAW = "doki_claw";
   public static final String ADD_NEEDLE = "doki_needle";
   /**
    * Kind indices. addKey, actionId and riffTicks treat any index other than CLUB or CLAW as
    * NEEDLE, while slot treats an unknown index as a side slot at angle zero.
    */
   public static final int CLUB = 0;
   public static final int CLAW = 1;
   public static final int NEEDLE = 2;
   public static final int KINDS = 3;
   public static final int BAR_TICKS = 18;
   public static final int BARS = 3;
   public static final int SUMMON_PLAY_TICKS = 54;
   public static final int SUMMON_SMOKE_TICK = 54;
   public static final int SUMMON_TOTAL_TICKS = 64;
   public static final double SLOT_DISTANCE_CENTER = 4.5D;
   public static final double SLOT_DISTANCE_SIDE = 5.6D;
   public static final double SLOT_ANGLE_DEGREES = 38.0D;
   public static final double HEALTH_FRACTION = 0.25D;
   public static final double RANGED_FACTOR = 0.5D;
   public static final double RANGED_DISTANCE = 5.0D;
   public static final int RESUMMON_DELAY_TICKS = 300;
   public static final int SUMMON_COOLDOWN_TICKS = 300;
   public static final int CADENCE_TICKS = 60;
   public static final int CADENCE_SEAL_TICKS = 40;
   public static final int CADENCE_LEVEL_TWO_TICKS = 60;
   public static final int CADENCE_MIN_TICKS = 20;
   public static final int CADENCE_MAX_TICKS = 200;
   public static final int RIFF_DRONE_TICKS = 20;
   public static final int RIFF_TRILL_TICKS = 14;
   public static final int RIFF_CHIRP_TICKS = 10;
   public static final int FREEZE_TICKS = 40;
   public static final double STAGGER_RATIO = 0.04D;
   public static final double SEAL_SPEED_BONUS = 0.25D;
   public static final double COMMAND_RANGE = 22.0D;
   public static final float VISUAL_SCALE = 2.4F;
   public static final int LEVEL_OFFSET = -2;
   public static final float CLUB_MELEE_ATTACK = 11.0F;
   public static final float CLAW_MELEE_ATTACK = 7.5F;
   public static final float NEEDLE_MELEE_ATTACK = 8.0F;
   public static final double MELEE_ATTACK_PER_LEVEL = 0.022D;
   public static final int OLD_SWING_TICKS = 20;
   public static final double STILL_DISTANCE = 0.6D;
   public static final int STILL_TICKS = 30;
   public static final double RUSH_NEAR = 6.0D;
   public static final double RUSH_FAR = 11.0D;
   public static final double RUSH_SPEED = 0.17D;
   public static final int CLUB_APPROACH_MAX_TICKS = 60;
   public static final double CLUB_REACH = 3.4D;
   public static final int CLUB_STEP_TICKS = 14;
   public static final int CLUB_IMPACT_TICK = 24;
   public static final int CLUB_TOTAL_TICKS = 38;
   public static final double CLUB_LINE_START = 1.4D;
   public static final double CLUB_LINE_LENGTH = 3.4D;
   public static final double CLUB_LINE_HALF_WIDTH = 1.15D;
   public static final float CLUB_DAMAGE = 10.0F;
   public static final int CLUB_STAGGER_TICKS = 14;
   public static final int CLAW_APPROACH_MAX_TICKS = 40;
   public static final int CLAW_CROUCH_TICKS = 5;
   public static final double CLAW_LUNGE_DISTANCE = 6.0D;
   public static final int CLAW_LUNGE_TICKS = 5;
   public static final double CLAW_STOP_SHORT = 1.7D;
   public static final int CLAW_FIRST_SWIPE_TICK = 12;
   public static final int CLAW_SECOND_SWIPE_DELAY = 5;
   public static final int CLAW_TOTAL_TICKS = 29;
   public static final double CLAW_REACH = 3.0D;
   public static final double CLAW_CONE_DEGREES = 75.0D;
   public static final float CLAW_DAMAGE = 3.2F;
   public static final double NEEDLE_GUARD_DISTANCE = 2.6D;
   public static final double NEEDLE_GRAB_REACH = 3.6D;
   public static final int NEEDLE_REACH_TICK = 7;
   public static final int NEEDLE_HOLD_TICKS = 30;
   public static final int NEEDLE_TOTAL_TICKS = 45;
   public static final double NEEDLE_STEP_SPEED = 0.32D;
   public static final float NEEDLE_GRIP_DAMAGE = 2.0F;
   public static final double NEEDLE_HOLD_FORWARD = 1.9D;
   public static final double NEEDLE_HOLD_LIFT = 1.4D;
   public static final int REVOLT_TELL_TICKS = 30;
   public static final int REVOLT_COOLDOWN_TICKS = 300;
   public static final int WORM_LIFETIME_TICKS = 200;
   public static final int WORM_DISSOLVE_TICKS = 16;
   public static final int WORMS_MIN = 3;
   public static final int WORMS_MAX = 6;
   public static final int WORMS_PER_DOKI = 2;
   public static final double WORM_GUIDE_SPEED = 0.2D;
   public static final double WORM_LOOP_RADIUS = 1.25D;
   public static final double WORM_LOOP_RATE = 0.26D;
   public static final double WORM_BITE_REACH = 0.85D;
   public static final int WORM_BITE_GAP_TICKS = 24;
   public static final double WORM_CHAKRA_FRACTION = 0.04D;
   public static final float WORM_BITE_DAMAGE = 1.4F;
   public static final float WORM_EXHAUSTION = 3.0F;
   public static final double WORM_SLOW = 0.35D;
   public static final int WORM_SLOW_TICKS = 20;
   public static final double WORM_RANGE = 18.0D;

   private DokiRules() {
   }

   /**
    * Any kind outside CLUB and CLAW falls through to the needle key, so a bad index never yields
    * null.
    */
   public static String addKey(int kind) {
      return kind == CLUB ? "doki_club" : (kind == CLAW ? "doki_claw" : "doki_needle");
   }

   public static String actionId(int kind) {
      return kind == CLUB ? "npc_doki_club_slam" : (kind == CLAW ? "npc_doki_claw_lunge" : "npc_doki_needle_grab");
   }

   /**
    * Inverse of addKey. A null or unknown string returns -1, and null is accepted because the
    * literal is the receiver of equals.
    */
   public static int kindOfAdd(String addKey) {
      if ("doki_club".equals(addKey)) {
         return CLUB;
      } else if ("doki_claw".equals(addKey)) {
         return CLAW;
      } else {
         return "doki_needle".equals(addKey) ? NEEDLE : -1;
      }
   }

   /**
    * Returns {right, forward} offsets in the summoner's local frame, the input order rotate
    * expects. For example, CLUB uses -38 degrees at 5.6 blocks, giving about {-3.45, 4.41}, and
    * NEEDLE sits straight ahead at {0, 4.5}.
    */
   public static double[] slot(int kind) {
      double angle = Math.toRadians(kind == CLUB ? -SLOT_ANGLE_DEGREES : (kind == CLAW ? SLOT_ANGLE_DEGREES : 0.0D));
      double distance = kind == NEEDLE ? SLOT_DISTANCE_CENTER : SLOT_DISTANCE_SIDE;
      return new double[]{Math.sin(angle) * distance, Math.cos(angle) * distance};
   }

   /**
    * Turns a local {right, forward} offset into world {x, z} for a yaw in degrees. Forward is
    * (-sin yaw, cos yaw) and right is (-cos yaw, -sin yaw). At yaw 0, forward is +z and right is
    * -x, so rotate(1, 0, 0) gives {-1, 0}.
    */
   public static double[] rotate(double right, double forward, float yawDegrees) {
      double yaw = Math.toRadians((double)yawDegrees);
      double fx = -Math.sin(yaw);
      double fz = Math.cos(yaw);
      double rx = -fz;
      double rz = fx;
      return new double[]{fx * forward + rx * right, fz * forward + rz * right};
   }

   /**
    * A quarter of the summoner's max health with a floor of 4. A max of 40 gives 10, and a max of
    * 12 gives 4 rather than 3.
    */
   public static float dokiHealth(float summonerMaxHealth) {
      return (float)Math.max(4.0D, (double)summonerMaxHealth * HEALTH_FRACTION);
   }

   /**
    * Halves damage from projectiles or from attackers farther than 5 blocks; exactly 5 blocks
    * still counts as close. For example, 8 damage from 7 blocks becomes 4.
    */
   public static float incomingDamage(float amount, boolean projectile, double attackerDistance) {
      boolean ranged = projectile || attackerDistance > RANGED_DISTANCE;
      return ranged ? (float)((double)amount * RANGED_FACTOR) : amount;
   }

   /**
    * Refuses while any doki lives, and the first summon is always allowed. A later summon needs no
    * resummon yet in this phase and at least 300 ticks since all went down; 300 is the value of
    * RESUMMON_DELAY_TICKS.
    */
   public static boolean maySummon(int liveDoki, boolean everSummoned, boolean resummonedThisPhase, long ticksSinceAllDown) {
      if (liveDoki > 0) {
         return false;
      } else if (!everSummoned) {
         return true;
      } else {
         return !resummonedThisPhase && ticksSinceAllDown >= 300L;
      }
   }

   /**
    * Picks the tick count by phase: phase 3 or higher uses levelTwo, phase 2 uses seal, and
    * anything lower uses base. The rounded value goes through the MathHelper call with
    * CADENCE_MIN_TICKS and CADENCE_MAX_TICKS. extraDelay is added after that call, with a negative
    * delay counted as zero.
    */
   public static int cadence(int phaseNumber, double base, double seal, double levelTwo, int extraDelay) {
      double ticks = phaseNumber >= 3 ? levelTwo : (phaseNumber >= 2 ? seal : base);
      int clamped = MathHelper.func_76125_a((int)Math.round(ticks), CADENCE_MIN_TICKS, CADENCE_MAX_TICKS);
      return clamped + Math.max(0, extraDelay);
   }

   /**
    * Riff length is 20 ticks for CLUB, 14 for CLAW, and 10 for NEEDLE or any other index.
    */
   public static int riffTicks(int kind) {
      return kind == CLUB ? RIFF_DRONE_TICKS : (kind == CLAW ? RIFF_TRILL_TICKS : RIFF_CHIRP_TICKS);
   }

   /**
    * Knockback always staggers. Otherwise a hit staggers only at 4% or more of max health, and a
    * max health of zero or less never passes the ratio test. With 50 max health, 2 damage staggers
    * and 1.9 does not.
    */
   public static boolean isStagger(float damage, float maxHealth, boolean knockback) {
      return knockback || maxHealth > 0.0F && (double)damage >= (double)maxHealth * STAGGER_RATIO;
   }

   /**
    * The frozenUntil tick itself already counts as playing, because the test is now >=
    * frozenUntil.
    */
   public static boolean playing(boolean stanceOn, boolean controlled, long now, long frozenUntil, boolean castingOther) {
      return stanceOn && !controlled && !castingOther && now >= frozenUntil;
   }

   /**
    * Sets a freeze ending 40 ticks after now, the value of FREEZE_TICKS, but never shortens a
    * later freeze already set. With current 100 and now 50, the result stays 100.
    */
   public static long freezeUntil(long now, long current) {
      return Math.max(current, now + 40L);
   }

   public static boolean isMusic(String move) {
      return "npc_doki_summon".equals(move) || "npc_demonic_flute".equals(move) || "npc_revolt_of_the_demon_world".equals(move) || "npc_doki_club_slam".equals(move) || "npc_doki_claw_lunge".equals(move) || "npc_doki_needle_grab".equals(move);
   }

   /**
    * Priority is NEEDLE when rushed, then CLUB for a still or slowed target, then CLAW, then CLUB
    * as a fallback. The result is -1 when none is available, or when the array is null or shorter
    * than KINDS. Rushed with only CLUB available gives CLUB through the last branch.
    */
   public static int choose(boolean rushed, boolean stillTarget, boolean slowedTarget, boolean[] available) {
      if (available != null && available.length >= KINDS) {
         if (rushed && available[NEEDLE]) {
            return NEEDLE;
         } else if ((stillTarget || slowedTarget) && available[CLUB]) {
            return CLUB;
         } else if (available[CLAW]) {
            return CLAW;
         } else {
            return available[CLUB] ? CLUB : -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Within 6 blocks always counts as a rush. Between 6 and 11 blocks it also needs a closing
    * speed of at least 0.17.
    */
   public static boolean rushing(double distance, double closingSpeed) {
      return distance <= RUSH_NEAR || distance <= RUSH_FAR && closingSpeed >= RUSH_SPEED;
   }

   /**
    * Strictly less than 0.6, so moving exactly 0.6 over the window no longer counts as still.
    */
   public static boolean still(double movedOverWindow) {
      return movedOverWindow < STILL_DISTANCE;
   }

   /**
    * Returns {right, forward}. NEEDLE guards straight ahead at half the distance, at least 1.5 and
    * at most 2.6: distance 4 gives 2.0, and distance 10 gives 2.6. CLUB takes right -3 and every
    * other kind right 3, with forward from 45% of the distance passed through the MathHelper call
    * with 3 and 9.
    */
   public static double[] formation(int kind, double distance) {
      if (kind == NEEDLE) {
         return new double[]{0.0D, Math.min(NEEDLE_GUARD_DISTANCE, Math.max(1.5D, distance * 0.5D))};
      } else {
         double forward = MathHelper.func_151237_a(distance * 0.45D, 3.0D, 9.0D);
         return new double[]{kind == CLUB ? -3.0D : 3.0D, forward};
      }
   }

   /**
    * Splits the offset to the target into a part along the facing and a part across it; the facing
    * needs unit length for both to be distances. The far end 4.8 equals CLUB_LINE_START plus
    * CLUB_LINE_LENGTH, and both ends and the side limit widen by half the target width. With width
    * 0.6, a target 5 straight ahead hits because 5 is at most 5.1.
    */
   public static boolean clubLineHits(double facingX, double facingZ, double toX, double toZ, double width) {
      double along = toX * facingX + toZ * facingZ;
      double side = Math.abs(toX * -facingZ + toZ * facingX);
      return along >= 0.7999999999999999D - width * 0.5D && along <= 4.8D + width * 0.5D && side <= CLUB_LINE_HALF_WIDTH + width * 0.5D;
   }

   /**
    * A target within 0.6 counts as hit in any direction, which also keeps the division away from a
    * zero distance. Otherwise the cosine to the facing must be at least cos 75 degrees, about
    * 0.26, so the cone spans 75 degrees either side. Reach grows by half the width: width 0.6
    * gives 3.3.
    */
   public static boolean clawReaches(double facingX, double facingZ, double toX, double toZ, double width) {
      double distance = Math.sqrt(toX * toX + toZ * toZ);
      if (distance > CLAW_REACH + width * 0.5D) {
         return false;
      } else if (distance < 0.6D) {
         return true;
      } else {
         double cos = (toX * facingX + toZ * facingZ) / distance;
         return cos >= Math.cos(Math.toRadians(CLAW_CONE_DEGREES));
      }
   }

   /**
    * Spreads the run over 5 ticks, the value of CLAW_LUNGE_TICKS. The run is the distance minus
    * CLAW_STOP_SHORT, passed through the MathHelper call with 0 and CLAW_LUNGE_DISTANCE.
    */
   public static double lungeSpeed(double distance) {
      double run = MathHelper.func_151237_a(distance - CLAW_STOP_SHORT, 0.0D, CLAW_LUNGE_DISTANCE);
      return run / 5.0D;
   }

   /**
    * The index is pinned to 0 or 1. Swipe 0, or any negative index, lands on tick 12, and any
    * index of 1 or more lands on tick 17.
    */
   public static int clawSwipeTick(int index) {
      return CLAW_FIRST_SWIPE_TICK + Math.max(0, Math.min(1, index)) * CLAW_SECOND_SWIPE_DELAY;
   }

   /**
    * Any kind other than CLAW and NEEDLE, null included, gets the CLUB value of 11.
    */
   public static float meleeAttack(TayuyaClanMath.DokiKind kind) {
      if (kind == TayuyaClanMath.DokiKind.CLAW) {
         return CLAW_MELEE_ATTACK;
      } else {
         return kind == TayuyaClanMath.DokiKind.NEEDLE ? NEEDLE_MELEE_ATTACK : CLUB_MELEE_ATTACK;
      }
   }

   /**
    * Adds 2.2% per level, with negative levels counted as zero; level 10 gives 1.22.
    */
   public static double meleeLevelScale(int level) {
      return 1.0D + (double)Math.max(0, level) * MELEE_ATTACK_PER_LEVEL;
   }

   /**
    * A null kind falls back to CLUB. The result is base melee attack times level scale times the
    * kind's intervalTicks(true) divided by 20.
    */
   public static float stanceOffHit(TayuyaClanMath.DokiKind kind, int level) {
      TayuyaClanMath.DokiKind k = kind == null ? TayuyaClanMath.DokiKind.CLUB : kind;
      return (float)((double)meleeAttack(k) * meleeLevelScale(level) * (double)k.intervalTicks(true) / 20.0D);
   }

   /**
    * A level scale below 1 is raised to 1, so a positive base never shrinks. A base of 5 stays 5
    * with scale 0.8 and becomes 7.5 with scale 1.5.
    */
   public static float scaled(float base, float levelScale) {
      return base * Math.max(1.0F, levelScale);
   }

   /**
    * With no live doki there are no worms. Otherwise the count is two per doki, passed through the
    * MathHelper call with WORMS_MIN and WORMS_MAX.
    */
   public static int wormCount(int liveDoki) {
      return liveDoki <= 0 ? 0 : MathHelper.func_76125_a(liveDoki * WORMS_PER_DOKI, WORMS_MIN, WORMS_MAX);
   }

   /**
    * Returns {right, up, along} offsets of a worm head for an age and a phase offset; headSpeed
    * samples it one age unit apart.
    */
   public static double[] danceOffset(double age, double phase) {
      // smoothstep growth over the first ticks, then a looping figure around the guide line
      double grow = MathHelper.func_151237_a(age / 16.0D, 0.0D, 1.0D);
      // Computes 3g² - 2g³: g of 0.25 gives about 0.156, g of 0.5 gives 0.5, and g of 1 gives 1.
      double swell = grow * grow * (3.0D - 2.0D * grow);
      double a = age * WORM_LOOP_RATE + phase;
      // The sine term makes the radius swing between 70% and 100% of the swelled loop radius.
      double r = WORM_LOOP_RADIUS * swell * (0.85D + 0.15D * Math.sin(age * 0.11D + phase * 2.0D));
      double right = Math.cos(a) * r;
      // The vertical loop is flattened to 62% of the radius. A half-rate wave of up to 0.35, also
      // scaled by swell, is added to it.
      double up = Math.sin(a) * r * 0.62D + Math.sin(a * 0.5D + phase) * 0.35D * swell;
      // The along-axis wobble runs at twice the loop angle, with amplitude 0.45 times swell.
      double along = Math.sin(a * 2.0D) * 0.45D * swell;
      return new double[]{right, up, along};
   }

   /**
    * Takes the distance between two offsets one age unit apart as the head's speed per unit of
    * age. The along component also gains WORM_GUIDE_SPEED, the guide line's own advance.
    */
   public static double headSpeed(double age, double phase) {
      double[] a = danceOffset(age, phase);
      double[] b = danceOffset(age + 1.0D, phase);
      double dx = b[0] - a[0];
      double dy = b[1] - a[1];
      double dz = b[2] - a[2] + WORM_GUIDE_SPEED;
      return Math.sqrt(dx * dx + dy * dy + dz * dz);
   }

   /**
    * The vertical gap is zero while the head is between bottom and top, and otherwise the distance
    * to the nearer edge. The horizontal distance flat and that gap must fit inside the reach.
    * Width 0.6 gives reach 1.15, so flat 1.0 with a 0.6 gap misses, since 1.36 exceeds 1.3225.
    */
   public static boolean bites(double flat, double headY, double bottom, double top, double width) {
      double dy = headY < bottom ? bottom - headY : (headY > top ? headY - top : 0.0D);
      double reach = WORM_BITE_REACH + width * 0.5D;
      return flat * flat + dy * dy <= reach * reach;
   }

   /**
    * 4% of max chakra, with a negative max treated as zero; a max of 200 gives 8.
    */
   public static double biteChakra(double maxChakra) {
      return Math.max(0.0D, maxChakra) * WORM_CHAKRA_FRACTION;
   }

   /**
    * Negative time means the dissolve has not begun, so the result is fully opaque. Otherwise the
    * time is divided by 16, the value of WORM_DISSOLVE_TICKS, passed through the MathHelper call
    * with 0 and 1, and subtracted from 1.
    */
   public static float dissolveAlpha(float since) {
      if (since < 0.0F) {
         return 1.0F;
      } else {
         return 1.0F - MathHelper.func_76131_a(since / 16.0F, 0.0F, 1.0F);
      }
   }
}
