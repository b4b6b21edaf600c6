/*
 * Turns item requirements into a per-slot removal plan over a player's main and offhand stacks,
 * then deducts that plan in a two-phase step. plan merges duplicate ids, resolves each id to an
 * exact registry item, and records which slots give how many, without touching the inventory.
 * TurnInPlan.apply checks every planned slot again, keeps the slot stacks as they were, and
 * deducts the planned counts. After a successful apply, one of commit or rollback must follow.
 * commit yields a CommittedDebit that toNbt stores and fromNbt reads back.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Minecraft inventory transaction for mission item turn-ins. The plan can be inspected without
 * mutation, and is then deducted in one step that can be rolled back until it is committed.
 */
public final class VillageMissionItemTurnIn {
	/**
	 * Version written into the debit NBT; fromNbt rejects any other value.
	 */
	private static final int DEBIT_FORMAT = 1;

	private VillageMissionItemTurnIn() {
	}

	public static Requirement requirement(String itemId, int count) {
		return new Requirement(itemId, count);
	}

	/**
	 * Server entry point. It plans against the player's inventory and id and resolves ids through
	 * the Forge item registry.
	 */
	public static TurnInPlan plan(ServerPlayerEntity player, UUID transactionId,
			Iterable<Requirement> requirements) {
		if (player == null)
			return TurnInPlan.invalid(null, transactionId, Collections.emptyMap(), Collections.emptyMap(),
					"A server player is required for an item turn-in.");
		return plan(player.field_71071_by, player.func_110124_au(), transactionId, requirements, new ExactItemResolver() {
			@Override public Item resolve(ResourceLocation itemId) {
				return ForgeRegistries.ITEMS.getValue(itemId);
			}
		});
	}

	/**
	 * Overload with a pluggable resolver. Input problems come back as an invalid plan carrying an
	 * error text instead of an exception.
	 */
	static TurnInPlan plan(PlayerInventory inventory, UUID playerId, UUID transactionId,
			Iterable<Requirement> requirements, ExactItemResolver resolver) {
		if (inventory == null || playerId == null || transactionId == null)
			return TurnInPlan.invalid(playerId, transactionId, Collections.emptyMap(), Collections.emptyMap(),
					"A player, transaction id, and inventory are required.");
		if (requirements == null || resolver == null)
			return TurnInPlan.invalid(playerId, transactionId, Collections.emptyMap(), Collections.emptyMap(),
					"Item turn-in requirements are missing.");
		// Insertion-ordered, so resolution and slot planning follow the order the requirements
		// were given.
		LinkedHashMap<String, Integer> required = new LinkedHashMap<>();
		try {
			for (Requirement requirement : requirements) {
				if (requirement == null)
					return TurnInPlan.invalid(playerId, transactionId, required, Collections.emptyMap(),
							"Item turn-in requirements cannot contain null entries.");
				Integer previousRequirement = required.get(requirement.itemId);
				// Duplicate ids are summed: requirements of 40 and 30 for one id become 70.
				// addExact throws on int overflow, and the catch below turns that into an invalid
				// plan.
				required.put(requirement.itemId, Math.addExact(previousRequirement == null ? 0 : previousRequirement.intValue(), requirement.count));
			}
		} catch (ArithmeticException exception) {
			return TurnInPlan.invalid(playerId, transactionId, required, Collections.emptyMap(),
					"An item turn-in count is too large.");
		}
		if (required.isEmpty())
			return TurnInPlan.invalid(playerId, transactionId, required, Collections.emptyMap(),
					"At least one item turn-in requirement is required.");
		LinkedHashMap<String, Item> resolved = new LinkedHashMap<>();
		for (String itemId : required.keySet()) {
			ResourceLocation requested = new ResourceLocation(itemId);
			Item item = resolver.resolve(requested);
			ResourceLocation resolvedId = item == null ? null : item.getRegistryName();
			// The item the registry returns must carry exactly the requested id, so an entry found
			// under another name is refused, as is Items.field_190931_a.
			if (item == null || item == Items.field_190931_a || !requested.equals(resolvedId))
				return TurnInPlan.invalid(playerId, transactionId, required, Collections.emptyMap(),
						"Unknown or aliased item registry id " + itemId + ".");
			resolved.put(itemId, item);
		}
		List<SlotRemoval> planned = new ArrayList<>();
		LinkedHashMap<String, Integer> available = new LinkedHashMap<>();
		LinkedHashMap<String, Integer> missing = new LinkedHashMap<>();
		for (Map.Entry<String, Integer> requirement : required.entrySet()) {
			Item item = resolved.get(requirement.getKey());
			// The available count is for reporting and is capped at Integer.MAX_VALUE; the
			// deduction itself comes from the planFrom walks.
			int owned = count(inventory, item);
			available.put(requirement.getKey(), owned);
			int remaining = requirement.getValue().intValue();
			// Main slots are used first, in slot order, then the offhand. For example, needing 20
			// with 16 in main slot 3 and 64 in the offhand plans 16 from slot 3 and 4 from the
			// offhand.
			remaining = planFrom(planned, inventory.field_70462_a, InventorySection.MAIN,
					requirement.getKey(), item, remaining);
			remaining = planFrom(planned, inventory.field_184439_c, InventorySection.OFFHAND,
					requirement.getKey(), item, remaining);
			// Any amount still unplaced is recorded as missing, and any missing entry makes the
			// whole plan invalid.
			if (remaining > 0)
				missing.put(requirement.getKey(), remaining);
		}
		if (!missing.isEmpty())
			return TurnInPlan.invalid(playerId, transactionId, required, available,
					"The player does not have every required turn-in item.");
		return TurnInPlan.valid(playerId, transactionId, required, available, planned);
	}

