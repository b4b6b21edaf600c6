/*
 * Wraps the item's right-click handler in a scope opened by FullHungerFoodUsePolicy for this
 * stack, so the policy can tell which stack is being used during the call. enterItemUse returns
 * the previous state, and exitItemUse restores it in a finally block, so nested uses and thrown
 * exceptions leave the earlier value intact.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.survival.FullHungerFoodUsePolicy;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.Hand;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ItemStack.class)
public abstract class ItemStackFoodUseMixin {
	@Redirect(method = "useItemRightClick",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/item/Item;onItemRightClick(Lnet/minecraft/world/World;Lnet/minecraft/entity/player/PlayerEntity;Lnet/minecraft/util/Hand;)Lnet/minecraft/util/ActionResult;"))
	private ActionResult<ItemStack> iceeramen$scopeFoodUse(
			Item item, World world, PlayerEntity player, Hand hand) {
		// Boxed, so the previous state may also be null; it is passed back unchanged.
		Boolean previous = FullHungerFoodUsePolicy.enterItemUse((ItemStack)(Object)this);
		try {
			return item.func_77659_a(world, player, hand);
		} finally {
			FullHungerFoodUsePolicy.exitItemUse(previous);
		}
	}
}
