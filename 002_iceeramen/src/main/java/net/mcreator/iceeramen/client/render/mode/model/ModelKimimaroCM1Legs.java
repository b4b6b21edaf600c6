/*
 * Builds one 4x12x4 leg each side, grown by 0.1 and pivoted 12 down and 1.9 out from the centre
 * line. Rendering draws the right leg, then the left, with the caller's light, overlay and colour.
 * The pose method does nothing.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Curse mark stage one legs: the marked skin over both legs (64x64 player sheet layout).
 */
public class ModelKimimaroCM1Legs extends EntityModel<Entity> {

	public final ModelRenderer RightLeg;
	public final ModelRenderer LeftLeg;

	public ModelKimimaroCM1Legs() {
		this.field_78090_t = 64;
		this.field_78089_u = 64;

		this.RightLeg = new ModelRenderer(this);
		this.RightLeg.func_78793_a(-1.9F, 12.0F, 0.0F);
		this.RightLeg.func_78784_a(0, 16).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.1F, false);

		this.LeftLeg = new ModelRenderer(this);
		this.LeftLeg.func_78793_a(1.9F, 12.0F, 0.0F);
		// The left leg reads from (16, 48) rather than mirroring the right leg's (0, 16), so each
		// side can carry its own marks.
		this.LeftLeg.func_78784_a(16, 48).func_228303_a_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.1F, false);
	}

	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		this.RightLeg.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		this.LeftLeg.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}
}
