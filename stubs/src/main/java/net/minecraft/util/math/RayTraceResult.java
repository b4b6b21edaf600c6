// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.RayTraceResult, only the members the mod calls.
package net.minecraft.util.math;

import net.minecraft.util.math.vector.Vector3d;

public abstract class RayTraceResult {
	protected final Vector3d hitVec;

	protected RayTraceResult(Vector3d hit) { this.hitVec = hit; }

	public Vector3d func_216347_e() { return hitVec; }
	public abstract RayTraceResult.Type func_216346_c();

	public enum Type { MISS, BLOCK, ENTITY }
}
