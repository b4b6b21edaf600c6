/*
 * Maps an anchor point attached to the Chest joint of an entity's Epic Fight server armature into
 * world space. worldMuzzle fetches the patch, model, animator and Chest joint, returning null if
 * any is missing. It builds the joint's skinning matrix from the pose at partial 1.0 and adds the
 * transformed anchor to the vector from owner.func_213303_ch().
 */
package net.mcreator.iceeramen.compat.epicfight;

import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.model.Model;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec4f;
import yesman.epicfight.gameasset.Models;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Optional-dependency boundary for deriving world-space points relative to the Chest joint of
 * Epic Fight's server armature.
 */
public final class AsuraServerPose {

	private AsuraServerPose() {
	}

	/**
	 * anchor must hold at least three values, read as x, y and z in block units, with no division
	 * by 16.
	 */
	public static Vector3d worldMuzzle(final LivingEntity owner, final double[] anchor) {
		final Object raw = owner.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		if (!(raw instanceof LivingEntityPatch))
			return null;
		final LivingEntityPatch<?> patch = (LivingEntityPatch<?>) raw;
		final Model model = patch.getEntityModel(Models.LOGICAL_SERVER);
		final Animator animator = patch.getAnimator();
		if (model == null || model.getArmature() == null || animator == null)
			return null;
		final Armature armature = model.getArmature();
		final Joint chest = armature.searchJointByName("Chest");
		if (chest == null)
			return null;
		final OpenMatrix4f posed = Animator.getBindedJointTransformByName(animator.getPose(1.0f),
				armature, "Chest");
		final OpenMatrix4f skinning = OpenMatrix4f.mul(posed, chest.getInversedModelTransform(), null);
		return owner.func_213303_ch()
				.func_178787_e(transformAnchor(anchor, skinning, patch.getModelMatrix(1.0f)));
	}

	/**
	 * Negates x and z both before and after the two transforms, so with identity matrices anchor
	 * (1, 2, 3) comes back as (1, 2, 3).
	 */
	public static Vector3d transformAnchor(final double[] anchor, final OpenMatrix4f skinning,
			final OpenMatrix4f heading) {
		Vec4f point = OpenMatrix4f.transform(skinning,
				new Vec4f((float) -anchor[0], (float) anchor[1], (float) -anchor[2], 1.0f), null);
		point = OpenMatrix4f.transform(heading, point, null);
		return new Vector3d(-point.x, point.y, -point.z);
	}
}
