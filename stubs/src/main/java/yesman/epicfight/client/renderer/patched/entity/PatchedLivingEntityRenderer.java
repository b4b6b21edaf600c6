// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer, only the members the mod calls.
package yesman.epicfight.client.renderer.patched.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.entity.LivingEntity;

import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Renders a patched living entity: poses its armature and holds the patched layers that replace vanilla layers. */
public class PatchedLivingEntityRenderer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends EntityModel<E>>
		extends PatchedEntityRenderer<E, T, LivingRenderer<E, M>> {
	protected final Map<Class<?>, PatchedLayer<E, T, M, ? extends LayerRenderer<E, M>>> patchedLayers = new LinkedHashMap<>();

	/** Replaces layers of the given vanilla class with the patched layer (a later one for the same class wins). */
	public void addPatchedLayer(Class<?> originalLayerClass, PatchedLayer<E, T, M, ? extends LayerRenderer<E, M>> patchedLayer) {
		patchedLayers.put(originalLayerClass, patchedLayer);
	}

	@Override
	public void render(E entityIn, T entitypatch, LivingRenderer<E, M> renderer, IRenderTypeBuffer buffer, MatrixStack poseStack,
			int packedLight, float partialTicks) {}

	/** Poses the patch's model and returns the armature's skinning matrices. */
	public OpenMatrix4f[] getPoseMatrices(T entitypatch, Armature armature, float partialTicks) {
		ClientAnimator animator = entitypatch.getClientAnimator();
		if (animator != null) animator.setPoseToModel(partialTicks);
		setJointTransforms(entitypatch, armature, partialTicks);
		return armature.getJointTransforms();
	}

	protected void setJointTransforms(T entitypatch, Armature armature, float partialTicks) {}

	protected void renderLayer(LivingRenderer<E, M> renderer, T entitypatch, E entityIn, OpenMatrix4f[] poses, IRenderTypeBuffer buffer,
			MatrixStack poseStack, int packedLightIn, float partialTicks) {}

	public RenderType getRenderType(E entityIn, T entitypatch, LivingRenderer<E, M> renderer, boolean isVisible,
			boolean isVisibleToPlayer, boolean isGlowing) {
		return null;
	}
}
