/*
 * Decides on each AI tick whether a jutsu-using shinobi NPC should press into melee or back off to
 * casting range, and flies NPCs that have an aerial profile through timed ascend, hover and
 * descend windows. Stance and flight state live in the entity's persistent NBT as string names and
 * absolute game-time ticks, so every entry point reads and writes the same keys and agrees by
 * comparing them with the world's game time. A melee burst locks out re-engagement until a spacing
 * stance writes a new release tick, so bursts and spacing stances alternate. Flight picks its
 * landing cell before takeoff and ends either by descending to that stored point or by clearing
 * its state, restoring gravity and leaving a fall-damage waiver for the fall event handler. Crowd,
 * friendly and separation scans are cached for a few ticks in a weak map that world unload and
 * server stop empty.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.bosses.SageBossCombatRuntime;
import net.mcreator.iceeramen.systems.jutsu.ExplosiveTagEntities;
import net.mcreator.iceeramen.systems.jutsu.TayuyaHideAndPlay;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcPhaseDirector;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.block.BlockState;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Server-side spacing logic for jutsu-capable NPCs. It moves in short bursts:
 * close enough to melee for a few seconds, then break off to regain jutsu
 * range. It also drives optional aerial windows for NPCs with an aerial
 * combat profile.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class NpcTacticalSpacingController {
	/**
	 * Stance name plus the absolute game tick at which it lapses; a stance whose until-tick is not
	 * after the current tick counts as inactive, whatever name is still stored.
	 */
	private static final String STANCE_KEY = "iceeramen_tactical_stance";
	private static final String STANCE_UNTIL_KEY = "iceeramen_tactical_stance_until";
	/**
	 * The burst end tick keeps the NPC in melee. The re-engage tick gates the start of a new
	 * burst: beginMeleeWindow sets it to Long.MAX_VALUE, and only setStance with a spacing stance
	 * lowers it again.
	 */
	private static final String MELEE_BURST_UNTIL_KEY = "iceeramen_tactical_melee_until";
	private static final String MELEE_REENGAGE_AFTER_KEY = "iceeramen_tactical_melee_reengage_after";
	/**
	 * Written by createSpaceForJutsu with the jutsu id that asked for room; markCast (ranged
	 * branch) and beginMeleeWindow remove it.
	 */
	private static final String PENDING_JUTSU_KEY = "iceeramen_tactical_pending_jutsu";
	/**
	 * Earliest game tick at which tryCloseRangeHop may fire again.
	 */
	private static final String NEXT_HOP_UNTIL_KEY = "iceeramen_tactical_next_hop";
	/**
	 * Holds ASCEND, HOVER or DESCEND while flying; an absent key reads as an empty string, which
	 * tickAerialMovement treats as grounded.
	 */
	private static final String AERIAL_STATE_KEY = "iceeramen_tactical_aerial_state";
	/**
	 * End tick of the current flight window, the earliest tick for the next takeoff, and the phase
	 * number that takeoff schedule was computed under, which rescaleScheduledAerialCooldown
	 * compares against the live phase.
	 */
	private static final String AERIAL_UNTIL_KEY = "iceeramen_tactical_aerial_until";
	private static final String AERIAL_NEXT_KEY = "iceeramen_tactical_aerial_next";
	private static final String AERIAL_NEXT_PHASE_KEY = "iceeramen_tactical_aerial_next_phase";
	/**
	 * Phase number recorded at takeoff; a mismatch with the live phase sends a flying NPC into
	 * descent.
	 */
	private static final String AERIAL_PHASE_KEY = "iceeramen_tactical_aerial_phase";
	/**
	 * Landing point stored as the block centre on X and Z and the floor Y of the chosen cell.
	 */
	private static final String AERIAL_LANDING_X_KEY = "iceeramen_tactical_aerial_landing_x";
	private static final String AERIAL_LANDING_Y_KEY = "iceeramen_tactical_aerial_landing_y";
	private static final String AERIAL_LANDING_Z_KEY = "iceeramen_tactical_aerial_landing_z";
	/**
	 * Hover offset above the floor, and the takeoff floor Y that arena-anchored hovering and arena
	 * column checks measure against.
	 */
	private static final String AERIAL_HEIGHT_KEY = "iceeramen_tactical_aerial_height";
	private static final String AERIAL_BASE_Y_KEY = "iceeramen_tactical_aerial_base_y";
	/**
	 * Stored orbit direction multiplier; a negative value flips the orbit relative to the
	 * UUID-derived side.
	 */
	private static final String AERIAL_SIDE_KEY = "iceeramen_tactical_aerial_side";
	/**
	 * Dash end tick, next allowed dash tick, and the unit direction of the running dash on X and
	 * Z.
	 */
	private static final String AERIAL_DASH_UNTIL_KEY = "iceeramen_tactical_aerial_dash_until";
	private static final String AERIAL_DASH_NEXT_KEY = "iceeramen_tactical_aerial_dash_next";
	private static final String AERIAL_DASH_X_KEY = "iceeramen_tactical_aerial_dash_x";
	private static final String AERIAL_DASH_Z_KEY = "iceeramen_tactical_aerial_dash_z";
	/**
	 * Count of consecutive ticks the target has been looking toward the flier; reset to zero when
	 * a dash is attempted.
	 */
	private static final String AERIAL_AIM_TICKS_KEY = "iceeramen_tactical_aerial_aim_ticks";
	/**
	 * Marks a descent that lands near the target; touchdown then opens a melee burst.
	 */
	private static final String AERIAL_COUNTER_KEY = "iceeramen_tactical_aerial_counter";
	/**
	 * Game tick before which the next fall event has its damage removed.
	 */
	private static final String AERIAL_SOFT_LANDING_KEY = "iceeramen_tactical_aerial_soft_landing";
	/**
	 * Only read here: while it is true, takeoff is refused and clearing aerial state leaves
	 * gravity off.
	 */
	private static final String DUST_BEAM_HOVERING_KEY = "iceeramen_dust_beam_hovering";

	// Old persistent sample keys. Cleared once per entity so existing saves stop
	// carrying abandoned sample state.
	private static final String[] LEGACY_TACTICAL_SAMPLE_KEYS = {
			"iceeramen_tactical_crowd_cache_tick", "iceeramen_tactical_crowd_cache_target",
			"iceeramen_tactical_crowd_cache_value", "iceeramen_tactical_friendly_cache_tick",
			"iceeramen_tactical_friendly_cache_range", "iceeramen_tactical_friendly_cache_value",
			"iceeramen_tactical_separation_cache_tick", "iceeramen_tactical_separation_cache_strength",
			"iceeramen_tactical_separation_cache_x", "iceeramen_tactical_separation_cache_z"
	};
	/**
	 * Values stored under AERIAL_STATE_KEY.
	 */
	private static final String AERIAL_ASCEND = "ASCEND";
	private static final String AERIAL_HOVER = "HOVER";
	private static final String AERIAL_DESCEND = "DESCEND";
	/**
	 * Values stored under STANCE_KEY. Only JUTSU_SPACE, DISENGAGE and FLANK count as spacing
	 * stances in isActiveSpacingStance; MELEE_BURST and REGROUP also leave the melee re-engage
	 * gate untouched in setStance.
	 */
	private static final String STANCE_MELEE = "MELEE_BURST";
	private static final String STANCE_JUTSU_SPACE = "JUTSU_SPACE";
	private static final String STANCE_DISENGAGE = "DISENGAGE";
	private static final String STANCE_FLANK = "FLANK";
	private static final String STANCE_REGROUP = "REGROUP";

	/**
	 * Loadout key and jutsu id that mark a plain melee attack instead of a jutsu.
	 */
	private static final String MELEE_ID = "melee";
	/**
	 * Upper bound for hardStuckRange; moveToJutsuSpace also uses the same 2.85 distance literally
	 * as its hop trigger.
	 */
	private static final double HARD_STUCK_RANGE = 2.85D;
	/**
	 * Crowding is only sampled while the NPC is within this many blocks of its target.
	 */
	private static final double CROWD_SCAN_RANGE = 5.0D;
	/**
	 * A cached sample is reused while fewer than three ticks have passed since it was taken: taken
	 * at tick 100, it serves ticks 100, 101 and 102, and tick 103 rescans.
	 */
	private static final int TACTICAL_SAMPLE_CACHE_TICKS = 3;

	/**
	 * Scratch-only per-mob cache of crowd, friendly and separation samples.
	 * Weak keys plus explicit cleanup on world unload and server stop keep it
	 * from retaining unloaded entities.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, TacticalSampleCache> TACTICAL_SAMPLES = new WeakHashMap<>();
	/**
	 * Longest sub-step when sweeping the bounding box along a flight motion; a 1.0-block motion is
	 * checked at ceil(1.0 / 0.45) = 3 positions.
	 */
	private static final double AERIAL_SWEEP_STEP = 0.45D;
	/**
	 * Within this many blocks of the desired hover Y, vertical motion is zeroed and an ascent
	 * becomes a hover.
	 */
	private static final double AERIAL_VERTICAL_TOLERANCE = 0.24D;
	/**
	 * Touchdown happens once the NPC is this close horizontally to the landing point and no more
	 * than this far above its Y.
	 */
	private static final double AERIAL_LANDING_TOLERANCE = 0.32D;
	/**
	 * A roofed takeoff needs at least two blocks between the landing floor and the highest allowed
	 * feet Y under the ceiling.
	 */
	private static final double AERIAL_MIN_ROOFED_CLEARANCE = 2.0D;
	/**
	 * Extra space kept between the head and the underside of a ceiling block.
	 */
	private static final double AERIAL_CEILING_GAP = 0.35D;
	/**
	 * Arena steering projects the per-tick horizontal motion this many ticks ahead before checking
	 * the column there.
	 */
	private static final double AERIAL_STEER_LOOKAHEAD_TICKS = 8.0D;
	/**
	 * Length of the fall-damage waiver after flight ends in mid-air; at 20 ticks per second this
	 * is five seconds.
	 */
	private static final int AERIAL_SOFT_LANDING_TICKS = 100;

	/**
	 * Only static members; no instances are made.
	 */
	private NpcTacticalSpacingController() {
	}

	/**
	 * Answers whether the NPC's ordinary melee goal should run this tick. Systems with their own
	 * movement are checked first, then pure-melee loadouts, then target, flight and stance state,
	 * and finally distance, where it may start a melee burst as a side effect.
	 */
	public static boolean shouldUseMeleeGoal(ShinobiNpcEntity.CustomEntity npc) {
		if (SageBossCombatRuntime.owns(npc)) {
			// Sage bosses run their own movement; this controller steps back.
			return false;
		}
		if (TayuyaHideAndPlay.ownsMovement(npc)) {
			// Tayuya's hide-and-play routine owns her movement.
			return false;
		}
		if (ExplosiveTagEntities.isDrillInstructor(npc)) {
			return false;
		}
		if (EmsUchihaTacticalMovementController.isEmsBoss(npc)) {
			// The EMS Uchiha boss takes its answer from its dedicated movement controller, so none
			// of the spacing logic below applies to it.
			return EmsUchihaTacticalMovementController.shouldUseMeleeGoal(npc);
		}
		if (!isTacticalCombatant(npc)) {
			// Non-tactical NPCs keep their ordinary melee goal.
			return true;
		}

		ShinobiNpcTemplate template = npc.getTemplate();
		if (template == null || !hasNonMeleeJutsu(activeLoadout(npc, template))) {
			// A pure melee foe has nowhere to disengage to; closing the
			// distance is its entire plan.
			return true;
		}

		// Without a live target the melee goal is switched off rather than left to chase nothing.
		LivingEntity target = npc.func_70638_az();
		if (target == null || !target.func_70089_S()) {
			return false;
		}

		// While flying, the aerial routine owns movement and the ground melee goal must not fight
		// it.
		if (isAerialMovementActive(npc)) {
			return false;
		}

		long now = gameTime(npc);
		CompoundNBT data = npc.getPersistentData();
		// Checked before the stance test so a pressure target is always fought in melee, even in
		// the middle of a spacing stance.
		if (isPressureAllyTarget(npc, target)) {
			return true;
		}
		if (isActiveSpacingStance(data, now)) {
			return false;
		}
		// A running burst keeps the melee goal active until its end tick.
		if (data.func_74763_f(MELEE_BURST_UNTIL_KEY) > now) {
			return true;
		}

		double retreatRange = retreatInsideRange(npc);
		if (npc.func_70068_e(target) <= retreatRange * retreatRange) {
			// Inside the retreat band a melee burst starts once re-engagement
			// is allowed.
			return beginMeleeWindowIfReady(npc, data, now);
		}

		// Outside the retreat band the melee goal still runs, letting the NPC close in until it
		// reaches the band.
		return true;
	}

	/**
	 * True only when the jutsu reports the target too close, the target is not a pressure target,
	 * and no melee window holds the NPC. Crowding forces spacing. The melee-window check can
	 * itself start a new burst, which then makes this return false.
	 */
	public static boolean shouldCreateSpaceForJutsu(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			NpcJutsuDefinition definition) {
		if (!isTacticalCombatant(npc) || target == null || definition == null) {
			return false;
		}
		if (!definition.isTooClose(npc, target)) {
			return false;
		}
		if (isPressureAllyTarget(npc, target)) {
			return false;
		}
		// Crowding is sampled once here and handed on so the melee check does not rescan.
		return !shouldStayInMeleeWindow(npc, target, isCrowdedAtTarget(npc, target));
	}

	/**
	 * Starts or refreshes a JUTSU_SPACE stance and steers to a distance suited to the given jutsu,
	 * with hopping allowed. Returns false without moving whenever shouldCreateSpaceForJutsu
	 * refuses.
	 */
	public static boolean createSpaceForJutsu(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			NpcJutsuDefinition definition) {
		if (!shouldCreateSpaceForJutsu(npc, target, definition)) {
			return false;
		}

		CompoundNBT data = npc.getPersistentData();
		// Evaluated before setStance overwrites the stance, so an urgent repath is only requested
		// on the tick the NPC first enters JUTSU_SPACE and not on each refresh during it.
		boolean enteringSpacingStance = !isActiveSpacingStance(data, gameTime(npc))
				|| !STANCE_JUTSU_SPACE.equals(data.func_74779_i(STANCE_KEY));
		// Records which jutsu asked for space.
		data.func_74778_a(PENDING_JUTSU_KEY, definition.getId());
		setStance(npc, STANCE_JUTSU_SPACE, spacingWindowTicks(npc));
		moveToJutsuSpace(npc, target, desiredJutsuRange(npc, definition), movementSpeed(npc, 1.22D), true,
				enteringSpacingStance);
		return true;
	}

	/**
	 * Used when no jutsu could be cast: if the NPC is inside the retreat band or crowded, and no
	 * melee window holds it, it starts a DISENGAGE stance toward its preferred jutsu distance.
	 * Hopping and urgent repath are always requested here.
	 */
	public static boolean recoverWhenNoJutsu(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			List<String> loadout) {
		if (!isTacticalCombatant(npc) || target == null || !hasNonMeleeJutsu(loadout)) {
			return false;
		}
		if (isPressureAllyTarget(npc, target)) {
			return false;
		}

		double distanceSq = npc.func_70068_e(target);
		boolean crowded = isCrowdedAtTarget(npc, target);
		double retreatRange = retreatInsideRange(npc);
		if (distanceSq > retreatRange * retreatRange && !crowded) {
			return false;
		}
		if (shouldStayInMeleeWindow(npc, target, crowded)) {
			return false;
		}

		// setStance also raises the melee re-engage gate to the stance's end tick.
		setStance(npc, STANCE_DISENGAGE, spacingWindowTicks(npc));
		moveToJutsuSpace(npc, target, preferredJutsuSpace(npc), movementSpeed(npc, 1.18D), true, true);
		return true;
	}

	/**
	 * Keeps an active spacing stance going, or starts a disengage when the NPC
	 * is too close or crowded, while it has jutsu in its loadout.
	 */
	public static void maintainRecoveryMovement(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			List<String> loadout) {
		// Keeps disengage movement going between casts. Unlike applyCombatMovement it needs a
		// jutsu in the loadout, yields silently during flight or a melee burst, and uses fixed
		// speed bases instead of a caller speed.
		if (!isTacticalCombatant(npc) || target == null || !hasNonMeleeJutsu(loadout)) {
			return;
		}
		if (isAerialMovementActive(npc)) {
			return;
		}
		long now = gameTime(npc);
		CompoundNBT data = npc.getPersistentData();
		// A pressure target or a running melee burst means the NPC should stay engaged, so no
		// spacing movement is issued.
		if (isPressureAllyTarget(npc, target) || data.func_74763_f(MELEE_BURST_UNTIL_KEY) > now) {
			return;
		}
		double distanceSq = npc.func_70068_e(target);
		boolean crowded = isCrowdedAtTarget(npc, target);
		double maximumSpace = maximumJutsuSpace(npc);
		double retreatRange = retreatInsideRange(npc);
		// An active stance either orbits, once within the maximum jutsu distance, or keeps walking
		// back to the preferred distance without hopping or urgent repaths.
		if (isActiveSpacingStance(data, now)) {
			if (distanceSq <= maximumSpace * maximumSpace) {
				orbitAtRange(npc, target, movementSpeed(npc, 1.06D));
			} else {
				moveToJutsuSpace(npc, target, preferredJutsuSpace(npc), movementSpeed(npc, 1.12D), false, false);
			}
		} else if ((distanceSq <= retreatRange * retreatRange || crowded)
				&& !shouldStayInMeleeWindow(npc, target, crowded)) {
			setStance(npc, STANCE_DISENGAGE, spacingWindowTicks(npc));
			// With default profiles, retreatInsideRange is 4.15, so hardStuckRange is min(2.85,
			// max(1.25, 4.15 × 0.69 = 2.8635)) = 2.85; hopping is then allowed only inside 2.85
			// blocks.
			boolean hardStuck = distanceSq <= hardStuckRange(npc) * hardStuckRange(npc);
			moveToJutsuSpace(npc, target, preferredJutsuSpace(npc), movementSpeed(npc, 1.16D), hardStuck, true);
		}
	}

	/**
	 * Returns true when this controller issued the tick's movement, telling the caller to skip its
	 * own pursuit. During flight it returns true without moving, since tickAerialMovement drives
	 * motion then.
	 */
	public static boolean applyCombatMovement(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double baseSpeed) {
		if (!isTacticalCombatant(npc) || target == null) {
			return false;
		}
		if (isAerialMovementActive(npc)) {
			return true;
		}

		// Returning false lets the caller's ordinary pursuit run against a pressure target.
		if (isPressureAllyTarget(npc, target)) {
			return false;
		}

		long now = gameTime(npc);
		CompoundNBT data = npc.getPersistentData();
		double distanceSq = npc.func_70068_e(target);
		boolean crowded = isCrowdedAtTarget(npc, target);
		double maximumSpace = maximumJutsuSpace(npc);
		double retreatRange = retreatInsideRange(npc);

		if (isActiveSpacingStance(data, now)) {
			// Active spacing stances always return true, whether orbiting or still walking out.
			if (distanceSq <= maximumSpace * maximumSpace) {
				// Already inside the jutsu lane: orbit instead of retreating
				// further.
				orbitAtRange(npc, target, movementSpeed(npc, baseSpeed * 0.94D));
			} else {
				moveToJutsuSpace(npc, target, preferredJutsuSpace(npc), movementSpeed(npc, baseSpeed), false, false);
			}
			return true;
		}
		// Outside the retreat band and not crowded, the caller keeps control.
		if (!(distanceSq <= retreatRange * retreatRange || crowded)) {
			return false;
		}
		if (shouldStayInMeleeWindow(npc, target, crowded)) {
			return false;
		}

		setStance(npc, STANCE_DISENGAGE, spacingWindowTicks(npc));
		boolean hardStuck = distanceSq <= hardStuckRange(npc) * hardStuckRange(npc);
		moveToJutsuSpace(npc, target, preferredJutsuSpace(npc), movementSpeed(npc, baseSpeed), hardStuck, true);
		return true;
	}

	/**
	 * Holds formation around a leader in a REGROUP stance, which lasts 16 ticks and does not touch
	 * the melee re-engage gate. Squared distance above 64 (over 8 blocks) navigates to the leader;
	 * under 9 (within 3 blocks), or with a stacking neighbour within 2.8, it steps aside; between
	 * 3 and 8 blocks it returns false and issues no movement.
	 */
	public static boolean applyRegroupMovement(ShinobiNpcEntity.CustomEntity npc, LivingEntity leader, double baseSpeed) {
		if (npc == null || leader == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		setStance(npc, STANCE_REGROUP, 16);
		double distanceSq = npc.func_70068_e(leader);
		if (distanceSq > 64.0D) {
			NpcNavigationThrottle.moveToEntity(npc, leader, baseSpeed, false);
			return true;
		}
		if (distanceSq < 9.0D || hasNearbyFriendly(npc, 2.8D)) {
			// Points from the leader to the NPC; if they share a spot, the UUID-derived fallback
			// direction keeps the result stable.
			Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(leader.func_213303_ch()));
			if (away.func_189985_c() < 0.001D) {
				away = fallbackDirection(npc);
			}
			// Rotates the away vector 90 degrees about the vertical axis to get a sideways
			// direction.
			Vector3d side = new Vector3d(-away.field_72449_c, 0.0D, away.field_72450_a);
			// Target point: 4.8 blocks out from the leader along the away direction, shifted 1.6
			// blocks to the NPC's fixed side. Example: the leader at the origin with the NPC due
			// east and a side sign of +1 gives a point 4.8 east and 1.6 to the south.
			Vector3d destination = leader.func_213303_ch().func_178787_e(away.func_72432_b().func_186678_a(4.8D))
					.func_178787_e(side.func_186678_a(sideSign(npc) * 1.6D));
			NpcNavigationThrottle.moveToPosition(npc, destination, baseSpeed * 0.9D, false);
			return true;
		}
		return false;
	}

	/**
	 * Called after a cast to set what follows. A melee-like cast (id melee, or a max range of 5.25
	 * or less with a min range of zero or less) opens a melee burst; any other cast drops the
	 * pending jutsu and starts a JUTSU_SPACE stance. Example: recoveryTicks 30 asks for 54 melee
	 * ticks or 38 ranged ticks before the profile bounds are applied.
	 */
	public static void markCast(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition, int recoveryTicks) {
		if (!isTacticalCombatant(npc) || definition == null) {
			return;
		}
		long now = gameTime(npc);
		CompoundNBT data = npc.getPersistentData();
		if (MELEE_ID.equals(definition.getId())
				|| (definition.getMaxRange() <= 5.25D && definition.getMinRange() <= 0.0D)) {
			// beginMeleeWindow also raises the value to at least meleeWindowMin, and it sets the
			// re-engage gate to Long.MAX_VALUE.
			beginMeleeWindow(npc, data, now,
					MathHelper.func_76125_a(recoveryTicks + 24, meleeWindowMin(npc), meleeWindowMax(npc)));
		} else {
			data.func_82580_o(PENDING_JUTSU_KEY);
			setStance(npc, STANCE_JUTSU_SPACE,
					MathHelper.func_76125_a(recoveryTicks + 8, rangedWindowMin(npc), rangedWindowMax(npc)));
		}
	}

	/**
	 * Drives the aerial window: schedules takeoff, then ascends, hovers and
	 * descends. Returns true while it owns this tick's movement.
	 */
	public static boolean tickAerialMovement(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// Dead, removed or non-server NPCs get no aerial handling and keep any stored state
		// untouched.
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || npc.field_70128_L || !npc.func_70089_S()) {
			return false;
		}
		// Losing the aerial profile mid-flight clears the state and restores gravity, so the NPC
		// falls back under normal physics.
		NpcAerialCombatProfile aerial = aerialProfile(npc);
		if (aerial == null) {
			clearAerialState(npc, true);
			return false;
		}

		CompoundNBT data = npc.getPersistentData();
		long now = gameTime(npc);
		// An empty state means grounded; the block below decides whether this tick takes off, and
		// on takeoff it falls through into the ascent logic on the same tick.
		String state = data.func_74779_i(AERIAL_STATE_KEY);
		if (state.isEmpty()) {
			if (!aerial.fliesInPhase(activePhaseNumber(npc))) {
				if (data.func_74764_b(AERIAL_NEXT_KEY)) {
					// Not a flying phase: drop any pending takeoff schedule.
					data.func_82580_o(AERIAL_NEXT_KEY);
					data.func_82580_o(AERIAL_NEXT_PHASE_KEY);
				}
				return false;
			}
			// A stored next tick of zero or less means nothing is scheduled yet. Scheduling
			// returns false, so the first takeoff always happens on a later tick.
			if (data.func_74763_f(AERIAL_NEXT_KEY) <= 0L) {
				if (aerial.hasTakeoffDelay()) {
					scheduleTakeoff(npc, aerial, now);
				} else {
					scheduleNextAerialWindow(npc, aerial, now);
				}
				return false;
			}
			// Converts the remaining cooldown when the phase changed since it was scheduled.
			rescaleScheduledAerialCooldown(npc, aerial, now);
			if (data.func_74763_f(AERIAL_NEXT_KEY) > now || target == null || !target.func_70089_S()
					|| !npc.func_233570_aj_() || data.func_74767_n(DUST_BEAM_HOVERING_KEY)) {
				// Take off only after the cooldown, with a live target, from
				// the ground, and never during a dust beam hover.
				return false;
			}
			// A failed takeoff (no landing cell, too low a ceiling, or a blocked climb) waits out
			// a full new cooldown instead of retrying every tick.
			if (!beginAerialWindow(npc, aerial, now)) {
				scheduleNextAerialWindow(npc, aerial, now);
				return false;
			}
			state = AERIAL_ASCEND;
		}

		if (target == null || !target.func_70089_S()) {
			// A dead, vanished, or missing target must not trap a mid-air NPC in
			// perpetual hover.
			beginAerialDescent(npc);
			state = AERIAL_DESCEND;
		}

		// Any phase change since takeoff forces a landing unless one is already under way.
		int phase = activePhaseNumber(npc);
		if (data.func_74762_e(AERIAL_PHASE_KEY) != phase && !AERIAL_DESCEND.equals(state)) {
			// The phase changed mid-flight: land first.
			beginAerialDescent(npc);
			state = AERIAL_DESCEND;
		}
		// When the window ends, a profile that lands near the target descends beside a live target
		// and marks the landing as a counter; otherwise it lands near where it is.
		if (now >= data.func_74763_f(AERIAL_UNTIL_KEY) && !AERIAL_DESCEND.equals(state)) {
			if (aerial.landsNearTarget() && target != null && target.func_70089_S()) {
				beginAerialDescentNear(npc, target, aerial);
			} else {
				beginAerialDescent(npc);
			}
			state = AERIAL_DESCEND;
		}

		// Done every aerial tick, including descent: ground navigation is stopped and the gravity
		// flag kept off, so path following cannot pull the flier down.
		npc.func_70661_as().func_75499_g();
		npc.func_189654_d(true);
		npc.field_70143_R = 0.0F;

		// beginAerialDescent may already have cleared the state when no landing cell existed;
		// tickAerialDescent then finds no landing keys, clears again and returns false.
		if (AERIAL_DESCEND.equals(state)) {
			return tickAerialDescent(npc, aerial, target);
		}
		return tickAerialHover(npc, target, aerial, AERIAL_ASCEND.equals(state));
	}

	/**
	 * Only the three stored state names count as flying; an absent key or any other string counts
	 * as grounded.
	 */
	public static boolean isAerialMovementActive(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null) {
			return false;
		}
		String state = npc.getPersistentData().func_74779_i(AERIAL_STATE_KEY);
		return AERIAL_ASCEND.equals(state) || AERIAL_HOVER.equals(state) || AERIAL_DESCEND.equals(state);
	}

	/**
	 * Starts a controlled descent to a safe floor cell near the NPC. Without
	 * one, the aerial state is cleared and gravity restored.
	 */
	public static void beginAerialDescent(ShinobiNpcEntity.CustomEntity npc) {
		// Does nothing unless the NPC is flying. The counter flag is cleared, so a landing begun
		// here never opens a melee burst.
		if (npc == null || !isAerialMovementActive(npc)) {
			return;
		}
		BlockPos landing = findSafeAerialLanding(npc);
		if (landing == null) {
			clearAerialState(npc, true);
			return;
		}
		CompoundNBT data = npc.getPersistentData();
		data.func_74778_a(AERIAL_STATE_KEY, AERIAL_DESCEND);
		data.func_82580_o(AERIAL_COUNTER_KEY);
		data.func_74780_a(AERIAL_LANDING_X_KEY, landing.func_177958_n() + 0.5D);
		data.func_74780_a(AERIAL_LANDING_Y_KEY, landing.func_177956_o());
		data.func_74780_a(AERIAL_LANDING_Z_KEY, landing.func_177952_p() + 0.5D);
	}

	/**
	 * Descends to a safe floor cell near the target and marks the landing as a
	 * counter, so a melee burst follows on touchdown.
	 */
	private static void beginAerialDescentNear(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			NpcAerialCombatProfile aerial) {
		// Without a cell near the target, it falls back to an ordinary descent near the NPC.
		BlockPos landing = findSafeLandingNear(npc, target, aerial.getLandNearTargetDistance());
		if (landing == null) {
			beginAerialDescent(npc);
			return;
		}
		CompoundNBT data = npc.getPersistentData();
		data.func_74778_a(AERIAL_STATE_KEY, AERIAL_DESCEND);
		data.func_74757_a(AERIAL_COUNTER_KEY, true);
		data.func_74780_a(AERIAL_LANDING_X_KEY, landing.func_177958_n() + 0.5D);
		data.func_74780_a(AERIAL_LANDING_Y_KEY, landing.func_177956_o());
		data.func_74780_a(AERIAL_LANDING_Z_KEY, landing.func_177952_p() + 0.5D);
	}

	/**
	 * Server side only. The first fall event after flight consumes the waiver whether or not it is
	 * still valid. Example: flight cleared at tick 1000 stores 1100; a fall at tick 1080 takes no
	 * damage, while a fall at tick 1150 takes normal damage and also removes the key.
	 */
	@SubscribeEvent
	public static void onLivingFall(LivingFallEvent event) {
		if (!(event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity)
				|| event.getEntityLiving().field_70170_p == null
				|| event.getEntityLiving().field_70170_p.func_201670_d()) {
			return;
		}
		CompoundNBT data = event.getEntityLiving().getPersistentData();
		if (!data.func_74764_b(AERIAL_SOFT_LANDING_KEY)) {
			return;
		}
		long until = data.func_74763_f(AERIAL_SOFT_LANDING_KEY);
		data.func_82580_o(AERIAL_SOFT_LANDING_KEY);
		if (event.getEntityLiving().field_70170_p.func_82737_E() <= until) {
			event.setDamageMultiplier(0.0F);
		}
	}

	/**
	 * Ends any aerial window and restores gravity.
	 */
	public static void cancelAerialMovement(ShinobiNpcEntity.CustomEntity npc) {
		// Restores gravity and, when the NPC was flying and is still off the ground, arms the
		// fall-damage waiver.
		clearAerialState(npc, true);
	}

	/**
	 * Clears flight state but leaves gravity as it is and arms no waiver, so another system's
	 * hover can take over without the NPC dropping.
	 */
	public static void suspendAerialMovementForExternalHover(ShinobiNpcEntity.CustomEntity npc) {
		clearAerialState(npc, false);
	}

	/**
	 * True only on the server, outside the two jonin investigation and rescue encounters, for an
	 * NPC whose active phase loadout is non-empty. A loadout holding only the melee key still
	 * qualifies; callers use hasNonMeleeJutsu to tell those apart.
	 */
	public static boolean isTacticalCombatant(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.func_201670_d()) {
			return false;
		}
		String encounter = npc.getEncounterType();
		if ("jonin_investigation".equals(encounter)
				|| "jonin_rescue_comrade".equals(encounter)) {
			// Jonin investigation and rescue encounters are left out of
			// tactical spacing.
			return false;
		}
		ShinobiNpcTemplate template = npc.getTemplate();
		List<String> loadout = template == null ? null : activeLoadout(npc, template);
		return loadout != null && !loadout.isEmpty();
	}

	/**
	 * True when at least one loadout key is neither null nor the melee id and is found in
	 * NpcJutsuRegistry.
	 */
	private static boolean hasNonMeleeJutsu(List<String> loadout) {
		if (loadout == null) {
			return false;
		}
		for (String key : loadout) {
			if (key != null && !MELEE_ID.equals(key) && NpcJutsuRegistry.find(key) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Crowding and active spacing stances always forbid melee; a running burst keeps it. Otherwise
	 * a burst is started here, as a side effect, when the target is inside the retreat band and
	 * the re-engage gate has passed.
	 */
	private static boolean shouldStayInMeleeWindow(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			boolean crowded) {
		if (npc == null || target == null || crowded) {
			return false;
		}

		long now = gameTime(npc);
		CompoundNBT data = npc.getPersistentData();
		if (isActiveSpacingStance(data, now)) {
			return false;
		}
		if (data.func_74763_f(MELEE_BURST_UNTIL_KEY) > now) {
			return true;
		}

		// A new melee burst is only earned inside the retreat band, never
		// from range.
		double retreatRange = retreatInsideRange(npc);
		return npc.func_70068_e(target) <= retreatRange * retreatRange && beginMeleeWindowIfReady(npc, data, now);
	}

	/**
	 * The gate is passed once the current tick reaches the stored re-engage tick. The burst length
	 * is uniform and inclusive: with the defaults 45 and 75 it is 45 + nextInt(31), so 45 to 75
	 * ticks. A profile maximum below its minimum makes nextInt throw IllegalArgumentException.
	 */
	private static boolean beginMeleeWindowIfReady(ShinobiNpcEntity.CustomEntity npc, CompoundNBT data, long now) {
		if (npc == null || data == null || data.func_74763_f(MELEE_REENGAGE_AFTER_KEY) > now) {
			return false;
		}
		int minimum = meleeWindowMin(npc);
		int maximum = meleeWindowMax(npc);
		beginMeleeWindow(npc, data, now, minimum + npc.func_70681_au().nextInt(maximum - minimum + 1));
		return true;
	}

	/**
	 * Also switches the stance to MELEE_BURST, which makes isActiveSpacingStance false at once.
	 * Setting the re-engage tick to Long.MAX_VALUE means no new burst can start after this one
	 * ends until a spacing stance lowers the gate.
	 */
	private static void beginMeleeWindow(ShinobiNpcEntity.CustomEntity npc, CompoundNBT data, long now, int ticks) {
		if (npc == null || data == null) {
			return;
		}
		int duration = Math.max(meleeWindowMin(npc), ticks);
		data.func_74772_a(MELEE_BURST_UNTIL_KEY, now + duration);
		data.func_74772_a(MELEE_REENGAGE_AFTER_KEY, Long.MAX_VALUE);
		data.func_82580_o(PENDING_JUTSU_KEY);
		data.func_74778_a(STANCE_KEY, STANCE_MELEE);
		data.func_74772_a(STANCE_UNTIL_KEY, now + duration);
	}

	/**
	 * The expiry tick is checked before the name.
	 */
	private static boolean isActiveSpacingStance(CompoundNBT data, long now) {
		if (data == null || data.func_74763_f(STANCE_UNTIL_KEY) <= now) {
			return false;
		}
		String stance = data.func_74779_i(STANCE_KEY);
		return STANCE_JUTSU_SPACE.equals(stance) || STANCE_DISENGAGE.equals(stance) || STANCE_FLANK.equals(stance);
	}

	/**
	 * True for a story NPC that is not itself a jonin ally but is targeting a shinobi NPC that is
	 * a jonin ally; such fights skip spacing and stay in melee.
	 */
	private static boolean isPressureAllyTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (npc == null || !(target instanceof ShinobiNpcEntity.CustomEntity)) {
			return false;
		}
		ShinobiNpcEntity.CustomEntity targetNpc = (ShinobiNpcEntity.CustomEntity) target;
		return JoninTrialStorySystem.isStoryNpc(npc)
				&& !JoninTrialStorySystem.isJoninAlly(npc)
				&& JoninTrialStorySystem.isJoninAlly(targetNpc);
	}

	/**
	 * Destination is the target's position plus the away direction times desiredRange, plus a
	 * sideways offset, plus separation from nearby friends. The sideways amount comes from the
	 * UUID's low bits: 2.2 + (|bits| mod 30) / 30, so a remainder of 15 gives 2.7 blocks. Each NPC
	 * therefore keeps its own lane, and the same call repeated gives the same point.
	 */
	private static void moveToJutsuSpace(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double desiredRange,
			double speed, boolean allowHop, boolean urgentRepath) {
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return;
		}
		if (isAerialMovementActive(npc)) {
			return;
		}

		NpcAimHelper.aimAtTarget(npc, target);
		Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(target.func_213303_ch()));
		if (away.func_189985_c() < 0.001D) {
			away = fallbackDirection(npc);
		}
		away = away.func_72432_b();
		Vector3d side = new Vector3d(-away.field_72449_c, 0.0D, away.field_72450_a).func_186678_a(sideSign(npc));
		Vector3d separation = separationOffset(npc, 2.6D);
		double sideAmount = 2.2D + (Math.abs(npc.func_110124_au().getLeastSignificantBits()) % 30L) / 30.0D;
		Vector3d destination = target.func_213303_ch().func_178787_e(away.func_186678_a(desiredRange))
				.func_178787_e(side.func_186678_a(sideAmount)).func_178787_e(separation);
		NpcNavigationThrottle.moveToPosition(npc, destination, speed, urgentRepath);

		// The hop pushes mostly away from the target with a slight sideways lean.
		if (allowHop && npc.func_70068_e(target) <= 2.85D * 2.85D) {
			tryCloseRangeHop(npc, away.func_178787_e(side.func_186678_a(0.35D)));
		}
	}

	/**
	 * Aims at a point at the preferred jutsu distance, shifted 3.4 blocks sideways, with a weaker
	 * separation strength than moveToJutsuSpace. Because the away direction is recomputed each
	 * tick, repeated calls carry the NPC around the target.
	 */
	private static void orbitAtRange(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double speed) {
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return;
		}
		if (isAerialMovementActive(npc)) {
			return;
		}
		NpcAimHelper.aimAtTarget(npc, target);
		Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(target.func_213303_ch()));
		if (away.func_189985_c() < 0.001D) {
			away = fallbackDirection(npc);
		}
		away = away.func_72432_b();
		Vector3d side = new Vector3d(-away.field_72449_c, 0.0D, away.field_72450_a).func_186678_a(sideSign(npc));
		Vector3d destination = target.func_213303_ch().func_178787_e(away.func_186678_a(preferredJutsuSpace(npc)))
				.func_178787_e(side.func_186678_a(3.4D)).func_178787_e(separationOffset(npc, 1.8D));
		NpcNavigationThrottle.moveToPosition(npc, destination, speed, false);
	}

	/**
	 * Only from the ground and only once the hop cooldown has passed. The new velocity keeps 20%
	 * of the current horizontal velocity and adds 0.82 along the push with 0.42 upward; for the
	 * EMS Uchiha boss these become 1.23 and 0.63. The next hop is delayed by a random number of
	 * ticks between the profile's minimum and maximum, inclusive.
	 */
	private static void tryCloseRangeHop(ShinobiNpcEntity.CustomEntity npc, Vector3d direction) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_233570_aj_()) {
			return;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		long now = world.func_82737_E();
		CompoundNBT data = npc.getPersistentData();
		if (data.func_74763_f(NEXT_HOP_UNTIL_KEY) > now) {
			return;
		}
		Vector3d push = horizontal(direction);
		if (push.func_189985_c() < 0.001D) {
			push = fallbackDirection(npc);
		}
		push = push.func_72432_b();
		Vector3d current = npc.func_213322_ci();
		// The EMS Uchiha boss gets a stronger hop.
		double directScale = isEmsUchiha(npc) ? 1.5D : 1.0D;
		npc.func_213293_j(current.field_72450_a * 0.2D + push.field_72450_a * 0.82D * directScale,
				0.42D * directScale, current.field_72449_c * 0.2D + push.field_72449_c * 0.82D * directScale);
		npc.field_70133_I = true;
		npc.field_70143_R = 0.0F;
		int minimum = hopCooldownMin(npc);
		int maximum = hopCooldownMax(npc);
		data.func_74772_a(NEXT_HOP_UNTIL_KEY, now + minimum + npc.func_70681_au().nextInt(maximum - minimum + 1));
	}

	/**
	 * Example with the default preferred distance 8.4 and a jutsu ranged 3 to 10: desired =
	 * max(8.4, 3 + 2.2) = 8.4; upper bound = max(3.75, min(12.5, 10 − 1)) = 9.0; lower bound 3.75.
	 * The upper bound can never fall below the lower, because both start from min range + 0.75.
	 */
	private static double desiredJutsuRange(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition) {
		if (definition == null) {
			return preferredJutsuSpace(npc);
		}
		double desired = Math.max(preferredJutsuSpace(npc), definition.getMinRange() + 2.2D);
		double max = Math.max(definition.getMinRange() + 0.75D,
				Math.min(maximumJutsuSpace(npc), definition.getMaxRange() - 1.0D));
		return MathHelper.func_151237_a(desired, definition.getMinRange() + 0.75D, max);
	}

	/**
	 * Random stance length between the ranged window bounds, inclusive; defaults give 25 to 45
	 * ticks.
	 */
	private static int spacingWindowTicks(ShinobiNpcEntity.CustomEntity npc) {
		int minimum = rangedWindowMin(npc);
		int maximum = rangedWindowMax(npc);
		return minimum + (npc == null ? 0 : npc.func_70681_au().nextInt(maximum - minimum + 1));
	}

	/**
	 * Counts stacking-eligible NPCs around the target's box grown by 3.8 that either target the
	 * same entity or stand within 3.5 blocks of it. One such NPC is enough to count as crowded.
	 * The cached answer is reused only for the same target entity id.
	 */
	private static boolean isCrowdedAtTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return false;
		}

		if (npc.func_70068_e(target) > CROWD_SCAN_RANGE * CROWD_SCAN_RANGE) {
			// Beyond five blocks crowding at the target does not matter.
			return false;
		}

		// Results are cached for a few ticks so repeated checks within one AI
		// update do not rescan the area.
		long now = gameTime(npc);
		TacticalSampleCache cache = tacticalSamples(npc);
		if (isFreshSample(now, cache.crowdTick) && cache.crowdTargetId == target.func_145782_y()) {
			return cache.crowded;
		}

		int closeFriends = 0;
		AxisAlignedBB box = target.func_174813_aQ().func_186662_g(3.8D);
		for (ShinobiNpcEntity.CustomEntity other : ((ServerWorld) npc.field_70170_p)
				.func_225316_b(ShinobiNpcEntity.CustomEntity.class, box, null)) {
			if (other == npc || !other.func_70089_S() || !shouldAvoidStacking(npc, other)) {
				continue;
			}
			LivingEntity otherTarget = other.func_70638_az();
			if (otherTarget == target || other.func_70068_e(target) <= 3.5D * 3.5D) {
				closeFriends++;
			}
		}
		boolean crowded = closeFriends > 0;

		cache.crowdTick = now;
		cache.crowdTargetId = target.func_145782_y();
		cache.crowded = crowded;
		return crowded;
	}

	/**
	 * The range is cached in hundredths, so 2.8 is keyed as 280; a call with a different range
	 * rescans. The scan stops at the first eligible neighbour.
	 */
	private static boolean hasNearbyFriendly(ShinobiNpcEntity.CustomEntity npc, double range) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		long now = gameTime(npc);
		int rangeKey = (int) Math.round(range * 100.0D);
		TacticalSampleCache cache = tacticalSamples(npc);
		if (isFreshSample(now, cache.friendlyTick) && cache.friendlyRangeKey == rangeKey) {
			return cache.hasFriendly;
		}

		AxisAlignedBB box = npc.func_174813_aQ().func_186662_g(range);
		for (ShinobiNpcEntity.CustomEntity other : ((ServerWorld) npc.field_70170_p)
				.func_225316_b(ShinobiNpcEntity.CustomEntity.class, box, null)) {
			if (other == npc || !other.func_70089_S() || !shouldAvoidStacking(npc, other)) {
				continue;
			}
			cache.friendlyTick = now;
			cache.friendlyRangeKey = rangeKey;
			cache.hasFriendly = true;
			return true;
		}
		cache.friendlyTick = now;
		cache.friendlyRangeKey = rangeKey;
		cache.hasFriendly = false;
		return false;
	}

	/**
	 * Each eligible neighbour within a horizontal squared distance of 14.5 adds a push away from
	 * it of strength / squaredDistance, with the squared distance floored at 0.35. Example:
	 * strength 2.6 and a neighbour 1.5 blocks away give 2.6 / 2.25 ≈ 1.16. A sum longer than 2
	 * blocks is scaled down to length 2. Cached per strength, keyed in hundredths.
	 */
	private static Vector3d separationOffset(ShinobiNpcEntity.CustomEntity npc, double strength) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return Vector3d.field_186680_a;
		}
		long now = gameTime(npc);
		int strengthKey = (int) Math.round(strength * 100.0D);
		TacticalSampleCache cache = tacticalSamples(npc);
		if (isFreshSample(now, cache.separationTick) && cache.separationStrengthKey == strengthKey) {
			return cache.separation;
		}

		Vector3d offset = Vector3d.field_186680_a;
		AxisAlignedBB box = npc.func_174813_aQ().func_186662_g(3.8D);
		for (ShinobiNpcEntity.CustomEntity other : ((ServerWorld) npc.field_70170_p)
				.func_225316_b(ShinobiNpcEntity.CustomEntity.class, box, null)) {
			if (other == npc || !other.func_70089_S() || !shouldAvoidStacking(npc, other)) {
				continue;
			}
			Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(other.func_213303_ch()));
			double distanceSq = Math.max(0.35D, away.func_189985_c());
			if (distanceSq <= 14.5D && away.func_189985_c() > 0.001D) {
				offset = offset.func_178787_e(away.func_72432_b().func_186678_a(strength / distanceSq));
			}
		}
		Vector3d result = offset.func_189985_c() > 4.0D ? offset.func_72432_b().func_186678_a(2.0D) : offset;
		cache.separationTick = now;
		cache.separationStrengthKey = strengthKey;
		cache.separation = result;
		return result;
	}

	/**
	 * The first lookup for an entity also strips the old sample keys from its NBT. Since cache
	 * entries are dropped on world unload, this can run again later for the same entity, which
	 * only repeats the removal.
	 */
	private static TacticalSampleCache tacticalSamples(ShinobiNpcEntity.CustomEntity npc) {
		TacticalSampleCache cache = TACTICAL_SAMPLES.get(npc);
		if (cache == null) {
			removeLegacyTacticalSampleData(npc.getPersistentData());
			cache = new TacticalSampleCache();
			TACTICAL_SAMPLES.put(npc, cache);
		}
		return cache;
	}

	private static void removeLegacyTacticalSampleData(CompoundNBT data) {
		for (String key : LEGACY_TACTICAL_SAMPLE_KEYS) {
			data.func_82580_o(key);
		}
	}

	/**
	 * Drops the cache entries of entities that belong to the unloading server world, plus any
	 * entries whose key is already gone.
	 */
	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (!(event.getWorld() instanceof ServerWorld)) {
			return;
		}
		TACTICAL_SAMPLES.entrySet().removeIf(entry -> entry.getKey() == null
				|| entry.getKey().field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		TACTICAL_SAMPLES.clear();
	}

	/**
	 * Long.MIN_VALUE marks a slot never sampled. A sample time later than now, as after game time
	 * moves backward, counts as stale.
	 */
	private static boolean isFreshSample(long now, long sampledAt) {
		return sampledAt != Long.MIN_VALUE && sampledAt <= now
				&& now - sampledAt < TACTICAL_SAMPLE_CACHE_TICKS;
	}

	/**
	 * All ticks start at Long.MIN_VALUE and all keys at Integer.MIN_VALUE, so the first lookup for
	 * each sample always misses.
	 */
	private static final class TacticalSampleCache {
		private long crowdTick = Long.MIN_VALUE;
		private int crowdTargetId = Integer.MIN_VALUE;
		private boolean crowded;
		private long friendlyTick = Long.MIN_VALUE;
		private int friendlyRangeKey = Integer.MIN_VALUE;
		private boolean hasFriendly;
		private long separationTick = Long.MIN_VALUE;
		private int separationStrengthKey = Integer.MIN_VALUE;
		private Vector3d separation = Vector3d.field_186680_a;
	}

	/**
	 * Two NPCs keep apart when they share a vanilla team. Otherwise, with the same non-empty
	 * encounter type, they keep apart if they share an owner or a target. With different encounter
	 * types they need both the same target and the same owner.
	 */
	private static boolean shouldAvoidStacking(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcEntity.CustomEntity other) {
		if (npc == null || other == null) {
			return false;
		}
		if (npc.func_184191_r(other)) {
			// Same vanilla team.
			return true;
		}
		String npcEncounter = npc.getEncounterType();
		String otherEncounter = other.getEncounterType();
		if (npcEncounter != null && !npcEncounter.isEmpty() && npcEncounter.equals(otherEncounter)) {
			if (sameOwner(npc, other)) {
				return true;
			}
			LivingEntity target = npc.func_70638_az();
			return target != null && target == other.func_70638_az();
		}
		LivingEntity target = npc.func_70638_az();
		return target != null && target == other.func_70638_az() && sameOwner(npc, other);
	}

	/**
	 * Two NPCs without an owner count as having the same owner.
	 */
	private static boolean sameOwner(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
		if (first == null || second == null) {
			return false;
		}
		UUID firstOwner = first.getOwnerUUID();
		UUID secondOwner = second.getOwnerUUID();
		return firstOwner == null ? secondOwner == null : firstOwner.equals(secondOwner);
	}

	/**
	 * Adds 1.45 times the template's speed above 0.30 to the base, then bounds the result between
	 * 1.02 and 1.42. Example: base 1.22 with the EMS speed of 0.39 gives 1.22 + 0.09 × 1.45 =
	 * 1.3505 before bounding. The speed comes from the template's combat profile if present,
	 * otherwise the template speed, otherwise 0.30.
	 */
	private static double movementSpeed(ShinobiNpcEntity.CustomEntity npc, double baseSpeed) {
		if (npc == null) {
			return baseSpeed;
		}
		ShinobiNpcTemplate template = npc.getTemplate();
		NpcCombatProfile profile = template == null ? null : template.getCombatProfile();
		double templateSpeed = profile == null ? (template == null ? 0.30D : template.getSpeed())
				: profile.getMovementSpeed();
		// The EMS Uchiha boss uses a fixed movement speed.
		if (isEmsUchiha(npc)) {
			templateSpeed = 0.39D;
		}
		return MathHelper.func_151237_a(baseSpeed + Math.max(0.0D, templateSpeed - 0.30D) * 1.45D, 1.02D, 1.42D);
	}

	private static boolean isEmsUchiha(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && "ems_uchiha_world_boss".equals(npc.getTemplateId());
	}

	/**
	 * Takes the loadout of the synced phase and lets the squad system adjust it for this NPC.
	 */
	private static List<String> activeLoadout(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
		if (template == null) {
			return null;
		}
		return ShinobiSquadSystem.resolveNpcLoadout(npc, NpcPhaseDirector.resolveSyncedPhase(npc, template).getLoadout());
	}

	/**
	 * A scripted fight profile takes precedence over the template's profile; with neither, the
	 * helpers below fall back to their built-in defaults.
	 */
	private static NpcCombatProfile combatProfile(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile scripted = NpcFightRuntime.profile(npc);
		if (scripted != null) {
			return scripted;
		}
		ShinobiNpcTemplate template = npc == null ? null : npc.getTemplate();
		return template == null ? null : template.getCombatProfile();
	}

	private static double retreatInsideRange(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 4.15D : profile.getRetreatInsideRange();
	}

	private static double preferredJutsuSpace(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 8.4D
				: (profile.getPreferredMinRange() + profile.getPreferredMaxRange()) * 0.5D;
	}

	private static double maximumJutsuSpace(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 12.5D : profile.getPreferredMaxRange();
	}

	/**
	 * Scales the retreat band by 0.69 and keeps the result between 1.25 and HARD_STUCK_RANGE.
	 */
	private static double hardStuckRange(ShinobiNpcEntity.CustomEntity npc) {
		return Math.min(HARD_STUCK_RANGE, Math.max(1.25D, retreatInsideRange(npc) * 0.69D));
	}

	private static int meleeWindowMin(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 45 : profile.getMeleeWindowMinTicks();
	}

	private static int meleeWindowMax(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 75 : profile.getMeleeWindowMaxTicks();
	}

	private static int rangedWindowMin(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 25 : profile.getRangedWindowMinTicks();
	}

	private static int rangedWindowMax(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 45 : profile.getRangedWindowMaxTicks();
	}

	private static int hopCooldownMin(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 38 : profile.getHopCooldownMinTicks();
	}

	private static int hopCooldownMax(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 55 : profile.getHopCooldownMaxTicks();
	}

	private static NpcAerialCombatProfile aerialProfile(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? null : profile.getAerialProfile();
	}

	/**
	 * Picks the landing cell first, so no flight starts without a place to come down. Hover Y is
	 * the landing floor plus a random profile height, lowered to any ceiling cap, and the straight
	 * path from the current position to the hover point must sweep clear. The next takeoff is
	 * counted from the window's end: duration 100 at tick 1000 with a cooldown of 200 at scale 1.0
	 * schedules tick 1300.
	 */
	private static boolean beginAerialWindow(ShinobiNpcEntity.CustomEntity npc,
			NpcAerialCombatProfile aerial, long now) {
		BlockPos landing = findSafeAerialLanding(npc);
		if (landing == null) {
			// No safe landing nearby: do not take off.
			return false;
		}
		double height = aerial.hoverHeightFor(npc.func_70681_au().nextDouble());
		double hoverY = landing.func_177956_o() + height;
		double ceilingCap = ceilingCapY(npc, hoverY);
		if (!Double.isNaN(ceilingCap)) {
			// Example: a ceiling cap at floor + 1.7 is below the 2.0 minimum, so takeoff is
			// refused.
			if (ceilingCap - landing.func_177956_o() < AERIAL_MIN_ROOFED_CLEARANCE) {
				// Too little headroom under the ceiling for a flight window.
				return false;
			}
			hoverY = Math.min(hoverY, ceilingCap);
		}
		Vector3d hover = new Vector3d(npc.func_226277_ct_(), hoverY, npc.func_226281_cx_());
		if (!isSweptAerialMotionClear(npc, hover.func_178788_d(npc.func_213303_ch()))) {
			return false;
		}

		int duration = randomTicks(npc, aerial.getDurationMinTicks(), aerial.getDurationMaxTicks());
		CompoundNBT data = npc.getPersistentData();
		data.func_74778_a(AERIAL_STATE_KEY, AERIAL_ASCEND);
		data.func_74772_a(AERIAL_UNTIL_KEY, now + duration);
		data.func_74768_a(AERIAL_PHASE_KEY, activePhaseNumber(npc));
		data.func_74780_a(AERIAL_LANDING_X_KEY, landing.func_177958_n() + 0.5D);
		data.func_74780_a(AERIAL_LANDING_Y_KEY, landing.func_177956_o());
		data.func_74780_a(AERIAL_LANDING_Z_KEY, landing.func_177952_p() + 0.5D);
		data.func_74780_a(AERIAL_HEIGHT_KEY, height);
		data.func_74780_a(AERIAL_BASE_Y_KEY, landing.func_177956_o());
		data.func_82580_o(AERIAL_COUNTER_KEY);
		data.func_82580_o(AERIAL_DASH_UNTIL_KEY);
		data.func_82580_o(AERIAL_AIM_TICKS_KEY);
		scheduleNextAerialWindow(npc, aerial, now + duration);
		npc.func_70661_as().func_75499_g();
		npc.func_189654_d(true);
		npc.field_70143_R = 0.0F;
		return true;
	}

	/**
	 * Sets one tick of hover motion. Vertical motion eases toward the desired height, while
	 * horizontal motion orbits the target, corrects distance, dashes, or steers back inside the
	 * arena. A path blocked by blocks falls back to simpler moves or to descent.
	 */
	private static boolean tickAerialHover(ShinobiNpcEntity.CustomEntity npc,
			LivingEntity target, NpcAerialCombatProfile aerial, boolean ascending) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		BlockPos column = new BlockPos(MathHelper.func_76128_c(npc.func_226277_ct_()),
				MathHelper.func_76128_c(npc.func_226278_cu_()), MathHelper.func_76128_c(npc.func_226281_cx_()));
		// An unloaded column ends the flight with gravity restored.
		if (!world.func_175667_e(column)) {
			clearAerialState(npc, true);
			return false;
		}
		CompoundNBT data = npc.getPersistentData();
		double height = data.func_150297_b(AERIAL_HEIGHT_KEY, 99)
				? data.func_74769_h(AERIAL_HEIGHT_KEY) : aerial.getTerrainHoverHeight();
		int localFloor = localFloorY(world, column.func_177958_n(), column.func_177952_p(), npc.func_226278_cu_());
		double desiredY;
		if (aerial.isArenaAnchored() && data.func_150297_b(AERIAL_BASE_Y_KEY, 99)) {
			// Arena hovering holds its height above the takeoff floor, but
			// stays at least two blocks over the local floor.
			desiredY = Math.max(data.func_74769_h(AERIAL_BASE_Y_KEY) + height, localFloor + 2.0D);
		} else {
			// Terrain hovering follows the floor under the current column.
			desiredY = localFloor + height;
		}
		double ceilingCap = ceilingCapY(npc, desiredY);
		if (!Double.isNaN(ceilingCap)) {
			desiredY = Math.min(desiredY, ceilingCap);
		}

		long now = gameTime(npc);
		Vector3d horizontal = Vector3d.field_186680_a;
		if (target != null) {
			Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(target.func_213303_ch()));
			if (away.func_189985_c() < 0.001D) {
				away = fallbackDirection(npc);
			}
			away = away.func_72432_b();
			double sideSign = orbitSide(npc);
			Vector3d side = new Vector3d(-away.field_72449_c, 0.0D, away.field_72450_a).func_186678_a(sideSign);
			// Horizontal distance from the target; the radial term below pushes out by 0.16 when
			// closer than the preferred minimum (default 8) and in by 0.13 when farther than the
			// maximum (default 14).
			double horizontalDistance = Math.sqrt(Math.max(0.0D,
					square(npc.func_226277_ct_() - target.func_226277_ct_())
					+ square(npc.func_226281_cx_() - target.func_226281_cx_())));
			NpcCombatProfile profile = combatProfile(npc);
			double minimum = profile == null ? 8.0D : profile.getPreferredMinRange();
			double maximum = profile == null ? 14.0D : profile.getPreferredMaxRange();
			double radial = 0.0D;
			if (horizontalDistance < minimum) {
				radial = 0.16D;
			} else if (horizontalDistance > maximum) {
				radial = -0.13D;
			}
			double orbitSpeed = aerial.orbitSpeed(aerialMovementSpeed(npc));
			horizontal = side.func_186678_a(orbitSpeed).func_178787_e(away.func_186678_a(radial));

			// A running or newly started dash replaces the orbit motion for this tick.
			Vector3d dash = tickAerialDash(npc, target, aerial, data, now, away, horizontalDistance);
			if (dash != null) {
				horizontal = dash;
			} else if (aerial.isArenaAnchored() && !isArenaColumnAhead(npc, aerial, data, horizontal)) {
				// The orbit would leave the arena: reverse it, or else move
				// back toward the target.
				data.func_74768_a(AERIAL_SIDE_KEY, -orbitSideOverride(data));
				Vector3d turned = side.func_186678_a(-orbitSpeed).func_178787_e(away.func_186678_a(radial));
				horizontal = isArenaColumnAhead(npc, aerial, data, turned)
						? turned : away.func_186678_a(-Math.max(0.08D, orbitSpeed * 0.5D));
			}
			NpcAimHelper.aimAtTarget(npc, target);
		}

		// Vertical motion is 18% of the gap, bounded to between −0.22 and 0.28; a 2-block gap asks
		// for 0.36 and is held to 0.28 upward.
		double yDelta = desiredY - npc.func_226278_cu_();
		double yMotion = MathHelper.func_151237_a(yDelta * 0.18D, -0.22D, 0.28D);
		if (Math.abs(yDelta) <= AERIAL_VERTICAL_TOLERANCE) {
			yMotion = 0.0D;
			if (ascending) {
				data.func_74778_a(AERIAL_STATE_KEY, AERIAL_HOVER);
			}
		}
		Vector3d motion = new Vector3d(horizontal.field_72450_a, yMotion, horizontal.field_72449_c);
		if (!isSweptAerialMotionClear(npc, motion)) {
			// Arena or dashing fliers try, in order, the reversed horizontal motion, a
			// vertical-only move, and standing still; other fliers go straight to descent.
			Vector3d fallback = (aerial.isArenaAnchored() || aerial.hasLateralDash())
					? firstClearMotion(npc, new Vector3d(-horizontal.field_72450_a, yMotion, -horizontal.field_72449_c),
							new Vector3d(0.0D, yMotion, 0.0D), Vector3d.field_186680_a)
					: null;
			if (fallback == null) {
				// Every candidate move is blocked: descend instead of freezing
				// in place.
				beginAerialDescent(npc);
				return tickAerialDescent(npc, aerial, target);
			}
			// A fallback with sideways movement flips the stored orbit side so the following ticks
			// keep away from the obstacle. Any running dash is cancelled.
			if (fallback.field_72450_a != 0.0D || fallback.field_72449_c != 0.0D) {
				data.func_74768_a(AERIAL_SIDE_KEY, -orbitSideOverride(data));
			}
			data.func_82580_o(AERIAL_DASH_UNTIL_KEY);
			motion = fallback;
		}
		npc.func_213317_d(motion);
		npc.field_70133_I = true;
		npc.field_70143_R = 0.0F;
		return true;
	}

	/**
	 * Returns the dash motion for this tick, or null to keep orbiting. A running dash eases out:
	 * the remaining fraction times 3 is bounded to between 0.35 and 1.0. With 10 dash ticks it
	 * stays at full speed until 3 ticks remain, then gives 0.6 at 2 ticks and 0.35 at 1 tick.
	 */
	private static Vector3d tickAerialDash(ShinobiNpcEntity.CustomEntity npc,
			LivingEntity target, NpcAerialCombatProfile aerial, CompoundNBT data,
			long now, Vector3d away, double horizontalDistance) {
		if (!aerial.hasLateralDash()) {
			return null;
		}
		double speed = aerial.dashSpeed(aerialMovementSpeed(npc));
		long dashUntil = data.func_74763_f(AERIAL_DASH_UNTIL_KEY);
		if (dashUntil > now) {
			double remaining = (double) (dashUntil - now) / (double) aerial.getDashTicks();
			double ease = MathHelper.func_151237_a(remaining * 3.0D, 0.35D, 1.0D);
			return new Vector3d(data.func_74769_h(AERIAL_DASH_X_KEY), 0.0D,
					data.func_74769_h(AERIAL_DASH_Z_KEY)).func_186678_a(speed * ease);
		}
		// Vector from the target's eye to the flier's mid-height; its cosine with the target's
		// look vector measures how directly the target faces the flier.
		Vector3d eye = target.func_174824_e(1.0F);
		Vector3d toFlyer = npc.func_213303_ch().func_72441_c(0.0D, npc.func_213302_cg() * 0.5D, 0.0D)
				.func_178788_d(eye);
		double aimCosine = toFlyer.func_189985_c() < 0.000001D ? 1.0D
				: target.func_70676_i(1.0F).func_72432_b().func_72430_b(toFlyer.func_72432_b());
		// A tick counts toward aiming when the cosine is at least cos(cone), for example 0.94 for
		// a 20° cone; any tick outside the cone resets the count. The stored count is capped at
		// 1000.
		int aimTicks = aimCosine >= Math.cos(Math.toRadians(Math.max(0.1D, aerial.getDashAimConeDegrees())))
				? data.func_74762_e(AERIAL_AIM_TICKS_KEY) + 1 : 0;
		data.func_74768_a(AERIAL_AIM_TICKS_KEY, Math.min(aimTicks, 1000));
		if (now < data.func_74763_f(AERIAL_DASH_NEXT_KEY)
				|| !aerial.isThreat(horizontalDistance, aimCosine, aimTicks)) {
			return null;
		}
		// Within the dash threat range, each dash also leans 0.35 toward the target.
		double closing = aerial.getDashThreatRange() > 0.0D && horizontalDistance <= aerial.getDashThreatRange()
				? 0.35D : 0.0D;
		double preferred = orbitSide(npc);
		Vector3d chosen = null;
		// Tries the preferred side first, then the opposite side. A side is used only if one tick
		// of dash is clear and, for arena profiles, the end point after the full dash stays on an
		// accepted column. Choosing the opposite side also flips the stored orbit side.
		for (double sign : new double[] { preferred, -preferred }) {
			Vector3d direction = new Vector3d(-away.field_72449_c, 0.0D, away.field_72450_a)
					.func_186678_a(sign).func_178787_e(away.func_186678_a(closing)).func_72432_b();
			Vector3d step = direction.func_186678_a(speed);
			if (isSweptAerialMotionClear(npc, step) && (!aerial.isArenaAnchored()
					|| isArenaColumnAt(npc, aerial, data,
							npc.func_213303_ch().func_178787_e(direction.func_186678_a(speed * aerial.getDashTicks()))))) {
				chosen = direction;
				if (sign != preferred) {
					data.func_74768_a(AERIAL_SIDE_KEY, -orbitSideOverride(data));
				}
				break;
			}
		}
		int cooldown = randomTicks(npc, aerial.getDashCooldownMinTicks(), aerial.getDashCooldownMaxTicks());
		data.func_74768_a(AERIAL_AIM_TICKS_KEY, 0);
		// When neither side works, another attempt is allowed 10 ticks later and the aim count
		// starts over.
		if (chosen == null) {
			data.func_74772_a(AERIAL_DASH_NEXT_KEY, now + 10L);
			return null;
		}
		data.func_74772_a(AERIAL_DASH_UNTIL_KEY, now + aerial.getDashTicks());
		data.func_74772_a(AERIAL_DASH_NEXT_KEY, now + aerial.getDashTicks() + cooldown);
		data.func_74780_a(AERIAL_DASH_X_KEY, chosen.field_72450_a);
		data.func_74780_a(AERIAL_DASH_Z_KEY, chosen.field_72449_c);
		return chosen.func_186678_a(speed);
	}

	/**
	 * Steers toward the stored landing point and returns false once the NPC has landed or the
	 * descent is abandoned. A descent that cannot move in any direction clears the state, so the
	 * NPC falls with gravity and, if airborne, the fall-damage waiver armed.
	 */
	private static boolean tickAerialDescent(ShinobiNpcEntity.CustomEntity npc, NpcAerialCombatProfile aerial,
			LivingEntity target) {
		CompoundNBT data = npc.getPersistentData();
		if (!hasFiniteAerialLanding(data)) {
			clearAerialState(npc, true);
			return false;
		}
		// A counter landing follows a moving target: every eight ticks, replan
		// when the target has drifted too far from the landing cell.
		if (data.func_74767_n(AERIAL_COUNTER_KEY) && target != null && target.func_70089_S()
				&& gameTime(npc) % 8L == 0L) {
			double offX = data.func_74769_h(AERIAL_LANDING_X_KEY) - target.func_226277_ct_();
			double offZ = data.func_74769_h(AERIAL_LANDING_Z_KEY) - target.func_226281_cx_();
			// Example: with a land-near distance of 3, replanning starts when the landing point
			// lies more than 5 blocks horizontally from the target.
			if (offX * offX + offZ * offZ > square(aerial.getLandNearTargetDistance() + 2.0D)) {
				BlockPos replanned = findSafeLandingNear(npc, target, aerial.getLandNearTargetDistance());
				if (replanned != null) {
					data.func_74780_a(AERIAL_LANDING_X_KEY, replanned.func_177958_n() + 0.5D);
					data.func_74780_a(AERIAL_LANDING_Y_KEY, replanned.func_177956_o());
					data.func_74780_a(AERIAL_LANDING_Z_KEY, replanned.func_177952_p() + 0.5D);
				}
			}
		}
		Vector3d landing = new Vector3d(data.func_74769_h(AERIAL_LANDING_X_KEY),
				data.func_74769_h(AERIAL_LANDING_Y_KEY), data.func_74769_h(AERIAL_LANDING_Z_KEY));
		Vector3d delta = landing.func_178788_d(npc.func_213303_ch());
		double horizontalDistance = Math.sqrt(delta.field_72450_a * delta.field_72450_a
				+ delta.field_72449_c * delta.field_72449_c);
		if (horizontalDistance <= AERIAL_LANDING_TOLERANCE
				&& npc.func_226278_cu_() <= landing.field_72448_b + AERIAL_LANDING_TOLERANCE) {
			// Read before clearAerialState removes the counter key.
			boolean counter = data.func_74767_n(AERIAL_COUNTER_KEY);
			npc.func_70107_b(landing.field_72450_a, landing.field_72448_b, landing.field_72449_c);
			npc.func_213317_d(Vector3d.field_186680_a);
			npc.field_70133_I = true;
			npc.field_70143_R = 0.0F;
			clearAerialState(npc, true);
			// The burst uses the minimum melee window length.
			if (counter) {
				// A counter landing opens a melee burst.
				beginMeleeWindow(npc, data, gameTime(npc), meleeWindowMin(npc));
			}
			return false;
		}

		double horizontalSpeed = aerial.getDescentHorizontalSpeed();
		Vector3d horizontal = horizontalDistance <= AERIAL_LANDING_TOLERANCE
				? Vector3d.field_186680_a
				: new Vector3d(delta.field_72450_a, 0.0D, delta.field_72449_c).func_72432_b()
						.func_186678_a(Math.min(horizontalSpeed, horizontalDistance));
		double yMotion = MathHelper.func_151237_a(delta.field_72448_b * 0.15D,
				-aerial.getDescentVerticalSpeed(), 0.12D);
		// Example: 6 blocks to drop over 8 blocks of travel at a horizontal speed of 0.4 paces the
		// fall to 0.3 per tick, unless the profile's descent vertical speed is lower.
		if (horizontalSpeed > 0.16D && horizontalDistance > 2.0D && delta.field_72448_b < 0.0D) {
			// Pace the drop to the horizontal travel so the flier does not
			// sink before reaching the landing cell.
			double paced = Math.abs(delta.field_72448_b) * horizontalSpeed / horizontalDistance;
			yMotion = Math.max(yMotion, -Math.min(aerial.getDescentVerticalSpeed(), paced));
		}
		Vector3d motion = new Vector3d(horizontal.field_72450_a, yMotion, horizontal.field_72449_c);
		if (!isSweptAerialMotionClear(npc, motion)) {
			// Tries the vertical-only move first, then the horizontal-only move; a fallback of
			// nearly zero length ends the descent.
			Vector3d fallback = firstClearMotion(npc, new Vector3d(0.0D, yMotion, 0.0D),
					new Vector3d(horizontal.field_72450_a, 0.0D, horizontal.field_72449_c));
			if (fallback == null || fallback.func_189985_c() < 1.0E-8D) {
				clearAerialState(npc, true);
				return false;
			}
			motion = fallback;
		}
		npc.func_213317_d(motion);
		npc.field_70133_I = true;
		npc.field_70143_R = 0.0F;
		return true;
	}

	/**
	 * Returns the first candidate whose swept path is clear, so the order of the arguments sets
	 * their priority.
	 */
	private static Vector3d firstClearMotion(ShinobiNpcEntity.CustomEntity npc, Vector3d... candidates) {
		for (Vector3d candidate : candidates) {
			if (candidate != null && isSweptAerialMotionClear(npc, candidate)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * The UUID-derived side times the stored override; flipping the stored value reverses the
	 * orbit without touching the UUID.
	 */
	private static double orbitSide(ShinobiNpcEntity.CustomEntity npc) {
		return sideSign(npc) * orbitSideOverride(npc.getPersistentData());
	}

	private static int orbitSideOverride(CompoundNBT data) {
		int value = data.func_74762_e(AERIAL_SIDE_KEY);
		// A missing key reads as zero and counts as +1.
		return value < 0 ? -1 : 1;
	}

	private static boolean isArenaColumnAhead(ShinobiNpcEntity.CustomEntity npc,
			NpcAerialCombatProfile aerial, CompoundNBT data, Vector3d horizontal) {
		// Zero horizontal motion is always accepted.
		if (horizontal.func_189985_c() < 0.000001D) {
			return true;
		}
		return isArenaColumnAt(npc, aerial, data,
				npc.func_213303_ch().func_178787_e(horizontal.func_186678_a(AERIAL_STEER_LOOKAHEAD_TICKS)));
	}

	/**
	 * Without a stored takeoff floor every column is accepted; an unloaded column is rejected.
	 * Otherwise the floor at the point, minus the takeoff floor, is judged by the profile.
	 */
	private static boolean isArenaColumnAt(ShinobiNpcEntity.CustomEntity npc,
			NpcAerialCombatProfile aerial, CompoundNBT data, Vector3d point) {
		if (!data.func_150297_b(AERIAL_BASE_Y_KEY, 99) || !(npc.field_70170_p instanceof ServerWorld)) {
			return true;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		int x = MathHelper.func_76128_c(point.field_72450_a);
		int z = MathHelper.func_76128_c(point.field_72449_c);
		if (!world.func_175667_e(new BlockPos(x, MathHelper.func_76128_c(npc.func_226278_cu_()), z))) {
			return false;
		}
		int floor = localFloorY(world, x, z, npc.func_226278_cu_());
		return aerial.acceptsFloorDelta(floor - data.func_74769_h(AERIAL_BASE_Y_KEY));
	}

	/**
	 * Finds the Y the NPC would stand at in a column near fromY. If the heightmap surface is at
	 * most one block above the NPC's rounded feet level it is used directly. Otherwise the scan
	 * below runs down at most 64 levels, stopping above Y 1. If nothing qualifies it falls back to
	 * the surface.
	 */
	private static int localFloorY(ServerWorld world, int x, int z, double fromY) {
		int surface = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
		int top = MathHelper.func_76128_c(fromY + 0.5D);
		if (surface <= top + 1) {
			return surface;
		}
		// The heightmap surface is above us: scan down for the nearest solid,
		// non-leaf block instead.
		BlockPos.Mutable cursor = new BlockPos.Mutable();
		for (int y = top; y > top - 64 && y > 1; y--) {
			cursor.func_181079_c(x, y - 1, z);
			BlockState below = world.func_180495_p(cursor);
			if (!below.func_196952_d(world, cursor).func_197766_b()
					&& !below.func_235714_a_(BlockTags.field_206952_E)) {
				// Returns the level just above the first block found, which is where feet would
				// rest.
				return y;
			}
		}
		return surface;
	}

	/**
	 * Returns the highest feet Y below the first ceiling in the NPC's column,
	 * keeping a small gap, or NaN when the column is open up to the desired
	 * height.
	 */
	private static double ceilingCapY(ShinobiNpcEntity.CustomEntity npc, double desiredY) {
		// Example: feet at 64 with a height of 1.95 and a desired Y of 70 scans levels 65 to 73. A
		// full block at 68 caps the feet at 68 − 1.95 − 0.35 = 65.7.
		if (!(npc.field_70170_p instanceof ServerWorld)) {
			return Double.NaN;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		int x = MathHelper.func_76128_c(npc.func_226277_ct_());
		int z = MathHelper.func_76128_c(npc.func_226281_cx_());
		int from = MathHelper.func_76128_c(npc.func_226278_cu_() + npc.func_213302_cg());
		int to = MathHelper.func_76143_f(Math.max(desiredY, npc.func_226278_cu_())
				+ npc.func_213302_cg()) + 1;
		BlockPos.Mutable cursor = new BlockPos.Mutable();
		for (int y = from; y <= to && y < 256; y++) {
			cursor.func_181079_c(x, y, z);
			VoxelShape shape = world.func_180495_p(cursor).func_196952_d(world, cursor);
			if (!shape.func_197766_b()) {
				double bottom = y + shape.func_197762_b(Direction.Axis.Y);
				return bottom - npc.func_213302_cg() - AERIAL_CEILING_GAP;
			}
		}
		return Double.NaN;
	}

	/**
	 * Chooses the safe floor cell closest to the point at the given distance
	 * from the target, within 1.5 blocks of the target's floor.
	 */
	private static BlockPos findSafeLandingNear(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			double distance) {
		// The ideal point lies on the NPC's side of the target at the given distance. The 5×5
		// cells around it are scored by squared grid offset, and on a tie the first cell found in
		// scan order wins.
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(target.func_213303_ch()));
		if (away.func_189985_c() < 0.001D) {
			away = fallbackDirection(npc);
		}
		Vector3d ideal = target.func_213303_ch().func_178787_e(away.func_72432_b().func_186678_a(distance));
		int originX = MathHelper.func_76128_c(ideal.field_72450_a);
		int originZ = MathHelper.func_76128_c(ideal.field_72449_c);
		// A target in the air is measured from the floor under it instead of from its own Y.
		double targetFloor = target.func_233570_aj_() ? target.func_226278_cu_()
				: localFloorY(world, MathHelper.func_76128_c(target.func_226277_ct_()),
						MathHelper.func_76128_c(target.func_226281_cx_()), target.func_226278_cu_());
		BlockPos best = null;
		double bestScore = Double.MAX_VALUE;
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				int x = originX + dx;
				int z = originZ + dz;
				if (!world.func_175667_e(new BlockPos(x, MathHelper.func_76128_c(targetFloor), z))) {
					continue;
				}
				int y = localFloorY(world, x, z, targetFloor + 2.0D);
				if (Math.abs(y - targetFloor) > 1.5D) {
					continue;
				}
				BlockPos feet = new BlockPos(x, y, z);
				if (!isSafeAerialLanding(world, npc, feet)) {
					continue;
				}
				double score = dx * dx + dz * dz;
				if (score < bestScore) {
					bestScore = score;
					best = feet;
				}
			}
		}
		return best;
	}

	/**
	 * Scales the random cooldown by the phase's factor, keeping at least one tick, and records the
	 * phase it was scaled for. Example: 200 ticks at a scale of 0.5 gives 100.
	 */
	private static void scheduleNextAerialWindow(ShinobiNpcEntity.CustomEntity npc,
			NpcAerialCombatProfile aerial, long baseTick) {
		if (npc == null || aerial == null) {
			return;
		}
		int raw = randomTicks(npc, aerial.getCooldownMinTicks(), aerial.getCooldownMaxTicks());
		// The randomized cooldown is scaled by the active phase.
		double scale = aerial.cooldownScaleForPhase(activePhaseNumber(npc));
		int scaled = Math.max(1, (int) Math.round(raw * scale));
		npc.getPersistentData().func_74772_a(AERIAL_NEXT_KEY, baseTick + scaled);
		npc.getPersistentData().func_74768_a(AERIAL_NEXT_PHASE_KEY, activePhaseNumber(npc));
	}

	/**
	 * The first takeoff delay is drawn between the profile bounds and is not phase-scaled.
	 */
	private static void scheduleTakeoff(ShinobiNpcEntity.CustomEntity npc,
			NpcAerialCombatProfile aerial, long now) {
		int delay = randomTicks(npc, aerial.getTakeoffDelayMinTicks(), aerial.getTakeoffDelayMaxTicks());
		npc.getPersistentData().func_74772_a(AERIAL_NEXT_KEY, now + delay);
		npc.getPersistentData().func_74768_a(AERIAL_NEXT_PHASE_KEY, activePhaseNumber(npc));
	}

	/**
	 * Example: 120 ticks left under phase 1 at scale 1.0, after a switch to a phase at scale 0.5,
	 * become 60. A schedule that is already due, or from the same phase, only has its recorded
	 * phase updated. A missing phase key reads as 0 and is treated as phase 1.
	 */
	private static void rescaleScheduledAerialCooldown(ShinobiNpcEntity.CustomEntity npc,
			NpcAerialCombatProfile aerial, long now) {
		CompoundNBT data = npc.getPersistentData();
		int scheduledPhase = Math.max(1, data.func_74762_e(AERIAL_NEXT_PHASE_KEY));
		int activePhase = activePhaseNumber(npc);
		long scheduledTick = data.func_74763_f(AERIAL_NEXT_KEY);
		if (scheduledPhase == activePhase || scheduledTick <= now) {
			data.func_74768_a(AERIAL_NEXT_PHASE_KEY, activePhase);
			return;
		}
		// Preserve how much of the current randomized cooldown has elapsed,
		// but express the remaining portion in the newly authoritative phase.
		double oldScale = aerial.cooldownScaleForPhase(scheduledPhase);
		double newScale = aerial.cooldownScaleForPhase(activePhase);
		long remaining = scheduledTick - now;
		long rescaled = Math.max(1L, Math.round(remaining * newScale / oldScale));
		data.func_74772_a(AERIAL_NEXT_KEY, now + rescaled);
		data.func_74768_a(AERIAL_NEXT_PHASE_KEY, activePhase);
	}

	/**
	 * Inclusive on both ends; maximum must not be below minimum, or nextInt throws.
	 */
	private static int randomTicks(ShinobiNpcEntity.CustomEntity npc, int minimum, int maximum) {
		return minimum + npc.func_70681_au().nextInt(maximum - minimum + 1);
	}

	/**
	 * NPCs without a template are treated as phase 1.
	 */
	private static int activePhaseNumber(ShinobiNpcEntity.CustomEntity npc) {
		ShinobiNpcTemplate template = npc == null ? null : npc.getTemplate();
		if (template == null) {
			return 1;
		}
		return NpcPhaseDirector.resolveSyncedPhase(npc, template).getPhaseNumber();
	}

	/**
	 * Visits up to 25 columns in rings out to three blocks and returns the first acceptable cell,
	 * so the nearest cell wins. Each column's floor is found from the NPC's current height.
	 */
	private static BlockPos findSafeAerialLanding(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		int originX = MathHelper.func_76128_c(npc.func_226277_ct_());
		int originZ = MathHelper.func_76128_c(npc.func_226281_cx_());
		// Search a compact neighbourhood, nearest cells first, for the first
		// safe floor cell.
		int[][] offsets = {
				{ 0, 0 }, { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 },
				{ 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 },
				{ 2, 0 }, { -2, 0 }, { 0, 2 }, { 0, -2 },
				{ 2, 1 }, { 2, -1 }, { -2, 1 }, { -2, -1 },
				{ 1, 2 }, { -1, 2 }, { 1, -2 }, { -1, -2 },
				{ 3, 0 }, { -3, 0 }, { 0, 3 }, { 0, -3 }
		};
		for (int[] offset : offsets) {
			int x = originX + offset[0];
			int z = originZ + offset[1];
			BlockPos column = new BlockPos(x, MathHelper.func_76128_c(npc.func_226278_cu_()), z);
			if (!world.func_175667_e(column)) {
				continue;
			}
			int y = localFloorY(world, x, z, npc.func_226278_cu_());
			BlockPos feet = new BlockPos(x, y, z);
			if (isSafeAerialLanding(world, npc, feet)) {
				return feet;
			}
		}
		return null;
	}

	/**
	 * The cell must pass the world and loading checks. Its feet and head cells need empty shapes
	 * and must pass the fluid-state checks, while the ground cell needs a non-empty shape. Finally
	 * the NPC's whole bounding box, moved to the cell's centre, must pass the world's free-space
	 * check.
	 */
	private static boolean isSafeAerialLanding(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
			BlockPos feet) {
		BlockPos head = feet.func_177984_a();
		BlockPos ground = feet.func_177977_b();
		if (!world.func_175723_af().func_177746_a(feet) || !world.func_175667_e(feet)
				|| !world.func_175667_e(head) || !world.func_175667_e(ground)
				|| !world.func_204610_c(feet).func_206888_e()
				|| !world.func_204610_c(head).func_206888_e()
				|| world.func_180495_p(ground).func_196952_d(world, ground).func_197766_b()
				|| !world.func_180495_p(feet).func_196952_d(world, feet).func_197766_b()
				|| !world.func_180495_p(head).func_196952_d(world, head).func_197766_b()) {
			return false;
		}
		Vector3d destination = new Vector3d(feet.func_177958_n() + 0.5D,
				feet.func_177956_o(), feet.func_177952_p() + 0.5D);
		AxisAlignedBB shifted = npc.func_174813_aQ().func_72317_d(
				destination.field_72450_a - npc.func_226277_ct_(),
				destination.field_72448_b - npc.func_226278_cu_(),
				destination.field_72449_c - npc.func_226281_cx_());
		return world.func_226665_a__(npc, shifted);
	}

	/**
	 * Rejects null or non-finite motion. Moves the bounding box to evenly spaced fractions of the
	 * motion and fails at the first blocked position. Zero motion checks only the current box.
	 */
	private static boolean isSweptAerialMotionClear(ShinobiNpcEntity.CustomEntity npc, Vector3d motion) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || motion == null
				|| Double.isNaN(motion.field_72450_a) || Double.isNaN(motion.field_72448_b)
				|| Double.isNaN(motion.field_72449_c) || Double.isInfinite(motion.field_72450_a)
				|| Double.isInfinite(motion.field_72448_b) || Double.isInfinite(motion.field_72449_c)) {
			return false;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		double length = motion.func_72433_c();
		int samples = Math.max(1, (int) Math.ceil(length / AERIAL_SWEEP_STEP));
		for (int sample = 1; sample <= samples; sample++) {
			double fraction = (double) sample / (double) samples;
			AxisAlignedBB shifted = npc.func_174813_aQ().func_72317_d(motion.field_72450_a * fraction,
					motion.field_72448_b * fraction, motion.field_72449_c * fraction);
			if (!world.func_226665_a__(npc, shifted)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * All three landing coordinates must be present as numbers and finite; descent is abandoned
	 * otherwise.
	 */
	private static boolean hasFiniteAerialLanding(CompoundNBT data) {
		if (data == null || !data.func_150297_b(AERIAL_LANDING_X_KEY, 99)
				|| !data.func_150297_b(AERIAL_LANDING_Y_KEY, 99)
				|| !data.func_150297_b(AERIAL_LANDING_Z_KEY, 99)) {
			return false;
		}
		return isFinite(data.func_74769_h(AERIAL_LANDING_X_KEY))
				&& isFinite(data.func_74769_h(AERIAL_LANDING_Y_KEY))
				&& isFinite(data.func_74769_h(AERIAL_LANDING_Z_KEY));
	}

	/**
	 * Removes the per-flight keys but keeps the takeoff schedule, orbit side, dash cooldown and
	 * dash direction, so cooldowns survive a landing. Gravity is left off while a dust beam hover
	 * is active. The soft-landing waiver is armed only when the NPC was flying and is not on the
	 * ground.
	 */
	private static void clearAerialState(ShinobiNpcEntity.CustomEntity npc, boolean restoreGravity) {
		if (npc == null) {
			return;
		}
		CompoundNBT data = npc.getPersistentData();
		boolean hasAerialState = data.func_74764_b(AERIAL_STATE_KEY)
				|| data.func_74764_b(AERIAL_UNTIL_KEY)
				|| data.func_74764_b(AERIAL_PHASE_KEY)
				|| data.func_74764_b(AERIAL_LANDING_X_KEY)
				|| data.func_74764_b(AERIAL_LANDING_Y_KEY)
				|| data.func_74764_b(AERIAL_LANDING_Z_KEY);
		boolean wasFlying = isAerialMovementActive(npc);
		// With no flight keys, a restore request still turns gravity back on, so
		// cancelAerialMovement also works after an external hover.
		if (!hasAerialState) {
			// Gravity is left alone while a dust beam hover holds it.
			if (restoreGravity && !data.func_74767_n(DUST_BEAM_HOVERING_KEY)) {
				if (npc.func_189652_ae()) {
					npc.func_189654_d(false);
				}
				npc.field_70143_R = 0.0F;
			}
			return;
		}
		data.func_82580_o(AERIAL_STATE_KEY);
		data.func_82580_o(AERIAL_UNTIL_KEY);
		data.func_82580_o(AERIAL_PHASE_KEY);
		data.func_82580_o(AERIAL_LANDING_X_KEY);
		data.func_82580_o(AERIAL_LANDING_Y_KEY);
		data.func_82580_o(AERIAL_LANDING_Z_KEY);
		data.func_82580_o(AERIAL_HEIGHT_KEY);
		data.func_82580_o(AERIAL_BASE_Y_KEY);
		data.func_82580_o(AERIAL_COUNTER_KEY);
		data.func_82580_o(AERIAL_DASH_UNTIL_KEY);
		data.func_82580_o(AERIAL_AIM_TICKS_KEY);
		if (restoreGravity && !data.func_74767_n(DUST_BEAM_HOVERING_KEY)) {
			npc.func_189654_d(false);
			npc.field_70143_R = 0.0F;
			if (wasFlying && !npc.func_233570_aj_()) {
				// Still airborne: cancel fall damage for a landing within the
				// soft landing window.
				data.func_74772_a(AERIAL_SOFT_LANDING_KEY, gameTime(npc) + AERIAL_SOFT_LANDING_TICKS);
			}
		}
	}

	/**
	 * Profile movement speed, 0.30 without a profile, which the aerial profile turns into orbit
	 * and dash speeds.
	 */
	private static double aerialMovementSpeed(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 0.30D : profile.getMovementSpeed();
	}

	private static double square(double value) {
		return value * value;
	}

	private static boolean isFinite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	/**
	 * Keeps at least one tick. Example: DISENGAGE at tick 500 for 30 ticks lasts until 530, and
	 * because the re-engage tick is also 530, a new melee burst can start from tick 530 on.
	 */
	private static void setStance(ShinobiNpcEntity.CustomEntity npc, String stance, int ticks) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return;
		}
		CompoundNBT data = npc.getPersistentData();
		data.func_74778_a(STANCE_KEY, stance);
		long until = gameTime(npc) + Math.max(1, ticks);
		data.func_74772_a(STANCE_UNTIL_KEY, until);
		if (!STANCE_MELEE.equals(stance) && !STANCE_REGROUP.equals(stance)) {
			// Spacing stances block a new melee burst until they end.
			data.func_74772_a(MELEE_REENGAGE_AFTER_KEY, until);
		}
	}

	/**
	 * A stable per-entity angle: the UUID's low bits mod 6283, divided by 1000, give 0 to 6.282
	 * radians.
	 */
	private static Vector3d fallbackDirection(ShinobiNpcEntity.CustomEntity npc) {
		long seed = npc == null ? 1L : npc.func_110124_au().getLeastSignificantBits();
		double angle = (Math.floorMod(seed, 6283L) / 1000.0D);
		return new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
	}

	/**
	 * Even low UUID bits give +1, odd bits or a null NPC give −1.
	 */
	private static double sideSign(ShinobiNpcEntity.CustomEntity npc) {
		return npc != null && (npc.func_110124_au().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
	}

	private static Vector3d horizontal(Vector3d vector) {
		// Drops the vertical part; null gives the zero vector.
		return vector == null ? Vector3d.field_186680_a : new Vector3d(vector.field_72450_a, 0.0D, vector.field_72449_c);
	}

	private static long gameTime(ShinobiNpcEntity.CustomEntity npc) {
		// Returns 0 when the NPC is null or not in a server world, so stored end ticks compare as
		// still in the future there.
		return npc == null || !(npc.field_70170_p instanceof ServerWorld) ? 0L
				: ((ServerWorld) npc.field_70170_p).func_82737_E();
	}
}
