/*
 * Derives the client-side placement of Tsukuyomi crosses, victims and the camera, plus timing and
 * ring-smoke helpers. Cross and victim positions and forward vectors come from the shared
 * TsukuyomiLayout, so visuals match its layout, and this class wraps them in its own value types.
 * The camera is built from a cross anchor: cameraPosition and cameraFocus both start at the victim
 * anchor, and cameraPose aims from the first to the second with lookRotation. ringPuff reuses the
 * terrain smoke boundary puff at full presence. All methods are static and keep no state.
 */
package net.mcreator.iceeramen.client.render.tsukuyomi;

import net.mcreator.iceeramen.systems.jutsu.TsukuyomiLayout;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Pure layout/camera for Tsukuyomi visuals.  Gameplay owns field logic;
 * this class owns only the cross transforms and the camera derived from them.
 */
public final class TsukuyomiVisualLayout
{
    public static final int CROSS_COUNT = 3;
    public static final float CROSS_VISUAL_SCALE = 1.25F;
    public static final double CROSS_MODEL_ROOT_Y = 1.875D;
    /** Emergence depth for the scaled cross model. */
    public static final float CROSS_EMERGENCE_SINK = 2.7250001F;

    public static final int FIELD_DURATION_TICKS = 250;
    public static final int EMERGENCE_TICKS = 50;
    /**
     * 250 minus 50 leaves 200 ticks after emergence.
     */
    public static final int ARMED_TICKS = FIELD_DURATION_TICKS - EMERGENCE_TICKS;
    public static final int VICTIM_DURATION_TICKS = 160;
    /**
     * Matches the 7.5-block radius used directly in the smoke ring and crawl layouts.
     */
    public static final double FIELD_RADIUS = 7.5D;
    public static final double VICTIM_FORWARD_OFFSET = 0.31D;
    public static final double VICTIM_VERTICAL_OFFSET = 0.6D;

    public static final int RING_PUFF_COUNT = 64;

    public static final double CAMERA_DISTANCE = 3.60D;
    public static final double CAMERA_HEIGHT = 1.580D;
    public static final double CAMERA_FOCUS_HEIGHT = 1.340D;

    private TsukuyomiVisualLayout()
    {
    }

    /**
     * Copies the shared transform's cross anchor and facing yaw into the visual CrossTransform.
     */
    public static CrossTransform crossTransform(Vector3d anchor, float fieldYaw, int index)
    {
        TsukuyomiLayout.CrossTransform shared =
                TsukuyomiLayout.getCrossTransform(anchor, fieldYaw, index);
        return new CrossTransform(shared.getCrossAnchor(), shared.getFacingYaw());
    }

    public static Vector3d victimFeetAnchor(Vector3d fieldAnchor, float fieldYaw, int index)
    {
        return TsukuyomiLayout.getCrossTransform(fieldAnchor, fieldYaw, index).getVictimAnchor();
    }

    /**
     * Ease-out cubic over 50 ticks, fast early and slowing at the end. At 25 ticks it is 1 - 0.5³
     * = 0.875; negative ages give 0 and ages past 50 give 1.
     */
    public static float emergence(float ageTicks)
    {
        float normalized = clamp(ageTicks / (float)EMERGENCE_TICKS, 0F, 1F);
        float inverse = 1F - normalized;
        return 1F - inverse * inverse * inverse;
    }

    /** Boundary puff at full presence, with any non-black color reported as red. */
    public static RingPuff ringPuff(long seed, float ageTicks, int ordinal)
    {
        TsukuyomiTerrainSmokeLayout.Puff fallback =
                TsukuyomiTerrainSmokeLayout.boundaryPuff(seed, ageTicks, ordinal, 1F);
        // Both crimson and bright red become red = true; only black is false.
        return new RingPuff(
                fallback.getOffsetX(),
                fallback.getHeight(),
                fallback.getOffsetZ(),
                fallback.getSize(),
                fallback.getAlpha(),
                fallback.getColorVariant() != TsukuyomiTerrainSmokeLayout.COLOR_BLACK,
                fallback.getFrame(),
                fallback.getRotationDegrees());
    }

    /**
     * The camera sits CAMERA_DISTANCE along the cross's forward vector from the victim anchor and
     * 0.24 higher than the focus point, so it looks back at the victim slightly from above.
     */
    public static Vector3d cameraPosition(Vector3d crossAnchor, float crossYaw)
    {
        if (crossAnchor == null)
        {
            throw new IllegalArgumentException("Tsukuyomi cross anchor is required for its camera.");
        }
        Vector3d forward = forwardFromYaw(crossYaw);
        return victimAnchorFromCross(crossAnchor, crossYaw)
                .func_178787_e(forward.func_186678_a(CAMERA_DISTANCE))
                .func_72441_c(0.0D, CAMERA_HEIGHT, 0.0D);
    }

