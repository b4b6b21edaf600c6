package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.AxisAlignedBB;

/**
 * Shoulder-toad bounds and seat heights, fitted from each toad's idle pose.
 */
public final class ToadShoulderRig {
    public static final double SHOULDER_SIDE = 0.42D;

    /**
     * Both poses are sampled once, at class initialization, so the cached bounds never change
     * afterwards.
     */
    private static final AnimalPose.Sample MA_POSE = new AnimalPose("toad_sage_ma", "toad_sage_ma")
            .sample("idle", 0.0D);
    private static final AnimalPose.Sample PA_POSE = new AnimalPose("toad_sage_pa", "toad_sage_pa")
            .sample("idle", 0.0D);
    private static final AxisAlignedBB MA = GedoPose.bounds(MA_POSE.cubeBounds());
    private static final AxisAlignedBB PA = GedoPose.bounds(PA_POSE.cubeBounds());

    private ToadShoulderRig() {
    }

    /** Shoulder toad bounds. Any name that is not {@code "ma"} gets pa. */
    public static AxisAlignedBB bounds(String name) {
        return "ma".equals(name) ? MA : PA;
    }

    /** Height of the shoulder seat: the bottom of the idle pose's {@code "bone"} cube. */
    public static double seatY(String name) {
        // Unlike bounds, this reads cubeBounds() on every call instead of using a cached box.
        return ("ma".equals(name) ? MA_POSE : PA_POSE).cubeBounds().get("bone").field_72338_b;
    }
}
