/*
 * Reads, plans and changes a server player's main and offhand item lists for facility
 * transactions. The read helpers only scan, and the planning methods build immutable lists of
 * per-slot changes without touching the inventory. The returned plan objects re-check each
 * recorded slot before mutating it. The exact removal and insertion plans hold state: apply at
 * most once, then either commit or roll back, with rollback restoring slot snapshots. The
 * player-based entry points mark the inventory changed after mutating, while the overloads taking
 * a UUID and raw lists leave that to the caller.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Player-inventory helpers for counting, planning and applying facility item transactions. */
final class MiningFacilityInventory {
	/**
	 * Cap applied on top of each item's own max stack size when planning exact insertions, so no
	 * slot is planned above 64 even if the item allows more.
	 */
	private static final int PLAYER_INVENTORY_STACK_LIMIT = 64;

	private MiningFacilityInventory() {
	}

	/**
	 * Totals the item across the main and offhand lists only, skipping empty stacks. A null player
	 * or item yields 0, and the long sum cannot overflow from many full stacks.
	 */
	static long count(ServerPlayerEntity player, Item item) {
		if (player == null || item == null) {
			return 0L;
		}
		long total = 0L;
		for (ItemStack stack : player.field_71071_by.field_70462_a) {
			if (!stack.func_190926_b() && stack.func_77973_b() == item) {
				total += stack.func_190916_E();
			}
		}
		for (ItemStack stack : player.field_71071_by.field_184439_c) {
			if (!stack.func_190926_b() && stack.func_77973_b() == item) {
				total += stack.func_190916_E();
			}
		}
		return total;
	}

	/**
	 * Builds per-item totals over both lists in one pass, keyed by item identity, so callers can
	 * query many items without rescanning. A null player gives an empty summary whose counts are
	 * all 0.
	 */
	static InventorySummary summarize(ServerPlayerEntity player) {
		IdentityHashMap<Item, Long> counts = new IdentityHashMap<>();
		if (player != null) {
			summarizeInto(counts, player.field_71071_by.field_70462_a);
			summarizeInto(counts, player.field_71071_by.field_184439_c);
		}
		return new InventorySummary(counts);
	}

	/**
	 * Sums free room in the main list only: each empty slot adds the item's max stack size, and
	 * each same-item slot with equal tags adds max minus count. Example: max 64, two empty slots
	 * and one slot holding 50 gives 64+64+14 = 142. The offhand is not counted and no 64 cap
	 * applies here, unlike planExactInsertion.
	 */
	static long insertionCapacity(ServerPlayerEntity player, Item item) {
		if (player == null || item == null) {
			return 0L;
		}
		ItemStack probe = new ItemStack(item);
		int maximum = probe.func_77976_d();
		long capacity = 0L;
		for (ItemStack stack : player.field_71071_by.field_70462_a) {
			if (stack.func_190926_b()) {
				capacity += maximum;
			} else if (stack.func_77973_b() == item && ItemStack.func_77970_a(stack, probe)) {
				capacity += Math.max(0, stack.func_77976_d() - stack.func_190916_E());
			}
		}
		return capacity;
	}

	/**
	 * Turns an id-to-amount map into slot removals without touching the inventory. It fails fast:
	 * a missing or empty map, an unknown id, a null or non-positive amount, or any shortfall
	 * returns an invalid plan with a message.
	 */
	static MaterialPlan plan(ServerPlayerEntity player, Map<String, Integer> requested) {
		if (player == null || requested == null || requested.isEmpty()) {
			return MaterialPlan.invalid("Missing facility upgrade materials.");
		}
		// The linked map keeps request order for both shortfall messages and removal order; two
		// ids resolving to the same item keep only the later amount.
		LinkedHashMap<Item, Integer> needs = new LinkedHashMap<>();
		for (Map.Entry<String, Integer> entry : requested.entrySet()) {
			Item item = resolve(entry.getKey());
			int amount = entry.getValue() == null ? 0 : entry.getValue().intValue();
			if (item == null || amount <= 0) {
				return MaterialPlan.invalid("Unknown facility upgrade material " + entry.getKey() + ".");
			}
			needs.put(item, amount);
		}
		List<SlotRemoval> removals = new ArrayList<>();
		NonNullList<ItemStack> main = player.field_71071_by.field_70462_a;
		NonNullList<ItemStack> offhand = player.field_71071_by.field_184439_c;
		// Each item drains main slots in index order, then the offhand. Example: need 10, main
		// slot 3 holds 4 and slot 7 holds 8, giving removals of 4 from slot 3 and 6 from slot 7
		// with the offhand untouched.
		for (Map.Entry<Item, Integer> need : needs.entrySet()) {
			int remaining = need.getValue().intValue();
			remaining = planFrom(removals, main, InventorySection.MAIN, need.getKey(), remaining);
			remaining = planFrom(removals, offhand, InventorySection.OFFHAND, need.getKey(), remaining);
			if (remaining > 0) {
				return MaterialPlan.invalid("Missing " + remaining + " " + new ItemStack(need.getKey()).func_200301_q().getString() + ".");
			}
		}
		return MaterialPlan.valid(removals);
	}

