// Stand-in for Minecraft's client (host, not rebuilt): com.mojang.blaze3d.vertex.DefaultColorVertexBuilder, only the members the mod calls.
package com.mojang.blaze3d.vertex;

/** Holds a default colour that replaces per-vertex colours while it is set. */
public abstract class DefaultColorVertexBuilder implements IVertexBuilder {
	protected boolean field_227854_a_;
	protected int field_227855_b_ = 255, field_227856_c_ = 255, field_227857_d_ = 255, field_227858_e_ = 255;

	public void func_225611_b_(int r, int g, int b, int a) {
		field_227855_b_ = r; field_227856_c_ = g; field_227857_d_ = b; field_227858_e_ = a;
		field_227854_a_ = true;
	}
}
