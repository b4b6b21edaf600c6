/*
 * Handles block breaks and explosions on the server so that a forge only ever comes down as a
 * whole structure, through JutsuForgeStructureService. A break of any forge block is canceled and,
 * if a player caused it, turned into one structure removal. An explosion has its forge positions
 * taken out of the affected list, and each distinct structure is removed once.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.block.BlockState;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side break and explosion handling for the Jutsu Forge structure. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class JutsuForgeRuntimeEvents {
    private JutsuForgeRuntimeEvents() {
    }

    /**
     * Cancels vanilla breaking of forge blocks and removes the whole structure
     * instead. Already-canceled events are skipped so other protection
     * handlers take precedence.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // While the structure service is changing blocks itself, its own breaks must pass through
        // unchanged, or each removal would start this handler again.
        if (!(event.getWorld() instanceof ServerWorld)
                || JutsuForgeStructureService.isStructureMutation()) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        BlockState state = world.func_180495_p(event.getPos());
        if (!JutsuForgeContent.isForgeBlock(state)) {
            return;
        }

        // The break is canceled before the player check, so a break with no player is still
        // blocked but removes nothing.
        event.setCanceled(true);
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        // Drops happen only when the player is not in creative mode.
        JutsuForgeStructureService.removeAt(world, event.getPos(), !player.func_184812_l_());
    }

    /**
     * Takes forge blocks out of the explosion's affected list and removes each
     * affected structure once, without drops.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getWorld() instanceof ServerWorld)) {
            return;
        }
        ServerWorld world = (ServerWorld) event.getWorld();
        // A set holds the roots, so a blast that hits all twelve blocks of one forge removes it
        // once.
        Set<BlockPos> roots = new HashSet<BlockPos>();
        Iterator<net.minecraft.util.math.BlockPos> positions =
                event.getAffectedBlocks().iterator();
        while (positions.hasNext()) {
            net.minecraft.util.math.BlockPos pos = positions.next();
            if (!JutsuForgeContent.isForgeBlock(world.func_180495_p(pos))) {
                continue;
            }
            BlockPos root = JutsuForgeStructureService.resolveRoot(world, pos);
            if (root != null) {
                roots.add(root);
            }
            // The position is removed from the list even when no root resolves, so that block is
            // left standing after the blast.
            positions.remove();
        }
        for (BlockPos root : roots) {
            JutsuForgeStructureService.removeAt(world, root, false);
        }
    }
}
