/*
 * Decides whether a shinobi NPC counts as the Madara boss in a Madara-type Susanoo phase, and what
 * that allows: a stage-four sword cleave and Susanoo damage reduction. Both a live NPC and a
 * template id plus phase number can be checked. Each path resolves a phase state through the phase
 * policy and keeps it only when the template id matches the boss id and the state's type is
 * MADARA; otherwise it returns null.
 */
package net.mcreator.iceeramen.systems.missions;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponDefinition;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.util.DamageSource;

public final class NpcSusanooCombatPolicy {
   private NpcSusanooCombatPolicy() {
   }

   @Nullable
   public static NpcSusanooPhasePolicy.State resolveMadaraState(ShinobiNpcEntity.CustomEntity npc) {
      // Any other template id, including null, yields null before the phase policy is consulted.
      if (npc != null && "enhanced_clan_boss_madara".equals(npc.getTemplateId())) {
         NpcSusanooPhasePolicy.State state = NpcSusanooPhasePolicy.resolve(npc);
         return state != null && state.getType() == SusanooType.MADARA ? state : null;
      } else {
         return null;
      }
   }

   @Nullable
   public static NpcSusanooPhasePolicy.State resolveMadaraState(String templateId, int phaseNumber) {
      if (!"enhanced_clan_boss_madara".equals(templateId)) {
         return null;
      } else {
         ShinobiNpcTemplate template;
         // A lookup that throws is treated the same as an unknown template.
         try {
            template = ShinobiNpcTemplateRegistry.find(templateId);
         } catch (RuntimeException invalidTemplateId) {
            return null;
         }

         // Phase numbers are 1-based, so 0 or a number past the last declared phase yields null.
         if (template != null && phaseNumber >= 1 && phaseNumber <= template.getCombatPhases().size()) {
            NpcCombatPhase phase = template.getCombatPhase(phaseNumber);
            // The phase's own declared values are fed in as the synchronized values, so this path
            // checks the template alone.
            NpcSusanooPhasePolicy.State state = NpcSusanooPhasePolicy.resolve(template, phaseNumber, phase.getSusanooStage(), phase.getSusanooType(), phase.getSusanooColorRgb());
            return state != null && state.getType() == SusanooType.MADARA ? state : null;
         } else {
            return null;
         }
      }
   }

   public static boolean canUseMadaraStageFourSword(ShinobiNpcEntity.CustomEntity npc) {
      NpcSusanooPhasePolicy.State state = resolveMadaraState(npc);
      return state != null && canUseMadaraStageFourSword(state);
   }

   public static boolean canUseMadaraStageFourSword(String templateId, int phaseNumber) {
      NpcSusanooPhasePolicy.State state = resolveMadaraState(templateId, phaseNumber);
      return state != null && canUseMadaraStageFourSword(state);
   }

   private static boolean canUseMadaraStageFourSword(NpcSusanooPhasePolicy.State state) {
      if (state.getStage() == 4 && state.getType() == SusanooType.MADARA) {
         // The weapon must be a single sword whose minimum active stage is at most 4; any other
         // weapon kind returns false.
         SusanooWeaponDefinition weapon = SusanooWeaponRegistry.resolve(state.getType(), SusanooWeaponRegistry.stageForRequirement("susanoo_weapon_stage_4"));
         return weapon != null && weapon.isSword() && weapon.getKind() == SusanooWeaponDefinition.Kind.SINGLE_SWORD && weapon.getMinimumActiveStage() <= state.getStage();
      } else {
         return false;
      }
   }

   public static float applyMadaraDefense(String templateId, int phaseNumber, DamageSource source, float incomingDamage) {
      // NaN, infinities and negative values throw. For example, 10.0 for a non-Madara template
      // returns 10.0 unchanged; reduction needs both a Madara state and a source the Susanoo
      // system can reduce.
      if (Float.isFinite(incomingDamage) && !(incomingDamage < 0.0F)) {
         NpcSusanooPhasePolicy.State state = resolveMadaraState(templateId, phaseNumber);
         return state != null && SusanooModeSystem.canReduceDamage(source) ? SusanooModeSystem.applyDamageReduction(incomingDamage, state.getStage()) : incomingDamage;
      } else {
         throw new IllegalArgumentException("NPC Susanoo incoming damage must be finite and non-negative.");
      }
   }
}
