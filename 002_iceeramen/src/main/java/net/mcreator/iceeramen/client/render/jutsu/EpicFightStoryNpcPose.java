/*
 * Rewrites an Epic Fight pose for a story NPC, or for a player in a story pose, from a float rig
 * sampled each frame. It copies the animated pose, leans the upper body, then swings the arms and,
 * in the extended pose, the legs. apply screens the input and falls back to the original pose on
 * missing data or any RuntimeException. compose builds hip and upper-body matrices, and arm and
 * leg turn angles into target model-space matrices. Rig converts each target into a local joint
 * transform, blends it in by weight and recomputes every model matrix, so a parent joint must be
 * solved before its children.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.StoryNpcLimbRig;
import net.mcreator.iceeramen.systems.jutsu.TayuyaKitMath;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class EpicFightStoryNpcPose {
	/**
	 * Sign applied to rig[1]: a rig value of 10 becomes a -10 degree rotation about X.
	 */
	private static final float LEAN_FORWARD = -1.0F;
	/**
	 * Multiplier of 1 on the swing angles, so they pass through unchanged.
	 */
	private static final float SWING_FORWARD = 1.0F;
	private static final Vec3f X_AXIS = new Vec3f(1.0F, 0.0F, 0.0F);
	private static final Vec3f Z_AXIS = new Vec3f(0.0F, 0.0F, 1.0F);
	private static final Vec3f Y_AXIS = new Vec3f(0.0F, 1.0F, 0.0F);

	private EpicFightStoryNpcPose() {
	}

	/**
	 * The original pose is returned for null inputs, a non-living original, a player not in story
	 * pose, a null rig, rig[0] at or below 0.001, or a failed func_70089_S check.
	 */
	public static Pose apply(LivingEntityPatch<?> patch, Pose original, float partialTicks) {
		if (patch == null || original == null || !(patch.getOriginal() instanceof LivingEntity)) {
			return original;
		}
		if (patch.getOriginal() instanceof PlayerEntity && !StoryNpcPoseClientState.isPlayerStoryPose((LivingEntity) patch.getOriginal())) {
			return original;
		}
		LivingEntity owner = (LivingEntity) patch.getOriginal();
		float[] rig = StoryNpcPoseClientState.sample(owner, partialTicks);
		if (rig == null || rig[0] <= 0.001F || !owner.func_70089_S()) {
			return original;
		}
		try {
			return compose(patch, original, rig);
		} catch (RuntimeException ignored) {
			return original;
		}
	}

	private static Pose compose(LivingEntityPatch<?> patch, Pose original, float[] rig) {
		Armature armature = ((ClientModel) patch.getEntityModel(ClientModels.LOGICAL_CLIENT)).getArmature();
		Joint root = armature == null ? null : armature.getJointHierarcy();
		// Without an armature or root joint there is nothing to solve against.
		if (root == null) {
			return original;
		}

		Pose pose = new Pose();
		// Each transform is copied so that edits never touch the original, which the bail-out
		// paths still return.
		original.getJointTransformData().forEach((jointName, transform) -> pose.putJointData(jointName, transform.copy()));

		// Clamps the blend weight: 1.4 becomes 1 and -0.2 becomes 0.
		float weight = Math.max(0.0F, Math.min(1.0F, rig[0]));
		float lean = rig[1] * LEAN_FORWARD;
		float abduct = rig[2]; // splay angle
		float flex = rig[3] * SWING_FORWARD;
		float elbow = rig[4] * SWING_FORWARD;
		// Builds model-space matrices for the copied pose once, before any joint changes.
		Rig live = new Rig(root, pose);

		Joint torso = armature.searchJointByName("Torso");
		OpenMatrix4f rootBind = bind(root);
		OpenMatrix4f torsoBind = torso == null ? null : bind(torso);
		// Give up before the first solve, never after, so a pose can't half-apply.
		if (rootBind == null || torsoBind == null || live.animated(root) == null) {
			return original;
		}
		Vec3f liveRoot = live.animated(root).toTranslationVector();
		Vec3f bindRoot = rootBind.toTranslationVector();

		// The hips follow the animated root and drop by rig[25] only in the extended pose; the
		// upper body then leans about the Torso pivot on top of the hips.
		boolean extended = StoryNpcLimbRig.extended(rig);
		float drop = extended ? rig[25] : 0.0F;
		// Offset of the animated root from its bind position, lowered by drop on Y. For example,
		// live y 1.0, bind y 0.9 and drop 0.3 give a Y translation of -0.2.
		OpenMatrix4f hips = OpenMatrix4f.createTranslation(liveRoot.x - bindRoot.x,
				liveRoot.y - bindRoot.y - drop, liveRoot.z - bindRoot.z);
		// Upper-body frame: the lean rotation about the Torso bind position, carried along with
		// the hips.
		OpenMatrix4f upper = OpenMatrix4f.mul(hips,
				aboutPivot(torsoBind.toTranslationVector(), OpenMatrix4f.createRotatorDeg(lean, X_AXIS)), null);
		// Spine and shoulders inherit the lean; the head is left to the animation.
		for (String jointName : new String[]{"Torso", "Chest", "Shoulder_R", "Shoulder_L"}) {
			Joint joint = armature.searchJointByName(jointName);
			OpenMatrix4f bind = joint == null ? null : bind(joint);
			if (bind != null) {
				// The target is the joint's bind matrix moved rigidly by the upper frame; joints
				// that are absent are skipped.
				live.solve(joint, OpenMatrix4f.mul(upper, bind, null), weight);
			}
		}

		// With a left-arm rig, the left arm takes its own values from rig[7] to rig[9] and each
		// arm gets a yaw. The extended pose reads rig[13] to rig[24] for both arms and legs.
		// Otherwise the left arm mirrors the right arm with side negated.
		if (TayuyaKitMath.hasLeftArm(rig)) {
			// Per-arm yaw from the sampled rig, negated for the left arm.
			float rightYaw = TayuyaKitMath.yaw(rig, 1);
			float leftYaw = -TayuyaKitMath.yaw(rig, -1);
			arm(live, armature, upper, "Arm_R", "Hand_R", abduct, flex, rightYaw, elbow, weight);
			arm(live, armature, upper, "Arm_L", "Hand_L", -rig[7], rig[8] * SWING_FORWARD, leftYaw, rig[9] * SWING_FORWARD, weight);
		} else if (extended) {
			// These calls use the overload without yaw, so no Y rotation is applied.
			arm(live, armature, upper, "Arm_R", "Hand_R", rig[14], rig[13] * SWING_FORWARD, rig[15] * SWING_FORWARD, weight);
			arm(live, armature, upper, "Arm_L", "Hand_L", -rig[17], rig[16] * SWING_FORWARD, rig[18] * SWING_FORWARD, weight);
			// Knee values are negated before the shin bend.
			leg(live, armature, hips, "Thigh_R", "Leg_R", rig[20], rig[19] * SWING_FORWARD, -rig[21] * SWING_FORWARD, weight);
			leg(live, armature, hips, "Thigh_L", "Leg_L", -rig[23], rig[22] * SWING_FORWARD, -rig[24] * SWING_FORWARD, weight);
		} else {
			arm(live, armature, upper, "Arm_R", "Hand_R", abduct, flex, elbow, weight);
			// Right-only poses keep the left arm exactly where the animation put it.
			if (!StoryNpcPoseClientState.rightOnly(rig)) {
				arm(live, armature, upper, "Arm_L", "Hand_L", -abduct, flex, elbow, weight);
			}
		}
		// Returned even if some limb joints were missing, because those joints keep their copied
		// transforms.
		return pose;
	}

	// Swings the thigh about its bind pivot (side about Z, forward about X) on top of the hips,
	// then bends the shin about X at the knee.
	private static void leg(Rig live, Armature armature, OpenMatrix4f hips, String upperName, String lowerName,
									  float hipSide, float hipForward, float kneeFlex, float weight) {
		Joint upperJoint = armature.searchJointByName(upperName);
		OpenMatrix4f upperBind = upperJoint == null ? null : bind(upperJoint);
		if (upperBind == null) {
			return;
		}
		// Rz(hipSide)·Rx(hipForward), so the forward swing is applied before the sideways splay.
		OpenMatrix4f rotation = OpenMatrix4f.mul(OpenMatrix4f.createRotatorDeg(hipSide, Z_AXIS),
				OpenMatrix4f.createRotatorDeg(hipForward, X_AXIS), null);
		// The thigh follows the hips rather than the upper frame, so the torso lean does not tilt
		// the legs.
		OpenMatrix4f upperAnimated = OpenMatrix4f.mul(hips, aboutPivot(upperBind.toTranslationVector(), rotation), null);
		live.solve(upperJoint, OpenMatrix4f.mul(upperAnimated, upperBind, null), weight);

		Joint lowerJoint = armature.searchJointByName(lowerName);
		OpenMatrix4f lowerBind = lowerJoint == null ? null : bind(lowerJoint);
		if (lowerBind == null) {
			return;
		}
		OpenMatrix4f lowerTransform = aboutPivot(lowerBind.toTranslationVector(), OpenMatrix4f.createRotatorDeg(kneeFlex, X_AXIS));
		// The shin target builds on the thigh's full target rather than its weighted result.
		OpenMatrix4f lowerAnimated = OpenMatrix4f.mul(upperAnimated, lowerTransform, null);
		live.solve(lowerJoint, OpenMatrix4f.mul(lowerAnimated, lowerBind, null), weight);
	}

	/**
	 * Passes forwardYaw 0, which skips the Y rotation in the full overload.
	 */
	private static void arm(Rig live, Armature armature, OpenMatrix4f upper, String upperName, String lowerName,
							float side, float forward, float elbowFlex, float weight) {
		arm(live, armature, upper, upperName, lowerName, side, forward, 0, elbowFlex, weight);
	}

	/**
	 * Rotates the upper arm about its bind pivot by Rz(side) · Ry(forwardYaw) · Rx(forward) on top
	 * of the leaning upper body, then bends the hand about X at the elbow.
	 */
	private static void arm(Rig live, Armature armature, OpenMatrix4f upper, String upperName, String lowerName,
			float side, float forward, float forwardYaw, float elbowFlex, float weight) {
		Joint upperJoint = armature.searchJointByName(upperName);
		OpenMatrix4f upperBind = upperJoint == null ? null : bind(upperJoint);
		if (upperBind == null) {
			return;
		}
		OpenMatrix4f xRotation = OpenMatrix4f.createRotatorDeg(forward, X_AXIS);
		// When forwardYaw is nonzero the swing becomes Ry·Rx; a zero yaw leaves the plain X
		// rotation.
		if (forwardYaw != 0.0F) {
			xRotation = OpenMatrix4f.mul(OpenMatrix4f.createRotatorDeg(forwardYaw, Y_AXIS), xRotation, null);
		}
		OpenMatrix4f rotation = OpenMatrix4f.mul(
				OpenMatrix4f.createRotatorDeg(side, Z_AXIS), xRotation, null);
		// The upper arm pivots at its bind position inside the leaning upper frame.
		OpenMatrix4f upperAnimated = OpenMatrix4f.mul(upper, aboutPivot(upperBind.toTranslationVector(), rotation), null);
		live.solve(upperJoint, OpenMatrix4f.mul(upperAnimated, upperBind, null), weight);

		Joint lowerJoint = armature.searchJointByName(lowerName);
		OpenMatrix4f lowerBind = lowerJoint == null ? null : bind(lowerJoint);
		if (lowerBind == null) {
			return;
		}
		OpenMatrix4f lowerTransform = aboutPivot(lowerBind.toTranslationVector(), OpenMatrix4f.createRotatorDeg(elbowFlex, X_AXIS));
		// The elbow bend builds on the upper arm's full target, as it does for legs.
		OpenMatrix4f lowerAnimated = OpenMatrix4f.mul(upperAnimated, lowerTransform, null);
		live.solve(lowerJoint, OpenMatrix4f.mul(lowerAnimated, lowerBind, null), weight);
	}

	/**
	 * Holds each joint's model-space matrix and its parent, keyed by joint name, and rebuilds both
	 * from the pose after every solve.
	 */
	private static final class Rig {
		private final Joint root;
		private final Pose pose;
		private final Map<String, OpenMatrix4f> animated = new HashMap<>();
		private final Map<String, Joint> parents = new HashMap<>();

		Rig(Joint root, Pose pose) {
			this.root = root;
			this.pose = pose;
			refresh();
		}

		@Nullable
		OpenMatrix4f animated(Joint joint) {
			return animated.get(joint.getName());
		}

		/**
		 * The origin is the parent's model matrix times the joint's local transform. The local
		 * transform is origin⁻¹·target, with the inverse of the joint's renderer transform removed
		 * on the right when it exists. A root joint, or one with no recorded parent, uses the
		 * identity matrix as its parent.
		 */
		void solve(Joint joint, OpenMatrix4f targetAnimated, float weight) {
			Joint parent = parents.get(joint.getName());
			OpenMatrix4f parentAnimated = parent == null ? null : animated.get(parent.getName());
			if (parentAnimated == null) {
				parentAnimated = new OpenMatrix4f();
			}
			OpenMatrix4f origin = OpenMatrix4f.mul(parentAnimated, joint.getLocalTrasnform(), null);
			OpenMatrix4f local = OpenMatrix4f.mul(OpenMatrix4f.invert(origin, null), targetAnimated, null);
			OpenMatrix4f rendererTransform = joint.getAnimatedTransform();
			if (rendererTransform != null) {
				OpenMatrix4f inverse = OpenMatrix4f.invert(rendererTransform, null);
				if (inverse != null) {
					local = OpenMatrix4f.mul(local, inverse, null);
				}
			}
			JointTransform solved = JointTransform.fromMatrixNoScale(local);
			JointTransform current = pose.getOrDefaultTransform(joint.getName());
			// A weight of 0.999 or more writes the solved value directly; lower weights
			// interpolate from the current transform, so 0.5 lands halfway.
			pose.putJointData(joint.getName(), weight >= 0.999F ? solved : JointTransform.interpolate(current, solved, weight));
			// Rebuilding after each solve lets a later child, such as Hand_R after Arm_R, see its
			// parent's new matrix; each solve therefore costs a full tree walk.
			refresh();
		}

		private void refresh() {
			animated.clear();
			parents.clear();
			walk(root, null, new OpenMatrix4f());
		}

		private void walk(Joint joint, @Nullable Joint parent, OpenMatrix4f parentAnimated) {
			// Combines the pose transform (or the default when the joint has none) with the
			// parent's matrix, then recurses into each child.
			OpenMatrix4f jointAnimated = pose.getOrDefaultTransform(joint.getName()).getAnimationBindedMatrix(joint, parentAnimated);
			animated.put(joint.getName(), jointAnimated);
			if (parent != null) {
				parents.put(joint.getName(), parent);
			}
			for (Joint child : joint.getSubJoints()) {
				walk(child, joint, jointAnimated);
			}
		}
	}

	/**
	 * The bind model matrix is the inverse of the stored inverse model transform; null makes
	 * callers skip that joint.
	 */
	@Nullable
	private static OpenMatrix4f bind(Joint joint) {
		OpenMatrix4f inverse = joint.getInversedModelTransform();
		return inverse == null ? null : OpenMatrix4f.invert(inverse, null);
	}

	/**
	 * T(p)·R·T(-p) rotates about p, so a point at p stays fixed and every other point turns around
	 * it.
	 */
	private static OpenMatrix4f aboutPivot(Vec3f pivot, OpenMatrix4f rotation) {
		OpenMatrix4f to = OpenMatrix4f.createTranslation(pivot.x, pivot.y, pivot.z);
		OpenMatrix4f back = OpenMatrix4f.createTranslation(-pivot.x, -pivot.y, -pivot.z);
		return OpenMatrix4f.mul(OpenMatrix4f.mul(to, rotation, null), back, null);
	}
}
