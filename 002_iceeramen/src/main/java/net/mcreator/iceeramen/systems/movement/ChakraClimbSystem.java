/*
 * Turns ordinary self-driven movement into wall climbing for players, Susanoo pilot entities and
 * this mod's NPCs, and drives NPC climbing toward raised targets. adjustChakraClimbMovement
 * rewrites each self-move vector once a solid face is found ahead, and finishChakraClimb then
 * settles fall distance and motion. NPC AI calls the prioritize methods, which store a climb
 * intent (write tick plus horizontal direction) that findClimbDirection reads back on later moves.
 * All state sits in the entity's persistent NBT: a climbing flag with its last tick, the intent, a
 * route-traversal flag and a step-height override that keeps the original height. A weak map
 * separately records failed path attempts so that pathing is not retried every tick.
 */
package net.mcreator.iceeramen.systems.movement;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.mixin.LivingEntityJumpingAccessor;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.DragonSageEntity;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC2DragonEntity;
import net.mcreator.iceeramen.systems.jutsu.GamabuntaEntity;
import net.mcreator.iceeramen.systems.jutsu.GamakichiEntity;
import net.mcreator.iceeramen.systems.jutsu.KamuiBlockPhasing;
import net.mcreator.iceeramen.systems.jutsu.MandaEntity;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.mcreator.iceeramen.systems.jutsu.WoodGolemEntity;
import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.minecraft.block.BlockState;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.pathfinding.GroundPathNavigator;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

public final class ChakraClimbSystem {
	/**
	 * Default and minimum forward reach of wall probes, also the forward offset used by the lip
	 * and ledge probes.
	 */
	private static final double WALL_PROBE_DISTANCE = 0.12;
	/**
	 * Longer reach used only for route climbing; after WALL_PROBE_GROW is added, the probe spans
	 * 0.785 ahead of the body.
	 */
	private static final double ROUTE_WALL_PROBE_DISTANCE = 0.75;
	private static final double WALL_PROBE_GROW = 0.035;
	/**
	 * Compared squared against the move's x/z length, so a move shorter than 0.0035 gives no climb
	 * direction of its own.
	 */
	private static final double MIN_HORIZONTAL_MOVEMENT = 0.0035;
	private static final double MIN_NPC_CLIMB_INTENT = 0.0015;
	/**
	 * An NPC climbs toward a target only when the target is at least this far above its own Y; a
	 * target 1.0 higher is refused.
	 */
	private static final double NPC_ELEVATED_TARGET_MIN_Y = 1.35;
	/**
	 * Compared squared (1024) against the horizontal distance to the target, so a target at dx 20,
	 * dz 30 (1300) is refused.
	 */
	private static final double NPC_ELEVATED_TARGET_MAX_HORIZONTAL = 32.0;
	/**
	 * Applied to both climb speed and ledge pull for players and pilots, so 0.17 becomes 0.425 per
	 * move.
	 */
	private static final double PLAYER_CLIMB_SPEED_MULTIPLIER = 2.5;
	private static final double CLIMB_SPEED = 0.17;
	private static final double LEDGE_CLIMB_SPEED = 0.23;
	private static final double LEDGE_FORWARD_PULL = 0.16;
	private static final double NPC_ROUTE_WALL_APPROACH_SPEED = 0.14;
	private static final double NPC_ROUTE_WALL_PRESSURE = 0.055;
	private static final double NPC_ROUTE_LEDGE_LEAP_FORWARD = 0.36;
	private static final double NPC_ROUTE_LEDGE_LEAP_UP = 0.34;
	private static final double NPC_ROUTE_WALL_JUMP_AWAY = 0.32;
	private static final double NPC_ROUTE_WALL_JUMP_UP = 0.38;
	private static final double MIN_SCAN_Y_OFFSET = 0.12;
	private static final double HEAD_CLEARANCE_PROBE = 0.42;
	private static final float CLIMB_STEP_HEIGHT = 1.05F;
	/**
	 * Climbing state whose last tick is more than this many ticks old is dropped when
	 * isActivelyChakraClimbing reads it.
	 */
	private static final int CLIMB_STATE_STALE_TICKS = 8;
	private static final int NPC_CLIMB_INTENT_STALE_TICKS = 10;
	/**
	 * Sentinel for a missing or invalid saved tick; real ticks are never negative, because
	 * readSavedTickOrNone rejects negative values.
	 */
	private static final int NO_SAVED_TICK = -1;
	/**
	 * Together with the next constant, a failed path to the same block area is not retried for 10
	 * ticks unless the target moves by at least 2 blocks on some axis.
	 */
	private static final int NPC_CLIMB_REPATH_TICKS = 10;
	private static final int NPC_CLIMB_REPATH_MOVE = 2;
	/**
	 * Each value is {tick, blockX, blockY, blockZ} of the last failed path request; weak keys let
	 * the map drop mobs that are no longer referenced elsewhere.
	 */
	private static final Map<MobEntity, int[]> FAILED_CLIMB_PATHS = new WeakHashMap<>();

	private static final String CLIMBING_KEY = "iceeramen_chakra_climbing";
	private static final String LAST_CLIMB_TICK_KEY = "iceeramen_chakra_climb_last_tick";
	private static final String NPC_CLIMB_INTENT_TICK_KEY = "iceeramen_npc_climb_intent_tick";
	private static final String NPC_CLIMB_INTENT_X_KEY = "iceeramen_npc_climb_intent_x";
	private static final String NPC_CLIMB_INTENT_Z_KEY = "iceeramen_npc_climb_intent_z";
	private static final String NPC_ROUTE_TRAVERSAL_KEY = "iceeramen_npc_route_traversal";
	/**
	 * These two keys form a pair: the marker must be a true byte whenever the original height is
	 * present, and hasClimbStepOverride throws when the pair is inconsistent.
	 */
	private static final String CLIMB_STEP_ACTIVE_KEY = "iceeramen_chakra_climb_step_active";
	private static final String CLIMB_STEP_ORIGINAL_KEY = "iceeramen_chakra_climb_step_original";
	private static final int TAG_BYTE = 1;
	private static final int TAG_ANY_NUMERIC = 99;

	private ChakraClimbSystem() {
	}

