// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.model.ModelRenderer, only the members the mod calls.
package net.minecraft.client.renderer.model;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.util.math.vector.Vector3f;

/** A model part: pivot, angles, boxes and child parts. Rendering only walks the transforms (drawing does nothing). */
public class ModelRenderer {
	private float field_78801_a = 64.0F;
	private float field_78799_b = 32.0F;
	private int field_78803_o;
	private int field_78813_p;
	public float field_78800_c;
	public float field_78797_d;
	public float field_78798_e;
	public float field_78795_f;
	public float field_78796_g;
	public float field_78808_h;
	public boolean field_78809_i;
	public boolean field_78806_j = true;
	private final List<ModelBox> field_78804_l = new ArrayList<>();
	private final List<ModelRenderer> field_78805_m = new ArrayList<>();

	public ModelRenderer(Model model) { func_78787_b(model.field_78090_t, model.field_78089_u); }
	public ModelRenderer(Model model, int u, int v) { this(model.field_78090_t, model.field_78089_u, u, v); }
	public ModelRenderer(int textureWidth, int textureHeight, int u, int v) {
		func_78787_b(textureWidth, textureHeight);
		func_78784_a(u, v);
	}

	/** Copies pivot and angles from another part. */
	public void func_217177_a(ModelRenderer o) {
		field_78795_f = o.field_78795_f; field_78796_g = o.field_78796_g; field_78808_h = o.field_78808_h;
		field_78800_c = o.field_78800_c; field_78797_d = o.field_78797_d; field_78798_e = o.field_78798_e;
	}
	public void func_78792_a(ModelRenderer child) { field_78805_m.add(child); }
	/** Sets the texture offset for the next boxes. */
	public ModelRenderer func_78784_a(int u, int v) { field_78803_o = u; field_78813_p = v; return this; }
	public ModelRenderer func_78787_b(int width, int height) { field_78801_a = width; field_78799_b = height; return this; }
	public ModelRenderer func_228300_a_(float x, float y, float z, float w, float h, float d) { return func_228301_a_(x, y, z, w, h, d, 0.0F); }
	public ModelRenderer func_228301_a_(float x, float y, float z, float w, float h, float d, float inflate) {
		return func_228303_a_(x, y, z, w, h, d, inflate, field_78809_i);
	}
	public ModelRenderer func_228303_a_(float x, float y, float z, float w, float h, float d, float inflate, boolean mirror) {
		field_78804_l.add(new ModelBox(field_78803_o, field_78813_p, x, y, z, w, h, d, inflate, inflate, inflate, mirror, field_78801_a, field_78799_b));
		return this;
	}
	public void func_78793_a(float x, float y, float z) { field_78800_c = x; field_78797_d = y; field_78798_e = z; }

