// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.vertex.VertexBuffer, only the members the mod calls.
package net.minecraft.client.renderer.vertex;

import net.minecraft.client.renderer.BufferBuilder;

/** Holds the bytes last uploaded into it; binding and drawing do nothing. */
public class VertexBuffer implements AutoCloseable {
	private final VertexFormat format;
	private java.nio.ByteBuffer data;
	private boolean closed;

	public VertexBuffer(VertexFormat format) { this.format = format; }
	/** Uploads the builder's finished data. */
	public void func_227875_a_(BufferBuilder builder) { data = builder.func_227832_f_().getSecond(); }
	public void func_177359_a() {}
	public static void func_177361_b() {}
	public void func_227874_a_(net.minecraft.util.math.vector.Matrix4f matrix, int mode) {}
	public VertexFormat getFormat() { return format; }
	public boolean isClosed() { return closed; }
	@Override public void close() { closed = true; data = null; }
}
