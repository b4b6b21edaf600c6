/*
 * Builds the client-side orb layout for a live Silver Wheel controller that belongs to the given
 * owner. It checks ownership, converts the jutsu's world direction into the owner's yaw-relative
 * frame, and sets up a right/up basis there. It then places the controller's seven reserved orbs
 * evenly around a circle whose radius is eased by progress and whose rotation follows the visual
 * age. The targets are handed to TenseiganTruthSeekingOrbClientState under the owner's UUID.
 * Progress and age are read at partial tick 0, so the layout advances once per tick.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.UUID;

import net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthEntities;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Sets the client orb formation for an active Silver Wheel controller: seven
 * orbs on a ring in front of the owner that shrinks as the wheel progresses.
 */
@OnlyIn(Dist.CLIENT)
public final class SilverWheelOrbFormationClientHook {
    /**
     * The ring centre sits this far along forward, raised by CENTER_Y.
     */
    private static final double CENTER_FORWARD = 0.70D;
    private static final double CENTER_Y = 0.08D;
    /**
     * Ring radius at progress 0; it eases down to MELDED_RADIUS at progress 1.
     */
    private static final double START_RADIUS = 0.78D;
    private static final double MELDED_RADIUS = 0.17D;

    private SilverWheelOrbFormationClientHook() {
    }

    public static boolean apply(
            TenseiganRebirthEntities.SilverWheelControllerEntity controller,
            LivingEntity owner
    ) {
        if (!matches(controller, owner)) {
            return false;
        }
        int[] reserved = controller.getReservedOrbIndices();
        // The formation is only defined for exactly seven reserved orbs; any other count sets
        // nothing and returns false.
        if (reserved.length != 7) {
            return false;
        }

        Vector3d forward = worldDirectionToPlayerRoot(owner,
                controller.getJutsuDirection());
        // (z, 0, -x) is a horizontal vector perpendicular to forward. For example, forward
        // (0,0,-1) gives (-1,0,0). A vertical forward collapses to zero and falls back to +X.
        Vector3d right = normalize(new Vector3d(forward.field_72449_c, 0.0D,
                -forward.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
        Vector3d up = normalize(right.func_72431_c(forward),
                new Vector3d(0.0D, 1.0D, 0.0D));
        Vector3d center = forward.func_186678_a(CENTER_FORWARD)
                .func_72441_c(0.0D, CENTER_Y, 0.0D);

        // Worked example: raw progress 0.5 eases to 0.5, giving a radius of 0.78 - 0.61·0.5 =
        // 0.475.
        double progress = smoothstep(controller.getVisualProgress(0.0F));
        double radius = START_RADIUS + (MELDED_RADIUS - START_RADIUS) * progress;
        // The ring turns 0.16 radians per tick of visual age.
        double phase = controller.getVisualAge(0.0F) * 0.16D;
        Vector3d[] targets = new Vector3d[reserved.length];
        for (int i = 0; i < targets.length; i++) {
            // Adjacent orbs are 2π/7 apart, about 0.898 radians.
            double angle = Math.PI * 2.0D * i / targets.length + phase;
            targets[i] = center
                    .func_178787_e(right.func_186678_a(Math.cos(angle) * radius))
                    .func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
        }
        // The return value from setAbilityFormation is passed straight back to the caller.
        return TenseiganTruthSeekingOrbClientState.setAbilityFormation(
                owner.func_110124_au(), reserved, targets);
    }

    private static boolean matches(
            TenseiganRebirthEntities.SilverWheelControllerEntity controller,
            LivingEntity owner
    ) {
        if (controller == null || owner == null)
            return false;
        // A controller that fails func_70089_S or is fading no longer drives the formation.
        if (!controller.func_70089_S() || controller.isFading())
            return false;
        UUID controllerOwner = controller.getJutsuOwnerUuid();
        return controllerOwner != null
                && controllerOwner.equals(owner.func_110124_au());
    }

    private static Vector3d worldDirectionToPlayerRoot(
            LivingEntity owner,
            Vector3d direction
    ) {
        Vector3d unit = normalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
        double yaw = Math.toRadians(owner.field_70761_aq);
        Vector3d worldRight = new Vector3d(Math.cos(yaw), 0.0D, Math.sin(yaw));
        Vector3d worldForward = new Vector3d(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        // Projects onto the owner's yaw axes, then negates y and the forward component. At yaw 0,
        // world (0,0,1) maps to (0,0,-1), which is the fallback direction.
        return normalize(new Vector3d(
                unit.func_72430_b(worldRight),
                -unit.field_72448_b,
                -unit.func_72430_b(worldForward)
        ), new Vector3d(0.0D, 0.0D, -1.0D));
    }

    private static Vector3d normalize(Vector3d value, Vector3d fallback) {
        // A null value, or a value whose func_189985_c is below 1e-8, returns fallback instead of
        // normalizing a near-zero vector.
        return value == null || value.func_189985_c() < 1.0E-8D
                ? fallback
                : value.func_72432_b();
    }

    private static double smoothstep(double value) {
        // The input is clamped to [0,1] and then mapped by 3v²−2v³; for example, 0.25 gives
        // 0.15625.
        value = Math.max(0.0D, Math.min(1.0D, value));
        return value * value * (3.0D - 2.0D * value);
    }
}
