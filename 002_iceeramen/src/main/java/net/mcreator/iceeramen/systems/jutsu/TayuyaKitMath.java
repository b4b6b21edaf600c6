package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.math.MathHelper;

/**
 * Pure math helpers for the Tayuya kit: snare timing, wind cancelling, cursed-seal stages,
 * cover selection and the flute-playing arm rig.
 */
public final class TayuyaKitMath {
    public static final String PHANTOM_SOUND_CHAINS_ID = "npc_phantom_sound_chains";
    public static final String CURSED_SEAL_RELEASE_ID = "npc_cursed_seal_release";
    public static final String CURSED_SEAL_RESILIENCE_ID = "npc_cursed_seal_resilience";
    public static final String HIDE_AND_PLAY_ID = "npc_hide_and_play";
    public static final String FLUTE_STRIKE_ID = "npc_flute_strike";

    // -------------------------------------------------------------------- snare combo
    // Length of a phrase window.
    public static final int PHRASE_TICKS = 40;
    // Reach of the snare; the cracked state scales it by CRACKED_RADIUS_FACTOR.
    public static final double CATCH_RADIUS = 30.0;

    // Hold window bounds: holdTicks scales between them by the contest multiplier.
    public static final int HOLD_MIN_TICKS = 60;
    public static final int HOLD_MAX_TICKS = 80;
    public static final int PRESS_MIN = 2;
    public static final int PRESS_MAX = 6;
    public static final int COOLDOWN_TICKS = 240;

    // A wind jutsu cast within this range and aim cone cancels the snare.
    public static final double WIND_RANGE = 34.0;
    public static final double WIND_AIM_DEGREES = 40.0;

    // Damage shortens the running window: 10 flat ticks plus 3 ticks per % of max health,
    // clamped to [SHORTEN_FLAT_TICKS, SHORTEN_MAX_TICKS].
    public static final int SHORTEN_FLAT_TICKS = 10;
    public static final double SHORTEN_TICKS_PER_PERCENT = 3.0;
    public static final int SHORTEN_MAX_TICKS = 30;

    // A hit that does at least this much damage breaks the phrase.
    public static final float PHRASE_BREAK_MIN_DAMAGE = 0.5F;

    // -------------------------------------------------------------------- cleanse 'cracked' state
    // The cracked state halves the catch radius and delays commands by a flat number of ticks.
    public static final double CRACKED_RADIUS_FACTOR = 0.5;
    public static final int CRACKED_COMMAND_DELAY_TICKS = 20;

    // -------------------------------------------------------------------- cursed seal stages
    public static final int LEVEL_ONE_FLINCH_TICKS = 20;
    public static final int LEVEL_TWO_TRANSFORM_TICKS = 50;
    public static final int LEVEL_TWO_SHOCKWAVE_TICK = 16;
    public static final double SHOCKWAVE_RADIUS = 7.0;
    public static final double SHOCKWAVE_PUSH = 1.05;    // peak horizontal speed near origin
    public static final double SHOCKWAVE_LIFT = 0.35;    // initial upward velocity
    public static final double RESILIENCE_FACTOR = 0.5;  // status durations survive at half time
    public static final double HIDE_BELOW_HP = 0.25;

    public static final double COVER_MIN_DISTANCE = 25.0;
    public static final double COVER_MAX_DISTANCE = 30.0;
    public static final double ARENA_MARGIN = 5.0;
    public static final double COVER_MAX_DROP = 6.0;
    public static final double FLUSH_DISTANCE = 11.0;
    public static final int COVER_RETRY_TICKS = 30;
    public static final double COVER_RUN_SPEED = 1.35;

    private static final Set<String> WIND_IDS = Collections.synchronizedSet(new LinkedHashSet<>());

    static {
        WIND_IDS.add("wind_release_vacuum_wave");
        WIND_IDS.add("wind_release_breakthrough");
    }


    private TayuyaKitMath() {
    }

    /** Grab radius: a cracked snare has half the reach. */
    public static double catchRadius(boolean cracked) {
        return cracked ? CATCH_RADIUS * CRACKED_RADIUS_FACTOR : CATCH_RADIUS;
    }

