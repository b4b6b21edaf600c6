/*
 * Turns a prepared shell mesh into final positions and RGBA values for every vertex once, then
 * emits single vertices by index so the caller chooses the triangle order. All arrays and the
 * Vector4f are reused between frames, and emit reads whatever the last prepare wrote.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector4f;

public final class RasenshurikenShellPass {
	private final float[] x = new float[RasenshurikenShellMesh.VERTICES];
	private final float[] y = new float[x.length];
	private final float[] z = new float[x.length];
	private final int[] red = new int[x.length];
	private final int[] green = new int[x.length];
	private final int[] blue = new int[x.length];
	private final int[] opacity = new int[x.length];
	private final Vector4f position = new Vector4f();

	public void prepare(Matrix4f matrix, RasenshurikenShellMesh mesh, double radius, double horizontal,
			double vertical, float opacityScale) {
		for (int i = 0; i < x.length; i++) {
			// horizontal stretches x and z and vertical stretches y, all on top of radius.
			position.func_195911_a((float) (mesh.x(i) * radius * horizontal),
					(float) (mesh.y(i) * radius * vertical),
					(float) (mesh.z(i) * radius * horizontal), 1.0F);
			position.func_229372_a_(matrix);
			x[i] = position.func_195910_a();
			y[i] = position.func_195913_b();
			z[i] = position.func_195914_c();

			// At full opacity, partly open cells snap to fully shown or hidden; the
			// inner shade only tints the colour.
			float interior = mesh.shadow(i);
			float coverage = mesh.coverage(i);
			// Only an exact 1.0 triggers the snap. At scale 1, coverage 0.99 hides the vertex; at
			// scale 0.5 it gives opacity (int)(0.495 * 255) = 126.
			if (opacityScale == 1.0F) {
				coverage = coverage >= 0.9999F ? 1.0F : 0.0F;
			}
			// Full inner shade (1.0) gives red 193, green 216 and blue 232, a cool tint.
			red[i] = (int) ((1.0F - 0.24F * interior) * 255.0F);
			green[i] = (int) ((1.0F - 0.15F * interior) * 255.0F);
			blue[i] = (int) ((1.0F - 0.09F * interior) * 255.0F);
			opacity[i] = (int) (MathHelper.func_76131_a(opacityScale * coverage, 0.0F, 1.0F) * 255.0F);
		}
	}

	public void emit(IVertexBuilder buffer, int vertex) {
		buffer.func_225582_a_(x[vertex], y[vertex], z[vertex])
				.func_225586_a_(red[vertex], green[vertex], blue[vertex], opacity[vertex]).func_181675_d();
	}
}