	/**
	 * Removes directly with no plan, taking as many as exist up to maximum, main first, then
	 * offhand. Returns the amount actually removed, which may be less than asked.
	 */
	static int removeUpTo(ServerPlayerEntity player, Item item, int maximum) {
		if (player == null || item == null || maximum <= 0) {
			return 0;
		}
		int remaining = maximum;
		remaining = removeFrom(player.field_71071_by.field_70462_a, item, remaining);
		remaining = removeFrom(player.field_71071_by.field_184439_c, item, remaining);
		int removed = maximum - remaining;
		// Marks the inventory changed only when something was taken.
		if (removed > 0) {
			player.field_71071_by.func_70296_d();
		}
		return removed;
	}

	/**
	 * All-or-nothing variant: plans up to amount and rejects the result unless the full amount was
	 * found.
	 */
	static ExactRemovalPlan planExactRemoval(ServerPlayerEntity player, Item item, int amount) {
		if (player == null || item == null || amount <= 0) {
			return ExactRemovalPlan.invalid("A positive canonical fuel removal is required.");
		}
		ExactRemovalPlan plan = planExactRemovalUpTo(player, item, amount);
		if (!plan.isValid() || plan.getAmount() != amount) {
			return ExactRemovalPlan.invalid("The planned fuel amount is no longer available.");
		}
		return plan;
	}

	/**
	 * Unwraps the player into its id and both lists so the list-based overload can also be driven
	 * with plain lists.
	 */
	static ExactRemovalPlan planExactRemovalUpTo(ServerPlayerEntity player, Item item, int maximum) {
		if (player == null || item == null || maximum <= 0) {
			return ExactRemovalPlan.invalid("A positive canonical fuel removal is required.");
		}
		return planExactRemovalUpTo(player.func_110124_au(), player.field_71071_by.field_70462_a,
				player.field_71071_by.field_184439_c, item, maximum);
	}

	/**
	 * Plans up to maximum, main then offhand in index order, and stays valid when less is found,
	 * even zero; getAmount reports the amount covered. Each removal stores a copy of the slot's
	 * stack so apply can detect a changed stack. slotsScanned counts only slots visited before the
	 * need was met.
	 */
	static ExactRemovalPlan planExactRemovalUpTo(UUID playerId, NonNullList<ItemStack> main,
			NonNullList<ItemStack> offhand, Item item, int maximum) {
		if (playerId == null || main == null || offhand == null || item == null || maximum <= 0) {
			return ExactRemovalPlan.invalid("A positive canonical fuel removal is required.");
		}
		List<SlotRemoval> removals = new ArrayList<>();
		int remaining = maximum;
		int slotsScanned = 0;
		for (int slot = 0; slot < main.size() && remaining > 0; slot++) {
			slotsScanned++;
			ItemStack stack = main.get(slot);
			if (!stack.func_190926_b() && stack.func_77973_b() == item) {
				int take = Math.min(remaining, stack.func_190916_E());
				removals.add(new SlotRemoval(InventorySection.MAIN, slot, item, take, stack.func_77946_l()));
				remaining -= take;
			}
		}
		for (int slot = 0; slot < offhand.size() && remaining > 0; slot++) {
			slotsScanned++;
			ItemStack stack = offhand.get(slot);
			if (!stack.func_190926_b() && stack.func_77973_b() == item) {
				int take = Math.min(remaining, stack.func_190916_E());
				removals.add(new SlotRemoval(InventorySection.OFFHAND, slot, item, take, stack.func_77946_l()));
				remaining -= take;
			}
		}
		return ExactRemovalPlan.valid(playerId, item, maximum - remaining, removals, slotsScanned);
	}

