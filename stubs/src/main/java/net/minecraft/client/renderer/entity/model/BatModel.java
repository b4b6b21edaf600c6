// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.model.BatModel, only the members the mod calls.
package net.minecraft.client.renderer.entity.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.passive.BatEntity;

public class BatModel extends EntityModel<BatEntity> {
	private final ModelRenderer body;

	public BatModel() {
		super(RenderType::func_228640_c_);
		field_78090_t = 64;
		field_78089_u = 64;
		body = new ModelRenderer(this, 0, 0);
		body.func_228300_a_(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F);
	}
	/**
	 * Posing does nothing, unlike the game's bat model, which flaps or folds the wings from the
	 * bat's state.
	 */
	@Override
	public void func_225597_a_(BatEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {}
	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		body.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
