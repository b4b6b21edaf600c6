/*
 * Carries out a Susanoo sword cleave for the Madara boss NPC. A gate method checks every
 * precondition, and the action method re-runs that gate, then applies fixed damage through the
 * damage attribution system. Only when that damage lands does it push the target away and play
 * particles and sound at it. Nothing is stored between calls.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.LivingEntity;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Susanoo melee actions for NPCs.
 */
public final class NpcSusanooCombatActions {
   /**
    * This is fixed damage per cleave and is not scaled by NPC level.
    */
   public static final float MADARA_SWORD_CLEAVE_DAMAGE = 15.0F;
   public static final double MADARA_SWORD_KNOCKBACK = 1.25D;

   private NpcSusanooCombatActions() {
   }

   /**
    * Nulls are tested first, so the later entity, Susanoo policy and hostility checks never see a
    * null; any failed check returns false.
    */
   public static boolean canMadaraSwordCleave(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
      return world != null && npc != null && target != null && npc.field_70170_p == world && target.field_70170_p == world && npc.func_70089_S() && target.func_70089_S() && NpcSusanooCombatPolicy.canUseMadaraStageFourSword(npc) && JutsuRadialCombat.canAffectHostileTarget(npc, target) && npc.func_70685_l(target);
   }

   public static boolean madaraSwordCleave(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
      if (!canMadaraSwordCleave(world, npc, target)) {
         return false;
      } else {
         // A failed or blocked attack returns false before any knockback or effects, so the
         // visuals only follow damage that landed.
         boolean damaged = ShinobiDamageFeedbackAttribution.attack(npc, target, DamageSource.func_76358_a(npc), MADARA_SWORD_CLEAVE_DAMAGE);
         if (!damaged) {
            return false;
         } else {
            // The knockback direction is the horizontal offset from the NPC to the target, so the
            // target is pushed away regardless of any height difference.
            Vector3d away = target.func_213303_ch().func_178788_d(npc.func_213303_ch());
            Vector3d horizontal = new Vector3d(away.field_72450_a, 0.0D, away.field_72449_c);
            // Overlapping positions: push along the NPC's facing instead
            if (horizontal.func_189985_c() < 1.0E-8D) {
               horizontal = Vector3d.func_189986_a(0.0F, npc.field_70177_z);
            }

            // Whatever the offset length, the push is rescaled to a fixed horizontal strength of
            // 1.25 plus an upward 0.28.
            horizontal = horizontal.func_72432_b().func_186678_a(MADARA_SWORD_KNOCKBACK);
            target.func_70024_g(horizontal.field_72450_a, 0.28D, horizontal.field_72449_c);
            target.field_70133_I = true;
            world.func_195598_a(ParticleTypes.field_197603_N, target.func_226277_ct_(), target.func_226278_cu_() + (double)target.func_213302_cg() * 0.55D, target.func_226281_cx_(), 10, 1.2D, 0.7D, 1.2D, 0.02D);
            world.func_195598_a(ParticleTypes.field_197614_g, target.func_226277_ct_(), target.func_226278_cu_() + (double)target.func_213302_cg() * 0.55D, target.func_226281_cx_(), 22, 0.8D, 0.65D, 0.8D, 0.08D);
            world.func_184148_a(null, target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_(), SoundEvents.field_187730_dW, SoundCategory.HOSTILE, 1.35F, 0.72F);
            return true;
         }
      }
   }
}