	/**
	 * Plans output placement: the selected hotbar slot first, then the offhand, then other
	 * matching main slots, then empty main slots. The requested amount is capped to the
	 * free capacity of the main inventory.
	 */
	static ExactInsertionPlan planExactInsertion(ServerPlayerEntity player, Item item, long maximum) {
		if (player == null || item == null || maximum <= 0L) {
			return ExactInsertionPlan.invalid("A positive canonical output insertion is required.");
		}
		return planExactInsertion(player.func_110124_au(), player.field_71071_by.field_70462_a,
				player.field_71071_by.field_184439_c, player.field_71071_by.field_70461_c, item, maximum);
	}

	static ExactInsertionPlan planExactInsertion(UUID playerId, NonNullList<ItemStack> main,
			NonNullList<ItemStack> offhand, int selectedSlot, Item item, long maximum) {
		if (playerId == null || main == null || offhand == null || item == null || maximum <= 0L) {
			return ExactInsertionPlan.invalid("A positive canonical output insertion is required.");
		}
		// The probe stands for one unit of the output and is used for max stack size and tag
		// comparison.
		ItemStack probe = new ItemStack(item);
		List<Integer> matchingMain = new ArrayList<>();
		List<Integer> emptyMain = new ArrayList<>();
		long legacyMainCapacity = 0L;
		int slotsScanned = 0;
		// The first pass sorts main slots into accepting and empty lists and sums their room with
		// the 64 cap. Full or non-matching slots land in neither list.
		for (int slot = 0; slot < main.size(); slot++) {
			slotsScanned++;
			ItemStack stack = main.get(slot);
			if (stack.func_190926_b()) {
				emptyMain.add(slot);
				legacyMainCapacity += Math.min(PLAYER_INVENTORY_STACK_LIMIT, probe.func_77976_d());
			} else if (canAccept(stack, probe)) {
				matchingMain.add(slot);
				legacyMainCapacity += Math.max(0,
						Math.min(PLAYER_INVENTORY_STACK_LIMIT, stack.func_77976_d()) - stack.func_190916_E());
			}
		}
		// The offhand is counted as scanned without being visited in the loop above.
		slotsScanned += offhand.size();
		// Example: max stack 64, selected slot 0 holds 60, slot 5 holds 30, and there are two
		// empty slots, so capacity is 4+34+64+64 = 166. Asking 100 gives requested 100, while
		// asking 200 gives 166.
		long requested = Math.min(maximum, legacyMainCapacity);
		// No room is not an error; it yields a valid plan of zero.
		if (requested <= 0L) {
			return ExactInsertionPlan.valid(playerId, item, 0L, Collections.emptyList(), slotsScanned);
		}

		List<SlotInsertion> insertions = new ArrayList<>();
		long remaining = requested;
		// The selected slot gets priority only when it already holds a matching, non-full stack.
		// An empty selected slot waits its turn among the empty slots.
		if (selectedSlot >= 0 && selectedSlot < main.size() && canAccept(main.get(selectedSlot), probe)) {
			remaining = planInsertionInto(insertions, InventorySection.MAIN, selectedSlot, main.get(selectedSlot), item, remaining);
		}
		// Offhand room is used even though it was not counted in requested, so it reduces how much
		// of the main list is filled. Continuing the example, the selected slot takes 4, an
		// offhand holding 50 takes 14, slot 5 takes 34, and the first empty slot takes 48.
		if (remaining > 0L && !offhand.isEmpty() && canAccept(offhand.get(0), probe)) {
			remaining = planInsertionInto(insertions, InventorySection.OFFHAND, 0, offhand.get(0), item, remaining);
		}
		for (int slot : matchingMain) {
			if (remaining <= 0L) {
				break;
			}
			// The selected slot was already planned above; without this skip it would be planned
			// twice against the same snapshot.
			if (slot == selectedSlot) {
				continue;
			}
			remaining = planInsertionInto(insertions, InventorySection.MAIN, slot, main.get(slot), item, remaining);
		}
		for (int slot : emptyMain) {
			if (remaining <= 0L) {
				break;
			}
			remaining = planInsertionInto(insertions, InventorySection.MAIN, slot, main.get(slot), item, remaining);
		}
		// Refuses the plan if the planned placements fall short of requested.
		if (remaining != 0L) {
			return ExactInsertionPlan.invalid("The planned output amount no longer fits.");
		}
		return ExactInsertionPlan.valid(playerId, item, requested, insertions, slotsScanned);
	}

