/*
 * Turns a piloted Susanoo proxy's flight orientation into rotations that are sampled per frame
 * with partial ticks. While flight is active, bank changes ease in over one tick. After flight
 * ends, pitch and bank blend back to the live body heading over five ticks. Per-proxy progress
 * lives in a weak map of VisualState records, which only the two synchronized sampling methods
 * touch. The returned Rotation holds a world quaternion and a stable heading, from which callers
 * derive model-relative or camera quaternions and angles, while worldPivot, rotateWorldPoint and
 * conservativeFlightEnvelope place points and bounds around a pivot offset by the rig profile.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Render-only Perfect Susanoo flight transform.
 */
public final class PerfectSusanooFlightRenderTransform {
    /**
     * Length, in ticks, of the post-flight blend in sample, and the longest gap
     * sampleSourceTransition accepts between the last stored frame and now.
     */
    public static final double VISUAL_RETURN_TICKS = 5.0D;
    /**
     * Divisor in bankAlpha: a new bank target is reached one tick after it is set, so half a tick
     * in gives a ratio of 0.5.
     */
    public static final double BANK_INTERPOLATION_TICKS = 1.0D;
    /**
     * Bound on the squared sum of the two forward components summed in horizontalSquared, i.e. a
     * length of 1.0E-6; below it the look has no usable yaw and the fallback heading is used
     * instead.
     */
    public static final double FORWARD_HORIZONTAL_EPSILON_SQUARED = 1.0E-12D;
    /**
     * A 180-degree turn about the Y axis; axisAngle yields (0, 1, 0, ~0). bodyModelQuaternion
     * appends it to the heading, and reverse camera views use it to face backwards.
     */
    private static final UnitQuaternion MODEL_FACING_FLIP = UnitQuaternion.axisAngle(0.0D, 1.0D, 0.0D, 180.0D);
    /**
     * Inverse of the flip, used to leave model space in Rotation.modelRelative.
     */
    private static final UnitQuaternion MODEL_FACING_UNFLIP = MODEL_FACING_FLIP.conjugate();

    /**
     * Per-proxy sampling progress. Weak keys let an entry go once its proxy is otherwise
     * unreachable; explicit removal happens when a return blend finishes or a source transition is
     * consumed.
     */
    private static final Map<SusanooPilotEntity, VisualState> VISUAL_STATES = new WeakHashMap<>();

    private PerfectSusanooFlightRenderTransform() {
    }

