// Stand-in for Minecraft's client (host, not rebuilt): com.mojang.blaze3d.vertex.VertexBuilderUtils, only the members the mod calls.
package com.mojang.blaze3d.vertex;

public class VertexBuilderUtils {
	/** A builder that sends every element to both builders. */
	public static IVertexBuilder func_227915_a_(IVertexBuilder first, IVertexBuilder second) { return new Pair(first, second); }

	static final class Pair implements IVertexBuilder {
		private final IVertexBuilder first;
		private final IVertexBuilder second;

		/**
		 * The same builder passed as both first and second is accepted in this stub, unlike
		 * Minecraft, which throws IllegalArgumentException for duplicate delegates.
		 */
		Pair(IVertexBuilder first, IVertexBuilder second) { this.first = first; this.second = second; }
		public IVertexBuilder func_225582_a_(double x, double y, double z) { first.func_225582_a_(x, y, z); second.func_225582_a_(x, y, z); return this; }
		public IVertexBuilder func_225586_a_(int r, int g, int b, int a) { first.func_225586_a_(r, g, b, a); second.func_225586_a_(r, g, b, a); return this; }
		public IVertexBuilder func_225583_a_(float u, float v) { first.func_225583_a_(u, v); second.func_225583_a_(u, v); return this; }
		public IVertexBuilder func_225585_a_(int u, int v) { first.func_225585_a_(u, v); second.func_225585_a_(u, v); return this; }
		public IVertexBuilder func_225587_b_(int u, int v) { first.func_225587_b_(u, v); second.func_225587_b_(u, v); return this; }
		public IVertexBuilder func_225584_a_(float x, float y, float z) { first.func_225584_a_(x, y, z); second.func_225584_a_(x, y, z); return this; }
		public void func_181675_d() { first.func_181675_d(); second.func_181675_d(); }
	}
}
