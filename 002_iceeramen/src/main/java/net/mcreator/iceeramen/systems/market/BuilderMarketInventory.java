/*
 * Counting walks three inventory lists and matches by item only, while delivery touches just the
 * main list. Delivery happens in two phases. First, plan turns each main slot into a capacity,
 * asks BuilderMarketSlotPlanner how to split the count, and records what each chosen slot held.
 * Then apply checks every recorded slot and limit before it changes any slot. A plan is
 * single-use, and rollback restores the recorded contents only if each touched slot still holds
 * exactly what apply left.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

/**
 * Counts Builder merchandise across the main, offhand and armor slots, and
 * plans deliveries into the main inventory that are inserted whole or not at all.
 */
public final class BuilderMarketInventory {
    private BuilderMarketInventory() {
    }

    public static long count(PlayerInventory inventory, Item item) {
        if (inventory == null || item == null) {
            return 0L;
        }

        // Sums into a long and compares only the Item, so any other stack data is ignored when
        // counting.
        long count = 0L;
        for (ItemStack stack : inventory.field_70462_a) {
            if (!stack.func_190926_b() && stack.func_77973_b() == item) {
                count += stack.func_190916_E();
            }
        }
        for (ItemStack stack : inventory.field_184439_c) {
            if (!stack.func_190926_b() && stack.func_77973_b() == item) {
                count += stack.func_190916_E();
            }
        }
        for (ItemStack stack : inventory.field_70460_b) {
            if (!stack.func_190926_b() && stack.func_77973_b() == item) {
                count += stack.func_190916_E();
            }
        }
        return count;
    }

    public static long insertionCapacity(PlayerInventory inventory, ItemStack template) {
        if (!validTemplate(inventory, template)) {
            return 0L;
        }
        // Returns 0 for an invalid template; otherwise it totals the room in every main slot that
        // is empty or can merge with the template.
        return BuilderMarketSlotPlanner.totalCapacity(capacities(inventory,
                normalizedTemplate(template)));
    }

    public static boolean canFit(PlayerInventory inventory, ItemStack template, int totalCount) {
        return totalCount > 0 && insertionCapacity(inventory, template) >= totalCount;
    }

    /**
     * Builds a complete insertion plan without mutating the inventory.
     */
    public static InsertionPlan plan(PlayerInventory inventory, ItemStack template, int totalCount) {
        if (!validTemplate(inventory, template) || totalCount <= 0) {
            return InsertionPlan.invalid();
        }

        // A one-count copy, so the caller's stack size has no effect on the plan.
        ItemStack one = normalizedTemplate(template);
        BuilderMarketSlotPlanner.Plan slotPlan = BuilderMarketSlotPlanner.plan(totalCount,
                capacities(inventory, one));
        if (!slotPlan.isValid()) {
            return InsertionPlan.invalid();
        }

        List<SlotAddition> additions = new ArrayList<>();
        NonNullList<ItemStack> main = inventory.field_70462_a;
        for (BuilderMarketSlotPlanner.Addition addition : slotPlan.getAdditions()) {
            // The slot's contents at planning time become the expected value that apply and
            // rollback compare against. It has to be a separate copy because apply grows existing
            // stacks in place, which would otherwise change the snapshot too.
            ItemStack expected = main.get(addition.getSlot());
            additions.add(new SlotAddition(addition.getSlot(),
                    expected.func_190926_b() ? ItemStack.field_190927_a : expected.func_77946_l(),
                    addition.getCount()));
        }
        return InsertionPlan.valid(one, totalCount, additions);
    }

    /**
     * Plans and applies the delivery; nothing is inserted unless all of it fits.
     */
    public static boolean insertEntireDelivery(PlayerInventory inventory, ItemStack template,
            int totalCount) {
        return plan(inventory, template, totalCount).apply(inventory);
    }

    private static boolean validTemplate(PlayerInventory inventory, ItemStack template) {
        // A maximum stack size of 0 would leave no room in any slot, so such templates are
        // rejected up front.
        return inventory != null && template != null && !template.func_190926_b()
                && template.func_77976_d() > 0;
    }

    /**
     * Returns a single stack of the item without NBT, or an empty stack for null.
     */
    static ItemStack freshDeliveryTemplate(Item item) {
        if (item == null) {
            return ItemStack.field_190927_a;
        }
        ItemStack fresh = new ItemStack(item, 1);
        fresh.func_190920_e(1);
        fresh.func_77982_d(null);
        return fresh;
    }

    private static ItemStack normalizedTemplate(ItemStack template) {
        ItemStack one = template.func_77946_l();
        one.func_190920_e(1);
        return one;
    }

    private static boolean canMerge(ItemStack stored, ItemStack offered) {
        return stored.func_77973_b() == offered.func_77973_b()
                && ItemStack.func_77970_a(stored, offered);
    }

    /**
     * Empty slots offer a full stack at the template's maximum. Mergeable slots offer their own
     * maximum minus their count, clamped at 0, so 60 of 64 offers 4. Slots holding anything else
     * are left out.
     */
    private static List<BuilderMarketSlotPlanner.Capacity> capacities(PlayerInventory inventory,
            ItemStack template) {
        List<BuilderMarketSlotPlanner.Capacity> result = new ArrayList<>();
        NonNullList<ItemStack> main = inventory.field_70462_a;
        int legalStackSize = template.func_77976_d();
        for (int slot = 0; slot < main.size(); slot++) {
            ItemStack stack = main.get(slot);
            if (stack.func_190926_b()) {
                result.add(BuilderMarketSlotPlanner.Capacity.empty(slot, legalStackSize));
            } else if (canMerge(stack, template)) {
                result.add(BuilderMarketSlotPlanner.Capacity.merge(
                        slot, Math.max(0, stack.func_77976_d() - stack.func_190916_E())));
            }
        }
        return result;
    }

