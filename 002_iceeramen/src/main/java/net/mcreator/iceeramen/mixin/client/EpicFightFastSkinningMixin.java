/*
 * The fast skinning path receives every draw argument and the pose array unchanged. Only a true
 * result from tryDraw cancels Epic Fight's own method, so a false result leaves the original draw
 * in place. @Pseudo marks the target as possibly absent, and remap = false keeps Epic Fight's
 * member names as written.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.mode.EpicFightFastSkinning;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.utils.math.OpenMatrix4f;

/**
 * Replaces Epic Fight's animated model draw whenever the fast skinning path
 * handles it.
 */
@Pseudo
@Mixin(targets = "yesman.epicfight.api.client.model.ClientModel", remap = false)
public abstract class EpicFightFastSkinningMixin {
	@Inject(method = "drawAnimatedModel", at = @At("HEAD"), cancellable = true, remap = false)
	private void iceeramen$fastSkinning(MatrixStack poseStack, IVertexBuilder builder, int packedLight, float red,
			float green, float blue, float alpha, int overlay, OpenMatrix4f[] poses, CallbackInfo callback) {
		// Returning false must mean nothing was drawn, or the model would be drawn twice.
		if (EpicFightFastSkinning.tryDraw((ClientModel) (Object) this, poseStack, builder, packedLight, red, green,
				blue, alpha, overlay, poses))
			callback.cancel();
	}
}
