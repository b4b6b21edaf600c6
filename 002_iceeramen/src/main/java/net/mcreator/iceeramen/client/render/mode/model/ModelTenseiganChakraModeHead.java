/*
 * Builds a fixed head model on a 64x32 texture: a slightly inflated 8x8x8 head box plus two groups
 * of child parts. One group is an aura of seven rotated 8-unit cubes and the other is a crest of
 * five small cubes. Both groups hang from pivots attached to Head, so rendering Head draws the
 * whole model. addAuraPanel and addCrestSegment only build and attach parts, and the empty pose
 * method means nothing animates.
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
		this.field_78090_t = 64;
		this.field_78089_u = 32;

		this.Head = new ModelRenderer(this);
		this.Head.func_78793_a(0.0F, 0.0F, 0.0F);

		// An inflate of 0.05 makes the box sit just outside a standard 8x8x8 head.
		this.Head.func_78784_a(0, 0).func_228303_a_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, 0.05F, false);

		ModelRenderer aura = new ModelRenderer(this);
		aura.func_78793_a(4.0824F, -3.8861F, 1.1802F);
		this.Head.func_78792_a(aura);
		// Each aura panel reuses the 8-unit cube at texture (0,16), inflated by about 0.55. Panels
		// differ only in pivot, rotation and box offset. Rotations such as ±1.5708 and ±3.1413 rad
		// are quarter turns and near half turns.
		addAuraPanel(aura, 0.0F, 0.0F, 0.0F, -0.0698F, 0.0044F, -3.1413F,
				0.5003F, -4.1548F, -2.976F, 0.551F, false);
		addAuraPanel(aura, 0.0F, 0.0F, 0.0F, -0.1213F, -0.2383F, 1.5995F,
				-4.4507F, 0.6331F, -2.6088F, 0.551F, false);
		addAuraPanel(aura, 0.5329F, -0.8639F, -0.7319F, 0.0437F, 0.0697F, 0.0031F,
				0.3234F, -4.0F, -3.9774F, 0.55F, false);
		addAuraPanel(aura, 0.4079F, -0.8639F, -0.7319F, 0.0437F, -0.0697F, -0.0031F,
				-8.2845F, -4.0F, -3.4207F, 0.55F, false);
		addAuraPanel(aura, 0.0F, 0.0F, 0.0F, -0.0698F, -0.0044F, 3.1413F,
				-0.3356F, -4.1498F, -3.0115F, 0.551F, true);
		addAuraPanel(aura, 0.0F, 0.0F, 0.0F, 0.0F, -1.3963F, -1.5708F,
				-4.9919F, -8.0824F, -3.0438F, 0.551F, true);
		addAuraPanel(aura, -4.0824F, 0.0139F, -0.4858F, 0.0F, 0.0654F, -1.5708F,
				-4.0F, -4.0F, -4.0F, 0.551F, true);

		ModelRenderer crest = new ModelRenderer(this);
		crest.func_78793_a(3.55F, -8.2996F, -4.8708F);
		this.Head.func_78792_a(crest);
		// Along the chain, the X tilt grows from -0.4451 to -1.4181, the box z moves back from
		// -0.0038 to -2.6882, and the inflate drops from -0.275 to -0.575. The crest therefore
		// curves backward and narrows, and the last 2-unit cube ends up 2 - 2*0.575 = 0.85 across.
		addCrestSegment(crest, -0.4451F, -0.513F, -0.0038F, -0.275F);
		addCrestSegment(crest, -0.8727F, -0.6974F, -0.7085F, -0.375F);
		addCrestSegment(crest, -1.1999F, -0.6178F, -1.3789F, -0.45F);
		addCrestSegment(crest, -1.4181F, -0.4506F, -1.9632F, -0.525F);
		ModelRenderer tip = addCrestSegment(crest, -1.4181F, -0.4506F, -2.6882F,
				-0.575F);
		tip.field_78796_g = 0.0F;
	}

	private void addAuraPanel(ModelRenderer parent, float pivotX, float pivotY, float pivotZ,
			float rotateX, float rotateY, float rotateZ, float boxX, float boxY,
			float boxZ, float inflate, boolean mirror) {
		ModelRenderer panel = new ModelRenderer(this);
		panel.func_78793_a(pivotX, pivotY, pivotZ);
		panel.field_78795_f = rotateX;
		panel.field_78796_g = rotateY;
		panel.field_78808_h = rotateZ;
		parent.func_78792_a(panel);
		panel.func_78784_a(0, 16).func_228303_a_(boxX, boxY, boxZ, 8.0F, 8.0F, 8.0F,
				inflate, mirror);
	}

	/**
	 * Each segment's pivot x of -3.55 cancels the crest's 3.55, which keeps every segment on the
	 * head's centreline. Only the X rotation is set.
	 */
	private ModelRenderer addCrestSegment(ModelRenderer parent, float rotateX,
			float boxY, float boxZ, float inflate) {
		ModelRenderer segment = new ModelRenderer(this);
		segment.func_78793_a(-3.55F, 1.5F, 0.0F);
		segment.field_78795_f = rotateX;
		parent.func_78792_a(segment);
		segment.func_78784_a(50, 26).func_228303_a_(-1.0F, boxY, boxZ, 2.0F, 2.0F,
				2.0F, inflate, false);
		return segment;
	}

	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		this.Head.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	public void func_225597_a_(Entity e, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}
}
