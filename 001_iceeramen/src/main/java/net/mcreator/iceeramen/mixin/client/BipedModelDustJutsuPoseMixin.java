/*
 * Overrides the arm pose of biped models after vanilla has set their rotations. Chidori pose
 * handling gets the first claim and ends the hook when it reports that it applied. Otherwise,
 * entities flagged by DustJutsuPoseClientState get both arm parts aimed along the head's rotation,
 * mirrored by the entity's main hand side.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.jutsu.ChidoriJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.DustJutsuPoseClientState;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.HandSide;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BipedModel.class)
public abstract class BipedModelDustJutsuPoseMixin<T extends LivingEntity> {
	@Shadow(aliases = "field_78116_c")
	public ModelRenderer field_78116_c;

	@Shadow(aliases = "field_178723_h")
	public ModelRenderer field_178723_h;

	@Shadow(aliases = "field_178724_i")
	public ModelRenderer field_178724_i;

	@Inject(method = "setRotationAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
	private void iceeramen$applyDustJutsuBowPose(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (ChidoriJutsuPoseClientState.applyPose(entity, field_78116_c, field_178723_h, field_178724_i))
			return;

		if (!DustJutsuPoseClientState.shouldUseBowAimPose(entity))
			return;

		iceeramen$applyBowAimPose(entity);
	}

	private void iceeramen$applyBowAimPose(T entity) {
		// Worked example: with a left main hand and head yaw 0, the two arms end at 0.1 and -0.5
		// on the first axis, where the extra -0.4 angles the second arm across. The other branch
		// mirrors this to -0.1 and 0.5. Both arms take head pitch minus π/2 on the second axis.
		if (entity.func_184591_cq() == HandSide.LEFT) {
			field_178724_i.field_78796_g = 0.1F + field_78116_c.field_78796_g;
			field_178723_h.field_78796_g = -0.1F + field_78116_c.field_78796_g - 0.4F;
			field_178724_i.field_78795_f = -(float) Math.PI / 2F + field_78116_c.field_78795_f;
			field_178723_h.field_78795_f = -(float) Math.PI / 2F + field_78116_c.field_78795_f;
		} else {
			field_178723_h.field_78796_g = -0.1F + field_78116_c.field_78796_g;
			field_178724_i.field_78796_g = 0.1F + field_78116_c.field_78796_g + 0.4F;
			field_178723_h.field_78795_f = -(float) Math.PI / 2F + field_78116_c.field_78795_f;
			field_178724_i.field_78795_f = -(float) Math.PI / 2F + field_78116_c.field_78795_f;
		}

		// The third rotation axis is zeroed on both arms so any value vanilla left there doesn't
		// skew the aim.
		field_178723_h.field_78808_h = 0.0F;
		field_178724_i.field_78808_h = 0.0F;
	}
}
