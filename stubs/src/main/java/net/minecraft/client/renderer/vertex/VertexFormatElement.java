// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.vertex.VertexFormatElement, only the members the mod calls.
package net.minecraft.client.renderer.vertex;

/** One element of a vertex: a name and its size in bytes. */
public class VertexFormatElement {
	private final String name;
	private final int size;

	public VertexFormatElement(String name, int size) { this.name = name; this.size = size; }
	public int func_177368_f() { return size; }
	/** Clears this element's buffer state (nothing to do here). */
	public void func_227898_g_() {}
	@Override public String toString() { return name + "(" + size + ")"; }
}
