/*
 * Loads the white snake rig through AnimalPose once, checks that it has every required bone and
 * clip, and measures facts from its rest pose and clips for timing, posing and collision. model()
 * makes a single load attempt under a double-checked lock, and the outcome (a Model, or null plus
 * a failure message) is shared by every later caller. Model maps rig coordinates into a local
 * frame centred on the root anchor and turned so the slither direction points along local +z.
 * Every measurement, bound and world transform goes through local(). The usual sequence is to take
 * clip channels, optionally blend them and bend the tail with applySpine, resample with sample(),
 * and then build part boxes.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads and measures the white snake animal rig.
 * If the geometry fails to load, snakes use fallback timings and are not drawn.
 */
public final class WhiteSnakeRig {
    /**
     * Passed as both constructor arguments of AnimalPose.
     */
    public static final String ASSET = "white_snake";

    /** Tail chain, base to tip: tail_1 is nearest the body while tail_5 is the tip. */
    public static final List<String> TAIL = Collections.unmodifiableList(Arrays.asList("tail_1", "tail_2", "tail_3",
            "tail_4", "tail_5"));

    /** Bones the rig must provide. */
    public static final List<String> BONES = Collections
            .unmodifiableList(Arrays.asList("root", "body_1", "neck_1", "neck_2", "neck_3", "head", "tongue", "tail_1",
                    "tail_2", "tail_3", "tail_4", "tail_5"));

    /** Part groups: head, neck, body, proximal tail, distal tail. */
    public static final String[][] PART_GROUPS = {{"head"}, {"neck_1", "neck_2", "neck_3"}, {"body_1"},
            {"tail_1", "tail_2"}, {"tail_3", "tail_4", "tail_5"}};
    /**
     * Length of the array returned by partBounds; each index matches a row of PART_GROUPS.
     */
    public static final int PART_COUNT = PART_GROUPS.length;
    /** Minimum edge of a part box. */
    public static final double MIN_PART_EDGE = 0.30D;
    /**
     * Index of the {"head"} row in PART_GROUPS and in partBounds results.
     */
    public static final int HEAD_PART = 0;
    /**
     * Fraction of the head's forward travel that counts as contact in analyseStrike. For example,
     * with a start front of 1.0 and a maximum of 3.0, the threshold is 1.0 + 2.0 * 0.85 = 2.7.
     */
    public static final double CONTACT_FRACTION = 0.85D;
    public static final double[] SNOUT = {2.80D, 6.40D, 0.95D};

    private static final Logger LOGGER = LogManager.getLogger(WhiteSnakeRig.class);
    /**
     * Guards the one-time load in model().
     */
    private static final Object LOCK = new Object();
    private static volatile Model model;
    /**
     * Written last inside the lock, after model and failure. Because all three are volatile, a
     * thread that reads attempted as true outside the lock also sees the final model and failure.
     */
    private static volatile boolean attempted;
    /**
     * Empty until a load fails. If the exception had no message, String.valueOf stores "null".
     */
    private static volatile String failure = "";

    private WhiteSnakeRig() {
    }

    /** Parse and validate the rig once; the result is shared. */
    @Nullable
    public static Model model() {
        // Fast path once a load has been tried; it returns null forever after a failed attempt.
        if (attempted)
            return model;
        synchronized (LOCK) {
            // Rechecked under the lock so that two racing threads build the Model only once.
            if (!attempted) {
                try {
                    model = new Model(new AnimalPose(ASSET, ASSET));
                    failure = "";
                } catch (RuntimeException error) {
                    model = null;
                    failure = String.valueOf(error.getMessage());
                    LOGGER.warn("White snake asset unavailable; snakes use fallback timings and are not drawn: {}",
                            failure);
                }
                // Set on failure as well, so a failed load is never retried.
                attempted = true;
            }
        }
        return model;
    }

    public static String failure() {
        // Forces the load so that the returned message reflects the real outcome.
        model();
        return failure;
    }