	/** Returns the unplaced remainder. */
	static ItemStack insert(ServerPlayerEntity player, ItemStack offered) {
		if (player == null || offered == null || offered.func_190926_b()) {
			return ItemStack.field_190927_a;
		}
		// Works on a copy so the caller's stack is never changed.
		ItemStack remaining = offered.func_77946_l();
		int before = remaining.func_190916_E();
		while (!remaining.func_190926_b()) {
			// Offers at most one max-size stack at a time. Example: 150 of a 64-stack item with
			// room for 100 places 64, then 36 of the next 64; a chunk of 50 then places nothing,
			// the loop stops, and 50 is returned.
			int chunkSize = Math.min(remaining.func_190916_E(), remaining.func_77976_d());
			ItemStack chunk = remaining.func_77946_l();
			chunk.func_190920_e(chunkSize);
			player.field_71071_by.func_70441_a(chunk);
			int inserted = chunkSize - chunk.func_190916_E();
			// Stops once a chunk places nothing; otherwise a full inventory would loop forever.
			if (inserted <= 0) {
				break;
			}
			remaining.func_190918_g(inserted);
		}
		if (remaining.func_190916_E() != before) {
			player.field_71071_by.func_70296_d();
		}
		return remaining;
	}

	/**
	 * Reports each requested id's count clamped to Integer.MAX_VALUE, keyed in the iteration order
	 * of itemIds. Unknown ids resolve to null and report 0, and a null player gives 0 for every
	 * id.
	 */
	static Map<String, Integer> balances(ServerPlayerEntity player, Iterable<String> itemIds) {
		LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
		if (itemIds == null) {
			return result;
		}
		InventorySummary summary = summarize(player);
		for (String itemId : itemIds) {
			Item item = resolve(itemId);
			long amount = summary.count(item);
			result.put(itemId, (int) Math.min(Integer.MAX_VALUE, amount));
		}
		return result;
	}

	/**
	 * Any runtime exception while parsing or looking up the id yields null. The air entry counts
	 * as unknown, so callers only need to check for null.
	 */
	static Item resolve(String itemId) {
		try {
			ResourceLocation key = new ResourceLocation(itemId);
			Item item = ForgeRegistries.ITEMS.getValue(key);
			return item == null || item == Items.field_190931_a ? null : item;
		} catch (RuntimeException exception) {
			return null;
		}
	}

	/**
	 * Adds each non-empty stack's count to the running long total for its item.
	 */
	private static void summarizeInto(IdentityHashMap<Item, Long> counts, Iterable<ItemStack> stacks) {
		for (ItemStack stack : stacks) {
			if (stack.func_190926_b()) {
				continue;
			}
			Item item = stack.func_77973_b();
			Long previous = counts.get(item);
			counts.put(item, (previous == null ? 0L : previous.longValue()) + stack.func_190916_E());
		}
	}

	/**
	 * Tells which of the two lists a planned slot index refers to.
	 */
	private enum InventorySection {
		MAIN, OFFHAND
	}

	/**
	 * One planned take from a single slot. expected is a private copy of the stack seen at plan
	 * time, or null when only item and count are checked.
	 */
	private static final class SlotRemoval {
		private final InventorySection section;
		private final int slot;
		private final Item item;
		private final int count;
		private final ItemStack expected;

		/**
		 * Used by plan(), whose removals carry no snapshot.
		 */
		private SlotRemoval(InventorySection section, int slot, Item item, int count) {
			this(section, slot, item, count, null);
		}

