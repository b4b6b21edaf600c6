package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One small bug (head, thorax and abdomen along -Z), shared by the kikaichu swarms and the bee
 * escorts. Its pivot sits 23 pixels down, where callers place it after flipping the model space.
 */
@OnlyIn(Dist.CLIENT)
public class AburameBugModel extends EntityModel<Entity> {
	private final ModelRenderer body;

	public AburameBugModel() {
		field_78090_t = 32;
		field_78089_u = 32;
		body = new ModelRenderer(this);
		body.func_78793_a(0.0F, 23.0F, 0.0F);
		// head, thorax, abdomen
		body.func_78784_a(0, 0).func_228303_a_(-1.0F, -1.0F, -3.0F, 2.0F, 2.0F, 2.0F, 0.0F, false);
		body.func_78784_a(0, 4).func_228303_a_(-1.5F, -1.5F, -1.0F, 3.0F, 3.0F, 2.0F, 0.0F, false);
		body.func_78784_a(0, 9).func_228303_a_(-2.0F, -2.0F, 1.0F, 4.0F, 4.0F, 5.0F, 0.0F, false);
	}

	/** The bug holds one pose; callers turn and scale it. */
	@Override
	public void func_225597_a_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		body.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
