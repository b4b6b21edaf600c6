/*
 * Changes how Epic Fight's patched living renderer draws Tsukuyomi-pinned entities and Susanoo
 * cockpit pilots. Inside renderLayer, it filters the feature layers and pins all four yaw reads
 * and the pitch call for pinned entities. Inside render, it decides which pose matrices the model
 * uses. The cockpit-pilot path samples a separate living-motion pose on the shared armature. That
 * path snapshots every joint's animated transform first and writes the copies back in a finally
 * block, so the armature keeps Epic Fight's own pose afterwards. Each redirect has require = 1, so
 * the mixin fails to apply if any target cannot be found.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.client.render.mode.EpicFightSusanooPilotHeadPitch;
import net.mcreator.iceeramen.client.render.mode.GroundedSusanooStageThreeView;
import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.mcreator.iceeramen.client.render.tsukuyomi.EpicFightTsukuyomiCruciformPose;
import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPlayerRenderPolicy;
import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPoseClientView;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.client.animation.ClientAnimator;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.entity.PatchedLivingEntityRenderer;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Adjusts Epic Fight's patched living renderer: filters layers and pins yaw/pitch for Tsukuyomi
 * victims, and swaps melee poses of Susanoo cockpit pilots for their living-motion pose.
 */
@Mixin(value = PatchedLivingEntityRenderer.class, remap = false)
public abstract class EpicFightSusanooPilotPoseMixin {
    /**
     * Full descriptor of renderLayer, used by the six redirects below. Its arguments are the
     * renderer, entity patch, entity, pose matrices, buffer source, matrix stack, an int light
     * value and the float partial ticks, and it returns void.
     */
    private static final String RENDER_LAYER = "renderLayer(Lnet/minecraft/client/renderer/entity/LivingRenderer;"
            + "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lnet/minecraft/entity/LivingEntity;"
            + "[Lyesman/epicfight/api/utils/math/OpenMatrix4f;Lnet/minecraft/client/renderer/IRenderTypeBuffer;"
            + "Lcom/mojang/blaze3d/matrix/MatrixStack;IF)V";

    /**
     * Replaces only the first List.forEach call (ordinal 0) in renderLayer. The handler gets the
     * list and the consumer first, then the arguments of renderLayer itself, which supplies the
     * entity the policy checks. An empty list, or a list where every layer is rejected, sends
     * nothing to the consumer.
     */
    @Redirect(method = RENDER_LAYER,
            at = @At(value = "INVOKE", target = "Ljava/util/List;forEach(Ljava/util/function/Consumer;)V",
                    ordinal = 0, remap = false), require = 1)
    private void iceeramen$copyCleanTsukuyomiPlayerLayers(List<?> layers, Consumer<Object> destination,
            LivingRenderer<?, ?> renderer, LivingEntityPatch<?> entityPatch, LivingEntity entity,
            OpenMatrix4f[] poseMatrices, IRenderTypeBuffer buffers, MatrixStack matrices, int packedLight,
            float partialTicks) {
        // Forward only the layers the pinned-player render policy allows for this entity.
        for (Object layer : layers) {
            if (TsukuyomiPinnedPlayerRenderPolicy.shouldRenderFeatureLayer(entity, layer)) {
                destination.accept(layer);
            }
        }
    }

