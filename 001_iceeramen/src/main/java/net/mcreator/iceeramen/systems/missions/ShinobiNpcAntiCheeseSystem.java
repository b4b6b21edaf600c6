/*
 * Detects a player standing out of reach above a shinobi NPC and answers with a chase leap, an
 * anti-cheese leap or a teleport beside the player, tried in that order. All state lives in the
 * NPC's persistent NBT: the tracked target UUID, stuck and elevated counters, the last position
 * and distance sample, and absolute world-time cooldown deadlines. tick checks the target and
 * clears the tracking when it fails, then measures deltas and updates the counters through
 * updateTracking before trying each action. A true result means an action was taken this call, and
 * only counters and samples are reset when the target changes.
 */
package net.mcreator.iceeramen.systems.missions;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.block.BlockState;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class ShinobiNpcAntiCheeseSystem {
	/**
	 * Keys under the NPC's persistent data, prefixed to avoid clashing with other mods' entries.
	 */
	private static final String TARGET_KEY = "iceeramen_anti_cheese_target";
	private static final String STUCK_TICKS_KEY = "iceeramen_anti_cheese_stuck_ticks";
	private static final String ELEVATED_TICKS_KEY = "iceeramen_anti_cheese_elevated_ticks";
	private static final String LAST_X_KEY = "iceeramen_anti_cheese_last_x";
	private static final String LAST_Y_KEY = "iceeramen_anti_cheese_last_y";
	private static final String LAST_Z_KEY = "iceeramen_anti_cheese_last_z";
	private static final String LAST_DISTANCE_KEY = "iceeramen_anti_cheese_last_distance";
	/**
	 * The cooldown keys hold the world time before which that action is refused, not a remaining
	 * count.
	 */
	private static final String ANTI_CHEESE_LEAP_UNTIL_KEY = "iceeramen_anti_cheese_leap_until";
	private static final String ANTI_CHEESE_TELEPORT_UNTIL_KEY = "iceeramen_anti_cheese_teleport_until";
	private static final String FOREST_NPC_CHASE_LEAP_UNTIL_KEY = "iceeramen_forest_chakra_jump_until";
	private static final String FINALS_NPC_CHASE_LEAP_UNTIL_KEY = "iceeramen_finals_chakra_jump_until";

	/**
	 * Anti-cheese leap cooldown is 36 plus nextInt(34), so 36 to 69 ticks.
	 */
	private static final int ANTI_CHEESE_LEAP_MIN_COOLDOWN_TICKS = 36;
	private static final int ANTI_CHEESE_LEAP_RANDOM_COOLDOWN_TICKS = 34;
	private static final int ANTI_CHEESE_TELEPORT_COOLDOWN_TICKS = 190;
	/**
	 * The target must stay elevated this many consecutive tracked ticks before any anti-cheese
	 * leap.
	 */
	private static final int ANTI_CHEESE_Y_GRACE_TICKS = 40;
	private static final int ANTI_CHEESE_LEAP_STUCK_TICKS = 8;
	private static final int ANTI_CHEESE_TELEPORT_STUCK_TICKS = 100;
	/**
	 * Elevated means 2.35 to 22 blocks above the NPC and within 32 blocks horizontally.
	 */
	private static final double ELEVATED_TARGET_MIN_Y = 2.35D;
	private static final double ELEVATED_TARGET_MAX_Y = 22.0D;
	private static final double ELEVATED_TARGET_MAX_HORIZONTAL = 32.0D;
	private static final double ANTI_CHEESE_LEAP_MAX_HORIZONTAL = 24.0D;
	/**
	 * Squared value: 16 is a 4-block horizontal radius around the point under the target.
	 */
	private static final double CLOSE_UNDER_TARGET_HORIZONTAL_SQ = 16.0D;
	/**
	 * 48 blocks squared, 2304, compared against the full 3D squared distance.
	 */
	private static final double TRACKING_MAX_DISTANCE_SQ = 48.0D * 48.0D;
	/**
	 * Chase leaps need 8 to 42 blocks of horizontal distance, stored squared to skip a square
	 * root.
	 */
	private static final double CHASE_LEAP_MIN_RANGE_SQ = 8.0D * 8.0D;
	private static final double CHASE_LEAP_MAX_RANGE_SQ = 42.0D * 42.0D;

	private ShinobiNpcAntiCheeseSystem() {
	}

	/**
	 * Returns true when a leap or teleport happened; the forest and finals flags pick tuning and
	 * enable the chase leap.
	 */
	public static boolean tick(ShinobiNpcEntity.CustomEntity npc, LivingEntity rawTarget, boolean climbIntentActive,
			boolean forestChaseNpc, boolean finalsNpc) {
		if (!isValidPlayerTarget(npc, rawTarget)) {
			clearTracking(npc);
			return false;
		}
		PlayerEntity target = (PlayerEntity) rawTarget;
		// Positive when the target stands higher than the NPC.
		double yDelta = target.func_226278_cu_() - npc.func_226278_cu_();
		double planarDx = target.func_226277_ct_() - npc.func_226277_ct_();
		double planarDz = target.func_226281_cx_() - npc.func_226281_cx_();
		double horizontalDistanceSq = planarDx * planarDx + planarDz * planarDz;
		boolean elevatedNow = isElevatedCheeseCandidate(npc, target, yDelta, horizontalDistanceSq);
		int stuckTicks = updateTracking(npc, target, yDelta, horizontalDistanceSq, elevatedNow, climbIntentActive);
		// Read after updateTracking so it reflects this call's increment or reset.
		int elevatedTicks = npc.getPersistentData().func_74762_e(ELEVATED_TICKS_KEY);

		// The chase leap does not depend on elevation and runs first, so it can pre-empt the
		// anti-cheese responses.
		if (tryTacticalChaseLeap(npc, target, forestChaseNpc, finalsNpc, horizontalDistanceSq)) {
			return true;
		}

		// Short-circuit order matters: tryAntiCheeseLeap sets its cooldown only when the gate
		// check has already passed.
		if (elevatedNow
				&& shouldTryAntiCheeseLeap(npc, horizontalDistanceSq, stuckTicks, elevatedTicks, climbIntentActive)
				&& tryAntiCheeseLeap(npc, target, finalsNpc, yDelta, horizontalDistanceSq)) {
			return true;
		}

		// Teleport is the last resort once the NPC has been stuck below the target long enough.
		if (elevatedNow && stuckTicks >= ANTI_CHEESE_TELEPORT_STUCK_TICKS) {
			// A failed teleport still sets its own short retry cooldown inside
			// tryAntiCheeseTeleport.
			return tryAntiCheeseTeleport(npc, target);
		}

		return false;
	}

	private static boolean isValidPlayerTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		// Only a player target in a server world qualifies; anything else makes tick clear the
		// tracking.
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld) || !target.func_70089_S()
				|| !(target instanceof PlayerEntity)) {
			return false;
		}

		PlayerEntity player = (PlayerEntity) target;
		return !player.func_184812_l_() && !player.func_175149_v();
	}

	private static boolean isElevatedCheeseCandidate(ShinobiNpcEntity.CustomEntity npc, PlayerEntity target, double yDelta,
			double horizontalDistanceSq) {
		return yDelta >= ELEVATED_TARGET_MIN_Y
				&& yDelta <= ELEVATED_TARGET_MAX_Y
				&& horizontalDistanceSq <= ELEVATED_TARGET_MAX_HORIZONTAL * ELEVATED_TARGET_MAX_HORIZONTAL
				&& npc.func_70068_e(target) <= TRACKING_MAX_DISTANCE_SQ;
	}

	private static int updateTracking(ShinobiNpcEntity.CustomEntity npc, PlayerEntity target, double yDelta,
			double horizontalDistanceSq, boolean elevatedNow, boolean climbIntentActive) {
		CompoundNBT data = npc.getPersistentData();
		// A missing or different UUID means a new target, which zeroes counters and drops the last
		// sample.
		if (!data.func_186855_b(TARGET_KEY) || !target.func_110124_au().equals(data.func_186857_a(TARGET_KEY))) {
			resetTargetTracking(data, target);
		}

		if (!elevatedNow) {
			// Non-elevated ticks drain the stuck counter by 4 each, so 10 becomes 6, then 2, then
			// 0.
			int decayedStuck = Math.max(0, data.func_74762_e(STUCK_TICKS_KEY) - 4);
			data.func_74768_a(STUCK_TICKS_KEY, decayedStuck);
			data.func_74768_a(ELEVATED_TICKS_KEY, 0);
			// The sample is refreshed even here so the first elevated tick compares against a
			// current position.
			rememberPosition(data, npc, target);
			return decayedStuck;
		}

		// The elevated counter is capped at 140 and only reset by a non-elevated tick, a new
		// target or a teleport.
		data.func_74768_a(ELEVATED_TICKS_KEY, Math.min(140, data.func_74762_e(ELEVATED_TICKS_KEY) + 1));
		double currentDistanceSq = npc.func_70068_e(target);
		boolean hasLastSample = data.func_74764_b(LAST_X_KEY) && data.func_74764_b(LAST_Y_KEY)
				&& data.func_74764_b(LAST_Z_KEY) && data.func_74764_b(LAST_DISTANCE_KEY);
		// Progress means the NPC rose more than 0.06 or the squared distance dropped more than
		// 0.75 since the last sample.
		boolean madeVerticalProgress = hasLastSample
				&& npc.func_226278_cu_() > data.func_74769_h(LAST_Y_KEY) + 0.06D;
		boolean closedDistance = hasLastSample
				&& data.func_74769_h(LAST_DISTANCE_KEY) - currentDistanceSq > 0.75D;
		// Under 0.01 squared means the NPC moved less than 0.1 blocks since the last sample.
		boolean samePosition = hasLastSample
				&& squaredDistance(npc.func_226277_ct_(), npc.func_226278_cu_(), npc.func_226281_cx_(),
						data.func_74769_h(LAST_X_KEY), data.func_74769_h(LAST_Y_KEY), data.func_74769_h(LAST_Z_KEY)) < 0.01D;
		// Any one reason marks the tick obstructed: climb intent, the navigation or collision
		// flag, standing within 4 blocks under the target, or not moving.
		boolean obstructed = climbIntentActive || npc.func_70661_as().func_75500_f() || npc.field_70123_F
				|| horizontalDistanceSq <= CLOSE_UNDER_TARGET_HORIZONTAL_SQ || samePosition;
		int stuckTicks = data.func_74762_e(STUCK_TICKS_KEY);
		// Progress outranks obstruction: -5 on progress, +1 when obstructed, otherwise -2, clamped
		// to 0..140; from 0, eight straight obstructed ticks reach the leap threshold.
		if (madeVerticalProgress || closedDistance) {
			stuckTicks = Math.max(0, stuckTicks - 5);
		} else if (obstructed) {
			stuckTicks = Math.min(140, stuckTicks + 1);
		} else {
			stuckTicks = Math.max(0, stuckTicks - 2);
		}
		// Standing still under a target at least 5 blocks higher counts twice, so the teleport
		// threshold of 100 comes after about 50 such ticks.
		if (yDelta >= 5.0D && horizontalDistanceSq <= CLOSE_UNDER_TARGET_HORIZONTAL_SQ && samePosition) {
			stuckTicks = Math.min(140, stuckTicks + 1);
		}
		data.func_74768_a(STUCK_TICKS_KEY, stuckTicks);
		// The new sample is stored only after the comparisons above used the old one.
		rememberPosition(data, npc, target);
		return stuckTicks;
	}

	private static void resetTargetTracking(CompoundNBT data, PlayerEntity target) {
		data.func_186854_a(TARGET_KEY, target.func_110124_au());
		data.func_74768_a(STUCK_TICKS_KEY, 0);
		data.func_74768_a(ELEVATED_TICKS_KEY, 0);
		data.func_82580_o(LAST_X_KEY);
		data.func_82580_o(LAST_Y_KEY);
		data.func_82580_o(LAST_Z_KEY);
		data.func_82580_o(LAST_DISTANCE_KEY);
	}

	private static void rememberPosition(CompoundNBT data, ShinobiNpcEntity.CustomEntity npc, PlayerEntity target) {
		data.func_74780_a(LAST_X_KEY, npc.func_226277_ct_());
		data.func_74780_a(LAST_Y_KEY, npc.func_226278_cu_());
		data.func_74780_a(LAST_Z_KEY, npc.func_226281_cx_());
		data.func_74780_a(LAST_DISTANCE_KEY, npc.func_70068_e(target));
	}

	/**
	 * Cooldown deadlines are kept, so losing and regaining a target does not reset leap or
	 * teleport cooldowns.
	 */
	private static void clearTracking(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null) {
			return;
		}
		CompoundNBT data = npc.getPersistentData();
		data.func_82580_o(TARGET_KEY);
		data.func_82580_o(STUCK_TICKS_KEY);
		data.func_82580_o(ELEVATED_TICKS_KEY);
		data.func_82580_o(LAST_X_KEY);
		data.func_82580_o(LAST_Y_KEY);
		data.func_82580_o(LAST_Z_KEY);
		data.func_82580_o(LAST_DISTANCE_KEY);
	}

	private static boolean shouldTryAntiCheeseLeap(ShinobiNpcEntity.CustomEntity npc, double horizontalDistanceSq,
			int stuckTicks, int elevatedTicks, boolean climbIntentActive) {
		// A leap needs the NPC able to leap and within 24 blocks horizontally.
		if (!canLeap(npc) || horizontalDistanceSq > ANTI_CHEESE_LEAP_MAX_HORIZONTAL * ANTI_CHEESE_LEAP_MAX_HORIZONTAL) {
			return false;
		}
		if (elevatedTicks < ANTI_CHEESE_Y_GRACE_TICKS) {
			return false;
		}
		// After the grace period, any one of these suffices: stuck at least 8, climbing within 4
		// blocks horizontally, or within 1 block horizontally.
		return stuckTicks >= ANTI_CHEESE_LEAP_STUCK_TICKS || (climbIntentActive && horizontalDistanceSq <= 4.0D * 4.0D)
				|| horizontalDistanceSq <= 1.0D;
	}

	private static boolean tryAntiCheeseLeap(ShinobiNpcEntity.CustomEntity npc, PlayerEntity target, boolean finalsNpc,
			double yDelta, double horizontalDistanceSq) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		CompoundNBT data = npc.getPersistentData();
		long worldTime = world.func_82737_E();
		if (data.func_74763_f(ANTI_CHEESE_LEAP_UNTIL_KEY) > worldTime) {
			return false;
		}

		double planarDx = target.func_226277_ct_() - npc.func_226277_ct_();
		double planarDz = target.func_226281_cx_() - npc.func_226281_cx_();
		double horizontalDistance = Math.sqrt(horizontalDistanceSq);
		// Aims at 40% of the target's height plus a lift of 20% of the horizontal distance.
		double upwardLook = horizontalDistance * 0.20D;
		double dx = planarDx;
		double dy = target.func_226278_cu_() + target.func_213302_cg() * 0.40D - npc.func_226278_cu_() + upwardLook;
		double dz = planarDz;
		double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Guards the normalisation below against dividing by a near-zero length.
		if (length < 0.001D) {
			return false;
		}

		double horizontalStrength = finalsNpc ? 1.16D : 1.0D;
		// Example: 10 blocks out, target 5 higher and 1.8 tall gives dy 7.72, length 12.63,
		// vertical 0.61, raised by the boost 0.48+5×0.055=0.755.
		double verticalStrength = dy / length * horizontalStrength;
		if (yDelta > 0.0D) {
			double verticalBoost = Math.min(finalsNpc ? 0.94D : 0.86D, 0.48D + yDelta * 0.055D);
			verticalStrength = Math.max(verticalStrength, verticalBoost);
		}
		npc.func_213293_j(dx / length * horizontalStrength, verticalStrength, dz / length * horizontalStrength);
		npc.field_70133_I = true;
		npc.field_70143_R = 0.0F;
		npc.func_70661_as().func_75497_a(target, finalsNpc ? 1.36D : 1.26D);
		npc.func_70671_ap().func_75651_a(target, 42.0F, 36.0F);
		// Raises the cast cooldown to at least 8 but never shortens a longer one.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 8));

		long cooldown = ANTI_CHEESE_LEAP_MIN_COOLDOWN_TICKS
				+ npc.func_70681_au().nextInt(ANTI_CHEESE_LEAP_RANDOM_COOLDOWN_TICKS);
		data.func_74772_a(ANTI_CHEESE_LEAP_UNTIL_KEY, worldTime + cooldown);
		return true;
	}

	private static boolean tryTacticalChaseLeap(ShinobiNpcEntity.CustomEntity npc, PlayerEntity target, boolean forestChaseNpc,
			boolean finalsNpc, double horizontalDistanceSq) {
		// Only forest or finals NPCs that can leap, and only between 8 and 42 blocks horizontally.
		if ((!forestChaseNpc && !finalsNpc) || !canLeap(npc) || horizontalDistanceSq < CHASE_LEAP_MIN_RANGE_SQ
				|| horizontalDistanceSq > CHASE_LEAP_MAX_RANGE_SQ) {
			return false;
		}

		double yDelta = target.func_226278_cu_() - npc.func_226278_cu_();
		double maxElevatedYDelta = finalsNpc ? 8.0D : 7.0D;
		if (Math.abs(yDelta) > maxElevatedYDelta) {
			return false;
		}

		ServerWorld world = (ServerWorld) npc.field_70170_p;
		CompoundNBT data = npc.getPersistentData();
		long worldTime = world.func_82737_E();
		// Each NPC kind has its own cooldown key, separate from the anti-cheese leap's.
		String cooldownKey = finalsNpc ? FINALS_NPC_CHASE_LEAP_UNTIL_KEY : FOREST_NPC_CHASE_LEAP_UNTIL_KEY;
		if (data.func_74763_f(cooldownKey) > worldTime) {
			return false;
		}

		// At close range the leap only happens some of the time.
		double closeRange = finalsNpc ? 14.0D : 15.0D;
		double closeChance = finalsNpc ? 0.50D : 0.45D;
		// Below 14 or 15 blocks the leap goes ahead only when the roll is at most 0.50 or 0.45.
		if (horizontalDistanceSq < closeRange * closeRange && npc.func_70681_au().nextDouble() > closeChance) {
			return false;
		}

		double planarDx = target.func_226277_ct_() - npc.func_226277_ct_();
		double planarDz = target.func_226281_cx_() - npc.func_226281_cx_();
		double horizontalDistance = Math.sqrt(horizontalDistanceSq);
		if (horizontalDistance < 0.001D) {
			return false;
		}

		double horizontalStrength;
		// Beyond 24 blocks the push is stronger: 2.05 or 1.68 versus 1.72 or 1.42.
		if (horizontalDistanceSq > 24.0D * 24.0D) {
			horizontalStrength = finalsNpc ? 2.05D : 1.68D;
		} else {
			horizontalStrength = finalsNpc ? 1.72D : 1.42D;
		}
		// Climb boost is yDelta×0.08 clamped to 0..0.32 or 0.28; a target 2 blocks up gives 0.16,
		// so a forest leap goes up at 0.72.
		double verticalBoost = Math.max(0.0D, Math.min(finalsNpc ? 0.32D : 0.28D, yDelta * 0.08D));
		double verticalFloor = finalsNpc ? 0.58D : 0.56D;
		double verticalStrength = verticalFloor + verticalBoost;
		Vector3d motion = npc.func_213322_ci();
		// Keeps 6% or 8% of current horizontal motion and 16% of any upward motion, so the leap
		// blends with momentum.
		double carry = finalsNpc ? 0.06D : 0.08D;
		npc.func_213293_j(motion.field_72450_a * carry + planarDx / horizontalDistance * horizontalStrength,
				verticalStrength + Math.max(0.0D, motion.field_72448_b) * 0.16D,
				motion.field_72449_c * carry + planarDz / horizontalDistance * horizontalStrength);
		npc.field_70133_I = true;
		npc.field_70143_R = 0.0F;
		npc.func_70661_as().func_75497_a(target, finalsNpc ? 1.36D : 1.30D);
		npc.func_70671_ap().func_75651_a(target, finalsNpc ? 42.0F : 40.0F, finalsNpc ? 36.0F : 35.0F);
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 8));

		int minCooldown = finalsNpc ? 70 : 90;
		int randomCooldown = finalsNpc ? 55 : 70;
		// Cooldown spans 70 to 124 ticks for finals NPCs and 90 to 159 for forest ones.
		data.func_74772_a(cooldownKey, worldTime + minCooldown + npc.func_70681_au().nextInt(randomCooldown));
		return true;
	}

	private static boolean canLeap(ShinobiNpcEntity.CustomEntity npc) {
		// Every listed state check must pass; a null NPC cannot leap.
		return npc != null && npc.func_233570_aj_() && !npc.func_184218_aH() && !npc.func_70090_H()
				&& !npc.func_180799_ab() && !npc.func_70617_f_();
	}

	private static boolean tryAntiCheeseTeleport(ShinobiNpcEntity.CustomEntity npc, PlayerEntity target) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		CompoundNBT data = npc.getPersistentData();
		long worldTime = world.func_82737_E();
		if (data.func_74763_f(ANTI_CHEESE_TELEPORT_UNTIL_KEY) > worldTime) {
			return false;
		}

		Vector3d safeSpot = findTeleportDestination(npc, target);
		if (safeSpot == null) {
			// With no landing spot the search is retried after 40 ticks rather than on every call.
			data.func_74772_a(ANTI_CHEESE_TELEPORT_UNTIL_KEY, worldTime + 40L);
			return false;
		}

		Vector3d originPos = npc.func_213303_ch();
		// Effects play at the origin before the move and at the destination after it.
		spawnTeleportEffects(world, originPos);
		// Current path and motion are discarded so the NPC does not carry them into the new spot.
		npc.func_70661_as().func_75499_g();
		npc.func_213293_j(0.0D, 0.0D, 0.0D);
		npc.func_70634_a(safeSpot.field_72450_a, safeSpot.field_72448_b, safeSpot.field_72449_c);
		npc.field_70143_R = 0.0F;
		npc.field_70133_I = true;
		npc.func_70671_ap().func_75651_a(target, 45.0F, 40.0F);
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 10));
		spawnTeleportEffects(world, safeSpot);
		data.func_74772_a(ANTI_CHEESE_TELEPORT_UNTIL_KEY, worldTime + ANTI_CHEESE_TELEPORT_COOLDOWN_TICKS);
		// Counters reset and the sample moves to the destination so stuck detection restarts from
		// here.
		data.func_74768_a(STUCK_TICKS_KEY, 0);
		data.func_74768_a(ELEVATED_TICKS_KEY, 0);
		rememberPosition(data, npc, target);
		return true;
	}

	@SuppressWarnings("deprecation")
	private static Vector3d findTeleportDestination(ShinobiNpcEntity.CustomEntity npc, PlayerEntity target) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		// Candidates are cells around the block that contains the target's feet.
		BlockPos targetFeet = new BlockPos(target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_());
		Vector3d bestSpot = null;
		double bestScore = Double.MAX_VALUE;

		// Searches growing square rings around the target; the closest ring with a safe spot wins.
		for (int radius = 1; radius <= 4; radius++) {
			for (int yOffset = 1; yOffset >= -3; yOffset--) {
				for (int xOffset = -radius; xOffset <= radius; xOffset++) {
					for (int zOffset = -radius; zOffset <= radius; zOffset++) {
						// Skips interior cells, since they belonged to smaller rings already
						// searched.
						if (Math.abs(xOffset) != radius && Math.abs(zOffset) != radius) {
							continue;
						}
						BlockPos feet = targetFeet.func_177982_a(xOffset, yOffset, zOffset);
						// Candidates stand centred in the block, at its bottom.
						Vector3d candidate = new Vector3d(feet.func_177958_n() + 0.5D, feet.func_177956_o(),
								feet.func_177952_p() + 0.5D);
						double targetHorizontalDistanceSq = squaredDistance(candidate.field_72450_a, 0.0D,
								candidate.field_72449_c, target.func_226277_ct_(), 0.0D, target.func_226281_cx_());
						// Spots closer than 1.35 blocks horizontally to the target are skipped,
						// such as a side cell whose centre is 1.2 away.
						if (targetHorizontalDistanceSq < 1.35D * 1.35D || !isTeleportLandingSafe(world, npc, feet, candidate)) {
							continue;
						}
						// Example: 2 blocks away horizontally and 1 block down scores 4 + 0.8 =
						// 4.8; lower scores win within a ring.
						double score = targetHorizontalDistanceSq
								+ Math.abs(candidate.field_72448_b - target.func_226278_cu_()) * 0.80D;
						if (score < bestScore) {
							bestScore = score;
							bestSpot = candidate;
						}
					}
				}
			}
			if (bestSpot != null) {
				return bestSpot;
			}
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	private static boolean isTeleportLandingSafe(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, BlockPos feet,
			Vector3d destination) {
		if (world == null || npc == null || feet == null || destination == null
				|| !world.func_175723_af().func_177746_a(feet)) {
			return false;
		}

		BlockPos head = feet.func_177984_a();
		BlockPos ground = feet.func_177977_b();
		// Feet, head and ground must each pass the world check before their block states are read.
		if (!world.func_175667_e(feet) || !world.func_175667_e(head) || !world.func_175667_e(ground)) {
			return false;
		}

		BlockState feetState = world.func_180495_p(feet);
		BlockState headState = world.func_180495_p(head);
		BlockState groundState = world.func_180495_p(ground);
		// None of the three blocks may hold fluid, and feet and head must have empty collision
		// shapes.
		if (!feetState.func_204520_s().func_206888_e() || !headState.func_204520_s().func_206888_e()
				|| !groundState.func_204520_s().func_206888_e()
				|| !feetState.func_196952_d(world, feet).func_197766_b()
				|| !headState.func_196952_d(world, head).func_197766_b()) {
			return false;
		}
		// The ground needs a non-empty collision shape to stand on.
		if (groundState.func_196952_d(world, ground).func_197766_b()) {
			return false;
		}

		// Shifts the NPC's current box by the offset to the destination and tests that box for
		// collisions.
		AxisAlignedBB moved = npc.func_174813_aQ().func_72317_d(destination.field_72450_a - npc.func_226277_ct_(),
				destination.field_72448_b - npc.func_226278_cu_(), destination.field_72449_c - npc.func_226281_cx_());
		return world.func_226665_a__(npc, moved);
	}

	private static void spawnTeleportEffects(ServerWorld world, Vector3d position) {
		// 18 particles spread around body height, with a quiet high-pitched sound slightly lower.
		world.func_195598_a(ParticleTypes.field_197598_I, position.field_72450_a, position.field_72448_b + 0.9D,
				position.field_72449_c, 18, 0.34D, 0.50D, 0.34D, 0.035D);
		world.func_184148_a(null, position.field_72450_a, position.field_72448_b + 0.7D, position.field_72449_c,
				SoundEvents.field_187534_aX, SoundCategory.PLAYERS, 0.28F, 1.82F);
	}

	/**
	 * Passing 0 for both Y values yields the horizontal squared distance, as
	 * findTeleportDestination does.
	 */
	private static double squaredDistance(double ax, double ay, double az, double bx, double by, double bz) {
		double dx = ax - bx;
		double dy = ay - by;
		double dz = az - bz;
		return dx * dx + dy * dy + dz * dz;
	}
}