    /**
     * Hold window length from the contest multiplier: HOLD_MIN_TICKS at 1.0 or below, rising
     * linearly to HOLD_MAX_TICKS at 1.4 and above. Non-finite input counts as 1.0.
     */
    public static int holdTicks(double contestMultiplier) {
        double contest = Double.isFinite(contestMultiplier) ? contestMultiplier : 1.0;
        // t runs from 0 at contest 1.0 to 1 at 1.4 and is held in that range outside it. For
        // example, 1.2 gives t = 0.5, so 70 ticks.
        double t = MathHelper.func_151237_a((contest - 1.0) / 0.4, 0.0, 1.0);
        return (int) Math.round(HOLD_MIN_TICKS + (HOLD_MAX_TICKS - HOLD_MIN_TICKS) * t);
    }

    /**
     * Ticks a damaging hit removes from the running window: 10 ticks flat + 3 ticks per % of
     * max health, clamped between 10 and 30. Zero for non-positive damage.
     */
    public static int shortenTicks(float damage, float maxHealth) {
        // Written as a negated comparison so NaN damage also returns 0.
        if (!(damage > 0f)) {
            return 0;
        }
        // Non-positive max health counts as 0%, which still yields the flat 10 ticks.
        double percent = maxHealth > 0f ? (damage / maxHealth * 100.0) : 0.0;
        // Example: 2 damage against 40 max health is 5%, so 10 + 15 = 25 ticks.
        int ticks = SHORTEN_FLAT_TICKS + (int) Math.round(percent * SHORTEN_TICKS_PER_PERCENT);
        return Math.min(SHORTEN_MAX_TICKS, Math.max(SHORTEN_FLAT_TICKS, ticks));
    }

    /** A hit worth at least a half-heart (0.5 HP) breaks the phrase. */
    public static boolean breaksPhrase(float damage) {
        return damage >= PHRASE_BREAK_MIN_DAMAGE;
    }

    public static boolean hears(double distance, boolean cracked) {
        return distance >= 0.0 && distance <= catchRadius(cracked);
    }

    /** Whether a jutsu id counts as wind release (registered ids or common name patterns). */
    public static boolean isWindJutsu(@Nullable String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        // Registered ids are stored lower-cased, so lookup lower-cases too. The id is not trimmed
        // here.
        String key = id.toLowerCase(Locale.ROOT);
        if (WIND_IDS.contains(key)) {
            return true;
        }
        // The "npc_" prefix is dropped only for the name patterns below, not for the registered-id
        // lookup above.
        if (key.startsWith("npc_")) {
            key = key.substring(4);
        }
        return key.startsWith("wind_") || key.contains("_wind")
                || key.startsWith("temari_") || key.contains("vacuum")
                || key.contains("kamaitachi") || key.contains("sickle_weasel")
                || key.contains("great_breakthrough") || key.contains("wind_scythe");
    }

    /** Register a jutsu id as a wind cancel source. */
    public static void registerWindJutsu(@Nullable String id) {
        if (id != null && !id.trim().isEmpty()) {
            WIND_IDS.add(id.trim().toLowerCase(Locale.ROOT));
        }
    }

    /** A wind jutsu cast within WIND_RANGE and aimed within WIND_AIM_DEGREES cancels the snare. */
    public static boolean windCancels(@Nullable String castId, double distance, double aimCos) {
        return isWindJutsu(castId)
                && distance <= WIND_RANGE
                && aimCos >= Math.cos(Math.toRadians(WIND_AIM_DEGREES));
    }

    // -------------------------------------------------------------------- cursed seal stages

    public static int commandDelayTicks(boolean cracked) {
        return cracked ? CRACKED_COMMAND_DELAY_TICKS : 0;
    }

    /** Level 2: half-time CC, with a floor so every stun remains perceptible. */
    public static int resistedTicks(int ticks, boolean resilient) {
        // Ticks of 1 or less pass through unchanged. Otherwise the result rounds up, so 5 becomes
        // 3 and 2 becomes 1.
        return resilient && ticks > 1 ? Math.max(1, (int) Math.ceil(ticks * RESILIENCE_FACTOR)) : ticks;
    }

    /** Full push up to half the radius, falling linearly to 60% at the edge; zero outside. */
    public static double shockwavePush(double distance) {
        if (distance < 0.0 || distance > SHOCKWAVE_RADIUS) {
            return 0.0;
        }
        // t is 0 up to 3.5 blocks and 1 at 7. At 5.25 blocks the push is 1.05 × 0.8 = 0.84, and at
        // the edge it is 0.63.
        double t = MathHelper.func_151237_a((distance - SHOCKWAVE_RADIUS / 2.0)
                / (SHOCKWAVE_RADIUS / 2.0), 0.0, 1.0);
        return SHOCKWAVE_PUSH * (1.0 - 0.4 * t);
    }

