package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import net.mcreator.iceeramen.client.render.control.CombatControlBurstPlayerLayer;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameRenderer;
import net.mcreator.iceeramen.client.render.mode.model.ModelItachiHumanoidSusanoo;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ShinobiNpcRenderer;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.gameasset.Models;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@OnlyIn(Dist.CLIENT)
public final class EpicFightPlayerModeRenderCompat {
    /**
     * Candidate joint names are tried in order. This lets armatures with different naming still
     * resolve.
     */
    private static final String[] HEAD_JOINT_NAMES = new String[]{"Head", "head", "BipedHead"};
    private static final String[] SUSANOO_BODY_JOINT_NAMES = new String[]{"Chest", "Torso", "Body"};
    private static final String[] SUSANOO_RIGHT_ARM_JOINT_NAMES = new String[]{"Arm_R", "Shoulder_R", "RightArm"};
    private static final String[] SUSANOO_LEFT_ARM_JOINT_NAMES = new String[]{"Arm_L", "Shoulder_L", "LeftArm"};
    /**
     * Reflection cache shared by all calls. Each entry is valid only while the runtime class
     * stored beside it matches.
     */
    private static Class<?> basicAttackAnimatorType;
    private static Field basicAttackBaseLayerField;
    private static Class<?> basicAttackLayerType;
    private static Field basicAttackAnimationPlayerField;
    private static Class<?> basicAttackPlayerType;
    private static Method basicAttackGetAnimationMethod;

