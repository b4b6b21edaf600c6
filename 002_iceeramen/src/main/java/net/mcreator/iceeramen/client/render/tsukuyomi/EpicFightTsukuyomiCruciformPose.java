/*
 * Builds a fixed pose for an Epic Fight armature as an array of joint matrices indexed by joint
 * id. create starts every joint at the identity matrix. It then overwrites the joints named in
 * each arm chain with a single rotation of ±90 degrees about the Z axis, pivoting at that arm's
 * bind-space position, and the joints in each leg chain with a single sideways translation. Joints
 * that the armature lacks, or whose id falls outside the array, keep the identity matrix.
 */
package net.mcreator.iceeramen.client.render.tsukuyomi;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;

/**
 * Rigid Tsukuyomi pose for Epic Fight's humanoid skeleton.
 *
 * <p>Every joint of an arm or leg chain receives the same rigid transform, so
 * each limb moves as one connected piece.</p>
 */
public final class EpicFightTsukuyomiCruciformPose {
    /**
     * Every name in a chain gets the same matrix. A name that searchJointByName cannot find is
     * skipped rather than failing.
     */
    private static final String[] RIGHT_ARM_CHAIN = {"Arm_R", "Hand_R", "Tool_R", "Elbow_R"};
    private static final String[] LEFT_ARM_CHAIN = {"Arm_L", "Hand_L", "Tool_L", "Elbow_L"};
    private static final String[] RIGHT_LEG_CHAIN = {"Thigh_R", "Leg_R", "Knee_R"};
    private static final String[] LEFT_LEG_CHAIN = {"Thigh_L", "Leg_L", "Knee_L"};
    /** Sideways shift applied to each leg chain. */
    static final float LEG_INSET = 0.065625F;

    private EpicFightTsukuyomiCruciformPose() {
    }

    /**
     * The result always has getJointNumber() entries, or none when the armature is null, so
     * callers can index it by joint id.
     */
    public static OpenMatrix4f[] create(Armature armature) {
        final int jointCount = armature == null ? 0 : armature.getJointNumber();
        final OpenMatrix4f[] matrices = identityPose(jointCount);
        if (armature == null || jointCount <= 0) {
            return matrices;
        }

        // The right arm turns +90 degrees and the left arm -90 degrees about its own shoulder
        // pivot. The legs are not rotated; they only move by ±LEG_INSET on X, right leg negative
        // and left leg positive.
        applyRigidArm(matrices, armature, "Arm_R", 90.0F, RIGHT_ARM_CHAIN);
        applyRigidArm(matrices, armature, "Arm_L", -90.0F, LEFT_ARM_CHAIN);
        applyRigidTransform(matrices, armature,
                OpenMatrix4f.createTranslation(-LEG_INSET, 0.0F, 0.0F), RIGHT_LEG_CHAIN);
        applyRigidTransform(matrices, armature,
                OpenMatrix4f.createTranslation(LEG_INSET, 0.0F, 0.0F), LEFT_LEG_CHAIN);
        return matrices;
    }

    private static void applyRigidArm(OpenMatrix4f[] matrices, Armature armature,
            String pivotJointName, float degrees, String[] jointNames) {
        final Joint pivotJoint = armature.searchJointByName(pivotJointName);
        final Vec3f pivot = bindSpacePivot(pivotJoint);
        // If the pivot joint or its inverse transform is absent, the whole arm chain stays at
        // identity instead of rotating about the origin.
        if (pivot == null) {
            return;
        }
        final OpenMatrix4f rigidRotation = rotationAboutZ(pivot, degrees);
        applyRigidTransform(matrices, armature, rigidRotation, jointNames);
    }

    private static void applyRigidTransform(OpenMatrix4f[] matrices, Armature armature,
            OpenMatrix4f transform, String[] jointNames) {
        if (armature == null || transform == null || jointNames == null) {
            return;
        }
        for (String jointName : jointNames) {
            final Joint joint = armature.searchJointByName(jointName);
            // This bounds check keeps a joint id that does not fit the array from throwing; that
            // joint is simply left unposed.
            if (joint != null && joint.getId() >= 0 && joint.getId() < matrices.length) {
                // Each joint gets its own matrix instance, so a later change to one entry cannot
                // leak into the other joints of the chain.
                matrices[joint.getId()] = new OpenMatrix4f(transform);
            }
        }
    }

    /**
     * Returns the joint's bind-pose position, or null when it cannot be worked out. The inverse
     * model transform is inverted back to the bind transform, and its translation part is taken.
     */
    static Vec3f bindSpacePivot(Joint joint) {
        if (joint == null || joint.getInversedModelTransform() == null) {
            return null;
        }
        final OpenMatrix4f bindTransform = OpenMatrix4f.invert(joint.getInversedModelTransform(), null);
        return bindTransform == null ? null : bindTransform.toTranslationVector();
    }

    static OpenMatrix4f rotationAboutZ(Vec3f pivot, float degrees) {
        // A null pivot or a NaN or infinite angle yields a plain identity matrix, so the chain is
        // left unrotated.
        if (pivot == null || !Float.isFinite(degrees)) {
            return new OpenMatrix4f();
        }
        final float radians = (float) Math.toRadians(degrees);
        final float cosine = (float) Math.cos(radians);
        final float sine = (float) Math.sin(radians);
        final OpenMatrix4f matrix = new OpenMatrix4f();
        // Rotation about the Z axis, with a translation that keeps the pivot in place.
        matrix.m00 = cosine;
        matrix.m01 = sine;
        matrix.m10 = -sine;
        matrix.m11 = cosine;
        // The translation is the pivot minus the rotated pivot, so the pivot maps onto itself. For
        // example, at 90 degrees (cosine ≈ 0, sine 1) with pivot (1, 2), m30 = 1 + 2 = 3 and m31 =
        // 2 - 1 = 1.
        matrix.m30 = pivot.x - cosine * pivot.x + sine * pivot.y;
        matrix.m31 = pivot.y - sine * pivot.x - cosine * pivot.y;
        return matrix;
    }

    private static OpenMatrix4f[] identityPose(int jointCount) {
        // Math.max turns a negative joint count into an empty array instead of a
        // NegativeArraySizeException.
        final OpenMatrix4f[] matrices = new OpenMatrix4f[Math.max(0, jointCount)];
        for (int index = 0; index < matrices.length; index++) {
            matrices[index] = new OpenMatrix4f();
        }
        return matrices;
    }
}
