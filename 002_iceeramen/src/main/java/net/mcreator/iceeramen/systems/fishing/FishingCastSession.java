/*
 * Per-cast state for one bobber: the owner, the rod and its hand, the rod's tier and enchantment
 * levels, and the bait reserved for the current wait. prepareWaitingCycle reserves bait for each
 * wait, and authorizeBite consumes it when a fish bites. beginLootRoll then allows one loot roll
 * per consumed bait. biteAuthorized, consumedBaitTier and lootRollStarted are reset together, and
 * biteSequence counts successful consumptions.
 */
package net.mcreator.iceeramen.systems.fishing;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class FishingCastSession {
	public enum BiteAuthorization {
		AUTHORIZED, RESTART_WAIT, OUT_OF_BAIT
	}

	private final UUID ownerId;
	private final Hand rodHand;
	private final ResourceLocation rodItemId;
	private final FishingRodTier rodTier;
	private final int lureLevel;
	private final int luckOfTheSeaLevel;
	private FishingInventoryService.BaitSelection reservedBait;
	private FishingBaitTier consumedBaitTier;
	private boolean biteAuthorized;
	private boolean lootRollStarted;
	private long biteSequence;

	/**
	 * Rejects missing parts and an unregistered rod. The owner is kept by UUID and the rod by
	 * registry id plus tier, not by stack. Lure is floored at 0 and Luck of the Sea clamped to
	 * 0..3, so 5 becomes 3.
	 */
	public FishingCastSession(ServerPlayerEntity owner, Hand rodHand, ItemStack rod, FishingRodTier rodTier,
			int lureLevel, int luckOfTheSeaLevel, FishingInventoryService.BaitSelection initialBait) {
		if (owner == null || rodHand == null || rod == null || rod.func_190926_b() || rodTier == null
				|| initialBait == null) {
			throw new IllegalArgumentException("Fishing cast session is incomplete.");
		}
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(rod.func_77973_b());
		if (itemId == null) {
			throw new IllegalArgumentException("Fishing cast rod is not registered.");
		}
		this.ownerId = owner.func_110124_au();
		this.rodHand = rodHand;
		this.rodItemId = itemId;
		this.rodTier = rodTier;
		this.lureLevel = Math.max(0, lureLevel);
		this.luckOfTheSeaLevel = Math.max(0, Math.min(3, luckOfTheSeaLevel));
		this.reservedBait = initialBait;
	}

	/**
	 * Reserves the nearest bait for a new wait and clears any previous bite. Returns false, with
	 * state unchanged, for another player or when no bait is left.
	 */
	public boolean prepareWaitingCycle(ServerPlayerEntity owner) {
		if (!owns(owner)) {
			return false;
		}
		FishingInventoryService.BaitSelection next = FishingInventoryService.findNearestBait(owner, rodHand);
		if (next == null) {
			return false;
		}
		reservedBait = next;
		consumedBaitTier = null;
		biteAuthorized = false;
		lootRollStarted = false;
		return true;
	}

	public BiteAuthorization authorizeBite(ServerPlayerEntity owner) {
		if (!owns(owner) || reservedBait == null) {
			return BiteAuthorization.OUT_OF_BAIT;
		}
		// Repeat calls for the same bite return AUTHORIZED without consuming a second bait.
		if (biteAuthorized && consumedBaitTier != null) {
			return BiteAuthorization.AUTHORIZED;
		}
		FishingInventoryService.BaitSelection selection = reservedBait;
		// If the reserved bait no longer matches the inventory, searches again with the reserved
		// item's id.
		if (!FishingInventoryService.stillMatches(owner, selection)) {
			selection = FishingInventoryService.findNearestBait(owner, rodHand, selection.itemId());
		}
		if (selection != null && FishingInventoryService.consume(owner, selection)) {
			reservedBait = selection;
			consumedBaitTier = selection.tier();
			biteAuthorized = true;
			lootRollStarted = false;
			biteSequence++;
			return BiteAuthorization.AUTHORIZED;
		}

		// Consumption failed: if other bait exists, it is reserved and a fresh wait is requested
		// instead of granting the bite. Nothing is consumed on this path.
		FishingInventoryService.BaitSelection replacement = FishingInventoryService.findNearestBait(owner, rodHand);
		if (replacement != null) {
			reservedBait = replacement;
			consumedBaitTier = null;
			biteAuthorized = false;
			lootRollStarted = false;
			return BiteAuthorization.RESTART_WAIT;
		}
		// No bait anywhere: the bite is cleared, but the previous reservation stays in place.
		consumedBaitTier = null;
		biteAuthorized = false;
		lootRollStarted = false;
		return BiteAuthorization.OUT_OF_BAIT;
	}

	public boolean isBoundRodHeld(PlayerEntity owner) {
		if (!owns(owner)) {
			return false;
		}
		return isBoundRodStack(owner.func_184586_b(rodHand));
	}

	/**
	 * Needs both the same registry id and the same tier. Null or empty stacks fail.
	 */
	public boolean isBoundRodStack(ItemStack rod) {
		if (rod == null || rod.func_190926_b()) {
			return false;
		}
		ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(rod.func_77973_b());
		return rodItemId.equals(itemId) && FishingRodTier.fromItem(rod.func_77973_b()) == rodTier;
	}

	public boolean owns(PlayerEntity owner) {
		return owner != null && ownerId.equals(owner.func_110124_au());
	}

	public FishingRodTier rodTier() {
		return rodTier;
	}

	public int lureLevel() {
		return lureLevel;
	}

	public int luckOfTheSeaLevel() {
		return luckOfTheSeaLevel;
	}

	@Nullable
	public FishingBaitTier reservedBaitTier() {
		return reservedBait == null ? null : reservedBait.tier();
	}

	@Nullable
	public FishingBaitTier consumedBaitTier() {
		return consumedBaitTier;
	}

	public boolean isBiteAuthorized() {
		return biteAuthorized && consumedBaitTier != null;
	}

	public long biteSequence() {
		return biteSequence;
	}

	/**
	 * Returns true once per authorized bite. It stays false until a new consumption or
	 * prepareWaitingCycle resets the flag.
	 */
	public boolean beginLootRoll() {
		if (!isBiteAuthorized() || lootRollStarted) {
			return false;
		}
		lootRollStarted = true;
		return true;
	}
}
