/*
 * Runs after every completed Entity.setBoundingBox and passes the entity itself to
 * WideEntitySearch. The new box argument is not forwarded, so the search reads the placement from
 * the entity.
 */
package net.mcreator.iceeramen.mixin;

import net.mcreator.iceeramen.systems.jutsu.WideEntitySearch;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bounds setter hook that notifies {@link WideEntitySearch} whenever an
 * entity's bounding box has been replaced.
 */
@Mixin(Entity.class)
public abstract class EntityWideSearchIndexMixin {

    /**
     * TAIL placement means the new box is already stored when WideEntitySearch is notified.
     */
    @Inject(method = "setBoundingBox(Lnet/minecraft/util/math/AxisAlignedBB;)V",
            at = @At("TAIL"))
    private void iceeramen$indexFarReachingBox(AxisAlignedBB bounds, CallbackInfo ci) {
        WideEntitySearch.onPlacementChanged((Entity) (Object) this);
    }
}
