// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.vertex.DefaultVertexFormats, only the members the mod calls.
package net.minecraft.client.renderer.vertex;

import com.google.common.collect.ImmutableList;

public class DefaultVertexFormats {
	/**
	 * Elements here hold only a name and a byte size, while Minecraft's also record index, data
	 * type, usage and count for setting up drawing.
	 */
	public static final VertexFormatElement field_181713_m = new VertexFormatElement("position", 12);
	public static final VertexFormatElement field_181714_n = new VertexFormatElement("color", 4);
	public static final VertexFormatElement field_181715_o = new VertexFormatElement("uv0", 8);
	public static final VertexFormatElement field_227850_m_ = new VertexFormatElement("uv1", 4);
	public static final VertexFormatElement field_181716_p = new VertexFormatElement("uv2", 4);
	public static final VertexFormatElement field_181717_q = new VertexFormatElement("normal", 3);
	public static final VertexFormatElement field_181718_r = new VertexFormatElement("padding", 1);

	/** Position, colour, texture, overlay, light, normal. */
	public static final VertexFormat field_227849_i_ = new VertexFormat(ImmutableList.of(field_181713_m, field_181714_n, field_181715_o, field_227850_m_, field_181716_p, field_181717_q, field_181718_r));
	/** Position, texture, colour, light. */
	public static final VertexFormat field_181704_d = new VertexFormat(ImmutableList.of(field_181713_m, field_181715_o, field_181714_n, field_181716_p));
	/** Position, colour. */
	public static final VertexFormat field_181706_f = new VertexFormat(ImmutableList.of(field_181713_m, field_181714_n));
	/** Position, texture. */
	public static final VertexFormat field_181707_g = new VertexFormat(ImmutableList.of(field_181713_m, field_181715_o));
	/** Position, colour, texture. */
	public static final VertexFormat field_181709_i = new VertexFormat(ImmutableList.of(field_181713_m, field_181714_n, field_181715_o));
	/** Position, colour, texture, light. */
	public static final VertexFormat field_227851_o_ = new VertexFormat(ImmutableList.of(field_181713_m, field_181714_n, field_181715_o, field_181716_p));
}
