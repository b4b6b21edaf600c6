// Stand-in for Minecraft (host, not rebuilt): net.minecraft.pathfinding.PathPoint, only the members the mod calls.
package net.minecraft.pathfinding;

public class PathPoint {
	public final int field_75839_a, field_75837_b, field_75838_c;

	public PathPoint(int x, int y, int z) { this.field_75839_a = x; this.field_75837_b = y; this.field_75838_c = z; }
}
