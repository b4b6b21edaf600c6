// Stand-in for Minecraft (host, not rebuilt): net.minecraft.pathfinding.Path, only the members the mod calls.
package net.minecraft.pathfinding;

import java.util.List;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;

public class Path {
	private final List<PathPoint> points;
	private final BlockPos target;
	private final boolean reachesTarget;
	private int currentIndex;

	public Path(List<PathPoint> points, BlockPos target, boolean reachesTarget) { this.points = points; this.target = target; this.reachesTarget = reachesTarget; }
	public void func_75875_a() { currentIndex++; }
	public boolean func_75879_b() { return currentIndex >= points.size(); }
	public PathPoint func_75870_c() { return points.isEmpty() ? null : points.get(points.size() - 1); }
	public PathPoint func_75877_a(int index) { return points.get(index); }
	public int func_75874_d() { return points.size(); }
	public int func_75873_e() { return currentIndex; }
	public Vector3d func_75881_a(Entity entity, int index) {
		PathPoint p = points.get(index);
		double w = (int) (entity.func_213311_cf() + 1.0F) * 0.5D;
		return new Vector3d(p.field_75839_a + w, p.field_75837_b, p.field_75838_c + w);
	}
	public Vector3d func_75878_a(Entity entity) { return func_75881_a(entity, currentIndex); }
	public boolean func_224771_h() { return reachesTarget; }
}
