// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.BlockRayTraceResult, only the members the mod calls.
package net.minecraft.util.math;

import net.minecraft.util.Direction;
import net.minecraft.util.math.vector.Vector3d;

public class BlockRayTraceResult extends RayTraceResult {
	private final Direction face;
	private final BlockPos pos;
	private final boolean miss, inside;

	public BlockRayTraceResult(Vector3d hit, Direction face, BlockPos pos, boolean inside) { this(false, hit, face, pos, inside); }
	private BlockRayTraceResult(boolean miss, Vector3d hit, Direction face, BlockPos pos, boolean inside) {
		super(hit); this.miss = miss; this.face = face; this.pos = pos; this.inside = inside;
	}
	/** A result that hit nothing, ending at the given point. */
	public static BlockRayTraceResult func_216352_a(Vector3d hit, Direction face, BlockPos pos) { return new BlockRayTraceResult(true, hit, face, pos, false); }

	public BlockPos func_216350_a() { return pos; }
	public RayTraceResult.Type getType() { return func_216346_c(); }
	public Vector3d getHitVec() { return func_216347_e(); }
	public Direction func_216354_b() { return face; }
	public boolean func_216353_d() { return inside; }
	@Override public RayTraceResult.Type func_216346_c() { return miss ? RayTraceResult.Type.MISS : RayTraceResult.Type.BLOCK; }
}