		private SlotRemoval(InventorySection section, int slot, Item item, int count,
				@Nullable ItemStack expected) {
			this.section = section;
			this.slot = slot;
			this.item = item;
			this.count = count;
			this.expected = expected == null ? null : expected.func_77946_l();
		}
	}

	/**
	 * One planned addition to a single slot. original is the snapshot copy that apply compares
	 * against and rollback restores.
	 */
	private static final class SlotInsertion {
		private final InventorySection section;
		private final int slot;
		private final ItemStack original;
		private final int count;

		private SlotInsertion(InventorySection section, int slot, ItemStack original, int count) {
			this.section = section;
			this.slot = slot;
			this.original = original;
			this.count = count;
		}
	}

	/**
	 * Read-only view over the map built by summarize; missing and null items count as 0.
	 */
	static final class InventorySummary {
		private final IdentityHashMap<Item, Long> counts;

		private InventorySummary(IdentityHashMap<Item, Long> counts) {
			this.counts = counts;
		}

		long count(Item item) {
			if (item == null) {
				return 0L;
			}
			Long value = counts.get(item);
			return value == null ? 0L : value.longValue();
		}
	}

	/**
	 * Appends takes from one list in index order and returns what is still needed, stopping as
	 * soon as remaining reaches 0.
	 */
	private static int planFrom(List<SlotRemoval> removals, NonNullList<ItemStack> stacks,
			InventorySection section, Item item, int remaining) {
		for (int slot = 0; slot < stacks.size() && remaining > 0; slot++) {
			ItemStack stack = stacks.get(slot);
			if (!stack.func_190926_b() && stack.func_77973_b() == item) {
				int take = Math.min(remaining, stack.func_190916_E());
				removals.add(new SlotRemoval(section, slot, item, take));
				remaining -= take;
			}
		}
		return remaining;
	}

	/**
	 * A slot can take more of the probe's item only if it is non-empty, holds the same item with
	 * equal tags, is stackable, and sits below both its own max and 64.
	 */
	private static boolean canAccept(ItemStack stack, ItemStack probe) {
		return stack != null && !stack.func_190926_b()
				&& stack.func_77973_b() == probe.func_77973_b()
				&& ItemStack.func_77970_a(stack, probe)
				&& stack.func_77985_e()
				&& stack.func_190916_E() < stack.func_77976_d()
				&& stack.func_190916_E() < PLAYER_INVENTORY_STACK_LIMIT;
	}

	/**
	 * Records one insertion of as much as fits and returns the rest. Empty slots hold min(64, item
	 * max); occupied ones take min(64, stack max) minus count, floored at 0. Capacity never
	 * exceeds 64, so the int cast of add is exact.
	 */
	private static long planInsertionInto(List<SlotInsertion> insertions, InventorySection section,
			int slot, ItemStack original, Item item, long remaining) {
		if (remaining <= 0L) {
			return 0L;
		}
		int capacity = original.func_190926_b()
				? Math.min(PLAYER_INVENTORY_STACK_LIMIT, new ItemStack(item).func_77976_d())
				: Math.max(0, Math.min(PLAYER_INVENTORY_STACK_LIMIT, original.func_77976_d())
						- original.func_190916_E());
		int add = (int) Math.min(remaining, capacity);
		// Slots with no room add no entry, so getChangedSlots counts only slots that really
		// change.
		if (add > 0) {
			insertions.add(new SlotInsertion(section, slot, original.func_77946_l(), add));
		}
		return remaining - add;
	}

	/**
	 * Mutates stacks in place, unlike planFrom, with the same index-order draining.
	 */
	private static int removeFrom(NonNullList<ItemStack> stacks, Item item, int remaining) {
		for (int slot = 0; slot < stacks.size() && remaining > 0; slot++) {
			ItemStack stack = stacks.get(slot);
			if (!stack.func_190926_b() && stack.func_77973_b() == item) {
				int take = Math.min(remaining, stack.func_190916_E());
				stack.func_190918_g(take);
				remaining -= take;
			}
		}
		return remaining;
	}

