// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.gui.IRightClickableElement, only the members the mod calls.
package xaero.map.gui;

/** A map element that offers a right-click menu (named only as a type by the mod). */
public interface IRightClickableElement {
}
