/*
 * Decides whom the six-path squad fights and where each body should stand. Target checks combine
 * ally and summon filters with whether the owner or any body is already fighting the target.
 * Positions are polar offsets around the owner's position, driven by the squad's formation yaw.
 * Ground and shelter goals are cached on the body through its tactical key, time, owner snapshot
 * and goal fields, so calls within a short window reuse the last result.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Vector3d;

public final class PainTactics {
   private PainTactics() {}

   /**
    * Boss squads defer entirely to the boss encounter rule. Otherwise, an unallied target that
    * passes the summon filter is an enemy only if it is hostile by type or already fighting the
    * owner or a body.
    */
   static boolean enemy(PainTechnique.Squad squad, LivingEntity target) {
      if (squad != null && squad.boss) return PainBossEncounter.enemy((PainPathEntity) squad.owner, target);
      if (squad == null || target == null || PainTechnique.allied(squad.owner, target) || !AnimalPathSummons.enemy(squad.owner, target)) return false;
      if (automaticEnemy(target) || engaged(squad.owner, target)) return true;
      for (PainPathEntity body : squad.bodies.values()) if (engaged(body, target)) return true;
      return false;
   }

   static boolean automaticEnemy(LivingEntity target) {
      return target instanceof IMob || target instanceof PlayerEntity || target instanceof AnimalSummonEntity
         || target instanceof GedoMazoEntity || target instanceof KingOfHellEntity;
   }

   /**
    * Engaged means either of the ally's two tracked combat entities is the target, or the target
    * is a mob aiming at the ally.
    */
   private static boolean engaged(LivingEntity ally, LivingEntity target) {
      return ally.func_70643_av() == target || ally.func_110144_aD() == target
         || target instanceof MobEntity mob && mob.func_70638_az() == ally;
   }

   static Vector3d formation(Vector3d owner, float yaw, PainRules.Role role) {
      return switch (role) {
         case DEVA -> polar(owner, yaw, 18);
         case ASURA -> polar(polar(owner, yaw, 18), yaw + 90, 7);
         case HUMAN -> polar(owner, yaw + 100, 20);
         case ANIMAL -> polar(owner, yaw + 240, 24);
         case PRETA -> polar(owner, yaw + 45, 4);
         case NARAKA -> polar(owner, yaw + 180, 30);
      };
   }
   /**
    * Yaw 0 offsets along +z and yaw 90 along -x. For example, yaw 90 with radius 18 gives an
    * offset of about (-18, 0, 0).
    */
   private static Vector3d polar(Vector3d center, double yaw, double radius) {
      double r = Math.toRadians(yaw);
      return center.func_72441_c(-Math.sin(r) * radius, 0, Math.cos(r) * radius);
   }
   static Vector3d animalSite(PainTechnique.Squad s, AnimalKind kind) {
      return polar(s.owner.func_213303_ch(), s.formationYaw + kind.ordinal() * 72, 24);
   }
   static Vector3d patrol(PainTechnique.Squad s, long now) {
      // Integer division advances the angle 40 degrees every 120 ticks. At tick 300 that adds 80,
      // and the cycle repeats every 1080 ticks.
      return polar(s.owner.func_213303_ch(), s.formationYaw + 240 + (now / 120) * 40L, 24);
   }
   static Vector3d groundGoal(PainPathEntity body, PainTechnique.Squad squad, String key, Vector3d desired) {
      long now = body.field_70170_p.func_82737_E();
      // The goal is recomputed when the key changes, there is no owner snapshot, the owner has
      // moved more than 8 blocks (squared 64) from the snapshot, or 40 ticks have passed. A null
      // goal makes the body hold its position.
      if (!key.equals(body.tacticalKey) || body.tacticalOwner == null || body.tacticalOwner.func_72436_e(squad.owner.func_213303_ch()) > 64 || now >= body.tacticalAt) {
         body.tacticalKey = key;
         body.tacticalAt = now + 40;
         body.tacticalOwner = squad.owner.func_213303_ch();
         body.tacticalGoal = ground(body, desired);
      }
      return body.tacticalGoal == null ? body.func_213303_ch() : body.tacticalGoal;
   }

   static Vector3d shelter(PainPathEntity body, PainTechnique.Squad squad) {
      long now = body.field_70170_p.func_82737_E();
      // A cached shelter, possibly null, is reused for up to 60 ticks while the owner stays within
      // 8 blocks of the snapshot. The fields are refreshed before searching, so a failed search is
      // cached too.
      if ("shelter".equals(body.tacticalKey) && now < body.tacticalAt && body.tacticalOwner != null
         && body.tacticalOwner.func_72436_e(squad.owner.func_213303_ch()) < 64) return body.tacticalGoal;
      body.tacticalKey = "shelter";
      body.tacticalAt = now + 60;
      body.tacticalOwner = squad.owner.func_213303_ch();
      Vector3d owner = squad.owner.func_213303_ch();
      // Weighted direction of nearby threats; shelter points are sampled on the side facing away from it.
      Vector3d threat = Vector3d.field_186680_a;
      List<LivingEntity> threats = threats(squad);
      for (LivingEntity foe : threats) {
         Vector3d away = foe.func_213303_ch().func_178788_d(owner).func_216372_d(1, 0, 1);
         // Dividing by the squared length, floored at 16, makes each threat add about 1/distance,
         // so nearer foes weigh more.
         threat = threat.func_178787_e(away.func_186678_a(1 / Math.max(16, away.func_189985_c())));
      }
      // atan2(x, -z) fed into polar points opposite the summed threat: a threat toward +z gives
      // 180 degrees and an offset toward -z. With no threats, the shelter lies behind the
      // formation yaw.
      double base = threat.func_189985_c() < 1.0E-8 ? squad.formationYaw + 180 : Math.toDegrees(Math.atan2(threat.field_72450_a, -threat.field_72449_c));
      List<Vector3d> candidates = new ArrayList<>();
      Map<Vector3d, Double> scores = new HashMap<>();
      int[] angles = {0, -30, 30, -60, 60, -90, 90, 180};
      for (int i = 0; i < angles.length; i++) {
         // Even entries probe at 28 blocks and odd ones at 34, so 0 degrees uses 28 and 180 uses
         // 34.
         Vector3d point = ground(body, polar(owner, base + angles[i], i % 2 == 0 ? 28 : 34));
         if (point == null) continue;
         // The nearest distance is capped at 64. Covered counts foes whose ray from their eyes to
         // one block above the point is stopped by a block.
         double nearest = 64; int covered = 0;
         for (LivingEntity foe : threats) {
            nearest = Math.min(nearest, foe.func_213303_ch().func_72438_d(point));
            if (body.field_70170_p.func_217299_a(new net.minecraft.util.math.RayTraceContext(foe.func_174824_e(1), point.func_72441_c(0, 1, 0),
               net.minecraft.util.math.RayTraceContext.BlockMode.COLLIDER, net.minecraft.util.math.RayTraceContext.FluidMode.NONE, body)).func_216346_c()
               == net.minecraft.util.math.RayTraceResult.Type.BLOCK) covered++;
         }
         candidates.add(point); scores.put(point, shelterScore(nearest, covered, body.func_213303_ch().func_72438_d(point)));
      }
      candidates.sort(Comparator.comparingDouble((Vector3d p) -> scores.get(p)).reversed());
      body.tacticalGoal = null;
      // Only the three best points are tried. One within 3 blocks is taken without pathing; the
      // others need a path passing its completion check. If none qualify, the goal stays null.
      for (int i = 0; i < Math.min(3, candidates.size()); i++) {
         Vector3d point = candidates.get(i);
         if (body.func_213303_ch().func_72436_e(point) < 9) { body.tacticalGoal = point; break; }
         net.minecraft.pathfinding.Path path = body.func_70661_as().func_179680_a(new net.minecraft.util.math.BlockPos(point), 1);
         if (path != null && path.func_224771_h()) { body.tacticalGoal = point; break; }
      }
      return body.tacticalGoal;
   }
   // Favours distance from the nearest threat and blocked sight lines, penalises long travel.
   static double shelterScore(double nearest, int covered, double travel) {
      // For example, nearest 30, covered 2 and travel 20 score 90 + 20 - 6 = 104, while nearest
      // 10, covered 4 and travel 5 score 30 + 40 - 1.5 - 100 = -31.5.
      return Math.min(48, nearest) * 3 + Math.min(4, covered) * 10 - Math.min(64, travel) * 0.3 - (nearest < 18 ? 100 : 0);
   }
   private static List<LivingEntity> threats(PainTechnique.Squad s) {
      List<LivingEntity> out = new ArrayList<>();
      for (LivingEntity foe : s.candidates) {
         if (!foe.func_70089_S() || foe.field_70128_L || foe.field_70170_p != s.owner.field_70170_p) continue;
         out.add(foe);
         if (out.size() == 12) break;
      }
      return out;
   }
   static boolean secluded(PainTechnique.Squad s, Vector3d point) {
      for (LivingEntity foe : s.candidates)
         if (foe.func_70089_S() && !foe.field_70128_L && foe.func_213303_ch().func_72436_e(point) < 324) return false;
      return true;
   }

   static boolean atSummonSite(Vector3d body, Vector3d site) {
      return body.func_178788_d(site).func_216372_d(1, 0, 1).func_189985_c() <= 25 && Math.abs(body.field_72448_b - site.field_72448_b) <= 6;
   }
   private static Vector3d ground(PainPathEntity body, Vector3d desired) {
      // Probes a column from 12 blocks above to 32 below the desired point. It returns null if the
      // world check on that column fails, the ray hits no upward face, or the body does not fit
      // there.
      Vector3d start = desired.func_72441_c(0, 12, 0), end = desired.func_72441_c(0, -32, 0);
      if (!body.field_70170_p.func_175707_a(new net.minecraft.util.math.BlockPos(end), new net.minecraft.util.math.BlockPos(start))) return null;
      net.minecraft.util.math.BlockRayTraceResult hit = body.field_70170_p.func_217299_a(new net.minecraft.util.math.RayTraceContext(start,
         end, net.minecraft.util.math.RayTraceContext.BlockMode.COLLIDER, net.minecraft.util.math.RayTraceContext.FluidMode.NONE, body));
      if (hit.func_216346_c() != net.minecraft.util.math.RayTraceResult.Type.BLOCK || hit.func_216354_b() != net.minecraft.util.Direction.UP) return null;
      Vector3d feet = hit.func_216347_e().func_72441_c(0, .01, 0);
      return SummonGroundPlacement.fits(body, feet) ? feet : null;
   }
}
