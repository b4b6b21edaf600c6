package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Curse mark stage two torso and arms: the skin layer with a row of bone spikes down the back and
 * one on each forearm (64x64 sheet). Spikes hang under Body and the arms, so they follow them.
 */
public class ModelKimimaroCM2Chest extends EntityModel<Entity> {

	public final ModelRenderer Body;
	public final ModelRenderer RightArm;
	public final ModelRenderer LeftArm;

	public ModelKimimaroCM2Chest() {
		this.field_78090_t = 64;
		this.field_78089_u = 64;

		this.Body = new ModelRenderer(this);
		this.Body.func_78793_a(0.0F, 0.0F, 0.0F);
		this.Body.func_78784_a(16, 16).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.1F, false);
		this.Body.func_78784_a(16, 32).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.3F, false);
		// Five spikes along the spine, each tilted back 0.6 rad and shorter towards the waist.
		for (int index = 0; index < 5; index++)
			spike(this.Body, 0.0F, 1.5F + index * 2.2F, 2.0F, 0.6F, 0.0F, 4.0F - index * 0.5F);

		this.RightArm = new ModelRenderer(this);
		this.RightArm.func_78793_a(-5.0F, 2.0F, 0.0F);
		this.RightArm.func_78784_a(40, 16).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.1F, false);
		spike(this.RightArm, -3.0F, 5.0F, 0.0F, 0.0F, 0.7F, 3.0F);

		this.LeftArm = new ModelRenderer(this);
		this.LeftArm.func_78793_a(5.0F, 2.0F, 0.0F);
		this.LeftArm.func_78784_a(32, 48).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.1F, false);
		spike(this.LeftArm, 3.0F, 5.0F, 0.0F, 0.0F, -0.7F, 3.0F);
	}

	/**
	 * A 1x1 spike of the given length pointing along +Z (before rotation), textured from (56, 0).
	 */
	private void spike(ModelRenderer parent, float x, float y, float z, float rotateX, float rotateY, float length) {
		ModelRenderer spike = new ModelRenderer(this);
		spike.func_78793_a(x, y, z);
		spike.field_78795_f = rotateX;
		spike.field_78796_g = rotateY;
		parent.func_78792_a(spike);
		spike.func_78784_a(56, 0).func_228303_a_(-0.5F, -0.5F, 0.0F, 1.0F, 1.0F, length, 0.0F, false);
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
