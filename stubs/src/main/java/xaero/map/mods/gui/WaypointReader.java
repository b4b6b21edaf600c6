// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.mods.gui.WaypointReader, only the members the mod calls (named by the mod's mixin plugin).
package xaero.map.mods.gui;

public class WaypointReader {
}
