// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.FrameTimer, only the members the mod calls.
package net.minecraft.util;

/** Frame times in a ring of 240 slots; the index is where the next one goes. */
public class FrameTimer {
	private final long[] field_181752_a = new long[240];
	private int field_181755_d;

	public void func_181747_a(long time) { field_181752_a[field_181755_d] = time; field_181755_d = (field_181755_d + 1) % 240; }
	public int func_181750_b() { return field_181755_d; }
}
