/*
 * Stops stacks that LegendaryWeaponRegistry treats as virtual companions from moving through
 * container interactions. blocksContainerClick reads the slot stack, the cursor stack and, for
 * swaps, the player inventory stack indexed by the button, then hands them to blocksClick, which
 * returns true for clicks to block. Separately, at the end of each server player tick, any such
 * stack on the cursor, or in an open-container slot not backed by the player's own inventory, is
 * cleared.
 */
package net.mcreator.iceeramen.systems.weapons;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.container.ClickType;
import net.minecraft.inventory.container.Container;
import net.minecraft.inventory.container.Slot;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Keeps virtual companion stacks off the cursor and out of non-player container slots.
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class VirtualCompanionGuard {
    private VirtualCompanionGuard() {
    }

    public static boolean blocksContainerClick(Container container, int slotId, int button, ClickType clickType,
            PlayerEntity player) {
        // Missing inputs answer false rather than throwing.
        if (container == null || player == null || clickType == null) {
            return false;
        }

        // Out-of-range ids, including negative ones, read as the empty stack.
        ItemStack slotStack = slotId >= 0 && slotId < container.field_75151_b.size()
                ? container.field_75151_b.get(slotId).func_75211_c()
                : ItemStack.field_190927_a;
        ItemStack swapSource = clickType == ClickType.SWAP && button >= 0
                && button < player.field_71071_by.func_70302_i_()
                ? player.field_71071_by.func_70301_a(button)
                : ItemStack.field_190927_a;
        return blocksClick(clickType, player.field_71071_by.func_70445_o(), slotStack, swapSource);
    }

    /**
     * A virtual stack on the cursor or as the swap source blocks every click type; one in the slot
     * blocks all types except QUICK_CRAFT.
     */
    static boolean blocksClick(ClickType clickType, ItemStack carried, ItemStack slotStack, ItemStack swapSource) {
        if (LegendaryWeaponRegistry.isVirtualCompanion(carried)
                || LegendaryWeaponRegistry.isVirtualCompanion(swapSource)) {
            return true;
        }
        return clickType != ClickType.QUICK_CRAFT && LegendaryWeaponRegistry.isVirtualCompanion(slotStack);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        if (LegendaryWeaponRegistry.isVirtualCompanion(player.field_71071_by.func_70445_o())) {
            player.field_71071_by.func_70437_b(ItemStack.field_190927_a);
            player.func_71113_k();
        }
        Container open = player.field_71070_bA;
        if (open == null) {
            return;
        }
        // func_75142_b is called only when a slot was cleared, and slots in the player's own
        // inventory are left alone.
        boolean changed = false;
        for (Slot slot : open.field_75151_b) {
            if (slot.field_75224_c != player.field_71071_by && LegendaryWeaponRegistry.isVirtualCompanion(slot.func_75211_c())) {
                slot.func_75215_d(ItemStack.field_190927_a);
                changed = true;
            }
        }
        if (changed) {
            open.func_75142_b();
        }
    }
}
