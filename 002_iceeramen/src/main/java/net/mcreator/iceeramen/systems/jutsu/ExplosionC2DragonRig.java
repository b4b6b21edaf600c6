/*
 * Holds the C2 dragon's model constants and turns model-space bone data into world-space points
 * and boxes. One Model is built lazily from the asset's pose and animation clips. It checks that
 * the required clips and bones exist and records the rest-pose length, centre and pivot height.
 * Model.sample() blends the fly clip with an open-mouth jaw into a posed Sample. Every world-space
 * helper goes through point(), which scales by SCALE, rotates about the pivot height by bank,
 * pitch and yaw, and adds the entity origin. hitZones() asks ExplosionC2DragonRules which tail
 * bones to leave out.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;

/** Shared C2 dragon model constants and world-space geometry helpers. */
public final class ExplosionC2DragonRig {
    public static final String ASSET = "deidara_c2_dragon";
    public static final String FLY = "animation.deidara_c2_dragon.fly";
    public static final String FLY_OPEN_MOUTH = "animation.deidara_c2_dragon.fly_open_mouth";
    public static final String SEAT = "rider_seat";
    public static final String SEAT_BONE = "body";
    /**
     * Seat offset inside the body bone, in unscaled model units; seat() lifts the resulting point
     * further by SEAT_LIFT.
     */
    public static final double SEAT_MODEL_X = 0.0;
    public static final double SEAT_MODEL_Y = 61.1;
    public static final double SEAT_MODEL_Z = -13.0;
    public static final double SEAT_LIFT = 0.16;
    public static final double RIDER_PELVIS_HEIGHT = 0.75D;
    public static final String MOUTH = "missile_origin";
    public static final String BLAST = "blast_origin";
    public static final float SCALE = 0.72F;
    public static final double MISSILE_LENGTH = 2.5D;
    public static final double JAW_CYCLE_SECONDS = 1.8D;
    // Hit regions: torso, neck and head, front tail, rear tail.
    private static final String[][] REGIONS = {
            {"body", "front_leg_left_upper", "front_leg_right_upper", "thigh_left", "thigh_right"},
            {"neck_01", "neck_02", "neck_03", "neck_04", "head", "jaw"},
            {"tail_01", "tail_02", "tail_03", "tail_04", "tail_05"},
            {"tail_06", "tail_07", "tail_08", "tail_09", "tail_10"}};

    private ExplosionC2DragonRig() {
    }

    /**
     * Initialisation-on-demand holder: the asset is loaded and validated the first time model()
     * runs, and an exception from the Model constructor fails this class's initialisation.
     */
    private static final class Holder {
        static final Model MODEL = new Model(new AnimalPose(ASSET, null), BedrockClipSampler.load(ASSET));
    }

    public static Model model() {
        return Holder.MODEL;
    }

    public static int regionCount() {
        return REGIONS.length;
    }

    public static double pivotY() {
        return model().pivotY;
    }

    public static final class Model {
        public final AnimalPose pose;
        public final BedrockClipSampler clips;
        public final String geometryId;
        public final double length;
        public final double[] centre;
        final double pivotY;

        Model(AnimalPose pose, BedrockClipSampler clips) {
            this.pose = pose;
            this.clips = clips;
            this.geometryId = pose.geometry;
            if (!clips.clips().contains(FLY) || !clips.clips().contains(FLY_OPEN_MOUTH))
                throw new IllegalStateException("C2 dragon clips are missing");
            for (String bone : new String[]{SEAT, MOUTH, BLAST, "jaw", "tail_05", "tail_10"})
                if (!pose.bones().contains(bone)) throw new IllegalStateException("C2 dragon has no " + bone);
            // Bounding box of every vertex of every bone in the rest pose (no channels, time 0);
            // length is its z extent, in unscaled units.
            AnimalPose.Sample rest = pose.sample(null, 0.0);
            double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
            double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
            for (String bone : pose.bones())
                for (double[] v : rest.vertices(bone))
                    for (int i = 0; i < 3; i++) {
                        min[i] = Math.min(min[i], v[i]);
                        max[i] = Math.max(max[i], v[i]);
                    }
            length = max[2] - min[2];
            centre = new double[]{(min[0] + max[0]) * .5D, (min[1] + max[1]) * .5D, (min[2] + max[2]) * .5D};
            // Rotations pivot at the blast origin's height.
            pivotY = rest.anchor(BLAST)[1] * SCALE;
        }

        /**
         * flyTicks become clip seconds at 20 per second, with negatives held at 0. A mouthTicks of
         * 9 gives 0.9 clip seconds, so the open-mouth clip's jaw at 0.9 s replaces the fly clip's
         * jaw. Outside 0 to 18 mouth ticks the fly jaw is kept. The map returned by channels()
         * must accept put.
         */
        public AnimalPose.Sample sample(double flyTicks, double mouthTicks) {
            Map<String, AnimalPose.Channels> channels = clips.channels(
                    FLY, Math.max(0D, flyTicks) / 20D, pose.bones());
            double jaw = ExplosionC2DragonRules.jawClipSeconds(mouthTicks);
            // Avoid carrying the fly clip's closed jaw over the open-mouth keys.
            if (jaw >= 0D) {
                AnimalPose.Channels open = clips.channels(FLY_OPEN_MOUTH, jaw, pose.bones()).get("jaw");
                if (open != null) channels.put("jaw", open);
            }
            return pose.sample(channels);
        }
    }

