/*
 * Brackets every call of the player attack method with FrogKumiteSystem begin and end calls, so
 * whatever that system tracks is scoped to a single vanilla punch.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.FrogKumiteSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerEntity.class)
public abstract class PlayerEntityFrogKumiteCooldownMixin {

	@Inject(method = "attackTargetEntityWithCurrentItem", at = @At("HEAD"))
	private void iceeramen$beginPunch(final Entity target, final CallbackInfo callback) {
		FrogKumiteSystem.beginVanillaPunch((PlayerEntity) (Object) this);
	}

	/**
	 * Runs at each normal return of the attack method. An exception thrown from inside the attack
	 * skips it.
	 */
	@Inject(method = "attackTargetEntityWithCurrentItem", at = @At("RETURN"))
	private void iceeramen$endPunch(final Entity target, final CallbackInfo callback) {
		FrogKumiteSystem.endVanillaPunch((PlayerEntity) (Object) this);
	}
}
