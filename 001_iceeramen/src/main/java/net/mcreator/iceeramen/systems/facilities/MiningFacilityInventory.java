/*
 * Reads and changes a server player's inventory for facility upgrades and fuel, always scanning
 * the section the code labels MAIN (field_70462_a) before OFFHAND (field_184439_c). count,
 * summarize, insertionCapacity and balances only read stacks, while removeUpTo and insert change
 * them at once. plan and planExactRemoval change nothing: through planFrom they record per-slot
 * SlotRemoval entries, and the returned plan's apply rechecks those slots before subtracting.
 * ExactRemovalPlan adds a one-shot lifecycle of apply once, then commit or rollback, where
 * rollback restores copied stacks. Caller item ids become Item objects through resolve, which maps
 * failures and Items.field_190931_a to null.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static helpers and nested types; the private constructor keeps it from being
 * instantiated.
 */
final class MiningFacilityInventory {
	private MiningFacilityInventory() {
	}

	/**
	 * Adds func_190916_E over stacks in both sections whose func_77973_b is this same Item
	 * instance, skipping those the func_190926_b check matches. The long total lets many full
	 * stacks add up without int overflow, and a null player or item gives 0.
	 */
	static long count(ServerPlayerEntity player, Item item) {
		if (player == null || item == null)
			return 0L;
		long total = 0L;
		for (ItemStack stack : player.field_71071_by.field_70462_a) {
			if (!stack.func_190926_b() && stack.func_77973_b() == item)
				total += stack.func_190916_E();
		}
		for (ItemStack stack : player.field_71071_by.field_184439_c) {
			if (!stack.func_190926_b() && stack.func_77973_b() == item)
				total += stack.func_190916_E();
		}
		return total;
	}

	/**
	 * Builds per-Item totals for both sections in one scan, so balances can look up many ids
	 * without rescanning. IdentityHashMap keys by reference, matching the == item comparisons used
	 * elsewhere here. A null player gives an empty summary, not null.
	 */
	static InventorySummary summarize(ServerPlayerEntity player) {
		IdentityHashMap<Item, Long> counts = new IdentityHashMap<Item, Long>();
		if (player != null) {
			summarizeInto(counts, player.field_71071_by.field_70462_a);
			summarizeInto(counts, player.field_71071_by.field_184439_c);
		}
		return new InventorySummary(counts);
	}

	/**
	 * Only the MAIN section is counted. Each slot matching the func_190926_b check adds the
	 * probe's func_77976_d limit, and each same-item stack that ItemStack.func_77970_a accepts
	 * against the fresh probe adds its free room, floored at 0. Example: limit 64, two such slots
	 * and one matching stack of 40 give 64 + 64 + 24 = 152.
	 */
	static long insertionCapacity(ServerPlayerEntity player, Item item) {
		if (player == null || item == null)
			return 0L;
		ItemStack probe = new ItemStack(item);
		int maximum = probe.func_77976_d();
		long capacity = 0L;
		for (ItemStack stack : player.field_71071_by.field_70462_a) {
			if (stack.func_190926_b())
				capacity += maximum;
			else if (stack.func_77973_b() == item && ItemStack.func_77970_a(stack, probe))
				capacity += Math.max(0, stack.func_77976_d() - stack.func_190916_E());
		}
		return capacity;
	}

	/**
	 * Every id is resolved and checked before any planning, so one unknown id or non-positive
	 * amount rejects the whole request.
	 */
	static MaterialPlan plan(ServerPlayerEntity player, Map<String, Integer> requested) {
		if (player == null || requested == null || requested.isEmpty())
			return MaterialPlan.invalid("Missing facility upgrade materials.");
		// Keeps request order. Two ids resolving to the same Item collapse into one entry, and the
		// later amount wins because put replaces.
		LinkedHashMap<Item, Integer> needs = new LinkedHashMap<Item, Integer>();
		for (Map.Entry<String, Integer> entry : requested.entrySet()) {
			Item item = resolve(entry.getKey());
			// A null amount becomes 0, which the next check rejects.
			int amount = entry.getValue() == null ? 0 : entry.getValue();
			if (item == null || amount <= 0)
				return MaterialPlan.invalid("Unknown facility upgrade material " + entry.getKey() + ".");
			needs.put(item, amount);
		}
		List<SlotRemoval> removals = new ArrayList<SlotRemoval>();
		NonNullList<ItemStack> main = player.field_71071_by.field_70462_a;
		NonNullList<ItemStack> offhand = player.field_71071_by.field_184439_c;
		// Each item is planned from MAIN, then OFFHAND, and any shortfall discards the partial
		// removals. Example: need 10 with MAIN slots of 6 and 3 and an OFFHAND stack of 5 gives
		// removals 6, 3 and 1.
		for (Map.Entry<Item, Integer> need : needs.entrySet()) {
			int remaining = need.getValue();
			remaining = planFrom(removals, main, InventorySection.MAIN, need.getKey(), remaining);
			remaining = planFrom(removals, offhand, InventorySection.OFFHAND, need.getKey(), remaining);
			if (remaining > 0)
				return MaterialPlan
						.invalid("Missing " + remaining + " " + need.getKey().func_200296_o().getString() + ".");
		}
		return MaterialPlan.valid(removals);
	}

