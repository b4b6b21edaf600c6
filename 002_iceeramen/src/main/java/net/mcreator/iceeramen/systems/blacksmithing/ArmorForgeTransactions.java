/*
 * Plans and commits the forge's craft, upgrade and repair actions on a player's inventory, and
 * builds read-only views for the forge screen. Each plan method validates its input, then copies
 * the main, offhand and armor lists twice. It debits materials from one copy, applies the change
 * there, and returns a Plan holding both copies; the live inventory is untouched until Plan.apply.
 * apply checks that it has the same inventory object and that every slot still equals the
 * untouched copy, then writes only the slots the simulation changed. InventoryAnalysis counts
 * materials and collects armor entries once, so the screen can ask for many failure reasons
 * without copying stacks for each question.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.items.StoryOutfitArmorItem;
import net.mcreator.iceeramen.systems.items.VillageArmorDefinition;
import net.mcreator.iceeramen.systems.items.VillageArmorItem;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;

/**
 * Transactional inventory planning for Armor Forge operations.
 *
 * Each Plan simulates the whole crafting, upgrade or repair on copied
 * snapshots of the inventory before any stack is changed, and applies the
 * result only if the inventory still matches the snapshots it was made from.
 */
public final class ArmorForgeTransactions
{
	/**
	 * Holds only static methods and nested types; the private constructor keeps it from being
	 * instantiated.
	 */
	private ArmorForgeTransactions()
	{
	}

	public static long count(@Nullable ServerPlayerEntity player, ArmorForgeMaterialRequirement requirement)
	{
		// A null player counts as holding nothing, so the caller gets 0 instead of an exception.
		return player == null ? 0L : count(player.field_71071_by, requirement);
	}

	public static long count(@Nullable PlayerInventory inventory, ArmorForgeMaterialRequirement requirement)
	{
		if (inventory == null || requirement == null)
			return 0L;
		long total = 0L;
		// Sums matching stacks in the main inventory and then the offhand; worn armor is never
		// counted, in line with debit, which also draws only from main and offhand.
		total = count(total, inventory.field_70462_a, requirement);
		return count(total, inventory.field_184439_c, requirement);
	}

	public static InventoryAnalysis analyzeInventory(@Nullable ServerPlayerEntity player)
	{
		// A null player yields the empty analysis, whose counts all read 0 and whose entry lists
		// are empty.
		return player == null ? InventoryAnalysis.empty() : analyzeInventory(player.field_71071_by);
	}

	/**
	 * Captures a read-only projection of material counts and armor pieces,
	 * using the item tags required by all catalog recipes and upgrade costs.
	 */
	public static InventoryAnalysis analyzeInventory(@Nullable PlayerInventory inventory)
	{
		// The shared tag list lives in the holder class, so the catalog is scanned once, on the
		// holder's first use, and reused by every later analysis.
		return inventory == null
			? InventoryAnalysis.empty()
			: new InventoryAnalysis(inventory, SnapshotTagRequirementsHolder.TAG_REQUIREMENTS);
	}

	/**
	 * Lets a caller in this package choose which tag requirements are counted; a null inventory
	 * still gives the empty analysis.
	 */
	static InventoryAnalysis analyzeInventory(
		PlayerInventory inventory,
		List<ArmorForgeMaterialRequirement> tagRequirements)
	{
		return inventory == null
			? InventoryAnalysis.empty()
			: new InventoryAnalysis(inventory, tagRequirements);
	}

	public static List<InventoryArmorEntry> inventoryArmor(@Nullable ServerPlayerEntity player)
	{
		return player == null ? Collections.emptyList() : inventoryArmor(player.field_71071_by);
	}

