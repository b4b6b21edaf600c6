/*
 * Brackets ItemStack.hitEntity with LegendaryWeaponKillTracker.beginHit at its head and endHit at
 * its return, so the tracker sees this stack, target and attacker for the span of the hit. RETURN
 * injections fire only at normal returns, so endHit is not reached if hitEntity throws.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.weapons.LegendaryWeaponKillTracker;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStack.class)
public abstract class ItemStackLegendaryWeaponHitMixin {
	@Inject(method = "hitEntity", at = @At("HEAD"))
	private void iceeramen$beginLegendaryWeaponHit(
			LivingEntity target, PlayerEntity attacker, CallbackInfo callback) {
		LegendaryWeaponKillTracker.beginHit((ItemStack)(Object)this, target, attacker);
	}

	@Inject(method = "hitEntity", at = @At("RETURN"))
	private void iceeramen$endLegendaryWeaponHit(
			LivingEntity target, PlayerEntity attacker, CallbackInfo callback) {
		LegendaryWeaponKillTracker.endHit((ItemStack)(Object)this, target, attacker);
	}
}