    /** Clip length in ticks, using fallback timings when the rig failed to load. */
    public static int clipTicks(@Nullable Model rig, String clip) {
        return rig == null ? WhiteSnakeRules.fallbackClipTicks(clip) : rig.clipTicks(clip);
    }

    /** Stable model facts measured once from the rest pose. */
    public static final class Model {
        public final AnimalPose pose;
        public final String geometryId;
        private final double rootX;
        private final double rootZ;
        private final double alignCos;
        private final double alignSin;
        /** Calibrated from the rig itself. */
        public final double yawSign;
        /** Tail bend axis and polarity, measured from the rig. */
        public final int pitchAxis;
        public final double pitchSign;
        /** Rest-pose XZ arc length at the start of each tail segment, base to tip. */
        public final double[] segmentStart;
        public final double[] segmentEnd;
        public final double bodyLength;
        public final double tailLength;
        public final double headHeight;
        public final AxisAlignedBB restBounds;
        /** Wavelength of the slither travelling wave, estimated from the clip. */
        public final double strideBlocks;
        /** Time and local forward reach of the head when the strike makes contact. */
        public final double strikeHitSeconds;
        public final double strikeReach;
        public final double emergeBreakSeconds;
        /** Local head position where the head first breaks the surface. */
        public final double emergeHoleX;
        public final double emergeHoleZ;
        private final Map<String, Double> clipSeconds = new HashMap<>();