	private static int count(PlayerInventory inventory, Item item) {
		// Summed in a long and clamped to Integer.MAX_VALUE, so many large stacks cannot overflow
		// the int result.
		long total = 0L;
		for (ItemStack stack : inventory.field_70462_a)
			if (!stack.func_190926_b() && stack.func_77973_b() == item)
				total += stack.func_190916_E();
		for (ItemStack stack : inventory.field_184439_c)
			if (!stack.func_190926_b() && stack.func_77973_b() == item)
				total += stack.func_190916_E();
		return (int) Math.min(Integer.MAX_VALUE, total);
	}

	private static int planFrom(List<SlotRemoval> planned, NonNullList<ItemStack> stacks,
			InventorySection section, String itemId, Item item, int remaining) {
		// Stops once the need is met, so later matching slots are left out of the plan.
		for (int index = 0; index < stacks.size() && remaining > 0; index++) {
			ItemStack stack = stacks.get(index);
			if (stack.func_190926_b() || stack.func_77973_b() != item)
				continue;
			int take = Math.min(remaining, stack.func_190916_E());
			// The stack recorded here is what apply later compares the live slot against, so a
			// change between plan and apply makes apply refuse.
			planned.add(new SlotRemoval(section, index, itemId, item, stack.func_77946_l(), take));
			remaining -= take;
		}
		return remaining;
	}

	private static String exactItemId(String value) {
		// Needs a namespace before the first colon, so "stone" and ":stone" are refused. The text
		// must also print back unchanged after parsing.
		if (value == null || value.indexOf(':') <= 0)
			throw new IllegalArgumentException("A namespaced item registry id is required.");
		ResourceLocation parsed = new ResourceLocation(value);
		if (!value.equals(parsed.toString()))
			throw new IllegalArgumentException("Item registry ids must use their exact normalized spelling.");
		return value;
	}

	private enum InventorySection {
		MAIN,
		OFFHAND
	}

