/*
 * Smooths the rendered height of players on the client, both for the player model and the
 * first-person camera, when their Y jumps by about one step. getVisualStepYOffset keeps one
 * StepRampState per entity id and starts a ramp when Y changes by a step-sized amount, or when
 * ShinobiSmoothMovementHandler reports an assisted step-down. It returns the ramp's interpolated Y
 * minus the normal interpolated render Y, and smoothFirstPersonCamera and
 * ShinobiSmoothPlayerRenderHandler add that offset. The client tick handler drops states untouched
 * for more than STALE_STATE_TICKS game ticks and clears all of them when no world is loaded. A
 * nestable counter lets callers report render smoothing as suppressed.
 */
package net.mcreator.iceeramen.client.movement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotLifecycle;
import net.mcreator.iceeramen.systems.movement.ShinobiSmoothMovementHandler;
import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public class ShinobiSmoothMovementClientHandler {

    /**
     * Keyed by entity id. An entry is created only once smoothing is allowed for that player, and
     * it is removed by cleanupVisualStepRamps.
     */
    private static final Map<Integer, StepRampState> STEP_RAMP_STATES = new HashMap<>();

    /**
     * A Y jump between STEP_DELTA_MIN and STEP_DELTA_MAX starts a ramp: a full-block step of 1.0
     * does, a 0.5 slab step does not. A jump above RESET_DELTA snaps straight to the new Y.
     */
    private static final double STEP_DELTA_MIN = 0.62D;
    private static final double STEP_DELTA_MAX = 1.22D;
    private static final double RESET_DELTA = 1.38D;
    private static final double MIN_STEP_SPEED = 0.026D;
    /**
     * Depth in blocks below the feet that hasNaturalGroundBelow searches for solid ground.
     */
    private static final double NATURAL_STEP_SUPPORT_SCAN = 1.45D;
    /**
     * Measured in world game time against lastTouchedWorldTime.
     */
    private static final int STALE_STATE_TICKS = 80;

    /**
     * Counts nested push calls, so each push needs a matching pop. Pop stops at zero, so an extra
     * pop cannot leave the counter negative.
     */
    private static int renderSmoothingSuppressionDepth = 0;

    public static void pushRenderSmoothingSuppression() {
        renderSmoothingSuppressionDepth++;
    }

    public static void popRenderSmoothingSuppression() {
        if (renderSmoothingSuppressionDepth > 0) {
            renderSmoothingSuppressionDepth--;
        }
    }

    public static boolean isRenderSmoothingSuppressed() {
        return renderSmoothingSuppressionDepth > 0;
    }

    public static Vector3d smoothFirstPersonCamera(
        PlayerEntity player,
        Vector3d targetCameraPos
    ) {
        // A partial tick of 1.0 means the ramp is read at the end of the current tick.
        return smoothFirstPersonCamera(player, targetCameraPos, 1.0F);
    }

    public static Vector3d smoothFirstPersonCamera(
        PlayerEntity player,
        Vector3d targetCameraPos,
        float partialTicks
    ) {
        // Null input is passed through unchanged.
        if (player == null || targetCameraPos == null) {
            return targetCameraPos;
        }

        double offset = getVisualStepYOffset(player, partialTicks);
        // Offsets of 0.001 or less return the original vector, so no new one is made.
        return Math.abs(offset) > 0.001D
            ? targetCameraPos.func_72441_c(0.0D, offset, 0.0D)
            : targetCameraPos;
    }

    /**
     * Returns the amount to add to the normal render Y so the player appears at the ramp's
     * interpolated height. It returns 0 whenever smoothing is not allowed, and it may create,
     * start, retarget or reset this player's state as a side effect.
     */
    public static double getVisualStepYOffset(PlayerEntity player, float partialTicks) {
        if (player == null) {
            return 0.0D;
        }

        int entityId = player.func_145782_y();
        StepRampState state = STEP_RAMP_STATES.get(entityId);

        double baseY = player.func_226278_cu_();

        // Multi-size stages above 1 turn smoothing off. Any state is reset so an old ramp cannot
        // resume later.
        if (AkimichiJutsuSystem.getMultiSizeStage(player) > 1) {
            if (state != null) {
                state.resetTo(baseY, player.field_70173_aa, worldGameTime(player));
            }

            return 0.0D;
        }

        // The standard render Y, interpolated between the previous-tick Y and the current Y. The
        // offset is measured against it.
        double rawRenderY =
            MathHelper.func_219803_d((double) partialTicks, player.field_70137_T, baseY);

        boolean assistedStepDown = ShinobiSmoothMovementHandler.isSmoothStepDownTransitionActive(player);

        // In disallowed situations an existing state is reset, but no new state is created.
        if (!isStepRampBaseAllowed(player, assistedStepDown)) {
            if (state != null) {
                state.resetTo(baseY, player.field_70173_aa, worldGameTime(player));
            }

            return 0.0D;
        }

        long worldTime = worldGameTime(player);

        if (state == null) {
            state = new StepRampState(baseY, player.field_70173_aa, worldTime);
            STEP_RAMP_STATES.put(entityId, state);
        }

        // An assisted step-down skips the movement and on-ground checks below, because its ramp
        // parameters come from the movement handler.
        if (assistedStepDown) {
            beginFromAssistedStepDown(player, state);
            state.lastTouchedWorldTime = worldTime;

            return visualOffsetFromState(player, state, rawRenderY, partialTicks);
        }

        // A player who is standing still resets only when no ramp is running, so a ramp already
        // started can still finish.
        if (!hasStepRampMovement(player) && !state.active) {
            state.resetTo(baseY, player.field_70173_aa, worldTime);
            return 0.0D;
        }

        if (!player.func_233570_aj_()) {
            state.resetTo(baseY, player.field_70173_aa, worldTime);
            return 0.0D;
        }

        state.lastTouchedWorldTime = worldTime;

        // Catches a step made during the last tick by ramping from the previous-tick Y. That sets
        // targetY to baseY, so the delta check below does nothing on the same frame.
        beginFromLastTickStepIfNeeded(player, state, baseY);

        // Compared with the last recorded target rather than the previous tick, so a jump is still
        // seen if that target is several ticks old.
        double targetDelta = baseY - state.targetY;
        double absDelta = Math.abs(targetDelta);

        if (absDelta > 0.0001D) {
            // A step-sized jump starts a new ramp from wherever the visual position currently is
            if (absDelta >= STEP_DELTA_MIN && absDelta <= STEP_DELTA_MAX) {
                double fromY =
                    state.currentVisualY(player.field_70173_aa, partialTicks);

                state.begin(
                    fromY,
                    baseY,
                    player.field_70173_aa,
                    rampDurationTicks(player)
                );
            } else if (absDelta > RESET_DELTA || !state.active) {
                // Too large to be a step (a fall or a teleport), or no ramp is running: snap to
                // the new Y with no offset.
                state.resetTo(baseY, player.field_70173_aa, state.lastTouchedWorldTime);
            } else {
                // A small change during an active ramp moves its end point without restarting it.
                state.targetY = baseY;
            }
        }

        return visualOffsetFromState(player, state, rawRenderY, partialTicks);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Cleanup runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();

        // With no world loaded, every state is dropped.
        if (minecraft.field_71441_e == null) {
            STEP_RAMP_STATES.clear();
            return;
        }

        cleanupVisualStepRamps(minecraft);
    }

    /**
     * Returns visual Y minus raw render Y, clamped to ±1.15. Values under 0.0015 return 0.
     * Example: visual 64.4 and raw 65.0 give -0.6.
     */
    private static double visualOffsetFromState(
        PlayerEntity player,
        StepRampState state,
        double rawRenderY,
        float partialTicks
    ) {
        double visualY = state.currentVisualY(player.field_70173_aa, partialTicks);
        double offset = visualY - rawRenderY;

        if (Math.abs(offset) < 0.0015D) {
            return 0.0D;
        }

        return MathHelper.func_151237_a(offset, -1.15D, 1.15D);
    }

    /**
     * Starts a ramp from the previous-tick Y when the move over the last tick is step-sized. For
     * any other move the state is left alone.
     */
    private static void beginFromLastTickStepIfNeeded(
        PlayerEntity player,
        StepRampState state,
        double baseY
    ) {
        double tickDelta = baseY - player.field_70137_T;
        double absTickDelta = Math.abs(tickDelta);

        if (absTickDelta < STEP_DELTA_MIN || absTickDelta > STEP_DELTA_MAX) {
            return;
        }

        state.begin(
            player.field_70137_T,
            baseY,
            player.field_70173_aa,
            rampDurationTicks(player)
        );
    }

    /**
     * Restarts only when the handler's transition differs from the current ramp (Y values within
     * 0.001, same start tick). Calls made each frame for the same transition therefore leave the
     * ramp running.
     */
    private static void beginFromAssistedStepDown(
        PlayerEntity player,
        StepRampState state
    ) {
        int transitionTick = ShinobiSmoothMovementHandler.getSmoothStepTransitionStartTick(player);
        double fromY = ShinobiSmoothMovementHandler.getSmoothStepTransitionFromY(player);
        double toY = ShinobiSmoothMovementHandler.getSmoothStepTransitionToY(player);
        int duration = ShinobiSmoothMovementHandler.getSmoothStepTransitionDurationTicks(player);

        if (state.matchesTransition(fromY, toY, transitionTick)) {
            return;
        }

        state.begin(fromY, toY, transitionTick, duration);
    }

    /**
     * Smoothing is refused for dead players, spectators, locked pilots, riders, elytra or ability
     * flight, water, eyes in water, lava and ladders.
     */
    private static boolean isStepRampBaseAllowed(
        PlayerEntity player,
        boolean assistedStepDown
    ) {
        if (player == null || !player.func_70089_S() || player.func_175149_v()) {
            return false;
        }

        if (SusanooPilotLifecycle.isLockedPilot(player)) {
            return false;
        }

        if (player.func_184218_aH() || player.func_184613_cA()) {
            return false;
        }

        if (player.field_71075_bZ.field_75100_b) {
            return false;
        }

        if (player.func_70090_H()
            || player.func_208600_a(FluidTags.field_206959_a)
            || player.func_180799_ab()
            || player.func_70617_f_()) {
            return false;
        }

        // An assisted step-down skips the ground check. Otherwise the player must be on the ground
        // with solid ground below.
        return assistedStepDown
            || (player.func_233570_aj_() && hasNaturalGroundBelow(player, NATURAL_STEP_SUPPORT_SCAN));
    }

    /**
     * Searches the block columns under the bounding box, inset by 0.05 so that blocks only touched
     * at the edges don't count. It returns true at the first non-air block with solid material and
     * a non-empty collision shape. Example: feet at 64.0 give startY = floor(63.95) = 63 and minY
     * = floor(62.55) = 62.
     */
    private static boolean hasNaturalGroundBelow(PlayerEntity player, double scanDown) {
        if (player == null || player.field_70170_p == null) {
            return false;
        }

        int minX = MathHelper.func_76128_c(player.func_174813_aQ().field_72340_a + 0.05D);
        int maxX = MathHelper.func_76128_c(player.func_174813_aQ().field_72336_d - 0.05D);
        int minZ = MathHelper.func_76128_c(player.func_174813_aQ().field_72339_c + 0.05D);
        int maxZ = MathHelper.func_76128_c(player.func_174813_aQ().field_72334_f - 0.05D);

        int startY = MathHelper.func_76128_c(player.func_174813_aQ().field_72338_b - 0.05D);
        int minY = MathHelper.func_76128_c(player.func_174813_aQ().field_72338_b - scanDown);

        BlockPos.Mutable pos = new BlockPos.Mutable();

        for (int y = startY; y >= minY; y--) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.func_181079_c(x, y, z);

                    BlockState state = player.field_70170_p.func_180495_p(pos);

                    if (state == null || state.isAir(player.field_70170_p, pos)) {
                        continue;
                    }

                    if (!state.func_185904_a().func_76220_a()) {
                        continue;
                    }

                    VoxelShape shape = state.func_196952_d(player.field_70170_p, pos);

                    if (shape.func_197766_b()) {
                        continue;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Takes the larger of the horizontal velocity and the actual horizontal move over the last
     * tick, both squared. The threshold 0.000676 is MIN_STEP_SPEED squared (0.026²).
     */
    private static boolean hasStepRampMovement(PlayerEntity player) {
        Vector3d motion = player.func_213322_ci();
        double motionSpeedSq =
            motion.field_72450_a * motion.field_72450_a
                + motion.field_72449_c * motion.field_72449_c;

        double tickDx = player.func_226277_ct_() - player.field_70142_S;
        double tickDz = player.func_226281_cx_() - player.field_70136_U;
        double tickSpeedSq = tickDx * tickDx + tickDz * tickDz;

        // Squared horizontal speed threshold
        return Math.max(motionSpeedSq, tickSpeedSq)
            >= 0.000676D;
    }

    /**
     * Uses the same horizontal speed measure, square-rooted, and lets the movement handler turn it
     * into a ramp length in ticks.
     */
    private static int rampDurationTicks(PlayerEntity player) {
        Vector3d motion = player.func_213322_ci();
        double motionSpeedSq =
            motion.field_72450_a * motion.field_72450_a
                + motion.field_72449_c * motion.field_72449_c;

        double tickDx = player.func_226277_ct_() - player.field_70142_S;
        double tickDz = player.func_226281_cx_() - player.field_70136_U;

        double speed = Math.sqrt(Math.max(
            motionSpeedSq,
            tickDx * tickDx + tickDz * tickDz
        ));

        return ShinobiSmoothMovementHandler.stepRampDurationTicks(player, speed);
    }

    private static void cleanupVisualStepRamps(Minecraft minecraft) {
        if (minecraft == null || minecraft.field_71441_e == null) {
            return;
        }

        long now = minecraft.field_71441_e.func_82737_E();

        // Entries are removed through the iterator so the map is not changed while it is being
        // iterated.
        Iterator<Map.Entry<Integer, StepRampState>> iterator =
            STEP_RAMP_STATES.entrySet().iterator();

        while (iterator.hasNext()) {
            StepRampState state = iterator.next().getValue();

            if (now - state.lastTouchedWorldTime > STALE_STATE_TICKS) {
                iterator.remove();
            }
        }
    }

    private static long worldGameTime(PlayerEntity player) {
        // Without a world the time is 0.
        return player == null || player.field_70170_p == null
            ? 0L
            : player.field_70170_p.func_82737_E();
    }

    /** Per-entity interpolation of the rendered Y position across a step. */
    private static final class StepRampState {
        private double fromY;
        private double targetY;
        /**
         * Counted on the player's own tick counter, like the tick passed to currentVisualY. This
         * is a different clock from lastTouchedWorldTime, which uses world game time.
         */
        private int startTick;
        private int durationTicks;
        private boolean active;
        private long lastTouchedWorldTime;

        private StepRampState(double y, int tick, long worldTime) {
            resetTo(y, tick, worldTime);
        }

        /**
         * The duration is at least 1, so currentVisualY never divides by zero.
         */
        private void begin(double fromY, double targetY, int tick, int durationTicks) {
            this.fromY = fromY;
            this.targetY = targetY;
            this.startTick = tick;
            this.durationTicks = Math.max(1, durationTicks);
            this.active = true;
        }

        /**
         * Leaves the state inactive with fromY and targetY equal to y, so currentVisualY returns
         * y.
         */
        private void resetTo(double y, int tick, long worldTime) {
            this.fromY = y;
            this.targetY = y;
            this.startTick = tick;
            this.durationTicks = 1;
            this.active = false;
            this.lastTouchedWorldTime = worldTime;
        }

        private boolean matchesTransition(double fromY, double targetY, int startTick) {
            return this.startTick == startTick
                && Math.abs(this.fromY - fromY) <= 0.001D
                && Math.abs(this.targetY - targetY) <= 0.001D;
        }

        /**
         * Progress is (tick - startTick + partialTicks) / duration, clamped to [0, 1]. Example:
         * start 100, duration 4, tick 102, partial 0.5 gives 0.625 of the way from fromY to
         * targetY. A start tick later than now clamps to 0.
         */
        private double currentVisualY(int tick, float partialTicks) {
            if (!active) {
                return targetY;
            }

            double progress =
                MathHelper.func_151237_a(
                    (double) (tick - startTick + partialTicks) / (double) durationTicks,
                    0.0D,
                    1.0D
                );

            // On reaching the end, the ramp deactivates itself here, so later calls return targetY
            // directly.
            if (progress >= 1.0D) {
                active = false;
                fromY = targetY;
                return targetY;
            }

            return MathHelper.func_219803_d(progress, fromY, targetY);
        }
    }
}
