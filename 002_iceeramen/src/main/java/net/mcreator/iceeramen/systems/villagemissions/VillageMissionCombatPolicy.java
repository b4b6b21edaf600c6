/*
 * Decides whether one combatant in a village mission may damage another, and whether that hit
 * counts toward the mission. Callers describe each side with participant, privateMissionContent or
 * worldEntity. Participant pairs follow competitive rules, pairs with no private content pass
 * freely, and private content only fights within its own instance after team and village filters.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.UUID;

final class VillageMissionCombatPolicy {
   enum MissionTeam {
      NONE,
      PARTICIPANT,
      ALLIED,
      HOSTILE
   }

   private enum Role {
      PARTICIPANT,
      PRIVATE_MISSION_CONTENT,
      WORLD_ENTITY
   }

   /**
    * The constructor turns a null team into NONE and a null village into the empty string, so
    * later checks never see null there.
    */
   static final class Combatant {
      private final Role role;
      private final UUID instanceId;
      private final MissionTeam team;
      private final String village;
      private final boolean competitiveMission;
      private final boolean activeParticipant;

      private Combatant(Role role, UUID instanceId, MissionTeam team, String village, boolean competitiveMission, boolean activeParticipant) {
         this.role = role;
         this.instanceId = instanceId;
         this.team = team == null ? MissionTeam.NONE : team;
         this.village = village == null ? "" : village;
         this.competitiveMission = competitiveMission;
         this.activeParticipant = activeParticipant;
      }
   }

   private VillageMissionCombatPolicy() {
   }

   static Combatant participant(UUID instanceId, String village, boolean competitiveMission, boolean activeParticipant) {
      return new Combatant(Role.PARTICIPANT, instanceId, MissionTeam.PARTICIPANT, village, competitiveMission, activeParticipant);
   }

   static Combatant privateMissionContent(UUID instanceId, MissionTeam team, String village) {
      return new Combatant(Role.PRIVATE_MISSION_CONTENT, instanceId, team, village, false, false);
   }

   static Combatant worldEntity() {
      return new Combatant(Role.WORLD_ENTITY, null, MissionTeam.NONE, "", false, false);
   }

   static boolean canDamage(Combatant attacker, Combatant target) {
      if (attacker == null || target == null) {
         return false;
      }
      if (attacker.role == Role.PARTICIPANT && target.role == Role.PARTICIPANT) {
         return canParticipantsDamageEachOther(attacker, target);
      }
      if (attacker.role != Role.PRIVATE_MISSION_CONTENT && target.role != Role.PRIVATE_MISSION_CONTENT) {
         // Pairs without private mission content are not isolated by this policy.
         return true;
      }
      // At least one side is now private content, so the hit is allowed only between combatants
      // that share the same non-null instance.
      if (!sameInstance(attacker, target)) {
         return false;
      }
      // ALLIED content and participants or other allies never hurt each other in either direction;
      // ALLIED against HOSTILE falls through to the village check.
      if (attacker.team == MissionTeam.ALLIED && isParticipantOrAllied(target.team)
            || target.team == MissionTeam.ALLIED && isParticipantOrAllied(attacker.team)) {
         return false;
      }
      if (attacker.team == MissionTeam.HOSTILE && target.team == MissionTeam.HOSTILE) {
         return false;
      }
      // An attacker from village north may hit a target from south but not one from north; an
      // attacker with an empty village passes this check.
      return attacker.village.isEmpty() || !attacker.village.equals(target.village);
   }

   static boolean countsAsMissionContribution(Combatant attacker, Combatant target) {
      // Only allowed hits within the same mission instance count.
      if (!sameInstance(attacker, target) || !canDamage(attacker, target)) {
         return false;
      }
      // Example: two participants in one non-competitive instance may hurt each other, but the hit
      // does not count because the attacker is not competitive.
      return target.role == Role.PRIVATE_MISSION_CONTENT
            || attacker.role == Role.PARTICIPANT
            && target.role == Role.PARTICIPANT
            && attacker.competitiveMission;
   }

   private static boolean canParticipantsDamageEachOther(Combatant attacker, Combatant target) {
      if (!sameInstance(attacker, target)) {
         return true;
      }
      if (!attacker.competitiveMission && !target.competitiveMission) {
         return true;
      }
      // Within one instance where either side is competitive, both must be competitive and active,
      // with distinct non-empty villages. Active north against active south passes; an inactive
      // side or a shared village blocks the hit.
      return attacker.competitiveMission
            && target.competitiveMission
            && attacker.activeParticipant
            && target.activeParticipant
            && !attacker.village.isEmpty()
            && !target.village.isEmpty()
            && !attacker.village.equals(target.village);
   }

   private static boolean sameInstance(Combatant first, Combatant second) {
      // A missing instance id never matches.
      return first != null && second != null && first.instanceId != null && first.instanceId.equals(second.instanceId);
   }

   private static boolean isParticipantOrAllied(MissionTeam team) {
      return team == MissionTeam.PARTICIPANT || team == MissionTeam.ALLIED;
   }
}
