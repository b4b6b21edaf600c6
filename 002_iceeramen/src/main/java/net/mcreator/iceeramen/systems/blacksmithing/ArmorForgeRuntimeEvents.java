/*
 * Keeps armor forge blocks from being broken piece by piece: player breaks and explosions are
 * redirected so the structure is removed through ArmorForgeStructureService. Both handlers run at
 * lowest priority and skip already-canceled events, so they act only on breaks and blasts that
 * other listeners let through, and only in server worlds.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.block.BlockState;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "iceeramen"
)
public final class ArmorForgeRuntimeEvents {
   private ArmorForgeRuntimeEvents() {
   }

   @SubscribeEvent(
      priority = EventPriority.LOWEST,
      receiveCanceled = false
   )
   public static void onBreak(BlockEvent.BreakEvent event) {
      if (event.getWorld() instanceof ServerWorld) {
         // While the structure service is itself changing blocks, breaks pass through untouched,
         // so its own removals are not intercepted again.
         if (!ArmorForgeStructureService.isStructureMutation()) {
            ServerWorld world = (ServerWorld)event.getWorld();
            BlockState state = world.func_180495_p(event.getPos());
            if (ArmorForgeContent.isForgeBlock(state)) {
               // The vanilla break is canceled for every forge block, but only a break by a server
               // player then removes the structure, with the third argument true unless that
               // player is in creative mode.
               event.setCanceled(true);
               if (event.getPlayer() instanceof ServerPlayerEntity) {
                  ServerPlayerEntity player = (ServerPlayerEntity)event.getPlayer();
                  ArmorForgeStructureService.removeAt(world, event.getPos(), !player.func_184812_l_());
               }
            }
         }
      }
   }

   @SubscribeEvent(
      priority = EventPriority.LOWEST,
      receiveCanceled = false
   )
   public static void onExplosion(ExplosionEvent.Detonate event) {
      if (event.getWorld() instanceof ServerWorld) {
         ServerWorld world = (ServerWorld)event.getWorld();
         // A set, so a structure hit in several blocks is collected once and removed once.
         Set<BlockPos> roots = new HashSet<>();
         Iterator<BlockPos> positions = event.getAffectedBlocks().iterator();

         while(positions.hasNext()) {
            BlockPos pos = positions.next();
            if (ArmorForgeContent.isForgeBlock(world.func_180495_p(pos))) {
               BlockPos root = ArmorForgeStructureService.resolveRoot(world, pos);
               if (root != null) {
                  roots.add(root);
               }

               // Forge blocks are taken out of the blast list through the iterator, which permits
               // removal during iteration, so the explosion itself never destroys them; this
               // happens even when no root resolves.
               positions.remove();
            }
         }

         for (BlockPos root : roots) {
            Direction facing = ArmorForgeStructureService.getFacing(world, root);
            // Roots whose facing cannot be read are left standing.
            if (facing != null) {
               ArmorForgeStructureService.removeAt(world, root, false);
            }
         }
      }

   }
}
