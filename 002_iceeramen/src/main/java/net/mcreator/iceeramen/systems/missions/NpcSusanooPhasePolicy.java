/*
 * Checks the Susanoo values an NPC currently reports against what its template declares for the
 * active combat phase. It yields an immutable State only when they agree and the declared stage
 * and type are supported. The entity overload reads the values from the NPC and hands them to the
 * template overload, and the combat policy relies on a null result to refuse Susanoo behaviour.
 */
package net.mcreator.iceeramen.systems.missions;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.mcreator.iceeramen.systems.progression.SusanooStageThreeRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooType;

public final class NpcSusanooPhasePolicy {
   private NpcSusanooPhasePolicy() {
   }

   @Nullable
   public static State resolve(ShinobiNpcEntity.CustomEntity npc) {
      if (npc == null) {
         return null;
      } else {
         try {
            return resolve(npc.getTemplate(), npc.getCombatPhaseNumber(), npc.getSusanooStage(), npc.getSusanooType(), npc.getSusanooColorRgb());
         } catch (RuntimeException invalidTemplateState) {
            return null;
         }
      }
   }

   @Nullable
   public static State resolve(ShinobiNpcTemplate template, int synchronizedPhaseNumber, int synchronizedStage, @Nullable SusanooType synchronizedType, int synchronizedColorRgb) {
      if (template != null && synchronizedPhaseNumber >= 1 && synchronizedPhaseNumber <= template.getCombatPhases().size()) {
         NpcCombatPhase phase = template.getCombatPhase(synchronizedPhaseNumber);
         int declaredStage = phase.getSusanooStage();
         SusanooType declaredType = phase.getSusanooType();
         // The synchronized values must match what the template declares for this phase
         if (isSupported(declaredStage, declaredType) && synchronizedStage == declaredStage && synchronizedType == declaredType && synchronizedColorRgb == phase.getSusanooColorRgb()) {
            return new State(synchronizedPhaseNumber, declaredStage, declaredType, phase.getSusanooColorRgb());
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   private static boolean isSupported(int stage, @Nullable SusanooType type) {
      // Stages outside 1 to 5 and a null type are unsupported. Stages 1 and 2 need no rig profile;
      // stage 3 asks the stage-three profile, and stages 4 and 5 ask the piloted profiles.
      if (type != null && stage >= 1 && stage <= 5) {
         if (stage <= 2) {
            return true;
         } else {
            return stage == 3 ? SusanooStageThreeRigProfile.isSupported(type) : SusanooPilotedRigProfiles.isSupported(type, stage);
         }
      } else {
         return false;
      }
   }

   public static final class State {
      private final int phaseNumber;
      private final int stage;
      private final SusanooType type;
      private final int colorRgb;

      /**
       * The constructor is private, so every State comes from resolve and has passed its checks.
       */
      private State(int phaseNumber, int stage, SusanooType type, int colorRgb) {
         this.phaseNumber = phaseNumber;
         this.stage = stage;
         this.type = type;
         this.colorRgb = colorRgb;
      }

      public int getPhaseNumber() {
         return this.phaseNumber;
      }

      public int getStage() {
         return this.stage;
      }

      public SusanooType getType() {
         return this.type;
      }

      public int getColorRgb() {
         return this.colorRgb;
      }
   }
}