	/**
	 * Takes as many as it can up to maximum, MAIN before OFFHAND, and reports the number taken.
	 * Unlike plan it never fails on a shortage. Example: maximum 20 with 12 held removes and
	 * returns 12.
	 */
	static int removeUpTo(ServerPlayerEntity player, Item item, int maximum) {
		if (player == null || item == null || maximum <= 0)
			return 0;
		int remaining = maximum;
		remaining = removeFrom(player.field_71071_by.field_70462_a, item, remaining);
		remaining = removeFrom(player.field_71071_by.field_184439_c, item, remaining);
		int removed = maximum - remaining;
		// The inventory is marked with func_70296_d only when something was actually taken.
		if (removed > 0)
			player.field_71071_by.func_70296_d();
		return removed;
	}

	/**
	 * Plans exactly amount, storing the player's func_110124_au id so the plan can later be
	 * applied only to that same player.
	 */
	static ExactRemovalPlan planExactRemoval(ServerPlayerEntity player, Item item, int amount) {
		if (player == null || item == null || amount <= 0)
			return ExactRemovalPlan.invalid("A positive canonical fuel removal is required.");
		List<SlotRemoval> removals = new ArrayList<SlotRemoval>();
		int remaining = planFrom(removals, player.field_71071_by.field_70462_a, InventorySection.MAIN, item, amount);
		remaining = planFrom(removals, player.field_71071_by.field_184439_c, InventorySection.OFFHAND, item,
				remaining);
		if (remaining > 0)
			return ExactRemovalPlan.invalid("The planned fuel amount is no longer available.");
		return ExactRemovalPlan.valid(player.func_110124_au(), item, amount, removals);
	}

	/**
	 * Works on a copy, so the caller's offered stack is left unchanged, and returns whatever could
	 * not be placed. Each pass hands func_70441_a a chunk no larger than func_77976_d and measures
	 * how much the chunk shrank. The loop ends when a pass places nothing. Example: 100 items with
	 * limit 64 go in as chunks of 64, then 36.
	 */
	static ItemStack insert(ServerPlayerEntity player, ItemStack offered) {
		if (player == null || offered == null || offered.func_190926_b())
			return ItemStack.field_190927_a;
		ItemStack remaining = offered.func_77946_l();
		int before = remaining.func_190916_E();
		while (!remaining.func_190926_b()) {
			int chunkSize = Math.min(remaining.func_190916_E(), remaining.func_77976_d());
			ItemStack chunk = remaining.func_77946_l();
			chunk.func_190920_e(chunkSize);
			player.field_71071_by.func_70441_a(chunk);
			int inserted = chunkSize - chunk.func_190916_E();
			if (inserted <= 0)
				break;
			remaining.func_190918_g(inserted);
		}
		// Compared with the starting count so func_70296_d runs only if at least one item went in.
		if (remaining.func_190916_E() != before)
			player.field_71071_by.func_70296_d();
		return remaining;
	}

	/**
	 * Keys results by the id strings as given. An id that fails resolve reports 0, a null player
	 * reports 0 for every id, and totals above Integer.MAX_VALUE are clamped before the int cast.
	 */
	static Map<String, Integer> balances(ServerPlayerEntity player, Iterable<String> itemIds) {
		LinkedHashMap<String, Integer> result = new LinkedHashMap<String, Integer>();
		if (itemIds == null)
			return result;
		InventorySummary summary = summarize(player);
		for (String itemId : itemIds) {
			Item item = resolve(itemId);
			long amount = summary.count(item);
			result.put(itemId, (int) Math.min(Integer.MAX_VALUE, amount));
		}
		return result;
	}

	/**
	 * Catching RuntimeException turns ids rejected by ResourceLocation or the registry lookup into
	 * null, so callers only handle an Item or null.
	 */
	static Item resolve(String itemId) {
		try {
			ResourceLocation key = new ResourceLocation(itemId);
			Item item = ForgeRegistries.ITEMS.getValue(key);
			// The Items.field_190931_a entry is treated the same as a missing registry entry.
			return item == null || item == Items.field_190931_a ? null : item;
		} catch (RuntimeException exception) {
			return null;
		}
	}

