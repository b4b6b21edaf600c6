/*
 * Checks a crafting grid for the starter katana upgrade and turns a valid grid into an exact debit
 * list. inspect accepts a grid only if it holds exactly one katana, enough of each material for
 * the katana's current tier, and nothing else. createConsumptionPlan then records how many items
 * each slot loses and snapshots every slot and the expected output. applyConsumptionPlan compares
 * the grid with that snapshot and refuses any grid that changed, before removing anything.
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
 * Crafting rules for the starter katana material-commitment recipe.
 */
public final class StarterKatanaCrafting {
	private StarterKatanaCrafting() {
	}

	/**
	 * True as soon as any katana in the grid is upgradeable and uncommitted; a null grid gives
	 * false.
	 */
	public static boolean requiresCountRefresh(CraftingInventory inventory) {
		if (inventory == null) {
			return false;
		}

		for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
			ItemStack stack = inventory.func_70301_a(slot);
			if (StarterKatanaProgression.isStarterKatana(stack)) {
				StarterKatanaProgression.State state = StarterKatanaProgression.readState(stack);
				if (state.getTier().hasNextTier() && !state.areMaterialsCommitted()) {
					return true;
				}
			}
		}
		return false;
	}

	public static Inspection inspect(CraftingInventory inventory) {
		if (inventory == null) {
			// A null grid is inspected as empty, which yields a katana count of 0, so it is never
			// ready.
			return inspect(Collections.emptyList());
		}

		List<ItemStack> stacks = new ArrayList<>(inventory.func_70302_i_());
		for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
			stacks.add(inventory.func_70301_a(slot));
		}
		return inspect(stacks);
	}

	public static Inspection inspect(List<ItemStack> gridStacks) {
		List<ItemStack> stacks = gridStacks == null ? Collections.emptyList() : gridStacks;
		ItemStack katana = ItemStack.field_190927_a;
		int katanaCount = 0;
		for (ItemStack stack : stacks) {
			if (StarterKatanaProgression.isStarterKatana(stack)) {
				// Sums stack sizes rather than slots, so one slot holding two katanas gives a
				// count of 2 and blocks the recipe. The first katana found supplies the state.
				katanaCount += Math.max(0, stack.func_190916_E());
				if (katana.func_190926_b()) {
					katana = stack;
				}
			}
		}

		// With no katana this reads the empty stack, so material counts are still computed against
		// tier one's requirements.
		StarterKatanaProgression.State state = StarterKatanaProgression.readState(katana);
		StarterKatanaTier tier = state.getTier();
		Map<ResourceLocation, Integer> materialCounts = new HashMap<>();
		for (StarterKatanaTier.MaterialRequirement requirement : tier.getMaterialRequirements()) {
			materialCounts.put(requirement.getItemId(), 0);
		}

		boolean unrelatedInput = false;
		for (ItemStack stack : stacks) {
			if (stack == null || stack.func_190926_b() || StarterKatanaProgression.isStarterKatana(stack)) {
				continue;
			}

			ResourceLocation itemId = stack.func_77973_b().getRegistryName();
			// Only item ids in this tier's requirements are counted. Any other non-empty,
			// non-katana item marks the grid as having unrelated input.
			if (itemId != null && materialCounts.containsKey(itemId)) {
				materialCounts.put(itemId, materialCounts.get(itemId) + stack.func_190916_E());
			} else {
				unrelatedInput = true;
			}
		}

		// Starting from hasNextTier makes a maximum-tier katana fail even if its requirement list
		// is empty. Surplus material passes, because only shortfalls are checked.
		boolean requirementsMet = tier.hasNextTier();
		for (StarterKatanaTier.MaterialRequirement requirement : tier.getMaterialRequirements()) {
			if (materialCounts.get(requirement.getItemId()) < requirement.getCount()) {
				requirementsMet = false;
			}
		}

		boolean ready = katanaCount == 1 && tier.hasNextTier() && !state.areMaterialsCommitted() && !unrelatedInput
				&& requirementsMet;
		return new Inspection(katana, katanaCount, state, materialCounts, unrelatedInput, ready);
	}

	@Nullable
	public static ConsumptionPlan createConsumptionPlan(CraftingInventory inventory) {
		Inspection inspection = inspect(inventory);
		if (inventory == null || !inspection.isReady()) {
			return null;
		}

		// Debits and snapshots are indexed by slot and sized to the whole grid, so they line up
		// with the checks in applyConsumptionPlan.
		int[] debits = new int[inventory.func_70302_i_()];
		ItemStack[] expectedStacks = new ItemStack[inventory.func_70302_i_()];
		boolean katanaPlanned = false;
		for (int slot = 0; slot < inventory.func_70302_i_(); slot++) {
			ItemStack stack = inventory.func_70301_a(slot);
			expectedStacks[slot] = stack.func_77946_l();
			// Only the first katana slot is debited, and only by one; inspection already required
			// the total katana count to be exactly one.
			if (!katanaPlanned && StarterKatanaProgression.isStarterKatana(stack)) {
				debits[slot] = 1;
				katanaPlanned = true;
			}
		}
		if (!katanaPlanned) {
			return null;
		}

		for (StarterKatanaTier.MaterialRequirement requirement : inspection.getTier().getMaterialRequirements()) {
			int remaining = requirement.getCount();
			// Takes each material greedily in slot order. For example, needing 3 with slots
			// holding 2 and 4 debits 2 from the first slot and 1 from the second, leaving the
			// surplus in the grid.
			for (int slot = 0; slot < inventory.func_70302_i_() && remaining > 0; slot++) {
				ItemStack stack = inventory.func_70301_a(slot);
				if (!matches(stack, requirement.getItemId())) {
					continue;
				}

				int consumed = Math.min(remaining, stack.func_190916_E());
				debits[slot] += consumed;
				remaining -= consumed;
			}
			// A shortfall here means the grid disagrees with the inspection, so no plan is
			// produced.
			if (remaining != 0) {
				return null;
			}
		}

		ItemStack expectedOutput = StarterKatanaProgression.createMaterialCommitmentResult(inspection.getKatana());
		return expectedOutput.func_190926_b() ? null : new ConsumptionPlan(debits, expectedStacks, expectedOutput);
	}

	@Nullable
	public static ConsumptionPlan createMatchingConsumptionPlan(CraftingInventory inventory, ItemStack output) {
		ConsumptionPlan plan = createConsumptionPlan(inventory);
		return plan != null && plan.matchesOutput(output) ? plan : null;
	}

	public static boolean applyConsumptionPlan(CraftingInventory inventory, ConsumptionPlan plan) {
		if (inventory == null || plan == null || inventory.func_70302_i_() != plan.size()) {
			return false;
		}

		for (int slot = 0; slot < plan.size(); slot++) {
			// Every slot must still equal its snapshot; any difference returns false before a
			// single item is removed.
			if (!ItemStack.func_77989_b(inventory.func_70301_a(slot), plan.getExpectedStack(slot))) {
				return false;
			}
		}

		int katanaSlot = -1;
		// The katana is debited first, from the first katana slot, which is the same slot the plan
		// chose.
		for (int slot = 0; slot < plan.size(); slot++) {
			ItemStack stack = inventory.func_70301_a(slot);
			if (StarterKatanaProgression.isStarterKatana(stack)) {
				katanaSlot = slot;
				inventory.func_70298_a(slot, plan.getDebit(slot));
				break;
			}
		}
		if (katanaSlot < 0) {
			return false;
		}

		for (int slot = 0; slot < plan.size(); slot++) {
			if (slot != katanaSlot && plan.getDebit(slot) > 0) {
				inventory.func_70298_a(slot, plan.getDebit(slot));
			}
		}
		return true;
	}

	/**
	 * Empty stacks and items without a registry name never match.
	 */
	private static boolean matches(ItemStack stack, ResourceLocation requiredItemId) {
		return stack != null && !stack.func_190926_b() && stack.func_77973_b().getRegistryName() != null
				&& requiredItemId.equals(stack.func_77973_b().getRegistryName());
	}

	public static final class Inspection {
		private final ItemStack katana;
		private final int katanaCount;
		private final StarterKatanaProgression.State state;
		private final Map<ResourceLocation, Integer> materialCounts;
		private final boolean unrelatedInput;
		private final boolean ready;

		private Inspection(ItemStack katana, int katanaCount, StarterKatanaProgression.State state,
				Map<ResourceLocation, Integer> materialCounts, boolean unrelatedInput, boolean ready) {
			this.katana = katana;
			this.katanaCount = katanaCount;
			this.state = state;
			// The map is copied and wrapped, so later changes to the caller's map cannot reach the
			// inspection.
			this.materialCounts = Collections.unmodifiableMap(new HashMap<>(materialCounts));
			this.unrelatedInput = unrelatedInput;
			this.ready = ready;
		}

		public boolean hasKatana() {
			return !this.katana.func_190926_b();
		}

		public ItemStack getKatana() {
			return this.katana;
		}

		public int getKatanaCount() {
			return this.katanaCount;
		}

		public StarterKatanaProgression.State getState() {
			return this.state;
		}

		public StarterKatanaTier getTier() {
			return this.state.getTier();
		}

		public int getMaterialCount(ResourceLocation itemId) {
			Integer count = this.materialCounts.get(itemId);
			return count == null ? 0 : count;
		}

		/**
		 * Invalid means zero or several katanas, or any unrelated item; missing materials alone do
		 * not count as invalid.
		 */
		public boolean hasInvalidInputs() {
			return this.katanaCount != 1 || this.unrelatedInput;
		}

		public boolean isReady() {
			return this.ready;
		}
	}

	/**
	 * Cannot change once built: debits, slot snapshots and output are copied in, and getDebits
	 * hands out a copy.
	 */
	public static final class ConsumptionPlan implements ExactCraftingTransaction {
		private final int[] debits;
		private final ItemStack[] expectedStacks;
		private final ItemStack expectedOutput;

		private ConsumptionPlan(int[] debits, ItemStack[] expectedStacks, ItemStack expectedOutput) {
			this.debits = debits.clone();
			this.expectedStacks = new ItemStack[expectedStacks.length];
			for (int slot = 0; slot < expectedStacks.length; slot++) {
				this.expectedStacks[slot] = expectedStacks[slot].func_77946_l();
			}
			this.expectedOutput = expectedOutput.func_77946_l();
		}

		public int size() {
			return this.debits.length;
		}

		public int getDebit(int slot) {
			return this.debits[slot];
		}

		public int[] getDebits() {
			return this.debits.clone();
		}

		public boolean matchesOutput(ItemStack output) {
			return ItemStack.func_77989_b(this.expectedOutput, output);
		}

		@Override
		public boolean apply(CraftingInventory inventory) {
			return StarterKatanaCrafting.applyConsumptionPlan(inventory, this);
		}

		private ItemStack getExpectedStack(int slot) {
			return this.expectedStacks[slot];
		}
	}
}