	/**
	 * Result of plan(): either an error message or the removals. isValid keys on an empty error
	 * string.
	 */
	static final class MaterialPlan {
		private final List<SlotRemoval> removals;
		private final String error;

		private MaterialPlan(List<SlotRemoval> removals, String error) {
			this.removals = removals;
			this.error = error;
		}

		static MaterialPlan invalid(String error) {
			// Invalid plans carry no removals, and a null message is replaced so the error is
			// non-empty.
			return new MaterialPlan(Collections.emptyList(), error == null ? "Upgrade materials are unavailable." : error);
		}

		static MaterialPlan valid(List<SlotRemoval> removals) {
			return new MaterialPlan(Collections.unmodifiableList(new ArrayList<>(removals)), "");
		}

		boolean isValid() {
			return error.isEmpty();
		}

		String getError() {
			return error;
		}

		/**
		 * Works in two passes. Every removal is checked first, so a stale plan returns false with
		 * nothing changed; only then are all stacks shrunk. The checks cover bounds, item and
		 * sufficient count, but not tags. There is no applied flag, so each call removes again if
		 * the stacks still allow it.
		 */
		boolean apply(ServerPlayerEntity player) {
			if (!isValid() || player == null) {
				return false;
			}
			for (SlotRemoval removal : removals) {
				NonNullList<ItemStack> section = removal.section == InventorySection.MAIN
						? player.field_71071_by.field_70462_a : player.field_71071_by.field_184439_c;
				if (removal.slot < 0 || removal.slot >= section.size()) {
					return false;
				}
				ItemStack stack = section.get(removal.slot);
				if (stack.func_190926_b() || stack.func_77973_b() != removal.item || stack.func_190916_E() < removal.count) {
					return false;
				}
			}
			for (SlotRemoval removal : removals) {
				NonNullList<ItemStack> section = removal.section == InventorySection.MAIN
						? player.field_71071_by.field_70462_a : player.field_71071_by.field_184439_c;
				section.get(removal.slot).func_190918_g(removal.count);
			}
			player.field_71071_by.func_70296_d();
			return true;
		}
	}

	/**
	 * A removal plan that can be applied once and then either committed or rolled back,
	 * restoring every changed slot to its original contents.
	 */
	static final class ExactRemovalPlan {
		private final UUID playerId;
		private final Item item;
		private final int amount;
		private final List<SlotRemoval> removals;
		private final String error;
		private final int slotsScanned;
		/**
		 * Copies of each removal's slot taken during apply, in removal order; cleared on commit or
		 * rollback.
		 */
		private List<ItemStack> originalStacks = Collections.emptyList();
		/**
		 * applied and finished form the lifecycle: apply sets applied, commit or rollback sets
		 * finished, and each step refuses to run out of order.
		 */
		private boolean applied;
		private boolean finished;

		private ExactRemovalPlan(UUID playerId, Item item, int amount, List<SlotRemoval> removals,
				String error, int slotsScanned) {
			this.playerId = playerId;
			this.item = item;
			this.amount = amount;
			// Copies the caller's list so later changes to it don't alter the plan.
			this.removals = Collections.unmodifiableList(new ArrayList<>(removals));
			this.error = error == null ? "" : error;
			this.slotsScanned = Math.max(0, slotsScanned);
		}

		static ExactRemovalPlan invalid(String error) {
			return new ExactRemovalPlan(null, null, 0, Collections.emptyList(), error, 0);
		}

