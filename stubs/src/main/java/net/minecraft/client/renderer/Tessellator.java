// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.Tessellator, only the members the mod calls.
package net.minecraft.client.renderer;

/** One shared buffer; drawing finishes the batch and does nothing else. */
public class Tessellator {
	private static final Tessellator INSTANCE = new Tessellator(2097152);
	private final BufferBuilder buffer;

	public Tessellator(int capacity) { buffer = new BufferBuilder(capacity); }
	public static Tessellator func_178181_a() { return INSTANCE; }
	public BufferBuilder func_178180_c() { return buffer; }
	/** Finishes the batch and draws it (drawing does nothing). */
	public void func_78381_a() {
		buffer.func_178977_d();
		WorldVertexBufferUploader.func_181679_a(buffer);
	}
}
