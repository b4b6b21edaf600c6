/*
 * Applies lava impact camera shakes on the client by forwarding them to
 * JutsuCameraShakeClientEffects, but only while isViewBobbingEnabled returns true. The packet
 * handler calls acceptImpactShake and cancelImpactShake; the client tick advances the shake and
 * the camera setup event applies it. Whenever the option reads false, the accept, tick and camera
 * paths clear any running shake instead. A world unload that passes func_201670_d also clears it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only consumer for lava impact camera shakes, gated on the view bobbing setting. */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class LavaJutsuClientEffects {
    private LavaJutsuClientEffects() {
    }

    public static void acceptImpactShake(int durationTicks, float shakeStrength, int shakeSeed) {
        if (!isViewBobbingEnabled()) {
            // With view bobbing off, any running shake is cleared instead of applied.
            JutsuCameraShakeClientEffects.clearShake();
            return;
        }
        JutsuCameraShakeClientEffects.acceptImpactShake(durationTicks, shakeStrength, shakeSeed);
    }

    public static void cancelImpactShake(int shakeSeed) {
        JutsuCameraShakeClientEffects.cancelShake(shakeSeed);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase advances the shake once per client tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!isViewBobbingEnabled()) {
            JutsuCameraShakeClientEffects.clearShake();
            return;
        }
        JutsuCameraShakeClientEffects.tick();
    }

    @SubscribeEvent
    public static void onCameraSetup(EntityViewRenderEvent.CameraSetup event) {
        if (!isViewBobbingEnabled()) {
            JutsuCameraShakeClientEffects.clearShake();
            return;
        }
        JutsuCameraShakeClientEffects.applyCameraShake(event);
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld().func_201670_d()) {
            JutsuCameraShakeClientEffects.clearShake();
        }
    }

    /**
     * A missing client instance or settings object counts as disabled, so a shake is cleared
     * rather than applied.
     */
    private static boolean isViewBobbingEnabled() {
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft != null && minecraft.field_71474_y != null && minecraft.field_71474_y.field_74336_f;
    }
}
