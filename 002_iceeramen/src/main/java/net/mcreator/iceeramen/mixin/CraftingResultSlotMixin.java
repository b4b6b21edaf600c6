/*
 * Changes how CraftingResultSlot finishes a craft when ExactCountCraftingSupport builds a
 * transaction for the matched recipe, the crafting grid and the output. Both onCrafting and onTake
 * first look up the recipe and its plan. If the plan applies to the grid, the mixin runs the
 * crafting callbacks itself and cancels the original body. The onCrafting path sets a flag so that
 * the next onTake on this slot skips a second plan and only refreshes and syncs. When no recipe
 * matches or the plan does not apply, both methods fall through to the original behaviour.
 */
package net.mcreator.iceeramen.mixin;

import java.util.Optional;

import net.mcreator.iceeramen.systems.weapons.ExactCountCraftingSupport;
import net.mcreator.iceeramen.systems.weapons.ExactCraftingTransaction;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.CraftingInventory;
import net.minecraft.inventory.container.CraftingResultSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.ICraftingRecipe;
import net.minecraft.item.crafting.IRecipeType;
import net.minecraftforge.fml.hooks.BasicEventHooks;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CraftingResultSlot.class)
public abstract class CraftingResultSlotMixin {
	@Shadow(aliases = "field_75239_a")
	@Final
	private CraftingInventory field_75239_a;

	@Shadow(aliases = "field_75238_b")
	@Final
	private PlayerEntity field_75238_b;

	@Shadow(aliases = "field_75237_g")
	private int field_75237_g;

	@Unique
	private boolean iceeramen$shiftTakeAlreadyHandled;

	@Inject(method = "onCrafting(Lnet/minecraft/item/ItemStack;I)V", at = @At("HEAD"), cancellable = true)
	private void iceeramen$deferShiftCraftingCallback(ItemStack output, int amount, CallbackInfo callback) {
		ExactCraftingTransaction plan = iceeramen$getMatchingUpgradePlan(output);
		if (plan == null)
			return;
		if (!plan.apply(this.field_75239_a))
			return;

		// Adds amount to the counter before finishCrafting reads it. For example, amount 4 with a
		// counter of 0 makes finishCrafting pass 4 and then reset the counter to 0.
		this.field_75237_g += amount;
		this.iceeramen$shiftTakeAlreadyHandled = true;
		iceeramen$finishCrafting(output);
		callback.cancel();
	}

	@Inject(method = "onTake", at = @At("HEAD"), cancellable = true)
	private void iceeramen$takeExactCountUpgrade(PlayerEntity player, ItemStack output,
			CallbackInfoReturnable<ItemStack> callback) {
		if (this.iceeramen$shiftTakeAlreadyHandled) {
			this.iceeramen$shiftTakeAlreadyHandled = false;
			iceeramen$refreshResultAfterShiftTake();
			callback.setReturnValue(output);
			return;
		}
		if (player == null || player.field_70170_p == null)
			return;
		ExactCraftingTransaction plan = iceeramen$getMatchingUpgradePlan(output);
		if (plan == null)
			return;
		if (!plan.apply(this.field_75239_a))
			return;

		iceeramen$finishCrafting(output);
		iceeramen$syncAuthoritativeSlots();
		callback.setReturnValue(output);
	}

	@Unique
	private ExactCraftingTransaction iceeramen$getMatchingUpgradePlan(ItemStack output) {
		if (this.field_75238_b == null || this.field_75238_b.field_70170_p == null)
			return null;
		Optional<ICraftingRecipe> recipe = this.field_75238_b.field_70170_p.func_199532_z()
				.func_215371_a(IRecipeType.field_222149_a, this.field_75239_a, this.field_75238_b.field_70170_p);
		if (!recipe.isPresent())
			return null;
		return ExactCountCraftingSupport.createMatchingTransaction(recipe.get(), this.field_75239_a, output);
	}

	@Unique
	private void iceeramen$finishCrafting(ItemStack output) {
		// A counter of 0, as in onTake with no prior onCrafting, skips func_77980_a and the Forge
		// crafting event. The counter is reset in every case.
		if (this.field_75237_g > 0) {
			output.func_77980_a(this.field_75238_b.field_70170_p, this.field_75238_b, this.field_75237_g);
			BasicEventHooks.firePlayerCraftingEvent(this.field_75238_b, output, this.field_75239_a);
		}
		this.field_75237_g = 0;
	}

	@Unique
	private void iceeramen$refreshResultAfterShiftTake() {
		this.field_75239_a.func_70299_a(0, this.field_75239_a.func_70301_a(0));
		iceeramen$syncAuthoritativeSlots();
	}

	@Unique
	private void iceeramen$syncAuthoritativeSlots() {
		// Returns without syncing when the player, its field_70170_p or its field_71070_bA is
		// null, or when field_72995_K is set.
		if (this.field_75238_b == null || this.field_75238_b.field_70170_p == null
				|| this.field_75238_b.field_70170_p.field_72995_K || this.field_75238_b.field_71070_bA == null)
			return;
		this.field_75238_b.field_71070_bA.func_75142_b();
	}
}
