// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.RayTraceContext, only the members the mod calls.
package net.minecraft.util.math;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Vector3d;

public class RayTraceContext {
	private final Vector3d start, end;
	private final BlockMode blockMode;
	private final FluidMode fluidMode;
	private final Entity entity;

	/**
	 * Only stores the modes and entity. Minecraft builds its shape tests from them.
	 */
	public RayTraceContext(Vector3d start, Vector3d end, BlockMode blockMode, FluidMode fluidMode, Entity entity) {
		this.start = start; this.end = end; this.blockMode = blockMode; this.fluidMode = fluidMode; this.entity = entity;
	}
	public Vector3d func_222253_b() { return start; }
	public Vector3d func_222250_a() { return end; }

	public enum BlockMode { COLLIDER, OUTLINE, VISUAL }
	public enum FluidMode { NONE, SOURCE_ONLY, ANY }
}
