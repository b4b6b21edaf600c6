/*
 * Freezes how one fighting NPC sees its target at one moment: distance, sight, the target's
 * movement and health, guarding, rooting, the target's latest jutsu cast within 200 ticks, and the
 * NPC's own health and combat phase. `of` reads these from the live entities, using isGuarding and
 * ratio as helpers.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastHistory;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.UseAction;

public final class NpcTargetSnapshot {
   public final double distance;
   public final boolean lineOfSight;
   public final boolean airborne;
   public final boolean inWater;
   public final double targetHealthRatio;
   public final double selfHealthRatio;
   public final boolean guarding;
   public final boolean rooted;
   @Nullable
   public final String lastCast;
   /**
    * Ticks since lastCast; Long.MAX_VALUE when there was no cast in the window or the target has
    * no world.
    */
   public final long lastCastAge;
   public final int phase;

   public NpcTargetSnapshot(double distance, boolean lineOfSight, boolean airborne, boolean inWater, double targetHealthRatio, double selfHealthRatio, boolean guarding, boolean rooted, @Nullable String lastCast, long lastCastAge, int phase) {
      this.distance = distance;
      this.lineOfSight = lineOfSight;
      this.airborne = airborne;
      this.inWater = inWater;
      this.targetHealthRatio = targetHealthRatio;
      this.selfHealthRatio = selfHealthRatio;
      this.guarding = guarding;
      this.rooted = rooted;
      this.lastCast = lastCast;
      this.lastCastAge = lastCastAge;
      this.phase = phase;
   }

   static NpcTargetSnapshot of(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
      JutsuCastHistory.Entry cast = JutsuCastHistory.lastWithin(target, 200L);
      // Clamped at zero, so a cast stamped ahead of the current game time reads as age 0.
      long age = cast == null || target.field_70170_p == null ? Long.MAX_VALUE : Math.max(0L, target.field_70170_p.func_82737_E() - cast.gameTime);
      // Distance is the square root of the squared distance. Airborne needs a negative result from
      // the same water check used for inWater, three further state checks failing, and a
      // non-negative fall distance.
      return new NpcTargetSnapshot(Math.sqrt(npc.func_70068_e(target)), npc.func_70685_l(target), !target.func_233570_aj_() && !target.func_70090_H() && !target.func_184218_aH() && !target.func_70617_f_() && target.field_70143_R >= 0.0F, target.func_70090_H(), ratio(target), ratio(npc), isGuarding(target), CombatControlStatusSystem.isMovementRooted(target), cast == null ? null : cast.requirementId, age, npc.getCombatPhaseNumber());
   }

   /**
    * Null gives false. Otherwise the first check alone is enough. Failing that, the target must be
    * using a non-empty item whose use action is BLOCK or NONE.
    */
   static boolean isGuarding(LivingEntity target) {
      if (target == null) {
         return false;
      } else if (target.func_184585_cz()) {
         return true;
      } else if (!target.func_184587_cr()) {
         return false;
      } else {
         ItemStack active = target.func_184607_cu();
         if (active != null && !active.func_190926_b()) {
            UseAction action = active.func_77975_n();
            return action == UseAction.BLOCK || action == UseAction.NONE;
         } else {
            return false;
         }
      }
   }

   /**
    * Health over max, clamped to 0..1; for example 15 of 20 gives 0.75. A max of zero or less
    * reads as full health 1.0.
    */
   private static double ratio(LivingEntity entity) {
      float maximum = entity.func_110138_aP();
      return maximum <= 0.0F ? 1.0D : Math.max(0.0D, Math.min(1.0D, (double)(entity.func_110143_aJ() / maximum)));
   }
}
