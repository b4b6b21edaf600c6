/*
 * Moves the owner's camera to the full tailed-beast body's eye and widens the third-person
 * distance while the client form is at stage 4. Both ease in and out over ten ticks of the form
 * transition. eye keeps the last rotated eye offset, and the player it belonged to, in static
 * fields. After stage 4 ends, it blends back from that stored offset. Both fields are reset
 * whenever neither the current nor the previous stage is 4.
 */
package net.mcreator.iceeramen.client.render.mode;

import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastBodyEntity;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastBodySystem;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Vector3d;

public final class FullTailedBeastCamera {
    private static final double THIRD_PERSON_DISTANCE = 38.0D;
    private static final double ISOBU_THIRD_PERSON_DISTANCE = 50.0D;
    private static final double GYUKI_THIRD_PERSON_DISTANCE = 44.0D;
    private static PlayerEntity lastOwner;
    private static Vector3d lastOffset = Vector3d.field_186680_a;
    private static final double KURAMA_THIRD_PERSON_DISTANCE = 57.0D;

    private FullTailedBeastCamera() {}

    public static Vector3d eye(PlayerEntity viewer, float partialTicks, Vector3d normal) {
        if (!(viewer instanceof AbstractClientPlayerEntity)) {
            return normal;
        }
        TailedBeastFormClientState.State state = TailedBeastFormClientState.get((AbstractClientPlayerEntity) viewer);
        if (state == null || state.form.stage != 4
                && state.previous.stage != 4) {
            lastOwner = null;
            lastOffset = Vector3d.field_186680_a;
            return normal;
        }
        double age = TailedBeastFormClock.now(viewer, partialTicks);
        float blend = FullTailedBeastBodyRenderer.smooth((float) (age - state.transitionTick)
                / 10.0F);
        // Interpolates the viewer's previous and current position by partialTicks. The eye offset
        // is added to this render-time position.
        Vector3d player = new Vector3d(
                viewer.field_70169_q + (viewer.func_226277_ct_() - viewer.field_70169_q) * partialTicks,
                viewer.field_70167_r + (viewer.func_226278_cu_() - viewer.field_70167_r) * partialTicks,
                viewer.field_70166_s + (viewer.func_226281_cx_() - viewer.field_70166_s) * partialTicks);
        if (state.form.stage == 4) {
            FullTailedBeastBodyEntity body = FullTailedBeastBodySystem.body(viewer);
            if (body == null) {
                return normal;
            }
            Vector3d local = body.profile().eye(body.sample(partialTicks))
                    .func_186678_a(body.profile().scale());
            double yaw = Math.toRadians(-body.bodyYaw(partialTicks));
            // rotate the rig-local eye offset by the body yaw
            Vector3d rotated = new Vector3d(
                    local.field_72450_a * Math.cos(yaw) + local.field_72449_c * Math.sin(yaw),
                    local.field_72448_b,
                    -local.field_72450_a * Math.sin(yaw) + local.field_72449_c * Math.cos(yaw));
            lastOwner = viewer;
            lastOffset = rotated;
            // Returns normal + (player + offset − normal) × blend. Blend 0 keeps the given eye,
            // and blend 1 lands exactly on the beast's eye.
            return normal.func_178787_e(player.func_178787_e(rotated).func_178788_d(normal).func_186678_a(blend));
        } else if (lastOwner == viewer && !(blend >= 1.0F)) {
            return normal.func_178787_e(player.func_178787_e(lastOffset).func_178788_d(normal)
                    .func_186678_a(1.0F - blend));
        }
        return normal;
    }

    public static double distance(PlayerEntity viewer, double normal) {
        if (!(viewer instanceof AbstractClientPlayerEntity)) {
            return normal;
        }
        TailedBeastFormClientState.State state = TailedBeastFormClientState.get((AbstractClientPlayerEntity) viewer);
        if (state == null) {
            return normal;
        }
        // Passes partialTicks 0, so the distance follows the tick clock rather than the frame.
        return distance(normal, state.form.stage, state.previous.stage,
                TailedBeastFormClock.now(viewer, 0.0F) - state.transitionTick, state.beastId);
    }

    static double distance(double normal, int stage, int previousStage, double transitionAge) {
        return distance(normal, stage, previousStage, transitionAge, null);
    }

    /**
     * Any other id, including null, falls back to 38.
     */
    public static double thirdPersonDistance(String beastId) {
        return "isobu".equals(beastId) ? ISOBU_THIRD_PERSON_DISTANCE
                : "gyuki".equals(beastId) ? GYUKI_THIRD_PERSON_DISTANCE
                : "kurama".equals(beastId) ? KURAMA_THIRD_PERSON_DISTANCE
                : THIRD_PERSON_DISTANCE;
    }

    static double distance(double normal, int stage, int previousStage, double transitionAge,
            String beastId) {
        if (stage != 4 && previousStage != 4) {
            return normal;
        }
        float blend = FullTailedBeastBodyRenderer.smooth((float) transitionAge
                / 10.0F);
        if (stage != 4) {
            // When leaving stage 4, the blend runs from 1 down to 0, so the distance shrinks back.
            blend = 1.0F - blend;
        }
        // The max keeps the camera from ever moving closer than normal. For example, normal 4,
        // kurama and blend 0.5 give 4 + (57 − 4) × 0.5 = 30.5.
        return normal + (Math.max(normal, thirdPersonDistance(beastId)) - normal) * blend;
    }
}
