/*
 * Runs the server-side combat decisions for shinobi NPCs. tick works through a fixed chain of
 * gates (mission, story, facility and status controls), settles the attack target, then handles
 * movement and spacing, and finally picks a jutsu from the active loadout by weighted roll and
 * casts it. Dust specialists get their own targeting, spacing and hover handling, and two
 * Tsuchikage bosses can be paired into a forced Dust Beam clash that is tracked in their
 * persistent data. EMS Uchiha bosses store an attack intent in persistent data that lasts across
 * ticks until it is cast, invalidated or cleared. Hostile Demonic Ice Mirrors pull the NPC into
 * attacking the mirror instead, found through a short-lived per-NPC cache.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EmsUchihaAttackPolicy;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanWaveEncounterSystem;
import net.mcreator.iceeramen.systems.bosses.SageBossCombatRuntime;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.facilities.StormsteelDefenderJutsuPacing;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseActorControl;
import net.mcreator.iceeramen.systems.jutsu.AnimalPathSummons;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.ChidoriSpearJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.DemonicIceMirrorRegistry;
import net.mcreator.iceeramen.systems.jutsu.DustBeamClashService;
import net.mcreator.iceeramen.systems.jutsu.IceJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuCastHelper;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.KirinCastHelper;
import net.mcreator.iceeramen.systems.jutsu.TayuyaHideAndPlay;
import net.mcreator.iceeramen.systems.missions.fight.NpcActionDirector;
import net.mcreator.iceeramen.systems.missions.fight.NpcEngageGrace;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightMelee;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcWitnessScenes;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.mcreator.iceeramen.systems.story.StoryNpcTacticalCoordinator;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleActors;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Static-only helper; the private constructor blocks instances. State lives in NPC or owner-player
 * persistent data, plus the mirror lookup cache below.
 */
public final class ShinobiNpcCombatBrain {
   private static final String TSUCHIKAGE_TEMPLATE_ID = "tsuchikage_boss";
   /**
    * The Tsuchikage search box reaches 42 blocks sideways and 14 up or down. Beam spacing backs
    * away inside 8 blocks, holds near 17 and chases past 28.
    */
   private static final double TSUCHIKAGE_TARGET_RANGE = 42.0;
   private static final double TSUCHIKAGE_VERTICAL_TARGET_RANGE = 14.0;
   private static final double TSUCHIKAGE_MIN_DUST_RANGE = 8.0;
   private static final double TSUCHIKAGE_IDEAL_DUST_RANGE = 17.0;
   private static final double TSUCHIKAGE_MAX_DUST_RANGE = 28.0;
   /**
    * Ranges for other dust specialists: a 34 by 12 search box, and beam spacing that retreats
    * inside 7, holds near 16 and chases past 30.
    */
   private static final double DUST_TARGET_RANGE = 34.0;
   private static final double DUST_VERTICAL_TARGET_RANGE = 12.0;
   private static final double DUST_MIN_BEAM_RANGE = 7.0;
   private static final double DUST_IDEAL_BEAM_RANGE = 16.0;
   private static final double DUST_MAX_BEAM_RANGE = 30.0;
   /**
    * Holds the partner's UUID; forceDustBeamClash writes it on both NPCs so each points at the
    * other. The clash fires only from 22 to 30 blocks apart.
    */
   private static final String FORCED_DUST_CLASH_TARGET_KEY = "iceeramen_forced_dust_clash_target";
   private static final double FORCED_DUST_CLASH_MIN_RANGE = 22.0;
   private static final double FORCED_DUST_CLASH_IDEAL_RANGE = 27.0;
   private static final double FORCED_DUST_CLASH_MAX_RANGE = 30.0;
   /**
    * Absolute Y the NPC climbs to before a forced clash, set 10 blocks above its position when the
    * clash is forced. Within 0.35 of it counts as arrived.
    */
   private static final String FORCED_DUST_CLASH_HOVER_Y_KEY = "iceeramen_forced_dust_clash_hover_y";
   /**
    * Boolean flag set while the NPC is held airborne for a beam, so restoreNpcDustHover knows to
    * give gravity back afterwards.
    */
   private static final String DUST_BEAM_HOVERING_KEY = "iceeramen_dust_beam_hovering";
   private static final double FORCED_DUST_CLASH_HOVER_HEIGHT = 10.0;
   private static final double FORCED_DUST_CLASH_HOVER_TOLERANCE = 0.35;
   private static final String FOREST_ENCOUNTER_TYPE = "chunin_forest";
   /**
    * Both forest gate keys live on the owner player, not the NPC, so one gate is shared by every
    * forest NPC of that owner.
    */
   private static final String FOREST_OWNER_JUTSU_GATE_UNTIL_KEY = "iceeramen_forest_jutsu_gate_until";
   private static final String FOREST_OWNER_JUTSU_GATE_CASTER_KEY = "iceeramen_forest_jutsu_gate_caster";
   /**
    * A forest gate lasts at least 55 ticks, plus 0 to 29 random ticks.
    */
   private static final int FOREST_SQUAD_JUTSU_GATE_MIN_TICKS = 55;
   private static final int FOREST_SQUAD_JUTSU_GATE_RANDOM_TICKS = 30;
   private static final String MELEE_JUTSU_ID = "melee";
   /**
    * D-tier templates double both cooldown and recovery on non-melee jutsu; see
    * shouldScaleDRankNpcJutsu.
    */
   private static final int D_RANK_JUTSU_COOLDOWN_SCALE = 2;
   /**
    * Mirrors are searched within 14 blocks of the target's box. A plain mirror hit deals 1.35
    * times attack damage. Converted jutsu deal 4 times, or 6 times for major or dust moves.
    */
   private static final double DEMONIC_ICE_MIRRORS_NPC_SEARCH_RANGE = 14.0;
   private static final double DEMONIC_ICE_MIRRORS_NPC_ATTACK_PADDING = 1.65;
   private static final int DEMONIC_ICE_MIRRORS_NPC_ATTACK_COOLDOWN_TICKS = 12;
   private static final float DEMONIC_ICE_MIRRORS_NPC_DAMAGE_MULTIPLIER = 1.35F;
   private static final float DEMONIC_ICE_MIRRORS_NPC_JUTSU_DAMAGE_MULTIPLIER = 4.0F;
   private static final float DEMONIC_ICE_MIRRORS_NPC_MAJOR_JUTSU_DAMAGE_MULTIPLIER = 6.0F;
   /**
    * NBT tag type ids: 1 is the byte tag that backs booleans, and 99 matches any numeric tag in a
    * contains check.
    */
   private static final int TAG_BYTE = 1;
   private static final int TAG_ANY_NUMERIC = 99;
   /**
    * Per-NPC mirror search cache. Weak keys let an entry go once its NPC is no longer referenced
    * elsewhere.
    */
   private static final Map<ShinobiNpcEntity.CustomEntity, ShinobiNpcCombatBrain.MirrorLookup> MIRROR_LOOKUPS = new WeakHashMap();

   private ShinobiNpcCombatBrain() {
   }