	/**
	 * One planned withdrawal: inventory section, slot, count, and the stack seen in that slot at
	 * planning time.
	 */
	private static final class SlotRemoval {
		private final InventorySection section;
		private final int slot;
		private final String itemId;
		private final Item item;
		private final ItemStack plannedStack;
		private final int count;

		private SlotRemoval(InventorySection section, int slot, String itemId, Item item,
				ItemStack plannedStack, int count) {
			this.section = section;
			this.slot = slot;
			this.itemId = itemId;
			this.item = item;
			this.plannedStack = plannedStack;
			this.count = count;
		}
	}

	public static final class Requirement {
		private final String itemId;
		private final int count;

		public Requirement(String itemId, int count) {
			// Counts must be positive, and the id must pass exactItemId, whose
			// IllegalArgumentException reaches the caller.
			if (count <= 0)
				throw new IllegalArgumentException("Item turn-in counts must be positive.");
			this.itemId = exactItemId(itemId);
			this.count = count;
		}

		public String getItemId() {
			return itemId;
		}

		public int getCount() {
			return count;
		}
	}

	public static final class CommittedDebit {
		private final UUID transactionId;
		private final UUID playerId;
		private final Map<String, Integer> itemCounts;

		private CommittedDebit(UUID transactionId, UUID playerId, Map<String, Integer> itemCounts) {
			// A debit must name a transaction, a player and at least one item. Each entry is
			// checked again, so a debit read from NBT obeys the same rules as one built by apply.
			if (transactionId == null || playerId == null || itemCounts == null || itemCounts.isEmpty())
				throw new IllegalArgumentException("A committed turn-in debit must identify its transaction, player, and items.");
			LinkedHashMap<String, Integer> copy = new LinkedHashMap<>();
			for (Map.Entry<String, Integer> entry : itemCounts.entrySet()) {
				String itemId = exactItemId(entry.getKey());
				// A null count is treated as 0 and is therefore rejected.
				int count = entry.getValue() == null ? 0 : entry.getValue().intValue();
				if (count <= 0)
					throw new IllegalArgumentException("Committed turn-in debit counts must be positive.");
				copy.put(itemId, count);
			}
			this.transactionId = transactionId;
			this.playerId = playerId;
			this.itemCounts = Collections.unmodifiableMap(copy);
		}

		public UUID getTransactionId() {
			return transactionId;
		}

		public UUID getPlayerId() {
			return playerId;
		}

		public Map<String, Integer> getItemCounts() {
			return itemCounts;
		}

		public CompoundNBT toNbt() {
			CompoundNBT tag = new CompoundNBT();
			// Layout: Format, TransactionId, PlayerId, and an Items list of ItemId and Count
			// entries in the map's order.
			tag.func_74768_a("Format", DEBIT_FORMAT);
			tag.func_186854_a("TransactionId", transactionId);
			tag.func_186854_a("PlayerId", playerId);
			ListNBT items = new ListNBT();
			for (Map.Entry<String, Integer> entry : itemCounts.entrySet()) {
				CompoundNBT item = new CompoundNBT();
				item.func_74778_a("ItemId", entry.getKey());
				item.func_74768_a("Count", entry.getValue().intValue());
				items.add(item);
			}
			tag.func_218657_a("Items", items);
			return tag;
		}

		public static CommittedDebit fromNbt(CompoundNBT tag) {
			// Data whose Format is not DEBIT_FORMAT, or that lacks either id, is rejected before
			// any items are read.
			if (tag == null || tag.func_74762_e("Format") != DEBIT_FORMAT || !tag.func_186855_b("TransactionId")
					|| !tag.func_186855_b("PlayerId"))
				throw new IllegalArgumentException("Unsupported committed turn-in debit data.");
			LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
			ListNBT items = tag.func_150295_c("Items", 10);
			try {
				for (int index = 0; index < items.size(); ++index) {
					CompoundNBT item = items.func_150305_b(index);
					String itemId = exactItemId(item.func_74779_i("ItemId"));
					int count = item.func_74762_e("Count");
					// A repeated item id makes the data malformed instead of being summed as in
					// plan.
					if (count <= 0 || counts.containsKey(itemId))
						throw new IllegalArgumentException("Malformed committed turn-in item data.");
					counts.put(itemId, count);
				}
			} catch (RuntimeException exception) {
				throw new IllegalArgumentException("Malformed committed turn-in item data.", exception);
			}
			// The constructor validates again and rejects an empty Items list.
			return new CommittedDebit(tag.func_186857_a("TransactionId"), tag.func_186857_a("PlayerId"), counts);
		}
	}

