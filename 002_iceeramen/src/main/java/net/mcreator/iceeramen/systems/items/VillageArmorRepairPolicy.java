/*
 * Lets mending repair any non-null, non-empty stack except village armor and story outfit armor,
 * the same item set the anvil handler treats as forge-repair-only.
 */
package net.mcreator.iceeramen.systems.items;

import net.minecraft.item.ItemStack;

public final class VillageArmorRepairPolicy {

    private VillageArmorRepairPolicy() {
    }

    public static boolean mayReceiveMendingRepair(ItemStack stack) {
        return stack != null
                && !stack.func_190926_b()
                && !(stack.func_77973_b() instanceof VillageArmorItem)
                && !(stack.func_77973_b() instanceof StoryOutfitArmorItem);
    }
}