    private static final class ShinobiNpcSharinganPatchedLayer extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, ShinobiNpcRenderer.FinalsSasukeSharinganLayer> {
        @Override
        public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entitypatch, ShinobiNpcEntity.CustomEntity entity, ShinobiNpcRenderer.FinalsSasukeSharinganLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poses, float yaw, float pitch, float partialTicks) {
            if (entity != null && entitypatch != null && originalLayer != null && originalLayer.shouldRenderEntity(entity)) {
                ClientModel model = (ClientModel)entitypatch.getEntityModel((Models) ClientModels.LOGICAL_CLIENT);
                // Without one of the listed head joints nothing is drawn, and the return comes
                // before the stack is pushed.
                Joint headJoint = EpicFightPlayerModeRenderCompat.findJointByNames(model, HEAD_JOINT_NAMES);
                if (headJoint == null) {
                    return;
                }

                // Pairs with the call in the finally block, so the stack is restored even if the
                // layer throws.
                matrixStack.func_227860_a_();
                try {
                    EpicFightPlayerModeRenderCompat.applyEpicFightTransform(matrixStack, headJoint.getAnimatedTransform());
                    originalLayer.renderEpicHeadLocal(matrixStack, buffer, packedLight, entity);
                } finally {
                    matrixStack.func_227865_b_();
                }

            }
        }
    }

    private static final class FatedBrothersSusanooPatchedLayer extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, ShinobiNpcRenderer.FatedBrothersSusanooLayer> {
        @Override
        public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entitypatch, ShinobiNpcEntity.CustomEntity entity, ShinobiNpcRenderer.FatedBrothersSusanooLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poses, float yaw, float pitch, float partialTicks) {
            // With the head or other joints missing, the pose is built from yaw, pitch and zero
            // rotations instead.
            if (entity != null && entitypatch != null && originalLayer != null && poses != null) {
                ClientModel model = (ClientModel)entitypatch.getEntityModel((Models) ClientModels.LOGICAL_CLIENT);
                ModelItachiHumanoidSusanoo.UpperBodyPose pose = EpicFightPlayerModeRenderCompat.sampleFatedBrothersSusanooPose(model, poses, yaw, pitch);
                originalLayer.renderSusanoo(matrixStack, buffer, packedLight, entity, pose);
            }
        }
    }

    private static final class EmsUchihaSusanooPatchedLayer extends PatchedLayer<ShinobiNpcEntity.CustomEntity, LivingEntityPatch<ShinobiNpcEntity.CustomEntity>, ShinobiNpcRenderer.ModelShinobiNpc, EmsUchihaSusanooLayer> {
        @Override
        public void renderLayer(LivingEntityPatch<ShinobiNpcEntity.CustomEntity> entitypatch, ShinobiNpcEntity.CustomEntity entity, EmsUchihaSusanooLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poses, float yaw, float pitch, float partialTicks) {
            if (entity != null && entitypatch != null && originalLayer != null) {
                ClientModel model = (ClientModel)entitypatch.getEntityModel((Models)ClientModels.LOGICAL_CLIENT);
                if (model == null) return;
                SusanooBipedPose pose = EpicFightSusanooPilotClientCompat.sampleLivingEntityPose(entity, entitypatch, partialTicks);
                matrixStack.func_227860_a_();
                try {
                    matrixStack.func_227861_a_(0.0, (double)EpicFightPlayerModeRenderCompat.epicCrouchLayerCompensation(entity.func_225608_bj_()), 0.0);
                    applyPlayerVanillaLayerRoot(matrixStack, model);
                    originalLayer.renderSusanoo(matrixStack, buffer, packedLight, entity, partialTicks, pose);
                } finally {
                    matrixStack.func_227865_b_();
                }

            }
        }
    }

    private static final class PlayerSusanooPatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, PlayerSusanooLayer> {
        private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

        private PlayerSusanooPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
            // A null render space is treated as world space.
            this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
        }

        @Override
        public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entitypatch, AbstractClientPlayerEntity entity, PlayerSusanooLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poses, float yaw, float pitch, float partialTicks) {
            // Nothing is drawn in first-person space. In world space the owner is skipped when
            // shouldSkipFirstPersonOwner says so, and any other space draws unconditionally.
            if (this.renderSpace != InfernoSwordFlameRenderer.RenderSpace.FIRST_PERSON && entity != null && entitypatch != null && originalLayer != null && poses != null && (this.renderSpace != InfernoSwordFlameRenderer.RenderSpace.WORLD || !EpicFightPlayerModeRenderCompat.shouldSkipFirstPersonOwner(entity))) {
                ClientModel model = (ClientModel)entitypatch.getEntityModel((Models)ClientModels.LOGICAL_CLIENT);
                ModelItachiHumanoidSusanoo.UpperBodyPose fallbackPose = originalLayer.captureVanillaPose();
                ModelItachiHumanoidSusanoo.UpperBodyPose pose = EpicFightPlayerModeRenderCompat.samplePlayerSusanooPose(model, poses, yaw, pitch, fallbackPose);
                // The grounded pose is only sampled while that view is active, and when present it
                // replaces the pose sampled above.
                SusanooBipedPose groundedPose = GroundedSusanooStageThreeView.isActive(entity)
                        ? EpicFightSusanooPilotClientCompat.sampleGroundedPlayerPose(entity, partialTicks)
                        : null;
                matrixStack.func_227860_a_();
                try {
                    // The sneak offset is applied before the layer root, so it moves along Y of
                    // the incoming frame.
                    matrixStack.func_227861_a_(0.0, (double)EpicFightPlayerModeRenderCompat.epicCrouchLayerCompensation(entity.func_225608_bj_()), 0.0);
                    applyPlayerVanillaLayerRoot(matrixStack, model);
                    if (groundedPose != null) {
                        originalLayer.renderSusanoo(matrixStack, buffer, packedLight, entity, partialTicks, groundedPose);
                    } else {
                        originalLayer.renderSusanoo(matrixStack, buffer, packedLight, entity, partialTicks, pose);
                    }
                } finally {
                    matrixStack.func_227865_b_();
                }

            }
        }
    }

    private static final class CombatControlBurstPatchedLayer extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>, PlayerModel<AbstractClientPlayerEntity>, CombatControlBurstPlayerLayer> {
        private final InfernoSwordFlameRenderer.RenderSpace renderSpace;

        private CombatControlBurstPatchedLayer(InfernoSwordFlameRenderer.RenderSpace renderSpace) {
            this.renderSpace = renderSpace == null ? InfernoSwordFlameRenderer.RenderSpace.WORLD : renderSpace;
        }

        @Override
        public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> entitypatch, AbstractClientPlayerEntity entity, CombatControlBurstPlayerLayer originalLayer, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, OpenMatrix4f[] poses, float yaw, float pitch, float partialTicks) {
            // Draws only in world space, and never when shouldSkipFirstPersonOwner says to skip
            // the owner.
            if (this.renderSpace == InfernoSwordFlameRenderer.RenderSpace.WORLD && entitypatch != null && entity != null && originalLayer != null && !EpicFightPlayerModeRenderCompat.shouldSkipFirstPersonOwner(entity)) {
                ClientModel model = (ClientModel)entitypatch.getEntityModel((Models)ClientModels.LOGICAL_CLIENT);
                if (model == null) return;
                matrixStack.func_227860_a_();
                try {
                    matrixStack.func_227861_a_(0.0, (double)EpicFightPlayerModeRenderCompat.epicCrouchLayerCompensation(entity.func_225608_bj_()), 0.0);
                    applyPlayerVanillaLayerRoot(matrixStack, model);
                    originalLayer.renderAura(matrixStack, buffer, entity, partialTicks);
                } finally {
                    matrixStack.func_227865_b_();
                }

            }
        }
    }

    /**
     * Moves the stack into the frame that vanilla-style layers draw in. Without a model, armature
     * or bind transform, only the final offset and flip are applied.
     */
    static void applyPlayerVanillaLayerRoot(MatrixStack matrixStack, ClientModel model) {
        if (matrixStack != null) {
            Joint layerRoot = model != null && model.getArmature() != null ? model.getArmature().searchJointById(7) : null;
            OpenMatrix4f rootTransform = resolveBindTransform(layerRoot);
            if (rootTransform != null) {
                // The transpose of the bind matrix is used as the rotation. The translation is
                // applied first, so the offset is measured in the frame the stack was in on entry.
                OpenMatrix4f rootRotation = OpenMatrix4f.transpose(rootTransform, (OpenMatrix4f)null);
                MathUtils.translateStack(matrixStack, rootTransform);
                MathUtils.rotateStack(matrixStack, rootRotation);
            }

            // The 0.75 lift happens before the flip, so it is upward in the pre-flip frame.
            matrixStack.func_227861_a_(0.0, (double)0.75F, 0.0);
            // Negating X and Y with Z kept is a 180 degree turn about Z, since the determinant
            // stays +1.
            matrixStack.func_227862_a_(-1.0F, -1.0F, 1.0F);
        }
    }

    /**
     * The bind pose is the inverse of the joint's inverse model transform. This gives null when
     * the joint or that matrix is missing.
     */
    static OpenMatrix4f resolveBindTransform(Joint joint) {
        return joint != null && joint.getInversedModelTransform() != null ? OpenMatrix4f.invert(joint.getInversedModelTransform(), (OpenMatrix4f)null) : null;
    }

    /**
     * Sneaking lowers the layer by 0.15; otherwise no offset.
     */
    static double epicCrouchLayerCompensation(boolean sneaking) {
        return sneaking ? -0.15 : 0.0;
    }

    /**
     * Each body part is taken whole from either the Epic Fight pose or the fallback, never mixed
     * per axis. Sampled X and Y are negated and Z is kept as is.
     */
    private static ModelItachiHumanoidSusanoo.UpperBodyPose samplePlayerSusanooPose(ClientModel model, OpenMatrix4f[] poses, float yaw, float pitch, ModelItachiHumanoidSusanoo.UpperBodyPose vanillaFallback) {
        ModelItachiHumanoidSusanoo.UpperBodyPose fallback = vanillaFallback == null ? ModelItachiHumanoidSusanoo.UpperBodyPose.identity() : vanillaFallback;
        EulerRotation body = sampleJointRotation(model, poses, SUSANOO_BODY_JOINT_NAMES);
        EulerRotation head = sampleJointRotation(model, poses, HEAD_JOINT_NAMES);
        EulerRotation rightArm = sampleJointRotation(model, poses, SUSANOO_RIGHT_ARM_JOINT_NAMES);
        EulerRotation leftArm = sampleJointRotation(model, poses, SUSANOO_LEFT_ARM_JOINT_NAMES);
        boolean sampledBody = body != null;
        boolean sampledHead = head != null;
        boolean sampledRightArm = rightArm != null;
        boolean sampledLeftArm = leftArm != null;
        // The head fallback comes from the yaw and pitch arguments in degrees rather than from the
        // vanilla pose; only head Z uses the vanilla value.
        float fallbackHeadX = pitch * ((float)Math.PI / 180F);
        float fallbackHeadY = yaw * ((float)Math.PI / 180F);
        return ModelItachiHumanoidSusanoo.UpperBodyPose.of(resolveEpicSusanooAxis(sampledBody, sampledBody ? body.x : 0.0F, fallback.bodyX, true), resolveEpicSusanooAxis(sampledBody, sampledBody ? body.y : 0.0F, fallback.bodyY, true), resolveEpicSusanooAxis(sampledBody, sampledBody ? body.z : 0.0F, fallback.bodyZ, false), resolvePlayerSusanooHeadPitch(sampledHead, sampledHead ? head.x : 0.0F, fallbackHeadX), resolvePlayerSusanooHeadYaw(sampledHead, sampledHead ? head.y : 0.0F, fallbackHeadY), resolveEpicSusanooAxis(sampledHead, sampledHead ? head.z : 0.0F, fallback.headZ, false), resolveEpicSusanooAxis(sampledRightArm, sampledRightArm ? rightArm.x : 0.0F, fallback.rightArmX, true), resolveEpicSusanooAxis(sampledRightArm, sampledRightArm ? rightArm.y : 0.0F, fallback.rightArmY, true), resolveEpicSusanooAxis(sampledRightArm, sampledRightArm ? rightArm.z : 0.0F, fallback.rightArmZ, false), resolveEpicSusanooAxis(sampledLeftArm, sampledLeftArm ? leftArm.x : 0.0F, fallback.leftArmX, true), resolveEpicSusanooAxis(sampledLeftArm, sampledLeftArm ? leftArm.y : 0.0F, fallback.leftArmY, true), resolveEpicSusanooAxis(sampledLeftArm, sampledLeftArm ? leftArm.z : 0.0F, fallback.leftArmZ, false));
    }

    /**
     * Returns the fallback untouched, or the sampled value with its sign flipped when the inverted
     * flag is set.
     */
    static float resolveEpicSusanooAxis(boolean sampledFromEpic, float epicValue, float vanillaFallback, boolean invertEpicAxis) {
        if (!sampledFromEpic) {
            return vanillaFallback;
        } else {
            return invertEpicAxis ? -epicValue : epicValue;
        }
    }

    /**
     * The extra negation undoes the inversion for sampled values, so those pass through unchanged.
     * A fallback is negated instead, so a yaw of 90 degrees gives -1.5708.
     */
    static float resolvePlayerSusanooHeadYaw(boolean sampledFromEpic, float epicHeadYaw, float fallbackHeadYaw) {
        return -resolveEpicSusanooAxis(sampledFromEpic, epicHeadYaw, fallbackHeadYaw, true);
    }

    static float resolvePlayerSusanooHeadPitch(boolean sampledFromEpic, float epicHeadPitch, float fallbackHeadPitch) {
        return -resolveEpicSusanooAxis(sampledFromEpic, epicHeadPitch, fallbackHeadPitch, true);
    }

    /**
     * Unlike the player path, no axis is inverted. A missing head uses pitch and yaw converted to
     * radians, and any other missing part becomes zero rotation.
     */
    private static ModelItachiHumanoidSusanoo.UpperBodyPose sampleFatedBrothersSusanooPose(ClientModel model, OpenMatrix4f[] poses, float yaw, float pitch) {
        EulerRotation body = sampleJointRotation(model, poses, SUSANOO_BODY_JOINT_NAMES);
        EulerRotation head = sampleJointRotation(model, poses, HEAD_JOINT_NAMES);
        EulerRotation rightArm = sampleJointRotation(model, poses, SUSANOO_RIGHT_ARM_JOINT_NAMES);
        EulerRotation leftArm = sampleJointRotation(model, poses, SUSANOO_LEFT_ARM_JOINT_NAMES);
        if (head == null) {
            head = new EulerRotation(pitch * ((float)Math.PI / 180F), yaw * ((float)Math.PI / 180F), 0.0F);
        }

        body = body == null ? EulerRotation.ZERO : body;
        rightArm = rightArm == null ? EulerRotation.ZERO : rightArm;
        leftArm = leftArm == null ? EulerRotation.ZERO : leftArm;
        return ModelItachiHumanoidSusanoo.UpperBodyPose.of(body.x, body.y, body.z, head.x, head.y, head.z, rightArm.x, rightArm.y, rightArm.z, leftArm.x, leftArm.y, leftArm.z);
    }

    /**
     * The joint id indexes straight into the pose array. An id outside it, a null entry, or a null
     * quaternion gives null so the caller falls back.
     */
    private static EulerRotation sampleJointRotation(ClientModel model, OpenMatrix4f[] poses, String[] jointNames) {
        Joint joint = findJointByNames(model, jointNames);
        if (joint == null) {
            return null;
        } else if (poses == null) {
            return null;
        } else {
            int jointId = joint.getId();
            if (jointId >= 0 && jointId < poses.length && poses[jointId] != null) {
                Quaternion rotation = poses[jointId].toQuaternion();
                return rotation == null ? null : quaternionToModelEuler(rotation);
            } else {
                return null;
            }
        }
    }

    /**
     * Converts the quaternion to X/Y/Z angles in radians, in that order. The first angle is taken
     * with atan2 about X, the second with a clamped asin, and the third with atan2 about Z. For a
     * 90 degree turn about X (x = w ≈ 0.7071) the first term is atan2(1, 0) = π/2 and the others
     * are 0.
     */
    private static EulerRotation quaternionToModelEuler(Quaternion rotation) {
        double x = rotation.func_195889_a();
        double y = rotation.func_195891_b();
        double z = rotation.func_195893_c();
        double w = rotation.func_195894_d();
        double length = Math.sqrt(x * x + y * y + z * z + w * w);
        // A near-zero quaternion cannot be normalised without dividing by almost nothing, so it
        // maps to no rotation.
        if (length < 1.0E-8) {
            return EulerRotation.ZERO;
        }
        x /= length;
        y /= length;
        z /= length;
        w /= length;
        double sinRoll = 2.0 * (w * x + y * z);
        double cosRoll = 1.0 - 2.0 * (x * x + y * y);
        double sinPitch = 2.0 * (w * y - z * x);
        double sinYaw = 2.0 * (w * z + x * y);
        double cosYaw = 1.0 - 2.0 * (y * y + z * z);
        float pitch = (float)Math.atan2(sinRoll, cosRoll);
        // Rounding after normalising can push the sine a hair past ±1, and asin would then return
        // NaN. The clamp stops that.
        float yaw = (float)Math.asin(Math.max(-1.0, Math.min(1.0, sinPitch)));
        float roll = (float)Math.atan2(sinYaw, cosYaw);
        return new EulerRotation(pitch, yaw, roll);
    }

    /**
     * Immutable triple of angles in radians. ZERO is shared and stands for no rotation.
     */
    private static final class EulerRotation {
        private static final EulerRotation ZERO = new EulerRotation(0.0F, 0.0F, 0.0F);
        private final float x;
        private final float y;
        private final float z;

        private EulerRotation(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Any failure at any step of the reflective walk, including a missing field or method, reports
     * false rather than throwing into rendering.
     */
    private static boolean isEpicFightBasicAttackActive(LivingEntityPatch<?> entitypatch) {
        if (entitypatch != null && entitypatch.getEntityState() != null && entitypatch.getEntityState().attacking()) {
            try {
                Object clientAnimator = entitypatch.getClientAnimator();
                if (clientAnimator == null) {
                    return false;
                } else {
                    // The cached members belong to one runtime class each. When the animator class
                    // changes, every member below it is dropped so a stale Field or Method is
                    // never used on a different type.
                    if (basicAttackAnimatorType != clientAnimator.getClass()) {
                        basicAttackAnimatorType = clientAnimator.getClass();
                        basicAttackBaseLayerField = findRuntimeField(basicAttackAnimatorType, "baseLayer");
                        basicAttackLayerType = null;
                        basicAttackAnimationPlayerField = null;
                        basicAttackPlayerType = null;
                        basicAttackGetAnimationMethod = null;
                    }

                    Object baseLayer = basicAttackBaseLayerField.get(clientAnimator);
                    if (baseLayer == null) {
                        return false;
                    } else {
                        if (basicAttackLayerType != baseLayer.getClass()) {
                            basicAttackLayerType = baseLayer.getClass();
                            basicAttackAnimationPlayerField = findRuntimeField(basicAttackLayerType, "animationPlayer");
                            basicAttackPlayerType = null;
                            basicAttackGetAnimationMethod = null;
                        }

                        Object animationPlayer = basicAttackAnimationPlayerField.get(baseLayer);
                        if (animationPlayer == null) {
                            return false;
                        } else {
                            if (basicAttackPlayerType != animationPlayer.getClass()) {
                                basicAttackPlayerType = animationPlayer.getClass();
                                basicAttackGetAnimationMethod = basicAttackPlayerType.getMethod("getAnimation");
                            }

                            Object runtimeAnimation = basicAttackGetAnimationMethod.invoke(animationPlayer);
                            if (!(runtimeAnimation instanceof DynamicAnimation)) {
                                return false;
                            } else {
                                DynamicAnimation animation = (DynamicAnimation)runtimeAnimation;
                                DynamicAnimation realAnimation = animation.getRealAnimation();
                                return realAnimation instanceof StaticAnimation && ((StaticAnimation)realAnimation).isBasicAttackAnimation();
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Public fields are tried first, inherited ones included. Otherwise the hierarchy is searched
     * for a declared field, which is made accessible. The original exception is rethrown if none
     * is found.
     */
    private static Field findRuntimeField(Class<?> owner, String name) throws NoSuchFieldException {
        try {
            return owner.getField(name);
        } catch (NoSuchFieldException publicMissing) {
            Class<?> current = owner;

            // Fall back to non-public fields declared anywhere up the hierarchy
            while(current != null) {
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                    current = current.getSuperclass();
                }
            }

            throw publicMissing;
        }
    }

}
