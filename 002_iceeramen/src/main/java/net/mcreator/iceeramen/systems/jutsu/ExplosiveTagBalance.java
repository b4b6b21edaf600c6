/*
 * Holds the fixed tuning numbers and the stateless math for explosive tag jutsu: blast damage
 * falloff, arming and fuse timing, burn progress, placement lists for the sequence and drill
 * patterns, and steering helpers for the bee swarm. Every helper reads only its arguments and
 * these constants, and each pattern builder returns an unmodifiable list of Placement values.
 * drill turns a Pattern from drillPattern into placements, and patternDuration sizes such a list
 * by adding the arming delay to each fuse through naturalDetonationTick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ExplosiveTagBalance {
    public static final int FLIGHT_TICKS = 8;
    public static final int ARM_TICKS = 10;
    public static final int FUSE_TICKS = 30;
    /**
     * proximityDetonationTick uses this only to bring detonation earlier, never later.
     */
    public static final int PROXIMITY_FUSE_TICKS = 6;
    public static final double PROXIMITY_RADIUS = 1.5;
    public static final double PROXIMITY_HEIGHT = 2.0;
    public static final int MAX_TAG_LIFE_TICKS = 160;
    /**
     * Upper bound used by clampSequenceCount, so sequence never builds more than this many tags.
     */
    public static final int MAX_SEQUENCE_TAGS = 3;
    public static final int DEFAULT_SEQUENCE_TAGS = 3;
    public static final double SEQUENCE_SPREAD = 2.3;
    public static final double SEQUENCE_SPREAD_DEGREES = 55.0;
    public static final int SEQUENCE_FUSE_STAGGER = 4;
    public static final double TAG_MIN_RANGE = 3.0;
    public static final double TAG_MAX_RANGE = 20.0;
    public static final int NPC_TAG_COOLDOWN_TICKS = 140;

    // Line drill: fuses ripple from one end of the wall to the other.
    public static final int LINE_TAGS = 7;
    public static final double LINE_SPACING = 2.0;
    /**
     * With 7 tags and a 3-tick ripple, fuses run from 24 to 42 ticks.
     */
    public static final int LINE_FUSE_TICKS = 24;
    public static final int LINE_RIPPLE_TICKS = 3;

    // Ring drill: a ring of tags with a gap of adjacent slots left open.
    public static final int RING_SLOTS = 8;
    /**
     * With 8 slots, the two gap slots are 0 and 7, which straddle the away heading and leave six
     * tags.
     */
    public static final int RING_GAP_SLOTS = 2;
    public static final double RING_RADIUS = 4.5;
    public static final int RING_CHAIN_TICKS = 2;

    // Trail drill: tags placed one after another on the tracked target.
    public static final int TRAIL_TAGS = 6;
    /**
     * Trail delays run 0, 8, 16, 24, 32, 40 ticks for the six tags.
     */
    public static final int TRAIL_INTERVAL_TICKS = 8;
    public static final int TRAIL_FUSE_TICKS = 20;

    // Explosive vest.
    public static final int VEST_TAGS = 6;
    public static final int VEST_REVEAL_TICKS = 6;
    public static final int VEST_LIT_TICKS = 40;
    public static final double VEST_TRIGGER_HEALTH_RATIO = 0.35;

    public enum Pattern { LINE, RING, TRAIL }

    /**
     * Bounds for clampBeeCount; a request is rounded and then held within 4 to 6.
     */
    public static final int MIN_BEES = 4;
    public static final int MAX_BEES = 6;
    public static final int DEFAULT_BEES = 5;
    public static final int BEE_LAUNCH_TICKS = 12;
    public static final int BEE_LIFE_TICKS = 80;
    public static final double BEE_CRUISE_SPEED = 0.46;
    public static final double BEE_LAUNCH_SPEED = 0.22;
    /**
     * Kept in radians, the unit turnToward takes for its limit.
     */
    public static final double BEE_MAX_TURN = Math.toRadians(11.0);
    public static final double BEE_CONTACT_REACH = 0.55;
    public static final double BEE_COMMIT_DISTANCE = 2.5;
    public static final int BEE_COMMIT_TICKS = 12;
    public static final double BEE_SWARM_SPREAD = 1.3;
    public static final double BEE_MIN_RANGE = 4.0;
    public static final double BEE_MAX_RANGE = 24.0;
    public static final int NPC_BEE_COOLDOWN_TICKS = 170;

    /**
     * Each profile's last argument is its burst variant, 0 to 2, and the same number picks its
     * visual duration from the blast timeline; the blast entity clamps kind to that range.
     */
    public static final BlastProfile TAG = new BlastProfile(
        "tag", 3.0, 1.0, 10.0F, 5.0F, 0.62, 0.34, 1.45F,
        ExplosiveTagBlastTimeline.durationTicks(0),
        1.0F, 0);

    public static final BlastProfile VEST = new BlastProfile(
        "vest", 5.0, 1.5, 16.0F, 8.0F, 1.05, 0.52, 2.5F,
        ExplosiveTagBlastTimeline.durationTicks(1),
        1.7F, 1);

    public static final BlastProfile BEE = new BlastProfile(
        "bee", 2.5, 0.8, 5.0F, 3.0F, 0.38, 0.24, 0.85F,
        ExplosiveTagBlastTimeline.durationTicks(2),
        0.72F, 2);

    /**
     * The low two bits hold a burst kind, enough for variants 0 to 2, and the next bit is a
     * separate flag, so both fit in one int.
     */
    public static final int BURST_KIND_MASK = 0b11;
    public static final int BURST_VIEWER_FLAG = 0b100;

    /**
     * Immutable numbers for one blast kind; the constructor is package-private, so only this
     * package makes profiles. Damage is flat inside coreRadius and falls linearly to rimDamage at
     * radius.
     */
    public static final class BlastProfile {
        public final String id;
        public final double radius;
        public final double coreRadius;
        public final float coreDamage;
        // Damage at the outer edge of the radius.
        public final float rimDamage;
        public final double horizontalKnockback;
        public final double upwardKnockback;
        public final float visualRadius;
        public final int visualDurationTicks;
        public final float burstScale;
        public final int burstVariant;

        BlastProfile(String id, double radius, double coreRadius, float coreDamage,
                float rimDamage, double horizontalKnockback, double upwardKnockback,
                float visualRadius, int visualDurationTicks, float burstScale,
                int burstVariant) {
            this.id = id;
            this.radius = radius;
            this.coreRadius = coreRadius;
            this.coreDamage = coreDamage;
            this.rimDamage = rimDamage;
            this.horizontalKnockback = horizontalKnockback;
            this.upwardKnockback = upwardKnockback;
            this.visualRadius = visualRadius;
            this.visualDurationTicks = visualDurationTicks;
            this.burstScale = burstScale;
            this.burstVariant = burstVariant;
        }
    }

    private ExplosiveTagBalance() {
    }

    /**
     * Returns 0 for a null profile, a negative or NaN distance (the negated >= test catches NaN)
     * or a point past the radius. For TAG at distance 2.0: t = (2.0 - 1.0) / (3.0 - 1.0) = 0.5,
     * giving 10 + (5 - 10) * 0.5 = 7.5.
     */
    public static float damageAt(BlastProfile profile, double distance) {
        if (profile == null || !(distance >= 0.0) || distance > profile.radius) return 0.0F;
        if (distance <= profile.coreRadius) return profile.coreDamage;
        double t = (distance - profile.coreRadius)
            / Math.max(1.0e-6, profile.radius - profile.coreRadius);
        return (float) (profile.coreDamage + (profile.rimDamage - profile.coreDamage) * t);
    }

    /**
     * Each input is raised to at least 1, so detonation is never before tick 2; ARM_TICKS and
     * FUSE_TICKS give 10 + 30 = 40.
     */
    public static int naturalDetonationTick(int armTicks, int fuseTicks) {
        return Math.max(1, armTicks) + Math.max(1, fuseTicks);
    }

    /** Direct target contact can ignite only after the normal arming delay. */
    public static int proximityDetonationTick(int age, int armTicks, int naturalDetonation) {
        // Before arming the natural tick stands; after it, age 20 with natural 40 gives 26, while
        // age 36 keeps 40.
        if (age < armTicks) return naturalDetonation;
        return Math.min(naturalDetonation, age + PROXIMITY_FUSE_TICKS);
    }

    /**
     * Burn progress from arming to detonation. Acceleration is normalized over
     * the scheduled interval; a trigger only compresses the unused remainder.
     */
    public static float burnProgress(float age, int armTicks,
            int naturalDetonation, int contactTicks, int afterContactTicks) {
        // Progress stays 0 up to and including the arming tick.
        if (age <= armTicks) return 0.0F;
        if (contactTicks < 0 || age <= contactTicks) {
            // With no contact (negative contactTicks) the span is arm to natural detonation: arm
            // 10, natural 40, age 25 gives 15 / 30 = 0.5.
            int naturalInterval = contactTicks < 0
                ? Math.max(1, naturalDetonation - armTicks)
                : Math.max(1, afterContactTicks);
            return clamp01((age - armTicks) / naturalInterval);
        }
        // After contact the progress reached at the contact tick is kept and only the rest is
        // spread over the ticks left: arm 10, natural 40, contact 20, afterContact 16 gives 10 /
        // 16 = 0.625, and at age 30 it is 0.625 + 0.375 * 10 / 20 = 0.8125.
        float atContact = clamp01((contactTicks - armTicks)
            / (float) Math.max(1, afterContactTicks));
        float remainder = Math.max(1.0F, naturalDetonation - contactTicks);
        return clamp01(atContact + (1.0F - atContact) * ((age - contactTicks) / remainder));
    }

    /**
     * Rounds half up before clamping, so 5.5 gives 6 and 3.4 gives 4; NaN rounds to 0 and also
     * becomes 4.
     */
    public static int clampBeeCount(double requested) {
        int count = (int) Math.round(requested);
        return Math.max(MIN_BEES, Math.min(MAX_BEES, count));
    }

    /**
     * Held to at least 1, so a sequence always has the anchor tag.
     */
    public static int clampSequenceCount(double requested) {
        int count = (int) Math.round(requested);
        return Math.max(1, Math.min(MAX_SEQUENCE_TAGS, count));
    }

    public static Pattern drillPattern(int sequenceIndex) {
        Pattern[] patterns = Pattern.values();
        // floorMod keeps negative indices in range: 0 is LINE, 1 RING, 2 TRAIL, 3 LINE again, and
        // -1 TRAIL.
        return patterns[Math.floorMod(sequenceIndex, patterns.length)];
    }

    /**
     * One tag at the anchor, then further tags alternating to either side of
     * the heading with staggered fuses.
     */
    public static java.util.List<Placement> sequence(int count, double heading) {
        // For 3 tags: the anchor with fuse 30, one 55 degrees to the positive side of the heading
        // at distance 2.3 with fuse 34, and one on the other side with fuse 38. All allow
        // proximity detonation and none track the target.
        int n = clampSequenceCount(count);
        java.util.List<Placement> placements = new java.util.ArrayList<>(n);
        placements.add(new Placement(0.0, 0.0, 0, FUSE_TICKS, false, true));
        double half = Math.toRadians(SEQUENCE_SPREAD_DEGREES);
        for (int i = 1; i < n; i++) {
            double side = (i % 2 == 1) ? 1.0 : -1.0;
            double direction = heading + side * half;
            placements.add(new Placement(Math.cos(direction) * SEQUENCE_SPREAD,
                Math.sin(direction) * SEQUENCE_SPREAD, 0,
                FUSE_TICKS + i * SEQUENCE_FUSE_STAGGER, false, true));
        }
        return java.util.Collections.unmodifiableList(placements);
    }

    /** Straight wall centered on the anchor along the given axis. */
    public static java.util.List<Placement> line(double awayHeading) {
        java.util.List<Placement> placements = new java.util.ArrayList<>(LINE_TAGS);
        // center is 3, so offsets run -6 to +6 in steps of 2 along the heading, and fuses rise by
        // 3 from 24 at the -6 end to 42 at the +6 end.
        int center = LINE_TAGS / 2;
        for (int i = 0; i < LINE_TAGS; i++) {
            double distance = (i - center) * LINE_SPACING;
            placements.add(new Placement(Math.cos(awayHeading) * distance,
                Math.sin(awayHeading) * distance, 0, LINE_FUSE_TICKS + i * LINE_RIPPLE_TICKS,
                false, false));
        }
        return java.util.Collections.unmodifiableList(placements);
    }

    /** Ring around the anchor with one gap; fuses chain rapidly around it. */
    public static java.util.List<Placement> ring(double awayHeading) {
        java.util.List<Placement> placements = new java.util.ArrayList<>(RING_SLOTS);
        // 45-degree slots, each centred half a step past its index, so the gap sits evenly on both
        // sides of awayHeading.
        double step = Math.PI * 2.0 / RING_SLOTS;
        int chainIndex = 0;
        for (int i = 0; i < RING_SLOTS; i++) {
            double direction = awayHeading + (i + 0.5) * step;
            // Gap slots are skipped without advancing chainIndex, so the six placed tags get
            // consecutive fuses 30, 32, ... 40.
            if (isRingGap(i)) continue;
            placements.add(new Placement(Math.cos(direction) * RING_RADIUS,
                Math.sin(direction) * RING_RADIUS, 0,
                FUSE_TICKS + chainIndex * RING_CHAIN_TICKS, false, false));
            chainIndex++;
        }
        return java.util.Collections.unmodifiableList(placements);
    }

    static boolean isRingGap(int slot) {
        // With 8 slots and a 2-slot gap this marks slot 0 (below 1) and slot 7 (8 - 1 or more); an
        // odd gap count puts the extra slot at the high end.
        return slot < RING_GAP_SLOTS / 2 || slot >= RING_SLOTS - (RING_GAP_SLOTS - RING_GAP_SLOTS / 2);
    }

    /** Target-tracked tags placed one after another. */
    public static java.util.List<Placement> trail() {
        java.util.List<Placement> placements = new java.util.ArrayList<>(TRAIL_TAGS);
        for (int i = 0; i < TRAIL_TAGS; i++) {
            // Every trail tag starts on the anchor and tracks the target; only the delays differ.
            placements.add(new Placement(0.0, 0.0, i * TRAIL_INTERVAL_TICKS,
                TRAIL_FUSE_TICKS, true, false));
        }
        return java.util.Collections.unmodifiableList(placements);
    }

    /**
     * TRAIL falls to the default branch; a null pattern makes the switch throw
     * NullPointerException.
     */
    public static java.util.List<Placement> drill(Pattern pattern, double awayHeading) {
        switch (pattern) {
            case LINE:
                return line(awayHeading);
            case RING:
                return ring(awayHeading);
            default:
                return trail();
        }
    }

    public static int patternDuration(java.util.List<Placement> placements, int armTicks) {
        int duration = 0;
        for (Placement placement : placements) {
            duration = Math.max(duration, placement.delayTicks
                + naturalDetonationTick(armTicks, placement.fuseTicks));
        }
        return duration;
    }

    /**
     * Orbiting offset of one bee around its target point. Closing distance
     * narrows the swarm.
     */
    public static double[] swarmOffset(int beeIndex, int beeCount, int age,
            double distanceToTarget) {
        // Bees are spaced evenly by index around the orbit; a count of 0 or less is treated as 1.
        double phase = 2.0 * Math.PI * beeIndex / Math.max(1, beeCount);
        // Spread scales from 0 at distance 1.5 or less to the full 1.3 at 7.5 or more; at distance
        // 4.5 it is 0.5 * 1.3 = 0.65.
        double proximity = Math.max(0.0, Math.min(1.0,
            (distanceToTarget - 1.5) / 6.0));
        double spread = BEE_SWARM_SPREAD * proximity;
        double time = phase + age * 0.21;
        // The circle turns 0.21 radians per tick while the vertical bob uses 0.17 and 45% of the
        // spread, so the two motions run at different rates.
        return new double[]{
            Math.cos(time) * spread,
            Math.sin(age * 0.17 + phase) * spread * 0.45,
            Math.sin(time) * spread
        };
    }

    /** Latches the tick a bee came within commit range; the latch expires after a fixed time. */
    public static int updateCommit(int committedTick, int age, double distanceToTarget) {
        // -1 means not committed. A latch set at age 30 holds through 41 and clears at 42; that
        // call returns -1 without checking distance, so a new latch needs a later call.
        if (committedTick >= 0) {
            return age - committedTick >= BEE_COMMIT_TICKS ? -1 : committedTick;
        }
        return distanceToTarget < BEE_COMMIT_DISTANCE ? age : -1;
    }

    /** Spherical turn toward the desired direction, limited to maxRadians. */
    public static double[] turnToward(double[] current, double[] desired, double maxRadians) {
        // Both vectors are taken as unit length, so the dot product is the cosine of their angle;
        // the clamp keeps acos defined when rounding goes just past ±1.
        double dot = current[0] * desired[0] + current[1] * desired[1]
            + current[2] * desired[2];
        dot = Math.max(-1.0, Math.min(1.0, dot));
        double angle = Math.acos(dot);
        // Within the limit, or already aligned, the desired direction is taken as is.
        if (angle <= maxRadians || angle < 1.0e-6) return normalize(desired.clone());
        // Otherwise this is spherical interpolation a fraction maxRadians / angle along the arc: a
        // 90-degree turn with an 11-degree limit moves 11 / 90 of the way.
        double t = maxRadians / angle;
        double sine = Math.sin(angle);
        double currentWeight = Math.sin((1.0 - t) * angle) / sine;
        double desiredWeight = Math.sin(t * angle) / sine;
        // When a weight is not finite, the result is current nudged by a quarter of desired,
        // renormalized.
        if (!Double.isFinite(currentWeight) || !Double.isFinite(desiredWeight)) {
            return normalize(new double[]{
                current[0] + desired[0] * 0.25,
                current[1] + desired[1] * 0.25,
                current[2] + desired[2] * 0.25
            });
        }
        return normalize(new double[]{
            current[0] * currentWeight + desired[0] * desiredWeight,
            current[1] * currentWeight + desired[1] * desiredWeight,
            current[2] * currentWeight + desired[2] * desiredWeight
        });
    }

    /**
     * A near-zero vector becomes +Z instead of dividing by zero; the input array is not changed.
     */
    static double[] normalize(double[] v) {
        double length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (length < 1.0e-9) return new double[]{0.0, 0.0, 1.0};
        return new double[]{v[0] / length, v[1] / length, v[2] / length};
    }

    /**
     * One tag of a pattern: its offset, its wait before placement, its fuse, and whether it tracks
     * the target or reacts to proximity. Instances come from this package only.
     */
    public static final class Placement {
        /** Horizontal offsets relative to the anchor. */
        public final double dx;
        public final double dz;
        public final int delayTicks;
        public final int fuseTicks;
        /** Whether the tag follows the target. */
        public final boolean trackTarget;
        /** Whether the tag can also detonate on target proximity. */
        public final boolean proximity;

        Placement(double dx, double dz, int delayTicks, int fuseTicks,
                boolean trackTarget, boolean proximity) {
            this.dx = dx;
            this.dz = dz;
            this.delayTicks = delayTicks;
            this.fuseTicks = fuseTicks;
            this.trackTarget = trackTarget;
            this.proximity = proximity;
        }

        /**
         * Horizontal distance only, as placements carry no vertical offset.
         */
        public double distanceFromAnchor() {
            return Math.sqrt(dx * dx + dz * dz);
        }
    }

    private static float clamp01(float value) {
        return value < 0.0F ? 0.0F : (value > 1.0F ? 1.0F : value);
    }
}