    /** Estimated horizontal blocks travelled after a push, simulating vanilla gravity and friction. */
    public static double launchDistance(double push) {
        double vy = SHOCKWAVE_LIFT;
        double y = 0.0;
        int ticks = 0;
        // Runs at least one tick, even with no lift. Vertical speed loses 0.08 to gravity and
        // keeps 98% each tick until the height drops back to 0 or 60 ticks pass.
        do {
            y += vy;
            vy = (vy - 0.08) * 0.98;
            ticks++;
        } while (y > 0.0 && ticks < 60);
        // Airborne horizontal speed keeps 91% per tick, and this is the geometric sum of that
        // decay over the airborne ticks.
        double air = push * (1.0 - Math.pow(0.91, ticks)) / (1.0 - 0.91);
        double vAfter = push * Math.pow(0.91, ticks);
        // On the ground each tick keeps 0.546 of the speed, and the remaining slide is that series
        // summed to infinity.
        return air + vAfter * 0.546 / (1.0 - 0.546);
    }

    public static boolean hides(boolean stanceOn, double healthRatio, boolean cracked, boolean always) {
        return stanceOn && (always || cracked || healthRatio <= HIDE_BELOW_HP);
    }

    public static boolean inCoverBand(double distanceToTarget) {
        return distanceToTarget >= COVER_MIN_DISTANCE && distanceToTarget <= COVER_MAX_DISTANCE;
    }

    public static boolean insideArena(double distanceToCenter, double arenaRadius) {
        // A radius of 0 or less means no arena, so every point is inside. The margin never shrinks
        // the usable radius below 4, so radius 8 allows 4, not 3.
        return arenaRadius <= 0 || distanceToCenter
                <= Math.max(4.0, arenaRadius - ARENA_MARGIN);
    }

    public static boolean safeFloor(boolean solidBelow, boolean liquidOrHazardBelow, boolean feetClear,
            boolean headClear, boolean waterAtFeet, double heightDelta) {
        return solidBelow && !liquidOrHazardBelow && feetClear && headClear && !waterAtFeet
                && Math.abs(heightDelta) <= COVER_MAX_DROP;
    }

    public static double coverScore(boolean hidden, double distanceToTarget, double distanceFromSelf,
            double heightDelta, boolean insideArena, boolean safe) {
        if (!hidden || !insideArena || !safe || !inCoverBand(distanceToTarget)) {
            // -1 marks a rejected spot. Every gate must pass before any distance is scored.
            return -1.0;
        }
        // The middle of the 25–30 band is 27.5. Example: 10 blocks away, 30 from the target and 1
        // block of height gives 100 - 12 - 2 - 2 = 84.
        double middle = (COVER_MIN_DISTANCE + COVER_MAX_DISTANCE) / 2.0;
        return 100.0 - distanceFromSelf * 1.2 - Math.abs(distanceToTarget - middle) * 0.8
                - Math.abs(heightDelta) * 2.0;
    }

    public static boolean mustRelocate(boolean seenByTarget, double distanceToTarget, boolean hasSpot) {
        // Any one condition forces a move: no spot yet, being seen, or the target closing within
        // 11 blocks.
        return !hasSpot || seenByTarget || distanceToTarget < FLUSH_DISTANCE;
    }

    // -------------------------------------------------------------------- flute-playing rig
    // Play styles; any unknown style uses the conduct pose.
    public static final int STYLE_CONDUCT = 0;
    public static final int STYLE_PHRASE = 1;
    public static final int STYLE_SCREECH = 2;
    public static final int STYLE_COUNT = 3;

    // Blend envelope: ticks to raise the arms at start and to lower them after the end tick.
    public static final int RIG_BLEND_IN_TICKS = 5;
    public static final int RIG_BLEND_OUT_TICKS = 6;

    // Float-array indices of the rig; index 0 is the blend weight.
    /** Values above 0.5 mark the left arm as posed by the rig. */
    public static final int RIG_LEFT_ARM = 6;
    public static final int RIG_LEFT_ABDUCT = 7;
    public static final int RIG_LEFT_FLEX = 8;
    public static final int RIG_LEFT_ELBOW = 9;
    public static final int RIG_RIGHT_YAW = 10;
    public static final int RIG_LEFT_YAW = 11;
    public static final int RIG_SIZE = 12;

