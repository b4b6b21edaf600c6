/*
 * Finds bait in a server player's inventory by laying the 36 main slots and the offhand out as a
 * grid and choosing the matching stack closest to the hand that holds the rod. findNearestBait
 * returns a BaitSelection holding the slot, the registry id and the bait tier. consume later
 * re-reads that slot through stillMatches and stackAt, so the selection stays valid only while the
 * same item and tier sit in that slot. Ties at equal distance go to the lower slot index.
 */
package net.mcreator.iceeramen.systems.fishing;

import javax.annotation.Nullable;

import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class FishingInventoryService {
	public static final int OFFHAND_SLOT = 40;

	private FishingInventoryService() {
	}

	@Nullable
	public static BaitSelection findNearestBait(ServerPlayerEntity player, Hand rodHand) {
		return findNearestBait(player, rodHand, null);
	}

	@Nullable
	public static BaitSelection findNearestBait(ServerPlayerEntity player, Hand rodHand, @Nullable ResourceLocation requiredItemId) {
		if (player == null || rodHand == null)
			throw new IllegalArgumentException("Fishing bait lookup requires a server player and rod hand.");
		// An offhand rod anchors at column 9, the offhand's own position; otherwise the column
		// comes from field_70461_c of the inventory. Either way the anchor lies on row 3, the
		// hotbar row.
		int anchorColumn = rodHand == Hand.OFF_HAND ? 9 : player.field_71071_by.field_70461_c;
		int anchorRow = 3;
		BaitSelection nearest = null;
		int nearestDistance = Integer.MAX_VALUE;
		// The scan is capped at 36 because column and row throw for any slot from 36 to 39.
		int searchableMainSlots = Math.min(36, player.field_71071_by.field_70462_a.size());
		for (int slot = 0; slot < searchableMainSlots; slot++) {
			ItemStack stack = player.field_71071_by.field_70462_a.get(slot);
			BaitSelection candidate = selection(slot, stack);
			if (!matches(candidate, requiredItemId))
				continue;
			// Example: with the anchor at column 2, slot 20 maps to column (20-9)%9=2 and row
			// (20-9)/9=1, giving distance 0+2=2; hotbar slot 5 sits at column 5, row 3, giving
			// distance 3.
			int distance = manhattan(anchorColumn, anchorRow, column(slot), row(slot));
			if (isNearer(candidate, distance, nearest, nearestDistance)) {
				nearest = candidate;
				nearestDistance = distance;
			}
		}
		// The offhand is skipped when the rod itself is in the offhand. Its distance is simply 9
		// minus the anchor column, because both points lie on row 3.
		if (rodHand != Hand.OFF_HAND && !player.field_71071_by.field_184439_c.isEmpty()) {
			BaitSelection candidate = selection(OFFHAND_SLOT, player.field_71071_by.field_184439_c.get(0));
			int distance = manhattan(anchorColumn, anchorRow, 9, 3);
			// Slot 40 is higher than every main slot, so on a tie the main-inventory candidate is
			// kept; the offhand wins only when it is strictly nearer or nothing else matched.
			if (matches(candidate, requiredItemId) && isNearer(candidate, distance, nearest, nearestDistance))
				nearest = candidate;
		}
		return nearest;
	}

	public static boolean stillMatches(ServerPlayerEntity player, BaitSelection selection) {
		if (player == null || selection == null)
			return false;
		// The stack count is not compared, so any non-empty stack with the same id and tier still
		// matches.
		ItemStack stack = stackAt(player.field_71071_by, selection.slot());
		return !stack.func_190926_b() && selection.itemId().equals(registryId(stack))
				&& FishingBaitTier.fromItem(stack.func_77973_b()) == selection.tier();
	}

	public static boolean consume(ServerPlayerEntity player, BaitSelection selection) {
		if (!stillMatches(player, selection))
			return false;
		// When func_184812_l_ is true the stack is left as it is, but true is still returned, so
		// callers treat the bait as used.
		if (!player.func_184812_l_()) {
			ItemStack stack = stackAt(player.field_71071_by, selection.slot());
			stack.func_190918_g(1);
			player.field_71071_by.func_70296_d();
			player.field_71069_bz.func_75142_b();
		}
		return true;
	}

	@Nullable
	public static ItemStack stackAt(PlayerInventory inventory, int slot) {
		if (inventory == null)
			return ItemStack.field_190927_a;
		if (slot >= 0 && slot < inventory.field_70462_a.size())
			return inventory.field_70462_a.get(slot);
		if (slot == OFFHAND_SLOT && !inventory.field_184439_c.isEmpty())
			return inventory.field_184439_c.get(0);
		return ItemStack.field_190927_a;
	}

	// Grid layout: main inventory rows 0-2, hotbar row 3, offhand sits right of the hotbar in column 9.
	static int column(int slot) {
		if (slot >= 0 && slot <= 8)
			return slot;
		if (slot >= 9 && slot <= 35)
			return (slot - 9) % 9;
		if (slot == OFFHAND_SLOT)
			return 9;
		throw new IllegalArgumentException("Unsupported fishing inventory slot: " + slot);
	}

	/**
	 * Example: slot 27 gives row (27-9)/9=2 and column 0, the bottom storage row; hotbar slots and
	 * the offhand share row 3.
	 */
	static int row(int slot) {
		if (slot >= 0 && slot <= 8)
			return 3;
		if (slot >= 9 && slot <= 35)
			return (slot - 9) / 9;
		if (slot == OFFHAND_SLOT)
			return 3;
		throw new IllegalArgumentException("Unsupported fishing inventory slot: " + slot);
	}

	static int manhattan(int x1, int y1, int x2, int y2) {
		return Math.abs(x1 - x2) + Math.abs(y1 - y2);
	}

	@Nullable
	private static BaitSelection selection(int slot, ItemStack stack) {
		if (stack == null || stack.func_190926_b())
			return null;
		FishingBaitTier tier = FishingBaitTier.fromItem(stack.func_77973_b());
		ResourceLocation itemId = registryId(stack);
		return tier == null || itemId == null ? null : new BaitSelection(slot, itemId, tier);
	}

	private static boolean matches(@Nullable BaitSelection selection, @Nullable ResourceLocation requiredItemId) {
		return selection != null && (requiredItemId == null || requiredItemId.equals(selection.itemId()));
	}

	/**
	 * The strict less-than keeps the earlier candidate on equal distance unless the new one has a
	 * lower slot index.
	 */
	static boolean isNearer(BaitSelection candidate, int distance, @Nullable BaitSelection current, int currentDistance) {
		return current == null || distance < currentDistance || distance == currentDistance && candidate.slot() < current.slot();
	}

	@Nullable
	private static ResourceLocation registryId(ItemStack stack) {
		return stack == null || stack.func_190926_b() ? null : ForgeRegistries.ITEMS.getKey(stack.func_77973_b());
	}

	/**
	 * Immutable value object; the constructor rejects a negative slot or a missing id or tier, so
	 * a selection always names a concrete slot and bait.
	 */
	public static final class BaitSelection {
		private final int slot;
		private final ResourceLocation itemId;
		private final FishingBaitTier tier;

		public BaitSelection(int slot, ResourceLocation itemId, FishingBaitTier tier) {
			if (slot < 0 || itemId == null || tier == null)
				throw new IllegalArgumentException("Fishing bait selection is incomplete.");
			this.slot = slot;
			this.itemId = itemId;
			this.tier = tier;
		}

		public int slot() {
			return slot;
		}

		public ResourceLocation itemId() {
			return itemId;
		}

		public FishingBaitTier tier() {
			return tier;
		}
	}
}