   /**
    * Pairs two Tsuchikage bosses so that each makes the other its target and climbs to a hover
    * height before firing. It returns true only when both are distinct, server-side, in the same
    * world and pass isTsuchikageBoss. Any other input changes nothing and returns false.
    */
   public static boolean forceDustBeamClash(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
      if (first != null && second != null && first != second) {
         // The client side is rejected, and so is a missing world, because the clash state is
         // persistent server data.
         if (first.field_70170_p == null || first.field_70170_p.field_72995_K) {
            return false;
         } else if (second.field_70170_p != first.field_70170_p) {
            return false;
         } else if (isTsuchikageBoss(first, first.getTemplate()) && isTsuchikageBoss(second, second.getTemplate())) {
            // Each NPC stores the other's UUID. tickForcedDustClash later treats an NPC as
            // preparing when its partner's key points back at it.
            first.getPersistentData().func_186854_a("iceeramen_forced_dust_clash_target", second.func_110124_au());
            second.getPersistentData().func_186854_a("iceeramen_forced_dust_clash_target", first.func_110124_au());
            // Each hover target is 10 blocks above that NPC's own current Y, so the two may hover
            // at different heights when they start at different heights.
            first.getPersistentData().func_74780_a("iceeramen_forced_dust_clash_hover_y", first.func_226278_cu_() + FORCED_DUST_CLASH_HOVER_HEIGHT);
            second.getPersistentData().func_74780_a("iceeramen_forced_dust_clash_hover_y", second.func_226278_cu_() + FORCED_DUST_CLASH_HOVER_HEIGHT);
            first.func_70624_b(second);
            second.func_70624_b(first);
            // A 4-tick cast cooldown gives both NPCs a few ticks to start climbing before either
            // can fire.
            first.setCastCooldown(4);
            second.setCastCooldown(4);
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Runs once per server tick for each NPC. Any gate that returns early ends the NPC's turn, so
    * the order of the checks below decides which system wins control. Every path that reaches a
    * cast attempt first passes target resolution, movement, spacing, cooldown and reservation
    * checks, in that order.
    */
   public static void tick(ShinobiNpcEntity.CustomEntity npc) {
      // The NPC must be alive, not removed, on a server world, and at least 20 ticks old, so
      // freshly spawned NPCs idle for their first second.
      if (npc != null && npc.field_70170_p != null && !npc.field_70170_p.field_72995_K && npc.field_70170_p instanceof ServerWorld && npc.func_70089_S() && !npc.field_70128_L && npc.field_70173_aa >= 20) {
         if (npc.isClanMissionGoalControlled()) {
            return;
         }

         // When the sage boss runtime reports that it handled this tick, it owns the whole turn
         // and none of the generic logic runs.
         if (SageBossCombatRuntime.tick(npc)) {
            return;
         }

         ShinobiNpcTemplate template = npc.getTemplate();
         if (isShadowClone(npc, template)) {
            return;
         } else if (!FacilityDefenseActorControl.prepareCombatTick(npc)) {
            return;
         } else if (!CombatControlStatusSystem.isMovementRooted(npc) && !CombatControlStatusSystem.isJutsuSilenced(npc)) {
            if (npc.isVillageMissionEscortControlled()) {
               return;
            }

            if (ChronicleActors.isNonCombat(npc)) {
               return;
            }

            // Finals NPCs whose owner has left, or whose clone lifetime is over, are removed here,
            // and the tick stops.
            if (tickFinalsLifecycle(npc)) {
               return;
            }
            boolean tsuchikage = isTsuchikageBoss(npc, template);
            boolean dustSpecialist = isDustSpecialist(npc, template);
            // A boss template with more than one combat phase counts as a persistent profiled
            // boss. Such bosses keep aerial movement running with no target, and dust ones skip
            // auto-reacquiring a target.
            boolean persistentProfiledBoss = template.isBoss() && template.getCombatPhases().size() > 1;
            boolean activeDustBeam = dustSpecialist && hasActiveDustBeam(npc);
            // Outside a forced clash or an active beam, any leftover dust hover state is cleared,
            // so gravity comes back once the beam ends.
            if (dustSpecialist && !hasForcedDustClash(npc) && !activeDustBeam) {
               restoreNpcDustHover(npc);
            }

            LivingEntity target = npc.func_70638_az();
            // A target the village mission forbids is dropped at once, and the following checks
            // see no target.
            if (target != null && !VillageMissionEngine.canTarget(npc, target)) {
               npc.func_70624_b((LivingEntity)null);
               target = null;
            }
            boolean finalsNpc = ChuninExamStorySystem.isFinalsNpc(npc);
            // Finals NPCs may only fight their owner player. Any other target is replaced by the
            // owner, or by null when the owner is offline.
            if (finalsNpc && !isFinalsCombatTarget(npc, target)) {
               target = getOwnerPlayer(npc);
               npc.func_70624_b(target);
            }
            // Dust specialists keep a target only if it is their forced clash partner, a valid
            // auto-target, or the entity that last hurt them and that AnimalPathSummons accepts
            // for retaliation.
            if (dustSpecialist && target != null && !isCurrentDustTargetValid(npc, target)) {
               npc.func_70624_b((LivingEntity)null);
               target = null;
            }
            // With no living target, non-dust NPCs and profiled bosses stop here, after cancelling
            // dust channels and either continuing or cancelling aerial movement. Only plain dust
            // specialists go looking for a new target.
            if (target == null || !target.func_70089_S()) {
               if (isEmsUchihaBoss(npc)) {
                  clearEmsAttackIntent(npc);
               }

               if (!dustSpecialist || persistentProfiledBoss) {
                  if (dustSpecialist) {
                     cancelDustChannel(npc);
                  }

                  if (persistentProfiledBoss && NpcTacticalSpacingController.isAerialMovementActive(npc)) {
                     NpcTacticalSpacingController.tickAerialMovement(npc, null);
                  } else {
                     NpcTacticalSpacingController.cancelAerialMovement(npc);
                  }

                  return;
               }
               target = acquireDustTarget(npc, tsuchikage);
               if (target == null) {
                  return;
               }
            }

            // The action director and the hide-and-play handler may take the tick before any jutsu
            // logic runs, for example to finish a scripted action.
            if (NpcActionDirector.tickPre(npc, target)) {
               return;
            }

            if (TayuyaHideAndPlay.tick(npc, target)) {
               return;
            }
            // While a lightning jutsu is still active, the NPC only counts its cast cooldown down,
            // so it cannot stack a second cast on top of the running one.
            if (ChidoriJutsuCastHelper.hasActiveChidori(npc) || ChidoriCurrentJutsuCastHelper.hasActiveCurrent(npc) || ChidoriSpearJutsuCastHelper.hasActiveSpear(npc) || KirinCastHelper.hasActiveKirin(npc)) {
               if (npc.getCastCooldown() > 0) {
                  npc.setCastCooldown(npc.getCastCooldown() - 1);
               }

               return;
            }

            boolean forestNpc = isForestNpc(npc);
            boolean joninStoryNpc = JoninTrialStorySystem.isStoryNpc(npc);
            boolean profiledBoss = template.isBoss() && template.getCombatPhases().size() > 1;
            // A forced clash that handles the tick stops all other logic. If the clash state was
            // cleared instead, the tick carries on as normal.
            if (dustSpecialist && tickForcedDustClash(npc, tsuchikage)) {
               return;
            }

            // During its own active Dust Beam, the NPC stays frozen in the air facing the target,
            // with no navigation.
            if (activeDustBeam) {
               freezeNpcForDustBeam(npc, target);
               return;
            }

            // Aerial movement runs before the later movement systems. When it is active, the
            // climb, water-walk, long-range chase and dust spacing steps are all skipped.
            boolean aerialMovement = NpcTacticalSpacingController.tickAerialMovement(npc, target);

            // A committed steaming blast blocks new decisions; only the cast cooldown ticks down.
            if (NpcModernJutsuAdapters.hasCommittedGreatSteamingBlast(npc)) {
               if (npc.getCastCooldown() > 0) {
                  npc.setCastCooldown(npc.getCastCooldown() - 1);
               }

               return;
            }

            // Non-profiled dust specialists search again every 40 ticks (Tsuchikage) or 70 ticks,
            // or as soon as the target moves out of range. If nothing is found, the current target
            // is kept.
            if (dustSpecialist && !persistentProfiledBoss && shouldReacquireDustTarget(npc, target, tsuchikage)) {
               LivingEntity replacement = acquireDustTarget(npc, tsuchikage);
               if (replacement != null) {
                  target = replacement;
               }
            }

            // The loadout comes from the active combat phase and may be reshaped by squad rules.
            // Every selection path below reads this same list.
            List<String> loadout = resolveActiveLoadout(npc, template);
            // A hostile mirror near the target takes priority over normal casting. Passing null
            // for the viewer makes any cast particles visible to everyone.
            IceJutsuEntities.DemonicIceMirrorsEntity demonicIceMirrors = findHostileDemonicIceMirrors(npc, target);
            if (demonicIceMirrors != null && tickDemonicIceMirrorsAssault(npc, target, template, loadout, dustSpecialist, tsuchikage, forestNpc, demonicIceMirrors, null)) {
               return;
            }
            // For EMS bosses this either reuses the stored intent or rolls a new one. EMS tactical
            // movement is then steered toward that chosen move.
            NpcJutsuDefinition emsAttackIntent = resolveEmsAttackIntent(npc, target, loadout, dustSpecialist,
               tsuchikage, activeDustBeam);
            boolean emsTacticalMovement = EmsUchihaTacticalMovementController.tick(npc, target, loadout,
               emsAttackIntent);
            // When EMS movement is handling a melee commitment or a melee intent, the melee is
            // resolved there, and only the cast cooldown counts down this tick.
            if (emsTacticalMovement && (EnhancedClanBossSystem.isEmsMeleeActionCommitted(npc)
               || emsAttackIntent != null && MELEE_JUTSU_ID.equals(emsAttackIntent.getId()))) {
               if (npc.getCastCooldown() > 0) {
                  npc.setCastCooldown(npc.getCastCooldown() - 1);
               }
               return;
            }
            // Chakra climbing is attempted only when no EMS or aerial movement is active. Dust
            // specialists climb at a slightly slower 1.04 speed factor, against 1.14 for others.
            boolean climbChase = !emsTacticalMovement && !aerialMovement
               && ChakraClimbSystem.prioritizeNpcClimbTowardTarget(npc, target, dustSpecialist ? 1.04 : 1.14);
            if (climbChase) {
               // While climbing, the cast cooldown stays at 2 or more, so no jutsu fires
               // mid-climb.
               npc.setCastCooldown(Math.max(2, npc.getCastCooldown()));
            }
            // The anti-cheese system gets two flags, each made of a group of story or boss
            // conditions. If it acts, the tick ends, and a climb-chase ends the tick right after
            // anyway.
            if (!emsTacticalMovement && !aerialMovement && ShinobiNpcAntiCheeseSystem.tick(npc, target, climbChase,
                  forestNpc || joninStoryNpc || profiledBoss, finalsNpc || joninStoryNpc || profiledBoss)) {
               return;
            }
            if (climbChase) {
               return;
            }
            boolean waterWalkChase = !emsTacticalMovement && !aerialMovement
                  && ChakraWaterWalkSystem.prioritizeNpcWaterWalkTowardTarget(npc, target, dustSpecialist ? 1.04 : 1.15);
            // Chase threshold: 28 blocks for the Tsuchikage, 30 for other dust specialists, and 28
            // for everyone else. Squared distances are compared, so 28 blocks becomes 784.
            double maxRange = dustSpecialist ? (tsuchikage ? TSUCHIKAGE_MAX_DUST_RANGE : DUST_MAX_BEAM_RANGE) : 28.0;
            if (!emsTacticalMovement && !aerialMovement && npc.func_70068_e(target) > maxRange * maxRange) {
               // A water-walk chase already moves the NPC, so normal navigation is only issued
               // when it is not active.
               if (!waterWalkChase) {
                  NpcNavigationThrottle.moveToEntity(npc, target, 1.15, false);
               }

               return;
            }
            // Jonin story NPCs more than 5 blocks away (25 squared) also get the shared jonin
            // movement, which layers over the generic logic.
            if (joninStoryNpc && StoryNpcTacticalCoordinator.shouldStageWithGenericBrain(npc) && npc.func_70068_e(target) > 25.0) {
               StoryNpcTacticalCoordinator.applySharedJoninMovement(npc, target);
            }
            // maintainDustSpacing moves the NPC as a side effect. It returns true only when the
            // target is inside the minimum beam range and the NPC is retreating.
            boolean tooCloseForDustBeam = !emsTacticalMovement && !aerialMovement && dustSpecialist
               && maintainDustSpacing(npc, target, tsuchikage);

            // While another forest NPC of the same owner holds the gate, this NPC only chases and
            // counts down its cooldown. This spaces out squad jutsu.
            if (forestNpc && isForestSquadJutsuGateActive(npc)) {
               pursueDuringForestJutsuGate(npc, target);
               return;
            }

            // While the cast cooldown runs, the NPC does recovery movement (unless EMS movement is
            // in charge) and loses one tick of cooldown.
            if (npc.getCastCooldown() > 0) {
               FacilityDefenseActorControl.diagnoseCombatDelay(npc, "cast_cooldown");
               if (!emsTacticalMovement) {
                  NpcTacticalSpacingController.maintainRecoveryMovement(npc, target, loadout);
               }
               npc.setCastCooldown(npc.getCastCooldown() - 1);
               return;
            }

            // An empty loadout waits 25 ticks before checking again, so nothing is rebuilt every
            // tick.
            if (loadout.isEmpty()) {
               npc.setCastCooldown(25);
               return;
            }

            if (tooCloseForDustBeam) {
               npc.setCastCooldown(6);
               return;
            }
            // During the engage grace window no jutsu is chosen, and the cooldown is capped at 5
            // ticks so the grace is checked again soon.
            int engageGrace = NpcEngageGrace.jutsuTicksLeft(npc, target);
            if (engageGrace > 0) {
               npc.setCastCooldown(Math.min(engageGrace, 5));
               return;
            }

            // The decision holds either an in-range jutsu to cast or, only when none is in range,
            // a too-close jutsu the NPC should create space for.
            JutsuDecision decision = chooseJutsu(npc, target, loadout, dustSpecialist, tsuchikage, activeDustBeam,
               emsAttackIntent);
            NpcJutsuDefinition definition = decision.usable;
            if (definition == null) {
               NpcJutsuDefinition spacingDefinition = decision.tooClose;
               // With nothing castable, the NPC first tries to make space for the too-close pick,
               // then tries general recovery movement (5 to 9 ticks). Otherwise it waits 6 ticks
               // under EMS movement, 8 as a dust specialist, or 18 for everyone else.
               if (!emsTacticalMovement && spacingDefinition != null
                     && NpcTacticalSpacingController.createSpaceForJutsu(npc, target, spacingDefinition)) {
                  return;
               }
               if (!emsTacticalMovement
                     && NpcTacticalSpacingController.recoverWhenNoJutsu(npc, target, loadout)) {
                  npc.setCastCooldown(5 + npc.func_70681_au().nextInt(5));
                  return;
               }
               if (emsTacticalMovement) {
                  npc.setCastCooldown(6);
               } else {
                  npc.setCastCooldown(dustSpecialist ? 8 : 18);
               }
               return;
            }
            // Jonin story NPCs may be told to hold a cast. They chase instead and wait 8 to 19
            // ticks.
            if (joninStoryNpc && StoryNpcTacticalCoordinator.shouldDelayJoninStoryCast(npc,
            definition)) {
               StoryNpcTacticalCoordinator.pursueDuringStoryJutsuGate(npc, target);
               npc.setCastCooldown(8 + npc.func_70681_au().nextInt(12));
               return;
            }
            // A move that needs a windup starts it here; the cast itself happens on a later tick.
            if (NpcActionDirector.beginWindup(npc, target, definition)) {
               return;
            }

            // Dust moves never take the shared major-cast reservation; see
            // requiresSharedMajorCastReservation.
            boolean dustDefinition = dustSpecialist && isDustDefinition(definition);
            boolean major = requiresSharedMajorCastReservation(
               FacilityDefenseActorControl.isDefender(npc),
               template.isBoss(),
               definition.isMajor(),
               dustDefinition
            );
            // Recovery is built in layers: the effective value for dust or normal moves, melee
            // pacing, D-rank doubling, then squad and phase scaling. Example: a D-rank non-melee
            // move with 20 recovery, squad scale 0.8 and phase recovery scale 1.0 gives round(40 ×
            // 0.8) = 32.
            int baseRecoveryTicks = applyNpcRecoveryScale(npc, getRankAdjustedRecoveryTicks(npc, template, definition, pacedMeleeRecovery(npc, definition, getEffectiveRecoveryTicks(definition, dustDefinition, tsuchikage))));
            // The Itachi night reservation is taken before the major-cast token. A refusal here
            // waits 18 ticks and holds no other reservation yet.
            if (!ClanMissionSystem.reserveItachiNightJutsu(npc, definition, baseRecoveryTicks)) {
               npc.setCastCooldown(18);
               return;
            }
            ShinobiEncounterCoordinator.ReservationToken majorReservation = null;
            if (major) {
               // The shared token lasts at least 45 ticks, or the recovery plus 0 to 34 random
               // ticks, then scaled for persistent bosses. For example, 32 recovery plus a roll of
               // 20 gives 52.
               int reservationTicks = EnhancedClanBossSystem.scalePersistentBossActionInterval(
                  npc,
                  Math.max(45, baseRecoveryTicks + npc.func_70681_au().nextInt(35))
               );
               majorReservation = ShinobiEncounterCoordinator.reserveMajorCastToken(
                  (ServerWorld)npc.field_70170_p,
                  getMajorCastSourceId(npc),
                  template.getTier().name(),
                  reservationTicks
               );
               // Another actor from the same source holds the shared major slot, so this NPC backs
               // off 18 ticks.
               if (majorReservation == null) {
                  npc.setCastCooldown(18);
                  return;
               }
            }
            StormsteelDefenderJutsuPacing.TrapCastReservation trapReservation =
               StormsteelDefenderJutsuPacing.tryReserve(npc, definition);
            // No trap reservation means the major token taken above is given back straight away,
            // so it does not block other casters.
            if (trapReservation == null) {
               ShinobiEncounterCoordinator.releaseMajorCast(majorReservation);
               npc.setCastCooldown(18);
               return;
            }
            // The finally block relies on this flag: both reservations are released if the cast
            // fails or throws, and kept once committed.
            boolean castSucceeded = false;
            try {
            // On success the trap reservation is committed, the Itachi night cast recorded, and
            // offensive moves reported to the boss and facility systems before cooldowns are set.
            if (NpcJutsuCaster.cast(npc, target, definition)) {
               castSucceeded = true;
               trapReservation.commit(npc);
               ClanMissionSystem.recordItachiNightJutsuCast(npc, definition);
               if (definition.isOffensiveAction()) {
                  EnhancedClanBossSystem.onOffensiveAction(npc, target);
                  FacilityDefenseActorControl.onOffensiveAction(npc, target);
               }
               // Cooldown jitter adds 0 to max(6, base/6) − 1 ticks. Example: a base of 60 adds 0
               // to 9, giving 60 to 69 before persistent-boss scaling. A base of 24 adds 0 to 5.
               int baseCooldownTicks = applyNpcCooldownScale(npc, getRankAdjustedCooldownTicks(npc, template, definition, getEffectiveCooldownTicks(npc, definition, dustDefinition, tsuchikage)));
               int cooldownTicks = EnhancedClanBossSystem.scalePersistentBossActionInterval(
                  npc,
                  baseCooldownTicks + npc.func_70681_au().nextInt(Math.max(6, baseCooldownTicks / 6))
               );
               // Recovery jitter is 0 to 7 ticks for dust moves and 0 to 13 for others, again
               // scaled for persistent bosses.
               int recoveryTicks = EnhancedClanBossSystem.scalePersistentBossActionInterval(
                  npc,
                  baseRecoveryTicks + npc.func_70681_au().nextInt(dustDefinition ? 8 : 14)
               );
               npc.setJutsuCooldown(definition.getId(), cooldownTicks);
               // For EMS bosses this clears the spent intent and records the move family. A Dust
               // Beam also sets a shared cooldown on all dust beam ids.
               recordSuccessfulEmsMove(npc, definition.getId(), cooldownTicks);
               npc.setCastCooldown(recoveryTicks);
               // Spacing is told the jittered, scaled recovery only for persistent boss actors;
               // other NPCs pass the unjittered base.
               int spacingRecoveryTicks = EnhancedClanBossSystem.isPersistentBossActor(npc)
                     ? recoveryTicks : baseRecoveryTicks;
               NpcTacticalSpacingController.markCast(npc, definition, spacingRecoveryTicks);
               // A successful forest cast starts the shared owner gate, which holds back this
               // NPC's squadmates.
               if (forestNpc) {
                  markForestSquadJutsuGate(npc, definition, baseRecoveryTicks);
               }
               if (joninStoryNpc) {
                  StoryNpcTacticalCoordinator.markJoninStoryCast(npc, definition, baseRecoveryTicks);
               }
               NpcActionDirector.onCastSucceeded(npc, target, definition);
            } else {
               // A failed cast waits 25 ticks and lets the action director react. The finally
               // block below then releases the reservations.
               npc.setCastCooldown(25);
               NpcActionDirector.onCastFailed(npc, definition);
            }
            } finally {
               if (!castSucceeded) {
                  // Only an EMS intent that matches the failed move is cleared, so a new intent is
                  // rolled next time.
                  if (isEmsUchihaBoss(npc) && emsAttackIntent != null
                        && emsAttackIntent.getId().equals(definition.getId())) {
                     clearFailedEmsAttackIntentData(npc.getPersistentData(), definition.getId());
                  }
                  trapReservation.release();
                  ShinobiEncounterCoordinator.releaseMajorCast(majorReservation);
               }
            }
         } else {
            // Rooted or silenced: the path is cleared and motion set to zero, so the NPC stays in
            // place.
            npc.func_70661_as().func_75499_g();
            npc.func_213317_d(Vector3d.field_186680_a);
         }
      }
   }

   /**
    * Decides whether a cast needs the world-wide major-cast token. Dust moves never do. Major
    * moves always do, and boss templates do unless the NPC is a Stormsteel defender. Example: a
    * boss template casting a non-major move as a defender returns false; the same cast by a
    * non-defender returns true.
    */
   static boolean requiresSharedMajorCastReservation(
      boolean stormsteelDefender,
      boolean bossTemplate,
      boolean definitionMajor,
      boolean dustDefinition
   ) {
      return !dustDefinition && (definitionMajor || bossTemplate && !stormsteelDefender);
   }

   /**
    * Picks the id that groups casters sharing one major-cast slot, checked in order: facility
    * coordination source, the NPC itself when it is a live witness actor, owner, clan boss
    * encounter id (only when generic rewards are suppressed), wave session, and finally the NPC's
    * own UUID for boss templates. Other NPCs get null.
    */
   private static UUID getMajorCastSourceId(ShinobiNpcEntity.CustomEntity npc) {
      UUID stormsteelFacility = FacilityDefenseActorControl.coordinationSourceId(npc);
      if (stormsteelFacility != null) return stormsteelFacility;
      if (NpcWitnessScenes.isLiveActor(npc)) return npc.func_110124_au();
      UUID owner = npc.getOwnerUUID();
      if (owner != null) {
         return owner;
      } else if (EnhancedClanBossSystem.suppressesGenericNpcRewards(npc)
         && npc.getPersistentData().func_186855_b("iceeramen_enhanced_clan_boss_encounter_id")) {
         return npc.getPersistentData().func_186857_a("iceeramen_enhanced_clan_boss_encounter_id");
      } else {
         UUID waveSession =
            EnhancedClanWaveEncounterSystem.sessionId(npc);
         if (waveSession != null) {
            return waveSession;
         } else {
            ShinobiNpcTemplate template = npc.getTemplate();
            return template != null && template.isBoss() ? npc.func_110124_au() : null;
         }
      }
   }

   /**
    * Public entry for running the mirror assault against a given target from outside tick. It
    * returns true when the NPC spent its tick on the mirror, including when it is rooted or
    * silenced and just stops in place.
    */
   public static boolean tickDemonicIceMirrorsAssaultForTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
      if (npc != null && target != null && npc.field_70170_p != null && !npc.field_70170_p.field_72995_K && npc.field_70170_p instanceof ServerWorld) {
         if (npc.func_70089_S() && !npc.field_70128_L && target.func_70089_S()) {
            // The clan mission check comes first, so a forbidden target is never attacked through
            // its mirror either.
            if (!ClanMissionSystem.canTarget(npc, target)) {
               return false;
            } else {
               IceJutsuEntities.DemonicIceMirrorsEntity mirror = findHostileDemonicIceMirrors(npc, target);
               if (mirror == null) {
                  return false;
               } else if (CombatControlStatusSystem.isMovementRooted(npc) || CombatControlStatusSystem.isJutsuSilenced(npc)) {
                  npc.func_70661_as().func_75499_g();
                  npc.func_213317_d(Vector3d.field_186680_a);
                  return true;
               } else {
                  ShinobiNpcTemplate template = npc.getTemplate();
                  if (template == null) {
                     return false;
                  } else {
                     boolean tsuchikage = isTsuchikageBoss(npc, template);
                     boolean dustSpecialist = isDustSpecialist(npc, template);
                     List<String> loadout = resolveActiveLoadout(npc, template);
                     // When the target is a player, cast particles are sent to that player alone
                     // rather than to everyone.
                     ServerPlayerEntity privateViewer = target instanceof ServerPlayerEntity ? (ServerPlayerEntity)target : null;
                     return tickDemonicIceMirrorsAssault(npc, target, template, loadout, dustSpecialist, tsuchikage, isForestNpc(npc), mirror, privateViewer);
                  }
               }
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Returns the move an EMS boss is committed to. A stored intent is reused while it still
    * matches the move, target, clamped phase and loadout, and still passes the selection gates.
    * Otherwise the stored intent is cleared and a new move is rolled by weight from the eligible
    * loadout and stored. Non-EMS NPCs, empty loadouts and a missing target get null.
    */
   @Nullable
   private static NpcJutsuDefinition resolveEmsAttackIntent(
      ShinobiNpcEntity.CustomEntity npc,
      LivingEntity target,
      List<String> loadout,
      boolean dustSpecialist,
      boolean tsuchikage,
      boolean activeDustBeam
   ) {
      if (!isEmsUchihaBoss(npc) || target == null || loadout == null || loadout.isEmpty()
         || !(npc.field_70170_p instanceof ServerWorld)) {
         return null;
      }
      // The phase is clamped to 1 through 6, the same range that storeEmsAttackIntentData
      // requires.
      int phaseNumber = MathHelper.func_76125_a(npc.getCombatPhaseNumber(), 1, 6);
      CompoundNBT data = npc.getPersistentData();
      String storedMove = data.func_74779_i("iceeramen_ems_intended_move");
      java.util.UUID storedTarget = data.func_186855_b("iceeramen_ems_intended_target")
            ? data.func_186857_a("iceeramen_ems_intended_target") : null;
      if (EmsUchihaAttackPolicy.isIntentScopeCurrent(storedMove, storedTarget,
            data.func_74762_e("iceeramen_ems_intended_phase"), target.func_110124_au(),
            phaseNumber, loadout)) {
         NpcJutsuDefinition stored = NpcJutsuRegistry.find(storedMove);
         if (stored != null && isEmsIntentPreparationEligible(npc, stored, activeDustBeam)) {
            return stored;
         }
      }
      // Any stale or ineligible intent is removed before rolling, so a failed roll leaves no
      // intent behind.
      clearEmsAttackIntent(npc);

      List<NpcJutsuDefinition> eligible = new ArrayList<>();
      List<EmsUchihaAttackPolicy.WeightedMove> weighted = new ArrayList<>();
      int totalWeight = 0;
      ShinobiNpcTemplate template = npc.getTemplate();
      String templateId = template == null ? "<missing-template>" : template.getId();
      for (String moveId : loadout) {
         NpcJutsuDefinition definition = NpcJutsuRegistry.require(moveId,
               "NPC template " + templateId + " attack intent");
         if (!isEmsIntentPreparationEligible(npc, definition, activeDustBeam)) {
            continue;
         }
         int weight = getEffectiveWeight(npc, definition, dustSpecialist, tsuchikage);
         // The sum is checked before each addition, so overflow throws instead of wrapping to a
         // negative total.
         if (Integer.MAX_VALUE - totalWeight < weight) {
            throw new IllegalStateException("EMS attack-intent weight total overflowed.");
         }
         totalWeight += weight;
         eligible.add(definition);
         weighted.add(new EmsUchihaAttackPolicy.WeightedMove(definition.getId(), weight));
      }
      // A total of zero gives null rather than calling nextInt(0), which would throw.
      if (eligible.isEmpty() || totalWeight <= 0) {
         return null;
      }
      // The roll runs from 0 to total − 1. The policy maps it to a move id, and that id must match
      // a collected candidate or the lookup below throws.
      String selectedId = EmsUchihaAttackPolicy.chooseIntent(weighted,
            npc.func_70681_au().nextInt(totalWeight));
      NpcJutsuDefinition selected = null;
      for (NpcJutsuDefinition definition : eligible) {
         if (definition.getId().equals(selectedId)) {
            selected = definition;
            break;
         }
      }
      if (selected == null) {
         throw new IllegalStateException("EMS attack-intent policy selected an unknown candidate " + selectedId + ".");
      }
      storeEmsAttackIntentData(data, selected.getId(), target.func_110124_au(), phaseNumber);
      return selected;
   }

   /**
    * Saves an EMS intent as a trimmed move id, target UUID and phase. A null argument, a blank
    * move id or a phase outside 1 to 6 throws without writing anything.
    */
   static void storeEmsAttackIntentData(CompoundNBT data, String moveId, java.util.UUID targetId,
         int phaseNumber) {
      if (data == null || moveId == null || moveId.trim().isEmpty() || targetId == null
            || phaseNumber < 1 || phaseNumber > 6) {
         throw new IllegalArgumentException("EMS attack intent requires move, target, and authored phase.");
      }
      data.func_74778_a("iceeramen_ems_intended_move", moveId.trim());
      data.func_186854_a("iceeramen_ems_intended_target", targetId);
      data.func_74768_a("iceeramen_ems_intended_phase", phaseNumber);
   }

   /**
    * Removes all three intent keys. A null compound throws rather than silently keeping stale
    * intent state.
    */
   static void clearEmsAttackIntentData(CompoundNBT data) {
      if (data == null) {
         throw new IllegalArgumentException("EMS attack-intent state cannot be null.");
      }
      data.func_82580_o("iceeramen_ems_intended_move");
      data.func_82580_o("iceeramen_ems_intended_target");
      data.func_82580_o("iceeramen_ems_intended_phase");
   }

   /**
    * True only for an EMS boss whose stored intent is melee, aimed at its current living attack
    * target, in the current phase and loadout, and still eligible.
    */
   public static boolean hasCurrentEmsMeleeIntent(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
      if (!isEmsUchihaBoss(npc) || target == null || !target.func_70089_S() || target != npc.func_70638_az()) {
         return false;
      }
      ShinobiNpcTemplate template = npc.getTemplate();
      if (template == null) {
         return false;
      }
      List<String> loadout = resolveActiveLoadout(npc, template);
      NpcJutsuDefinition melee = NpcJutsuRegistry.find(MELEE_JUTSU_ID);
      return melee != null
            && isEmsIntentCandidateValid(npc, target, melee, loadout, hasActiveDustBeam(npc));
   }

   /**
    * Clears the intent only when the failed move id, after trimming, equals the stored one. A
    * mismatch leaves a newer intent untouched and returns false.
    */
   static boolean clearFailedEmsAttackIntentData(CompoundNBT data, String attemptedMoveId) {
      if (data == null || attemptedMoveId == null
            || !attemptedMoveId.trim().equals(data.func_74779_i("iceeramen_ems_intended_move"))) {
         return false;
      }
      clearEmsAttackIntentData(data);
      return true;
   }

   /**
    * Intent preparation uses exactly the base selection gates; range and line of sight are checked
    * later in chooseJutsu.
    */
   private static boolean isEmsIntentPreparationEligible(
      ShinobiNpcEntity.CustomEntity npc,
      NpcJutsuDefinition definition,
      boolean activeDustBeam
   ) {
      return isBaseSelectionGateEligible(npc, definition, activeDustBeam);
   }

   /**
    * An intent is valid only if the stored move id equals the definition's id, the policy accepts
    * its target, phase and loadout scope, and the base gates still pass.
    */
   private static boolean isEmsIntentCandidateValid(
      ShinobiNpcEntity.CustomEntity npc,
      LivingEntity target,
      NpcJutsuDefinition definition,
      List<String> loadout,
      boolean activeDustBeam
   ) {
      CompoundNBT data = npc.getPersistentData();
      java.util.UUID storedTarget = data.func_186855_b("iceeramen_ems_intended_target")
            ? data.func_186857_a("iceeramen_ems_intended_target") : null;
      return definition.getId().equals(data.func_74779_i("iceeramen_ems_intended_move"))
            && EmsUchihaAttackPolicy.isIntentScopeCurrent(definition.getId(), storedTarget,
               data.func_74762_e("iceeramen_ems_intended_phase"),
               target.func_110124_au(), MathHelper.func_76125_a(npc.getCombatPhaseNumber(), 1, 6),
               loadout)
            && isEmsIntentPreparationEligible(npc, definition, activeDustBeam);
   }

   /**
    * Base gates shared by intent and normal selection: Itachi night permission, Stormsteel pacing,
    * no per-jutsu cooldown, no second beam during an active beam, and the EMS rules. Off the
    * server, or with null input, the result is false.
    */
   private static boolean isBaseSelectionGateEligible(
      ShinobiNpcEntity.CustomEntity npc,
      NpcJutsuDefinition definition,
      boolean activeDustBeam
   ) {
      if (npc != null && definition != null && npc.field_70170_p instanceof ServerWorld) {
         return ClanMissionSystem.isItachiNightJutsuAllowed(npc, definition)
               && StormsteelDefenderJutsuPacing.isSelectionEligible(npc, definition)
               && npc.getJutsuCooldown(definition.getId()) <= 0
               && (!activeDustBeam || !isDustBeamDefinition(definition))
               && isEmsSelectionEligible(npc, definition, activeDustBeam);
      }
      return false;
   }

   /**
    * Chooses the jutsu for this tick. EMS bosses follow their stored intent, as decided by the
    * policy's readiness. Everyone else gathers in-range and too-close candidates that pass all
    * gates, lets the director force a pick, then rolls by weight. A too-close pick is only rolled
    * when nothing is in range.
    */
   private static ShinobiNpcCombatBrain.JutsuDecision chooseJutsu(
      ShinobiNpcEntity.CustomEntity npc,
      LivingEntity target,
      List<String> loadout,
      boolean dustSpecialist,
      boolean tsuchikage,
      boolean activeDustBeam,
      @Nullable NpcJutsuDefinition intendedAttack
   ) {
      if (npc != null && target != null && loadout != null && !loadout.isEmpty() && npc.field_70170_p instanceof ServerWorld) {
         if (isEmsUchihaBoss(npc)) {
            boolean valid = intendedAttack != null && isEmsIntentCandidateValid(
               npc, target, intendedAttack, loadout, activeDustBeam);
            // With an invalid intent every flag is false and the beam-line flag is true, so
            // readiness depends only on validity.
            EmsUchihaAttackPolicy.IntentReadiness readiness = EmsUchihaAttackPolicy.intentReadiness(
               valid, valid, valid && intendedAttack.isInRange(npc, target),
               valid && intendedAttack.isTooClose(npc, target),
               valid && isDustBeamDefinition(intendedAttack),
               !valid || !isDustBeamDefinition(intendedAttack) || hasClearDustBeamLine(npc, target));
            // A readiness that drops the intent clears it, and this tick has no pick;
            // resolveEmsAttackIntent rolls a fresh one next tick.
            if (!readiness.retainsIntent()) {
               clearEmsAttackIntent(npc);
               return ShinobiNpcCombatBrain.JutsuDecision.EMPTY;
            }
            if (readiness == EmsUchihaAttackPolicy.IntentReadiness.ATTEMPT_CAST) {
               return new ShinobiNpcCombatBrain.JutsuDecision(intendedAttack, null);
            }
            return readiness == EmsUchihaAttackPolicy.IntentReadiness.CREATE_SPACE
                  ? new ShinobiNpcCombatBrain.JutsuDecision(null, intendedAttack)
                  : ShinobiNpcCombatBrain.JutsuDecision.EMPTY;
         }
         NpcActionDirector.prepareDecision(npc, target);
         List<NpcJutsuDefinition> usable = new ArrayList<>();
         List<NpcJutsuDefinition> tooClose = new ArrayList<>();
         int usableWeight = 0;
         int tooCloseWeight = 0;
         ServerWorld world = (ServerWorld)npc.field_70170_p;
         ShinobiNpcTemplate template = npc.getTemplate();
         String templateId = template == null ? "<missing-template>" : template.getId();

         for(String key : loadout) {
            NpcJutsuDefinition definition = NpcJutsuRegistry.require(key,
               "NPC template " + templateId + " loadout");
            // These gates match isBaseSelectionGateEligible without the EMS rule; EMS bosses
            // returned above.
            if (ClanMissionSystem.isItachiNightJutsuAllowed(npc, definition) && StormsteelDefenderJutsuPacing.isSelectionEligible(npc, definition) && npc.getJutsuCooldown(definition.getId()) <= 0 && (!activeDustBeam || !isDustBeamDefinition(definition))) {
               boolean inRange = definition.isInRange(npc, target);
               // A spacing candidate is out of range only because it is too close. Melee never
               // counts, and neither does a move that is also beyond its max range.
               boolean spacingCandidate = !inRange && !"melee".equals(definition.getId())
                     && definition.isTooClose(npc, target) && !definition.isBeyondMaxRange(npc, target);
               // For dust specialists, beam moves also need a clear block line to the predicted
               // target point.
               if ((inRange || spacingCandidate) && definition.canCast(world, npc, target) && (!dustSpecialist || !isDustBeamDefinition(definition) || hasClearDustBeamLine(npc, target))) {
                  int weight = getEffectiveWeight(npc, definition, dustSpecialist, tsuchikage);
                  if (weight <= 0 && NpcFightRuntime.isAttached(npc)) {
                     // Zero-weight moves stay unselected while a scripted fight is attached.
                  } else if (inRange) {
                     usable.add(definition);
                     usableWeight += weight;
                  } else {
                     tooClose.add(definition);
                     tooCloseWeight += weight;
                  }
               }
            }
         }
         NpcJutsuDefinition forced = NpcActionDirector.forcedPick(npc, target, usable);
         if (forced != null) {
            return new ShinobiNpcCombatBrain.JutsuDecision(forced, null);
         }
         // The second slot is filled only when the usable list is empty. So a decision never holds
         // both a cast pick and a spacing pick.
         return new ShinobiNpcCombatBrain.JutsuDecision(
            selectWeighted(npc, usable, usableWeight, dustSpecialist, tsuchikage),
            usable.isEmpty() ? selectWeighted(npc, tooClose, tooCloseWeight, dustSpecialist, tsuchikage) : null
         );
      }
      return ShinobiNpcCombatBrain.JutsuDecision.EMPTY;
   }

   /**
    * Result of chooseJutsu: usable is cast now, tooClose is a move to make space for. EMPTY means
    * neither.
    */
   private static final class JutsuDecision {
      private static final ShinobiNpcCombatBrain.JutsuDecision EMPTY =
         new ShinobiNpcCombatBrain.JutsuDecision(null, null);
      private final NpcJutsuDefinition usable;
      private final NpcJutsuDefinition tooClose;

      private JutsuDecision(NpcJutsuDefinition usable, NpcJutsuDefinition tooClose) {
         this.usable = usable;
         this.tooClose = tooClose;
      }
   }

   /**
    * Cumulative weighted roll. Example: weights 3, 1 and 6 give a roll from 0 to 9; a roll of 3
    * passes the first move (3 − 3 = 0), then 0 − 1 < 0 picks the second. With a total of 0,
    * nextInt(1) gives 0, no subtraction drops below zero, and the last candidate is returned.
    */
   private static NpcJutsuDefinition selectWeighted(
      ShinobiNpcEntity.CustomEntity npc,
      List<NpcJutsuDefinition> candidates,
      int totalWeight,
      boolean dustSpecialist,
      boolean tsuchikage
   ) {
      if (candidates.isEmpty()) {
         return null;
      } else {
         int roll = npc.func_70681_au().nextInt(Math.max(1, totalWeight));

         for(NpcJutsuDefinition definition : candidates) {
            // Weights are computed again here and must match those summed by the caller, or the
            // roll distribution shifts.
            roll -= getEffectiveWeight(npc, definition, dustSpecialist, tsuchikage);
            if (roll < 0) {
               return definition;
            }
         }

         return candidates.get(candidates.size() - 1);
      }
   }

   /**
    * Finds the best auto-target for a dust specialist inside the search box and makes it the
    * attack target. The score is squared distance, minus 512 for players and 128 for shinobi NPCs.
    * Example: a player 20 blocks away scores 400 − 512 = −112 and beats a mob 5 blocks away at 25.
    * Ties go to the lower entity id.
    */
   private static LivingEntity acquireDustTarget(ShinobiNpcEntity.CustomEntity npc, boolean tsuchikage) {
      if (npc != null && npc.field_70170_p instanceof ServerWorld) {
         double range = tsuchikage ? TSUCHIKAGE_TARGET_RANGE : DUST_TARGET_RANGE;
         double verticalRange = tsuchikage ? TSUCHIKAGE_VERTICAL_TARGET_RANGE : DUST_VERTICAL_TARGET_RANGE;
         AxisAlignedBB searchBox = npc.func_174813_aQ().func_72314_b(range, verticalRange, range);
         List<LivingEntity> candidates = ((ServerWorld)npc.field_70170_p).func_225316_b(
            LivingEntity.class, searchBox, dustCandidate -> isDustAutoTarget(npc, dustCandidate)
         );
         LivingEntity best = null;
         double bestScore = Double.MAX_VALUE;

         for(LivingEntity candidate : candidates) {
            double score = npc.func_70068_e(candidate);
            if (candidate instanceof PlayerEntity) {
               score -= 512.0;
            } else if (candidate instanceof ShinobiNpcEntity.CustomEntity) {
               score -= 128.0;
            }

            if (score < bestScore || score == bestScore && (best == null || candidate.func_145782_y() < best.func_145782_y())) {
               best = candidate;
               bestScore = score;
            }
         }

         if (best != null) {
            npc.func_70624_b(best);
         }

         return best;
      } else {
         return null;
      }
   }

   /**
    * Candidates must be alive, not spectators, not teammates and not the NPC itself. Players
    * qualify unless in creative. Other entities from this mod are excluded, and anything else must
    * be a monster.
    */
   private static boolean isDustAutoTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity candidate) {
      if (candidate != null && candidate != npc && candidate.func_70089_S() && !candidate.func_175149_v() && !npc.func_184191_r(candidate)) {
         if (candidate instanceof PlayerEntity) {
            return !((PlayerEntity)candidate).func_184812_l_();
         } else if (isIceeRamenLivingEntity(candidate)) {
            return false;
         } else {
            return candidate instanceof IMob;
         }
      } else {
         return false;
      }
   }

   /**
    * Matches entities whose registry name uses the iceeramen namespace.
    */
   private static boolean isIceeRamenLivingEntity(LivingEntity entity) {
      if (entity != null && entity.func_200600_R() != null) {
         ResourceLocation registryName = entity.func_200600_R().getRegistryName();
         return registryName != null && "iceeramen".equals(registryName.func_110624_b());
      } else {
         return false;
      }
   }

   /**
    * A dust target stays valid as the forced clash partner, as a normal auto-target, or as the
    * last attacker when AnimalPathSummons accepts it for retaliation.
    */
   private static boolean isCurrentDustTargetValid(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
      return isForcedDustClashTarget(npc, target)
         || isDustAutoTarget(npc, target)
         || npc.func_70643_av() == target && AnimalPathSummons.isRetaliationTarget(npc, target);
   }

   /**
    * Compares the stored clash UUID with the candidate's UUID; nothing stored means false.
    */
   private static boolean isForcedDustClashTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
      if (npc != null && target != null) {
         CompoundNBT data = npc.getPersistentData();
         return data.func_186855_b("iceeramen_forced_dust_clash_target")
            && data.func_186857_a("iceeramen_forced_dust_clash_target").equals(target.func_110124_au());
      } else {
         return false;
      }
   }

   /**
    * Drives a forced clash for one tick. It returns true when it used the tick and false when
    * there is no clash or the clash has just been cleared. Only Tsuchikage NPCs on a server world
    * keep the state, and a missing, dead or non-Tsuchikage partner clears it. The NPC climbs to
    * its hover height and into the 22 to 30 block band, needs a clear line, waits for the partner
    * to be preparing too, then fires its beam.
    */
   private static boolean tickForcedDustClash(ShinobiNpcEntity.CustomEntity npc, boolean tsuchikage) {
      CompoundNBT data = npc.getPersistentData();
      if (!data.func_186855_b("iceeramen_forced_dust_clash_target")) {
         return false;
      } else if (tsuchikage && npc.field_70170_p instanceof ServerWorld) {
         Entity entity = ((ServerWorld)npc.field_70170_p).func_217461_a(data.func_186857_a("iceeramen_forced_dust_clash_target"));
         if (entity instanceof ShinobiNpcEntity.CustomEntity && entity.func_70089_S()) {
            ShinobiNpcEntity.CustomEntity target = (ShinobiNpcEntity.CustomEntity)entity;
            if (!isTsuchikageBoss(target, target.getTemplate())) {
               clearForcedDustClash(npc);
               return false;
            } else {
               npc.func_70624_b(target);
               npc.func_70671_ap().func_75651_a(target, 45.0F, 45.0F);
               if (hasActiveDustBeam(npc)) {
                  freezeNpcForDustBeam(npc, target);
                  return true;
               } else {
                  double distanceSq = npc.func_70068_e(target);
                  double distance = Math.sqrt(distanceSq);
                  // The helper returns false while still moving, and the cooldown then drops by
                  // one but stays at 2 or more, so firing waits until the NPC is in position.
                  if (!moveToForcedClashHoverAndRange(npc, target, distance)) {
                     npc.setCastCooldown(Math.max(2, npc.getCastCooldown() - 1));
                     return true;
                  } else if (!hasClearDustBeamLine(npc, target)) {
                     freezeNpcForDustBeam(npc, target);
                     npc.setCastCooldown(Math.max(2, npc.getCastCooldown() - 1));
                     return true;
                  } else if (distance < FORCED_DUST_CLASH_MIN_RANGE) {
                     moveToForcedClashHoverAndRange(npc, target, distance);
                     npc.setCastCooldown(Math.max(2, npc.getCastCooldown() - 1));
                     return true;
                  } else if (distance > FORCED_DUST_CLASH_MAX_RANGE) {
                     moveToForcedClashHoverAndRange(npc, target, distance);
                     npc.setCastCooldown(Math.max(2, npc.getCastCooldown() - 1));
                     return true;
                  } else {
                     // The partner counts as ready if its own clash points back at this NPC or its
                     // beam is already running. Otherwise this NPC gives up the clash.
                     boolean targetPreparing = isForcedDustClashTarget(target, npc) || hasActiveDustBeam(target);
                     if (!targetPreparing) {
                        clearForcedDustClash(npc);
                        return false;
                     } else if (npc.getCastCooldown() > 0) {
                        npc.setCastCooldown(npc.getCastCooldown() - 1);
                        freezeNpcForDustBeam(npc, target);
                        return true;
                     } else {
                        freezeNpcForDustBeam(npc, target);
                        // A successful beam ends the clash and applies a 140-tick cylinder
                        // cooldown and a 30-tick cast cooldown, both scaled for persistent bosses.
                        // A failed cast retries after 8 ticks.
                        if (KekkeiJutsuCastHelper.castDustBeamNpc(npc, target, false)) {
                           clearForcedDustClash(npc);
                           npc.setJutsuCooldown(
                              "dust_primitive_world_cylinder",
                              EnhancedClanBossSystem.scalePersistentBossActionInterval(npc, 140)
                           );
                           npc.setCastCooldown(
                              EnhancedClanBossSystem.scalePersistentBossActionInterval(npc, 30)
                           );
                        } else {
                           npc.setCastCooldown(8);
                        }

                        return true;
                     }
                  }
               }
            }
         } else {
            clearForcedDustClash(npc);
            return false;
         }
      } else {
         clearForcedDustClash(npc);
         return false;
      }
   }

   /**
    * Holds the NPC still in the air: the path is cleared, aerial movement is suspended, gravity is
    * off, the hover flag is set, and motion and fall distance are zeroed. Marking velocity as
    * changed pushes the stop to clients.
    */
   private static void freezeNpcForDustBeam(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
      npc.func_70661_as().func_75499_g();
      NpcTacticalSpacingController.suspendAerialMovementForExternalHover(npc);
      npc.func_189654_d(true);
      npc.getPersistentData().func_74757_a("iceeramen_dust_beam_hovering", true);
      npc.func_213293_j(0.0, 0.0, 0.0);
      npc.field_70133_I = true;
      npc.field_70143_R = 0.0F;
      if (target != null) {
         npc.func_70671_ap().func_75651_a(target, 45.0F, 45.0F);
      }
   }

   /**
    * Moves one step toward the hover height and the clash band, and returns true only once both
    * are reached, freezing the NPC there. Vertical speed is 0.18 of the gap, kept between −0.28
    * and 0.34: a gap of 10 rises at 0.34, and a gap of −1 sinks at −0.18. Horizontally it backs
    * off at 0.24 when too close and closes in at 0.2 when too far.
    */
   private static boolean moveToForcedClashHoverAndRange(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double distance) {
      CompoundNBT data = npc.getPersistentData();
      double hoverY = getRequiredForcedDustClashHoverY(data);
      // The validated hover Y is written back, so a missing or non-finite value throws here rather
      // than moving the NPC toward a bad height.
      data.func_74780_a("iceeramen_forced_dust_clash_hover_y", hoverY);
      npc.func_70661_as().func_75499_g();
      npc.func_189654_d(true);
      data.func_74757_a("iceeramen_dust_beam_hovering", true);
      double yDelta = hoverY - npc.func_226278_cu_();
      Vector3d between = npc.func_213303_ch().func_178788_d(target.func_213303_ch());
      Vector3d horizontalAway = new Vector3d(between.field_72450_a, 0.0, between.field_72449_c);
      // When the NPCs are almost stacked vertically there is no usable horizontal direction, so a
      // random one is chosen instead.
      if (horizontalAway.func_189985_c() < 0.001) {
         horizontalAway = new Vector3d(npc.func_70681_au().nextDouble() - 0.5, 0.0, npc.func_70681_au().nextDouble() - 0.5);
      }

      Vector3d horizontalMotion = Vector3d.field_186680_a;
      if (distance < FORCED_DUST_CLASH_MIN_RANGE) {
         horizontalMotion = horizontalAway.func_72432_b().func_186678_a(0.24);
      } else if (distance > FORCED_DUST_CLASH_MAX_RANGE) {
         horizontalMotion = horizontalAway.func_72432_b().func_186678_a(-0.2);
      }

      double yMotion = Math.max(-0.28, Math.min(0.34, yDelta * 0.18));
      boolean verticalReady = Math.abs(yDelta) <= FORCED_DUST_CLASH_HOVER_TOLERANCE;
      boolean horizontalReady = distance >= FORCED_DUST_CLASH_MIN_RANGE && distance <= FORCED_DUST_CLASH_MAX_RANGE;
      if (verticalReady && horizontalReady) {
         freezeNpcForDustBeam(npc, target);
         return true;
      } else {
         npc.func_213293_j(horizontalMotion.field_72450_a, verticalReady ? 0.0 : yMotion, horizontalMotion.field_72449_c);
         npc.field_70133_I = true;
         npc.field_70143_R = 0.0F;
         npc.func_70671_ap().func_75651_a(target, 45.0F, 45.0F);
         return false;
      }
   }

   /**
    * Removes the clash target and hover Y, but not the hovering flag; restoreNpcDustHover clears
    * that on a later tick.
    */
   private static void clearForcedDustClash(ShinobiNpcEntity.CustomEntity npc) {
      if (npc != null) {
         npc.getPersistentData().func_82580_o("iceeramen_forced_dust_clash_target");
         npc.getPersistentData().func_82580_o("iceeramen_forced_dust_clash_hover_y");
      }
   }

   /**
    * Reports a pending clash and checks that its state is consistent: a target without a numeric,
    * finite hover Y throws, and so does a hover Y without a target.
    */
   private static boolean hasForcedDustClash(ShinobiNpcEntity.CustomEntity npc) {
      if (npc == null) {
         return false;
      }
      CompoundNBT data = npc.getPersistentData();
      if (data.func_186855_b(FORCED_DUST_CLASH_TARGET_KEY)) {
         getRequiredForcedDustClashHoverY(data);
         return true;
      }
      if (data.func_74764_b(FORCED_DUST_CLASH_HOVER_Y_KEY)) {
         throw new IllegalStateException("Forced Dust Beam clash hover state exists without a target UUID.");
      }
      return false;
   }

   /**
    * Clears the hover flag and hover Y when a dust hover has ended. Gravity returns unless aerial
    * movement still needs the NPC airborne.
    */
   private static void restoreNpcDustHover(ShinobiNpcEntity.CustomEntity npc) {
      CompoundNBT data = npc.getPersistentData();
      if (!isDustBeamHovering(data, "Dust Beam hover restore")) {
         return;
      }
      data.func_82580_o(DUST_BEAM_HOVERING_KEY);
      data.func_82580_o(FORCED_DUST_CLASH_HOVER_Y_KEY);
      if (!NpcTacticalSpacingController.isAerialMovementActive(npc)) {
         npc.func_189654_d(false);
      }
   }

   /**
    * Accepts any numeric tag type for the hover Y, but it must be present and finite; otherwise it
    * throws.
    */
   private static double getRequiredForcedDustClashHoverY(CompoundNBT data) {
      if (!data.func_150297_b(FORCED_DUST_CLASH_HOVER_Y_KEY, TAG_ANY_NUMERIC)) {
         throw new IllegalStateException("Forced Dust Beam clash state is missing a numeric hover Y.");
      }
      double hoverY = data.func_74769_h(FORCED_DUST_CLASH_HOVER_Y_KEY);
      if (!Double.isFinite(hoverY)) {
         throw new IllegalStateException("Forced Dust Beam clash hover Y must be finite: " + hoverY + ".");
      }
      return hoverY;
   }

   /**
    * A missing flag means not hovering. A flag stored with a non-byte type throws, and the message
    * names the calling context.
    */
   private static boolean isDustBeamHovering(CompoundNBT data, String source) {
      if (!data.func_74764_b(DUST_BEAM_HOVERING_KEY)) {
         return false;
      }
      if (!data.func_150297_b(DUST_BEAM_HOVERING_KEY, TAG_BYTE)) {
         throw new IllegalStateException(source + " requires a boolean hover flag.");
      }
      return data.func_74767_n(DUST_BEAM_HOVERING_KEY);
   }

   /**
    * Asks for a new search when the target is beyond the search range, or on every 40th
    * (Tsuchikage) or 70th tick of age unless the target is the last attacker that
    * AnimalPathSummons accepts for retaliation.
    */
   private static boolean shouldReacquireDustTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity currentTarget, boolean tsuchikage) {
      double range = tsuchikage ? TSUCHIKAGE_TARGET_RANGE : DUST_TARGET_RANGE;
      int cadence = tsuchikage ? 40 : 70;
      return currentTarget.func_70068_e(npc) > range * range
         || npc.field_70173_aa % cadence == 0 && (npc.func_70643_av() != currentTarget || !AnimalPathSummons.isRetaliationTarget(npc, currentTarget));
   }

   /**
    * Keeps dust beam distance and returns true only while retreating. Inside the minimum range the
    * NPC heads 7 blocks straight away horizontally. With a blocked line, or when farther than the
    * ideal range, it moves toward the target. Between the minimum and ideal ranges it stops and
    * holds position.
    */
   private static boolean maintainDustSpacing(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, boolean tsuchikage) {
      npc.func_70671_ap().func_75651_a(target, 30.0F, 30.0F);
      double minRange = tsuchikage ? TSUCHIKAGE_MIN_DUST_RANGE : DUST_MIN_BEAM_RANGE;
      double idealRange = tsuchikage ? TSUCHIKAGE_IDEAL_DUST_RANGE : DUST_IDEAL_BEAM_RANGE;
      double distanceSq = npc.func_70068_e(target);
      if (distanceSq < minRange * minRange) {
         Vector3d away = npc.func_213303_ch().func_178788_d(target.func_213303_ch());
         Vector3d horizontalAway = new Vector3d(away.field_72450_a, 0.0, away.field_72449_c);
         if (horizontalAway.func_189985_c() < 0.001) {
            horizontalAway = new Vector3d(npc.func_70681_au().nextDouble() - 0.5, 0.0, npc.func_70681_au().nextDouble() - 0.5);
         }

         Vector3d destination = npc.func_213303_ch().func_178787_e(horizontalAway.func_72432_b().func_186678_a(7.0));
         NpcNavigationThrottle.moveToPosition(npc, destination, tsuchikage ? 1.22 : 1.15, true);
         return true;
      } else {
         if (!hasClearDustBeamLine(npc, target) || distanceSq > idealRange * idealRange) {
            NpcNavigationThrottle.moveToEntity(npc, target, tsuchikage ? 1.08 : 1.02, false);
         } else if (distanceSq > minRange * minRange && distanceSq < idealRange * idealRange) {
            npc.func_70661_as().func_75499_g();
         }

         return false;
      }
   }

   /**
    * Builds a selection weight in steps: the definition weight, fixed dust overrides (beams 24 for
    * the Tsuchikage or 9 otherwise, cube 7 or 5), the phase signature multiplier, the EMS policy
    * adjustment, then the director multiplier. Stormsteel pacing turns the result into integer
    * units.
    */
   private static int getEffectiveWeight(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition, boolean dustSpecialist, boolean tsuchikage) {
      double weight = (double)definition.getWeight();
      if (dustSpecialist && isDustDefinition(definition)) {
         String id = definition.getId();
         if ("dust_primitive_world_cylinder".equals(id) || "dust_primitive_world_drill".equals(id)) {
            weight = tsuchikage ? 24.0 : 9.0;
         } else if ("dust_primitive_world_cube".equals(id)) {
            weight = tsuchikage ? 7.0 : 5.0;
         }
      }

      ShinobiNpcTemplate template = npc == null ? null : npc.getTemplate();
      NpcCombatPhase phase = activeCombatPhase(npc, template);
      if (template != null && phase != null && phase.isSignatureMove(definition.getId())) {
         double multiplier = template.getCombatProfile().getSignatureMoveWeightMultiplier();
         weight *= multiplier;
      }
      if (isEmsUchihaBoss(npc)) {
         // With no active phase the EMS weighting is treated as phase 1.
         int phaseNumber = phase == null ? 1 : phase.getPhaseNumber();
         weight = EmsUchihaAttackPolicy.selectionWeight(weight, phaseNumber, definition.getId(),
            npc.getPersistentData().func_74779_i("iceeramen_ems_last_successful_family"));
      }
      weight *= NpcActionDirector.weightMultiplier(npc, definition);
      // Non-positive weights drop out while a scripted fight is attached or engage grace applies.
      if (!(weight > 0.0) && (NpcFightRuntime.isAttached(npc) || NpcEngageGrace.covers(npc))) return 0;
      return StormsteelDefenderJutsuPacing.selectionWeightUnits(npc, definition, weight);
   }

   /**
    * Picks the base cooldown before scaling. EMS Dust Beams use the policy's base, and melee is
    * paced by NpcFightMelee. Other non-dust moves use their definition value. Dust beams are fixed
    * at 120 (Tsuchikage) or 260, the cube at 65 or 90, and other dust moves at 130 or 180.
    */
   private static int getEffectiveCooldownTicks(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition, boolean dustDefinition, boolean tsuchikage) {
      if (isEmsUchihaBoss(npc) && EmsUchihaAttackPolicy.isDustBeam(definition.getId())) {
         return EmsUchihaAttackPolicy.baseCooldownTicks(definition.getId(), definition.getCooldownTicks());
      }

      if (MELEE_JUTSU_ID.equals(definition.getId())) {
         return NpcFightMelee.pacedTicks(npc, definition.getCooldownTicks());
      }

      if (!dustDefinition) {
         return definition.getCooldownTicks();
      } else if (isDustBeamDefinition(definition)) {
         return tsuchikage ? 120 : 260;
      } else {
         return "dust_primitive_world_cube".equals(definition.getId()) ? (tsuchikage ? 65 : 90) : (tsuchikage ? 130 : 180);
      }
   }

   /**
    * Only the melee move has its recovery paced; every other move keeps the tick count it was
    * given.
    */
   private static int pacedMeleeRecovery(
      ShinobiNpcEntity.CustomEntity npc,
      NpcJutsuDefinition definition,
      int ticks
   ) {
      return MELEE_JUTSU_ID.equals(definition.getId()) ? NpcFightMelee.pacedTicks(npc, ticks) : ticks;
   }

   /**
    * Non-dust moves keep their recovery. Dust beams use 12 (Tsuchikage) or 20, and other dust
    * moves use half their recovery with a floor of 12 or 16. Example: 40 recovery for a
    * non-Tsuchikage gives max(16, 20) = 20.
    */
   private static int getEffectiveRecoveryTicks(NpcJutsuDefinition definition, boolean dustDefinition, boolean tsuchikage) {
      if (!dustDefinition) {
         return definition.getRecoveryTicks();
      } else {
         return isDustBeamDefinition(definition)
            ? (tsuchikage ? 12 : 20)
            : Math.max(tsuchikage ? 12 : 16, definition.getRecoveryTicks() / 2);
      }
   }

   private static int getRankAdjustedCooldownTicks(
      ShinobiNpcEntity.CustomEntity npc,
      ShinobiNpcTemplate template,
      NpcJutsuDefinition definition,
      int cooldownTicks
   ) {
      return shouldScaleDRankNpcJutsu(npc, template, definition) ? cooldownTicks * D_RANK_JUTSU_COOLDOWN_SCALE : cooldownTicks;
   }

   private static int getRankAdjustedRecoveryTicks(
      ShinobiNpcEntity.CustomEntity npc,
      ShinobiNpcTemplate template,
      NpcJutsuDefinition definition,
      int recoveryTicks
   ) {
      return shouldScaleDRankNpcJutsu(npc, template, definition) ? recoveryTicks * D_RANK_JUTSU_COOLDOWN_SCALE : recoveryTicks;
   }

   /**
    * Multiplies by the squad scale and the phase cooldown scale, rounds, and keeps at least 1
    * tick. Example: 40 ticks × 0.65 × 1.0 gives 26.
    */
   private static int applyNpcCooldownScale(ShinobiNpcEntity.CustomEntity npc, int ticks) {
      double scale = squadCooldownScale(npc);
      ShinobiNpcTemplate template = npc == null ? null : npc.getTemplate();
      NpcCombatPhase phase = activeCombatPhase(npc, template);
      if (phase != null) {
         scale *= phase.getCooldownScale();
      }
      return Math.max(1, (int)Math.round(((double)ticks) * scale));
   }

   /**
    * Same as the cooldown scaling but uses the phase recovery scale. The 1-tick floor keeps a tiny
    * scale from giving zero recovery.
    */
   private static int applyNpcRecoveryScale(ShinobiNpcEntity.CustomEntity npc, int ticks) {
      double scale = squadCooldownScale(npc);
      ShinobiNpcTemplate template = npc == null ? null : npc.getTemplate();
      NpcCombatPhase phase = activeCombatPhase(npc, template);
      if (phase != null) {
         scale *= phase.getRecoveryScale();
      }
      return Math.max(1, (int)Math.round(((double)ticks) * scale));
   }

   /**
    * Only squad NPCs use the stored scale, limited to 0.65 through 1.15; a stored 0.5 becomes
    * 0.65. Others and missing values use 1.0.
    */
   private static double squadCooldownScale(ShinobiNpcEntity.CustomEntity npc) {
      if (!ShinobiSquadSystem.isSquadNpc(npc)) {
         return 1.0;
      } else {
         double scale = npc.getPersistentData().func_74764_b("iceeramen_squad_cooldown_scale")
            ? npc.getPersistentData().func_74769_h("iceeramen_squad_cooldown_scale")
            : 1.0;
         return Math.max(0.65, Math.min(1.15, scale));
      }
   }

   /**
    * Uses the active phase's loadout when there is a phase, otherwise the template's own, and lets
    * squad rules adjust it.
    */
   private static List<String> resolveActiveLoadout(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
      NpcCombatPhase phase = activeCombatPhase(npc, template);
      List<String> loadout = phase == null ? template.getLoadout() : phase.getLoadout();
      return ShinobiSquadSystem.resolveNpcLoadout(npc, loadout);
   }

   @Nullable
   private static NpcCombatPhase activeCombatPhase(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
      if (npc != null && template != null) {
         NpcCombatPhase scripted = NpcFightRuntime.scriptedPhase(npc);
         if (scripted != null) return scripted;
         int synchronizedPhase = npc.getCombatPhaseNumber();
         if (synchronizedPhase >= 1 && synchronizedPhase <= template.getCombatPhases().size()) {
            return template.getCombatPhase(synchronizedPhase);
         }

         return template.getCombatPhase(1);
      } else {
         return null;
      }
   }

   /**
    * True for D-tier templates casting anything but melee, except shadow clones.
    */
   private static boolean shouldScaleDRankNpcJutsu(
      ShinobiNpcEntity.CustomEntity npc,
      ShinobiNpcTemplate template,
      NpcJutsuDefinition definition
   ) {
      return template != null && template.getTier() == ShinobiRankTier.D && definition != null && !MELEE_JUTSU_ID.equals(definition.getId()) && !isShadowClone(npc, template);
   }

   /**
    * Finds a live mirror owned by the target near it. A lookup is reused for up to 5 ticks while
    * the target and the registry generation are unchanged, and that includes a cached miss. A
    * cached hit is checked again by entity id, UUID and hostility before it is returned.
    */
   private static IceJutsuEntities.DemonicIceMirrorsEntity findHostileDemonicIceMirrors(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
      if (npc != null && target != null && npc.field_70170_p != null && !npc.field_70170_p.field_72995_K) {
         UUID targetId = target.func_110124_au();
         long tick = npc.field_70170_p.func_82737_E();
         long mirrorGeneration = DemonicIceMirrorRegistry.getGeneration(npc.field_70170_p);
         ShinobiNpcCombatBrain.MirrorLookup lookup = MIRROR_LOOKUPS.get(npc);
         if (lookup != null && targetId.equals(lookup.targetId) && lookup.registryGeneration == mirrorGeneration && tick < lookup.refreshTick) {
            if (lookup.entityId < 0) {
               return null;
            }

            Entity cached = npc.field_70170_p.func_73045_a(lookup.entityId);
            if (cached instanceof IceJutsuEntities.DemonicIceMirrorsEntity
               && cached.func_110124_au().equals(lookup.mirrorId)
               && isHostileDemonicIceMirrors(npc, targetId, (IceJutsuEntities.DemonicIceMirrorsEntity)cached)) {
               return (IceJutsuEntities.DemonicIceMirrorsEntity)cached;
            }
         }

         // The search box is the target's box grown by 14 in every direction. The NPC's position
         // is passed along with it.
         AxisAlignedBB searchBox = target.func_174813_aQ().func_186662_g(DEMONIC_ICE_MIRRORS_NPC_SEARCH_RANGE);
         IceJutsuEntities.DemonicIceMirrorsEntity mirror = DemonicIceMirrorRegistry.findOwnedNear(
            npc.field_70170_p, targetId, searchBox, npc.func_213303_ch());
         // Both hits and misses are stored, so repeated failed searches are also limited to one
         // every 5 ticks.
         MIRROR_LOOKUPS.put(npc, new ShinobiNpcCombatBrain.MirrorLookup(targetId, mirror, tick + 5L, mirrorGeneration));
         return mirror;
      } else {
         return null;
      }
   }

   /**
    * Cached result of one mirror search for one NPC. An entity id of −1 with a null UUID records
    * that no mirror was found.
    */
   private static final class MirrorLookup {
      private final UUID targetId;
      private final int entityId;
      private final UUID mirrorId;
      private final long refreshTick;
      private final long registryGeneration;

      private MirrorLookup(
         UUID targetId,
         IceJutsuEntities.DemonicIceMirrorsEntity mirror,
         long refreshTick,
         long registryGeneration
      ) {
         this.targetId = targetId;
         this.entityId = mirror == null ? -1 : mirror.func_145782_y();
         this.mirrorId = mirror == null ? null : mirror.func_110124_au();
         this.refreshTick = refreshTick;
         this.registryGeneration = registryGeneration;
      }
   }

   private static boolean isHostileDemonicIceMirrors(
      ShinobiNpcEntity.CustomEntity npc,
      UUID targetId,
      IceJutsuEntities.DemonicIceMirrorsEntity mirror
   ) {
      // A mirror counts as hostile while it is alive, has mirror health above zero, is owned by
      // the target, and is not owned by this NPC.
      if (mirror != null && mirror.func_70089_S() && !(mirror.getMirrorHealth() <= 0.0F) && targetId != null) {
         UUID ownerId = mirror.getJutsuOwnerUuid();
         return targetId.equals(ownerId) && !npc.func_110124_au().equals(ownerId);
      } else {
         return false;
      }
   }

   /**
    * Takes over the tick to attack a mirror and returns true whenever a live mirror exists. The
    * NPC looks 3.35 above the mirror center and tries a converted jutsu first when its cooldown is
    * done. If out of reach it walks toward the center at its own height. In reach it strikes the
    * mirror directly once the cooldown is over.
    */
   private static boolean tickDemonicIceMirrorsAssault(
      ShinobiNpcEntity.CustomEntity npc,
      LivingEntity target,
      ShinobiNpcTemplate template,
      List<String> loadout,
      boolean dustSpecialist,
      boolean tsuchikage,
      boolean forestNpc,
      IceJutsuEntities.DemonicIceMirrorsEntity mirror,
      @Nullable ServerPlayerEntity privateViewer
   ) {
      if (npc != null && mirror != null && mirror.func_70089_S()) {
         Vector3d center = mirror.getMirrorCenterVec();
         npc.func_70671_ap().func_75650_a(center.field_72450_a, center.field_72448_b + 3.35, center.field_72449_c, 35.0F, 35.0F);
         if (npc.getCastCooldown() <= 0
            && tryCastJutsuAtDemonicIceMirrors(npc, target, template, loadout, dustSpecialist, tsuchikage, forestNpc, mirror, center, privateViewer)) {
            return true;
         } else if (!isInDemonicIceMirrorsAttackRange(npc, mirror, center)) {
            NpcNavigationThrottle.moveToPosition(npc, new Vector3d(center.field_72450_a, npc.func_226278_cu_(), center.field_72449_c), 1.18, false);
            if (npc.getCastCooldown() > 0) {
               npc.setCastCooldown(npc.getCastCooldown() - 1);
            }

            return true;
         } else {
            npc.func_70661_as().func_75499_g();
            if (npc.getCastCooldown() > 0) {
               npc.setCastCooldown(npc.getCastCooldown() - 1);
               return true;
            } else {
               // A direct hit deals max(4, attack damage) × 1.35; with attack 3 that is 4 × 1.35 =
               // 5.4. The next strike follows 12 to 16 ticks later.
               npc.func_184609_a(Hand.MAIN_HAND);
               float attackDamage = Math.max(4.0F, (float)npc.func_233637_b_(Attributes.field_233823_f_));
               boolean meleeSucceeded = mirror.func_70097_a(DamageSource.func_76358_a(npc), attackDamage * DEMONIC_ICE_MIRRORS_NPC_DAMAGE_MULTIPLIER);
               if (meleeSucceeded) {
                  recordSuccessfulMelee(npc);
               }
               npc.setCastCooldown(DEMONIC_ICE_MIRRORS_NPC_ATTACK_COOLDOWN_TICKS + npc.func_70681_au().nextInt(5));
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Turns a chosen jutsu into a damage hit on the mirror. It returns false only with no loadout
    * or no eligible move, so the caller can fall back to walking or melee. A refused reservation
    * still returns true after an 18-tick wait, since the turn is spent.
    */
   private static boolean tryCastJutsuAtDemonicIceMirrors(
      ShinobiNpcEntity.CustomEntity npc,
      LivingEntity target,
      ShinobiNpcTemplate template,
      List<String> loadout,
      boolean dustSpecialist,
      boolean tsuchikage,
      boolean forestNpc,
      IceJutsuEntities.DemonicIceMirrorsEntity mirror,
      Vector3d center,
      @Nullable ServerPlayerEntity privateViewer
   ) {
      if (loadout == null || loadout.isEmpty() || !(npc.field_70170_p instanceof ServerWorld)) {
         return false;
      } else {
         NpcJutsuDefinition definition = chooseUsableDemonicIceMirrorsJutsu(npc, target, loadout, center, dustSpecialist, tsuchikage);
         if (definition == null) {
            return false;
         } else {
            boolean dustDefinition = dustSpecialist && isDustDefinition(definition);
            boolean major = requiresSharedMajorCastReservation(
               FacilityDefenseActorControl.isDefender(npc),
               template.isBoss(),
               definition.isMajor(),
               dustDefinition
            );
            int baseRecoveryTicks = applyNpcRecoveryScale(npc, getRankAdjustedRecoveryTicks(npc, template, definition, pacedMeleeRecovery(npc, definition, getEffectiveRecoveryTicks(definition, dustDefinition, tsuchikage))));
            if (!ClanMissionSystem.reserveItachiNightJutsu(npc, definition, baseRecoveryTicks)) {
               npc.setCastCooldown(18);
               return true;
            }
            if (major) {
               int reservationTicks = EnhancedClanBossSystem.scalePersistentBossActionInterval(
                  npc,
                  Math.max(45, baseRecoveryTicks + npc.func_70681_au().nextInt(35))
               );
               // Unlike tick, this path asks for a plain yes or no on the major slot instead of
               // taking a releasable token.
               if (!ShinobiEncounterCoordinator.reserveMajorCast(
                  (ServerWorld)npc.field_70170_p,
                  getMajorCastSourceId(npc),
                  template.getTier().name(),
                  reservationTicks
               )) {
                  npc.setCastCooldown(18);
                  return true;
               }
            }

            npc.func_184609_a(Hand.MAIN_HAND);
            // The chosen jutsu is not actually cast. It is converted into direct damage on the
            // mirror. Its cooldown and recovery are applied even if the mirror rejects the damage,
            // but the EMS move record and the Itachi night cast record are only updated on a hit.
            boolean convertedCastSucceeded = mirror.func_70097_a(DamageSource.func_76358_a(npc), getDemonicIceMirrorsJutsuDamage(npc, definition, dustDefinition));
            ServerWorld world = (ServerWorld)npc.field_70170_p;
            // The particle burst goes to the private viewer alone when that viewer is in this
            // world, and to everyone otherwise.
            if (privateViewer != null && privateViewer.field_70170_p == world) {
               world.func_195600_a(privateViewer, ParticleTypes.field_197614_g, false, center.field_72450_a, center.field_72448_b + 3.4840000000000004, center.field_72449_c, 18, 1.1, 1.4, 1.1, 0.08);
            } else {
               world.func_195598_a(ParticleTypes.field_197614_g, center.field_72450_a, center.field_72448_b + 3.4840000000000004, center.field_72449_c, 18, 1.1, 1.4, 1.1, 0.08);
            }

            int baseCooldownTicks = applyNpcCooldownScale(npc, getRankAdjustedCooldownTicks(npc, template, definition, getEffectiveCooldownTicks(npc, definition, dustDefinition, tsuchikage)));
            int cooldownTicks = EnhancedClanBossSystem.scalePersistentBossActionInterval(
               npc,
               baseCooldownTicks + npc.func_70681_au().nextInt(Math.max(6, baseCooldownTicks / 6))
            );
            int recoveryTicks = EnhancedClanBossSystem.scalePersistentBossActionInterval(
               npc,
               baseRecoveryTicks + npc.func_70681_au().nextInt(dustDefinition ? 8 : 14)
            );
            // The per-jutsu cooldown and the cast recovery use the same layered scaling as tick,
            // so a mirror cast costs the same time as a normal cast.
            npc.setJutsuCooldown(definition.getId(), cooldownTicks);
            if (convertedCastSucceeded) {
               recordSuccessfulEmsMove(npc, definition.getId(), cooldownTicks);
               ClanMissionSystem.recordItachiNightJutsuCast(npc, definition);
            }
            npc.setCastCooldown(recoveryTicks);
            int spacingRecoveryTicks = EnhancedClanBossSystem.isPersistentBossActor(npc)
                  ? recoveryTicks : baseRecoveryTicks;
            NpcTacticalSpacingController.markCast(npc, definition, spacingRecoveryTicks);
            if (forestNpc) {
               markForestSquadJutsuGate(npc, definition, baseRecoveryTicks);
            }

            return true;
         }
      }
   }

   /**
    * Weighted pick for mirror attacks. Melee, control-paced moves, non-damaging moves and moves on
    * cooldown are dropped, and range is measured to the mirror center instead of the target. The
    * roll works as in selectWeighted, including falling back to the last candidate when the total
    * is zero.
    */
   private static NpcJutsuDefinition chooseUsableDemonicIceMirrorsJutsu(
      ShinobiNpcEntity.CustomEntity npc,
      LivingEntity target,
      List<String> loadout,
      Vector3d center,
      boolean dustSpecialist,
      boolean tsuchikage
   ) {
      List<NpcJutsuDefinition> usable = new ArrayList<>();
      int totalWeight = 0;
      ServerWorld world = (ServerWorld)npc.field_70170_p;

      for(String key : loadout) {
         ShinobiNpcTemplate template = npc.getTemplate();
         String templateId = template == null ? "<missing-template>" : template.getId();
         NpcJutsuDefinition definition = NpcJutsuRegistry.require(key, "NPC template " + templateId + " mirror loadout");
         if (!"melee".equals(definition.getId())
            && ClanMissionSystem.isItachiNightJutsuAllowed(npc, definition)
            && !definition.requiresControlPacing()
            && !isNonDamagingMirrorJutsu(definition)
            && npc.getJutsuCooldown(definition.getId()) <= 0
            && isEmsSelectionEligible(npc, definition, hasActiveDustBeam(npc))
            && definition.isPointInRange(npc, center)
            && definition.canCast(world, npc, target)) {
            usable.add(definition);
            totalWeight += getEffectiveWeight(npc, definition, dustSpecialist, tsuchikage);
         }
      }

      if (usable.isEmpty()) {
         return null;
      } else {
         int roll = npc.func_70681_au().nextInt(Math.max(1, totalWeight));

         for(NpcJutsuDefinition definition : usable) {
            roll -= getEffectiveWeight(npc, definition, dustSpecialist, tsuchikage);
            if (roll < 0) {
               return definition;
            }
         }

         return usable.get(usable.size() - 1);
      }
   }

   /**
    * Moves left out of mirror attacks because they are armor, forms, sensing, clones or the
    * mirrors themselves rather than damage.
    */
   private static boolean isNonDamagingMirrorJutsu(NpcJutsuDefinition definition) {
      String id = definition.getId();
      return "earth_release_rock_armor".equals(id)
         || "rock_armor".equals(id)
         || "iburi_smoke_form".equals(id)
         || "smoke_form".equals(id)
         || "kaguya_bone_armor".equals(id)
         || "kaguya_bone_armor_curse_mark".equals(id)
         || "bone_armor".equals(id)
         || "bone_armor_cm".equals(id)
         || "byakugan".equals(id)
         || "multi_shadow_clone".equals(id)
         || "ice_demonic_ice_mirrors".equals(id)
         || "demonic_ice_mirrors".equals(id);
   }

   /**
    * Damage is max(4, attack) × 4 for plain moves and × 6 for major or dust moves, capped at 60.
    * Example: attack 10 with a major move gives 60. Attack 12 would give 72, which is cut to 60.
    */
   private static float getDemonicIceMirrorsJutsuDamage(
      ShinobiNpcEntity.CustomEntity npc,
      NpcJutsuDefinition definition,
      boolean dustDefinition
   ) {
      float attackDamage = Math.max(4.0F, (float)npc.func_233637_b_(Attributes.field_233823_f_));
      float multiplier = !definition.isMajor() && !dustDefinition ? DEMONIC_ICE_MIRRORS_NPC_JUTSU_DAMAGE_MULTIPLIER : DEMONIC_ICE_MIRRORS_NPC_MAJOR_JUTSU_DAMAGE_MULTIPLIER;
      return Math.min(60.0F, attackDamage * multiplier);
   }

   private static boolean isInDemonicIceMirrorsAttackRange(ShinobiNpcEntity.CustomEntity npc, IceJutsuEntities.DemonicIceMirrorsEntity mirror, Vector3d center) {
      // Overlapping boxes, grown by 0.65 and 0.35, count as in reach regardless of the checks
      // below.
      if (npc.func_174813_aQ().func_186662_g(0.65).func_72326_a(mirror.func_174813_aQ().func_186662_g(0.35))) {
         return true;
      } else {
         double dx = npc.func_226277_ct_() - center.field_72450_a;
         double dz = npc.func_226281_cx_() - center.field_72449_c;
         // Otherwise the NPC must be within 7.3 blocks of the center horizontally, and its box
         // must overlap a band from 0.75 below the center to 7.45 above it.
         double attackRadius = 7.300000000000001;
         boolean horizontal = dx * dx + dz * dz <= attackRadius * attackRadius;
         boolean vertical = npc.func_174813_aQ().field_72337_e >= center.field_72448_b - 0.75 && npc.func_174813_aQ().field_72338_b <= center.field_72448_b + 6.7 + 0.75;
         return horizontal && vertical;
      }
   }

   private static boolean hasActiveDustBeam(ShinobiNpcEntity.CustomEntity npc) {
      return KekkeiJutsuCastHelper.hasActiveDustBeam(npc);
   }

   private static boolean isEmsUchihaBoss(ShinobiNpcEntity.CustomEntity npc) {
      return npc != null && EmsUchihaAttackPolicy.isEmsTemplate(npc.getTemplateId());
   }

   /**
    * Non-EMS NPCs and null definitions always pass. EMS bosses defer to the policy, using both
    * dust beam cooldowns, the world time, the beam gate and the last successful move.
    */
   private static boolean isEmsSelectionEligible(
      ShinobiNpcEntity.CustomEntity npc,
      NpcJutsuDefinition definition,
      boolean activeDustBeam
   ) {
      if (!isEmsUchihaBoss(npc) || definition == null) {
         return true;
      }
      CompoundNBT data = npc.getPersistentData();
      return EmsUchihaAttackPolicy.isSelectionEligible(definition.getId(), activeDustBeam,
         npc.getJutsuCooldown("dust_primitive_world_cylinder"),
         npc.getJutsuCooldown("dust_primitive_world_drill"),
         npc.field_70170_p.func_82737_E(),
         data.func_74763_f("iceeramen_ems_dust_beam_gate_until"),
         data.func_74779_i("iceeramen_ems_last_successful_move"));
   }

   /**
    * Records a landed melee for EMS bosses with a zero cooldown, so it never sets the shared beam
    * gate.
    */
   public static void recordSuccessfulMelee(ShinobiNpcEntity.CustomEntity npc) {
      recordSuccessfulEmsMove(npc, MELEE_JUTSU_ID, 0);
   }

   /**
    * Does nothing for non-EMS NPCs, so callers need not check the template first.
    */
   public static void clearEmsAttackIntent(ShinobiNpcEntity.CustomEntity npc) {
      if (!isEmsUchihaBoss(npc)) return;
      clearEmsAttackIntentData(npc.getPersistentData());
   }

   /**
    * Only server-side EMS bosses record moves. When the move was a Dust Beam, all beam ids get the
    * same shared cooldown, so one beam blocks the others.
    */
   private static void recordSuccessfulEmsMove(
      ShinobiNpcEntity.CustomEntity npc,
      String moveId,
      int scaledCooldownTicks
   ) {
      if (!isEmsUchihaBoss(npc) || npc.field_70170_p == null || npc.field_70170_p.field_72995_K ||
            moveId == null || moveId.isEmpty()) return;
      CompoundNBT data = npc.getPersistentData();
      int sharedCooldownTicks = recordSuccessfulEmsMoveData(data, npc.field_70170_p.func_82737_E(),
            moveId, scaledCooldownTicks);
      if (sharedCooldownTicks <= 0) return;
      for (String dustBeamId : EmsUchihaAttackPolicy.dustBeamIds()) {
         npc.setJutsuCooldown(dustBeamId, sharedCooldownTicks);
      }
   }

   /**
    * Clears the intent, stores the trimmed move and its family, and returns 0 for non-beam moves.
    * For a beam it returns the cooldown, raised to at least 1, and stores the gate end worked out
    * by the policy from the world time. A null compound or a blank id throws.
    */
   static int recordSuccessfulEmsMoveData(CompoundNBT data, long worldGameTime, String moveId,
         int scaledCooldownTicks) {
      if (data == null || moveId == null || moveId.trim().isEmpty()) {
         throw new IllegalArgumentException("A successful EMS move requires state and a move id.");
      }
      String normalizedMoveId = moveId.trim();
      clearEmsAttackIntentData(data);
      data.func_74778_a("iceeramen_ems_last_successful_move", normalizedMoveId);
      data.func_74778_a("iceeramen_ems_last_successful_family",
            EmsUchihaAttackPolicy.familyFor(normalizedMoveId).serializedName());
      if (!EmsUchihaAttackPolicy.isDustBeam(normalizedMoveId)) return 0;
      int sharedCooldownTicks = Math.max(1, scaledCooldownTicks);
      data.func_74772_a("iceeramen_ems_dust_beam_gate_until",
            EmsUchihaAttackPolicy.gateUntil(worldGameTime, sharedCooldownTicks));
      return sharedCooldownTicks;
   }

   /**
    * Matched either by the Tsuchikage template id or by a boss_dust archetype.
    */
   private static boolean isTsuchikageBoss(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
      return npc != null && ("tsuchikage_boss".equals(npc.getTemplateId()) || template != null && "boss_dust".equals(template.getArchetype()));
   }

   public static boolean isDustSpecialist(ShinobiNpcEntity.CustomEntity npc) {
      return npc != null && isDustSpecialist(npc, npc.getTemplate());
   }

   /**
    * Stops a dust channel fully: the clash service entry, the local hover and clash state, then
    * every live Dust Beam entity in the world owned by this NPC. The entity list is copied into an
    * array before any stop request is made.
    */
   public static void cancelDustChannel(ShinobiNpcEntity.CustomEntity npc) {
      if (npc != null) {
         DustBeamClashService.cancelForOwner(npc);
         cancelDustChannelLocal(npc);
         if (npc.field_70170_p instanceof ServerWorld) {
            UUID ownerId = npc.func_110124_au();
            Entity[] loaded = ((ServerWorld)npc.field_70170_p).getEntities()
               .filter(loadedEntity -> loadedEntity instanceof KekkeiJutsuEntities.DustBeamEntity)
               .toArray(Entity[]::new);
            for(Entity entity : loaded) {
               KekkeiJutsuEntities.DustBeamEntity beam = (KekkeiJutsuEntities.DustBeamEntity)entity;
               if (beam.func_70089_S() && ownerId.equals(beam.getJutsuOwnerUuid())) {
                  beam.requestStop();
               }
            }
         }
      }
   }

   /**
    * Clears only persistent clash and hover keys. Gravity and fall distance are reset unless
    * aerial movement is active, because that system still needs the NPC airborne.
    */
   public static void cancelDustChannelLocal(ShinobiNpcEntity.CustomEntity npc) {
      if (npc == null) return;
      CompoundNBT data = npc.getPersistentData();
      data.func_82580_o(FORCED_DUST_CLASH_TARGET_KEY);
      data.func_82580_o(FORCED_DUST_CLASH_HOVER_Y_KEY);
      data.func_82580_o(DUST_BEAM_HOVERING_KEY);
      if (!NpcTacticalSpacingController.isAerialMovementActive(npc)) {
         npc.func_189654_d(false);
         npc.field_70143_R = 0.0F;
      }
   }

   /**
    * A dust specialist has the profile flag, the dust archetype, or passes the Tsuchikage check.
    */
   private static boolean isDustSpecialist(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
      return template != null && (template.getCombatProfile().isDustSpecialist() || "dust".equals(template.getArchetype()) || isTsuchikageBoss(npc, template));
   }

   /**
    * Any of the template id, the encounter type or the archetype equal to shadow_clone marks a
    * clone.
    */
   private static boolean isShadowClone(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
      return npc != null && ("shadow_clone".equals(npc.getTemplateId()) || "shadow_clone".equals(npc.getEncounterType()) || template != null && "shadow_clone".equals(template.getArchetype()));
   }

   private static boolean isForestNpc(ShinobiNpcEntity.CustomEntity npc) {
      return npc != null && "chunin_forest".equals(npc.getEncounterType());
   }

   /**
    * The gate is active for every forest NPC except the one that set it, until the owner's stored
    * game time is reached. A missing owner or a missing time (read as 0) means no gate.
    */
   private static boolean isForestSquadJutsuGateActive(ShinobiNpcEntity.CustomEntity npc) {
      ServerPlayerEntity owner = getOwnerPlayer(npc);
      if (owner != null && npc.field_70170_p instanceof ServerWorld) {
         CompoundNBT ownerData = owner.getPersistentData();
         long until = ownerData.func_74763_f("iceeramen_forest_jutsu_gate_until");
         if (until <= ((ServerWorld)npc.field_70170_p).func_82737_E()) {
            return false;
         } else {
            return !ownerData.func_186855_b("iceeramen_forest_jutsu_gate_caster")
               || !ownerData.func_186857_a("iceeramen_forest_jutsu_gate_caster").equals(npc.func_110124_au());
         }
      } else {
         return false;
      }
   }

   /**
    * The gate lasts max(55, recovery + 24) ticks, plus 35 for major moves, plus 0 to 29 random.
    * Example: recovery 20 on a major move gives 55 + 35 = 90, so 90 to 119 ticks. It is stored on
    * the owner along with this NPC as the caster.
    */
   private static void markForestSquadJutsuGate(
      ShinobiNpcEntity.CustomEntity npc,
      NpcJutsuDefinition definition,
      int recoveryTicks
   ) {
      ServerPlayerEntity owner = getOwnerPlayer(npc);
      if (owner != null && npc.field_70170_p instanceof ServerWorld) {
         int baseGate = Math.max(FOREST_SQUAD_JUTSU_GATE_MIN_TICKS, recoveryTicks + 24);
         if (definition != null && definition.isMajor()) {
            baseGate += 35;
         }

         int gateTicks = baseGate + npc.func_70681_au().nextInt(FOREST_SQUAD_JUTSU_GATE_RANDOM_TICKS);
         CompoundNBT ownerData = owner.getPersistentData();
         ownerData.func_74772_a("iceeramen_forest_jutsu_gate_until", ((ServerWorld)npc.field_70170_p).func_82737_E() + (long)gateTicks);
         ownerData.func_186854_a("iceeramen_forest_jutsu_gate_caster", npc.func_110124_au());
      }
   }

   /**
    * Chases while the gate blocks casting: no movement within 3.2 blocks (10.24 squared), speed
    * 1.12 up to 12 blocks (144 squared), and 1.28 beyond that.
    */
   private static void pursueDuringForestJutsuGate(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
      if (npc != null && target != null) {
         if (npc.getCastCooldown() > 0) {
            npc.setCastCooldown(npc.getCastCooldown() - 1);
         }

         npc.func_70671_ap().func_75651_a(target, 35.0F, 35.0F);
         double distanceSq = npc.func_70068_e(target);
         if (distanceSq > 10.240000000000002) {
            NpcNavigationThrottle.moveToEntity(npc, target, distanceSq > 144.0 ? 1.28 : 1.12, false);
         }
      }
   }

   /**
    * Finals NPCs are removed when their owner is offline or in another world, and finals clones
    * are removed once the game time reaches their stored expiry. An expiry of 0 never expires.
    */
   private static boolean tickFinalsLifecycle(ShinobiNpcEntity.CustomEntity npc) {
      if (npc == null || !ChuninExamStorySystem.isFinalsNpc(npc) || !(npc.field_70170_p instanceof ServerWorld)) {
         return false;
      } else {
         ServerPlayerEntity owner = getOwnerPlayer(npc);
         if (owner == null || owner.field_70170_p != npc.field_70170_p) {
            npc.func_70106_y();
            return true;
         } else {
            if (ChuninExamStorySystem.isFinalsCloneNpc(npc)) {
               long expiresAt = npc.getPersistentData().func_74763_f("iceeramen_finals_clone_expires_at");
               if (expiresAt > 0L && ((ServerWorld)npc.field_70170_p).func_82737_E() >= expiresAt) {
                  npc.func_70106_y();
                  return true;
               }
            }

            return false;
         }
      }
   }

   /**
    * Only the owner player, alive and the same instance as the target, counts as a valid finals
    * target.
    */
   private static boolean isFinalsCombatTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
      if (npc != null && target != null && target.func_70089_S()) {
         ServerPlayerEntity owner = getOwnerPlayer(npc);
         return owner != null && target == owner;
      } else {
         return false;
      }
   }

   /**
    * Looks up the owner among online players on the server. No owner UUID, or a client world,
    * gives null.
    */
   private static ServerPlayerEntity getOwnerPlayer(ShinobiNpcEntity.CustomEntity npc) {
      if (npc != null && npc.field_70170_p instanceof ServerWorld) {
         UUID ownerId = npc.getOwnerUUID();
         if (ownerId == null) {
            return null;
         } else {
            return ((ServerWorld)npc.field_70170_p).func_73046_m().func_184103_al().func_177451_a(ownerId);
         }
      } else {
         return null;
      }
   }

   /**
    * Every dust move id shares this prefix, so cube, cylinder and drill all count.
    */
   private static boolean isDustDefinition(NpcJutsuDefinition definition) {
      return definition.getId().startsWith("dust_primitive_world_");
   }

   /**
    * Only cylinder and drill count as beams; the cube is dust but not a beam.
    */
   private static boolean isDustBeamDefinition(NpcJutsuDefinition definition) {
      String id = definition.getId();
      return "dust_primitive_world_cylinder".equals(id) || "dust_primitive_world_drill".equals(id);
   }

   /**
    * Traces blocks from 0.86 of the eye height to 55% of the target's height, led by 4 ticks of
    * the target's current motion. A block hit counts as clear when it lands within 1.2 blocks of
    * that point (1.44 squared), so hitting the target's own footing does not block the beam.
    */
   private static boolean hasClearDustBeamLine(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
      if (npc != null && target != null) {
         Vector3d eye = npc.func_213303_ch().func_72441_c(0.0, npc.func_70047_e() * 0.86, 0.0);
         Vector3d targetPoint = target.func_213303_ch()
            .func_72441_c(0.0, (double)target.func_213302_cg() * 0.55, 0.0)
            .func_178787_e(target.func_213322_ci().func_186678_a(4.0));
         BlockRayTraceResult result = npc.field_70170_p.func_217299_a(
            new RayTraceContext(eye, targetPoint, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, npc)
         );
         if (result != null && result.func_216346_c() != RayTraceResult.Type.MISS) {
            return result.func_216347_e().func_72436_e(targetPoint) <= 1.44;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }
}
