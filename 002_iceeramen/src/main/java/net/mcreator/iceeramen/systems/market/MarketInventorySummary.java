/*
 * Takes a one-time snapshot of a player's inventory, counted by item. It records owned totals
 * across main, off-hand and, for builder only, armor slots. It also records the spare room left in
 * tag-free main stacks and the number of empty main slots. canFitClean answers from these numbers
 * alone, and hasSameDisplayState compares two snapshots.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

/**
 * Accounting snapshot of a player's inventory used for merchant display decisions.
 *
 * <p>Stores only summary counts: owned item totals, clean-merge headroom in the main inventory,
 * and the number of empty main slots.</p>
 */
final class MarketInventorySummary {

	private final Map<Item, Long> ownedCounts = new HashMap<>();
	private final Map<Item, Long> cleanMergeCapacity = new HashMap<>();
	private final int emptyMainSlots;

	private MarketInventorySummary(PlayerInventory inventory, boolean includeArmorCounts) {
		int empty = 0;
		// A null inventory gives an all-zero summary: nothing owned and no capacity.
		if (inventory != null) {
			NonNullList<ItemStack> main = inventory.field_70462_a;
			for (ItemStack stack : main) {
				if (stack.func_190926_b()) {
					empty++;
					continue;
				}
				addOwned(stack);
				// Only stacks without a tag add merge room; full stacks add nothing because add
				// ignores deltas of 0.
				if (stack.func_77978_p() == null) {
					add(this.cleanMergeCapacity, stack.func_77973_b(),
							Math.max(0, stack.func_77976_d() - stack.func_190916_E()));
				}
			}
			addOwned(inventory.field_184439_c);
			if (includeArmorCounts) {
				addOwned(inventory.field_70460_b);
			}
		}
		this.emptyMainSlots = empty;
	}

	static MarketInventorySummary seed(PlayerInventory inventory) {
		return new MarketInventorySummary(inventory, false);
	}

	static MarketInventorySummary builder(PlayerInventory inventory) {
		return new MarketInventorySummary(inventory, true);
	}

	long owned(Item item) {
		if (item == null) return 0L;
		Long value = this.ownedCounts.get(item);
		return value == null ? 0L : value.longValue();
	}

	boolean canFitClean(ItemStack template, int totalAmount) {
		if (template == null || template.func_190926_b() || template.func_77978_p() != null
				|| totalAmount <= 0 || template.func_77976_d() <= 0) return false;
		Item item = template.func_77973_b();
		Long merge = this.cleanMergeCapacity.get(item);
		// Example: 2 empty slots with a max stack of 64, plus 10 units of merge room, gives 138,
		// which fits 100. The cast to long prevents int overflow.
		long capacity = (long) this.emptyMainSlots * template.func_77976_d() + (merge == null ? 0L : merge.longValue());
		return capacity >= totalAmount;
	}

	boolean hasSameDisplayState(MarketInventorySummary other) {
		// Any difference in counts, merge room or empty slots makes this false.
		return other != null && this.emptyMainSlots == other.emptyMainSlots
				&& this.ownedCounts.equals(other.ownedCounts)
				&& this.cleanMergeCapacity.equals(other.cleanMergeCapacity);
	}

	private void addOwned(NonNullList<ItemStack> stacks) {
		for (ItemStack stack : stacks) {
			if (!stack.func_190926_b()) addOwned(stack);
		}
	}

	private void addOwned(ItemStack stack) { add(this.ownedCounts, stack.func_77973_b(), stack.func_190916_E()); }

	private static void add(Map<Item, Long> map, Item item, long delta) {
		// Skipping zero deltas means the maps never hold an entry of 0, so equals never treats an
		// absent item and a zero count as different.
		if (item == null || delta <= 0L) return;
		Long old = map.get(item);
		map.put(item, (old == null ? 0L : old.longValue()) + delta);
	}
}
