// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.animation.Animator, only the members the mod calls.
package yesman.epicfight.api.animation;

import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Plays animations for one entity patch. */
public abstract class Animator {
	protected final LivingEntityPatch<?> entitypatch;

	protected Animator(LivingEntityPatch<?> entitypatch) { this.entitypatch = entitypatch; }

	public abstract Pose getPose(float partialTicks);

	public abstract void playAnimation(StaticAnimation nextAnimation, float convertTimeModifier);

	/** The player of the given animation, or the main player when none plays it. */
	public abstract AnimationPlayer getPlayerFor(DynamicAnimation playingAnimation);

	/** The model-space (bind x pose) transform of the named joint, walking down from the root. */
	public static OpenMatrix4f getBindedJointTransformByName(Pose pose, Armature armature, String jointName) {
		OpenMatrix4f found = find(armature.getJointHierarcy(), pose, new OpenMatrix4f(), jointName);
		return found == null ? new OpenMatrix4f() : found;
	}

	private static OpenMatrix4f find(Joint joint, Pose pose, OpenMatrix4f parent, String jointName) {
		if (joint == null) return null;
		OpenMatrix4f transform = pose.getOrDefaultTransform(joint.getName()).getAnimationBindedMatrix(joint, parent);
		if (joint.getName().equals(jointName)) return transform;
		for (Joint sub : joint.getSubJoints()) {
			OpenMatrix4f found = find(sub, pose, transform, jointName);
			if (found != null) return found;
		}
		return null;
	}
}
