/*
 * Smooths each entity's horizontal speed and per-tick yaw change for tail motion, keeping spring
 * state in a static map keyed by entity id. sample creates or resets that state when none exists,
 * when the entity moved more than four blocks, or when render time went backward. Otherwise it
 * advances two damped springs by the elapsed render time. The map is access-ordered and capped at
 * 256 entries, and prune, clearEntity and clearAll remove entries on request.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TailedBeastCloakTailMotion {

    static final int MAX_STATES = 256;
    static final long STALE_TICKS = 40L;
    /**
     * This is a squared distance, so a move of more than 4 blocks between samples restarts the
     * springs.
     */
    static final double TELEPORT_DISTANCE_SQ = 16.0D;

    /**
     * The map runs in access order, so each get or put moves that entry to the end, and
     * trimToBound drops entries from the front.
     */
    private static final Map<Integer, MotionState> STATES = new LinkedHashMap<>(32, 0.75F, true);

    private TailedBeastCloakTailMotion() {}

    public static MotionInput sample(LivingEntity entity, float partialTicks) {
        Vector3d velocity = entity.func_213322_ci();
        // Speed ignores vertical motion, so falling or jumping does not add to it.
        double targetSpeed = Math.sqrt(velocity.field_72450_a * velocity.field_72450_a
                + velocity.field_72449_c * velocity.field_72449_c);
        // The yaw change is wrapped into -180..180, so crossing the 0/360 seam reads as a small
        // turn.
        double targetTurn = MathHelper.func_76142_g(entity.field_70177_z - entity.field_70126_B);

        double renderTick = (double) entity.field_70173_aa + partialTicks;
        // Staleness uses world game time when a world is present and falls back to the entity's
        // own age otherwise.
        long gameTick = entity.field_70170_p == null
                ? entity.field_70173_aa
                : entity.field_70170_p.func_82737_E();
        int entityId = entity.func_145782_y();
        MotionState state = STATES.get(entityId);
        double x = entity.func_226277_ct_();
        double y = entity.func_226278_cu_();
        double z = entity.func_226281_cx_();

        // A fresh state starts its springs at the current targets, so the first output is the raw
        // speed and the turn clamped to ±35.
        if (state == null || isLargeDiscontinuity(state.x, state.y, state.z, x, y, z)
                || renderTick < state.lastSampleTime) {
            state = new MotionState(x, y, z, renderTick, gameTick, targetSpeed, targetTurn);
            STATES.put(entityId, state);
            trimToBound();
            return state.snapshot();
        }

        // Elapsed time is capped at one tick, so a long gap advances the springs by a single step
        // at most.
        double deltaTicks = MathHelper.func_151237_a(renderTick - state.lastSampleTime, 0.0D, 1.0D);
        if (deltaTicks > 0.0D) {
            // Repeated samples at the same time leave the springs untouched.
            state.speedSpring.update(targetSpeed, deltaTicks, 0.30D, 0.58D);
            state.turnSpring.update(MathHelper.func_151237_a(targetTurn, -35.0D, 35.0D),
                    deltaTicks, 0.38D, 0.52D);
            state.lastSampleTime = renderTick;
        }

        // Position and last-seen tick are updated on every sample, even when no time has passed.
        state.x = x;
        state.y = y;
        state.z = z;
        state.lastSeenWorldTick = gameTick;
        return state.snapshot();
    }

    /**
     * Removes entries not sampled for more than 40 ticks of the clock that sample stored.
     */
    static void prune(long gameTick) {
        Iterator<Map.Entry<Integer, MotionState>> iterator = STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            if (gameTick - iterator.next().getValue().lastSeenWorldTick > STALE_TICKS) iterator.remove();
        }
    }

    static void clearEntity(int entityId) {
        STATES.remove(entityId);
    }

    static void clearAll() {
        STATES.clear();
    }

    /**
     * Non-finite coordinates count as zero, so a NaN position is compared as if it were the
     * origin.
     */
    public static boolean isLargeDiscontinuity(double previousX, double previousY, double previousZ,
                                               double currentX, double currentY, double currentZ) {
        double dx = finiteOrZero(previousX) - finiteOrZero(currentX);
        double dy = finiteOrZero(previousY) - finiteOrZero(currentY);
        double dz = finiteOrZero(previousZ) - finiteOrZero(currentZ);
        return dx * dx + dy * dy + dz * dz > TELEPORT_DISTANCE_SQ;
    }

    private static void trimToBound() {
        while (STATES.size() > MAX_STATES) {
            Iterator<Integer> iterator = STATES.keySet().iterator();
            if (!iterator.hasNext()) return;
            iterator.next();
            iterator.remove();
        }
    }

    public static final class MotionInput {

        private final double horizontalSpeed;
        private final double turnDeltaDegrees;

        private MotionInput(double horizontalSpeed, double turnDeltaDegrees) {
            this.horizontalSpeed = horizontalSpeed;
            this.turnDeltaDegrees = turnDeltaDegrees;
        }

        public double getHorizontalSpeed() {
            return horizontalSpeed;
        }

        public double getTurnDeltaDegrees() {
            return turnDeltaDegrees;
        }
    }

    public static final class DampedSpring {

        private double value;
        private double velocity;

        public DampedSpring(double initialValue) {
            value = finiteOrZero(initialValue);
        }

        /**
         * Velocity is pulled toward the target by the stiffness, damped by frameDamping raised to
         * dt, and then added to the value. For example, from value 0 with target 1, stiffness
         * 0.30, damping 0.58 and dt 1, both velocity and value become 0.174.
         */
        public void update(double target, double deltaTicks, double stiffness, double frameDamping) {
            double dt = MathHelper.func_151237_a(finiteOrZero(deltaTicks), 0.0D, 1.0D);
            double safeTarget = finiteOrZero(target);
            double safeStiffness = MathHelper.func_151237_a(finiteOrZero(stiffness), 0.0D, 1.0D);
            double safeDamping = MathHelper.func_151237_a(finiteOrZero(frameDamping), 0.0D, 1.0D);

            velocity += (safeTarget - value) * safeStiffness * dt;
            velocity *= Math.pow(safeDamping, dt);
            value += velocity * dt;
            // Once both the velocity and the remaining gap are below 1e-6, the spring snaps
            // exactly onto the target and stops.
            if (Math.abs(velocity) < 1.0E-6D && Math.abs(safeTarget - value) < 1.0E-6D) {
                value = safeTarget;
                velocity = 0.0D;
            }
        }

        public double getValue() {
            return value;
        }

        public double getVelocity() {
            return velocity;
        }
    }

    private static final class MotionState {
        private double x;
        private double y;
        private double z;
        private double lastSampleTime;
        private long lastSeenWorldTick;
        private final DampedSpring speedSpring;
        private final DampedSpring turnSpring;

        private MotionState(double x, double y, double z, double sampleTime, long gameTick,
                            double speed, double turnDelta) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.lastSampleTime = sampleTime;
            this.lastSeenWorldTick = gameTick;
            this.speedSpring = new DampedSpring(speed);
            this.turnSpring = new DampedSpring(MathHelper.func_151237_a(turnDelta, -35.0D, 35.0D));
        }

        /**
         * The speed spring can overshoot below zero, so it is floored at 0, and the turn is
         * clamped again to ±35.
         */
        private MotionInput snapshot() {
            return new MotionInput(Math.max(0.0D, speedSpring.getValue()),
                    MathHelper.func_151237_a(turnSpring.getValue(), -35.0D, 35.0D));
        }
    }

    private static double finiteOrZero(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) ? 0.0D : value;
    }
}