        /**
         * The order of steps matters: local() needs rootX, rootZ, alignCos and alignSin;
         * estimateStride needs bodyLength and segmentStart; analyseStrike may read restBounds. Any
         * missing bone or clip, bad clip length, empty cube set or sampling exception makes
         * construction throw, and model() turns that into null.
         */
        Model(AnimalPose pose) {
            this.pose = pose;
            geometryId = pose.geometry;
            for (String bone : BONES)
                if (!pose.bones().contains(bone))
                    throw new IllegalStateException("White snake rig is missing bone " + bone);
            for (String clip : WhiteSnakeAnim.CLIPS) {
                if (!pose.clips().contains(clip))
                    throw new IllegalStateException("White snake rig is missing clip " + clip);
                // The length must lie in (0, 120] seconds. NaN fails the !(length > 0) test and is
                // rejected.
                double length = pose.duration(clip);
                if (!(length > 0.0D) || length > 120.0D)
                    throw new IllegalStateException("White snake clip " + clip + " has an invalid length " + length);
                clipSeconds.put(clip, length);
                // Sampling each clip at its start and midpoint makes any exception from bad clip
                // data surface during construction, where model() catches it.
                pose.sample(clip, 0.0D);
                pose.sample(clip, length * 0.5D);
            }

            // A null clip gives the rest pose that all the following measurements use.
            AnimalPose.Sample rest = pose.sample((String) null, 0.0D);
            double[] root = rest.anchor("root");
            double[] head = rest.anchor("head");
            rootX = root[0];
            rootZ = root[2];
            double dx = head[0] - root[0];
            double dz = head[2] - root[2];
            // With the head on the root there would be no root-to-head direction for the fallback
            // alignment.
            if (dx * dx + dz * dz < 1.0e-8D)
                throw new IllegalStateException("White snake head sits on the root");
            double[] travel = slitherAxis(pose);
            // The angle is chosen so the chosen direction maps to local +z. For example, a head at
            // dx = -1, dz = 0 gives align = atan2(1, 0) = π/2, so local z = 0 * 0 - (-1) * 1 = 1
            // and local x = 0.
            double align = travel != null ? Math.atan2(-travel[0], travel[1]) : Math.atan2(-dx, dz);
            alignCos = Math.cos(align);
            alignSin = Math.sin(align);

            // Local-frame box that encloses every vertex of every required bone in the rest pose.
            AxisAlignedBB bounds = null;
            for (String bone : BONES)
                for (double[] vertex : rest.vertices(bone)) {
                    Vector3d p = local(vertex);
                    AxisAlignedBB point = new AxisAlignedBB(p, p);
                    bounds = bounds == null ? point : bounds.func_111270_a(point);
                }
            if (bounds == null)
                throw new IllegalStateException("White snake rig has no cubes");
            restBounds = bounds;
            // Taken from restBounds with the same func_216362_d measure that atLeast uses for its
            // third edge.
            bodyLength = bounds.func_216362_d();
            // Starting at 0 means a head lying wholly below local y = 0 gives 0, which is then
            // floored to 0.05.
            double headTop = 0.0D;
            for (double[] vertex : rest.vertices("head"))
                headTop = Math.max(headTop, local(vertex).field_72448_b);
            headHeight = Math.max(0.05D, headTop);

            // Holds one joint per tail bone plus an extra final slot for the tip vertex.
            double[][] joints = new double[TAIL.size() + 1][];
            for (int i = 0; i < TAIL.size(); i++) {
                Vector3d p = local(rest.anchor(TAIL.get(i)));
                joints[i] = new double[] {p.field_72450_a, p.field_72448_b, p.field_72449_c};
            }
            Vector3d tip = null;
            // Since forward is local +z, the tail_5 vertex with the smallest field_72449_c is the
            // rearmost point of the tail.
            for (double[] vertex : rest.vertices("tail_5")) {
                Vector3d p = local(vertex);
                if (tip == null || p.field_72449_c < tip.field_72449_c)
                    tip = p;
            }
            if (tip == null)
                throw new IllegalStateException("White snake tail_5 has no cubes");
            joints[TAIL.size()] = new double[] {tip.field_72450_a, tip.field_72448_b, tip.field_72449_c};
            segmentStart = new double[TAIL.size()];
            segmentEnd = new double[TAIL.size()];
            // Arc length starts at the horizontal distance from the root to tail_1. For example,
            // with tail_1 at (0, 0, -1) and tail_2 at (0, 0, -1.5), segmentStart[0] = 1 and
            // segmentEnd[0] = 1.5.
            double arc = Math.hypot(joints[0][0], joints[0][2]);
            for (int i = 0; i < TAIL.size(); i++) {
                segmentStart[i] = arc;
                // Each segment counts as at least 0.001, so segmentEnd is strictly increasing even
                // where joints coincide.
                arc += Math.max(1.0e-3D,
                        Math.hypot(joints[i + 1][0] - joints[i][0], joints[i + 1][2] - joints[i][2]));
                segmentEnd[i] = arc;
            }
            // Includes the offset from the root to tail_1, not only the tail segments themselves.
            tailLength = arc;
            yawSign = calibrateYaw(rest, tip);
            // Single-slot out-parameter that lets calibratePitch return both an axis and a sign.
            int[] axis = new int[1];
            pitchSign = calibratePitch(rest, tip, axis);
            pitchAxis = axis[0];
            strideBlocks = estimateStride();
            double[] strike = analyseStrike();
            strikeHitSeconds = strike[0];
            strikeReach = strike[1];
            double[] hole = analyseEmerge();
            emergeBreakSeconds = hole[0];
            emergeHoleX = hole[1];
            emergeHoleZ = hole[2];
        }

        public double clipSeconds(String clip) {
            Double seconds = clipSeconds.get(clip);
            // Clips that are not stored fall back to rule ticks converted at 20 ticks per second.
            return seconds == null ? WhiteSnakeRules.fallbackClipTicks(clip) / 20.0D : seconds;
        }

        public int clipTicks(String clip) {
            // Rounded and floored to 1 tick. For example, 1.23 s gives 24.6, which becomes 25.
            return Math.max(1, (int) Math.round(clipSeconds(clip) * 20.0D));
        }

        public int strikeHitTick() {
            // Clamped to [1, strike ticks - 1]. For a 1-tick strike the min gives 0 and the max
            // then lifts the result to 1.
            return Math.max(1,
                    Math.min(clipTicks("strike") - 1, (int) Math.round(strikeHitSeconds * 20.0D)));
        }

        public double rootX() {
            return rootX;
        }

        public double rootZ() {
            return rootZ;
        }

