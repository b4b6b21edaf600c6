// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.Direction, only the members the mod calls.
package net.minecraft.util;

import java.util.Arrays;
import java.util.Iterator;
import net.minecraft.util.math.vector.Vector3i;

public enum Direction {
	DOWN(0, 1, "down", Axis.Y, 0, -1, 0), UP(1, 0, "up", Axis.Y, 0, 1, 0),
	NORTH(2, 3, "north", Axis.Z, 0, 0, -1), SOUTH(3, 2, "south", Axis.Z, 0, 0, 1),
	WEST(4, 5, "west", Axis.X, -1, 0, 0), EAST(5, 4, "east", Axis.X, 1, 0, 0);

	private final int index, opposite;
	private final String name;
	private final Axis axis;
	private final Vector3i vec;

	Direction(int index, int opposite, String name, Axis axis, int x, int y, int z) {
		this.index = index; this.opposite = opposite; this.name = name; this.axis = axis;
		this.vec = new Vector3i(x, y, z);
	}

	public int func_176745_a() { return index; }
	/**
	 * Exact match only; the game lower-cases the name first, so "NORTH" finds north there.
	 */
	@javax.annotation.Nullable public static Direction func_176739_a(@javax.annotation.Nullable String name) { for (Direction d : values()) if (d.name.equals(name)) return d; return null; }
	public static Direction func_82600_a(int i) { return values()[Math.abs(i % 6)]; }
	public Direction func_176734_d() { return values()[opposite]; }
	/** Clockwise around the vertical axis (seen from above); up and down stay. */
	public Direction func_176746_e() { switch (this) { case NORTH: return EAST; case EAST: return SOUTH; case SOUTH: return WEST; case WEST: return NORTH; default: return this; } }
	public Axis func_176740_k() { return axis; }
	public String func_176742_j() { return name; }
	public int func_82601_c() { return vec.func_177958_n(); }
	public int func_96559_d() { return vec.func_177956_o(); }
	public int func_82599_e() { return vec.func_177952_p(); }
	public Vector3i func_176730_m() { return vec; }
	/**
	 * Up and down give 0 here; the game computes (horizontal index & 3) * 90 from their index of
	 * -1, giving 270.
	 */
	public float func_185119_l() { switch (this) { case SOUTH: return 0f; case WEST: return 90f; case NORTH: return 180f; case EAST: return 270f; default: return 0f; } }
	@Override public String toString() { return name; }

	public enum Axis {
		X("x"), Y("y"), Z("z");
		private final String name;
		Axis(String name) { this.name = name; }
		public boolean func_176722_c() { return this != Y; }
	}

	public enum Plane implements Iterable<Direction> {
		HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);
		private final Direction[] faces;
		Plane(Direction... faces) { this.faces = faces; }
		@Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
	}
}
