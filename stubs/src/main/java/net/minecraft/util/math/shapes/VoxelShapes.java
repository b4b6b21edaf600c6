// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.shapes.VoxelShapes, only the members the mod calls.
package net.minecraft.util.math.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;

public class VoxelShapes {
	private static final VoxelShape EMPTY = new VoxelShape(Collections.emptyList());
	private static final VoxelShape FULL = new VoxelShape(Collections.singletonList(new AxisAlignedBB(0, 0, 0, 1, 1, 1)));

	public static VoxelShape func_197880_a() { return EMPTY; }
	public static VoxelShape func_197868_b() { return FULL; }
	public static VoxelShape func_197873_a(double x1, double y1, double z1, double x2, double y2, double z2) { return func_197881_a(new AxisAlignedBB(x1, y1, z1, x2, y2, z2)); }
	public static VoxelShape func_197881_a(AxisAlignedBB box) { return new VoxelShape(Collections.singletonList(box)); }
	public static VoxelShape func_197872_a(VoxelShape a, VoxelShape b) {
		List<AxisAlignedBB> out = new ArrayList<>(a.boxes);
		for (AxisAlignedBB o : b.boxes) if (!out.contains(o)) out.add(o);
		return new VoxelShape(out);
	}
	/** Whether the function holds anywhere; compared here box list against box list. */
	public static boolean func_197879_c(VoxelShape a, VoxelShape b, IBooleanFunction fn) {
		boolean aHas = !a.boxes.isEmpty(), bHas = !b.boxes.isEmpty();
		// Looks only at emptiness and list equality, so lists covering the same space with other
		// boxes count as different, unlike Minecraft, which compares the covered space.
		if (a.boxes.equals(b.boxes)) return fn.apply(aHas, bHas);
		return fn.apply(aHas, false) || fn.apply(false, bHas) || fn.apply(aHas, bHas);
	}
	/** The part of the shape lying on the given face of the unit cell. */
	public static VoxelShape func_216387_a(VoxelShape shape, Direction face) {
		List<AxisAlignedBB> out = new ArrayList<>();
		Direction.Axis axis = face.func_176740_k();
		boolean positive = face.func_82601_c() + face.func_96559_d() + face.func_82599_e() > 0;
		// Keeps every whole box touching the face, unlike Minecraft, which returns only the
		// shape's layer next to that face.
		for (AxisAlignedBB b : shape.boxes) {
			double v = VoxelShape.pick(b, axis, !positive);
			if (positive ? v >= 1.0 - 1.0E-7 : v <= 1.0E-7) out.add(b);
		}
		return new VoxelShape(out);
	}
	/** How far the box may move along the axis (up to offset) before touching one of the shapes. */
	public static double func_212437_a(Direction.Axis axis, AxisAlignedBB box, Stream<VoxelShape> shapes, double offset) {
		double[] result = {offset};
		shapes.forEach(s -> { for (AxisAlignedBB o : s.boxes) result[0] = clip(axis, box, o, result[0]); });
		return result[0];
	}
	private static double clip(Direction.Axis axis, AxisAlignedBB box, AxisAlignedBB o, double offset) {
		for (Direction.Axis other : Direction.Axis.values()) {
			if (other == axis) continue;
			if (VoxelShape.pick(box, other, false) <= VoxelShape.pick(o, other, true) + 1.0E-7 || VoxelShape.pick(box, other, true) >= VoxelShape.pick(o, other, false) - 1.0E-7) return offset;
		}
		if (offset > 0 && VoxelShape.pick(box, axis, false) <= VoxelShape.pick(o, axis, true)) return Math.min(offset, VoxelShape.pick(o, axis, true) - VoxelShape.pick(box, axis, false));
		if (offset < 0 && VoxelShape.pick(box, axis, true) >= VoxelShape.pick(o, axis, false)) return Math.max(offset, VoxelShape.pick(o, axis, false) - VoxelShape.pick(box, axis, true));
		return offset;
	}
}
