/*
 * After vanilla travel finishes, this hook forces onGround to true for a player whose Shinobi
 * smooth step-down is reported as fresh, and then calls finishSmoothStepDown. Setting the ground
 * flag depends on the EntityOnGroundAccessor mixin also applying to LivingEntity.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.movement.ShinobiSmoothMovementHandler;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Vector3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityTravelMixin {
	// Only a fresh Shinobi smooth step-down may force grounding. Injecting at
	// vanilla travel's return point keeps normal airborne handling before this.
	@Inject(method = "travel", at = @At("RETURN"))
	private void iceeramen$keepFreshSmoothStepDownGrounded(Vector3d travelVector, CallbackInfo ci) {
		LivingEntity entity = (LivingEntity)(Object)this;
		// Non-player entities, and players without a fresh transition, keep whatever ground state
		// vanilla computed.
		if (entity instanceof PlayerEntity
				&& ShinobiSmoothMovementHandler.isFreshSmoothStepDownTransition((PlayerEntity)entity)) {
			((EntityOnGroundAccessor)entity).iceeramen$setOnGround(true);
			ShinobiSmoothMovementHandler.finishSmoothStepDown((PlayerEntity)entity);
		}
	}
}
