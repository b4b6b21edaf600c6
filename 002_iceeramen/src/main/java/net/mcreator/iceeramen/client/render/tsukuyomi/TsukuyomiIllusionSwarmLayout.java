/*
 * Computes, with no stored state, where each of twenty illusion actors stands and how it animates
 * at any fractional session age. The result depends only on the victim anchor and yaw, the session
 * seed, the age, the duration and the actor ordinal. actor() hashes the seed with the ordinal to
 * pick a distance layer, spawn radius, speed, start delay and angle jitter. It moves the actor in
 * a straight line from its spawn point toward a contact point near the victim, then derives its
 * arrival and attack schedule and its stab, stride and opacity curves. Callers can therefore
 * resample every ordinal each frame and get consistent results.
 */
package net.mcreator.iceeramen.client.render.tsukuyomi;

import net.minecraft.util.math.vector.Vector3d;

/**
 * Deterministic roster for the client-only illusion swarm.
 *
 * <p>Each of the twenty ordinals is a fixed slot; its position, timing and
 * opacity are derived from the session seed and the session age alone.</p>
 */
public final class TsukuyomiIllusionSwarmLayout {
    /**
     * Ordinals 0-11 are active from tick 0. Ordinals 12-19 are reinforcements that appear at
     * REINFORCEMENT_ACTIVATION_TICKS. Ordinals 0 and 1 are the foreground flankers.
     */
    public static final int INITIAL_ACTOR_COUNT = 12;
    public static final int REINFORCEMENT_ACTOR_COUNT = 8;
    public static final int MAX_ILLUSION_COUNT = INITIAL_ACTOR_COUNT + REINFORCEMENT_ACTOR_COUNT;
    public static final int FOREGROUND_FLANKER_COUNT = 2;

    /** Distance from the victim anchor at which non-flanker routes end. */
    public static final double CONTACT_RADIUS = 1.22D;
    /**
     * Non-flanker spawn radii come from three layers: 4.2, 5.28 and 6.36, each plus up to 0.58.
     * The farthest possible value is 6.94, which is below MAX_SPAWN_RADIUS.
     */
    public static final double MIN_SPAWN_RADIUS = 4.2D;
    public static final double MAX_SPAWN_RADIUS = 6.95D;
    public static final double MIN_APPROACH_BLOCKS_PER_TICK = 0.040D;
    public static final double MAX_APPROACH_BLOCKS_PER_TICK = 0.052D;
    /**
     * The delay actually produced is layer*3 + 0..8, so it lies between 0 and 14 and stays under
     * this cap.
     */
    public static final int MAX_MOVEMENT_DELAY_TICKS = 16;

    /**
     * After its first attack, an actor stabs once every 30 ticks. Each stab animation lasts 8
     * ticks. Attacks are spaced 3 ticks apart across ordinal mod 6.
     */
    public static final int ATTACK_PERIOD_TICKS = 30;
    public static final int ATTACK_STAGGER_TICKS = 3;
    public static final int ATTACK_ANIMATION_TICKS = 8;
    public static final int REINFORCEMENT_FADE_IN_TICKS = 5;
    public static final int SESSION_END_FADE_TICKS = 8;

    /**
     * One entry per ordinal, in mirrored ± pairs. An angle of 0 points along the victim's forward
     * vector, and positive angles lean toward the right vector. Up to ±3.5 degrees of per-actor
     * jitter is added.
     */
    private static final double[] ROSTER_ANGLES_DEGREES = {
        34.0D, -34.0D, 58.0D, -58.0D, 82.0D, -82.0D,
        108.0D, -108.0D, 136.0D, -136.0D, 165.0D, -165.0D,
        48.0D, -48.0D, 72.0D, -72.0D,
        114.0D, -114.0D, 148.0D, -148.0D
    };

    /**
     * Indexed by ordinal - 12 and ascending, so ordinal 12 appears at tick 48 and ordinal 19 at
     * tick 148.
     */
    private static final int[] REINFORCEMENT_ACTIVATION_TICKS = {48, 64, 80, 96, 112, 124, 136, 148};