    /** Per-style {lean, rightAbduct, rightFlex, rightYaw, leftAbduct, leftFlex, leftYaw}, in degrees. */
    static final float[] PLAY_POSE = {8f, 22f, 84f, -11f, -9f, 87f, 55f};
    static final float[] PHRASE_POSE = {11f, 23f, 87f, -11f, -10f, 88f, 55f};
    static final float[] SCREECH_POSE = {22f, 24f, 90f, -8f, -12f, 92f, 53f};

    /** Length of the flute, in blocks. */
    public static final double FLUTE_LENGTH = 0.7;
    /** How far the flute extends behind the lips, in blocks. */
    public static final double FLUTE_BEHIND_LIPS = 0.05;
    /** Vertical offset from the grip to the resting hand, in blocks. */
    public static final double HAND_REST = 0.19;

    /**
     * Builds the arm rig for a play style at the given age. A negative end tick means the
     * playing has not ended yet. Returns null once the rig has fully blended out.
     */
    @Nullable
    public static float[] playRig(int style, float age, float endTick) {
        // Any style other than phrase or screech gets the conduct pose.
        float[] pose = style == STYLE_PHRASE ? PHRASE_POSE : style == STYLE_SCREECH ? SCREECH_POSE : PLAY_POSE;
        float in = smootherstep(MathHelper.func_76131_a(age / RIG_BLEND_IN_TICKS, 0f, 1f));
        // Blend-in eases 0→1 over 5 ticks. After the end tick, blend-out eases 1→0 over 6 ticks.
        // Example: end 20 at age 23 gives 0.5.
        float out = endTick < 0f ? 1f
                : 1f - smootherstep(MathHelper.func_76131_a((age - endTick) / RIG_BLEND_OUT_TICKS, 0f, 1f));
        float blend = Math.min(in, out);
        // The age check keeps the very first ticks, whose blend-in is still near 0, from returning
        // null.
        if (blend <= 0.001f && age > RIG_BLEND_IN_TICKS) {
            return null;
        }
        // Sway is ±2 degrees. Phrase style sways at about half the rate of the others.
        float sway = (float) Math.sin(age * (style == STYLE_PHRASE ? 0.42 : 0.8)) * 2f;
        float bob = style == STYLE_SCREECH ? (float) Math.sin(age * 1.6) * 4f : 0f;
        float[] rig = new float[RIG_SIZE];
        rig[0] = blend;
        // Maps the pose order {lean, rightAbduct, rightFlex, rightYaw, leftAbduct, leftFlex,
        // leftYaw} onto rig indices 1, 2, 3, 10, 7, 8, 11.
        rig[1] = pose[0] + bob;
        rig[2] = pose[1];
        rig[3] = pose[2] + sway;
        rig[4] = 0f;
        rig[5] = 0f;
        rig[RIG_LEFT_ARM] = 1f;
        rig[RIG_LEFT_ABDUCT] = pose[4];
        // The left flex takes the opposite sway, so the two arms rock against each other.
        rig[RIG_LEFT_FLEX] = pose[5] - sway;
        rig[RIG_LEFT_ELBOW] = 0f;
        rig[RIG_RIGHT_YAW] = pose[3];
        rig[RIG_LEFT_YAW] = pose[6];
        return rig;
    }

    public static boolean hasLeftArm(@Nullable float[] rig) {
        // The length check keeps the yaw indices in bounds for short arrays.
        return rig != null && rig.length > RIG_LEFT_YAW && rig[RIG_LEFT_ARM] > 0.5f;
    }

    /** Arm yaw for a side (side >= 0 is the right arm); zero without a left-arm rig. */
    public static float yaw(@Nullable float[] rig, int side) {
        if (!hasLeftArm(rig)) {
            return 0f;
        }
        return side >= 0 ? rig[RIG_RIGHT_YAW] : rig[RIG_LEFT_YAW];
    }

