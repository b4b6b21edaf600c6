/*
 * Counts items and plans the exact slot-by-slot insertion of an offered stack into a player's main
 * inventory. capacities lists room per slot, SeedMarketSlotPlanner splits the stack across those
 * slots, and plan records each target slot's stack as it was at planning time. apply checks every
 * recorded slot before changing any of them, so it changes all planned slots or none. rollback
 * restores those slots only if each still holds exactly what apply produced. A plan can be applied
 * once and rolled back once.
 */
package net.mcreator.iceeramen.systems.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

/** Exact player-stack planning for the seed market's item grants. */
public final class SeedMarketInventory {

	private SeedMarketInventory() {}

	/** Returns the total count of matching item units in main and off-hand storage. */
	public static long count(PlayerInventory inventory, Item item) {
		// Covers main and off-hand but not armor, and matches by item only, ignoring tags.
		if (inventory == null || item == null) return 0L;
		long count = 0L;
		for (ItemStack stored : inventory.field_70462_a) {
			if (!stored.func_190926_b() && stored.func_77973_b() == item) count += stored.func_190916_E();
		}
		for (ItemStack stored : inventory.field_184439_c) {
			if (!stored.func_190926_b() && stored.func_77973_b() == item) count += stored.func_190916_E();
		}
		return count;
	}

	/** Number of item units the seed slot planner can place in the main inventory. */
	public static long insertionCapacity(PlayerInventory inventory, ItemStack offered) {
		if (inventory == null || offered == null || offered.func_190926_b()) return 0L;
		return SeedMarketSlotPlanner.totalCapacity(capacities(inventory, offered));
	}

	public static boolean canFitEntireStack(PlayerInventory inventory, ItemStack offered) {
		// True only when the whole count fits: 64 offered against a capacity of 50 gives false.
		return offered != null && !offered.func_190926_b()
				&& insertionCapacity(inventory, offered) >= offered.func_190916_E();
	}

	/** Builds the complete insertion transaction without changing inventory contents. */
	public static InsertionPlan plan(PlayerInventory inventory, ItemStack offered) {
		if (inventory == null || offered == null || offered.func_190926_b()) return InsertionPlan.invalid();
		// The planner works on a copy, so later changes to the caller's stack do not alter what
		// the plan inserts.
		ItemStack output = offered.func_77946_l();
		List<SlotAddition> additions = new ArrayList<>();
		NonNullList<ItemStack> main = inventory.field_70462_a;
		SeedMarketSlotPlanner.Plan planned = SeedMarketSlotPlanner.plan(output.func_190916_E(),
				capacities(inventory, output));
		// If the planner cannot place everything the plan is invalid; a partial insert is never
		// planned.
		if (!planned.isValid()) return InsertionPlan.invalid();
		for (SeedMarketSlotPlanner.Addition addition : planned.getAdditions()) {
			// Snapshots the slot as it is now, so apply can detect whether it changed in the
			// meantime.
			ItemStack expected = main.get(addition.getSlot());
			additions.add(new SlotAddition(addition.getSlot(),
					expected.func_190926_b() ? ItemStack.field_190927_a : expected.func_77946_l(),
					addition.getCount()));
		}
		return InsertionPlan.valid(output, additions);
	}

	/** Plans and applies the insertion of the whole stack in one step. */
	public static boolean insertEntireStack(PlayerInventory inventory, ItemStack offered) {
		return plan(inventory, offered).apply(inventory);
	}

	private static boolean canMerge(ItemStack stored, ItemStack offered) {
		// A merge needs the same item and equal tags.
		return stored.func_77973_b() == offered.func_77973_b() && ItemStack.func_77970_a(stored, offered);
	}

	private static List<SeedMarketSlotPlanner.Capacity> capacities(PlayerInventory inventory, ItemStack offered) {
		List<SeedMarketSlotPlanner.Capacity> capacities = new ArrayList<>();
		NonNullList<ItemStack> main = inventory.field_70462_a;
		for (int index = 0; index < main.size(); index++) {
			ItemStack stored = main.get(index);
			if (stored.func_190926_b()) {
				// An empty slot can take a full max stack. A matching slot can take only its
				// remaining room, which may be 0; occupied slots that do not match are left out.
				capacities.add(SeedMarketSlotPlanner.Capacity.empty(index, offered.func_77976_d()));
			} else if (canMerge(stored, offered)) {
				capacities.add(SeedMarketSlotPlanner.Capacity.merge(index,
						Math.max(0, stored.func_77976_d() - stored.func_190916_E())));
			}
		}
		return capacities;
	}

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
		private final ItemStack output;
		private final List<SlotAddition> additions;
		/**
		 * Each flag only ever flips from false to true, which makes a plan single-use.
		 */
		private boolean applied;
		private boolean rolledBack;