    /**
     * Samples the flight orientation while flight is active and then, once it ends,
     * returns the last rendered frame to the live body heading over a few ticks.
     */
    public static synchronized Rotation sample(SusanooPilotEntity proxy, float partialTicks) {
        // Only logical stage 5 is handled; any other stage or a null field_70170_p yields the
        // no-op rotation without touching stored state.
        if (proxy == null || proxy.field_70170_p == null || proxy.getLogicalStage() != 5) {
            return Rotation.NONE;
        }
        float time = MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
        // Fractional tick used as one continuous clock for both the bank easing and the return
        // blend.
        double renderTick = (double) proxy.field_70170_p.func_82737_E() + (double) time;
        VisualState state = VISUAL_STATES.get(proxy);

        if (proxy.isPerfectFlightActive()) {
            PerfectSusanooFlightOrientation lookOrientation = proxy.getInterpolatedPerfectFlightOrientation(time);
            float bodyHeading = interpolateHeading(proxy.field_70760_ar, proxy.field_70761_aq, time);
            float lookHeading = stableHeadingYawDegrees(lookOrientation, bodyHeading);
            float targetBank = (float) proxy.getPerfectFlightBankDegrees();
            // Computed before a state is created so that a fresh entry, or the first active frame
            // after a return, snaps the bank to its target instead of easing from a stale value.
            boolean starting = state == null || !state.wasActive;
            if (state == null) {
                state = new VisualState();
                VISUAL_STATES.put(proxy, state);
            }
            state.updateBank(targetBank, renderTick, starting);
            // The current look supplies yaw and pitch; only the bank is eased between the stored
            // start and target.
            PerfectSusanooFlightOrientation orientation = interpolateBankOntoCurrentLook(lookOrientation, lookHeading,
                    state.previousBankDegrees, state.targetBankDegrees, state.bankAlpha(renderTick));
            float stableHeading = stableHeadingYawDegrees(orientation, bodyHeading);
            state.wasActive = true;
            // Clearing the return start keeps a later return from reusing an old start tick.
            state.returnStartTick = Double.NaN;
            state.lastFlightOrientation = orientation;
            state.lastFlightRenderTick = renderTick;
            // Pitch and roll read back from the final quaternion are kept so a return blend begins
            // from exactly what was last shown.
            CameraAngles angles = cameraAngles(UnitQuaternion.of(orientation.getX(), orientation.getY(), orientation.getZ(), orientation.getW()), stableHeading);
            state.lastPitchDegrees = angles.pitchDegrees;
            state.lastBankDegrees = angles.rollDegrees;
            return Rotation.applied(orientation, stableHeading);
        }

        // Flight is off and no frame was ever stored, so there is nothing to return from.
        if (state == null || state.lastFlightOrientation == null) {
            return Rotation.NONE;
        }
        // The first inactive frame after flight marks the start of the return.
        if (state.wasActive) {
            state.wasActive = false;
            state.returnStartTick = renderTick;
        }
        double elapsed = renderTick - state.returnStartTick;
        // A NaN elapsed value or a finished blend drops the entry, so later frames go straight to
        // the no-op rotation.
        if (!Double.isFinite(elapsed) || elapsed >= VISUAL_RETURN_TICKS) {
            VISUAL_STATES.remove(proxy);
            return Rotation.NONE;
        }
        // With a return started at tick 200.0, a frame at 202.5 gives elapsed 2.5 and alpha 0.5.
        double alpha = MathHelper.func_151237_a(elapsed / VISUAL_RETURN_TICKS, 0.0D, 1.0D);
        float liveHeading = interpolateHeading(proxy.field_70760_ar, proxy.field_70761_aq, time);
        // Yaw follows the live body heading on every frame while pitch and bank shrink toward
        // zero.
        PerfectSusanooFlightOrientation returning = returnOrientation(liveHeading, state.lastPitchDegrees,
                state.lastBankDegrees, alpha);
        // Stored so sampleSourceTransition can hand over the in-progress return frame.
        state.lastFlightOrientation = returning;
        state.lastFlightRenderTick = renderTick;
        return Rotation.applied(returning, liveHeading);
    }

    /**
     * Samples the last rendered frame of a flight state whose source stage was
     * perfect flight, as long as that frame is recent enough.
     */
    public static synchronized Rotation sampleSourceTransition(SusanooPilotEntity proxy, int sourceStage, float partialTicks) {
        // Only a source stage of 5 has anything to hand over.
        if (proxy == null || proxy.field_70170_p == null || sourceStage != 5) {
            return Rotation.NONE;
        }
        // Still at stage 5: take the normal sampling path, including its state updates.
        if (proxy.getLogicalStage() == 5) {
            return sample(proxy, partialTicks);
        }
        VisualState state = VISUAL_STATES.get(proxy);
        if (state == null || state.lastFlightOrientation == null) {
            return Rotation.NONE;
        }
        float time = MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
        double renderTick = (double) proxy.field_70170_p.func_82737_E() + time;
        // Rejects a frame recorded after this tick or more than VISUAL_RETURN_TICKS old; one
        // stored at 100.2 and sampled at 105.5 is 5.3 ticks old, so the entry is dropped.
        if (!Double.isFinite(state.lastFlightRenderTick)
                || renderTick < state.lastFlightRenderTick
                || renderTick - state.lastFlightRenderTick > VISUAL_RETURN_TICKS) {
            VISUAL_STATES.remove(proxy);
            return Rotation.NONE;
        }
        float bodyHeading = interpolateHeading(proxy.field_70760_ar, proxy.field_70761_aq, time);
        float stableHeading = stableHeadingYawDegrees(state.lastFlightOrientation, bodyHeading);
        // One-shot: the captured frame is returned once and the entry removed, so a second call
        // before any new sample returns the no-op rotation.
        Rotation captured = Rotation.applied(state.lastFlightOrientation, stableHeading);
        VISUAL_STATES.remove(proxy);
        return captured;
    }