	public static final class TurnInPlan {
		private final UUID playerId;
		private final UUID transactionId;
		private final Map<String, Integer> requiredCounts;
		private final Map<String, Integer> availableCounts;
		private final List<SlotRemoval> removals;
		private final String error;
		/**
		 * Holds the slot stacks as they were before apply, in removal order; emptied by commit or
		 * rollback.
		 */
		private List<ItemStack> originalStacks = Collections.emptyList();
		private CommittedDebit debit;
		/**
		 * Together these give three states: unapplied, applied, and finished by commit or
		 * rollback. A plan cannot be applied twice or reused after it is finished.
		 */
		private boolean applied;
		private boolean finished;

		private TurnInPlan(UUID playerId, UUID transactionId, Map<String, Integer> requiredCounts,
				Map<String, Integer> availableCounts, List<SlotRemoval> removals, String error) {
			this.playerId = playerId;
			this.transactionId = transactionId;
			this.requiredCounts = immutableCopy(requiredCounts);
			this.availableCounts = immutableCopy(availableCounts);
			this.removals = Collections.unmodifiableList(new ArrayList<>(removals));
			// An empty error means the plan is valid; invalid() substitutes a default text, so an
			// invalid plan never has an empty error.
			this.error = error == null ? "" : error;
		}

		private static TurnInPlan invalid(UUID playerId, UUID transactionId,
				Map<String, Integer> requiredCounts, Map<String, Integer> availableCounts, String error) {
			return new TurnInPlan(playerId, transactionId, requiredCounts, availableCounts,
					Collections.emptyList(), error == null || error.isEmpty()
							? "The item turn-in cannot be planned." : error);
		}

		private static TurnInPlan valid(UUID playerId, UUID transactionId,
				Map<String, Integer> requiredCounts, Map<String, Integer> availableCounts,
				List<SlotRemoval> removals) {
			return new TurnInPlan(playerId, transactionId, requiredCounts, availableCounts, removals, "");
		}

		public boolean isValid() {
			return error.isEmpty();
		}

		public String getError() {
			return error;
		}

		public UUID getTransactionId() {
			return transactionId;
		}

		public Map<String, Integer> getRequiredCounts() {
			return requiredCounts;
		}

		public Map<String, Integer> getAvailableCounts() {
			return availableCounts;
		}

		/**
		 * Computed from the stored counts. For example, 70 required and 50 available gives 20
		 * missing, and an id with no available entry counts as 0 available.
		 */
		public Map<String, Integer> getMissingCounts() {
			LinkedHashMap<String, Integer> missing = new LinkedHashMap<>();
			for (Map.Entry<String, Integer> requirement : requiredCounts.entrySet()) {
				int available = availableCounts.containsKey(requirement.getKey())
						? availableCounts.get(requirement.getKey()).intValue() : 0;
				if (available < requirement.getValue().intValue())
					missing.put(requirement.getKey(), requirement.getValue() - available);
			}
			return Collections.unmodifiableMap(missing);
		}

		public boolean apply(ServerPlayerEntity player) {
			return player != null && apply(player.field_71071_by, player.func_110124_au());
		}