	/**
	 * Only MoverType.SELF moves are changed. The method returns a zero vector to hold on the wall
	 * and the unchanged vector when no climb applies; otherwise it returns the move with its
	 * vertical part raised to the climb speed and a forward pull added near a ledge.
	 */
	public static Vector3d adjustChakraClimbMovement(LivingEntity living, MoverType moverType, Vector3d movement) {
		if (living == null || movement == null || moverType != MoverType.SELF)
			return movement;

		// Ineligible entities lose both their climbing flag and their NPC intent, which can also
		// restore their step height.
		if (!canUseChakraClimb(living)) {
			clearChakraClimbing(living);
			clearNpcClimbIntent(living);
			return movement;
		}

		// When func_233570_aj_() is true the climbing flag is cleared, so the stick checks below
		// cannot pass on this call.
		if (living.func_233570_aj_())
			clearChakraClimbing(living);

		boolean adjacentWall = hasAdjacentClimbableWall(living);
		// A held stick returns no movement at all, and marking refreshes the tick so the state
		// does not go stale while the entity hangs there.
		if (shouldStickToWall(living) && isActivelyChakraClimbing(living) && adjacentWall) {
			markChakraClimbing(living);
			return new Vector3d(0.0, 0.0, 0.0);
		}

		Vector3d climbDirection = findClimbDirection(living, movement, adjacentWall);
		if (climbDirection == null) {
			// The flag is kept while any axis-aligned wall is still beside the entity, so a pause
			// in input does not end the climb; the 8-tick staleness check ends it later.
			if (!adjacentWall)
				clearChakraClimbing(living);
			return movement;
		}
		// The pathing standard can veto a face even after a wall was found.
		if (!NpcPathingStandard.acceptsClimbFace(living, climbDirection.field_72450_a, climbDirection.field_72449_c)) {
			clearChakraClimbing(living);
			return movement;
		}

		double dirX = climbDirection.field_72450_a;
		double dirZ = climbDirection.field_72449_c;

		// The step height is raised before any climbing return, so the collision step can carry
		// the entity over the top edge.
		ensureClimbStepHeight(living);
		// This catches the case where the first stick check failed because no axis-aligned face
		// was beside the entity but the move direction still found a wall, for example a diagonal
		// move.
		if (shouldStickToWall(living) && isActivelyChakraClimbing(living)) {
			markChakraClimbing(living);
			return Vector3d.field_186680_a;
		}

		boolean nearLedge = isNearClimbLedge(living, dirX, dirZ);
		// When func_233570_aj_() is true at a ledge and field_70123_F is false, the move is left
		// alone and the climb ends.
		if (living.func_233570_aj_() && nearLedge && !living.field_70123_F) {
			clearChakraClimbing(living);
			return movement;
		}

		// Pilot entities count as player climbers, so they get the 2.5 multiplier as well.
		boolean playerClimb = living instanceof PlayerEntity || living instanceof SusanooPilotEntity;
		// For pilots the Akimichi multiplier is read from the owning player, not from the pilot
		// entity.
		LivingEntity effectsBearer = getClimbEffectsBearer(living);
		double akimichiMultiplier = AkimichiJutsuSystem.getChakraClimbSpeedMultiplier(effectsBearer);
		double movementMultiplier = living instanceof SusanooPilotEntity
				? susanooPilotClimbMultiplier(akimichiMultiplier) : akimichiMultiplier;
		// Example: a player near a ledge with multiplier 1.0 gets 0.23 * 2.5 = 0.575; an NPC away
		// from a ledge gets 0.17.
		double climbSpeed = forcedClimbSpeed(playerClimb, nearLedge) * movementMultiplier;
		Vector3d ledgeAdjusted = nearLedge
				? applyLedgeForwardPull(movement, dirX, dirZ,
						forcedLedgeForwardPull(playerClimb) * movementMultiplier)
				: movement;
		// Upward movement larger than the climb speed is kept, while downward or slower movement
		// is raised to the climb speed.
		double y = Math.max(ledgeAdjusted.field_72448_b, climbSpeed);
		// When the adjusted vector matches the input within 1e-5 on each axis, nothing is marked.
		// For example, an NPC already moving up at 0.2 with no ledge keeps its vector and does not
		// refresh its climbing tick.
		if (Math.abs(ledgeAdjusted.field_72450_a - movement.field_72450_a) <= 1.0E-5
				&& Math.abs(y - movement.field_72448_b) <= 1.0E-5
				&& Math.abs(ledgeAdjusted.field_72449_c - movement.field_72449_c) <= 1.0E-5) {
			return movement;
		}

		markChakraClimbing(living);
		return new Vector3d(ledgeAdjusted.field_72450_a, y, ledgeAdjusted.field_72449_c);
	}

	/**
	 * Resets field_70143_R on the entity and, for pilots, on the owner as well. With wallStick it
	 * zeroes motion on both and sets field_70133_I; otherwise it only caps downward speed.
	 */
	public static void finishChakraClimb(LivingEntity living, boolean wallStick) {
		if (living == null)
			return;
		living.field_70143_R = 0.0F;
		LivingEntity effectsBearer = getClimbEffectsBearer(living);
		if (effectsBearer != null && effectsBearer != living)
			effectsBearer.field_70143_R = 0.0F;
		Vector3d motion = living.func_213322_ci();
		if (wallStick) {
			living.func_213293_j(0.0, 0.0, 0.0);
			living.field_70133_I = true;
			if (effectsBearer != null && effectsBearer != living) {
				effectsBearer.func_213317_d(Vector3d.field_186680_a);
				effectsBearer.field_70133_I = true;
			}
		} else if (motion.field_72448_b < -0.02) {
			living.func_213293_j(motion.field_72450_a, -0.02, motion.field_72449_c);
		}
	}

	/**
	 * noteClimbGoal runs for every non-player mob, even when the target is null or dead, before
	 * the eligibility checks decide whether to climb.
	 */
	public static boolean prioritizeNpcClimbTowardTarget(LivingEntity living, LivingEntity target, double speed) {
		if (living instanceof MobEntity && !(living instanceof PlayerEntity)) {
			NpcPathingStandard.noteClimbGoal(living, target);
		}
		if (living instanceof MobEntity && !(living instanceof PlayerEntity) && target != null && target.func_70089_S()
				&& canUseChakraClimb(living)) {
			return climbTowardPosition(living, target.func_226277_ct_(), target.func_226278_cu_(),
					target.func_226281_cx_(), speed);
		}
		clearNpcClimbIntent(living);
		return false;
	}

	/**
	 * Marks the climb as authored, then applies the same checks as the target-based variant
	 * through climbTowardPosition.
	 */
	public static boolean prioritizeNpcClimbTowardPosition(LivingEntity living, double targetX, double targetY,
			double targetZ, double speed) {
		if (living instanceof MobEntity && !(living instanceof PlayerEntity)) {
			NpcPathingStandard.markAuthoredClimb(living);
		}
		return climbTowardPosition(living, targetX, targetY, targetZ, speed);
	}

