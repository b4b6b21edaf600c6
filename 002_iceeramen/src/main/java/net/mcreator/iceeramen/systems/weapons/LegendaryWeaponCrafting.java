/*
 * Recognises a shapeless Legendary weapon material upgrade in a crafting grid and turns it into an
 * exact, verifiable transaction. inspect counts Legendary items and reads the weapon's definition
 * and its requirements for the current tier. It then tallies matching materials and flags any
 * other item. The result is ready only with exactly one Legendary item, a next tier, uncommitted
 * materials, no unrelated input and every count met. createConsumptionPlan snapshots every slot
 * and assigns per-slot debits, and applyConsumptionPlan refuses to touch the grid unless every
 * slot still compares equal to that snapshot.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.inventory.CraftingInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

/**
 * Inspects crafting grids for shapeless Legendary Weapon material upgrades and builds the exact
 * consumption plan for them. No XP/level validation is done here.
 */
public final class LegendaryWeaponCrafting {
    private LegendaryWeaponCrafting() {}

    /**
     * True when the grid holds a Legendary Weapon that can still advance a tier and has not yet
     * committed its materials.
     */
    public static boolean requiresCountRefresh(CraftingInventory inventory) {
        // A null inventory gives false; otherwise the method returns true at the first Legendary
        // stack that still has a next tier and uncommitted materials.
        if (inventory == null) return false;
        for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
            ItemStack stack = inventory.func_70301_a(slot);
            if (!LegendaryWeaponProgression.isLegendaryWeapon(stack)) continue;
            LegendaryWeaponProgression.State state = LegendaryWeaponProgression.readState(stack);
            if (state.getTier().hasNextTier() && !state.areMaterialsCommitted()) return true;
        }
        return false;
    }

    public static Inspection inspect(CraftingInventory inventory) {
        // A null inventory is inspected as an empty grid, so weaponCount is 0 and the result is
        // never ready.
        if (inventory == null) return inspect(Collections.emptyList());
        List<ItemStack> stacks = new ArrayList<ItemStack>(inventory.func_70302_i_());
        for (int slot = 0; slot < inventory.func_70302_i_(); slot++)
            stacks.add(inventory.func_70301_a(slot));
        return inspect(stacks);
    }

    public static Inspection inspect(List<ItemStack> gridStacks) {
        List<ItemStack> stacks = gridStacks == null ? Collections.<ItemStack>emptyList() : gridStacks;
        ItemStack weapon = ItemStack.field_190927_a;
        int weaponCount = 0;
        for (ItemStack stack : stacks) {
            if (!LegendaryWeaponProgression.isLegendaryWeapon(stack)) continue;
            // Counts items, not stacks, so one slot holding two Legendary items gives weaponCount
            // 2 and blocks readiness. Math.max keeps a negative count from lowering the total, and
            // weapon keeps the first Legendary stack found.
            weaponCount += Math.max(0, stack.func_190916_E());
            if (weapon.func_190926_b()) weapon = stack;
        }

        // The definition and state are read from weapon even when no Legendary stack was found.
        LegendaryWeaponRegistry.Definition definition = LegendaryWeaponRegistry.find(weapon);
        LegendaryWeaponProgression.State state = LegendaryWeaponProgression.readState(weapon);
        LegendaryWeaponTier tier = state.getTier();
        List<LegendaryWeaponRegistry.MaterialRequirement> requirements = definition == null
                ? Collections.<LegendaryWeaponRegistry.MaterialRequirement>emptyList()
                : definition.getRequirements(tier);

        // Seeding each required id with 0 lets the tally loop tell required materials apart from
        // everything else.
        Map<ResourceLocation, Integer> materialCounts = new HashMap<ResourceLocation, Integer>();
        for (LegendaryWeaponRegistry.MaterialRequirement requirement : requirements)
            materialCounts.put(requirement.getItemId(), Integer.valueOf(0));

        boolean unrelatedInput = false;
        for (ItemStack stack : stacks) {
            // Null and Legendary stacks are skipped. Any other stack whose registry name is null
            // or not a required id sets unrelatedInput, so with no definition every material
            // counts as unrelated.
            if (stack == null || stack.func_190926_b() || LegendaryWeaponProgression.isLegendaryWeapon(stack)) continue;
            ResourceLocation itemId = stack.func_77973_b().getRegistryName();
            if (itemId != null && materialCounts.containsKey(itemId))
                materialCounts.put(itemId, Integer.valueOf(materialCounts.get(itemId).intValue() + stack.func_190916_E()));
            else unrelatedInput = true;
        }

        // Counts are summed per id across slots. Example: a requirement of 8 with 5 in one slot
        // and 3 in another is met, while 7 in total is not.
        boolean requirementsMet = definition != null && tier.hasNextTier();
        for (LegendaryWeaponRegistry.MaterialRequirement requirement : requirements)
            if (materialCounts.get(requirement.getItemId()).intValue() < requirement.getCount())
                requirementsMet = false;
        boolean ready = weaponCount == 1 && definition != null && tier.hasNextTier()
                && !state.areMaterialsCommitted() && !unrelatedInput && requirementsMet;
        return new Inspection(weapon, weaponCount, definition, state, materialCounts, unrelatedInput, ready);
    }

    /** Build the one exact transaction allowed for the current Legendary recipe. */
    @Nullable
    public static ConsumptionPlan createConsumptionPlan(CraftingInventory inventory) {
        Inspection inspection = inspect(inventory);
        // The inspection is rebuilt from the live grid rather than reusing an earlier one.
        if (inventory == null || !inspection.isReady() || inspection.getDefinition() == null) return null;

        // debits[slot] is how many items to remove from that slot, and expectedStacks is the
        // snapshot applyConsumptionPlan compares against.
        int[] debits = new int[inventory.func_70302_i_()];
        ItemStack[] expectedStacks = new ItemStack[inventory.func_70302_i_()];
        boolean weaponPlanned = false;
        for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
            ItemStack stack = inventory.func_70301_a(slot);
            expectedStacks[slot] = stack.func_77946_l();
            // Only the first Legendary slot gets a debit of 1, consistent with readiness requiring
            // exactly one Legendary item.
            if (!weaponPlanned && LegendaryWeaponProgression.isLegendaryWeapon(stack)) {
                debits[slot] = 1;
                weaponPlanned = true;
            }
        }
        if (!weaponPlanned) return null;

        for (LegendaryWeaponRegistry.MaterialRequirement requirement
                : inspection.getDefinition().getRequirements(inspection.getTier())) {
            int remaining = requirement.getCount();
            // Each requirement is filled greedily from the lowest slot. Example: need 5, with
            // slots holding 3 and 4, gives debits of 3 and 2 and leaves 2 in the second slot. Any
            // shortfall returns null.
            for (int slot = 0; slot < inventory.func_70302_i_() && remaining > 0; slot++) {
                ItemStack stack = inventory.func_70301_a(slot);
                if (!matches(stack, requirement.getItemId())) continue;
                int consumed = Math.min(remaining, stack.func_190916_E());
                debits[slot] += consumed;
                remaining -= consumed;
            }
            if (remaining != 0) return null;
        }

        // The expected output comes from createMaterialCommitmentResult on the inspected weapon.
        // No plan is built when func_190926_b reports that result empty.
        ItemStack expectedOutput = LegendaryWeaponProgression.createMaterialCommitmentResult(inspection.getWeapon());
        return expectedOutput.func_190926_b() ? null : new ConsumptionPlan(debits, expectedStacks, expectedOutput);
    }

    /** Build a plan only when the supplied result is exactly the prepared Legendary commitment result. */
    @Nullable
    public static ConsumptionPlan createMatchingConsumptionPlan(CraftingInventory inventory, ItemStack output) {
        // The plan is discarded unless its expected output equals the given result under
        // ItemStack.func_77989_b.
        ConsumptionPlan plan = createConsumptionPlan(inventory);
        return plan != null && plan.matchesOutput(output) ? plan : null;
    }

    /**
     * Apply the plan only if every slot of the current grid still equals the snapshot taken when the
     * plan was built. Returning false leaves the inventory untouched.
     */
    public static boolean applyConsumptionPlan(CraftingInventory inventory, ConsumptionPlan plan) {
        // The size check and the whole-grid snapshot comparison both run before any removal, so a
        // single changed slot leaves the grid untouched.
        if (inventory == null || plan == null || inventory.func_70302_i_() != plan.size()) return false;
        for (int slot = 0; slot < plan.size(); slot++)
            if (!ItemStack.func_77989_b(inventory.func_70301_a(slot), plan.getExpectedStack(slot)))
                return false;

        // The weapon slot is debited before the materials, and false is returned with no slot
        // changed if no Legendary stack is found.
        int weaponSlot = -1;
        for (int slot = 0; slot < plan.size(); slot++) {
            ItemStack stack = inventory.func_70301_a(slot);
            if (LegendaryWeaponProgression.isLegendaryWeapon(stack)) {
                weaponSlot = slot;
                inventory.func_70298_a(slot, plan.getDebit(slot));
                break;
            }
        }
        if (weaponSlot < 0) return false;
        // The remaining debited slots are then reduced by their planned amounts, skipping the
        // weapon slot already handled.
        for (int slot = 0; slot < plan.size(); slot++)
            if (slot != weaponSlot && plan.getDebit(slot) > 0)
                inventory.func_70298_a(slot, plan.getDebit(slot));
        return true;
    }

    private static boolean matches(ItemStack stack, ResourceLocation requiredItemId) {
        return stack != null && !stack.func_190926_b() && stack.func_77973_b().getRegistryName() != null
                && requiredItemId.equals(stack.func_77973_b().getRegistryName());
    }

    /**
     * The constructor stores a clone of the debit array and func_77946_l results of each stack and
     * the output, and getDebits returns a clone. Callers cannot change through the debits array
     * what apply will check or remove.
     */
    public static final class ConsumptionPlan implements ExactCraftingTransaction {
        private final int[] debits;
        private final ItemStack[] expectedStacks;
        private final ItemStack expectedOutput;

        private ConsumptionPlan(int[] debits, ItemStack[] expectedStacks, ItemStack expectedOutput) {
            this.debits = debits.clone();
            this.expectedStacks = new ItemStack[expectedStacks.length];
            for (int slot = 0; slot < expectedStacks.length; slot++)
                this.expectedStacks[slot] = expectedStacks[slot].func_77946_l();
            this.expectedOutput = expectedOutput.func_77946_l();
        }

        public int size() {
            return debits.length;
        }

        public int getDebit(int slot) {
            return debits[slot];
        }

        public int[] getDebits() {
            return debits.clone();
        }

        public boolean matchesOutput(ItemStack output) {
            return ItemStack.func_77989_b(expectedOutput, output);
        }

        @Override
        public boolean apply(CraftingInventory inventory) {
            return LegendaryWeaponCrafting.applyConsumptionPlan(inventory, this);
        }

        private ItemStack getExpectedStack(int slot) {
            return this.expectedStacks[slot];
        }
    }

    /**
     * Holds an unmodifiable copy of the material tally; getMaterialCount returns 0 for any id that
     * is not a requirement.
     */
    public static final class Inspection {
        private final ItemStack weapon;
        private final int weaponCount;
        @Nullable
        private final LegendaryWeaponRegistry.Definition definition;
        private final LegendaryWeaponProgression.State state;
        private final Map<ResourceLocation, Integer> materialCounts;
        private final boolean unrelatedInput;
        private final boolean ready;

        private Inspection(ItemStack weapon, int weaponCount,
                @Nullable LegendaryWeaponRegistry.Definition definition,
                LegendaryWeaponProgression.State state,
                Map<ResourceLocation, Integer> materialCounts, boolean unrelatedInput,
                boolean ready) {
            this.weapon = weapon;
            this.weaponCount = weaponCount;
            this.definition = definition;
            this.state = state;
            this.materialCounts = Collections.unmodifiableMap(new HashMap<ResourceLocation, Integer>(materialCounts));
            this.unrelatedInput = unrelatedInput;
            this.ready = ready;
        }

        public boolean hasWeapon() {
            return !this.weapon.func_190926_b();
        }

        public ItemStack getWeapon() {
            return this.weapon;
        }

        public int getWeaponCount() {
            return this.weaponCount;
        }

        @Nullable
        public LegendaryWeaponRegistry.Definition getDefinition() {
            return this.definition;
        }

        public LegendaryWeaponProgression.State getState() {
            return this.state;
        }

        public LegendaryWeaponTier getTier() {
            return this.state.getTier();
        }

        public int getMaterialCount(ResourceLocation itemId) {
            Integer count = this.materialCounts.get(itemId);
            return count == null ? 0 : count.intValue();
        }

        /**
         * True for zero or several Legendary items and for unrelated materials; unmet material
         * counts alone do not count as invalid.
         */
        public boolean hasInvalidInputs() {
            return this.weaponCount != 1 || this.unrelatedInput;
        }

        public boolean isReady() {
            return this.ready;
        }
    }
}
