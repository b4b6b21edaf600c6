// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.entity.model.AgeableModel, only the members the stand-ins need.
package net.minecraft.client.renderer.entity.model;

import java.util.function.Function;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.model.ModelRenderer;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

/** A model split into head parts and body parts; rendering renders each part. */
public abstract class AgeableModel<E extends Entity> extends EntityModel<E> {
	protected AgeableModel(Function<ResourceLocation, RenderType> renderType) { super(renderType); }

	protected abstract Iterable<ModelRenderer> func_225600_b_();
	protected abstract Iterable<ModelRenderer> func_225601_a_();

	@Override
	public void func_225598_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		for (ModelRenderer part : func_225600_b_()) part.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		for (ModelRenderer part : func_225601_a_()) part.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