	/**
	 * Returns true only after a climb intent was stored. It refuses targets that are too low or
	 * too far away horizontally, and clears any intent whenever it returns false.
	 */
	private static boolean climbTowardPosition(LivingEntity living, double targetX, double targetY, double targetZ,
			double speed) {
		if (living instanceof MobEntity && !(living instanceof PlayerEntity) && canUseChakraClimb(living)) {
			double verticalDelta = targetY - living.func_226278_cu_();
			if (verticalDelta < NPC_ELEVATED_TARGET_MIN_Y) {
				clearNpcClimbIntent(living);
				return false;
			}

			Vector3d toTarget = new Vector3d(targetX, targetY, targetZ)
					.func_178788_d(living.func_213303_ch());
			Vector3d horizontal = new Vector3d(toTarget.field_72450_a, 0.0, toTarget.field_72449_c);
			double horizontalSq = horizontal.func_189985_c();
			double maxHorizontalSq = NPC_ELEVATED_TARGET_MAX_HORIZONTAL
					* NPC_ELEVATED_TARGET_MAX_HORIZONTAL;
			if (horizontalSq > maxHorizontalSq) {
				clearNpcClimbIntent(living);
				return false;
			}

			// Within 0.4 blocks horizontally (0.16 squared) the direction to the target is
			// unreliable, so the intent points at an adjacent wall instead, chosen with
			// preferredNpcClimbDirection seeded from func_70040_Z().
			if (horizontalSq < 0.16) {
				Vector3d adjacentDirection = hasAdjacentClimbableWall(living)
						? findAdjacentClimbDirection(living, preferredNpcClimbDirection(living, living.func_70040_Z()))
						: null;
				if (adjacentDirection == null) {
					clearNpcClimbIntent(living);
					return false;
				}
				setNpcClimbIntent(living, adjacentDirection);
				return true;
			}

			// The stored intent is the unit horizontal direction to the target, which
			// findClimbDirection later uses to probe for a wall.
			Vector3d direction = horizontal.func_72432_b();
			setNpcClimbIntent(living, direction);

			// The path request keeps the entity's own Y so the navigator walks to the foot of the
			// climb; speed is floored at 0.1.
			moveTowardClimbTarget((MobEntity) living, targetX, living.func_226278_cu_(), targetZ,
					Math.max(0.1, speed));
			return true;
		}

		clearNpcClimbIntent(living);
		return false;
	}

	/**
	 * Holds back repeated failed path requests. Example: a failure at tick 100 for block (5,64,5)
	 * makes a request at tick 105 for (6,64,5) only stop the navigator, because each axis differs
	 * by less than 2; at tick 110 the 10-tick window has passed and a new request is made.
	 */
	private static void moveTowardClimbTarget(MobEntity mob, double x, double y, double z, double speed) {
		int bx = MathHelper.func_76128_c(x);
		int by = MathHelper.func_76128_c(y);
		int bz = MathHelper.func_76128_c(z);
		int[] failed = FAILED_CLIMB_PATHS.get(mob);
		if (failed != null && mob.field_70173_aa - failed[0] < NPC_CLIMB_REPATH_TICKS
				&& Math.abs(failed[1] - bx) < NPC_CLIMB_REPATH_MOVE
				&& Math.abs(failed[2] - by) < NPC_CLIMB_REPATH_MOVE
				&& Math.abs(failed[3] - bz) < NPC_CLIMB_REPATH_MOVE) {
			mob.func_70661_as().func_75499_g();
			return;
		}
		// A successful request removes the failure record, and a new failure overwrites it with
		// the current tick and block.
		if (mob.func_70661_as().func_75492_a(x, y, z, speed)) {
			if (failed != null) {
				FAILED_CLIMB_PATHS.remove(mob);
			}
		} else {
			FAILED_CLIMB_PATHS.put(mob, new int[] {mob.field_70173_aa, bx, by, bz});
		}
	}

	/**
	 * Route variant used only while route traversal is enabled. It finds a face toward the target,
	 * stops the navigator and moves the mob directly with applyNpcRouteWallClimbMovement instead
	 * of pathing.
	 */
	public static boolean prioritizeNpcRouteWallClimbTowardPosition(LivingEntity living, double targetX, double targetY,
			double targetZ, double speed) {
		if (!(living instanceof MobEntity) || living instanceof PlayerEntity || !canUseChakraClimb(living)
				|| !isNpcRouteTraversalEnabled(living)) {
			clearNpcClimbIntent(living);
			return false;
		}

		Vector3d preferred = horizontalDirection(new Vector3d(targetX - living.func_226277_ct_(), 0.0,
				targetZ - living.func_226281_cx_()));
		// horizontalDirection returns null when the target is within 1.5e-3 horizontally, so there
		// is no direction to climb in.
		if (preferred == null) {
			clearNpcClimbIntent(living);
			return false;
		}

		boolean directWall = hasClimbableWall(living, preferred.field_72450_a, preferred.field_72449_c,
				ROUTE_WALL_PROBE_DISTANCE);
		// Scans the four axis faces at route reach, keeping only those with a non-negative dot
		// product with the preferred direction.
		Vector3d nearbyWallDirection = findNearbyRouteClimbDirection(living, preferred);
		// The stored intent is used only as a last resort, and only when the entity stands at a
		// low lip in that direction, so it can finish stepping over a top edge after the wall
		// itself is no longer detected.
		Vector3d lipDirection = !directWall && nearbyWallDirection == null
				? getFreshNpcClimbIntent(living)
				: null;
		if (lipDirection != null && !isAtClimbLip(living, lipDirection.field_72450_a, lipDirection.field_72449_c)) {
			lipDirection = null;
		}
		// Traversal is already known to be enabled here, so this passes only when at least one of
		// the three sources gave a direction.
		if (!shouldUseNpcRouteWallClimb(true,
				directWall || nearbyWallDirection != null || lipDirection != null)) {
			clearNpcClimbIntent(living);
			return false;
		}
		// Priority: the direct face toward the target first, then the best nearby axis face, then
		// the lip direction.
		Vector3d climbDirection = directWall ? preferred
				: nearbyWallDirection != null ? nearbyWallDirection : lipDirection;
		if (climbDirection == null) {
			clearNpcClimbIntent(living);
			return false;
		}

		MobEntity mob = (MobEntity) living;
		setNpcClimbIntent(living, climbDirection);
		// The navigator is stopped so its path does not fight the direct movement; the two calls
		// that follow aim at the target at the entity's own height and then at the full target
		// position.
		mob.func_70661_as().func_75499_g();
		mob.func_70605_aq().func_75642_a(targetX, living.func_226278_cu_(), targetZ, Math.max(0.1, speed));
		mob.func_70671_ap().func_75650_a(targetX, targetY, targetZ, 35.0F, 35.0F);
		applyNpcRouteWallClimbMovement(living, climbDirection);
		return true;
	}

	static boolean shouldUseNpcRouteWallClimb(boolean routeTraversalEnabled, boolean wallAhead) {
		return routeTraversalEnabled && wallAhead;
	}

	public static void clearNpcRouteWallClimb(LivingEntity living) {
		clearNpcClimbIntent(living);
		clearChakraClimbing(living);
	}

	/**
	 * Pushes the mob away from the face it is climbing. The face comes from the fresh intent or,
	 * failing that, from an adjacent-wall scan. Returns false when no face is found.
	 */
	public static boolean jumpNpcOffRouteWall(LivingEntity living) {
		if (!(living instanceof MobEntity) || living instanceof PlayerEntity || !canUseChakraClimb(living)
				|| !isNpcRouteTraversalEnabled(living)) {
			return false;
		}
		Vector3d wallDirection = getFreshNpcClimbIntent(living);
		if (wallDirection == null) {
			wallDirection = findAdjacentClimbDirection(living,
					preferredNpcClimbDirection(living, living.func_70040_Z()));
		}
		if (wallDirection == null)
			return false;

		// Example: with the wall at +X the jump is (-0.32, 0.38, 0), and the motion set afterward
		// is 0.65 of that, (-0.208, 0.247, 0).
		Vector3d jump = new Vector3d(-wallDirection.field_72450_a * NPC_ROUTE_WALL_JUMP_AWAY,
				NPC_ROUTE_WALL_JUMP_UP, -wallDirection.field_72449_c * NPC_ROUTE_WALL_JUMP_AWAY);
		// The intent and climbing state are cleared before the move, so the wall direction is no
		// longer stored when the jump is applied.
		clearNpcClimbIntent(living);
		clearChakraClimbing(living);
		((MobEntity) living).func_70661_as().func_75499_g();
		living.func_213315_a(MoverType.SELF, jump);
		living.func_213317_d(jump.func_186678_a(0.65));
		living.field_70143_R = 0.0F;
		living.field_70133_I = true;
		return true;
	}

