/*
 * Computes a reference frame on an entity's head from Epic Fight's server armature for positioning
 * a rider. headFrame samples the pose at a partial tick and skins the Head joint. It then pushes
 * four authored points through world to get world positions, and turns two of their differences
 * into unit vectors with normalize. Any missing Epic Fight state, or a degenerate direction,
 * yields null instead of a partial result.
 */
package net.mcreator.iceeramen.compat.epicfight;

import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.model.Model;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec4f;
import yesman.epicfight.gameasset.Models;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Optional-dependency boundary for deriving Akamaru's rider seat from Epic Fight's server armature.
 */
public final class AkamaruRidePose {

	private AkamaruRidePose() {
	}

	/**
	 * @param owner living entity with an Epic Fight patch
	 * @param partial fraction of the current tick to sample
	 * @return twelve doubles: neck position, head top position, then the normalized forward and up
	 *         vectors of the head, or null when the required Epic Fight state is absent.
	 */
	public static double[] headFrame(final LivingEntity owner, final float partial) {
		final Object raw = owner.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		if (!(raw instanceof LivingEntityPatch))
			return null;
		final LivingEntityPatch<?> patch = (LivingEntityPatch<?>) raw;
		final Animator animator = patch.getAnimator();
		final Model model = patch.getEntityModel(Models.LOGICAL_SERVER);
		if (animator == null || model == null || model.getArmature() == null)
			return null;

		final Armature armature = model.getArmature();
		final Joint head = armature.searchJointByName("Head");
		if (head == null)
			return null;
		final Pose pose = animator.getPose(partial);
		if (pose == null)
			return null;

		// Posed Head transform times the joint's inverse bind transform, so authored points in
		// model space follow the head's current animation.
		final OpenMatrix4f skinning = OpenMatrix4f.mul(Animator.getBindedJointTransformByName(pose,
				armature, "Head"), head.getInversedModelTransform(), null);
		final OpenMatrix4f heading = patch.getModelMatrix(partial);
		// Each coordinate blends the owner's previous-position field and current-position call by
		// partial, so the frame stays smooth between ticks.
		final double x = MathHelper.func_219803_d(partial, owner.field_70142_S, owner.func_226277_ct_());
		final double y = MathHelper.func_219803_d(partial, owner.field_70137_T, owner.func_226278_cu_());
		final double z = MathHelper.func_219803_d(partial, owner.field_70136_U, owner.func_226281_cx_());
		// Authored offsets are in sixteenths of a block. The neck sits at height 24 and the head
		// top at 32; ahead is 4 units toward negative z from the top, and above is 4 units higher.
		final double[] neck = world(skinning, heading, x, y, z, 0.0D, 24.0D, 0.0D);
		final double[] top = world(skinning, heading, x, y, z, 0.0D, 32.0D, 0.0D);
		final double[] ahead = world(skinning, heading, x, y, z, 0.0D, 32.0D, -4.0D);
		final double[] above = world(skinning, heading, x, y, z, 0.0D, 36.0D, 0.0D);
		// Forward and up are differences from the top point, so only their direction matters once
		// normalized.
		final double[] forward = normalize(ahead[0] - top[0], ahead[1] - top[1], ahead[2] - top[2]);
		final double[] up = normalize(above[0] - top[0], above[1] - top[1], above[2] - top[2]);
		return forward != null && up != null ? new double[] {neck[0], neck[1], neck[2], top[0],
				top[1], top[2], forward[0], forward[1], forward[2], up[0], up[1], up[2] } : null;
	}

	private static double[] world(final OpenMatrix4f skinning, final OpenMatrix4f heading, final double x,
			final double y, final double z, final double ax, final double ay, final double az) {
		// The x offset is negated on input, and x and z are subtracted on output, to move between
		// the authored axes and Epic Fight's. With identity matrices, offset (0, 24, 0) becomes
		// (0, 1.5, 0) and the result is (x, y + 1.5, z).
		Vec4f point = OpenMatrix4f.transform(skinning,
				new Vec4f((float) (-ax / 16.0D), (float) (ay / 16.0D), (float) (az / 16.0D), 1.0F), null);
		point = OpenMatrix4f.transform(heading, point, null);
		return new double[] {x - point.x, y + point.y, z - point.z};
	}

	private static double[] normalize(final double x, final double y, final double z) {
		// Example: (3, 0, 4) has length 5 and gives (0.6, 0, 0.8). Lengths at or below 1.0E-6, NaN
		// or infinity give null.
		final double length = Math.sqrt(x * x + y * y + z * z);
		return length > 1.0E-6D && Double.isFinite(length)
				? new double[] {x / length, y / length, z / length}
				: null;
	}
}
