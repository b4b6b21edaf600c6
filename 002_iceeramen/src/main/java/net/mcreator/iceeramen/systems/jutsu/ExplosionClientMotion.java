package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Client-side smoothing of server position updates for the clay entities (and Doki's worms).
 * A small gap between the client position and a received one is spread over the next few
 * ticks through {@link #takeCorrection()}; a large gap (a teleport or a missed update) snaps.
 */
public final class ExplosionClientMotion {
    /** Gaps of this many blocks or more snap to the received position. */
    static final double SNAP_DISTANCE = 4.0D;

    private final int spreadTicks;
    private Vector3d step = Vector3d.field_186680_a;
    private int ticksLeft;

    /** @param spreadTicks the number of ticks a gap is blended over */
    public ExplosionClientMotion(int spreadTicks) {
        this.spreadTicks = Math.max(1, spreadTicks);
    }

    /**
     * Takes a server position while the entity stands at (x0, y0, z0). Returns true when the caller
     * should snap to it; otherwise the gap replaces any pending correction and is blended in.
     */
    public boolean receive(double x0, double y0, double z0, double x, double y, double z) {
        Vector3d gap = new Vector3d(x - x0, y - y0, z - z0);
        double lengthSq = gap.func_189985_c();
        if (lengthSq >= SNAP_DISTANCE * SNAP_DISTANCE) {
            this.ticksLeft = 0;
            return true;
        }
        this.ticksLeft = lengthSq < 1.0E-8D ? 0 : this.spreadTicks;
        this.step = gap.func_186678_a(1.0D / this.spreadTicks);
        return false;
    }

    /** This tick's share of the pending gap; the shared zero vector when nothing is pending. */
    public Vector3d takeCorrection() {
        if (this.ticksLeft <= 0) {
            return Vector3d.field_186680_a;
        }
        this.ticksLeft--;
        return this.step;
    }

    /** The yaw whose level forward direction points along (x, z). */
    public static float yawOf(double x, double z) {
        return (float) Math.toDegrees(Math.atan2(-x, z));
    }

    /** The angle of (x, y, z) above the horizontal, in degrees. */
    public static float elevationOf(double x, double y, double z) {
        return (float) Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));
    }

    /** Moves {@code from} the fraction {@code alpha} of the short arc toward {@code to}. */
    public static float lerpDegrees(float from, float to, float alpha) {
        return MathHelper.func_219805_h(alpha, from, to);
    }

    /** Turns {@code from} toward {@code to} along the short arc by at most {@code maxStep} degrees. */
    public static float approachDegrees(float from, float to, float maxStep) {
        return from + MathHelper.func_76131_a(MathHelper.func_76142_g(to - from), -maxStep, maxStep);
    }
}
