/*
 * Binds shinobi NPCs to one Stormsteel facility defense attempt through keys in their persistent
 * tag, then checks their combat ticks and the damage exchanges involving them against the live
 * facility, its raid phase and the stored automation record. prepareCombatTick walks a fixed
 * ladder: unloaded root, missing facility, idle or retained defense, attempt mismatch, leash and
 * target. It then either permits combat or disengages, walks home, recalls or removes the
 * defender. damagePermission returns null to abstain, and a lowest-priority damage listener
 * forwards accepted hits to the automation controller. Admission reduces to pure evaluate tables
 * whose reason strings feed throttled logs.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.config.StormsteelFacilityConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossTargetPlanner;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenderBalancePolicy;
import net.mcreator.iceeramen.systems.missions.NpcModernJutsuAdapters;
import net.mcreator.iceeramen.systems.missions.NpcTacticalSpacingController;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcSpawnSafety;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionChunkSafety;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/// Authoritative eligibility boundary for Rain Stormsteel facility defenders.
/// Decides whether an incidental living entity can become a defender target
/// and whether targeted damage is policy-allowed. This helper grants neither
/// raid participation nor objective-contest authority.
@Mod.EventBusSubscriber(modid = "iceeramen") public final class StormsteelFacilityDefenderControl
{
	/**
	 * Encounter type a CustomEntity must report for isDefender to accept it. bind never writes it,
	 * so without it every control and damage rule here treats the NPC as an ordinary NPC.
	 */
	public static final String ENCOUNTER_TYPE = "stormsteel_facility_defender";

	/**
	 * Tag key for the bound facility UUID. It is compared with the tile's id in resolveFacility
	 * and with the automation record, and squad members compare it in sameDefenseBinding.
	 */
	static final String FACILITY_ID = "IceeStormsteelFacilityId";

	/**
	 * Tag key for the facility root position stored as a packed long. resolveFacility and
	 * isIndexedRootTemporarilyUnloaded unpack it to find the root tile and its chunk.
	 */
	static final String ROOT_POS = "IceeStormsteelRoot";

	/// Raid generation the defender was bound to
	static final String DEFENSE_GENERATION = "IceeStormsteelGeneration";

	/// Start time of the bound defense attempt; paired with `DEFENSE_GENERATION`
	/// to identify that attempt.
	static final String DEFENSE_ATTEMPT_STARTED_AT = "IceeStormsteelAttemptStartedAt";

	/**
	 * Tag key for the attacking village name captured at binding. A candidate must belong to
	 * exactly this village to be fought by the defender or to hurt it.
	 */
	static final String DEFENSE_VILLAGE = "IceeStormsteelDefenseVillage";

	/**
	 * Tag key for the defense tier, which bind clamps to 1 through 7.
	 */
	static final String DEFENSE_TIER = "IceeStormsteelTier";

	/**
	 * Tag key for the wave number, at least 1. It also shifts the spawn-policy probe index in
	 * returnCandidates.
	 */
	static final String WAVE = "IceeStormsteelWave";

	/**
	 * Tag key for the role's serialized name. Missing or unknown values read back as DEFENDER.
	 */
	static final String ROLE = "IceeStormsteelRole";

	/**
	 * Tag key for the boss flag. Bosses count as commanders, and their pursuit radius and post
	 * radius are capped.
	 */
	static final String BOSS = "IceeStormsteelBoss";

	/**
	 * Game time when the current target was chosen. It is reset on each switch and handed to the
	 * target planner as the start of the current engagement.
	 */
	private static final String TARGET_SINCE = "IceeStormsteelTargetSince";

	/**
	 * Count of offensive actions against the current target. It saturates at Integer.MAX_VALUE and
	 * is reset to zero on each switch.
	 */
	private static final String TARGET_ACTIONS = "IceeStormsteelTargetActions";

	/**
	 * UUID of the target most recently switched away from, passed to the planner together with its
	 * penalty deadline.
	 */
	private static final String PREVIOUS_TARGET = "IceeStormsteelPreviousTarget";

	/**
	 * Deadline, 60 ticks after a switch, until which the previous target's penalty applies.
	 * normalizeControlCursors bounds it to now plus 60.
	 */
	private static final String PREVIOUS_PENALTY_UNTIL = "IceeStormsteelPreviousPenaltyUntil";

	/**
	 * Earliest game time for the next full target re-selection. While no target is held before
	 * this time, the defender waits at its post instead of searching.
	 */
	private static final String NEXT_TARGET_EVALUATION =
			"IceeStormsteelNextTargetEvaluation";

	/// First-seen game-time marker while the root is genuinely loaded but the
	/// authoritative facility identity is unavailable
	static final String ORPHANED_SINCE = "IceeStormsteelOrphanedSince";

	/// First-seen game-time marker while the defender is outside the return radius
	static final String OUT_OF_LEASH_SINCE = "IceeStormsteelOutOfLeashSince";

	/// First-seen game-time marker while the defense is inactive
	static final String INACTIVE_SINCE = "IceeStormsteelInactiveSince";

	/// Bounded cleanup clock for a still-indexed root whose chunk is not loaded
	static final String ROOT_UNLOADED_SINCE = "IceeStormsteelRootUnloadedSince";

	/// Position recorded at binding; tried first as a return destination
	static final String HOME_POS = "IceeStormsteelHome";

	/**
	 * Set by disengageForReturn and cleared when combat is permitted. While it is set, commitments
	 * are cancelled only once, and defender damage is refused unless the return-damage config
	 * allows it.
	 */
	private static final String DISENGAGED = "IceeStormsteelDisengaged";

	/**
	 * Next game time the defender may request a walking path. The first value carries a per-UUID
	 * stagger, and later values come every 40 ticks.
	 */
	private static final String NEXT_RETURN_PATH_AT = "IceeStormsteelNextReturnPathAt";

	/**
	 * Earliest time for the next control log line of this defender. See diagnoseControlDecision
	 * for the throttle rule.
	 */
	private static final String NEXT_CONTROL_DIAGNOSTIC_AT =
			"IceeStormsteelNextControlDiagnosticAt";

	/**
	 * Earliest time for the next damage log line of this defender, throttled separately from
	 * control logs.
	 */
	private static final String NEXT_DAMAGE_DIAGNOSTIC_AT =
			"IceeStormsteelNextDamageDiagnosticAt";

	/// Last terminal disposition for correlating diagnostics with entity identity
	static final String LAST_CLEANUP_REASON = "IceeStormsteelLastCleanupReason";

	/// Default grace before an orphaned defender is removed
	static final long SELF_CLEANUP_GRACE_TICKS = 200L;

	/// Upper bound on spawn-policy candidates probed for a return destination
	static final int MAX_RETURN_CANDIDATE_PROBES = 8;

	/// NBT tag type ids.
	private static final int TAG_BYTE = 1;

	private static final int TAG_LONG = 4;

	private static final int TAG_STRING = 8;

	/**
	 * Upper bound on roleTargetBonus, so role bias plus commander focus never exceeds 32 threat
	 * points.
	 */
	private static final double MAX_ROLE_TARGET_BONUS = 32.0;

	/**
	 * Bonus for the target that a same-attempt commander is fighting. Every role except COMMANDER
	 * receives it.
	 */
	private static final double COMMANDER_FOCUS_BONUS = 14.0;

	/**
	 * Paired with POST_Z, each index gives a point on the unit circle. objectivePost scales it by
	 * a role radius to spread defenders around the root.
	 */
	private static final double[] POST_X = {
			1.0, 0.70710678118, 0.0, -0.70710678118,
			-1.0, -0.70710678118, 0.0, 0.70710678118
	};

	private static final double[] POST_Z = {
			0.0, 0.70710678118, 1.0, 0.70710678118,
			0.0, -0.70710678118, -1.0, -0.70710678118
	};

	private StormsteelFacilityDefenderControl()
	{
	}

	/// True for a shinobi NPC of this encounter type carrying the facility
	/// identity and root binding.
	public static boolean isDefender(@Nullable Entity entity)
	{
		// Both the facility id and the root key must be present. A bound NPC missing either falls
		// out of every rule here, and prepareCombatTick lets it through unchecked.
		return entity instanceof ShinobiNpcEntity.CustomEntity
				&& ENCOUNTER_TYPE.equals(((ShinobiNpcEntity.CustomEntity) entity).getEncounterType())
				&& entity.getPersistentData().func_186855_b(FACILITY_ID)
				&& entity.getPersistentData().func_150297_b(ROOT_POS, 99);
	}

	/// Bound defenders never leave their dimension
	@SubscribeEvent(priority = EventPriority.HIGHEST) public static void onDimensionTravel(
			EntityTravelToDimensionEvent event)
	{
		// Cancelling at highest priority stops the travel before lower-priority listeners run. A
		// null event is ignored.
		if(event != null && isDefender(event.getEntity()))
			event.setCanceled(true);
	}

	/// Resolves only the facility namespace declared by an admitted Stormsteel
	/// defender
	@Nullable public static UUID coordinationSourceId(ShinobiNpcEntity.CustomEntity npc)
	{
		// Non-defenders get null, so callers never coordinate through a facility namespace they
		// were not admitted to.
		if(!isDefender(npc))
			return null;
		CompoundNBT tag = npc.getPersistentData();
		return tag.func_186855_b(FACILITY_ID) ? tag.func_186857_a(FACILITY_ID) : null;
	}

	/// Binds one generated defender to exactly one admitted facility lifecycle.
	static void bind(ShinobiNpcEntity.CustomEntity npc, MiningFacilityTileEntity tile, long defenseGeneration,
			long defenseAttemptStartedAt, int defenseTier, int wave, String role, boolean boss)
	{
		// Binding refuses an uninitialized facility and an idle raid. The attacking village comes
		// from the current raid phase, and later admission compares against it.
		if(npc == null || tile == null || !tile.isInitialized())
			throw new IllegalArgumentException(
					"Stormsteel defender binding requires an initialized facility and NPC.");
		CompoundNBT tag = npc.getPersistentData();
		String defenseVillage = attackingVillage(tile.state());
		if(defenseVillage == null)
			throw new IllegalArgumentException(
					"Stormsteel defender binding requires an active attacking village.");
		// The facility id, root, attempt token, village, tier, wave, role and boss flag written
		// here form the binding. matchesPersistedDefenseAttempt, sameDefenseBinding and the damage
		// checks read it back.
		tag.func_186854_a(FACILITY_ID, tile.getFacilityId());
		tag.func_74772_a(ROOT_POS, tile.func_174877_v().func_218275_a());
		// A negative generation or start time is stored as 0. The pair must still equal the
		// automation record's attempt for the defender to remain valid.
		tag.func_74772_a(DEFENSE_GENERATION, Math.max(0L, defenseGeneration));
		tag.func_74772_a(DEFENSE_ATTEMPT_STARTED_AT,
				Math.max(0L, defenseAttemptStartedAt));
		tag.func_74778_a(DEFENSE_VILLAGE, defenseVillage);
		// Tier is clamped to 1..7 and wave to at least 1. For example, tier 9 is stored as 7 and
		// tier 0 as 1.
		tag.func_74768_a(DEFENSE_TIER, Math.max(1, Math.min(7, defenseTier)));
		tag.func_74768_a(WAVE, Math.max(1, wave));
		// The role goes through parse, so a null or unknown role string is stored as "defender".
		tag.func_74778_a(ROLE, DefenderRole.parse(role).serializedName);
		tag.func_74757_a(BOSS, boss);
		// Home is the NPC's position at binding time and becomes the first return candidate.
		tag.func_74772_a(HOME_POS, npc.func_233580_cy_().func_218275_a());
		// The team id is shared by every defender of the same facility, whatever their attempt.
		npc.setEncounterTeamId("stormsteel:" + tile.getFacilityId());
		npc.func_110163_bv();
		// Health reconciliation and jutsu pacing run after every binding key is written. Pacing
		// receives the current game time as its start.
		FacilityDefenderBalancePolicy.reconcileMaximumHealth(npc);
		StormsteelDefenderJutsuPacing.onDefenderBound(npc,
				npc.field_70170_p.func_82737_E());
	}

	/// Runs before ordinary combat-AI target acquisition. A false return means
	/// this tick must not select players or engage the defender
	public static boolean prepareCombatTick(ShinobiNpcEntity.CustomEntity npc)
	{
		// NPCs that are not defenders pass straight through; only bound defenders are restricted
		// here.
		if(!isDefender(npc))
			return true;
		// A defender outside a ServerWorld, or one failing the liveness checks, gets no combat
		// this tick but also no cleanup.
		if(!(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S() || npc.field_70128_L)
			return false;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		CompoundNBT tag = npc.getPersistentData();
		long now = world.func_82737_E();
		// The unloaded-root check must come before resolveFacility. resolveFacility also returns
		// null for an unloaded chunk and would send the defender down the orphan path with its
		// fixed 200-tick grace.
		if(isIndexedRootTemporarilyUnloaded(world, npc))
		{
			/// While the indexed root chunk is unloaded, hold the defender still
			/// and remove it only once its stand-down has expired or the
			/// retention window runs out.
			StormsteelFacilityWorldData.AutomationState unloadedAutomation =
					unloadedAutomationState(world, npc);
			// Immediate removal on stand-down expiry applies only when the stored automation still
			// names this exact attempt. Otherwise only the retention clock below can remove the
			// defender.
			boolean unloadedAttemptMatches =
					matchesUnloadedAttempt(unloadedAutomation, tag);
			// Example: ALERTED with the stand-down ending at tick 5000. At tick 5000
			// hasUnloadedAttemptAuthority returns false, and the defender is removed at once
			// instead of waiting for retention.
			if(unloadedAttemptMatches && unloadedAutomation != null
					&& unloadedAutomation.getAlertState()
							== StormsteelFacilityAlertState.ALERTED
					&& !hasUnloadedAttemptAuthority(true,
							unloadedAutomation.getAlertState(),
							unloadedAutomation.getStandDownUntilGameTick(), now))
			{
				disengageForReturn(npc);
				diagnoseControlDecision(npc, now, "unloaded_root_stand_down_expired",
						null);
				removeWithReason(npc, "unloaded_root_stand_down_expired");
				return false;
			}
			disengageForReturn(npc);
			diagnoseControlDecision(npc, now, "root_chunk_unavailable", null);
			npc.func_213317_d(Vector3d.field_186680_a);
			// ROOT_UNLOADED_SINCE is set on the first unloaded tick. The defender is removed once
			// the configured retention has elapsed since then. The clock is cleared as soon as the
			// root is no longer reported unloaded.
			if(boundedGraceExpired(tag, ROOT_UNLOADED_SINCE, now,
					StormsteelFacilityConfig.getUnloadedRootRetentionTicks()))
				removeWithReason(npc, "root_unloaded_retention_expired");
			return false;
		}
		tag.func_82580_o(ROOT_UNLOADED_SINCE);
		// An identity mismatch, quarantine, wrong resource or missing tile yields null and starts
		// the orphan clock.
		MiningFacilityTileEntity tile = resolveFacility(world, npc);
		if(tile == null)
		{
			disengageForReturn(npc);
			diagnoseControlDecision(npc, now, "facility_identity_mismatch_or_missing",
					null);
			// Orphan grace is fixed at SELF_CLEANUP_GRACE_TICKS. A first miss at tick 1000 records
			// 1000, and removal happens at tick 1200 if the facility is still unresolved.
			if(orphanGraceExpired(tag, world.func_82737_E()))
				removeWithReason(npc, "orphan_timeout");
			return false;
		}
		// The orphan clock is cleared on each successful resolve, so only consecutive misses count
		// toward removal.
		tag.func_82580_o(ORPHANED_SINCE);
		// Cursors are normalized before any of them is read below.
		normalizeControlCursors(tag, now);
		// An idle raid does not mean immediate removal. The defender may stay while the automation
		// keeps the same attempt in retained engagement or stand-down.
		if(!isDefenseActive(tile.state()))
		{
			// ensureRetainedStandDownAttempt may begin the stand-down and flag world data as a
			// side effect. False means no retained attempt exists, so the defender is removed
			// without grace.
			if(!ensureRetainedStandDownAttempt(npc, tile, now))
			{
				disengageForReturn(npc);
				diagnoseControlDecision(npc, now, "inactive_or_expired_assault", tile);
				removeWithReason(npc, "inactive_or_expired_defense_attempt");
				return false;
			}
			// Retained re-entry admits only recorded or freshly hostile participants of the bound
			// village. Without one, the defender walks back toward its post with speed at least
			// 1.12 and stays passive.
			if(prepareRetainedCombatTick(npc, tile, world, now))
			{
				diagnoseControlDecision(npc, now,
						"retained_participant_reengaged", tile);
				return true;
			}
			disengageForReturn(npc);
			navigateToObjectivePost(world, npc, tile, defenderRole(tag),
					hasBossMetadata(tag), 1.12D);
			diagnoseControlDecision(npc, now, "retained_stand_down", tile);
			return false;
		}
		// Reaching an active defense resets the inactive clock.
		tag.func_82580_o(INACTIVE_SINCE);
		// An active raid whose generation or village differs from the binding belongs to another
		// attempt, so the stale defender is removed immediately.
		if(!matchesDefenseAttempt(npc, tile))
		{
			disengageForReturn(npc);
			diagnoseControlDecision(npc, now, "invalid_attempt_token", tile);
			removeWithReason(npc, "defense_attempt_mismatch");
			return false;
		}
		// Distances here are measured from the block centre one block above the root, not from the
		// facility surface.
		double leash = StormsteelFacilityConfig.getLeashRadiusBlocks();
		BlockPos root = tile.func_174877_v();
		double rootX = root.func_177958_n() + 0.5D;
		double rootY = root.func_177956_o() + 1.0D;
		double rootZ = root.func_177952_p() + 0.5D;
		double distanceFromObjective = npc.func_70092_e(rootX, rootY, rootZ);
		// The return radius is the smaller of leash and defense radius. With leash 48 and defense
		// radius 32, a defender 33 blocks out walks back, and one 50 blocks out is also past the
		// hard leash.
		double returnRadius = Math.min(leash,
				StormsteelFacilityConfig.getDefenseRadiusBlocks());
		if(distanceFromObjective > returnRadius * returnRadius)
		{
			disengageForReturn(npc);
			/// Outside the return radius: walk back, and recall once the return
			/// delay has elapsed.
			diagnoseControlDecision(npc, now, "defender_return_in_progress", tile);
			// Walking back continues until the configured return delay has run from the first
			// out-of-range tick. Only then is a teleport tried.
			if(boundedGraceExpired(tag, OUT_OF_LEASH_SINCE, now,
					StormsteelFacilityConfig.getDefenderReturnDelayTicks()))
			{
				// A successful recall clears the clock. A failed one restarts it at now, so the
				// next teleport attempt waits another full delay.
				if(recallToLoadedObjective(world, npc, tile))
				{
					tag.func_82580_o(OUT_OF_LEASH_SINCE);
					// The log reason separates defenders beyond the hard leash from those only
					// outside the return radius.
					debugRecall(npc, distanceFromObjective > leash * leash
							? "hard_leash_recall" : "objective_return_recall");
				}
				else
				{
					tag.func_74772_a(OUT_OF_LEASH_SINCE, now);
				}
				return false;
			}
			// Speed 1.28 is a floor for this walk; navigateToObjectivePost uses the larger of it
			// and the role speed.
			navigateToObjectivePost(world, npc, tile, defenderRole(tag),
					hasBossMetadata(tag), 1.28D);
			return false;
		}
		tag.func_82580_o(OUT_OF_LEASH_SINCE);
		// The held target is revalidated every tick, even between re-selections. An attacker that
		// leaves the radius, has a different village or dies is dropped at once.
		LivingEntity current = npc.func_70638_az();
		AttackerRejection currentRejection = targetRejection(npc, current,
				world, tile);
		if(currentRejection != AttackerRejection.NONE)
		{
			if(current != null)
				diagnoseControlDecision(npc, now, currentRejection.getReason(),
						tile);
			npc.func_70624_b(null);
			current = null;
		}
		// Without a target, the defender searches only after the evaluation cursor has passed,
		// which limits area scans to one per configured interval.
		long nextTargetEvaluation = tag.func_74763_f(NEXT_TARGET_EVALUATION);
		if(current == null && now < nextTargetEvaluation)
		{
			disengageForReturn(npc);
			diagnoseControlDecision(npc, now, "target_evaluation_delay", tile);
			navigateToObjectivePost(world, npc, tile, defenderRole(tag),
					hasBossMetadata(tag), 1.06D);
			return false;
		}
		// Reaching here with no target means the cursor has passed. With a target, re-selection
		// also runs once the cursor passes, so the planner can switch.
		if(current == null
				|| now >= tag.func_74763_f(NEXT_TARGET_EVALUATION))
		{
			LivingEntity selected = selectTarget(npc, tile, current, now,
					false);
			// updateTargetState sets the chosen target, possibly null, and records switch history
			// before the next cursor is scheduled.
			updateTargetState(npc, current, selected, now);
			current = selected;
			tag.func_74772_a(NEXT_TARGET_EVALUATION, now
					+ StormsteelFacilityConfig.getTargetReevaluationIntervalTicks());
		}
		// When nothing is eligible, the defender waits near its post, and the next search happens
		// only after the new cursor.
		if(current == null)
		{
			disengageForReturn(npc);
			diagnoseControlDecision(npc, now, "no_eligible_target", tile);
			navigateToObjectivePost(world, npc, tile, defenderRole(tag),
					hasBossMetadata(tag), 1.06D);
			return false;
		}
		// Combat is allowed. Clearing DISENGAGED lets the next disengage cancel commitments again,
		// and removing the path cursor gives the next return walk a fresh stagger.
		tag.func_82580_o(DISENGAGED);
		tag.func_82580_o(NEXT_RETURN_PATH_AT);
		return true;
	}

	/**
	 * Retained counterpart of the target steps of prepareCombatTick, reached only while the raid
	 * is idle and the attempt is retained. It has no evaluation-delay wait and no recall. It
	 * returns false when no participant is eligible, so the caller sends the defender toward its
	 * post.
	 */
	private static boolean prepareRetainedCombatTick(ShinobiNpcEntity.CustomEntity npc,
			MiningFacilityTileEntity tile, ServerWorld world, long now)
	{
		CompoundNBT tag = npc.getPersistentData();
		LivingEntity current = npc.func_70638_az();
		AttackerRejection rejection = retainedTargetRejection(npc, current, world,
				tile, now);
		if(rejection != AttackerRejection.NONE)
		{
			if(current != null)
				diagnoseControlDecision(npc, now, rejection.getReason(), tile);
			npc.func_70624_b(null);
			current = null;
		}
		if(current == null
				|| now >= tag.func_74763_f(NEXT_TARGET_EVALUATION))
		{
			// retainedReentry true limits selection to players passing retainedTargetRejection and
			// skips the non-player fallback.
			LivingEntity selected = selectTarget(npc, tile, current, now,
					true);
			updateTargetState(npc, current, selected, now);
			current = selected;
			tag.func_74772_a(NEXT_TARGET_EVALUATION, now
					+ StormsteelFacilityConfig.getTargetReevaluationIntervalTicks());
		}
		if(current == null)
			return false;
		tag.func_82580_o(DISENGAGED);
		tag.func_82580_o(NEXT_RETURN_PATH_AT);
		// The out-of-leash clock is also cleared, since this path never checks the return radius
		// itself.
		tag.func_82580_o(OUT_OF_LEASH_SINCE);
		return true;
	}

	/// Lets the combat owner log why combat did not progress, throttled by the
	/// same diagnostic budget as eligibility control.
	public static void diagnoseCombatDelay(ShinobiNpcEntity.CustomEntity npc,
			String reason)
	{
		// Returns early unless debug logging is on, so callers can report a reason every tick at
		// the cost of these checks only.
		if(npc == null || reason == null || reason.isEmpty() || !isDefender(npc)
				|| !StormsteelFacilityConfig.isDebugLoggingEnabled())
			return;
		if(!(npc.field_70170_p instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		// The facility is resolved only to print the raid phase; an unresolved facility logs as
		// "unresolved".
		diagnoseControlDecision(npc, world.func_82737_E(), reason,
				resolveFacility(world, npc));
	}

	/// Counts an offensive action against the current target into the bounded
	/// forced target-switch clock.
	public static void onOffensiveAction(ShinobiNpcEntity.CustomEntity npc,
			LivingEntity target)
	{
		// Actions against anything but the currently held target are ignored, so the counter
		// always describes the engagement that started at TARGET_SINCE.
		if(!isDefender(npc) || target == null || npc.func_70638_az() != target)
			return;
		CompoundNBT tag = npc.getPersistentData();
		int actions = tag.func_74762_e(TARGET_ACTIONS);
		// Saturates instead of overflowing to a negative count.
		tag.func_74768_a(TARGET_ACTIONS, actions == Integer.MAX_VALUE
				? actions : actions + 1);
	}

	/// `null` means Stormsteel policy abstains; the normal damage owner then
	/// applies immunity and objective-raid rules unchanged.
	@Nullable public static Boolean damagePermission(Entity attacker, Entity target)
	{
		// Only exchanges involving at least one defender are judged; all others return null so the
		// ordinary rules apply.
		boolean attackerDefender = isDefender(attacker);
		boolean targetDefender = isDefender(target);
		if(!attackerDefender && !targetDefender)
			return null;
		// Once a defender is involved, a missing entity, mismatched worlds or a non-server world
		// is a denial, not an abstention.
		if(attacker == null || target == null || attacker.field_70170_p == null
				|| attacker.field_70170_p.field_72995_K
				|| attacker.field_70170_p != target.field_70170_p
				|| !(attacker.field_70170_p instanceof ServerWorld))
			return false;
		// Defenders never damage each other, even across facilities.
		if(attackerDefender && targetDefender)
			return false;
		ServerWorld world = (ServerWorld) attacker.field_70170_p;
		ShinobiNpcEntity.CustomEntity defender = (ShinobiNpcEntity.CustomEntity)
				(attackerDefender ? attacker : target);
		Entity other = attackerDefender ? target : attacker;
		// An indirect source is mapped to its responsible player when one is found, so admission
		// judges the player rather than the source entity.
		LivingEntity responsible = responsibleLivingEntity(other, world);
		MiningFacilityTileEntity tile = resolveFacility(world, defender);
		// Outgoing damage: the defender may hit only a responsible entity that passes attacker
		// admission and the defender's own pursuit limits.
		if(attackerDefender)
		{
			AttackerRejection rejection = tile == null
					? AttackerRejection.FACILITY_IDENTITY_MISMATCH
					: targetRejection(defender, responsible, world, tile);
			/// During a retained stand-down of this exact attempt, fall back to
			/// retained-participant admission.
			if(tile != null
					&& rejection == AttackerRejection.NO_ACTIVE_ASSAULT
					&& isRetainedStandDownDefender(defender, tile, world.func_82737_E()))
				rejection = retainedTargetRejection(defender, responsible, world, tile,
						world.func_82737_E());
			diagnoseDamageDecision(defender, other, rejection.getReason(), false,
					world, tile);
			return rejection == AttackerRejection.NONE;
		}
		// Incoming damage: with a resolved tile, the full binding check runs. Without one, only a
		// root still indexed but unloaded gets the retained-style check, and any other miss is a
		// facility mismatch.
		DefenderDamageRejection rejection = tile == null
				? isIndexedRootTemporarilyUnloaded(world, defender)
						? unloadedRootDefenderDamageRejection(responsible, defender, world)
						: DefenderDamageRejection.FACILITY_IDENTITY_MISMATCH
				: defenderDamageRejection(responsible, defender, world, tile,
				world.func_82737_E());
		diagnoseDamageDecision(defender, other, rejection.getReason(), true, world, tile);
		return rejection == DefenderDamageRejection.NONE;
	}

	/**
	 * Judges both the true and the immediate source and merges the results: any TRUE wins, two
	 * abstentions abstain, and anything else denies. For example, a true source that abstains with
	 * an immediate source that is denied yields false.
	 */
	@Nullable public static Boolean damagePermission(@Nullable DamageSource source,
			Entity target)
	{
		if(source == null)
			return null;
		Boolean trueSource = damagePermission(source.func_76346_g(), target);
		// When both sources are the same entity, it is judged only once.
		Boolean immediate = source.func_76364_f() == source.func_76346_g()
				? trueSource : damagePermission(source.func_76364_f(), target);
		if(Boolean.TRUE.equals(trueSource) || Boolean.TRUE.equals(immediate))
			return true;
		return trueSource == null && immediate == null ? null : false;
	}

	/// Reports only final accepted, non-cancelled damage to a defender to the
	/// automation controller
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onAcceptedDefenderDamage(LivingDamageEvent event)
	{
		// Cancelled events, non-finite amounts and zero or negative damage are dropped, so the
		// automation controller only receives positive finite amounts.
		if(event == null || event.isCanceled() || !isDefender(event.getEntityLiving())
				|| !(event.getEntityLiving().field_70170_p instanceof ServerWorld)
				|| !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F)
			return;
		ServerWorld world = (ServerWorld) event.getEntityLiving().field_70170_p;
		Entity trueSource = event.getSource() == null ? null
				: event.getSource().func_76346_g();
		Entity immediateSource = event.getSource() == null ? null
				: event.getSource().func_76364_f();
		// The immediate source is consulted only when the true source is not allowed and is a
		// different entity.
		Boolean permission = damagePermission(trueSource, event.getEntityLiving());
		if(!Boolean.TRUE.equals(permission) && immediateSource != trueSource)
			permission = damagePermission(immediateSource, event.getEntityLiving());
		if(!Boolean.TRUE.equals(permission))
			return;
		// Damage is credited only to a responsible player id; hits with no player behind them are
		// not reported.
		UUID responsiblePlayerId = ShinobiPartyRelations.resolveResponsiblePlayerId(
				trueSource, world);
		if(responsiblePlayerId == null)
			responsiblePlayerId = ShinobiPartyRelations.resolveResponsiblePlayerId(
					immediateSource, world);
		if(responsiblePlayerId == null)
			return;
		MiningFacilityTileEntity tile = resolveFacility(world,
				(ShinobiNpcEntity.CustomEntity) event.getEntityLiving());
		if(tile == null)
			return;
		// The tile must still resolve, so hits taken while the root is unloaded are not credited.
		StormsteelFacilityAutomationController.onAcceptedDefenderDamage(world, tile,
				responsiblePlayerId, event.getAmount(), world.func_82737_E());
	}

	/// True when the entity passes attacker admission, without the defender's
	/// pursuit limits.
	static boolean isEligibleAttacker(@Nullable LivingEntity entity, ServerWorld world,
			MiningFacilityTileEntity tile)
	{
		return attackerRejection(entity, world, tile) == AttackerRejection.NONE;
	}

	/**
	 * Returns the Stormsteel interaction bounds for this root and facing widened by radius. Radius
	 * 0 gives the bare bounds used for surface distances. Null input, a vertical facing, or a
	 * negative or non-finite radius throws.
	 */
	static AxisAlignedBB objectiveCombatArea(BlockPos root, Direction facing,
			double radius)
	{
		if(root == null || facing == null || !facing.func_176740_k().func_176722_c()
				|| !Double.isFinite(radius) || radius < 0.0D)
			throw new IllegalArgumentException("Stormsteel objective area requires a root, "
					+ "horizontal facing, and finite non-negative radius.");
		return MiningFacilityFootprint.interactionBounds(MiningFacilityResource.STORMSTEEL,
				root, facing).func_186662_g(radius);
	}

	/// Squared distance from a point to the facility's interaction bounds.
	static double distanceSquaredToObjectiveSurface(BlockPos root, Direction facing,
			Vector3d point)
	{
		if(point == null)
			throw new IllegalArgumentException(
					"Stormsteel objective distance requires a point.");
		return MiningFacilityFootprint.distanceSquaredToBounds(
				objectiveCombatArea(root, facing, 0.0D), point);
	}

	private static double distanceSquaredToObjectiveSurface(LivingEntity entity,
			MiningFacilityTileEntity tile)
	{
		// A missing entity or tile yields positive infinity, which every radius check here treats
		// as out of range.
		if(entity == null || tile == null)
			return Double.POSITIVE_INFINITY;
		return distanceSquaredToObjectiveSurface(tile.func_174877_v(),
				tile.getFacing(), entity.func_213303_ch());
	}

	/// Attacker admission followed by the defender's leash and role pursuit
	/// limits.
	static AttackerRejection targetRejection(ShinobiNpcEntity.CustomEntity defender,
			@Nullable LivingEntity candidate, ServerWorld world, MiningFacilityTileEntity tile)
	{
		// Pursuit limits are checked only after admission passes, so the first admission failure
		// is the reported reason. A null defender skips the pursuit checks.
		AttackerRejection base = attackerRejection(candidate, world, tile);
		if(base != AttackerRejection.NONE || defender == null)
			return base;
		return pursuitRejection(defender, candidate, tile);
	}

	/**
	 * Retained counterpart of targetRejection for an idle raid. It requires this exact attempt to
	 * be retained instead of a live raid phase, and admits only recorded participants or players
	 * with a fresh hostile defense session. Inputs are gathered first,
	 * evaluateRetainedTargetAdmission decides, and pursuit limits apply last.
	 */
	static AttackerRejection retainedTargetRejection(ShinobiNpcEntity.CustomEntity defender,
			@Nullable LivingEntity candidate, ServerWorld world,
			MiningFacilityTileEntity tile, long now)
	{
		if(defender == null || candidate == null || world == null || tile == null
				|| now < 0L)
			return AttackerRejection.INVALID_CONTEXT;
		// This is gathered even for a candidate that will be rejected, and the call can begin the
		// stand-down as a side effect.
		boolean retainedAttempt = ensureRetainedStandDownAttempt(defender, tile,
				now);
		boolean sameWorld = candidate.field_70170_p == world
				&& defender.field_70170_p == world;
		boolean alive = candidate.func_70089_S();
		boolean spectator = candidate instanceof ServerPlayerEntity
				&& ((ServerPlayerEntity) candidate).func_175149_v();
		CompoundNBT binding = defender.getPersistentData();
		String defenseVillage = binding.func_150297_b(DEFENSE_VILLAGE, TAG_STRING)
				? binding.func_74779_i(DEFENSE_VILLAGE) : null;
		VillageMissionTypes.VillageId village = sameWorld
				? MiningFacilityVillageAccess.village(candidate, world) : null;
		String candidateVillage = village == null ? null : village.name();
		UUID responsiblePlayerId = sameWorld
				? ShinobiPartyRelations.resolveResponsiblePlayerId(candidate, world)
				: null;
		// A player with no other responsible owner is their own responsible id.
		if(responsiblePlayerId == null && candidate instanceof ServerPlayerEntity)
			responsiblePlayerId = candidate.func_110124_au();
		StormsteelFacilityWorldData.AutomationState automation = sameWorld
				? StormsteelFacilityWorldData.get(world).get(tile.getFacilityId()) : null;
		boolean recordedParticipant = automation != null
				&& automation.hasParticipant(responsiblePlayerId);
		boolean freshHostileSession = candidate instanceof ServerPlayerEntity
				&& defenseVillage != null
				&& MiningFacilityService.isFreshHostileDefenseSession(
						(ServerPlayerEntity) candidate, tile.getFacilityId(),
						tile.func_174877_v(), defenseVillage, now);
		// Damage policy is consulted for the responsible player id, not for the candidate entity
		// itself.
		boolean damageAllowed = sameWorld && VillageFacilityDamagePolicy.allowsDamage(world,
				responsiblePlayerId);
		double radius = StormsteelFacilityConfig.getDefenseRadiusBlocks();
		AttackerRejection base = evaluateRetainedTargetAdmission(sameWorld, alive,
				spectator, retainedAttempt, recordedParticipant, freshHostileSession,
				candidateVillage, defenseVillage, damageAllowed,
				distanceSquaredToObjectiveSurface(candidate, tile), radius);
		if(base != AttackerRejection.NONE)
			return base;
		return pursuitRejection(defender, candidate, tile);
	}

	/**
	 * Rejects when the defender stands beyond min(defense radius, leash) from the root centre.
	 * Also rejects when the candidate's distance to the facility surface exceeds the role pursuit
	 * radius. Example: a DUELIST with defense 40 and leash 64 pursues min(40, 96) = 40, so a
	 * player 41 blocks from the surface is refused.
	 */
	private static AttackerRejection pursuitRejection(
			ShinobiNpcEntity.CustomEntity defender, LivingEntity candidate,
			MiningFacilityTileEntity tile)
	{
		double objectiveLeash = Math.min(
				StormsteelFacilityConfig.getDefenseRadiusBlocks(),
				StormsteelFacilityConfig.getLeashRadiusBlocks());
		BlockPos root = tile.func_174877_v();
		if(defender.func_70092_e(root.func_177958_n() + 0.5D,
				root.func_177956_o() + 1.0D, root.func_177952_p() + 0.5D)
				> objectiveLeash * objectiveLeash)
			return AttackerRejection.DEFENDER_RETURN_IN_PROGRESS;
		DefenderRole role = defenderRole(defender.getPersistentData());
		double pursuit = rolePursuitRadius(role,
				hasBossMetadata(defender.getPersistentData()), objectiveLeash);
		if(distanceSquaredToObjectiveSurface(candidate, tile) > pursuit * pursuit)
			return AttackerRejection.OUTSIDE_PURSUIT_RADIUS;
		return AttackerRejection.NONE;
	}

	/**
	 * Pure ordering of retained admission checks; the first failing rule names the rejection.
	 * Rain-village candidates are refused as in the active table. The radius check precedes damage
	 * policy and participation. NaN, infinite or negative distances and a non-positive radius all
	 * count as outside.
	 */
	static AttackerRejection evaluateRetainedTargetAdmission(boolean sameWorld,
			boolean alive, boolean spectator, boolean retainedAttempt,
			boolean recordedParticipant, boolean freshHostileSession,
			@Nullable String candidateVillage, @Nullable String defenseVillage,
			boolean damageAllowed, double distanceSquared, double defenseRadius)
	{
		if(!sameWorld)
			return AttackerRejection.WRONG_WORLD;
		if(!alive)
			return AttackerRejection.DEAD;
		if(spectator)
			return AttackerRejection.SPECTATOR;
		if(!retainedAttempt)
			return AttackerRejection.NO_ACTIVE_ASSAULT;
		if(candidateVillage == null)
			return AttackerRejection.UNRESOLVED_VILLAGE;
		if(VillageMissionTypes.VillageId.RAIN.name().equals(candidateVillage))
			return AttackerRejection.RAIN_ALIGNED;
		if(defenseVillage == null || !defenseVillage.equals(candidateVillage))
			return AttackerRejection.WRONG_ATTACKING_VILLAGE;
		if(!Double.isFinite(distanceSquared) || distanceSquared < 0.0D
				|| !Double.isFinite(defenseRadius) || defenseRadius <= 0.0D
				|| distanceSquared > defenseRadius * defenseRadius)
			return AttackerRejection.OUTSIDE_DEFENSE_RADIUS;
		if(!damageAllowed)
			return AttackerRejection.DAMAGE_POLICY_DENIED;
		if(!recordedParticipant && !freshHostileSession)
			return AttackerRejection.NOT_RETAINED_PARTICIPANT;
		return AttackerRejection.NONE;
	}

	/// Ordinary-owner damage authorization under the exact pre-damage binding.
	/// Identity, village, participant, and scheduler policy are checked without
	/// recomputing spatial selection or combat-target acquisition.
	static DefenderDamageRejection defenderDamageRejection(@Nullable LivingEntity entity,
			ShinobiNpcEntity.CustomEntity defender, ServerWorld world,
			MiningFacilityTileEntity tile, long now)
	{
		if(entity == null || defender == null || world == null || tile == null)
			return DefenderDamageRejection.INVALID_CONTEXT;
		boolean sameWorld = entity.field_70170_p == world
				&& defender.field_70170_p == world;
		boolean alive = entity.func_70089_S();
		boolean spectator = entity instanceof ServerPlayerEntity
				&& ((ServerPlayerEntity) entity).func_175149_v();
		// World, liveness and spectator failures go through the table with placeholder flags; on
		// this call only those three checks can fail.
		if(!sameWorld || !alive || spectator)
			return evaluateDefenderDamageAdmission(sameWorld, alive, spectator, false,
					false, false, false, null, null, true, false);
		// Active and retained are exclusive. Retained is evaluated only when active fails, and
		// ensureRetainedStandDownAttempt requires an idle raid anyway.
		boolean activeAttempt = isDefenseActive(tile.state())
				&& matchesDefenseAttempt(defender, tile);
		boolean retainedAttempt = !activeAttempt
				&& ensureRetainedStandDownAttempt(defender, tile, now);
		// Neither active nor retained: a binding that still matches the recorded attempt reports
		// an expired assault; anything else reports an invalid token.
		if(!activeAttempt && !retainedAttempt)
			return matchesPersistedDefenseAttempt(defender, tile)
					? DefenderDamageRejection.INACTIVE_OR_EXPIRED_ASSAULT
					: DefenderDamageRejection.INVALID_ATTEMPT_TOKEN;
		CompoundNBT binding = defender.getPersistentData();
		String defenseVillage = binding.func_150297_b(DEFENSE_VILLAGE, TAG_STRING)
				? binding.func_74779_i(DEFENSE_VILLAGE) : null;
		VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(entity, world);
		String candidateVillage = village == null ? null : village.name();
		UUID responsiblePlayerId = ShinobiPartyRelations.resolveResponsiblePlayerId(entity, world);
		if(responsiblePlayerId == null && entity instanceof ServerPlayerEntity)
			responsiblePlayerId = entity.func_110124_au();
		StormsteelFacilityWorldData.AutomationState automationState =
				StormsteelFacilityWorldData.get(world).get(tile.getFacilityId());
		// During an active attempt participation is not required, so recordedParticipant is forced
		// true.
		boolean recordedParticipant = !retainedAttempt || automationState != null
				&& automationState.hasParticipant(responsiblePlayerId);
		// The fresh-session lookup runs only for retained attempts where the player is not already
		// a recorded participant.
		boolean freshHostileSession = retainedAttempt && !recordedParticipant
				&& entity instanceof ServerPlayerEntity && defenseVillage != null
				&& MiningFacilityService.isFreshHostileDefenseSession(
						(ServerPlayerEntity) entity, tile.getFacilityId(),
						tile.func_174877_v(), defenseVillage, now);
		boolean normalDamagePolicy = VillageFacilityDamagePolicy.allowsDamage(world,
				responsiblePlayerId);
		// With the return-damage config off, hits are still allowed during an active attempt
		// unless the defender is disengaged. During a retained attempt, every hit is blocked.
		boolean returnDamageEnabled =
				StormsteelFacilityConfig.areDefendersDamageableDuringReturnOrStandDown()
						|| (!retainedAttempt
								&& !binding.func_74767_n(DISENGAGED));
		return evaluateDefenderDamageAdmission(sameWorld, alive, false,
				activeAttempt, retainedAttempt, recordedParticipant,
				freshHostileSession, returnDamageEnabled,
				candidateVillage, defenseVillage, normalDamagePolicy, false);
	}

	/// Damage authorization for a defender whose indexed Stormsteel root chunk
	/// is not loaded. The retained snapshot, exact attempt token, participant,
	/// damage policy, and attacking village remain mandatory; no tile lookup
	/// takes place.
	static DefenderDamageRejection unloadedRootDefenderDamageRejection(
			@Nullable LivingEntity entity,
			ShinobiNpcEntity.CustomEntity defender, ServerWorld world)
	{
		if(entity == null || defender == null || world == null)
			return DefenderDamageRejection.INVALID_CONTEXT;
		boolean sameWorld = entity.field_70170_p == world
				&& defender.field_70170_p == world;
		boolean alive = entity.func_70089_S();
		boolean spectator = entity instanceof ServerPlayerEntity
				&& ((ServerPlayerEntity) entity).func_175149_v();
		CompoundNBT binding = defender.getPersistentData();
		// All four binding keys must be present; otherwise the facility id and village stay null
		// and the attempt cannot match.
		boolean completeBinding = binding.func_186855_b(FACILITY_ID)
				&& binding.func_150297_b(DEFENSE_GENERATION, TAG_LONG)
				&& binding.func_150297_b(DEFENSE_ATTEMPT_STARTED_AT, TAG_LONG)
				&& binding.func_150297_b(DEFENSE_VILLAGE, TAG_STRING);
		UUID facilityId = completeBinding ? binding.func_186857_a(FACILITY_ID) : null;
		String defenseVillage = completeBinding
				? binding.func_74779_i(DEFENSE_VILLAGE) : null;
		StormsteelFacilityWorldData data = sameWorld
				? StormsteelFacilityWorldData.get(world) : null;
		// Quarantined world data yields no automation, which the table reports as an invalid
		// attempt token.
		StormsteelFacilityWorldData.AutomationState automation = data == null
				|| data.isQuarantined() || facilityId == null
				? null : data.get(facilityId);
		boolean attemptMatches = automation != null && automation.matchesAttempt(
				binding.func_74763_f(DEFENSE_GENERATION),
				binding.func_74763_f(DEFENSE_ATTEMPT_STARTED_AT), defenseVillage);
		boolean attemptAuthorized = automation != null
				&& hasUnloadedAttemptAuthority(attemptMatches,
						automation.getAlertState(),
						automation.getStandDownUntilGameTick(), world.func_82737_E());
		UUID responsiblePlayerId = sameWorld
				? ShinobiPartyRelations.resolveResponsiblePlayerId(entity, world)
				: null;
		if(responsiblePlayerId == null && entity instanceof ServerPlayerEntity)
			responsiblePlayerId = entity.func_110124_au();
		VillageMissionTypes.VillageId village = sameWorld
				? MiningFacilityVillageAccess.village(entity, world) : null;
		String candidateVillage = village == null ? null : village.name();
		// Participation is looked up only for a matching attempt. Fresh hostile sessions are not
		// considered here, so only recorded participants can hit a defender whose root is
		// unloaded.
		boolean recordedParticipant = attemptMatches
				&& automation.hasParticipant(responsiblePlayerId);
		boolean damageAllowed = sameWorld && VillageFacilityDamagePolicy.allowsDamage(world,
				responsiblePlayerId);
		// The unloaded flag is evaluated again here, so a root that loaded in the meantime is
		// reported as unavailable rather than judged without a tile.
		return evaluateUnloadedRootDefenderDamageAdmission(sameWorld, alive,
				spectator, isIndexedRootTemporarilyUnloaded(world, defender),
				automation != null, attemptMatches, attemptAuthorized,
				recordedParticipant,
				StormsteelFacilityConfig.areDefendersDamageableDuringReturnOrStandDown(),
				candidateVillage, defenseVillage, damageAllowed);
	}

	/**
	 * Decides unloaded-root damage in order: the root is still indexed and unloaded, the attempt
	 * matches, and the attempt is still authorized. It then applies the shared defender table,
	 * treating the attempt as retained with no fresh session.
	 */
	static DefenderDamageRejection evaluateUnloadedRootDefenderDamageAdmission(
			boolean sameWorld, boolean alive, boolean spectator,
			boolean indexedStormsteelRoot, boolean automationAvailable,
			boolean attemptMatches, boolean attemptAuthorized,
			boolean recordedParticipant, boolean returnDamageEnabled,
			@Nullable String candidateVillage, @Nullable String defenseVillage,
			boolean damageAllowed)
	{
		if(!indexedStormsteelRoot)
			return DefenderDamageRejection.ROOT_CHUNK_UNAVAILABLE;
		if(!automationAvailable || !attemptMatches)
			return DefenderDamageRejection.INVALID_ATTEMPT_TOKEN;
		if(!attemptAuthorized)
			return DefenderDamageRejection.INACTIVE_OR_EXPIRED_ASSAULT;
		/// The authorized attempt is treated as retained, never as active.
		return evaluateDefenderDamageAdmission(sameWorld, alive, spectator, false,
				true, recordedParticipant, returnDamageEnabled, candidateVillage,
				defenseVillage, damageAllowed, false);
	}

	/// Pure unloaded-root permission check: an alerted attempt counts only
	/// until its stand-down ends, engaged states only without a stand-down.
	static boolean hasUnloadedAttemptAuthority(boolean attemptMatches,
			@Nullable StormsteelFacilityAlertState alertState,
			long standDownUntilGameTick, long now)
	{
		if(!attemptMatches || alertState == null || now < 0L || standDownUntilGameTick < 0L)
			return false;
		// Example: ALERTED with the stand-down until 1000 is authorized at now 999 and not at
		// 1000.
		if(alertState == StormsteelFacilityAlertState.ALERTED)
			return standDownUntilGameTick > now;
		// Engaged states lose authority as soon as any stand-down deadline is recorded;
		// UNDER_ATTACK with a deadline of 500 returns false.
		return standDownUntilGameTick == 0L
				&& (alertState == StormsteelFacilityAlertState.RETAINED_ENGAGEMENT
						|| alertState == StormsteelFacilityAlertState.UNDER_ATTACK
						|| alertState == StormsteelFacilityAlertState.ESCALATING
						|| alertState == StormsteelFacilityAlertState.CRITICAL_DEFENSE);
	}

	/// Pure transition table for defender damage admission, without a fresh
	/// hostile session.
	static DefenderDamageRejection evaluateDefenderDamageAdmission(boolean sameWorld,
			boolean alive, boolean spectator, boolean activeAttempt,
			boolean retainedAttempt, boolean recordedParticipant,
			boolean returnDamageEnabled, @Nullable String candidateVillage,
			@Nullable String defenseVillage, boolean normalDamagePolicy,
			boolean rootUnavailable)
	{
		// Delegates with freshHostileSession false, so a retained attempt then needs a recorded
		// participant.
		return evaluateDefenderDamageAdmission(sameWorld, alive, spectator,
				activeAttempt, retainedAttempt, recordedParticipant, false,
				returnDamageEnabled, candidateVillage, defenseVillage,
				normalDamagePolicy, rootUnavailable);
	}

	/**
	 * Defender damage table; the first failing rule names the rejection. rootUnavailable overrides
	 * everything, and the return-damage switch is checked before any village rule. Only retained
	 * attempts need participation, met by a record or a fresh hostile session.
	 */
	static DefenderDamageRejection evaluateDefenderDamageAdmission(boolean sameWorld,
			boolean alive, boolean spectator, boolean activeAttempt,
			boolean retainedAttempt, boolean recordedParticipant,
			boolean freshHostileSession, boolean returnDamageEnabled,
			@Nullable String candidateVillage, @Nullable String defenseVillage,
			boolean normalDamagePolicy, boolean rootUnavailable)
	{
		if(rootUnavailable)
			return DefenderDamageRejection.ROOT_CHUNK_UNAVAILABLE;
		if(!sameWorld)
			return DefenderDamageRejection.WRONG_WORLD;
		if(!alive)
			return DefenderDamageRejection.DEAD;
		if(spectator)
			return DefenderDamageRejection.SPECTATOR;
		if(!activeAttempt && !retainedAttempt)
			return DefenderDamageRejection.INACTIVE_OR_EXPIRED_ASSAULT;
		if(!returnDamageEnabled)
			return DefenderDamageRejection.RETURN_OR_STAND_DOWN_DISABLED;
		if(candidateVillage == null)
			return DefenderDamageRejection.UNRESOLVED_VILLAGE;
		if(VillageMissionTypes.VillageId.RAIN.name().equals(candidateVillage))
			return DefenderDamageRejection.RAIN_ALIGNED;
		if(defenseVillage == null || !defenseVillage.equals(candidateVillage))
			return DefenderDamageRejection.WRONG_ATTACKING_VILLAGE;
		if(!normalDamagePolicy)
			return DefenderDamageRejection.DAMAGE_POLICY_DENIED;
		if(retainedAttempt && !recordedParticipant && !freshHostileSession)
			return DefenderDamageRejection.NOT_RETAINED_PARTICIPANT;
		return DefenderDamageRejection.NONE;
	}

	/**
	 * Live attacker admission against the current raid, with phase and attacking village taken
	 * from the tile and distance measured to the facility surface. Non-player entities skip the
	 * damage policy once village and radius pass. A player refused by policy is still admitted
	 * while CAPTURING if validated as a hostile capture participant.
	 */
	static AttackerRejection attackerRejection(@Nullable LivingEntity entity,
			ServerWorld world, MiningFacilityTileEntity tile)
	{
		if(entity == null || world == null || tile == null)
			return AttackerRejection.INVALID_CONTEXT;
		MiningFacilityRaidPhase phase = tile.state().getRaidState().getPhase();
		String attackingVillage = attackingVillage(tile.state());
		double radius = StormsteelFacilityConfig.getDefenseRadiusBlocks();
		double distanceSquared = distanceSquaredToObjectiveSurface(entity, tile);
		boolean sameWorld = entity.field_70170_p == world;
		boolean alive = entity.func_70089_S();
		boolean spectator = entity instanceof ServerPlayerEntity
				&& ((ServerPlayerEntity) entity).func_175149_v();
		// These early failures return before the village lookup; the other flags passed are
		// placeholders the table never reaches.
		if(!sameWorld || !alive || spectator)
			return evaluateAttackerAdmission(sameWorld, alive, spectator, phase,
					attackingVillage, null, true, false, distanceSquared, radius);
		VillageMissionTypes.VillageId village = MiningFacilityVillageAccess.village(entity, world);
		String candidateVillage = village == null ? null : village.name();
		AttackerRejection preAuthorization = evaluateAttackerAdmission(
				entity.field_70170_p == world, entity.func_70089_S(), spectator, phase,
				attackingVillage, candidateVillage, true, false, distanceSquared,
				radius);
		if(preAuthorization != AttackerRejection.NONE)
			return preAuthorization;
		// Non-player entities are admitted without a damage-policy check.
		if(!(entity instanceof ServerPlayerEntity))
			return preAuthorization;
		boolean damageAllowed = VillageFacilityDamagePolicy.allowsDamage(world,
				entity.func_110124_au());
		if(damageAllowed)
			return AttackerRejection.NONE;
		boolean validatedCaptureParticipant = phase == MiningFacilityRaidPhase.CAPTURING
				&& MiningFacilityService.isValidatedHostileCaptureParticipant(
						(ServerPlayerEntity) entity, world, tile);
		return evaluateAttackerAdmission(true, true, false, phase,
				attackingVillage, candidateVillage, false,
				validatedCaptureParticipant, distanceSquared, radius);
	}

	/// Pure transition table for attacker admission.
	static AttackerRejection evaluateAttackerAdmission(boolean sameWorld, boolean alive,
			boolean spectator, MiningFacilityRaidPhase phase,
			@Nullable String attackingVillage, @Nullable String candidateVillage,
			boolean damageAllowed, boolean validatedCaptureParticipant,
			double distanceSquared, double defenseRadius)
	{
		if(!sameWorld)
			return AttackerRejection.WRONG_WORLD;
		if(!alive)
			return AttackerRejection.DEAD;
		if(spectator)
			return AttackerRejection.SPECTATOR;
		// Only CAPTURING and VULNERABLE count as an active assault, and both need an attacking
		// village.
		if((phase != MiningFacilityRaidPhase.CAPTURING
				&& phase != MiningFacilityRaidPhase.VULNERABLE)
				|| attackingVillage == null)
			return AttackerRejection.NO_ACTIVE_ASSAULT;
		if(candidateVillage == null)
			return AttackerRejection.UNRESOLVED_VILLAGE;
		if(VillageMissionTypes.VillageId.RAIN.name().equals(candidateVillage))
			return AttackerRejection.RAIN_ALIGNED;
		if(!candidateVillage.equals(attackingVillage))
			return AttackerRejection.WRONG_ATTACKING_VILLAGE;
		if(!Double.isFinite(distanceSquared) || distanceSquared < 0.0D
				|| !Double.isFinite(defenseRadius) || defenseRadius <= 0.0D
				|| distanceSquared > defenseRadius * defenseRadius)
			return AttackerRejection.OUTSIDE_DEFENSE_RADIUS;
		// Example: a player refused by policy during CAPTURING passes only as a validated capture
		// participant, and the same player during VULNERABLE is refused.
		if(!damageAllowed && (phase != MiningFacilityRaidPhase.CAPTURING
				|| !validatedCaptureParticipant))
			return AttackerRejection.DAMAGE_POLICY_DENIED;
		return AttackerRejection.NONE;
	}

	/// Capturing uses the locked capture village, vulnerable the capturing
	/// village; other phases have no attacking village.
	@Nullable static String attackingVillage(MiningFacilityDomainState state)
	{
		if(state == null)
			return null;
		MiningFacilityRaidState raid = state.getRaidState();
		if(raid.getPhase() == MiningFacilityRaidPhase.CAPTURING)
			return raid.getLockedCaptureVillage();
		if(raid.getPhase() == MiningFacilityRaidPhase.VULNERABLE)
			return raid.getCapturingVillage();
		return null;
	}

	/**
	 * Active means not awaiting repair, the Stormsteel resource, the feature enabled in config,
	 * and a CAPTURING or VULNERABLE phase. Turning the config off therefore ends every defense on
	 * the next tick.
	 */
	static boolean isDefenseActive(MiningFacilityDomainState state)
	{
		return state != null && !state.isAwaitingRepair()
				&& state.getResource() == MiningFacilityResource.STORMSTEEL
				&& StormsteelFacilityConfig.isEnabled()
				&& (state.getRaidState().getPhase() == MiningFacilityRaidPhase.CAPTURING
				|| state.getRaidState().getPhase() == MiningFacilityRaidPhase.VULNERABLE);
	}

	/**
	 * Admission results; each carries a fixed reason string used in debug logs and as a
	 * control-decision reason.
	 */
	public enum AttackerRejection
	{
		NONE("eligible"),
		INVALID_CONTEXT("invalid_context"),
		WRONG_WORLD("wrong_world"),
		DEAD("dead"),
		SPECTATOR("spectator"),
		NO_ACTIVE_ASSAULT("no_active_assault"),
		UNRESOLVED_VILLAGE("unresolved_village"),
		RAIN_ALIGNED("rain_aligned"),
		WRONG_ATTACKING_VILLAGE("wrong_attacking_village"),
		DAMAGE_POLICY_DENIED("damage_policy_denied"),
		NOT_RETAINED_PARTICIPANT("not_retained_participant"),
		OUTSIDE_DEFENSE_RADIUS("outside_defense_radius"),
		OUTSIDE_PURSUIT_RADIUS("outside_pursuit_radius"),
		DEFENDER_RETURN_IN_PROGRESS("defender_return_in_progress"),
		FACILITY_IDENTITY_MISMATCH("facility_identity_mismatch");

		private final String reason;

		AttackerRejection(String reason)
		{
			this.reason = reason;
		}

		public String getReason()
		{
			return reason;
		}

		public boolean isRejected()
		{
			return this != NONE;
		}
	}

	/// Every reason code is static; callers never pass attacker-controlled text
	public enum DefenderDamageRejection
	{
		NONE("eligible"),
		INVALID_CONTEXT("invalid_context"),
		WRONG_WORLD("wrong_world"),
		DEAD("dead"),
		SPECTATOR("spectator"),
		ROOT_CHUNK_UNAVAILABLE("root_chunk_unavailable"),
		FACILITY_IDENTITY_MISMATCH("facility_identity_mismatch"),
		INVALID_ATTEMPT_TOKEN("invalid_attempt_token"),
		INACTIVE_OR_EXPIRED_ASSAULT("inactive_or_expired_assault"),
		RETURN_OR_STAND_DOWN_DISABLED("return_or_stand_down_disabled"),
		UNRESOLVED_VILLAGE("unresolved_village"),
		RAIN_ALIGNED("rain_aligned"),
		WRONG_ATTACKING_VILLAGE("wrong_attacking_village"),
		DAMAGE_POLICY_DENIED("damage_policy_denied"),
		NOT_RETAINED_PARTICIPANT("not_retained_participant");

		private final String reason;

		DefenderDamageRejection(String reason)
		{
			this.reason = reason;
		}

		public String getReason()
		{
			return reason;
		}

		public boolean isRejected()
		{
			return this != NONE;
		}
	}

	/// The persisted attempt must also match the live raid: its generation and
	/// current attacking village.
	static boolean matchesDefenseAttempt(ShinobiNpcEntity.CustomEntity npc,
			MiningFacilityTileEntity tile)
	{
		if(!matchesPersistedDefenseAttempt(npc, tile) || !isDefenseActive(tile.state()))
			return false;
		MiningFacilityRaidState raid = tile.state().getRaidState();
		// While CAPTURING, the binding must carry the raid generation plus one; while VULNERABLE,
		// it must equal the generation. Example: generation 4 requires a stored 5 during capture
		// and 4 when vulnerable. addExact throws instead of wrapping at Long.MAX_VALUE.
		long expected = raid.getPhase() == MiningFacilityRaidPhase.CAPTURING
				? Math.addExact(raid.getRaidGeneration(), 1L)
				: raid.getRaidGeneration();
		CompoundNBT tag = npc.getPersistentData();
		String activeVillage = attackingVillage(tile.state());
		return activeVillage != null && tag.func_74763_f(DEFENSE_GENERATION) == expected
				&& tag.func_150297_b(DEFENSE_VILLAGE, TAG_STRING)
				&& activeVillage.equals(tag.func_74779_i(DEFENSE_VILLAGE));
	}

	/// Matches the persisted binding against the facility's recorded attempt,
	/// regardless of raid phase. It does not authorize aggression unless
	/// `matchesDefenseAttempt` also holds.
	static boolean matchesPersistedDefenseAttempt(ShinobiNpcEntity.CustomEntity npc,
			MiningFacilityTileEntity tile)
	{
		// Requires a defender in a ServerWorld, an initialized tile with the same facility id, and
		// all three attempt keys with the right types. Only then does the automation record
		// compare generation, start time and village.
		if(!isDefender(npc) || tile == null || !tile.isInitialized()
				|| !(npc.field_70170_p instanceof ServerWorld))
			return false;
		CompoundNBT tag = npc.getPersistentData();
		if(!tag.func_186855_b(FACILITY_ID)
				|| !tile.getFacilityId().equals(tag.func_186857_a(FACILITY_ID))
				|| !tag.func_150297_b(DEFENSE_GENERATION, TAG_LONG)
				|| !tag.func_150297_b(DEFENSE_ATTEMPT_STARTED_AT, TAG_LONG)
				|| !tag.func_150297_b(DEFENSE_VILLAGE, TAG_STRING))
			return false;
		StormsteelFacilityWorldData.AutomationState automation =
				StormsteelFacilityWorldData.get((ServerWorld) npc.field_70170_p)
						.get(tile.getFacilityId());
		return automation != null && automation.matchesAttempt(
				tag.func_74763_f(DEFENSE_GENERATION),
				tag.func_74763_f(DEFENSE_ATTEMPT_STARTED_AT),
				tag.func_74779_i(DEFENSE_VILLAGE));
	}

	/// True for a defender whose attempt is in retained engagement or stand-down.
	static boolean isRetainedStandDownDefender(@Nullable LivingEntity entity,
			MiningFacilityTileEntity tile, long now)
	{
		return entity instanceof ShinobiNpcEntity.CustomEntity
				&& ensureRetainedStandDownAttempt((ShinobiNpcEntity.CustomEntity) entity,
						tile, now);
	}

	/// While the raid is idle, starts the stand-down for this exact attempt if
	/// needed and reports whether the attempt is still retained.
	static boolean ensureRetainedStandDownAttempt(ShinobiNpcEntity.CustomEntity npc,
			MiningFacilityTileEntity tile, long now)
	{
		// Only an idle raid that is not awaiting repair can retain an attempt, and only the
		// attempt recorded in automation.
		if(npc == null || tile == null || now < 0L
				|| tile.state().isAwaitingRepair()
				|| tile.state().getRaidState().getPhase() != MiningFacilityRaidPhase.IDLE
				|| !matchesPersistedDefenseAttempt(npc, tile))
			return false;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		StormsteelFacilityWorldData data = StormsteelFacilityWorldData.get(world);
		if(data.isQuarantined())
			return false;
		StormsteelFacilityWorldData.AutomationState automation =
				data.get(tile.getFacilityId());
		if(automation == null)
			return false;
		// A retained engagement takes precedence, and no stand-down is started while it lasts.
		if(automation.isRetainedEngagement(now))
			return true;
		// beginStandDown is asked on every call, and data.changed() is called only when it reports
		// true. The answer comes from isRetainedStandDown afterwards, so an expired stand-down
		// returns false.
		if(automation.beginStandDown(now,
				StormsteelFacilityConfig.getInactiveDefenderGraceTicks()))
			data.changed();
		return automation.isRetainedStandDown(now);
	}

	/// Removes the defender once the inactive grace has elapsed.
	private static void markInactiveOrRemove(ShinobiNpcEntity.CustomEntity npc, long now)
	{
		CompoundNBT tag = npc.getPersistentData();
		if(boundedGraceExpired(tag, INACTIVE_SINCE, now,
				StormsteelFacilityConfig.getInactiveDefenderGraceTicks()))
			removeWithReason(npc, "inactive_defense_timeout");
	}

	/**
	 * Clears the target on every call. Navigation, aerial movement, the dust channel and jutsu
	 * commitments are cancelled only on the first call after DISENGAGED was cleared, so calling
	 * this every tick does not repeat that cleanup.
	 */
	private static void disengageForReturn(ShinobiNpcEntity.CustomEntity npc)
	{
		if(npc == null)
			return;
		npc.func_70624_b(null);
		CompoundNBT tag = npc.getPersistentData();
		if(tag.func_74767_n(DISENGAGED))
			return;
		tag.func_74757_a(DISENGAGED, true);
		npc.func_70661_as().func_75499_g();
		NpcTacticalSpacingController.cancelAerialMovement(npc);
		ShinobiNpcCombatBrain.cancelDustChannel(npc);
		NpcModernJutsuAdapters.cleanupScorchCommitment(npc);
		NpcModernJutsuAdapters.cleanupControlCommitments(npc);
	}

	/// Copied/corrupted entity data must not strand target-switch scheduling in
	/// a future-clock gap. Scheduled values are bounded by their scheduling
	/// horizon, while negative or future `since` timestamps are clamped to now.
	private static void normalizeControlCursors(CompoundNBT tag, long now)
	{
		if(tag == null || now < 0L)
			return;
		normalizeScheduledTagCursor(tag, NEXT_TARGET_EVALUATION, now,
				StormsteelFacilityConfig.getTargetReevaluationIntervalTicks());
		// The bounds 40 and 60 match the intervals used when these cursors are written: the repath
		// step and the previous-target penalty.
		normalizeScheduledTagCursor(tag, NEXT_RETURN_PATH_AT, now, 40L);
		normalizeScheduledTagCursor(tag, PREVIOUS_PENALTY_UNTIL, now, 60L);
		// TARGET_SINCE is a past timestamp, so only negative or future values are reset.
		if(tag.func_150297_b(TARGET_SINCE, TAG_LONG))
		{
			long targetSince = tag.func_74763_f(TARGET_SINCE);
			if(targetSince < 0L || targetSince > now)
				tag.func_74772_a(TARGET_SINCE, now);
		}
	}

	private static void normalizeScheduledTagCursor(CompoundNBT tag, String key, long now,
			long maximumDelay)
	{
		if(!tag.func_150297_b(key, TAG_LONG))
			return;
		long current = tag.func_74763_f(key);
		long normalized = normalizeScheduledCursor(current, now, maximumDelay);
		if(normalized != current)
			tag.func_74772_a(key, normalized);
	}

	/**
	 * A cursor is kept if it lies in [0, now + maximumDelay] and is otherwise replaced by now.
	 * Example: with now 1000 and delay 40, 1030 is kept, and 5000 or -1 become 1000. The upper
	 * bound saturates at Long.MAX_VALUE instead of overflowing.
	 */
	static long normalizeScheduledCursor(long cursor, long now, long maximumDelay)
	{
		if(now < 0L || maximumDelay < 0L)
			throw new IllegalArgumentException(
					"Stormsteel control cursor inputs cannot be negative.");
		long latest = now > Long.MAX_VALUE - maximumDelay ? Long.MAX_VALUE
				: now + maximumDelay;
		return cursor < 0L || cursor > latest ? now : cursor;
	}

	/**
	 * Logs at most once per 200 ticks per defender when debug logging is on. A stored deadline
	 * more than 1200 ticks ahead is ignored, so a copied or corrupted value cannot silence
	 * logging. Example: at now 1000, next 1150 is skipped, while next 3000 logs and resets the
	 * deadline to 1200.
	 */
	private static void diagnoseControlDecision(ShinobiNpcEntity.CustomEntity defender,
			long now, String reason, @Nullable MiningFacilityTileEntity tile)
	{
		if(defender == null || now < 0L
				|| !StormsteelFacilityConfig.isDebugLoggingEnabled())
			return;
		CompoundNBT tag = defender.getPersistentData();
		long next = tag.func_150297_b(NEXT_CONTROL_DIAGNOSTIC_AT, TAG_LONG)
				? tag.func_74763_f(NEXT_CONTROL_DIAGNOSTIC_AT) : 0L;
		if(next > now && next - now <= 1_200L)
			return;
		tag.func_74772_a(NEXT_CONTROL_DIAGNOSTIC_AT, now + 200L);
		IceeramenMod.LOGGER.info("Stormsteel defender control template={} entity={} facility={} "
				+ "phase={} generation={} attempt_started_at={} village={} returning={} reason={}.",
				defender.getTemplateId(), defender.func_110124_au(),
				tag.func_186855_b(FACILITY_ID)
						? tag.func_186857_a(FACILITY_ID) : "missing",
				tile == null ? "unresolved" : tile.state().getRaidState().getPhase(),
				tag.func_74763_f(DEFENSE_GENERATION),
				tag.func_74763_f(DEFENSE_ATTEMPT_STARTED_AT),
				tag.func_150297_b(DEFENSE_VILLAGE, TAG_STRING)
						? tag.func_74779_i(DEFENSE_VILLAGE) : "missing",
				tag.func_74767_n(DISENGAGED), reason);
	}

	/**
	 * Uses the same throttle as control diagnostics on its own cursor, and logs direction, both
	 * entity ids and the decision reason.
	 */
	private static void diagnoseDamageDecision(ShinobiNpcEntity.CustomEntity defender,
			@Nullable Entity other, String reason, boolean incoming, ServerWorld world,
			@Nullable MiningFacilityTileEntity tile)
	{
		if(defender == null || world == null
				|| !StormsteelFacilityConfig.isDebugLoggingEnabled())
			return;
		long now = world.func_82737_E();
		CompoundNBT tag = defender.getPersistentData();
		long next = tag.func_150297_b(NEXT_DAMAGE_DIAGNOSTIC_AT, TAG_LONG)
				? tag.func_74763_f(NEXT_DAMAGE_DIAGNOSTIC_AT) : 0L;
		if(next > now && next - now <= 1_200L)
			return;
		tag.func_74772_a(NEXT_DAMAGE_DIAGNOSTIC_AT, now + 200L);
		IceeramenMod.LOGGER.info("Stormsteel defender damage direction={} template={} entity={} other={} "
				+ "facility={} phase={} generation={} attempt_started_at={} village={} returning={} decision={}.",
				incoming ? "incoming" : "outgoing", defender.getTemplateId(), defender.func_110124_au(),
				other == null ? "missing" : other.func_110124_au(),
				tag.func_186855_b(FACILITY_ID) ? tag.func_186857_a(FACILITY_ID) : "missing",
				tile == null ? "unresolved" : tile.state().getRaidState().getPhase(),
				tag.func_74763_f(DEFENSE_GENERATION),
				tag.func_74763_f(DEFENSE_ATTEMPT_STARTED_AT),
				tag.func_150297_b(DEFENSE_VILLAGE, TAG_STRING)
						? tag.func_74779_i(DEFENSE_VILLAGE) : "missing",
				tag.func_74767_n(DISENGAGED), reason);
	}

	/**
	 * Records a trimmed reason, or "unspecified" when it is null or blank, in the tag before
	 * logging and removal, so the entity's data carries its cleanup cause.
	 */
	static void removeWithReason(ShinobiNpcEntity.CustomEntity npc, String reason)
	{
		if(npc == null || npc.field_70128_L)
			return;
		String safeReason = reason == null || reason.trim().isEmpty() ? "unspecified"
				: reason.trim();
		npc.getPersistentData().func_74778_a(LAST_CLEANUP_REASON, safeReason);
		if(StormsteelFacilityConfig.isDebugLoggingEnabled())
		{
			IceeramenMod.LOGGER.info("Stormsteel defender {} entity={} cleanup_reason={} "
					+ "facility={} generation={} attempt_started_at={}.",
					npc.getTemplateId(), npc.func_110124_au(), safeReason,
					npc.getPersistentData().func_186855_b(FACILITY_ID)
							? npc.getPersistentData().func_186857_a(FACILITY_ID) : "missing",
					npc.getPersistentData().func_74763_f(DEFENSE_GENERATION),
					npc.getPersistentData().func_74763_f(DEFENSE_ATTEMPT_STARTED_AT));
		}
		npc.func_70106_y();
	}

	/**
	 * Orphan cleanup uses the fixed default grace SELF_CLEANUP_GRACE_TICKS.
	 */
	static boolean orphanGraceExpired(CompoundNBT tag, long now)
	{
		return boundedGraceExpired(tag, ORPHANED_SINCE, now);
	}

	static boolean boundedGraceExpired(CompoundNBT tag, String cursorKey, long now)
	{
		return boundedGraceExpired(tag, cursorKey, now, SELF_CLEANUP_GRACE_TICKS);
	}

	/**
	 * Grace clock stored under cursorKey: the first call records now and returns false, and later
	 * calls return true once graceTicks have passed. Example: a 200-tick grace started at 100 is
	 * false at 299 and true at 300. A negative or future start resets to now and restarts the
	 * grace. Invalid arguments throw.
	 */
	static boolean boundedGraceExpired(CompoundNBT tag, String cursorKey, long now,
			long graceTicks)
	{
		if(tag == null || now < 0L)
			throw new IllegalArgumentException(
					"Stormsteel cleanup requires valid metadata and game time.");
		if(graceTicks < 0L)
			throw new IllegalArgumentException(
					"Stormsteel cleanup grace cannot be negative.");
		if(cursorKey == null || cursorKey.trim().isEmpty())
			throw new IllegalArgumentException(
					"Stormsteel cleanup cursor key is required.");
		if(!tag.func_150297_b(cursorKey, TAG_LONG))
		{
			tag.func_74772_a(cursorKey, now);
			return false;
		}
		long startedAt = tag.func_74763_f(cursorKey);
		if(startedAt < 0L || startedAt > now)
		{
			tag.func_74772_a(cursorKey, now);
			return false;
		}
		return now - startedAt >= graceTicks;
	}

	/// True when the bound root is still indexed as an active Stormsteel root
	/// but its chunk is not fully loaded; no tile or raid lookup is made.
	static boolean isIndexedRootTemporarilyUnloaded(ServerWorld world,
			ShinobiNpcEntity.CustomEntity defender)
	{
		if(world == null || defender == null)
			return false;
		CompoundNBT tag = defender.getPersistentData();
		if(!tag.func_186855_b(FACILITY_ID)
				|| !tag.func_150297_b(ROOT_POS, TAG_LONG))
			return false;
		UUID facilityId = tag.func_186857_a(FACILITY_ID);
		BlockPos root = BlockPos.func_218283_e(tag.func_74763_f(ROOT_POS));
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		// Quarantined facility data, or a root no longer indexed as the active Stormsteel root
		// with owner RAIN_NPC_OWNER_ID, returns false, so callers fall through to the ordinary
		// identity checks.
		if(data.isQuarantined())
			return false;
		if(!data.matchesActiveRootIdentity(facilityId, root,
				MiningFacilityResource.STORMSTEEL.getSerializedName(),
				MiningFacilityOwnership.RAIN_NPC_OWNER_ID))
			return false;
		return !VillageMissionChunkSafety.isFullChunkAvailable(world, root);
	}

	/// Automation state of the bound facility, or null when the data is
	/// quarantined or the defender carries no facility id.
	@Nullable private static StormsteelFacilityWorldData.AutomationState unloadedAutomationState(
			ServerWorld world, ShinobiNpcEntity.CustomEntity defender)
	{
		if(world == null || defender == null)
			return null;
		CompoundNBT tag = defender.getPersistentData();
		if(!tag.func_186855_b(FACILITY_ID))
			return null;
		StormsteelFacilityWorldData data = StormsteelFacilityWorldData.get(world);
		return data.isQuarantined() ? null
				: data.get(tag.func_186857_a(FACILITY_ID));
	}

	/**
	 * Same comparison as matchesPersistedDefenseAttempt, but against an automation record already
	 * fetched, with no tile required.
	 */
	private static boolean matchesUnloadedAttempt(
			@Nullable StormsteelFacilityWorldData.AutomationState automation,
			CompoundNBT binding)
	{
		return automation != null && binding != null
				&& binding.func_150297_b(DEFENSE_GENERATION, TAG_LONG)
				&& binding.func_150297_b(DEFENSE_ATTEMPT_STARTED_AT, TAG_LONG)
				&& binding.func_150297_b(DEFENSE_VILLAGE, TAG_STRING)
				&& automation.matchesAttempt(binding.func_74763_f(DEFENSE_GENERATION),
						binding.func_74763_f(DEFENSE_ATTEMPT_STARTED_AT),
						binding.func_74779_i(DEFENSE_VILLAGE));
	}

	/**
	 * Returns the bound tile only when its chunk is fully available and the tile is initialized,
	 * unquarantined and Stormsteel, and carries the bound facility id. The facility world data
	 * must also confirm id, position, facing, resource and owner as active. Any failure yields
	 * null, which callers treat as an orphaned or mismatched defender.
	 */
	@Nullable static MiningFacilityTileEntity resolveFacility(ServerWorld world,
			ShinobiNpcEntity.CustomEntity defender)
	{
		if(world == null || defender == null)
			return null;
		CompoundNBT tag = defender.getPersistentData();
		if(!tag.func_186855_b(FACILITY_ID) || !tag.func_150297_b(ROOT_POS, 99))
			return null;
		BlockPos root = BlockPos.func_218283_e(tag.func_74763_f(ROOT_POS));
		if(!VillageMissionChunkSafety.isFullChunkAvailable(world, root))
			return null;
		TileEntity candidate = world.func_175625_s(root);
		if(!(candidate instanceof MiningFacilityTileEntity))
			return null;
		MiningFacilityTileEntity tile = (MiningFacilityTileEntity) candidate;
		if(!tile.isInitialized() || tile.isQuarantined()
				|| !tag.func_186857_a(FACILITY_ID).equals(tile.getFacilityId())
				|| tile.getResource() != MiningFacilityResource.STORMSTEEL)
			return null;
		MiningFacilityWorldData facilityData = MiningFacilityWorldData.get(world);
		return facilityData.isQuarantined() || !facilityData.matchesActiveIdentity(
				tile.getFacilityId(), tile.func_174877_v(), tile.getFacing(),
				tile.getResource().getSerializedName(),
				tile.state().getOwnerVillageId()) ? null : tile;
	}

	/**
	 * Chooses among players in the combat area. Each eligible player within the role pursuit
	 * radius becomes a planner candidate, weighed by distance, facility damage, threat, visibility
	 * and switching history. Only when no player is chosen outside retained re-entry does it fall
	 * back to the nearest eligible non-player hostile, preferring a commander's focus.
	 */
	@Nullable private static LivingEntity selectTarget(ShinobiNpcEntity.CustomEntity npc,
			MiningFacilityTileEntity tile, @Nullable LivingEntity current, long now,
			boolean retainedReentry)
	{
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		double radius = StormsteelFacilityConfig.getDefenseRadiusBlocks();
		BlockPos root = tile.func_174877_v();
		AxisAlignedBB area = objectiveCombatArea(root, tile.getFacing(), radius);
		List<ServerPlayerEntity> players = world.func_175647_a(
				ServerPlayerEntity.class, area,
				candidate -> retainedReentry
						? retainedTargetRejection(npc, candidate, world, tile, now)
								== AttackerRejection.NONE
						: isEligibleAttacker(candidate, world, tile));
		CompoundNBT tag = npc.getPersistentData();
		DefenderRole role = defenderRole(tag);
		boolean boss = hasBossMetadata(tag);
		double pursuitRadius = rolePursuitRadius(role, boss,
				Math.min(radius, StormsteelFacilityConfig.getLeashRadiusBlocks()));
		// Commanders and bosses pick for themselves; every other defender looks up a commander's
		// focus target to boost it.
		UUID commanderFocus = isCommander(role, boss)
				? null
				: commanderFocusTargetId(world, npc, tile, area);
		UUID currentId = current instanceof ServerPlayerEntity ? current.func_110124_au() : null;
		UUID previous = tag.func_186855_b(PREVIOUS_TARGET)
				? tag.func_186857_a(PREVIOUS_TARGET) : null;
		// Loot contributions act as per-player facility damage, and a player absent from the map
		// counts as 0.
		Map<UUID, Double> contributions = tile.state().getLootContributions().snapshot();
		List<EnhancedClanBossTargetPlanner.Candidate> candidates = new ArrayList<>();
		for(ServerPlayerEntity player : players)
		{
			double surfaceDistance = Math.sqrt(
					distanceSquaredToObjectiveSurface(player, tile));
			if(surfaceDistance > pursuitRadius)
				continue;
			Double damage = contributions.get(player.func_110124_au());
			// Threat is damage times 0.08, capped at 80, plus the role bonus. For example, 500
			// damage gives 40 before the bonus, and 1000 damage reaches the cap.
			double recentThreat = damage == null ? 0.0D
					: Math.min(80.0D, damage.doubleValue() * 0.08D);
			recentThreat += roleTargetBonus(role, boss, surfaceDistance,
					damage == null ? 0.0D : damage.doubleValue(),
					commanderFocus != null
							&& commanderFocus.equals(player.func_110124_au()));
			// The engagement start is passed only for the currently held player; every other
			// candidate gets 0.
			candidates.add(new EnhancedClanBossTargetPlanner.Candidate(player.func_110124_au(),
					surfaceDistance, damage == null ? 0.0D : damage.doubleValue(),
					recentThreat, npc.func_70685_l(player), true,
					currentId != null && currentId.equals(player.func_110124_au())
							? tag.func_74763_f(TARGET_SINCE) : 0L));
		}
		UUID selectedId = EnhancedClanBossTargetPlanner.selectTarget(candidates, currentId,
				tag.func_74763_f(TARGET_SINCE), tag.func_74762_e(TARGET_ACTIONS), previous,
				tag.func_74763_f(PREVIOUS_PENALTY_UNTIL), now);
		// The planner returns an id, which is mapped back to the player object from the filtered
		// list; an id not in the list yields no player.
		if(selectedId != null)
			for(ServerPlayerEntity player : players)
				if(selectedId.equals(player.func_110124_au()))
					return player;
		// Retained re-entry never fights non-player hostiles.
		if(retainedReentry)
			return null;
		List<LivingEntity> hostiles = world.func_175647_a(LivingEntity.class, area,
				living -> !(living instanceof ServerPlayerEntity)
						&& isEligibleAttacker(living, world, tile));
		LivingEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for(LivingEntity hostile : hostiles)
		{
			double objectiveDistance = Math.sqrt(
					distanceSquaredToObjectiveSurface(hostile, tile));
			if(objectiveDistance > pursuitRadius)
				continue;
			// A hostile that a commander is fighting is returned at once, before any
			// nearest-distance comparison.
			if(commanderFocus != null && commanderFocus.equals(hostile.func_110124_au()))
				return hostile;
			// Nearest is measured from the defender, while the pursuit filter above uses distance
			// to the facility surface.
			double distance = npc.func_70068_e(hostile);
			if(distance < nearestDistance)
			{
				nearest = hostile;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	/// Returns the eligible target of the lowest-UUID commander bound to the
	/// same defense attempt, or null when none has one.
	@Nullable private static UUID commanderFocusTargetId(ServerWorld world,
			ShinobiNpcEntity.CustomEntity defender, MiningFacilityTileEntity tile,
			AxisAlignedBB area)
	{
		CompoundNBT binding = defender.getPersistentData();
		ShinobiNpcEntity.CustomEntity selectedCommander = null;
		LivingEntity selectedTarget = null;
		List<ShinobiNpcEntity.CustomEntity> squad = world.func_175647_a(
				ShinobiNpcEntity.CustomEntity.class, area,
				candidate -> candidate != defender && candidate.func_70089_S()
						&& isDefender(candidate)
						&& sameDefenseBinding(binding, candidate.getPersistentData())
						&& isCommander(defenderRole(candidate.getPersistentData()),
								hasBossMetadata(candidate.getPersistentData())));
		for(ShinobiNpcEntity.CustomEntity commander : squad)
		{
			LivingEntity target = commander.func_70638_az();
			// Commanders whose target is not eligible are skipped, and ties are broken by
			// comparing UUID strings, so squad members agree on one commander whatever the list
			// order. During retained re-entry the raid is idle, isEligibleAttacker rejects every
			// target, and no focus is found.
			if(!isEligibleAttacker(target, world, tile)
					|| selectedCommander != null && commander.func_110124_au().toString()
							.compareTo(selectedCommander.func_110124_au().toString()) >= 0)
				continue;
			selectedCommander = commander;
			selectedTarget = target;
		}
		return selectedTarget == null ? null : selectedTarget.func_110124_au();
	}

	/**
	 * Two tags share a binding when facility id, generation and attempt start are all present and
	 * equal; the village is not compared.
	 */
	private static boolean sameDefenseBinding(CompoundNBT left, CompoundNBT right)
	{
		return left != null && right != null
				&& left.func_186855_b(FACILITY_ID)
				&& right.func_186855_b(FACILITY_ID)
				&& left.func_186857_a(FACILITY_ID).equals(right.func_186857_a(FACILITY_ID))
				&& left.func_150297_b(DEFENSE_GENERATION, TAG_LONG)
				&& right.func_150297_b(DEFENSE_GENERATION, TAG_LONG)
				&& left.func_74763_f(DEFENSE_GENERATION) == right.func_74763_f(DEFENSE_GENERATION)
				&& left.func_150297_b(DEFENSE_ATTEMPT_STARTED_AT, TAG_LONG)
				&& right.func_150297_b(DEFENSE_ATTEMPT_STARTED_AT, TAG_LONG)
				&& left.func_74763_f(DEFENSE_ATTEMPT_STARTED_AT)
						== right.func_74763_f(DEFENSE_ATTEMPT_STARTED_AT);
	}

	/**
	 * A missing or wrongly typed role key falls back to DEFENDER.
	 */
	static DefenderRole defenderRole(CompoundNBT tag)
	{
		if(tag == null || !tag.func_150297_b(ROLE, TAG_STRING))
			return DefenderRole.DEFENDER;
		return DefenderRole.parse(tag.func_74779_i(ROLE));
	}

	/**
	 * A boss key stored with another tag type counts as not a boss.
	 */
	static boolean hasBossMetadata(CompoundNBT tag)
	{
		return tag != null && tag.func_150297_b(BOSS, TAG_BYTE)
				&& tag.func_74767_n(BOSS);
	}

	private static boolean isCommander(DefenderRole role, boolean boss)
	{
		return boss || role == DefenderRole.COMMANDER;
	}

	/**
	 * The role limit is capped at 56 for bosses and then by configuredRadius. Example: a FRONTLINE
	 * with configured 80 pursues 72 blocks. A boss DUELIST with configured 40 pursues 40, since
	 * min(96, 56) is 56 and 40 is smaller.
	 */
	static double rolePursuitRadius(DefenderRole role, boolean boss, double configuredRadius)
	{
		if(!Double.isFinite(configuredRadius) || configuredRadius < 0.0D)
			throw new IllegalArgumentException("Stormsteel defender pursuit radius must be finite and non-negative.");
		DefenderRole safeRole = role == null ? DefenderRole.DEFENDER : role;
		double roleLimit;
		switch(safeRole)
		{
			case DUELIST:
				roleLimit = 96.0D;
				break;
			case FRONTLINE:
				roleLimit = 72.0D;
				break;
			case COMMANDER:
			case RANGED:
				roleLimit = 56.0D;
				break;
			case CONTROLLER:
				roleLimit = 48.0D;
				break;
			case SUPPORT_INTERCEPTOR:
				roleLimit = 40.0D;
				break;
			case OBJECTIVE_ANCHOR:
				roleLimit = 28.0D;
				break;
			case DEFENDER:
			default:
				roleLimit = 64.0D;
				break;
		}
		if(boss)
			roleLimit = Math.min(roleLimit, 56.0D);
		return Math.min(configuredRadius, roleLimit);
	}

	/// Additive, tightly capped tactical bias applied before the target planner.
	static double roleTargetBonus(DefenderRole role, boolean boss, double surfaceDistance,
			double facilityDamage, boolean commanderFocused)
	{
		if(!Double.isFinite(surfaceDistance) || surfaceDistance < 0.0D
				|| !Double.isFinite(facilityDamage) || facilityDamage < 0.0D)
			throw new IllegalArgumentException("Stormsteel role target inputs must be finite and non-negative.");
		DefenderRole safeRole = role == null ? DefenderRole.DEFENDER : role;
		// nearObjective falls from 1 at the surface to 0 at 48 blocks, and outerPressure rises in
		// step. damagePressure is 2% of facility damage, capped at 12. Example: a FRONTLINE target
		// 12 blocks out gets 7 times 0.75 plus 3 times 0.25, which is 6.
		double nearObjective = Math.max(0.0D,
				1.0D - Math.min(1.0D, surfaceDistance / 48.0D));
		double outerPressure = Math.min(1.0D, surfaceDistance / 48.0D);
		double damagePressure = Math.min(12.0D, facilityDamage * 0.02D);
		double bonus;
		switch(safeRole)
		{
			case FRONTLINE:
				bonus = 7.0D * nearObjective + 3.0D * outerPressure;
				break;
			case RANGED:
				/// Peaks at a 28-block standoff from the objective.
				bonus = Math.max(0.0D,
						9.0D - Math.abs(surfaceDistance - 28.0D) * 0.32D);
				break;
			case SUPPORT_INTERCEPTOR:
				bonus = 4.0D + 7.0D * outerPressure;
				break;
			case OBJECTIVE_ANCHOR:
				bonus = 12.0D * nearObjective + damagePressure;
				break;
			case CONTROLLER:
				bonus = 5.0D + damagePressure * 0.75D;
				break;
			case COMMANDER:
				bonus = 9.0D * nearObjective + damagePressure;
				break;
			case DUELIST:
				bonus = damagePressure;
				break;
			case DEFENDER:
			default:
				bonus = 4.0D * nearObjective;
				break;
		}
		// Bosses add 4 times nearObjective plus 1% of damage capped at 6. The commander focus
		// bonus adds 14 for any role except COMMANDER, and the total is clamped to 0..32. Example:
		// an OBJECTIVE_ANCHOR boss target at the surface with 600 damage reaches 12 + 12 + 4 + 6 =
		// 34, capped to 32.
		if(boss)
			bonus += 4.0D * nearObjective + Math.min(6.0D, facilityDamage * 0.01D);
		if(commanderFocused && safeRole != DefenderRole.COMMANDER)
			bonus += COMMANDER_FOCUS_BONUS;
		return Math.min(MAX_ROLE_TARGET_BONUS, Math.max(0.0D, bonus));
	}

	/**
	 * Places a defender on a ring around the root centre, one block above it. The ring radius
	 * comes from the role, capped at 5 for bosses, and the slot from the UUID hash modulo 8.
	 * Example: an OBJECTIVE_ANCHOR in slot 2 stands 3.5 blocks along +Z from the centre.
	 */
	static ObjectivePost objectivePost(BlockPos root, UUID defenderId, DefenderRole role,
			boolean boss)
	{
		if(root == null || defenderId == null)
			throw new IllegalArgumentException("Stormsteel objective post requires a root and defender id.");
		DefenderRole safeRole = role == null ? DefenderRole.DEFENDER : role;
		double radius;
		switch(safeRole)
		{
			case OBJECTIVE_ANCHOR:
				radius = 3.5D;
				break;
			case COMMANDER:
				radius = 5.0D;
				break;
			case SUPPORT_INTERCEPTOR:
				radius = 6.0D;
				break;
			case CONTROLLER:
				radius = 8.0D;
				break;
			case RANGED:
				radius = 10.0D;
				break;
			case FRONTLINE:
				radius = 12.0D;
				break;
			case DUELIST:
				radius = 14.0D;
				break;
			case DEFENDER:
			default:
				radius = 7.0D;
				break;
		}
		if(boss)
			radius = Math.min(radius, 5.0D);
		// floorMod keeps a negative hash inside 0..7.
		int slot = Math.floorMod(defenderId.hashCode(), POST_X.length);
		return new ObjectivePost(root.func_177958_n() + 0.5D + POST_X[slot] * radius,
				root.func_177956_o() + 1.0D, root.func_177952_p() + 0.5D + POST_Z[slot] * radius,
				radius);
	}

	/**
	 * Walks the defender toward the first standable return candidate, home first, repathing at
	 * most every 40 ticks.
	 */
	private static void navigateToObjectivePost(ServerWorld world,
			ShinobiNpcEntity.CustomEntity npc, MiningFacilityTileEntity tile,
			DefenderRole role, boolean boss, double requestedSpeed)
	{
		CompoundNBT tag = npc.getPersistentData();
		long now = world.func_82737_E();
		// The first call only schedules. It spreads defenders over 0..19 ticks by UUID hash so a
		// squad does not path on the same tick, and issues no path.
		if(!tag.func_150297_b(NEXT_RETURN_PATH_AT, TAG_LONG))
		{
			tag.func_74772_a(NEXT_RETURN_PATH_AT,
					now + Math.floorMod(npc.func_110124_au().hashCode(), 20));
			return;
		}
		if(now < tag.func_74763_f(NEXT_RETURN_PATH_AT))
			return;
		// The cursor advances before the destination lookup, so a tick with no standable
		// destination still waits 40 ticks before the next try.
		tag.func_74772_a(NEXT_RETURN_PATH_AT, now + 40L);
		Vector3d destination = firstLoadedNavigationDestination(world, npc, tile);
		if(destination == null)
			return;
		// Anchors, commanders and bosses settle within 2 blocks and others within 3. Inside that
		// tolerance the path is stopped instead of reissued.
		double tolerance = role == DefenderRole.OBJECTIVE_ANCHOR
				|| isCommander(role, boss) ? 2.0D : 3.0D;
		if(npc.func_70092_e(destination.field_72450_a, destination.field_72448_b,
				destination.field_72449_c) > tolerance * tolerance)
		{
			// Duelists and frontliners walk at least at 1.12, others at 1.06, and a higher
			// requested speed raises either.
			double roleSpeed = role == DefenderRole.DUELIST || role == DefenderRole.FRONTLINE
					? 1.12D : 1.06D;
			npc.func_70661_as().func_75492_a(destination.field_72450_a,
					destination.field_72448_b, destination.field_72449_c,
					Math.max(roleSpeed, requestedSpeed));
		}
		else
		{
			npc.func_70661_as().func_75499_g();
		}
	}

	/// Teleports the defender to the first safe loaded return position.
	/// Facility identity, health, raid generation, attempt token, and
	/// contribution account are all preserved.
	static boolean recallToLoadedObjective(ServerWorld world,
			ShinobiNpcEntity.CustomEntity npc, MiningFacilityTileEntity tile)
	{
		// Recall destinations are resolved with entity-collision checks, unlike walking
		// destinations. With no candidate the defender stays put, and the caller restarts the
		// delay.
		@Nullable Vector3d destination = firstLoadedReturnDestination(world, npc, tile, true);
		if(destination == null)
			return false;
		// Target and path are cleared before the move, so the defender does not resume chasing
		// from its old position.
		npc.func_70624_b(null);
		npc.func_70661_as().func_75499_g();
		if(npc.func_184218_aH())
			npc.func_184210_p();
		npc.func_213317_d(Vector3d.field_186680_a);
		npc.func_70634_a(destination.field_72450_a, destination.field_72448_b,
				destination.field_72449_c);
		npc.field_70143_R = 0.0F;
		npc.field_70133_I = true;
		return true;
	}

	/// First return candidate with a loaded, safe relocation destination whose
	/// bounds stay clear of the facility column.
	@Nullable private static Vector3d firstLoadedReturnDestination(ServerWorld world,
			ShinobiNpcEntity.CustomEntity npc, MiningFacilityTileEntity tile,
			boolean checkEntityCollisions)
	{
		if(world == null || npc == null || tile == null)
			return null;
		List<BlockPos> candidates = returnCandidates(npc, tile);
		for(BlockPos candidate : candidates)
		{
			Vector3d destination = ShinobiNpcSpawnSafety.resolveLoadedRelocationDestination(
					world, npc, candidate, checkEntityCollisions);
			if(destination == null)
				continue;
			// The defender's current bounding box is shifted to the destination so its footprint
			// there can be tested against the facility column.
			AxisAlignedBB destinationBounds = npc.func_174813_aQ().func_72317_d(
					destination.field_72450_a - npc.func_226277_ct_(),
					destination.field_72448_b - npc.func_226278_cu_(),
					destination.field_72449_c - npc.func_226281_cx_());
			AxisAlignedBB facilityBounds = MiningFacilityFootprint.interactionBounds(
					MiningFacilityResource.STORMSTEEL, tile.func_174877_v(), tile.getFacing());
			if(!StormsteelDefenderSpawnPolicy.overlapsFacilityColumn(destinationBounds, facilityBounds))
				return destination;
		}
		return null;
	}

	/// First return candidate the defender can stand at, clear of the facility
	/// column, used as a walking destination.
	@Nullable private static Vector3d firstLoadedNavigationDestination(ServerWorld world,
			ShinobiNpcEntity.CustomEntity npc, MiningFacilityTileEntity tile)
	{
		if(world == null || npc == null || tile == null)
			return null;
		AxisAlignedBB facilityBounds = MiningFacilityFootprint.interactionBounds(
				MiningFacilityResource.STORMSTEEL, tile.func_174877_v(), tile.getFacing());
		for(BlockPos candidate : returnCandidates(npc, tile))
		{
			// Walking only needs a standable block and a standing position; no entity-collision
			// check is made, unlike the recall path.
			if(!ShinobiNpcSpawnSafety.canStandAt(world, candidate))
				continue;
			Vector3d destination = ShinobiNpcSpawnSafety.resolveStandingPosition(world, candidate);
			if(destination == null)
				continue;
			AxisAlignedBB destinationBounds = npc.func_174813_aQ().func_72317_d(
					destination.field_72450_a - npc.func_226277_ct_(),
					destination.field_72448_b - npc.func_226278_cu_(),
					destination.field_72449_c - npc.func_226281_cx_());
			if(!StormsteelDefenderSpawnPolicy.overlapsFacilityColumn(destinationBounds, facilityBounds))
				return destination;
		}
		return null;
	}

	/**
	 * Returns home first, then spawn-policy candidates around the root with duplicates dropped.
	 * The start index is floorMod(UUID hash plus wave, 12), so the wave shifts the starting slot.
	 * The probe count is the configured spawn attempts capped at MAX_RETURN_CANDIDATE_PROBES, so a
	 * configured 20 yields 8 probes.
	 */
	static List<BlockPos> returnCandidates(ShinobiNpcEntity.CustomEntity npc,
			MiningFacilityTileEntity tile)
	{
		List<BlockPos> result = new ArrayList<>();
		CompoundNBT tag = npc.getPersistentData();
		if(tag.func_150297_b(HOME_POS, TAG_LONG))
			result.add(BlockPos.func_218283_e(tag.func_74763_f(HOME_POS)));
		int positionIndex = Math.floorMod(npc.func_110124_au().hashCode()
				+ tag.func_74762_e(WAVE), 12);
		for(BlockPos candidate : StormsteelDefenderSpawnPolicy.candidates(
				tile.func_174877_v(), tile.getFacing(), positionIndex,
				StormsteelFacilityConfig.getSpawnSearchRadiusBlocks(),
				Math.min(StormsteelFacilityConfig.getSpawnMaximumAttempts(),
						MAX_RETURN_CANDIDATE_PROBES)))
			if(!result.contains(candidate))
				result.add(candidate);
		return result;
	}

	/**
	 * Logs only with debug logging on. It is called after a successful teleport, so the logged
	 * position is the new one.
	 */
	private static void debugRecall(ShinobiNpcEntity.CustomEntity npc, String reason)
	{
		if(!StormsteelFacilityConfig.isDebugLoggingEnabled())
			return;
		IceeramenMod.LOGGER.info("Stormsteel defender {} entity={} return_reason={} destination={} "
				+ "health={}/{}; identity and combat resources preserved.",
				npc.getTemplateId(), npc.func_110124_au(), reason,
				npc.func_233580_cy_(), npc.func_110143_aJ(), npc.func_110138_aP());
	}

	enum DefenderRole
	{
		FRONTLINE("frontline"), RANGED("ranged"), CONTROLLER("controller"),
		OBJECTIVE_ANCHOR("objective_anchor"), DUELIST("duelist"),
		SUPPORT_INTERCEPTOR("support_interceptor"), COMMANDER("commander"),
		DEFENDER("defender");

		private final String serializedName;

		DefenderRole(String serializedName)
		{
			this.serializedName = serializedName;
		}

		/**
		 * Trims and lower-cases with Locale.ROOT before comparing serialized names; null, blank or
		 * unknown values become DEFENDER. Example: " Ranged " parses to RANGED.
		 */
		static DefenderRole parse(String value)
		{
			String normalized = value == null ? "" : value.trim().toLowerCase(
					Locale.ROOT);
			for(DefenderRole role : values())
				if(role.serializedName.equals(normalized))
					return role;
			return DEFENDER;
		}

		String getSerializedName()
		{
			return serializedName;
		}
	}

	/**
	 * Immutable post point and the ring radius it was derived from; only objectivePost constructs
	 * it.
	 */
	static final class ObjectivePost
	{
		private final double x;
		private final double y;
		private final double z;
		private final double radius;

		private ObjectivePost(double x, double y, double z, double radius)
		{
			this.x = x;
			this.y = y;
			this.z = z;
			this.radius = radius;
		}

		double getX()
		{
			return x;
		}

		double getY()
		{
			return y;
		}

		double getZ()
		{
			return z;
		}

		double getRadius()
		{
			return radius;
		}
	}

	/**
	 * Keeping the same target only reasserts it and leaves the since time, action count and
	 * penalty untouched. A switch records the prior target, if any, with a 60-tick penalty, then
	 * restarts TARGET_SINCE at now and zeroes the action count; switching from no target sets no
	 * penalty. Example: a switch at tick 400 penalizes the old target until 460.
	 */
	private static void updateTargetState(ShinobiNpcEntity.CustomEntity npc,
			@Nullable LivingEntity prior, @Nullable LivingEntity selected, long now)
	{
		CompoundNBT tag = npc.getPersistentData();
		if(prior == selected)
		{
			npc.func_70624_b(selected);
			return;
		}
		if(prior != null)
		{
			tag.func_186854_a(PREVIOUS_TARGET, prior.func_110124_au());
			tag.func_74772_a(PREVIOUS_PENALTY_UNTIL, now + 60L);
		}
		tag.func_74772_a(TARGET_SINCE, now);
		tag.func_74768_a(TARGET_ACTIONS, 0);
		npc.func_70624_b(selected);
	}

	/**
	 * Prefers the responsible player as a player entity. Otherwise the entity itself is used when
	 * it is living, else null, which every admission check reports as invalid context.
	 */
	@Nullable private static LivingEntity responsibleLivingEntity(Entity entity,
			ServerWorld world)
	{
		UUID responsible = ShinobiPartyRelations.resolveResponsiblePlayerId(entity, world);
		ServerPlayerEntity player = responsible == null ? null
				: world.func_73046_m().func_184103_al().func_177451_a(responsible);
		if(player != null)
			return player;
		return entity instanceof LivingEntity ? (LivingEntity) entity : null;
	}
}
