/*
 * Drives the close-combat footwork of two kinds of boss on each server tick: the NPC whose
 * template is the EMS world boss, through tick, and NPCs owned by the sage boss runtime, through
 * tickSage. Each tick first lets a hop or leap already in the air finish. It then tries climb or
 * water-walk traversal toward the target. Otherwise it samples how the target is moving, builds a
 * planner context and carries out the chosen state with navigation or a launched jump. A hop or
 * leap is launched only after its landing spot and every tick of its predicted flight pass block,
 * fluid, loading, world-border and arena checks. All state lives in the NPC's persistent NBT, so
 * reset or clearTransientState is what drops it.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.EmsUchihaNpcHitboxPolicy;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.bosses.HourlySageBossSavedData;
import net.mcreator.iceeramen.systems.bosses.PersistentBossSiteDefinition;
import net.mcreator.iceeramen.systems.bosses.PersistentBossSiteRegistry;
import net.mcreator.iceeramen.systems.bosses.SageBossCombatRuntime;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.missions.fight.NpcPhaseDirector;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.potion.Effects;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.util.Constants;

public final class EmsUchihaTacticalMovementController {
	/**
	 * Every piece of tactical state is stored in the NPC's persistent NBT under these keys, so it
	 * carries across ticks without fields on the entity; a missing key reads as zero or empty.
	 */
	private static final String STATE_KEY = "iceeramen_ems_tactical_state";
	private static final String STATE_STARTED_KEY = "iceeramen_ems_tactical_state_started";
	private static final String NEXT_DECISION_KEY = "iceeramen_ems_tactical_next_decision";
	private static final String NEXT_HOP_KEY = "iceeramen_ems_tactical_next_hop";
	private static final String NEXT_LEAP_KEY = "iceeramen_ems_tactical_next_leap";
	private static final String DIRECT_MOTION_UNTIL_KEY = "iceeramen_ems_tactical_direct_motion_until";
	private static final String TARGET_KEY = "iceeramen_ems_tactical_target";
	private static final String SAMPLE_TICK_KEY = "iceeramen_ems_tactical_sample_tick";
	private static final String LAST_DISTANCE_KEY = "iceeramen_ems_tactical_last_distance";
	private static final String RETREAT_TICKS_KEY = "iceeramen_ems_tactical_retreat_ticks";
	private static final String BACKPEDAL_TICKS_KEY = "iceeramen_ems_tactical_backpedal_ticks";
	private static final String CIRCLE_TICKS_KEY = "iceeramen_ems_tactical_circle_ticks";
	private static final String STALLED_TICKS_KEY = "iceeramen_ems_tactical_stalled_ticks";
	private static final String SIDE_SIGN_KEY = "iceeramen_ems_tactical_side_sign";
	private static final String HAZARD_UNTIL_KEY = "iceeramen_ems_tactical_hazard_until";
	private static final String HAZARD_X_KEY = "iceeramen_ems_tactical_hazard_x";
	private static final String HAZARD_Z_KEY = "iceeramen_ems_tactical_hazard_z";

	/**
	 * Counter values at or above these thresholds count as sustained retreating, backpedalling,
	 * circling or stalling; counters rise by one per qualifying sample, so retreating needs at
	 * least eight qualifying samples from zero.
	 */
	private static final int RETREATING_THRESHOLD = 8;
	private static final int BACKPEDAL_THRESHOLD = 7;
	private static final int CIRCLING_THRESHOLD = 10;
	private static final int STALLED_THRESHOLD = 14;
	/**
	 * Projectiles are searched in the NPC's bounding box grown by this many blocks on every side.
	 */
	private static final double HAZARD_SCAN_RANGE = 5.0D;
	/**
	 * Speed arguments handed to the navigation throttle by each moving state.
	 */
	private static final double NAVIGATION_ADVANCE_SPEED = 1.15D;
	private static final double NAVIGATION_STRAFE_SPEED = 1.18D;
	private static final double NAVIGATION_RETREAT_SPEED = 1.15D;
	private static final double NAVIGATION_REPOSITION_SPEED = 1.20D;
	/**
	 * Base horizontal launch speeds; they pass through the planner's boost and then cap the
	 * trajectory solver's horizontal launch speed.
	 */
	private static final double BASE_HOP_HORIZONTAL_MOTION = 0.82D;
	private static final double BASE_LEAP_HORIZONTAL_MOTION = 0.95D;
	/**
	 * A hop aims this far along the retreat direction; for leaps it is also the lower clamp on
	 * travel distance, with MAX_LEAP_LANDING_DISTANCE as the upper clamp.
	 */
	private static final double HOP_LANDING_DISTANCE = 5.0D;
	private static final double MAX_LEAP_LANDING_DISTANCE = 6.5D;
	/**
	 * Inclusive flight-time ranges, tried from shortest: seven durations for hops and nine for
	 * leaps.
	 */
	private static final int MIN_HOP_FLIGHT_TICKS = 6;
	private static final int MAX_HOP_FLIGHT_TICKS = 12;
	private static final int MIN_LEAP_FLIGHT_TICKS = 8;
	private static final int MAX_LEAP_FLIGHT_TICKS = 16;
	/**
	 * Caps on vertical launch speed handed to the trajectory solver.
	 */
	private static final double MAX_HOP_VERTICAL_MOTION = 0.55D;
	private static final double MAX_LEAP_VERTICAL_MOTION = 0.70D;
	/**
	 * Speed factors passed to the climb and water-walk systems during traversal recovery.
	 */
	private static final double EMS_CLIMB_NAVIGATION_MULTIPLIER = 1.04D;
	private static final double EMS_WATER_DIRECT_SPEED_SCALE = 1.56D;
	/**
	 * Subtracted from the movable radius when clamping a traversal goal, so the goal sits two
	 * blocks inside the radius at which keepTraversalMotionInsideArena redirects motion.
	 */
	private static final double TRAVERSAL_INWARD_GUARD = 2.0D;
	/**
	 * Nudges box edges inward before flooring, so a face lying exactly on a block boundary does
	 * not pull in the neighbouring block.
	 */
	private static final double BLOCK_SCAN_EPSILON = 1.0E-7D;
	/**
	 * Every key above; reset removes all of them, whereas clearTransientState keeps the hop and
	 * leap cooldowns, the side sign and the cached hazard.
	 */
	private static final String[] STATE_KEYS = new String[] {
			STATE_KEY, STATE_STARTED_KEY, NEXT_DECISION_KEY, NEXT_HOP_KEY, NEXT_LEAP_KEY,
			DIRECT_MOTION_UNTIL_KEY, TARGET_KEY, SAMPLE_TICK_KEY, LAST_DISTANCE_KEY,
			RETREAT_TICKS_KEY, BACKPEDAL_TICKS_KEY, CIRCLE_TICKS_KEY, STALLED_TICKS_KEY,
			SIDE_SIGN_KEY, HAZARD_UNTIL_KEY, HAZARD_X_KEY, HAZARD_Z_KEY
	};

	/**
	 * Static utility with no instances.
	 */
	private EmsUchihaTacticalMovementController() {
	}

	/**
	 * No attack intent is given, so the preferred range band comes from the phase alone.
	 */
	public static boolean tick(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, List<String> activeLoadout) {
		return tick(npc, target, activeLoadout, null);
	}

	public static boolean tick(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, List<String> activeLoadout,
			@Nullable NpcJutsuDefinition intendedAttack) {
		// Returns false without touching any state for an NPC whose template is not the EMS world
		// boss.
		if (!isEmsBoss(npc))
			return false;
		return tickProfile(npc, target, activeLoadout, intendedAttack);
	}

	public static boolean tickSage(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			List<String> activeLoadout, NpcJutsuDefinition intendedAttack) {
		// Same pipeline for NPCs owned by the sage boss runtime; ownership also switches the
		// arena, the movement-lock rule and the charging range override inside tickProfile.
		if (!SageBossCombatRuntime.owns(npc))
			return false;
		return tickProfile(npc, target, activeLoadout, intendedAttack);
	}

	private static boolean tickProfile(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			List<String> activeLoadout, NpcJutsuDefinition intendedAttack) {
		// Every path through tickProfile returns true. Off the server, or with a missing or dead
		// target, transient state is cleared, so the next valid target starts with fresh counters
		// and the default ADVANCE state.
		if (!(npc.field_70170_p instanceof ServerWorld)
				|| target == null
				|| !target.func_70089_S()) {
			clearTransientState(npc);
			return true;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;

		CompoundNBT data = npc.getPersistentData();
		long now = world.func_82737_E();
		// A committed hop or leap owns the tick until it lands or its grace runs out, before any
		// lock or planning is looked at.
		if (continuePreflightedDirectMotion(npc, target, data, now))
			return true;
		// Sage bosses count as locked while riding or while a cast cooldown runs; the EMS boss
		// asks the clan boss system. A lock skips traversal recovery and reaches the planner as
		// both the cast lock and the phase-transition lock.
		boolean movementLocked = SageBossCombatRuntime.owns(npc)
				? npc.func_184218_aH() || npc.getCastCooldown() > 0
				: EnhancedClanBossSystem.isEmsTacticalMovementLocked(npc);
		if (!movementLocked && applyTraversalRecovery(npc, target, data, now))
			return true;
		// Distance is horizontal only, so height gained by climbing or standing on ledges does not
		// change range decisions.
		double distance = horizontalDistance(npc, target);
		int phaseNumber = MathHelper.func_76125_a(npc.getCombatPhaseNumber(), 1, 6);
		// Must run on every tick: it updates the persisted counters and the sample time that the
		// next call uses to judge contiguity.
		BehaviorSample behavior = updateBehaviorSample(npc, target, data, now, distance);
		EmsUchihaTacticalPlanner.State current = readState(data);
		// A negative or missing start time reads as zero, and the age is capped at
		// Integer.MAX_VALUE so a huge gap cannot overflow the int cast.
		long started = Math.max(0L, data.func_74763_f(STATE_STARTED_KEY));
		int stateAge = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, now - started));
		// With no stored decision time the planner may decide again at once.
		boolean decisionReady = !data.func_150297_b(NEXT_DECISION_KEY, Constants.NBT.TAG_ANY_NUMERIC)
				|| now >= data.func_74763_f(NEXT_DECISION_KEY);

		ArenaSpec arena = arenaSpec(npc);
		double shellHalfWidth = shellHalfWidth(npc);
		// Flags the arena edge once the NPC is within six blocks of the movable limit; for a
		// 64-block arena and a 0.3 half width the flag turns on beyond 57.7 blocks from the
		// center.
		boolean arenaEdge = arena != null
				&& !insideArena(npc.func_226277_ct_(), npc.func_226281_cx_(), arena, shellHalfWidth + 6.0D);
		// Yields a projectile heading toward the NPC, or a cached one for up to eight ticks after
		// it was seen.
		Vector3d hazard = sampleHazard(npc, target, data, now);
		LivingEntity ally = SageBossCombatRuntime.owns(npc) ? SageBossCombatRuntime.summon(npc) : null;
		// An overlapping summoned ally is treated like an incoming hazard so the boss steps away from it.
		if (ally != null && ally.func_70089_S()
				&& ally.func_174813_aQ().func_72314_b(2.0D, 0.0D, 2.0D).func_72326_a(npc.func_174813_aQ())) {
			hazard = ally.func_213303_ch();
		}
		boolean lineOfSight = npc.func_70635_at().func_75522_a(target);
		// Operator precedence groups this as: no line of sight, or a stall while the navigator has
		// no path.
		boolean pathBlocked = !lineOfSight || behavior.stalled && npc.func_70661_as().func_75500_f();
		boolean intendedAttackReady = intendedAttack != null
				&& npc.getJutsuCooldown(intendedAttack.getId()) <= 0;
		// Melee, or any attack reaching at most 12 blocks, counts as close range; this drives both
		// the preferred band and leap pressure.
		boolean closeRangeAttack = intendedAttack != null
				&& ("melee".equals(intendedAttack.getId())
				|| intendedAttack.getMaxRange() <= 12.0D);
		// With an attack intent the planner derives a range band for it; otherwise the phase
		// defaults supply the band.
		EmsUchihaTacticalPlanner.AttackRange intendedRange = intendedAttack == null ? null
				: EmsUchihaTacticalPlanner.preferredRangeForIntent(
				phaseNumber, intendedAttack.getMinRange(), intendedAttack.getMaxRange(), closeRangeAttack);
		double preferredMinimum = intendedRange == null
				? EmsUchihaTacticalPlanner.preferredMinimumRange(phaseNumber)
				: intendedRange.getMinimum();
		double preferredMaximum = intendedRange == null
				? EmsUchihaTacticalPlanner.preferredMaximumRange(phaseNumber)
				: intendedRange.getMaximum();
		// A charging sage boss overrides the band with 14 to 20 blocks, replacing any band derived
		// from the intent; the same values are passed again as the attack intent below.
		if (SageBossCombatRuntime.owns(npc) && SageBossCombatRuntime.state(npc).func_74767_n("Charging")) {
			preferredMinimum = 14.0D;
			preferredMaximum = 20.0D;
		}
		// A hop needs both an expired cooldown and a grounded body that is free of restraints.
		boolean hopReady = now >= data.func_74763_f(NEXT_HOP_KEY) && canUseDirectMotion(npc);
		Vector3d hopDirection = retreatDirection(npc, target, sideSign(npc));
		// Hops are planned only inside this radius: a preferred minimum of 6 gives 4.5 blocks,
		// while any minimum of 4 or less gives the 2.5-block floor.
		double closeRange = Math.max(2.5D, preferredMinimum - 1.5D);
		// The landing spot lies five blocks along the retreat direction and may differ from the
		// current height by up to 2.25 blocks.
		TrajectoryPlan hopPlan = hopReady && distance <= closeRange
				? findTrajectoryPlan(npc,
				npc.func_213303_ch().func_178787_e(hopDirection.func_186678_a(HOP_LANDING_DISTANCE)),
				2.25D, MIN_HOP_FLIGHT_TICKS, MAX_HOP_FLIGHT_TICKS,
				EmsUchihaTacticalPlanner.boostedDirectMotion(BASE_HOP_HORIZONTAL_MOTION),
				MAX_HOP_VERTICAL_MOTION)
				: null;

		boolean leapReady = now >= data.func_74763_f(NEXT_LEAP_KEY) && canUseDirectMotion(npc);
		// A leap is considered only for a close-range attack while the target is at least 12
		// blocks away and is retreating, backpedalling or stalling the advance.
		boolean leapPressure = closeRangeAttack
				&& distance >= 12.0D
				&& (behavior.retreating || behavior.backpedaling || behavior.stalled);
		TrajectoryPlan leapPlan = leapReady && leapPressure
				? findLeapPlan(npc, target) : null;

		// Plan existence doubles as the landing-safety flag, so a hop or leap whose cooldown is
		// ready but which has no cleared trajectory is reported unsafe.
		EmsUchihaTacticalPlanner.Builder contextBuilder = EmsUchihaTacticalPlanner.Context.builder(
						phaseNumber, distance)
				.lineOfSight(lineOfSight)
				.pathBlocked(pathBlocked)
				.hazardAhead(hazard != null)
				.arenaEdge(arenaEdge)
				.targetRetreating(behavior.retreating)
				.targetBackpedaling(behavior.backpedaling)
				.targetCircling(behavior.circling)
				.pressureStalled(behavior.stalled)
				.targetExposed(lineOfSight && !target.func_70090_H() && !target.func_180799_ab())
				.rangedAttackReady(intendedAttackReady)
				.hopCooldownReady(hopReady)
				.hopLandingSafe(hopPlan != null)
				.leapCooldownReady(leapReady)
				.leapLandingSafe(leapPlan != null)
				.currentState(current)
				.stateAgeTicks(stateAge)
				.decisionReady(decisionReady)
				.castLocked(movementLocked)
				.phaseTransitionLocked(movementLocked);
		if (intendedAttack != null) {
			contextBuilder.attackIntent(intendedAttack.getMinRange(), intendedAttack.getMaxRange(),
					closeRangeAttack);
		}
		if (SageBossCombatRuntime.owns(npc) && SageBossCombatRuntime.state(npc).func_74767_n("Charging")) {
			contextBuilder.attackIntent(14.0D, 20.0D, false);
		}
		EmsUchihaTacticalPlanner.Context context = contextBuilder.build();
		EmsUchihaTacticalPlanner.State selected = EmsUchihaTacticalPlanner.choose(context);
		// A state change writes the new name and start tick and resets the age, so applyState sees
		// entered only on the first tick of a state.
		boolean entered = selected != current;
		if (entered) {
			data.func_74778_a(STATE_KEY, selected.name());
			data.func_74772_a(STATE_STARTED_KEY, now);
			stateAge = 0;
		}
		// The decision deadline is pushed back only on a state change or once the old window has
		// expired, so staying in one state keeps its deadline.
		if (entered || decisionReady) {
			data.func_74772_a(NEXT_DECISION_KEY,
					safeAdd(now, decisionWindowTicks(npc, selected)));
		}
		// The hazard may be a projectile's position or the position of an overlapping ally.
		applyState(npc, target, selected, entered, stateAge, hazard, hopPlan, leapPlan,
				preferredMinimum, preferredMaximum, now);
		return true;
	}

	/**
	 * Reports whether the EMS boss may start melee from its tactical state; every condition passed
	 * to allowsMeleeStart must hold.
	 */
	public static boolean canStartMeleeAction(ShinobiNpcEntity.CustomEntity npc) {
		if (!isEmsBoss(npc) || !(npc.field_70170_p instanceof ServerWorld))
			return false;
		LivingEntity target = npc.func_70638_az();
		if (target == null)
			return false;
		CompoundNBT data = npc.getPersistentData();
		long now = npc.field_70170_p.func_82737_E();
		// Without a registered melee definition, melee never starts.
		NpcJutsuDefinition melee = NpcJutsuRegistry.find("melee");
		return melee != null
				&& allowsMeleeStart(
				target.func_70089_S() && !target.field_70128_L && target.field_70170_p == npc.field_70170_p,
				ShinobiNpcCombatBrain.hasCurrentEmsMeleeIntent(npc, target),
				readState(data) == EmsUchihaTacticalPlanner.State.ADVANCE,
				now < data.func_74763_f(DIRECT_MOTION_UNTIL_KEY),
				EnhancedClanBossSystem.isEmsTacticalMovementLocked(npc),
				CombatControlStatusSystem.isMovementRooted(npc),
				npc.getCastCooldown() <= 0,
				npc.getJutsuCooldown(melee.getId()) <= 0,
				melee.isInRange(npc, target));
	}

	/**
	 * Pure predicate over flags: a melee start is refused while a hop or leap is still committed,
	 * while a held-action lock or root is active, outside ADVANCE, or when any cooldown, intent,
	 * target or range check fails.
	 */
	static boolean allowsMeleeStart(boolean validTarget, boolean currentMeleeIntent,
			boolean advanceState, boolean directMotionCommitted, boolean heldActionLocked,
			boolean movementRooted, boolean castReady, boolean meleeReady, boolean liveRange) {
		return validTarget
				&& currentMeleeIntent
				&& advanceState
				&& !directMotionCommitted
				&& !heldActionLocked
				&& !movementRooted
				&& castReady
				&& meleeReady
				&& liveRange;
	}

	/**
	 * Non-EMS NPCs always keep their melee goal; the EMS boss uses it only when no epic melee
	 * owner exists and a melee start is currently allowed.
	 */
	public static boolean shouldUseMeleeGoal(ShinobiNpcEntity.CustomEntity npc) {
		if (!isEmsBoss(npc))
			return true;
		return !EmsUchihaEpicFightGoalPolicy.hasEpicMeleeOwner(npc) && canStartMeleeAction(npc);
	}

	/**
	 * Reads the persisted counters instead of sampling again, so it reports kiting only for the
	 * target recorded by the last sample and returns false for any other UUID.
	 */
	public static boolean isCurrentTargetKiting(ShinobiNpcEntity.CustomEntity npc, @Nullable UUID targetId) {
		if (!isEmsBoss(npc) || targetId == null)
			return false;
		CompoundNBT data = npc.getPersistentData();
		return data.func_186855_b(TARGET_KEY)
				&& targetId.equals(data.func_186857_a(TARGET_KEY))
				&& (data.func_74762_e(RETREAT_TICKS_KEY) >= RETREATING_THRESHOLD
				|| data.func_74762_e(BACKPEDAL_TICKS_KEY) >= BACKPEDAL_THRESHOLD
				|| data.func_74762_e(CIRCLE_TICKS_KEY) >= CIRCLING_THRESHOLD
				|| data.func_74762_e(STALLED_TICKS_KEY) >= STALLED_THRESHOLD);
	}

	public static boolean isEmsBoss(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// Identity rests on the template id alone; a null NPC is never a boss.
		return npc != null && "ems_uchiha_world_boss".equals(npc.getTemplateId());
	}

	/**
	 * Full teardown: it also clears the melee attack intent and the epic-fight goal state before
	 * removing every key in STATE_KEYS.
	 */
	public static void reset(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null)
			return;
		ShinobiNpcCombatBrain.clearEmsAttackIntent(npc);
		EmsUchihaEpicFightGoalPolicy.reset(npc);
		CompoundNBT data = npc.getPersistentData();
		for (String key : STATE_KEYS)
			data.func_82580_o(key);
	}

	/**
	 * Lighter clear used when no valid target exists; the hop and leap cooldowns, the side sign
	 * and the cached hazard survive it.
	 */
	private static void clearTransientState(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null)
			return;
		CompoundNBT data = npc.getPersistentData();
		data.func_82580_o(STATE_KEY);
		data.func_82580_o(STATE_STARTED_KEY);
		data.func_82580_o(NEXT_DECISION_KEY);
		data.func_82580_o(DIRECT_MOTION_UNTIL_KEY);
		data.func_82580_o(TARGET_KEY);
		data.func_82580_o(SAMPLE_TICK_KEY);
		data.func_82580_o(LAST_DISTANCE_KEY);
		data.func_82580_o(RETREAT_TICKS_KEY);
		data.func_82580_o(BACKPEDAL_TICKS_KEY);
		data.func_82580_o(CIRCLE_TICKS_KEY);
		data.func_82580_o(STALLED_TICKS_KEY);
	}

	private static boolean applyTraversalRecovery(
			ShinobiNpcEntity.CustomEntity npc, LivingEntity target, CompoundNBT data, long now) {
		// The margin is the collision half width plus 1.5 blocks, the same margin the landing and
		// flight checks use.
		ArenaSpec arena = arenaSpec(npc);
		double arenaMargin = shellHalfWidth(npc) + 1.5D;
		Vector3d traversalTarget = boundedTraversalTarget(target.func_213303_ch(), arena, arenaMargin);
		// A null goal arises only when the target position is not finite; the path is dropped and
		// normal planning continues.
		if (traversalTarget == null) {
			npc.func_70661_as().func_75499_g();
			return false;
		}
		// Climbing is tried first; water walking is tried only when no climb started.
		boolean climbing = ChakraClimbSystem.prioritizeNpcClimbTowardPosition(
				npc, traversalTarget.field_72450_a, traversalTarget.field_72448_b, traversalTarget.field_72449_c,
				EMS_CLIMB_NAVIGATION_MULTIPLIER);
		boolean waterWalking = !climbing && ChakraWaterWalkSystem.prioritizeNpcWaterWalkTowardPosition(
				npc, traversalTarget.field_72450_a, traversalTarget.field_72448_b, traversalTarget.field_72449_c,
				EMS_WATER_DIRECT_SPEED_SCALE, EMS_WATER_DIRECT_SPEED_SCALE);
		if (!climbing && !waterWalking)
			return false;
		// Traversal can carry the NPC toward the boundary, so its velocity is turned inward before
		// it would cross.
		keepTraversalMotionInsideArena(npc, arena, arenaMargin);
		// Traversal reports as REPOSITION, restarting the state clock only on its first tick, and
		// the decision is made due now so the planner decides again as soon as traversal stops.
		if (readState(data) != EmsUchihaTacticalPlanner.State.REPOSITION) {
			data.func_74778_a(STATE_KEY, EmsUchihaTacticalPlanner.State.REPOSITION.name());
			data.func_74772_a(STATE_STARTED_KEY, now);
		}
		data.func_74772_a(NEXT_DECISION_KEY, now);
		NpcAimHelper.aimAtTarget(npc, target);
		// Holds the cast cooldown at two ticks or more while traversing; for a sage boss this also
		// counts as a movement lock on the next tick.
		npc.setCastCooldown(Math.max(2, npc.getCastCooldown()));
		return true;
	}

	// Keeps a launched hop or leap uninterrupted until it lands, with a few ticks of grace after the planned flight.
	private static boolean continuePreflightedDirectMotion(
			ShinobiNpcEntity.CustomEntity npc, LivingEntity target, CompoundNBT data, long now) {
		// Without a commitment key nothing is in flight. Touching the ground ends the commitment
		// early; otherwise it ends four ticks after the planned flight, so an until of 1008 is
		// released by tick 1013 at the latest.
		if (!data.func_150297_b(DIRECT_MOTION_UNTIL_KEY, Constants.NBT.TAG_ANY_NUMERIC))
			return false;
		long until = data.func_74763_f(DIRECT_MOTION_UNTIL_KEY);
		if (npc.func_233570_aj_() || now > safeAdd(until, 4L)) {
			data.func_82580_o(DIRECT_MOTION_UNTIL_KEY);
			return false;
		}
		// The path is dropped on each tick so navigation adds no movement of its own during the
		// flight.
		npc.func_70661_as().func_75499_g();
		NpcAimHelper.aimAtTarget(npc, target);
		npc.setCastCooldown(Math.max(2, npc.getCastCooldown()));
		return true;
	}

	private static void markDirectMotionCommitment(
			ShinobiNpcEntity.CustomEntity npc, TrajectoryPlan plan, long now) {
		// Commits until now plus the flight time and raises the cast cooldown to at least one tick
		// past landing; an 8-tick flight at tick 1000 stores 1008 and a cooldown of at least 9.
		int flightTicks = plan.kinematics.getFlightTicks();
		npc.getPersistentData().func_74772_a(
				DIRECT_MOTION_UNTIL_KEY, safeAdd(now, flightTicks));
		npc.setCastCooldown(Math.max(flightTicks + 1, npc.getCastCooldown()));
	}

	private static BehaviorSample updateBehaviorSample(
			ShinobiNpcEntity.CustomEntity npc, LivingEntity target, CompoundNBT data,
			long now, double distance) {
		UUID targetId = target.func_110124_au();
		boolean sameTarget = data.func_186855_b(TARGET_KEY)
				&& targetId.equals(data.func_186857_a(TARGET_KEY));
		long previousTick = data.func_74763_f(SAMPLE_TICK_KEY);
		// A sample counts as contiguous only for the same target with a gap of one to three ticks;
		// after a pause or a target switch, every observation in this call is false.
		boolean contiguous = sameTarget
				&& previousTick > 0L
				&& now > previousTick
				&& now - previousTick <= 3L;
		double previousDistance = data.func_74769_h(LAST_DISTANCE_KEY);
		// Radial becomes the unit vector from the NPC to the target, so a positive target
		// component along it means the target is moving away; tangent is that vector turned a
		// quarter turn in the horizontal plane.
		Vector3d radial = horizontal(
				target.func_213303_ch().func_178788_d(npc.func_213303_ch()));
		Vector3d targetMotion = horizontal(target.func_213322_ci());
		Vector3d bossMotion = horizontal(npc.func_213322_ci());
		double radialMotion = 0.0D;
		double bossRadialMotion = 0.0D;
		double tangentMotion = 0.0D;
		if (radial.func_189985_c() > 1.0E-6D) {
			radial = radial.func_72432_b();
			radialMotion = targetMotion.func_72430_b(radial);
			bossRadialMotion = bossMotion.func_72430_b(radial);
			Vector3d tangent = new Vector3d(-radial.field_72449_c, 0.0D, radial.field_72450_a);
			tangentMotion = Math.abs(targetMotion.func_72430_b(tangent));
		}
		// The retreat judgement is left to the planner, which gets both the target's and the NPC's
		// speed along the line between them.
		boolean retreatingNow = contiguous
				&& EmsUchihaTacticalPlanner.isTargetRetreating(radialMotion, bossRadialMotion);
		Vector3d targetLook = horizontal(target.func_70040_Z());
		// Backpedalling is retreating while facing back toward the NPC: the dot product above 0.25
		// puts the target's horizontal look within about 75 degrees of the direction to the NPC.
		boolean backpedalingNow = retreatingNow
				&& targetLook.func_189985_c() > 1.0E-6D
				&& radial.func_189985_c() > 1.0E-6D
				&& targetLook.func_72432_b().func_72430_b(radial.func_186678_a(-1.0D)) > 0.25D;
		// Circling needs the target 2.5 to 15 blocks away, moving sideways faster than 0.04 per
		// tick and more than 1.15 times its radial speed.
		boolean circlingNow = contiguous
				&& distance >= 2.5D
				&& distance <= 15.0D
				&& tangentMotion > 0.04D
				&& tangentMotion > Math.abs(radialMotion) * 1.15D;
		EmsUchihaTacticalPlanner.State state = readState(data);
		// Stalled means advancing but failing to close at least 0.035 blocks since the previous
		// sample.
		boolean stalledNow = contiguous
				&& state == EmsUchihaTacticalPlanner.State.ADVANCE
				&& distance >= previousDistance - 0.035D;

		// A new target resets all counters instead of scoring this sample, so pressure never
		// carries over between targets.
		if (!sameTarget) {
			data.func_186854_a(TARGET_KEY, targetId);
			data.func_74768_a(RETREAT_TICKS_KEY, 0);
			data.func_74768_a(BACKPEDAL_TICKS_KEY, 0);
			data.func_74768_a(CIRCLE_TICKS_KEY, 0);
			data.func_74768_a(STALLED_TICKS_KEY, 0);
		} else {
			// Retreat and backpedal counters cap at 40, circling and stalled at 48; a stalled
			// counter at its cap needs 18 inactive samples to fall below its threshold of 14.
			updatePressureCounter(data, RETREAT_TICKS_KEY, retreatingNow, 40);
			updatePressureCounter(data, BACKPEDAL_TICKS_KEY, backpedalingNow, 40);
			updatePressureCounter(data, CIRCLE_TICKS_KEY, circlingNow, 48);
			updatePressureCounter(data, STALLED_TICKS_KEY, stalledNow, 48);
		}
		// Time and distance are stored on every call, and the next call's contiguity and stall
		// checks compare against them.
		data.func_74772_a(SAMPLE_TICK_KEY, now);
		data.func_74780_a(LAST_DISTANCE_KEY, distance);

		return new BehaviorSample(
				data.func_74762_e(RETREAT_TICKS_KEY) >= RETREATING_THRESHOLD,
				data.func_74762_e(BACKPEDAL_TICKS_KEY) >= BACKPEDAL_THRESHOLD,
				data.func_74762_e(CIRCLE_TICKS_KEY) >= CIRCLING_THRESHOLD,
				data.func_74762_e(STALLED_TICKS_KEY) >= STALLED_THRESHOLD);
	}

	// Rises by one per active sample and decays by two otherwise, capped at the given maximum.
	private static void updatePressureCounter(
			CompoundNBT data, String key, boolean active, int maximum) {
		// Example: a retreat counter at 6 reaches the threshold of 8 after two active samples and
		// drops back to 6 after one inactive sample.
		int value = data.func_74762_e(key);
		data.func_74768_a(key, active ? Math.min(maximum, value + 1) : Math.max(0, value - 2));
	}

	private static void applyState(
			ShinobiNpcEntity.CustomEntity npc, LivingEntity target, EmsUchihaTacticalPlanner.State state,
			boolean entered, int stateAge, @Nullable Vector3d hazard, @Nullable TrajectoryPlan hopPlan,
			@Nullable TrajectoryPlan leapPlan, double preferredMinimum,
			double preferredMaximum, long now) {
		// Aim is refreshed for every state, LOCKED included.
		NpcAimHelper.aimAtTarget(npc, target);
		switch (state) {
			case LOCKED:
				// LOCKED and HOLD_RANGE stand still; HOLD_RANGE also bleeds off horizontal drift
				// while grounded.
				npc.func_70661_as().func_75499_g();
				return;
			case ADVANCE:
				NpcNavigationThrottle.moveToEntity(
						npc, target, NAVIGATION_ADVANCE_SPEED, false);
				return;
			case HOLD_RANGE:
				npc.func_70661_as().func_75499_g();
				dampGroundDrift(npc);
				return;
			case STRAFE:
				moveToStrafePosition(npc, target, preferredMinimum, preferredMaximum);
				return;
			case RETREAT:
				moveToRetreatPosition(npc, target);
				return;
			case HOP_BACK:
				npc.func_70661_as().func_75499_g();
				// A hop launches only on the first tick of HOP_BACK, with a plan and a grounded
				// NPC; later ticks in the state just stand still. The next hop then waits 58 to 90
				// ticks.
				if (entered && hopPlan != null && npc.func_233570_aj_()) {
					applyDirectMotion(npc, hopPlan);
					markDirectMotionCommitment(npc, hopPlan, now);
					npc.getPersistentData().func_74772_a(NEXT_HOP_KEY,
							safeAdd(now, 58L + npc.func_70681_au().nextInt(33)));
				}
				return;
			case LEAP_ENGAGE:
				npc.func_70661_as().func_75499_g();
				// A leap launches the same way and sets a 105 to 160 tick cooldown; without a
				// launch, a grounded NPC paths toward the target once it has spent three ticks in
				// the state.
				if (entered && leapPlan != null && npc.func_233570_aj_()) {
					applyDirectMotion(npc, leapPlan);
					markDirectMotionCommitment(npc, leapPlan, now);
					npc.getPersistentData().func_74772_a(NEXT_LEAP_KEY,
							safeAdd(now, 105L + npc.func_70681_au().nextInt(56)));
				} else if (npc.func_233570_aj_() && stateAge >= 3) {
					NpcNavigationThrottle.moveToEntity(
							npc, target, NAVIGATION_ADVANCE_SPEED, true);
				}
				return;
			case REPOSITION:
				moveToRepositionPosition(npc, target, hazard);
				return;
			// Any other state does nothing beyond aiming.
			default:
				return;
		}
	}

	/**
	 * Aims for the middle of the preferred band, offset sideways: a band of 8 to 14 picks a point
	 * 11 blocks out from the target and 4.5 blocks to the NPC's side.
	 */
	private static void moveToStrafePosition(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			double preferredMinimum, double preferredMaximum) {
		Vector3d away = normalizedOrFallback(
				horizontal(npc.func_213303_ch().func_178788_d(target.func_213303_ch())), npc);
		Vector3d side = new Vector3d(-away.field_72449_c, 0.0D, away.field_72450_a).func_186678_a(sideSign(npc));
		double preferred = (preferredMinimum + preferredMaximum) * 0.5D;
		Vector3d desired = target.func_213303_ch()
				.func_178787_e(away.func_186678_a(preferred))
				.func_178787_e(side.func_186678_a(4.5D));
		Vector3d safe = safeGroundDestination(npc, desired, 2.5D, false);
		// If that spot is unsafe, it tries the same radius 3 blocks to the opposite side; with
		// neither safe, the NPC stops.
		if (safe == null) {
			safe = safeGroundDestination(npc,
					target.func_213303_ch().func_178787_e(away.func_186678_a(preferred))
							.func_178788_d(side.func_186678_a(3.0D)),
					2.5D, false);
		}
		if (safe != null) {
			NpcNavigationThrottle.moveToPosition(
					npc, safe, NAVIGATION_STRAFE_SPEED, false);
		} else {
			npc.func_70661_as().func_75499_g();
		}
	}

	/**
	 * Retreats 7 blocks along the angled away direction; failing that, it tries 4 blocks the other
	 * way, back toward the target, with a tighter 2-block height limit.
	 */
	private static void moveToRetreatPosition(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		Vector3d direction = retreatDirection(npc, target, sideSign(npc));
		Vector3d safe = safeGroundDestination(npc,
				npc.func_213303_ch().func_178787_e(direction.func_186678_a(7.0D)), 2.5D, false);
		if (safe == null) {
			safe = safeGroundDestination(npc,
					npc.func_213303_ch().func_178787_e(direction.func_186678_a(-4.0D)), 2.0D, false);
		}
		if (safe != null) {
			NpcNavigationThrottle.moveToPosition(
					npc, safe, NAVIGATION_RETREAT_SPEED, true);
		} else {
			npc.func_70661_as().func_75499_g();
		}
	}

	private static void moveToRepositionPosition(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			@Nullable Vector3d hazard) {
		// Without an arena there is no pull toward the center, leaving the hazard push and the
		// side step.
		ArenaSpec arena = arenaSpec(npc);
		Vector3d centerDirection = arena == null
				? Vector3d.field_186680_a
				: horizontal(new Vector3d(arena.origin.func_177958_n() + 0.5D, npc.func_226278_cu_(),
				arena.origin.func_177952_p() + 0.5D).func_178788_d(npc.func_213303_ch()));
		Vector3d hazardDirection = hazard == null
				? Vector3d.field_186680_a
				: horizontal(npc.func_213303_ch().func_178788_d(hazard));
		Vector3d targetRadial = normalizedOrFallback(
				horizontal(npc.func_213303_ch().func_178788_d(target.func_213303_ch())), npc);
		Vector3d side = new Vector3d(-targetRadial.field_72449_c, 0.0D, targetRadial.field_72450_a)
				.func_186678_a(sideSign(npc));
		// Blend a pull toward the arena center, a push away from the hazard and a sideways step.
		Vector3d direction = centerDirection.func_189985_c() > 1.0E-6D
				? centerDirection.func_72432_b().func_186678_a(0.8D)
				: Vector3d.field_186680_a;
		// The hazard push carries the largest weight, 1.4 against 0.8 for the center and 0.75 for
		// the side step, before the sum is normalised.
		if (hazardDirection.func_189985_c() > 1.0E-6D) {
			direction = direction.func_178787_e(hazardDirection.func_72432_b().func_186678_a(1.4D));
		}
		direction = direction.func_178787_e(side.func_186678_a(0.75D));
		direction = normalizedOrFallback(direction, npc);
		// Moves 8 blocks in the blended direction; if that is unsafe and an arena exists, it falls
		// back to the arena center at the NPC's height with a 4-block height allowance.
		Vector3d safe = safeGroundDestination(npc,
				npc.func_213303_ch().func_178787_e(direction.func_186678_a(8.0D)), 3.0D, false);
		if (safe == null && arena != null) {
			safe = safeGroundDestination(npc, new Vector3d(arena.origin.func_177958_n() + 0.5D,
					npc.func_226278_cu_(), arena.origin.func_177952_p() + 0.5D), 4.0D, false);
		}
		if (safe != null) {
			NpcNavigationThrottle.moveToPosition(
					npc, safe, NAVIGATION_REPOSITION_SPEED, true);
		} else {
			npc.func_70661_as().func_75499_g();
		}
	}

	@Nullable
	private static TrajectoryPlan findLeapPlan(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// Leads the target by three ticks of its horizontal motion and aims 3 blocks short of its
		// distance, clamped to 5 through 6.5; tickProfile requests leaps only at 12 blocks or
		// more, so travel is 6.5 there and the last candidate lands 4.5 blocks out.
		Vector3d predicted = target.func_213303_ch()
				.func_178787_e(horizontal(target.func_213322_ci()).func_186678_a(3.0D));
		Vector3d toward = normalizedOrFallback(
				horizontal(predicted.func_178788_d(npc.func_213303_ch())), npc);
		double travel = MathHelper.func_151237_a(
				horizontalDistance(npc, target) - 3.0D,
				HOP_LANDING_DISTANCE, MAX_LEAP_LANDING_DISTANCE);
		Vector3d base = npc.func_213303_ch().func_178787_e(toward.func_186678_a(travel));
		Vector3d side = new Vector3d(-toward.field_72449_c, 0.0D, toward.field_72450_a);
		double sign = sideSign(npc);
		// Candidates are tried in order: straight, 1.5 blocks to the preferred side, 1.5 blocks to
		// the other side, then a shorter jump; the first one that yields a checked trajectory
		// wins.
		Vector3d[] candidates = new Vector3d[] {
				base,
				base.func_178787_e(side.func_186678_a(1.5D * sign)),
				base.func_178788_d(side.func_186678_a(1.5D * sign)),
				npc.func_213303_ch().func_178787_e(toward.func_186678_a(Math.max(4.0D, travel - 2.0D)))
		};
		for (Vector3d candidate : candidates) {
			TrajectoryPlan plan = findTrajectoryPlan(npc, candidate, 4.0D,
					MIN_LEAP_FLIGHT_TICKS, MAX_LEAP_FLIGHT_TICKS,
					EmsUchihaTacticalPlanner.boostedDirectMotion(BASE_LEAP_HORIZONTAL_MOTION),
					MAX_LEAP_VERTICAL_MOTION);
			if (plan != null) {
				return plan;
			}
		}
		return null;
	}

	@Nullable
	private static TrajectoryPlan findTrajectoryPlan(
			ShinobiNpcEntity.CustomEntity npc, Vector3d desiredLanding,
			double maximumVerticalChange, int minimumFlightTicks, int maximumFlightTicks,
			double maximumHorizontalLaunchSpeed, double maximumVerticalLaunchSpeed) {
		// The requested landing is first snapped to a safe ground spot, and the trajectory is then
		// solved from the current position to that spot.
		Vector3d landing = safeGroundDestination(
				npc, desiredLanding, maximumVerticalChange, false);
		if (landing == null) {
			return null;
		}
		Vector3d start = npc.func_213303_ch();
		Vector3d displacement = landing.func_178788_d(start);
		// First-tick ground drag and the entity's gravity attribute go to the solver together with
		// the launch speed caps.
		double firstHorizontalDrag = firstHorizontalDrag(npc);
		double gravity = npc.func_233637_b_(ForgeMod.ENTITY_GRAVITY.get());
		// Try the shortest flight first and take the first one that clears the preflight check.
		for (int flightTicks = minimumFlightTicks; flightTicks <= maximumFlightTicks; flightTicks++) {
			EmsUchihaTacticalPlanner.TrajectoryKinematics kinematics =
					EmsUchihaTacticalPlanner.deriveTrajectory(
							displacement.field_72450_a, displacement.field_72448_b, displacement.field_72449_c,
							flightTicks, firstHorizontalDrag, gravity, maximumHorizontalLaunchSpeed,
							maximumVerticalLaunchSpeed);
			// A duration is skipped when the solver returns null or the flight check rejects its
			// path.
			if (kinematics != null && preflightTrajectory(npc, start, landing, kinematics)) {
				return new TrajectoryPlan(kinematics);
			}
		}
		return null;
	}

	private static double firstHorizontalDrag(ShinobiNpcEntity.CustomEntity npc) {
		// Samples the block just under the feet; its slipperiness times 0.91 is clamped to 0.01
		// through 1, so a slipperiness of 0.6 gives 0.546.
		BlockPos support = new BlockPos(
				npc.func_226277_ct_(),
				npc.func_174813_aQ().field_72338_b - 0.5000001D,
				npc.func_226281_cx_());
		float slipperiness = npc.field_70170_p.func_180495_p(support)
				.getSlipperiness(npc.field_70170_p, support, npc);
		return MathHelper.func_151237_a(slipperiness * 0.91D, 0.01D, 1.0D);
	}

	private static boolean preflightTrajectory(
			ShinobiNpcEntity.CustomEntity npc, Vector3d start, Vector3d landing,
			EmsUchihaTacticalPlanner.TrajectoryKinematics trajectory) {
		if (!(npc.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		ArenaSpec arena = arenaSpec(npc);
		double margin = shellHalfWidth(npc) + 1.5D;
		AxisAlignedBB previousBounds = movementBoundsAt(npc, start);
		// Each flight tick's position comes from the kinematics, except the last, which is the
		// snapped landing itself; every position must be finite and inside the arena by half width
		// plus 1.5 blocks.
		for (int tick = 1; tick <= trajectory.getFlightTicks(); tick++) {
			Vector3d position = tick == trajectory.getFlightTicks()
					? landing
					: start.func_72441_c(
					trajectory.positionXAtTick(tick),
					trajectory.positionYAtTick(tick),
					trajectory.positionZAtTick(tick));
			if (!finite(position)
					|| arena != null && !insideArena(position.field_72450_a, position.field_72449_c, arena, margin)) {
				return false;
			}
			// The shell box at that position must be loaded, free of block collisions and free of
			// fluids, bubble columns and cobwebs.
			AxisAlignedBB bounds = movementBoundsAt(npc, position);
			if (!trajectoryBoundsLoaded(world, bounds)
					|| !hasNoBlockCollisions(world, npc, bounds)
					|| !hasNoTrajectoryPhysicsModifiers(world, bounds)) {
				return false;
			}
			// Also check the volume swept between consecutive ticks so thin obstacles are not skipped.
			AxisAlignedBB sweptStep = previousBounds.func_111270_a(bounds).func_186662_g(-0.02D);
			if (!trajectoryBoundsLoaded(world, sweptStep)
					|| !hasNoBlockCollisions(world, npc, sweptStep)
					|| !hasNoTrajectoryPhysicsModifiers(world, sweptStep)) {
				return false;
			}
			previousBounds = bounds;
		}
		return true;
	}

	// Rejects volumes containing fluids, bubble columns or cobwebs, which would bend the planned flight.
	private static boolean hasNoTrajectoryPhysicsModifiers(
			ServerWorld world, AxisAlignedBB bounds) {
		if (world == null || bounds == null) {
			return false;
		}
		// Example: a box from x 10.0 to 11.0 scans only block column 10, because the epsilon pulls
		// 11.0 just below the boundary before flooring.
		BlockPos minimum = new BlockPos(
				Math.floor(bounds.field_72340_a + BLOCK_SCAN_EPSILON),
				Math.floor(bounds.field_72338_b + BLOCK_SCAN_EPSILON),
				Math.floor(bounds.field_72339_c + BLOCK_SCAN_EPSILON));
		BlockPos maximum = new BlockPos(
				Math.floor(bounds.field_72336_d - BLOCK_SCAN_EPSILON),
				Math.floor(bounds.field_72337_e - BLOCK_SCAN_EPSILON),
				Math.floor(bounds.field_72334_f - BLOCK_SCAN_EPSILON));
		for (BlockPos position : BlockPos.func_218278_a(minimum, maximum)) {
			BlockState state = world.func_180495_p(position);
			// Any non-empty fluid state rejects the volume, waterlogged blocks included.
			if (!state.func_204520_s().func_206888_e()
					|| state.func_177230_c() == Blocks.field_203203_C
					|| state.func_177230_c() == Blocks.field_196553_aF) {
				return false;
			}
		}
		return true;
	}

	private static boolean trajectoryBoundsLoaded(ServerWorld world, AxisAlignedBB bounds) {
		// Boxes reaching below Y 0, or up to the world height, are rejected outright.
		if (world == null || bounds == null
				|| bounds.field_72338_b < 0.0D
				|| bounds.field_72337_e >= world.func_217301_I()) {
			return false;
		}
		BlockPos center = new BlockPos(bounds.func_189972_c());
		// The load radius is half the larger horizontal box size rounded up, plus one, so a 2-wide
		// box checks a radius of 2 around its center; both corners must also lie inside the world
		// border.
		int radius = Math.max(1, (int) Math.ceil(Math.max(
				bounds.func_216364_b(), bounds.func_216362_d()) * 0.5D) + 1);
		BlockPos minimum = new BlockPos(
				Math.floor(bounds.field_72340_a), Math.floor(bounds.field_72338_b), Math.floor(bounds.field_72339_c));
		BlockPos maximum = new BlockPos(
				Math.floor(bounds.field_72336_d), Math.floor(bounds.field_72337_e), Math.floor(bounds.field_72334_f));
		return world.isAreaLoaded(center, radius)
				&& world.func_175723_af().func_177746_a(minimum)
				&& world.func_175723_af().func_177746_a(maximum);
	}

	@Nullable
	private static Vector3d safeGroundDestination(
			ShinobiNpcEntity.CustomEntity npc, Vector3d desired, double maximumVerticalChange,
			boolean swept) {
		// Returns null for any unusable spot, and every caller treats null as no safe destination.
		if (!(npc.field_70170_p instanceof ServerWorld) || desired == null || !finite(desired)) {
			return null;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		int x = MathHelper.func_76128_c(desired.field_72450_a);
		int z = MathHelper.func_76128_c(desired.field_72449_c);
		// The column is checked at the NPC's current height for border containment and loading
		// before the heightmap is read.
		BlockPos column = new BlockPos(x, MathHelper.func_76128_c(npc.func_226278_cu_()), z);
		if (!world.func_175723_af().func_177746_a(column) || !world.func_175667_e(column)) {
			return null;
		}
		// Y comes from the motion-blocking, leaf-ignoring heightmap, so the spot is the column's
		// top surface; with a limit of 2.5, an NPC at Y 64 accepts surfaces at Y 62 through 66.
		int surfaceY = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
		Vector3d destination = new Vector3d(desired.field_72450_a, surfaceY, desired.field_72449_c);
		if (Math.abs(destination.field_72448_b - npc.func_226278_cu_()) > maximumVerticalChange) {
			return null;
		}
		// The destination must lie inside the arena by half width plus 1.5 blocks.
		ArenaSpec arena = arenaSpec(npc);
		if (arena != null && !insideArena(destination.field_72450_a, destination.field_72449_c, arena,
				shellHalfWidth(npc) + 1.5D)) {
			return null;
		}
		BlockPos feet = new BlockPos(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
		BlockPos head = feet.func_177984_a();
		BlockPos support = feet.func_177977_b();
		int loadRadius = Math.max(1, (int) Math.ceil(shellHalfWidth(npc)) + 1);
		if (!world.isAreaLoaded(feet, loadRadius)
				|| !world.func_175723_af().func_177746_a(feet)
				|| !world.func_175723_af().func_177746_a(head)
				|| !world.func_175723_af().func_177746_a(support)) {
			return null;
		}
		BlockState feetState = world.func_180495_p(feet);
		BlockState headState = world.func_180495_p(head);
		BlockState supportState = world.func_180495_p(support);
		// Feet, head and support blocks must hold no fluid, and the support must have a collision
		// shape to stand on.
		if (!feetState.func_204520_s().func_206888_e()
				|| !headState.func_204520_s().func_206888_e()
				|| !supportState.func_204520_s().func_206888_e()
				|| supportState.func_196952_d(world, support).func_197766_b()) {
			return null;
		}
		// Both the real body box moved to the spot and the possibly wider shell box must be free
		// of block collisions.
		AxisAlignedBB body = npc.func_174813_aQ().func_72317_d(
				destination.field_72450_a - npc.func_226277_ct_(),
				destination.field_72448_b - npc.func_226278_cu_(),
				destination.field_72449_c - npc.func_226281_cx_());
		AxisAlignedBB shell = movementBoundsAt(npc, destination);
		if (!hasNoBlockCollisions(world, npc, body)
				|| !hasNoBlockCollisions(world, npc, shell)) {
			return null;
		}
		// With swept set, the box spanning the current and destination shells must be clear as
		// well.
		if (swept) {
			AxisAlignedBB corridor = movementBoundsAt(npc, npc.func_213303_ch())
					.func_111270_a(shell)
					.func_186662_g(-0.02D);
			if (!hasNoBlockCollisions(world, npc, corridor)) {
				return null;
			}
		}
		return destination;
	}

	private static boolean hasNoBlockCollisions(
			ServerWorld world, ShinobiNpcEntity.CustomEntity npc, AxisAlignedBB bounds) {
		// Only block collisions count, because the entity filter rejects every entity.
		return bounds != null
				&& world.func_234865_b_(npc, bounds, entity -> false);
	}

	// The NPC's bounding box widened to its Susanoo collision size when one is active.
	private static AxisAlignedBB movementBoundsAt(
			ShinobiNpcEntity.CustomEntity npc, Vector3d position) {
		AxisAlignedBB ordinary = npc.func_174813_aQ();
		// Width and height are floored at 0.25; the box is centred horizontally on the position
		// and its bottom sits at the position's Y.
		double width = Math.max(0.25D, ordinary.func_216364_b());
		double height = Math.max(0.25D, ordinary.func_216360_c());
		SusanooPilotedRigProfile profile = EmsUchihaNpcHitboxPolicy.profileForStage(
				npc.getSusanooStage(), npc.getSusanooType());
		if (profile != null) {
			width = Math.max(width, profile.getCollisionWidth());
			height = Math.max(height, profile.getCollisionHeight());
		}
		double half = width * 0.5D;
		return new AxisAlignedBB(position.field_72450_a - half, position.field_72448_b, position.field_72449_c - half,
				position.field_72450_a + half, position.field_72448_b + height, position.field_72449_c + half);
	}

	private static double shellHalfWidth(ShinobiNpcEntity.CustomEntity npc) {
		SusanooPilotedRigProfile profile = EmsUchihaNpcHitboxPolicy.profileForStage(
				npc.getSusanooStage(), npc.getSusanooType());
		// Without a Susanoo profile this is half the NPC's own width.
		return profile == null ? npc.func_174813_aQ().func_216364_b() * 0.5D : profile.getCollisionWidth() * 0.5D;
	}

	@Nullable
	private static Vector3d sampleHazard(
			ShinobiNpcEntity.CustomEntity npc, LivingEntity target, CompoundNBT data, long now) {
		// A cached hazard is returned at the NPC's height for eight ticks after detection, whereas
		// a fresh detection returns the projectile's full position.
		if (now < data.func_74763_f(HAZARD_UNTIL_KEY)) {
			return new Vector3d(data.func_74769_h(HAZARD_X_KEY), npc.func_226278_cu_(),
					data.func_74769_h(HAZARD_Z_KEY));
		}
		// Scan only every fourth tick, staggered per entity.
		if ((npc.field_70173_aa + npc.func_145782_y()) % 4 != 0)
			return null;
		ProjectileEntity closest = null;
		double best = Double.MAX_VALUE;
		// Considers only live projectiles within five blocks of the NPC's box whose velocity along
		// the line to the NPC exceeds 0.02; the nearest by squared distance wins.
		List<ProjectileEntity> projectiles = ((ServerWorld) npc.field_70170_p).func_175647_a(
				ProjectileEntity.class,
				npc.func_174813_aQ().func_186662_g(HAZARD_SCAN_RANGE),
				candidate -> candidate != null && candidate.func_70089_S());
		for (ProjectileEntity projectile : projectiles) {
			Vector3d towardBoss = npc.func_213303_ch().func_178788_d(projectile.func_213303_ch());
			if (towardBoss.func_189985_c() <= 1.0E-6D
					|| projectile.func_213322_ci().func_72430_b(towardBoss.func_72432_b()) <= 0.02D)
				continue;
			double distance = projectile.func_70068_e(npc);
			if (distance < best) {
				best = distance;
				closest = projectile;
			}
		}
		if (closest == null)
			return null;
		// Caches the chosen projectile's horizontal position for eight ticks, so the ticks that
		// skip the scan still report it.
		data.func_74772_a(HAZARD_UNTIL_KEY, safeAdd(now, 8L));
		data.func_74780_a(HAZARD_X_KEY, closest.func_226277_ct_());
		data.func_74780_a(HAZARD_Z_KEY, closest.func_226281_cx_());
		return closest.func_213303_ch();
	}

	private static boolean canUseDirectMotion(ShinobiNpcEntity.CustomEntity npc) {
		// A launch needs a grounded NPC that is not riding, not in water or lava, not on a
		// climbable block and free of both listed potion effects.
		return npc.func_233570_aj_()
				&& !npc.func_184218_aH()
				&& !npc.func_70090_H()
				&& !npc.func_180799_ab()
				&& !npc.func_70617_f_()
				&& npc.func_70660_b(Effects.field_188424_y) == null
				&& npc.func_70660_b(Effects.field_204839_B) == null;
	}

	private static void applyDirectMotion(ShinobiNpcEntity.CustomEntity npc, TrajectoryPlan plan) {
		if (plan == null)
			return;
		EmsUchihaTacticalPlanner.TrajectoryKinematics trajectory = plan.kinematics;
		// The launch velocity replaces the current motion; the motion-changed flag is set and fall
		// distance is cleared, so the landing starts counting from zero.
		npc.func_213293_j(
				trajectory.getLaunchX(),
				trajectory.getLaunchY(),
				trajectory.getLaunchZ());
		npc.field_70133_I = true;
		npc.field_70143_R = 0.0F;
	}

	private static void dampGroundDrift(ShinobiNpcEntity.CustomEntity npc) {
		if (!npc.func_233570_aj_())
			return;
		Vector3d motion = npc.func_213322_ci();
		// Keeps 35% of horizontal motion per call while grounded and leaves vertical motion
		// untouched.
		npc.func_213293_j(motion.field_72450_a * 0.35D, motion.field_72448_b, motion.field_72449_c * 0.35D);
	}

	private static Vector3d retreatDirection(
			ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double sideSign) {
		// Mixes the away direction with 0.36 of a sideways vector toward the persistent side,
		// about 20 degrees off straight back.
		Vector3d away = normalizedOrFallback(
				horizontal(npc.func_213303_ch().func_178788_d(target.func_213303_ch())), npc);
		Vector3d side = new Vector3d(-away.field_72449_c, 0.0D, away.field_72450_a).func_186678_a(sideSign * 0.36D);
		return normalizedOrFallback(away.func_178787_e(side), npc);
	}

	// Persistent strafe side, seeded from the NPC's UUID on first use.
	private static double sideSign(ShinobiNpcEntity.CustomEntity npc) {
		CompoundNBT data = npc.getPersistentData();
		int sign = data.func_74762_e(SIDE_SIGN_KEY);
		if (sign == 0) {
			// Zero means unset: an even low UUID half gives +1 and an odd one gives -1, and the
			// choice is stored so it stays fixed for that NPC.
			sign = (npc.func_110124_au().getLeastSignificantBits() & 1L) == 0L ? 1 : -1;
			data.func_74768_a(SIDE_SIGN_KEY, sign);
		}
		return sign < 0 ? -1.0D : 1.0D;
	}

	private static EmsUchihaTacticalPlanner.State readState(CompoundNBT data) {
		if (data != null) {
			// A missing or empty name yields ADVANCE; an unknown name is removed from the data and
			// also yields ADVANCE.
			String serialized = data.func_74779_i(STATE_KEY);
			if (!serialized.isEmpty()) {
				try {
					return EmsUchihaTacticalPlanner.State.valueOf(serialized);
				} catch (IllegalArgumentException ignored) {
					data.func_82580_o(STATE_KEY);
				}
			}
		}
		return EmsUchihaTacticalPlanner.State.ADVANCE;
	}

	/**
	 * Adds 0 to 5 random ticks to a base per state: STRAFE waits 16 to 21 ticks, LOCKED 4 to 9,
	 * and ADVANCE falls to the default of 14 to 19.
	 */
	private static int decisionWindowTicks(ShinobiNpcEntity.CustomEntity npc, EmsUchihaTacticalPlanner.State state) {
		int base;
		switch (state) {
			case LOCKED:
				base = 4;
				break;
			case HOLD_RANGE:
				base = 12;
				break;
			case STRAFE:
			case RETREAT:
				base = 16;
				break;
			case HOP_BACK:
			case LEAP_ENGAGE:
				base = 10;
				break;
			case REPOSITION:
				base = 18;
				break;
			default:
				base = 14;
				break;
		}
		return base + npc.func_70681_au().nextInt(6);
	}

	@Nullable
	private static Vector3d boundedTraversalTarget(
			@Nullable Vector3d desired, @Nullable ArenaSpec arena, double arenaMargin) {
		// A null or non-finite goal gives null; with no arena the goal is used unchanged.
		if (desired == null || !finite(desired)) {
			return null;
		}
		if (arena == null) {
			return desired;
		}
		return clampTraversalTarget(
				desired, arena.origin.func_177958_n() + 0.5D, arena.origin.func_177952_p() + 0.5D,
				traversalTargetRadius(arena.radius, arenaMargin));
	}

	/**
	 * Example: a radius of 64 and a margin of 1.8 give a movement radius of 62.2 and a goal radius
	 * of 60.2; the movement radius never drops below 1 and the result never below 0.
	 */
	static double traversalTargetRadius(double arenaRadius, double arenaMargin) {
		double movementRadius = Math.max(1.0D,
				arenaRadius - Math.max(0.0D, arenaMargin));
		return Math.max(0.0D, movementRadius - TRAVERSAL_INWARD_GUARD);
	}

	/**
	 * Throws on any non-finite input or negative radius. Points within the radius, or essentially
	 * at the center, come back unchanged; others are pulled along the line to the center with Y
	 * kept, so a point 100 blocks east with radius 60.2 lands 60.2 blocks east.
	 */
	static Vector3d clampTraversalTarget(
			Vector3d desired, double centerX, double centerZ, double maximumRadius) {
		if (desired == null || !finite(desired)
				|| !Double.isFinite(centerX)
				|| !Double.isFinite(centerZ)
				|| !Double.isFinite(maximumRadius)
				|| maximumRadius < 0.0D) {
			throw new IllegalArgumentException(
					"Traversal arena geometry must be finite and nonnegative.");
		}
		double dx = desired.field_72450_a - centerX;
		double dz = desired.field_72449_c - centerZ;
		double distanceSq = dx * dx + dz * dz;
		double radiusSq = maximumRadius * maximumRadius;
		if (distanceSq <= radiusSq || distanceSq <= 1.0E-12D) {
			return desired;
		}
		double scale = maximumRadius / Math.sqrt(distanceSq);
		return new Vector3d(centerX + dx * scale, desired.field_72448_b, centerZ + dz * scale);
	}

	private static void keepTraversalMotionInsideArena(
			ShinobiNpcEntity.CustomEntity npc, @Nullable ArenaSpec arena, double arenaMargin) {
		if (arena == null) {
			return;
		}
		double centerX = arena.origin.func_177958_n() + 0.5D;
		double centerZ = arena.origin.func_177952_p() + 0.5D;
		double movementRadius = Math.max(1.0D,
				arena.radius - Math.max(0.0D, arenaMargin));
		// Uses the same movable radius as insideArena, two blocks beyond the clamped traversal
		// goal.
		Vector3d currentMotion = npc.func_213322_ci();
		Vector3d safeMotion = inwardMotionBeforeArenaCrossing(
				npc.func_213303_ch(), currentMotion, centerX, centerZ, movementRadius);
		// Velocity is replaced only when the redirect changed it, and the motion-changed flag is
		// then set.
		if (safeMotion != currentMotion && !safeMotion.equals(currentMotion)) {
			npc.func_213317_d(safeMotion);
			npc.field_70133_I = true;
		}
	}

	// If the next step would leave the arena, redirects the horizontal speed toward the center.
	static Vector3d inwardMotionBeforeArenaCrossing(
			Vector3d position, Vector3d motion, double centerX, double centerZ, double maximumRadius) {
		if (position == null || motion == null || !finite(position) || !finite(motion)
				|| !Double.isFinite(centerX)
				|| !Double.isFinite(centerZ)
				|| !Double.isFinite(maximumRadius)
				|| maximumRadius < 0.0D) {
			throw new IllegalArgumentException(
					"Traversal motion geometry must be finite and nonnegative.");
		}
		// Example: at 62 blocks east of center with radius 62.2 and motion 0.5 east, the predicted
		// 62.5 lies outside, so motion becomes 0.5 toward the center with vertical motion kept.
		double predictedX = position.field_72450_a + motion.field_72450_a;
		double predictedZ = position.field_72449_c + motion.field_72449_c;
		double predictedDx = predictedX - centerX;
		double predictedDz = predictedZ - centerZ;
		if (predictedDx * predictedDx + predictedDz * predictedDz <= maximumRadius * maximumRadius) {
			return motion;
		}
		double inwardX = centerX - position.field_72450_a;
		double inwardZ = centerZ - position.field_72449_c;
		double inwardLengthSq = inwardX * inwardX + inwardZ * inwardZ;
		double horizontalSpeed = Math.sqrt(
				motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c);
		// At the exact center, or with no horizontal speed, horizontal motion is zeroed.
		if (inwardLengthSq <= 1.0E-12D || horizontalSpeed <= 1.0E-12D) {
			return new Vector3d(0.0D, motion.field_72448_b, 0.0D);
		}
		double scale = horizontalSpeed / Math.sqrt(inwardLengthSq);
		return new Vector3d(inwardX * scale, motion.field_72448_b, inwardZ * scale);
	}

	@Nullable
	private static ArenaSpec arenaSpec(ShinobiNpcEntity.CustomEntity npc) {
		// Sage-owned NPCs fight within 64 blocks of the saved encounter anchor, and NPCs matching
		// isStoryEms get no arena.
		if (SageBossCombatRuntime.owns(npc) && npc.field_70170_p instanceof ServerWorld) {
			return new ArenaSpec(HourlySageBossSavedData.get((ServerWorld) npc.field_70170_p).getEncounterAnchor(),
					64.0D);
		}
		if (NpcPhaseDirector.isStoryEms(npc)) {
			return null;
		}
		PersistentBossSiteDefinition site = PersistentBossSiteRegistry.forTemplate(npc.getTemplateId());
		if (site == null)
			return null;
		CompoundNBT data = npc.getPersistentData();
		// Stored origin coordinates are used only when all three are present; otherwise the
		// registered site anchor is used.
		BlockPos origin = data.func_150297_b("iceeramen_persistent_boss_origin_x", Constants.NBT.TAG_ANY_NUMERIC)
				&& data.func_150297_b("iceeramen_persistent_boss_origin_y", Constants.NBT.TAG_ANY_NUMERIC)
				&& data.func_150297_b("iceeramen_persistent_boss_origin_z", Constants.NBT.TAG_ANY_NUMERIC)
				? new BlockPos(data.func_74762_e("iceeramen_persistent_boss_origin_x"),
				data.func_74762_e("iceeramen_persistent_boss_origin_y"),
				data.func_74762_e("iceeramen_persistent_boss_origin_z"))
				: site.getAnchor();
		return new ArenaSpec(origin, site.getArenaRadius());
	}

	private static boolean insideArena(double x, double z, ArenaSpec arena, double margin) {
		// The radius is shrunk by the margin but never below 1, and distance is measured from the
		// middle of the origin block.
		double radius = Math.max(1.0D, arena.radius - Math.max(0.0D, margin));
		double dx = x - (arena.origin.func_177958_n() + 0.5D);
		double dz = z - (arena.origin.func_177952_p() + 0.5D);
		return dx * dx + dz * dz <= radius * radius;
	}

	private static Vector3d horizontal(Vector3d vector) {
		// Null maps to the zero vector, and Y is always dropped.
		return vector == null ? Vector3d.field_186680_a : new Vector3d(vector.field_72450_a, 0.0D, vector.field_72449_c);
	}

	// Falls back to a fixed per-entity direction derived from the UUID when the vector is degenerate.
	private static Vector3d normalizedOrFallback(Vector3d vector, ShinobiNpcEntity.CustomEntity npc) {
		Vector3d horizontal = horizontal(vector);
		if (horizontal.func_189985_c() > 1.0E-6D)
			return horizontal.func_72432_b();
		// Picks one of 256 evenly spaced angles from the UUID hash, so the fallback stays the same
		// for a given NPC.
		double angle = (npc.func_110124_au().hashCode() & 255) * Math.PI * 2.0D
				/ 256.0D;
		return new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
	}

	private static double horizontalDistance(Entity first, Entity second) {
		double dx = first.func_226277_ct_() - second.func_226277_ct_();
		double dz = first.func_226281_cx_() - second.func_226281_cx_();
		return Math.sqrt(dx * dx + dz * dz);
	}

	private static boolean finite(Vector3d value) {
		return Double.isFinite(value.field_72450_a)
				&& Double.isFinite(value.field_72448_b)
				&& Double.isFinite(value.field_72449_c);
	}

	// Saturating addition for tick timestamps.
	private static long safeAdd(long base, long amount) {
		if (amount <= 0L)
			return base;
		// Zero or negative amounts return base unchanged.
		return base > Long.MAX_VALUE - amount ? Long.MAX_VALUE : base + amount;
	}

	/**
	 * Wraps a trajectory that passed the flight check; only findTrajectoryPlan creates one.
	 */
	private static final class TrajectoryPlan {
		private final EmsUchihaTacticalPlanner.TrajectoryKinematics kinematics;

		private TrajectoryPlan(EmsUchihaTacticalPlanner.TrajectoryKinematics kinematics) {
			this.kinematics = kinematics;
		}
	}

	/**
	 * Threshold results of the persisted counters for one tick.
	 */
	private static final class BehaviorSample {
		private final boolean retreating;
		private final boolean backpedaling;
		private final boolean circling;
		private final boolean stalled;

		private BehaviorSample(boolean retreating, boolean backpedaling,
							   boolean circling, boolean stalled) {
			this.retreating = retreating;
			this.backpedaling = backpedaling;
			this.circling = circling;
			this.stalled = stalled;
		}
	}

	/**
	 * Circular arena centred on the middle of the origin block and measured horizontally.
	 */
	private static final class ArenaSpec {
		private final BlockPos origin;
		private final double radius;

		private ArenaSpec(BlockPos origin, double radius) {
			this.origin = origin;
			this.radius = radius;
		}
	}
}
