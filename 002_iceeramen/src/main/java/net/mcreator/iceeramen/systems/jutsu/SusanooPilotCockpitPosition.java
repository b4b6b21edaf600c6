/*
 * Computes where the rider of a Susanoo pilot proxy is placed. The usual case is a seat point: it
 * is raised by the rig profile's seat height and pushed forward along the owner's yaw. When the
 * profile asks for it, that offset is instead rotated about a head pivot by head yaw and pitch.
 * While perfect flight is active, the result is feet placed one camera eye height below the pivot
 * from PerfectSusanooFlightRenderTransform. The entity-based entry points validate their input,
 * read the profile from the proxy and delegate to package-private overloads that take plain
 * numbers. sampleRendered runs the same math on values interpolated between the previous and
 * current tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.minecraft.entity.Pose;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Places the pilot at the cockpit seat of a Susanoo proxy.
 *
 * <p>The seat position is a pure function of the proxy position, the rig
 * profile and the owner's look. During perfect flight the pilot's feet are
 * placed below the flight camera pivot instead.
 */
public final class SusanooPilotCockpitPosition {

    private SusanooPilotCockpitPosition() {
    }

    /**
     * Frame-time variant. It passes the proxy's previous and current position and body yaw, plus
     * the owner's previous and current head yaw and pitch. Crouching is read from the proxy's own
     * pose, not the owner's.
     */
    public static Vector3d sampleRendered(SusanooPilotEntity proxy, PlayerEntity player,
            float partialTicks) {
        if (proxy == null || player == null || !Float.isFinite(partialTicks)) {
            throw new IllegalArgumentException(
                    "Rendered cockpit requires a proxy, owner and finite time.");
        }
        return sampleRendered(proxy.getPilotedRigProfile(),
                new Vector3d(proxy.field_70169_q, proxy.field_70167_r, proxy.field_70166_s),
                proxy.func_213303_ch(), proxy.field_70760_ar, proxy.field_70761_aq,
                player.field_70758_at, player.field_70759_as, player.field_70127_C,
                player.field_70125_A, proxy.func_213283_Z() == Pose.CROUCHING,
                proxy.isPerfectFlightActive(), partialTicks);
    }

    static Vector3d sampleRendered(SusanooPilotedRigProfile profile,
            Vector3d previousOrigin, Vector3d origin, float previousBodyYaw, float bodyYaw,
            float previousHeadYaw, float headYaw, float previousPitch, float pitch,
            boolean crouching, boolean flightActive, float partialTicks) {
        // partialTicks is clamped to 0..1, so the sample never extrapolates past either tick; for
        // example, 1.4 samples the current tick exactly.
        float alpha = MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
        // Linear interpolation, previous + (current - previous) * alpha: an x moving from 10 to 12
        // at alpha 0.25 gives 10.5.
        Vector3d renderedOrigin = previousOrigin.func_178787_e(
                origin.func_178788_d(previousOrigin).func_186678_a(alpha));
        // The yaw delta is wrapped into -180..180 before scaling, so turning across the seam takes
        // the short way. From 170 to -170 the raw delta of -340 wraps to 20, and halfway gives 180
        // rather than 0.
        float renderedBodyYaw = previousBodyYaw
                + MathHelper.func_76142_g(bodyYaw - previousBodyYaw) * alpha;
        // Flight returns before the crouch drop and the head angles are used, so neither affects
        // the flying pose; only the interpolated body yaw does.
        if (flightActive) {
            return resolveFlightPilotFeet(renderedOrigin, renderedBodyYaw, profile);
        }
        // The crouch drop lowers the origin before any seat offset is added, so the seat height is
        // measured from the lowered point.
        if (crouching) {
            renderedOrigin = renderedOrigin.func_72441_c(0.0D, -profile.getCrouchingSeatDrop(), 0.0D);
        }
        float renderedHeadYaw = previousHeadYaw
                + MathHelper.func_76142_g(headYaw - previousHeadYaw) * alpha;
        // Pitch is interpolated directly, without the wrapping used for yaw.
        float renderedPitch = previousPitch + (pitch - previousPitch) * alpha;
        return profile.doesCockpitFollowHead()
                ? resolveFollowingHead(renderedOrigin, profile.getSeatHeight(),
                profile.getSeatForwardOffset(), profile.getCrouchingSeatForwardOffset(),
                profile.getCockpitHeadPivotHeight(),
                profile.getCockpitHeadPivotForwardOffset(), renderedBodyYaw,
                renderedHeadYaw, renderedPitch, crouching)
                : resolve(renderedOrigin, profile.getSeatHeight(),
                profile.getSeatForwardOffset(), profile.getCrouchingSeatForwardOffset(),
                renderedBodyYaw, crouching);
    }

