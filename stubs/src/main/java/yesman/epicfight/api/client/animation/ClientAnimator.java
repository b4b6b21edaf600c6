// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.client.animation.ClientAnimator, only the members the mod calls.
package yesman.epicfight.api.client.animation;

import java.util.HashMap;
import java.util.Map;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.LivingMotion;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** The animator of a patch: living animations by motion, a base layer, and posing the model's armature. */
public class ClientAnimator extends Animator {
	private final Map<LivingMotion, StaticAnimation> livingAnimations = new HashMap<>();
	private final Map<LivingMotion, StaticAnimation> defaultLivingAnimations = new HashMap<>();
	public final Layer baseLayer = new Layer();

	public ClientAnimator(LivingEntityPatch<?> entitypatch) { super(entitypatch); }

	public void addLivingAnimation(LivingMotion livingMotion, StaticAnimation animation) { livingAnimations.put(livingMotion, animation); }
	public StaticAnimation getLivingMotion(LivingMotion motion) { return livingAnimations.get(motion); }

	/** Remembers the current living animations as the defaults. */
	public void setCurrentMotionsAsDefault() {
		defaultLivingAnimations.clear();
		defaultLivingAnimations.putAll(livingAnimations);
	}

	public LivingEntityPatch<?> getOwner() { return entitypatch; }

	@Override
	public void playAnimation(StaticAnimation nextAnimation, float convertTimeModifier) { baseLayer.animationPlayer.setPlayAnimation(nextAnimation); }

	/** The base layer's pose at its elapsed time. */
	@Override
	public Pose getPose(float partialTicks) {
		AnimationPlayer player = baseLayer.animationPlayer;
		DynamicAnimation animation = player.getAnimation();
		return animation == null ? new Pose() : animation.getPoseByTime(entitypatch, player.getElapsedTime(), partialTicks);
	}

	@Override
	public AnimationPlayer getPlayerFor(DynamicAnimation playingAnimation) { return baseLayer.animationPlayer; }

	/** Poses the armature of the patch's client model with getPose(partialTicks). */
	public void setPoseToModel(float partialTicks) {
		ClientModel model = entitypatch.getEntityModel(ClientModels.LOGICAL_CLIENT);
		Armature armature = model == null ? null : model.getArmature();
		if (armature != null) applyPoseToJoint(armature.getJointHierarcy(), new OpenMatrix4f(), getPose(partialTicks), partialTicks);
	}

	/** Sets each joint's animated transform to parent x bind x pose transform, down the tree. */
	public void applyPoseToJoint(Joint joint, OpenMatrix4f parentTransform, Pose pose, float partialTicks) {
		OpenMatrix4f result = pose.getOrDefaultTransform(joint.getName()).getAnimationBindedMatrix(joint, parentTransform);
		joint.setAnimatedTransform(result);
		for (Joint sub : joint.getSubJoints()) applyPoseToJoint(sub, result, pose, partialTicks);
	}
}
