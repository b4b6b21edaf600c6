/*
 * Lifts a charging entity smoothly to a ceiling above the ground under it, and afterwards spares
 * it fall damage for a short window. All state lives in the entity's persistent NBT: the lift keys
 * (active flag, start Y, ground reference) and the fall-protection keys (end tick, floor Y,
 * release Y). On the server, tickCharge starts the lift 80 ticks into a charge and moves the
 * entity each tick. tickClientPrediction runs the same math on the client but expresses it as
 * vertical motion. On release, clear or clearClientPrediction drop the lift keys; clear can also
 * arm the protection that tickFallProtection then enforces.
 */
package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.kage.KageClanRuntimeSystem;
import net.minecraft.block.BlockState;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Lifts an entity charging Almighty Push gradually to at most eight blocks above the ground beneath it
 * without moving it laterally or changing its rotation, mirrors the lift as client prediction, and
 * protects the entity from fall damage for a short time after release.
 */
final class AlmightyPushHoverController {
    /**
     * The lift starts 80 ticks into the charge and reaches its target at tick 120.
     */
    static final long ASCENT_START_TICKS = 80L;
    static final int ASCENT_DURATION_TICKS = 40;
    /**
     * The ceiling is this far above the smoothed ground reference and is also capped by the
     * world's top.
     */
    static final double MAXIMUM_GROUND_HEIGHT = 8.0;
    static final int GROUND_SEARCH_DEPTH = 64;
    /**
     * This caps per-tick movement and per-tick ground-reference drift. It is also the slack in the
     * fall-protection bounds.
     */
    static final double MAXIMUM_SMOOTH_VERTICAL_STEP = 0.25;
    /**
     * On release, vertical motion is set to at most this value. Its negation, 0.08, is the
     * upward-speed limit in tickFallProtection.
     */
    static final double INITIAL_RELEASE_FALL_VELOCITY = -0.08;
    static final int RELEASE_FALL_PROTECTION_TICKS = 60;

    /**
     * The first three keys form the lift state; the last three form the release protection. They
     * are cleared separately by clearLiftKeys and clearFallProtectionKeys.
     */
    private static final String ACTIVE_KEY = "iceeramen_almighty_push_hover_active";
    private static final String START_Y_KEY = "iceeramen_almighty_push_hover_start_y";
    private static final String GROUND_Y_KEY = "iceeramen_almighty_push_hover_ground_y";
    private static final String FALL_PROTECTION_END_KEY = "iceeramen_almighty_push_hover_fall_protection_end";
    private static final String FALL_PROTECTION_FLOOR_Y_KEY = "iceeramen_almighty_push_hover_fall_protection_floor_y";
    private static final String FALL_PROTECTION_RELEASE_Y_KEY = "iceeramen_almighty_push_hover_fall_protection_release_y";
    private static final int TAG_ANY_NUMERIC = 99;
    private static final double POSITION_EPSILON = 1.0E-5D;

    private AlmightyPushHoverController() {
    }

