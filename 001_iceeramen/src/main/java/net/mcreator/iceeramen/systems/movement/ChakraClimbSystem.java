/*
 * Redirects the self-driven movement of eligible living entities so they climb solid vertical
 * surfaces, and gives non-player mobs helpers that steer them up toward raised targets or along
 * route walls. All state lives in each entity's persistent NBT compound: a climbing flag with the
 * tick it was last refreshed, a timed horizontal climb-intent direction for mobs, a
 * route-traversal flag, and the saved original step height while it is raised to 1.05.
 * adjustChakraClimbMovement is the per-move entry point and reads the intents written by the
 * prioritize methods. Stale climb and intent entries expire after tick limits and malformed ones
 * are deleted, while an inconsistent step-height record throws IllegalStateException. Wall and
 * ledge tests sweep padded boxes against block collision shapes.
 */
package net.mcreator.iceeramen.systems.movement;

import net.mcreator.iceeramen.mixin.LivingEntityJumpingAccessor;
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
     * Distance the trimmed body box is swept toward a direction to detect a touching wall; it is
     * also the floor for any larger probe distance passed to hasClimbableWall.
     */
    private static final double WALL_PROBE_DISTANCE = 0.12;
    /**
     * Longer sweep used by route climbing to find walls a mob is approaching rather than touching.
     */
    private static final double ROUTE_WALL_PROBE_DISTANCE = 0.75;
    private static final double WALL_PROBE_GROW = 0.035;
    /**
     * Minimum horizontal movement length for its direction to be tested; compared squared, so
     * 0.0035 becomes about 0.00001225.
     */
    private static final double MIN_HORIZONTAL_MOVEMENT = 0.0035;
    /**
     * Minimum horizontal length for horizontalDirection to accept a vector; shorter vectors yield
     * null.
     */
    private static final double MIN_NPC_CLIMB_INTENT = 0.0015;
    /**
     * A mob only commits to climbing toward a position at least this far above its own height.
     */
    private static final double NPC_ELEVATED_TARGET_MIN_Y = 1.35;
    /**
     * Horizontal reach limit for climbing toward a raised position; compared squared as 1024.
     */
    private static final double NPC_ELEVATED_TARGET_MAX_HORIZONTAL = 32.0;
    /**
     * Minimum upward speed given per move while climbing a wall away from a ledge.
     */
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
    /**
     * Step height applied while climbing or route traversing; also the upper bound accepted for a
     * saved original step height.
     */
    private static final float CLIMB_STEP_HEIGHT = 1.05F;
    /**
     * Ticks after the last refresh before the climbing flag is treated as stale and removed.
     */
    private static final int CLIMB_STATE_STALE_TICKS = 8;
    /**
     * Ticks after an intent write before the mob's climb intent is treated as stale and removed.
     */
    private static final int NPC_CLIMB_INTENT_STALE_TICKS = 10;
    /**
     * Sentinel for "no usable tick"; every valid saved tick is zero or greater, so -1 cannot
     * collide.
     */
    private static final int NO_SAVED_TICK = -1;
    /**
     * Every key below lives in the entity's persistent data compound, so the state survives
     * between calls and is shared by all methods here.
     */
    private static final String CLIMBING_KEY = "iceeramen_chakra_climbing";
    private static final String LAST_CLIMB_TICK_KEY = "iceeramen_chakra_climb_last_tick";
    private static final String NPC_CLIMB_INTENT_TICK_KEY = "iceeramen_npc_climb_intent_tick";
    private static final String NPC_CLIMB_INTENT_X_KEY = "iceeramen_npc_climb_intent_x";
    private static final String NPC_CLIMB_INTENT_Z_KEY = "iceeramen_npc_climb_intent_z";
    private static final String NPC_ROUTE_TRAVERSAL_KEY = "iceeramen_npc_route_traversal";
    private static final String CLIMB_STEP_ACTIVE_KEY = "iceeramen_chakra_climb_step_active";
    private static final String CLIMB_STEP_ORIGINAL_KEY = "iceeramen_chakra_climb_step_original";
    private static final int TAG_BYTE = 1;
    private static final int TAG_ANY_NUMERIC = 99;

    private ChakraClimbSystem() {
    }

    /**
     * Alters a SELF move only: eligible entities either hang in place, rise along a detected wall,
     * or keep their movement unchanged. Any other MoverType, or a null argument, returns the
     * movement untouched.
     */
    public static Vector3d adjustChakraClimbMovement(LivingEntity living, MoverType type, Vector3d movement) {
        if (living == null || movement == null || type != MoverType.SELF) {
            return movement;
        }
        // Ineligible entities lose both the climb flag and any mob intent, which can also put back
        // a mob's saved step height.
        if (!canUseChakraClimb(living)) {
            clearChakraClimbing(living);
            clearNpcClimbIntent(living);
            return movement;
        }
        // A grounded entity drops its climb flag, so a new climb must mark itself again before the
        // wall-stick checks below can pass.
        if (living.func_233570_aj_()) {
            clearChakraClimbing(living);
        }

        boolean adjacentWall = hasAdjacentClimbableWall(living);
        // A player holding jump in the air who climbed within the last 8 ticks and touches a wall
        // on any axis is frozen in place; marking again refreshes the tick so the hold continues
        // while jump stays held.
        if (shouldStickToWall(living) && isActivelyChakraClimbing(living) && adjacentWall) {
            markChakraClimbing(living);
            return new Vector3d(0.0, 0.0, 0.0);
        }

        // Null means no wall lies along the movement, a fresh intent or a usable adjacent side.
        Vector3d climbDirection = findClimbDirection(living, movement, adjacentWall);
        if (climbDirection == null) {
            // While any cardinal wall is still touched, the climb flag is kept even though this
            // move does not climb.
            if (!adjacentWall) {
                clearChakraClimbing(living);
            }
            return movement;
        }
        double dirX = climbDirection.field_72450_a;
        double dirZ = climbDirection.field_72449_c;
        // The step height is raised before the move so the entity can step over the lip once it
        // reaches the top.
        ensureClimbStepHeight(living);

        // Catches a holding player whose wall was found only along the movement direction, for
        // example diagonally, which the four cardinal probes above missed.
        if (shouldStickToWall(living) && isActivelyChakraClimbing(living)) {
            markChakraClimbing(living);
            return Vector3d.field_186680_a;
        }
        boolean nearLedge = isNearClimbLedge(living, dirX, dirZ);

        // A grounded entity at a ledge with field_70123_F false keeps its normal movement and
        // leaves climbing.
        if (living.func_233570_aj_() && nearLedge && !living.field_70123_F) {
            clearChakraClimbing(living);
            return movement;
        }

        // Example: falling at y -0.08 beside a plain wall gives max(-0.08, 0.17) = 0.17; near a
        // ledge the floor becomes 0.23 and the forward pull applies.
        double climbSpeed = nearLedge ? LEDGE_CLIMB_SPEED : CLIMB_SPEED;
        Vector3d ledgeAdjusted = nearLedge ? applyLedgeForwardPull(movement, dirX, dirZ) : movement;
        double y = Math.max(ledgeAdjusted.field_72448_b, climbSpeed);
        // If the result differs from the input by at most 0.00001 on every axis, for instance when
        // already rising at 0.3 with enough forward speed, the original vector is returned and the
        // climb tick is not refreshed.
        if (Math.abs(ledgeAdjusted.field_72450_a - movement.field_72450_a) <= 0.00001
                && Math.abs(y - movement.field_72448_b) <= 0.00001
                && Math.abs(ledgeAdjusted.field_72449_c - movement.field_72449_c) <= 0.00001) {
            return movement;
        }
        markChakraClimbing(living);
        return new Vector3d(ledgeAdjusted.field_72450_a, y, ledgeAdjusted.field_72449_c);
    }

    /**
     * Post-move handling: resets field_70143_R; with wallStick it zeroes motion and sets
     * field_70133_I, otherwise it caps downward speed at -0.02, so a y of -0.5 becomes -0.02 while
     * -0.01 is left alone.
     */
    public static void finishChakraClimb(LivingEntity living, boolean wallStick) {
        if (living == null) {
            return;
        }

        living.field_70143_R = 0.0F;
        Vector3d motion = living.func_213322_ci();
        if (wallStick) {
            living.func_213293_j(0.0, 0.0, 0.0);
            living.field_70133_I = true;
        } else if (motion.field_72448_b < -0.02) {
            living.func_213293_j(motion.field_72450_a, -0.02, motion.field_72449_c);
        }
    }

    /**
     * Entry point for a mob chasing a living target: it requires a non-player MobEntity, a target
     * passing func_70089_S and climb eligibility, then delegates with the target's coordinates;
     * any failure clears the intent and returns false.
     */
    public static boolean prioritizeNpcClimbTowardTarget(LivingEntity living, LivingEntity target, double speed) {
        if (!(living instanceof MobEntity) || (living instanceof PlayerEntity) || target == null || !target.func_70089_S()
                || !canUseChakraClimb(living)) {
            clearNpcClimbIntent(living);
            return false;
        }
        return prioritizeNpcClimbTowardPosition(
                living,
                target.func_226277_ct_(),
                target.func_226278_cu_(),
                target.func_226281_cx_(),
                speed
        );
    }

    /**
     * Records a climb intent toward a position that is at least 1.35 above and at most 32 away
     * horizontally. Example: a target 2 up and (6, 8) away gives the intent direction (0.6, 0.8)
     * and a navigator order at the mob's own height with speed at least 0.1.
     */
    public static boolean prioritizeNpcClimbTowardPosition(LivingEntity living, double targetX, double targetY, double targetZ, double speed) {
        if (!(living instanceof MobEntity) || (living instanceof PlayerEntity) || !canUseChakraClimb(living)) {
            clearNpcClimbIntent(living);
            return false;
        }
        double verticalDelta = targetY - living.func_226278_cu_();
        if (verticalDelta < NPC_ELEVATED_TARGET_MIN_Y) {
            clearNpcClimbIntent(living);
            return false;
        }

        Vector3d toTarget = new Vector3d(targetX, targetY, targetZ).func_178788_d(living.func_213303_ch());
        Vector3d horizontal = new Vector3d(toTarget.field_72450_a, 0.0, toTarget.field_72449_c);
        double horizontalSq = horizontal.func_189985_c();
        double maxHorizontalSq = NPC_ELEVATED_TARGET_MAX_HORIZONTAL * NPC_ELEVATED_TARGET_MAX_HORIZONTAL;
        // Comparing squared lengths avoids a square root; 32 squared is 1024.
        if (horizontalSq > maxHorizontalSq) {
            clearNpcClimbIntent(living);
            return false;
        }
        // Target is almost straight overhead: climb whichever adjacent wall fits the facing best.
        if (horizontalSq < 0.16) {
            // 0.16 is 0.4 squared. The chosen wall is the cardinal side whose direction best
            // matches the facing vector, falling back to +Z when nothing else gives a direction.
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

        // The horizontal length is at least 0.4 here, so normalizing cannot divide by a near-zero
        // value.
        Vector3d direction = horizontal.func_72432_b();
        setNpcClimbIntent(living, direction);
        ((MobEntity) living).func_70661_as().func_75492_a(targetX, living.func_226278_cu_(), targetZ, Math.max(0.1, speed));
        return true;
    }

    /**
     * Route variant for mobs with route traversal enabled: finds a wall toward the target (direct
     * probe first, then the nearest cardinal wall that does not point backwards), records it as
     * the intent, steers the mob and applies one climb step immediately. Returns false and clears
     * the intent when nothing qualifies.
     */
    public static boolean prioritizeNpcRouteWallClimbTowardPosition(LivingEntity living, double targetX, double targetY, double targetZ, double speed) {
        if (!(living instanceof MobEntity) || (living instanceof PlayerEntity) || !canUseChakraClimb(living)
                || !isNpcRouteTraversalEnabled(living)) {
            clearNpcClimbIntent(living);
            return false;
        }
        Vector3d preferred = horizontalDirection(new Vector3d(
                targetX - living.func_226277_ct_(),
                0.0,
                targetZ - living.func_226281_cx_()
        ));
        // Null when the target is within 0.0015 horizontally, leaving no direction to climb.
        if (preferred == null) {
            clearNpcClimbIntent(living);
            return false;
        }

        boolean directWall = hasClimbableWall(living, preferred.field_72450_a, preferred.field_72449_c, ROUTE_WALL_PROBE_DISTANCE);
        Vector3d nearbyWallDirection = findNearbyRouteClimbDirection(living, preferred);
        if (!shouldUseNpcRouteWallClimb(true, directWall || nearbyWallDirection != null)) {
            clearNpcClimbIntent(living);
            return false;
        }
        // A wall straight toward the target wins over any cardinal side found by the wider scan.
        Vector3d climbDirection = directWall ? preferred : nearbyWallDirection;
        if (climbDirection == null) {
            clearNpcClimbIntent(living);
            return false;
        }
        MobEntity mob = (MobEntity) living;

        // The intent is written before the movement so later adjustChakraClimbMovement calls
        // within 10 ticks can reuse this direction.
        setNpcClimbIntent(living, climbDirection);
        // The navigator is cleared with func_75499_g and the mob is then driven through
        // func_70605_aq at its current height and through func_70671_ap at the full target
        // position.
        mob.func_70661_as().func_75499_g();
        mob.func_70605_aq().func_75642_a(targetX, living.func_226278_cu_(), targetZ, Math.max(0.1, speed));
        mob.func_70671_ap().func_75650_a(targetX, targetY, targetZ, 35.0F, 35.0F);
        applyNpcRouteWallClimbMovement(living, climbDirection);
        return true;
    }

    /**
     * True only when route traversal is on and a wall was found.
     */
    static boolean shouldUseNpcRouteWallClimb(boolean routeTraversalEnabled, boolean wallAhead) {
        return routeTraversalEnabled && wallAhead;
    }

    /**
     * Ends route climbing by removing both the intent and the climb flag; each removal may put
     * back the saved step height if route traversal is off.
     */
    public static void clearNpcRouteWallClimb(LivingEntity living) {
        clearNpcClimbIntent(living);
        clearChakraClimbing(living);
    }

    /**
     * Pushes a route-traversing mob off its wall. The wall direction comes from the fresh intent,
     * else from the adjacent wall nearest the facing. Example: a wall at +X gives the move (-0.32,
     * 0.38, 0) and a stored motion of 0.65 times that, (-0.208, 0.247, 0). Returns false when no
     * wall direction is found.
     */
    public static boolean jumpNpcOffRouteWall(LivingEntity living) {
        if (!(living instanceof MobEntity) || (living instanceof PlayerEntity) || !canUseChakraClimb(living)
                || !isNpcRouteTraversalEnabled(living)) {
            return false;
        }
        Vector3d wallDirection = getFreshNpcClimbIntent(living);
        if (wallDirection == null) {
            wallDirection = findAdjacentClimbDirection(living, preferredNpcClimbDirection(living, living.func_70040_Z()));
        }
        if (wallDirection == null) {
            return false;
        }

        Vector3d jump = new Vector3d(
                -wallDirection.field_72450_a * NPC_ROUTE_WALL_JUMP_AWAY,
                NPC_ROUTE_WALL_JUMP_UP,
                -wallDirection.field_72449_c * NPC_ROUTE_WALL_JUMP_AWAY
        );
        // Intent and climb flag are cleared and the navigator stopped before the move, so no old
        // climb state is left once the jump runs.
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
     * Turns on route traversal for non-player mobs: stores the flag, passes true to func_179688_b
     * on a GroundPathNavigator and raises the step height. While the flag is set, clearing intents
     * no longer restores step height.
     */
    public static void enableNpcRouteTraversal(LivingEntity living) {
        if (!(living instanceof MobEntity) || (living instanceof PlayerEntity)) {
            return;
        }
        living.getPersistentData().func_74757_a(NPC_ROUTE_TRAVERSAL_KEY, true);
        if (((MobEntity) living).func_70661_as() instanceof GroundPathNavigator) {
            ((GroundPathNavigator) ((MobEntity) living).func_70661_as()).func_179688_b(true);
        }
        ensureClimbStepHeight(living);
    }

    /**
     * Reverses enableNpcRouteTraversal for non-players. It removes the flag first so the clear
     * calls below can restore the step height; the final restore does nothing once the override
     * keys are gone.
     */
    public static void disableNpcRouteTraversal(LivingEntity living) {
        if (living == null || (living instanceof PlayerEntity)) {
            return;
        }
        living.getPersistentData().func_82580_o(NPC_ROUTE_TRAVERSAL_KEY);
        if (living instanceof MobEntity && ((MobEntity) living).func_70661_as() instanceof GroundPathNavigator) {
            ((GroundPathNavigator) ((MobEntity) living).func_70661_as()).func_179688_b(false);
        }
        clearNpcClimbIntent(living);
        clearChakraClimbing(living);
        restoreClimbStepHeight(living);
    }

    /**
     * Eligibility gate: the entity must have a world and pass func_70089_S, and must fail every
     * listed movement-state and fluid check. Players additionally need func_175149_v false,
     * field_75100_b false and active chakra control in ChakraWaterWalkSystem; other entities must
     * be mobs registered under the "iceeramen" namespace.
     */
    private static boolean canUseChakraClimb(LivingEntity living) {
        if (living == null || living.field_70170_p == null || !living.func_70089_S()) {
            return false;
        }
        if (living.func_184218_aH() || living.func_184613_cA() || living.func_70090_H()
                || living.func_208600_a(FluidTags.field_206959_a) || living.func_180799_ab() || living.func_70617_f_()) {
            return false;
        }
        if (living instanceof PlayerEntity) {
            PlayerEntity player = (PlayerEntity) living;
            return !player.func_175149_v() && !player.field_71075_bZ.field_75100_b && ChakraWaterWalkSystem.isChakraControlActive(player);
        }
        return isIceeRamenNpc(living);
    }

    /**
     * Only players can hang on a wall, and only while off the ground with the jumping flag read
     * through the mixin accessor.
     */
    private static boolean shouldStickToWall(LivingEntity living) {
        return living instanceof PlayerEntity
                && !living.func_233570_aj_()
                && ((LivingEntityJumpingAccessor) living).iceeramen$isJumping();
    }

    /**
     * Sets the flag and stamps the current value of field_70173_aa, which the staleness check
     * measures against.
     */
    private static void markChakraClimbing(LivingEntity living) {
        living.getPersistentData().func_74757_a(CLIMBING_KEY, true);
        living.getPersistentData().func_74768_a(LAST_CLIMB_TICK_KEY, living.field_70173_aa);
    }

    /**
     * Removes the climb flag and its tick. For non-players it also manages step height: with no
     * stored intent and route traversal off it restores the original, and a stored intent older
     * than 10 ticks is cleared, which may restore it; a fresh intent keeps the raised step height.
     */
    private static void clearChakraClimbing(LivingEntity living) {
        if (living == null) {
            return;
        }
        living.getPersistentData().func_82580_o(CLIMBING_KEY);
        living.getPersistentData().func_82580_o(LAST_CLIMB_TICK_KEY);
        if (!(living instanceof PlayerEntity)) {
            NpcClimbIntent intent = readNpcClimbIntent(living.getPersistentData(), living.field_70173_aa);
            if (intent == null) {
                if (!isNpcRouteTraversalEnabled(living)) {
                    restoreClimbStepHeight(living);
                }
            } else if (living.field_70173_aa - intent.tick > NPC_CLIMB_INTENT_STALE_TICKS) {
                clearNpcClimbIntent(living);
            }
        }
    }

    /**
     * Raises the step height first, then stores the tick and the normalized x and z; a direction
     * too short to normalize throws IllegalStateException instead of writing anything.
     */
    private static void setNpcClimbIntent(LivingEntity living, Vector3d direction) {
        ensureClimbStepHeight(living);
        Vector3d requiredDirection = requireNpcClimbDirection(direction, "NPC Chakra Climb intent write");
        living.getPersistentData().func_74768_a(NPC_CLIMB_INTENT_TICK_KEY, living.field_70173_aa);
        living.getPersistentData().func_74780_a(NPC_CLIMB_INTENT_X_KEY, requiredDirection.field_72450_a);
        living.getPersistentData().func_74780_a(NPC_CLIMB_INTENT_Z_KEY, requiredDirection.field_72449_c);
    }

    /**
     * Removes all three intent keys; the step height is only put back when route traversal is off,
     * because traversal keeps it raised.
     */
    private static void clearNpcClimbIntent(LivingEntity living) {
        if (living == null) {
            return;
        }
        living.getPersistentData().func_82580_o(NPC_CLIMB_INTENT_TICK_KEY);
        living.getPersistentData().func_82580_o(NPC_CLIMB_INTENT_X_KEY);
        living.getPersistentData().func_82580_o(NPC_CLIMB_INTENT_Z_KEY);
        if (!isNpcRouteTraversalEnabled(living)) {
            restoreClimbStepHeight(living);
        }
    }

    /**
     * The flag counts only when stored with the byte type id and read as true; any other stored
     * form reads as disabled.
     */
    private static boolean isNpcRouteTraversalEnabled(LivingEntity living) {
        return living != null
                && living.getPersistentData().func_150297_b(NPC_ROUTE_TRAVERSAL_KEY, TAG_BYTE)
                && living.getPersistentData().func_74767_n(NPC_ROUTE_TRAVERSAL_KEY);
    }

    /**
     * Does nothing when the step height is already at least 1.05. For non-players the original is
     * saved once, so repeated calls cannot overwrite it: 0.6 is saved and 1.05 applied. Nothing is
     * saved for players, and restoreClimbStepHeight ignores them.
     */
    private static void ensureClimbStepHeight(LivingEntity living) {
        if (living == null || living.field_70138_W >= CLIMB_STEP_HEIGHT) {
            return;
        }
        if (!(living instanceof PlayerEntity)) {
            CompoundNBT data = living.getPersistentData();
            if (!hasClimbStepOverride(data)) {
                data.func_74757_a(CLIMB_STEP_ACTIVE_KEY, true);
                data.func_74776_a(CLIMB_STEP_ORIGINAL_KEY, living.field_70138_W);
            }
        }
        living.field_70138_W = CLIMB_STEP_HEIGHT;
    }

    /**
     * Puts back the saved height and deletes both keys, so a second call finds no override and
     * returns; it throws if the saved record is inconsistent.
     */
    private static void restoreClimbStepHeight(LivingEntity living) {
        if (living == null || living instanceof PlayerEntity) {
            return;
        }
        CompoundNBT data = living.getPersistentData();
        if (!hasClimbStepOverride(data)) {
            return;
        }
        living.field_70138_W = getRequiredOriginalClimbStepHeight(data);
        data.func_82580_o(CLIMB_STEP_ACTIVE_KEY);
        data.func_82580_o(CLIMB_STEP_ORIGINAL_KEY);
    }

    /**
     * Validates the override record: an original without a marker, a non-byte marker, a false
     * marker or an invalid original each throw IllegalStateException; no keys at all returns
     * false.
     */
    private static boolean hasClimbStepOverride(CompoundNBT data) {
        if (!data.func_74764_b(CLIMB_STEP_ACTIVE_KEY)) {
            if (data.func_74764_b(CLIMB_STEP_ORIGINAL_KEY)) {
                throw new IllegalStateException("Chakra Climb step-height override has original height without an active marker.");
            }
            return false;
        }
        if (!data.func_150297_b(CLIMB_STEP_ACTIVE_KEY, TAG_BYTE)) {
            throw new IllegalStateException("Chakra Climb step-height override marker must be boolean.");
        }
        if (!data.func_74767_n(CLIMB_STEP_ACTIVE_KEY)) {
            throw new IllegalStateException("Chakra Climb step-height override marker cannot be false.");
        }
        getRequiredOriginalClimbStepHeight(data);
        return true;
    }

    /**
     * The original must be numeric, finite and within 0 to 1.05 inclusive, matching what
     * ensureClimbStepHeight can store, since it only saves heights below 1.05.
     */
    private static float getRequiredOriginalClimbStepHeight(CompoundNBT data) {
        if (!data.func_150297_b(CLIMB_STEP_ORIGINAL_KEY, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException("Chakra Climb step-height override is missing numeric original height.");
        }
        double value = data.func_74769_h(CLIMB_STEP_ORIGINAL_KEY);
        if (!Double.isFinite(value) || value < 0.0 || value > CLIMB_STEP_HEIGHT) {
            throw new IllegalStateException("Chakra Climb original step height must be finite and between 0 and 1.05: "
                    + value + ".");
        }
        return (float) value;
    }

    /**
     * Active means the flag is valid and was refreshed no more than 8 ticks ago. Example: marked
     * at tick 100, it is still active at 108 and cleared at 109.
     */
    private static boolean isActivelyChakraClimbing(LivingEntity living) {
        if (living == null) {
            return false;
        }
        int lastClimbTick = readActiveClimbTick(living.getPersistentData(), living.field_70173_aa);
        if (lastClimbTick == NO_SAVED_TICK) {
            return false;
        }
        if (living.field_70173_aa - lastClimbTick > CLIMB_STATE_STALE_TICKS) {
            clearChakraClimbing(living);
            return false;
        }
        return true;
    }

    /**
     * Returns the saved tick, or -1 after repairing the data: an orphaned tick is removed, and a
     * flag that is not a true byte or that lacks a valid tick causes both keys to be removed.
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
     * Returns the stored intent with its direction normalized again, or null. Partial,
     * non-numeric, non-finite or too-short entries are deleted as they are read.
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

    /**
     * Normalizes a direction for storage or throws IllegalStateException naming the source when
     * the vector is null or too short horizontally.
     */
    private static Vector3d requireNpcClimbDirection(Vector3d direction, String source) {
        Vector3d horizontal = horizontalDirection(direction);
        if (horizontal == null) {
            throw new IllegalStateException(source + " must contain a finite horizontal direction.");
        }
        return horizontal;
    }

    /**
     * Reads the value as a double first so fractional, negative, non-finite or oversized values
     * are rejected before the int read; for example 12.5 or -3 give -1. A tick later than now also
     * gives -1.
     */
    private static int readSavedTickOrNone(CompoundNBT data, String key, int now) {
        if (data == null || !data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            return NO_SAVED_TICK;
        }
        double value = data.func_74769_h(key);
        if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0 || value > Integer.MAX_VALUE) {
            return NO_SAVED_TICK;
        }
        int tick = data.func_74762_e(key);
        return tick > now ? NO_SAVED_TICK : tick;
    }

    /**
     * Accepts any numeric tag type but returns null for a missing key or a non-finite value.
     */
    private static Double readSavedFiniteDoubleOrNull(CompoundNBT data, String key) {
        if (data == null || !data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            return null;
        }
        double value = data.func_74769_h(key);
        return Double.isFinite(value) ? Double.valueOf(value) : null;
    }

    private static void clearActiveClimbData(CompoundNBT data) {
        if (data == null) {
            return;
        }
        data.func_82580_o(CLIMBING_KEY);
        data.func_82580_o(LAST_CLIMB_TICK_KEY);
    }

    private static void clearNpcClimbIntentData(CompoundNBT data) {
        if (data == null) {
            return;
        }
        data.func_82580_o(NPC_CLIMB_INTENT_TICK_KEY);
        data.func_82580_o(NPC_CLIMB_INTENT_X_KEY);
        data.func_82580_o(NPC_CLIMB_INTENT_Z_KEY);
    }

    /**
     * True only for mobs whose entity type registry name exists and has the namespace "iceeramen".
     */
    private static boolean isIceeRamenNpc(LivingEntity living) {
        if (!(living instanceof MobEntity)) {
            return false;
        }
        ResourceLocation registryName = living.func_200600_R().getRegistryName();
        return registryName != null && "iceeramen".equals(registryName.func_110624_b());
    }

    /**
     * Chooses the wall direction in priority order: the movement's own direction if it is long
     * enough and a wall lies there; then a fresh mob intent with a wall along it; then, for a mob
     * already colliding or climbing beside a wall, the cardinal side closest to the intent or to
     * its preferred direction. Example: movement (0.1, y, 0) is normalized to (1, 0, 0) and tested
     * first.
     */
    private static Vector3d findClimbDirection(LivingEntity living, Vector3d movement, boolean adjacentWall) {
        double horizontalSq = movement.field_72450_a * movement.field_72450_a
                + movement.field_72449_c * movement.field_72449_c;
        if (horizontalSq >= MIN_HORIZONTAL_MOVEMENT * MIN_HORIZONTAL_MOVEMENT) {
            double horizontal = Math.sqrt(horizontalSq);
            double dirX = movement.field_72450_a / horizontal;
            double dirZ = movement.field_72449_c / horizontal;
            if (hasClimbableWall(living, dirX, dirZ)) {
                return new Vector3d(dirX, 0.0, dirZ);
            }
        }

        Vector3d forcedDirection = getFreshNpcClimbIntent(living);
        if (forcedDirection != null) {
            if (hasClimbableWall(living, forcedDirection.field_72450_a, forcedDirection.field_72449_c)) {
                return forcedDirection;
            }
            if (adjacentWall && hasNpcClimbIntent(living)) {
                return findAdjacentClimbDirection(living, forcedDirection);
            }
        }

        if (!(living instanceof PlayerEntity) && adjacentWall && hasNpcClimbIntent(living)) {
            return findAdjacentClimbDirection(living, preferredNpcClimbDirection(living, movement));
        }
        return null;
    }

    /**
     * A non-player mob counts as committed to climbing when field_70123_F is set or its climb flag
     * is still fresh.
     */
    private static boolean hasNpcClimbIntent(LivingEntity living) {
        if (!(living instanceof MobEntity) || (living instanceof PlayerEntity)) {
            return false;
        }
        return living.field_70123_F || isActivelyChakraClimbing(living);
    }

    /**
     * Returns the stored direction only while the intent is at most 10 ticks old; an older one is
     * cleared, which may restore step height.
     */
    private static Vector3d getFreshNpcClimbIntent(LivingEntity living) {
        if (!(living instanceof MobEntity) || (living instanceof PlayerEntity)) {
            return null;
        }
        NpcClimbIntent intent = readNpcClimbIntent(living.getPersistentData(), living.field_70173_aa);
        if (intent == null) {
            return null;
        }
        if (living.field_70173_aa - intent.tick > NPC_CLIMB_INTENT_STALE_TICKS) {
            clearNpcClimbIntent(living);
            return null;
        }
        return intent.direction;
    }

    /**
     * Fallback chain for a preferred horizontal direction: the movement, then func_213322_ci, then
     * func_70040_Z, then +Z, so the result is never null.
     */
    private static Vector3d preferredNpcClimbDirection(LivingEntity living, Vector3d movement) {
        Vector3d direction = horizontalDirection(movement);
        if (direction != null) {
            return direction;
        }
        direction = horizontalDirection(living.func_213322_ci());
        if (direction != null) {
            return direction;
        }
        direction = horizontalDirection(living.func_70040_Z());
        return direction == null ? new Vector3d(0.0, 0.0, 1.0) : direction;
    }

    /**
     * Drops the vertical part and normalizes the rest. Example: (3, 5, 4) gives (0.6, 0, 0.8),
     * while a horizontal length below 0.0015 gives null.
     */
    private static Vector3d horizontalDirection(Vector3d vector) {
        if (vector == null) {
            return null;
        }
        double horizontalSq = vector.field_72450_a * vector.field_72450_a + vector.field_72449_c * vector.field_72449_c;
        if (horizontalSq < MIN_NPC_CLIMB_INTENT * MIN_NPC_CLIMB_INTENT) {
            return null;
        }
        double horizontal = Math.sqrt(horizontalSq);
        return new Vector3d(vector.field_72450_a / horizontal, 0.0, vector.field_72449_c / horizontal);
    }

    /**
     * Tests +X, -X, +Z and -Z in that order with the short probe and keeps the wall whose
     * direction has the highest dot product with the preferred one. Ties keep the earlier side,
     * and a wall behind can still be chosen if it is the only one; null means no wall.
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
     * Same scan with the 0.75 probe, but sides pointing away from the preferred direction
     * (negative dot) are rejected. Example: for a preferred direction of (0.6, 0, 0.8) with walls
     * at +X and +Z, +Z wins with 0.8 over 0.6.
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
     * One route step: away from the wall it approaches at 0.14 without rising. Touching the wall,
     * it leaps 0.36 forward and 0.34 up at a ledge, or presses 0.055 into the wall while rising
     * 0.17, and marks climbing and resets field_70143_R. Afterwards stored motion is set to
     * Vector3d.field_186680_a and field_70133_I to true.
     */
    private static void applyNpcRouteWallClimbMovement(LivingEntity living, Vector3d direction) {
        boolean touchingWall = hasClimbableWall(living, direction.field_72450_a, direction.field_72449_c);
        double horizontalSpeed = touchingWall ? NPC_ROUTE_WALL_PRESSURE : NPC_ROUTE_WALL_APPROACH_SPEED;
        double verticalSpeed = 0.0;
        if (touchingWall) {
            boolean nearLedge = isNearClimbLedge(living, direction.field_72450_a, direction.field_72449_c);
            horizontalSpeed = nearLedge ? NPC_ROUTE_LEDGE_LEAP_FORWARD : NPC_ROUTE_WALL_PRESSURE;
            verticalSpeed = nearLedge ? NPC_ROUTE_LEDGE_LEAP_UP : CLIMB_SPEED;
            markChakraClimbing(living);
            living.field_70143_R = 0.0F;
        }
        living.func_213315_a(MoverType.SELF, new Vector3d(
                direction.field_72450_a * horizontalSpeed,
                verticalSpeed,
                direction.field_72449_c * horizontalSpeed
        ));
        living.func_213317_d(Vector3d.field_186680_a);
        living.field_70133_I = true;
    }

    private static Vector3d chooseRouteClimbDirection(LivingEntity living, Vector3d preferred, Vector3d currentBest,
                                                      double currentBestScore, double dirX, double dirZ) {
        if (!hasClimbableWall(living, dirX, dirZ, ROUTE_WALL_PROBE_DISTANCE)) {
            return currentBest;
        }
        Vector3d candidate = new Vector3d(dirX, 0.0, dirZ);
        double score = dot(candidate, preferred);
        // Only non-negative scores count, so a wall behind the mob is never picked for route
        // climbing.
        return score > currentBestScore && score >= 0.0 ? candidate : currentBest;
    }

    private static Vector3d chooseAdjacentClimbDirection(LivingEntity living, Vector3d preferred, Vector3d currentBest,
                                                         double currentBestScore, double dirX, double dirZ) {
        if (!hasClimbableWall(living, dirX, dirZ)) {
            return currentBest;
        }
        Vector3d candidate = new Vector3d(dirX, 0.0, dirZ);
        double score = dot(candidate, preferred);
        return score > currentBestScore ? candidate : currentBest;
    }

    /**
     * Horizontal dot product that ignores y; a null input scores 0.
     */
    private static double dot(Vector3d first, Vector3d second) {
        return first == null || second == null
                ? 0.0
                : first.field_72450_a * second.field_72450_a + first.field_72449_c * second.field_72449_c;
    }

    /**
     * Splits horizontal movement into a part along the wall direction and a sideways remainder,
     * and raises the along part to 0.16 when it is smaller. Example: direction (1, 0) and movement
     * (0.05, 0.1, 0.03) become (0.16, 0.1, 0.03); moving away from the wall is also replaced by
     * the pull.
     */
    private static Vector3d applyLedgeForwardPull(Vector3d movement, double dirX, double dirZ) {
        double forward = movement.field_72450_a * dirX + movement.field_72449_c * dirZ;
        if (forward >= LEDGE_FORWARD_PULL) {
            return movement;
        }
        double sideX = movement.field_72450_a - dirX * forward;
        double sideZ = movement.field_72449_c - dirZ * forward;
        return new Vector3d(
                sideX + dirX * LEDGE_FORWARD_PULL,
                movement.field_72448_b,
                sideZ + dirZ * LEDGE_FORWARD_PULL
        );
    }

    private static boolean hasClimbableWall(LivingEntity living, double dirX, double dirZ) {
        return hasClimbableWall(living, dirX, dirZ, WALL_PROBE_DISTANCE);
    }

    /**
     * The body box is trimmed 0.12 from the bottom and 0.18 from the top so floor and ceiling
     * contact do not count as a wall. It is then joined via func_111270_a with a copy shifted
     * along the direction by the probe distance (never less than 0.12), padded 0.035 horizontally,
     * and tested against block collision.
     */
    private static boolean hasClimbableWall(LivingEntity living, double dirX, double dirZ, double probeDistance) {
        AxisAlignedBB box = living.func_174813_aQ();
        AxisAlignedBB body = new AxisAlignedBB(
                box.field_72340_a,
                box.field_72338_b + MIN_SCAN_Y_OFFSET,
                box.field_72339_c,
                box.field_72336_d,
                box.field_72337_e - 0.18D,
                box.field_72334_f
        );
        AxisAlignedBB probe = body
                .func_111270_a(body.func_72317_d(
                        dirX * Math.max(WALL_PROBE_DISTANCE, probeDistance),
                        0.0,
                        dirZ * Math.max(WALL_PROBE_DISTANCE, probeDistance)
                ))
                .func_72314_b(WALL_PROBE_GROW, 0.0, WALL_PROBE_GROW);
        return intersectsSolidCollision(living.field_70170_p, probe);
    }

    /**
     * True if any of the four cardinal short probes touches a solid block.
     */
    private static boolean hasAdjacentClimbableWall(LivingEntity living) {
        return hasClimbableWall(living, 1.0, 0.0)
                || hasClimbableWall(living, -1.0, 0.0)
                || hasClimbableWall(living, 0.0, 1.0)
                || hasClimbableWall(living, 0.0, -1.0);
    }

    /**
     * Probes a band from 0.24 below the top of the box to 0.42 above it, shifted 0.12 toward the
     * wall; a ledge means nothing solid is found there, so the wall ends around head height.
     */
    private static boolean isNearClimbLedge(LivingEntity living, double dirX, double dirZ) {
        AxisAlignedBB box = living.func_174813_aQ();
        AxisAlignedBB upperProbe = new AxisAlignedBB(
                box.field_72340_a,
                box.field_72337_e - 0.24D,
                box.field_72339_c,
                box.field_72336_d,
                box.field_72337_e + HEAD_CLEARANCE_PROBE,
                box.field_72334_f
        ).func_72317_d(dirX * WALL_PROBE_DISTANCE, 0.0, dirZ * WALL_PROBE_DISTANCE)
                .func_72314_b(WALL_PROBE_GROW, 0.0, WALL_PROBE_GROW);
        return !intersectsSolidCollision(living.field_70170_p, upperProbe);
    }

    private static boolean intersectsSolidCollision(World world, AxisAlignedBB probe) {
        // A null world or probe, or a probe with no height, hits nothing.
        if (world == null || probe == null || probe.field_72337_e <= probe.field_72338_b) {
            return false;
        }
        // Floors every bound, so every block cell the probe touches is scanned, including one it
        // only reaches on its edge; the exact overlap is decided per block.
        int minX = MathHelper.func_76128_c(probe.field_72340_a);
        int maxX = MathHelper.func_76128_c(probe.field_72336_d);
        int minY = MathHelper.func_76128_c(probe.field_72338_b);
        int maxY = MathHelper.func_76128_c(probe.field_72337_e);
        int minZ = MathHelper.func_76128_c(probe.field_72339_c);
        int maxZ = MathHelper.func_76128_c(probe.field_72334_f);
        BlockPos.Mutable pos = new BlockPos.Mutable();
        // Returns on the first solid hit, so the scan order only affects speed, not the result.
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.func_181079_c(x, y, z);
                    if (isSolidCollisionAt(world, pos, probe)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Skips unloaded positions, air, blocks whose material fails func_76220_a and empty shapes. It
     * compares only the overall bounds of the collision shape, so a block with a partial shape
     * counts by its outer extent.
     */
    private static boolean isSolidCollisionAt(World world, BlockPos pos, AxisAlignedBB probe) {
        if (!world.func_175667_e(pos)) {
            return false;
        }
        BlockState state = world.func_180495_p(pos);
        if (state == null || state.isAir(world, pos) || !state.func_185904_a().func_76220_a()) {
            return false;
        }
        VoxelShape shape = state.func_196952_d(world, pos);
        if (shape.func_197766_b()) {
            return false;
        }
        AxisAlignedBB solidBox = new AxisAlignedBB(
                pos.func_177958_n() + shape.func_197762_b(Direction.Axis.X),
                pos.func_177956_o() + shape.func_197762_b(Direction.Axis.Y),
                pos.func_177952_p() + shape.func_197762_b(Direction.Axis.Z),
                pos.func_177958_n() + shape.func_197758_c(Direction.Axis.X),
                pos.func_177956_o() + shape.func_197758_c(Direction.Axis.Y),
                pos.func_177952_p() + shape.func_197758_c(Direction.Axis.Z)
        );
        return solidBox.func_72326_a(probe);
    }

    /**
     * Pairs a validated intent tick with its normalized horizontal direction, as returned by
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
