// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.layers.BipedArmorLayer, only the members the mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.LivingEntity;

/** Draws worn armour with an inner (leggings) and an outer model; drawing does nothing. */
public class BipedArmorLayer<T extends LivingEntity, M extends BipedModel<T>, A extends BipedModel<T>> extends LayerRenderer<T, M> {
	private final A field_215337_a;
	private final A field_215338_b;

	public BipedArmorLayer(IEntityRenderer<T, M> renderer, A inner, A outer) {
		super(renderer);
		this.field_215337_a = inner;
		this.field_215338_b = outer;
	}
	@Override
	public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {}
}
