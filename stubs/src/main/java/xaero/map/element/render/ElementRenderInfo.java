// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.element.render.ElementRenderInfo, only the members the mod calls.
package xaero.map.element.render;

/** Per-frame facts for drawing map elements (named only as a parameter type by the mod). */
public class ElementRenderInfo {
}
