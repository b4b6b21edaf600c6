// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.RenderHelper, only the members the mod calls.
package net.minecraft.client.renderer;

/** Lighting setup for drawing (does nothing). */
public class RenderHelper {
	public static void func_74518_a() {}
	public static void func_227780_a_() {}
	public static void func_227783_c_() {}
	public static void func_227784_d_() {}
}
