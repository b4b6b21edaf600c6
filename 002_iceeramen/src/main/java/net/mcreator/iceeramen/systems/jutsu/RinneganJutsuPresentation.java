/*
 * Sends server-side sound and camera-shake feedback for Universal Pull and Almighty Push. When a
 * push starts, it plays the sound and sends a shake centered on the controller with radius 48 and
 * strength 0.72, lasting the controller's visible duration and tagged with its visual seed. An
 * early end cancels the shake by that seed. A player who begins tracking a push partway through
 * receives only the remaining part of the shake.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Shared feedback hooks for Rinnegan jutsu runtime owners. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class RinneganJutsuPresentation {
    public static final double ALMIGHTY_PUSH_SHAKE_RADIUS = 48.0D;
    public static final float ALMIGHTY_PUSH_SHAKE_STRENGTH = 0.72F;
    public static final int ALMIGHTY_PUSH_VISIBLE_TICKS = 34;

    private RinneganJutsuPresentation() {
    }

    static void onUniversalPullStarted(LivingEntity caster) {
        JutsuSoundHelper.playRinneganUniversalPull(caster);
    }

    static void onAlmightyPushStarted(LivingEntity caster,
                                      RinneganJutsuEntities.AlmightyPushEntity controller) {
        // Returns if caster or controller is null, the world is null or field_72995_K is set, the
        // two are in different worlds, or the controller has field_70128_L set.
        if (caster == null || controller == null || caster.field_70170_p == null
                || caster.field_70170_p.field_72995_K || controller.field_70170_p != caster.field_70170_p
                || controller.field_70128_L) return;
        Vector3d origin = controller.func_213303_ch();
        // The duration comes from the controller rather than the constant, so the shake length
        // follows that push entity.
        int visibleTicks = controller.getVisibleDurationTicks();
        JutsuSoundHelper.playRinneganAlmightyPush(caster);
        JutsuCameraShake.send(caster.field_70170_p, origin,
                ALMIGHTY_PUSH_SHAKE_RADIUS, ALMIGHTY_PUSH_SHAKE_STRENGTH,
                visibleTicks, controller.getVisualSeed());
    }

    static void onAlmightyPushEndedEarly(RinneganJutsuEntities.AlmightyPushEntity controller) {
        if (controller == null || controller.field_70170_p == null || controller.field_70170_p.field_72995_K) return;
        // Cancels by visual seed, so only this push's shake is stopped.
        JutsuCameraShake.cancel(controller.field_70170_p, controller.getVisualSeed());
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)
                || !(event.getTarget() instanceof RinneganJutsuEntities.AlmightyPushEntity)) return;
        RinneganJutsuEntities.AlmightyPushEntity controller =
                (RinneganJutsuEntities.AlmightyPushEntity) event.getTarget();
        int elapsedTicks = controller.getElapsedTicks();
        int visibleTicks = controller.getVisibleDurationTicks();
        // Example: with a visible duration of 34 and 10 ticks elapsed, the remaining part is sent;
        // at 0 elapsed, or at 34 or more, nothing is sent.
        if (elapsedTicks <= 0 || elapsedTicks >= visibleTicks) return;
        JutsuCameraShake.sendRemainingTo(controller.field_70170_p,
                (ServerPlayerEntity) event.getPlayer(), controller.func_213303_ch(),
                ALMIGHTY_PUSH_SHAKE_RADIUS, ALMIGHTY_PUSH_SHAKE_STRENGTH,
                visibleTicks, elapsedTicks, controller.getVisualSeed());
    }
}
