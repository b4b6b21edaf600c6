/*
 * Gives BufferBuilder a fast path for PositionTexVertexWriter. A position and a texture coordinate
 * are written straight into the backing ByteBuffer as five floats, and func_181675_d is then
 * called to finish the vertex. A false return means nothing was written and the fast path was not
 * taken.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.vertex.DefaultColorVertexBuilder;

import java.nio.ByteBuffer;

import net.mcreator.iceeramen.client.render.PositionTexVertexWriter;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(BufferBuilder.class)
public abstract class BufferBuilderPositionTexMixin extends DefaultColorVertexBuilder implements PositionTexVertexWriter {
	@Shadow private ByteBuffer field_179001_a;
	@Shadow private int field_227824_l_;
	@Shadow private int field_181678_g;
	@Shadow private VertexFormat field_179011_q;
	@Shadow private boolean field_179010_r;

	@Shadow public abstract void func_181675_d();

	@Override
	public boolean iceeramen$putPositionTex(float x, float y, float z, float u, float v) {
		// Each check must pass before any byte is written, so a refusal leaves the buffer and the
		// field_227824_l_ offset exactly as they were.
		if (!field_179010_r || field_179011_q != DefaultVertexFormats.field_181707_g || field_181678_g != 0 || field_227854_a_)
			return false;

		ByteBuffer buffer = field_179001_a;
		int index = field_227824_l_;
		// Absolute putFloat calls write at the given index and leave the ByteBuffer's own position
		// unchanged; the offset is tracked in field_227824_l_ instead.
		buffer.putFloat(index, x);
		buffer.putFloat(index + 4, y);
		buffer.putFloat(index + 8, z);
		buffer.putFloat(index + 12, u);
		buffer.putFloat(index + 16, v);
		// Each vertex takes 20 bytes (5 floats of 4 bytes). For example, an offset of 40 writes
		// bytes 40 to 59 and moves the offset to 60 before func_181675_d runs.
		field_227824_l_ = index + 20;
		func_181675_d();
		return true;
	}
}
