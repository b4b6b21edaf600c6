/*
 * Builds both dragon sage legs from one helper that gives each leg the same box, claws and pivot
 * height and differs only in side and texture origin. Rendering draws the right leg, then the
 * left, with the caller's light, overlay and colour. The pose method leaves both legs untouched.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Dragon sage legs: scaled skin over each leg and three claws at the front of each foot
 * (64x64 sheet).
 */
public class ModelDragonSageBaseFormLegs extends EntityModel<Entity> {

	public final ModelRenderer RightLeg;
	public final ModelRenderer LeftLeg;

	public ModelDragonSageBaseFormLegs() {
		this.field_78090_t = 64;
		this.field_78089_u = 64;

		this.RightLeg = leg(-1.9F, 0, 16);
		// The left leg takes its texture from (16, 48), the player sheet's left-leg area, not a
		// mirror of the right.
		this.LeftLeg = leg(1.9F, 16, 48);
	}

	/**
	 * Claw x is claw * 1.5 - 0.5: -2.0, -0.5 and 1.0, so the 1-wide claws span -2 to -1, -0.5 to
	 * 0.5 and 1 to 2, inside the 4-wide foot. Z from -4 to -2 puts them in front of the leg's
	 * front face at -2.
	 */
	private ModelRenderer leg(float pivotX, int textureX, int textureY) {
		ModelRenderer leg = new ModelRenderer(this);
		leg.func_78793_a(pivotX, 12.0F, 0.0F);
		leg.func_78784_a(textureX, textureY).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F, false);
		// Claws 1 wide, 1 high, 2 deep, spaced 1.5 apart across the toe, each pointing forward.
		for (int claw = -1; claw <= 1; claw++)
			leg.func_78784_a(56, 0).func_228303_a_(claw * 1.5F - 0.5F, 11.0F, -4.0F, 1.0F, 1.0F, 2.0F, 0.0F, false);
		// Returned unparented; the caller keeps it as a root part.
		return leg;
	}

	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		this.RightLeg.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		this.LeftLeg.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}
}
