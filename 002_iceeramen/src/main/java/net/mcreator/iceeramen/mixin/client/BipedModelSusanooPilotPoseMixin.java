/*
 * Holds field_217112_c at zero during setRotationAngles for players piloting a Susanoo cockpit or
 * in the grounded stage-three form, and limits the cockpit pilot's head pitch. The HEAD hook saves
 * and zeroes the value so the vanilla body poses with zero; the RETURN hook puts the saved value
 * back. The two hooks share a flag and the saved value on the model instance and must run as a
 * pair within one call.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.mode.GroundedSusanooStageThreeView;
import net.mcreator.iceeramen.client.render.mode.SusanooPilotClientView;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.MathHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BipedModel.class, priority = 500)
public abstract class BipedModelSusanooPilotPoseMixin<T extends LivingEntity> {
    /**
     * 22.5 degrees is about 0.3927 radians; head pitch is clamped to plus or minus this.
     */
    @Unique
    private static final float iceeramen$MAX_COCKPIT_HEAD_PITCH = (float) Math.toRadians(22.5D);
    /**
     * True only between the HEAD and RETURN hooks of one call, so the RETURN hook restores only a
     * value that the HEAD hook actually saved.
     */
    @Unique
    private boolean iceeramen$suppressingPilotSwing;
    @Unique
    private float iceeramen$savedPilotSwingProgress;

    @Inject(method = "setRotationAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void iceeramen$beginSuppressingSusanooCockpitMelee(T entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo callback) {
        if (!(entity instanceof PlayerEntity) || !shouldSuppressMelee((PlayerEntity) entity)) {
            return;
        }
        BipedModel<?> model = (BipedModel<?>) (Object) this;
        this.iceeramen$savedPilotSwingProgress = model.field_217112_c;
        this.iceeramen$suppressingPilotSwing = true;
        // Zeroed only after saving, so the RETURN hook can restore the exact prior value.
        model.field_217112_c = 0.0F;
    }

    @Inject(method = "setRotationAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
    private void iceeramen$finishSuppressingSusanooCockpitMelee(T entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo callback) {
        if (this.iceeramen$suppressingPilotSwing) {
            BipedModel<?> model = (BipedModel<?>) (Object) this;
            model.field_217112_c = this.iceeramen$savedPilotSwingProgress;
            this.iceeramen$suppressingPilotSwing = false;
        }
        // The clamp applies only in the cockpit case, not in the grounded stage-three case; for
        // example, a pitch of 0.6 becomes about 0.3927. Passing the clamped head to func_217177_a
        // keeps field_178720_f in line with it.
        if (entity instanceof PlayerEntity && SusanooPilotClientView.shouldSuppressPilotMeleeAnimation((PlayerEntity) entity)) {
            BipedModel<?> model = (BipedModel<?>) (Object) this;
            model.field_78116_c.field_78795_f = MathHelper.func_76131_a(model.field_78116_c.field_78795_f,
                    -iceeramen$MAX_COCKPIT_HEAD_PITCH, iceeramen$MAX_COCKPIT_HEAD_PITCH);
            model.field_178720_f.func_217177_a(model.field_78116_c);
        }
    }

    @Unique
    private static boolean shouldSuppressMelee(PlayerEntity player) {
        return SusanooPilotClientView.shouldSuppressPilotMeleeAnimation(player)
                || GroundedSusanooStageThreeView.shouldSuppressPlayerMeleeAnimation(player);
    }
}