    /**
     * Head yaw equals body yaw and pitch is 0, so a head-following profile gives the same point as
     * the plain one. Head-forward becomes horizontal along the body yaw and head-up becomes
     * straight up, which leaves origin + seatHeight up + (seat + crouch offset) forward.
     */
    public static Vector3d resolve(SusanooPilotEntity proxy, float ownerYawDegrees,
            boolean ownerCrouching) {
        return resolve(proxy, ownerYawDegrees, ownerYawDegrees, 0.0F, ownerCrouching);
    }

    /**
     * Honors perfect flight when the proxy reports it active.
     */
    public static Vector3d resolve(SusanooPilotEntity proxy, float ownerYawDegrees,
            float ownerHeadYawDegrees, float ownerPitchDegrees, boolean ownerCrouching) {
        return resolve(proxy, ownerYawDegrees, ownerHeadYawDegrees, ownerPitchDegrees,
                ownerCrouching, true);
    }

    /**
     * Resolves the cockpit seat without the perfect-flight transform, for use
     * once flight has ended.
     */
    static Vector3d resolveAfterFlightEnds(SusanooPilotEntity proxy,
            float ownerYawDegrees, float ownerHeadYawDegrees, float ownerPitchDegrees,
            boolean ownerCrouching) {
        // Passing false ignores the proxy's flight flag, so the normal seat is computed even if
        // the flag is still set.
        return resolve(proxy, ownerYawDegrees, ownerHeadYawDegrees, ownerPitchDegrees,
                ownerCrouching, false);
    }

    private static Vector3d resolve(SusanooPilotEntity proxy, float ownerYawDegrees,
            float ownerHeadYawDegrees, float ownerPitchDegrees, boolean ownerCrouching,
            boolean honorPerfectFlight) {
        if (proxy == null || !Float.isFinite(ownerYawDegrees)
                || !Float.isFinite(ownerHeadYawDegrees)
                || !Float.isFinite(ownerPitchDegrees)) {
            throw new IllegalArgumentException(
                    "Cockpit placement requires a proxy and finite owner look.");
        }
        SusanooPilotedRigProfile profile = proxy.getPilotedRigProfile();
        double crouchingDrop = profile.getCrouchingSeatDrop();
        // The drop is subtracted from the origin, so a negative value would raise the seat; NaN or
        // negative values are rejected here.
        if (!Double.isFinite(crouchingDrop) || crouchingDrop < 0.0D) {
            throw new IllegalArgumentException(
                    "Cockpit crouching drop must be finite and non-negative.");
        }
        // The origin is lowered only when the owner crouches and the drop is positive; a zero drop
        // leaves the proxy position unchanged.
        Vector3d proxyOrigin = ownerCrouching && crouchingDrop > 0.0D
                ? proxy.func_213303_ch().func_72441_c(0.0D, -crouchingDrop, 0.0D)
                : proxy.func_213303_ch();
        boolean perfectFlight = honorPerfectFlight && proxy.isPerfectFlightActive();
        if (perfectFlight) {
            // The flight branch takes its yaw from the proxy's own rotation, not the owner's look.
            return resolveFlightPilotFeet(proxy, proxyOrigin, profile);
        }
        return profile.doesCockpitFollowHead()
                ? resolveFollowingHead(proxyOrigin, profile.getSeatHeight(),
                profile.getSeatForwardOffset(), profile.getCrouchingSeatForwardOffset(),
                profile.getCockpitHeadPivotHeight(),
                profile.getCockpitHeadPivotForwardOffset(), ownerYawDegrees,
                ownerHeadYawDegrees, ownerPitchDegrees, ownerCrouching)
                : resolve(proxyOrigin, profile.getSeatHeight(), profile.getSeatForwardOffset(),
                profile.getCrouchingSeatForwardOffset(), ownerYawDegrees, ownerCrouching);
    }

    /**
     * Numeric flight placement, used by sampleRendered with an interpolated body yaw. It fails on
     * a missing origin or profile, or a non-finite yaw.
     */
    static Vector3d resolveFlightPilotFeet(Vector3d proxyOrigin, float ownerYawDegrees,
            SusanooPilotedRigProfile profile) {
        if (proxyOrigin == null || profile == null
                || !Float.isFinite(ownerYawDegrees)) {
            throw new IllegalArgumentException(
                    "Flight cockpit placement requires finite values.");
        }
        // A zero or negative eye height would put the feet at or above the camera pivot, so it is
        // rejected.
        double eyeHeight = profile.getCockpitCameraEyeHeight();
        if (!Double.isFinite(eyeHeight) || eyeHeight <= 0.0D) {
            throw new IllegalArgumentException(
                    "Flight cockpit eye height must be finite and positive.");
        }
        // The pilot's feet sit one eye height below the flight camera pivot.
        Vector3d cameraPivot = PerfectSusanooFlightRenderTransform.worldPivot(
                proxyOrigin, ownerYawDegrees, profile);
        return cameraPivot.func_72441_c(0.0D, -eyeHeight, 0.0D);
    }

