// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.LightTexture, only the members the mod calls.
package net.minecraft.client.renderer;

/** Packs block and sky light into one int. */
public class LightTexture implements AutoCloseable {
	public static int func_228451_a_(int block, int sky) { return block << 4 | sky << 20; }
	/** Block light of a packed value. */
	public static int func_228450_a_(int packed) { return packed >> 4 & 0xFFFF; }
	/** Sky light of a packed value. */
	public static int func_228454_b_(int packed) { return packed >> 20 & 0xFFFF; }
	public void func_205109_c() {}
	public void func_205108_b() {}
	@Override public void close() {}
}