    /**
     * Builds the return frame by scaling the starting pitch and bank by (1 - alpha) at the live
     * heading. Alpha 0.4 turns a 30-degree pitch and a -20-degree bank into 18 and -12, and alpha
     * 1 gives a level, unbanked frame. Non-finite input throws instead of producing a NaN
     * quaternion.
     */
    static PerfectSusanooFlightOrientation returnOrientation(float liveHeadingYawDegrees, float startingPitchDegrees,
            float startingBankDegrees, double alpha) {
        if (!Float.isFinite(liveHeadingYawDegrees)
                || !Float.isFinite(startingPitchDegrees)
                || !Float.isFinite(startingBankDegrees)
                || !Double.isFinite(alpha)) {
            throw new IllegalArgumentException("Perfect Susanoo return frame requires finite values.");
        }
        double clamped = MathHelper.func_151237_a(alpha, 0.0D, 1.0D);
        double remaining = 1.0D - clamped;
        return PerfectSusanooFlightOrientation.fromMinecraftLookAndBank(
                liveHeadingYawDegrees,
                (float) (startingPitchDegrees * remaining),
                startingBankDegrees * remaining);
    }

    /**
     * Rebuilds the current look with its own pitch and a stable yaw, replacing only the bank with
     * previous plus alpha times the func_76142_g difference to the target. Alpha 0.5 lands half
     * way along that difference. A null look or non-finite input throws.
     */
    static PerfectSusanooFlightOrientation interpolateBankOntoCurrentLook(PerfectSusanooFlightOrientation currentLook,
            float fallbackHeadingYawDegrees, float previousBankDegrees, float targetBankDegrees, double alpha) {
        if (currentLook == null
                || !Float.isFinite(fallbackHeadingYawDegrees)
                || !Float.isFinite(previousBankDegrees)
                || !Float.isFinite(targetBankDegrees)
                || !Double.isFinite(alpha)) {
            throw new IllegalArgumentException("Perfect Susanoo bank interpolation requires finite values.");
        }
        double bounded = MathHelper.func_151237_a(alpha, 0.0D, 1.0D);
        float delta = MathHelper.func_76142_g(targetBankDegrees - previousBankDegrees);
        double bank = previousBankDegrees + (double) delta * bounded;
        float yaw = stableHeadingYawDegrees(currentLook, fallbackHeadingYawDegrees);
        return PerfectSusanooFlightOrientation.fromMinecraftLookAndBank(yaw, currentLook.minecraftPitchDegrees(), bank);
    }

    /**
     * Uses 0 as the fallback, which becomes the yaw when the look is vertical.
     */
    static Rotation fromOrientation(PerfectSusanooFlightOrientation orientation) {
        return fromOrientation(orientation, 0.0F);
    }

    /**
     * Requires a frame: a null one throws rather than yielding the no-op rotation.
     */
    static Rotation fromOrientation(PerfectSusanooFlightOrientation orientation, float fallbackHeadingYawDegrees) {
        if (orientation == null) {
            throw new IllegalArgumentException("Perfect Susanoo render orientation is required.");
        }
        return Rotation.applied(orientation, stableHeadingYawDegrees(orientation, fallbackHeadingYawDegrees));
    }

    /**
     * Resolves the yaw used by all body/pivot logic. A nearly vertical camera has
     * no reliable look heading, so the last stable heading must be carried forward.
     */
    public static float stableHeadingYawDegrees(PerfectSusanooFlightOrientation orientation, float fallbackHeadingYawDegrees) {
        if (orientation == null || !Float.isFinite(fallbackHeadingYawDegrees)) {
            throw new IllegalArgumentException("Perfect Susanoo heading requires a frame and finite fallback.");
        }
        Vector3d forward = orientation.forward();
        double horizontalSquared = forward.field_72450_a * forward.field_72450_a
                + forward.field_72449_c * forward.field_72449_c;
        // Written as a negated greater-than so that a NaN sum also falls back, since comparisons
        // with NaN are false.
        if (!(horizontalSquared > FORWARD_HORIZONTAL_EPSILON_SQUARED)) {
            return fallbackHeadingYawDegrees;
        }
        float canonical = orientation.minecraftYawDegrees();
        // Returns the fallback plus the func_76142_g of the difference rather than the canonical
        // yaw itself, so the result is anchored to the caller's heading.
        return fallbackHeadingYawDegrees + MathHelper.func_76142_g(canonical - fallbackHeadingYawDegrees);
    }

