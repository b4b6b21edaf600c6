/*
 * Builds a fixed head-piece model with one Head root. The root holds a group of seven enlarged
 * 8-unit cubes and a chain of five small crest cubes, each on its own posed child. The constructor
 * lays out every part through two helpers, and render draws Head with all its children. The pose
 * method is empty, so nothing moves.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

public class ModelTenseiganChakraModeHead extends EntityModel<Entity> {
   public final ModelRenderer Head;

   public ModelTenseiganChakraModeHead() {
      // The sheet is 64 wide and 32 tall; aura cubes read from (0, 16) and crest cubes from (50,
      // 26).
      this.field_78090_t = 64;
      this.field_78089_u = 32;
      this.Head = new ModelRenderer(this);
      this.Head.func_78793_a(0.0F, 0.0F, 0.0F);
      ModelRenderer tenseigan = new ModelRenderer(this);
      tenseigan.func_78793_a(4.0824F, -3.8861F, 1.1802F);
      this.Head.func_78792_a(tenseigan);
      // Each call takes the pivot, then pitch, yaw and roll, then the cube corner and enlargement;
      // the first four calls use a plain texture and the last three a mirrored one.
      this.addAuraPanel(tenseigan, 0.0F, 0.0F, 0.0F, -0.0698F, 0.0044F, -3.1413F, 0.5003F, -4.1548F, -2.976F, 0.501F, false);
      this.addAuraPanel(tenseigan, 0.0F, 0.0F, 0.0F, -0.1213F, -0.2383F, 1.5995F, -4.4507F, 0.6331F, -2.6088F, 0.501F, false);
      // These two share a pivot and pitch with opposite yaw and roll, and are enlarged by 0.5
      // instead of 0.501.
      this.addAuraPanel(tenseigan, 0.4079F, -0.8639F, -0.7319F, 0.0437F, 0.0697F, 0.0031F, 0.3234F, -4.0F, -3.9774F, 0.5F, false);
      this.addAuraPanel(tenseigan, 0.4079F, -0.8639F, -0.7319F, 0.0437F, -0.0697F, -0.0031F, -8.2845F, -4.0F, -3.4207F, 0.5F, false);
      this.addAuraPanel(tenseigan, 0.0F, 0.0F, 0.0F, -0.0698F, -0.0044F, 3.1413F, -0.3356F, -4.1498F, -3.0115F, 0.501F, true);
      this.addAuraPanel(tenseigan, 0.0F, 0.0F, 0.0F, -0.1213F, 0.2383F, -1.5995F, -3.3212F, -7.4751F, -3.541F, 0.501F, true);
      this.addAuraPanel(tenseigan, 0.0F, 0.0F, 0.0F, 0.0F, -1.3963F, -1.5708F, -4.9919F, -8.0824F, -3.0438F, 0.501F, true);
      ModelRenderer horns = new ModelRenderer(this);
      horns.func_78793_a(3.55F, -8.2996F, -4.8708F);
      this.Head.func_78792_a(horns);
      // Pitch and box origin step along from one segment to the next to form a curve. The negative
      // size change shrinks each 2-unit cube: -0.325 gives 1.35 units and the last, -0.625, gives
      // 0.75.
      this.addCrestSegment(horns, -0.4451F, -0.513F, -0.0038F, -0.325F);
      this.addCrestSegment(horns, -0.8727F, -0.6974F, -0.7085F, -0.425F);
      this.addCrestSegment(horns, -1.1999F, -0.6178F, -1.3789F, -0.5F);
      this.addCrestSegment(horns, -1.4181F, -0.4506F, -1.9632F, -0.575F);
      ModelRenderer horn4 = this.addCrestSegment(horns, -1.4181F, -0.4506F, -2.6882F, -0.625F);
      // The helper sets only pitch, so this is the one crest segment whose yaw is written.
      horn4.field_78796_g = 0.0F;
   }

   /**
    * Makes one posed part under parent that holds a single 8-unit cube; the cube corner is
    * measured from the part's pivot.
    */
   private void addAuraPanel(ModelRenderer parent, float x, float y, float z, float pitch, float yaw, float roll, float cubeX, float cubeY, float cubeZ, float grow, boolean mirror) {
      ModelRenderer panel = new ModelRenderer(this);
      panel.func_78793_a(x, y, z);
      panel.field_78795_f = pitch;
      panel.field_78796_g = yaw;
      panel.field_78808_h = roll;
      parent.func_78792_a(panel);
      panel.func_78784_a(0, 16).func_228303_a_(cubeX, cubeY, cubeZ, 8.0F, 8.0F, 8.0F, grow, mirror);
   }

   /**
    * The pivot x of -3.55 cancels the horns group's 3.55, so every segment sits on the head's
    * centre line at x 0.
    */
   private ModelRenderer addCrestSegment(ModelRenderer parent, float pitch, float originY, float originZ, float grow) {
      ModelRenderer segment = new ModelRenderer(this);
      segment.func_78793_a(-3.55F, 1.5F, 0.0F);
      segment.field_78795_f = pitch;
      parent.func_78792_a(segment);
      segment.func_78784_a(50, 26).func_228303_a_(-1.0F, originY, originZ, 2.0F, 2.0F, 2.0F, grow, false);
      return segment;
   }

   /**
    * Only Head is drawn; the aura and crest parts appear because they hang under it.
    */
   public void func_225598_a_(MatrixStack poseStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
      this.Head.func_228309_a_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
   }

   /**
    * Empty, so the head pieces keep the constructor's pose and ignore head yaw and pitch.
    */
   public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
   }
}