    /**
     * One planned step: the slot index, what the slot held when planned, and how many items to add
     * there.
     */
    private static final class SlotAddition {
        private final int slot;
        private final ItemStack expected;
        private final int count;

        private SlotAddition(int slot, ItemStack expected, int count) {
            this.slot = slot;
            this.expected = expected;
            this.count = count;
        }
    }

    public static final class InsertionPlan {
        private final ItemStack template;
        private final int totalCount;
        private final List<SlotAddition> additions;
        private boolean applied;
        private boolean rolledBack;

        private InsertionPlan(ItemStack template, int totalCount, List<SlotAddition> additions) {
            this.template = template;
            this.totalCount = totalCount;
            this.additions = additions;
        }

        private static InsertionPlan invalid() {
            return new InsertionPlan(ItemStack.field_190927_a, 0, Collections.emptyList());
        }

        private static InsertionPlan valid(ItemStack template, int totalCount,
                List<SlotAddition> additions) {
            // The template and the list are copied, so later changes by the caller cannot alter a
            // plan already built.
            return new InsertionPlan(template.func_77946_l(), totalCount,
                    Collections.unmodifiableList(new ArrayList<>(additions)));
        }

        public boolean isValid() {
            // An invalid() plan fails here through its empty template; any other plan's counts
            // must add up to exactly totalCount.
            if (template.func_190926_b() || totalCount <= 0) {
                return false;
            }
            int planned = 0;
            for (SlotAddition addition : additions) {
                planned += addition.count;
            }
            return planned == totalCount;
        }

        public boolean apply(PlayerInventory inventory) {
            // An applied or rolled-back plan is never applied again, so the same delivery cannot
            // be inserted twice.
            if (!isValid() || applied || rolledBack || inventory == null) {
                return false;
            }
            NonNullList<ItemStack> main = inventory.field_70462_a;
            // This first pass only checks, so a mismatch in any slot leaves the inventory
            // untouched and the delivery is all or nothing.
            for (SlotAddition addition : additions) {
                if (addition.slot < 0 || addition.slot >= main.size()
                        || !sameStack(main.get(addition.slot), addition.expected)) {
                    return false;
                }
                ItemStack expected = addition.expected;
                int currentCount = expected.func_190926_b() ? 0 : expected.func_190916_E();
                int legalMaximum = expected.func_190926_b() ? template.func_77976_d()
                        : expected.func_77976_d();
                // Room is the maximum minus the current count, so 60 of 64 allows an addition of
                // up to 4 and refuses 5. An empty slot uses the template's maximum instead.
                if (addition.count <= 0 || currentCount > legalMaximum
                        || addition.count > legalMaximum - currentCount) {
                    return false;
                }
            }
            for (SlotAddition addition : additions) {
                ItemStack stack = main.get(addition.slot);
                // An empty slot gets a fresh copy of the template at the planned count; an
                // existing stack is grown in place.
                if (stack.func_190926_b()) {
                    ItemStack inserted = template.func_77946_l();
                    inserted.func_190920_e(addition.count);
                    main.set(addition.slot, inserted);
                } else {
                    stack.func_190917_f(addition.count);
                }
            }
            applied = true;
            inventory.func_70296_d();
            return true;
        }

        /**
         * Reverses an applied delivery only if every touched slot still holds exactly
         * what the delivery left there; otherwise nothing is changed.
         */
        public boolean rollback(PlayerInventory inventory) {
            // Only an applied plan that has not yet been rolled back can be undone, and only once.
            if (!isValid() || !applied || rolledBack || inventory == null) {
                return false;
            }
            NonNullList<ItemStack> main = inventory.field_70462_a;
            for (SlotAddition addition : additions) {
                if (addition.slot < 0 || addition.slot >= main.size()
                        || !isAppliedStack(main.get(addition.slot), addition)) {
                    return false;
                }
            }
            for (SlotAddition addition : additions) {
                main.set(addition.slot, addition.expected.func_190926_b()
                        ? ItemStack.field_190927_a : addition.expected.func_77946_l());
            }
            rolledBack = true;
            inventory.func_70296_d();
            return true;
        }

        private boolean isAppliedStack(ItemStack actual, SlotAddition addition) {
            ItemStack expectedAfter;
            // Rebuilds what apply should have left: the template at the added count for an empty
            // slot, or the snapshot plus the added count.
            if (addition.expected.func_190926_b()) {
                expectedAfter = template.func_77946_l();
                expectedAfter.func_190920_e(addition.count);
            } else {
                expectedAfter = addition.expected.func_77946_l();
                expectedAfter.func_190917_f(addition.count);
            }
            return ItemStack.func_77989_b(actual, expectedAfter);
        }

        private static boolean sameStack(ItemStack actual, ItemStack expected) {
            // Two empty stacks match; an empty and a non-empty stack never do.
            if (actual.func_190926_b() || expected.func_190926_b()) {
                return actual.func_190926_b() && expected.func_190926_b();
            }
            return ItemStack.func_77989_b(actual, expected);
        }
    }
}
