/*
 * Builds and compares lists of the weapon stacks shown on a player's body. capture scans the main
 * inventory and filters it, while copyOf checks a given list and rejects it whole. Both store
 * copies of the stacks and return unmodifiable lists. matches compares two lists in order so
 * callers can tell when a snapshot changed.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;

public final class OnBodyWeaponSnapshot {
    /**
     * Upper bound enforced by copyOf and by the packet decoder's count check.
     */
    public static final int MAX_ITEMS = 36;

    private OnBodyWeaponSnapshot() {
    }

    public static List<ItemStack> capture(PlayerEntity player) {
        if (player == null) {
            throw new IllegalArgumentException("On-body weapon capture requires a player.");
        }
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < player.field_71071_by.field_70462_a.size(); slot++) {
            // The stack in the selected hotbar slot is left out of the snapshot.
            if (slot == player.field_71071_by.field_70461_c) continue;
            ItemStack stack = player.field_71071_by.field_70462_a.get(slot);
            if (OnBodyWeaponDefinitions.get(stack) != null
                    && !LegendaryWeaponRegistry.isVirtualCompanion(stack)) {
                // Copies so later changes to the inventory stack don't alter the captured list.
                result.add(stack.func_77946_l());
            }
        }
        return immutable(result);
    }

    public static List<ItemStack> copyOf(List<ItemStack> stacks) {
        if (stacks == null) {
            throw new IllegalArgumentException("On-body weapon snapshot requires an item list.");
        }
        if (stacks.size() > MAX_ITEMS) {
            throw new IllegalArgumentException(
                    "On-body weapon snapshot exceeds " + MAX_ITEMS + " items: " + stacks.size() + ".");
        }
        List<ItemStack> result = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            // Unlike capture, which skips unsuitable stacks, copyOf throws on the first bad one,
            // so the whole list is refused.
            if (stack == null || stack.func_190926_b() || OnBodyWeaponDefinitions.get(stack) == null
                    || LegendaryWeaponRegistry.isVirtualCompanion(stack)) {
                throw new IllegalArgumentException(
                        "On-body weapon snapshots may contain only registered, real items.");
            }
            result.add(stack.func_77946_l());
        }
        return immutable(result);
    }

    public static boolean matches(List<ItemStack> left, List<ItemStack> right) {
        if (left == right) return true;
        // A null list never matches a non-null one, so with no stored entry even an empty capture
        // counts as a change.
        if (left == null || right == null || left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            // Compares position by position, so the same two stacks in swapped order count as
            // different.
            if (!ItemStack.func_77989_b(left.get(index), right.get(index))) return false;
        }
        return true;
    }

    private static List<ItemStack> immutable(List<ItemStack> stacks) {
        if (stacks.isEmpty()) return Collections.emptyList();
        return Collections.unmodifiableList(stacks);
    }
}