    private TsukuyomiIllusionSwarmLayout() {
    }

    /** Immutable actor sample at a single fractional session age. */
    public static final class Actor {
        private final Vector3d position;
        private final float facingYaw;
        private final double spawnRadius;
        /**
         * Distance from the victim anchor to the sampled position, unlike spawnRadius, which is
         * the distance at the start of the route.
         */
        private final double radius;
        private final double movementSpeed;
        private final int activationTick;
        private final int movementDelayTicks;
        /**
         * Absolute session tick at which the route ends: activationTick + movementDelayTicks +
         * routeLength / movementSpeed.
         */
        private final double arrivalTick;
        private final float firstAttackTick;
        /**
         * Fraction of the route covered, from 0 to 1; 1 when the route has zero length.
         */
        private final float approach;
        /**
         * Stab animation weight from 0 to 1; 0 while inactive and between attacks.
         */
        private final float stab;
        private final float stride;
        private final float opacity;
        /**
         * Taken from the two low bits of the actor hash, so it is always between 0 and 3.
         */
        private final int variant;
        private final boolean foregroundFlanker;
        private final boolean reinforcement;
        private final boolean active;

        private Actor(Vector3d position, float facingYaw, double spawnRadius, double radius,
                double movementSpeed, int activationTick, int movementDelayTicks,
                double arrivalTick, float firstAttackTick, float approach, float stab,
                float stride, float opacity, int variant, boolean foregroundFlanker,
                boolean reinforcement, boolean active) {
            this.position = position;
            this.facingYaw = facingYaw;
            this.spawnRadius = spawnRadius;
            this.radius = radius;
            this.movementSpeed = movementSpeed;
            this.activationTick = activationTick;
            this.movementDelayTicks = movementDelayTicks;
            this.arrivalTick = arrivalTick;
            this.firstAttackTick = firstAttackTick;
            this.approach = approach;
            this.stab = stab;
            this.stride = stride;
            this.opacity = opacity;
            this.variant = variant;
            this.foregroundFlanker = foregroundFlanker;
            this.reinforcement = reinforcement;
            this.active = active;
        }

        public Vector3d getPosition() {
            return position;
        }

        public float getFacingYaw() {
            return facingYaw;
        }

        public double getSpawnRadius() {
            return spawnRadius;
        }

        public double getRadius() {
            return radius;
        }

        public double getMovementSpeed() {
            return movementSpeed;
        }

        public int getActivationTick() {
            return activationTick;
        }

        public int getMovementDelayTicks() {
            return movementDelayTicks;
        }

        public double getArrivalTick() {
            return arrivalTick;
        }

        public float getFirstAttackTick() {
            return firstAttackTick;
        }

        public float getApproach() {
            return approach;
        }

        public float getStab() {
            return stab;
        }

        public float getStride() {
            return stride;
        }

        public float getOpacity() {
            return opacity;
        }

        public int getVariant() {
            return variant;
        }

        public boolean isForegroundFlanker() {
            return foregroundFlanker;
        }

        public boolean isReinforcement() {
            return reinforcement;
        }

        public boolean isActive() {
            return active;
        }
    }

