/*
 * Keeps hostile facility defenders tied to one defense attempt and decides, on every combat tick
 * and every damage event, whether each may still act. bind stamps the NPC's persistent data with
 * the objective's kind, structure, root, owner, generation, start tick and attacking village.
 * prepareCombatTick re-resolves the live objective from those tags and then removes, freezes,
 * leashes, recalls or retargets the defender. damagePermission applies the same binding and
 * participant rules to hits in both directions. Stormsteel defenders are handed to their own
 * controller at each public entry point. Tick cursors kept in the NPC's tags rate-limit path
 * planning, diagnostics and authority checks.
 */
package net.mcreator.iceeramen.systems.facilitydefense;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.config.FacilityDefenseConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityService;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityWorldData;
import net.mcreator.iceeramen.systems.facilities.StormsteelDefenderJutsuPacing;
import net.mcreator.iceeramen.systems.facilities.StormsteelFacilityDefenderControl;
import net.mcreator.iceeramen.systems.facilities.VillageFacilityDamagePolicy;
import net.mcreator.iceeramen.systems.missions.NpcModernJutsuAdapters;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.pasture.PastureService;
import net.mcreator.iceeramen.systems.pasture.PastureWorldData;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionChunkSafety;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Persistent controller for the hostile NPC lifetime of a facility defender.
 *
 * <p>The controller owns target selection, the configured pursuit leash,
 * orphan cleanup, and delegation to the Stormsteel defender controller.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class FacilityDefenseActorControl {
   /**
    * Encounter type that marks a generic defender; isFacilityDefenseEncounterType also accepts the
    * Stormsteel variant.
    */
   public static final String ENCOUNTER_TYPE = "facility_defender";

   /**
    * Persistent-data keys written by bind; because the binding lives on the entity, it is read
    * back after reloads and compared against the live objective on every tick.
    */
   private static final String KIND = "IceeFacilityDefenseKind";
   private static final String STRUCTURE_ID = "IceeFacilityDefenseId";
   private static final String ROOT = "IceeFacilityDefenseRoot";
   private static final String OWNER = "IceeFacilityDefenseOwner";
   private static final String GENERATION = "IceeFacilityDefenseGeneration";
   private static final String STARTED_AT = "IceeFacilityDefenseStartedAt";
   private static final String ATTACKING_VILLAGE =
        "IceeFacilityDefenseAttackingVillage";
   private static final String TIER = "IceeFacilityDefenseTier";
   private static final String WAVE = "IceeFacilityDefenseWave";
   private static final String ROLE = "IceeFacilityDefenseRole";
   private static final String BOSS = "IceeFacilityDefenseBoss";
   private static final String HOME = "IceeFacilityDefenseHome";
   /**
    * Tick cursors consumed by elapsedCursor: when the defender first lost its objective, and when
    * it first stood outside the leash.
    */
   private static final String ORPHANED_SINCE =
        "IceeFacilityDefenseOrphanedSince";
   private static final String RETURNING_SINCE =
        "IceeFacilityDefenseReturningSince";
   /**
    * Earliest tick at which navigateHome may plan another path; it is pushed 40 ticks ahead each
    * time one is planned.
    */
   private static final String NEXT_RETURN_PATH_AT =
        "IceeFacilityDefenseNextReturnPathAt";
   /**
    * Set by disengage so its costly cleanup runs once per disengagement; cleared when
    * prepareCombatTick finds a target again.
    */
   private static final String DISENGAGED = "IceeFacilityDefenseDisengaged";
   private static final String LAST_CLEANUP_REASON =
        "IceeFacilityDefenseCleanupReason";
   private static final String LAST_DIAGNOSTIC_AT =
        "IceeFacilityDefenseDiagnosticAt";
   private static final String LAST_DIAGNOSTIC_REASON =
        "IceeFacilityDefenseDiagnosticReason";
   /**
    * Cached result of hasPersistedAttemptAuthority and the tick it was computed, used only while
    * the root chunk is unloaded and cleared as soon as an objective resolves.
    */
   private static final String PERSISTED_AUTHORITY_CHECKED_AT =
        "IceeFacilityDefenseAuthorityCheckedAt";
   private static final String PERSISTED_AUTHORITY_VALID =
        "IceeFacilityDefenseAuthorityValid";

   /**
    * Type ids given to the typed key checks, so a key counts as present only when it was stored
    * with the expected type.
    */
   private static final int TAG_BYTE = 1;
   private static final int TAG_LONG = 4;
   private static final int TAG_STRING = 8;
   /**
    * An objective observed more than this many ticks ago counts as unavailable: observed at 1000,
    * it still resolves at 1100 but not at 1101.
    */
   private static final long CONTEXT_STALE_TICKS = 100L;
   private static final long DIAGNOSTIC_INTERVAL_TICKS = 100L;
   private static final long PERSISTED_AUTHORITY_RECHECK_TICKS = 100L;

   private FacilityDefenseActorControl() {
   }

   /**
    * All of encounter type, structure id, root and kind must be present, so an NPC with a partial
    * tag set is not treated as a generic defender and is ignored by every generic path.
    */
   public static boolean isGenericDefender(@Nullable Entity entity) {
      return entity instanceof ShinobiNpcEntity.CustomEntity
           && ENCOUNTER_TYPE.equals(
                ((ShinobiNpcEntity.CustomEntity) entity).getEncounterType())
           && entity.getPersistentData().func_186855_b(STRUCTURE_ID)
           && entity.getPersistentData().func_150297_b(ROOT, TAG_LONG)
           && entity.getPersistentData().func_150297_b(KIND, TAG_STRING);
   }

   /**
    * Admits both defender families; used where either one should be treated as a defender, such as
    * refusing damage between two defenders.
    */
   public static boolean isDefender(@Nullable Entity entity) {
      return isGenericDefender(entity)
           || StormsteelFacilityDefenderControl.isDefender(entity);
   }

   public static boolean isFacilityDefenseEncounterType(String value) {
      return ENCOUNTER_TYPE.equals(value)
           || "stormsteel_facility_defender".equals(value);
   }

   /**
    * Rejects a missing or inactive objective outright. Tier and wave are clamped to at least 1, so
    * 0 or -3 are stored as 1, and a null role becomes "defender". HOME is the position at bind
    * time and becomes the first recall candidate. The tags must be written before
    * reconcileAppearance runs, because it bails out unless isGenericDefender already sees the
    * kind, structure and root. The team id joins kind and structure id, so every defender of one
    * structure shares a team.
    */
   static void bind(ShinobiNpcEntity.CustomEntity npc,
                    FacilityDefenseObjective objective, int rosterTier,
                    int wave, String role, boolean boss) {
      if (npc == null || objective == null || !objective.isActive()) {
         throw new IllegalArgumentException(
              "A generic facility defender requires an active objective.");
      }
      CompoundNBT tag = npc.getPersistentData();
      tag.func_74778_a(KIND, objective.getKind().getSerializedName());
      tag.func_186854_a(STRUCTURE_ID, objective.getStructureId());
      tag.func_74772_a(ROOT, objective.getRoot().func_218275_a());
      tag.func_74778_a(OWNER, objective.getOwnerIdentity());
      tag.func_74772_a(GENERATION, objective.getDefenseGeneration());
      tag.func_74772_a(STARTED_AT, objective.getAttemptStartedAtGameTick());
      tag.func_74778_a(ATTACKING_VILLAGE, objective.getAttackingVillageId());
      tag.func_74768_a(TIER, Math.max(1, rosterTier));
      tag.func_74768_a(WAVE, Math.max(1, wave));
      tag.func_74778_a(ROLE, role == null ? "defender" : role);
      tag.func_74757_a(BOSS, boss);
      tag.func_74772_a(HOME, npc.func_233580_cy_().func_218275_a());
      npc.setEncounterTeamId("facility-defense:" + objective.getKind()
           .getSerializedName() + ":" + objective.getStructureId());
      npc.func_110163_bv();
      FacilityDefenderBalancePolicy.reconcileMaximumHealth(npc);
      reconcileAppearance(npc, objective.getOwnerIdentity());
      StormsteelDefenderJutsuPacing.onDefenderBound(
           npc, npc.field_70170_p.func_82737_E());
   }

   /**
    * Reapplies the owner-derived appearance after a combat-phase visual
    * transition.
    */
   public static void onCombatPhaseVisualApplied(
        ShinobiNpcEntity.CustomEntity npc) {
      // Only ordinary defenders are re-skinned here; hired bosses keep their name-based
      // appearance, and defenders without a stored owner are left alone.
      if (!isGenericDefender(npc) || isHiredBoss(npc)) {
         return;
      }
      CompoundNBT tag = npc.getPersistentData();
      if (!tag.func_150297_b(OWNER, TAG_STRING)) {
         return;
      }
      reconcileAppearance(npc, tag.func_74779_i(OWNER));
   }

   /**
    * Compares the parsed stored kind by identity and the stored structure id; a kind string that
    * fails to parse never equals the non-null requested kind.
    */
   public static boolean claimsStructure(ShinobiNpcEntity.CustomEntity npc,
                                         FacilityDefenseObjective.Kind kind,
                                         UUID structureId) {
      if (!isGenericDefender(npc) || kind == null || structureId == null) {
         return false;
      }
      CompoundNBT tag = npc.getPersistentData();
      return kind == FacilityDefenseObjective.Kind.parse(
           tag.func_74779_i(KIND))
           && structureId.equals(tag.func_186857_a(STRUCTURE_ID));
   }

   /**
    * Resolves the objective from the NPC's own tags rather than from the caller's arguments, so a
    * stale, inactive or re-attempted objective fails even when the kind, structure and owner
    * passed in match.
    */
   public static boolean isAlignedDefender(@Nullable LivingEntity entity,
                                           FacilityDefenseObjective.Kind kind,
                                           UUID structureId,
                                           String ownerIdentity) {
      if (!(entity instanceof ShinobiNpcEntity.CustomEntity)
           || ownerIdentity == null
           || !(entity.field_70170_p instanceof ServerWorld)) {
         return false;
      }
      ShinobiNpcEntity.CustomEntity npc =
           (ShinobiNpcEntity.CustomEntity) entity;
      ServerWorld world = (ServerWorld) entity.field_70170_p;
      FacilityDefenseObjective objective = resolveObjective(
           world, npc, world.func_82737_E());
      return objective != null
           && objective.isActive()
           && isBoundTo(npc, objective)
           && claimsStructure(npc, kind, structureId)
           && npc.getPersistentData().func_150297_b(OWNER, TAG_STRING)
           && ownerIdentity.equals(
                npc.getPersistentData().func_74779_i(OWNER));
   }

   /**
    * Exact-attempt check: owner, defense generation, attempt start tick and canonicalized
    * attacking village must all equal the objective's. A new generation or a restarted attempt
    * therefore unbinds every older defender, which prepareCombatTick then removes. An objective
    * with no attacking village binds nothing.
    */
   public static boolean isBoundTo(ShinobiNpcEntity.CustomEntity npc,
                                   FacilityDefenseObjective objective) {
      if (npc == null || objective == null
           || !claimsStructure(npc, objective.getKind(),
                objective.getStructureId())) {
         return false;
      }
      CompoundNBT tag = npc.getPersistentData();
      return tag.func_150297_b(OWNER, TAG_STRING)
           && objective.getOwnerIdentity().equals(
                tag.func_74779_i(OWNER))
           && tag.func_150297_b(GENERATION, TAG_LONG)
           && tag.func_74763_f(GENERATION)
                == objective.getDefenseGeneration()
           && tag.func_150297_b(STARTED_AT, TAG_LONG)
           && tag.func_74763_f(STARTED_AT)
                == objective.getAttemptStartedAtGameTick()
           && tag.func_150297_b(ATTACKING_VILLAGE, TAG_STRING)
           && objective.getAttackingVillageId() != null
           && objective.getAttackingVillageId().equals(
                FacilityDefenseController.canonicalAttackingVillage(
                     tag.func_74779_i(ATTACKING_VILLAGE)));
   }

   /**
    * Returns true only when the NPC's combat AI may run this tick; non-defenders always pass. For
    * a generic defender it checks, in order, config retirement, objective resolution with
    * unloaded-root grace, exact binding, the leash and return teleport, and finally target upkeep.
    */
   public static boolean prepareCombatTick(
        ShinobiNpcEntity.CustomEntity npc) {
      boolean stormsteelDefender =
           StormsteelFacilityDefenderControl.isDefender(npc);
      boolean genericDefender = isGenericDefender(npc);
      // Turning defense off in config retires live generic defenders on their next tick instead of
      // leaving them in the world.
      if (genericDefender && !FacilityDefenseConfig.enabled()) {
         npc.func_70624_b(null);
         removeWithReason(npc, "facility_npc_defense_retired");
         return false;
      }
      if (stormsteelDefender || genericDefender) {
         FacilityDefenderBalancePolicy.reconcileMaximumHealth(npc);
      }
      if (stormsteelDefender) {
         return StormsteelFacilityDefenderControl.prepareCombatTick(npc);
      }
      if (!genericDefender) {
         return true;
      }
      // Client worlds, dead or already-removed NPCs do nothing and are not removed here.
      if (!(npc.field_70170_p instanceof ServerWorld)
           || !npc.func_70089_S() || npc.field_70128_L) {
         return false;
      }
      ServerWorld world = (ServerWorld) npc.field_70170_p;
      long now = world.func_82737_E();
      FacilityDefenseObjective objective =
           resolveObjective(world, npc, now);
      // With no fresh objective the defender always stands down; the only question is whether it
      // is kept or counted toward removal.
      if (objective == null) {
         disengage(npc);
         boolean rootUnavailable =
              isIndexedRootTemporarilyUnavailable(world, npc);
         // While the root chunk is unloaded, keep the defender inert as long
         // as the persisted attempt still authorizes it; otherwise remove it
         // once the configured grace period has passed.
         if (rootUnavailable
              && hasCachedPersistedAttemptAuthority(world, npc, now)) {
            npc.getPersistentData().func_82580_o(ORPHANED_SINCE);
            npc.func_213317_d(Vector3d.field_186680_a);
            return false;
         }
         if (rootUnavailable) {
            diagnoseGeneric(npc, "unloaded_root_attempt_not_authoritative");
         }
         // The first call starts the ORPHANED_SINCE cursor; with a grace of 200 ticks starting at
         // tick 5000, removal happens at tick 5200 at the earliest.
         if (elapsedCursor(npc.getPersistentData(), ORPHANED_SINCE, now,
              FacilityDefenseConfig.inactiveDefenderGraceTicks())) {
            removeWithReason(npc, "objective_unavailable_or_stale");
         }
         return false;
      }
      // Resolving successfully resets the orphan cursor, so a defender that briefly lost its
      // objective starts a full grace period next time.
      npc.getPersistentData().func_82580_o(ORPHANED_SINCE);
      // A resolved objective supersedes any cached persisted-authority verdict.
      npc.getPersistentData().func_82580_o(PERSISTED_AUTHORITY_CHECKED_AT);
      npc.getPersistentData().func_82580_o(PERSISTED_AUTHORITY_VALID);
      // A mismatched binding means a newer attempt, owner or village now owns the structure, so
      // the defender is removed at once rather than after a grace period.
      if (!isBoundTo(npc, objective)) {
         disengage(npc);
         removeWithReason(npc, "objective_owner_or_attempt_changed");
         return false;
      }

      reconcileAppearance(npc, objective.getOwnerIdentity());
      FacilityDefenseBossRuntime.tick(world, npc, objective);

      // Squared distance to a point half a block inside the root block's centre and one block
      // above it.
      double distanceSq = npc.func_70092_e(
           objective.getRoot().func_177958_n() + 0.5D,
           objective.getRoot().func_177956_o() + 1.0D,
           objective.getRoot().func_177952_p() + 0.5D);
      // The leash is the smaller of the two configured radii; with defense 48 and leash 32 the
      // threshold is 32, compared as 1024 against the squared distance.
      double returnRadius = Math.min(
           FacilityDefenseConfig.defenseRadiusBlocks(),
           FacilityDefenseConfig.leashRadiusBlocks());
      if (distanceSq > returnRadius * returnRadius) {
         disengage(npc);
         navigateHome(world, npc, objective, now);
         // Teleport back once the defender has stayed outside the leash
         // longer than the configured return delay.
         if (elapsedCursor(npc.getPersistentData(), RETURNING_SINCE, now,
              FacilityDefenseConfig.defenderReturnDelayTicks())) {
            if (recall(world, npc, objective)) {
               npc.getPersistentData().func_82580_o(RETURNING_SINCE);
            } else {
               // No usable recall destination; restart the delay.
               npc.getPersistentData().func_74772_a(RETURNING_SINCE, now);
            }
         }
         return false;
      }
      // Back inside the leash, the return cursor is dropped so a later excursion starts its delay
      // from zero.
      npc.getPersistentData().func_82580_o(RETURNING_SINCE);

      // A held target is revalidated each tick and a new one is searched only once the old one is
      // gone or ineligible, so the defender keeps its target instead of switching to the nearest.
      LivingEntity current = npc.func_70638_az();
      if (!isEligiblePursuitTarget(current, world, objective)) {
         npc.func_70624_b(null);
         current = null;
      }
      if (current == null) {
         npc.func_70624_b(selectTarget(world, npc, objective));
      }
      // No eligible target means standing down and walking home; the diagnostic is logged only
      // when the objective is inactive, the case where only participants or fresh sessions are
      // eligible.
      if (npc.func_70638_az() == null) {
         disengage(npc);
         if (!objective.isActive()) {
            diagnoseGeneric(npc,
                 "stand_down_waiting_for_recorded_or_fresh_participant");
         }
         navigateHome(world, npc, objective, now);
         return false;
      }
      // Clearing the flag re-arms disengage so its full cleanup runs again the next time the
      // defender stands down.
      npc.getPersistentData().func_82580_o(DISENGAGED);
      return true;
   }

   /**
    * Generic defenders report their structure id, so every defender of one structure shares a
    * coordination source; NPCs that are not defenders get null.
    */
   @Nullable
   public static UUID coordinationSourceId(
        ShinobiNpcEntity.CustomEntity npc) {
      if (StormsteelFacilityDefenderControl.isDefender(npc)) {
         return StormsteelFacilityDefenderControl.coordinationSourceId(npc);
      }
      return isGenericDefender(npc)
           ? npc.getPersistentData().func_186857_a(STRUCTURE_ID) : null;
   }

   /**
    * Only Stormsteel defenders react to offensive actions; for generic defenders this does
    * nothing.
    */
   public static void onOffensiveAction(
        ShinobiNpcEntity.CustomEntity npc,
        LivingEntity target) {
      if (StormsteelFacilityDefenderControl.isDefender(npc)) {
         StormsteelFacilityDefenderControl.onOffensiveAction(npc, target);
      }
   }

   /**
    * Generic diagnostics go out only with debug logging on, and diagnoseGeneric rate-limits them
    * further.
    */
   public static void diagnoseCombatDelay(
        ShinobiNpcEntity.CustomEntity npc, String reason) {
      if (StormsteelFacilityDefenderControl.isDefender(npc)) {
         StormsteelFacilityDefenderControl.diagnoseCombatDelay(npc, reason);
      } else if (isGenericDefender(npc)
           && FacilityDefenseConfig.debugLogging()) {
         diagnoseGeneric(npc, reason);
      }
   }

   /**
    * Null leaves the decision to other handlers; the Stormsteel controller decides only when
    * neither entity is a generic defender. Once a generic defender is involved the answer is
    * always TRUE or FALSE. The other party is reduced to a responsible entity, preferring the
    * online player that party relations resolve and otherwise the resolved living entity.
    */
   @Nullable
   public static Boolean damagePermission(Entity attacker, Entity target) {
      // Pairs without a generic defender are decided by the Stormsteel
      // controller.
      boolean genericAttacker = isGenericDefender(attacker);
      boolean genericTarget = isGenericDefender(target);
      if (!genericAttacker && !genericTarget) {
         return StormsteelFacilityDefenderControl.damagePermission(attacker,
              target);
      }
      // Missing entities, client worlds and pairs in different worlds are refused outright.
      if (attacker == null || target == null
           || attacker.field_70170_p == null
           || attacker.field_70170_p.field_72995_K
           || attacker.field_70170_p != target.field_70170_p
           || !(attacker.field_70170_p instanceof ServerWorld)) {
         return Boolean.FALSE;
      }
      if (isDefender(attacker) && isDefender(target)) {
         return Boolean.FALSE;
      }

      ServerWorld world = (ServerWorld) attacker.field_70170_p;
      ShinobiNpcEntity.CustomEntity defender =
           (ShinobiNpcEntity.CustomEntity)
                (genericAttacker ? attacker : target);
      Entity other = genericAttacker ? target : attacker;
      // A pet, projectile or party member is attributed to its responsible player when party
      // relations can resolve one.
      UUID responsiblePlayer =
           ShinobiPartyRelations.resolveResponsiblePlayerId(other, world);
      ServerPlayerEntity responsibleOnlinePlayer =
           responsiblePlayer == null
                || world.func_73046_m() == null
                ? null
                : world.func_73046_m().func_184103_al()
                     .func_177451_a(responsiblePlayer);
      LivingEntity responsible = responsibleOnlinePlayer != null
           ? responsibleOnlinePlayer
           : ShinobiPartyRelations.resolveResponsibleLivingEntity(other,
                world);
      FacilityDefenseObjective objective = resolveObjective(
           world, defender, world.func_82737_E());
      if (responsible == null || !responsible.func_70089_S()
           || responsible instanceof ServerPlayerEntity
                && ((ServerPlayerEntity) responsible).func_175149_v()) {
         return Boolean.FALSE;
      }
      // Damage in either direction needs a responsible entity belonging to some village; a
      // villageless attacker or target is always refused.
      VillageMissionTypes.VillageId village =
           MiningFacilityVillageAccess.village(responsible, world);
      String villageId = village == null ? null : village.name();
      if (villageId == null) {
         return Boolean.FALSE;
      }
      boolean damagePolicyAllows =
           VillageFacilityDamagePolicy.allowsDamage(
                world, responsiblePlayer);
      if (!damagePolicyAllows) {
         diagnoseGeneric(defender, "damage_policy_rejected");
         return Boolean.FALSE;
      }
      // With no resolved objective, only incoming, player-attributed damage is considered, and
      // only while the root chunk is unloaded and the player's village matches the defender's
      // recorded attacking village. A fresh hostile session passes a null required participant, so
      // only the persisted attempt itself is checked; otherwise the player must be a recorded
      // participant of that attempt.
      if (objective == null) {
         if (!genericAttacker && responsiblePlayer != null
              && isIndexedRootTemporarilyUnavailable(world, defender)
              && defender.getPersistentData().func_150297_b(
                   ATTACKING_VILLAGE, TAG_STRING)
              && villageId.equals(
                   FacilityDefenseController.canonicalAttackingVillage(
                        defender.getPersistentData().func_74779_i(
                             ATTACKING_VILLAGE)))) {
            // With the root unloaded, admit incoming damage only from the
            // recorded participant or a fresh same-attempt hostile session.
            boolean freshHostileSession =
                 hasFreshHostileSessionIdentity(
                      world, defender, responsiblePlayer, villageId);
            boolean admitted = hasPersistedAttemptAuthority(
                 world, defender, world.func_82737_E(),
                 freshHostileSession ? null : responsiblePlayer);
            if (!admitted) {
               diagnoseGeneric(defender,
                    "unloaded_root_missing_durable_participant_or_session");
            } else if (freshHostileSession) {
               diagnoseGeneric(defender,
                    "unloaded_root_fresh_session_reentry");
            }
            return admitted;
         }
         return Boolean.FALSE;
      }
      // The responsible party's village must be the village attacking this attempt.
      if (!villageId.equals(objective.getAttackingVillageId())) {
         return Boolean.FALSE;
      }
      // The defender must still be bound to this exact attempt.
      if (!isBoundTo(defender, objective)) {
         return Boolean.FALSE;
      }
      // Outgoing hits by a defender follow the same rules as target selection, so a defender can
      // damage only what it may also pursue.
      if (genericAttacker) {
         return isEligiblePursuitTarget(responsible, world, objective);
      }
      // A fresh session is looked up only for players who are not recorded participants, which
      // spares the online-player and session lookups for known participants.
      boolean recordedParticipant = responsiblePlayer != null
           && objective.hasParticipant(responsiblePlayer);
      boolean freshHostileSession =
           responsiblePlayer != null && !recordedParticipant
                && hasFreshHostileSession(
                     world, objective, responsiblePlayer, villageId);
      // The first three flags are already known to be true here; sending every flag through the
      // pure helper keeps the admission table in one place.
      boolean admitted = admitsIncomingDefenderDamage(damagePolicyAllows,
           villageId.equals(objective.getAttackingVillageId()),
           isBoundTo(defender, objective), responsiblePlayer != null,
           objective.isActive(), recordedParticipant, freshHostileSession);
      if (!admitted) {
         diagnoseGeneric(defender,
              "incoming_missing_participant_or_fresh_session");
      } else if (freshHostileSession) {
         diagnoseGeneric(defender, "incoming_fresh_session_reentry");
      }
      return admitted;
   }

   /**
    * Pure decision table. Policy, village match and exact binding are required first; then
    * player-attributed damage needs a recorded participant or a fresh session, while other damage
    * needs an active objective. For example, player-attributed, not recorded, fresh session gives
    * true; not player-attributed with an inactive objective gives false.
    */
   static boolean admitsIncomingDefenderDamage(
        boolean damagePolicyAllows, boolean attackingVillageMatches,
        boolean exactDefenderBinding, boolean playerAttributed,
        boolean objectiveActive, boolean recordedParticipant,
        boolean freshHostileSession) {
      if (!damagePolicyAllows || !attackingVillageMatches
           || !exactDefenderBinding) {
         return false;
      }
      // Player-attributed damage needs a recorded participant or a fresh
      // hostile session; other damage needs an active objective.
      return playerAttributed
           ? recordedParticipant || freshHostileSession
           : objectiveActive;
   }

   /**
    * Only an online player can hold a fresh session, so an offline or unresolved player gets
    * false. Mining objectives ask the mining service and every other kind asks the pasture
    * service.
    */
   private static boolean hasFreshHostileSession(
        ServerWorld world, FacilityDefenseObjective objective,
        UUID responsiblePlayerId, String attackingVillageId) {
      if (world == null || objective == null
           || responsiblePlayerId == null
           || world.func_73046_m() == null) {
         return false;
      }
      ServerPlayerEntity player = world.func_73046_m()
           .func_184103_al().func_177451_a(responsiblePlayerId);
      if (player == null) {
         return false;
      }
      long now = world.func_82737_E();
      return objective.getKind() == FacilityDefenseObjective.Kind.MINING
           ? MiningFacilityService.isFreshHostileDefenseSession(player,
                objective.getStructureId(), objective.getRoot(),
                attackingVillageId, now)
           : PastureService.isFreshHostileDefenseSession(player,
                objective.getStructureId(), objective.getRoot(),
                attackingVillageId, now);
   }

   /**
    * Same session test as above, but the structure, root and kind come from the defender's own
    * tags; used when no live objective could be resolved.
    */
   private static boolean hasFreshHostileSessionIdentity(
        ServerWorld world, ShinobiNpcEntity.CustomEntity defender,
        UUID responsiblePlayerId, String attackingVillageId) {
      if (world == null || defender == null
           || responsiblePlayerId == null
           || attackingVillageId == null
           || world.func_73046_m() == null) {
         return false;
      }
      CompoundNBT tag = defender.getPersistentData();
      FacilityDefenseObjective.Kind kind =
           FacilityDefenseObjective.Kind.parse(tag.func_74779_i(KIND));
      if (kind == null || !tag.func_186855_b(STRUCTURE_ID)
           || !tag.func_150297_b(ROOT, TAG_LONG)) {
         return false;
      }
      ServerPlayerEntity player = world.func_73046_m()
           .func_184103_al().func_177451_a(responsiblePlayerId);
      if (player == null) {
         return false;
      }
      UUID structureId = tag.func_186857_a(STRUCTURE_ID);
      BlockPos root = BlockPos.func_218283_e(tag.func_74763_f(ROOT));
      long now = world.func_82737_E();
      return kind == FacilityDefenseObjective.Kind.MINING
           ? MiningFacilityService.isFreshHostileDefenseSessionIdentity(
                player, structureId, root, attackingVillageId, now)
           : PastureService.isFreshHostileDefenseSessionIdentity(
                player, structureId, root, attackingVillageId, now);
   }

   /**
    * Checks the direct and indirect parts of a damage source; TRUE from either one admits the hit.
    */
   @Nullable
   public static Boolean damagePermission(@Nullable DamageSource source,
                                          Entity target) {
      if (source == null) {
         return null;
      }
      // Check both the true source and the immediate source; either one
      // admitting the damage is enough.
      Boolean trueSource = damagePermission(source.func_76346_g(), target);
      // When both parts are the same entity, the first verdict is reused instead of evaluating it
      // twice.
      Boolean immediate = source.func_76364_f() == source.func_76346_g()
           ? trueSource : damagePermission(source.func_76364_f(), target);
      if (Boolean.TRUE.equals(trueSource)
           || Boolean.TRUE.equals(immediate)) {
         return Boolean.TRUE;
      }
      // Null is returned only when neither part produced an opinion; any FALSE without a TRUE
      // becomes FALSE.
      return trueSource == null && immediate == null
           ? null : Boolean.FALSE;
   }

   /**
    * Runs at highest priority so generic defenders never leave the dimension their objective lives
    * in; Stormsteel defenders are not checked here.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void onDimensionTravel(
        EntityTravelToDimensionEvent event) {
      if (event != null && isGenericDefender(event.getEntity())) {
         event.setCanceled(true);
      }
   }

   /**
    * Drops the per-world state held by the boss runtime and the defense controller for the
    * unloading server world.
    */
   @SubscribeEvent
   public static void onWorldUnload(WorldEvent.Unload event) {
      if (event != null && event.getWorld() instanceof ServerWorld) {
         ServerWorld world = (ServerWorld) event.getWorld();
         FacilityDefenseBossRuntime.closeWorld(world);
         FacilityDefenseController.clearWorld(world);
      }
   }

   /**
    * Returns the controller's current objective only if it was observed within CONTEXT_STALE_TICKS
    * and not in the future; an objective stamped after now is treated as unavailable.
    */
   @Nullable
   private static FacilityDefenseObjective resolveObjective(
        ServerWorld world, ShinobiNpcEntity.CustomEntity npc, long now) {
      if (!isGenericDefender(npc)) {
         return null;
      }
      CompoundNBT tag = npc.getPersistentData();
      FacilityDefenseObjective.Kind kind =
           FacilityDefenseObjective.Kind.parse(tag.func_74779_i(KIND));
      if (kind == null || !tag.func_186855_b(STRUCTURE_ID)) {
         return null;
      }
      FacilityDefenseObjective objective = FacilityDefenseController.current(
           world, kind, tag.func_186857_a(STRUCTURE_ID));
      if (objective == null
           || objective.getObservedAtGameTick() > now
           || now - objective.getObservedAtGameTick()
                > CONTEXT_STALE_TICKS) {
         return null;
      }
      return objective;
   }

   /**
    * Reports whether the defender's root chunk is unloaded while its binding
    * is still the indexed current defense binding.
    */
   private static boolean isIndexedRootTemporarilyUnavailable(
        ServerWorld world, ShinobiNpcEntity.CustomEntity npc) {
      // Reads the root, structure and owner from the NPC's tags, so it works without a resolved
      // objective.
      if (world == null || !isGenericDefender(npc)) {
         return false;
      }
      CompoundNBT tag = npc.getPersistentData();
      FacilityDefenseObjective.Kind kind =
           FacilityDefenseObjective.Kind.parse(tag.func_74779_i(KIND));
      if (kind == null || !tag.func_186855_b(STRUCTURE_ID)
           || !tag.func_150297_b(ROOT, TAG_LONG)
           || !tag.func_150297_b(OWNER, TAG_STRING)) {
         return false;
      }
      // A fully available root chunk always gives false, so this test only applies while the root
      // is out of reach and the world data still indexes the same structure, root and owner
      // binding.
      BlockPos root = BlockPos.func_218283_e(tag.func_74763_f(ROOT));
      boolean rootFull =
           VillageMissionChunkSafety.isFullChunkAvailable(world, root);
      if (rootFull) {
         return false;
      }
      UUID structureId = tag.func_186857_a(STRUCTURE_ID);
      String owner = tag.func_74779_i(OWNER);
      boolean indexed = kind == FacilityDefenseObjective.Kind.MINING
           ? MiningFacilityWorldData.get(world)
                .isCurrentDefenseBinding(structureId, root, owner)
           : PastureWorldData.get(world)
                .isCurrentDefenseBinding(structureId, root, owner);
      return shouldRetainUnavailableObjective(indexed, rootFull);
   }

   /**
    * Checks the world data for the persisted attempt this defender was bound
    * to, optionally requiring a specific participant.
    */
   private static boolean hasPersistedAttemptAuthority(
        ServerWorld world, ShinobiNpcEntity.CustomEntity npc, long now,
        @Nullable UUID requiredParticipant) {
      // Requires all seven binding tags and a non-negative tick, then asks the mining or pasture
      // world data whether that exact attempt is still current within the inactive-defender grace,
      // optionally for a given participant.
      if (world == null || !isGenericDefender(npc) || now < 0L) {
         return false;
      }
      CompoundNBT tag = npc.getPersistentData();
      FacilityDefenseObjective.Kind kind =
           FacilityDefenseObjective.Kind.parse(tag.func_74779_i(KIND));
      if (kind == null || !tag.func_186855_b(STRUCTURE_ID)
           || !tag.func_150297_b(ROOT, TAG_LONG)
           || !tag.func_150297_b(OWNER, TAG_STRING)
           || !tag.func_150297_b(GENERATION, TAG_LONG)
           || !tag.func_150297_b(STARTED_AT, TAG_LONG)
           || !tag.func_150297_b(ATTACKING_VILLAGE, TAG_STRING)) {
         return false;
      }
      UUID structureId = tag.func_186857_a(STRUCTURE_ID);
      BlockPos root = BlockPos.func_218283_e(tag.func_74763_f(ROOT));
      String owner = tag.func_74779_i(OWNER);
      long generation = tag.func_74763_f(GENERATION);
      long startedAt = tag.func_74763_f(STARTED_AT);
      String attackingVillage = tag.func_74779_i(ATTACKING_VILLAGE);
      long maximumStandDownGrace =
           FacilityDefenseConfig.inactiveDefenderGraceTicks();
      return kind == FacilityDefenseObjective.Kind.MINING
           ? MiningFacilityWorldData.get(world)
                .isCurrentPersistedDefenseAttempt(structureId, root, owner,
                     generation, startedAt, attackingVillage, now,
                     maximumStandDownGrace, requiredParticipant)
           : PastureWorldData.get(world)
                .isCurrentPersistedDefenseAttempt(structureId, root, owner,
                     generation, startedAt, attackingVillage, now,
                     maximumStandDownGrace, requiredParticipant);
   }

   /**
    * Reuses the latest persisted-authority verdict while it is fresh and
    * otherwise rechecks and caches it.
    */
   private static boolean hasCachedPersistedAttemptAuthority(
        ServerWorld world, ShinobiNpcEntity.CustomEntity npc, long now) {
      // Both true and false verdicts are cached, so an unauthorized defender is also rechecked
      // only once per PERSISTED_AUTHORITY_RECHECK_TICKS window.
      CompoundNBT tag = npc.getPersistentData();
      if (tag.func_150297_b(PERSISTED_AUTHORITY_CHECKED_AT, TAG_LONG)
           && tag.func_150297_b(PERSISTED_AUTHORITY_VALID, TAG_BYTE)) {
         long checkedAt =
              tag.func_74763_f(PERSISTED_AUTHORITY_CHECKED_AT);
         if (isPersistedAuthorityCacheFresh(checkedAt, now,
              PERSISTED_AUTHORITY_RECHECK_TICKS)) {
            return tag.func_74767_n(PERSISTED_AUTHORITY_VALID);
         }
      }
      boolean valid = hasPersistedAttemptAuthority(
           world, npc, now, null);
      tag.func_74772_a(PERSISTED_AUTHORITY_CHECKED_AT, now);
      tag.func_74757_a(PERSISTED_AUTHORITY_VALID, valid);
      return valid;
   }

   /**
    * Fresh only for a non-negative check tick, a clock that has not gone backwards and a positive
    * interval; checked at 500 with interval 100, it is fresh at 599 and stale at 600.
    */
   static boolean isPersistedAuthorityCacheFresh(long checkedAt,
        long now, long recheckTicks) {
      return checkedAt >= 0L && now >= checkedAt && recheckTicks > 0L
           && now - checkedAt < recheckTicks;
   }

   /**
    * Retained only when the index still names this binding and the root chunk is unavailable.
    */
   static boolean shouldRetainUnavailableObjective(boolean indexedBindingValid,
        boolean rootFullChunkAvailable) {
      return indexedBindingValid && !rootFullChunkAvailable;
   }

   /**
    * Checks run in order: same world, alive, not an excluded player, belongs to the attacking
    * village, inside the grown structure bounds, then the participant rule when the objective is
    * inactive.
    */
   private static boolean isEligiblePursuitTarget(
        @Nullable LivingEntity target, ServerWorld world,
        FacilityDefenseObjective objective) {
      if (target == null || world == null || objective == null
           || target.field_70170_p != world
           || !target.func_70089_S()
           || target instanceof ServerPlayerEntity
                && ((ServerPlayerEntity) target).func_175149_v()) {
         return false;
      }
      VillageMissionTypes.VillageId village =
           MiningFacilityVillageAccess.village(target, world);
      if (village == null
           || !village.name().equals(objective.getAttackingVillageId())) {
         return false;
      }
      // Eligibility is tested against the structure bounds grown by the leash radius, not against
      // the defender's position, so a target stays eligible anywhere within that box.
      double engagement = Math.min(
           FacilityDefenseConfig.defenseRadiusBlocks(),
           FacilityDefenseConfig.leashRadiusBlocks());
      if (!objective.getStructureBounds().func_186662_g(engagement)
           .func_72326_a(target.func_174813_aQ())) {
         return false;
      }
      // An active objective admits any in-range target from the attacking
      // village; otherwise only recorded participants or fresh hostile
      // sessions remain eligible.
      if (objective.isActive()) {
         return true;
      }
      UUID responsiblePlayer =
           ShinobiPartyRelations.resolveResponsiblePlayerId(target, world);
      boolean recordedParticipant = responsiblePlayer != null
           && objective.hasParticipant(responsiblePlayer);
      boolean freshHostileSession = responsiblePlayer != null
           && !recordedParticipant
           && hasFreshHostileSession(
                world, objective, responsiblePlayer, village.name());
      // False is passed for objectiveActive because the active case already returned above.
      return admitsRetainedPursuitTarget(false,
           responsiblePlayer != null, recordedParticipant,
           freshHostileSession);
   }

   /**
    * An active objective admits everyone; otherwise the target must be player-attributed and
    * either recorded or in a fresh session.
    */
   static boolean admitsRetainedPursuitTarget(boolean objectiveActive,
        boolean playerAttributed, boolean recordedParticipant,
        boolean freshHostileSession) {
      return objectiveActive
           || playerAttributed
                && (recordedParticipant || freshHostileSession);
   }

   /**
    * Queries the same grown bounds as the eligibility test, excluding the defender itself, and
    * keeps the candidate with the smallest squared distance; on a tie the first one found wins.
    */
   @Nullable
   private static LivingEntity selectTarget(
        ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
        FacilityDefenseObjective objective) {
      double radius = Math.min(
           FacilityDefenseConfig.defenseRadiusBlocks(),
           FacilityDefenseConfig.leashRadiusBlocks());
      List<LivingEntity> candidates = world.func_175647_a(
           LivingEntity.class,
           objective.getStructureBounds().func_186662_g(radius),
           candidate -> candidate != npc
                && isEligiblePursuitTarget(candidate, world, objective));
      LivingEntity nearest = null;
      double nearestDistance = Double.MAX_VALUE;
      for (LivingEntity candidate : candidates) {
         double distance = npc.func_70068_e(candidate);
         if (distance < nearestDistance) {
            nearest = candidate;
            nearestDistance = distance;
         }
      }
      return nearest;
   }

   /**
    * Plans a path at most once every 40 ticks, and the throttle is set before any candidate is
    * tried, so even a failed search waits 40 ticks.
    */
   private static void navigateHome(
        ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
        FacilityDefenseObjective objective, long now) {
      CompoundNBT tag = npc.getPersistentData();
      if (tag.func_150297_b(NEXT_RETURN_PATH_AT, TAG_LONG)
           && now < tag.func_74763_f(NEXT_RETURN_PATH_AT)) {
         return;
      }
      tag.func_74772_a(NEXT_RETURN_PATH_AT, now + 40L);
      // Only the first candidate with a standing position is used; the search stops there whether
      // or not a path was needed.
      for (BlockPos candidate
           : returnCandidates(npc, objective, 8)) {
         Vector3d destination =
              ShinobiNpcSpawnSafety.resolveStandingPosition(
                   world, candidate);
         if (destination == null) {
            continue;
         }
         // A squared distance above 4.0 means more than 2 blocks away; closer than that, no path
         // is planned.
         if (npc.func_70092_e(destination.field_72450_a,
              destination.field_72448_b,
              destination.field_72449_c) > 4.0D) {
            npc.func_70661_as().func_75492_a(
                 destination.field_72450_a,
                 destination.field_72448_b,
                 destination.field_72449_c, 1.16D);
         }
         return;
      }
   }

   /**
    * Tries up to 12 candidates and teleports to the first loaded relocation destination whose
    * moved bounding box clears the structure bounds grown by half a block. Before teleporting it
    * clears target and navigation, dismounts and zeroes motion. Returns false when no candidate
    * qualifies.
    */
   private static boolean recall(
        ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
        FacilityDefenseObjective objective) {
      for (BlockPos candidate
           : returnCandidates(npc, objective, 12)) {
         Vector3d destination =
              ShinobiNpcSpawnSafety.resolveLoadedRelocationDestination(
                   world, npc, candidate, true);
         if (destination == null) {
            continue;
         }
         // Skip destinations whose moved bounding box would overlap the
         // structure.
         AxisAlignedBB moved = npc.func_174813_aQ().func_72317_d(
              destination.field_72450_a - npc.func_226277_ct_(),
              destination.field_72448_b - npc.func_226278_cu_(),
              destination.field_72449_c - npc.func_226281_cx_());
         if (moved.func_72326_a(
              objective.getStructureBounds().func_186662_g(0.5D))) {
            continue;
         }
         npc.func_70624_b(null);
         npc.func_70661_as().func_75499_g();
         if (npc.func_184218_aH()) {
            npc.func_184210_p();
         }
         npc.func_213317_d(Vector3d.field_186680_a);
         npc.func_70634_a(destination.field_72450_a,
              destination.field_72448_b, destination.field_72449_c);
         npc.field_70143_R = 0.0F;
         npc.field_70133_I = true;
         return true;
      }
      return false;
   }

   /**
    * The generator seed is the NPC's UUID hash plus its wave, so the same defender in the same
    * wave always gets the same candidates. With a stored HOME, it is placed first and duplicates
    * are skipped, so the list can hold maximum + 1 entries.
    */
   private static List<BlockPos> returnCandidates(
        ShinobiNpcEntity.CustomEntity npc,
        FacilityDefenseObjective objective, int maximum) {
      List<BlockPos> generated = FacilityDefenseSpawnPolicy.candidates(
           objective.getRoot(), objective.getStructureBounds(),
           npc.func_110124_au().hashCode()
                + npc.getPersistentData().func_74762_e(WAVE),
           FacilityDefenseConfig.spawnSearchRadiusBlocks(), maximum);
      if (!npc.getPersistentData().func_150297_b(HOME, TAG_LONG)) {
         return generated;
      }
      ArrayList<BlockPos> result = new ArrayList<>();
      result.add(BlockPos.func_218283_e(
           npc.getPersistentData().func_74763_f(HOME)));
      for (BlockPos candidate : generated) {
         if (!result.contains(candidate)) {
            result.add(candidate);
         }
      }
      return result;
   }

   /**
    * The target is cleared on every call, but navigation stop, aerial-movement cancel and jutsu
    * cleanup run only on the first call after DISENGAGED was last cleared.
    */
   private static void disengage(
        ShinobiNpcEntity.CustomEntity npc) {
      if (npc == null) {
         return;
      }
      npc.func_70624_b(null);
      CompoundNBT tag = npc.getPersistentData();
      if (tag.func_74767_n(DISENGAGED)) {
         return;
      }
      tag.func_74757_a(DISENGAGED, true);
      npc.func_70661_as().func_75499_g();
      NpcTacticalSpacingController.cancelAerialMovement(npc);
      ShinobiNpcCombatBrain.cancelDustChannel(npc);
      NpcModernJutsuAdapters.cleanupScorchCommitment(npc);
      NpcModernJutsuAdapters.cleanupControlCommitments(npc);
   }

   /**
    * Emits a rate-limited lifecycle diagnostic with a trimmed reason of at
    * most 96 characters.
    */
   private static void diagnoseGeneric(
        ShinobiNpcEntity.CustomEntity npc, String reason) {
      if (npc == null || !FacilityDefenseConfig.debugLogging()
           || npc.field_70170_p == null) {
         return;
      }
      // Diagnostics are rate-limited per NPC through LAST_DIAGNOSTIC_AT, and the last emitted
      // reason is stored on the entity as well as logged.
      long now = npc.field_70170_p.func_82737_E();
      CompoundNBT tag = npc.getPersistentData();
      long previous = tag.func_150297_b(LAST_DIAGNOSTIC_AT, TAG_LONG)
           ? tag.func_74763_f(LAST_DIAGNOSTIC_AT) : -1L;
      if (!shouldEmitDiagnostic(previous, now, DIAGNOSTIC_INTERVAL_TICKS)) {
         return;
      }
      String normalized = reason == null || reason.trim().isEmpty()
           ? "unspecified" : reason.trim();
      if (normalized.length() > 96) {
         normalized = normalized.substring(0, 96);
      }
      tag.func_74772_a(LAST_DIAGNOSTIC_AT, now);
      tag.func_74778_a(LAST_DIAGNOSTIC_REASON, normalized);
      IceeramenMod.LOGGER.debug(
           "Facility defender template={} entity={} diagnostic={}.",
           npc.getTemplateId(), npc.func_110124_au(), normalized);
   }

   /**
    * Emits when no earlier tick exists, when the clock went backwards, or once the interval has
    * passed: previous 1000, interval 100 gives false at 1099 and true at 1100. A negative now or
    * interval never emits.
    */
   static boolean shouldEmitDiagnostic(long previousGameTick, long now,
        long intervalTicks) {
      if (now < 0L || intervalTicks < 0L) {
         return false;
      }
      return previousGameTick < 0L || now < previousGameTick
           || now - previousGameTick >= intervalTicks;
   }

   /**
    * Removal is skipped for an NPC that is already removed. The stored reason is trimmed, with
    * blank becoming "unspecified", while the log line prints the reason as passed. The boss
    * runtime is closed before the entity itself is removed.
    */
   static void removeWithReason(
        ShinobiNpcEntity.CustomEntity npc, String reason) {
      if (npc == null || npc.field_70128_L) {
         return;
      }
      disengage(npc);
      npc.getPersistentData().func_74778_a(
           LAST_CLEANUP_REASON,
           reason == null || reason.trim().isEmpty()
                ? "unspecified" : reason.trim());
      if (FacilityDefenseConfig.debugLogging()) {
         IceeramenMod.LOGGER.info(
              "Facility defender {} entity={} removed reason={} structure={}.",
              npc.getTemplateId(), npc.func_110124_au(), reason,
              npc.getPersistentData().func_186855_b(STRUCTURE_ID)
                   ? npc.getPersistentData().func_186857_a(STRUCTURE_ID)
                   : "missing");
      }
      FacilityDefenseBossRuntime.close(npc);
      npc.func_70106_y();
   }

   /**
    * Only generic defenders can be hired bosses; the BOSS flag set by bind decides.
    */
   static boolean isHiredBoss(
        ShinobiNpcEntity.CustomEntity npc) {
      return isGenericDefender(npc)
           && npc.getPersistentData().func_74767_n(BOSS);
   }

   /**
    * Properties are written only when they differ from the expected value, so calling this every
    * tick leaves matching defenders untouched.
    */
   private static void reconcileAppearance(
        ShinobiNpcEntity.CustomEntity npc,
        String authoritativeOwnerIdentity) {
      if (npc == null || !isGenericDefender(npc)) {
         return;
      }
      if (!isHiredBoss(npc)) {
         // Ordinary defenders use the guard skin chosen for the owner.
         String expected =
              FacilityDefenseAppearancePolicy.guardSkin(
                   authoritativeOwnerIdentity);
         if (!expected.equals(npc.getSkinPath())) {
            npc.setSkinPath(expected);
         }
         return;
      }
      // A boss name takes the form "<affiliated name> Lv. <level>", for example "Name Lv. 7",
      // built from the owner identity and the NPC's current display name and level.
      String expected =
           FacilityDefenseAppearancePolicy.affiliatedBossName(
                authoritativeOwnerIdentity, npc.getNpcDisplayName())
           + " Lv. " + npc.getNpcLevel();
      if (npc.func_200201_e() == null
           || !expected.equals(npc.func_200201_e().getString())) {
         npc.func_200203_b(new StringTextComponent(expected));
      }
      // The flag read by this check is set only while it is still off.
      if (!npc.func_174833_aM()) {
         npc.func_174805_g(true);
      }
   }

   /**
    * A missing cursor is started at now and fires at once only for a zero delay. A cursor that is
    * negative or in the future is reset and does not fire. Otherwise it fires once now - since
    * reaches the delay: started at 1000 with delay 200, it fires at 1200. A negative delay counts
    * as 0.
    */
   private static boolean elapsedCursor(
        CompoundNBT tag, String key, long now, long delay) {
      if (!tag.func_150297_b(key, TAG_LONG)) {
         tag.func_74772_a(key, now);
         return delay == 0L;
      }
      long since = tag.func_74763_f(key);
      if (since < 0L || since > now) {
         tag.func_74772_a(key, now);
         return false;
      }
      return now - since >= Math.max(0L, delay);
   }
}
