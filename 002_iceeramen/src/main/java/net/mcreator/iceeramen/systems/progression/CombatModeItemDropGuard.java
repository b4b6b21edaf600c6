/*
 * Stops a player in combat mode from dropping items. The toss is cancelled, the spawned item
 * entity is removed, and a copy of the stack is given back. When the cursor is empty the copy is
 * restored at once. Otherwise it is queued per player UUID and restored at the end of that
 * player's next tick, or put into the inventory on logout, where anything that does not fit is
 * dropped at the player's position. The restore helpers fall back to each other and re-queue
 * leftovers, so a stack that fits nowhere is retried every tick. After each change, the open
 * container or the cursor is resent to the client.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.container.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.SSetSlotPacket;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class CombatModeItemDropGuard {
    /**
     * Maps a player UUID to copies of stacks that are waiting to be restored. Entries are removed
     * when that player's tick processes them or when the player logs out.
     */
    private static final Map<UUID, List<ItemStack>> PENDING_CURSOR_RESTORES = new HashMap<UUID, List<ItemStack>>();

    private CombatModeItemDropGuard() {
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (event == null) return;
        net.minecraft.entity.player.PlayerEntity player = event.getPlayer();
        if (player == null || player.field_70170_p.func_201670_d() || !ShinobiBuildSystem.isCombatMode(player)) return;
        ItemEntity tossedItem = event.getEntityItem();
        // The stack is copied before the entity is removed, so the restore does not depend on the
        // removed entity.
        ItemStack tossedStack = tossedItem == null ? ItemStack.field_190927_a : tossedItem.func_92059_d().func_77946_l();
        event.setCanceled(true);
        if (tossedItem != null) tossedItem.func_70106_y();
        if (!tossedStack.func_190926_b()) {
            // While the cursor holds something, the copy waits in the queue until the end of the
            // player's next tick.
            if (player.field_71071_by.func_70445_o().func_190926_b()) restoreBlockedDrop(player, tossedStack);
            else queueCursorRestore(player, tossedStack);
        }
        // The notice is sent for every blocked toss, including one whose stack was empty.
        player.func_146105_b(new StringTextComponent("Disable combat mode before dropping items."), true);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) return;
        // The list is removed before the loop, so anything re-queued during restoring goes into a
        // new list for the next tick and not into the list being iterated.
        List<ItemStack> pending = PENDING_CURSOR_RESTORES.remove(event.player.func_110124_au());
        if (pending == null) return;
        for (ItemStack stored : pending) {
            if (stored != null && !stored.func_190926_b()) restoreToCursorOrInventory((ServerPlayerEntity) event.player, stored);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Gives queued stacks back (dropping what does not fit) and clears the player's queue so
        // the map keeps no entries for players who have left.
        net.minecraft.entity.player.PlayerEntity player = event.getPlayer();
        if (player == null) return;
        List<ItemStack> pending = PENDING_CURSOR_RESTORES.remove(player.func_110124_au());
        if (pending == null) return;
        for (ItemStack stored : pending) {
            if (stored == null || stored.func_190926_b()) continue;
            ItemStack remaining = stored.func_77946_l();
            // Whatever the inventory cannot take stays in remaining and is then spawned as an item
            // entity at the player's position.
            player.field_71071_by.func_70441_a(remaining);
            if (!remaining.func_190926_b()) player.field_70170_p.func_217376_c(new ItemEntity(player.field_70170_p, player.func_226277_ct_(), player.func_226278_cu_(), player.func_226281_cx_(), remaining));
        }
    }

    private static void restoreBlockedDrop(net.minecraft.entity.player.PlayerEntity player, ItemStack stack) {
        // While another container is open, the cursor is tried before the inventory.
        if (player instanceof ServerPlayerEntity && isNonPlayerContainerOpen(player)) {
            restoreToCursorOrInventory((ServerPlayerEntity) player, stack);
            return;
        }
        restoreToInventoryOrCursor(player, stack);
    }

    private static void queueCursorRestore(net.minecraft.entity.player.PlayerEntity player, ItemStack stack) {
        if (!(player instanceof ServerPlayerEntity) || stack.func_190926_b()) return;
        UUID playerId = player.func_110124_au();
        List<ItemStack> pending = PENDING_CURSOR_RESTORES.get(playerId);
        if (pending == null) {
            pending = new ArrayList<ItemStack>();
            PENDING_CURSOR_RESTORES.put(playerId, pending);
        }
        pending.add(stack.func_77946_l());
    }

    /**
     * Leftovers after the inventory go to an empty cursor or merge into a matching cursor stack,
     * and whatever is still left is queued. Example: a cursor holding 60 of a 64-stack item and 10
     * leftovers takes 4, and 6 are queued.
     */
    private static void restoreToInventoryOrCursor(net.minecraft.entity.player.PlayerEntity player, ItemStack stack) {
        ItemStack remaining = stack.func_77946_l();
        player.field_71071_by.func_70441_a(remaining);
        if (!remaining.func_190926_b() && player instanceof ServerPlayerEntity) {
            ServerPlayerEntity serverPlayer = (ServerPlayerEntity) player;
            if (serverPlayer.field_71071_by.func_70445_o().func_190926_b()) {
                serverPlayer.field_71071_by.func_70437_b(remaining.func_77946_l());
                syncCursor(serverPlayer);
            } else if (!mergeIntoCursor(serverPlayer, remaining)) queueCursorRestore(serverPlayer, remaining);
            else syncCursor(serverPlayer);
        }
        syncInventory(player);
    }

    /**
     * The cursor is tried first, then the inventory, and anything left over is queued.
     */
    private static void restoreToCursorOrInventory(ServerPlayerEntity player, ItemStack stack) {
        if (stack.func_190926_b()) return;
        if (player.field_71071_by.func_70445_o().func_190926_b()) {
            player.field_71071_by.func_70437_b(stack.func_77946_l());
            syncCursor(player);
            return;
        }
        ItemStack remaining = stack.func_77946_l();
        if (mergeIntoCursor(player, remaining)) {
            syncCursor(player);
            return;
        }
        player.field_71071_by.func_70441_a(remaining);
        // Leftovers are retried next tick and are never dropped here.
        if (!remaining.func_190926_b()) queueCursorRestore(player, remaining);
        syncInventory(player);
    }

    /**
     * Returns true only when the whole source stack was absorbed; a partial move still changes
     * both stacks.
     */
    private static boolean mergeIntoCursor(ServerPlayerEntity player, ItemStack stack) {
        ItemStack cursor = player.field_71071_by.func_70445_o();
        if (!canMergeItems(cursor, stack)) return false;
        int available = cursor.func_77976_d() - cursor.func_190916_E();
        if (available <= 0) return false;
        int moved = Math.min(available, stack.func_190916_E());
        cursor.func_190917_f(moved);
        stack.func_190918_g(moved);
        return stack.func_190926_b();
    }

    /**
     * Null or empty stacks never merge, and both item comparisons must pass.
     */
    private static boolean canMergeItems(ItemStack target, ItemStack source) {
        return target != null
                && source != null
                && !target.func_190926_b()
                && !source.func_190926_b()
                && ItemStack.func_179545_c(target, source)
                && ItemStack.func_77970_a(target, source);
    }

    private static boolean isNonPlayerContainerOpen(net.minecraft.entity.player.PlayerEntity player) {
        Container open = player.field_71070_bA;
        // True when the open container is something other than the player's own inventory
        // container.
        return open != null && open != player.field_71069_bz;
    }

    private static void syncInventory(net.minecraft.entity.player.PlayerEntity player) {
        if (player instanceof ServerPlayerEntity) {
            ServerPlayerEntity serverPlayer = (ServerPlayerEntity) player;
            // The whole open container is sent, not only the changed slot.
            serverPlayer.func_71120_a(serverPlayer.field_71070_bA);
        }
    }

    // Window id -1 / slot -1 addresses the stack held on the mouse cursor.
    private static void syncCursor(ServerPlayerEntity player) {
        player.field_71135_a.func_147359_a(new SSetSlotPacket(-1, -1, player.field_71071_by.func_70445_o()));
    }
}
