/*
 * Builds a fixed seal model on a 64x64 texture. It is a chain of children: a flat seal plane under
 * Body, a square peg on the plane turned 45 degrees on Z, and four tilted faces on the peg.
 * Rendering Body draws the whole chain, since every part hangs from it. setRotation is the helper
 * that sets rotations in radians. The pose method is empty, so the seal does not move with the
 * entity.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

public final class ModelTsuchigumoFurySeal extends EntityModel<Entity> {

	public final ModelRenderer Body;

	public ModelTsuchigumoFurySeal() {
		this.field_78090_t = 64;
		this.field_78089_u = 64;

		this.Body = new ModelRenderer(this);
		this.Body.func_78793_a(0.0F, 0.0F, 0.0F);

		// Flat seal plane, shrunk by a negative inflate.
		ModelRenderer seal = new ModelRenderer(this);
		seal.func_78793_a(0.0F, 3.0F, 2.2F);
		// An inflate of -13 on a 32-wide plane shrinks each side by 13, so it renders 32 - 26 = 6
		// units across.
		seal.func_78784_a(0, 0).func_228303_a_(-16.0F, -15.6F, -13.0F, 32.0F,
				32.0F, 0.0F, -13.0F, false);
		this.Body.func_78792_a(seal);

		// Central peg turned 45 degrees on Z, with four tilted faces around it.
		ModelRenderer peg = new ModelRenderer(this);
		peg.func_78793_a(0.1F, 0.1F, 0.325F);
		setRotation(peg, 0.0F, 0.0F, 0.7854F);
		// An inflate of -3.2 on an 8-unit square leaves 8 - 6.4 = 1.6 units.
		peg.func_78784_a(0, 48).func_228303_a_(-4.0F, -4.0F, -3.49F, 8.0F,
				8.0F, 0.0F, -3.2F, false);
		seal.func_78792_a(peg);

		// The four faces share an X tilt of 0.5236 rad (30 degrees). Their Z turns of 0, -π/2, π/2
		// and -π give one face per side, and each also inherits the peg's 45-degree turn.
		addPegFace(peg, 0.5236F, 0.0F, 0.0F);
		addPegFace(peg, 0.5236F, 0.0F, -1.5708F);
		addPegFace(peg, 0.5236F, 0.0F, 1.5708F);
		addPegFace(peg, 0.5236F, 0.0F, -3.1416F);
	}

	private void addPegFace(ModelRenderer parent, float x, float y, float z) {
		ModelRenderer face = new ModelRenderer(this);
		face.func_78793_a(0.0F, 0.0F, 0.0F);
		setRotation(face, x, y, z);
		face.func_78784_a(0, 56).func_228303_a_(-4.0F, -4.5F, -3.5F, 8.0F,
				8.0F, 0.0F, -3.5F, false);
		parent.func_78792_a(face);
	}

	/**
	 * Static because it uses only its arguments. All three angles are in radians and are
	 * overwritten together.
	 */
	private static void setRotation(ModelRenderer model, float x, float y, float z) {
		model.field_78795_f = x;
		model.field_78796_g = y;
		model.field_78808_h = z;
	}

	@Override
	public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	@Override
	public void func_225598_a_(MatrixStack stack, IVertexBuilder builder, int light, int overlay, float red, float green, float blue, float alpha) {
		this.Body.func_228309_a_(stack, builder, light, overlay, red, green, blue, alpha);
	}
}
