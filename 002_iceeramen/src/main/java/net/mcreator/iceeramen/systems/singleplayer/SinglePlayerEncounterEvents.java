/*
 * Forge event handlers for NPCs that carry the single-player encounter markers. One handler
 * cancels such an NPC's world join unless the server checks, the config switches and the owner
 * check all pass. Another removes other owners' marked NPCs when a player logs in, and the third
 * hands every server world's end-of-tick to SinglePlayerEncounterService.tickWorld. Persistent
 * bosses are exempt from both the join veto and the login sweep. Every handler is static and
 * registered through the class annotation, so no instance is ever built.
 */
package net.mcreator.iceeramen.systems.singleplayer;

import net.mcreator.iceeramen.config.SinglePlayerAdventureConfig;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class SinglePlayerEncounterEvents {
    private SinglePlayerEncounterEvents() {
    }

    /**
     * Highest priority lets the veto run before handlers of lower priority on the same event, and
     * events that are already canceled are left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinWorldEvent event) {
        if (event != null && !event.isCanceled() && event.getWorld() instanceof ServerWorld
                && event.getEntity() instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) event.getEntity();
            if (!SinglePlayerEncounterMarkers.isMarked(npc) || SinglePlayerEncounterMarkers.isPersistentBoss(npc)) {
                return;
            }
            ServerWorld world = (ServerWorld) event.getWorld();
            MinecraftServer server = world.func_73046_m();
            SinglePlayerAdventureConfig.Values config = SinglePlayerAdventureConfig.values();
            // The feature switch is chosen by marker type: ambient first, then legendary,
            // otherwise progression boss. A legendary NPC is never ambient, because isAmbient
            // requires the boss flag to be false.
            boolean featureEnabled = SinglePlayerEncounterMarkers.isAmbient(npc)
                    ? config.ambientSpawnsEnabled.get().booleanValue()
                    : SinglePlayerEncounterMarkers.isLegendary(npc)
                            ? config.legendaryBossesEnabled.get().booleanValue()
                            : config.progressionBossesEnabled.get().booleanValue();
            boolean invalidServerShape = server == null || server.func_71262_S() || !server.func_71264_H()
                    || server.func_71344_c();
            // With no players counted there is nobody to compare against, so validOwner starts
            // true. A marked NPC is then rejected only by the server checks or the config
            // switches.
            boolean ownerCanBeEvaluated = server != null && server.func_71233_x() > 0;
            boolean validOwner = !ownerCanBeEvaluated;
            if (ownerCanBeEvaluated && LocalSinglePlayerPolicy.isEnabledFor(server)) {
                // The first entry of the player list is taken as the owner. UUID.equals returns
                // false for a null owner UUID, so an ownerless NPC fails here.
                ServerPlayerEntity owner = server.func_184103_al()
                        .func_181057_v().get(0);
                validOwner = owner.func_110124_au().equals(npc.getOwnerUUID());
            }
            // Cancels when any server check fails, the master or type switch is off, or, with
            // players present, the local policy is off or the owner differs. For example, a second
            // player's ambient NPC joining while the first player is listed is canceled.
            if (invalidServerShape
                    || !config.enabled.get().booleanValue() || !featureEnabled
                    || ownerCanBeEvaluated && (!LocalSinglePlayerPolicy.isEnabledFor(server) || !validOwner)) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        MinecraftServer server = player.func_184102_h();
        // Only servers and players that pass the local policy are swept.
        if (server == null || !LocalSinglePlayerPolicy.isEnabledFor(player)) {
            return;
        }
        for (ServerWorld world : server.func_212370_w()) {
            // Matches are collected into an array, at most 256 per world, before any removal, so
            // entities are not removed while the stream is still walking them.
            Entity[] stale = world.getEntities()
                    .filter(candidate -> candidate instanceof ShinobiNpcEntity.CustomEntity)
                    .filter(candidate -> {
                        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) candidate;
                        return SinglePlayerEncounterMarkers.isMarked(npc)
                                && !SinglePlayerEncounterMarkers.isPersistentBoss(npc)
                                && !player.func_110124_au().equals(npc.getOwnerUUID());
                    }).limit(256L).toArray(Entity[]::new);
            for (Entity entity : stale) {
                entity.func_70106_y();
            }
        }

    }

    @SubscribeEvent
    public static void onWorldTick(TickEvent.WorldTickEvent event) {
        // Runs once per tick at the END phase, and only for server-side worlds.
        if (event != null && event.phase == TickEvent.Phase.END && !event.world.field_72995_K
                && event.world instanceof ServerWorld) {
            SinglePlayerEncounterService.tickWorld((ServerWorld) event.world);
        }
    }
}
