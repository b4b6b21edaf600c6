// Stand-in for Minecraft (host, not rebuilt): net.minecraft.pathfinding.PathNavigator, only the members the mod calls.
package net.minecraft.pathfinding;

import java.util.List;
import net.minecraft.entity.Entity;
import net.minecraft.entity.MobEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public abstract class PathNavigator {
	protected final MobEntity field_75515_a;
	protected final World field_75513_b;
	protected Path field_75514_c;
	protected double field_75511_d;
	protected float field_188561_o = 0.5F;
	private float rangeMultiplier = 1.0F;

	public PathNavigator(MobEntity entity, World world) { this.field_75515_a = entity; this.field_75513_b = world; }
	public void func_75489_a(double speed) { this.field_75511_d = speed; }
	public void func_226335_a_(float multiplier) { this.rangeMultiplier = multiplier; }
	public Path func_75505_d() { return field_75514_c; }
	public boolean func_75500_f() { return field_75514_c == null || field_75514_c.func_75879_b(); }
	public void func_75499_g() { field_75514_c = null; }
	// No path finding here: a path is the one point it asks for, reached.
	public Path func_179680_a(BlockPos pos, int accuracy) { return new Path(List.of(new PathPoint(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p())), pos, true); }
	public Path func_75494_a(Entity entity, int accuracy) { return func_179680_a(entity.func_233580_cy_(), accuracy); }
	public boolean func_75492_a(double x, double y, double z, double speed) { return func_75484_a(func_179680_a(new BlockPos(x, y, z), 1), speed); }
	public boolean func_75497_a(Entity entity, double speed) { return func_75484_a(func_75494_a(entity, 1), speed); }
	/**
	 * Unlike the game, which returns false for a path that is already finished or empty, this stub
	 * stores any non-null path and returns true.
	 */
	public boolean func_75484_a(Path path, double speed) {
		if (path == null) { field_75514_c = null; return false; }
		field_75514_c = path;
		field_75511_d = speed;
		return true;
	}
	/**
	 * Empty here, so the path index never advances by itself; the game's version moves it on as
	 * the mob reaches each point.
	 */
	protected void func_75508_h() {}
}