    public static Vector3d cameraFocus(Vector3d crossAnchor, float crossYaw)
    {
        if (crossAnchor == null)
        {
            throw new IllegalArgumentException("Tsukuyomi cross anchor is required for its camera focus.");
        }
        return victimAnchorFromCross(crossAnchor, crossYaw)
                .func_72441_c(0.0D, CAMERA_FOCUS_HEIGHT, 0.0D);
    }

    public static CameraPose cameraPose(Vector3d crossAnchor, float crossYaw)
    {
        Vector3d position = cameraPosition(crossAnchor, crossYaw);
        // cameraPosition performs the null check, so a null anchor throws before cameraFocus runs.
        float[] rotation = lookRotation(position, cameraFocus(crossAnchor, crossYaw));
        return new CameraPose(position, rotation[0], rotation[1]);
    }

    /** Returns {yaw, pitch} in degrees for looking from one point to another. */
    public static float[] lookRotation(Vector3d from, Vector3d to)
    {
        // Yaw is atan2(z, x) minus 90 degrees, and pitch is the negated elevation angle, so
        // looking downward gives a positive pitch. Example: direction (0, -1, 1) gives yaw 0 and
        // pitch 45.
        Vector3d direction = to.func_178788_d(from);
        double horizontal = Math.sqrt(direction.field_72450_a * direction.field_72450_a
                + direction.field_72449_c * direction.field_72449_c);
        float yaw = (float)Math.toDegrees(Math.atan2(direction.field_72449_c,
                                                     direction.field_72450_a)) - 90F;
        float pitch = (float)-Math.toDegrees(Math.atan2(direction.field_72448_b,
                                                        horizontal));
        return new float[]{yaw, pitch};
    }

    public static Vector3d forwardFromYaw(float yawDegrees)
    {
        return TsukuyomiLayout.forwardVector(yawDegrees);
    }

    public static Vector3d victimAnchorFromCross(Vector3d crossAnchor, float crossYaw)
    {
        return TsukuyomiLayout.victimAnchorFromCross(crossAnchor, crossYaw);
    }

    private static float clamp(float value, float minimum, float maximum)
    {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public static final class CrossTransform
    {
        private final Vector3d position;
        private final float facingYaw;

        private CrossTransform(Vector3d position, float facingYaw)
        {
            this.position = position;
            this.facingYaw = facingYaw;
        }

        public Vector3d getPosition()
        {
            return position;
        }

        public float getFacingYaw()
        {
            return facingYaw;
        }
    }

    /**
     * A boundary puff with its color reduced to a red or black flag.
     */
    public static final class RingPuff
    {
        private final double offsetX;
        private final double height;
        private final double offsetZ;
        private final float size;
        private final float alpha;
        private final boolean red;
        private final int frame;
        private final float rotationDegrees;

        private RingPuff(double offsetX, double height, double offsetZ,
                         float size, float alpha, boolean red, int frame,
                         float rotationDegrees)
        {
            this.offsetX = offsetX;
            this.height = height;
            this.offsetZ = offsetZ;
            this.size = size;
            this.alpha = alpha;
            this.red = red;
            this.frame = frame;
            this.rotationDegrees = rotationDegrees;
        }

        public double getOffsetX()
        {
            return offsetX;
        }

        public double getHeight()
        {
            return height;
        }

        public double getOffsetZ()
        {
            return offsetZ;
        }

        public float getSize()
        {
            return size;
        }

        public float getAlpha()
        {
            return alpha;
        }

        public boolean isRed()
        {
            return red;
        }

        public int getFrame()
        {
            return frame;
        }

        public float getRotationDegrees()
        {
            return rotationDegrees;
        }
    }

    /**
     * Camera position with yaw and pitch in degrees, as produced by lookRotation.
     */
    public static final class CameraPose
    {
        private final Vector3d position;
        private final float yaw;
        private final float pitch;

        private CameraPose(Vector3d position, float yaw, float pitch)
        {
            this.position = position;
            this.yaw = yaw;
            this.pitch = pitch;
        }

        public Vector3d getPosition()
        {
            return position;
        }

        public float getYaw()
        {
            return yaw;
        }

        public float getPitch()
        {
            return pitch;
        }
    }
}
