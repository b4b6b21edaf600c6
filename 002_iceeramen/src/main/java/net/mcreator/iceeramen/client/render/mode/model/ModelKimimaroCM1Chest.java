/*
 * Builds stage one of the curse mark as two shells on the body and on each arm. The inner shell is
 * grown by 0.1 and the outer by 0.3, and the outer takes its texture from the row 16 below the
 * inner. Rendering draws Body, then the right arm, then the left, all with the same light, overlay
 * and colour. The pose method leaves every part as it is.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Curse mark stage one torso and arms: the marked skin over the player's body and sleeves,
 * laid out like the player skin sheet (64x64).
 */
public class ModelKimimaroCM1Chest extends EntityModel<Entity> {

	public final ModelRenderer Body;
	public final ModelRenderer RightArm;
	public final ModelRenderer LeftArm;

	public ModelKimimaroCM1Chest() {
		this.field_78090_t = 64;
		this.field_78089_u = 64;

		this.Body = new ModelRenderer(this);
		this.Body.func_78793_a(0.0F, 0.0F, 0.0F);
		this.Body.func_78784_a(16, 16).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.1F, false);
		// Grown further than the inner box so the two shells do not overlap; example: 8x12x4 grows
		// to 8.6x12.6x4.6.
		this.Body.func_78784_a(16, 32).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.3F, false);

		this.RightArm = new ModelRenderer(this);
		this.RightArm.func_78793_a(-5.0F, 2.0F, 0.0F);
		// The arm pivots at the shoulder (-5, 2), so its box starts 2 above the pivot.
		this.RightArm.func_78784_a(40, 16).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.1F, false);
		this.RightArm.func_78784_a(40, 32).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.3F, false);

		this.LeftArm = new ModelRenderer(this);
		this.LeftArm.func_78793_a(5.0F, 2.0F, 0.0F);
		// The left arm uses its own texture areas (32, 48) and (48, 48) rather than mirroring the
		// right arm.
		this.LeftArm.func_78784_a(32, 48).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.1F, false);
		this.LeftArm.func_78784_a(48, 48).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.3F, false);
	}

	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		this.Body.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		this.RightArm.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		this.LeftArm.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}
}
