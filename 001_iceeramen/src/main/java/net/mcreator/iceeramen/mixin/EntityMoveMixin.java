/*
 * Adjusts every Entity.move call in two stages: at the head it rewrites the movement vector, first
 * through the chakra climb system for living entities and then through the one-block step-down
 * smoothing for players. At the return it calls the finish hooks for whichever stage changed the
 * vector. Three per-entity flags carry the result from the head hook to the return hook, and they
 * are reset at the start of each move, so each return sees only the current call.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.movement.ShinobiSmoothMovementHandler;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Vector3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityMoveMixin {
    /**
     * Set in the head hook and read in the return hook of the same move call.
     */
    @Unique
    private boolean iceeramen$smoothStepDownApplied;
    @Unique
    private boolean iceeramen$chakraClimbApplied;
    @Unique
    private boolean iceeramen$chakraWallStickApplied;

    @ModifyVariable(method = "move(Lnet/minecraft/entity/MoverType;Lnet/minecraft/util/math/vector/Vector3d;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Vector3d iceeramen$adjustSmoothStepDownMovement(Vector3d movement, MoverType type) {
        Entity entity = (Entity) (Object) this;
        // Clears the results of the previous move before anything else, so a stale flag can never
        // trigger a finish hook.
        iceeramen$smoothStepDownApplied = false;
        iceeramen$chakraClimbApplied = false;
        iceeramen$chakraWallStickApplied = false;

        Vector3d adjusted = movement;
        if (entity instanceof LivingEntity) {
            adjusted = ChakraClimbSystem.adjustChakraClimbMovement((LivingEntity) entity, type, movement);
            // A change is detected by reference: the climb system returning the same object means
            // no adjustment, while a new vector counts as applied even if its values are equal.
            iceeramen$chakraClimbApplied = adjusted != movement;
            iceeramen$chakraWallStickApplied = iceeramen$chakraClimbApplied && isZeroMovement(adjusted);
        }

        if (!(entity instanceof PlayerEntity)) {
            return adjusted;
        }

        PlayerEntity player = (PlayerEntity) entity;
        // Step-down smoothing works on the vector after the climb adjustment, not on the original
        // movement.
        Vector3d stepped = ShinobiSmoothMovementHandler.adjustOneBlockStepDownMovement(player, type, adjusted);
        iceeramen$smoothStepDownApplied = stepped != adjusted;
        return stepped;
    }

    @Inject(method = "move(Lnet/minecraft/entity/MoverType;Lnet/minecraft/util/math/vector/Vector3d;)V", at = @At("RETURN"))
    private void iceeramen$finishSmoothStepDown(MoverType type, Vector3d movement, CallbackInfo ci) {
        if (!iceeramen$smoothStepDownApplied && !iceeramen$chakraClimbApplied) {
            return;
        }
        Entity entity = (Entity) (Object) this;
        if (!(entity instanceof LivingEntity)) {
            return;
        }

        // The climb finish runs for any living entity, before the player-only step-down handling.
        if (iceeramen$chakraClimbApplied) {
            ChakraClimbSystem.finishChakraClimb((LivingEntity) entity, iceeramen$chakraWallStickApplied);
        }
        if (!(entity instanceof PlayerEntity) || !iceeramen$smoothStepDownApplied) {
            return;
        }

        PlayerEntity player = (PlayerEntity) entity;
        // The smoothed step down ends on the lower block, so mark the player as grounded.
        ((EntityOnGroundAccessor) entity).iceeramen$setOnGround(true);
        ShinobiSmoothMovementHandler.finishSmoothStepDown(player);
    }

    @Unique
    private static boolean isZeroMovement(Vector3d movement) {
        return movement != null && Math.abs(movement.field_72450_a) <= 1.0E-7D
                && Math.abs(movement.field_72448_b) <= 1.0E-7D
                && Math.abs(movement.field_72449_c) <= 1.0E-7D;
    }
}
