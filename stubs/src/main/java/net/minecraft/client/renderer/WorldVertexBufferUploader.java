// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.WorldVertexBufferUploader, only the members the mod calls.
package net.minecraft.client.renderer;

public class WorldVertexBufferUploader {
	/** Draws the finished batch (drawing does nothing): the batch is taken out of the builder. */
	public static void func_181679_a(BufferBuilder buffer) { buffer.func_227832_f_(); }
}