		private InsertionPlan(ItemStack output, List<SlotAddition> additions) {
			this.output = output;
			this.additions = additions;
		}

		private static InsertionPlan invalid() {
			// An empty output marks the plan invalid, and isValid reads exactly that.
			return new InsertionPlan(ItemStack.field_190927_a, Collections.emptyList());
		}

		private static InsertionPlan valid(ItemStack output, List<SlotAddition> additions) {
			return new InsertionPlan(output.func_77946_l(), Collections.unmodifiableList(new ArrayList<>(additions)));
		}

		public boolean isValid() {
			return !this.output.func_190926_b();
		}

		/** True only when this plan successfully mutated inventory and has not compensated it. */
		public boolean isApplied() {
			return this.applied && !this.rolledBack;
		}

		/** Applies all additions only if every target slot still holds its expected stack. */
		public boolean apply(PlayerInventory inventory) {
			// Refusing a plan that was already applied or rolled back prevents one plan from
			// granting items twice.
			if (!this.isValid() || this.applied || this.rolledBack || inventory == null) return false;
			NonNullList<ItemStack> main = inventory.field_70462_a;
			for (SlotAddition addition : this.additions) {
				// Every slot is checked before any slot is changed, so a single mismatch leaves
				// the inventory untouched.
				if (addition.slot < 0 || addition.slot >= main.size()
						|| !sameStack(main.get(addition.slot), addition.expected)) return false;
			}
			for (SlotAddition addition : this.additions) {
				ItemStack stored = main.get(addition.slot);
				if (stored.func_190926_b()) {
					// An empty slot receives a copy of the output set to the planned count; an
					// occupied slot grows in place.
					ItemStack inserted = this.output.func_77946_l();
					inserted.func_190920_e(addition.count);
					main.set(addition.slot, inserted);
				} else {
					stored.func_190917_f(addition.count);
				}
			}
			this.applied = true;
			inventory.func_70296_d();
			return true;
		}

		/** Restores the planned slots only if each still holds exactly the stack this plan produced. */
		public boolean rollback(PlayerInventory inventory) {
			if (!this.isValid() || !this.applied || this.rolledBack || inventory == null) return false;
			NonNullList<ItemStack> main = inventory.field_70462_a;
			for (SlotAddition addition : this.additions) {
				// Rollback refuses as a whole if any slot changed after apply, so items the player
				// moved or used are never overwritten.
				if (addition.slot < 0 || addition.slot >= main.size()
						|| !isAppliedStack(main.get(addition.slot), addition)) return false;
			}
			for (SlotAddition addition : this.additions) {
				// Restoring copies keeps the plan's own snapshots unchanged.
				main.set(addition.slot, addition.expected.func_190926_b() ? ItemStack.field_190927_a : addition.expected.func_77946_l());
			}
			this.rolledBack = true;
			inventory.func_70296_d();
			return true;
		}

		/**
		 * Rebuilds the post-apply stack for full equality. Example: a recorded stack of 10 plus an
		 * addition of 5 must now be exactly 15 of the same item and tag.
		 */
		private boolean isAppliedStack(ItemStack actual, SlotAddition addition) {
			ItemStack expectedAfter;
			if (addition.expected.func_190926_b()) {
				expectedAfter = this.output.func_77946_l();
				expectedAfter.func_190920_e(addition.count);
			} else {
				expectedAfter = addition.expected.func_77946_l();
				expectedAfter.func_190917_f(addition.count);
			}
			return ItemStack.func_77989_b(actual, expectedAfter);
		}

		private static boolean sameStack(ItemStack actual, ItemStack expected) {
			// Two empty stacks count as the same; an empty stack never matches a non-empty one.
			if (actual.func_190926_b() || expected.func_190926_b()) {
				return actual.func_190926_b() && expected.func_190926_b();
			}
			return ItemStack.func_77989_b(actual, expected);
		}
	}
}
