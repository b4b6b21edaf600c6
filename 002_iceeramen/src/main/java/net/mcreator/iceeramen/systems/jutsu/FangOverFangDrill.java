/*
 * Runs a multi-phase drilling dash for server-side living entities. A body spins in place, rises
 * along a planned arc, hangs at the apex, dives at a target or aim point and skids on landing;
 * non-player drills may also turn once for a second leg. Each active drill is a Drill record in
 * the weak DRILLS map, keyed by its body. The living-update handler advances it once per tick
 * through tick, which sends player bodies to tickPlayer, twin partners to tickTwin, and all other
 * bodies through its phase switch and then steer. Motion is set directly each tick, and hits come
 * from sweeping the segment between the body's previous and current positions. Every exit goes
 * through end, which removes the map entry first, so callers re-check the map after any step that
 * may have ended the drill.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightStoryCopies;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SEntityVelocityPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fang Over Fang: a spinning drill that rises, dives at the target, skids along the ground and
 * may turn back once for a second leg.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class FangOverFangDrill {
    public static final String NPC_JUTSU_ID = "npc_fang_over_fang";
    /**
     * Ticks from creation before an NPC drill launches; beast clones that join get
     * CLONE_DELAY_TICKS added on top, so they take off later than the caster.
     */
    public static final int SPIN_UP_TICKS = 10;
    /**
     * Drill age at which the spinning body is set invisible; end undoes this when the drill stops.
     */
    static final int HIDE_BODY_TICK = 4;
    /**
     * The rise always takes this many ticks, so a taller climb means faster vertical motion rather
     * than a longer rise.
     */
    public static final int RISE_TICKS = 8;
    /**
     * Added above the higher of the body's and the target's feet height in launch, so the climb is
     * 5.5 blocks over level ground and more when the target stands higher.
     */
    public static final double APEX_HEIGHT = 5.5D;
    /**
     * Only used to plan the dive's horizontal run in plannedDiveRun; the live dive pitch is
     * clamped between the two angles below.
     */
    public static final double DIVE_ANGLE_DEGREES = 52.0D;
    public static final double MIN_DIVE_ANGLE_DEGREES = 30.0D;
    public static final double MAX_DIVE_ANGLE_DEGREES = 75.0D;
    /**
     * Upper bound on the horizontal run covered during the rise, whatever the target distance.
     */
    public static final double MAX_APEX_RUN = 9.0D;
    public static final int APEX_TICKS = 3;
    static final double APEX_DRIFT = 0.5D;
    static final double APEX_FLOAT = 0.2D;
    /**
     * Blocks per tick along the unit dive heading; also the speed used to estimate how many ticks
     * away a target is.
     */
    public static final double DIVE_SPEED = 1.35D;
    public static final int MAX_DIVE_TICKS = 14;
    /**
     * Cap, in ticks, on how far ahead a moving target's velocity is extrapolated when aiming.
     */
    public static final double LEAD_TICKS = 4.0D;
    public static final int SKID_TICKS = 4;
    public static final double SKID_START_SPEED = 0.9D;
    public static final double SKID_END_SPEED = 0.45D;
    public static final int TURN_TICKS = 3;
    public static final double TURN_DEGREES_PER_TICK = 75.0D;
    public static final double TURN_SPEED_FACTOR = 0.45D;
    public static final int LEG_TWO_TICKS = 9;
    public static final double LEG_TWO_SPEED = 1.0D;
    public static final double MAX_RETURN_DISTANCE = 14.0D;
    /**
     * An early air turn needs the target at least this far ahead along the dive and more than
     * MISS_LATERAL off the line.
     */
    public static final double EARLY_TURN_MIN_AHEAD = 4.5D;
    public static final double MISS_LATERAL = 1.7D;
    /**
     * Swept hit radius of the drill; a victim's half width is added to it in sweepReaches.
     */
    public static final double HIT_RADIUS = 0.95D;
    public static final int MAX_HITS_PER_TARGET = 2;
    public static final float HIT_DAMAGE = 8.0F;
    public static final double KNOCKBACK_HORIZONTAL = 1.05D;
    public static final double KNOCKBACK_UP = 0.38D;
    /**
     * Fraction of the body's max health that, once taken as damage during one drill, sets it
     * staggered and ends the drill on the next tick.
     */
    public static final double STAGGER_FRACTION = 0.08D;
    public static final double MIN_RANGE = 3.5D;
    public static final double MAX_RANGE = 16.0D;
    public static final double MAX_HEIGHT_DIFFERENCE = 3.0D;
    /**
     * Blocks of free space needed above the body's box before a drill may start.
     */
    public static final double TAKE_OFF_HEADROOM = 3.0D;
    public static final int CLONE_DELAY_TICKS = 8;
    public static final double CLONE_JOIN_RANGE = 22.0D;
    public static final int COOLDOWN_TICKS = 220;
    public static final int RECOVERY_TICKS = 14;
    public static final float DASH_STEP_HEIGHT = 1.1F;
    static final double STALL_STEP = 0.12D;
    static final int STALL_TICKS = 3;
    /**
     * Ticks of fall-damage immunity after a drill ends off the ground.
     */
    static final int FALL_GRACE_TICKS = 60;
    /**
     * Player drills hang at the apex this many ticks while the dive heading follows the player's
     * look.
     */
    public static final int PLAYER_HANG_TICKS = 16;
    public static final int PLAYER_MAX_DIVE_TICKS = 20;
    public static final double PLAYER_TURN_DEGREES_PER_TICK = 9.0D;
    public static final double PLAYER_MAX_CLIMB_DEGREES = 20.0D;
    static final int PLAYER_STALL_TICKS = 5;
    /**
     * Share of the gap to the planned path that a player's rise or hang command closes each tick.
     */
    static final double PLAYER_PATH_CORRECTION = 0.35D;
    /**
     * Longest per-tick motion sent to a player by nudgePlayer.
     */
    static final double PLAYER_MAX_STEP = 1.8D;
    /**
     * Sideways distance of a twin from the leader, shrinking to zero over TWIN_CONVERGE_TICKS of
     * the leader's dive.
     */
    public static final double TWIN_OFFSET = 1.8D;
    public static final int TWIN_CONVERGE_TICKS = 8;
    public static final double TWIN_TRAIL = 1.2D;
    /**
     * Share of the gap to its slot that a twin closes each tick, before the leader's predicted
     * dive motion is added.
     */
    static final double TWIN_CATCH = 0.6D;
    static final double TWIN_MAX_STEP = 2.2D;
    public static final double TWIN_JOIN_RANGE = 16.0D;
    /**
     * Hard limit on drill age: tick ends any drill older than this, and every visual is spawned
     * with this same lifetime.
     */
    static final int MAX_DRILL_TICKS = 70;

    /**
     * Straight-up direction for the ground bursts at launch and impact.
     */
    private static final Vector3d UP = new Vector3d(0.0D, 1.0D, 0.0D);
    /**
     * Active drills keyed by body. Weak keys mean the map does not keep an entity reachable on its
     * own account; every drilling check reads this map, and end removes the entry before anything
     * else.
     */
    private static final Map<LivingEntity, Drill> DRILLS = new WeakHashMap<>();
    /**
     * Game time up to which a body whose drill ended in mid-air is spared fall damage;
     * onLivingFall removes the entry the first time it sees that body fall.
     */
    private static final Map<LivingEntity, Long> FALL_GRACE = new WeakHashMap<>();
    /**
     * True only while hit is applying drill damage, so onLivingAttack lets that one attack through
     * while it cancels every other attack from a drilling body.
     */
    private static boolean applyingDrillHit;

    private FangOverFangDrill() {
    }

    /**
     * Non-player order is SPIN_UP, RISE, APEX, DIVE, then SKID on landing. TURN leads back to DIVE
     * when airborne or on to LEG_TWO on the ground. Player drills end if they reach TURN or
     * LEG_TWO, and twins go from RISE straight to DIVE without an APEX.
     */
    enum Phase { SPIN_UP, RISE, APEX, DIVE, TURN, SKID, LEG_TWO }

    /**
     * Per-body drill state, changed only by the tick methods and their helpers. heading is the
     * travel direction used for motion, hits and the visual. arc is the flat course fixed at
     * launch and is used wherever the heading has no horizontal part.
     */
    private static final class Drill {
        /**
         * UUID of the target, looked up again on every tick; null for aim-point drills and twins.
         */
        final UUID target;
        /**
         * World game time at creation; tick measures the drill's age from here, and twins copy the
         * leader's value so both ages match.
         */
        final long start;
        final int spinUp;
        /**
         * Step height before the drill; launch raises it to DASH_STEP_HEIGHT and end restores this
         * value.
         */
        final float stepHeight;
        @Nullable
        final InuzukaStoryVisuals.InuzukaVisualEntity visual;
        Phase phase = Phase.SPIN_UP;
        double headingX;
        double headingY;
        double headingZ;
        /**
         * Unit horizontal course; launch recomputes it toward the aim, and impact, hit,
         * flatHeading and steer fall back to it.
         */
        double arcX;
        double arcZ;
        /**
         * Feet position at launch, the origin of every rise waypoint.
         */
        Vector3d takeOff;
        /**
         * Position where the rise ended, the origin of the apex drift or hang.
         */
        Vector3d apex;
        /**
         * Horizontal distance covered over the whole rise, from apexRun.
         */
        double riseRun;
        double riseHeight;
        /**
         * Ticks spent in the current phase; each phase change resets it to zero and tick raises it
         * by one just before steering.
         */
        int phaseTicks;
        /**
         * Countdown of remaining turn ticks, set to TURN_TICKS by beginTurn.
         */
        int turnTicks;
        /**
         * Whether the current turn is made in the air; impact clears it when the body lands.
         */
        boolean airTurn;
        /**
         * Set by the first turn; a drill never turns twice, and a second wall contact while diving
         * ends it.
         */
        boolean turnUsed;
        boolean hidden;
        /**
         * Set when spin-up ends. Hit sweeps, stall and wall checks, and the motion damping in end
         * all apply only after this.
         */
        boolean launched;
        /**
         * Set by onLivingDamage; the next tick ends the drill.
         */
        boolean staggered;
        /**
         * Consecutive ticks with less movement than the stall limit while motion was commanded.
         */
        int stalledTicks;
        /**
         * Damage accumulated during this drill, compared with STAGGER_FRACTION of max health.
         */
        float damageTaken;
        /**
         * Feet position at the previous tick; the start of the hit sweep and of the movement
         * delta.
         */
        Vector3d lastPosition;
        /**
         * Motion set on the last tick; wallStopped compares it with the distance actually moved.
         */
        Vector3d lastCommand = Vector3d.field_186680_a;
        /**
         * Landed hits per victim over the whole drill, capped at MAX_HITS_PER_TARGET.
         */
        final Map<UUID, Integer> hits = new HashMap<>();
        /**
         * Victims already tried in the current leg, whether or not the hit landed; cleared when a
         * turn finishes.
         */
        final Set<UUID> passHits = new HashSet<>();
        @Nullable
        ServerPlayerEntity owner;
        String requirementId = "";
        /**
         * Base damage for owned drills, floored at zero; ownedHitDamage turns it into the per-hit
         * amount.
         */
        float ownedHitDamage;
        // Point aimed at when the drill has no target entity.
        @Nullable
        Vector3d aimPoint;
        // Feet position when the drill started.
        Vector3d startFeet;
        /**
         * Invisibility of an owned body before the drill, restored by end.
         */
        boolean wasInvisible;
        // Previous rise waypoint of a player drill, used for path correction.
        @Nullable
        Vector3d steerPrev;
        // Player whose drill this twin body follows; null for every other drill.
        @Nullable
        ServerPlayerEntity leader;
        /**
         * +1 or -1, choosing which side of the leader's right-hand axis the twin's slot lies on.
         */
        int twinSide = 1;
        /**
         * Last right-hand axis of a twin; flatRight falls back to it when the heading is nearly
         * vertical.
         */
        double rightX = 1.0D;
        double rightZ = 0.0D;

        /**
         * Heading and arc both start as the given flat direction with no vertical part, and
         * lastPosition starts at the given feet position.
         */
        Drill(@Nullable UUID target, long start, int spinUp, float stepHeight, Vector3d position,
              @Nullable InuzukaStoryVisuals.InuzukaVisualEntity visual, double headingX, double headingZ) {
            this.startFeet = position;
            this.target = target;
            this.start = start;
            this.spinUp = spinUp;
            this.stepHeight = stepHeight;
            this.lastPosition = position;
            this.visual = visual;
            this.headingX = headingX;
            this.headingZ = headingZ;
            this.arcX = headingX;
            this.arcZ = headingZ;
        }

        void heading(double[] direction) {
            this.headingX = direction[0];
            this.headingY = direction[1];
            this.headingZ = direction[2];
        }

        /**
         * Returns a new array, so callers can change the result without touching the drill.
         */
        double[] heading() {
            return new double[] { this.headingX, this.headingY, this.headingZ };
        }

        /**
         * Phases in which steer marks the body airborne; the skid, LEG_TWO and a ground turn count
         * as grounded.
         */
        boolean airborne() {
            return this.phase == Phase.RISE || this.phase == Phase.APEX || this.phase == Phase.DIVE
                    || (this.phase == Phase.TURN && this.airTurn);
        }
    }

    /** Horizontal advance needed for the 52-degree descent to finish at ground level. */
    public static double plannedDiveRun() {
        // tan 52 degrees is about 1.28, so the planned dive covers about 5.5 / 1.28 = 4.30 blocks
        // horizontally.
        return APEX_HEIGHT / Math.tan(Math.toRadians(DIVE_ANGLE_DEGREES));
    }

    /** Apex run leaves room before the planned dive so long targets keep the signature route. */
    public static double apexRun(double distance) {
        // Takes the planned dive run off the distance and clamps to 0..9: distance 10 gives about
        // 5.70, 3.5 gives 0, and 16 gives 9.
        return MathHelper.func_151237_a(distance - plannedDiveRun(), 0.0D, MAX_APEX_RUN);
    }

    /** Smooth fixed-duration rise height fraction. */
    public static double riseLift(int tick) {
        double t = MathHelper.func_151237_a(tick / (double) RISE_TICKS, 0.0D, 1.0D);
        // Ease-out curve: steep at first and flat at the top. Tick 2 gives 0.4375 and tick 4 gives
        // 0.75 of the climb; ticks at or past RISE_TICKS give 1.
        return 1.0D - (1.0D - t) * (1.0D - t);
    }

    /** Linear horizontal progress over the rise. */
    public static double riseAdvance(int tick) {
        // Tick 4 of 8 gives 0.5; values clamp to 0..1 like riseLift.
        return MathHelper.func_151237_a(tick / (double) RISE_TICKS, 0.0D, 1.0D);
    }

    public static double diveAngleDegrees(double run, double drop) {
        // Angle below horizontal of a descent of drop over run; a negative run counts as zero, so
        // any positive drop over no run gives 90.
        return Math.toDegrees(Math.atan2(drop, Math.max(0.0D, run)));
    }

    /** Unit dive direction along the horizontal course, its pitch clamped between the min and max dive angles. */
    public static double[] diveDirection(double horizontalX, double targetY, double horizontalZ,
                                         double fallbackX, double fallbackZ) {
        double horizontal = Math.sqrt(horizontalX * horizontalX + horizontalZ * horizontalZ);
        double directionX;
        double directionZ;
        // A course with almost no horizontal length uses the normalized fallback; a zero fallback
        // is only kept from dividing by zero and yields a zero horizontal part.
        if (horizontal < 0.0001D) {
            double length = Math.max(1.0E-6D, Math.sqrt(fallbackX * fallbackX + fallbackZ * fallbackZ));
            directionX = fallbackX / length;
            directionZ = fallbackZ / length;
        } else {
            directionX = horizontalX / horizontal;
            directionZ = horizontalZ / horizontal;
        }
        // targetY is the vertical offset to the target, so a target below gives a positive angle,
        // while a level or higher target is raised to the 30-degree minimum. Offset (4, -4) gives
        // 45 degrees, which is kept; (6, -1) gives about 9.5, which becomes 30.
        double angle = MathHelper.func_151237_a(Math.toDegrees(Math.atan2(-targetY, horizontal)),
                MIN_DIVE_ANGLE_DEGREES, MAX_DIVE_ANGLE_DEGREES);
        double radians = Math.toRadians(angle);
        // Horizontal part scaled by the cosine and a negative sine for Y, giving a unit vector
        // that always points downward.
        return new double[] { directionX * Math.cos(radians), -Math.sin(radians), directionZ * Math.cos(radians) };
    }

    public static float hitDamage(float levelScale) {
        // A level scale below 1 never lowers damage: 0.5 gives 8, while 1.5 gives 12.
        return HIT_DAMAGE * Math.max(1.0F, levelScale);
    }

    /** A side pass can turn only once, whether the wall is predicted or physically collided with. */
    public static boolean shouldTurnEarly(double ahead, double lateral, boolean collided, boolean alreadyTurned) {
        if (alreadyTurned) {
            return false;
        }
        // Target 6 blocks ahead and 2 to the side turns early; 3 ahead, or only 1.5 to the side,
        // does not unless the body collided.
        return collided || (ahead > EARLY_TURN_MIN_AHEAD && lateral > MISS_LATERAL);
    }

    /** A target within the return distance and four blocks of height may redirect one return. */
    public static boolean shouldTurnBack(boolean alreadyTurned, double horizontalDistance,
                                         double heightDifference) {
        // The height check allows one block more than a cast does: a 4-block difference still
        // turns back and 4.5 does not.
        return !alreadyTurned && horizontalDistance <= MAX_RETURN_DISTANCE
                && Math.abs(heightDifference) <= MAX_HEIGHT_DIFFERENCE + 1.0D;
    }

    public static double ahead(double[] heading, double dx, double dy, double dz) {
        // Projection of the offset onto the heading, which is a distance only when the heading is
        // unit length.
        return heading[0] * dx + heading[1] * dy + heading[2] * dz;
    }

    public static double lateral(double[] heading, double dx, double dy, double dz) {
        // Length of the part of the offset at right angles to the heading: heading (1,0,0) and
        // offset (3,4,0) give ahead 3 and lateral 4.
        double along = ahead(heading, dx, dy, dz);
        double sideX = dx - heading[0] * along;
        double sideY = dy - heading[1] * along;
        double sideZ = dz - heading[2] * along;
        return Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
    }

    /** Rotates a unit direction by a bounded amount around Y; degenerate input keeps the heading. */
    public static double[] rotateToward(double headingX, double headingZ,
                                        double targetX, double targetZ,
                                        double maxDegrees) {
        double length = Math.sqrt(targetX * targetX + targetZ * targetZ);
        if (length < 1.0E-6D) {
            return new double[] { headingX, headingZ };
        }
        double current = Math.atan2(headingZ, headingX);
        double desired = Math.atan2(targetZ / length, targetX / length);
        // Wrapping the difference into -180..180 makes the turn take the short way. Heading (1,0)
        // toward (0,1) is a 90-degree difference, so a 75-degree limit gives the direction at 75
        // degrees. The result is unit length whatever the input lengths.
        double delta = MathHelper.func_76138_g(Math.toDegrees(desired - current));
        double step = MathHelper.func_151237_a(delta, -maxDegrees, maxDegrees);
        double next = current + Math.toRadians(step);
        return new double[] { Math.cos(next), Math.sin(next) };
    }

    /** Rotates a 3-D unit heading toward a waypoint direction with a bounded angular step. */
    public static double[] rotateToward3d(double[] heading, double targetX, double targetY, double targetZ,
                                          double maxDegrees) {
        double target = Math.sqrt(targetX * targetX + targetY * targetY + targetZ * targetZ);
        if (target < 1.0E-6D) {
            return heading.clone();
        }
        double desiredX = targetX / target;
        double desiredY = targetY / target;
        double desiredZ = targetZ / target;
        double dot = MathHelper.func_151237_a(heading[0] * desiredX + heading[1] * desiredY
                + heading[2] * desiredZ, -1.0D, 1.0D);
        double angle = Math.acos(dot);
        double maxRadians = Math.toRadians(maxDegrees);
        // Within the step limit the heading snaps straight to the desired direction.
        if (angle <= maxRadians) {
            return new double[] { desiredX, desiredY, desiredZ };
        }
        // The part of the desired direction at right angles to the heading fixes the plane the
        // heading turns in.
        double perpX = desiredX - heading[0] * dot;
        double perpY = desiredY - heading[1] * dot;
        double perpZ = desiredZ - heading[2] * dot;
        double perpLength = Math.sqrt(perpX * perpX + perpY * perpY + perpZ * perpZ);
        // A zero perpendicular here means the desired direction is exactly opposite, since the
        // same direction returned above. The substitute is at right angles to the heading and lies
        // in its vertical plane; a vertical heading makes it zero too, so the X axis is used
        // instead.
        if (perpLength < 1.0E-6D) {
            perpX = -heading[0] * heading[1];
            perpY = heading[0] * heading[0] + heading[2] * heading[2];
            perpZ = -heading[2] * heading[1];
            perpLength = Math.sqrt(perpX * perpX + perpY * perpY + perpZ * perpZ);
            if (perpLength < 1.0E-6D) {
                perpX = 1.0D;
                perpY = 0.0D;
                perpZ = 0.0D;
                perpLength = 1.0D;
            }
        }
        // Turns the heading by exactly maxDegrees within that plane, which keeps a unit input at
        // unit length.
        double cos = Math.cos(maxRadians);
        double sin = Math.sin(maxRadians);
        return new double[] {
                heading[0] * cos + (perpX / perpLength) * sin,
                heading[1] * cos + (perpY / perpLength) * sin,
                heading[2] * cos + (perpZ / perpLength) * sin
        };
    }

    /** Minimum distance between two finite segments, conservative enough for swept-volume checks. */
    public static double segmentDistance(Vector3d firstStart, Vector3d firstEnd,
                                         Vector3d secondStart, Vector3d secondEnd) {
        // Finds the closest points on both segments as parameters firstT and secondT in 0..1, then
        // returns the distance between those two points.
        Vector3d first = firstEnd.func_178788_d(firstStart);
        Vector3d second = secondEnd.func_178788_d(secondStart);
        Vector3d offset = firstStart.func_178788_d(secondStart);
        double firstLength = first.func_72430_b(first);
        double secondLength = second.func_72430_b(second);
        double secondD = second.func_72430_b(offset);
        double firstT;
        double secondT;
        // A segment shorter than about 3e-5 blocks is treated as a point: two points compare their
        // starts, and a point against a segment is projected onto it and clamped.
        if (firstLength <= 1.0E-9D && secondLength <= 1.0E-9D) {
            firstT = 0.0D;
            secondT = 0.0D;
        } else if (firstLength <= 1.0E-9D) {
            firstT = 0.0D;
            secondT = MathHelper.func_151237_a(secondD / secondLength, 0.0D, 1.0D);
        } else {
            double firstD = first.func_72430_b(offset);
            if (secondLength <= 1.0E-9D) {
                secondT = 0.0D;
                firstT = MathHelper.func_151237_a(-firstD / firstLength, 0.0D, 1.0D);
            } else {
                double firstSecond = first.func_72430_b(second);
                double rawDenominator = firstLength * secondLength - firstSecond * firstSecond;
                // Parallel segments have no single closest pair, so firstT starts at 0 and secondT
                // is worked out from it.
                firstT = rawDenominator > 1.0E-12D ? MathHelper.func_151237_a(
                        (firstSecond * secondD - firstD * secondLength) / rawDenominator, 0.0D, 1.0D) : 0.0D;
                secondT = (firstSecond * firstT + secondD) / secondLength;
                // When the best point on the second segment lies beyond an end, that end is used,
                // and firstT is recomputed as the closest point to it on the first segment.
                if (secondT < 0.0D) {
                    secondT = 0.0D;
                    firstT = MathHelper.func_151237_a(-firstD / firstLength, 0.0D, 1.0D);
                } else if (secondT > 1.0D) {
                    secondT = 1.0D;
                    firstT = MathHelper.func_151237_a((firstSecond - firstD) / firstLength, 0.0D, 1.0D);
                }
            }
        }
        return firstStart.func_178787_e(first.func_186678_a(firstT))
                .func_178788_d(secondStart.func_178787_e(second.func_186678_a(secondT))).func_72433_c();
    }

    /** True when the swept tracer passes inside a conservative height-plus-width target cylinder. */
    public static boolean sweepReaches(Vector3d fromCenter, Vector3d toCenter, Vector3d targetFeet,
                                       double targetHeight, double targetWidth) {
        // The target is a vertical segment inset from feet and head. A 1.8-tall, 0.6-wide victim
        // gives an inset of 0.15, a segment from 0.15 to 1.65 and a tolerance of 0.95 + 0.3 =
        // 1.25.
        double inset = Math.min(0.15D, targetHeight * 0.10D);
        Vector3d virtualBarrelBottom = targetFeet.func_72441_c(0.0D, inset, 0.0D);
        Vector3d virtualBarrelTop = targetFeet.func_72441_c(0.0D, Math.max(inset, targetHeight - inset), 0.0D);
        double tolerance = HIT_RADIUS + targetWidth * 0.5D;
        return segmentDistance(fromCenter, toCenter, virtualBarrelBottom, virtualBarrelTop) <= tolerance;
    }

    public static boolean isDrilling(@Nullable LivingEntity entity) {
        return entity != null && DRILLS.containsKey(entity);
    }

    public static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
        if (!DRILLS.containsKey(npc)) {
            return false;
        }
        // Drop the path every tick so navigation does not fight the drill's motion.
        npc.func_70661_as().func_75499_g();
        return true;
    }

    @Nullable
    static Phase phaseOf(@Nullable LivingEntity entity) {
        // Null both for a null entity and for one that is not drilling.
        Drill drill = entity == null ? null : DRILLS.get(entity);
        return drill == null ? null : drill.phase;
    }

    public static boolean canCastNpc(@Nullable ShinobiNpcEntity.CustomEntity npc,
                                     @Nullable LivingEntity target) {
        // Refuses on the client, for dead bodies or targets, across worlds, while already
        // drilling, or when the NPC is not attached to a fight runtime.
        if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld)
                || !npc.func_70089_S() || !target.func_70089_S() || target.field_70170_p != npc.field_70170_p
                || DRILLS.containsKey(npc) || !NpcFightRuntime.isAttached(npc)) {
            return false;
        }
        // Range uses horizontal distance only: casts need 3.5 to 16 blocks, at most 3 blocks of
        // height difference, solid footing, no water, no riding, no root or silence, free headroom
        // and a line of sight.
        double deltaX = target.func_226277_ct_() - npc.func_226277_ct_();
        double deltaZ = target.func_226281_cx_() - npc.func_226281_cx_();
        double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        return distance >= MIN_RANGE && distance <= MAX_RANGE
                && Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) <= MAX_HEIGHT_DIFFERENCE
                && grounded(npc) && !npc.func_70090_H() && !npc.func_184218_aH()
                && !CombatControlStatusSystem.isMovementRooted(npc)
                && !CombatControlStatusSystem.isJutsuSilenced(npc)
                && hasHeadroom(npc) && npc.func_70685_l(target);
    }

    static boolean hasHeadroom(LivingEntity npc) {
        // Extends the body's box 3 blocks upward; any block or entity collision in that space
        // blocks take-off.
        return npc.field_70170_p.func_226665_a__(npc, npc.func_174813_aQ().func_72321_a(0.0D, TAKE_OFF_HEADROOM, 0.0D));
    }

    public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        // The caster's own drill must start before the bark or any clone is considered, so a
        // failed visual spawn cancels the whole cast.
        if (!canCastNpc(npc, target) || !start(npc, target, SPIN_UP_TICKS)) {
            return false;
        }
        NpcFightRuntime.bark(npc, "fang");
        // Beast clones in range join the drill after a short delay.
        for (ShinobiNpcEntity.CustomEntity user : NpcFightStoryCopies.beastClonesOf(npc)) {
            if (canJoin(user, target)) {
                user.func_70624_b(target);
                // Each clone takes the caster's target and starts after a longer spin-up; a clone
                // whose drill fails to start does not change the return value.
                start(user, target, SPIN_UP_TICKS + CLONE_DELAY_TICKS);
            }
        }
        return true;
    }

    private static boolean canJoin(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        // Looser than canCastNpc: 3-D distance up to 22 blocks, 4 blocks of height, and no
        // footing, riding, silence or fight-runtime check here; tick still ends the drill if the
        // clone is not attached.
        return npc.func_70089_S() && !DRILLS.containsKey(npc) && npc.field_70170_p == target.field_70170_p
                && npc.func_70068_e(target) <= CLONE_JOIN_RANGE * CLONE_JOIN_RANGE
                && Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) <= MAX_HEIGHT_DIFFERENCE + 1.0D
                && !npc.func_70090_H() && !CombatControlStatusSystem.isMovementRooted(npc) && hasHeadroom(npc)
                && npc.func_70685_l(target);
    }

    private static boolean start(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, int spinUp) {
        double directionX = target.func_226277_ct_() - npc.func_226277_ct_();
        double directionZ = target.func_226281_cx_() - npc.func_226281_cx_();
        // The 0.0001 floor only stops a division by zero when the bodies share a column; the
        // direction is then zero.
        double length = Math.max(0.0001D, Math.sqrt(directionX * directionX + directionZ * directionZ));
        InuzukaStoryVisuals.InuzukaVisualEntity visual = InuzukaStoryVisuals.spawn(
                npc, 0, spinUp, MAX_DRILL_TICKS, directionX / length, directionZ / length);
        // No visual, no cast.
        if (visual == null) {
            return false;
        }
        // The record keeps the current game time, the NPC's step height before the drill and its
        // current feet position.
        DRILLS.put(npc, new Drill(target.func_110124_au(), npc.field_70170_p.func_82737_E(),
                spinUp, npc.field_70138_W, npc.func_213303_ch(), visual, directionX / length, directionZ / length));
        // Stop any synchronized Epic Fight animation before the drill takes over.
        EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
        npc.func_70661_as().func_75499_g();
        // The cast cooldown is raised to at least RECOVERY_TICKS both now and again in end.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), RECOVERY_TICKS));
        return true;
    }

    /**
     * Starts a drill owned by a player. {@code target} takes precedence over {@code aimPoint}.
     */
    public static boolean startOwned(LivingEntity body, ServerPlayerEntity owner, @Nullable LivingEntity target,
                                     @Nullable Vector3d aimPoint, int spinUp,
                                     String requirementId, float baseHitDamage) {
        // Fails for a missing or dead body, a client world, a body already drilling, no target and
        // no aim point, or an empty requirement id.
        if (body == null || owner == null || !(body.field_70170_p instanceof ServerWorld)
                || !body.func_70089_S() || DRILLS.containsKey(body)
                || (target == null && aimPoint == null) || requirementId == null || requirementId.isEmpty()) {
            return false;
        }
        Vector3d aim = target != null ? target.func_213303_ch() : aimPoint;
        double directionX = aim.field_72450_a - body.func_226277_ct_();
        double directionZ = aim.field_72449_c - body.func_226281_cx_();
        double length = Math.sqrt(directionX * directionX + directionZ * directionZ);
        // An aim directly above or below the body gives no horizontal course, so the owner's look
        // supplies it.
        if (length < 0.001D) {
            Vector3d look = owner.func_70040_Z();
            directionX = look.field_72450_a;
            directionZ = look.field_72449_c;
            length = Math.max(0.0001D, Math.sqrt(directionX * directionX + directionZ * directionZ));
        }
        InuzukaStoryVisuals.InuzukaVisualEntity visual = InuzukaStoryVisuals.spawn(
                body, 0, spinUp, MAX_DRILL_TICKS, directionX / length, directionZ / length);
        if (visual == null) {
            return false;
        }
        Drill drill = new Drill(target == null ? null : target.func_110124_au(), body.field_70170_p.func_82737_E(),
                spinUp, body.field_70138_W, body.func_213303_ch(), visual, directionX / length,
                directionZ / length);
        drill.owner = owner;
        drill.requirementId = requirementId;
        drill.ownedHitDamage = Math.max(0.0F, baseHitDamage);
        // An aim point is kept only when there is no target, so tick aims at the live target
        // whenever one exists.
        drill.aimPoint = target == null ? aimPoint : null;
        drill.wasInvisible = body.func_82150_aj();
        DRILLS.put(body, drill);
        clearPath(body);
        return true;
    }

    public static boolean canStartOwned(@Nullable LivingEntity body) {
        // Checks only the body, never the target: alive, server side, not drilling, out of water
        // and lava, not riding, not rooted and with headroom.
        return body != null && body.func_70089_S() && body.field_70170_p instanceof ServerWorld
                && !DRILLS.containsKey(body) && !body.func_70090_H() && !body.func_180799_ab()
                && !body.func_184218_aH() && !CombatControlStatusSystem.isMovementRooted(body)
                && hasHeadroom(body);
    }

    public static void cancelOwnedBy(@Nullable ServerPlayerEntity owner, boolean includePartners) {
        if (owner == null || DRILLS.isEmpty()) {
            return;
        }
        // Iterates over a copy because end removes entries from DRILLS while the loop runs.
        for (Map.Entry<LivingEntity, Drill> entry : new ArrayList<>(DRILLS.entrySet())) {
            Drill drill = entry.getValue();
            // Without includePartners only the owner's own drill ends; partner bodies and twins
            // owned by the same player keep going.
            if (drill.owner == owner && (entry.getKey() == owner || includePartners)) {
                end(entry.getKey(), drill);
            }
        }
    }

    public static boolean isOwnerDrilling(@Nullable ServerPlayerEntity owner) {
        Drill drill = owner == null ? null : DRILLS.get(owner);
        // True only when the player is itself the drilling body of a drill it owns.
        return drill != null && drill.owner == owner;
    }

    static float ownedHitDamage(Drill drill) {
        // The owner's four-legs state is read at each hit, so it affects damage even when it
        // changes mid-drill.
        return InuzukaClanJutsu.fangHitDamage(drill.ownedHitDamage, FourLegsTechnique.isActive(drill.owner));
    }

    private static void clearPath(LivingEntity body) {
        // Only mobs have a navigator; players and other living bodies are left alone.
        if (body instanceof MobEntity) {
            ((MobEntity) body).func_70661_as().func_75499_g();
        }
    }

    private static boolean attached(LivingEntity body, Drill drill) {
        // Ownerless drills need the NPC to stay attached to its fight runtime. Owned drills need
        // the owner alive, not removed, in the body's world, not spectating and still connected.
        if (drill.owner == null) {
            return body instanceof ShinobiNpcEntity.CustomEntity
                    && NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity) body);
        }
        ServerPlayerEntity owner = drill.owner;
        return owner.func_70089_S() && !owner.field_70128_L && owner.field_70170_p == body.field_70170_p
                && !owner.func_175149_v() && owner.field_71135_a != null;
    }

    private static void nudgePlayer(ServerPlayerEntity owner, Vector3d motion) {
        // Caps the per-tick step at PLAYER_MAX_STEP.
        Vector3d frame = motion.func_189985_c() > 3.24D
                ? motion.func_72432_b().func_186678_a(PLAYER_MAX_STEP) : motion;
        // The motion is also sent straight to the player's own client, which applies player
        // movement. Motion of 2.5 blocks is cut to 1.8, while 1.5 passes unchanged.
        owner.func_213317_d(frame);
        owner.field_71135_a.func_147359_a(new SEntityVelocityPacket(owner));
        owner.field_70133_I = false;
        // Fall distance is zeroed on every nudge, so a long dive never builds fall damage.
        owner.field_70143_R = 0.0F;
    }

    /** Normalized look direction with its upward pitch capped at {@link #PLAYER_MAX_CLIMB_DEGREES}. */
    public static double[] playerDiveHeading(double lookX, double lookY, double lookZ) {
        double length = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        if (length < 1.0E-6D) {
            // A zero look vector gives a straight-down heading.
            return new double[] { 0.0D, -1.0D, 0.0D };
        }
        double x = lookX / length;
        double y = lookY / length;
        double z = lookZ / length;
        double maxUp = Math.sin(Math.toRadians(PLAYER_MAX_CLIMB_DEGREES));
        // Anything at or below a 20-degree climb, including every downward look, passes through
        // normalized.
        if (y <= maxUp) {
            return new double[] { x, y, z };
        }
        // A steeper climb keeps its compass direction and drops to exactly 20 degrees: sin 20 is
        // about 0.342 and cos 20 about 0.940. A look straight up has no compass direction and
        // becomes (0, 0.342, 0.940), toward +Z.
        double horizontal = Math.sqrt(x * x + z * z);
        double ring = Math.cos(Math.toRadians(PLAYER_MAX_CLIMB_DEGREES));
        double[] clamped;
        if (horizontal < 1.0E-6D) {
            clamped = new double[] { 0.0D, maxUp, ring };
        } else {
            clamped = new double[] { x / horizontal * ring, maxUp, z / horizontal * ring };
        }
        return clamped;
    }

    /** One tick of look-following: the heading turns toward the look by at most the player turn rate. */
    public static double[] followLook(double[] heading, double fromX, double fromY, double fromZ) {
        // The look is capped first, then the heading turns at most 9 degrees toward it; the arc
        // between two capped directions can climb above the cap, so the result is capped again.
        double[] steered = playerDiveHeading(fromX, fromY, fromZ);
        double[] turned = rotateToward3d(heading, steered[0], steered[1], steered[2], PLAYER_TURN_DEGREES_PER_TICK);
        return playerDiveHeading(turned[0], turned[1], turned[2]);
    }

    private static void tickPlayer(ServerPlayerEntity owner, Drill drill, int age, Vector3d moved) {
        // Fall distance is cleared every tick of a player drill, whatever the phase.
        owner.field_70143_R = 0.0F;
        if (drill.phase == Phase.DIVE || drill.phase == Phase.SKID) {
            // A stall is judged on actual movement, not on the commanded motion.
            drill.stalledTicks = moved.func_189985_c() < 0.0144D
                    ? drill.stalledTicks + 1 : 0;
            // The first tick of a dive or skid is never judged. After that, five slow ticks in a
            // row or a horizontal collision ends the drill.
            if (drill.phaseTicks > 1 && (drill.stalledTicks >= PLAYER_STALL_TICKS || owner.field_70123_F)) {
                end(owner, drill);
                return;
            }
        }
        Vector3d look = owner.func_70040_Z();
        switch (drill.phase) {
            case SPIN_UP:
                if (age >= HIDE_BODY_TICK && !drill.hidden) {
                    owner.func_82142_c(true);
                    drill.hidden = true;
                }
                // The player is held still with zero motion until spin-up ends.
                if (age < drill.spinUp) {
                    nudgePlayer(owner, Vector3d.field_186680_a); // hold in place
                    return;
                }
                // Launching toward its own feet keeps the initial arc heading.
                launch(owner, drill, owner.func_213303_ch());
                // The first rise command is measured from the take-off point.
                drill.steerPrev = drill.takeOff;
                break;
            case RISE:
                // After the first rise tick, a block 0.1 above the head or the end of the 8 rise
                // ticks moves the player into the hang.
                if ((drill.phaseTicks > 0 && touching(owner, 0.1D)) || drill.phaseTicks >= RISE_TICKS) {
                    beginApex(owner, drill);
                    // The hang starts from where the rise actually stopped, not from the planned
                    // top.
                    drill.steerPrev = owner.func_213303_ch();
                }
                break;
            case APEX: {
                // While hanging, the dive heading follows the look directly.
                double[] live = playerDiveHeading(look.field_72450_a, look.field_72448_b, look.field_72449_c);
                drill.heading(live);
                if (drill.visual != null && drill.visual.func_70089_S()) {
                    drill.visual.setHeading(live[0], live[1], live[2]);
                }
                // After 16 hang ticks the dive starts along the last look-based heading.
                if (drill.phaseTicks >= PLAYER_HANG_TICKS) {
                    beginDive(owner, drill);
                }
                break;
            }
            case DIVE:
                // From the second dive tick on, touching ground starts the skid; the first tick is
                // skipped because the body may still be on the launch surface.
                if (drill.phaseTicks > 0 && grounded(owner)) {
                    impact(owner, drill);
                    break;
                }
                // A dive that lasts 20 ticks without reaching ground ends in the air, which starts
                // the fall grace in end.
                if (drill.phaseTicks >= PLAYER_MAX_DIVE_TICKS) {
                    end(owner, drill);
                    return;
                }
                // Mid-drill look-following: turn-limited step toward the look.
                drill.heading(followLook(drill.heading(), look.field_72450_a, look.field_72448_b, look.field_72449_c));
                break;
            case SKID:
                if (drill.phaseTicks >= SKID_TICKS) {
                    end(owner, drill);
                    return;
                }
                break;
            // TURN and LEG_TWO are never set for players, so reaching them ends the drill.
            default:
                end(owner, drill);
                return;
        }
        // Stops here if any step above ended the drill.
        if (!DRILLS.containsKey(owner)) {
            return;
        }
        // Counted before the command, so the first rise command already uses tick 1 of the lift
        // curve.
        drill.phaseTicks++;
        Vector3d position = owner.func_213303_ch();
        Vector3d command;
        switch (drill.phase) {
            case RISE: {
                // The command is the waypoint step plus 35% of the gap between the previous
                // waypoint and the player. A 1-block step with the player 0.4 below the previous
                // waypoint gives 1.0 + 0.14 upward.
                int clamped = Math.min(drill.phaseTicks, RISE_TICKS);
                Vector3d target = drill.takeOff.func_72441_c(0.0D, drill.riseHeight * riseLift(clamped), 0.0D);
                // Follow the rise path and close part of the drift from the previous waypoint.
                Vector3d previous = drill.steerPrev == null ? position : drill.steerPrev;
                command = target.func_178788_d(previous)
                        .func_178787_e(previous.func_178788_d(position).func_186678_a(PLAYER_PATH_CORRECTION));
                // The next correction is measured from this waypoint.
                drill.steerPrev = target;
                break;
            }
            case APEX: {
                // Closes 35% of the gap to a point that rises 0.2 blocks over the 16 hang ticks,
                // so the player floats rather than falls.
                double t = Math.min(1.0D, drill.phaseTicks / (double) PLAYER_HANG_TICKS);
                Vector3d target = drill.apex.func_72441_c(0.0D, APEX_FLOAT * t, 0.0D);
                command = target.func_178788_d(position).func_186678_a(PLAYER_PATH_CORRECTION);
                break;
            }
            case DIVE:
                // Same unit heading the look-following set above, at full dive speed.
                command = new Vector3d(drill.headingX, drill.headingY, drill.headingZ).func_186678_a(DIVE_SPEED);
                break;
            case SKID: {
                // Speed eases from 0.9 toward 0.45 blocks per tick: tick 1 gives 0.7875 and tick 4
                // gives 0.45. A small constant downward pull keeps the player on the ground.
                double t = Math.min(drill.phaseTicks, SKID_TICKS) / (double) SKID_TICKS;
                double speed = SKID_START_SPEED + (SKID_END_SPEED - SKID_START_SPEED) * t;
                command = new Vector3d(drill.headingX * speed, -0.08D, drill.headingZ * speed);
                break;
            }
            default:
                command = Vector3d.field_186680_a;
                break;
        }
        drill.lastCommand = command;
        nudgePlayer(owner, command);
        // Outside the rise, the visual faces the travel direction.
        if (drill.visual != null && drill.visual.func_70089_S() && drill.phase != Phase.RISE) {
            drill.visual.setHeading(drill.headingX, drill.headingY, drill.headingZ);
        }
    }

    /** Side offset of a diving twin: starts at {@link #TWIN_OFFSET} and shrinks to zero over the converge ticks. */
    public static double twinOffset(int diveTicks) {
        // Four dive ticks give 1.8 * 0.5 = 0.9; from tick 8 on the twin is in line with the
        // leader.
        return TWIN_OFFSET * Math.max(0.0D, 1.0D - Math.max(0, diveTicks) / (double) TWIN_CONVERGE_TICKS);
    }

    /** Horizontal right-hand axis of a heading; a nearly vertical heading uses the fallback. */
    public static double[] flatRight(double headingX, double headingZ, double[] fallback) {
        // Right-hand axis in Minecraft coordinates: heading (0,1) gives (-1,0). Headings with less
        // than 0.15 of horizontal length return a copy of the fallback.
        double length = Math.sqrt(headingX * headingX + headingZ * headingZ);
        if (length < 0.15D) {
            return fallback.clone();
        }
        return new double[] { -headingZ / length, headingX / length };
    }

    /** Slot beside the leader; while diving it closes in and trails behind along the heading. */
    public static Vector3d twinSlot(Vector3d leaderFeet, double[] heading, double[] right,
                                    int side, boolean airborne, int airTick) {
        // On the ground the slot is always the full 1.8 blocks to the side. In the air it closes
        // in with the leader's dive ticks and also sits 1.2 blocks behind along the full 3-D
        // heading.
        double offset = airborne ? twinOffset(airTick) : TWIN_OFFSET;
        Vector3d slot = leaderFeet.func_72441_c(right[0] * side * offset, 0.0D, right[1] * side * offset);
        return airborne ? slot.func_178786_a(heading[0] * TWIN_TRAIL,
                heading[1] * TWIN_TRAIL, heading[2] * TWIN_TRAIL) : slot;
    }

    /** Starts a partner body that flies beside the leader's drill. */
    public static boolean startTwin(MobEntity body, ServerPlayerEntity leader, int side,
                                    String requirementId, float baseHitDamage) {
        // A twin can only join a leader whose own drill is running and owned by that leader, in
        // the same world.
        Drill lead = leader == null ? null : DRILLS.get(leader);
        if (body == null || lead == null || lead.owner != leader || !body.func_70089_S()
                || DRILLS.containsKey(body) || body.field_70170_p != leader.field_70170_p) {
            return false;
        }
        Vector3d look = leader.func_70040_Z();
        // Built from the leader's look, falling back to +X when the look is nearly vertical.
        double[] right = flatRight(look.field_72450_a, look.field_72449_c, new double[] { 1.0D, 0.0D });
        // A body more than 16 blocks away (squared distance over 256) is moved to its ground-level
        // slot beside the leader.
        if (body.func_70068_e(leader) > 256.0D) {
            // Too far away: teleport into the slot beside the leader if it is free.
            Vector3d target = twinSlot(leader.func_213303_ch(),
                    new double[] { look.field_72450_a, look.field_72448_b, look.field_72449_c }, right, side, false, 0);
            double groundY = AkamaruPupEntity.groundY((ServerWorld) leader.field_70170_p,
                    target.field_72450_a, leader.func_226278_cu_(), target.field_72449_c);
            // The move happens only if the body's box, shifted to the slot column at groundY,
            // collides with nothing; otherwise the twin does not start.
            if (!body.field_70170_p.func_226665_a__(body, body.func_174813_aQ().func_72317_d(
                    target.field_72450_a - body.func_226277_ct_(), groundY - body.func_226278_cu_(),
                    target.field_72449_c - body.func_226281_cx_()))) {
                return false;
            }
            InuzukaStoryVisuals.cloneSmokeAt(body, body.func_213303_ch(), false);
            body.func_70634_a(target.field_72450_a, groundY, target.field_72449_c);
            InuzukaStoryVisuals.cloneSmokeAt(body, body.func_213303_ch(), false);
        }
        // Checked after any teleport, so water, lava and headroom are judged at the body's new
        // place.
        if (!canStartOwned(body)) {
            return false;
        }
        InuzukaStoryVisuals.InuzukaVisualEntity visual = InuzukaStoryVisuals.spawn(
                body, 0, lead.spinUp, MAX_DRILL_TICKS, right[1], -right[0]);
        if (visual == null) {
            return false;
        }
        // No target UUID: the twin follows the leader's drill. Sharing the leader's start and
        // spin-up keeps the two ages in step.
        Drill twin = new Drill(null, lead.start, lead.spinUp, body.field_70138_W,
                body.func_213303_ch(), visual, lead.headingX, lead.headingZ);
        twin.owner = leader;
        twin.leader = leader;
        twin.twinSide = side >= 0 ? 1 : -1;
        twin.rightX = right[0];
        twin.rightZ = right[1];
        twin.requirementId = requirementId;
        twin.ownedHitDamage = Math.max(0.0F, baseHitDamage);
        twin.wasInvisible = body.func_82150_aj();
        DRILLS.put(body, twin);
        clearPath(body);
        return true;
    }

    private static void tickTwin(MobEntity body, Drill drill, int age) {
        ServerPlayerEntity leader = drill.leader;
        Drill leadDrill = DRILLS.get(leader);
        // A twin ends as soon as its leader's drill is gone or no longer owned by that leader.
        if (leadDrill == null || leadDrill.owner != leader) {
            end(body, drill);
            return;
        }
        if (age >= HIDE_BODY_TICK && !drill.hidden) {
            body.func_82142_c(true);
            drill.hidden = true;
        }
        boolean flying = leadDrill.phase == Phase.DIVE || leadDrill.phase == Phase.SKID;
        // While the leader dives or skids the twin uses the leader's drill heading; before that it
        // uses the leader's look with the vertical part removed.
        double[] heading = flying ? leadDrill.heading()
                : new double[] { leader.func_70040_Z().field_72450_a, 0.0D, leader.func_70040_Z().field_72449_c };
        double[] right = flatRight(heading[0], heading[2],
                new double[] { drill.rightX, drill.rightZ });
        drill.rightX = right[0];
        drill.rightZ = right[1];
        // Launches once the leader leaves spin-up. Resetting lastPosition starts the first hit
        // sweep at this point, and the visual rises straight up.
        if (leadDrill.phase != Phase.SPIN_UP && !drill.launched) {
            // Launch together with the leader.
            drill.launched = true;
            drill.lastPosition = body.func_213303_ch();
            body.field_70138_W = DASH_STEP_HEIGHT;
            if (drill.visual != null && drill.visual.func_70089_S()) {
                drill.visual.startRise(0.0D, 1.0D, 0.0D);
            }
        }
        // The twin skips the apex: it switches to its dive when the leader reaches the apex or is
        // already diving or skidding.
        if ((leadDrill.phase == Phase.APEX || flying) && drill.phase != Phase.DIVE && drill.phase != Phase.SKID) {
            // Switch to the dive once the leader reaches the apex.
            drill.phase = Phase.DIVE;
            drill.phaseTicks = 0;
            if (drill.visual != null && drill.visual.func_70089_S()) {
                drill.visual.startDive(heading[0], heading[1], heading[2]);
            }
        } else if (leadDrill.phase == Phase.RISE && drill.phase == Phase.SPIN_UP) {
            drill.phase = Phase.RISE;
        }
        // Once landed, the twin skids for 4 ticks under steer and then ends, whatever the leader
        // is doing.
        if (drill.phase == Phase.SKID) {
            if (drill.phaseTicks >= SKID_TICKS) {
                end(body, drill);
                return;
            }
            drill.phaseTicks++;
            steer(body, drill);
            return;
        }
        // The twin can land only while the leader is still diving, and not in its first two dive
        // ticks.
        if (flying && leadDrill.phase == Phase.DIVE && drill.phase == Phase.DIVE
                && drill.phaseTicks > 1 && grounded(body)) {
            drill.heading(heading);
            impact(body, drill);
            drill.phaseTicks++;
            steer(body, drill);
            return;
        }
        drill.heading(heading);
        Vector3d slot = twinSlot(leader.func_213303_ch(), heading, right, drill.twinSide,
                flying, flying ? leadDrill.phaseTicks : 0);
        // On the ground or rising, the slot height is the leader's feet once the leader has
        // launched, and the twin's own feet before that.
        if (!flying) {
            slot = new Vector3d(slot.field_72450_a,
                    leadDrill.launched ? leader.func_226278_cu_() : body.func_226278_cu_(), slot.field_72449_c);
        }
        // Adding the leader's dive motion keeps the twin at pace. A 1-block gap gives 0.6 plus
        // 1.35 along the heading, and anything past 2.2 blocks is scaled down to 2.2.
        Vector3d predicted = leadDrill.phase == Phase.DIVE
                ? new Vector3d(heading[0], heading[1], heading[2]).func_186678_a(DIVE_SPEED) : Vector3d.field_186680_a;
        Vector3d command = slot.func_178788_d(body.func_213303_ch()).func_186678_a(TWIN_CATCH).func_178787_e(predicted);
        if (command.func_189985_c() > TWIN_MAX_STEP * TWIN_MAX_STEP) {
            command = command.func_72432_b().func_186678_a(TWIN_MAX_STEP);
        }
        // Before launch the twin may slide sideways into its slot but never gets upward motion.
        if (!drill.launched) {
            command = new Vector3d(command.field_72450_a, Math.min(0.0D, body.func_213322_ci().field_72448_b),
                    command.field_72449_c);
        }
        clearPath(body);
        body.func_213317_d(command);
        drill.lastCommand = command;
        body.field_70133_I = true;
        if (drill.launched) {
            body.field_70160_al = true;
        }
        body.field_70143_R = 0.0F;
        drill.phaseTicks++;
        if (drill.visual != null && drill.visual.func_70089_S() && drill.launched && leadDrill.phase != Phase.RISE) {
            drill.visual.setHeading(heading[0], heading[1], heading[2]);
        }
    }

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity body = event.getEntityLiving();
        // Drills run only on the server, which also lets tick cast the world to ServerWorld. The
        // client check comes before DRILLS is read, so the client thread never purges its weak keys.
        if (body == null || body.field_70170_p == null || body.field_70170_p.field_72995_K || DRILLS.isEmpty()) {
            return;
        }
        Drill drill = DRILLS.get(body);
        if (drill != null) {
            tick(body, drill);
        }
    }

    private static void tick(LivingEntity body, Drill drill) {
        ServerWorld world = (ServerWorld) body.field_70170_p;
        // Ticks since creation, used for the spin-up, the hide tick and the MAX_DRILL_TICKS limit.
        int age = (int) (world.func_82737_E() - drill.start);
        // The target is looked up again each tick; a dead target, or one in another world, is
        // treated as absent.
        Entity targetEntity = drill.target == null ? null : world.func_217461_a(drill.target);
        LivingEntity target = targetEntity instanceof LivingEntity && targetEntity.func_70089_S()
                && targetEntity.field_70170_p == world ? (LivingEntity) targetEntity : null;
        boolean player = body instanceof ServerPlayerEntity;
        // Death, removal, losing the owner or fight runtime, a stagger, rooting, water, lava or an
        // age past 70 ticks all end the drill before it moves.
        if (!body.func_70089_S() || body.field_70128_L || !attached(body, drill) || drill.staggered
                || CombatControlStatusSystem.isMovementRooted(body) || body.func_70090_H()
                || body.func_180799_ab() || age > MAX_DRILL_TICKS) {
            end(body, drill);
            return;
        }
        Vector3d position = body.func_213303_ch();
        // Hits are swept along the actual movement since the last tick, before the movement delta
        // and lastPosition are updated.
        if (drill.launched) {
            sweepHits(body, drill, target, drill.lastPosition, position);
        }
        Vector3d delta = position.func_178788_d(drill.lastPosition);
        drill.lastPosition = position;
        if (!DRILLS.containsKey(body)) {
            return; // the drill may have ended during the sweep
        }
        if (player) {
            tickPlayer((ServerPlayerEntity) body, drill, age, delta);
            return;
        }
        // A body with a leader follows its leader; other owned non-player bodies fall through to
        // the normal phase logic below.
        if (drill.leader != null && body instanceof MobEntity) {
            tickTwin((MobEntity) body, drill, age);
            return;
        }

        // Stalls are only counted while motion is being driven toward a course; apex and turn
        // ticks may barely move. Three ticks in a row under 0.12 blocks of movement (squared
        // length below 0.0144) end the drill.
        boolean commandedMotion = drill.launched && drill.phase != Phase.TURN && drill.phase != Phase.APEX;
        drill.stalledTicks = commandedMotion && delta.func_189985_c() < 0.0144D
                ? drill.stalledTicks + 1 : 0;
        if (drill.stalledTicks >= STALL_TICKS) {
            end(body, drill);
            return;
        }
        // A horizontal collision, or a tick that moved far less than commanded, counts as hitting
        // a wall.
        boolean collided = drill.launched && (body.field_70123_F || wallStopped(drill.lastCommand, delta));

        switch (drill.phase) {
            case SPIN_UP:
                if (age >= HIDE_BODY_TICK && !drill.hidden) {
                    body.func_82142_c(true);
                    drill.hidden = true;
                }
                // An aim-point-free drill whose target has vanished during spin-up simply ends.
                if (target == null && drill.aimPoint == null) {
                    end(body, drill);
                    return;
                }
                Vector3d aim = target != null ? target.func_213303_ch() : drill.aimPoint;
                if (!player) {
                    faceToward(body, aim);
                }
                if (age < drill.spinUp) {
                    clearPath(body);
                    // Horizontal motion is zeroed during spin-up, while any downward motion is
                    // kept so the body does not hang in the air.
                    body.func_213293_j(0.0D, Math.min(0.0D, body.func_213322_ci().field_72448_b), 0.0D);
                    return;
                }
                launch(body, drill, aim);
                break;
            case RISE:
                // Hitting a ceiling after the first rise tick, or finishing the 8 rise ticks,
                // moves the drill into the apex.
                if ((drill.phaseTicks > 0 && touching(body, 0.1D)) || drill.phaseTicks >= RISE_TICKS) {
                    beginApex(body, drill);
                }
                break;
            case APEX:
                // The dive heading is re-aimed on every apex tick, and the dive keeps the last
                // aim.
                if (target != null) {
                    aimDive(body, drill, target.func_213303_ch(), target.func_213302_cg(), target.func_213322_ci());
                } else if (drill.aimPoint != null) {
                    aimDive(body, drill, drill.aimPoint, 0.0D, Vector3d.field_186680_a);
                }
                if (drill.phaseTicks >= APEX_TICKS) {
                    beginDive(body, drill);
                }
                break;
            case DIVE:
                if (drill.phaseTicks > 0 && grounded(body)) {
                    impact(body, drill);
                    break;
                }
                // The first wall in a dive becomes an air turn; a second one, after the turn is
                // used, ends the drill.
                if (collided) {
                    if (drill.turnUsed) {
                        end(body, drill);
                        return;
                    }
                    beginTurn(drill, true);
                    break;
                }
                if (target != null && !drill.turnUsed && drill.phaseTicks >= 1) {
                    // Lead the target by a bounded look-ahead and turn early on a clear miss.
                    Vector3d lead = centre(target).func_178788_d(centre(body));
                    double[] dive = drill.heading();
                    // The look-ahead is the target's distance ahead along the dive divided by dive
                    // speed, capped at 4 ticks: 4.05 blocks ahead gives 3 ticks, and 10 blocks
                    // gives 4.
                    double window = Math.min(LEAD_TICKS,
                            Math.max(0.0D, ahead(dive, lead.field_72450_a, lead.field_72448_b, lead.field_72449_c))
                                    / DIVE_SPEED);
                    lead = lead.func_72441_c(target.func_213322_ci().field_72450_a * window, 0.0D,
                            target.func_213322_ci().field_72449_c * window);
                    if (shouldTurnEarly(ahead(dive, lead.field_72450_a, lead.field_72448_b, lead.field_72449_c),
                            lateral(dive, lead.field_72450_a, lead.field_72448_b, lead.field_72449_c), false, false)) {
                        beginTurn(drill, true);
                        break;
                    }
                }
                if (drill.phaseTicks >= MAX_DIVE_TICKS) {
                    end(body, drill);
                    return;
                }
                break;
            case SKID:
                // At a wall or after 4 skid ticks, a living target allows one ground turn: always
                // after a wall, otherwise only when shouldTurnBack agrees. Any other case ends the
                // drill.
                if (collided || drill.phaseTicks >= SKID_TICKS) {
                    if (target != null && ((collided && !drill.turnUsed) || shouldTurnBack(
                            drill.turnUsed, flatDistance(body, target),
                            target.func_226278_cu_() - body.func_226278_cu_()))) {
                        beginTurn(drill, false);
                        break;
                    }
                    end(body, drill);
                    return;
                }
                break;
            case TURN:
                if (drill.airTurn) {
                    if (grounded(body)) {
                        impact(body, drill);
                        break;
                    }
                    if (target != null) {
                        Vector3d lead = centre(target).func_178788_d(centre(body));
                        // The air turn swings up to 75 degrees per tick toward the target's
                        // centre, and diveDirection then clamps the pitch back to 30..75 degrees
                        // downward.
                        double[] turned = rotateToward3d(drill.heading(), lead.field_72450_a,
                                lead.field_72448_b, lead.field_72449_c, TURN_DEGREES_PER_TICK);
                        drill.heading(diveDirection(turned[0], turned[1], turned[2], drill.headingX, drill.headingZ));
                    }
                } else if (target != null) {
                    // A ground turn rotates only the flat heading and keeps it level.
                    double[] turned = rotateToward(drill.headingX, drill.headingZ,
                            target.func_226277_ct_() - body.func_226277_ct_(),
                            target.func_226281_cx_() - body.func_226281_cx_(), TURN_DEGREES_PER_TICK);
                    drill.headingX = turned[0];
                    drill.headingY = 0.0D;
                    drill.headingZ = turned[1];
                }
                if (--drill.turnTicks <= 0) {
                    // A new leg may hit each target again, up to the per-target cap.
                    drill.passHits.clear();
                    drill.phaseTicks = 0;
                    // An air turn goes back into the dive, where turnUsed now blocks any further
                    // turn; a ground turn starts LEG_TWO.
                    drill.phase = drill.airTurn ? Phase.DIVE : Phase.LEG_TWO;
                }
                break;
            case LEG_TWO:
                // The second leg ends at the first wall or after 9 ticks.
                if (collided || drill.phaseTicks >= LEG_TWO_TICKS) {
                    end(body, drill);
                    return;
                }
                break;
            default:
                break;
        }
        if (!DRILLS.containsKey(body)) {
            return;
        }
        // Counted before steering, so each phase's first steer already sees tick 1.
        drill.phaseTicks++;
        steer(body, drill);
    }

    private static void launch(LivingEntity body, Drill drill, Vector3d target) {
        double dx = target.field_72450_a - body.func_226277_ct_();
        double dz = target.field_72449_c - body.func_226281_cx_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // A target straight above or below keeps the previous arc and uses distance 1 for the run.
        if (distance < 0.001D) {
            dx = drill.arcX;
            dz = drill.arcZ;
            distance = 1.0D;
        }
        drill.arcX = dx / distance;
        drill.arcZ = dz / distance;
        drill.takeOff = body.func_213303_ch();
        drill.riseRun = apexRun(distance);
        // Target height anchors the apex, so higher ground lengthens the climb.
        drill.riseHeight = Math.max(body.func_226278_cu_(), target.field_72448_b) + APEX_HEIGHT - body.func_226278_cu_();
        // Initial rise direction from the path's slope at take-off.
        double rise = 2.0D * drill.riseHeight / RISE_TICKS;
        // The rise curve's slope at take-off is twice its height per tick. Distance 10 over level
        // ground gives 5.70 / 8 = 0.71 across and 2 * 5.5 / 8 = 1.375 up, normalized to about
        // (0.46, 0.89).
        double[] direction = normalized(drill.arcX * drill.riseRun / RISE_TICKS, rise,
                drill.arcZ * drill.riseRun / RISE_TICKS);
        drill.heading(direction);
        drill.phase = Phase.RISE;
        drill.phaseTicks = 0;
        drill.launched = true;
        // Resetting lastPosition starts the first hit sweep at the take-off point.
        drill.lastPosition = body.func_213303_ch();
        body.field_70138_W = DASH_STEP_HEIGHT;
        if (drill.visual != null && drill.visual.func_70089_S()) {
            drill.visual.startRise(direction[0], direction[1], direction[2]);
        }
        Vector3d feet = body.func_213303_ch();
        Vector3d center = centre(body);
        // Seeds the bursts from the entity id and start time, so the same drill always gets the
        // same seed.
        int seed = body.func_145782_y() * 31 + (int) drill.start;
        InuzukaStoryVisuals.burstFor(body, 53, feet.func_72441_c(0.0D, 0.05D, 0.0D), UP, 1.30F, 4, seed);
        InuzukaStoryVisuals.burstFor(body, 4, center, new Vector3d(direction[0], direction[1], direction[2]),
                1.0F, 0, seed + 1);
        InuzukaStoryVisuals.playFor(body, InuzukaStoryVisuals.inuzukaSound("fang_over_fang_launch"),
                center, 1.0F, 0.96F + body.func_70681_au().nextFloat() * 0.08F);
    }

    private static void beginApex(LivingEntity body, Drill drill) {
        drill.apex = body.func_213303_ch();
        drill.phase = Phase.APEX;
        drill.phaseTicks = 0;
        // The heading is levelled along the arc until aimDive, if run, points it downward.
        double[] level = { drill.arcX, 0.0D, drill.arcZ };
        drill.heading(level);
        if (drill.visual != null && drill.visual.func_70089_S()) {
            drill.visual.startDive(level[0], level[1], level[2]);
        }
    }

    private static void aimDive(LivingEntity body, Drill drill, Vector3d target, double targetHeight,
                                Vector3d targetVelocity) {
        // Aim at mid-body and lead a moving target by a bounded look-ahead.
        Vector3d aim = target.func_72441_c(0.0D, (targetHeight - body.func_213302_cg()) * 0.5D, 0.0D);
        Vector3d toTarget = aim.func_178788_d(body.func_213303_ch());
        // The lead is the straight-line distance divided by dive speed, capped at 4 ticks: 2.7
        // blocks gives 2 ticks of target velocity.
        double eta = Math.min(LEAD_TICKS, toTarget.func_72433_c() / DIVE_SPEED);
        toTarget = toTarget.func_72441_c(targetVelocity.field_72450_a * eta, 0.0D, targetVelocity.field_72449_c * eta);
        double[] dive = diveDirection(toTarget.field_72450_a, toTarget.field_72448_b, toTarget.field_72449_c,
                drill.arcX, drill.arcZ);
        drill.heading(dive);
        if (drill.visual != null && drill.visual.func_70089_S()) {
            drill.visual.setHeading(dive[0], dive[1], dive[2]);
        }
    }

    private static void beginDive(LivingEntity body, Drill drill) {
        drill.phase = Phase.DIVE;
        drill.phaseTicks = 0;
        Vector3d center = centre(body);
        InuzukaStoryVisuals.playFor(body, InuzukaStoryVisuals.inuzukaSound("fang_over_fang_dive"),
                center, 1.0F, 0.96F + body.func_70681_au().nextFloat() * 0.08F);
    }

    private static void impact(LivingEntity body, Drill drill) {
        // The dive heading is flattened for the skid: (0.6, -0.8, 0) becomes (1, 0, 0), and a
        // straight-down heading uses the arc instead.
        double length = Math.sqrt(drill.headingX * drill.headingX + drill.headingZ * drill.headingZ);
        if (length < 0.001D) {
            drill.headingX = drill.arcX;
            drill.headingZ = drill.arcZ;
        } else {
            drill.headingX /= length;
            drill.headingZ /= length;
        }
        drill.headingY = 0.0D;
        drill.phase = Phase.SKID;
        drill.phaseTicks = 0;
        // Cleared so that a landing during an air turn leaves the drill with a normal skid and a
        // ground turn later.
        drill.airTurn = false;
        if (drill.visual != null && drill.visual.func_70089_S()) {
            drill.visual.startGround(drill.headingX, drill.headingZ);
        }
        Vector3d feet = body.func_213303_ch();
        int seed = body.func_145782_y() * 37 + body.field_70173_aa;
        InuzukaStoryVisuals.burstFor(body, 53, feet.func_72441_c(0.0D, 0.12D, 0.0D), UP, 1.80F, 5, seed);
        InuzukaStoryVisuals.burstFor(body, 13, feet.func_72441_c(0.0D, 0.05D, 0.0D), UP, 0.75F, 0, seed + 1);
        InuzukaStoryVisuals.playFor(body, InuzukaStoryVisuals.inuzukaSound("fang_over_fang_impact"),
                feet, 1.2F, 0.95F + body.func_70681_au().nextFloat() * 0.08F);
        // Each viewer near the body gets a camera shake centred on the impact point.
        for (ServerPlayerEntity nearby : InuzukaStoryVisuals.viewers(body)) {
            JutsuCameraShake.sendTo(body.field_70170_p, nearby, feet, 10.0D, 0.55F, 8, seed);
        }
    }

    private static void beginTurn(Drill drill, boolean air) {
        // Marks the single turn as used as soon as it starts, whichever kind it is.
        drill.turnUsed = true;
        drill.airTurn = air;
        drill.phase = Phase.TURN;
        drill.turnTicks = TURN_TICKS;
    }

    private static void steer(LivingEntity body, Drill drill) {
        Vector3d position = body.func_213303_ch();
        Vector3d command;
        switch (drill.phase) {
            case RISE: {
                int clamped = Math.min(drill.phaseTicks, RISE_TICKS);
                Vector3d target = drill.takeOff.func_72441_c(
                        drill.arcX * drill.riseRun * riseAdvance(clamped),
                        drill.riseHeight * riseLift(clamped),
                        drill.arcZ * drill.riseRun * riseAdvance(clamped));
                // The motion is the full gap to this tick's waypoint, so the body is pulled onto
                // the planned curve every tick instead of drifting from it.
                command = target.func_178788_d(position);
                break;
            }
            case APEX: {
                // Smoothstep over 3 ticks moves the body up to 0.5 blocks along the arc and 0.2 up
                // from where the rise ended.
                double t = smooth(Math.min(drill.phaseTicks, APEX_TICKS) / (double) APEX_TICKS);
                Vector3d target = drill.apex.func_72441_c(drill.arcX * APEX_DRIFT * t,
                        APEX_FLOAT * t, drill.arcZ * APEX_DRIFT * t);
                command = target.func_178788_d(position);
                break;
            }
            case DIVE:
                command = new Vector3d(drill.headingX, drill.headingY, drill.headingZ).func_186678_a(DIVE_SPEED);
                break;
            case SKID: {
                double t = Math.min(drill.phaseTicks, SKID_TICKS) / (double) SKID_TICKS;
                double speed = SKID_START_SPEED + (SKID_END_SPEED - SKID_START_SPEED) * t;
                // Skid and ground motion keep any downward vertical speed but never add upward
                // speed.
                command = new Vector3d(drill.headingX * speed, Math.min(body.func_213322_ci().field_72448_b, 0.0D),
                        drill.headingZ * speed);
                break;
            }
            case TURN:
                if (drill.airTurn) {
                    // An air turn moves along the turning heading at a fixed 0.6075 blocks per
                    // tick, slower than the dive.
                    command = new Vector3d(drill.headingX, drill.headingY, drill.headingZ)
                            .func_186678_a(0.6075D);
                } else {
                    command = new Vector3d(drill.headingX * LEG_TWO_SPEED * TURN_SPEED_FACTOR,
                            Math.min(body.func_213322_ci().field_72448_b, 0.0D),
                            drill.headingZ * LEG_TWO_SPEED * TURN_SPEED_FACTOR);
                }
                break;
            case LEG_TWO:
                command = new Vector3d(drill.headingX * LEG_TWO_SPEED, Math.min(body.func_213322_ci().field_72448_b, 0.0D),
                        drill.headingZ * LEG_TWO_SPEED);
                break;
            default:
                // Spin-up gets no motion from steer; tick already held the body in place.
                return;
        }
        clearPath(body);
        body.func_213317_d(command);
        drill.lastCommand = command;
        body.field_70133_I = true;
        if (drill.airborne()) {
            body.field_70160_al = true;
        }
        body.field_70143_R = 0.0F;
        // The body faces the heading, or the arc when the heading has no horizontal part.
        double visualX = Math.abs(drill.headingX) + Math.abs(drill.headingZ) > 0.001D
                ? drill.headingX : drill.arcX;
        double visualZ = Math.abs(drill.headingX) + Math.abs(drill.headingZ) > 0.001D
                ? drill.headingZ : drill.arcZ;
        // Yaw 0 faces +Z: heading (0, 1) gives atan2 of 90 degrees, minus 90.
        float yaw = (float) (MathHelper.func_181159_b(visualZ, visualX) * (180.0D / Math.PI)) - 90.0F;
        body.field_70177_z = yaw;
        body.field_70759_as = yaw;
        body.field_70761_aq = yaw;
        if (drill.visual != null && drill.visual.func_70089_S() && drill.phase != Phase.RISE) {
            drill.visual.setHeading(drill.headingX, drill.headingY, drill.headingZ);
        }
    }

    private static void sweepHits(LivingEntity body, Drill drill, @Nullable LivingEntity target,
                                  Vector3d previous, Vector3d current) {
        // The sweep runs along the body's mid-height line.
        double halfHeight = body.func_213302_cg() * 0.5D;
        Vector3d from = previous.func_72441_c(0.0D, halfHeight, 0.0D);
        Vector3d to = current.func_72441_c(0.0D, halfHeight, 0.0D);
        // A broad box around the whole segment, 2.45 blocks wider on each side, collects
        // candidates; sweepReaches then does the exact test.
        AxisAlignedBB area = new AxisAlignedBB(
                from.field_72450_a, from.field_72448_b, from.field_72449_c,
                to.field_72450_a, to.field_72448_b, to.field_72449_c)
                .func_72314_b(2.45D, halfHeight + 1.5D, 2.45D);
        List<LivingEntity> candidates = body.field_70170_p.func_175647_a(LivingEntity.class, area,
                candidate -> candidate != body && candidate.func_70089_S());
        for (LivingEntity candidate : candidates) {
            // Stops as soon as an earlier hit in this loop has ended the drill.
            if (!DRILLS.containsKey(body)) {
                return;
            }
            if (!sweepReaches(from, to, candidate.func_213303_ch(),
                    candidate.func_213302_cg(), candidate.func_213311_cf())) {
                continue;
            }
            // Ownerless drills come only from start, so their body is always an NPC CustomEntity
            // and this cast holds.
            if (drill.owner != null
                    ? !isOwnedDrillTarget(drill.owner, body, candidate)
                    : !isDrillTarget((ShinobiNpcEntity.CustomEntity) body, candidate, target)) {
                continue;
            }
            UUID id = candidate.func_110124_au();
            Integer used = drill.hits.get(id);
            if (drill.passHits.contains(id) || (used != null && used >= MAX_HITS_PER_TARGET)) {
                continue;
            }
            // The victim is marked for this leg before the hit, so a refused hit is not tried
            // again until the next leg.
            drill.passHits.add(id);
            // Only landed hits count toward the per-target cap.
            if (hit(body, drill, candidate)) {
                drill.hits.put(id, used == null ? 1 : used + 1);
            }
        }
    }

    private static boolean isDrillTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity candidate,
                                         @Nullable LivingEntity target) {
        // A true result means an ally and is never hit. A false result, the chosen target or any
        // non-spectator player counts as hostile; a null relationship for anyone else is not
        // hostile.
        Boolean relationship = NpcEncounterAlliance.resolve(npc, candidate);
        if (Boolean.TRUE.equals(relationship)) {
            return false;
        }
        boolean hostile = candidate == target
                || (candidate instanceof PlayerEntity && !candidate.func_175149_v())
                || Boolean.FALSE.equals(relationship);
        return hostile && JutsuRadialCombat.canAffectHostileTarget(npc, candidate)
                && YamatoWoodClonePassiveSystem.isLegalHostileImpact(npc, candidate);
    }

    private static boolean isOwnedDrillTarget(ServerPlayerEntity owner, LivingEntity body,
                                              LivingEntity candidate) {
        // Never the owner, the drilling body itself or one of the owner's partners; everything
        // else is decided by the partner combat rules.
        return candidate != owner && candidate != body && !InuzukaPartnerCombat.isPartnerOf(owner, candidate)
                && InuzukaPartnerCombat.legalFor(owner, candidate);
    }

    private static boolean hit(LivingEntity body, Drill drill, LivingEntity victim) {
        int hurtTime = victim.field_70172_ad;
        // Clearing the victim's hurt-resistance time lets a drill hit land even right after other
        // damage.
        victim.field_70172_ad = 0;
        applyingDrillHit = true;
        boolean applied;
        try {
            if (drill.owner != null) {
                applied = ShinobiDamageFeedbackAttribution.attack(body, victim,
                        ElementalJutsuDamage.forRequirement(drill.requirementId, drill.owner),
                        ownedHitDamage(drill));
            } else {
                ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) body;
                applied = ShinobiDamageFeedbackAttribution.attack(body, victim,
                        DamageSource.func_76358_a(body), hitDamage(NpcJutsuCaster.levelScale(npc)));
            }
        } finally {
            applyingDrillHit = false;
        }
        if (!applied) {
            // A refused attack leaves the victim's hurt time as it was.
            victim.field_70172_ad = hurtTime;
            return false;
        }
        // Knockback pushes along the flat travel direction, or the arc during a vertical heading:
        // 1.05 horizontally and 0.38 up.
        double forwardX = drill.headingX;
        double forwardZ = drill.headingZ;
        double length = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);
        if (length < 0.001D) {
            forwardX = drill.arcX;
            forwardZ = drill.arcZ;
            length = 1.0D;
        }
        victim.func_70024_g((forwardX / length) * KNOCKBACK_HORIZONTAL, KNOCKBACK_UP,
                (forwardZ / length) * KNOCKBACK_HORIZONTAL);
        victim.field_70133_I = true;
        // The hit burst is placed at 55% of the victim's height and points along the drill
        // heading.
        Vector3d center = victim.func_213303_ch().func_72441_c(0.0D, victim.func_213302_cg() * 0.55D, 0.0D);
        Vector3d direction = new Vector3d(drill.headingX, drill.headingY, drill.headingZ);
        if (direction.func_189985_c() < 1.0E-6D) {
            direction = new Vector3d(drill.arcX, 0.0D, drill.arcZ);
        }
        InuzukaStoryVisuals.burstFor(body, 57, center, direction.func_72432_b(), 0.85F, 4,
                victim.func_145782_y() * 31 + body.field_70173_aa);
        InuzukaStoryVisuals.playFor(body, InuzukaStoryVisuals.inuzukaSound("fang_over_fang_hit"),
                center, 1.0F, 0.94F + body.func_70681_au().nextFloat() * 0.12F);
        return true;
    }

    private static void end(LivingEntity body, Drill drill) {
        // Removed first, so every containsKey check after a step that called end sees that the
        // drill has stopped.
        DRILLS.remove(body);
        if (drill.owner != null) {
            // An owned body gets back its earlier invisibility; an NPC body is made visible.
            if (drill.hidden) {
                body.func_82142_c(drill.wasInvisible);
            }
        } else if (drill.hidden) {
            body.func_82142_c(false);
        }
        body.field_70138_W = drill.stepHeight;
        if (drill.launched) {
            Vector3d velocity = body.func_213322_ci();
            // Horizontal speed is cut to a quarter and any upward speed is removed: (2, 0.5, 1)
            // becomes (0.5, 0, 0.25).
            body.func_213293_j(velocity.field_72450_a * 0.25D, Math.min(0.0D, velocity.field_72448_b),
                    velocity.field_72449_c * 0.25D);
            body.field_70133_I = true;
            body.field_70143_R = 0.0F;
            if (!grounded(body)) {
                // A drill that stops off the ground gives 60 ticks of fall immunity from now.
                FALL_GRACE.put(body, body.field_70170_p.func_82737_E() + FALL_GRACE_TICKS);
            }
            // Landing dust only when the body is on the ground.
            if (body.func_70089_S() && !body.field_70128_L && grounded(body)) {
                InuzukaStoryVisuals.burstFor(body, 57, body.func_213303_ch().func_72441_c(0.0D, 0.25D, 0.0D),
                        flatHeading(drill), 0.50F, 4, body.func_145782_y() * 17 + body.field_70173_aa);
            }
        }
        if (drill.visual != null && drill.visual.func_70089_S()) {
            drill.visual.beginFade();
        }
        if (body instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) body;
            // Every ended NPC drill leaves at least RECOVERY_TICKS of cast cooldown.
            npc.setCastCooldown(Math.max(npc.getCastCooldown(), RECOVERY_TICKS));
        }
        // Only the owner's own drill reports its end, not drills of partners or twins.
        if (drill.owner != null && body == drill.owner) {
            InuzukaClanJutsu.onOwnerDrillEnded(drill.owner);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // A drilling body deals damage only through its drill hits.
        if (DRILLS.isEmpty() || applyingDrillHit || event.getSource() == null) {
            return;
        }
        // Checks the immediate source entity, so attacks whose immediate source is a drilling
        // living body are cancelled.
        Entity source = event.getSource().func_76364_f();
        if (source instanceof LivingEntity && DRILLS.containsKey(source)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Lowest priority sees the final amount after other handlers; cancelled or zero damage is
        // ignored.
        if (DRILLS.isEmpty() || event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        Drill drill = DRILLS.get(event.getEntityLiving());
        if (drill == null) {
            return;
        }
        drill.damageTaken += event.getAmount();
        // A body with 40 max health is staggered once its drill has taken 3.2 damage in total;
        // tick ends the drill on the next update.
        if (drill.damageTaken >= event.getEntityLiving().func_110138_aP() * STAGGER_FRACTION) {
            drill.staggered = true;
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        LivingEntity body = event.getEntityLiving();
        if (body == null || body.field_70170_p == null || body.field_70170_p.field_72995_K) {
            return;
        }
        // No fall damage while a drill is active.
        if (DRILLS.isEmpty() == false && DRILLS.containsKey(body)) {
            event.setCanceled(true);
            return;
        }
        // A drill that ended in the air keeps fall immunity for a short grace period.
        if (FALL_GRACE.isEmpty()) {
            return;
        }
        // The grace entry is removed on the first fall the body takes, so it covers at most one
        // landing and disappears even if it has expired.
        Long until = FALL_GRACE.remove(body);
        if (until != null && body.field_70170_p.func_82737_E() <= until) {
            event.setCanceled(true);
        }
    }

    static boolean grounded(LivingEntity body) {
        // Counts as grounded when the game's on-ground flag is set or the box moved 0.1 down would
        // collide.
        return body.func_233570_aj_() || touching(body, -0.1D);
    }

    static boolean touching(LivingEntity body, double probe) {
        // True when the box shifted by probe collides: a negative probe tests the floor and a
        // positive one the ceiling.
        return !body.field_70170_p.func_226665_a__(body, body.func_174813_aQ().func_72317_d(0.0D, probe, 0.0D));
    }

    public static boolean wallStopped(Vector3d commanded, Vector3d actual) {
        double commandedFlat = commanded.field_72450_a * commanded.field_72450_a
                + commanded.field_72449_c * commanded.field_72449_c;
        double actualFlat = actual.field_72450_a * actual.field_72450_a + actual.field_72449_c * actual.field_72449_c;
        // Only horizontal motion is compared.
        return commandedFlat > 0.09D && actualFlat < commandedFlat * 0.35D * 0.35D;
    }

    private static Vector3d flatHeading(Drill drill) {
        // Unit horizontal heading for the landing dust, using the arc when the heading is
        // vertical.
        double length = Math.sqrt(drill.headingX * drill.headingX + drill.headingZ * drill.headingZ);
        if (length < 0.001D) {
            return new Vector3d(drill.arcX, 0.0D, drill.arcZ);
        }
        return new Vector3d(drill.headingX / length, 0.0D, drill.headingZ / length);
    }

    private static Vector3d centre(Entity entity) {
        return entity.func_213303_ch().func_72441_c(0.0D, entity.func_213302_cg() * 0.5D, 0.0D);
    }

    private static double[] normalized(double x, double y, double z) {
        // Length floored at 1e-6, so a zero vector stays zero instead of dividing by zero.
        double length = Math.max(1.0E-6D, Math.sqrt(x * x + y * y + z * z));
        return new double[] { x / length, y / length, z / length };
    }

    private static double smooth(double value) {
        double t = MathHelper.func_151237_a(value, 0.0D, 1.0D);
        // Smoothstep: 0.5 maps to 0.5, and one third maps to about 0.259.
        return t * t * (3.0D - 2.0D * t);
    }

    private static double flatDistance(Entity first, Entity second) {
        double dx = second.func_226277_ct_() - first.func_226277_ct_();
        double dz = second.func_226281_cx_() - first.func_226281_cx_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static void faceToward(LivingEntity body, Vector3d target) {
        // Same yaw formula as steer, but toward a point; body, head and render yaw are all set, so
        // the body faces the aim during spin-up.
        float yaw = (float) (MathHelper.func_181159_b(target.field_72449_c - body.func_226281_cx_(),
                target.field_72450_a - body.func_226277_ct_()) * (180.0D / Math.PI)) - 90.0F;
        body.field_70177_z = yaw;
        body.field_70759_as = yaw;
        body.field_70761_aq = yaw;
    }
}
