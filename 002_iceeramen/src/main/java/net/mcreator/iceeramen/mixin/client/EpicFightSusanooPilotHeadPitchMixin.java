/*
 * Replaces the head matrix that Epic Fight's humanoid renderer requests while setting joint
 * transforms. The matrix now comes from EpicFightSusanooPilotHeadPitch.sample, given the same
 * entity patch and partial tick. The patch's own getHeadMatrix is therefore not called from this
 * site, and require = 1 makes the mixin fail to apply if that call is absent.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.EpicFightSusanooPilotHeadPitch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@Mixin(targets = "yesman.epicfight.client.renderer.patched.entity.PHumanoidRenderer", remap = false)
public abstract class EpicFightSusanooPilotHeadPitchMixin {
    @Redirect(method = "setJointTransforms(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lyesman/epicfight/api/model/Armature;F)V", at = @At(value = "INVOKE", target = "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;getHeadMatrix(F)Lyesman/epicfight/api/utils/math/OpenMatrix4f;"), require = 1)
    private OpenMatrix4f iceeramen$clampCockpitPlayerHeadPitch(LivingEntityPatch entityPatch, float partialTicks) {
        return EpicFightSusanooPilotHeadPitch.sample(entityPatch, partialTicks);
    }
}