    /**
     * Rolls about z by bank, then pitches about x, then yaws about y, so roll and pitch act in the
     * model's own frame. Example: (1,0,0) with yaw 90 and no pitch or bank becomes (0,0,1).
     */
    public static Vector3d rotate(Vector3d v, float yaw, float pitch, float bank) {
        double r = Math.toRadians(bank), x = v.field_72450_a * Math.cos(r) - v.field_72448_b * Math.sin(r);
        double y = v.field_72450_a * Math.sin(r) + v.field_72448_b * Math.cos(r), z = v.field_72449_c;
        r = Math.toRadians(pitch);
        double pitched = y * Math.cos(r) - z * Math.sin(r);
        z = y * Math.sin(r) + z * Math.cos(r);
        y = pitched;
        r = Math.toRadians(yaw);
        return new Vector3d(x * Math.cos(r) - z * Math.sin(r), y,
                x * Math.sin(r) + z * Math.cos(r));
    }

    /**
     * Scales the model point and lowers it by the pivot so rotation happens about the pivot
     * height, rotates it, then adds the origin and raises it back. A centre-line point at exactly
     * pivot height stays at origin plus pivot for any angles.
     */
    public static Vector3d point(double x, double y, double z, Vector3d origin, float yaw, float pitch, float bank) {
        double pivot = pivotY();
        Vector3d local = new Vector3d(x * SCALE, y * SCALE - pivot, z * SCALE);
        return origin.func_178787_e(rotate(local, yaw, pitch, bank)).func_72441_c(0D, pivot, 0D);
    }

    public static Vector3d anchor(AnimalPose.Sample pose, String bone, Vector3d origin,
            float yaw, float pitch, float bank) {
        double[] p = pose.anchor(bone);
        return point(p[0], p[1], p[2], origin, yaw, pitch, bank);
    }

    /**
     * The body-bone seat point is pushed 0.16 along the body bone's current world up, so the lift
     * follows the body's tilt.
     */
    public static Vector3d seat(AnimalPose.Sample pose, Vector3d origin, float yaw, float pitch, float bank) {
        double[] p = pose.point(SEAT_BONE, SEAT_MODEL_X, SEAT_MODEL_Y, SEAT_MODEL_Z);
        return point(p[0], p[1], p[2], origin, yaw, pitch, bank)
                .func_178787_e(up(pose, SEAT_BONE, yaw, pitch, bank).func_186678_a(SEAT_LIFT));
    }

    /**
     * Carries the bone's local +Y through the pose and the entity rotation; a near-zero result
     * falls back to world up, otherwise it is normalised.
     */
    public static Vector3d up(AnimalPose.Sample pose, String bone, float yaw, float pitch, float bank) {
        double[] d = pose.direction(bone, 0D, 1D, 0D);
        Vector3d world = rotate(new Vector3d(d[0], d[1], d[2]), yaw, pitch, bank);
        return world.func_189985_c() < 1.0E-12D ? new Vector3d(0D, 1D, 0D) : world.func_72432_b();
    }

    /**
     * Builds one box per REGIONS row as the union of that row's world vertex points. Hidden tail
     * bones are skipped: with missilesLeft 0, tail_05 to tail_10 vanish, the front-tail box loses
     * tail_05 and the rear-tail slot stays null. Callers must allow null entries.
     */
    public static AxisAlignedBB[] hitZones(AnimalPose.Sample pose, int missilesLeft, Vector3d origin,
            float yaw, float pitch, float bank) {
        AxisAlignedBB[] result = new AxisAlignedBB[REGIONS.length];
        for (int i = 0; i < REGIONS.length; i++) {
            for (String bone : REGIONS[i]) {
                if (ExplosionC2DragonRules.tailBoneHidden(bone, missilesLeft)) continue;
                for (double[] v : pose.vertices(bone)) {
                    Vector3d w = point(v[0], v[1], v[2], origin, yaw, pitch, bank);
                    AxisAlignedBB p = new AxisAlignedBB(w, w);
                    result[i] = result[i] == null ? p : result[i].func_111270_a(p);
                }
            }
        }
        return result;
    }

    /** World-space bounds of each individual model cube. */
    public static List<AxisAlignedBB> visualBoxes(AnimalPose.Sample pose, Vector3d origin,
            float yaw, float pitch, float bank) {
        List<AxisAlignedBB> boxes = new ArrayList<>();
        for (AxisAlignedBB local : pose.cubeBounds().values()) {
            AxisAlignedBB box = null;
            // Bits 0, 1 and 2 of corner choose max over min for x, y and z, which covers all eight
            // corners; the union of the rotated corners is an axis-aligned box around the turned
            // cube.
            for (int corner = 0; corner < 8; corner++) {
                Vector3d w = point((corner & 1) == 0 ? local.field_72340_a : local.field_72336_d,
                        (corner & 2) == 0 ? local.field_72338_b : local.field_72337_e,
                        (corner & 4) == 0 ? local.field_72339_c : local.field_72334_f,
                        origin, yaw, pitch, bank);
                AxisAlignedBB p = new AxisAlignedBB(w, w);
                box = box == null ? p : box.func_111270_a(p);
            }
            if (box != null) boxes.add(box);
        }
        return boxes;
    }

    /**
     * Ratio of MISSILE_LENGTH to the rest-pose z extent; a length of 50 model units gives 0.05.
     */
    public static float missileScale() {
        return (float) (MISSILE_LENGTH / model().length);
    }
}
