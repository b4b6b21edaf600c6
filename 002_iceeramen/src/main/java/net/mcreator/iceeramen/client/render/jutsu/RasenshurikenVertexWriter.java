/*
 * Transforms a point by a matrix and starts a vertex at the result, returning the builder so the
 * caller can chain further attributes. One static Vector4f is shared by all calls, so calls must
 * not overlap between threads.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector4f;

public final class RasenshurikenVertexWriter {
	private static final Vector4f POSITION = new Vector4f();

	private RasenshurikenVertexWriter() {
	}

	public static IVertexBuilder position(IVertexBuilder buffer, Matrix4f matrix, float x, float y, float z) {
		POSITION.func_195911_a(x, y, z, 1.0F);
		POSITION.func_229372_a_(matrix);
		return buffer.func_225582_a_(POSITION.func_195910_a(), POSITION.func_195913_b(), POSITION.func_195914_c());
	}
}
