/*
 * Reshapes the movement vector passed to Entity.move at its start and does follow-up work once
 * move returns. The HEAD hook clears three per-entity flags, then applies the bomb lock, the Kamui
 * phasing clip, the chakra climb adjustment and, for players only, the one-block step-down, in
 * that order, each seeing the previous result. The flags record which adjustments changed the
 * vector, and the RETURN hook of the same move call reads them to finish chakra climbing and
 * step-down.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.KamuiBlockPhasing;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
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

/** Adjusts entity movement before collision and applies one-block support after collision resolves. */
@Mixin(Entity.class)
public abstract class EntityMoveMixin {

    /**
     * Set when adjustOneBlockStepDownMovement returned a different Vector3d object than it was
     * given.
     */
    @Unique
    private boolean iceeramen$smoothStepDownApplied;

    /**
     * Set when adjustChakraClimbMovement returned a different Vector3d object than it was given.
     */
    @Unique
    private boolean iceeramen$chakraClimbApplied;

    /**
     * True only when the chakra climb applied and its result is zero on every axis; passed to
     * finishChakraClimb.
     */
    @Unique
    private boolean iceeramen$chakraWallStickApplied;

    @ModifyVariable(method = "move(Lnet/minecraft/entity/MoverType;Lnet/minecraft/util/math/vector/Vector3d;)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Vector3d iceeramen$adjustSmoothStepDownMovement(Vector3d movement, MoverType type) {
        Entity entity = (Entity) (Object) this;
        // Flags are cleared on every move, so a value from an earlier call never reaches this
        // call's RETURN hook.
        iceeramen$smoothStepDownApplied = false;
        iceeramen$chakraClimbApplied = false;
        iceeramen$chakraWallStickApplied = false;

        // A bomb-locked player gets the zero vector and no other adjustment; with the flags just
        // cleared, the RETURN hook does nothing for this call.
        if (entity instanceof PlayerEntity && TailedBeastModeSystem.isBombMovementLocked((LivingEntity) entity)) {
            return Vector3d.field_186680_a;
        }

        Vector3d adjustedMovement = movement;
        if (KamuiBlockPhasing.isBlockPhasing(entity)) {
            adjustedMovement = KamuiBlockPhasing.clipAgainstUnbreakable(entity, adjustedMovement);
        }
        if (entity instanceof LivingEntity) {
            Vector3d beforeClimb = adjustedMovement;
            adjustedMovement = ChakraClimbSystem.adjustChakraClimbMovement((LivingEntity) entity, type, beforeClimb);
            // Change is judged by identity, not by value: an adjuster that returns a new vector
            // with equal components still counts as applied.
            iceeramen$chakraClimbApplied = adjustedMovement != beforeClimb;
            iceeramen$chakraWallStickApplied = iceeramen$chakraClimbApplied && isZeroMovement(adjustedMovement);
        }
        // Non-players stop here, so step-down never applies to them.
        if (!(entity instanceof PlayerEntity)) {
            return adjustedMovement;
        }

        PlayerEntity player = (PlayerEntity) entity;
        Vector3d adjusted = ShinobiSmoothMovementHandler.adjustOneBlockStepDownMovement(player, type, adjustedMovement);
        iceeramen$smoothStepDownApplied = adjusted != adjustedMovement;
        return adjusted;
    }

    @Inject(method = "move(Lnet/minecraft/entity/MoverType;Lnet/minecraft/util/math/vector/Vector3d;)V",
            at = @At("RETURN"))
    private void iceeramen$finishSmoothStepDown(MoverType type, Vector3d movement, CallbackInfo ci) {
        if (!iceeramen$smoothStepDownApplied && !iceeramen$chakraClimbApplied) {
            return;
        }
        Entity entity = (Entity) (Object) this;
        if (!(entity instanceof LivingEntity)) {
            return;
        }
        if (iceeramen$chakraClimbApplied) {
            ChakraClimbSystem.finishChakraClimb((LivingEntity) entity, iceeramen$chakraWallStickApplied);
        }
        // Chakra climb finishing has already run for any living entity; step-down finishing needs
        // both a player and its own flag.
        if (!(entity instanceof PlayerEntity) || !iceeramen$smoothStepDownApplied) {
            return;
        }

        PlayerEntity player = (PlayerEntity) entity;
        ((EntityOnGroundAccessor) entity).iceeramen$setOnGround(true);
        ShinobiSmoothMovementHandler.finishSmoothStepDown(player);
    }

    @Unique
    private static boolean isZeroMovement(Vector3d movement) {
        // A null vector counts as non-zero; for example (0, 5e-8, 0) is zero, while (0, 2e-7, 0)
        // is not.
        return movement != null
                && Math.abs(movement.field_72450_a) <= 1.0e-7D
                && Math.abs(movement.field_72448_b) <= 1.0e-7D
                && Math.abs(movement.field_72449_c) <= 1.0e-7D;
    }
}