    static float smootherstep(float x) {
        float t = MathHelper.func_76131_a(x, 0f, 1f);
        // This is 6t⁵ - 15t⁴ + 10t³. Both slope and curvature are zero at 0 and 1, so blends start
        // and stop without a jolt.
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    // -------------------------------------------------------------------- flute skeleton
    // Model-space flute geometry derived from a rig; results are in blocks.

    /**
     * Hand position of the given side (side >= 0 is the right arm) relative to the model
     * origin, in blocks.
     */
    public static double[] grip(float[] rig, int side) {
        boolean right = side >= 0;
        boolean own = hasLeftArm(rig);
        double lean = Math.toRadians(rig[1]);
        // Without a left-arm rig, both arms use the right-arm flex and abduct values.
        double flex = Math.toRadians(own ? (right ? rig[3] : rig[RIG_LEFT_FLEX]) : rig[3]);
        double abduct = Math.toRadians(own ? (right ? rig[2] : rig[RIG_LEFT_ABDUCT]) : rig[2]);
        double swing = Math.toRadians(yaw(rig, side));
        // Work is in model pixels, 16 per block. The torso pivots 12 pixels below its top, so zero
        // lean leaves the top at the origin.
        double topY = 12.0 - 12.0 * Math.cos(lean);
        double topZ = -12.0 * Math.sin(lean);
        double shoulderY = topY + 2.0 * Math.cos(lean);
        double shoulderZ = topZ + 2.0 * Math.sin(lean);
        // The arm runs 10 pixels down from the shoulder, nudged 1 pixel outward.
        double[] v = new double[] {(right ? -1.0 : 1.0), 10.0, 0.0}; // arm segment + fist
        // The rotation order X, then Y, then Z matters: swapping it moves the hand.
        v = rotX(v, lean - flex);
        v = rotY(v, (right ? -1.0 : 1.0) * swing);
        v = rotZ(v, (right ? 1.0 : -1.0) * abduct);
        double mx = (right ? -5.0 : 5.0) + v[0];
        double my = shoulderY + v[1];
        double mz = shoulderZ + v[2];
        // Converts pixels to blocks. Y is flipped about a 1.5-block origin, and X and Z are
        // negated.
        return new double[] {-mx / 16.0, 1.5 - my / 16.0, -mz / 16.0};
    }

    /** Mouth position for the rig's lean, in blocks. */
    public static double[] lips(float[] rig) {
        double lean = Math.toRadians(rig[1]);
        double topY = 12.0 - 12.0 * Math.cos(lean);
        double topZ = -12.0 * Math.sin(lean);
        // The head follows only 70% of the torso lean.
        double[] v = rotX(new double[] {-0.5, -0.8, -4.9}, lean * 0.7);
        return new double[] {-v[0] / 16.0, 1.5 - (topY + v[1]) / 16.0, -(topZ + v[2]) / 16.0};
    }

    /** The grip position raised by HAND_REST. */
    public static double[] rest(float[] rig, int side) {
        double[] grip = grip(rig, side);
        // Added after the flip, so a positive HAND_REST moves the hand up.
        return new double[] {grip[0], grip[1] + HAND_REST, grip[2]};
    }

    /** Flute axis: lips → right hand rest, as a unit vector (+X when degenerate). */
    public static double[] fluteAxis(float[] rig) {
        double[] lips = lips(rig);
        // Side 1 selects the right hand.
        double[] hand = rest(rig, 1);
        double dx = hand[0] - lips[0];
        double dy = hand[1] - lips[1];
        double dz = hand[2] - lips[2];
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1e-4) {
            return new double[] {1, 0, 0};
        }
        return new double[] {dx / length, dy / length, dz / length};
    }

    /** Distance from the line P = lips + t·axis to a given point. */
    public static double offFlute(float[] rig, double[] point) {
        double[] lips = lips(rig);
        double[] axis = fluteAxis(rig);
        double px = point[0] - lips[0];
        double py = point[1] - lips[1];
        double pz = point[2] - lips[2];
        // along is the projection onto the axis. The line is unbounded, so points beyond either
        // end measure to its extension.
        double along = px * axis[0] + py * axis[1] + pz * axis[2];
        double ox = px - axis[0] * along;
        double oy = py - axis[1] * along;
        double oz = pz - axis[2] * along;
        return Math.sqrt(ox * ox + oy * oy + oz * oz);
    }

    private static double[] rotX(double[] v, double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new double[] {v[0], v[1] * c - v[2] * s, v[1] * s + v[2] * c};
    }

    private static double[] rotY(double[] v, double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new double[] {v[0] * c + v[2] * s, v[1], -v[0] * s + v[2] * c};
    }

    private static double[] rotZ(double[] v, double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new double[] {v[0] * c - v[1] * s, v[0] * s + v[1] * c, v[2]};
    }
}