		boolean apply(PlayerInventory inventory, UUID applyingPlayerId) {
			// Returns false without change when the plan is invalid or already used, or when a
			// different player applies it.
			if (!isValid() || applied || finished || inventory == null || applyingPlayerId == null
					|| !applyingPlayerId.equals(playerId))
				return false;
			LinkedHashMap<String, Integer> observed = new LinkedHashMap<>();
			// This first pass only checks. Each planned slot must still be in range and hold the
			// planned item, and must pass the ItemStack comparison against the recorded stack, so
			// nothing is deducted if any slot changed.
			for (SlotRemoval removal : removals) {
				NonNullList<ItemStack> section = section(inventory, removal.section);
				if (removal.slot < 0 || removal.slot >= section.size())
					return false;
				ItemStack stack = section.get(removal.slot);
				if (stack.func_190926_b() || stack.func_77973_b() != removal.item
						|| !ItemStack.func_77989_b(removal.plannedStack, stack))
					return false;
				Integer previous = observed.get(removal.itemId);
				observed.put(removal.itemId, previous == null ? removal.count : previous.intValue() + removal.count);
			}
			// The summed planned removals must equal the required totals exactly before anything
			// is deducted.
			if (!requiredCounts.equals(observed))
				return false;
			List<ItemStack> originals = new ArrayList<>(removals.size());
			// The second pass records each slot's prior stack, then deducts that slot's planned
			// count.
			for (SlotRemoval removal : removals) {
				NonNullList<ItemStack> section = section(inventory, removal.section);
				ItemStack stack = section.get(removal.slot);
				originals.add(stack.func_77946_l());
				stack.func_190918_g(removal.count);
			}
			originalStacks = originals;
			// The debit records the required totals per item, not the per-slot counts.
			debit = new CommittedDebit(transactionId, playerId, requiredCounts);
			applied = true;
			inventory.func_70296_d();
			return true;
		}

		public CommittedDebit getAppliedDebit() {
			if (!applied || debit == null)
				throw new IllegalStateException("The item debit has not been applied.");
			return debit;
		}

		public CommittedDebit commit() {
			// Commit is allowed only after a successful apply and only once; after it, rollback
			// throws because finished is set.
			if (!applied || finished || debit == null)
				throw new IllegalStateException("An item debit can only be committed after applying it once.");
			finished = true;
			originalStacks = Collections.emptyList();
			return debit;
		}

		public void rollback(ServerPlayerEntity player) {
			if (player == null)
				throw new IllegalStateException("The applied item debit cannot be rolled back safely.");
			rollback(player.field_71071_by, player.func_110124_au());
		}

		void rollback(PlayerInventory inventory, UUID applyingPlayerId) {
			// Misuse throws here instead of returning false as apply does.
			if (!applied || finished || inventory == null || applyingPlayerId == null
					|| !applyingPlayerId.equals(playerId) || originalStacks.size() != removals.size())
				throw new IllegalStateException("The applied item debit cannot be rolled back safely.");
			for (int index = 0; index < removals.size(); ++index) {
				SlotRemoval removal = removals.get(index);
				NonNullList<ItemStack> section = section(inventory, removal.section);
				// Puts each recorded stack back into its slot, overwriting whatever the slot holds
				// now.
				section.set(removal.slot, originalStacks.get(index).func_77946_l());
			}
			finished = true;
			originalStacks = Collections.emptyList();
			inventory.func_70296_d();
		}

		private static Map<String, Integer> immutableCopy(Map<String, Integer> source) {
			return Collections.unmodifiableMap(new LinkedHashMap<>(source));
		}

		private static NonNullList<ItemStack> section(PlayerInventory inventory, InventorySection section) {
			return section == InventorySection.MAIN ? inventory.field_70462_a : inventory.field_184439_c;
		}
	}

	/**
	 * Item lookup used by the package-level plan overload; the server overload backs it with the
	 * Forge item registry.
	 */
	interface ExactItemResolver {
		Item resolve(ResourceLocation itemId);
	}
}
