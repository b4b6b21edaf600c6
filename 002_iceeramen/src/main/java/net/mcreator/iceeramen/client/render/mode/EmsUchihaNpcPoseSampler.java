/*
 * Computes the EMS boss's biped limb angles without drawing anything. sample copies the frame's
 * swing, sitting, child, swim and crouch state into the model, then picks each arm's pose from the
 * held items. It then runs the inherited pose calculation and snapshots the body, head, arm and
 * leg parts into a SusanooBipedPose. All this state lives in the model's fields, so each call
 * overwrites the previous one and the result reflects only the latest inputs.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.Pose;
import net.minecraft.item.CrossbowItem;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.item.UseAction;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Pose-only biped model that samples the EMS boss's limb poses, including held-item arm poses, without drawing
 * anything.
 */
@OnlyIn(Dist.CLIENT)
public final class EmsUchihaNpcPoseSampler extends BipedModel<ShinobiNpcEntity.CustomEntity> {
    public EmsUchihaNpcPoseSampler() {
        super(0.0F);
    }

    public SusanooBipedPose sample(ShinobiNpcEntity.CustomEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch, float swingProgress, boolean sitting,
            boolean child, float swimAnimation) {
        // A null entity yields the identity pose and leaves the model's fields untouched.
        if (entity == null) {
            return SusanooBipedPose.identity();
        }
        // These fields and the arm poses must be set before the inherited pose call, which reads
        // them.
        field_217112_c = swingProgress;
        field_217113_d = sitting;
        field_217114_e = child;
        field_205061_a = swimAnimation;
        // Crouching is read from the entity's pose rather than passed in.
        field_228270_o_ = entity.func_213283_Z() == Pose.CROUCHING;
        applyArmPoses(entity);
        super.func_225597_a_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        return SusanooBipedPose.fromParts(field_78115_e, field_78116_c, field_178723_h, field_178724_i,
                field_178721_j, field_178722_k);
    }

    private void applyArmPoses(ShinobiNpcEntity.CustomEntity entity) {
        BipedModel.ArmPose mainPose = armPose(entity, Hand.MAIN_HAND);
        BipedModel.ArmPose offPose = armPose(entity, Hand.OFF_HAND);
        // When the main-hand pose is two-handed, the off-hand pose falls back to EMPTY or ITEM
        // depending on whether the off hand holds anything. This keeps an off-hand use pose from
        // competing with it.
        if (mainPose.func_241657_a_()) {
            offPose = entity.func_184592_cb().func_190926_b()
                    ? BipedModel.ArmPose.EMPTY : BipedModel.ArmPose.ITEM;
        }
        // A left-handed entity gets its main-hand pose on the left arm; otherwise the main-hand
        // pose goes on the right arm.
        if (entity.func_184591_cq() == HandSide.LEFT) {
            field_187075_l = mainPose;
            field_187076_m = offPose;
        } else {
            field_187076_m = mainPose;
            field_187075_l = offPose;
        }
    }

    private static BipedModel.ArmPose armPose(ShinobiNpcEntity.CustomEntity entity, Hand hand) {
        ItemStack stack = entity.func_184586_b(hand);
        if (stack.func_190926_b()) {
            return BipedModel.ArmPose.EMPTY;
        }
        // Use poses apply only while this hand is actively using an item with ticks left. Use
        // actions other than the four below fall through to ITEM.
        if (entity.func_184600_cs() == hand && entity.func_184605_cv() > 0) {
            UseAction action = stack.func_77975_n();
            if (action == UseAction.BLOCK) {
                return BipedModel.ArmPose.BLOCK;
            }
            if (action == UseAction.BOW) {
                return BipedModel.ArmPose.BOW_AND_ARROW;
            }
            if (action == UseAction.SPEAR) {
                return BipedModel.ArmPose.THROW_SPEAR;
            }
            if (action == UseAction.CROSSBOW) {
                return BipedModel.ArmPose.CROSSBOW_CHARGE;
            }
        } else if (!entity.field_82175_bq && stack.func_77973_b() == Items.field_222114_py
                && CrossbowItem.func_220012_d(stack)) {
            return BipedModel.ArmPose.CROSSBOW_HOLD;
        }
        return BipedModel.ArmPose.ITEM;
    }

    @Override
    public void func_225598_a_(MatrixStack matrices, IVertexBuilder vertices, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        // Sampling is deliberately side-effect-free.
    }
}
