/*
 * Each server tick, this decides whether a shinobi NPC chasing a player should leap or relocate
 * instead of stalling, mostly when the player stands on a ledge above it. tick checks the target,
 * works out the vertical and horizontal offsets, and updates a per-NPC Tracking record of stuck
 * and elevated ticks. It then tries a tactical chase leap, an anti-cheese leap and a smoke
 * relocation in that order, and stops at the first that fires. Tracking records live in a weak map
 * keyed by NPC and hold the cooldowns as world-time deadlines.
 */
package net.mcreator.iceeramen.systems.missions;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity;
import net.mcreator.iceeramen.systems.movement.NpcPathingStandard;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class ShinobiNpcAntiCheeseSystem {

	/**
	 * The anti-cheese leap cooldown is 36 ticks plus a random 0 to 33, so 36 to 69 ticks after
	 * each leap.
	 */
	private static final int ANTI_CHEESE_LEAP_MIN_COOLDOWN_TICKS = 36;
	private static final int ANTI_CHEESE_LEAP_RANDOM_COOLDOWN_TICKS = 34;
	private static final int ANTI_CHEESE_TELEPORT_COOLDOWN_TICKS = 190;
	/**
	 * The target must stay elevated this many ticks in a row before an anti-cheese leap is
	 * considered.
	 */
	private static final int ANTI_CHEESE_Y_GRACE_TICKS = 40;
	private static final int ANTI_CHEESE_LEAP_STUCK_TICKS = 8;
	private static final int ANTI_CHEESE_TELEPORT_STUCK_TICKS = 100;
	/**
	 * The elevation window needs the player 2.35 to 22 above the NPC and within 32 blocks
	 * horizontally.
	 */
	private static final double ELEVATED_TARGET_MIN_Y = 2.35D;
	private static final double ELEVATED_TARGET_MAX_Y = 22.0D;
	private static final double ELEVATED_TARGET_MAX_HORIZONTAL = 32.0D;
	private static final double ANTI_CHEESE_LEAP_MAX_HORIZONTAL = 24.0D;
	/**
	 * This value is squared, so within 4 blocks horizontally counts as close under the target.
	 */
	private static final double CLOSE_UNDER_TARGET_HORIZONTAL_SQ = 16.0D;
	private static final double TRACKING_MAX_DISTANCE_SQ = 48.0D * 48.0D;
	/**
	 * Chase leaps fire only between 8 and 42 blocks of horizontal distance.
	 */
	private static final double CHASE_LEAP_MIN_RANGE_SQ = 8.0D * 8.0D;
	private static final double CHASE_LEAP_MAX_RANGE_SQ = 42.0D * 42.0D;
	/**
	 * Weak keys let an NPC's record drop once nothing else references the NPC.
	 */
	private static final Map<CustomEntity, Tracking> TRACKING = new WeakHashMap<>();

	private ShinobiNpcAntiCheeseSystem() {
	}

	/**
	 * Returns true when a leap or relocation moved the NPC this tick. The chase leap runs before
	 * the elevation checks, so a forest or finals NPC in range can leap even when not stuck. The
	 * teleport is reached only if neither leap fired.
	 */
	public static boolean tick(CustomEntity npc, LivingEntity target, boolean climbIntentActive,
			boolean forestNpc, boolean finalsNpc) {
		if (!NpcPathingStandard.antiCheeseAllowed(npc)) {
			return false;
		}
		if (!isValidPlayerTarget(npc, target)) {
			// Losing a valid target wipes the stuck and elevation counts but keeps the cooldowns,
			// so a new target cannot trigger an early second leap.
			clearTracking(npc);
			return false;
		}

		PlayerEntity player = (PlayerEntity) target;
		Tracking tracking = tracking(npc);
		double yDelta = player.func_226278_cu_() - npc.func_226278_cu_();
		double horizontalOffsetX = player.func_226277_ct_() - npc.func_226277_ct_();
		double horizontalOffsetZ = player.func_226281_cx_() - npc.func_226281_cx_();
		double horizontalDistanceSq = horizontalOffsetX * horizontalOffsetX
				+ horizontalOffsetZ * horizontalOffsetZ;
		boolean elevatedCandidate = isElevatedCheeseCandidate(npc, player, yDelta, horizontalDistanceSq);
		// Tracking is updated before any action so that stuckTicks reflects this tick's movement.
		int stuckTicks = updateTracking(tracking, npc, player, yDelta, horizontalDistanceSq,
				elevatedCandidate, climbIntentActive);
		if (tryTacticalChaseLeap(tracking, npc, player, forestNpc, finalsNpc, horizontalDistanceSq)) {
			return true;
		}

		if (elevatedCandidate
				&& shouldTryAntiCheeseLeap(
						npc,
						horizontalDistanceSq,
						stuckTicks,
						tracking.elevatedTicks,
						climbIntentActive)
				&& tryAntiCheeseLeap(tracking, npc, player, finalsNpc, yDelta, horizontalDistanceSq)) {
			return true;
		}
		if (elevatedCandidate && stuckTicks >= ANTI_CHEESE_TELEPORT_STUCK_TICKS
				&& tryAntiCheeseTeleport(tracking, npc, player)) {
			return true;
		}

		return false;
	}

	private static Tracking tracking(CustomEntity npc) {
		Tracking tracking = TRACKING.get(npc);
		if (tracking == null) {
			tracking = new Tracking();
			TRACKING.put(npc, tracking);
		}
		return tracking;
	}

	private static boolean isValidPlayerTarget(CustomEntity npc, LivingEntity target) {
		// The ServerWorld check is required because the action methods cast the NPC's world to
		// ServerWorld.
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld) || !target.func_70089_S()
				|| !(target instanceof PlayerEntity)) {
			return false;
		}
		PlayerEntity player = (PlayerEntity) target;
		return !player.func_184812_l_() && !player.func_175149_v();
	}

	private static boolean isElevatedCheeseCandidate(CustomEntity npc, PlayerEntity target, double yDelta,
			double horizontalDistanceSq) {
		if (yDelta < ELEVATED_TARGET_MIN_Y || yDelta > ELEVATED_TARGET_MAX_Y
				|| horizontalDistanceSq > ELEVATED_TARGET_MAX_HORIZONTAL * ELEVATED_TARGET_MAX_HORIZONTAL) {
			return false;
		}
		return npc.func_70068_e(target) <= TRACKING_MAX_DISTANCE_SQ;
	}

	private static int updateTracking(Tracking data, CustomEntity npc, PlayerEntity target, double yDelta,
			double horizontalDistanceSq, boolean elevatedCandidate, boolean climbIntentActive) {
		// A target switch, compared by reference, restarts the counters and drops the last
		// position, so closingIn and samePosition start false.
		if (data.target != target) {
			resetTargetTracking(data, target);
		}
		if (!elevatedCandidate) {
			// Outside the window stuckTicks drains by 4 per tick instead of resetting at once, so
			// 100 falls to 0 in 25 ticks.
			data.stuckTicks = Math.max(0, data.stuckTicks - 4);
			data.elevatedTicks = 0;
			rememberPosition(data, npc, target);
			return data.stuckTicks;
		}

		data.elevatedTicks = Math.min(140, data.elevatedTicks + 1);
		double distanceSq = npc.func_70068_e(target);
		boolean npcMovedUp = data.hasLast && npc.func_226278_cu_() > data.lastY + 0.06D;
		// Closing in means the squared distance fell by more than 0.75 since the last tick.
		boolean closingIn = data.hasLast && data.lastDistanceSq - distanceSq > 0.75D;
		boolean samePosition = data.hasLast && squaredDistance(npc.func_226277_ct_(), npc.func_226278_cu_(),
				npc.func_226281_cx_(), data.lastX, data.lastY, data.lastZ) < 0.01D;
		// Any of these counts as blocked: a climb intent, either of two navigation or collision
		// checks, standing within 4 blocks horizontally, or not having moved.
		boolean blockedClimb = climbIntentActive || npc.func_70661_as().func_75500_f()
				|| npc.field_70123_F || horizontalDistanceSq <= CLOSE_UNDER_TARGET_HORIZONTAL_SQ
				|| samePosition;

		int stuckTicks = data.stuckTicks;
		// Progress outweighs blockage: moving up or closing in drains 5 even when blocked. Blocked
		// adds 1, capped at 140, and any other case drains 2.
		if (npcMovedUp || closingIn) {
			stuckTicks = Math.max(0, stuckTicks - 5);
		} else if (blockedClimb) {
			stuckTicks = Math.min(140, stuckTicks + 1);
		} else {
			stuckTicks = Math.max(0, stuckTicks - 2);
		}

		// Camping under a high target adds a second point. For example, yDelta 6, 3 blocks away
		// and not moving gives +2 per tick, so 100 is reached in 50 ticks and teleport becomes
		// possible.
		if (yDelta >= 5.0D && horizontalDistanceSq <= CLOSE_UNDER_TARGET_HORIZONTAL_SQ && samePosition) {
			stuckTicks = Math.min(140, stuckTicks + 1);
		}

		data.stuckTicks = stuckTicks;
		rememberPosition(data, npc, target);
		return stuckTicks;
	}

	private static void resetTargetTracking(Tracking data, PlayerEntity target) {
		data.target = target;
		data.stuckTicks = 0;
		data.elevatedTicks = 0;
		data.hasLast = false;
	}

	private static void rememberPosition(Tracking data, CustomEntity npc, PlayerEntity target) {
		data.hasLast = true;
		data.lastX = npc.func_226277_ct_();
		data.lastY = npc.func_226278_cu_();
		data.lastZ = npc.func_226281_cx_();
		data.lastDistanceSq = npc.func_70068_e(target);
	}

	private static void clearTracking(CustomEntity npc) {
		// This skips the lookup when nothing is tracked and never creates a record.
		Tracking data = npc == null || TRACKING.isEmpty() ? null : TRACKING.get(npc);
		if (data == null) {
			return;
		}
		data.target = null;
		data.stuckTicks = 0;
		data.elevatedTicks = 0;
		data.hasLast = false;
	}

	private static boolean shouldTryAntiCheeseLeap(CustomEntity npc, double horizontalDistanceSq,
			int stuckTicks, int elevatedTicks, boolean climbIntentActive) {
		// Beyond 24 blocks horizontally the anti-cheese leap is skipped, which leaves only the
		// teleport path.
		if (!canLeap(npc) || horizontalDistanceSq > ANTI_CHEESE_LEAP_MAX_HORIZONTAL * ANTI_CHEESE_LEAP_MAX_HORIZONTAL) {
			return false;
		}
		if (elevatedTicks < ANTI_CHEESE_Y_GRACE_TICKS) {
			return false;
		}
		// After the 40-tick grace, the NPC leaps when stuck reaches 8, when climbing within 4
		// blocks, or when within 1 block horizontally of the target.
		return stuckTicks >= ANTI_CHEESE_LEAP_STUCK_TICKS
				|| (climbIntentActive && horizontalDistanceSq <= CLOSE_UNDER_TARGET_HORIZONTAL_SQ)
				|| horizontalDistanceSq <= 1.0D;
	}

	private static boolean tryAntiCheeseLeap(Tracking data, CustomEntity npc, PlayerEntity target,
			boolean finalsNpc, double yDelta, double horizontalDistanceSq) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		long now = world.func_82737_E();
		// leapUntil is a world-time deadline. A blocked lane retries after 10 ticks rather than
		// waiting out the full cooldown.
		if (data.leapUntil > now) {
			return false;
		}
		if (!NpcPathingStandard.clearLane(npc, target)) {
			data.leapUntil = now + 10L;
			return false;
		}

		double horizontalX = target.func_226277_ct_() - npc.func_226277_ct_();
		double horizontalZ = target.func_226281_cx_() - npc.func_226281_cx_();
		double horizontalDistance = Math.sqrt(horizontalDistanceSq);
		// The leap aims at 40% of the target's height above its feet, and the arc is lifted by 0.2
		// per block of horizontal distance.
		double desiredEyeY = target.func_226278_cu_() + target.func_213302_cg() * 0.40D;
		double verticalOffset = desiredEyeY - npc.func_226278_cu_() + horizontalDistance * 0.20D;
		double distance = Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ
				+ verticalOffset * verticalOffset);
		if (distance < 0.001D) {
			return false;
		}

		double strength = finalsNpc ? 1.16D : 1.00D;
		// The launch vector is the normalized aim scaled by 1.0, or by 1.16 for finals NPCs.
		double yVelocity = verticalOffset / distance * strength;
		if (yDelta > 0.0D) {
			// The floor on upward speed grows with height: yDelta 4 gives 0.48 + 0.22 = 0.70,
			// while yDelta 10 gives 1.03, capped to 0.86 (0.94 for finals).
			yVelocity = Math.max(yVelocity, Math.min(finalsNpc ? 0.94D : 0.86D, 0.48D + yDelta * 0.055D));
		}
		npc.func_213293_j(horizontalX / distance * strength, yVelocity, horizontalZ / distance * strength);
		npc.field_70133_I = true;
		npc.field_70143_R = 0.0F;
		npc.func_70661_as().func_75497_a(target, finalsNpc ? 1.36D : 1.26D);
		npc.func_70671_ap().func_75651_a(target, 42.0F, 36.0F);
		// This raises the cast cooldown to at least 8 ticks and never shortens a longer one.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 8));
		data.leapUntil = now + ANTI_CHEESE_LEAP_MIN_COOLDOWN_TICKS
				+ npc.func_70681_au().nextInt(ANTI_CHEESE_LEAP_RANDOM_COOLDOWN_TICKS);
		return true;
	}

	private static boolean tryTacticalChaseLeap(Tracking data, CustomEntity npc, PlayerEntity target,
			boolean forestNpc, boolean finalsNpc, double horizontalDistanceSq) {
		// Only forest or finals NPCs make chase leaps; when both flags are set, the finals values
		// win.
		if (!forestNpc && !finalsNpc) {
			return false;
		}
		if (!canLeap(npc)) {
			return false;
		}
		if (horizontalDistanceSq < CHASE_LEAP_MIN_RANGE_SQ
				|| horizontalDistanceSq > CHASE_LEAP_MAX_RANGE_SQ) {
			return false;
		}
		// A height gap over 7 (8 for finals) skips the chase leap and leaves big climbs to the
		// anti-cheese path.
		if (Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) > (finalsNpc ? 8.0D : 7.0D)) {
			return false;
		}

		ServerWorld world = (ServerWorld) npc.field_70170_p;
		long now = world.func_82737_E();
		// Forest and finals leaps keep separate deadlines.
		long availableAt = finalsNpc ? data.finalsLeapUntil : data.forestLeapUntil;
		if (availableAt > now) {
			return false;
		}
		// At short range the leap only fires some of the time
		double shortRange = finalsNpc ? 14.0D : 15.0D;
		double shortChance = finalsNpc ? 0.50D : 0.45D;
		// A roll above the chance aborts, so forest NPCs leap on 45% of eligible ticks under 15
		// blocks. A miss sets no cooldown, so the NPC rolls again next tick.
		if (horizontalDistanceSq < shortRange * shortRange
				&& npc.func_70681_au().nextDouble() > shortChance) {
			return false;
		}
		if (!NpcPathingStandard.clearLane(npc, target)) {
			return false;
		}

		double dx = target.func_226277_ct_() - npc.func_226277_ct_();
		double dz = target.func_226281_cx_() - npc.func_226281_cx_();
		double distance = Math.sqrt(horizontalDistanceSq);
		if (distance < 0.001D) {
			return false;
		}

		// Longer gaps get a faster launch: beyond 24 blocks, forest NPCs use 1.68 instead of 1.42.
		double horizontalSpeed = horizontalDistanceSq > ANTI_CHEESE_LEAP_MAX_HORIZONTAL * ANTI_CHEESE_LEAP_MAX_HORIZONTAL
				? (finalsNpc ? 2.05D : 1.68D)
				: (finalsNpc ? 1.72D : 1.42D);
		double verticalBonusCap = finalsNpc ? 0.32D : 0.28D;
		double verticalBase = finalsNpc ? 0.58D : 0.56D;
		double momentumCarry = finalsNpc ? 0.06D : 0.08D;
		// The upward bonus is 0.08 per block the target is higher, clamped between 0 and the cap;
		// a target 3 above gives 0.24 for forest.
		double verticalBonus = Math.max(0.0D, Math.min(verticalBonusCap,
				(target.func_226278_cu_() - npc.func_226278_cu_()) * 0.08D));
		Vector3d oldMotion = npc.func_213322_ci();
		// The new motion keeps a small fraction of the current horizontal motion and adds 16% of
		// any upward motion.
		npc.func_213293_j(oldMotion.field_72450_a * momentumCarry + dx / distance * horizontalSpeed,
				verticalBase + verticalBonus + Math.max(0.0D, oldMotion.field_72448_b) * 0.16D,
				oldMotion.field_72449_c * momentumCarry + dz / distance * horizontalSpeed);
		npc.field_70133_I = true;
		npc.field_70143_R = 0.0F;
		npc.func_70661_as().func_75497_a(target, finalsNpc ? 1.36D : 1.30D);
		npc.func_70671_ap().func_75651_a(target, finalsNpc ? 42.0F : 40.0F, finalsNpc ? 36.0F : 35.0F);
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 8));

		// The forest cooldown is 90 to 159 ticks and the finals cooldown is 70 to 124.
		long delay = (finalsNpc ? 70 : 90) + npc.func_70681_au().nextInt(finalsNpc ? 55 : 70);
		if (finalsNpc) {
			data.finalsLeapUntil = now + delay;
		} else {
			data.forestLeapUntil = now + delay;
		}
		return true;
	}

	private static boolean canLeap(CustomEntity npc) {
		return npc != null && npc.func_233570_aj_() && !npc.func_184218_aH()
				&& !npc.func_70090_H() && !npc.func_180799_ab() && !npc.func_70617_f_();
	}

	private static boolean tryAntiCheeseTeleport(Tracking data, CustomEntity npc, PlayerEntity target) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		long now = world.func_82737_E();
		if (data.teleportUntil > now) {
			return false;
		}
		// Both NpcPathingStandard gates must pass, and failing them sets no teleport deadline.
		if (!NpcPathingStandard.relocationReady(npc) || !NpcPathingStandard.mayRelocate(npc)) {
			return false;
		}

		Vector3d destination = findTeleportDestination(npc, target);
		if (destination == null) {
			// With no spot found, the teleport retries in 40 ticks rather than after the full 190.
			data.teleportUntil = now + 40L;
			return false;
		}

		NpcPathingStandard.moveWithSmoke(world, npc, destination, target);
		npc.func_70671_ap().func_75651_a(target, 45.0F, 40.0F);
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 10));
		// Counters reset and the position is recorded after the move, so the next tick compares
		// against the new spot.
		NpcPathingStandard.noteRelocated(npc, target);
		data.teleportUntil = now + ANTI_CHEESE_TELEPORT_COOLDOWN_TICKS;
		data.stuckTicks = 0;
		data.elevatedTicks = 0;
		rememberPosition(data, npc, target);
		return true;
	}

	private static Vector3d findTeleportDestination(CustomEntity npc, PlayerEntity target) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		// Candidates are block positions around the player's feet. resolveStableStandingPosition
		// turns each into a standing point or null.
		BlockPos targetFoot = new BlockPos(target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_());
		Vector3d bestPosition = null;
		double bestScore = Double.MAX_VALUE;
		// Search square rings around the target, nearest ring first
		for (int distance = 1; distance <= 4; distance++) {
			// Each ring tries heights from 1 above to 3 below the player's feet.
			for (int yoff = 1; yoff >= -3; yoff--) {
				for (int dx = -distance; dx <= distance; dx++) {
					for (int dz = -distance; dz <= distance; dz++) {
						// Only the ring's border cells are kept: ring 1 has 8 cells and ring 2 has
						// 16.
						if (Math.abs(dx) != distance && Math.abs(dz) != distance) {
							continue;
						}
						BlockPos desiredFoot = targetFoot.func_177982_a(dx, yoff, dz);
						Vector3d candidate = ShinobiNpcSpawnSafety.resolveStableStandingPosition(world, desiredFoot);
						if (candidate == null) {
							continue;
						}
						double horizontalDistance = squaredDistance(candidate.field_72450_a, 0.0D, candidate.field_72449_c,
								target.func_226277_ct_(), 0.0D, target.func_226281_cx_());
						// horizontalDistance is squared, so spots closer than 1.35 blocks are
						// rejected.
						if (horizontalDistance < 1.35D * 1.35D
								|| !isTeleportLandingSafe(world, npc, candidate)
								|| !NpcPathingStandard.allowsSpot(npc, candidate)) {
							continue;
						}
						double yScore = Math.abs(candidate.field_72448_b - target.func_226278_cu_()) * 0.80D;
						// The score mixes squared horizontal distance with 0.8 per block of height
						// gap; a spot 2 blocks away and 1 below scores 4 + 0.8 = 4.8.
						double score = horizontalDistance + yScore;
						if (score < bestScore) {
							bestScore = score;
							bestPosition = candidate;
						}
					}
				}
			}
			// This returns the best spot of the first ring with any valid spot, so a farther ring
			// never beats a nearer one.
			if (bestPosition != null) {
				return bestPosition;
			}
		}
		return null;
	}

	private static boolean isTeleportLandingSafe(ServerWorld world, CustomEntity npc, Vector3d position) {
		if (world == null || npc == null || position == null) {
			return false;
		}
		// The NPC's current box is shifted by the offset to the candidate and passed, with the
		// NPC, to a world check.
		AxisAlignedBB box = npc.func_174813_aQ().func_72317_d(
				position.field_72450_a - npc.func_226277_ct_(),
				position.field_72448_b - npc.func_226278_cu_(),
				position.field_72449_c - npc.func_226281_cx_());
		return world.func_226665_a__(npc, box);
	}

	private static double squaredDistance(double x1, double y1, double z1, double x2, double y2, double z2) {
		double dx = x1 - x2;
		double dy = y1 - y2;
		double dz = z1 - z2;
		return dx * dx + dy * dy + dz * dz;
	}

	// Per-NPC state for the current target and leap/teleport cooldowns
	static final class Tracking {
		PlayerEntity target;
		/**
		 * Ranges from 0 to 140; it rises when the NPC is blocked under an elevated target and
		 * drains when it makes progress.
		 */
		int stuckTicks;
		/**
		 * Counts consecutive elevated ticks, capped at 140.
		 */
		int elevatedTicks;
		/**
		 * Stays false until a position is recorded, which keeps the movement comparisons off on
		 * the first tick.
		 */
		boolean hasLast;
		double lastX;
		double lastY;
		double lastZ;
		double lastDistanceSq;
		/**
		 * These four fields are world-time deadlines, and an action is allowed once the world time
		 * reaches its deadline.
		 */
		long leapUntil;
		long teleportUntil;
		long forestLeapUntil;
		long finalsLeapUntil;
	}
}
