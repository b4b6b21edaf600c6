package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sound and camera-shake presentation for Rinnegan jutsu.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class RinneganJutsuPresentation {
    public static final double ALMIGHTY_PUSH_SHAKE_RADIUS = 48.0D;
    public static final float ALMIGHTY_PUSH_SHAKE_STRENGTH = 0.72F;
    /**
     * Both the shake length and the catch-up window in onStartTracking.
     */
    public static final int ALMIGHTY_PUSH_VISIBLE_TICKS = 34;

    private RinneganJutsuPresentation() {
    }

    static void onUniversalPullStarted(LivingEntity caster) {
        // Called after a successful Universal Pull spawn.
        JutsuSoundHelper.playRinneganUniversalPull(caster);
    }

    static void onAlmightyPushStarted(LivingEntity caster, RinneganJutsuEntities.AlmightyPushEntity controller) {
        // Only runs on the server, for a live controller in the caster's world; otherwise no sound
        // or shake is sent.
        if (caster == null || controller == null || caster.field_70170_p == null
            || caster.field_70170_p.field_72995_K || controller.field_70170_p != caster.field_70170_p
            || controller.field_70128_L) {
            return;
        }
        Vector3d origin = controller.func_213303_ch();
        // Play the cast sound and broadcast the camera shake around the push origin.
        JutsuSoundHelper.playRinneganAlmightyPush(caster);
        // The controller's visual seed identifies this shake, so cancel and catch-up refer to the
        // same one.
        JutsuCameraShake.send(
            caster.field_70170_p, origin, ALMIGHTY_PUSH_SHAKE_RADIUS,
            ALMIGHTY_PUSH_SHAKE_STRENGTH, ALMIGHTY_PUSH_VISIBLE_TICKS, controller.getVisualSeed());
    }

    static void onAlmightyPushEndedEarly(RinneganJutsuEntities.AlmightyPushEntity controller) {
        // Only the server cancels the shake.
        if (controller == null || controller.field_70170_p == null
            || controller.field_70170_p.field_72995_K) {
            return;
        }
        // Uses the same seed as send, so only this push's shake is cancelled.
        JutsuCameraShake.cancel(controller.field_70170_p, controller.getVisualSeed());
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only server players that start tracking an Almighty Push controller catch up.
        if (!(event.getPlayer() instanceof ServerPlayerEntity)
            || !(event.getTarget() instanceof RinneganJutsuEntities.AlmightyPushEntity)) {
            return;
        }
        RinneganJutsuEntities.AlmightyPushEntity controller =
            (RinneganJutsuEntities.AlmightyPushEntity) event.getTarget();
        // For example, a player who starts tracking at tick 10 gets the remaining 24 of the 34
        // ticks.
        int elapsedTicks = controller.getElapsedTicks();
        // Skip before the push starts or once the shake has run out.
        if (elapsedTicks <= 0 || elapsedTicks >= ALMIGHTY_PUSH_VISIBLE_TICKS) {
            return;
        }
        // Send the remaining part of the shake to this player only.
        JutsuCameraShake.sendRemainingTo(
            controller.field_70170_p, (ServerPlayerEntity) event.getPlayer(),
            controller.func_213303_ch(), ALMIGHTY_PUSH_SHAKE_RADIUS, ALMIGHTY_PUSH_SHAKE_STRENGTH,
            ALMIGHTY_PUSH_VISIBLE_TICKS, elapsedTicks, controller.getVisualSeed());
    }
}
