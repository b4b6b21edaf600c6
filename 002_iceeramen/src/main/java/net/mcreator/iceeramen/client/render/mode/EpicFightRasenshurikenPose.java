package net.mcreator.iceeramen.client.render.mode;

import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenFirstPersonFraming;
import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPoseClientView;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenController;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenPoseMath;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Blends the Rasenshuriken hold pose from {@link RasenshurikenController} into the Epic Fight player pose.
 */
public final class EpicFightRasenshurikenPose {
    // true only while sampleFirstPerson runs
    private static boolean firstPersonSampling;

    private EpicFightRasenshurikenPose() {}

    /**
     * Samples the animator with {@link #firstPersonSampling} set, so the first-person framing offset is applied.
     */
    public static void sampleFirstPerson(ClientAnimator animator, float partialTicks) {
        // The previous value is restored in finally, so nested calls and exceptions from the
        // animator leave the flag as it was.
        boolean previous = firstPersonSampling;
        firstPersonSampling = true;
        try {
            animator.setPoseToModel(partialTicks);
        } finally {
            firstPersonSampling = previous;
        }
    }

    public static Pose apply(LivingEntityPatch<?> entityPatch, Pose pose, float partialTicks) {
        // The mode comes from the flag, so a call made while sampleFirstPerson is running gets the
        // first-person framing offset.
        return apply(entityPatch, pose, partialTicks, firstPersonSampling);
    }

    /**
     * Always applies the first-person framing offset.
     */
    public static Pose applyFirstPerson(LivingEntityPatch<?> entityPatch, Pose pose, float partialTicks) {
        return apply(entityPatch, pose, partialTicks, true);
    }

    /**
     * Returns a copy of {@code pose} with the shoulder, arm and hand blended toward the hold pose,
     * or {@code pose} itself when nothing is to be applied.
     */
    private static Pose apply(LivingEntityPatch<?> entityPatch, Pose pose, float partialTicks,
            boolean firstPerson) {
        // Non-player hosts, a null patch and an active HUD preview get the incoming pose back
        // unchanged.
        if (entityPatch == null || !(entityPatch.getOriginal() instanceof PlayerEntity)
                || IceeHudPreviewRenderContext.isActive())
            return pose;
        LivingEntity host = (LivingEntity) entityPatch.getOriginal();
        // The hold pose is also left out while the host is pinned or its Epic Fight state reports
        // hurt, knock-down or inaction.
        if (!host.func_70089_S() || host.func_70608_bn()
                || TsukuyomiPinnedPoseClientView.isPinned(host)
                || entityPatch.getEntityState() != null
                        && (entityPatch.getEntityState().hurt()
                                || entityPatch.getEntityState().knockDown()
                                || entityPatch.getEntityState().inaction()))
            return pose;
        RasenshurikenController controller = RasenshurikenController.findAnimating(host);
        if (controller == null)
            return pose;
        float fade = controller.recoveryAge(partialTicks);
        // Once the technique is no longer held, phase and age are fixed at 6 and 4, which leaves
        // the recovery fade as the only input to the weight that still changes.
        int phase = controller.held() ? controller.phase() : 6;
        float age = controller.held() ? controller.age(partialTicks) : 4.0f;
        float blend = (float) RasenshurikenPoseMath.weight(phase, age, fade);
        // A weight of zero or less returns the original pose and allocates nothing.
        if (blend <= 0.0f)
            return pose;

        // Blending writes only into this new Pose, never into the caller's pose.
        Pose blended = new Pose();
        pose.getJointTransformData().forEach((name, transform) -> blended.putJointData(name, transform.copy()));
        float raise = RasenshurikenPoseMath.shoulder(phase, age);
        Joint root = ((ClientModel) entityPatch.getEntityModel(ClientModels.LOGICAL_CLIENT)).getArmature()
                .getJointHierarcy();
        // the framing offset is only used for first-person sampling
        Vector3d modelOffset = firstPerson
                ? RasenshurikenFirstPersonFraming.offset(phase, age)
                : Vector3d.field_186680_a;
        // The result is ignored, so if the armature has no Shoulder_L the shoulder is left as
        // animated and the arm and hand are still rotated.
        placeShoulder(root, new OpenMatrix4f(), blended, raise, blend, modelOffset);
        // left arm rotation: arm pitch, then inward yaw, then the shoulder lift around Z
        Quaternion q = Vector3f.field_229179_b_.func_229187_a_(-RasenshurikenPoseMath.arm(phase, age));
        q.func_195890_a(Vector3f.field_229181_d_.func_229187_a_(-RasenshurikenPoseMath.inward(phase, age)));
        q.func_195890_a(Vector3f.field_229183_f_.func_229187_a_(raise));
        rotate(blended, "Arm_L", q, blend);
        // The hand only bends about X, with the same sign convention as the arm pitch.
        rotate(blended, "Hand_L",
                Vector3f.field_229179_b_.func_229187_a_(-RasenshurikenPoseMath.elbow(phase, age)), blend);
        return blended;
    }