		static ExactRemovalPlan valid(UUID playerId, Item item, int amount,
				List<SlotRemoval> removals, int slotsScanned) {
			return new ExactRemovalPlan(playerId, item, amount, removals, "", slotsScanned);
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

		int getSlotsScanned() {
			return slotsScanned;
		}

		int getChangedSlots() {
			return removals.size();
		}

		/**
		 * Marks the inventory changed only when the removal went through.
		 */
		boolean apply(ServerPlayerEntity player) {
			if (player == null) {
				return false;
			}
			boolean changed = apply(player.func_110124_au(), player.field_71071_by.field_70462_a,
					player.field_71071_by.field_184439_c);
			if (changed) {
				player.field_71071_by.func_70296_d();
			}
			return changed;
		}

		/**
		 * Returns false rather than throwing for a stale or foreign plan. That covers a wrong
		 * player id, an already applied or finished plan, a bad slot, a different item, too few
		 * items, or a stack that no longer equals its plan-time snapshot.
		 */
		boolean apply(UUID applyingPlayerId, NonNullList<ItemStack> main, NonNullList<ItemStack> offhand) {
			if (!isValid() || applied || finished || applyingPlayerId == null
					|| !applyingPlayerId.equals(playerId) || main == null || offhand == null) {
				return false;
			}
			int planned = 0;
			for (SlotRemoval removal : removals) {
				NonNullList<ItemStack> section = section(main, offhand, removal.section);
				if (removal.slot < 0 || removal.slot >= section.size()) {
					return false;
				}
				ItemStack stack = section.get(removal.slot);
				if (stack.func_190926_b() || stack.func_77973_b() != item
						|| stack.func_77973_b() != removal.item
						|| stack.func_190916_E() < removal.count
						|| removal.expected != null
						&& !ItemStack.func_77989_b(stack, removal.expected)) {
					return false;
				}
				// addExact throws ArithmeticException on int overflow instead of wrapping.
				planned = Math.addExact(planned, removal.count);
			}
			// The removal counts must sum to the recorded amount, or the plan is refused.
			if (planned != amount) {
				return false;
			}
			// Snapshots are taken just before shrinking, so rollback restores the exact pre-apply
			// stacks.
			List<ItemStack> originals = new ArrayList<>(removals.size());
			for (SlotRemoval removal : removals) {
				NonNullList<ItemStack> section = section(main, offhand, removal.section);
				ItemStack stack = section.get(removal.slot);
				originals.add(stack.func_77946_l());
				stack.func_190918_g(removal.count);
			}
			originalStacks = originals;
			applied = true;
			return true;
		}

		/**
		 * Discards the snapshots; after this, rollback throws.
		 */
		void commit() {
			if (!applied || finished) {
				throw new IllegalStateException("A fuel removal plan can only be committed after applying once.");
			}
			finished = true;
			originalStacks = Collections.emptyList();
		}

		/**
		 * Unlike apply, misuse here throws IllegalStateException.
		 */
		void rollback(ServerPlayerEntity player) {
			if (player == null) {
				throw new IllegalStateException("The applied fuel removal plan cannot be rolled back safely.");
			}
			rollback(player.func_110124_au(), player.field_71071_by.field_70462_a, player.field_71071_by.field_184439_c);
			player.field_71071_by.func_70296_d();
		}

		/**
		 * Restores each slot by replacing it with a fresh copy of its snapshot, whatever the slot
		 * now holds.
		 */
		void rollback(UUID applyingPlayerId, NonNullList<ItemStack> main, NonNullList<ItemStack> offhand) {
			if (!applied || finished || applyingPlayerId == null || !applyingPlayerId.equals(playerId)
					|| main == null || offhand == null || originalStacks.size() != removals.size()) {
				throw new IllegalStateException("The applied fuel removal plan cannot be rolled back safely.");
			}
			for (int index = 0; index < removals.size(); index++) {
				SlotRemoval removal = removals.get(index);
				NonNullList<ItemStack> section = section(main, offhand, removal.section);
				section.set(removal.slot, originalStacks.get(index).func_77946_l());
			}
			finished = true;
			originalStacks = Collections.emptyList();
		}

		private static NonNullList<ItemStack> section(NonNullList<ItemStack> main,
				NonNullList<ItemStack> offhand, InventorySection section) {
			return section == InventorySection.MAIN ? main : offhand;
		}
	}

	/**
	 * Insertion counterpart of ExactRemovalPlan with the same apply-once, then commit or rollback
	 * lifecycle. Its snapshots come from plan time and live in the insertions themselves.
	 */
	static final class ExactInsertionPlan {
		private final UUID playerId;
		private final Item item;
		private final long amount;
		private final List<SlotInsertion> insertions;
		private final String error;
		private final int slotsScanned;
		private boolean applied;
		private boolean finished;