    /**
     * Same result as the numeric overload, except that the yaw is the proxy's stored rotation.
     */
    static Vector3d resolveFlightPilotFeet(SusanooPilotEntity proxy,
            Vector3d proxyOrigin, SusanooPilotedRigProfile profile) {
        if (proxy == null) {
            throw new IllegalArgumentException(
                    "Flight cockpit placement requires a proxy.");
        }
        double eyeHeight = profile.getCockpitCameraEyeHeight();
        if (!Double.isFinite(eyeHeight) || eyeHeight <= 0.0D) {
            throw new IllegalArgumentException(
                    "Flight cockpit placement requires a valid flight frame.");
        }
        Vector3d cameraPivot = PerfectSusanooFlightRenderTransform.worldPivot(
                proxyOrigin, proxy.field_70177_z, profile);
        return cameraPivot.func_72441_c(0.0D, -eyeHeight, 0.0D);
    }

    /**
     * Plain seat placement with pitch fixed at 0, so the forward push is horizontal. At yaw 0,
     * which faces +Z, a seat height of 2, an offset of 0.5 and a crouch offset of 0.25 give origin
     * + (0, 2, 0.75).
     */
    static Vector3d resolve(Vector3d proxyOrigin, double seatHeight,
            double seatForwardOffset, double crouchingForwardOffset,
            float ownerYawDegrees, boolean ownerCrouching) {
        if (proxyOrigin == null || !Double.isFinite(seatHeight)
                || !Double.isFinite(seatForwardOffset)
                || seatForwardOffset < 0.0D
                || !Double.isFinite(crouchingForwardOffset)
                || crouchingForwardOffset < 0.0D
                || !Float.isFinite(ownerYawDegrees)) {
            throw new IllegalArgumentException(
                    "Cockpit placement values must be finite and non-negative.");
        }
        Vector3d cockpit = proxyOrigin.func_72441_c(0.0D, seatHeight, 0.0D);
        double effectiveForwardOffset = seatForwardOffset
                + (ownerCrouching ? crouchingForwardOffset : 0.0D);
        // With no forward offset the direction vector is not needed, so the raised point is
        // returned as is.
        if (effectiveForwardOffset == 0.0D) {
            return cockpit;
        }
        Vector3d forward = Vector3d.func_189986_a(0.0F, ownerYawDegrees)
                .func_72432_b();
        return cockpit.func_178787_e(forward.func_186678_a(effectiveForwardOffset));
    }

    /**
     * Places the seat relative to a head pivot: the body yaw positions the
     * pivot, then the head yaw and pitch rotate the seat offset around it.
     */
    static Vector3d resolveFollowingHead(Vector3d proxyOrigin, double seatHeight,
            double seatForwardOffset, double crouchingForwardOffset,
            double headPivotHeight, double headPivotForwardOffset, float ownerYawDegrees,
            float ownerHeadYawDegrees, float ownerPitchDegrees, boolean ownerCrouching) {
        if (proxyOrigin == null || !Double.isFinite(seatHeight)
                || !Double.isFinite(seatForwardOffset)
                || seatForwardOffset < 0.0D
                || !Double.isFinite(crouchingForwardOffset)
                || crouchingForwardOffset < 0.0D
                || !Double.isFinite(headPivotHeight) || headPivotHeight < 0.0D
                || !Double.isFinite(headPivotForwardOffset)
                || !Float.isFinite(ownerYawDegrees)
                || !Float.isFinite(ownerHeadYawDegrees)
                || !Float.isFinite(ownerPitchDegrees)) {
            throw new IllegalArgumentException(
                    "Head-following cockpit values must be finite and valid.");
        }

        // The pivot is placed using body yaw only: headPivotForwardOffset along the body's facing,
        // then headPivotHeight up.
        Vector3d bodyForward = Vector3d.func_189986_a(0.0F, ownerYawDegrees).func_72432_b();
        Vector3d headPivot = proxyOrigin
                .func_178787_e(bodyForward.func_186678_a(headPivotForwardOffset))
                .func_72441_c(0.0D, headPivotHeight, 0.0D);
        // Seat offsets are re-expressed relative to the pivot; for example, seat 0.5 forward and 2
        // up with the pivot 0.2 forward and 1.5 up leaves 0.3 forward and 0.5 up.
        double forwardDistance = seatForwardOffset
                + (ownerCrouching ? crouchingForwardOffset : 0.0D)
                - headPivotForwardOffset;
        double upDistance = seatHeight - headPivotHeight;
        // headUp is headForward tilted 90 degrees upward in the same vertical plane. Pitching the
        // head therefore swings both seat components around the pivot together, keeping their
        // distances.
        Vector3d headForward = Vector3d.func_189986_a(
                ownerPitchDegrees, ownerHeadYawDegrees).func_72432_b();
        Vector3d headUp = Vector3d.func_189986_a(
                ownerPitchDegrees - 90.0F, ownerHeadYawDegrees).func_72432_b();
        return headPivot
                .func_178787_e(headForward.func_186678_a(forwardDistance))
                .func_178787_e(headUp.func_186678_a(upDistance));
    }
}
