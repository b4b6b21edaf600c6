// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.math.MathHelper, only the members the mod calls.
package net.minecraft.util.math;

public class MathHelper {
	/**
	 * Math.sin and Math.cos are exact here. Minecraft reads both from a 65536-entry lookup table,
	 * so results can differ slightly.
	 */
	public static float func_76126_a(float v) { return (float) Math.sin(v); }
	public static float func_76134_b(float v) { return (float) Math.cos(v); }
	public static float func_76129_c(float v) { return (float) Math.sqrt(v); }
	public static float func_76133_a(double v) { return (float) Math.sqrt(v); }
	/**
	 * Exact here, while Minecraft uses a bit-trick approximation.
	 */
	public static float func_226165_i_(float v) { return (float) (1.0 / Math.sqrt(v)); }
	public static float func_226164_h_(float v) { return v - (float) Math.floor(v); }
	public static int func_76141_d(float v) { return (int) Math.floor(v); }
	public static int func_76128_c(double v) { return (int) Math.floor(v); }
	public static int func_76123_f(float v) { return (int) Math.ceil(v); }
	public static int func_76143_f(double v) { return (int) Math.ceil(v); }
	public static int func_76125_a(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }
	public static long func_226163_a_(long v, long lo, long hi) { return v < lo ? lo : Math.min(v, hi); }
	public static float func_76131_a(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
	public static double func_151237_a(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
	public static int clamp(int v, int lo, int hi) { return func_76125_a(v, lo, hi); }
	public static float clamp(float v, float lo, float hi) { return func_76131_a(v, lo, hi); }
	public static double clamp(double v, double lo, double hi) { return func_151237_a(v, lo, hi); }
	public static float func_219799_g(float t, float a, float b) { return a + t * (b - a); }
	public static double func_219803_d(double t, double a, double b) { return a + t * (b - a); }
	public static float func_219805_h(float t, float a, float b) { return a + t * func_76142_g(b - a); }
	/**
	 * Uses Math.atan2, while Minecraft computes its own approximation.
	 */
	public static double func_181159_b(double y, double x) { return Math.atan2(y, x); }
	public static float func_76142_g(float deg) { float d = deg % 360.0F; if (d >= 180.0F) d -= 360.0F; if (d < -180.0F) d += 360.0F; return d; }
	public static double func_76138_g(double deg) { double d = deg % 360.0; if (d >= 180.0) d -= 360.0; if (d < -180.0) d += 360.0; return d; }
	public static float wrapDegrees(float deg) { return func_76142_g(deg); }
	public static double wrapDegrees(double deg) { return func_76138_g(deg); }
}
