/*
 * Forces the projectile method func_230298_a_ to return false before any vanilla logic runs, when
 * dungeon isolation is active and DungeonIsolation.canInteract rejects this projectile paired with
 * the candidate target.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.minecraft.entity.Entity;
import net.minecraft.entity.projectile.ProjectileEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps a projectile from hitting entities it may not interact with under dungeon isolation.
 */
@Mixin(ProjectileEntity.class)
public abstract class DungeonIsolationProjectileMixin {

    @Inject(method = "func_230298_a_", at = @At("HEAD"), cancellable = true)
    private void iceeramen$skipOtherInstances(Entity target, CallbackInfoReturnable<Boolean> callback) {
        // isActive is checked first, so canInteract is only called while isolation is active;
        // otherwise the vanilla method runs unchanged.
        if (DungeonIsolation.isActive() && !DungeonIsolation.canInteract((Entity) (Object) this, target))
            callback.setReturnValue(false);
    }
}
