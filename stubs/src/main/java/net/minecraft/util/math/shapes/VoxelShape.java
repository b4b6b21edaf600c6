// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.shapes.VoxelShape, only the members the mod calls.
package net.minecraft.util.math.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;

/** A shape held as a plain list of boxes. */
public class VoxelShape {
	final List<AxisAlignedBB> boxes;

	VoxelShape(List<AxisAlignedBB> boxes) { this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes)); }

	public boolean func_197766_b() { return boxes.isEmpty(); }
	public boolean isEmpty() { return func_197766_b(); }
	/**
	 * Hands back the stored boxes themselves, unmerged and unmodifiable, unlike Minecraft, which
	 * builds a new mutable list of boxes merged from its voxels.
	 */
	public List<AxisAlignedBB> func_197756_d() { return boxes; }
	public AxisAlignedBB func_197752_a() {
		if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
		AxisAlignedBB b = boxes.get(0);
		for (AxisAlignedBB o : boxes) b = b.func_111270_a(o);
		return b;
	}
	public double func_197762_b(Direction.Axis axis) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : pick(func_197752_a(), axis, true); }
	public double func_197758_c(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : pick(func_197752_a(), axis, false); }
	public VoxelShape func_197751_a(double x, double y, double z) {
		List<AxisAlignedBB> out = new ArrayList<>();
		for (AxisAlignedBB b : boxes) out.add(b.func_72317_d(x, y, z));
		return new VoxelShape(out);
	}

	static double pick(AxisAlignedBB b, Direction.Axis axis, boolean min) {
		switch (axis) {
			case X: return min ? b.field_72340_a : b.field_72336_d;
			case Y: return min ? b.field_72338_b : b.field_72337_e;
			default: return min ? b.field_72339_c : b.field_72334_f;
		}
	}
}
