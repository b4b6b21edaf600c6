package net.mcreator.iceeramen.client.render.jutsu;

import net.mcreator.iceeramen.entity.renderer.SaiInkFlushRenderer;
import net.mcreator.iceeramen.entity.renderer.SaiJutsuEntityRenderer;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Bow-aim arm pose while a scroll or an untucked ink flush is held. */
@OnlyIn(Dist.CLIENT)
public final class SaiScrollPoseClientState {
 private SaiScrollPoseClientState() {}

 public static boolean shouldUseBowAimPose(LivingEntity owner) {
  // A held scroll always counts; a held flush only while the scroll is not tucked away.
  return SaiJutsuEntityRenderer.findHeldScroll(owner) != null
   || SaiInkFlushRenderer.findHeldFlush(owner) != null && !SaiInkFlushRenderer.shouldTuckScroll(owner);
 }

 /**
  * Returns false without touching any part when neither a scroll nor an untucked flush applies.
  */
 public static boolean applyPose(LivingEntity owner, ModelRenderer head, ModelRenderer rightArm, ModelRenderer leftArm) {
  if (!shouldUseBowAimPose(owner)) return false;
  // The left arm follows the head's aim; the right arm joins only while a scroll is held.
  leftArm.field_78795_f = -1.4F + head.field_78795_f * 0.55F; leftArm.field_78796_g = head.field_78796_g + 0.2F; leftArm.field_78808_h = -0.05F;
  // With only a flush held, the right arm keeps its current pose, but the call still reports that
  // a pose was applied.
  if (SaiJutsuEntityRenderer.findHeldScroll(owner) == null) return true;
  rightArm.field_78795_f = -1.2F + head.field_78795_f * 0.45F; rightArm.field_78796_g = head.field_78796_g - 0.48F; rightArm.field_78808_h = 0.04F;
  return true;
 }
}