		private ExactInsertionPlan(UUID playerId, Item item, long amount,
				List<SlotInsertion> insertions, String error, int slotsScanned) {
			this.playerId = playerId;
			this.item = item;
			this.amount = amount;
			this.insertions = Collections.unmodifiableList(new ArrayList<>(insertions));
			this.error = error == null ? "" : error;
			this.slotsScanned = Math.max(0, slotsScanned);
		}

		static ExactInsertionPlan invalid(String error) {
			return new ExactInsertionPlan(null, null, 0L, Collections.emptyList(), error, 0);
		}

		static ExactInsertionPlan valid(UUID playerId, Item item, long amount,
				List<SlotInsertion> insertions, int slotsScanned) {
			return new ExactInsertionPlan(playerId, item, amount, insertions, "", slotsScanned);
		}

		boolean isValid() {
			return error.isEmpty();
		}

		String getError() {
			return error;
		}

		long getAmount() {
			return amount;
		}

		int getSlotsScanned() {
			return slotsScanned;
		}

		int getChangedSlots() {
			return insertions.size();
		}

		boolean apply(ServerPlayerEntity player) {
			if (player == null) {
				return false;
			}
			boolean changed = apply(player.func_110124_au(), player.field_71071_by.field_70462_a,
					player.field_71071_by.field_184439_c);
			if (changed) {
				player.field_71071_by.func_70296_d();
			}
			return changed;
		}

		/**
		 * Every target slot must still equal its plan-time snapshot exactly, and the counts must
		 * sum to amount, before anything is changed.
		 */
		boolean apply(UUID applyingPlayerId, NonNullList<ItemStack> main, NonNullList<ItemStack> offhand) {
			if (!isValid() || applied || finished || applyingPlayerId == null
					|| !applyingPlayerId.equals(playerId) || main == null || offhand == null) {
				return false;
			}
			long planned = 0L;
			for (SlotInsertion insertion : insertions) {
				NonNullList<ItemStack> section = section(main, offhand, insertion.section);
				if (insertion.slot < 0 || insertion.slot >= section.size()) {
					return false;
				}
				ItemStack current = section.get(insertion.slot);
				if (!ItemStack.func_77989_b(current, insertion.original)) {
					return false;
				}
				planned = Math.addExact(planned, insertion.count);
			}
			if (planned != amount) {
				return false;
			}
			for (SlotInsertion insertion : insertions) {
				NonNullList<ItemStack> section = section(main, offhand, insertion.section);
				ItemStack current = section.get(insertion.slot);
				// Empty slots get a new stack of the plan's item, while occupied slots grow in
				// place.
				if (current.func_190926_b()) {
					ItemStack replacement = new ItemStack(item, insertion.count);
					replacement.func_190915_d(5);
					section.set(insertion.slot, replacement);
				} else {
					current.func_190917_f(insertion.count);
					current.func_190915_d(5);
				}
			}
			applied = true;
			return true;
		}

		/**
		 * Only advances the lifecycle; there are no separate snapshots to drop.
		 */
		void commit() {
			if (!applied || finished) {
				throw new IllegalStateException("An output insertion plan can only commit after applying once.");
			}
			finished = true;
		}

		void rollback(ServerPlayerEntity player) {
			if (player == null) {
				throw new IllegalStateException("The applied output insertion plan cannot be rolled back safely.");
			}
			rollback(player.func_110124_au(), player.field_71071_by.field_70462_a, player.field_71071_by.field_184439_c);
			player.field_71071_by.func_70296_d();
		}

		void rollback(UUID applyingPlayerId, NonNullList<ItemStack> main, NonNullList<ItemStack> offhand) {
			if (!applied || finished || applyingPlayerId == null || !applyingPlayerId.equals(playerId)
					|| main == null || offhand == null) {
				throw new IllegalStateException("The applied output insertion plan cannot be rolled back safely.");
			}
			// Sets each slot back to its plan-time snapshot, undoing the added count.
			for (SlotInsertion insertion : insertions) {
				NonNullList<ItemStack> section = section(main, offhand, insertion.section);
				section.set(insertion.slot, insertion.original.func_77946_l());
			}
			finished = true;
		}

		private static NonNullList<ItemStack> section(NonNullList<ItemStack> main,
				NonNullList<ItemStack> offhand, InventorySection section) {
			return section == InventorySection.MAIN ? main : offhand;
		}
	}
}
