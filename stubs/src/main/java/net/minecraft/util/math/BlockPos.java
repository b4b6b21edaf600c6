// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.BlockPos, only the members the mod calls.
package net.minecraft.util.math;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Direction;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3i;

public class BlockPos extends Vector3i {
	public static final BlockPos field_177992_a = new BlockPos(0, 0, 0);

	public BlockPos(int x, int y, int z) { super(x, y, z); }
	public BlockPos(double x, double y, double z) { super(x, y, z); }
	public BlockPos(Vector3d v) { this(v.field_72450_a, v.field_72448_b, v.field_72449_c); }
	public BlockPos(Vector3i v) { this(v.func_177958_n(), v.func_177956_o(), v.func_177952_p()); }

	/** Packs x (26 bits), z (26 bits) and y (12 bits) into one long. */
	public static long func_218276_a(int x, int y, int z) {
		return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
	}
	public static BlockPos func_218283_e(long v) { return new BlockPos((int) (v >> 38), (int) (v << 52 >> 52), (int) (v << 26 >> 38)); }
	public long func_218275_a() { return func_218276_a(x, y, z); }

	public BlockPos func_185334_h() { return this; }
	public BlockPos func_177982_a(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz); }
	public BlockPos add(int dx, int dy, int dz) { return func_177982_a(dx, dy, dz); }
	public BlockPos func_177971_a(Vector3i v) { return func_177982_a(v.func_177958_n(), v.func_177956_o(), v.func_177952_p()); }
	public BlockPos func_177973_b(Vector3i v) { return func_177982_a(-v.func_177958_n(), -v.func_177956_o(), -v.func_177952_p()); }
	public BlockPos func_177984_a() { return func_177981_b(1); }
	public BlockPos func_177981_b(int n) { return func_177982_a(0, n, 0); }
	public BlockPos func_177977_b() { return func_177979_c(1); }
	public BlockPos func_177979_c(int n) { return func_177982_a(0, -n, 0); }
	public BlockPos func_177972_a(Direction d) { return func_177967_a(d, 1); }
	public BlockPos func_177967_a(Direction d, int n) { return func_177982_a(d.func_82601_c() * n, d.func_96559_d() * n, d.func_82599_e() * n); }

	/** Every position in the box spanned by the two corners (inclusive). */
	public static Iterable<BlockPos> func_218278_a(BlockPos a, BlockPos b) {
		return func_191531_b(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z), Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
	}
	public static Iterable<BlockPos> func_191531_b(int x0, int y0, int z0, int x1, int y1, int z1) {
		// Unlike Minecraft, this does not reuse one mutable position as it iterates. It builds a
		// separate immutable position for every block up front, so a 2 by 3 by 4 box holds 24
		// entries at once. It steps x fastest, then z, then y, while Minecraft steps x, then y,
		// then z.
		List<BlockPos> out = new ArrayList<>();
		for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) out.add(new BlockPos(x, y, z));
		return out;
	}

	public static class Mutable extends BlockPos {
		public Mutable() { super(0, 0, 0); }
		public Mutable(int x, int y, int z) { super(x, y, z); }
		public Mutable(double x, double y, double z) { super(x, y, z); }
		public BlockPos.Mutable func_181079_c(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
		public BlockPos.Mutable func_189532_c(double x, double y, double z) { return func_181079_c((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
		public BlockPos.Mutable func_189536_c(Direction d) { return func_181079_c(x + d.func_82601_c(), y + d.func_96559_d(), z + d.func_82599_e()); }
		public BlockPos.Mutable func_196234_d(int dx, int dy, int dz) { return func_181079_c(x + dx, y + dy, z + dz); }
		public void func_185336_p(int y) { this.y = y; }
		@Override public BlockPos func_185334_h() { return new BlockPos(x, y, z); }
		@Override public BlockPos func_177982_a(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
	}
}