    /**
     * Validates its inputs, then builds one Actor sample. Ordinals outside 0-19, a non-positive
     * duration or a null anchor throw IllegalArgumentException.
     */
    public static Actor actor(Vector3d victimAnchor, float victimYaw, long sessionSeed,
            float ageTicks, int durationTicks, int ordinal) {
        if (victimAnchor == null) {
            throw new IllegalArgumentException("Tsukuyomi illusion victim anchor is required.");
        }
        if (durationTicks <= 0) {
            throw new IllegalArgumentException("Tsukuyomi illusion duration must be positive.");
        }
        if (ordinal < 0 || ordinal >= MAX_ILLUSION_COUNT) {
            throw new IllegalArgumentException("Tsukuyomi illusion ordinal is out of range: " + ordinal);
        }

        // Multiplying the ordinal before the XOR gives each ordinal a distinct seed within a
        // session. mix then spreads those bits, and the later shifts read separate 16-bit windows
        // of the hash as independent draws.
        final long entitySeed = sessionSeed ^ ((long) ordinal * -3335678366873096957L);
        final long hash = mix(entitySeed);
        final int activationTick = activationTick(ordinal);
        final boolean reinforcement = ordinal >= INITIAL_ACTOR_COUNT;
        final boolean foregroundFlanker = ordinal < FOREGROUND_FLANKER_COUNT;

        // Distance layer (0..2); flankers always use the nearest layer.
        final int lifecycleRankInLoadout = foregroundFlanker
            ? 0 : Math.floorMod((ordinal * 2) + (int) (hash & 1L), 3);

        // For example, ordinal 5 with hash bit 0 clear gets layer (10 + 0) mod 3 = 1, so
        // layerRadius = 4.2 + 1.08 = 5.28 and spawnRadius falls between 5.28 and 5.86.
        final double layerRadius = MIN_SPAWN_RADIUS + lifecycleRankInLoadout * 1.08D;
        double spawnRadius = Math.min(MAX_SPAWN_RADIUS, layerRadius + unit(hash >>> 17) * 0.58D);
        final double movementSpeed = MIN_APPROACH_BLOCKS_PER_TICK
                + (MAX_APPROACH_BLOCKS_PER_TICK - MIN_APPROACH_BLOCKS_PER_TICK) * unit(hash >>> 31);
        // Farther layers start 3 ticks later per layer. unit() can reach exactly 1.0, so the
        // random part ranges from 0 to 8.
        final int movementDelayTicks = Math.min(MAX_MOVEMENT_DELAY_TICKS,
                lifecycleRankInLoadout * 3 + (int) Math.floor(unit(hash >>> 45) * 8.0D));
        final double yaw = Math.toRadians(victimYaw);
        // forward follows the yaw convention where yaw 0 gives (0, 0, 1). right is forward turned
        // 90 degrees in the horizontal plane.
        final Vector3d forward = new Vector3d(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        final Vector3d right = new Vector3d(forward.field_72449_c, 0.0D, -forward.field_72450_a);
        // The per-actor jitter is (unit - 0.5) * 7, so the angle varies by no more than ±3.5
        // degrees around the roster angle.
        final double baseAngle = Math.toRadians(ROSTER_ANGLES_DEGREES[ordinal]
            + (unit(mix(hash ^ 0x544f52494eL)) - 0.5D) * 7.0D);
        final Vector3d radial =
            forward.func_186678_a(Math.cos(baseAngle)).func_178787_e(right.func_186678_a(Math.sin(baseAngle)));
        final Vector3d spawnOffset;
        final Vector3d contactOffset;
        if (foregroundFlanker) {
            // Flanker 0 sits on the positive right side and flanker 1 on the negative side. Both
            // spawn 3.48-3.68 ahead and 2.32-2.56 to the side, and both end near the victim at 0.8
            // ahead and 0.92 to the side. spawnRadius is recomputed from that offset.
            final double side = ordinal == 0 ? 1.0D : -1.0D;
            final double lateral = 2.32D + 0.24D * unit(hash >>> 12);
            final double ahead = 3.48D + 0.2D * unit(hash >>> 24);
            spawnOffset = forward.func_186678_a(ahead).func_178787_e(right.func_186678_a(side * lateral));
            contactOffset = forward.func_186678_a(0.8D).func_178787_e(right.func_186678_a(side * 0.92D));
            spawnRadius = spawnOffset.func_72433_c();
        } else {
            // Non-flankers spawn on the radial direction at spawnRadius and stop on the same
            // direction at CONTACT_RADIUS.
            spawnOffset = radial.func_186678_a(spawnRadius);
            contactOffset = radial.func_186678_a(CONTACT_RADIUS);
        }
        final Vector3d route = contactOffset.func_178788_d(spawnOffset);
        final double routeLength = route.func_72433_c();
        // Clamping age into [0, durationTicks] freezes every curve at the final tick. A
        // reinforcement whose activation tick is past the duration (for example 112 with a
        // duration of 100) therefore never becomes active.
        final float clampedAge = Math.max(0.0F, Math.min(durationTicks, ageTicks));
        final boolean active = clampedAge >= activationTick;
        final float localAge = Math.max(0.0F, clampedAge - activationTick);
        // Travel along the route starts once the movement delay has passed.
        final double movingTicks = Math.max(0.0D, (double) localAge - movementDelayTicks);
        // Travel is linear at movementSpeed and is capped at routeLength, so approach never
        // exceeds 1 and the actor stops at the contact point.
        final double traveledDistance = Math.min(routeLength, movingTicks * movementSpeed);
        final float approach = routeLength <= 0.0D ? 1.0F : (float) (traveledDistance / routeLength);
        final Vector3d position = victimAnchor.func_178787_e(spawnOffset).func_178787_e(route.func_186678_a(approach));
        final double radius = position.func_72438_d(victimAnchor);
        // Tick at which the actor reaches the end of its route.
        final double arrivalTick =
            activationTick + movementDelayTicks + routeLength / movementSpeed;

        // First attack follows arrival, offset per ordinal so attacks are staggered.
        final float firstAttackTick = (float) Math.ceil(arrivalTick) + 2.0F
            + Math.floorMod(ordinal, 6) * ATTACK_STAGGER_TICKS
            + (float) Math.floor(unit(mix(hash ^ 0x41545441434bL)) * 2.0D);
        // firstAttackTick is an absolute session tick, so the stab is driven by clampedAge rather
        // than localAge. For example, with activation 0, delay 5, routeLength 3.28 and speed
        // 0.046, arrival is about 76.3. Ordinal 4 then first attacks at ceil(76.3) + 2 + 4*3 + 0
        // or 1, which is 91 or 92.
        final float stab = active ? attackProgress(clampedAge, firstAttackTick) : 0.0F;
        final float stride = active ? walkAmount(localAge, movementDelayTicks, approach) : 0.0F;
        // Opacity is the session end fade multiplied by the reinforcement fade-in; inactive actors
        // are fully transparent.
        final float opacity = active ? sessionOpacity(clampedAge, durationTicks)
            * activationOpacity(localAge, reinforcement) : 0.0F;
        return new Actor(position, lookYaw(position, victimAnchor), spawnRadius,
                radius, movementSpeed, activationTick, movementDelayTicks, arrivalTick,
                firstAttackTick, approach, stab, stride,
                opacity, (int) (hash & 3L), foregroundFlanker, reinforcement, active);
    }

    /**
     * Ordinals below 12 return 0. The others are looked up in REINFORCEMENT_ACTIVATION_TICKS.
     */
    public static int activationTick(int ordinal) {
        if (ordinal < 0 || ordinal >= MAX_ILLUSION_COUNT) {
            throw new IllegalArgumentException("Tsukuyomi illusion ordinal is out of range: " + ordinal);
        }
        return ordinal < INITIAL_ACTOR_COUNT ? 0 : REINFORCEMENT_ACTIVATION_TICKS[ordinal - INITIAL_ACTOR_COUNT];
    }

    /**
     * Counts ordinals whose activation tick is at or below the clamped age. For example, age 70
     * gives 12 initial actors plus the ones at 48 and 64, for 14.
     */
    public static int activeActorCount(float ageTicks, int durationTicks) {
        if (durationTicks <= 0) {
            return 0;
        }
        final float age = Math.max(0.0F, Math.min(durationTicks, ageTicks));
        int active = 0;
        for (int ordinal = 0; ordinal < MAX_ILLUSION_COUNT; ordinal++) {
            if (age >= activationTick(ordinal)) {
                active++;
            }
        }
        return active;
    }

    /**
     * Fully opaque until 8 ticks before the end, then smoothly fades to 0 at durationTicks. For
     * example, with a duration of 200 and age 196, the result is 1 - smoothstep(0.5) = 0.5. A
     * duration under 8 fades from tick 0.
     */
    public static float sessionOpacity(float ageTicks, int durationTicks) {
        if (durationTicks <= 0) {
            return 0.0F;
        }
        final float age = Math.max(0.0F, ageTicks);
        final float fadeStart = Math.max(0.0F, durationTicks - (float) SESSION_END_FADE_TICKS);
        if (age <= fadeStart) {
            return 1.0F;
        }
        return 1.0F - smoothstep((age - fadeStart) / SESSION_END_FADE_TICKS);
    }

    /**
     * The +1 makes a reinforcement faintly visible on its first tick: smoothstep(0.2) ≈ 0.104. It
     * reaches full opacity at local age 4.
     */
    private static float activationOpacity(float actorAge, boolean reinforcement) {
        if (!reinforcement) {
            return 1.0F;
        }
        return smoothstep((actorAge + 1.0F) / REINFORCEMENT_FADE_IN_TICKS);
    }

    /**
     * Within each 30-tick cycle the weight rises over 2 ticks and falls over 6, then stays 0 for
     * the remaining 22. For example, phase 1 gives smoothstep(0.5) = 0.5 and phase 5 gives 1 -
     * smoothstep(0.5) = 0.5.
     */
    private static float attackProgress(float ageTicks, float firstAttackTick) {
        if (ageTicks < firstAttackTick) {
            return 0.0F;
        }
        final float phase = positiveModulo(ageTicks - firstAttackTick, ATTACK_PERIOD_TICKS);
        if (phase >= ATTACK_ANIMATION_TICKS) {
            return 0.0F;
        }
        if (phase <= 2.0F) {
            return smoothstep(phase / 2.0F);
        }
        return 1.0F - smoothstep((phase - 2.0F) / 6.0F);
    }

    /**
     * Stride is 0 while waiting and after arrival. It eases in over the first 4 moving ticks and
     * eases out over the last twelfth of the route. For example, approach 0.95 caps it at
     * smoothstep(0.6) ≈ 0.648.
     */
    private static float walkAmount(float ageTicks, int movementDelayTicks, float approach) {
        if (ageTicks <= movementDelayTicks || approach >= 1.0F) {
            return 0.0F;
        }
        final float startEase = smoothstep((ageTicks - movementDelayTicks) / 4.0F);
        final float stopEase = smoothstep((1.0F - approach) * 12.0F);
        return Math.min(startEase, stopEase);
    }

    /**
     * Takes atan2 of the two horizontal components of the direction toward the target and
     * subtracts 90 degrees. A direction of (0, 0, 1) gives 90 - 90 = 0, which matches the forward
     * convention used in actor().
     */
    private static float lookYaw(Vector3d from, Vector3d to) {
        final Vector3d direction = to.func_178788_d(from);
        return (float) Math.toDegrees(Math.atan2(direction.field_72449_c, direction.field_72450_a)) - 90.0F;
    }

    /**
     * Clamps the input to [0, 1] and returns 3t² - 2t³, so the curve starts and ends flat and
     * smoothstep(0.5) = 0.5.
     */
    private static float smoothstep(float value) {
        final float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Java's % keeps the sign of the dividend, so adding the modulus maps negative remainders into
     * [0, modulus).
     */
    private static float positiveModulo(float value, float modulus) {
        final float result = value % modulus;
        return result < 0.0F ? result + modulus : result;
    }

    /**
     * Alternates unsigned shifts and multiplies so that every input bit affects the high and low
     * bits that unit() later reads.
     */
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    /**
     * Uses only the low 16 bits, giving 65536 evenly spaced values from 0.0 up to and including
     * 1.0.
     */
    private static double unit(long value) {
        return (value & 0xffffL) / 65535.0D;
    }
}