    /**
     * Walks the joint tree down to Shoulder_L and blends it toward its bind orientation raised by
     * {@code shoulderX}, keeping the animated shoulder position plus {@code modelOffset}.
     * Returns true once the shoulder has been found.
     */
    private static boolean placeShoulder(Joint joint, OpenMatrix4f parent, Pose pose, float shoulderX,
            float blend, Vector3d modelOffset) {
        if ("Shoulder_L".equals(joint.getName())) {
            // This is the shoulder's bind frame under the animated parent, used below to turn a
            // model-space target back into a local transform.
            OpenMatrix4f bindFrame = OpenMatrix4f.mul(parent, joint.getLocalTrasnform(), null);
            // The target orientation is the shoulder's model-space bind transform, rotated by
            // -shoulderX about X.
            OpenMatrix4f targetBind = OpenMatrix4f.mul(OpenMatrix4f.invert(joint.getInversedModelTransform(), null),
                    OpenMatrix4f.fromQuaternion(Vector3f.field_229179_b_.func_229187_a_(-shoulderX)), null);
            OpenMatrix4f attached = pose.getOrDefaultTransform(joint.getName()).getAnimationBindedMatrix(joint, parent);
            // Only the orientation is replaced. The translation stays at the animated shoulder
            // position, shifted by the framing offset.
            targetBind.m30 = attached.m30 + (float) modelOffset.field_72450_a;
            targetBind.m31 = attached.m31 + (float) modelOffset.field_72448_b;
            targetBind.m32 = attached.m32 + (float) modelOffset.field_72449_c;
            // Expressing the target relative to the bind frame gives the local transform that the
            // pose stores.
            OpenMatrix4f localOffset = OpenMatrix4f.mul(OpenMatrix4f.invert(bindFrame, null), targetBind, null);
            pose.putJointData("Shoulder_L", JointTransform.interpolate(pose.getOrDefaultTransform("Shoulder_L"),
                    JointTransform.fromMatrixNoScale(localOffset), blend));
            return true;
        }
        // Children are placed against this joint's animated matrix, so the search keeps the full
        // animated chain above the shoulder.
        OpenMatrix4f jointRest = pose.getOrDefaultTransform(joint.getName()).getAnimationBindedMatrix(joint, parent);
        for (Joint child : joint.getSubJoints())
            if (placeShoulder(child, jointRest, pose, shoulderX, blend, modelOffset))
                return true;
        return false;
    }

    /** Keeps the joint's translation and blends its rotation toward {@code target}. */
    private static void rotate(Pose pose, String joint, Quaternion target, float blend) {
        JointTransform current = pose.getOrDefaultTransform(joint);
        // Translation is kept and only the rotation moves: blend 0 keeps the current rotation and
        // blend 1 gives the target.
        JointTransform result = JointTransform.translationRotation(current.translation(), target);
        pose.putJointData(joint, JointTransform.interpolate(current, result, blend));
    }
}
