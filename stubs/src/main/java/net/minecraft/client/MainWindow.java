// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.MainWindow, only the members the mod calls.
package net.minecraft.client;

/** The window: its handle, sizes and GUI scale (854x480 at scale 2 by default). */
public final class MainWindow implements AutoCloseable {
	private final long field_198119_f = 1L;
	private int field_198131_r = 854;
	private int field_198132_s = 480;
	private int field_198133_t = 854;
	private int field_198134_u = 480;
	private double field_198137_x = 2.0D;

	public long func_198092_i() { return field_198119_f; }
	public int func_198109_k() { return field_198131_r; }
	public int func_198091_l() { return field_198132_s; }
	public int func_198105_m() { return field_198133_t; }
	public int func_198083_n() { return field_198134_u; }
	public int func_198107_o() { return (int) Math.ceil(field_198131_r / field_198137_x); }
	public int func_198087_p() { return (int) Math.ceil(field_198132_s / field_198137_x); }
	public double func_198100_s() { return field_198137_x; }
	public void func_216525_a(double scale) { field_198137_x = scale; }
	/** Sets window and framebuffer size. */
	public void setSize(int width, int height) { field_198131_r = field_198133_t = width; field_198132_s = field_198134_u = height; }
	@Override public void close() {}
}
