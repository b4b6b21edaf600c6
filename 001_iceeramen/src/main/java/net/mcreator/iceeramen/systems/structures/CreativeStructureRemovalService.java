/*
 * Queues one structure removal per player and carries it out on a later server tick, after
 * checking again that the player still aims at the same structure. enqueue stores a PendingRemoval
 * keyed by the player's UUID, due one tick after the current game time. tick is driven by the
 * server tick. It moves every due entry out of the shared map while holding the class lock, then
 * calls execute after the lock is released. execute resolves the target again and removes the
 * structure only if the world index still holds the same id at the same root. cancelPlayer,
 * invalidateStructure and clear drop entries from the same map.
 */
package net.mcreator.iceeramen.systems.structures;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.facilities.MiningFacilityService;
import net.mcreator.iceeramen.systems.facilities.MiningFacilityWorldData;
import net.mcreator.iceeramen.systems.pasture.PastureService;
import net.mcreator.iceeramen.systems.pasture.PastureWorldData;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class CreativeStructureRemovalService {
   /**
    * Keyed by player UUID, so a player can have at most one pending request. Insertion order is
    * kept, so due requests run in the order they were queued. Every access happens inside a
    * synchronized static method or a block locked on the class.
    */
   private static final Map<UUID, PendingRemoval> PENDING = new LinkedHashMap<>();

   private CreativeStructureRemovalService() {
   }

   /**
    * Returns false if any argument is null, if the player fails the state and dimension checks, or
    * if the player already has a pending request. A second request never replaces the first one.
    * Returns true once the request is stored.
    */
   public static synchronized boolean enqueue(ServerPlayerEntity player, CreativeStructureRemovalTargeting.Kind kind, UUID structureId, BlockPos root) {
      if (player != null && kind != null && structureId != null && root != null && player.field_70170_p instanceof ServerWorld && player.func_184812_l_() && !player.func_175149_v() && player.func_70089_S() && World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())) {
         UUID playerId = player.func_110124_au();
         if (PENDING.containsKey(playerId)) {
            return false;
         } else {
            // The due tick is the current game time plus 1. For example, a request queued at time
            // 1000 runs on the first tick that reads 1001 or later.
            PENDING.put(playerId, new PendingRemoval(kind, structureId, root, player.field_70170_p.func_82737_E() + 1L));
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Does nothing if the server, or the world returned by func_71218_a, is null. The time is read
    * from that world, while execute works in the player's own world.
    */
   public static void tick(MinecraftServer server) {
      if (server != null) {
         ServerWorld world = server.func_71218_a(World.field_234918_g_);
         if (world != null) {
            long now = world.func_82737_E();
            // Due entries are copied and removed under the lock and executed after it is released.
            // Changes made to PENDING during execution, for example through invalidateStructure,
            // therefore cannot disturb this iteration.
            Map<UUID, PendingRemoval> due = new LinkedHashMap<>();
            synchronized (CreativeStructureRemovalService.class) {
               Iterator<Map.Entry<UUID, PendingRemoval>> iterator = PENDING.entrySet().iterator();

               while (iterator.hasNext()) {
                  Map.Entry<UUID, PendingRemoval> row = iterator.next();
                  // Entries that are not yet due stay in the queue for a later tick.
                  if (now < ((PendingRemoval)row.getValue()).validateAtTick) {
                     continue;
                  }

                  due.put(row.getKey(), row.getValue());
                  iterator.remove();
               }
            }

            for (Map.Entry<UUID, PendingRemoval> row : due.entrySet()) {
               // A player who has gone offline resolves to null here, and execute ignores null.
               // The request is lost, because it was already removed above.
               ServerPlayerEntity player = server.func_184103_al().func_177451_a(row.getKey());
               execute(player, row.getValue());
            }
         }
      }
   }

   /**
    * Repeats the checks from enqueue, because the player's state may have changed during the
    * delay. If any check fails, the request is dropped without a message.
    */
   private static void execute(ServerPlayerEntity player, PendingRemoval request) {
      if (player != null && request != null && player.field_70170_p instanceof ServerWorld && player.func_184812_l_() && !player.func_175149_v() && player.func_70089_S() && World.field_234918_g_.equals(player.field_70170_p.func_234923_W_())) {
         ServerWorld world = (ServerWorld)player.field_70170_p;
         CreativeStructureRemovalTargeting.Target selected = CreativeStructureRemovalTargeting.resolve(world, player);
         // The structure under the crosshair must still match the kind, id and root exactly. If it
         // does not, the player gets a chat message and nothing is removed.
         if (selected != null && selected.matches(request.kind, request.structureId, request.root)) {
            if (request.kind == CreativeStructureRemovalTargeting.Kind.MINING_FACILITY) {
               MiningFacilityWorldData.FacilityIndexEntry entry = MiningFacilityWorldData.get(world).get(request.structureId);
               // The world index must still hold this id with the same root. If the entry is
               // missing or its root differs, the request is dropped without a message.
               if (entry == null || !entry.rootPos.equals(request.root)) {
                  return;
               }

               MiningFacilityService.creativeRemove(player, entry);
            } else {
               // Every kind other than MINING_FACILITY takes the pasture path. Kind has only these
               // two values.
               PastureWorldData.PastureIndexEntry entry = PastureWorldData.get(world).get(request.structureId);
               if (entry == null || !entry.rootPos.equals(request.root)) {
                  return;
               }

               PastureService.adminRemove(player, entry);
            }
         } else {
            player.func_146105_b(new StringTextComponent("The Creative removal target is no longer under your crosshair."), false);
         }
      }
   }

   /**
    * Called on logout, death and dimension change. A null id is ignored.
    */
   public static synchronized void cancelPlayer(UUID playerId) {
      if (playerId != null) {
         PENDING.remove(playerId);
      }
   }

   /**
    * Removes every pending request, from any player, that targets this structure id.
    */
   public static synchronized void invalidateStructure(UUID structureId) {
      if (structureId != null) {
         PENDING.entrySet().removeIf(row -> ((PendingRemoval)row.getValue()).structureId.equals(structureId));
      }
   }

   public static synchronized void clear() {
      PENDING.clear();
   }

   private static final class PendingRemoval {
      private final CreativeStructureRemovalTargeting.Kind kind;
      private final UUID structureId;
      private final BlockPos root;
      private final long validateAtTick;

      private PendingRemoval(CreativeStructureRemovalTargeting.Kind kind, UUID structureId, BlockPos root, long validateAtTick) {
         this.kind = kind;
         this.structureId = structureId;
         // Root is stored through func_185334_h, the same way Target stores its root, so the two
         // are compared in the same form in matches.
         this.root = root.func_185334_h();
         this.validateAtTick = validateAtTick;
      }
   }
}
