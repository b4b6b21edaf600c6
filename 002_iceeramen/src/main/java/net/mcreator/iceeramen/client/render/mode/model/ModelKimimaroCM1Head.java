/*
 * Builds a head with two 8x8x8 shells around the head origin: the inner one grown by 0.1 from (0,
 * 0) and the outer one by 0.35 from (32, 0). Rendering draws that single part with the caller's
 * light, overlay and colour.
 */
package net.mcreator.iceeramen.client.render.mode.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;

/**
 * Curse mark stage one head: the marked skin layer just outside the head, on a 64x64 sheet.
 */
public class ModelKimimaroCM1Head extends EntityModel<Entity> {

	public final ModelRenderer Head;

	public ModelKimimaroCM1Head() {
		this.field_78090_t = 64;
		this.field_78089_u = 64;

		this.Head = new ModelRenderer(this);
		this.Head.func_78793_a(0.0F, 0.0F, 0.0F);
		this.Head.func_78784_a(0, 0).func_228303_a_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, 0.1F, false);
		// 0.35 leaves a 0.25 gap over the inner shell, so the two layers do not touch.
		this.Head.func_78784_a(32, 0).func_228303_a_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, 0.35F, false);
	}

	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		this.Head.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}

	public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}
}
