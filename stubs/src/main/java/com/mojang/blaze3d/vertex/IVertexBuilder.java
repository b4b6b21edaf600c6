// Stand-in for Minecraft's client (host, not rebuilt): com.mojang.blaze3d.vertex.IVertexBuilder, only the members the mod calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.renderer.model.BakedQuad;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;

/** Receives vertex elements; the default methods transform and forward to the abstract ones. */
public interface IVertexBuilder {
	IVertexBuilder func_225582_a_(double x, double y, double z);
	IVertexBuilder func_225586_a_(int r, int g, int b, int a);
	IVertexBuilder func_225583_a_(float u, float v);
	IVertexBuilder func_225585_a_(int u, int v);
	IVertexBuilder func_225587_b_(int u, int v);
	IVertexBuilder func_225584_a_(float x, float y, float z);
	void func_181675_d();

	default IVertexBuilder func_227885_a_(float r, float g, float b, float a) {
		return func_225586_a_((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
	}
	default IVertexBuilder func_227886_a_(int lightmap) { return func_225587_b_(lightmap & 0xFFFF, lightmap >> 16 & 0xFFFF); }
	default IVertexBuilder func_227891_b_(int overlay) { return func_225585_a_(overlay & 0xFFFF, overlay >> 16 & 0xFFFF); }
	default void func_225588_a_(float x, float y, float z, float r, float g, float b, float a, float u, float v, int overlay, int light, float nx, float ny, float nz) {
		func_225582_a_(x, y, z);
		func_227885_a_(r, g, b, a);
		func_225583_a_(u, v);
		func_227891_b_(overlay);
		func_227886_a_(light);
		func_225584_a_(nx, ny, nz);
		func_181675_d();
	}
	default IVertexBuilder func_227888_a_(Matrix4f matrix, float x, float y, float z) {
		Vector4f v = new Vector4f(x, y, z, 1.0F);
		v.func_229372_a_(matrix);
		return func_225582_a_(v.func_195910_a(), v.func_195913_b(), v.func_195914_c());
	}
	default IVertexBuilder func_227887_a_(Matrix3f matrix, float x, float y, float z) {
		Vector3f v = new Vector3f(x, y, z);
		v.func_229188_a_(matrix);
		return func_225584_a_(v.func_195899_a(), v.func_195900_b(), v.func_195902_c());
	}
	/** Adds the four vertices of a quad, tinted and lit with the given values. */
	default void func_227889_a_(MatrixStack.Entry entry, BakedQuad quad, float r, float g, float b, int light, int overlay) {
		func_227890_a_(entry, quad, new float[] { 1.0F, 1.0F, 1.0F, 1.0F }, r, g, b, new int[] { light, light, light, light }, overlay, false);
	}
	/**
	 * Unlike Minecraft, which takes each vertex normal from the quad's face direction and, when
	 * readExistingColor is set, multiplies in the colour stored in the quad data, this stub gives
	 * every vertex the up normal (0, 1, 0) through the normal matrix and ignores
	 * readExistingColor.
	 */
	default void func_227890_a_(MatrixStack.Entry entry, BakedQuad quad, float[] brightness, float r, float g, float b, int[] lights, int overlay, boolean readExistingColor) {
		int[] data = quad.func_178209_a();
		int stride = data.length / 4;
		for (int i = 0; i < 4 && stride >= 8; i++) {
			int o = i * stride;
			float x = Float.intBitsToFloat(data[o]), y = Float.intBitsToFloat(data[o + 1]), z = Float.intBitsToFloat(data[o + 2]);
			float u = Float.intBitsToFloat(data[o + 4]), v = Float.intBitsToFloat(data[o + 5]);
			func_227888_a_(entry.func_227870_a_(), x, y, z);
			func_227885_a_(r * brightness[i], g * brightness[i], b * brightness[i], 1.0F);
			func_225583_a_(u, v);
			func_227891_b_(overlay);
			func_227886_a_(lights[i]);
			func_227887_a_(entry.func_227872_b_(), 0.0F, 1.0F, 0.0F);
			func_181675_d();
		}
	}
}
