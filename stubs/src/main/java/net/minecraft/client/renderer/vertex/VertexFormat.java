// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.vertex.VertexFormat, only the members the mod calls.
package net.minecraft.client.renderer.vertex;

import com.google.common.collect.ImmutableList;

/** A list of vertex elements and the vertex size they add up to. */
public class VertexFormat {
	private final ImmutableList<VertexFormatElement> elements;
	private final int size;

	public VertexFormat(ImmutableList<VertexFormatElement> elements) {
		this.elements = elements;
		int s = 0;
		for (VertexFormatElement e : elements) s += e.func_177368_f();
		this.size = s;
	}
	public ImmutableList<VertexFormatElement> func_227894_c_() { return elements; }
	/** Vertex size in bytes. */
	public int func_177338_f() { return size; }
	/** Vertex size in ints. */
	public int func_181719_f() { return size / 4; }
	/** Sets up the buffer state for drawing (nothing to do here). */
	public void func_227892_a_(long pointer) {}
	/** Clears the buffer state (nothing to do here). */
	public void func_227895_d_() {}
}