	public static List<InventoryArmorEntry> inventoryArmor(@Nullable PlayerInventory inventory)
	{
		if (inventory == null)
			return Collections.emptyList();
		List<InventoryArmorEntry> result = new ArrayList<>();
		// Only main inventory slots are scanned, so offhand and worn pieces are never offered for
		// upgrade, matching planUpgrade, which accepts main slot indexes only.
		for (int slot = 0; slot < inventory.field_70462_a.size(); slot++)
		{
			ItemStack stack = inventory.field_70462_a.get(slot);
			if (stack.func_190926_b() || !(stack.func_77973_b() instanceof VillageArmorItem))
				continue;
			VillageArmorItem item = (VillageArmorItem) stack.func_77973_b();
			ArmorForgeUpgradeData.State state = ArmorForgeUpgradeData.read(stack);
			// Invalid upgrade data leaves the cost null; the entry's getDisabledFailure then
			// reports INVALID_UPGRADE_DATA before it looks at the cost.
			ArmorForgeCatalog.UpgradeCost cost = state.isValid()
				? ArmorForgeCatalog.upgradeCost(item.getDefinition().getSlot(), state.getTier())
				: null;
			result.add(new InventoryArmorEntry(slot, stack, item.getDefinition(), state, cost));
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * Returns the village armor and story outfit pieces in the main inventory
	 * and in the armor slots. Village armor without valid upgrade data is still
	 * listed, without a repair cost.
	 */
	public static List<RepairArmorEntry> inventoryArmorForRepair(@Nullable ServerPlayerEntity player)
	{
		return player == null ? Collections.emptyList() : inventoryArmorForRepair(player.field_71071_by);
	}

	public static List<RepairArmorEntry> inventoryArmorForRepair(@Nullable PlayerInventory inventory)
	{
		if (inventory == null)
			return Collections.emptyList();
		List<RepairArmorEntry> result = new ArrayList<>();
		// Main slots keep their plain index, while armor slots are listed under the id from
		// armorSlotId so planRepair can decode the same number back to its section; the offhand is
		// not listed.
		for (int slot = 0; slot < inventory.field_70462_a.size(); slot++)
			addRepairEntry(result, slot, inventory.field_70462_a.get(slot));
		for (int slot = 0; slot < inventory.field_70460_b.size(); slot++)
			addRepairEntry(result, ArmorForgeSlotReference.armorSlotId(slot), inventory.field_70460_b.get(slot));
		return Collections.unmodifiableList(result);
	}

	private static void addRepairEntry(List<RepairArmorEntry> result, int slotId, ItemStack stack)
	{
		// Story outfits are handled first and return early, so each stack yields at most one
		// entry.
		if (isStoryOutfit(stack))
		{
			result.add(storyOutfitRepairEntry(slotId, stack));
			return;
		}
		if (stack.func_190926_b() || !(stack.func_77973_b() instanceof VillageArmorItem))
			return;
		VillageArmorItem item = (VillageArmorItem) stack.func_77973_b();
		ArmorForgeUpgradeData.State state = ArmorForgeUpgradeData.read(stack);
		// A cost is looked up only for valid upgrade data; the entry's getDisabledFailure reports
		// a null cost on a damaged, valid piece as INVALID_REQUIREMENTS.
		ArmorForgeCatalog.RepairCost cost = state.isValid() ? ArmorForgeCatalog.repairCost(stack) : null;
		result.add(new RepairArmorEntry(slotId, stack, item.getDefinition(), state, cost));
	}

	static boolean isStoryOutfit(@Nullable ItemStack stack)
	{
		// Null and empty stacks count as not being story outfits, so callers may pass any slot's
		// stack.
		return stack != null && !stack.func_190926_b() && stack.func_77973_b() instanceof StoryOutfitArmorItem;
	}

	/**
	 * Story outfits have no village definition, so the equipment slot comes
	 * from the armor item and the state is read with the repair reader.
	 */
	private static RepairArmorEntry storyOutfitRepairEntry(int slotId, ItemStack stack)
	{
		// Passing a null definition together with an explicit slot selects the six-argument
		// constructor; unlike the village path, the repair cost is looked up whatever the state's
		// validity.
		return new RepairArmorEntry(
			slotId,
			stack,
			null,
			((StoryOutfitArmorItem) stack.func_77973_b()).func_185083_B_(),
			ArmorForgeUpgradeData.readForRepair(stack),
			ArmorForgeCatalog.repairCost(stack));
	}

	public static Plan planCraft(@Nullable ServerPlayerEntity player, @Nullable ArmorForgeCatalog.CraftRecipe recipe)
	{
		return player == null ? Plan.invalid(Failure.INVALID_INVENTORY) : planCraft(player.field_71071_by, recipe);
	}

	public static Plan planCraft(@Nullable PlayerInventory inventory, @Nullable ArmorForgeCatalog.CraftRecipe recipe)
	{
		if (inventory == null)
			return Plan.invalid(Failure.INVALID_INVENTORY);
		if (recipe == null)
			return Plan.invalid(Failure.UNKNOWN_RECIPE);
		// The output is built from the recipe up front; an empty stack ends the plan before any
		// inventory copy is made.
		ItemStack output = recipe.createOutput();
		if (output.func_190926_b())
			return Plan.invalid(Failure.OUTPUT_UNAVAILABLE);
		// The recipe id is carried into the Plan so getRecipeId can report which recipe a
		// committed craft used.
		return planCraft(inventory, recipe.getRequirements(), output, recipe.getId());
	}

	static Plan planCraft(
		PlayerInventory inventory,
		List<ArmorForgeMaterialRequirement> requirements,
		@Nullable ItemStack output)
	{
		// Plans built from a raw requirement list carry the fixed id "test".
		return planCraft(inventory, requirements, output, "test");
	}

	private static Plan planCraft(
		@Nullable PlayerInventory inventory,
		List<ArmorForgeMaterialRequirement> requirements,
		@Nullable ItemStack output,
		String recipeId)
	{
		if (inventory == null)
			return Plan.invalid(Failure.INVALID_INVENTORY);
		// All argument checks run before anything is copied, so a rejected call costs no snapshot
		// work.
		if (!validRequirements(requirements))
			return Plan.invalid(Failure.INVALID_REQUIREMENTS);
		if (output == null || output.func_190926_b())
			return Plan.invalid(Failure.OUTPUT_UNAVAILABLE);

		// The before lists are kept for the equality check in apply; the after lists are separate
		// copies because debit and insertion change them stack by stack.
		List<ItemStack> beforeMain = snapshot(inventory.field_70462_a);
		List<ItemStack> beforeOffhand = snapshot(inventory.field_184439_c);
		List<ItemStack> beforeArmor = snapshot(inventory.field_70460_b);
		List<ItemStack> afterMain = copySnapshot(beforeMain);
		List<ItemStack> afterOffhand = copySnapshot(beforeOffhand);
		List<ItemStack> afterArmor = copySnapshot(beforeArmor);

		/*
		 * The output is inserted only after the materials have been debited
		 * from the same simulated snapshot, so slots emptied by the payment
		 * can hold the result.
		 */
		if (!debit(afterMain, afterOffhand, requirements))
			return Plan.invalid(Failure.INSUFFICIENT_MATERIALS);
		// The output goes only into the main list; offhand and armor never receive it. The
		// inventory's own stack limit is passed so simulated merges respect it.
		if (!insertFully(afterMain, output, inventory.func_70297_j_()))
			return Plan.invalid(Failure.INVENTORY_FULL);

		// Crafts record slot -1 and no tier, so inPlaceIndex later yields -1 and every changed
		// slot is written as a fresh copy.
		return Plan.valid(
			inventory,
			Operation.CRAFT,
			beforeMain,
			beforeOffhand,
			beforeArmor,
			afterMain,
			afterOffhand,
			afterArmor,
			recipeId,
			-1,
			null,
			output);
	}

	public static Plan planUpgrade(
		@Nullable ServerPlayerEntity player,
		int mainSlot,
		@Nullable ArmorForgeTier expectedCurrentTier)
	{
		return player == null
			? Plan.invalid(Failure.INVALID_INVENTORY)
			: planUpgrade(player.field_71071_by, mainSlot, expectedCurrentTier);
	}

	public static Plan planUpgrade(
		@Nullable PlayerInventory inventory,
		int mainSlot,
		@Nullable ArmorForgeTier expectedCurrentTier)
	{
		if (inventory == null)
			return Plan.invalid(Failure.INVALID_INVENTORY);
		// Upgrades address main inventory indexes only; for a 36-slot main list, 36 and any
		// negative value give INVALID_SLOT.
		if (mainSlot < 0 || mainSlot >= inventory.field_70462_a.size())
			return Plan.invalid(Failure.INVALID_SLOT);
		ItemStack stack = inventory.field_70462_a.get(mainSlot);
		if (stack.func_190926_b() || !(stack.func_77973_b() instanceof VillageArmorItem))
			return Plan.invalid(Failure.NOT_VILLAGE_ARMOR);
		ArmorForgeUpgradeData.State state = ArmorForgeUpgradeData.read(stack);
		if (!state.isValid())
			return Plan.invalid(Failure.INVALID_UPGRADE_DATA);
		// The cost below is chosen by the current tier, so a screen that showed one tier while the
		// stack now reads another fails here instead of charging for a different step.
		if (expectedCurrentTier == null || state.getTier() != expectedCurrentTier)
			return Plan.invalid(Failure.STALE_TIER);
		if (!state.getTier().hasNextTier())
			return Plan.invalid(Failure.MAXIMUM_TIER);
		// Maximum durability must be positive and damage must lie between 0 and that maximum; for
		// a maximum of 200, damage 250 or -1 is rejected.
		if (stack.func_77958_k() <= 0 || stack.func_77952_i() < 0 || stack.func_77952_i() > stack.func_77958_k())
			return Plan.invalid(Failure.INVALID_DURABILITY);

		VillageArmorItem armorItem = (VillageArmorItem) stack.func_77973_b();
		// The upgrade cost depends on the piece's equipment slot and its current tier.
		ArmorForgeCatalog.UpgradeCost cost = ArmorForgeCatalog.upgradeCost(armorItem.getDefinition().getSlot(), state.getTier());
		if (cost == null || !validRequirements(cost.getRequirements()))
			return Plan.invalid(Failure.INVALID_REQUIREMENTS);

		List<ItemStack> beforeMain = snapshot(inventory.field_70462_a);
		List<ItemStack> beforeOffhand = snapshot(inventory.field_184439_c);
		List<ItemStack> beforeArmor = snapshot(inventory.field_70460_b);
		List<ItemStack> afterMain = copySnapshot(beforeMain);
		List<ItemStack> afterOffhand = copySnapshot(beforeOffhand);
		List<ItemStack> afterArmor = copySnapshot(beforeArmor);
		if (!debit(afterMain, afterOffhand, cost.getRequirements()))
			return Plan.invalid(Failure.INSUFFICIENT_MATERIALS);

		/*
		 * The upgrade is applied to the simulated copy; if advancing from the
		 * expected tier fails, the plan is rejected as stale.
		 */
		ItemStack upgraded = afterMain.get(mainSlot);
		// upgraded is the very object stored in afterMain, so a successful advance already leaves
		// the upgraded piece in the after snapshot.
		if (!ArmorForgeUpgradeData.advance(upgraded, expectedCurrentTier))
			return Plan.invalid(Failure.STALE_TIER);

		// The main slot index is stored as the plan's slot id, which inPlaceIndex decodes at apply
		// time to keep the live stack object.
		return Plan.valid(
			inventory,
			Operation.UPGRADE,
			beforeMain,
			beforeOffhand,
			beforeArmor,
			afterMain,
			afterOffhand,
			afterArmor,
			"",
			mainSlot,
			expectedCurrentTier,
			upgraded);
	}

	public static Plan planRepair(
		@Nullable ServerPlayerEntity player,
		int slotId,
		@Nullable ItemStack expectedStack,
		@Nullable ArmorForgeTier expectedTier)
	{
		return player == null
			? Plan.invalid(Failure.INVALID_INVENTORY)
			: planRepair(player.field_71071_by, slotId, expectedStack, expectedTier);
	}

	public static Plan planRepair(
		@Nullable PlayerInventory inventory,
		int slotId,
		@Nullable ItemStack expectedStack,
		@Nullable ArmorForgeTier expectedTier)
	{
		// Public callers pass null here, so the catalog's repair requirements are always used.
		return planRepair(inventory, slotId, expectedStack, expectedTier, null);
	}

	/**
	 * When testRequirements is given, it replaces the catalog repair cost.
	 * Public callers always use the catalog cost.
	 */
	static Plan planRepair(
		@Nullable PlayerInventory inventory,
		int slotId,
		@Nullable ItemStack expectedStack,
		@Nullable ArmorForgeTier expectedTier,
		@Nullable List<ArmorForgeMaterialRequirement> testRequirements)
	{
		if (inventory == null)
			return Plan.invalid(Failure.INVALID_INVENTORY);
		// The id is decoded into a section and an index; an id that does not decode gives
		// INVALID_SLOT before the inventory is read.
		ArmorForgeSlotReference reference = ArmorForgeSlotReference.decode(slotId);
		if (reference == null)
			return Plan.invalid(Failure.INVALID_SLOT);
		ItemStack stack = reference.resolve(inventory);
		// Both village armor and story outfit pieces may be repaired.
		if (stack.func_190926_b() || (!(stack.func_77973_b() instanceof VillageArmorItem) && !isStoryOutfit(stack)))
			return Plan.invalid(Failure.NOT_VILLAGE_ARMOR);
		/*
		 * The slot must still hold exactly the stack the caller inspected; a
		 * replaced, moved or changed piece needs a refreshed plan.
		 */
		if (expectedStack == null || expectedStack.func_190926_b() || !ItemStack.func_77989_b(expectedStack, stack))
			return Plan.invalid(Failure.STALE_INVENTORY);
		// readForRepair is the reader the story outfit entries use, so both kinds of piece pass
		// through the same tier and validity checks.
		ArmorForgeUpgradeData.State state = ArmorForgeUpgradeData.readForRepair(stack);
		if (!state.isValid())
			return Plan.invalid(Failure.INVALID_UPGRADE_DATA);
		if (expectedTier == null || state.getTier() != expectedTier)
			return Plan.invalid(Failure.STALE_TIER);
		if (stack.func_77958_k() <= 0 || stack.func_77952_i() < 0 || stack.func_77952_i() > stack.func_77958_k())
			return Plan.invalid(Failure.INVALID_DURABILITY);
		// Only damaged pieces can be repaired; damage 0 is reported as ALREADY_REPAIRED rather
		// than charging materials for nothing.
		if (stack.func_77952_i() == 0)
			return Plan.invalid(Failure.ALREADY_REPAIRED);

		ArmorForgeCatalog.RepairCost cost = ArmorForgeCatalog.repairCost(stack);
		// The catalog cost for the live stack must exist and be for the tier the caller expected;
		// otherwise the plan stops with INVALID_REQUIREMENTS.
		if (cost == null || cost.getTier() != expectedTier)
			return Plan.invalid(Failure.INVALID_REQUIREMENTS);
		// Supplied requirements replace only the material list; the catalog cost must still exist
		// and match the expected tier above.
		List<ArmorForgeMaterialRequirement> requirements = testRequirements == null
			? cost.getRequirements()
			: testRequirements;
		if (!validRequirements(requirements))
			return Plan.invalid(Failure.INVALID_REQUIREMENTS);

		List<ItemStack> beforeMain = snapshot(inventory.field_70462_a);
		List<ItemStack> beforeOffhand = snapshot(inventory.field_184439_c);
		List<ItemStack> beforeArmor = snapshot(inventory.field_70460_b);
		List<ItemStack> afterMain = copySnapshot(beforeMain);
		List<ItemStack> afterOffhand = copySnapshot(beforeOffhand);
		List<ItemStack> afterArmor = copySnapshot(beforeArmor);
		// Materials come from the main and offhand copies; the piece itself stays in its own slot
		// of the copy.
		if (!debit(afterMain, afterOffhand, requirements))
			return Plan.invalid(Failure.INSUFFICIENT_MATERIALS);

		/*
		 * The piece is repaired in its own slot, in either the main inventory
		 * or the armor slots, so no free space is needed.
		 */
		List<ItemStack> target = reference.isMainInventory() ? afterMain : afterArmor;
		ItemStack repaired = target.get(reference.getIndex());
		// Damage is reset on the copy held in the after list; the live stack changes only when
		// apply writes this slot.
		repaired.func_196085_b(0);
		// The slot id is stored as given, which for a worn piece is an armor-slot id rather than a
		// main index.
		return Plan.valid(
			inventory,
			Operation.REPAIR,
			beforeMain,
			beforeOffhand,
			beforeArmor,
			afterMain,
			afterOffhand,
			afterArmor,
			"",
			slotId,
			expectedTier,
			repaired);
	}

	private static long count(long initial, List<ItemStack> stacks, ArmorForgeMaterialRequirement requirement)
	{
		long total = initial;
		for (ItemStack stack : stacks)
		{
			if (!requirement.matches(stack))
				continue;
			total += stack.func_190916_E();
			// Adding a positive count can wrap past Long.MAX_VALUE to a negative total; the count
			// then saturates at Long.MAX_VALUE.
			if (total < 0L)
				return Long.MAX_VALUE;
		}
		return total;
	}

	private static boolean validRequirements(List<ArmorForgeMaterialRequirement> requirements)
	{
		// An empty or null list is invalid, so no operation can be planned for free; every
		// requirement must be non-null and ask for at least one item.
		if (requirements == null || requirements.isEmpty())
			return false;
		for (ArmorForgeMaterialRequirement requirement : requirements)
			if (requirement == null || requirement.getCount() <= 0)
				return false;
		return true;
	}

	private static boolean debit(
		List<ItemStack> main,
		List<ItemStack> offhand,
		List<ArmorForgeMaterialRequirement> requirements)
	{
		// Requirements are debited in order from the same copies, so a stack partly used by an
		// earlier requirement offers only its remainder to later ones; each requirement tries main
		// first, then offhand.
		for (ArmorForgeMaterialRequirement requirement : requirements)
		{
			int remaining = requirement.getCount();
			remaining = debitFrom(main, requirement, remaining);
			remaining = debitFrom(offhand, requirement, remaining);
			// Any shortfall fails the whole plan; the partial debit exists only in throwaway
			// copies.
			if (remaining != 0)
				return false;
		}
		return true;
	}

	private static int debitFrom(List<ItemStack> stacks, ArmorForgeMaterialRequirement requirement, int remaining)
	{
		for (ItemStack stack : stacks)
		{
			if (remaining <= 0)
				break;
			if (!requirement.matches(stack))
				continue;
			// Takes as much as the stack holds, up to what is still owed; with 10 owed and
			// matching stacks of 4 and 64, the first gives 4 and the second gives 6.
			int removed = Math.min(remaining, stack.func_190916_E());
			stack.func_190918_g(removed);
			remaining -= removed;
		}
		return remaining;
	}

	/**
	 * Merges a copy of the offered stack into matching simulated slots, then
	 * fills empty ones. The offered stack itself is not changed.
	 */
	private static boolean insertFully(List<ItemStack> main, ItemStack offered, int inventoryStackLimit)
	{
		ItemStack remaining = offered.func_77946_l();
		for (ItemStack stack : main)
		{
			if (remaining.func_190926_b())
				return true;
			// The first pass only tops up non-empty stacks of the same item with equal tags, so
			// partial stacks fill before any empty slot is used.
			if (stack.func_190926_b() || stack.func_77973_b() != remaining.func_77973_b() || !ItemStack.func_77970_a(stack, remaining))
				continue;
			// The room per slot is capped by both the inventory limit and the item's own maximum;
			// with limits 64 and 16, a stack of 10 takes at most 6.
			int limit = Math.min(inventoryStackLimit, stack.func_77976_d());
			// A full slot gives zero or less, and the check below then skips it.
			int inserted = Math.min(remaining.func_190916_E(), limit - stack.func_190916_E());
			if (inserted > 0)
			{
				stack.func_190917_f(inserted);
				remaining.func_190918_g(inserted);
			}
		}
		// The second pass fills empty slots in slot order, each up to the same capped limit, until
		// nothing remains.
		for (int slot = 0; slot < main.size() && !remaining.func_190926_b(); slot++)
		{
			if (!main.get(slot).func_190926_b())
				continue;
			int limit = Math.min(inventoryStackLimit, remaining.func_77976_d());
			int inserted = Math.min(remaining.func_190916_E(), limit);
			// Each placed stack is a copy of the remainder, so it keeps the item and tag with its
			// own count.
			ItemStack placed = remaining.func_77946_l();
			placed.func_190920_e(inserted);
			main.set(slot, placed);
			remaining.func_190918_g(inserted);
		}
		// False means some of the output found no room, which planCraft reports as INVENTORY_FULL.
		return remaining.func_190926_b();
	}

	private static List<ItemStack> snapshot(List<ItemStack> source)
	{
		// Copies each stack, so the snapshot and the live inventory can change without affecting
		// each other.
		List<ItemStack> result = new ArrayList<>(source.size());
		for (ItemStack stack : source)
			result.add(stack.func_77946_l());
		return result;
	}

	private static List<ItemStack> copySnapshot(List<ItemStack> source)
	{
		// Builds another full copy, so the after lists can be changed without altering the before
		// lists they started from.
		return snapshot(source);
	}

	/** Exact stack equality, slot by slot. */
	private static boolean snapshotMatches(List<ItemStack> expected, List<ItemStack> actual)
	{
		// A list of a different size can never match, which also ends the comparison safely before
		// indexing.
		if (expected.size() != actual.size())
			return false;
		for (int slot = 0; slot < expected.size(); slot++)
			if (!ItemStack.func_77989_b(expected.get(slot), actual.get(slot)))
				return false;
		return true;
	}

	private static void replaceChanged(
		NonNullList<ItemStack> target,
		List<ItemStack> before,
		List<ItemStack> after,
		int inPlaceUpgradeSlot)
	{
		// before and after are indexed by target size; apply calls this only after snapshotMatches
		// has checked that the sizes agree.
		for (int slot = 0; slot < target.size(); slot++)
		{
			// Slots the simulation left unchanged are not written at all, so their live stack
			// objects stay in place.
			if (!ItemStack.func_77989_b(before.get(slot), after.get(slot)))
			{
				ItemStack current = target.get(slot);
				ItemStack replacement = after.get(slot);
				// The live object is kept only for the planned slot and only when item and count
				// still agree; anything else is replaced by a copy.
				if (slot == inPlaceUpgradeSlot
					&& !current.func_190926_b()
					&& current.func_77973_b() == replacement.func_77973_b()
					&& current.func_190916_E() == replacement.func_190916_E())
				{
					/*
					 * The upgraded or repaired piece keeps its stack object;
					 * only its tag is replaced.
					 */
					current.func_77982_d(replacement.func_77942_o() ? replacement.func_77978_p().func_74737_b() : null);
				}
				else
					target.set(slot, replacement.func_77946_l());
			}
		}
	}

	/**
	 * As a static nested class, its fields are initialised when this class is first used, so the
	 * catalog is read then and not when the outer class loads.
	 */
	private static final class SnapshotTagRequirementsHolder
	{
		private static final List<ArmorForgeMaterialRequirement> TAG_REQUIREMENTS = createTagRequirements();
		private static final List<ResourceLocation> EXACT_ITEM_IDS = createExactItemIds();

		private static List<ArmorForgeMaterialRequirement> createTagRequirements()
		{
			List<ArmorForgeMaterialRequirement> result = new ArrayList<>();
			// Only craft recipes and upgrade costs are scanned for tag requirements.
			for (ArmorForgeCatalog.CraftRecipe recipe : ArmorForgeCatalog.recipes())
				addTagRequirements(result, recipe.getRequirements());
			for (ArmorForgeCatalog.UpgradeCost cost : ArmorForgeCatalog.upgradeCosts())
				addTagRequirements(result, cost.getRequirements());
			return Collections.unmodifiableList(result);
		}

		private static void addTagRequirements(
			List<ArmorForgeMaterialRequirement> result,
			List<ArmorForgeMaterialRequirement> requirements)
		{
			for (ArmorForgeMaterialRequirement requirement : requirements)
			{
				if (requirement.getKind() != ArmorForgeMaterialRequirement.Kind.TAG)
					continue;
				// Tags are deduplicated by material id; the first requirement seen for a tag is
				// the one used for matching.
				boolean known = false;
				for (ArmorForgeMaterialRequirement existing : result)
				{
					if (existing.getMaterialId().equals(requirement.getMaterialId()))
					{
						known = true;
						break;
					}
				}
				if (!known)
					result.add(requirement);
			}
		}

		private static List<ResourceLocation> createExactItemIds()
		{
			List<ResourceLocation> result = new ArrayList<>();
			for (ArmorForgeCatalog.CraftRecipe recipe : ArmorForgeCatalog.recipes())
				addExactItemIds(result, recipe.getRequirements());
			for (ArmorForgeCatalog.UpgradeCost cost : ArmorForgeCatalog.upgradeCosts())
				addExactItemIds(result, cost.getRequirements());
			// Coal is always tracked as an exact item, even when no recipe or upgrade cost names
			// it.
			if (!result.contains(ArmorForgeCatalog.COAL))
				result.add(ArmorForgeCatalog.COAL);
			return Collections.unmodifiableList(result);
		}

		private static void addExactItemIds(
			List<ResourceLocation> result,
			List<ArmorForgeMaterialRequirement> requirements)
		{
			for (ArmorForgeMaterialRequirement requirement : requirements)
			{
				if (requirement.getKind() == ArmorForgeMaterialRequirement.Kind.ITEM
					&& !result.contains(requirement.getMaterialId()))
					result.add(requirement.getMaterialId());
			}
		}
	}

	public enum Operation
	{
		/**
		 * NONE is the operation of every invalid plan.
		 */
		NONE, CRAFT, UPGRADE, REPAIR
	}

	public enum Failure
	{
		NONE("none", ""),
		INVALID_INVENTORY("invalid_inventory", "Player inventory is unavailable."),
		UNKNOWN_RECIPE("unknown_recipe", "That armor recipe is unavailable."),
		OUTPUT_UNAVAILABLE("output_unavailable", "That armor item is not registered."),
		INVALID_REQUIREMENTS("invalid_requirements", "The forge recipe is invalid."),
		INSUFFICIENT_MATERIALS("insufficient_materials", "You do not have all required materials."),
		INVENTORY_FULL("inventory_full", "Make room in your inventory first."),
		INVALID_SLOT("invalid_slot", "That inventory slot is invalid."),
		NOT_VILLAGE_ARMOR("not_village_armor", "That slot no longer contains village armor."),
		INVALID_UPGRADE_DATA("invalid_upgrade_data", "This armor has invalid upgrade data."),
		STALE_TIER("stale_tier", "The armor tier changed; refresh the forge menu."),
		MAXIMUM_TIER("maximum_tier", "This armor is fully upgraded."),
		ALREADY_REPAIRED("already_repaired", "This armor is already fully repaired."),
		INVALID_DURABILITY("invalid_durability", "This armor has invalid durability data."),
		STALE_INVENTORY("stale_inventory", "Your inventory changed; refresh the forge menu."),
		WRONG_INVENTORY("wrong_inventory", "The forge transaction no longer belongs to this inventory."),
		ALREADY_APPLIED("already_applied", "That forge action was already processed.");

		private final String code;
		private final String defaultMessage;

		/**
		 * The code is the stable key for a failure; its default message is shown when no
		 * translation is used.
		 */
		Failure(String code, String defaultMessage)
		{
			this.code = code;
			this.defaultMessage = defaultMessage;
		}

		public String getCode()
		{
			return code;
		}

		public String getTranslationKey()
		{
			// For STALE_TIER this gives "gui.iceeramen.armor_forge.failure.stale_tier".
			return "gui.iceeramen.armor_forge.failure." + code;
		}

		public String getDefaultMessage()
		{
			return defaultMessage;
		}
	}

	/** Detached UI projection. The mutable source is never exposed by this type. */
	public static final class InventoryArmorEntry
	{
		private final int mainSlot;
		private final ItemStack stack;
		private final VillageArmorDefinition definition;
		private final ArmorForgeUpgradeData.State state;
		@Nullable private final ArmorForgeCatalog.UpgradeCost upgradeCost;

		private InventoryArmorEntry(
			int mainSlot,
			ItemStack stack,
			VillageArmorDefinition definition,
			ArmorForgeUpgradeData.State state,
			@Nullable ArmorForgeCatalog.UpgradeCost upgradeCost)
		{
			this.mainSlot = mainSlot;
			// The entry holds its own copy, and getStack hands out yet another, so neither the
			// inventory nor a caller can change what the entry describes.
			this.stack = stack.func_77946_l();
			this.definition = definition;
			this.state = state;
			this.upgradeCost = upgradeCost;
		}

		public int getMainSlot()
		{
			return mainSlot;
		}

		public ItemStack getStack()
		{
			return stack.func_77946_l();
		}

		@Nullable
		public ResourceLocation getRegistryId()
		{
			// May be null, as annotated, when the item has no registry name.
			return stack.func_77973_b().getRegistryName();
		}

		public String getVillageId()
		{
			return definition.getVillageId();
		}

		public String getVariantId()
		{
			return definition.getVariantId();
		}

		public EquipmentSlotType getEquipmentSlot()
		{
			return definition.getSlot();
		}

		public ArmorForgeUpgradeData.State getState()
		{
			return state;
		}

		public ArmorForgeTier getCurrentTier()
		{
			return state.getTier();
		}

		public double getCurrentArmorPoints()
		{
			// Armor points and toughness come from the stored upgrade state for this piece's slot,
			// not from the item's base values.
			return state.getArmorPoints(definition.getSlot());
		}

		public double getCurrentToughness()
		{
			return state.getArmorToughness(definition.getSlot());
		}

		public int getCurrentDurability()
		{
			int maximum = getMaximumDurability();
			// Clamps the result to 0..maximum; with a maximum of 200, damage 50 gives 150 and
			// damage 250 gives 0.
			return Math.max(0, Math.min(maximum, maximum - stack.func_77952_i()));
		}

		public int getMaximumDurability()
		{
			return stack.func_77958_k();
		}

		public int getNextCurrentDurability()
		{
			// Hands the current and both maximum durabilities to the upgrade data class, which
			// decides how current durability carries over to the next tier.
			return ArmorForgeUpgradeData.scaleCurrentDurability(
				getCurrentDurability(),
				getMaximumDurability(),
				getNextMaximumDurability());
		}

		public int getNextMaximumDurability()
		{
			ArmorForgeTier next = getNextTier();
			// With no upgrade cost there is no next tier, so the next maximum equals the current
			// one and the screen shows no change.
			if (next == null)
				return getMaximumDurability();
			// The cast holds because entries are built in this file only from stacks whose item is
			// a VillageArmorItem.
			VillageArmorItem item = (VillageArmorItem) stack.func_77973_b();
			return next.getMaximumDurability(item.getBaseMaximumDurability());
		}

		@Nullable
		public ArmorForgeCatalog.UpgradeCost getUpgradeCost()
		{
			return upgradeCost;
		}

		@Nullable
		public ArmorForgeTier getNextTier()
		{
			return upgradeCost == null ? null : upgradeCost.getNextTier();
		}

		public boolean isUpgradeable()
		{
			return getDisabledFailure() == Failure.NONE;
		}

		public Failure getDisabledFailure()
		{
			// The checks run in a fixed order, data, then durability, then cost, so the first
			// problem found is the one reported.
			if (!state.isValid())
				return Failure.INVALID_UPGRADE_DATA;
			if (stack.func_77958_k() <= 0 || stack.func_77952_i() < 0 || stack.func_77952_i() > stack.func_77958_k())
				return Failure.INVALID_DURABILITY;
			// A null cost is reported as MAXIMUM_TIER.
			return upgradeCost == null ? Failure.MAXIMUM_TIER : Failure.NONE;
		}
	}

	/**
	 * Detached repair projection holding a copy of the stack. Story outfit
	 * pieces have no village definition.
	 */
	public static final class RepairArmorEntry
	{
		private final int slotId;
		private final ItemStack stack;
		@Nullable private final VillageArmorDefinition definition;
		private final EquipmentSlotType equipmentSlot;
		private final ArmorForgeUpgradeData.State state;
		@Nullable private final ArmorForgeCatalog.RepairCost repairCost;

		private RepairArmorEntry(
			int slotId,
			ItemStack stack,
			VillageArmorDefinition definition,
			ArmorForgeUpgradeData.State state,
			@Nullable ArmorForgeCatalog.RepairCost repairCost)
		{
			// Takes the equipment slot from the definition, so it needs a non-null definition;
			// story outfit entries use the other constructor.
			this(slotId, stack, definition, definition.getSlot(), state, repairCost);
		}

		private RepairArmorEntry(
			int slotId,
			ItemStack stack,
			@Nullable VillageArmorDefinition definition,
			EquipmentSlotType equipmentSlot,
			ArmorForgeUpgradeData.State state,
			@Nullable ArmorForgeCatalog.RepairCost repairCost)
		{
			this.slotId = slotId;
			this.stack = stack.func_77946_l();
			this.definition = definition;
			this.equipmentSlot = equipmentSlot;
			this.state = state;
			this.repairCost = repairCost;
		}

		public boolean isVillageArmor()
		{
			return definition != null;
		}

		public int getSlotId()
		{
			return slotId;
		}

		public boolean isEquipped()
		{
			// Main inventory ids are 0 or more, and any id of -2 or less counts as a worn armor
			// slot.
			return slotId <= -2;
		}

		public ItemStack getStack()
		{
			return stack.func_77946_l();
		}

		@Nullable
		public ResourceLocation getRegistryId()
		{
			return stack.func_77973_b().getRegistryName();
		}

		public String getVillageId()
		{
			// Story outfits have no definition and report "story_outfit" for both their village
			// and variant ids.
			return definition == null ? "story_outfit" : definition.getVillageId();
		}

		public String getVariantId()
		{
			return definition == null ? "story_outfit" : definition.getVariantId();
		}

		public EquipmentSlotType getEquipmentSlot()
		{
			return equipmentSlot;
		}

		public ArmorForgeUpgradeData.State getState()
		{
			return state;
		}

		public ArmorForgeTier getCurrentTier()
		{
			return state.getTier();
		}

		public int getCurrentDurability()
		{
			return Math.max(0, stack.func_77958_k() - stack.func_77952_i());
		}

		public int getMaximumDurability()
		{
			return stack.func_77958_k();
		}

		public int getMissingDurability()
		{
			// Returns the raw damage, unclamped, unlike getCurrentDurability.
			return stack.func_77952_i();
		}

		public double getMissingRatio()
		{
			int maximum = stack.func_77958_k();
			int missing = stack.func_77952_i();
			if (maximum <= 0 || missing <= 0)
				return 0.0D;
			// With a maximum of 200 and damage 50 the ratio is 0.25; damage above the maximum is
			// capped at 1.0.
			return Math.min(1.0D, (double) missing / (double) maximum);
		}

		@Nullable
		public ArmorForgeCatalog.RepairCost getRepairCost()
		{
			return repairCost;
		}

		public boolean isRepairable()
		{
			// Checks only state and cost; durability limits and already-repaired pieces are
			// reported by getDisabledFailure.
			return state.isValid() && repairCost != null;
		}

		public Failure getDisabledFailure()
		{
			if (!state.isValid())
				return Failure.INVALID_UPGRADE_DATA;
			if (stack.func_77958_k() <= 0 || stack.func_77952_i() < 0
				|| stack.func_77952_i() > stack.func_77958_k())
				return Failure.INVALID_DURABILITY;
			if (stack.func_77952_i() == 0)
				return Failure.ALREADY_REPAIRED;
			// A valid, damaged piece with no catalog cost cannot be repaired and is reported as
			// INVALID_REQUIREMENTS.
			return repairCost == null ? Failure.INVALID_REQUIREMENTS : Failure.NONE;
		}
	}

	/**
	 * Read-only projection of one inventory state for the forge screen.
	 * {@code craftFailures} caches craft results per recipe id; every
	 * commit still goes through {@link Plan#apply}.
	 */
	public static final class InventoryAnalysis
	{
		/**
		 * The stack arrays hold the inventory's own stack objects and serve only for matching; the
		 * count arrays freeze each slot's count at construction and are what simulated debits
		 * reduce.
		 */
		private final ItemStack[] mainStacks;
		private final ItemStack[] offhandStacks;
		private final int[] mainCounts;
		private final int[] offhandCounts;
		private final int inventoryStackLimit;
		private final Map<ResourceLocation, Long> itemCounts;
		private final Map<ResourceLocation, Long> tagCounts;
		private final List<InventoryArmorEntry> inventoryArmor;
		private final List<RepairArmorEntry> repairArmor;
		/**
		 * Filled lazily by craftFailure; it is the only mutable state besides the overlap flag set
		 * during construction.
		 */
		private final Map<String, Failure> craftFailures = new HashMap<>();
		private final int equippedArmorCount;
		/**
		 * True when at least one stack fed more than one counter, which makes hasAll fall back to
		 * a slot-by-slot simulation.
		 */
		private boolean overlappingPaymentMatchers;

		private InventoryAnalysis(
			PlayerInventory inventory,
			List<ArmorForgeMaterialRequirement> requestedTagRequirements)
		{
			List<ArmorForgeMaterialRequirement> tagRequirements =
				uniqueTagRequirements(requestedTagRequirements);
			mainStacks = new ItemStack[inventory.field_70462_a.size()];
			offhandStacks = new ItemStack[inventory.field_184439_c.size()];
			mainCounts = new int[mainStacks.length];
			offhandCounts = new int[offhandStacks.length];
			inventoryStackLimit = inventory.func_70297_j_();
			itemCounts = new HashMap<>();
			tagCounts = new HashMap<>();
			inventoryArmor = new ArrayList<>();
			repairArmor = new ArrayList<>();
			// Each tracked tag starts at 0, so a known tag with no matching stacks still has an
			// entry.
			for (ArmorForgeMaterialRequirement requirement : tagRequirements)
				tagCounts.put(requirement.getMaterialId(), 0L);
			for (int slot = 0; slot < mainStacks.length; slot++)
			{
				ItemStack stack = inventory.field_70462_a.get(slot);
				mainStacks[slot] = stack;
				mainCounts[slot] = stack.func_190926_b() ? 0 : stack.func_190916_E();
				// Main and offhand stacks both feed the counters, matching the slots debit draws
				// from.
				countPaymentStack(stack, tagRequirements);
				if (isStoryOutfit(stack))
					repairArmor.add(storyOutfitRepairEntry(slot, stack));
				if (stack.func_190926_b() || !(stack.func_77973_b() instanceof VillageArmorItem))
					continue;
				VillageArmorItem item = (VillageArmorItem) stack.func_77973_b();
				ArmorForgeUpgradeData.State state = ArmorForgeUpgradeData.read(stack);
				ArmorForgeCatalog.UpgradeCost upgradeCost = state.isValid()
					? ArmorForgeCatalog.upgradeCost(item.getDefinition().getSlot(), state.getTier())
					: null;
				inventoryArmor.add(new InventoryArmorEntry(slot, stack, item.getDefinition(), state, upgradeCost));
				// Unlike inventoryArmorForRepair, the repair cost here is looked up from the
				// definition, tier, damage and maximum read at this moment.
				ArmorForgeCatalog.RepairCost repairCost = state.isValid()
					? ArmorForgeCatalog.repairCost(item.getDefinition(), state.getTier(),
						stack.func_77952_i(), stack.func_77958_k())
					: null;
				repairArmor.add(new RepairArmorEntry(slot, stack, item.getDefinition(), state, repairCost));
			}
			for (int slot = 0; slot < offhandStacks.length; slot++)
			{
				ItemStack stack = inventory.field_184439_c.get(slot);
				offhandStacks[slot] = stack;
				offhandCounts[slot] = stack.func_190926_b() ? 0 : stack.func_190916_E();
				countPaymentStack(stack, tagRequirements);
			}
			int equipped = 0;
			for (int slot = 0; slot < inventory.field_70460_b.size(); slot++)
			{
				ItemStack stack = inventory.field_70460_b.get(slot);
				if (isStoryOutfit(stack))
				{
					repairArmor.add(storyOutfitRepairEntry(ArmorForgeSlotReference.armorSlotId(slot), stack));
					continue;
				}
				if (stack.func_190926_b() || !(stack.func_77973_b() instanceof VillageArmorItem))
					continue;
				// Only village armor in the armor slots is counted; worn story outfits leave the
				// loop earlier through continue.
				equipped++;
				VillageArmorItem item = (VillageArmorItem) stack.func_77973_b();
				ArmorForgeUpgradeData.State state = ArmorForgeUpgradeData.read(stack);
				ArmorForgeCatalog.RepairCost repairCost = state.isValid()
					? ArmorForgeCatalog.repairCost(item.getDefinition(), state.getTier(),
						stack.func_77952_i(), stack.func_77958_k())
					: null;
				repairArmor.add(new RepairArmorEntry(
					ArmorForgeSlotReference.armorSlotId(slot), stack, item.getDefinition(), state, repairCost));
			}
			equippedArmorCount = equipped;
		}

		private InventoryAnalysis()
		{
			// Zero-length arrays and empty maps make every count 0 and every simulation fail,
			// while craftFailures is still a normal map, so caching works here too.
			mainStacks = new ItemStack[0];
			offhandStacks = new ItemStack[0];
			mainCounts = new int[0];
			offhandCounts = new int[0];
			inventoryStackLimit = 0;
			itemCounts = Collections.emptyMap();
			tagCounts = Collections.emptyMap();
			inventoryArmor = Collections.emptyList();
			repairArmor = Collections.emptyList();
			equippedArmorCount = 0;
		}

		private static InventoryAnalysis empty()
		{
			return new InventoryAnalysis();
		}

		private static List<ArmorForgeMaterialRequirement> uniqueTagRequirements(
			List<ArmorForgeMaterialRequirement> requirements)
		{
			if (requirements == null || requirements.isEmpty())
				return Collections.emptyList();
			List<ArmorForgeMaterialRequirement> result = new ArrayList<>();
			for (ArmorForgeMaterialRequirement requirement : requirements)
			{
				if (requirement == null
					|| requirement.getKind() != ArmorForgeMaterialRequirement.Kind.TAG)
					continue;
				boolean known = false;
				for (ArmorForgeMaterialRequirement existing : result)
				{
					if (existing.getMaterialId().equals(requirement.getMaterialId()))
					{
						known = true;
						break;
					}
				}
				if (!known)
					result.add(requirement);
			}
			return result;
		}

		/**
		 * Adds the stack to its exact item counter and to every tag counter it
		 * matches, and records when one stack counts toward more than one of
		 * them.
		 */
		private void countPaymentStack(
			ItemStack stack,
			List<ArmorForgeMaterialRequirement> tagRequirements)
		{
			if (stack == null || stack.func_190926_b())
				return;
			ResourceLocation itemId = stack.func_77973_b().getRegistryName();
			// Membership in the exact item list counts as one domain; every matching tag below
			// adds another.
			int matchingDomains = itemId != null
				&& SnapshotTagRequirementsHolder.EXACT_ITEM_IDS.contains(itemId) ? 1 : 0;
			if (itemId != null && SnapshotTagRequirementsHolder.EXACT_ITEM_IDS.contains(itemId))
				itemCounts.put(itemId, safeAdd(countOf(itemCounts, itemId), stack.func_190916_E()));
			for (ArmorForgeMaterialRequirement requirement : tagRequirements)
			{
				if (!requirement.matches(stack))
					continue;
				matchingDomains++;
				ResourceLocation tagId = requirement.getMaterialId();
				tagCounts.put(tagId, safeAdd(countOf(tagCounts, tagId), stack.func_190916_E()));
			}
			// One stack feeding two counters, such as coal that also matches a tracked tag, would
			// let a single stack appear to pay two requirements, so this is recorded.
			if (matchingDomains > 1)
				overlappingPaymentMatchers = true;
		}

		private static long countOf(Map<ResourceLocation, Long> counts, ResourceLocation id)
		{
			Long value = counts.get(id);
			return value == null ? 0L : value.longValue();
		}

		private static long safeAdd(long current, int addition)
		{
			if (addition <= 0)
				return current;
			// Saturates instead of wrapping; adding 10 to Long.MAX_VALUE - 5 gives Long.MAX_VALUE.
			return current > Long.MAX_VALUE - addition ? Long.MAX_VALUE : current + addition;
		}

		public long count(ArmorForgeMaterialRequirement requirement)
		{
			if (requirement == null)
				return 0L;
			// Any kind other than ITEM reads the tag counters, and an id that was never counted
			// reads 0.
			return requirement.getKind() == ArmorForgeMaterialRequirement.Kind.ITEM
				? countOf(itemCounts, requirement.getMaterialId())
				: countOf(tagCounts, requirement.getMaterialId());
		}

		public List<InventoryArmorEntry> getInventoryArmor()
		{
			return Collections.unmodifiableList(inventoryArmor);
		}

		public List<RepairArmorEntry> getRepairArmor()
		{
			return Collections.unmodifiableList(repairArmor);
		}

		public int getEquippedArmorCount()
		{
			return equippedArmorCount;
		}

		public Failure craftFailure(@Nullable ArmorForgeCatalog.CraftRecipe recipe)
		{
			if (recipe == null)
				return Failure.UNKNOWN_RECIPE;
			return craftFailure(recipe, recipe.createOutput());
		}

		public Failure craftFailure(
			@Nullable ArmorForgeCatalog.CraftRecipe recipe,
			@Nullable ItemStack output)
		{
			if (recipe == null)
				return Failure.UNKNOWN_RECIPE;
			if (output == null || output.func_190926_b())
				return Failure.OUTPUT_UNAVAILABLE;
			// Results are keyed by the recipe's id. They are stored only when the
			// output is a single unstackable item; any other output is checked again on every
			// call.
			Failure cached = craftFailures.get(recipe.getId());
			if (cached != null)
				return cached;
			Failure failure = craftFailure(recipe.getRequirements(), output);
			// With a count of 1 and a maximum stack size of 1, the merge pass can add nothing, so
			// the answer depends only on the debit and which main slots end up empty.
			if (output.func_190916_E() == 1 && output.func_77976_d() == 1)
				craftFailures.put(recipe.getId(), failure);
			return failure;
		}

		/** Same debit-then-insert check as planCraft, on the analysed snapshot. */
		Failure craftFailure(List<ArmorForgeMaterialRequirement> requirements, ItemStack output)
		{
			if (!validRequirements(requirements))
				return Failure.INVALID_REQUIREMENTS;
			if (output == null || output.func_190926_b())
				return Failure.OUTPUT_UNAVAILABLE;
			// Materials are checked before space, so a player missing materials sees
			// INSUFFICIENT_MATERIALS even when the inventory is also full.
			if (!hasAll(requirements))
				return Failure.INSUFFICIENT_MATERIALS;
			// Space needs its own simulation, since only a slot-by-slot debit shows which main
			// slots become empty.
			return canInsertAfterDebit(requirements, output)
				? Failure.NONE
				: Failure.INVENTORY_FULL;
		}

		public Failure upgradeFailure(@Nullable InventoryArmorEntry entry)
		{
			if (entry == null)
				return Failure.NOT_VILLAGE_ARMOR;
			// The entry's own data, durability and tier problems take precedence over the material
			// check.
			Failure intrinsic = entry.getDisabledFailure();
			if (intrinsic != Failure.NONE)
				return intrinsic;
			ArmorForgeCatalog.UpgradeCost cost = entry.getUpgradeCost();
			if (cost == null || !validRequirements(cost.getRequirements()))
				return Failure.INVALID_REQUIREMENTS;
			// No space check is needed, because an upgrade changes the piece in its own slot.
			return hasAll(cost.getRequirements()) ? Failure.NONE : Failure.INSUFFICIENT_MATERIALS;
		}

		public Failure repairFailure(@Nullable RepairArmorEntry entry)
		{
			if (entry == null)
				return Failure.NOT_VILLAGE_ARMOR;
			Failure intrinsic = entry.getDisabledFailure();
			if (intrinsic != Failure.NONE)
				return intrinsic;
			ArmorForgeCatalog.RepairCost cost = entry.getRepairCost();
			if (cost == null || !validRequirements(cost.getRequirements()))
				return Failure.INVALID_REQUIREMENTS;
			// As with upgrades, only materials are checked, since a repair keeps the piece in its
			// own slot.
			return hasAll(cost.getRequirements()) ? Failure.NONE : Failure.INSUFFICIENT_MATERIALS;
		}

		private boolean hasAll(List<ArmorForgeMaterialRequirement> requirements)
		{
			/*
			 * The counters are complete when payment matchers are disjoint and no
			 * material is required twice. Otherwise one stack could satisfy both
			 * an item and a tag requirement while only counting once, so the
			 * debit is simulated slot by slot instead.
			 */
			if (!overlappingPaymentMatchers && !hasDuplicateMaterial(requirements))
			{
				// On the fast path each requirement is compared with its counter; 8 of a tag
				// against a counter of 12 passes.
				for (ArmorForgeMaterialRequirement requirement : requirements)
					if (count(requirement) < requirement.getCount())
						return false;
				return true;
			}
			// Clones keep the analysis reusable; the frozen counts stay untouched for the next
			// question.
			int[] remainingMain = mainCounts.clone();
			int[] remainingOffhand = offhandCounts.clone();
			for (ArmorForgeMaterialRequirement requirement : requirements)
			{
				int remaining = debitSnapshot(mainStacks, remainingMain, requirement, requirement.getCount());
				remaining = debitSnapshot(offhandStacks, remainingOffhand, requirement, remaining);
				if (remaining != 0)
					return false;
			}
			return true;
		}

		private static boolean hasDuplicateMaterial(List<ArmorForgeMaterialRequirement> requirements)
		{
			for (int first = 0; first < requirements.size(); first++)
			{
				ArmorForgeMaterialRequirement left = requirements.get(first);
				for (int second = first + 1; second < requirements.size(); second++)
				{
					ArmorForgeMaterialRequirement right = requirements.get(second);
					// Two requirements with the same kind and id would each see the full counter;
					// two needs of 5 against a counter of 8 would each pass, although 10 are
					// needed in total.
					if (left.getKind() == right.getKind()
						&& left.getMaterialId().equals(right.getMaterialId()))
						return true;
				}
			}
			return false;
		}

		private boolean canInsertAfterDebit(
			List<ArmorForgeMaterialRequirement> requirements,
			ItemStack output)
		{
			int[] remainingMain = mainCounts.clone();
			int[] remainingOffhand = offhandCounts.clone();
			for (ArmorForgeMaterialRequirement requirement : requirements)
			{
				int remaining = debitSnapshot(mainStacks, remainingMain, requirement, requirement.getCount());
				remaining = debitSnapshot(offhandStacks, remainingOffhand, requirement, remaining);
				if (remaining != 0)
					return false;
			}
			int remainingOutput = output.func_190916_E();
			for (int slot = 0; slot < mainStacks.length && remainingOutput > 0; slot++)
			{
				// Slots emptied by the debit are skipped here and counted by the empty-slot pass
				// below.
				if (remainingMain[slot] <= 0)
					continue;
				ItemStack current = mainStacks[slot];
				if (current.func_77973_b() != output.func_77973_b()
					|| !ItemStack.func_77970_a(current, output))
					continue;
				int limit = Math.min(inventoryStackLimit, current.func_77976_d());
				// Each matching partial stack absorbs its free room; with a limit of 64, a stack
				// left at 60 takes 4 of an 8-item output, leaving 4.
				remainingOutput -= Math.max(0, limit - remainingMain[slot]);
			}
			int emptyLimit = Math.min(inventoryStackLimit, output.func_77976_d());
			for (int slot = 0; slot < remainingMain.length && remainingOutput > 0; slot++)
				if (remainingMain[slot] <= 0)
					remainingOutput -= emptyLimit;
			return remainingOutput <= 0;
		}

		private static int debitSnapshot(
			ItemStack[] stacks,
			int[] counts,
			ArmorForgeMaterialRequirement requirement,
			int remaining)
		{
			for (int slot = 0; slot < stacks.length && remaining > 0; slot++)
			{
				// A slot already used up by an earlier requirement, or one that does not match, is
				// skipped.
				if (counts[slot] <= 0 || !requirement.matches(stacks[slot]))
					continue;
				// With 10 still owed and a slot holding 4, the slot drops to 0 and 6 remain for
				// the next matching slot.
				int removed = Math.min(remaining, counts[slot]);
				counts[slot] -= removed;
				remaining -= removed;
			}
			return remaining;
		}
	}

	/** Sealed transaction; execution consumes it exactly once. */
	public static final class Plan
	{
		/**
		 * apply compares this by identity, so a plan commits only to the exact inventory object it
		 * was planned on.
		 */
		private final PlayerInventory inventory;
		private final Operation operation;
		private final List<ItemStack> beforeMain;
		private final List<ItemStack> beforeOffhand;
		private final List<ItemStack> beforeArmor;
		private final List<ItemStack> afterMain;
		private final List<ItemStack> afterOffhand;
		private final List<ItemStack> afterArmor;
		private final String recipeId;
		private final int slotId;
		@Nullable private final ArmorForgeTier expectedTier;
		private final ItemStack resultStack;
		/**
		 * Starts as the planning result; apply may later change it to ALREADY_APPLIED,
		 * WRONG_INVENTORY or STALE_INVENTORY.
		 */
		private Failure failure;
		/**
		 * Set by the first apply on an inventory, whether that call succeeds or not.
		 */
		private boolean attempted;

		private Plan(
			@Nullable PlayerInventory inventory,
			Operation operation,
			List<ItemStack> beforeMain,
			List<ItemStack> beforeOffhand,
			List<ItemStack> beforeArmor,
			List<ItemStack> afterMain,
			List<ItemStack> afterOffhand,
			List<ItemStack> afterArmor,
			@Nullable String recipeId,
			int slotId,
			@Nullable ArmorForgeTier expectedTier,
			@Nullable ItemStack resultStack,
			Failure failure)
		{
			this.inventory = inventory;
			this.operation = operation;
			// Each list is copied again and wrapped as unmodifiable, so later changes to the
			// caller's lists cannot reach the plan.
			this.beforeMain = immutableSnapshot(beforeMain);
			this.beforeOffhand = immutableSnapshot(beforeOffhand);
			this.beforeArmor = immutableSnapshot(beforeArmor);
			this.afterMain = immutableSnapshot(afterMain);
			this.afterOffhand = immutableSnapshot(afterOffhand);
			this.afterArmor = immutableSnapshot(afterArmor);
			this.recipeId = recipeId == null ? "" : recipeId;
			this.slotId = slotId;
			this.expectedTier = expectedTier;
			// A null result becomes the empty stack; getResultStack returns a further copy each
			// time.
			this.resultStack = resultStack == null ? ItemStack.field_190927_a : resultStack.func_77946_l();
			this.failure = failure;
		}

		private static Plan invalid(Failure failure)
		{
			// An invalid plan has no inventory and empty snapshots; a null failure is recorded as
			// INVALID_REQUIREMENTS so it never reads as success.
			return new Plan(
				null, Operation.NONE,
				Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
				"", -1, null, ItemStack.field_190927_a,
				failure == null ? Failure.INVALID_REQUIREMENTS : failure);
		}

		private static Plan valid(
			PlayerInventory inventory,
			Operation operation,
			List<ItemStack> beforeMain,
			List<ItemStack> beforeOffhand,
			List<ItemStack> beforeArmor,
			List<ItemStack> afterMain,
			List<ItemStack> afterOffhand,
			List<ItemStack> afterArmor,
			@Nullable String recipeId,
			int slotId,
			@Nullable ArmorForgeTier expectedTier,
			ItemStack resultStack)
		{
			return new Plan(
				inventory, operation,
				beforeMain, beforeOffhand, beforeArmor,
				afterMain, afterOffhand, afterArmor,
				recipeId, slotId, expectedTier, resultStack, Failure.NONE);
		}

		public boolean isValid()
		{
			// A plan stays valid only until its first apply attempt.
			return failure == Failure.NONE && !attempted;
		}

		public Failure getFailure()
		{
			return failure;
		}

		public String getFailureReason()
		{
			return failure.getDefaultMessage();
		}

		public String getFailureCode()
		{
			return failure.getCode();
		}

		public Operation getOperation()
		{
			return operation;
		}

		public String getRecipeId()
		{
			return recipeId;
		}

		public int getMainSlot()
		{
			// Crafts store -1, and armor-slot ids are negative, so both are reported as -1 here.
			return slotId >= 0 ? slotId : -1;
		}

		public int getSlotId()
		{
			return slotId;
		}

		@Nullable
		public ArmorForgeTier getExpectedTier()
		{
			return expectedTier;
		}

		public ItemStack getResultStack()
		{
			return resultStack.func_77946_l();
		}

		public boolean apply(@Nullable ServerPlayerEntity player)
		{
			// A null player returns false before the inner apply runs, so the plan is not marked
			// attempted.
			return player != null && apply(player.field_71071_by);
		}

		public boolean apply(@Nullable PlayerInventory inventory)
		{
			if (attempted)
			{
				// A repeat call overwrites even an earlier failure reason with ALREADY_APPLIED.
				failure = Failure.ALREADY_APPLIED;
				return false;
			}
			// The flag is set before any check, so a call that fails on the wrong inventory or
			// stale contents still uses up the plan.
			attempted = true;
			if (failure != Failure.NONE)
				return false;
			// A different inventory object fails even if its contents are identical.
			if (inventory == null || inventory != this.inventory)
			{
				failure = Failure.WRONG_INVENTORY;
				return false;
			}
			// All three sections must match the before copies exactly; moving a single item after
			// planning gives STALE_INVENTORY and nothing is written.
			if (!ArmorForgeTransactions.snapshotMatches(beforeMain, inventory.field_70462_a)
				|| !ArmorForgeTransactions.snapshotMatches(beforeOffhand, inventory.field_184439_c)
				|| !ArmorForgeTransactions.snapshotMatches(beforeArmor, inventory.field_70460_b))
			{
				failure = Failure.STALE_INVENTORY;
				return false;
			}

			// Writing starts only after all three sections have passed, and replaceChanged itself
			// has no failure path.
			ArmorForgeTransactions.replaceChanged(
				inventory.field_70462_a, beforeMain, afterMain,
				inPlaceIndex(ArmorForgeSlotReference.Section.MAIN));
			// The offhand never keeps a live object; changed offhand slots always receive copies.
			ArmorForgeTransactions.replaceChanged(inventory.field_184439_c, beforeOffhand, afterOffhand, -1);
			ArmorForgeTransactions.replaceChanged(
				inventory.field_70460_b, beforeArmor, afterArmor,
				inPlaceIndex(ArmorForgeSlotReference.Section.ARMOR));
			// Marks the inventory as changed after all three sections are written.
			inventory.func_70296_d();
			return true;
		}

		private int inPlaceIndex(ArmorForgeSlotReference.Section section)
		{
			// Crafts replace every changed slot with a copy; only upgrades and repairs keep the
			// live object of their planned slot.
			if (operation != Operation.UPGRADE && operation != Operation.REPAIR)
				return -1;
			ArmorForgeSlotReference reference = ArmorForgeSlotReference.decode(slotId);
			// The index is returned only for the section the slot id decodes to; the other section
			// gets -1 and keeps no objects.
			return reference != null && reference.getSection() == section ? reference.getIndex() : -1;
		}

		private static List<ItemStack> immutableSnapshot(List<ItemStack> source)
		{
			// Copies each stack, then wraps the list as unmodifiable.
			return Collections.unmodifiableList(ArmorForgeTransactions.snapshot(source));
		}
	}
}
