// Stand-in for Minecraft (host, not rebuilt): net.minecraft.pathfinding.PathPoint, only the members the mod calls.
package net.minecraft.pathfinding;

public class PathPoint {
	public final int field_75839_a, field_75837_b, field_75838_c;
	public PathNodeType field_186287_m = PathNodeType.BLOCKED;

	public PathPoint(int x, int y, int z) { this.field_75839_a = x; this.field_75837_b = y; this.field_75838_c = z; }
	public float func_75829_a(PathPoint other) { float a = other.field_75839_a - field_75839_a, b = other.field_75837_b - field_75837_b, c = other.field_75838_c - field_75838_c; return (float) Math.sqrt(a * a + b * b + c * c); }
	public net.minecraft.util.math.BlockPos func_224759_a() { return new net.minecraft.util.math.BlockPos(field_75839_a, field_75837_b, field_75838_c); }
}