        public float alignDegrees() {
            // Recovers the alignment angle from its cosine and sine, in degrees.
            return (float) Math.toDegrees(Math.atan2(alignSin, alignCos));
        }

        public Vector3d local(double[] p) {
            // Translates only in XZ. Height p[1] passes through unchanged, so local y = 0 is the
            // rig's own ground level.
            double x = p[0] - rootX;
            double z = p[2] - rootZ;
            return new Vector3d(x * alignCos + z * alignSin, p[1], z * alignCos - x * alignSin);
        }

        public Vector3d world(double[] p, Vector3d origin, float yaw, double scale) {
            // Applies the local conversion, then scale, then a rotation by the negated yaw in
            // radians, then origin, in that order. partBounds repeats the same chain inline.
            return local(p).func_186678_a(scale)
                    .func_178785_b((float) -Math.toRadians(yaw))
                    .func_178787_e(origin);
        }

        public Map<String, AnimalPose.Channels> clip(String clip, double seconds) {
            // Negative times clamp to 0. The copied entries go into a new LinkedHashMap, which
            // keeps the sample's bone order.
            AnimalPose.Sample sample = pose.sample(clip, Math.max(0.0D, seconds));
            Map<String, AnimalPose.Channels> copy = new LinkedHashMap<>();
            for (Map.Entry<String, AnimalPose.Channels> entry : sample.channels.entrySet())
                copy.put(entry.getKey(), entry.getValue().copy());
            return copy;
        }

        /** Hermite blend with shortest-path rotation interpolation. */
        public Map<String, AnimalPose.Channels> blend(Map<String, AnimalPose.Channels> from,
                Map<String, AnimalPose.Channels> to, double alpha) {
            double t = MathHelper.func_151237_a(alpha, 0.0D, 1.0D);
            // Smoothstep easing of the clamped alpha. For example, 0.25 becomes 0.0625 * 2.5 =
            // 0.15625.
            t = t * t * (3.0D - 2.0D * t);
            Map<String, AnimalPose.Channels> result = new LinkedHashMap<>();
            // Iterates over the bones in `to`. Bones found only in `from` are dropped, and bones
            // missing from `from` keep a copy of their `to` value.
            for (Map.Entry<String, AnimalPose.Channels> entry : to.entrySet()) {
                AnimalPose.Channels b = entry.getValue();
                AnimalPose.Channels a = from.get(entry.getKey());
                AnimalPose.Channels c = b.copy();
                if (a != null)
                    for (int i = 0; i < 3; i++) {
                        c.position[i] = a.position[i] + (b.position[i] - a.position[i]) * t;
                        // Rotation works backwards from b by the func_76138_g difference. At t = 1
                        // the result is exactly b; at t = 0 it is b minus that difference.
                        c.rotation[i] = b.rotation[i]
                                - MathHelper.func_76138_g(b.rotation[i] - a.rotation[i]) * (1.0D - t);
                        c.scale[i] = a.scale[i] + (b.scale[i] - a.scale[i]) * t;
                    }
                result.put(entry.getKey(), c);
            }
            return result;
        }

        /** Additively apply yaw and pitch offsets, in degrees, to the tail bones. */
        public void applySpine(Map<String, AnimalPose.Channels> channels, double[] yaw, double[] pitch) {
            // Only tail bones are touched. A tail bone absent from the map is skipped, and null or
            // short arrays affect only the bones they cover.
            for (int i = 0; i < TAIL.size(); i++) {
                AnimalPose.Channels c = channels.get(TAIL.get(i));
                if (c == null)
                    continue;
                if (yaw != null && i < yaw.length)
                    c.rotation[1] += yawSign * yaw[i];
                if (pitch != null && i < pitch.length)
                    c.rotation[pitchAxis] += pitchSign * pitch[i];
            }
        }

        public AnimalPose.Sample sample(Map<String, AnimalPose.Channels> channels) {
            return pose.sample(channels);
        }