	/**
	 * Sets the persistent flag that isNpcRouteTraversalEnabled reads. While it is set,
	 * clearNpcClimbIntent and clearChakraClimbing leave the raised step height in place.
	 */
	public static void enableNpcRouteTraversal(LivingEntity living) {
		if (!(living instanceof MobEntity) || living instanceof PlayerEntity) {
			return;
		}
		living.getPersistentData().func_74757_a(NPC_ROUTE_TRAVERSAL_KEY, true);
		NpcPathingStandard.setRouteTraversal(living, true);
		if (((MobEntity) living).func_70661_as() instanceof GroundPathNavigator) {
			((GroundPathNavigator) ((MobEntity) living).func_70661_as()).func_179688_b(true);
		}
		ensureClimbStepHeight(living);
	}

	public static void disableNpcRouteTraversal(LivingEntity living) {
		if (living == null || living instanceof PlayerEntity) {
			return;
		}
		// The flag is removed first, so the clear calls below already restore the step height; the
		// final restore then finds no override and returns.
		living.getPersistentData().func_82580_o(NPC_ROUTE_TRAVERSAL_KEY);
		NpcPathingStandard.setRouteTraversal(living, false);
		if (living instanceof MobEntity && ((MobEntity) living).func_70661_as() instanceof GroundPathNavigator) {
			((GroundPathNavigator) ((MobEntity) living).func_70661_as()).func_179688_b(false);
		}
		clearNpcClimbIntent(living);
		clearChakraClimbing(living);
		restoreClimbStepHeight(living);
	}

	/**
	 * Some large summoned entity types are excluded outright, and so is any entity that is dead,
	 * riding, in fluid or blocked by the listed conditions. Players and pilots also need chakra
	 * control active on the controlling player, and other mobs must belong to the iceeramen
	 * namespace and be allowed by NpcPathingStandard.
	 */
	private static boolean canUseChakraClimb(LivingEntity living) {
		// instanceof is false for null, so a null entity reaches the null check on the next test.
		if (living instanceof WoodGolemEntity || living instanceof GamakichiEntity
				|| living instanceof GamabuntaEntity || living instanceof MandaEntity
				|| living instanceof DragonSageEntity || living instanceof ExplosionC2DragonEntity)
			return false;
		if (living == null || living.field_70170_p == null || !living.func_70089_S())
			return false;
		if (living.func_184218_aH() || living.func_184613_cA() || KamuiBlockPhasing.isBlockPhasing(living))
			return false;
		// Rejects when func_70090_H(), the FluidTags.field_206959_a check, func_180799_ab() or
		// func_70617_f_() report true.
		if (living.func_70090_H() || living.func_208600_a(FluidTags.field_206959_a)
				|| living.func_180799_ab() || living.func_70617_f_())
			return false;

		if (living instanceof PlayerEntity) {
			PlayerEntity player = (PlayerEntity) living;
			if (SusanooPilotLifecycle.isLockedPilot(player))
				return false;
			if (player.func_175149_v() || player.field_71075_bZ.field_75100_b)
				return false;
			if (KageClanRuntimeSystem.isDesertMovementActive(player))
				return false;
			return ChakraWaterWalkSystem.isChakraControlActive(player);
		}

		if (living instanceof SusanooPilotEntity) {
			PlayerEntity owner = ((SusanooPilotEntity) living).getOwnerPlayer();
			return owner != null
					&& owner.func_70089_S()
					&& !owner.func_175149_v()
					&& !owner.func_184613_cA()
					&& !owner.field_71075_bZ.field_75100_b
					&& !KageClanRuntimeSystem.isDesertMovementActive(owner)
					&& ChakraWaterWalkSystem.isChakraControlActive(owner);
		}

		return isIceeRamenNpc(living) && NpcPathingStandard.mayClimb(living);
	}

	/**
	 * Pilots stick on their own request flag; other entities stick only while the controlling
	 * player's jumping flag is set. NPCs have no input owner, so they never stick.
	 */
	private static boolean shouldStickToWall(LivingEntity living) {
		if (living instanceof SusanooPilotEntity) {
			return !living.func_233570_aj_()
					&& ((SusanooPilotEntity) living).isPilotWallStickRequested();
		}
		PlayerEntity inputOwner = getClimbInputOwner(living);
		return inputOwner != null
				&& !living.func_233570_aj_()
				&& ((LivingEntityJumpingAccessor) inputOwner).iceeramen$isJumping();
	}

	@Nullable
	private static PlayerEntity getClimbInputOwner(LivingEntity living) {
		if (living instanceof PlayerEntity)
			return (PlayerEntity) living;
		if (living instanceof SusanooPilotEntity)
			return ((SusanooPilotEntity) living).getOwnerPlayer();
		return null;
	}

	/**
	 * Speed multipliers and fall resets go to this entity: the owning player for a pilot,
	 * otherwise the entity itself.
	 */
	private static LivingEntity getClimbEffectsBearer(LivingEntity living) {
		PlayerEntity owner = getClimbInputOwner(living);
		return owner == null ? living : owner;
	}

	/**
	 * Example: an owner multiplier of 1.0 gives 1.15 and 2.0 gives 2.3; zero, negative or
	 * non-finite values throw.
	 */
	static double susanooPilotClimbMultiplier(double ownerSpecificMultiplier) {
		if (!Double.isFinite(ownerSpecificMultiplier) || ownerSpecificMultiplier <= 0.0) {
			throw new IllegalArgumentException("Owner climb multiplier must be finite and positive.");
		}
		return ownerSpecificMultiplier * 1.15;
	}

	/**
	 * The tick written here is what isActivelyChakraClimbing checks against
	 * CLIMB_STATE_STALE_TICKS.
	 */
	private static void markChakraClimbing(LivingEntity living) {
		living.getPersistentData().func_74757_a(CLIMBING_KEY, true);
		living.getPersistentData().func_74768_a(LAST_CLIMB_TICK_KEY, living.field_70173_aa);
	}

