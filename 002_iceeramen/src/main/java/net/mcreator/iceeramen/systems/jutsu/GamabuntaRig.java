/*
 * Maps the authored gamabunta model into world space. The idle pose's cube bounds set SCALE so the
 * model is 12 blocks tall, and FLOOR lifts it so the lowest cube sits at the entity origin. pose()
 * samples clips at tick / 20 seconds and removes upward root motion from hop clips. That lift
 * comes instead from rise(), scaled to three times GamakichiRig's peak. worldBounds, attackBounds
 * and anchor all pass model-space boxes or points through the same origin, FLOOR, SCALE and yaw.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class GamabuntaRig {
    public static final double RIDER_PELVIS_HEIGHT = 0.75;

    public static final AnimalPose MODEL = new AnimalPose("gamabunta", "gamabunta");

    // FLOOR lifts the model so its lowest authored cube rests on the ground.
    public static final AxisAlignedBB AUTHORED_BOUNDS = GedoPose.bounds(MODEL.sample("idle", 0).cubeBounds());
    public static final float SCALE = (float) (12.0 / AUTHORED_BOUNDS.func_216360_c());
    public static final double FLOOR = -AUTHORED_BOUNDS.field_72338_b * SCALE;
    public static final double REST_ROOT_Y = MODEL.sample("idle", 0).channels.get("root").position[1];

    public static final AxisAlignedBB BOUNDS = new AxisAlignedBB(
            AUTHORED_BOUNDS.field_72340_a * SCALE, 0.0,
            AUTHORED_BOUNDS.field_72339_c * SCALE,
            AUTHORED_BOUNDS.field_72336_d * SCALE, 12.0,
            AUTHORED_BOUNDS.field_72334_f * SCALE);

    /**
     * Samples GamakichiRig.rise every 0.025 ticks from 0 to 20 and keeps the maximum, never less
     * than 0.
     */
    private static double referencePeak() {
        double peak = 0.0;
        for (double t = 0; t <= 20.0; t += 0.025)
            peak = Math.max(peak, GamakichiRig.rise(t));
        return peak;
    }

    public static final double HOP_HEIGHT = referencePeak() * 3.0;

    /**
     * Zero outside ticks 9 to 23. Inside that range, the hop clip's root height (floored at 0) is
     * divided by 18 and multiplied by HOP_HEIGHT.
     */
    public static double rise(double tick) {
        if (tick <= 9.0 || tick >= 23.0)
            return 0.0;
        return Math.max(0.0, MODEL.sample("hop", tick / 20.0).channels.get("root").position[1]) / 18.0
                * HOP_HEIGHT;
    }

    public static AnimalPose.Sample pose(String action, double tick) {
        AnimalPose.Sample pose = MODEL.sample(action, Math.max(0.0, tick) / 20.0);
        if (GamabuntaRules.hopping(action)) {
            AnimalPose.Channels root = pose.channels.get("root");
            // Positive root heights are zeroed and negative ones kept, so the body is not lifted
            // twice; integrate() already raises it along rise().
            root.position[1] -= Math.max(0.0, root.position[1]);
        }
        return pose;
    }

    public static AnimalPose.Sample blend(String source, double sourceTick, String action, double alpha) {
        // Writes into the freshly sampled target pose and returns it; alpha is clamped to 0 to 1.
        AnimalPose.Sample from = pose(source, sourceTick), to = pose(action, 0.0);
        alpha = Math.max(0, Math.min(1, alpha));
        for (String bone : MODEL.bones()) {
            AnimalPose.Channels a = from.channels.get(bone), b = to.channels.get(bone);
            for (int i = 0; i < 3; ++i) {
                b.position[i] = a.position[i] + (b.position[i] - a.position[i]) * alpha;
                // The rotation difference is wrapped to degrees first, so interpolation takes the
                // shorter way round.
                b.rotation[i] = a.rotation[i] + MathHelper.func_76138_g(b.rotation[i] - a.rotation[i]) * alpha;
                b.scale[i] = a.scale[i] + (b.scale[i] - a.scale[i]) * alpha;
            }
        }
        return to;
    }

    public static AxisAlignedBB worldBounds(AxisAlignedBB box, Vector3d origin, float yaw) {
        return AnimalModelGeometry.toWorld(box, origin.func_72441_c(0.0, FLOOR, 0.0), SCALE, yaw, 0, 0);
    }

    public static AxisAlignedBB attackBounds(AxisAlignedBB box, Vector3d origin, float yaw) {
        // Grown by 0.35 on every side, then stretched down to the origin height when the animated
        // box floats above it.
        AxisAlignedBB animated = worldBounds(box, origin, yaw).func_186662_g(0.35);
        // Extend the box down to the entity's origin height.
        return new AxisAlignedBB(
                animated.field_72340_a, Math.min(origin.field_72448_b, animated.field_72338_b),
                animated.field_72339_c,
                animated.field_72336_d, animated.field_72337_e, animated.field_72334_f);
    }

    public static Vector3d anchor(AnimalPose.Sample pose, String name, Vector3d origin, float yaw) {
        double[] p = pose.anchor(name);
        return worldBounds(new AxisAlignedBB(p[0], p[1], p[2], p[0], p[1], p[2]), origin, yaw).func_189972_c();
    }

    private GamabuntaRig() {
    }
}
