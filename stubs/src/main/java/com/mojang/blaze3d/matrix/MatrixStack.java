// Stand-in for Minecraft's client (host, not rebuilt): com.mojang.blaze3d.matrix.MatrixStack, only the members the mod calls.
package com.mojang.blaze3d.matrix;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;

/** A stack of pose/normal matrices; push, pop, translate, scale and rotate work for real. */
public class MatrixStack {
	private final Deque<Entry> stack = new ArrayDeque<>();

	public MatrixStack() {
		Matrix4f m = new Matrix4f();
		m.func_226591_a_();
		Matrix3f n = new Matrix3f();
		n.func_226119_c_();
		stack.add(new Entry(m, n));
	}

	/** Translate. */
	public void func_227861_a_(double x, double y, double z) {
		Entry e = stack.getLast();
		e.pose.func_226595_a_(Matrix4f.func_226599_b_((float) x, (float) y, (float) z));
	}
	/** Scale. */
	public void func_227862_a_(float x, float y, float z) {
		Entry e = stack.getLast();
		e.pose.func_226595_a_(Matrix4f.func_226593_a_(x, y, z));
		if (x == y && y == z) {
			if (x < 0.0F) e.normal.func_226111_a_(-1.0F);
			return;
		}
		Matrix4f inv = Matrix4f.func_226593_a_(x == 0 ? 0 : 1.0F / x, y == 0 ? 0 : 1.0F / y, z == 0 ? 0 : 1.0F / z);
		e.normal.func_226118_b_(new Matrix3f(inv));
	}
	/** Rotate. */
	public void func_227863_a_(Quaternion q) {
		Entry e = stack.getLast();
		e.pose.func_226596_a_(q);
		e.normal.func_226115_a_(q);
	}
	/** Push. */
	public void func_227860_a_() {
		Entry e = stack.getLast();
		stack.addLast(new Entry(e.pose.func_226601_d_(), e.normal.func_226121_d_()));
	}
	/** Pop. */
	public void func_227865_b_() { stack.removeLast(); }
	/** The top entry. */
	public Entry func_227866_c_() { return stack.getLast(); }
	/** True when only the base entry is left. */
	public boolean func_227867_d_() { return stack.size() == 1; }

	public static final class Entry {
		private final Matrix4f pose;
		private final Matrix3f normal;

		Entry(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
		public Matrix4f func_227870_a_() { return pose; }
		public Matrix3f func_227872_b_() { return normal; }
	}
}