    /**
     * Places the pivot the profile's forward offset along the func_189986_a direction for the body
     * yaw, then raises it by the pivot height; non-finite profile values throw.
     */
    public static Vector3d worldPivot(Vector3d proxyOrigin, float bodyYawDegrees, SusanooPilotedRigProfile profile) {
        if (proxyOrigin == null || profile == null || !Float.isFinite(bodyYawDegrees)
                || !Double.isFinite(profile.getFlightPivotHeight())
                || !Double.isFinite(profile.getFlightPivotForwardOffset())) {
            throw new IllegalArgumentException("Perfect Susanoo flight pivot requires finite profile values.");
        }
        Vector3d forward = Vector3d.func_189986_a(0.0F, bodyYawDegrees).func_72432_b();
        return proxyOrigin.func_178787_e(forward.func_186678_a(profile.getFlightPivotForwardOffset()))
                .func_72441_c(0.0D, profile.getFlightPivotHeight(), 0.0D);
    }

    /**
     * Same pivot, with the yaw taken from the orientation's stable heading, so a vertical look
     * keeps the fallback yaw.
     */
    public static Vector3d worldPivot(Vector3d proxyOrigin, PerfectSusanooFlightOrientation orientation,
            float fallbackHeadingYawDegrees, SusanooPilotedRigProfile profile) {
        if (orientation == null) {
            throw new IllegalArgumentException("Perfect Susanoo flight pivot requires an orientation.");
        }
        return worldPivot(proxyOrigin, stableHeadingYawDegrees(orientation, fallbackHeadingYawDegrees), profile);
    }

    /**
     * Rotates a world point about the pivot: into body model space (heading and
     * model-facing flip), applies the relative aircraft rotation, then back to world
     * space around the pivot.
     */
    public static Vector3d rotateWorldPoint(Vector3d worldPoint, Vector3d pivot, float bodyYawDegrees, Rotation rotation) {
        if (worldPoint == null || pivot == null || rotation == null || !Float.isFinite(bodyYawDegrees)) {
            throw new IllegalArgumentException("Perfect Susanoo flight point rotation requires finite values.");
        }
        // Net effect: body * relative * body⁻¹ reduces to world * heading⁻¹, so the body's own
        // heading is undone before the flight orientation is applied. A not-applied rotation
        // leaves the point in place, up to rounding.
        UnitQuaternion body = bodyModelQuaternion(bodyYawDegrees);
        UnitQuaternion relative = rotation.modelRelative(bodyYawDegrees);
        Vector3d local = body.conjugate().rotate(worldPoint.func_178788_d(pivot));
        return pivot.func_178787_e(body.rotate(relative.rotate(local)));
    }

    /**
     * A culling envelope that contains every authored pivot offset under every
     * aircraft rotation.
     */
    public static AxisAlignedBB conservativeFlightEnvelope(Vector3d origin, float headingYawDegrees,
            SusanooPilotedRigProfile profile) {
        if (origin == null || profile == null || !Float.isFinite(headingYawDegrees)) {
            throw new IllegalArgumentException("Perfect Susanoo flight culling requires finite values.");
        }
        // Each axis takes the absolute offset of the visible box relative to the pivot plus its
        // half extent, with the forward offset added on the depth axis.
        double halfWidth = profile.getRuntimeVisibleBoundsWidth() * 0.5D;
        double halfHeight = profile.getRuntimeVisibleBoundsHeight() * 0.5D;
        double halfDepth = profile.getRuntimeVisibleBoundsDepth() * 0.5D;
        double x = Math.abs(profile.getRuntimeVisibleBoundsOffsetX()) + halfWidth;
        double y = Math.abs(profile.getRuntimeVisibleBoundsOffsetY() - profile.getFlightPivotHeight()) + halfHeight;
        double z = Math.abs(profile.getRuntimeVisibleBoundsOffsetZ()) + Math.abs(profile.getFlightPivotForwardOffset()) + halfDepth;
        // Example: width 4, height 6, depth 2, zero offsets, pivot height 3 and forward offset 1
        // give x 2, y 3, z 2 and a radius of √17, about 4.12.
        double radius = Math.sqrt(x * x + y * y + z * z);
        if (!Double.isFinite(radius) || radius <= 0.0D) {
            throw new IllegalArgumentException("Perfect Susanoo flight culling radius must be positive.");
        }
        // The box is a cube with half-side equal to the radius around the pivot, so it contains
        // the whole sphere of that radius.
        Vector3d pivot = worldPivot(origin, headingYawDegrees, profile);
        return new AxisAlignedBB(pivot.field_72450_a - radius, pivot.field_72448_b - radius, pivot.field_72449_c - radius,
                pivot.field_72450_a + radius, pivot.field_72448_b + radius, pivot.field_72449_c + radius);
    }