        /** World-space bounds of each part group, padded to a minimum edge; null for empty groups. */
        public AxisAlignedBB[] partBounds(AnimalPose.Sample sample, Vector3d origin, float yaw, double scale) {
            // One slot per part group, in PART_GROUPS order.
            AxisAlignedBB[] boxes = new AxisAlignedBB[PART_COUNT];
            double yawRad = -Math.toRadians(yaw);
            // The minimum edge grows with scale. For example, scale 4 gives max(0.30, 0.48) =
            // 0.48.
            double minEdge = Math.max(MIN_PART_EDGE, 0.12D * scale);
            for (int g = 0; g < PART_COUNT; g++) {
                double minX = Double.POSITIVE_INFINITY;
                double minY = minX;
                double minZ = minX;
                double maxX = Double.NEGATIVE_INFINITY;
                double maxY = maxX;
                double maxZ = maxX;
                for (String bone : PART_GROUPS[g])
                    for (double[] vertex : sample.vertices(bone)) {
                        Vector3d p = local(vertex).func_186678_a(scale)
                                .func_178785_b((float) yawRad)
                                .func_178787_e(origin);
                        minX = Math.min(minX, p.field_72450_a);
                        minY = Math.min(minY, p.field_72448_b);
                        minZ = Math.min(minZ, p.field_72449_c);
                        maxX = Math.max(maxX, p.field_72450_a);
                        maxY = Math.max(maxY, p.field_72448_b);
                        maxZ = Math.max(maxZ, p.field_72449_c);
                    }
                // A group with no vertices keeps infinite extremes, so min > max and its slot
                // stays null.
                if (!(minX > maxX))
                    boxes[g] = atLeast(
                            new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ), minEdge);
            }
            return boxes;
        }

        /** The rest-pose bounds projected onto the same yaw/origin transform. */
        public AxisAlignedBB worldRestBounds(Vector3d origin, float yaw, double scale) {
            // restBounds is already in the local frame, so only scale and yaw are applied here.
            return AnimalModelGeometry.toWorld(restBounds, origin, (float) scale, yaw, 0.0F, 0.0F);
        }

        @Nullable
        private static double[] slitherAxis(AnimalPose pose) {
            double length = pose.duration("slither");
            double sumX = 0.0D;
            double sumZ = 0.0D;
            int count = 0;
            for (int i = 0; i < 24; i++) {
                AnimalPose.Sample sample = pose.sample("slither", length * i / 24.0D);
                for (int k = 0; k + 1 < TAIL.size(); k++) {
                    double[] front = sample.anchor(TAIL.get(k));
                    double[] back = sample.anchor(TAIL.get(k + 1));
                    double x = front[0] - back[0];
                    double z = front[2] - back[2];
                    double norm = Math.sqrt(x * x + z * z);
                    // Coincident joints give no direction and are left out of the average.
                    if (norm < 1.0e-6D)
                        continue;
                    sumX += x / norm;
                    sumZ += z / norm;
                    count++;
                }
            }
            if (count == 0)
                return null;
            double meanX = sumX / count;
            double meanZ = sumZ / count;
            double consistency = Math.sqrt(meanX * meanX + meanZ * meanZ);
            return consistency < 0.5D ? null : new double[] {meanX / consistency, meanZ / consistency};
        }

        /**
         * Bends tail_1 by +10 in rotation[1] and checks which way the rearmost tip moves in
         * field_72450_a. A move to a value at or above the rest value gives +1; otherwise the sign
         * is -1.
         */
        private double calibrateYaw(AnimalPose.Sample rest, Vector3d restTip) {
            Map<String, AnimalPose.Channels> channels = clip(null, rest);
            channels.get(TAIL.get(0)).rotation[1] += 10.0D;
            Vector3d tip = rearMost(pose.sample(channels));
            return tip.field_72450_a >= restTip.field_72450_a ? 1.0D : -1.0D;
        }

