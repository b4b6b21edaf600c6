/*
 * Moves a shift-clicked stack from a source slot range into a crafting grid. It does this only
 * when the grid holds exactly one weapon that can still be upgraded and the stack is one of that
 * weapon's current-tier materials. tryTransfer checks the indices and asks isRequiredMaterial,
 * which tries the legendary weapon rules before the starter katana rules. mergeIntoCraftingGrid
 * then shrinks the source stack in place, and tryTransfer updates the source slot afterwards.
 */
package net.mcreator.iceeramen.systems.weapons;

import javax.annotation.Nullable;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.CraftingInventory;
import net.minecraft.inventory.container.Container;
import net.minecraft.inventory.container.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public final class WeaponUpgradeQuickMove {
	private WeaponUpgradeQuickMove() {
	}

	/**
	 * Returns null when the move does not apply (bad indices, empty slot or an unwanted item).
	 * Returns the empty stack when it applies but no grid slot took anything. Otherwise returns a
	 * copy of the stack as it was before moving.
	 */
	@Nullable
	public static ItemStack tryTransfer(Container container, CraftingInventory craftingGrid,
			@Nullable PlayerEntity player, int sourceSlotIndex, int sourceStartInclusive, int sourceEndExclusive,
			int gridStartInclusive, int gridEndExclusive) {
		// Both ranges are half-open; the grid range must be non-empty and lie inside the
		// container's slots.
		if (container == null || craftingGrid == null || sourceSlotIndex < sourceStartInclusive
				|| sourceSlotIndex >= sourceEndExclusive || sourceSlotIndex < 0
				|| sourceSlotIndex >= container.field_75151_b.size() || gridStartInclusive < 0
				|| gridEndExclusive > container.field_75151_b.size() || gridStartInclusive >= gridEndExclusive) {
			return null;
		}

		Slot sourceSlot = container.func_75139_a(sourceSlotIndex);
		if (sourceSlot == null || !sourceSlot.func_75216_d()) {
			return null;
		}

		ItemStack source = sourceSlot.func_75211_c();
		if (!isRequiredMaterial(craftingGrid, source)) {
			return null;
		}

		// Copied first because the merge shrinks source in place.
		ItemStack original = source.func_77946_l();
		if (!mergeIntoCraftingGrid(source, craftingGrid, container, gridStartInclusive, gridEndExclusive)) {
			return ItemStack.field_190927_a;
		}

		// Reached only when at least one item moved.
		if (source.func_190926_b()) {
			sourceSlot.func_75215_d(ItemStack.field_190927_a);
		} else {
			sourceSlot.func_75218_e();
		}
		sourceSlot.func_190901_a(player, source);
		return original;
	}

	public static boolean isRequiredMaterial(CraftingInventory craftingGrid, ItemStack candidate) {
		if (craftingGrid == null || candidate == null || candidate.func_190926_b()
				|| candidate.func_77973_b().getRegistryName() == null) {
			return false;
		}

		ResourceLocation candidateId = candidate.func_77973_b().getRegistryName();
		if (isRequiredLegendaryMaterial(craftingGrid, candidateId)) {
			return true;
		}
		return isRequiredStarterMaterial(craftingGrid, candidateId);
	}

	private static boolean isRequiredLegendaryMaterial(CraftingInventory craftingGrid, ResourceLocation candidateId) {
		LegendaryWeaponCrafting.Inspection inspection = LegendaryWeaponCrafting.inspect(craftingGrid);
		LegendaryWeaponRegistry.Definition definition = inspection.getDefinition();
		LegendaryWeaponProgression.State state = inspection.getState();
		// The grid must hold one weapon among valid inputs, with a known definition, a tier that
		// can still advance and materials not yet committed. The candidate must also match one of
		// that tier's requirements.
		if (!inspection.hasWeapon() || inspection.getWeaponCount() != 1 || inspection.hasInvalidInputs()
				|| definition == null || !state.getTier().hasNextTier() || state.areMaterialsCommitted()) {
			return false;
		}

		for (LegendaryWeaponRegistry.MaterialRequirement requirement : definition.getRequirements(state.getTier())) {
			if (requirement.getItemId().equals(candidateId)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isRequiredStarterMaterial(CraftingInventory craftingGrid, ResourceLocation candidateId) {
		StarterKatanaCrafting.Inspection inspection = StarterKatanaCrafting.inspect(craftingGrid);
		StarterKatanaProgression.State state = inspection.getState();
		// This is the same gate as the legendary check without the definition lookup; it uses the
		// katana tier's own requirement list.
		if (!inspection.hasKatana() || inspection.getKatanaCount() != 1 || inspection.hasInvalidInputs()
				|| !state.getTier().hasNextTier() || state.areMaterialsCommitted()) {
			return false;
		}

		for (StarterKatanaTier.MaterialRequirement requirement : state.getTier().getMaterialRequirements()) {
			if (requirement.getItemId().equals(candidateId)) {
				return true;
			}
		}
		return false;
	}

	private static boolean mergeIntoCraftingGrid(ItemStack source, CraftingInventory craftingGrid, Container container,
			int startInclusive, int endExclusive) {
		boolean moved = false;
		// The first pass runs only for stackable items and tops up grid stacks with the same item
		// and tag. Example: with a limit of 64, a target holding 60 and a source of 10, available
		// is 4, so 4 move and the source keeps 6.
		if (source.func_77985_e()) {
			for (int index = startInclusive; index < endExclusive && !source.func_190926_b(); ++index) {
				Slot targetSlot = container.func_75139_a(index);
				if (targetSlot == null || targetSlot.field_75224_c != craftingGrid) {
					continue;
				}

				ItemStack target = targetSlot.func_75211_c();
				if (target.func_190926_b() || !Container.func_195929_a(source, target)) {
					continue;
				}

				int limit = Math.min(targetSlot.func_178170_b(source), source.func_77976_d());
				int available = limit - target.func_190916_E();
				if (available <= 0) {
					continue;
				}

				int transferred = Math.min(available, source.func_190916_E());
				source.func_190918_g(transferred);
				target.func_190917_f(transferred);
				targetSlot.func_75218_e();
				moved = true;
			}
		}

		// The second pass splits up to the slot's limit off the source into each empty grid slot
		// that accepts the item. Both loops skip slots belonging to other inventories.
		for (int index = startInclusive; index < endExclusive && !source.func_190926_b(); ++index) {
			Slot targetSlot = container.func_75139_a(index);
			if (targetSlot == null || targetSlot.field_75224_c != craftingGrid || targetSlot.func_75216_d()
					|| !targetSlot.func_75214_a(source)) {
				continue;
			}

			int limit = Math.min(targetSlot.func_178170_b(source), source.func_77976_d());
			if (limit <= 0) {
				continue;
			}

			targetSlot.func_75215_d(source.func_77979_a(Math.min(limit, source.func_190916_E())));
			moved = true;
		}
		return moved;
	}
}
