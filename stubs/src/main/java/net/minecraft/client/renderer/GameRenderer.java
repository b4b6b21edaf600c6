// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.GameRenderer, only the members the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.util.math.vector.Matrix4f;

/** Holds the camera and the projection matrix; rendering does nothing. */
public class GameRenderer implements AutoCloseable {
	private final ActiveRenderInfo field_215317_L = new ActiveRenderInfo();
	private Matrix4f projection = new Matrix4f();

	public GameRenderer() { projection.func_226591_a_(); }
	public ActiveRenderInfo func_215316_n() { return field_215317_L; }
	/** The projection for the camera: the held projection (the stand-in does not compute one). */
	public Matrix4f func_228382_a_(ActiveRenderInfo camera, float partialTicks, boolean useFov) { return projection.func_226601_d_(); }
	public void func_228379_a_(Matrix4f matrix) { projection = matrix.func_226601_d_(); }
	@Override public void close() {}
}
