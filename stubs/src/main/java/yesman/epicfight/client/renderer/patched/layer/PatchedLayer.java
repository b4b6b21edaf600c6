// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.client.renderer.patched.layer.PatchedLayer, only the members the mod calls.
package yesman.epicfight.client.renderer.patched.layer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.entity.LivingEntity;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Draws, with the armature's pose, what a vanilla layer of class O draws. */
public abstract class PatchedLayer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends EntityModel<E>, O extends LayerRenderer<E, M>> {
	public abstract void renderLayer(T entitypatch, E entityliving, O originalRenderer, MatrixStack matrixStackIn, IRenderTypeBuffer buffer,
			int packedLightIn, OpenMatrix4f[] poses, float netYawHead, float pitchHead, float partialTicks);
}
