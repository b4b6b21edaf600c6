// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.client.renderer.patched.entity.PHumanoidRenderer, only the members the mod calls.
package yesman.epicfight.client.renderer.patched.entity;

import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.LivingEntity;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** The patched renderer of humanoids: the head joint also follows the patch's head matrix. */
public class PHumanoidRenderer<E extends LivingEntity, T extends LivingEntityPatch<E>, M extends BipedModel<E>>
		extends PatchedLivingEntityRenderer<E, T, M> {
	@Override
	protected void setJointTransforms(T entitypatch, Armature armature, float partialTicks) {
		Joint head = armature.searchJointByName("Head");
		if (head != null) head.getAnimatedTransform().mulFront(entitypatch.getHeadMatrix(partialTicks));
	}
}
