package net.mcreator.iceeramen.client.render.jutsu;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcSprintPoseMath;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared sprint pose for shinobi NPC models: leans the torso forward and
 * moves the head and arms with it, and puts the bones back once the pose no
 * longer applies.
 */
@OnlyIn(Dist.CLIENT)
public final class NpcSprintPoseClient {

  /**
   * Bodies whose bones this hook has moved and not yet restored.
   */
  private static final Map<ModelRenderer, Boolean> MOVED = new WeakHashMap<>();

  private NpcSprintPoseClient() {
  }

  /**
   * Applies the sprint lean, weighted by how much the NPC is sprinting.
   * Returns true when the bones were moved; either way it is safe to call
   * every frame.
   */
  public static boolean applyPose(ShinobiNpcEntity.CustomEntity npc, float limbSwingAmount,
      ModelRenderer head, ModelRenderer body, ModelRenderer rightArm, ModelRenderer leftArm) {
    if (npc == null || head == null || body == null || rightArm == null || leftArm == null) {
      return false;
    }
    float weight = NpcSprintPoseMath.blend(
        npc.func_70051_ag(), limbSwingAmount, npc.func_70090_H(), npc.func_184218_aH());
    // The threshold treats near-zero weights as not sprinting.
    if (weight <= 0.001F) {
      //A pose applied on an earlier frame must not leak into this one.
      restoreIfMoved(head, body, rightArm, leftArm);
      return false;
    }

    //Lean ~42 degrees forward, pivoting the torso around the hips.
    float lean = (float) Math.toRadians(42.0D) * weight;
    // The torso is 12 units long and pivots at the hips. At weight 1 (42°), topY ≈ 3.08 and topZ ≈
    // -8.03.
    float topY = 12.0F - 12.0F * MathHelper.func_76134_b(lean);
    float topZ = -12.0F * MathHelper.func_76126_a(lean);
    // The shoulders sit 2 units down the leaning torso from its top.
    float shoulderY = topY + 2.0F * MathHelper.func_76134_b(lean);
    float shoulderZ = topZ + 2.0F * MathHelper.func_76126_a(lean);

    // The body is marked before any bone moves, so restoreIfMoved knows it has work to do.
    MOVED.put(body, Boolean.TRUE);
    body.func_78793_a(0.0F, topY, topZ);
    body.field_78795_f = lean;
    body.field_78796_g = 0.0F;
    body.field_78808_h = 0.0F;

    //The head follows the top of the leaning torso.
    head.func_78793_a(0.0F, topY, topZ);
    // Half the lean is added on top of the head pitch already set.
    head.field_78795_f += lean * 0.5F;

    rightArm.func_78793_a(-5.0F, shoulderY, shoulderZ);
    leftArm.func_78793_a(5.0F, shoulderY, shoulderZ);

    //Blend each arm toward one stable pose: forward sprint reach plus a slight
    //inward tuck.
    float armX = lean + (float) Math.toRadians(58.0D);
    float tuck = (float) Math.toRadians(6.0D);
    // At weight 1 the arm pitch becomes lean + 58°; lower weights blend from the current pitch.
    rightArm.field_78795_f = lerp(weight, rightArm.field_78795_f, armX);
    leftArm.field_78795_f = lerp(weight, leftArm.field_78795_f, armX);
    rightArm.field_78796_g = 0.0F;
    leftArm.field_78796_g = 0.0F;
    rightArm.field_78808_h = lerp(weight, rightArm.field_78808_h, -tuck);
    // The opposite signs mirror the tuck so both arms fold inward.
    leftArm.field_78808_h = lerp(weight, leftArm.field_78808_h, tuck);

    return true;
  }

  /**
   * If this body's bones were moved by {@link #applyPose}, puts the body, head
   * and arms back to their default humanoid positions.
   */
  public static void restoreIfMoved(ModelRenderer head, ModelRenderer body,
      ModelRenderer rightArm, ModelRenderer leftArm) {
    if (head == null || body == null || rightArm == null || leftArm == null) {
      return;
    }
    // remove() returns null for an unmarked body, so each applyPose is undone at most once.
    if (MOVED.remove(body) == null) {
      return;
    }
    body.func_78793_a(0.0F, 0.0F, 0.0F);
    body.field_78795_f = 0.0F;
    body.field_78796_g = 0.0F;
    body.field_78808_h = 0.0F;
    head.func_78793_a(0.0F, 0.0F, 0.0F);
    // These are the default humanoid arm pivots, 5 units to either side and 2 down.
    rightArm.func_78793_a(-5.0F, 2.0F, 0.0F);
    leftArm.func_78793_a(5.0F, 2.0F, 0.0F);
  }

  private static float lerp(float weight, float from, float to) {
    return from + (to - from) * weight;
  }
}
