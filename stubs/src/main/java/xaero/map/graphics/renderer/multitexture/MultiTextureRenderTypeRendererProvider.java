// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.graphics.renderer.multitexture.MultiTextureRenderTypeRendererProvider, only the members the mod calls.
package xaero.map.graphics.renderer.multitexture;

/** Supplies map quad batchers (named only as a parameter type by the mod). */
public class MultiTextureRenderTypeRendererProvider {
}
