/*
 * Decides how shinobi NPCs whose loadouts mix melee with ranged jutsu move around their target on
 * the server. It chooses between a timed melee burst, backing off to jutsu range, orbiting at that
 * range, regrouping near a leader, and an ascend, hover and descend flight cycle. All state lives
 * in the entity's persistent NBT under prefixed keys, so calls made in the same tick see the same
 * stance, windows and caches. These keys hold the stance and its expiry, the melee burst and
 * re-engage ticks, the hop cooldown, per-tick neighbour caches, and the flight state with its
 * landing point. While a flight is active, the ground spacing movers return early. Tuning comes
 * from the template's combat profile, with fixed defaults when there is none.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.List;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.gen.Heightmap;
import net.minecraft.world.server.ServerWorld;

/**
 * Tactical spacing, melee windows and aerial movement for shinobi NPCs whose
 * loadouts mix melee with ranged jutsu.
 */
public final class NpcTacticalSpacingController {
	/**
	 * STANCE_KEY holds one of the STANCE_* strings and STANCE_UNTIL_KEY the game tick it expires;
	 * a stance counts only while that tick is later than now.
	 */
	private static final String STANCE_KEY = "iceeramen_tactical_stance";
	private static final String STANCE_UNTIL_KEY = "iceeramen_tactical_stance_until";
	/**
	 * Tick until which the NPC stays committed to melee; written by beginMeleeWindow.
	 */
	private static final String MELEE_BURST_UNTIL_KEY = "iceeramen_tactical_melee_until";
	/**
	 * Earliest tick a new melee burst may open; a burst sets it to Long.MAX_VALUE and only a later
	 * spacing stance lowers it again.
	 */
	private static final String MELEE_REENGAGE_AFTER_KEY = "iceeramen_tactical_melee_reengage_after";
	/**
	 * Id of the jutsu the NPC backed away for; removed when a ranged cast is marked or a melee
	 * window opens.
	 */
	private static final String PENDING_JUTSU_KEY = "iceeramen_tactical_pending_jutsu";
	/**
	 * Game tick before which no close-range hop may happen.
	 */
	private static final String NEXT_HOP_UNTIL_KEY = "iceeramen_tactical_next_hop";
	/**
	 * The crowd, friendly and separation caches each store the tick they were computed, the
	 * argument they were computed for and the result, so repeated queries in one tick skip the
	 * entity scan.
	 */
	private static final String CROWD_CACHE_TICK_KEY = "iceeramen_tactical_crowd_cache_tick";
	private static final String CROWD_CACHE_TARGET_KEY = "iceeramen_tactical_crowd_cache_target";
	private static final String CROWD_CACHE_VALUE_KEY = "iceeramen_tactical_crowd_cache_value";
	private static final String FRIENDLY_CACHE_TICK_KEY = "iceeramen_tactical_friendly_cache_tick";
	private static final String FRIENDLY_CACHE_RANGE_KEY = "iceeramen_tactical_friendly_cache_range";
	private static final String FRIENDLY_CACHE_VALUE_KEY = "iceeramen_tactical_friendly_cache_value";
	private static final String SEPARATION_CACHE_TICK_KEY = "iceeramen_tactical_separation_cache_tick";
	private static final String SEPARATION_CACHE_STRENGTH_KEY = "iceeramen_tactical_separation_cache_strength";
	private static final String SEPARATION_CACHE_X_KEY = "iceeramen_tactical_separation_cache_x";
	private static final String SEPARATION_CACHE_Z_KEY = "iceeramen_tactical_separation_cache_z";
	/**
	 * Empty while grounded, otherwise ASCEND, HOVER or DESCEND; any other value also counts as
	 * grounded.
	 */
	private static final String AERIAL_STATE_KEY = "iceeramen_tactical_aerial_state";
	/**
	 * Tick at which the current flight must switch to descending.
	 */
	private static final String AERIAL_UNTIL_KEY = "iceeramen_tactical_aerial_until";
	/**
	 * Tick the next flight may start, plus the health phase that cooldown was scaled for, so the
	 * wait can be rescaled if the phase changes before then.
	 */
	private static final String AERIAL_NEXT_KEY = "iceeramen_tactical_aerial_next";
	private static final String AERIAL_NEXT_PHASE_KEY = "iceeramen_tactical_aerial_next_phase";
	/**
	 * Health phase when the flight began; a different phase mid-flight forces a descent.
	 */
	private static final String AERIAL_PHASE_KEY = "iceeramen_tactical_aerial_phase";
	/**
	 * Block-centre x, block y and block-centre z of the chosen landing spot.
	 */
	private static final String AERIAL_LANDING_X_KEY = "iceeramen_tactical_aerial_landing_x";
	private static final String AERIAL_LANDING_Y_KEY = "iceeramen_tactical_aerial_landing_y";
	private static final String AERIAL_LANDING_Z_KEY = "iceeramen_tactical_aerial_landing_z";
	/**
	 * Flag for a separate hover effect; while set, no flight starts and clearing aerial state
	 * leaves gravity off.
	 */
	private static final String DUST_BEAM_HOVERING_KEY = "iceeramen_dust_beam_hovering";
	private static final String AERIAL_ASCEND = "ASCEND";
	private static final String AERIAL_HOVER = "HOVER";
	private static final String AERIAL_DESCEND = "DESCEND";

	private static final String STANCE_MELEE = "MELEE_BURST";
	private static final String STANCE_JUTSU_SPACE = "JUTSU_SPACE";
	private static final String STANCE_DISENGAGE = "DISENGAGE";
	private static final String STANCE_FLANK = "FLANK";
	private static final String STANCE_REGROUP = "REGROUP";
	private static final String MELEE_ID = "melee";
	/**
	 * Upper cap for hardStuckRange, the distance inside which a disengage may add a hop.
	 */
	private static final double HARD_STUCK_RANGE = 2.85D;
	private static final double CROWD_SCAN_RANGE = 5.0D;
	/**
	 * Largest spacing between collision samples when sweeping an aerial move.
	 */
	private static final double AERIAL_SWEEP_STEP = 0.45D;
	/**
	 * Within this vertical distance of hover height, vertical motion stops and ASCEND becomes
	 * HOVER.
	 */
	private static final double AERIAL_VERTICAL_TOLERANCE = 0.24D;
	/**
	 * Slack, both horizontal and above the landing y, for counting a descent as landed.
	 */
	private static final double AERIAL_LANDING_TOLERANCE = 0.32D;

	private NpcTacticalSpacingController() {
	}

	/**
	 * Returns true to let the melee goal run. NPCs outside tactical control, or with no ranged
	 * jutsu in their active loadout, always melee. With no living target, or during flight, it
	 * returns false. Otherwise story pressure forces melee, an active spacing stance blocks it,
	 * and a running burst allows it. Inside retreat range it allows melee only if a new burst can
	 * open right now, and that call opens the burst as a side effect.
	 */
	public static boolean shouldUseMeleeGoal(ShinobiNpcEntity.CustomEntity npc) {
		if (!isTacticalCombatant(npc))
			return true;
		ShinobiNpcTemplate template = npc.getTemplate();
		List<String> loadout = activeLoadout(npc, template);
		if (!hasNonMeleeJutsu(loadout))
			return true;
		LivingEntity target = npc.func_70638_az();
		if (target == null || !target.func_70089_S())
			return false;
		if (isAerialMovementActive(npc))
			return false;
		long now = gameTime(npc);
		CompoundNBT data = npc.getPersistentData();
		// Checked before the stance tests so that story pressure overrides any spacing stance.
		if (isPressureAllyTarget(npc, target))
			return true;

		if (isActiveSpacingStance(data, now))
			return false;

		if (data.func_74763_f(MELEE_BURST_UNTIL_KEY) > now)
			return true;

		double retreatRange = retreatInsideRange(npc);
		// Inside retreat range the NPC would otherwise back off, so melee here depends on opening
		// a fresh burst; a refused re-engage returns false.
		if (npc.func_70068_e(target) <= retreatRange * retreatRange)
			return beginMeleeWindowIfReady(npc, data, now);
		return true;
	}

