/*
 * Picks the point sounds are heard from for the local player's camera. resolveListenerPosition
 * first filters by camera state and view entity. It then asks shouldClampListener whether either
 * of the two size or cockpit conditions holds, and only then pulls the camera point toward the
 * eyes with clampToVanillaThirdPersonDistance. It keeps no state between calls.
 */
package net.mcreator.iceeramen.client.audio;

import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Resolves the sound listener position for the local player's third-person camera. While the player is enlarged
 * by Akimichi or sits in a Susanoo cockpit, the listener is pulled back to at most vanilla third-person distance
 * from the player's eyes.
 */
public final class AkimichiScaledAudioListener {
    /**
     * Radius in blocks that the clamped listener may sit from the player's eyes; it is squared for
     * the comparison in clampToVanillaThirdPersonDistance.
     */
    static final double VANILLA_THIRD_PERSON_DISTANCE = 4.0D;

    private AkimichiScaledAudioListener() {}

    public static Vector3d resolveListenerPosition(ActiveRenderInfo camera) {
        Vector3d cameraPosition = camera.func_216785_c();
        Entity viewEntity = camera.func_216773_g();
        Minecraft minecraft = Minecraft.func_71410_x();
        // The camera's own position is kept unless the camera passes its boolean check, the view
        // entity is a player, and that player is the local client player.
        if (!camera.func_216770_i() || !(viewEntity instanceof PlayerEntity) || viewEntity != minecraft.field_71439_g)
            return cameraPosition;
        PlayerEntity player = (PlayerEntity) viewEntity;
        // A size multiplier of exactly 1.0 or less counts as normal size, so only a strictly
        // larger multiplier triggers clamping.
        boolean enlargedAkimichi = AkimichiJutsuSystem.getSizeMultiplier(player) > 1.0D;
        boolean susanooCockpit = SusanooPilotClientView.isLocalCockpit(player);
        if (!shouldClampListener(enlargedAkimichi, susanooCockpit))
            return cameraPosition;
        // The eye position is taken at the current partial tick, so the clamp follows the same
        // frame the camera was placed for.
        Vector3d playerEyePosition = player.func_174824_e(minecraft.func_184121_ak());
        return clampToVanillaThirdPersonDistance(cameraPosition, playerEyePosition);
    }

    static boolean shouldClampListener(boolean enlargedAkimichi, boolean susanooCockpit) {
        return enlargedAkimichi || susanooCockpit;
    }

    /**
     * Squared lengths are compared so the square root is only taken when a clamp happens. A zero
     * offset never divides, because 0 is at most 16. For example, a camera 10 blocks from the eyes
     * gives scale 4/10 = 0.4, and the listener lands 4 blocks along the same direction.
     */
    static Vector3d clampToVanillaThirdPersonDistance(Vector3d cameraPosition, Vector3d playerEyePosition) {
        Vector3d cameraOffset = cameraPosition.func_178788_d(playerEyePosition);
        double distanceSquared = cameraOffset.func_189985_c();
        double maximumDistanceSquared = VANILLA_THIRD_PERSON_DISTANCE * VANILLA_THIRD_PERSON_DISTANCE;
        if (distanceSquared <= maximumDistanceSquared)
            return cameraPosition;
        double scale = VANILLA_THIRD_PERSON_DISTANCE / Math.sqrt(distanceSquared);
        return playerEyePosition.func_178787_e(cameraOffset.func_186678_a(scale));
    }
}