	public void func_228308_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay) {
		func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
	}
	/** Renders this part and its children; only the matrix stack is worked, nothing is drawn. */
	public void func_228309_a_(MatrixStack matrixStack, IVertexBuilder buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		if (!field_78806_j || field_78804_l.isEmpty() && field_78805_m.isEmpty()) return;
		// Unlike the game, which writes each box's faces to the buffer between the transform and
		// the children, only the stack moves here, so light, overlay and color matter only as
		// arguments passed on.
		matrixStack.func_227860_a_();
		func_228307_a_(matrixStack);
		for (ModelRenderer child : field_78805_m) child.func_228309_a_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		matrixStack.func_227865_b_();
	}
	/** Applies this part's pivot and angles to the stack. */
	public void func_228307_a_(MatrixStack matrixStack) {
		matrixStack.func_227861_a_(field_78800_c / 16.0F, field_78797_d / 16.0F, field_78798_e / 16.0F);
		if (field_78808_h != 0.0F) matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229193_c_(field_78808_h));
		if (field_78796_g != 0.0F) matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229193_c_(field_78796_g));
		if (field_78795_f != 0.0F) matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229193_c_(field_78795_f));
	}

	/** A box: its bounds and its six faces with their texture coordinates. */
	public static class ModelBox {
		private final TexturedQuad[] field_78254_i;
		public final float field_78252_a, field_78250_b, field_78251_c, field_78248_d, field_78249_e, field_78246_f;

		public ModelBox(int u, int v, float x, float y, float z, float w, float h, float d, float gx, float gy, float gz, boolean mirror, float texW, float texH) {
			field_78252_a = x; field_78250_b = y; field_78251_c = z; field_78248_d = x + w; field_78249_e = y + h; field_78246_f = z + d;
			float x0 = x - gx, y0 = y - gy, z0 = z - gz, x1 = x + w + gx, y1 = y + h + gy, z1 = z + d + gz;
			// Mirroring only swaps the x bounds here, whereas the game's box also reverses each
			// face's corner order and flips the x of its normal.
			if (mirror) { float t = x1; x1 = x0; x0 = t; }
			PositionTextureVertex a = new PositionTextureVertex(x0, y0, z0, 0, 0), b = new PositionTextureVertex(x1, y0, z0, 0, 8);
			PositionTextureVertex c = new PositionTextureVertex(x1, y1, z0, 8, 8), e = new PositionTextureVertex(x0, y1, z0, 8, 0);
			PositionTextureVertex f = new PositionTextureVertex(x0, y0, z1, 0, 0), g = new PositionTextureVertex(x1, y0, z1, 0, 8);
			PositionTextureVertex k = new PositionTextureVertex(x1, y1, z1, 8, 8), l = new PositionTextureVertex(x0, y1, z1, 8, 0);
			float u0 = u, u1 = u + d, u2 = u + d + w, u3 = u + d + w + w, u4 = u + d + w + d, u5 = u + d + w + d + w;
			float v0 = v, v1 = v + d, v2 = v + d + h;
			field_78254_i = new TexturedQuad[] {
				new TexturedQuad(new PositionTextureVertex[] { g, f, a, b }, u1, v0, u2, v1, texW, texH),
				new TexturedQuad(new PositionTextureVertex[] { c, e, l, k }, u2, v1, u3, v0, texW, texH),
				new TexturedQuad(new PositionTextureVertex[] { a, f, l, e }, u0, v1, u1, v2, texW, texH),
				new TexturedQuad(new PositionTextureVertex[] { b, a, e, c }, u1, v1, u2, v2, texW, texH),
				new TexturedQuad(new PositionTextureVertex[] { g, b, c, k }, u2, v1, u4, v2, texW, texH),
				new TexturedQuad(new PositionTextureVertex[] { f, g, k, l }, u4, v1, u5, v2, texW, texH) };
		}
	}

	/** One face of a box. */
	static class TexturedQuad {
		/**
		 * Holds only the four corners, whereas the game's face also keeps a normal taken from the
		 * face's direction.
		 */
		public final PositionTextureVertex[] field_78239_a;

		TexturedQuad(PositionTextureVertex[] v, float u0, float v0, float u1, float v1, float texW, float texH) {
			field_78239_a = new PositionTextureVertex[] {
				v[0].withUv(u1 / texW, v0 / texH), v[1].withUv(u0 / texW, v0 / texH),
				v[2].withUv(u0 / texW, v1 / texH), v[3].withUv(u1 / texW, v1 / texH) };
		}
	}

	/** A corner of a face: position and texture coordinates. */
	static class PositionTextureVertex {
		public final Vector3f field_78243_a;
		public final float field_78241_b;
		public final float field_78242_c;

		PositionTextureVertex(float x, float y, float z, float u, float v) { this(new Vector3f(x, y, z), u, v); }
		PositionTextureVertex(Vector3f pos, float u, float v) { field_78243_a = pos; field_78241_b = u; field_78242_c = v; }
		PositionTextureVertex withUv(float u, float v) { return new PositionTextureVertex(field_78243_a, u, v); }
	}
}