	/**
	 * summarize calls this twice on one map, so the MAIN and OFFHAND counts for an item merge into
	 * a single total.
	 */
	private static void summarizeInto(IdentityHashMap<Item, Long> counts, Iterable<ItemStack> stacks) {
		for (ItemStack stack : stacks) {
			if (stack.func_190926_b())
				continue;
			Item item = stack.func_77973_b();
			Long previous = counts.get(item);
			counts.put(item, (previous == null ? 0L : previous) + stack.func_190916_E());
		}
	}

	/**
	 * Read-only lookup over the map built by summarize; a null or absent item counts as 0.
	 */
	static final class InventorySummary {
		private final IdentityHashMap<Item, Long> counts;

		private InventorySummary(IdentityHashMap<Item, Long> counts) {
			this.counts = counts;
		}

		long count(Item item) {
			if (item == null)
				return 0L;
			Long value = counts.get(item);
			return value == null ? 0L : value;
		}
	}

	/**
	 * Tells a SlotRemoval which list its slot index refers to when the plan is later applied.
	 */
	private enum InventorySection {
		MAIN, OFFHAND
	}

	/**
	 * One planned subtraction of count units of item from one slot. planFrom only records counts
	 * from 1 up to what the stack held at planning time.
	 */
	private static final class SlotRemoval {
		private final InventorySection section;
		private final int slot;
		private final Item item;
		private final int count;

		private SlotRemoval(InventorySection section, int slot, Item item, int count) {
			this.section = section;
			this.slot = slot;
			this.item = item;
			this.count = count;
		}
	}

	/**
	 * Result of plan. An empty error string marks a valid plan with its removals, and any other
	 * string marks an invalid plan with none.
	 */
	static final class MaterialPlan {
		private final List<SlotRemoval> removals;
		private final String error;

		private MaterialPlan(List<SlotRemoval> removals, String error) {
			this.removals = removals;
			this.error = error;
		}

		static MaterialPlan invalid(String error) {
			// A null message is replaced so that an invalid plan can never report isValid as true.
			return new MaterialPlan(Collections.<SlotRemoval>emptyList(),
					error == null ? "Upgrade materials are unavailable." : error);
		}

		static MaterialPlan valid(List<SlotRemoval> removals) {
			// Copied and wrapped, so later changes to the list that planFrom filled cannot alter
			// the plan.
			return new MaterialPlan(Collections.unmodifiableList(new ArrayList<SlotRemoval>(removals)), "");
		}

		boolean isValid() {
			return error.isEmpty();
		}

		String getError() {
			return error;
		}

		/**
		 * All-or-nothing: if any slot is out of range, now holds a different item or holds less
		 * than planned, it returns false before changing anything.
		 */
		boolean apply(ServerPlayerEntity player) {
			if (!isValid() || player == null)
				return false;
			// Verify every planned slot still holds enough before removing anything.
			for (SlotRemoval removal : removals) {
				NonNullList<ItemStack> section = removal.section == InventorySection.MAIN
						? player.field_71071_by.field_70462_a
						: player.field_71071_by.field_184439_c;
				if (removal.slot < 0 || removal.slot >= section.size())
					return false;
				ItemStack stack = section.get(removal.slot);
				if (stack.func_190926_b() || stack.func_77973_b() != removal.item
						|| stack.func_190916_E() < removal.count)
					return false;
			}
			// Subtraction runs only after the whole verification pass succeeded.
			for (SlotRemoval removal : removals) {
				NonNullList<ItemStack> section = removal.section == InventorySection.MAIN
						? player.field_71071_by.field_70462_a
						: player.field_71071_by.field_184439_c;
				section.get(removal.slot).func_190918_g(removal.count);
			}
			player.field_71071_by.func_70296_d();
			return true;
		}
	}

	/**
	 * Fuel removal with a strict order: a valid plan is applied once, then either committed or
	 * rolled back. applied and finished guard each step, and originalStacks holds the pre-apply
	 * copies in between.
	 */
	static final class ExactRemovalPlan {
		private final UUID playerId;
		private final Item item;
		private final int amount;
		private final List<SlotRemoval> removals;
		private final String error;
		private List<ItemStack> originalStacks = Collections.emptyList();
		private boolean applied;
		private boolean finished;

		private ExactRemovalPlan(UUID playerId, Item item, int amount, List<SlotRemoval> removals, String error) {
			this.playerId = playerId;
			this.item = item;
			this.amount = amount;
			this.removals = Collections.unmodifiableList(new ArrayList<SlotRemoval>(removals));
			this.error = error == null ? "" : error;
		}

