// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.ChunkPos, only the members the mod calls.
package net.minecraft.util.math;

public class ChunkPos {
	public final int field_77276_a, field_77275_b;

	public ChunkPos(int x, int z) { this.field_77276_a = x; this.field_77275_b = z; }
	public ChunkPos(BlockPos p) { this(p.func_177958_n() >> 4, p.func_177952_p() >> 4); }

	public static long func_77272_a(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
	public long func_201841_a() { return func_77272_a(field_77276_a, field_77275_b); }
	public int func_180334_c() { return field_77276_a << 4; }
	public int func_180333_d() { return field_77275_b << 4; }
	public int func_180332_e() { return (field_77276_a << 4) + 15; }
	public int func_180330_f() { return (field_77275_b << 4) + 15; }

	@Override public boolean equals(Object o) { return o instanceof ChunkPos && ((ChunkPos) o).field_77276_a == field_77276_a && ((ChunkPos) o).field_77275_b == field_77275_b; }
	/**
	 * Hashes the packed long here. Minecraft mixes x and z with its own integer formula, so hash
	 * values differ.
	 */
	@Override public int hashCode() { return Long.hashCode(func_201841_a()); }
	@Override public String toString() { return "[" + field_77276_a + ", " + field_77275_b + "]"; }
}
