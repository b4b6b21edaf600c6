// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRenderer, only the members the mod calls.
package xaero.map.graphics.renderer.multitexture;

/** Batches textured quads for the map (named only as a type by the mod). */
public class MultiTextureRenderTypeRenderer {
}
