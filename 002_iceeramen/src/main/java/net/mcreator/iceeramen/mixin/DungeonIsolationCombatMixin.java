/*
 * Applies dungeon isolation to entity physics. applyEntityCollision is cancelled at its start
 * while isolation is active and canInteract rejects this entity and the other, so neither one is
 * pushed. Every setMotion argument first passes through filterMotion, even when isolation is
 * inactive, and its result is the motion the entity actually receives.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Vector3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class DungeonIsolationCombatMixin {
	@Inject(method = "applyEntityCollision", at = @At("HEAD"), cancellable = true)
	private void iceeramen$noCrossInstancePush(Entity other, CallbackInfo callback) {
		if (DungeonIsolation.isActive() && !DungeonIsolation.canInteract((Entity) (Object) this, other)) {
			callback.cancel();
		}
	}

	@ModifyVariable(method = "setMotion(Lnet/minecraft/util/math/vector/Vector3d;)V",
			at = @At("HEAD"), argsOnly = true)
	private Vector3d iceeramen$noCrossInstanceMotion(Vector3d motion) {
		return DungeonIsolation.filterMotion((Entity) (Object) this, motion);
	}
}