    /**
     * Heading turn (negated yaw about Y) followed by the model flip; rotateWorldPoint uses its
     * conjugate to enter model space.
     */
    private static UnitQuaternion bodyModelQuaternion(float bodyYawDegrees) {
        UnitQuaternion heading = UnitQuaternion.axisAngle(0.0D, 1.0D, 0.0D, -bodyYawDegrees);
        return heading.multiply(MODEL_FACING_FLIP);
    }

    /**
     * Eases from previous toward current along the func_76142_g difference. Non-finite input falls
     * back to current, then previous, then 0, so callers always get a finite heading.
     */
    private static float interpolateHeading(float previous, float current, float partialTicks) {
        if (!Float.isFinite(previous) || !Float.isFinite(current)) {
            return Float.isFinite(current) ? current : (Float.isFinite(previous) ? previous : 0.0F);
        }
        return previous + MathHelper.func_76142_g(current - previous) * MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
    }

    /**
     * Mutable per-proxy record shared by both sampling methods. It holds the active flag and
     * return start, the last frame with its tick, pitch and bank for the return, and the start,
     * target and start tick of the current bank easing.
     */
    static final class VisualState {
        private boolean wasActive;
        private double returnStartTick = Double.NaN;
        private PerfectSusanooFlightOrientation lastFlightOrientation;
        private double lastFlightRenderTick = Double.NaN;
        private float lastPitchDegrees;
        private float lastBankDegrees;
        private boolean bankInitialized;
        private float previousBankDegrees;
        private float targetBankDegrees;
        private double bankStartTick = Double.NaN;

        /**
         * Ignores non-finite input. On reset or first use both ends snap to the target; otherwise
         * a target change beyond 0.00001 restarts the easing from the currently displayed bank, so
         * switching targets mid-ease causes no jump.
         */
        void updateBank(float targetBank, double renderTick, boolean reset) {
            if (!Float.isFinite(targetBank) || !Double.isFinite(renderTick)) {
                return;
            }
            if (reset || !bankInitialized) {
                bankInitialized = true;
                previousBankDegrees = targetBank;
                targetBankDegrees = targetBank;
                bankStartTick = renderTick;
                return;
            }
            if (Math.abs(MathHelper.func_76142_g(targetBank - targetBankDegrees)) > 0.00001F) {
                previousBankDegrees = sampleBank(renderTick);
                targetBankDegrees = targetBank;
                bankStartTick = renderTick;
            }
        }

        double bankAlpha(double renderTick) {
            // Before any bank is set, report a finished easing so callers use the target directly.
            if (!bankInitialized || !Double.isFinite(bankStartTick)) {
                return 1.0D;
            }
            return MathHelper.func_151237_a((renderTick - bankStartTick) / BANK_INTERPOLATION_TICKS, 0.0D, 1.0D);
        }

        float sampleBank(double renderTick) {
            double alpha = bankAlpha(renderTick);
            float delta = MathHelper.func_76142_g(targetBankDegrees - previousBankDegrees);
            // Half a tick into an easing this returns the start plus half of the func_76142_g
            // difference to the target.
            return previousBankDegrees + delta * (float) alpha;
        }
    }

    /**
     * Immutable sampling result: the flight orientation, its normalised quaternion, the stable
     * heading, and whether anything should be applied.
     */
    public static final class Rotation {
        /**
         * Shared no-op value with an identity quaternion and applied set to false.
         */
        private static final Rotation NONE = new Rotation(null, 0.0F, false);

        private final PerfectSusanooFlightOrientation orientation;
        private final UnitQuaternion world;
        private final float stableHeadingYawDegrees;
        private final boolean applied;

        private Rotation(PerfectSusanooFlightOrientation orientation, float stableHeadingYawDegrees, boolean applied) {
            this.orientation = orientation;
            // of normalises the components and throws on a zero or non-finite length.
            this.world = orientation == null
                    ? UnitQuaternion.IDENTITY
                    : UnitQuaternion.of(orientation.getX(), orientation.getY(), orientation.getZ(), orientation.getW());
            this.stableHeadingYawDegrees = stableHeadingYawDegrees;
            this.applied = applied;
        }

