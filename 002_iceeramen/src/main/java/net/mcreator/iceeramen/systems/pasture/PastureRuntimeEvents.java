/*
 * Forge event handlers that guard pasture blocks and pass player and server lifecycle events to
 * PastureService. Block breaks and explosions that touch pasture blocks, or positions reserved in
 * the Overworld's PastureWorldData, are cancelled or filtered out. A player whose break was
 * cancelled then gets either a queued creative removal or a rejection message. Login delivers
 * queued loot; logout, death and dimension change call cancelPlayer; clone copies receipt state;
 * the end of each server tick runs tickServer; server stop clears runtime state.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.Iterator;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityVillageAccess;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalTargeting;
import net.minecraft.block.Block;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class PastureRuntimeEvents {
    private PastureRuntimeEvents() {
    }

    /**
     * HIGHEST priority cancels the break before listeners at default priority see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Breaks made while PastureService is itself changing structures are let through, so its
        // own edits are not blocked.
        if (!(event.getWorld() instanceof ServerWorld) || PastureService.isStructureMutation()) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        // World data is loaded only in the Overworld; in other dimensions only the block type
        // check applies.
        PastureWorldData data = World.field_234918_g_.equals(world.func_234923_W_())
                ? PastureWorldData.get(world) : null;
        if (!isPastureBlock(world, event.getPos())
                && (data == null || !data.hasReservationAt(event.getPos()))) {
            return;
        }
        // Cancelled for every breaker, including non-player ones; only server players get a
        // follow-up below.
        event.setCanceled(true);
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        // findAt may return null even for a protected position, and a creative player is then
        // refused as ambiguous instead of having a removal queued.
        PastureWorldData.PastureIndexEntry entry = data == null ? null : data.findAt(event.getPos());
        if (data == null) {
            PastureService.reject(player, null, "Pastures can only be removed in the Overworld.");
        } else if (data.isQuarantined()) {
            PastureService.reject(player, null, "Pasture data is quarantined and read-only.");
        } else if (player.func_184812_l_() && !player.func_175149_v() && entry != null) {
            CreativeStructureRemovalService.enqueue(player, CreativeStructureRemovalTargeting.Kind.PASTURE,
                    entry.pastureId, entry.rootPos);
        } else if (player.func_184812_l_() && !player.func_175149_v()) {
            PastureService.reject(player, null, "This pasture reservation is ambiguous and cannot be removed safely.");
        } else {
            // All other players, including spectators, are refused, with the pasture id attached
            // when one was found.
            PastureService.reject(player, entry == null ? null : entry.pastureId,
                    "Pastures can only be damaged after hostile capture using M1 or classified jutsu attacks.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getWorld() instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        PastureWorldData data = World.field_234918_g_.equals(world.func_234923_W_())
                ? PastureWorldData.get(world) : null;
        // Removing through the iterator edits the explosion's affected-block list in place, so
        // those blocks are kept while the rest of the explosion still applies.
        Iterator<BlockPos> iterator = event.getAffectedBlocks().iterator();
        while (iterator.hasNext()) {
            BlockPos pos = iterator.next();
            if (isPastureBlock(world, pos)
                    || (data != null && data.hasReservationAt(pos))) {
                iterator.remove();
            }
        }
    }

    /**
     * Both the main pasture block and its part block count as protected.
     */
    private static boolean isPastureBlock(ServerWorld world, BlockPos pos) {
        Block block = world.func_180495_p(pos).func_177230_c();
        return block == PastureContent.PASTURE_BLOCK || block == PastureContent.PASTURE_PART_BLOCK;
    }

    /**
     * LOWEST priority runs loot delivery after listeners with higher priority have handled the
     * login.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            PastureService.deliverQueuedLoot((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            PastureService.cancelPlayer((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            PastureService.cancelPlayer((ServerPlayerEntity) event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            PastureService.cancelPlayer((ServerPlayerEntity) event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Receipt state moves from the old player entity to its replacement, and cached village
        // access for that player's UUID is invalidated.
        PastureService.copyPlayerReceiptState(event.getOriginal(), event.getPlayer());
        MiningFacilityVillageAccess.invalidate(event.getPlayer().func_110124_au());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used, so the service ticks once per server tick instead of twice.
        if (event.phase == TickEvent.Phase.END) {
            PastureService.tickServer(ServerLifecycleHooks.getCurrentServer());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        PastureService.clearRuntime();
    }
}