	/**
	 * True only when the jutsu reports the target too close and neither story pressure nor a melee
	 * window holds the NPC in place. Asking can change state, because shouldStayInMeleeWindow may
	 * open a melee burst.
	 */
	public static boolean shouldCreateSpaceForJutsu(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			NpcJutsuDefinition definition) {
		if (!isTacticalCombatant(npc) || target == null || definition == null || !definition.isTooClose(npc, target))
			return false;
		if (isPressureAllyTarget(npc, target))
			return false;
		return !shouldStayInMeleeWindow(npc, target, isCrowdedAtTarget(npc, target));
	}

	public static boolean createSpaceForJutsu(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			NpcJutsuDefinition definition) {
		if (!shouldCreateSpaceForJutsu(npc, target, definition))
			return false;
		CompoundNBT data = npc.getPersistentData();
		// Remembers which jutsu the NPC is backing off for.
		data.func_74778_a(PENDING_JUTSU_KEY, definition.getId());
		setStance(npc, STANCE_JUTSU_SPACE, spacingWindowTicks(npc));
		// The hop is allowed here because the jutsu already reported the target as too close.
		moveToJutsuSpace(npc, target, desiredJutsuRange(npc, definition), movementSpeed(npc, 1.22D), true);
		return true;
	}

	/**
	 * When no jutsu is available but the loadout has a ranged option, backs away
	 * to jutsu range if the target is too close or crowded.
	 */
	public static boolean recoverWhenNoJutsu(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			List<String> loadout) {
		// The melee-window check runs after the range and crowd tests, so a burst can only be
		// opened here when the NPC would otherwise disengage.
		if (!isTacticalCombatant(npc) || target == null || !hasNonMeleeJutsu(loadout))
			return false;
		if (isPressureAllyTarget(npc, target))
			return false;

		double distanceSq = npc.func_70068_e(target);
		boolean crowded = isCrowdedAtTarget(npc, target);
		double retreatRange = retreatInsideRange(npc);
		// Acts only when the NPC is inside retreat range or allies crowd the target.
		if (!(distanceSq <= retreatRange * retreatRange) && !crowded)
			return false;

		if (shouldStayInMeleeWindow(npc, target, crowded))
			return false;

		// A DISENGAGE stance counts as spacing, so until it expires it also blocks melee and moves
		// the re-engage tick to its end.
		setStance(npc, STANCE_DISENGAGE, spacingWindowTicks(npc));
		moveToJutsuSpace(npc, target, preferredJutsuSpace(npc), movementSpeed(npc, 1.18D), true);
		return true;
	}

	/**
	 * Keeps the NPC orbiting at or moving to its spacing position while a spacing
	 * stance is active, or starts disengaging when the target is too close.
	 */
	public static void maintainRecoveryMovement(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			List<String> loadout) {
		// Companion to applyCombatMovement with fixed speed multipliers; it also requires a ranged
		// jutsu in the given loadout and stays out of the way during a running melee burst.
		if (!isTacticalCombatant(npc) || target == null || !hasNonMeleeJutsu(loadout))
			return;
		if (isAerialMovementActive(npc))
			return;

		long now = gameTime(npc);
		CompoundNBT data = npc.getPersistentData();
		if (isPressureAllyTarget(npc, target) || data.func_74763_f(MELEE_BURST_UNTIL_KEY) > now)
			return;

		double distanceSq = npc.func_70068_e(target);
		boolean crowded = isCrowdedAtTarget(npc, target);
		double maximumSpace = maximumJutsuSpace(npc);
		double retreatRange = retreatInsideRange(npc);
		// During a spacing stance the NPC orbits if already within the profile's maximum range, or
		// else walks back toward the preferred midpoint; a new disengage is not considered until
		// the stance ends.
		if (isActiveSpacingStance(data, now)) {
			if (distanceSq <= maximumSpace * maximumSpace) {
				orbitAtRange(npc, target, movementSpeed(npc, 1.06D));
			} else {
				moveToJutsuSpace(npc, target, preferredJutsuSpace(npc), movementSpeed(npc, 1.12D), false);
			}
			return;
		}

		// Outside a stance, being inside retreat range or crowded starts a DISENGAGE. The hop is
		// allowed only within hardStuckRange; with no profile that is 2.85, since 4.15 * 0.69 ≈
		// 2.86 is capped.
		if ((distanceSq <= retreatRange * retreatRange || crowded)
				&& !shouldStayInMeleeWindow(npc, target, crowded)) {
			setStance(npc, STANCE_DISENGAGE, spacingWindowTicks(npc));
			moveToJutsuSpace(npc, target, preferredJutsuSpace(npc), movementSpeed(npc, 1.16D),
					distanceSq <= hardStuckRange(npc) * hardStuckRange(npc));
		}
	}

	/**
	 * Drives movement while spacing is required. Returns false when the caller's
	 * own navigation should handle movement.
	 */
	public static boolean applyCombatMovement(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double baseSpeed) {
		// Reports whether this method drove movement this tick: true during flight, a spacing
		// stance or a new disengage; false for story pressure, no target, or when nothing applies.
		// A running burst keeps it out through shouldStayInMeleeWindow, except when the target is
		// crowded, which always ends the lock.
		if (!isTacticalCombatant(npc) || target == null)
			return false;
		if (isAerialMovementActive(npc))
			return true;
		if (isPressureAllyTarget(npc, target))
			return false;
		long now = gameTime(npc);
		CompoundNBT data = npc.getPersistentData();
		double distanceSq = npc.func_70068_e(target);
		boolean crowded = isCrowdedAtTarget(npc, target);
		double maximumSpace = maximumJutsuSpace(npc);
		double retreatRange = retreatInsideRange(npc);
		if (isActiveSpacingStance(data, now)) {
			if (distanceSq <= maximumSpace * maximumSpace) {
				// Orbiting runs at 94% of the caller's base speed before the template bonus and
				// clamp in movementSpeed.
				orbitAtRange(npc, target, movementSpeed(npc, baseSpeed * 0.94D));
			} else {
				moveToJutsuSpace(npc, target, preferredJutsuSpace(npc), movementSpeed(npc, baseSpeed), false);
			}
			return true;
		}
		if ((distanceSq <= retreatRange * retreatRange || crowded)
				&& !shouldStayInMeleeWindow(npc, target, crowded)) {
			setStance(npc, STANCE_DISENGAGE, spacingWindowTicks(npc));
			moveToJutsuSpace(npc, target, preferredJutsuSpace(npc), movementSpeed(npc, baseSpeed),
					distanceSq <= hardStuckRange(npc) * hardStuckRange(npc));
			return true;
		}
		return false;
	}

