// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.culling.ClippingHelper, only the members the mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Matrix4f;

/** The view frustum: holds its matrices and camera position; every box counts as in view. */
public class ClippingHelper {
	private final Matrix4f view;
	private final Matrix4f projection;
	private double cameraX, cameraY, cameraZ;

	public ClippingHelper(Matrix4f view, Matrix4f projection) { this.view = view; this.projection = projection; }
	public void func_228952_a_(double x, double y, double z) { cameraX = x; cameraY = y; cameraZ = z; }
	public boolean func_228957_a_(AxisAlignedBB box) { return true; }
}