	private static void clearChakraClimbing(LivingEntity living) {
		if (living == null)
			return;
		living.getPersistentData().func_82580_o(CLIMBING_KEY);
		living.getPersistentData().func_82580_o(LAST_CLIMB_TICK_KEY);
		// For non-players this also tidies the intent: with no intent the step height is restored
		// unless route traversal is on; a fresh intent is kept; an intent older than 10 ticks is
		// cleared.
		if (!(living instanceof PlayerEntity)) {
			NpcClimbIntent intent = readNpcClimbIntent(living.getPersistentData(), living.field_70173_aa);
			if (intent == null) {
				if (!isNpcRouteTraversalEnabled(living))
					restoreClimbStepHeight(living);
			} else if (living.field_70173_aa - intent.tick > NPC_CLIMB_INTENT_STALE_TICKS) {
				clearNpcClimbIntent(living);
			}
		}
	}

	/**
	 * Raises the step height first, then stores the direction only after it has been normalised to
	 * x/z, throwing when its horizontal length is too small.
	 */
	private static void setNpcClimbIntent(LivingEntity living, Vector3d direction) {
		ensureClimbStepHeight(living);
		Vector3d requiredDirection = requireNpcClimbDirection(direction, "NPC Chakra Climb intent write");
		living.getPersistentData().func_74768_a(NPC_CLIMB_INTENT_TICK_KEY, living.field_70173_aa);
		living.getPersistentData().func_74780_a(NPC_CLIMB_INTENT_X_KEY, requiredDirection.field_72450_a);
		living.getPersistentData().func_74780_a(NPC_CLIMB_INTENT_Z_KEY, requiredDirection.field_72449_c);
	}

	private static void clearNpcClimbIntent(LivingEntity living) {
		if (living == null)
			return;
		living.getPersistentData().func_82580_o(NPC_CLIMB_INTENT_TICK_KEY);
		living.getPersistentData().func_82580_o(NPC_CLIMB_INTENT_X_KEY);
		living.getPersistentData().func_82580_o(NPC_CLIMB_INTENT_Z_KEY);
		if (!isNpcRouteTraversalEnabled(living))
			restoreClimbStepHeight(living);
	}

	/**
	 * Only a byte tag holding true counts; a missing key or any other tag type means traversal is
	 * off.
	 */
	static boolean isNpcRouteTraversalEnabled(LivingEntity living) {
		return living != null
				&& living.getPersistentData().func_150297_b(NPC_ROUTE_TRAVERSAL_KEY, TAG_BYTE)
				&& living.getPersistentData().func_74767_n(NPC_ROUTE_TRAVERSAL_KEY);
	}

	/**
	 * Entities whose step height is already 1.05 or more are left alone and get no override
	 * record. Players are raised without recording an original, and restoreClimbStepHeight skips
	 * players.
	 */
	private static void ensureClimbStepHeight(LivingEntity living) {
		if (living == null || living.field_70138_W >= CLIMB_STEP_HEIGHT)
			return;
		if (!(living instanceof PlayerEntity)) {
			CompoundNBT data = living.getPersistentData();
			// The original is recorded only once, so later calls while the height is already
			// raised cannot overwrite it with the raised value.
			if (!hasClimbStepOverride(data)) {
				data.func_74757_a(CLIMB_STEP_ACTIVE_KEY, true);
				data.func_74776_a(CLIMB_STEP_ORIGINAL_KEY, living.field_70138_W);
			}
		}
		living.field_70138_W = CLIMB_STEP_HEIGHT;
	}

	/**
	 * Restores the recorded height and removes both keys, so a second call finds no override and
	 * does nothing.
	 */
	private static void restoreClimbStepHeight(LivingEntity living) {
		if (living == null || living instanceof PlayerEntity)
			return;
		CompoundNBT data = living.getPersistentData();
		if (!hasClimbStepOverride(data))
			return;
		living.field_70138_W = getRequiredOriginalClimbStepHeight(data);
		data.func_82580_o(CLIMB_STEP_ACTIVE_KEY);
		data.func_82580_o(CLIMB_STEP_ORIGINAL_KEY);
	}

	/**
	 * Returns true only for a well-formed override, validating the original height as well, and
	 * throws on a partial or malformed pair instead of guessing.
	 */
	private static boolean hasClimbStepOverride(CompoundNBT data) {
		if (!data.func_74764_b(CLIMB_STEP_ACTIVE_KEY)) {
			if (data.func_74764_b(CLIMB_STEP_ORIGINAL_KEY)) {
				throw new IllegalStateException("Chakra Climb step-height override has original"
						+ " height without an active marker.");
			}
			return false;
		}
		if (!data.func_150297_b(CLIMB_STEP_ACTIVE_KEY, TAG_BYTE)) {
			throw new IllegalStateException("Chakra Climb step-height override marker must"
					+ " be boolean.");
		}
		if (!data.func_74767_n(CLIMB_STEP_ACTIVE_KEY)) {
			throw new IllegalStateException("Chakra Climb step-height override marker cannot"
					+ " be false.");
		}
		getRequiredOriginalClimbStepHeight(data);
		return true;
	}

