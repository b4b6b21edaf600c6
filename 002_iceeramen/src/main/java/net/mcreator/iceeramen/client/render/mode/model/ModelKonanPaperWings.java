/*
 * Builds a fixed wing model from six flat panels in a 64 by 64 texture space and draws it as one
 * tree. The constructor creates each panel, places it, attaches it under the wings root, turns it
 * with setRotationAngle and gives it a box. Rendering then starts from that root alone. Panels
 * come in pairs that mirror each other across x, and no per-frame state changes.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

public class ModelKonanPaperWings extends EntityModel<Entity> {
	private final ModelRenderer wings;
	private final ModelRenderer cubeR1;
	private final ModelRenderer cubeR2;
	private final ModelRenderer cubeR3;
	private final ModelRenderer cubeR4;
	private final ModelRenderer cubeR5;
	private final ModelRenderer cubeR6;

	private final ModelRenderer right;

	private final ModelRenderer left;

	public ModelKonanPaperWings() {
		field_78090_t = 64;
		field_78089_u = 64;

		wings = new ModelRenderer(this);
		// Every other part is attached under this root, so the positions given below are relative
		// to this point.
		wings.func_78793_a(0.0F, 24.0F, 0.0F);


		cubeR1 = new ModelRenderer(this);
		cubeR1.func_78793_a(19.2053F, -22.5483F, 9.4553F);
		wings.func_78792_a(cubeR1);
		// Angles are radians. The z tilt of -0.2793 is about 16 degrees; all three panels on this
		// side share it, and the other side uses +0.2793.
		setRotationAngle(cubeR1, 0.0F, 0.0436F, -0.2793F);
		cubeR1.func_78784_a(0, 16).func_228303_a_(-7.0F, -7.5F, -0.5F, 14.0F, 15.0F, 1.0F, 0.0F, true);

		cubeR2 = new ModelRenderer(this);
		cubeR2.func_78793_a(6.9844F, -19.044F, 5.223F);
		wings.func_78792_a(cubeR2);
		setRotationAngle(cubeR2, 0.0F, -0.6545F, -0.2793F);
		cubeR2.func_78784_a(0, 32).func_228303_a_(-6.325F, -7.5F, -0.5F, 14.0F, 15.0F, 1.0F, 0.0F, true);

		cubeR3 = new ModelRenderer(this);
		cubeR3.func_78793_a(27.0509F, -24.798F, 2.7675F);
		wings.func_78792_a(cubeR3);
		setRotationAngle(cubeR3, 0.0F, 1.0603F, -0.2793F);
		cubeR3.func_78784_a(0, 0).func_228303_a_(-6.4F, -7.5F, 1.325F, 14.0F, 15.0F, 1.0F, 0.0F, true);

		cubeR4 = new ModelRenderer(this);
		cubeR4.func_78793_a(-27.0509F, -24.798F, 2.7675F);
		wings.func_78792_a(cubeR4);
		setRotationAngle(cubeR4, 0.0F, -1.0603F, 0.2793F);
		// Mirror of cubeR3: the x position and the y and z angles are negated, and the last flag
		// is false instead of true. The box starts at -7.6 instead of -6.4, so its 14-wide span of
		// -7.6 to 6.4 mirrors -6.4 to 7.6.
		cubeR4.func_78784_a(0, 0).func_228303_a_(-7.6F, -7.5F, 1.325F, 14.0F, 15.0F, 1.0F, 0.0F, false);

		cubeR5 = new ModelRenderer(this);
		cubeR5.func_78793_a(-19.2053F, -22.5483F, 9.4553F);
		wings.func_78792_a(cubeR5);
		setRotationAngle(cubeR5, 0.0F, -0.0436F, 0.2793F);
		cubeR5.func_78784_a(0, 16).func_228303_a_(-7.0F, -7.5F, -0.5F, 14.0F, 15.0F, 1.0F, 0.0F, false);

		cubeR6 = new ModelRenderer(this);
		cubeR6.func_78793_a(-6.9844F, -19.044F, 5.223F);
		wings.func_78792_a(cubeR6);
		setRotationAngle(cubeR6, 0.0F, 0.6545F, 0.2793F);
		cubeR6.func_78784_a(0, 32).func_228303_a_(-7.675F, -7.5F, -0.5F, 14.0F, 15.0F, 1.0F, 0.0F, false);

		right = new ModelRenderer(this);
		right.func_78793_a(-21.1373F, -23.5832F, 14.7156F);
		wings.func_78792_a(right);
		left = new ModelRenderer(this);
		left.func_78793_a(21.1373F, -23.5832F, 14.7156F);
		wings.func_78792_a(left);
	}

	@Override
	public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// The wings are static; no animation is applied.
	}

	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Only the root is drawn directly. Every other part reaches the screen through its
		// attachment to wings, so a part left unattached in the constructor would not be drawn.
		wings.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * Writes the given part's three angle fields directly. In this class it is called only from
	 * the constructor, so the angles stay as set there.
	 */
	public void setRotationAngle(ModelRenderer modelRenderer, float x, float y, float z) {
		modelRenderer.field_78795_f = x;
		modelRenderer.field_78796_g = y;
		modelRenderer.field_78808_h = z;
	}
}
