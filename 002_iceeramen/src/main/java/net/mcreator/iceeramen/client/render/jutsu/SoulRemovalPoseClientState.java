/*
 * Decides whether a player with active soul removal takes a left-arm bow-aim pose, and writes that
 * pose to the model. The pose applies only to players who are not using an item and not swinging,
 * and only when no other jutsu pose claims the arms.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import net.mcreator.iceeramen.client.render.mode.SusanooWeaponClientState;
import net.mcreator.iceeramen.entity.renderer.SoulRemovalRenderer;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Left-arm bow-aim pose while soul removal is active. */
@OnlyIn(Dist.CLIENT)
public final class SoulRemovalPoseClientState {
 private SoulRemovalPoseClientState() {}

 /** Yields to item use, swinging and the Sai scroll, Chidori, dust and Susano'o poses. */
 public static boolean shouldUseBowAimPose(LivingEntity owner) {
  // Swing progress must be at most 0.001 at partial tick 1.0.
  return owner instanceof PlayerEntity && SoulRemovalRenderer.findActive(owner) != null
   && !owner.func_184587_cr() && owner.func_70678_g(1.0F) <= 0.001F
   && !SaiScrollPoseClientState.shouldUseBowAimPose(owner)
   && !ChidoriJutsuPoseClientState.shouldUseBowAimPose(owner)
   && !DustJutsuPoseClientState.shouldUseBowAimPose(owner)
   && !SusanooWeaponClientState.shouldUseBowAimPose((PlayerEntity) owner);
 }

 public static boolean applyPose(LivingEntity owner, ModelRenderer head, ModelRenderer leftArm) {
  // Null model parts return false and leave everything unchanged.
  if (head == null || leftArm == null || !shouldUseBowAimPose(owner)) return false;
  // Pitch follows 55% of the head's; a head pitch of 0.4 gives -1.42+0.22 = -1.2.
  leftArm.field_78795_f = -1.42F + head.field_78795_f * 0.55F;
  leftArm.field_78796_g = head.field_78796_g + 0.12F;
  leftArm.field_78808_h = -0.04F;
  return true;
 }
}