        /**
         * Tries rotation axis 2, then axis 0, with a +10 bend on tail_1, and keeps the axis whose
         * tip height changes most. The sign is +1 when the tip drops. A strictly larger change is
         * needed to switch, so ties and a motionless tip leave axis 2 with sign +1.
         */
        private double calibratePitch(AnimalPose.Sample rest, Vector3d restTip, int[] axisOut) {
            double bestDrop = 0.0D;
            int bestAxis = 2;
            double bestSign = 1.0D;
            for (int axis : new int[] {2, 0}) {
                Map<String, AnimalPose.Channels> channels = clip(null, rest);
                channels.get(TAIL.get(0)).rotation[axis] += 10.0D;
                double drop = restTip.field_72448_b - rearMost(pose.sample(channels)).field_72448_b;
                if (Math.abs(drop) > Math.abs(bestDrop) + 1.0e-6D) {
                    bestDrop = drop;
                    bestAxis = axis;
                    bestSign = drop >= 0.0D ? 1.0D : -1.0D;
                }
            }
            axisOut[0] = bestAxis;
            return bestSign;
        }

        /**
         * Copies the rest channels into a new ordered map. The first parameter is ignored.
         */
        private Map<String, AnimalPose.Channels> clip(@Nullable String unused, AnimalPose.Sample rest) {
            Map<String, AnimalPose.Channels> copy = new LinkedHashMap<>();
            for (Map.Entry<String, AnimalPose.Channels> entry : rest.channels.entrySet())
                copy.put(entry.getKey(), entry.getValue().copy());
            return copy;
        }

        private Vector3d rearMost(AnimalPose.Sample sample) {
            Vector3d tip = null;
            for (double[] vertex : sample.vertices("tail_5")) {
                Vector3d p = local(vertex);
                if (tip == null || p.field_72449_c < tip.field_72449_c)
                    tip = p;
            }
            // Returns the Vector3d.field_186680_a constant when tail_5 has no vertices.
            return tip == null ? Vector3d.field_186680_a : tip;
        }

        /** Estimate the wavelength from the phase lag between tail bones; falls back
         * to a fixed fraction of the body length when the wave is too weak. */
        private double estimateStride() {
            // The fallback is 0.8 body lengths, with a floor of 0.20.
            double fallback = Math.max(0.20D, bodyLength * 0.80D);
            double length = clipSeconds("slither");
            int samples = 48;
            // Only tail_1 to tail_4 are measured; tail_5 is excluded.
            int bones = TAIL.size() - 1;
            double[] phase = new double[bones];
            double amplitude = 0.0D;
            for (int b = 0; b < bones; b++) {
                double re = 0.0D;
                double im = 0.0D;
                // One-bin Fourier sum of each bone's rotation[1] at one cycle per clip. atan2
                // gives the phase, and 2|sum| / samples gives the amplitude.
                for (int i = 0; i < samples; i++) {
                    double angle = 2.0D * Math.PI * i / samples;
                    double yaw = pose.sample("slither", length * i / samples).channels
                            .get(TAIL.get(b)).rotation[1];
                    re += yaw * Math.cos(angle);
                    im += yaw * Math.sin(angle);
                }
                phase[b] = Math.atan2(im, re);
                amplitude = Math.max(amplitude, 2.0D * Math.hypot(re, im) / samples);
            }
            // If no measured bone swings by at least 1 rotation unit, the wave is treated as too
            // weak to measure.
            if (amplitude < 1.0D)
                return fallback;
            double lag = 0.0D;
            double spacing = 0.0D;
            for (int b = 1; b < bones; b++) {
                // Each phase step is wrapped into (-π, π] so that a jump across ±π does not count
                // as almost a full turn.
                double d = phase[b] - phase[b - 1];
                while (d > Math.PI)
                    d -= 2.0D * Math.PI;
                while (d <= -Math.PI)
                    d += 2.0D * Math.PI;
                lag += d;
                spacing += segmentStart[b] - segmentStart[b - 1];
            }
            // Averaged over the three adjacent pairs.
            lag /= Math.max(1, bones - 1);
            spacing /= Math.max(1, bones - 1);
            if (Math.abs(lag) < 0.05D || spacing <= 0.0D)
                return fallback;
            // The wave moves 2π per wavelength. For example, a spacing of 0.5 with a lag of 0.5
            // rad gives 2π, which is then clamped to 0.35–2.0 body lengths.
            double wavelength = 2.0D * Math.PI * spacing / Math.abs(lag);
            return MathHelper.func_151237_a(wavelength, bodyLength * 0.35D, bodyLength * 2.0D);
        }