        private static Rotation applied(PerfectSusanooFlightOrientation orientation, float stableHeadingYawDegrees) {
            return new Rotation(orientation, stableHeadingYawDegrees, true);
        }

        public static Rotation none() {
            return NONE;
        }

        public boolean isApplied() {
            return this.applied;
        }

        public boolean isCameraDirectionAuthoritative() {
            return false;
        }

        /**
         * Relative to the rotation's own stable heading; the overload takes an explicit body yaw
         * instead.
         */
        public Quaternion getModelRelativeQuaternion() {
            UnitQuaternion relative = modelRelative(this.stableHeadingYawDegrees);
            return relative.toMinecraft();
        }

        public Quaternion getModelRelativeQuaternion(float bodyYawDegrees) {
            return modelRelative(bodyYawDegrees).toMinecraft();
        }

        public Quaternion getCameraQuaternion(boolean reverseView) {
            return cameraWorld(reverseView).toMinecraft();
        }

        public float getCameraYawDegrees(boolean reverseView) {
            return cameraAnglesForView(reverseView).yawDegrees;
        }

        public float getCameraPitchDegrees(boolean reverseView) {
            return cameraAnglesForView(reverseView).pitchDegrees;
        }

        public float getCameraRollDegrees(boolean reverseView) {
            return cameraAnglesForView(reverseView).rollDegrees;
        }

        /**
         * Roll of the unreversed camera frame, or 0 when nothing is applied.
         */
        public float getCameraBankDegrees() {
            if (!this.applied) {
                return 0.0F;
            }
            return cameraAngles(this.world, this.stableHeadingYawDegrees).rollDegrees;
        }

        public float getStableHeadingYawDegrees() {
            return this.stableHeadingYawDegrees;
        }

        public PerfectSusanooFlightOrientation getWorldOrientation() {
            return this.orientation;
        }

        /**
         * Computes bodyModel⁻¹ * world * flip, i.e. flip⁻¹, then the positive-yaw heading inverse,
         * then the world orientation, then the flip. Returns identity for a not-applied rotation
         * or a non-finite yaw.
         */
        private UnitQuaternion modelRelative(float bodyYawDegrees) {
            if (!this.applied || !Float.isFinite(bodyYawDegrees)) {
                return UnitQuaternion.IDENTITY;
            }
            UnitQuaternion headingInverse = UnitQuaternion.axisAngle(0.0D, 1.0D, 0.0D, bodyYawDegrees);
            return MODEL_FACING_UNFLIP.multiply(headingInverse).multiply(this.world).multiply(MODEL_FACING_FLIP);
        }

        private UnitQuaternion cameraWorld(boolean reverseView) {
            // Reverse view spins the frame 180 degrees about its own Y axis.
            return reverseView ? this.world.multiply(MODEL_FACING_FLIP) : this.world;
        }

        private CameraAngles cameraAnglesForView(boolean reverseView) {
            // Adds 180 to the fallback to match the flipped frame, so a vertical look in reverse
            // view still faces opposite the heading.
            float fallback = reverseView ? this.stableHeadingYawDegrees + 180.0F : this.stableHeadingYawDegrees;
            return cameraAngles(cameraWorld(reverseView), fallback);
        }
    }

    /**
     * Splits a quaternion into yaw, pitch and roll. Forward is the rotated unit Z, yaw comes from
     * atan2 relative to the fallback, pitch from the arcsine of the negated middle component, and
     * roll is the twist left after yaw then pitch are removed. For the identity quaternion,
     * forward is (0, 0, 1), pitch is 0 and the residual is identity, so roll is 0.
     */
    private static CameraAngles cameraAngles(UnitQuaternion orientation, float fallbackHeadingYawDegrees) {
        Vector3d forward = orientation.rotate(new Vector3d(0.0D, 0.0D, 1.0D));
        double horizontalSquared = forward.field_72450_a * forward.field_72450_a
                + forward.field_72449_c * forward.field_72449_c;
        float yaw = fallbackHeadingYawDegrees;
        if (horizontalSquared > FORWARD_HORIZONTAL_EPSILON_SQUARED) {
            float canonical = (float) Math.toDegrees(Math.atan2(-forward.field_72450_a, forward.field_72449_c));
            yaw = fallbackHeadingYawDegrees + MathHelper.func_76142_g(canonical - fallbackHeadingYawDegrees);
        }
        float pitch = (float) Math.toDegrees(Math.asin(MathHelper.func_151237_a(-forward.field_72448_b, -1.0D, 1.0D)));
        UnitQuaternion noRoll = UnitQuaternion.axisAngle(0.0D, 1.0D, 0.0D, -yaw)
                .multiply(UnitQuaternion.axisAngle(1.0D, 0.0D, 0.0D, pitch));
        UnitQuaternion residual = noRoll.conjugate().multiply(orientation);
        // Twist about the Z axis, read from the residual's z and w components and doubled to undo
        // the half angle.
        float roll = (float) Math.toDegrees(2.0D * Math.atan2(residual.z, residual.w));
        roll = MathHelper.func_76142_g(roll);
        return new CameraAngles(yaw, pitch, roll);
    }