		static ExactRemovalPlan invalid(String error) {
			return new ExactRemovalPlan(null, null, 0, Collections.<SlotRemoval>emptyList(), error);
		}

		static ExactRemovalPlan valid(UUID playerId, Item item, int amount, List<SlotRemoval> removals) {
			return new ExactRemovalPlan(playerId, item, amount, removals, "");
		}

		boolean isValid() {
			return error.isEmpty();
		}

		String getError() {
			return error;
		}

		int getAmount() {
			return amount;
		}

		/**
		 * Rechecks the player id and each slot's range, item and count. It also requires the
		 * planned counts to sum exactly to amount, with Math.addExact throwing on int overflow
		 * instead of wrapping. Any mismatch returns false with nothing removed.
		 */
		boolean apply(ServerPlayerEntity player) {
			if (!isValid() || applied || finished || player == null
					|| !player.func_110124_au().equals(playerId))
				return false;
			int planned = 0;
			for (SlotRemoval removal : removals) {
				NonNullList<ItemStack> section = section(player, removal.section);
				if (removal.slot < 0 || removal.slot >= section.size())
					return false;
				ItemStack stack = section.get(removal.slot);
				if (stack.func_190926_b() || stack.func_77973_b() != item || stack.func_77973_b() != removal.item
						|| stack.func_190916_E() < removal.count)
					return false;
				planned = Math.addExact(planned, removal.count);
			}
			if (planned != amount)
				return false;
			// Keep copies of the touched stacks so the removal can be rolled back.
			List<ItemStack> originals = new ArrayList<ItemStack>(removals.size());
			// Each copy is taken before its stack is reduced, so rollback restores the exact state
			// from before apply.
			for (SlotRemoval removal : removals) {
				NonNullList<ItemStack> section = section(player, removal.section);
				ItemStack stack = section.get(removal.slot);
				originals.add(stack.func_77946_l());
				stack.func_190918_g(removal.count);
			}
			originalStacks = originals;
			applied = true;
			player.field_71071_by.func_70296_d();
			return true;
		}

		/**
		 * Ends the lifecycle and drops the saved copies. It throws if apply never succeeded or the
		 * plan already finished.
		 */
		void commit() {
			if (!applied || finished)
				throw new IllegalStateException("A fuel removal plan can only be committed after applying once.");
			finished = true;
			originalStacks = Collections.emptyList();
		}

		/**
		 * Throws instead of restoring when the state or the player does not match. Otherwise set
		 * replaces each touched slot with its saved copy, whatever that slot holds now.
		 */
		void rollback(ServerPlayerEntity player) {
			if (!applied || finished || player == null || !player.func_110124_au().equals(playerId)
					|| originalStacks.size() != removals.size())
				throw new IllegalStateException("The applied fuel removal plan cannot be rolled back safely.");
			for (int index = 0; index < removals.size(); index++) {
				SlotRemoval removal = removals.get(index);
				NonNullList<ItemStack> section = section(player, removal.section);
				// A fresh copy goes into the slot, so the inventory never holds the saved instance
				// itself.
				section.set(removal.slot, originalStacks.get(index).func_77946_l());
			}
			finished = true;
			originalStacks = Collections.emptyList();
			player.field_71071_by.func_70296_d();
		}

		private static NonNullList<ItemStack> section(ServerPlayerEntity player, InventorySection section) {
			return section == InventorySection.MAIN ? player.field_71071_by.field_70462_a
					: player.field_71071_by.field_184439_c;
		}
	}

	/**
	 * Walks slots from index 0, taking up to each matching stack's size, and returns the unmet
	 * amount for the next section. It only reads stacks.
	 */
	private static int planFrom(List<SlotRemoval> removals, NonNullList<ItemStack> stacks, InventorySection section,
			Item item, int remaining) {
		for (int slot = 0; slot < stacks.size() && remaining > 0; slot++) {
			ItemStack stack = stacks.get(slot);
			if (stack.func_190926_b() || stack.func_77973_b() != item)
				continue;
			int take = Math.min(remaining, stack.func_190916_E());
			removals.add(new SlotRemoval(section, slot, item, take));
			remaining -= take;
		}
		return remaining;
	}

	/**
	 * Same walk as planFrom, but it subtracts from each stack immediately instead of recording a
	 * plan.
	 */
	private static int removeFrom(NonNullList<ItemStack> stacks, Item item, int remaining) {
		for (int slot = 0; slot < stacks.size() && remaining > 0; slot++) {
			ItemStack stack = stacks.get(slot);
			if (stack.func_190926_b() || stack.func_77973_b() != item)
				continue;
			int take = Math.min(remaining, stack.func_190916_E());
			stack.func_190918_g(take);
			remaining -= take;
		}
		return remaining;
	}
}
