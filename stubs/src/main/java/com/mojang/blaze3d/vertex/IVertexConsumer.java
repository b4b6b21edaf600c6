// Stand-in for Minecraft's client (host, not rebuilt): com.mojang.blaze3d.vertex.IVertexConsumer, only the members the mod calls.
package com.mojang.blaze3d.vertex;

public interface IVertexConsumer extends IVertexBuilder {
	/** A normal component in [-1, 1] as a signed byte. */
	static byte func_227846_a_(float f) { return (byte) ((int) (Math.max(-1.0F, Math.min(1.0F, f)) * 127.0F) & 0xFF); }
}
