/*
 * Routes direct position changes and movement of every entity through TailedBeastHuntArena.
 * setPosition is cancelled before it runs when isPositionAllowed rejects the target coordinates,
 * and the move vector is replaced by the result of restrictMovement. After either call returns,
 * server players are passed to recordEntry.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntArena;
import net.minecraft.entity.Entity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.vector.Vector3d;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies the tailed beast hunt arena rules to direct position changes and movement, and records arena entry. */
@Mixin(Entity.class)
public abstract class EntityTailedBeastHuntMovementMixin {

    @Inject(method = "setPosition(DDD)V", at = @At("HEAD"), cancellable = true)
    private void iceeramen$guardHuntDirectPosition(double x, double y, double z, CallbackInfo callback) {
        // Cancelling at HEAD leaves the entity where it was; a cancelled call returns before the
        // RETURN hook below, so no entry is recorded.
        if (!TailedBeastHuntArena.isPositionAllowed((Entity) (Object) this, x, y, z)) {
            callback.cancel();
        }
    }

    @Inject(method = "setPosition(DDD)V", at = @At("RETURN"))
    private void iceeramen$recordHuntDirectPosition(double x, double y, double z, CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        // The field_70173_aa > 0 check leaves out players whose field is still 0; the move hook
        // below records entry without that check.
        if (entity instanceof ServerPlayerEntity && entity.field_70173_aa > 0) {
            TailedBeastHuntArena.recordEntry((ServerPlayerEntity) entity);
        }
    }

    @ModifyVariable(method = "move(Lnet/minecraft/entity/MoverType;Lnet/minecraft/util/math/vector/Vector3d;)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Vector3d iceeramen$restrictHuntMovement(Vector3d movement, MoverType type) {
        // Runs for every entity type, not just players; the returned vector replaces the argument
        // for the rest of move.
        return TailedBeastHuntArena.restrictMovement((Entity) (Object) this, movement);
    }

    @Inject(method = "move(Lnet/minecraft/entity/MoverType;Lnet/minecraft/util/math/vector/Vector3d;)V",
            at = @At("RETURN"))
    private void iceeramen$recordHuntEntry(MoverType type, Vector3d movement, CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        if (entity instanceof ServerPlayerEntity) {
            TailedBeastHuntArena.recordEntry((ServerPlayerEntity) entity);
        }
    }
}
