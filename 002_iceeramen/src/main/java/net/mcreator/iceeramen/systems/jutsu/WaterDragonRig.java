/*
 * Loads the dragon's geometry and its one animation clip once, then measures a reference pose at
 * the release time: joint positions along the body, segment lengths, one offset matrix per chain
 * bone relative to a frame built from those joints, the mouth position in the head frame, and
 * timing and reach figures. At run time solveFlight lays the joints along a trail of points at the
 * same segment lengths, rebuilds the frames and multiplies them by the stored offsets, so each
 * bone keeps its reference pose relative to its frame. CHAIN_FRAMES ties the 27 chain bones to the
 * 26 joints, and frames, frame and the small matrix helpers serve both construction and solving.
 * Matrices are 16-element row-major arrays with the translation at indices 3, 7 and 11. The Model
 * is reached through model(), which caches a failed load as null.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.math.vector.Vector3d;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class WaterDragonRig {

    public static final String ASSET = "water_dragon";
    public static final String CLIP = "animation.water_dragon.water_dragon_jutsu";
    /**
     * Time in the clip whose pose is the reference for every measurement in Model; the constructor
     * rejects clips shorter than this.
     */
    public static final double RELEASE_SECONDS = 2.28D;
    public static final String MOUTH = "water_origin";

    // Rendered bones from head to tail tip, in chain order.
    public static final List<String> CHAIN =
            Collections.unmodifiableList(Arrays.asList(
                    "head", "neck_05", "neck_04", "neck_03", "neck_02",
                    "neck_01", "spine_08", "spine_07", "spine_06",
                    "spine_05", "spine_04", "spine_03", "spine_02",
                    "spine_01", "body_01", "tail_01", "tail_02",
                    "tail_03", "tail_04", "tail_05", "tail_06",
                    "tail_07", "tail_08", "tail_09", "tail_10",
                    "tail_11", "tail_12"));

    // Bones whose anchors serve as solver joints; body_01 and tail_01 are left out.
    public static final List<String> JOINT_BONES =
            Collections.unmodifiableList(Arrays.asList(
                    "head", "neck_05", "neck_04", "neck_03", "neck_02",
                    "neck_01", "spine_08", "spine_07", "spine_06",
                    "spine_05", "spine_04", "spine_03", "spine_02",
                    "spine_01", "tail_02", "tail_03", "tail_04",
                    "tail_05", "tail_06", "tail_07", "tail_08",
                    "tail_09", "tail_10", "tail_11", "tail_12"));

    /**
     * The extra joint is the tail tip, which tailTip computes instead of reading an anchor, giving
     * 25 + 1 = 26 joints and 25 segments.
     */
    public static final int JOINT_COUNT = JOINT_BONES.size() + 1;

    // Per chain bone: origin joint, then the joint pair whose direction gives
    // the frame's forward axis.
    static final int[][] CHAIN_FRAMES = chainFrames();

    /**
     * Half-turn about x (y and z negated) plus 1.5 along y. Applied twice it gives the identity,
     * because the translations cancel (-1.5 + 1.5 = 0), so the same matrix both leaves and
     * re-enters bone space in chainK and solveFlight.
     */
    private static final double[] FLIP = {
            1.0D, 0.0D, 0.0D, 0.0D,
            0.0D, -1.0D, 0.0D, 1.5D,
            0.0D, 0.0D, -1.0D, 0.0D,
            0.0D, 0.0D, 0.0D, 1.0D
    };

    private static final double[] WORLD_UP = {0.0D, 1.0D, 0.0D};
    private static final Logger LOGGER = LogManager.getLogger(WaterDragonRig.class);
    private static final Object LOCK = new Object();

    /**
     * Both are volatile so the unlocked fast path sees a fully built model once attempted reads
     * true; model is always written before attempted.
     */
    private static volatile Model model;
    private static volatile boolean attempted;

    private WaterDragonRig() {
    }

    @Nullable
    public static Model model() {
        // After the first attempt, successful or not, this returns without locking; a failed load
        // is never retried and keeps returning null.
        if (attempted) {
            return model;
        }
        synchronized (LOCK) {
            if (!attempted) {
                try {
                    model = new Model(new AnimalPose(ASSET, null), BedrockClipSampler.load(ASSET));
                } catch (RuntimeException error) {
                    model = null;
                    LOGGER.warn("Water Dragon asset unavailable; dragons use their fallback formation: {}", error.getMessage());
                }
                attempted = true;
            }
        }
        return model;
    }

    /**
     * Each entry is {origin joint, from joint, to joint}, and the forward axis points from the
     * second to the third, i.e. towards the head. Chain bones 1 to 13 use joints of the same
     * index, body_01 and tail_01 both sit on joint 13 (spine_01), and the tail bones at chain 16
     * to 26 use joint chain - 2, so tail_12 (chain 26) sits on joint 24 and points away from the
     * tip joint 25.
     */
    private static int[][] chainFrames() {
        int[][] frames = new int[27][];
        // The head points from neck_05 (joint 1) to head (joint 0).
        frames[0] = new int[] {0, 1, 0};
        for (int i = 1; i <= 13; i++) {
            frames[i] = new int[] {i, i, i - 1};
        }
        // body_01 spans tail_02 to spine_02 (joints 14 to 12) to get a direction across the gap
        // left by the two missing joints.
        frames[14] = new int[] {13, 14, 12};
        frames[15] = new int[] {13, 14, 13};
        for (int k = 2; k <= 12; k++) {
            frames[14 + k] = new int[] {12 + k, 13 + k, 12 + k};
        }
        return frames;
    }

    /**
     * Reference data fixed at construction; the package-private arrays are read by solveFlight and
     * never changed afterwards.
     */
    public static final class Model {
        public final AnimalPose pose;
        public final BedrockClipSampler clips;
        public final String geometryId;
        public final double clipSeconds;
        /**
         * joints holds the reference positions with the tail tip last, segment[i] is the distance
         * from joint i to joint i + 1, and chainK holds one offset matrix per CHAIN bone.
         */
        final double[][] joints = new double[JOINT_COUNT][];
        final double[] segment = new double[JOINT_COUNT - 1];
        final double[][] chainK = new double[CHAIN.size()][];
        /**
         * The release-pose mouth expressed in the head frame's local axes.
         */
        final double[] mouthInHead;
        public final double bodyLength;
        public final double emergeSeconds;
        public final double emergeX;
        public final double emergeZ;
        public final double riseReach;
        public final Vector3d releaseHeadForward;
        public final Vector3d releaseMouth;

        /**
         * Every failure here throws IllegalStateException, which model() catches as a
         * RuntimeException. The order matters: frames need the joints, chainK needs the frames,
         * and the emerge and reach analyses need a valid clip.
         */
        Model(AnimalPose pose, BedrockClipSampler clips) {
            this.pose = pose;
            this.clips = clips;
            this.geometryId = pose.geometry;

            for (String bone : CHAIN) {
                requireBone(bone);
            }
            requireBone(MOUTH);
            if (!clips.clips().contains(CLIP)) {
                throw new IllegalStateException("Water Dragon clip " + CLIP + " is missing");
            }
            clipSeconds = clips.length(CLIP);
            // The negated comparison also rejects a NaN length.
            if (!(clipSeconds >= RELEASE_SECONDS)) {
                throw new IllegalStateException("Water Dragon clip is shorter than its release");
            }

            AnimalPose.Sample reference = sample(RELEASE_SECONDS);
            for (int i = 0; i < JOINT_BONES.size(); i++) {
                joints[i] = reference.anchor(JOINT_BONES.get(i));
            }
            // The tip is measured from the tail_12 joint, which is the last anchor-based joint.
            joints[JOINT_COUNT - 1] = tailTip(reference, joints[JOINT_COUNT - 2]);

            double length = 0.0D;
            for (int i = 0; i < segment.length; i++) {
                segment[i] = distance(joints[i], joints[i + 1]);
                // The negated test also rejects NaN distances; a near-zero segment would leave a
                // frame with no usable forward direction.
                if (!(segment[i] > 1.0e-3D)) {
                    throw new IllegalStateException("Water Dragon joints " + i + " overlap");
                }
                length += segment[i];
            }
            bodyLength = length;

            double[][] frames = frames(joints, null);
            for (int b = 0; b < CHAIN.size(); b++) {
                // chainK = inverse(frame) x FLIP x boneMatrix, so when solveFlight builds the same
                // frames, FLIP x frame x chainK gives back boneMatrix unchanged, because FLIP
                // undoes itself.
                chainK[b] = mul(invertRigid(frames[b]), mul(FLIP, reference.matrix(CHAIN.get(b))));
            }
            double[] mouth = reference.anchor(MOUTH);
            // The inverse of the head frame maps the world mouth into head coordinates;
            // headPivotFor maps it back.
            mouthInHead = transformPoint(invertRigid(frames[0]), mouth);
            releaseMouth = new Vector3d(mouth[0], mouth[1], mouth[2]);
            // Entries 2, 6 and 10 form the third column, which is the head frame's forward axis f.
            releaseHeadForward = new Vector3d(frames[0][2], frames[0][6], frames[0][10]);

            double[] emerge = analyseEmerge();
            emergeSeconds = emerge[0];
            emergeX = emerge[1];
            emergeZ = emerge[2];

            double reach = 0.0D;
            // 41 samples from 0 to RELEASE_SECONDS in steps of 2.28 / 40 = 0.057 s, keeping the
            // greatest distance of any joint anchor from the model origin; riseReach adds a 3-unit
            // margin.
            for (int step = 0; step <= 40; step++) {
                AnimalPose.Sample sample = sample(RELEASE_SECONDS * step / 40.0D);
                for (String bone : JOINT_BONES) {
                    reach = Math.max(reach, length(sample.anchor(bone)));
                }
            }
            riseReach = reach + 3.0D;
        }

        private void requireBone(String bone) {
            if (!pose.bones().contains(bone)) {
                throw new IllegalStateException("Water Dragon rig is missing bone " + bone);
            }
        }

        public Map<String, AnimalPose.Channels> channels(double seconds) {
            return clips.channels(CLIP, seconds, pose.bones());
        }

        public AnimalPose.Sample sample(double seconds) {
            return pose.sample(channels(seconds));
        }

        public Vector3d mouth(double seconds) {
            double[] p = sample(seconds).anchor(MOUTH);
            return new Vector3d(p[0], p[1], p[2]);
        }

        /**
         * The head pivot that puts the posed mouth on {@code mouth}.
         */
        public Vector3d headPivotFor(Vector3d mouth, Vector3d forward) {
            // The frame is built from forward alone with no previous up, so its roll comes from
            // world up. The mouth offset is rotated into that orientation and subtracted. Example:
            // with mouthInHead (0, 0, 2) and forward (1, 0, 0), the axes are s = (0, 0, -1), u =
            // (0, 1, 0) and f = (1, 0, 0), so the offset is (2, 0, 0) and the pivot is the mouth
            // minus 2 on x.
            double[] frame = frame(new double[] {0.0D, 0.0D, 0.0D},
                    new double[] {forward.field_72450_a, forward.field_72448_b, forward.field_72449_c}, null);
            double[] offset = transformVector(frame, mouthInHead);
            return new Vector3d(mouth.field_72450_a - offset[0], mouth.field_72448_b - offset[1],
                    mouth.field_72449_c - offset[2]);
        }

        public double[] referenceJoint(int index) {
            return joints[index].clone();
        }

        /**
         * Reference arc length from the head to joint index: 0 for index 0, and bodyLength for any
         * index of 25 or more.
         */
        public double jointArc(int index) {
            double arc = 0.0D;
            for (int i = 0; i < index && i < segment.length; i++) {
                arc += segment[i];
            }
            return arc;
        }

        /**
         * Returns the origin joint of the bone's frame; body_01 and tail_01 both give 13.
         */
        public int chainPivotJoint(int chainIndex) {
            return CHAIN_FRAMES[chainIndex][0];
        }

        /**
         * Places the joints along the sampled trail, each at its reference
         * segment length from the previous one, and returns the chain bone matrices.
         */
        public double[][] solveFlight(double[][] trail, int count, double[][] jointsOut) {
            // trail[0] is the head position and only the first count entries are read; trail is
            // ordered from the head backwards.
            if (count < 1) {
                throw new IllegalArgumentException("A Water Dragon trail needs a head point");
            }
            // A supplied jointsOut needs JOINT_COUNT rows of at least three values and is
            // overwritten in place.
            double[][] placed = jointsOut != null ? jointsOut : new double[JOINT_COUNT][3];
            placed[0][0] = trail[0][0];
            placed[0][1] = trail[0][1];
            placed[0][2] = trail[0][2];

            // The search resumes at the trail segment where the previous joint
            // was placed, so the segment index only advances.
            int segmentIndex = 0;
            double segmentStart = 0.0D;
            for (int j = 1; j < JOINT_COUNT; j++) {
                double reach = this.segment[j - 1];
                double[] from = placed[j - 1];
                boolean found = false;
                for (int k = segmentIndex; k + 1 < count; k++) {
                    double[] a = trail[k];
                    double[] b = trail[k + 1];
                    // If the segment's end is still inside the reach sphere, the point at that
                    // distance lies on a later segment.
                    if (distance(from, b) < reach) {
                        continue;
                    }
                    // On the segment holding the previous joint, only s at or past that joint's
                    // position is accepted, so joints never move back up the trail. Example: from
                    // = a = (0,0,0), b = (0,0,-4), reach 1.5 gives s = 0.375 and the joint is
                    // placed at (0,0,-1.5).
                    double s = chordOnSegment(from, a, b, reach, k == segmentIndex ? segmentStart : 0.0D);
                    if (s < 0.0D) {
                        continue;
                    }
                    placed[j][0] = a[0] + (b[0] - a[0]) * s;
                    placed[j][1] = a[1] + (b[1] - a[1]) * s;
                    placed[j][2] = a[2] + (b[2] - a[2]) * s;
                    segmentIndex = k;
                    segmentStart = s;
                    found = true;
                    break;
                }
                if (!found) {
                    // The trail ran out, so the chain extends straight along the last trail step,
                    // or along -z when the trail has only the head point.
                    double[] direction = count >= 2 ? direction(trail[count - 2], trail[count - 1], null) : new double[] {0.0D, 0.0D, -1.0D};
                    // segmentIndex reaches count only after an earlier joint was extrapolated;
                    // later joints then continue the line of the last two placed joints, with the
                    // trail direction as the fallback if those two coincide.
                    if (j >= 2 && segmentIndex >= count) {
                        direction = direction(placed[j - 2], placed[j - 1], direction);
                    }
                    placed[j][0] = from[0] + direction[0] * reach;
                    placed[j][1] = from[1] + direction[1] * reach;
                    placed[j][2] = from[2] + direction[2] * reach;
                    // Marks the trail as used up, so the search loop is skipped for every
                    // remaining joint.
                    segmentIndex = count;
                }
            }

            // A null start up matches the constructor, so joints equal to the reference joints
            // reproduce the reference bone matrices exactly.
            double[][] frames = frames(placed, null);
            double[][] result = new double[CHAIN.size()][];
            for (int b = 0; b < CHAIN.size(); b++) {
                result[b] = mul(FLIP, mul(frames[b], chainK[b]));
            }
            return result;
        }

        /**
         * Returns {seconds, x, z}. The first pass steps at 0.02 s and stops at the first time any
         * head vertex reaches y >= 0, with headX and headZ holding the head-vertex centroid at
         * that step. If no step qualifies, they hold the centroid at the last sampled step and
         * seconds becomes RELEASE_SECONDS.
         */
        private double[] analyseEmerge() {
            double seconds = -1.0D;
            double headX = 0.0D;
            double headZ = 0.0D;
            for (int step = 0; step * 0.02D <= RELEASE_SECONDS && seconds < 0.0D; step++) {
                double t = step * 0.02D;
                double top = Double.NEGATIVE_INFINITY;
                double sumX = 0.0D;
                double sumZ = 0.0D;
                int n = 0;
                for (double[] vertex : sample(t).vertices("head")) {
                    top = Math.max(top, vertex[1]);
                    sumX += vertex[0];
                    sumZ += vertex[2];
                    n++;
                }
                if (n == 0) {
                    throw new IllegalStateException("Water Dragon head has no cubes");
                }
                headX = sumX / n;
                headZ = sumZ / n;
                if (top >= 0.0D) {
                    seconds = t;
                }
            }
            if (seconds < 0.0D) {
                seconds = RELEASE_SECONDS;
            }

            // Average the points where the upper-body probes first rise through
            // y = 0, interpolated between samples; without any crossing the head
            // centre is used.
            String[] probes = {"neck_03", "neck_01", "spine_07", "spine_05", "spine_03"};
            double[] previous = new double[probes.length];
            double[][] previousXz = new double[probes.length][];
            boolean[] crossed = new boolean[probes.length];
            double sumX = 0.0D;
            double sumZ = 0.0D;
            int found = 0;
            for (int step = 0; step * 0.02D <= RELEASE_SECONDS; step++) {
                AnimalPose.Sample sample = sample(step * 0.02D);
                for (int k = 0; k < probes.length; k++) {
                    double[] p = sample.anchor(probes[k]);
                    if (step > 0 && !crossed[k] && previous[k] < 0.0D && p[1] >= 0.0D) {
                        // Fraction of the step at which y crosses 0. Example: a previous y of -1
                        // and a current y of 0.5 give f = 1 / 1.5 = 0.667, so x and z are taken
                        // two-thirds of the way from the previous sample; crossed counts each
                        // probe at most once.
                        double f = -previous[k] / (p[1] - previous[k]);
                        sumX += previousXz[k][0] + (p[0] - previousXz[k][0]) * f;
                        sumZ += previousXz[k][1] + (p[2] - previousXz[k][1]) * f;
                        crossed[k] = true;
                        found++;
                    }
                    previous[k] = p[1];
                    previousXz[k] = new double[] {p[0], p[2]};
                }
            }
            // x and z are the mean over the up to five probes that crossed, otherwise the head
            // centroid from the first pass.
            return found == 0 ? new double[] {seconds, headX, headZ} : new double[] {seconds, sumX / found, sumZ / found};
        }

        // The tip lies on the axis from the last joint towards the tail_12 cube
        // centre, as far as its furthest vertex reaches (at least 0.25).
        private double[] tailTip(AnimalPose.Sample reference, double[] lastJoint) {
            // If the cube centre coincides with lastJoint, direction falls back to +z; the 0.25
            // floor covers vertices that all lie behind or level with the joint along the axis.
            List<double[]> vertices = reference.vertices("tail_12");
            if (vertices.isEmpty()) {
                throw new IllegalStateException("Water Dragon tail_12 has no cubes");
            }
            double cx = 0.0D;
            double cy = 0.0D;
            double cz = 0.0D;
            for (double[] v : vertices) {
                cx += v[0];
                cy += v[1];
                cz += v[2];
            }
            double[] axis = direction(lastJoint,
                    new double[] {cx / vertices.size(), cy / vertices.size(), cz / vertices.size()}, null);
            double reach = 0.0D;
            for (double[] v : vertices) {
                reach = Math.max(reach, (v[0] - lastJoint[0]) * axis[0]
                        + (v[1] - lastJoint[1]) * axis[1]
                        + (v[2] - lastJoint[2]) * axis[2]);
            }
            reach = Math.max(reach, 0.25D);
            return new double[] {lastJoint[0] + axis[0] * reach, lastJoint[1] + axis[1] * reach, lastJoint[2] + axis[2] * reach};
        }
    }

    /**
     * One frame per CHAIN bone, following CHAIN_FRAMES; joints must hold JOINT_COUNT entries.
     */
    static double[][] frames(double[][] joints, @Nullable double[] startUp) {
        double[][] result = new double[CHAIN.size()][];
        double[] up = startUp;
        for (int b = 0; b < CHAIN.size(); b++) {
            int[] spec = CHAIN_FRAMES[b];
            double[] forward = direction(joints[spec[1]], joints[spec[2]], null);
            result[b] = frame(joints[spec[0]], forward, up);
            // Each frame's up becomes the next frame's fallback roll reference.
            up = new double[] {result[b][1], result[b][5], result[b][9]};
        }
        return result;
    }

    /**
     * Columns are s, u, f and the origin: u is the reference up with its forward component removed
     * and s = u x f. Example: f = (1, 0, 0) with world up gives u = (0, 1, 0) and s = (0, 0, -1).
     */
    static double[] frame(double[] origin, double[] forward, @Nullable double[] previousUp) {
        double[] f = normalize(forward, new double[] {0.0D, 0.0D, 1.0D});
        double[] reference = WORLD_UP;
        double dot = f[0] * reference[0] + f[1] * reference[1] + f[2] * reference[2];
        // |dot| > 0.985 means forward lies within about 10 degrees of vertical.
        if (Math.abs(dot) > 0.985D && previousUp != null) {
            // Near vertical, world up is ambiguous; reuse the previous up instead.
            reference = previousUp;
            dot = f[0] * reference[0] + f[1] * reference[1] + f[2] * reference[2];
        }
        double[] u = {reference[0] - f[0] * dot, reference[1] - f[1] * dot, reference[2] - f[2] * dot};
        double lengthU = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
        if (lengthU < 1.0e-6D) {
            // Degenerate case, where forward is parallel to the chosen reference: substitute the x
            // axis, or the z axis when forward lies mostly along x, and orthogonalise that
            // instead.
            u = Math.abs(f[0]) < 0.9D ? new double[] {1.0D, 0.0D, 0.0D} : new double[] {0.0D, 0.0D, 1.0D};
            double d = u[0] * f[0] + u[1] * f[1] + u[2] * f[2];
            u = new double[] {u[0] - f[0] * d, u[1] - f[1] * d, u[2] - f[2] * d};
            lengthU = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
        }
        u[0] /= lengthU;
        u[1] /= lengthU;
        u[2] /= lengthU;
        double[] s = {u[1] * f[2] - u[2] * f[1], u[2] * f[0] - u[0] * f[2], u[0] * f[1] - u[1] * f[0]};
        return new double[] {
                s[0], u[0], f[0], origin[0],
                s[1], u[1], f[1], origin[1],
                s[2], u[2], f[2], origin[2],
                0.0D, 0.0D, 0.0D, 1.0D
        };
    }

    // Larger root s of |a + s * (b - a) - from| = reach, accepted only within
    // [minS, 1]; -1 when there is none.
    static double chordOnSegment(double[] from, double[] a, double[] b, double reach, double minS) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double dz = b[2] - a[2];
        double ox = a[0] - from[0];
        double oy = a[1] - from[1];
        double oz = a[2] - from[2];
        // qa is the squared segment length; a zero-length segment has no usable root.
        double qa = dx * dx + dy * dy + dz * dz;
        if (qa < 1.0e-12D) {
            return -1.0D;
        }
        double qb = 2.0D * (dx * ox + dy * oy + dz * oz);
        double qc = ox * ox + oy * oy + oz * oz - reach * reach;
        double disc = qb * qb - 4.0D * qa * qc;
        if (disc < 0.0D) {
            return -1.0D;
        }
        // The larger root is the point further along the segment, i.e. further down the trail.
        double s = (-qb + Math.sqrt(disc)) / (2.0D * qa);
        // Small tolerances absorb rounding at both ends, and the accepted s is clamped into [minS,
        // 1].
        return s >= minS - 1.0e-9D && s <= 1.000000001D ? Math.min(1.0D, Math.max(minS, s)) : -1.0D;
    }

    /**
     * Row-major 4x4 product a x b.
     */
    static double[] mul(double[] a, double[] b) {
        double[] c = new double[16];
        for (int r = 0; r < 4; r++) {
            for (int col = 0; col < 4; col++) {
                double sum = 0.0D;
                for (int k = 0; k < 4; k++) {
                    sum += a[r * 4 + k] * b[k * 4 + col];
                }
                c[r * 4 + col] = sum;
            }
        }
        return c;
    }

    /**
     * Valid only for rotation plus translation: the rotation is transposed and the translation
     * becomes -R^T t; entries 12 to 14 stay 0.
     */
    static double[] invertRigid(double[] m) {
        double[] r = new double[16];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 4 + j] = m[j * 4 + i];
            }
        }
        for (int i = 0; i < 3; i++) {
            r[i * 4 + 3] = -(r[i * 4] * m[3] + r[i * 4 + 1] * m[7] + r[i * 4 + 2] * m[11]);
        }
        r[15] = 1.0D;
        return r;
    }

    /**
     * Applies the rotation and the translation, for positions.
     */
    static double[] transformPoint(double[] m, double[] p) {
        return new double[] {
                m[0] * p[0] + m[1] * p[1] + m[2] * p[2] + m[3],
                m[4] * p[0] + m[5] * p[1] + m[6] * p[2] + m[7],
                m[8] * p[0] + m[9] * p[1] + m[10] * p[2] + m[11]
        };
    }

    /**
     * Applies the rotation only, for directions and offsets.
     */
    static double[] transformVector(double[] m, double[] v) {
        return new double[] {
                m[0] * v[0] + m[1] * v[1] + m[2] * v[2],
                m[4] * v[0] + m[5] * v[1] + m[6] * v[2],
                m[8] * v[0] + m[9] * v[1] + m[10] * v[2]
        };
    }

    /**
     * Unit vector from 'from' to 'to'; coincident points yield the fallback, +z by default.
     */
    static double[] direction(double[] from, double[] to, @Nullable double[] fallback) {
        return normalize(new double[] {to[0] - from[0], to[1] - from[1], to[2] - from[2]},
                fallback != null ? fallback : new double[] {0.0D, 0.0D, 1.0D});
    }

    /**
     * Returns a copy of the fallback, so callers may modify the result freely.
     */
    static double[] normalize(double[] v, double[] fallback) {
        double length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (length < 1.0e-9D) {
            return fallback.clone();
        }
        return new double[] {v[0] / length, v[1] / length, v[2] / length};
    }

    static double distance(double[] a, double[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Distance from the model-space origin, used for riseReach.
     */
    private static double length(double[] p) {
        return Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
    }
}
