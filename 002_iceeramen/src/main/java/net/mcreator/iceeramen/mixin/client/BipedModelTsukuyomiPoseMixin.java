/*
 * After vanilla setRotationAngles, passes the head, body, arm and leg parts to
 * TsukuyomiPinnedPoseClientView.applyPose. When applyPose reports that it posed the entity,
 * field_178720_f is brought into line with the head through func_217177_a, so the second head part
 * matches the pinned head. Priority 700 sets where this mixin sits among the other BipedModel
 * mixins that inject at the same return point.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.tsukuyomi.TsukuyomiPinnedPoseClientView;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BipedModel.class, priority = 700)
public abstract class BipedModelTsukuyomiPoseMixin<T extends LivingEntity> {
	@Shadow(aliases = "field_78116_c") public ModelRenderer field_78116_c;
	@Shadow(aliases = "field_178720_f") public ModelRenderer field_178720_f;
	@Shadow(aliases = "field_78115_e") public ModelRenderer field_78115_e;
	@Shadow(aliases = "field_178723_h") public ModelRenderer field_178723_h;
	@Shadow(aliases = "field_178724_i") public ModelRenderer field_178724_i;
	@Shadow(aliases = "field_78123_h") public ModelRenderer field_178721_j;
	@Shadow(aliases = "field_78124_i") public ModelRenderer field_178722_k;

	@Inject(method = "setRotationAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
	private void iceeramen$applyTsukuyomiCrossPose(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch, CallbackInfo callback) {
		// A false result returns early and leaves the vanilla pose and field_178720_f untouched.
		if (!TsukuyomiPinnedPoseClientView.applyPose(entity, this.field_78116_c, this.field_78115_e, this.field_178723_h,
				this.field_178724_i, this.field_178721_j, this.field_178722_k)) {
			return;
		}
		this.field_178720_f.func_217177_a(this.field_78116_c);
	}
}
