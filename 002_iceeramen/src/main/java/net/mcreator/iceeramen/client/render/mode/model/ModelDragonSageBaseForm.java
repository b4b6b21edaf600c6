package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Dragon sage torso, arms and wings (64x64 sheet). wings is its own root pivoting at the shoulder
 * blades; built with withWings it also hangs under Body, so drawing Body draws them. Built without,
 * Body and the arms carry no wing, for a layer that draws the wings apart.
 */
public class ModelDragonSageBaseForm extends EntityModel<Entity> {

	public final ModelRenderer Body;
	public final ModelRenderer RightArm;
	public final ModelRenderer LeftArm;
	public final ModelRenderer wings;

	public ModelDragonSageBaseForm() {
		this(true);
	}

	public ModelDragonSageBaseForm(boolean withWings) {
		this.field_78090_t = 64;
		this.field_78089_u = 64;

		this.Body = new ModelRenderer(this);
		this.Body.func_78793_a(0.0F, 0.0F, 0.0F);
		this.Body.func_78784_a(16, 16).func_228303_a_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, 0.25F, false);
		// Three back ridges down the spine.
		for (int ridge = 0; ridge < 3; ridge++)
			this.Body.func_78784_a(56, 4).func_228303_a_(-0.5F, 1.5F + ridge * 3.5F, 2.0F, 1.0F, 2.0F, 1.5F, 0.0F, false);

		this.RightArm = new ModelRenderer(this);
		this.RightArm.func_78793_a(-5.0F, 2.0F, 0.0F);
		this.RightArm.func_78784_a(40, 16).func_228303_a_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F, false);

		this.LeftArm = new ModelRenderer(this);
		this.LeftArm.func_78793_a(5.0F, 2.0F, 0.0F);
		this.LeftArm.func_78784_a(32, 48).func_228303_a_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, 0.25F, false);

		this.wings = new ModelRenderer(this);
		this.wings.func_78793_a(0.0F, 3.0F, 2.5F);
		wing(-0.35F, true);
		wing(0.35F, false);
		if (withWings)
			this.Body.func_78792_a(this.wings);
	}

	/**
	 * One flat membrane 12 wide and 10 high, swept back by yaw and mirrored for the right side.
	 */
	private void wing(float yaw, boolean right) {
		ModelRenderer wing = new ModelRenderer(this);
		wing.func_78793_a(right ? -1.0F : 1.0F, 0.0F, 0.0F);
		wing.field_78796_g = yaw;
		this.wings.func_78792_a(wing);
		wing.func_78784_a(0, 32).func_228303_a_(right ? -12.0F : 0.0F, -2.0F, 0.0F, 12.0F, 10.0F, 0.0F, 0.0F, right);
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
