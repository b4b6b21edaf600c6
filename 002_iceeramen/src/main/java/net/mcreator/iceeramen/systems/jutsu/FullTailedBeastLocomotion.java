/*
 * State holders that smooth full-form facing and classify movement from sampled positions, plus a
 * phase helper that keeps animation continuous across rate changes. Each holder ignores samples
 * whose tick is not later than the last one it accepted, so several calls in one tick advance it
 * once.
 */
package net.mcreator.iceeramen.systems.jutsu;

/**
 * State helpers for full-form movement and facing.
 */
public final class FullTailedBeastLocomotion {

    private FullTailedBeastLocomotion() {
    }

    /** Shifts the phase offset so a rate change does not jump the animation. */
    public static double phaseOffset(double previousOffset, double ageTicks, float previousRate, float currentRate) {
        // With phase taken as age/20*rate+offset, this keeps the phase unchanged at the switch:
        // age 40, rate 1 to 2 gives offset 0+2*(1-2)=-2, and 2*1+0 equals 2*2-2. Negative ages
        // count as zero.
        return previousOffset + (Math.max(0.0D, ageTicks) / 20.0D) * (previousRate - currentRate);
    }

    public static final class Facing {

        private boolean initialized;
        /**
         * Long.MIN_VALUE after reset means any next tick is accepted as newer.
         */
        private long lastTick = Long.MIN_VALUE;
        private float previous;
        private float current;

        public void reset(float yaw) {
            initialized = true;
            current = yaw;
            previous = yaw;
            lastTick = Long.MIN_VALUE;
        }

        /**
         * Eases toward the target: the wrapped difference is scaled by 0.14 and capped at 6
         * degrees per tick, so a 100 degree gap moves 6; a gap under 0.05 snaps exactly so the
         * angle settles.
         */
        public void turn(long tick, float target) {
            if (!initialized) {
                reset(target);
                lastTick = tick;
                return;
            }
            if (tick <= lastTick) {
                return;
            }
            previous = current;
            lastTick = tick;
            float delta = wrap(target - current);
            current += Math.abs(delta) < 0.05F
                    ? delta
                    : clamp(delta * 0.14F, -6.0F, 6.0F);
        }

        /**
         * Follows the target more directly than turn, moving the full wrapped difference up to 6
         * degrees per tick.
         */
        public void track(long tick, float target) {
            if (!initialized) {
                reset(target);
                lastTick = tick;
                return;
            }
            if (tick <= lastTick) {
                return;
            }
            previous = current;
            current += clamp(wrap(target - current), -6.0F, 6.0F);
            lastTick = tick;
        }

        /**
         * Interpolates along the shortest arc: previous 179 and current -179 differ by 2, so
         * halfway gives 180 rather than 0.
         */
        public float sample(float partialTicks) {
            return previous + wrap(current - previous)
                    * clamp(partialTicks, 0.0F, 1.0F);
        }

        public float current() {
            return current;
        }

        public boolean initialized() {
            return initialized;
        }
    }

    /**
     * Classifies sampled movement and tracks its horizontal direction.
     */
    public static final class Motion {

        /**
         * Different start and sustain thresholds keep slow motion from flickering between moving
         * and still.
         */
        private static final double START_MOVEMENT = 0.030D;
        private static final double SUSTAIN_MOVEMENT = 0.005D;
        /**
         * Per-tick distance above which a jump is treated as a teleport and tracking restarts.
         */
        private static final double TELEPORT_SPEED = 8.0D;

        private boolean initialized;
        private boolean moving;
        private long lastTick = Long.MIN_VALUE;
        private long lastMoveTick = Long.MIN_VALUE;
        private double x;
        private double y;
        private double z;
        private double directionX;
        private double directionZ;

        public void initialize(long tick, double x, double y, double z) {
            this.lastTick = tick;
            this.x = x;
            this.y = y;
            this.z = z;
            initialized = true;
            moving = false;
            lastMoveTick = Long.MIN_VALUE;
            directionX = 0.0D;
            directionZ = 0.0D;
        }

        public void sample(long tick, double x, double y, double z) {
            if (!initialized) {
                initialize(tick, x, y, z);
                return;
            }
            if (tick <= lastTick) {
                return;
            }

            long elapsed = tick - lastTick;
            double deltaX = x - this.x;
            double deltaY = y - this.y;
            double deltaZ = z - this.z;
            // Squared distances are compared, so no square root is taken; the limit scales with
            // ticks elapsed since the last sample.
            double maxReasonableDistance = TELEPORT_SPEED * elapsed;

            if (deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ
                    > maxReasonableDistance * maxReasonableDistance) {
                initialize(tick, x, y, z);
                return;
            }

            this.lastTick = tick;
            this.x = x;
            this.y = y;
            this.z = z;

            double threshold = moving ? SUSTAIN_MOVEMENT : START_MOVEMENT;
            double horizontalDistanceSquared = deltaX * deltaX + deltaZ * deltaZ;
            // Only steps above the current threshold update the stored direction, so tiny jitter
            // keeps the last real heading.
            if (horizontalDistanceSquared > threshold * threshold) {
                directionX = deltaX;
                directionZ = deltaZ;
                lastMoveTick = tick;
            }
            // Movement counts for up to 2 ticks after the last qualifying step, bridging single
            // still samples.
            moving = lastMoveTick != Long.MIN_VALUE && tick - lastMoveTick <= 2L;
        }

        public boolean moving() {
            return moving;
        }

        public float directionYaw(float fallback) {
            // A +Z step gives 0 degrees and a +X step gives -90; when not moving the caller's
            // fallback is returned.
            return moving ? (float) Math.toDegrees(Math.atan2(-directionX, directionZ)) : fallback;
        }
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Maps an angle into [-180, 180): 350 becomes -10 and -190 becomes 170.
     */
    private static float wrap(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}
