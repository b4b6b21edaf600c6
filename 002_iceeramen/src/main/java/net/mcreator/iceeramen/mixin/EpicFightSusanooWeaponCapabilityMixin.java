/*
 * Three Epic Fight lookups on a living entity patch (held-item capability, valid held stack and
 * off-hand validity) first ask EpicFightSusanooWeaponCompat for a virtual stack for the patched
 * player. A non-null stack overrides Epic Fight's answer. A null stack, or a non-player entity,
 * lets Epic Fight's own logic run.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.compat.epicfight.EpicFightSusanooWeaponCompat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

/**
 * Substitutes the Susanoo virtual weapon stack and its capability for the player's hands when one
 * is present, without changing the inventory.
 */
@Mixin(value = LivingEntityPatch.class, remap = false)
public abstract class EpicFightSusanooWeaponCapabilityMixin {

  @Inject(method = "getHoldingItemCapability", at = @At("HEAD"), cancellable = true, require = 1)
  private void iceeramen$virtualSusanooSwordCapability(final Hand hand, final CallbackInfoReturnable<CapabilityItem> callback) {
    final PlayerEntity player = iceeramen$player();
    if (player == null)
      return;

    final ItemStack virtual = EpicFightSusanooWeaponCompat.virtualStack(player, hand);
    if (virtual != null) {
      // An empty virtual stack maps to CapabilityItem.EMPTY instead of asking
      // EpicFightCapabilities for a capability.
      callback.setReturnValue(virtual.func_190926_b() ? CapabilityItem.EMPTY : EpicFightCapabilities.getItemStackCapability(virtual));
    }
  }

  @Inject(method = "getValidItemInHand", at = @At("HEAD"), cancellable = true, require = 1)
  private void iceeramen$virtualSusanooSwordStack(final Hand hand, final CallbackInfoReturnable<ItemStack> callback) {
    final PlayerEntity player = iceeramen$player();
    if (player == null)
      return;

    final ItemStack virtual = EpicFightSusanooWeaponCompat.virtualStack(player, hand);
    // The virtual stack is returned as it is, even when it is empty.
    if (virtual != null)
      callback.setReturnValue(virtual);
  }

  @Inject(method = "isOffhandItemValid", at = @At("HEAD"), cancellable = true, require = 1)
  private void iceeramen$virtualSusanooSwordOffhand(final CallbackInfoReturnable<Boolean> callback) {
    final PlayerEntity player = iceeramen$player();
    // Off-hand validity is overridden only when a virtual stack exists for the main hand; the
    // off-hand's own virtual stack is not checked here.
    if (player != null && EpicFightSusanooWeaponCompat.virtualStack(player, Hand.MAIN_HAND) != null) {
      callback.setReturnValue(EpicFightSusanooWeaponCompat.isVirtualOffhandValid(player));
    }
  }

  private PlayerEntity iceeramen$player() {
    final Entity original = ((LivingEntityPatch<?>) (Object) this).getOriginal();
    // Non-player entities give null, which makes every hook fall through to Epic Fight.
    return original instanceof PlayerEntity ? (PlayerEntity) original : null;
  }
}
