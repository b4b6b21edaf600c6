package net.mcreator.iceeramen.client.render.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Latches one of four view sectors with hysteresis and tracks which screen side the camera is on. */
public final class SaiLionViewState {
    /**
     * Hysteresis: a latched sector is kept until the angle passes 4° beyond its edge.
     */
    private static final double SECTOR_MARGIN = Math.toRadians(4);
    /** Dead zone around directly behind in which the latched camera side is held. */
    private static final double REAR_MARGIN = Math.toRadians(12);

    private boolean initialized;
    private int view;
    private boolean cameraOnRight;

    public int view() {
        return view;
    }

    public boolean mirrored() {
        // View 0 is never mirrored; view 2 mirrors with the camera on the right, views 1 and 3
        // with it on the left.
        if (view == 0) {
            return false;
        }
        return view == 2 ? cameraOnRight : !cameraOnRight;
    }

    public SaiLionViewState update(double behindX, double behindZ, double cameraX, double cameraZ) {
        // Non-finite or near-zero directions leave the state unchanged.
        if (!Double.isFinite(behindX) || !Double.isFinite(behindZ) || !Double.isFinite(cameraX) || !Double.isFinite(cameraZ)
                || Math.hypot(behindX, behindZ) < 1.0e-8 || Math.hypot(cameraX, cameraZ) < 1.0e-8) {
            return this;
        }
        // Signed angle from the behind direction to the camera in XZ, within [-π, π]; its sign
        // gives the side.
        double relative = Math.atan2(behindX * cameraZ - behindZ * cameraX, behindX * cameraX + behindZ * cameraZ);
        double magnitude = Math.abs(relative);
        // 45° sectors rounded to nearest: under 22.5° gives 0, then 1 and 2, and anything from
        // 112.5° up gives 3. For example, 100° gives floor(2.72) = 2.
        int nearest = Math.min(3, (int) Math.floor(magnitude / (Math.PI / 4) + 0.5));
        boolean wasRear = initialized && view == 3;
        if (initialized) {
            // For example, view 1 is kept from 18.5° to 71.5°.
            double lower = (view - 0.5) * Math.PI / 4 - SECTOR_MARGIN;
            double upper = (view + 0.5) * Math.PI / 4 + SECTOR_MARGIN;
            // The rear sector has no upper bound, so only its lower margin applies.
            if (magnitude >= lower && (view == 3 || magnitude <= upper)) {
                nearest = view;
            }
        }
        boolean rearCenter = nearest == 3 && magnitude >= Math.PI - REAR_MARGIN;
        if (!rearCenter || !wasRear) {
            // Inside the rear dead zone the previously latched side is held.
            cameraOnRight = rearCenter || relative < 0;
        }
        view = nearest;
        initialized = true;
        return this;
    }

    public static Vector3d interpolatedHeading(float previousYaw, float yaw, float partialTicks) {
        // Shortest signed yaw step: previous 350 and yaw 10 give delta 20, not -340.
        double delta = ((yaw - previousYaw) % 360.0 + 540.0) % 360.0 - 180.0;
        double radians = Math.toRadians(previousYaw + delta * Math.max(0.0F, Math.min(1.0F, partialTicks)));
        return new Vector3d(Math.sin(radians), 0, Math.cos(radians));
    }
}
