// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.texture.OverlayTexture, only the members the mod calls.
package net.minecraft.client.renderer.texture;

/** Packs the overlay texture coordinates (white flash and red hurt tint). */
public class OverlayTexture implements AutoCloseable {
	public static final int field_229196_a_ = func_229201_a_(0, 10);

	public static int func_229199_a_(float white) { return (int) (white * 15.0F); }
	public static int func_229202_a_(boolean hurt) { return hurt ? 3 : 10; }
	public static int func_229201_a_(int u, int v) { return u | v << 16; }
	public static int func_229200_a_(float white, boolean hurt) { return func_229201_a_(func_229199_a_(white), func_229202_a_(hurt)); }
	@Override public void close() {}
}
