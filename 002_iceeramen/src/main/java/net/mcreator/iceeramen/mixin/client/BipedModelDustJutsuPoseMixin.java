/*
 * Overrides biped limb rotations after vanilla setRotationAngles has run by offering the model's
 * parts to a fixed chain of pose states. The chain stops at the first one that reports it posed
 * the entity. The order is the priority: four-legs, chore work, story NPC (players only),
 * Rasenshuriken, Sai scroll, Chidori, and last either the dust jutsu bow aim or soul removal. Each
 * earlier apply call returns true when it claims the entity, which ends the chain, so a later pose
 * never overwrites an earlier one.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.client.render.jutsu.ChidoriJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.ChoreWorkPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.DustJutsuPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.FourLegsPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.RasenshurikenPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.SaiScrollPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.SoulRemovalPoseClientState;
import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.MathHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BipedModel.class)
public abstract class BipedModelDustJutsuPoseMixin<T extends LivingEntity> {
	/**
	 * Shadowed part fields of the target model. They are read here and handed to the pose states
	 * and the bow aim code as references, so changes to their rotation fields land on the live
	 * model.
	 */
	@Shadow(aliases = "field_78116_c")
	public ModelRenderer field_78116_c;
	@Shadow(aliases = "field_178723_h")
	public ModelRenderer field_178723_h;
	@Shadow(aliases = "field_178724_i")
	public ModelRenderer field_178724_i;
	@Shadow(aliases = "field_78115_e")
	public ModelRenderer field_78115_e;
	@Shadow(aliases = "field_178721_j")
	public ModelRenderer field_178721_j;
	@Shadow(aliases = "field_178722_k")
	public ModelRenderer field_178722_k;
	@Shadow(aliases = "field_178720_f")
	public ModelRenderer field_178720_f;

	@Inject(method = "setRotationAngles(Lnet/minecraft/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
	private void iceeramen$applyDustJutsuBowPose(T entity, float limbSwing, float limbSwingAmount,
			float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
		if (FourLegsPoseClientState.apply(entity, this, limbSwing, limbSwingAmount, ageInTicks, this.field_78116_c,
				this.field_78115_e, this.field_178723_h, this.field_178724_i, this.field_178721_j, this.field_178722_k))
			return;
		if (ChoreWorkPoseClientState.apply(entity, this, limbSwingAmount, ageInTicks, this.field_78116_c,
				this.field_178720_f, this.field_78115_e, this.field_178723_h, this.field_178724_i, this.field_178721_j,
				this.field_178722_k))
			return;
		// The difference between ageInTicks and the entity's field_70173_aa, clamped to [0,1]. For
		// example, 120.35 and 120 give 0.35, while a difference of 2.5 clamps to 1 and a negative
		// one to 0. The story NPC and Rasenshuriken poses both receive this value.
		float storyProgress = MathHelper.func_76131_a(ageInTicks - entity.field_70173_aa, 0.0F, 1.0F);
		// When ageInTicks is not positive, applyPlayerPose receives a null entity instead of the
		// player.
		if (entity instanceof PlayerEntity
				&& StoryNpcPoseClientState.applyPlayerPose(ageInTicks > 0.0F ? entity : null, storyProgress,
						this.field_78116_c, this.field_78115_e, this.field_178723_h, this.field_178724_i))
			return;
		if (RasenshurikenPoseClientState.apply(entity, this.field_178724_i, storyProgress))
			return;
		if (SaiScrollPoseClientState.applyPose(entity, this.field_78116_c, this.field_178723_h, this.field_178724_i))
			return;
		if (ChidoriJutsuPoseClientState.applyPose(entity, this.field_78116_c, this.field_178723_h, this.field_178724_i))
			return;
		// Soul removal is the fallback whenever the bow aim pose is not wanted. Its result is
		// ignored because nothing follows it in the chain.
		if (!DustJutsuPoseClientState.shouldUseBowAimPose(entity)) {
			SoulRemovalPoseClientState.applyPose(entity, this.field_78116_c, this.field_178724_i);
			return;
		}

		iceeramen$applyBowAimPose(entity);
	}

	/**
	 * Points both arms forward at -1.5707964 (minus half pi) plus the head's pitch and makes them
	 * follow the head's yaw with a 0.1 spread. One arm gets an extra 0.4 yaw, chosen by
	 * func_184591_cq. For example, with head yaw 0.2 in the non-LEFT branch, field_178723_h gets
	 * 0.1 and field_178724_i gets 0.7.
	 */
	private void iceeramen$applyBowAimPose(T entity) {
		if (entity.func_184591_cq() == HandSide.LEFT) {
			this.field_178724_i.field_78796_g = 0.1F + this.field_78116_c.field_78796_g;
			this.field_178723_h.field_78796_g = -0.1F + this.field_78116_c.field_78796_g - 0.4F;
			this.field_178724_i.field_78795_f = -1.5707964F + this.field_78116_c.field_78795_f;
			this.field_178723_h.field_78795_f = -1.5707964F + this.field_78116_c.field_78795_f;
		} else {
			this.field_178723_h.field_78796_g = -0.1F + this.field_78116_c.field_78796_g;
			this.field_178724_i.field_78796_g = 0.1F + this.field_78116_c.field_78796_g + 0.4F;
			this.field_178723_h.field_78795_f = -1.5707964F + this.field_78116_c.field_78795_f;
			this.field_178724_i.field_78795_f = -1.5707964F + this.field_78116_c.field_78795_f;
		}
		// Zeroing field_78808_h on both arms clears any roll left by the earlier vanilla pass, so
		// only the yaw and pitch set above shape the pose.
		this.field_178723_h.field_78808_h = 0.0F;
		this.field_178724_i.field_78808_h = 0.0F;
	}
}