        /** First sample where the head top reaches the ground plane, with the head centre there. */
        private double[] analyseEmerge() {
            // Steps by 0.01 s, stopping at 0.80 s or the clip end, whichever is earlier. Each step
            // records the time and the mean head X and Z.
            double length = clipSeconds("emerge");
            double[] last = null;
            for (int step = 0; step <= 80 && step * 0.01D <= length; step++) {
                double seconds = step * 0.01D;
                AnimalPose.Sample sample = pose.sample("emerge", seconds);
                double top = Double.NEGATIVE_INFINITY;
                double sumX = 0.0D;
                double sumZ = 0.0D;
                int count = 0;
                for (double[] vertex : sample.vertices("head")) {
                    Vector3d p = local(vertex);
                    top = Math.max(top, p.field_72448_b);
                    sumX += p.field_72450_a;
                    sumZ += p.field_72449_c;
                    count++;
                }
                // A head with no vertices ends the scan. If that happens on the very first step,
                // the default {0.15, 0, 0} is returned.
                if (count == 0)
                    break;
                last = new double[] {seconds, sumX / count, sumZ / count};
                // The highest head vertex reaching local y >= 0 counts as breaking the surface. If
                // this never happens, the last recorded step is returned.
                if (top >= 0.0D)
                    return last;
            }
            return last != null ? last : new double[] {0.15D, 0.0D, 0.0D};
        }

        public int emergeBreakTick() {
            // Converted at 20 ticks per second, rounded, and kept non-negative.
            return Math.max(0, (int) Math.round(emergeBreakSeconds * 20.0D));
        }

        /** Find the first sample where the head has covered the contact fraction of
         * its forward travel in the strike clip. */
        private double[] analyseStrike() {
            // Takes 81 evenly spaced samples across the strike clip, recording the head's furthest
            // field_72449_c at each one.
            double length = clipSeconds("strike");
            int samples = 80;
            double[] front = new double[samples + 1];
            double max = Double.NEGATIVE_INFINITY;
            for (int i = 0; i <= samples; i++) {
                AnimalPose.Sample sample = pose.sample("strike", length * i / samples);
                front[i] = Double.NEGATIVE_INFINITY;
                for (double[] vertex : sample.vertices("head"))
                    front[i] = Math.max(front[i], local(vertex).field_72449_c);
                max = Math.max(max, front[i]);
            }
            // Non-finite maxima mean the head had no vertices. The result is then half the clip
            // length and restBounds.field_72334_f floored to 0.05.
            if (!Double.isFinite(max))
                return new double[] {length * 0.5D, Math.max(0.05D, restBounds.field_72334_f)};
            double threshold = front[0] + (max - front[0]) * CONTACT_FRACTION;
            for (int i = 1; i <= samples; i++)
                if (front[i] >= threshold && front[i] > front[0] + 1.0e-4D)
                    return new double[] {length * i / samples, Math.max(0.05D, front[i])};
            return new double[] {length * 0.5D, Math.max(0.05D, max)};
        }

        private static AxisAlignedBB atLeast(AxisAlignedBB box, double edge) {
            // Each axis is padded by half its shortfall, so growing on both sides brings that edge
            // up to exactly `edge`. For example, a 0.1 edge with edge = 0.3 grows by 0.1 on each
            // side. Edges that are already long enough get 0.
            double gx = Math.max(0.0D, edge - box.func_216364_b()) * 0.5D;
            double gy = Math.max(0.0D, edge - box.func_216360_c()) * 0.5D;
            double gz = Math.max(0.0D, edge - box.func_216362_d()) * 0.5D;
            return box.func_72314_b(gx, gy, gz);
        }
    }
}