	/**
	 * Refreshes a 16-tick REGROUP stance on every valid call; REGROUP is not a spacing stance and
	 * leaves the re-engage tick alone. Beyond 8 blocks (64 squared) it paths straight to the
	 * leader. Closer than 3 blocks (9 squared), or with an ally within 2.8, it steps out to a ring
	 * around the leader. Otherwise it returns false.
	 */
	public static boolean applyRegroupMovement(ShinobiNpcEntity.CustomEntity npc, LivingEntity leader, double baseSpeed) {
		if (npc == null || leader == null || !(npc.field_70170_p instanceof ServerWorld))
			return false;
		setStance(npc, STANCE_REGROUP, 16);
		double distanceSq = npc.func_70068_e(leader);
		if (distanceSq > 64.0D) {
			npc.func_70661_as().func_75497_a(leader, baseSpeed);
			return true;
		}
		if (distanceSq < 9.0D || hasNearbyFriendly(npc, 2.8D)) {
			Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(leader.func_213303_ch()));
			if (away.func_189985_c() < 0.001D)
				away = fallbackDirection(npc);
			// Turning (x, z) into (-z, x) gives the horizontal perpendicular used for the sideways
			// shift.
			Vector3d side = new Vector3d(-away.field_72449_c, 0.0D, away.field_72450_a);
			// Destination is 4.8 blocks out from the leader along the NPC's own bearing, shifted
			// 1.6 blocks to its fixed side.
			Vector3d destination = leader.func_213303_ch().func_178787_e(away.func_72432_b().func_186678_a(4.8D))
					.func_178787_e(side.func_186678_a(sideSign(npc) * 1.6D));
			npc.func_70661_as().func_75492_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c,
					baseSpeed * 0.9D);
			return true;
		}
		return false;
	}

	/**
	 * Reports a cast. Melee, or a jutsu with no minimum range reaching at most 5.25, opens a melee
	 * window of recoveryTicks + 24, clamped to the melee bounds. Anything else sets a JUTSU_SPACE
	 * stance of recoveryTicks + 8, clamped to the ranged bounds. With default bounds, recovery 30
	 * gives a 54-tick burst or a 38-tick spacing stance. The melee path skips the re-engage gate.
	 */
	public static void markCast(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition, int recoveryTicks) {
		if (!isTacticalCombatant(npc) || definition == null)
			return;
		long now = gameTime(npc);
		CompoundNBT data = npc.getPersistentData();
		if ("melee".equals(definition.getId()) || (definition.getMaxRange() <= 5.25D && definition.getMinRange() <= 0.0D)) {
			beginMeleeWindow(npc, data, now,
					MathHelper.func_76125_a(recoveryTicks + 24, meleeWindowMin(npc), meleeWindowMax(npc)));
		} else {
			// The pending jutsu has been cast, so the record of backing off for it is dropped.
			data.func_82580_o(PENDING_JUTSU_KEY);
			setStance(npc, STANCE_JUTSU_SPACE,
					MathHelper.func_76125_a(recoveryTicks + 8, rangedWindowMin(npc), rangedWindowMax(npc)));
		}
	}

	/**
	 * Runs the aerial state machine (ascend, hover, descend). Returns true while
	 * the aerial movement owns this tick.
	 */
	public static boolean tickAerialMovement(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// A grounded NPC with no schedule gets one and waits. Once the cooldown, rescaled for any
		// phase change, has passed, a flight can start if there is a live target, the NPC is on
		// the ground and no dust-beam hover is set; a failed start reschedules. In flight, a lost
		// target, a new health phase or an elapsed duration switch to descent. Every airborne tick
		// stops navigation, turns gravity off and clears fall distance before the hover or descent
		// step.
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || npc.field_70128_L || !npc.func_70089_S())
			return false;
		NpcAerialCombatProfile aerial = aerialProfile(npc);
		if (aerial == null) {
			clearAerialState(npc, true);
			return false;
		}
		CompoundNBT data = npc.getPersistentData();
		long now = gameTime(npc);
		String state = data.func_74779_i(AERIAL_STATE_KEY);
		if (state.isEmpty()) {
			// A missing or zero next tick means nothing is scheduled yet, so the first call only
			// schedules and never starts a flight.
			if (data.func_74763_f(AERIAL_NEXT_KEY) <= 0L) {
				scheduleNextAerialWindow(npc, aerial, now);
				return false;
			}
			rescaleScheduledAerialCooldown(npc, aerial, now);
			if (data.func_74763_f(AERIAL_NEXT_KEY) > now || target == null || !target.func_70089_S()
					|| !npc.func_233570_aj_() || data.func_74767_n(DUST_BEAM_HOVERING_KEY))
				return false;
			// No safe landing or a blocked climb counts as a failed start and waits a full new
			// cooldown.
			if (!beginAerialWindow(npc, aerial, now)) {
				scheduleNextAerialWindow(npc, aerial, now);
				return false;
			}
			state = AERIAL_ASCEND;
		}

		if (target == null || !target.func_70089_S()) {
			// If beginAerialDescent finds no landing it clears the state, and tickAerialDescent
			// then finds no landing coordinates and returns false.
			beginAerialDescent(npc);
			state = AERIAL_DESCEND;
		}
		int phase = activePhaseNumber(npc);
		// Flights are tied to the health phase they began in.
		if (data.func_74762_e(AERIAL_PHASE_KEY) != phase && !AERIAL_DESCEND.equals(state)) {
			beginAerialDescent(npc);
			state = AERIAL_DESCEND;
		}
		if (now >= data.func_74763_f(AERIAL_UNTIL_KEY) && !AERIAL_DESCEND.equals(state)) {
			beginAerialDescent(npc);
			state = AERIAL_DESCEND;
		}

		// These run before the branch, so they also apply on the tick the flight starts.
		npc.func_70661_as().func_75499_g();
		npc.func_189654_d(true);
		npc.field_70143_R = 0.0F;
		if (AERIAL_DESCEND.equals(state))
			return tickAerialDescent(npc, aerial);
		return tickAerialHover(npc, target, aerial, AERIAL_ASCEND.equals(state));
	}

	/**
	 * Used by the ground movers to step aside while any flight state is stored.
	 */
	public static boolean isAerialMovementActive(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null)
			return false;
		String state = npc.getPersistentData().func_74779_i(AERIAL_STATE_KEY);
		return AERIAL_ASCEND.equals(state) || AERIAL_HOVER.equals(state) || AERIAL_DESCEND.equals(state);
	}

	/**
	 * Acts only mid-flight. It stores the first safe landing near the NPC as the descent target;
	 * if there is none, the flight ends at once with gravity restored unless the dust-beam flag is
	 * set.
	 */
	public static void beginAerialDescent(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || !isAerialMovementActive(npc))
			return;
		BlockPos landing = findSafeAerialLanding(npc);
		if (landing == null) {
			clearAerialState(npc, true);
			return;
		}
		CompoundNBT data = npc.getPersistentData();
		data.func_74778_a(AERIAL_STATE_KEY, AERIAL_DESCEND);
		data.func_74780_a(AERIAL_LANDING_X_KEY, landing.func_177958_n() + 0.5D);
		data.func_74780_a(AERIAL_LANDING_Y_KEY, landing.func_177956_o());
		data.func_74780_a(AERIAL_LANDING_Z_KEY, landing.func_177952_p() + 0.5D);
	}

	public static void cancelAerialMovement(ShinobiNpcEntity.CustomEntity npc) {
		clearAerialState(npc, true);
	}

	/**
	 * Clears the flight but leaves gravity as it is, so another effect can keep the NPC aloft.
	 */
	public static void suspendAerialMovementForExternalHover(ShinobiNpcEntity.CustomEntity npc) {
		clearAerialState(npc, false);
	}

	/**
	 * Server-side NPCs only, with two story encounter types excluded, and only when the loadout
	 * for the current health phase is non-empty.
	 */
	public static boolean isTacticalCombatant(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || npc.field_70170_p == null || npc.field_70170_p.func_201670_d())
			return false;
		String encounter = npc.getEncounterType();
		// These story encounters are excluded from tactical movement.
		if ("jonin_investigation".equals(encounter) || "jonin_rescue_comrade".equals(encounter))
			return false;
		ShinobiNpcTemplate template = npc.getTemplate();
		List<String> loadout = template == null ? null : activeLoadout(npc, template);
		return loadout != null && !loadout.isEmpty();
	}

	/**
	 * True at the first entry that is not the melee id and resolves in NpcJutsuRegistry; null
	 * entries and unknown keys are skipped.
	 */
	private static boolean hasNonMeleeJutsu(List<String> loadout) {
		if (loadout == null)
			return false;
		for (String key : loadout)
			if (key != null && !MELEE_ID.equals(key) && NpcJutsuRegistry.find(key) != null)
				return true;
		return false;
	}

	/** The melee lock is a limited window, started only once the re-engage delay has passed. */
	private static boolean shouldStayInMeleeWindow(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			boolean crowded) {
		// Crowding always ends the lock, so stacked allies spread out. Otherwise a spacing stance
		// blocks melee and a running burst keeps it. Inside retreat range, a new burst opens if
		// the re-engage tick has passed, and that writes state.
		if (npc == null || target == null || crowded)
			return false;
		long now = gameTime(npc);
		CompoundNBT data = npc.getPersistentData();
		if (isActiveSpacingStance(data, now))
			return false;
		if (data.func_74763_f(MELEE_BURST_UNTIL_KEY) > now)
			return true;
		double retreatRange = retreatInsideRange(npc);
		return npc.func_70068_e(target) <= retreatRange * retreatRange && beginMeleeWindowIfReady(npc, data, now);
	}

	/**
	 * Refuses while the re-engage tick is in the future. After any burst that tick is
	 * Long.MAX_VALUE until a spacing stance lowers it, so bursts alternate with spacing. The
	 * duration is uniform in [min, max], which requires max ≥ min because nextInt needs a positive
	 * bound.
	 */
	private static boolean beginMeleeWindowIfReady(ShinobiNpcEntity.CustomEntity npc, CompoundNBT data, long now) {
		if (npc == null || data == null || data.func_74763_f(MELEE_REENGAGE_AFTER_KEY) > now)
			return false;
		int min = meleeWindowMin(npc), max = meleeWindowMax(npc);
		beginMeleeWindow(npc, data, now, min + npc.func_70681_au().nextInt(max - min + 1));
		return true;
	}

	private static void beginMeleeWindow(ShinobiNpcEntity.CustomEntity npc, CompoundNBT data, long now, int ticks) {
		if (npc == null || data == null)
			return;
		// The duration is never shorter than the profile's minimum, even when markCast passes a
		// smaller clamp result.
		int duration = Math.max(meleeWindowMin(npc), ticks);
		data.func_74772_a(MELEE_BURST_UNTIL_KEY, now + duration);
		// This blocks beginMeleeWindowIfReady until setStance writes a spacing stance's expiry
		// here.
		data.func_74772_a(MELEE_REENGAGE_AFTER_KEY, Long.MAX_VALUE);
		data.func_82580_o(PENDING_JUTSU_KEY);
		// The stance becomes MELEE_BURST with the same expiry, so any spacing stance stops
		// counting immediately.
		data.func_74778_a(STANCE_KEY, STANCE_MELEE);
		data.func_74772_a(STANCE_UNTIL_KEY, now + duration);
	}

	/**
	 * Only JUTSU_SPACE, DISENGAGE and FLANK count; MELEE_BURST and REGROUP never do, and an expiry
	 * equal to now is already expired.
	 */
	private static boolean isActiveSpacingStance(CompoundNBT data, long now) {
		if (data == null || data.func_74763_f(STANCE_UNTIL_KEY) <= now)
			return false;
		String stance = data.func_74779_i(STANCE_KEY);
		return STANCE_JUTSU_SPACE.equals(stance) || STANCE_DISENGAGE.equals(stance) || STANCE_FLANK.equals(stance);
	}

	/**
	 * True when a story NPC that is not a Jonin ally targets a Jonin ally; such
	 * NPCs keep pressing in melee instead of spacing out.
	 */
	private static boolean isPressureAllyTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// Only shinobi NPC targets can qualify; players and other mobs always give false.
		if (npc == null || !(target instanceof ShinobiNpcEntity.CustomEntity))
			return false;
		ShinobiNpcEntity.CustomEntity targetNpc = (ShinobiNpcEntity.CustomEntity) target;
		return JoninTrialStorySystem.isStoryNpc(npc) && !JoninTrialStorySystem.isJoninAlly(npc)
				&& JoninTrialStorySystem.isJoninAlly(targetNpc);
	}

	/**
	 * Paths to a point desiredRange from the target on the NPC's current bearing, pushed sideways
	 * and by the separation offset from nearby allies, so several NPCs fan out instead of sharing
	 * one spot. Does nothing during flight. Aims at the target first.
	 */
	private static void moveToJutsuSpace(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double desiredRange,
			double speed, boolean allowHop) {
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld))
			return;
		if (isAerialMovementActive(npc))
			return;
		NpcAimHelper.aimAtTarget(npc, target);
		Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(target.func_213303_ch()));
		if (away.func_189985_c() < 0.001D)
			away = fallbackDirection(npc);
		away = away.func_72432_b();
		Vector3d side = new Vector3d(-away.field_72449_c, 0.0D, away.field_72450_a)
				.func_186678_a(sideSign(npc));
		Vector3d separation = separationOffset(npc, 2.6D);
		// A fixed per-NPC sideways amount taken from the UUID's low bits; for example, a remainder
		// of 15 gives 2.2 + 0.5 = 2.7 blocks.
		double sideAmount = 2.2D + (Math.abs(npc.func_110124_au().getLeastSignificantBits()) % 30L) / 30.0D;
		Vector3d destination = target.func_213303_ch().func_178787_e(away.func_186678_a(desiredRange))
				.func_178787_e(side.func_186678_a(sideAmount))
				.func_178787_e(separation);
		npc.func_70661_as().func_75492_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c,
				speed);
		// 9 * 0.9025 = 8.1225 is 2.85 squared, so the hop fires only within about 2.85 blocks,
		// heading away with a slight sideways tilt.
		if (allowHop && npc.func_70068_e(target) <= 9.0D * 0.9025D)
			tryCloseRangeHop(npc, away.func_178787_e(side.func_186678_a(0.35D)));
	}

	/**
	 * Targets a point at the preferred midpoint range, 3.4 blocks to the NPC's fixed side, plus a
	 * weaker separation push. The bearing is recomputed from the NPC's position on each call, so
	 * the target point keeps sliding and the NPC circles the target.
	 */
	private static void orbitAtRange(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, double speed) {
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld))
			return;
		if (isAerialMovementActive(npc))
			return;
		NpcAimHelper.aimAtTarget(npc, target);
		Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(target.func_213303_ch()));
		if (away.func_189985_c() < 0.001D)
			away = fallbackDirection(npc);
		away = away.func_72432_b();
		Vector3d side = new Vector3d(-away.field_72449_c, 0.0D, away.field_72450_a)
				.func_186678_a(sideSign(npc));
		Vector3d destination = target.func_213303_ch().func_178787_e(away.func_186678_a(preferredJutsuSpace(npc)))
				.func_178787_e(side.func_186678_a(3.4D)).func_178787_e(separationOffset(npc, 1.8D));
		npc.func_70661_as().func_75492_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c,
				speed);
	}

	/**
	 * A leap gated to the ground and by a cooldown. It keeps 20% of the current horizontal
	 * velocity, adds 0.82 along the push and sets vertical speed to 0.42. It then marks the
	 * velocity as changed, resets fall distance and rolls a cooldown of hopMin to hopMax ticks.
	 */
	private static void tryCloseRangeHop(ShinobiNpcEntity.CustomEntity npc, Vector3d direction) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_233570_aj_())
			return;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		long now = world.func_82737_E();
		CompoundNBT data = npc.getPersistentData();
		if (data.func_74763_f(NEXT_HOP_UNTIL_KEY) > now)
			return;
		Vector3d push = horizontal(direction);
		if (push.func_189985_c() < 0.001D)
			push = fallbackDirection(npc);
		push = push.func_72432_b();
		Vector3d current = npc.func_213322_ci();
		npc.func_213293_j(current.field_72450_a * 0.2D + push.field_72450_a * 0.82D, 0.42D,
				current.field_72449_c * 0.2D + push.field_72449_c * 0.82D);
		npc.field_70133_I = true;
		npc.field_70143_R = 0.0F;
		int min = hopCooldownMin(npc), max = hopCooldownMax(npc);
		data.func_74772_a(NEXT_HOP_UNTIL_KEY, now + min + npc.func_70681_au().nextInt(max - min + 1));
	}

	/**
	 * Aims for the larger of the preferred space and the jutsu's minimum + 2.2. The cap is the
	 * smaller of the profile maximum and the jutsu maximum − 1, but never below minimum + 0.75,
	 * which is also the floor. For example, with defaults and a jutsu ranged 6–10: desired =
	 * max(8.4, 8.2) = 8.4 and cap = max(6.75, min(12.5, 9)) = 9, so the result is 8.4.
	 */
	private static double desiredJutsuRange(ShinobiNpcEntity.CustomEntity npc, NpcJutsuDefinition definition) {
		if (definition == null)
			return preferredJutsuSpace(npc);
		double desired = Math.max(preferredJutsuSpace(npc), definition.getMinRange() + 2.2D);
		double max = Math.max(definition.getMinRange() + 0.75D, Math.min(maximumJutsuSpace(npc), definition.getMaxRange() - 1.0D));
		return MathHelper.func_151237_a(desired, definition.getMinRange() + 0.75D, max);
	}

	/**
	 * Uniform in [rangedMin, rangedMax]; a null npc gets the minimum.
	 */
	private static int spacingWindowTicks(ShinobiNpcEntity.CustomEntity npc) {
		int min = rangedWindowMin(npc), max = rangedWindowMax(npc);
		return min + (npc == null ? 0 : npc.func_70681_au().nextInt(max - min + 1));
	}

	/**
	 * Only checked within 5 blocks (25 squared) of the target. It counts allied NPCs near the
	 * target's box that share the target or stand within 3.5 blocks (12.25 squared) of it; one is
	 * enough. The result is cached per tick and target entity id.
	 */
	private static boolean isCrowdedAtTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld)
				|| npc.func_70068_e(target) > 25.0D)
			return false;
		long now = gameTime(npc);
		CompoundNBT data = npc.getPersistentData();
		if (data.func_74763_f(CROWD_CACHE_TICK_KEY) == now
				&& data.func_74762_e(CROWD_CACHE_TARGET_KEY) == target.func_145782_y())
			return data.func_74767_n(CROWD_CACHE_VALUE_KEY);
		int closeFriends = 0;
		AxisAlignedBB box = target.func_174813_aQ().func_186662_g(3.8D);
		for (ShinobiNpcEntity.CustomEntity other : ((ServerWorld) npc.field_70170_p)
				.func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
			if (other == npc || !other.func_70089_S() || !shouldAvoidStacking(npc, other))
				continue;
			LivingEntity otherTarget = other.func_70638_az();
			if (otherTarget == target || other.func_70068_e(target) <= 12.25D)
				closeFriends++;
		}
		boolean crowded = closeFriends > 0;
		data.func_74772_a(CROWD_CACHE_TICK_KEY, now);
		data.func_74768_a(CROWD_CACHE_TARGET_KEY, target.func_145782_y());
		data.func_74757_a(CROWD_CACHE_VALUE_KEY, crowded);
		return crowded;
	}

	private static boolean hasNearbyFriendly(ShinobiNpcEntity.CustomEntity npc, double range) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld))
			return false;
		long now = gameTime(npc);
		// The range is keyed in hundredths, so 2.8 becomes 280; another range in the same tick
		// recomputes and overwrites the cache.
		int rangeKey = (int) Math.round(range * 100.0D);
		CompoundNBT data = npc.getPersistentData();
		if (data.func_74763_f(FRIENDLY_CACHE_TICK_KEY) == now
				&& data.func_74762_e(FRIENDLY_CACHE_RANGE_KEY) == rangeKey)
			return data.func_74767_n(FRIENDLY_CACHE_VALUE_KEY);
		AxisAlignedBB box = npc.func_174813_aQ().func_186662_g(range);
		for (ShinobiNpcEntity.CustomEntity other : ((ServerWorld) npc.field_70170_p)
				.func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
			if (other != npc && other.func_70089_S() && shouldAvoidStacking(npc, other)) {
				data.func_74772_a(FRIENDLY_CACHE_TICK_KEY, now);
				data.func_74768_a(FRIENDLY_CACHE_RANGE_KEY, rangeKey);
				data.func_74757_a(FRIENDLY_CACHE_VALUE_KEY, true);
				return true;
			}
		}
		data.func_74772_a(FRIENDLY_CACHE_TICK_KEY, now);
		data.func_74768_a(FRIENDLY_CACHE_RANGE_KEY, rangeKey);
		data.func_74757_a(FRIENDLY_CACHE_VALUE_KEY, false);
		return false;
	}

	/**
	 * Sums a push away from each ally within 3.8 of the NPC's box, weighted strength / squared
	 * distance with the squared distance floored at 0.35. Allies beyond 14.5 squared, or standing
	 * exactly on the NPC, add nothing. For example, strength 2.6 and one ally 2 blocks away add
	 * 2.6 / 4 = 0.65. The result is cached per tick and strength, and only x and z are stored
	 * because y is always 0.
	 */
	private static Vector3d separationOffset(ShinobiNpcEntity.CustomEntity npc, double strength) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld))
			return Vector3d.field_186680_a;
		long now = gameTime(npc);
		int strengthKey = (int) Math.round(strength * 100.0D);
		CompoundNBT data = npc.getPersistentData();
		if (data.func_74763_f(SEPARATION_CACHE_TICK_KEY) == now
				&& data.func_74762_e(SEPARATION_CACHE_STRENGTH_KEY) == strengthKey)
			return new Vector3d(data.func_74769_h(SEPARATION_CACHE_X_KEY), 0.0D, data.func_74769_h(SEPARATION_CACHE_Z_KEY));
		Vector3d offset = Vector3d.field_186680_a;
		AxisAlignedBB box = npc.func_174813_aQ().func_186662_g(3.8D);
		for (ShinobiNpcEntity.CustomEntity other : ((ServerWorld) npc.field_70170_p)
				.func_217357_a(ShinobiNpcEntity.CustomEntity.class, box)) {
			if (other == npc || !other.func_70089_S() || !shouldAvoidStacking(npc, other))
				continue;
			Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(other.func_213303_ch()));
			double distanceSq = Math.max(0.35D, away.func_189985_c());
			if (distanceSq <= 14.5D && away.func_189985_c() > 0.001D)
				offset = offset.func_178787_e(away.func_72432_b().func_186678_a(strength / distanceSq));
		}
		// A length squared over 4 means the sum is longer than 2, so it is scaled down to length
		// 2.
		Vector3d result = offset.func_189985_c() > 4.0D ? offset.func_72432_b().func_186678_a(2.0D) : offset;
		data.func_74772_a(SEPARATION_CACHE_TICK_KEY, now);
		data.func_74768_a(SEPARATION_CACHE_STRENGTH_KEY, strengthKey);
		data.func_74780_a(SEPARATION_CACHE_X_KEY, result.field_72450_a);
		data.func_74780_a(SEPARATION_CACHE_Z_KEY, result.field_72449_c);
		return result;
	}

	/**
	 * Teammates always count as allies. NPCs from the same non-empty encounter count if they share
	 * an owner or a non-null attack target. All other pairs need both a shared non-null target and
	 * a matching owner.
	 */
	private static boolean shouldAvoidStacking(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcEntity.CustomEntity other) {
		if (npc == null || other == null)
			return false;
		if (npc.func_184191_r(other))
			return true;
		String npcEncounter = npc.getEncounterType();
		String otherEncounter = other.getEncounterType();
		if (npcEncounter != null && !npcEncounter.isEmpty() && npcEncounter.equals(otherEncounter)) {
			return sameOwner(npc, other) || (npc.func_70638_az() != null && npc.func_70638_az() == other.func_70638_az());
		}
		return npc.func_70638_az() != null && npc.func_70638_az() == other.func_70638_az() && sameOwner(npc, other);
	}

	private static boolean sameOwner(ShinobiNpcEntity.CustomEntity first, ShinobiNpcEntity.CustomEntity second) {
		if (first == null || second == null)
			return false;
		// Two ownerless NPCs count as having the same owner.
		if (first.getOwnerUUID() == null && second.getOwnerUUID() == null)
			return true;
		return first.getOwnerUUID() != null && first.getOwnerUUID().equals(second.getOwnerUUID());
	}

	/**
	 * Adds 1.45 times the speed above 0.30 to the base and clamps the result to 1.02–1.42. The
	 * speed comes from the profile, or the template without one, or 0.30 without a template. For
	 * example, base 1.22 with speed 0.40 gives 1.365, and with speed 0.50 it gives 1.51, clamped
	 * to 1.42.
	 */
	private static double movementSpeed(ShinobiNpcEntity.CustomEntity npc, double baseSpeed) {
		if (npc == null)
			return baseSpeed;
		ShinobiNpcTemplate template = npc.getTemplate();
		NpcCombatProfile profile = template == null ? null : template.getCombatProfile();
		double templateSpeed = profile == null ? (template == null ? 0.30D : template.getSpeed())
				: profile.getMovementSpeed();
		return MathHelper.func_151237_a(baseSpeed + Math.max(0.0D, templateSpeed - 0.30D) * 1.45D, 1.02D, 1.42D);
	}

	private static List<String> activeLoadout(ShinobiNpcEntity.CustomEntity npc, ShinobiNpcTemplate template) {
		if (template == null)
			return null;
		float maximum = npc == null ? 0.0F : npc.func_110138_aP();
		// A non-positive maximum health is treated as full health, which avoids dividing by zero.
		double healthRatio = maximum <= 0.0F ? 1.0D : (double) npc.func_110143_aJ() / maximum;
		// The template's phase for this health ratio supplies the base loadout, which
		// ShinobiSquadSystem then resolves for this NPC.
		return ShinobiSquadSystem.resolveNpcLoadout(npc, template.getCombatPhase(healthRatio).getLoadout());
	}

	private static NpcCombatProfile combatProfile(ShinobiNpcEntity.CustomEntity npc) {
		ShinobiNpcTemplate template = npc == null ? null : npc.getTemplate();
		return template == null ? null : template.getCombatProfile();
	}

	private static double retreatInsideRange(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 4.15D : profile.getRetreatInsideRange();
	}

	private static double preferredJutsuSpace(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 8.4D : (profile.getPreferredMinRange() + profile.getPreferredMaxRange()) * 0.5D;
	}

	private static double maximumJutsuSpace(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 12.5D : profile.getPreferredMaxRange();
	}

	/**
	 * 69% of the retreat range, kept between 1.25 and 2.85; for example, a retreat range of 3.0
	 * gives 2.07.
	 */
	private static double hardStuckRange(ShinobiNpcEntity.CustomEntity npc) {
		return Math.min(HARD_STUCK_RANGE, Math.max(1.25D, retreatInsideRange(npc) * 0.69D));
	}

	/**
	 * These fallback tick windows (melee 45–75, ranged 25–45, hop 38–55) apply only when the
	 * template has no combat profile.
	 */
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

	/**
	 * A null profile means the NPC never flies; tickAerialMovement then clears any flight state.
	 */
	private static NpcAerialCombatProfile aerialProfile(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? null : profile.getAerialProfile();
	}

	/**
	 * Needs a safe landing nearby. The hover point is directly above the NPC at the landing's y
	 * plus the profile's hover height, and the whole climb must sweep clear. On success it stores
	 * ASCEND, the end tick, the phase and the landing point, and turns gravity off.
	 */
	private static boolean beginAerialWindow(ShinobiNpcEntity.CustomEntity npc, NpcAerialCombatProfile aerial, long now) {
		BlockPos landing = findSafeAerialLanding(npc);
		if (landing == null)
			return false;
		Vector3d hover = new Vector3d(npc.func_226277_ct_(), landing.func_177956_o() + aerial.getTerrainHoverHeight(),
				npc.func_226281_cx_());
		if (!isSweptAerialMotionClear(npc, hover.func_178788_d(npc.func_213303_ch())))
			return false;
		int duration = randomTicks(npc, aerial.getDurationMinTicks(), aerial.getDurationMaxTicks());
		CompoundNBT data = npc.getPersistentData();
		data.func_74778_a(AERIAL_STATE_KEY, AERIAL_ASCEND);
		data.func_74772_a(AERIAL_UNTIL_KEY, now + duration);
		data.func_74768_a(AERIAL_PHASE_KEY, activePhaseNumber(npc));
		data.func_74780_a(AERIAL_LANDING_X_KEY, landing.func_177958_n() + 0.5D);
		data.func_74780_a(AERIAL_LANDING_Y_KEY, landing.func_177956_o());
		data.func_74780_a(AERIAL_LANDING_Z_KEY, landing.func_177952_p() + 0.5D);
		// Scheduled from the flight's end tick, so the cooldown only starts counting once this
		// flight is over.
		scheduleNextAerialWindow(npc, aerial, now + duration);
		npc.func_70661_as().func_75499_g();
		npc.func_189654_d(true);
		npc.field_70143_R = 0.0F;
		return true;
	}

	/**
	 * Holds hover height above the terrain of the NPC's current column while circling the target
	 * sideways. It pushes outward by 0.16 inside the preferred minimum range and inward by 0.13
	 * beyond the maximum (defaults 8 and 14). If the column is unloaded, the flight ends. If the
	 * move is blocked, this tick becomes a descent.
	 */
	private static boolean tickAerialHover(ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			NpcAerialCombatProfile aerial, boolean ascending) {
		// The cast holds because tickAerialMovement has already checked for a ServerWorld.
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		BlockPos column = new BlockPos(MathHelper.func_76128_c(npc.func_226277_ct_()),
				MathHelper.func_76128_c(npc.func_226278_cu_()), MathHelper.func_76128_c(npc.func_226281_cx_()));
		if (!world.func_175667_e(column)) {
			clearAerialState(npc, true);
			return false;
		}
		int terrainY = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, column.func_177958_n(),
				column.func_177952_p());
		double desiredY = terrainY + aerial.getTerrainHoverHeight();
		Vector3d horizontal = Vector3d.field_186680_a;
		if (target != null) {
			Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(target.func_213303_ch()));
			if (away.func_189985_c() < 0.001D)
				away = fallbackDirection(npc);
			away = away.func_72432_b();
			Vector3d side = new Vector3d(-away.field_72449_c, 0.0D, away.field_72450_a)
					.func_186678_a(sideSign(npc));
			double horizontalDistance = Math.sqrt(Math.max(0.0D,
					square(npc.func_226277_ct_() - target.func_226277_ct_())
							+ square(npc.func_226281_cx_() - target.func_226281_cx_())));
			NpcCombatProfile profile = combatProfile(npc);
			double minimum = profile == null ? 8.0D : profile.getPreferredMinRange();
			double maximum = profile == null ? 14.0D : profile.getPreferredMaxRange();
			double radial = 0.0D;
			if (horizontalDistance < minimum)
				radial = 0.16D;
			else if (horizontalDistance > maximum)
				radial = -0.13D;
			// The orbit step is 56% of the profile's movement speed (0.18 without a profile), kept
			// within 0.14–0.24 per tick.
			double orbitSpeed = MathHelper.func_151237_a(aerialHorizontalSpeed(npc), 0.14D, 0.24D);
			horizontal = side.func_186678_a(orbitSpeed).func_178787_e(away.func_186678_a(radial));
			NpcAimHelper.aimAtTarget(npc, target);
		}
		double yDelta = desiredY - npc.func_226278_cu_();
		// Vertical speed is 18% of the height error, clamped to −0.22..0.28; for example, 2 blocks
		// below gives 0.36, which is clamped to 0.28.
		double yMotion = MathHelper.func_151237_a(yDelta * 0.18D, -0.22D, 0.28D);
		if (Math.abs(yDelta) <= AERIAL_VERTICAL_TOLERANCE) {
			yMotion = 0.0D;
			if (ascending)
				npc.getPersistentData().func_74778_a(AERIAL_STATE_KEY, AERIAL_HOVER);
		}
		Vector3d motion = new Vector3d(horizontal.field_72450_a, yMotion, horizontal.field_72449_c);
		if (!isSweptAerialMotionClear(npc, motion)) {
			beginAerialDescent(npc);
			return tickAerialDescent(npc, aerial);
		}
		npc.func_213317_d(motion);
		npc.field_70133_I = true;
		npc.field_70143_R = 0.0F;
		return true;
	}

	/**
	 * Steers toward the stored landing at up to 0.16 per tick horizontally. Vertical speed is 15%
	 * of the height difference, clamped to −0.24..0.12, so 4 blocks above gives −0.6, which is
	 * clamped to −0.24. Any blocked step ends the flight without moving, and the method then
	 * returns false.
	 */
	private static boolean tickAerialDescent(ShinobiNpcEntity.CustomEntity npc, NpcAerialCombatProfile aerial) {
		CompoundNBT data = npc.getPersistentData();
		if (!hasFiniteAerialLanding(data)) {
			clearAerialState(npc, true);
			return false;
		}
		Vector3d landing = new Vector3d(data.func_74769_h(AERIAL_LANDING_X_KEY),
				data.func_74769_h(AERIAL_LANDING_Y_KEY), data.func_74769_h(AERIAL_LANDING_Z_KEY));
		Vector3d delta = landing.func_178788_d(npc.func_213303_ch());
		double horizontalDistance = Math.sqrt(delta.field_72450_a * delta.field_72450_a
				+ delta.field_72449_c * delta.field_72449_c);
		// Landed once within 0.32 horizontally and no more than 0.32 above the landing y. The NPC
		// is then snapped onto the point with zero motion.
		if (horizontalDistance <= AERIAL_LANDING_TOLERANCE
				&& npc.func_226278_cu_() <= landing.field_72448_b + AERIAL_LANDING_TOLERANCE) {
			npc.func_70107_b(landing.field_72450_a, landing.field_72448_b, landing.field_72449_c);
			npc.func_213317_d(Vector3d.field_186680_a);
			npc.field_70133_I = true;
			npc.field_70143_R = 0.0F;
			clearAerialState(npc, true);
			return false;
		}
		// Inside the horizontal tolerance only vertical motion remains, which avoids normalising a
		// near-zero vector.
		Vector3d horizontal = horizontalDistance <= AERIAL_LANDING_TOLERANCE
				? Vector3d.field_186680_a
				: new Vector3d(delta.field_72450_a, 0.0D, delta.field_72449_c).func_72432_b()
						.func_186678_a(Math.min(0.16D, horizontalDistance));
		double yMotion = MathHelper.func_151237_a(delta.field_72448_b * 0.15D, -0.24D, 0.12D);
		Vector3d motion = new Vector3d(horizontal.field_72450_a, yMotion, horizontal.field_72449_c);
		if (!isSweptAerialMotionClear(npc, motion)) {
			clearAerialState(npc, true);
			return false;
		}
		npc.func_213317_d(motion);
		npc.field_70133_I = true;
		npc.field_70143_R = 0.0F;
		return true;
	}

	/**
	 * Rolls a raw cooldown, scales it by the profile's factor for the current phase and rounds,
	 * keeping at least 1 tick. For example, raw 200 at scale 0.5 becomes 100 ticks after baseTick.
	 */
	private static void scheduleNextAerialWindow(ShinobiNpcEntity.CustomEntity npc, NpcAerialCombatProfile aerial,
			long baseTick) {
		if (npc == null || aerial == null)
			return;
		int raw = randomTicks(npc, aerial.getCooldownMinTicks(), aerial.getCooldownMaxTicks());
		double scale = aerial.cooldownScaleForPhase(activePhaseNumber(npc));
		int scaled = Math.max(1, (int) Math.round(raw * scale));
		npc.getPersistentData().func_74772_a(AERIAL_NEXT_KEY, baseTick + scaled);
		npc.getPersistentData().func_74768_a(AERIAL_NEXT_PHASE_KEY, activePhaseNumber(npc));
	}

	/**
	 * When the phase has changed during the wait, the remaining ticks are rescaled by new / old
	 * scale, so 120 left going from 1.0 to 0.5 becomes 60. A stored phase below 1, such as a
	 * missing key read as 0, is treated as 1.
	 */
	private static void rescaleScheduledAerialCooldown(ShinobiNpcEntity.CustomEntity npc, NpcAerialCombatProfile aerial,
			long now) {
		CompoundNBT data = npc.getPersistentData();
		int scheduledPhase = Math.max(1, data.func_74762_e(AERIAL_NEXT_PHASE_KEY));
		int activePhase = activePhaseNumber(npc);
		long scheduledTick = data.func_74763_f(AERIAL_NEXT_KEY);
		if (scheduledPhase == activePhase || scheduledTick <= now) {
			data.func_74768_a(AERIAL_NEXT_PHASE_KEY, activePhase);
			return;
		}
		double oldScale = aerial.cooldownScaleForPhase(scheduledPhase);
		double newScale = aerial.cooldownScaleForPhase(activePhase);
		long remaining = scheduledTick - now;
		long rescaled = Math.max(1L, Math.round(remaining * newScale / oldScale));
		data.func_74772_a(AERIAL_NEXT_KEY, now + rescaled);
		data.func_74768_a(AERIAL_NEXT_PHASE_KEY, activePhase);
	}

	/**
	 * Inclusive on both ends; requires maximum ≥ minimum.
	 */
	private static int randomTicks(ShinobiNpcEntity.CustomEntity npc, int minimum, int maximum) {
		return minimum + npc.func_70681_au().nextInt(maximum - minimum + 1);
	}

	/**
	 * 1 without a template; otherwise the phase for the current health ratio, using the same
	 * zero-maximum rule as activeLoadout.
	 */
	private static int activePhaseNumber(ShinobiNpcEntity.CustomEntity npc) {
		ShinobiNpcTemplate template = npc == null ? null : npc.getTemplate();
		if (template == null)
			return 1;
		float maximum = npc.func_110138_aP();
		double ratio = maximum <= 0.0F ? 1.0D : (double) npc.func_110143_aJ() / maximum;
		return template.getCombatPhase(ratio).getPhaseNumber();
	}

	/**
	 * Tries the NPC's own column first, then rings out to 3 blocks in a fixed order. It returns
	 * the first column whose surface (heightmap ignoring leaves) passes isSafeAerialLanding,
	 * skipping unloaded columns.
	 */
	private static BlockPos findSafeAerialLanding(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld))
			return null;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		int originX = MathHelper.func_76128_c(npc.func_226277_ct_());
		int originZ = MathHelper.func_76128_c(npc.func_226281_cx_());
		// 25 offsets, roughly nearest first; the (±2, ±2) corners and the off-axis columns at
		// distance 3 are not tried.
		int[][] offsets = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1},
				{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 1}, {2, -1}, {-2, 1}, {-2, -1}, {1, 2},
				{-1, 2}, {1, -2}, {-1, -2}, {3, 0}, {-3, 0}, {0, 3}, {0, -3}};
		for (int[] offset : offsets) {
			int x = originX + offset[0];
			int z = originZ + offset[1];
			BlockPos column = new BlockPos(x, MathHelper.func_76128_c(npc.func_226278_cu_()), z);
			if (!world.func_175667_e(column))
				continue;
			int y = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES, x, z);
			BlockPos feet = new BlockPos(x, y, z);
			if (isSafeAerialLanding(world, npc, feet))
				return feet;
		}
		return null;
	}

	/**
	 * The feet block must lie inside the world border. The feet, head and ground blocks must all
	 * be loaded. There must be no fluid at feet or head, the ground needs a non-empty collision
	 * shape, and feet and head need empty ones. Finally, the NPC's box moved to the block centre
	 * must not collide.
	 */
	private static boolean isSafeAerialLanding(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, BlockPos feet) {
		BlockPos head = feet.func_177984_a();
		BlockPos ground = feet.func_177977_b();
		if (!world.func_175723_af().func_177746_a(feet) || !world.func_175667_e(feet) || !world.func_175667_e(head)
				|| !world.func_175667_e(ground) || !world.func_204610_c(feet).func_206888_e()
				|| !world.func_204610_c(head).func_206888_e()
				|| world.func_180495_p(ground).func_196952_d(world, ground).func_197766_b()
				|| !world.func_180495_p(feet).func_196952_d(world, feet).func_197766_b()
				|| !world.func_180495_p(head).func_196952_d(world, head).func_197766_b())
			return false;
		Vector3d destination = new Vector3d(feet.func_177958_n() + 0.5D, feet.func_177956_o(),
				feet.func_177952_p() + 0.5D);
		AxisAlignedBB shifted = npc.func_174813_aQ().func_72317_d(destination.field_72450_a - npc.func_226277_ct_(),
				destination.field_72448_b - npc.func_226278_cu_(), destination.field_72449_c - npc.func_226281_cx_());
		return world.func_226665_a__(npc, shifted);
	}

	/**
	 * Rejects NaN or infinite motion, then tests the NPC's box at evenly spaced points along the
	 * move, no more than 0.45 apart, ending at the full offset. For example, length 0.3 gives one
	 * sample, and length 1.0 gives three, at 1/3, 2/3 and 1.
	 */
	private static boolean isSweptAerialMotionClear(ShinobiNpcEntity.CustomEntity npc, Vector3d motion) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld) || motion == null
				|| Double.isNaN(motion.field_72450_a) || Double.isNaN(motion.field_72448_b)
				|| Double.isNaN(motion.field_72449_c) || Double.isInfinite(motion.field_72450_a)
				|| Double.isInfinite(motion.field_72448_b) || Double.isInfinite(motion.field_72449_c))
			return false;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		double length = motion.func_72433_c();
		int samples = Math.max(1, (int) Math.ceil(length / AERIAL_SWEEP_STEP));
		for (int sample = 1; sample <= samples; sample++) {
			double fraction = (double) sample / samples;
			AxisAlignedBB shifted = npc.func_174813_aQ().func_72317_d(motion.field_72450_a * fraction,
					motion.field_72448_b * fraction, motion.field_72449_c * fraction);
			if (!world.func_226665_a__(npc, shifted))
				return false;
		}
		return true;
	}

	private static boolean hasFiniteAerialLanding(CompoundNBT data) {
		// NBT type 99 matches any numeric tag; all three coordinates must exist and be finite.
		return data != null && data.func_150297_b(AERIAL_LANDING_X_KEY, 99)
				&& data.func_150297_b(AERIAL_LANDING_Y_KEY, 99) && data.func_150297_b(AERIAL_LANDING_Z_KEY, 99)
				&& isFinite(data.func_74769_h(AERIAL_LANDING_X_KEY)) && isFinite(data.func_74769_h(AERIAL_LANDING_Y_KEY))
				&& isFinite(data.func_74769_h(AERIAL_LANDING_Z_KEY));
	}

	/**
	 * Removes the flight state, end tick, phase and landing but keeps the next-window schedule, so
	 * the cooldown survives a cancel. Gravity is restored only when asked and when no dust-beam
	 * hover holds the NPC up.
	 */
	private static void clearAerialState(ShinobiNpcEntity.CustomEntity npc, boolean restoreGravity) {
		if (npc == null)
			return;
		CompoundNBT data = npc.getPersistentData();
		data.func_82580_o(AERIAL_STATE_KEY);
		data.func_82580_o(AERIAL_UNTIL_KEY);
		data.func_82580_o(AERIAL_PHASE_KEY);
		data.func_82580_o(AERIAL_LANDING_X_KEY);
		data.func_82580_o(AERIAL_LANDING_Y_KEY);
		data.func_82580_o(AERIAL_LANDING_Z_KEY);
		if (restoreGravity && !data.func_74767_n(DUST_BEAM_HOVERING_KEY)) {
			npc.func_189654_d(false);
			npc.field_70143_R = 0.0F;
		}
	}

	private static double aerialHorizontalSpeed(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatProfile profile = combatProfile(npc);
		return profile == null ? 0.18D : profile.getMovementSpeed() * 0.56D;
	}

	private static double square(double value) {
		return value * value;
	}

	private static boolean isFinite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	/**
	 * Server only; lasts at least 1 tick. Spacing stances also move the re-engage tick to their
	 * expiry, which lets the next melee burst open once the stance ends.
	 */
	private static void setStance(ShinobiNpcEntity.CustomEntity npc, String stance, int ticks) {
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld))
			return;
		CompoundNBT data = npc.getPersistentData();
		data.func_74778_a(STANCE_KEY, stance);
		long until = gameTime(npc) + Math.max(1, ticks);
		data.func_74772_a(STANCE_UNTIL_KEY, until);
		if (!STANCE_MELEE.equals(stance) && !STANCE_REGROUP.equals(stance))
			data.func_74772_a(MELEE_REENGAGE_AFTER_KEY, until);
	}

	/**
	 * A fixed per-NPC angle of 0 to 6.282 radians from the UUID's low bits, used when two
	 * positions share the same horizontal spot.
	 */
	private static Vector3d fallbackDirection(ShinobiNpcEntity.CustomEntity npc) {
		long seed = npc == null ? 1L : npc.func_110124_au().getLeastSignificantBits();
		double angle = Math.floorMod(seed, 6283L) / 1000.0D;
		return new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
	}

	private static double sideSign(ShinobiNpcEntity.CustomEntity npc) {
		// +1 or −1 by UUID parity, so each NPC always steps and orbits to the same side.
		return npc != null && (npc.func_110124_au().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
	}

	private static Vector3d horizontal(Vector3d vector) {
		return vector == null ? Vector3d.field_186680_a : new Vector3d(vector.field_72450_a, 0.0D, vector.field_72449_c);
	}

	private static long gameTime(ShinobiNpcEntity.CustomEntity npc) {
		// Off the server this is 0, so stance and window ticks compare against 0 there.
		return npc != null && npc.field_70170_p instanceof ServerWorld
				? ((ServerWorld) npc.field_70170_p).func_82737_E() : 0L;
	}
}