    /**
     * This and the next three redirects all go through pinnedYawOr. A pinned entity therefore
     * reads the same value for previous and current body yaw and head yaw, so interpolation
     * between ticks has nothing to blend and the head cannot turn away from the body. Entities
     * that are not pinned read their own field unchanged.
     */
    @Redirect(method = RENDER_LAYER,
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, remap = true,
                    target = "Lnet/minecraft/entity/LivingEntity;prevRenderYawOffset:F"), require = 1)
    private float iceeramen$epicPreviousBodyYaw(LivingEntity entity) {
        return pinnedYawOr(entity, entity.field_70760_ar);
    }

    @Redirect(method = RENDER_LAYER,
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, remap = true,
                    target = "Lnet/minecraft/entity/LivingEntity;renderYawOffset:F"), require = 1)
    private float iceeramen$epicBodyYaw(LivingEntity entity) {
        return pinnedYawOr(entity, entity.field_70761_aq);
    }

    @Redirect(method = RENDER_LAYER,
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, remap = true,
                    target = "Lnet/minecraft/entity/LivingEntity;prevRotationYawHead:F"), require = 1)
    private float iceeramen$epicPreviousHeadYaw(LivingEntity entity) {
        return pinnedYawOr(entity, entity.field_70758_at);
    }

    @Redirect(method = RENDER_LAYER,
            at = @At(value = "FIELD", opcode = Opcodes.GETFIELD, remap = true,
                    target = "Lnet/minecraft/entity/LivingEntity;rotationYawHead:F"), require = 1)
    private float iceeramen$epicHeadYaw(LivingEntity entity) {
        return pinnedYawOr(entity, entity.field_70759_as);
    }

    @Redirect(method = RENDER_LAYER,
            at = @At(value = "INVOKE", remap = true, target = "Lnet/minecraft/entity/LivingEntity;getPitch(F)F"),
            require = 1)
    private float iceeramen$epicPitch(LivingEntity entity, float partialTicks) {
        // A pinned entity renders with pitch 0, a level head. Any other entity gets the original
        // pitch call with the same partial ticks.
        return TsukuyomiPinnedPoseClientView.isPinned(entity) ? 0.0F : entity.func_195050_f(partialTicks);
    }

    /**
     * Tsukuyomi-pinned entities are rendered in the cruciform pose. Cockpit pilots whose current
     * animation is a melee attack are rendered in their living-motion pose instead. Everything else
     * uses Epic Fight's own pose matrices.
     */
    @Redirect(method = "render(Lnet/minecraft/entity/LivingEntity;"
            + "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
            + "Lnet/minecraft/client/renderer/entity/LivingRenderer;"
            + "Lnet/minecraft/client/renderer/IRenderTypeBuffer;"
            + "Lcom/mojang/blaze3d/matrix/MatrixStack;IF)V",
            at = @At(value = "INVOKE",
                    target = "Lyesman/epicfight/client/renderer/patched/entity/PatchedLivingEntityRenderer;"
                            + "getPoseMatrices(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
                            + "Lyesman/epicfight/api/model/Armature;F)[Lyesman/epicfight/api/utils/math/OpenMatrix4f;"),
            require = 1)
    private OpenMatrix4f[] iceeramen$filterCockpitPilotMeleePose(PatchedLivingEntityRenderer renderer,
            LivingEntityPatch<?> entityPatch, Armature armature, float partialTicks) {
        // The pin check runs first, so a pinned player who is also a cockpit pilot still gets the
        // cruciform pose.
        if (isTsukuyomiPinned(entityPatch)) {
            return EpicFightTsukuyomiCruciformPose.create(armature);
        }
        // Both tests must pass to leave Epic Fight's path. A pilot who is not attacking, or an
        // attacker who is not a pilot, gets the original getPoseMatrices result.
        if (!isCockpitPilot(entityPatch) || !isMeleeAnimationActive(entityPatch)) {
            return renderer.getPoseMatrices(entityPatch, armature, partialTicks);
        }
        return livingMotionPilotPose(entityPatch, armature, partialTicks);
    }

    /**
     * Checks only the base layer's animation player. The active animation is resolved through
     * getRealAnimation before the AttackAnimation type test. A null at any link (patch, animator,
     * base layer, player or animation) gives false.
     */
    private static boolean isMeleeAnimationActive(LivingEntityPatch<?> entityPatch) {
        ClientAnimator animator = entityPatch == null ? null : entityPatch.getClientAnimator();
        if (animator == null || animator.baseLayer == null || animator.baseLayer.animationPlayer == null) {
            return false;
        }
        DynamicAnimation active = animator.baseLayer.animationPlayer.getAnimation();
        DynamicAnimation real = active == null ? null : active.getRealAnimation();
        return real instanceof AttackAnimation;
    }

    /**
     * Samples the pilot's living-motion pose (biped idle as fallback) with the sampled head pitch applied
     * to joint 9, then restores the armature's previously animated transforms. Returns identity matrices
     * when no pose can be produced.
     */
    private static OpenMatrix4f[] livingMotionPilotPose(LivingEntityPatch<?> entityPatch, Armature armature,
            float partialTicks) {
        // A null armature gives a joint count of 0, which yields an empty identity array below.
        int jointCount = armature == null ? 0 : armature.getJointNumber();
        ClientAnimator animator = entityPatch == null ? null : entityPatch.getClientAnimator();
        if (jointCount <= 0 || entityPatch == null || animator == null) {
            return identityPose(jointCount);
        }
        // Joint ids 0 to jointCount-1 are copied here because initializeTransform and
        // applyPoseToJoint below overwrite the shared armature. Joints that had no transform keep
        // a null slot and are skipped when restoring.
        OpenMatrix4f[] saved = new OpenMatrix4f[jointCount];
        for (int index = 0; index < jointCount; index++) {
            Joint joint = armature.searchJointById(index);
            if (joint != null && joint.getAnimatedTransform() != null) {
                saved[index] = new OpenMatrix4f(joint.getAnimatedTransform());
            }
        }
        try {
            LivingEntity living = entityPatch.getOriginal();
            StaticAnimation livingMotion = animator.getLivingMotion(entityPatch.currentLivingMotion);
            // The dummy placeholder is treated the same as no animation, so both fall back to
            // biped idle.
            if (livingMotion == null || livingMotion == Animations.DUMMY_ANIMATION) {
                livingMotion = Animations.BIPED_IDLE;
            }
            // Covers biped idle itself being null.
            if (livingMotion == null) {
                return identityPose(jointCount);
            }
            // Converts ticks to seconds at 0.05 per tick. For example, tick count 130 with partial
            // 0.5 gives 6.525 s, and a 2.0 s loop reduces that to 0.525 s. With no living entity,
            // only partialTicks * 0.05 is used.
            float elapsed = (((living == null ? 0 : living.field_70173_aa) + partialTicks) * 0.05F);
            float totalTime = livingMotion.getTotalTime();
            // Applying the modulo to a NaN, infinite or near-zero total time would give a
            // meaningless time, so sampling starts at the first frame instead.
            if (!Float.isFinite(totalTime) || totalTime <= 1.0E-4F) {
                elapsed = 0.0F;
            } else {
                elapsed %= totalTime;
            }
            Pose pose = livingMotion.getPoseByTime(entityPatch, elapsed, partialTicks);
            // Resets the joints before the new pose is built, so the transforms Epic Fight already
            // animated do not add into it.
            armature.initializeTransform();

            // The sampled head-pitch matrix is premultiplied onto joint 9's current transform
            // before the pose is applied. If the joint, its transform or the sample is missing,
            // the pitch step is skipped.
            Joint head = armature.searchJointById(9);
            OpenMatrix4f headMatrix = EpicFightSusanooPilotHeadPitch.sample(entityPatch, partialTicks);
            if (head != null && head.getAnimatedTransform() != null && headMatrix != null) {
                head.getAnimatedTransform().mulFront(headMatrix);
            }
            // The hierarchy is walked from the root with an identity parent matrix. The joint
            // transforms are read while this pose is in place, before the finally block restores
            // the saved ones.
            animator.applyPoseToJoint(armature.getJointHierarcy(), new OpenMatrix4f(), pose, partialTicks);
            return armature.getJointTransforms();
        } catch (RuntimeException | LinkageError ignored) {
            return identityPose(jointCount);
        } finally {
            for (int index = 0; index < jointCount; index++) {
                Joint joint = armature.searchJointById(index);
                if (joint != null && saved[index] != null) {
                    joint.setAnimatedTransform(saved[index]);
                }
            }
        }
    }

    /**
     * Negative counts are clamped to an empty array. Each slot gets its own new identity matrix.
     */
    private static OpenMatrix4f[] identityPose(int jointCount) {
        OpenMatrix4f[] neutral = new OpenMatrix4f[Math.max(0, jointCount)];
        for (int index = 0; index < neutral.length; index++) {
            neutral[index] = new OpenMatrix4f();
        }
        return neutral;
    }

    /**
     * Only players qualify. A player is a pilot when either the Susanoo pilot view or the grounded
     * stage-three view asks to suppress that player's melee animation.
     */
    private static boolean isCockpitPilot(LivingEntityPatch<?> entityPatch) {
        Entity original = entityPatch == null ? null : entityPatch.getOriginal();
        return original instanceof PlayerEntity
                && (SusanooPilotClientView.shouldSuppressPilotMeleeAnimation((PlayerEntity) original)
                || GroundedSusanooStageThreeView
                .shouldSuppressPlayerMeleeAnimation((PlayerEntity) original));
    }

    private static boolean isTsukuyomiPinned(LivingEntityPatch<?> entityPatch) {
        Entity original = entityPatch == null ? null : entityPatch.getOriginal();
        return original instanceof LivingEntity
                && TsukuyomiPinnedPoseClientView.isPinned((LivingEntity) original);
    }

    /**
     * A null pinned yaw means the entity is not pinned, so the value the original code would have
     * read is returned.
     */
    private static float pinnedYawOr(LivingEntity entity, float fallback) {
        Float pinned = TsukuyomiPinnedPoseClientView.getPinnedFacingYaw(entity);
        return pinned == null ? fallback : pinned.floatValue();
    }
}
