/*
 * Runs after every client tick, finding the local player's own charge visual and feeding its
 * charge ticks to the hover controller's client prediction. The visual's entity id is cached
 * between ticks so the world is only scanned when the cached entity is gone or no longer matches.
 * A prediction is cleared only on the tick it stops being fed, on a missing player or world, or on
 * world unload.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Predicts the hover controls for the local player while their own Almighty Push charge visual has charged for at
 * least 80 ticks. The prediction is cleared when that stops or the world unloads.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
final class AlmightyPushHoverClientPrediction {
    /**
     * Cached id of the last owned visual found; -1 means none is cached.
     */
    private static int visualEntityId = -1;
    /**
     * Whether a prediction was fed last tick, so the controller is cleared once when feeding stops
     * rather than every tick.
     */
    private static boolean predicted;

    private AlmightyPushHoverClientPrediction() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        PlayerEntity player = minecraft == null ? null : minecraft.field_71439_g;
        // With no player the controller cannot be cleared, so reset only drops the local state.
        if (player == null || minecraft.field_71441_e == null) {
            reset(null);
            return;
        }
        RinneganJutsuEntities.AlmightyPushChargeVisualEntity visual = findOwnedVisual(minecraft, player);
        // Prediction starts at 80 charge ticks; e.g. a visual at 79 ticks clears any running
        // prediction instead.
        if (visual != null && visual.getChargeTicks() >= 80) {
            AlmightyPushHoverController.tickClientPrediction(player, visual.getChargeTicks());
            predicted = true;
            return;
        }
        if (predicted) {
            AlmightyPushHoverController.clearClientPrediction(player);
        }
        predicted = false;
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        reset(minecraft == null ? null : minecraft.field_71439_g);
    }

    /**
     * Tries the cached id first; on a miss it scans the world's entities and caches the first live
     * visual owned by the player.
     */
    private static RinneganJutsuEntities.AlmightyPushChargeVisualEntity findOwnedVisual(
            Minecraft minecraft, PlayerEntity player) {
        Entity cached = visualEntityId < 0 ? null : minecraft.field_71441_e.func_73045_a(visualEntityId);
        if (cached instanceof RinneganJutsuEntities.AlmightyPushChargeVisualEntity && !cached.field_70128_L
                && ((RinneganJutsuEntities.AlmightyPushChargeVisualEntity) cached).isOwnedBy(player)) {
            return (RinneganJutsuEntities.AlmightyPushChargeVisualEntity) cached;
        }
        visualEntityId = -1;
        for (Entity entity : minecraft.field_71441_e.func_217416_b()) {
            if (entity instanceof RinneganJutsuEntities.AlmightyPushChargeVisualEntity && !entity.field_70128_L
                    && ((RinneganJutsuEntities.AlmightyPushChargeVisualEntity) entity).isOwnedBy(player)) {
                visualEntityId = entity.func_145782_y();
                return (RinneganJutsuEntities.AlmightyPushChargeVisualEntity) entity;
            }
        }
        return null;
    }

    /**
     * Clears the controller only if a prediction was running and a player is known, then forgets
     * the cached visual.
     */
    private static void reset(PlayerEntity player) {
        if (predicted && player != null) {
            AlmightyPushHoverController.clearClientPrediction(player);
        }
        predicted = false;
        visualEntityId = -1;
    }
}
