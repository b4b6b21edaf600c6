package net.mcreator.iceeramen.client.render.jutsu;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.FourLegsPose;
import net.mcreator.iceeramen.systems.jutsu.InuzukaStoryVisuals;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side gate for the four-legged feral pose on player models.
 * See {@link FourLegsPose} for the pose mapping.
 */
@OnlyIn(Dist.CLIENT)
public final class FourLegsPoseClientState {
    /** Ease-in span in ticks. */
    public static final float EASE_IN_TICKS = 6.0F;

    // Weak set of models posed on their last render; synchronized because
    // several models may register here.
    private static final Map<Object, Boolean> POSED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private FourLegsPoseClientState() {
    }

    /** 0..1 feral weight for the entity: 0 when not feral/no such state. */
    public static float feralWeight(@Nullable Entity entity, float partialTick) {
        // Only living entities can carry the pose; anything else gets weight 0.
        if (!(entity instanceof LivingEntity))
            return 0.0F;
        // The first live carrier that passes the checks decides the weight; any later matches are
        // ignored.
        for (InuzukaStoryVisuals.InuzukaVisualEntity carrier :
                InuzukaStoryVisuals.InuzukaVisualEntity.clientLive()) {
            if (carrier.getKind() == 1
                    && !carrier.field_70128_L && carrier.isOwnedBy((LivingEntity) entity)) {
                // Partial tick is added so the ease advances smoothly between ticks.
                float age = carrier.field_70173_aa + partialTick;
                // State 2: fading back out over 10 ticks.
                if (carrier.getState() == 2)
                    return MathHelper.func_76131_a(
                            1.0F - (age - carrier.getStateAge()) / 10.0F, 0.0F, 1.0F);
                // Ease-in example: age 3 gives 3 / 6 = 0.5, and the weight is full from 6 ticks
                // on. A carrier in state 2 for 5 ticks gives 1 - 5 / 10 = 0.5 instead.
                return MathHelper.func_76131_a(
                        age / EASE_IN_TICKS, 0.0F, 1.0F);
            }
        }
        return 0.0F;
    }

    public static boolean isFeral(@Nullable Entity entity) {
        // No partial tick: only distinguishes mostly feral (>0.5) or not.
        return feralWeight(entity, 0.0F) > 0.5F;
    }

    /**
     * Mirrors the pose onto the player model.
     * @return true when the pose was applied.
     */
    public static boolean apply(@Nullable LivingEntity player, Object model,
            float limbSwing, float limbSwingAmount, float ageInTicks,
            ModelRenderer head, ModelRenderer body,
            ModelRenderer rightArm, ModelRenderer leftArm,
            ModelRenderer rightLeg, ModelRenderer leftLeg) {
        // Partial tick is the part of ageInTicks past the entity's tick count, clamped to 0..1. It
        // is 0 with no player.
        float pt = player == null ? 0.0F
                : MathHelper.func_76131_a(ageInTicks - player.field_70173_aa, 0.0F, 1.0F);
        // Renders without a positive age never get the pose.
        float weight = player == null || ageInTicks <= 0.0F ? 0.0F : feralWeight(player, pt);
        if (weight <= 0.0F) {
            if (POSED.remove(model) != null) {
                // Was posed on a previous render: reset the pivot Z offsets
                // that are set absolutely below.
                head.field_78798_e = 0.0F;
                body.field_78798_e = 0.0F;
            }
            return false;
        }
        // Remember this model so the next unposed render zeroes the absolute Z offsets again.
        POSED.put(model, Boolean.TRUE);

        // Choose the swinging arm from the hand in use: the main hand swings on the primary side
        // and the off hand on the other.
        boolean swingRight = player.field_184622_au == Hand.MAIN_HAND
                ? player.func_184591_cq() == HandSide.RIGHT
                : player.func_184591_cq() == HandSide.LEFT;
        float swingProgress = player.func_70678_g(pt);

        boolean airborne = !player.func_233570_aj_()
                && !player.func_70090_H() && !player.func_184218_aH();
        float[] frame = FourLegsPose.sample(limbSwing, limbSwingAmount, ageInTicks,
                airborne, swingProgress, swingRight);
        float[] segments = FourLegsPose.pivots(frame);

        // Every part blends from its current value toward the pose by w. At w = 0 nothing moves
        // and at w = 1 the pose is exact.
        float w = weight;
        // Spine tilts to the crouched–prone ready posture.
        body.field_78795_f = lerp(body.field_78795_f, frame[0], w);
        body.field_78797_d = lerp(body.field_78797_d, segments[0], w);
        // Body and head Z blend from 0, not from the current value, because nothing else resets
        // them. They are zeroed when the pose ends.
        body.field_78798_e = lerp(0.0F, segments[1], w);
        // Head follows the spine's pivots.
        head.field_78797_d = lerp(head.field_78797_d, segments[0], w);
        head.field_78798_e = lerp(0.0F, segments[1], w);
        // Head pitch is added on top, so the existing look pitch stays under the pose.
        head.field_78795_f += frame[7] * w;

        // Front legs: shoulder -> paw.
        rightArm.field_78797_d = lerp(rightArm.field_78797_d, segments[2], w);
        leftArm.field_78797_d = lerp(leftArm.field_78797_d, segments[2], w);
        rightArm.field_78798_e = lerp(rightArm.field_78798_e, segments[3], w);
        leftArm.field_78798_e = lerp(leftArm.field_78798_e, segments[3], w);
        rightArm.field_78795_f = lerp(rightArm.field_78795_f, frame[3], w);
        leftArm.field_78795_f = lerp(leftArm.field_78795_f, frame[4], w);
        // Fixed outward roll, mirrored left and right.
        rightArm.field_78808_h = lerp(rightArm.field_78808_h, 0.12F, w);
        leftArm.field_78808_h = lerp(leftArm.field_78808_h, -0.12F, w);
        rightArm.field_78796_g = lerp(rightArm.field_78796_g, 0.0F, w);
        leftArm.field_78796_g = lerp(leftArm.field_78796_g, 0.0F, w);

        // Hind legs: hip -> paw.
        rightLeg.field_78797_d = lerp(rightLeg.field_78797_d, segments[4], w);
        leftLeg.field_78797_d = lerp(leftLeg.field_78797_d, segments[4], w);
        rightLeg.field_78798_e = lerp(rightLeg.field_78798_e, segments[5], w);
        leftLeg.field_78798_e = lerp(leftLeg.field_78798_e, segments[5], w);
        rightLeg.field_78795_f = lerp(rightLeg.field_78795_f, frame[5], w);
        leftLeg.field_78795_f = lerp(leftLeg.field_78795_f, frame[6], w);
        rightLeg.field_78808_h = lerp(rightLeg.field_78808_h, 0.2F, w);
        leftLeg.field_78808_h = lerp(leftLeg.field_78808_h, -0.2F, w);
        return true;
    }

    /**
     * Plain linear blend. For example, from 2 to 4 at w = 0.5 gives 3.
     */
    private static float lerp(float from, float to, float w) {
        return from + (to - from) * w;
    }
}
