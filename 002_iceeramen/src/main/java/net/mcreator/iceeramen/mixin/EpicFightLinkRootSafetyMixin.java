/*
 * Cancels Epic Fight's root-motion lookup in ActionAnimation.getCoordVector when the animation
 * passed in is a LinkAnimation with no "Root" transform sheet, returning a zero vector instead.
 * Other animations, and link animations that do carry a root track, fall through to Epic Fight's
 * normal calculation.
 */
package net.mcreator.iceeramen.mixin;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import yesman.epicfight.api.animation.TransformSheet;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.LinkAnimation;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@Mixin(targets = "yesman.epicfight.api.animation.types.ActionAnimation", remap = false)
public abstract class EpicFightLinkRootSafetyMixin
{
    /**
     * Injected at HEAD and cancellable, so setting a return value skips the original body
     * entirely.
     */
    @Inject(method =
            "getCoordVector(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                    + "Lyesman/epicfight/api/animation/types/DynamicAnimation;)"
                    + "Lyesman/epicfight/api/utils/math/Vec3f;",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void iceeramen$noRootTrackNoRootMotion(LivingEntityPatch<?> entitypatch,
            DynamicAnimation animation, CallbackInfoReturnable<Vec3f> callback)
    {
        // The cast to Object allows an instanceof test against a subtype the declared parameter
        // type would not otherwise allow.
        if ((Object) animation instanceof LinkAnimation)
        {
            Map<String, TransformSheet> transforms = animation.getTransfroms();
            // A missing map or a missing "Root" entry both mean there is no root track, so the
            // entity gets no root motion from this link.
            if (transforms == null || transforms.get("Root") == null)
                callback.setReturnValue(new Vec3f(0.0F, 0.0F, 0.0F));
        }
    }
}
