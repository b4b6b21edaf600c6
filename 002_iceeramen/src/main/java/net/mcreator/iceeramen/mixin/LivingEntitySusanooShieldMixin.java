/*
 * Shows a virtual shield to a player's hand queries and keeps that virtual stack out of the real
 * hand slots. Non-player living entities pass through both hooks untouched.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponEquipmentView;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntitySusanooShieldMixin {
    @Inject(method = "getHeldItem", at = @At("HEAD"), cancellable = true)
    private void iceeramen$virtualShield(Hand hand, CallbackInfoReturnable<ItemStack> callback) {
        if (!((Object) this instanceof PlayerEntity))
            return;
        ItemStack shield = SusanooWeaponEquipmentView.shieldStack((PlayerEntity) (Object) this, hand);
        // A null view means there is no virtual shield for this hand, so the real held item is
        // returned.
        if (shield != null)
            callback.setReturnValue(shield);
    }

    @Inject(method = "setHeldItem", at = @At("HEAD"), cancellable = true)
    private void iceeramen$keepShieldVirtual(Hand hand, ItemStack result, CallbackInfo callback) {
        if (!((Object) this instanceof PlayerEntity))
            return;
        // Cancelling at the head drops the write entirely, so the hand keeps whatever it held
        // before.
        if (SusanooWeaponEquipmentView.isVirtualWeapon(result))
            callback.cancel();
    }
}