    private static final class CameraAngles {
        private final float yawDegrees;
        private final float pitchDegrees;
        private final float rollDegrees;

        private CameraAngles(float yawDegrees, float pitchDegrees, float rollDegrees) {
            this.yawDegrees = yawDegrees;
            this.pitchDegrees = pitchDegrees;
            this.rollDegrees = rollDegrees;
        }
    }

    /**
     * Double-precision quaternion helper. Results of of, axisAngle and multiply are normalised,
     * while conjugate keeps the length unchanged.
     */
    private static final class UnitQuaternion {
        private static final UnitQuaternion IDENTITY = new UnitQuaternion(0.0D, 0.0D, 0.0D, 1.0D);

        private final double x;
        private final double y;
        private final double z;
        private final double w;

        private UnitQuaternion(double x, double y, double z, double w) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }

        /**
         * Example: (0, 0, 0, 2) becomes (0, 0, 0, 1); a length at or below 1.0E-12, or a
         * non-finite one, throws.
         */
        private static UnitQuaternion of(double x, double y, double z, double w) {
            double norm = Math.sqrt(x * x + y * y + z * z + w * w);
            if (!Double.isFinite(norm) || norm <= 1.0E-12D) {
                throw new IllegalArgumentException("Perfect Susanoo render quaternion must be finite/nonzero.");
            }
            return new UnitQuaternion(x / norm, y / norm, z / norm, w / norm);
        }

        /**
         * Half-angle form: 180 degrees about (0, 1, 0) gives sine 1 and cosine near 0, i.e. (0, 1,
         * 0, ~0); of renormalises the result.
         */
        private static UnitQuaternion axisAngle(double x, double y, double z, double degrees) {
            double half = Math.toRadians(degrees) * 0.5D;
            double sine = Math.sin(half);
            return of(x * sine, y * sine, z * sine, Math.cos(half));
        }

        /**
         * Hamilton product this * right, which applies right first when rotating vectors; the
         * result is renormalised and throws if it degenerates.
         */
        private UnitQuaternion multiply(UnitQuaternion right) {
            return of(
                    this.w * right.x + this.x * right.w + this.y * right.z - this.z * right.y,
                    this.w * right.y - this.x * right.z + this.y * right.w + this.z * right.x,
                    this.w * right.z + this.x * right.y - this.y * right.x + this.z * right.w,
                    this.w * right.w - this.x * right.x - this.y * right.y - this.z * right.z);
        }

        /**
         * Serves as the inverse for a unit quaternion; used to enter model space and to strip yaw
         * and pitch.
         */
        private UnitQuaternion conjugate() {
            return new UnitQuaternion(-this.x, -this.y, -this.z, this.w);
        }

        /**
         * Rotates by v + w·t + q×t with t = 2(q×v), without building a matrix; this assumes unit
         * length.
         */
        private Vector3d rotate(Vector3d value) {
            double cx = 2.0D * (this.y * value.field_72449_c - this.z * value.field_72448_b);
            double cy = 2.0D * (this.z * value.field_72450_a - this.x * value.field_72449_c);
            double cz = 2.0D * (this.x * value.field_72448_b - this.y * value.field_72450_a);
            return new Vector3d(
                    value.field_72450_a + this.w * cx + this.y * cz - this.z * cy,
                    value.field_72448_b + this.w * cy + this.z * cx - this.x * cz,
                    value.field_72449_c + this.w * cz + this.x * cy - this.y * cx);
        }

        /**
         * Narrows to floats in x, y, z, w order for the library Quaternion.
         */
        private Quaternion toMinecraft() {
            return new Quaternion((float) this.x, (float) this.y, (float) this.z, (float) this.w);
        }
    }
}
