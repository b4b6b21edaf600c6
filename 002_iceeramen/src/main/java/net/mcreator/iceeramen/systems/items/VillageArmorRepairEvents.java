/*
 * Intercepts anvil updates at highest priority when village armor or story outfit armor sits in
 * the left slot. Enchanted books on the right fall through to default handling, a different item
 * on the right cancels the event, and the same item is combined by mergeSameItemEnchantments. The
 * merge starts from the left stack, folds in the right stack's enchantments, applies any rename
 * and keeps the left stack's damage, so combining two pieces never restores durability. The result
 * comes back as an AnvilMerge, which onAnvilUpdate turns into output, level cost and a material
 * cost of one.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.container.RepairContainer;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class VillageArmorRepairEvents {

    private VillageArmorRepairEvents() {
    }

    /**
     * Result of a merge attempt; every invalid case returns one shared instance with an empty
     * output and zero cost.
     */
    static final class AnvilMerge {
        private static final AnvilMerge INVALID = new AnvilMerge(ItemStack.field_190927_a, 0, false);

        private final ItemStack output;
        private final int levelCost;
        private final boolean valid;

        private AnvilMerge(ItemStack output, int levelCost, boolean valid) {
            // A null output is stored as the empty stack.
            this.output = output == null ? ItemStack.field_190927_a : output.func_77946_l();
            this.levelCost = levelCost;
            this.valid = valid;
        }

        private static AnvilMerge invalid() {
            return INVALID;
        }

        private static AnvilMerge valid(ItemStack output, int levelCost) {
            return new AnvilMerge(output, levelCost, true);
        }

        boolean isValid() {
            return valid;
        }

        ItemStack getOutput() {
            return output.func_77946_l();
        }

        int getLevelCost() {
            return levelCost;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();

        // Only the mod's forge-repair-only items are handled; any other left item goes to other
        // handlers untouched.
        if (left.func_190926_b() || !isForgeRepairOnly(left))
            return;
        if (right.func_190926_b())
            return;

        if (right.func_77973_b() == Items.field_151134_bR) {
            // Enchanted books are left to the default anvil handling.
            return;
        }

        // Cancelling leaves the anvil with no result, so these pieces cannot be combined with
        // other items or repair materials.
        if (right.func_77973_b() != left.func_77973_b()) {
            event.setCanceled(true);
            return;
        }

        AnvilMerge merge = mergeSameItemEnchantments(left, right, event.getName(), event.getPlayer());
        // An invalid merge, meaning nothing gained and no rename, also cancels, so the default
        // anvil logic does not run for this pair.
        if (!merge.isValid()) {
            event.setCanceled(true);
            return;
        }

        event.setOutput(merge.getOutput());
        event.setCost(merge.getLevelCost());
        // One item from the right slot is consumed.
        event.setMaterialCost(1);
    }

    static AnvilMerge mergeSameItemEnchantments(ItemStack left, ItemStack right, String requestedName,
            PlayerEntity player) {
        // Repeats onAnvilUpdate's checks so the method stands alone for other callers; any failure
        // yields the shared invalid result.
        if (left == null || right == null || left.func_190926_b() || right.func_190926_b()
                || !isForgeRepairOnly(left)
                || right.func_77973_b() != left.func_77973_b()) {
            return AnvilMerge.invalid();
        }

        ItemStack output = left.func_77946_l();
        Map<net.minecraft.enchantment.Enchantment, Integer> combined =
                new HashMap<net.minecraft.enchantment.Enchantment, Integer>(EnchantmentHelper.func_82781_a(left));
        Map<net.minecraft.enchantment.Enchantment, Integer> incoming =
                EnchantmentHelper.func_82781_a(right);

        boolean enchantmentsChanged = false;
        int workCost = 0;
        for (Map.Entry<net.minecraft.enchantment.Enchantment, Integer> entry : incoming.entrySet()) {
            net.minecraft.enchantment.Enchantment enchantment = entry.getKey();
            if (enchantment == null)
                continue;

            int currentLevel = combined.containsKey(enchantment) ? combined.get(enchantment).intValue() : 0;
            int incomingLevel = entry.getValue() == null ? 0 : entry.getValue().intValue();
            // Equal levels rise by one and unequal ones keep the higher, then the enchantment's
            // own maximum caps the result: 2 and 2 give 3, while 1 and 3 give 3.
            int combinedLevel = currentLevel == incomingLevel ? incomingLevel + 1 : Math.max(currentLevel, incomingLevel);
            combinedLevel = Math.min(combinedLevel, enchantment.func_77325_b());

            // The left item must accept the enchantment unless the player's field_75098_d ability
            // flag is set. Any conflicting enchantment already in the combined map, including ones
            // added earlier in this loop, then rules it out.
            boolean applicable = enchantment.func_92089_a(left)
                    || (player != null && player.field_71075_bZ.field_75098_d);
            for (net.minecraft.enchantment.Enchantment existing : combined.keySet()) {
                if (existing != enchantment && !enchantment.func_191560_c(existing)) {
                    applicable = false;
                    break;
                }
            }

            // Only a level increase counts. Work cost adds the rarity weight times the new level,
            // so a rare enchantment reaching level 3 adds 12.
            if (applicable && combinedLevel > currentLevel) {
                combined.put(enchantment, combinedLevel);
                enchantmentsChanged = true;
                workCost += rarityCost(enchantment) * combinedLevel;
            }
        }

        boolean nameChanged = applyRequestedName(output, left, requestedName);
        if (!enchantmentsChanged && !nameChanged)
            return AnvilMerge.invalid();

        if (enchantmentsChanged) {
            EnchantmentHelper.func_82782_a(combined, output);
            // Prior work grows from the higher of the two inputs through the anvil's own formula.
            // A rename alone leaves the value copied from the left stack.
            int priorWork = Math.max(left.func_82838_A(), right.func_82838_A());
            output.func_82841_c(RepairContainer.func_216977_d(priorWork));
        }
        // The output keeps the left stack's damage, so the right stack's durability is never
        // added.
        output.func_196085_b(left.func_77952_i());

        int baseCost = left.func_82838_A() + right.func_82838_A();
        // Cost is both prior-work values plus enchantment work plus one for a rename, with a
        // minimum of 1. Prior work of 1 and 3 with an uncommon enchantment reaching level 2 costs
        // 1+3+4 = 8.
        int levelCost = Math.max(1, baseCost + workCost + (nameChanged ? 1 : 0));
        return AnvilMerge.valid(output, levelCost);
    }

    static boolean isForgeRepairOnly(ItemStack stack) {
        return stack.func_77973_b() instanceof VillageArmorItem
                || stack.func_77973_b() instanceof StoryOutfitArmorItem;
    }

    private static boolean applyRequestedName(ItemStack output, ItemStack original, String requestedName) {
        // A blank or whitespace-only name clears an existing custom name, and counts as a change
        // only when there was one.
        boolean blank = requestedName == null || requestedName.trim().isEmpty();
        if (blank) {
            if (!original.func_82837_s())
                return false;
            output.func_135074_t();
            return true;
        }

        // A name equal to the current display name is not a change, so it adds no rename cost.
        if (requestedName.equals(original.func_200301_q().getString()))
            return false;
        output.func_200302_a(new StringTextComponent(requestedName));
        return true;
    }

    private static int rarityCost(net.minecraft.enchantment.Enchantment enchantment) {
        // Weight per combined level in the work cost; any rarity not listed falls to 8.
        switch (enchantment.func_77324_c()) {
            case COMMON:
                return 1;
            case UNCOMMON:
                return 2;
            case RARE:
                return 4;
            default:
                return 8;
        }
    }
}
