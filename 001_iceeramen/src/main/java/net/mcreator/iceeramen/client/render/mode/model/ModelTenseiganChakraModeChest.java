/*
 * Builds a fixed chest-piece model of a body and two arms, each made of a plain box plus a
 * slightly larger copy, with cloak, collar and orb parts hung under Body so they are placed
 * relative to it. The constructor sets up all geometry once through private helpers that create a
 * part, pose it and attach it to a parent. The render method then draws Body, RightArm and LeftArm
 * in turn, and the pose method is empty, so no part moves with the entity.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

public class ModelTenseiganChakraModeChest extends EntityModel<Entity> {
   public final ModelRenderer Body;
   public final ModelRenderer RightArm;
   public final ModelRenderer LeftArm;

   public ModelTenseiganChakraModeChest() {
      // The texture sheet is 64 by 64, so every texture offset used below, up to (55, 37) and (0,
      // 60), has to fit inside that area.
      this.field_78090_t = 64;
      this.field_78089_u = 64;
      this.Body = new ModelRenderer(this);
      this.Body.func_78793_a(0.0F, 0.0F, 0.0F);
      this.Body.func_78784_a(16, 16).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.0F, false);
      // Same 8 by 12 by 4 box as the line above, but taken from texture row 32 and given 0.25 of
      // extra size, which draws an outer shell over the first box.
      this.Body.func_78784_a(16, 32).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.25F, false);
      ModelRenderer cloakSpine = new ModelRenderer(this);
      cloakSpine.func_78793_a(0.0F, 0.0F, 0.0F);
      // The spine is a child of Body, so its origin and every panel hung from it are placed
      // relative to Body.
      this.Body.func_78792_a(cloakSpine);
      // Starts at y 11.6303, just above the 12-unit bottom of Body, so the 7-unit box overlaps the
      // body slightly and reaches down to about 18.63.
      cloakSpine.func_78784_a(48, 0).func_228303_a_(-2.0F, 11.6303F, -2.0F, 4.0F, 7.0F, 4.0F, 0.225F, true);
      // The two side panels mirror each other: x and roll change sign (2.4561 and -0.1265 against
      // -2.4561 and 0.1265), and the second uses a mirrored texture.
      this.addCloakPanel(cloakSpine, 2.4561F, 15.3636F, -0.1265F, false);
      this.addCloakPanel(cloakSpine, -2.4561F, 15.3636F, 0.1265F, true);
      // Collar and orbs only touch Body, so it does not matter that they are built before the
      // arms.
      this.addRecoveredCollar();
      this.addRecoveredOrbs();
      this.RightArm = new ModelRenderer(this);
      this.RightArm.func_78793_a(-5.0F, 2.0F, 0.0F);
      // The right arm pivots at x -5 and its box spans -3 to 1 from there, so it covers -8 to -4,
      // just outside the body's -4 to 4 width.
      this.RightArm.func_78784_a(32, 48).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.0F, true);
      this.RightArm.func_78784_a(48, 48).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F, true);
      this.LeftArm = new ModelRenderer(this);
      this.LeftArm.func_78793_a(5.0F, 2.0F, 0.0F);
      // The left box starts at x -1 rather than -3, so from a pivot at 5 it covers 4 to 8, which
      // mirrors the right arm.
      this.LeftArm.func_78784_a(32, 48).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.0F, false);
      this.LeftArm.func_78784_a(48, 48).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F, false);
   }

   /**
    * Makes one 4 by 6 by 4 cloak box centred on (x, y) with z fixed at 0, turned only by roll, and
    * attaches it to parent.
    */
   private void addCloakPanel(ModelRenderer parent, float x, float y, float roll, boolean mirror) {
      ModelRenderer panel = new ModelRenderer(this);
      panel.func_78793_a(x, y, 0.0F);
      panel.field_78808_h = roll;
      parent.func_78792_a(panel);
      panel.func_78784_a(48, 16).func_228303_a_(-2.0F, -3.0F, -2.0F, 4.0F, 6.0F, 4.0F, 0.225F, mirror);
   }

   /**
    * Builds a collar holder offset from Body, with seven posed panels under it, each holding boxes
    * of depth 0.001 so they act as flat sheets. Left and right pieces pair up with yaw and roll
    * sign-flipped and opposite mirror flags.
    */
   private void addRecoveredCollar() {
      ModelRenderer collar = new ModelRenderer(this);
      collar.func_78793_a(3.9433F, -2.25F, 0.8893F);
      this.Body.func_78792_a(collar);
      ModelRenderer back = this.panel(collar, -5.6078F, 3.3249F, 2.0012F, -1.1892F, 0.0F, 0.0F);
      // The back panel holds two side-by-side boxes of the same texture; the second is mirrored
      // and shifted from x -2.425 to 1.204.
      back.func_78784_a(55, 37).func_228303_a_(-2.425F, -1.9125F, -0.1505F, 4.55F, 4.625F, 0.001F, 0.0F, false);
      back.func_78784_a(55, 37).func_228303_a_(1.204F, -1.9125F, -0.1505F, 4.55F, 4.625F, 0.001F, 0.0F, true);
      ModelRenderer rightWing = this.panel(collar, -0.5782F, 1.3181F, 0.2007F, 0.3573F, 1.408F, 0.6976F);
      rightWing.func_78784_a(54, 26).func_228303_a_(-3.2844F, -3.5887F, 1.3309F, 4.975F, 5.525F, 0.001F, 0.0F, true);
      ModelRenderer leftWing = this.panel(collar, -7.3085F, 1.3181F, 0.2007F, 0.3573F, -1.408F, -0.6976F);
      leftWing.func_78784_a(54, 26).func_228303_a_(-1.6906F, -3.5887F, 1.3309F, 4.975F, 5.525F, 0.001F, 0.0F, false);
      ModelRenderer rightBand = this.panel(collar, -6.2109F, 0.255F, 3.5427F, 0.0528F, 0.0087F, 5.0E-4F);
      rightBand.func_78784_a(52, 32).func_228303_a_(-3.125F, -2.25F, -5.0E-4F, 6.0F, 4.5F, 0.001F, 0.0F, false);
      ModelRenderer leftBand = this.panel(collar, -1.6758F, 0.255F, 3.5427F, 0.0528F, -0.0087F, -5.0E-4F);
      leftBand.func_78784_a(52, 32).func_228303_a_(-2.875F, -2.25F, -5.0E-4F, 6.0F, 4.5F, 0.001F, 0.0F, true);
      ModelRenderer rightTip = this.panel(collar, -7.3085F, 1.3181F, 0.2007F, 2.8461F, -1.3749F, 3.0871F);
      rightTip.func_78784_a(50, 26).func_228303_a_(-3.0696F, -3.5887F, 1.7937F, 2.0F, 5.525F, 0.001F, 0.0F, false);
      ModelRenderer leftTip = this.panel(collar, -0.5782F, 1.3181F, 0.2007F, 2.8461F, 1.3749F, -3.0871F);
      leftTip.func_78784_a(50, 26).func_228303_a_(1.0696F, -3.5887F, 1.7937F, 2.0F, 5.525F, 0.001F, 0.0F, true);
   }

   /**
    * The orb holder sits at x -3.9433, the mirror of the collar's 3.9433. Of the eight orbs, the
    * three with positive yaw and roll use a mirrored texture, and the other five use negative yaw
    * and roll with no mirror.
    */
   private void addRecoveredOrbs() {
      ModelRenderer orbs = new ModelRenderer(this);
      orbs.func_78793_a(-3.9433F, -2.25F, 0.8893F);
      this.Body.func_78792_a(orbs);
      this.orb(orbs, 3.8433F, 13.75F, 9.1607F, 0.2344F, -0.5742F, -0.4142F, false);
      this.orb(orbs, 11.7433F, 9.75F, 9.1607F, 0.2344F, 0.5742F, 0.4142F, true);
      this.orb(orbs, 3.8433F, -6.25F, 9.1607F, 0.2344F, -0.5742F, -0.4142F, false);
      this.orb(orbs, 13.2433F, 1.975F, 9.1607F, 0.2344F, 0.5742F, 0.4142F, true);
      this.orb(orbs, -3.8567F, 9.75F, 9.1607F, 0.2344F, -0.5742F, -0.4142F, false);
      this.orb(orbs, 10.2433F, -3.75F, 9.1607F, 0.2344F, 0.5742F, 0.4142F, true);
      this.orb(orbs, -5.3567F, 1.975F, 9.1607F, 0.2344F, -0.5742F, -0.4142F, false);
      this.orb(orbs, -2.3567F, -3.75F, 9.1607F, 0.2344F, -0.5742F, -0.4142F, false);
   }

   /**
    * Shared posing helper: makes an empty part at (x, y, z) with the given angles in radians,
    * attaches it to parent and returns it, so the caller can add boxes to it.
    */
   private ModelRenderer panel(ModelRenderer parent, float x, float y, float z, float pitch, float yaw, float roll) {
      ModelRenderer panel = new ModelRenderer(this);
      panel.func_78793_a(x, y, z);
      panel.field_78795_f = pitch;
      panel.field_78796_g = yaw;
      panel.field_78808_h = roll;
      parent.func_78792_a(panel);
      return panel;
   }

   /**
    * Each orb is a 2-unit cube centred on its pivot, enlarged by 0.3 and textured from (0, 60).
    */
   private void orb(ModelRenderer parent, float x, float y, float z, float pitch, float yaw, float roll, boolean mirror) {
      ModelRenderer orb = this.panel(parent, x, y, z, pitch, yaw, roll);
      orb.func_78784_a(0, 60).func_228303_a_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, 0.3F, mirror);
   }

   /**
    * Only the three root parts are drawn here; each part built in the constructor hangs under one
    * of them, so a new part must be attached under a root to appear.
    */
   public void func_225598_a_(MatrixStack poseStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
      this.Body.func_228309_a_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
      this.RightArm.func_228309_a_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
      this.LeftArm.func_228309_a_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
   }

   /**
    * Left empty, so the model keeps the constructor's fixed pose whatever the entity's limb swing
    * or head angles are.
    */
   public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
   }
}