    /**
     * Runs only on the server, since the side check returns on the client. It does nothing before
     * tick 80, and the first active tick records the start state through begin.
     */
    static void tickCharge(LivingEntity player, long elapsedTicks) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K || elapsedTicks < ASCENT_START_TICKS) return;
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74767_n(ACTIVE_KEY)) begin(player, data);

        // If the stored ground is missing, the fallback sits 8 blocks below, making the ceiling
        // the current Y. A fresh ground scan nudges the reference by at most 0.25 per tick.
        double groundY = readFiniteDouble(data, GROUND_Y_KEY, player.func_226278_cu_() - MAXIMUM_GROUND_HEIGHT);
        Double observedGroundY = findGroundSurfaceY(player);
        if (observedGroundY != null) {
            groundY = transitionGroundReference(groundY, observedGroundY);
            data.func_74780_a(GROUND_Y_KEY, groundY);
        }
        double startY = readFiniteDouble(data, START_Y_KEY, player.func_226278_cu_());
        // Subtracting the entity's height keeps the top of the box inside the world height. The
        // result is clamped at 0.
        double globalCeiling = Math.max(0.0D, (double) player.field_70170_p.func_217301_I() - player.func_213302_cg());
        double ceiling = Math.min(globalCeiling, groundY + MAXIMUM_GROUND_HEIGHT);
        double targetY = desiredLiftY(startY, ceiling, elapsedTicks);
        double deltaY = controlledVerticalDelta(player.func_226278_cu_(), targetY, ceiling);
        // This is true when the entity sits more than one smooth step above the ceiling.
        // controlledVerticalDelta then snaps it down in one tick, so the result is worth syncing
        // at once.
        boolean materialResolution = player.func_226278_cu_() > ceiling + MAXIMUM_SMOOTH_VERTICAL_STEP + POSITION_EPSILON;
        boolean finalTransition = elapsedTicks >= ASCENT_START_TICKS + ASCENT_DURATION_TICKS;

        // Gravity and fall distance are suppressed and vertical velocity is zeroed. Height then
        // changes only through the explicit move below.
        player.func_189654_d(true);
        player.field_70143_R = 0.0F;
        Vector3d velocity = player.func_213322_ci();
        player.func_213293_j(velocity.field_72450_a, 0.0D, velocity.field_72449_c);
        if (Math.abs(deltaY) > POSITION_EPSILON) {
            Vector3d destination = player.func_213303_ch().func_72441_c(0.0D, deltaY, 0.0D);
            if (RinneganJutsuEntities.isLoadedWorldBorderPosition(player, destination)) {
                double beforeY = player.func_226278_cu_();
                // The move is collision-checked and can cover less than deltaY. That is why the
                // position sync compares the actual Y before and after.
                player.func_213315_a(MoverType.PLAYER, new Vector3d(0.0D, deltaY, 0.0D));
                if ((materialResolution || finalTransition)
                        && Math.abs(player.func_226278_cu_() - beforeY) > POSITION_EPSILON
                        && player instanceof ServerPlayerEntity) {
                    // Large corrections and the final ascent are sent to the client immediately.
                    ((ServerPlayerEntity) player).field_71135_a.func_147364_a(player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_(), player.field_70177_z,
                            player.field_70125_A);
                }
            }
        }
    }

    /**
     * Predicts the server's lift on the client by setting the player's vertical motion.
     */
    static void tickClientPrediction(PlayerEntity player, long elapsedTicks) {
        // Client-only counterpart of tickCharge. Its initialisation mirrors begin but leaves the
        // fall-protection keys alone.
        if (player == null || player.field_70170_p == null || !player.field_70170_p.field_72995_K || elapsedTicks < ASCENT_START_TICKS) return;
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74767_n(ACTIVE_KEY)) {
            data.func_74757_a(ACTIVE_KEY, true);
            data.func_74780_a(START_Y_KEY, player.func_226278_cu_());
            Double groundY = findGroundSurfaceY(player);
            data.func_74780_a(GROUND_Y_KEY, groundY == null ? player.func_226278_cu_() - MAXIMUM_GROUND_HEIGHT : groundY);
        }

        double groundY = readFiniteDouble(data, GROUND_Y_KEY, player.func_226278_cu_() - MAXIMUM_GROUND_HEIGHT);
        Double observedGroundY = findGroundSurfaceY(player);
        if (observedGroundY != null) {
            groundY = transitionGroundReference(groundY, observedGroundY);
            data.func_74780_a(GROUND_Y_KEY, groundY);
        }
        double startY = readFiniteDouble(data, START_Y_KEY, player.func_226278_cu_());
        double globalCeiling = Math.max(0.0D, player.field_70170_p.func_217301_I() - player.func_213302_cg());
        double ceiling = Math.min(globalCeiling, groundY + MAXIMUM_GROUND_HEIGHT);
        double targetY = desiredLiftY(startY, ceiling, elapsedTicks);
        double deltaY = controlledVerticalDelta(player.func_226278_cu_(), targetY, ceiling);

        Vector3d velocity = player.func_213322_ci();
        // Setting vertical motion to deltaY lets client physics cover the same step the server
        // moves directly. Without that, the view would lag until server corrections arrive.
        player.func_213293_j(velocity.field_72450_a, deltaY, velocity.field_72449_c);
        player.func_189654_d(true);
        player.field_70143_R = 0.0F;
    }

    /** Ends the client-side lift prediction and removes its smooth-ascent data. */
    static void clearClientPrediction(PlayerEntity player) {
        if (player == null || player.field_70170_p == null || !player.field_70170_p.field_72995_K) return;
        CompoundNBT data = player.getPersistentData();
        if (!data.func_74767_n(ACTIVE_KEY)) return;

        clearLiftKeys(data);
        boolean desertMovement = KageClanRuntimeSystem.isDesertMovementActive(player);
        player.field_70143_R = 0.0F;
        player.func_189654_d(desertMovement);
        // Upward motion is removed; without desert movement the player starts falling.
        Vector3d velocity = player.func_213322_ci();
        // Desert movement only removes upward motion. Otherwise the fall starts at no less than
        // 0.08 per tick downward: for example, a vertical velocity of 0.2 becomes -0.08, while
        // -0.5 is kept.
        double fallCorrection = desertMovement ? Math.min(0.0D, velocity.field_72448_b) : Math.min(INITIAL_RELEASE_FALL_VELOCITY, velocity.field_72448_b);
        player.func_213293_j(velocity.field_72450_a, fallCorrection, velocity.field_72449_c);
    }

    /**
     * Server-side tick that keeps fall distance at zero while the entity stays inside the
     * protected range after release.
     */
    static void tickFallProtection(LivingEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) return;
        CompoundNBT data = player.getPersistentData();
        if (!data.func_150297_b(FALL_PROTECTION_END_KEY, TAG_ANY_NUMERIC)) return;

        long endTick = data.func_74763_f(FALL_PROTECTION_END_KEY);
        boolean creativeFlight = player instanceof PlayerEntity && ((PlayerEntity) player).field_71075_bZ.field_75100_b;
        // Protection ends with fall distance reset once the end tick passes, or when any of the
        // other listed states holds, creative flight among them.
        if (endTick <= player.field_70170_p.func_82737_E() || player.func_233570_aj_() || player.func_70090_H() || creativeFlight || player.func_189652_ae()) {
            clearFallProtectionKeys(data);
            player.field_70143_R = 0.0F;
            return;
        }

        double releaseY = readFiniteDouble(data, FALL_PROTECTION_RELEASE_Y_KEY, player.func_226278_cu_());
        double floorY = readFiniteDouble(data, FALL_PROTECTION_FLOOR_Y_KEY, releaseY - MAXIMUM_GROUND_HEIGHT);
        // Rising more than 0.25 above the release height, or moving upward faster than 0.08,
        // counts as normal movement, so protection is dropped.
        boolean ordinaryFallOrFlight = player.func_226278_cu_() > releaseY + MAXIMUM_SMOOTH_VERTICAL_STEP
                || player.func_213322_ci().field_72448_b > -INITIAL_RELEASE_FALL_VELOCITY;
        // Falling more than 0.25 below the floor recorded at release also ends protection. Fall
        // distance is not reset here, so a fall beyond the range counts normally. For example,
        // with release at 72 and floor at 64, protection holds only between 63.75 and 72.25.
        boolean droppedPastReleaseRange = player.func_226278_cu_() < floorY - MAXIMUM_SMOOTH_VERTICAL_STEP;
        if (ordinaryFallOrFlight || droppedPastReleaseRange) {
            clearFallProtectionKeys(data);
            return;
        }
        player.field_70143_R = 0.0F;
    }

    /**
     * Ends the lift. With preserveFall false, any protection is also removed. With preserveFall
     * true, an active lift on the server arms protection for 60 ticks, provided the last check on
     * the entity also passes.
     */
    static void clear(LivingEntity player, boolean preserveFall) {
        if (player == null) return;
        CompoundNBT data = player.getPersistentData();
        boolean wasActive = data.func_74767_n(ACTIVE_KEY);
        // This is read before clearLiftKeys removes the key. It is the fallback floor when the
        // scan under the entity at release finds nothing.
        double releaseFloorY = readFiniteDouble(data, GROUND_Y_KEY, player.func_226278_cu_() - MAXIMUM_GROUND_HEIGHT);
        // The surface under the player at release bounds the protected landing range.
        Double observedFallFloorY = wasActive && preserveFall ? findGroundSurfaceY(player) : null;

        clearLiftKeys(data);
        if (!preserveFall) {
            clearFallProtectionKeys(data);
        } else if (wasActive && player.field_70170_p != null && !player.field_70170_p.field_72995_K && player.func_70089_S()) {
            data.func_74772_a(FALL_PROTECTION_END_KEY, player.field_70170_p.func_82737_E() + RELEASE_FALL_PROTECTION_TICKS);
            data.func_74780_a(FALL_PROTECTION_RELEASE_Y_KEY, player.func_226278_cu_());
            data.func_74780_a(FALL_PROTECTION_FLOOR_Y_KEY, observedFallFloorY == null ? releaseFloorY : observedFallFloorY);
        }
        // Velocity and gravity are touched only when a lift was actually running. A clear call on
        // an idle entity therefore leaves its motion alone.
        if (!wasActive) return;

        boolean desertSuspension = player instanceof ServerPlayerEntity
                && KageClanRuntimeSystem.isDesertSuspensionActive((ServerPlayerEntity) player);
        player.func_189654_d(desertSuspension);
        player.field_70143_R = 0.0F;
        Vector3d velocity = player.func_213322_ci();
        player.func_213293_j(velocity.field_72450_a,
                desertSuspension ? Math.min(0.0D, velocity.field_72448_b) : Math.min(INITIAL_RELEASE_FALL_VELOCITY, velocity.field_72448_b), velocity.field_72449_c);
    }

    /**
     * Maps elapsed ticks to 0..1. For example, tick 100 gives (100 - 80) / 40 = 0.5, and anything
     * past 120 stays at 1.
     */
    static double ascentProgress(long elapsedTicks) {
        return MathHelper.func_151237_a((elapsedTicks - ASCENT_START_TICKS) / (double) ASCENT_DURATION_TICKS, 0.0D, 1.0D);
    }

    /**
     * Interpolates linearly from start to ceiling. With start 64, ceiling 72 and tick 100, the
     * target is 68.
     */
    static double desiredLiftY(double startY, double ceiling, long elapsedTicks) {
        if (!Double.isFinite(startY) || !Double.isFinite(ceiling)) {
            throw new IllegalArgumentException("Almighty Push lift heights must be finite.");
        }
        return MathHelper.func_219803_d(ascentProgress(elapsedTicks), startY, ceiling);
    }

    /**
     * Below the ceiling, the step toward the target is clamped to ±0.25: at 65 with target 68, the
     * step is 0.25. Above the ceiling, the full excess is returned unclamped: at 73 with ceiling
     * 72, the step is -1.
     */
    static double controlledVerticalDelta(double currentY, double targetY, double ceiling) {
        if (!Double.isFinite(currentY) || !Double.isFinite(targetY) || !Double.isFinite(ceiling)) {
            throw new IllegalArgumentException("Almighty Push vertical positions must be finite.");
        }
        if (currentY > ceiling) return ceiling - currentY;
        double boundedTarget = Math.min(targetY, ceiling);
        return MathHelper.func_151237_a(boundedTarget - currentY, -MAXIMUM_SMOOTH_VERTICAL_STEP, MAXIMUM_SMOOTH_VERTICAL_STEP);
    }

    /**
     * For example, with a reference of 63 and an observed surface of 65, the reference moves to
     * 63.25.
     */
    static double transitionGroundReference(double currentReferenceY, double observedGroundY) {
        if (!Double.isFinite(currentReferenceY) || !Double.isFinite(observedGroundY)) {
            throw new IllegalArgumentException("Almighty Push ground references must be finite.");
        }
        // The ground reference moves by at most one smooth step per tick, so the ceiling follows
        // slopes and steps gradually instead of jumping.
        return currentReferenceY + MathHelper.func_151237_a(observedGroundY - currentReferenceY, -MAXIMUM_SMOOTH_VERTICAL_STEP, MAXIMUM_SMOOTH_VERTICAL_STEP);
    }

    /**
     * Starts the server lift. It records the start Y and ground (or Y - 8 when no ground is found)
     * and drops any protection left over from an earlier release.
     */
    private static void begin(LivingEntity player, CompoundNBT data) {
        data.func_74757_a(ACTIVE_KEY, true);
        data.func_74780_a(START_Y_KEY, player.func_226278_cu_());
        Double groundY = findGroundSurfaceY(player);
        data.func_74780_a(GROUND_Y_KEY, groundY == null ? player.func_226278_cu_() - MAXIMUM_GROUND_HEIGHT : groundY);
        clearFallProtectionKeys(data);
    }

    @Nullable
    static Double findGroundSurfaceY(LivingEntity player) {
        int x = MathHelper.func_76128_c(player.func_226277_ct_());
        int z = MathHelper.func_76128_c(player.func_226281_cx_());
        int startY = Math.min(player.field_70170_p.func_217301_I() - 1, MathHelper.func_76128_c(player.func_226278_cu_() - POSITION_EPSILON));
        int endY = Math.max(0, startY - GROUND_SEARCH_DEPTH);
        BlockPos.Mutable position = new BlockPos.Mutable();

        for (int y = startY; y >= endY; y--) {
            position.func_181079_c(x, y, z);
            // The scan gives up with null at the first position outside the world border or not
            // loaded, rather than guessing past it.
            if (!player.field_70170_p.func_175723_af().func_177746_a(position) || !player.field_70170_p.func_175667_e(position)) return null;
            BlockState state = player.field_70170_p.func_180495_p(position);
            VoxelShape shape = state.func_196952_d(player.field_70170_p, position);
            if (shape.func_197766_b()) continue;
            double shapeTop = y + shape.func_197758_c(Direction.Axis.Y);
            if (shapeTop <= player.func_226278_cu_() + POSITION_EPSILON) return shapeTop;
        }
        return null;
    }

    private static void clearLiftKeys(CompoundNBT data) {
        data.func_82580_o(ACTIVE_KEY);
        data.func_82580_o(START_Y_KEY);
        data.func_82580_o(GROUND_Y_KEY);
    }

    private static void clearFallProtectionKeys(CompoundNBT data) {
        data.func_82580_o(FALL_PROTECTION_END_KEY);
        data.func_82580_o(FALL_PROTECTION_FLOOR_Y_KEY);
        data.func_82580_o(FALL_PROTECTION_RELEASE_Y_KEY);
    }

    /**
     * A missing or non-finite value is replaced by the fallback, which is also written back. Later
     * reads in the same lift therefore see the same value.
     */
    private static double readFiniteDouble(CompoundNBT data, String key, double fallback) {
        if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
            data.func_74780_a(key, fallback);
            return fallback;
        }
        double value = data.func_74769_h(key);
        if (!Double.isFinite(value)) {
            data.func_74780_a(key, fallback);
            return fallback;
        }
        return value;
    }
}