	/**
	 * Accepts any numeric tag type; valid values lie between 0 and 1.05, since
	 * ensureClimbStepHeight records only heights below 1.05.
	 */
	private static float getRequiredOriginalClimbStepHeight(CompoundNBT data) {
		if (!data.func_150297_b(CLIMB_STEP_ORIGINAL_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException("Chakra Climb step-height override is missing"
					+ " numeric original height.");
		}
		double value = data.func_74769_h(CLIMB_STEP_ORIGINAL_KEY);
		if (!Double.isFinite(value) || value < 0.0 || value > CLIMB_STEP_HEIGHT) {
			throw new IllegalStateException("Chakra Climb original step height must be finite"
					+ " and between 0 and " + CLIMB_STEP_HEIGHT + ": " + value + ".");
		}
		return (float) value;
	}

	/**
	 * Example: last climb tick 100 is still active at tick 108, but at tick 109 the gap of 9
	 * exceeds 8 and the state is cleared.
	 */
	private static boolean isActivelyChakraClimbing(LivingEntity living) {
		if (living == null)
			return false;
		int lastClimbTick = readActiveClimbTick(living.getPersistentData(), living.field_70173_aa);
		if (lastClimbTick == NO_SAVED_TICK)
			return false;
		if (living.field_70173_aa - lastClimbTick > CLIMB_STATE_STALE_TICKS) {
			clearChakraClimbing(living);
			return false;
		}
		return true;
	}

	public static boolean isChakraClimbingActive(LivingEntity living) {
		return living != null && isActivelyChakraClimbing(living);
	}

	/**
	 * A stray tick without its flag, a non-byte or false flag, or an invalid tick wipes the
	 * active-climb keys and yields NO_SAVED_TICK.
	 */
	private static int readActiveClimbTick(CompoundNBT data, int now) {
		if (!data.func_74764_b(CLIMBING_KEY)) {
			if (data.func_74764_b(LAST_CLIMB_TICK_KEY)) {
				data.func_82580_o(LAST_CLIMB_TICK_KEY);
			}
			return NO_SAVED_TICK;
		}
		if (!data.func_150297_b(CLIMBING_KEY, TAG_BYTE) || !data.func_74767_n(CLIMBING_KEY)) {
			clearActiveClimbData(data);
			return NO_SAVED_TICK;
		}
		int tick = readSavedTickOrNone(data, LAST_CLIMB_TICK_KEY, now);
		if (tick == NO_SAVED_TICK) {
			clearActiveClimbData(data);
		}
		return tick;
	}

	/**
	 * Returns null and wipes the keys when the intent is partial or invalid; a valid direction is
	 * renormalised on read.
	 */
	private static NpcClimbIntent readNpcClimbIntent(CompoundNBT data, int now) {
		if (!data.func_74764_b(NPC_CLIMB_INTENT_TICK_KEY)) {
			if (data.func_74764_b(NPC_CLIMB_INTENT_X_KEY) || data.func_74764_b(NPC_CLIMB_INTENT_Z_KEY)) {
				clearNpcClimbIntentData(data);
			}
			return null;
		}
		int tick = readSavedTickOrNone(data, NPC_CLIMB_INTENT_TICK_KEY, now);
		if (tick == NO_SAVED_TICK) {
			clearNpcClimbIntentData(data);
			return null;
		}
		Double x = readSavedFiniteDoubleOrNull(data, NPC_CLIMB_INTENT_X_KEY);
		Double z = readSavedFiniteDoubleOrNull(data, NPC_CLIMB_INTENT_Z_KEY);
		if (x == null || z == null) {
			clearNpcClimbIntentData(data);
			return null;
		}
		Vector3d direction = horizontalDirection(new Vector3d(x, 0.0, z));
		if (direction == null) {
			clearNpcClimbIntentData(data);
			return null;
		}
		return new NpcClimbIntent(tick, direction);
	}

	private static Vector3d requireNpcClimbDirection(Vector3d direction, String source) {
		Vector3d horizontal = horizontalDirection(direction);
		if (horizontal == null) {
			throw new IllegalStateException(source + " must contain a finite horizontal direction.");
		}
		return horizontal;
	}

	/**
	 * Reads the value as a double first so fractions, negatives and values too large for an int
	 * are refused before the int read. A tick later than now is also refused; for example, a saved
	 * 500 while the counter is at 20 gives NO_SAVED_TICK.
	 */
	private static int readSavedTickOrNone(CompoundNBT data, String key, int now) {
		if (data == null || !data.func_150297_b(key, TAG_ANY_NUMERIC))
			return NO_SAVED_TICK;
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value)
				|| Math.floor(value) != value
				|| value < 0.0
				|| value > Integer.MAX_VALUE) {
			return NO_SAVED_TICK;
		}
		int tick = data.func_74762_e(key);
		return tick > now ? NO_SAVED_TICK : tick;
	}

	private static Double readSavedFiniteDoubleOrNull(CompoundNBT data, String key) {
		if (data == null || !data.func_150297_b(key, TAG_ANY_NUMERIC))
			return null;
		double value = data.func_74769_h(key);
		return Double.isFinite(value) ? Double.valueOf(value) : null;
	}

	private static void clearActiveClimbData(CompoundNBT data) {
		if (data == null)
			return;
		data.func_82580_o(CLIMBING_KEY);
		data.func_82580_o(LAST_CLIMB_TICK_KEY);
	}

	private static void clearNpcClimbIntentData(CompoundNBT data) {
		if (data == null)
			return;
		data.func_82580_o(NPC_CLIMB_INTENT_TICK_KEY);
		data.func_82580_o(NPC_CLIMB_INTENT_X_KEY);
		data.func_82580_o(NPC_CLIMB_INTENT_Z_KEY);
	}

	/**
	 * Counts only mob entities whose registry name is in the iceeramen namespace.
	 */
	private static boolean isIceeRamenNpc(LivingEntity living) {
		if (!(living instanceof MobEntity))
			return false;
		ResourceLocation registryName = living.func_200600_R().getRegistryName();
		return registryName != null && "iceeramen".equals(registryName.func_110624_b());
	}

	/**
	 * Tries, in order: the actual move direction if a wall is right ahead, then a fresh NPC
	 * intent, then the best adjacent face for NPCs that are pressing against or already climbing a
	 * wall. Pilots without an active climb drive get nothing.
	 */
	private static Vector3d findClimbDirection(LivingEntity living, Vector3d movement, boolean adjacentWall) {
		if (living instanceof SusanooPilotEntity
				&& !((SusanooPilotEntity) living).hasPilotClimbDrive()) {
			return null;
		}
		double horizontalSq = movement.field_72450_a * movement.field_72450_a
				+ movement.field_72449_c * movement.field_72449_c;
		if (horizontalSq >= MIN_HORIZONTAL_MOVEMENT * MIN_HORIZONTAL_MOVEMENT) {
			double horizontal = Math.sqrt(horizontalSq);
			double dirX = movement.field_72450_a / horizontal;
			double dirZ = movement.field_72449_c / horizontal;
			if (hasClimbableWall(living, dirX, dirZ))
				return new Vector3d(dirX, 0.0, dirZ);
		}

		Vector3d forcedDirection = getFreshNpcClimbIntent(living);
		if (forcedDirection != null) {
			if (hasClimbableWall(living, forcedDirection.field_72450_a, forcedDirection.field_72449_c)) {
				return forcedDirection;
			}
			// When the intent direction has no wall directly ahead, the adjacent face closest to
			// it is used instead.
			if (adjacentWall && hasNpcClimbIntent(living))
				return findAdjacentClimbDirection(living, forcedDirection);
		}

		if (!(living instanceof PlayerEntity) && !(living instanceof SusanooPilotEntity)) {
			if (adjacentWall && hasNpcClimbIntent(living)) {
				return findAdjacentClimbDirection(living, preferredNpcClimbDirection(living, movement));
			}
		}
		return null;
	}

	/**
	 * Does not read the stored intent; it is true for eligible mobs when field_70123_F is set or a
	 * climb is still active.
	 */
	private static boolean hasNpcClimbIntent(LivingEntity living) {
		if (!(living instanceof MobEntity) || living instanceof PlayerEntity
				|| living instanceof SusanooPilotEntity)
			return false;
		return living.field_70123_F || isActivelyChakraClimbing(living);
	}

	// Returns the saved NPC climb direction, clearing it once it has gone stale.
	private static Vector3d getFreshNpcClimbIntent(LivingEntity living) {
		if (!(living instanceof MobEntity) || living instanceof PlayerEntity
				|| living instanceof SusanooPilotEntity) {
			return null;
		}
		NpcClimbIntent intent = readNpcClimbIntent(living.getPersistentData(), living.field_70173_aa);
		if (intent == null)
			return null;
		// Example: an intent written at tick 50 is used up to tick 60 and cleared at tick 61.
		if (living.field_70173_aa - intent.tick > NPC_CLIMB_INTENT_STALE_TICKS) {
			clearNpcClimbIntent(living);
			return null;
		}
		return intent.direction;
	}

	/**
	 * Falls back from the given vector to func_213322_ci(), then to func_70040_Z(), and finally to
	 * +Z, so it never returns null.
	 */
	private static Vector3d preferredNpcClimbDirection(LivingEntity living, Vector3d movement) {
		Vector3d direction = horizontalDirection(movement);
		if (direction != null)
			return direction;
		direction = horizontalDirection(living.func_213322_ci());
		if (direction != null)
			return direction;
		direction = horizontalDirection(living.func_70040_Z());
		return direction == null ? new Vector3d(0.0, 0.0, 1.0) : direction;
	}

	/**
	 * Drops the y component and returns the unit x/z direction, or null when the horizontal length
	 * is below 1.5e-3.
	 */
	private static Vector3d horizontalDirection(Vector3d vector) {
		if (vector == null)
			return null;
		double horizontalSq = vector.field_72450_a * vector.field_72450_a
				+ vector.field_72449_c * vector.field_72449_c;
		if (horizontalSq < 1.5e-3 * 1.5e-3)
			return null;
		double horizontal = Math.sqrt(horizontalSq);
		return new Vector3d(vector.field_72450_a / horizontal, 0.0, vector.field_72449_c / horizontal);
	}

	/**
	 * Probes +X, -X, +Z, -Z in that order and keeps the face with the highest dot product with
	 * preferred; ties keep the earlier face, and a face behind the entity can still win. Example:
	 * preferred (0.6, 0, 0.8) with walls at +X and +Z picks +Z.
	 */
	private static Vector3d findAdjacentClimbDirection(LivingEntity living, Vector3d preferred) {
		Vector3d best = null;
		double bestScore = Double.NEGATIVE_INFINITY;

		best = chooseAdjacentClimbDirection(living, preferred, best, bestScore, 1.0, 0.0);
		bestScore = best == null ? Double.NEGATIVE_INFINITY : dot(best, preferred);
		best = chooseAdjacentClimbDirection(living, preferred, best, bestScore, -1.0, 0.0);
		bestScore = best == null ? Double.NEGATIVE_INFINITY : dot(best, preferred);
		best = chooseAdjacentClimbDirection(living, preferred, best, bestScore, 0.0, 1.0);
		bestScore = best == null ? Double.NEGATIVE_INFINITY : dot(best, preferred);
		return chooseAdjacentClimbDirection(living, preferred, best, bestScore, 0.0, -1.0);
	}

	/**
	 * Same scan at route reach, except faces with a negative dot product are never chosen, so a
	 * wall behind the entity is ignored.
	 */
	private static Vector3d findNearbyRouteClimbDirection(LivingEntity living, Vector3d preferred) {
		Vector3d best = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		best = chooseRouteClimbDirection(living, preferred, best, bestScore, 1.0, 0.0);
		bestScore = best == null ? Double.NEGATIVE_INFINITY : dot(best, preferred);
		best = chooseRouteClimbDirection(living, preferred, best, bestScore, -1.0, 0.0);
		bestScore = best == null ? Double.NEGATIVE_INFINITY : dot(best, preferred);
		best = chooseRouteClimbDirection(living, preferred, best, bestScore, 0.0, 1.0);
		bestScore = best == null ? Double.NEGATIVE_INFINITY : dot(best, preferred);
		return chooseRouteClimbDirection(living, preferred, best, bestScore, 0.0, -1.0);
	}

	/**
	 * Three cases: against a wall it presses 0.055 forward and rises 0.17, or leaps 0.36 forward
	 * and 0.34 up near a ledge; at a lip it leaps; otherwise it only approaches at 0.14 with no
	 * lift.
	 */
	private static void applyNpcRouteWallClimbMovement(LivingEntity living, Vector3d direction) {
		boolean touchingWall = hasClimbableWall(living, direction.field_72450_a, direction.field_72449_c);
		double horizontalSpeed = NPC_ROUTE_WALL_APPROACH_SPEED;
		double verticalSpeed = 0.0;
		if (touchingWall) {
			boolean nearLedge = isNearClimbLedge(living, direction.field_72450_a, direction.field_72449_c);
			horizontalSpeed = nearLedge ? NPC_ROUTE_LEDGE_LEAP_FORWARD : NPC_ROUTE_WALL_PRESSURE;
			verticalSpeed = nearLedge ? NPC_ROUTE_LEDGE_LEAP_UP : CLIMB_SPEED;
			markChakraClimbing(living);
			living.field_70143_R = 0.0F;
		} else if (isAtClimbLip(living, direction.field_72450_a, direction.field_72449_c)) {
			horizontalSpeed = NPC_ROUTE_LEDGE_LEAP_FORWARD;
			verticalSpeed = NPC_ROUTE_LEDGE_LEAP_UP;
			markChakraClimbing(living);
			living.field_70143_R = 0.0F;
		}
		living.func_213315_a(MoverType.SELF,
				new Vector3d(direction.field_72450_a * horizontalSpeed, verticalSpeed,
						direction.field_72449_c * horizontalSpeed));
		// Motion is zeroed after the direct move, so each call moves the entity only by the vector
		// applied above.
		living.func_213317_d(Vector3d.field_186680_a);
		living.field_70133_I = true;
	}

	private static Vector3d chooseRouteClimbDirection(LivingEntity living, Vector3d preferred,
			Vector3d currentBest, double currentBestScore, double dirX, double dirZ) {
		if (!hasClimbableWall(living, dirX, dirZ, ROUTE_WALL_PROBE_DISTANCE))
			return currentBest;
		Vector3d candidate = new Vector3d(dirX, 0.0, dirZ);
		double score = dot(candidate, preferred);
		return score > currentBestScore && score >= 0.0 ? candidate : currentBest;
	}

	private static Vector3d chooseAdjacentClimbDirection(LivingEntity living, Vector3d preferred,
			Vector3d currentBest, double currentBestScore, double dirX, double dirZ) {
		if (!hasClimbableWall(living, dirX, dirZ))
			return currentBest;
		Vector3d candidate = new Vector3d(dirX, 0.0, dirZ);
		double score = dot(candidate, preferred);
		return score > currentBestScore ? candidate : currentBest;
	}

	/**
	 * Uses only x and z; a null argument counts as 0.
	 */
	private static double dot(Vector3d first, Vector3d second) {
		return first == null || second == null
				? 0.0
				: first.field_72450_a * second.field_72450_a + first.field_72449_c * second.field_72449_c;
	}

	static double forcedClimbSpeed(boolean playerClimb, boolean nearLedge) {
		double baseSpeed = nearLedge ? LEDGE_CLIMB_SPEED : CLIMB_SPEED;
		return playerClimb ? baseSpeed * PLAYER_CLIMB_SPEED_MULTIPLIER : baseSpeed;
	}

	/**
	 * Example: players and pilots get 0.16 * 2.5 = 0.4 of forward pull.
	 */
	static double forcedLedgeForwardPull(boolean playerClimb) {
		return playerClimb ? LEDGE_FORWARD_PULL * PLAYER_CLIMB_SPEED_MULTIPLIER : LEDGE_FORWARD_PULL;
	}

	/**
	 * Splits the move into a part along the wall direction and a sideways part, then raises the
	 * forward part to forwardPull. Example: dir (1,0,0), move (0.05, y, 0.1), pull 0.16 gives
	 * (0.16, y, 0.1); a forward part already at or above the pull is returned unchanged.
	 */
	private static Vector3d applyLedgeForwardPull(Vector3d movement, double dirX, double dirZ,
			double forwardPull) {
		double forward = movement.field_72450_a * dirX + movement.field_72449_c * dirZ;
		if (forward >= forwardPull)
			return movement;
		double sideX = movement.field_72450_a - dirX * forward;
		double sideZ = movement.field_72449_c - dirZ * forward;
		return new Vector3d(sideX + dirX * forwardPull, movement.field_72448_b, sideZ + dirZ * forwardPull);
	}

	private static boolean hasClimbableWall(LivingEntity living, double dirX, double dirZ) {
		return hasClimbableWall(living, dirX, dirZ, WALL_PROBE_DISTANCE);
	}

	/**
	 * The body is trimmed 0.12 at the feet and 0.18 at the head, so floors and ceilings do not
	 * count as walls. The reach is never under 0.12, plus 0.035, and the probe starts 0.035 ahead of
	 * the body, so walls beside or behind it do not count.
	 */
	private static boolean hasClimbableWall(LivingEntity living, double dirX, double dirZ,
			double probeDistance) {
		AxisAlignedBB box = living.func_174813_aQ();
		AxisAlignedBB body = new AxisAlignedBB(box.field_72340_a, box.field_72338_b + MIN_SCAN_Y_OFFSET,
				box.field_72339_c, box.field_72336_d, box.field_72337_e - 0.18, box.field_72334_f);
		double reach = Math.max(WALL_PROBE_DISTANCE, probeDistance) + WALL_PROBE_GROW;
		// With the default distance the probe covers 0.035 to 0.155 ahead of the body; with route
		// distance it covers 0.035 to 0.785.
		AxisAlignedBB probe = body.func_72317_d(dirX * WALL_PROBE_GROW, 0.0, dirZ * WALL_PROBE_GROW)
				.func_111270_a(body.func_72317_d(dirX * reach, 0.0, dirZ * reach));
		return intersectsSolidCollision(living.field_70170_p, probe);
	}

	private static boolean hasAdjacentClimbableWall(LivingEntity living) {
		return hasClimbableWall(living, 1.0, 0.0)
				|| hasClimbableWall(living, -1.0, 0.0)
				|| hasClimbableWall(living, 0.0, 1.0)
				|| hasClimbableWall(living, 0.0, -1.0);
	}

	/**
	 * True when a low solid step sits just ahead at foot level (0.01 to 0.14 above the bottom,
	 * 0.12 forward, widened 0.035) and the whole body, raised 0.17 and shifted 0.12 forward, would
	 * be free of solid blocks.
	 */
	static boolean isAtClimbLip(LivingEntity living, double dirX, double dirZ) {
		AxisAlignedBB box = living.func_174813_aQ();
		AxisAlignedBB feet = new AxisAlignedBB(box.field_72340_a, box.field_72338_b + 0.01, box.field_72339_c,
				box.field_72336_d, box.field_72338_b + MIN_SCAN_Y_OFFSET + 0.02, box.field_72334_f)
				.func_72317_d(dirX * WALL_PROBE_DISTANCE, 0.0, dirZ * WALL_PROBE_DISTANCE)
				.func_72314_b(WALL_PROBE_GROW, 0.0, WALL_PROBE_GROW);
		if (!intersectsSolidCollision(living.field_70170_p, feet))
			return false;
		AxisAlignedBB above = box.func_72317_d(dirX * WALL_PROBE_DISTANCE,
				MIN_SCAN_Y_OFFSET + 0.05, dirZ * WALL_PROBE_DISTANCE);
		return !intersectsSolidCollision(living.field_70170_p, above);
	}

	/**
	 * True when the space ahead is empty from 0.24 below the top of the box to 0.42 above it,
	 * meaning the wall ends near head height.
	 */
	private static boolean isNearClimbLedge(LivingEntity living, double dirX, double dirZ) {
		AxisAlignedBB box = living.func_174813_aQ();
		AxisAlignedBB upperProbe = new AxisAlignedBB(box.field_72340_a, box.field_72337_e - 0.24, box.field_72339_c,
				box.field_72336_d, box.field_72337_e + HEAD_CLEARANCE_PROBE, box.field_72334_f)
				.func_72317_d(dirX * WALL_PROBE_DISTANCE, 0.0, dirZ * WALL_PROBE_DISTANCE)
				.func_72314_b(WALL_PROBE_GROW, 0.0, WALL_PROBE_GROW);
		return !intersectsSolidCollision(living.field_70170_p, upperProbe);
	}

	/**
	 * Empty or inverted probes return false. Every block cell the probe touches is checked,
	 * including the cell holding the max edge, and the first hit ends the search.
	 */
	private static boolean intersectsSolidCollision(World world, AxisAlignedBB probe) {
		if (world == null || probe == null || probe.field_72337_e <= probe.field_72338_b)
			return false;
		int minX = MathHelper.func_76128_c(probe.field_72340_a);
		int maxX = MathHelper.func_76128_c(probe.field_72336_d);
		int minY = MathHelper.func_76128_c(probe.field_72338_b);
		int maxY = MathHelper.func_76128_c(probe.field_72337_e);
		int minZ = MathHelper.func_76128_c(probe.field_72339_c);
		int maxZ = MathHelper.func_76128_c(probe.field_72334_f);
		BlockPos.Mutable pos = new BlockPos.Mutable();
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				for (int z = minZ; z <= maxZ; z++) {
					pos.func_181079_c(x, y, z);
					if (isSolidCollisionAt(world, pos, probe))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unloaded positions, air and non-solid materials do not count. The shape is reduced to one
	 * box spanning its func_197762_b to func_197758_c values on each axis, so a shape with gaps is
	 * tested as that whole box.
	 */
	private static boolean isSolidCollisionAt(World world, BlockPos pos, AxisAlignedBB probe) {
		if (!world.func_175667_e(pos))
			return false;
		BlockState state = world.func_180495_p(pos);
		if (state == null || state.isAir(world, pos) || !state.func_185904_a().func_76220_a())
			return false;
		VoxelShape shape = state.func_196952_d(world, pos);
		if (shape.func_197766_b())
			return false;
		AxisAlignedBB solidBox = new AxisAlignedBB(
				pos.func_177958_n() + shape.func_197762_b(Direction.Axis.X),
				pos.func_177956_o() + shape.func_197762_b(Direction.Axis.Y),
				pos.func_177952_p() + shape.func_197762_b(Direction.Axis.Z),
				pos.func_177958_n() + shape.func_197758_c(Direction.Axis.X),
				pos.func_177956_o() + shape.func_197758_c(Direction.Axis.Y),
				pos.func_177952_p() + shape.func_197758_c(Direction.Axis.Z));
		return solidBox.func_72326_a(probe);
	}

	/**
	 * Decoded intent: the tick it was written and its unit x/z direction, as read by
	 * readNpcClimbIntent.
	 */
	private static final class NpcClimbIntent {
		private final int tick;
		private final Vector3d direction;

		private NpcClimbIntent(int tick, Vector3d direction) {
			this.tick = tick;
			this.direction = direction;
		}
	}
}
