/*
 * Lets VirtualCompanionGuard veto container clicks before Container.slotClick runs. The guard
 * receives the container, slot id, button, click type and player. When it returns true, setting
 * the return value cancels the whole click and the caller gets ItemStack.field_190927_a without
 * slotClick's body running. Otherwise slotClick proceeds unchanged.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.weapons.VirtualCompanionGuard;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.container.ClickType;
import net.minecraft.inventory.container.Container;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Container.class)
public abstract class ContainerVirtualCompanionClickMixin {
	@Inject(method = "slotClick", at = @At("HEAD"), cancellable = true)
	private void iceeramen$keepVirtualCompanionInOffhand(int slotId, int button, ClickType clickType,
			PlayerEntity player, CallbackInfoReturnable<ItemStack> callback) {
		if (VirtualCompanionGuard.blocksContainerClick((Container) (Object) this, slotId, button, clickType, player)) {
			callback.setReturnValue(ItemStack.field_190927_a);
		}
	}
}
