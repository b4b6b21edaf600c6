// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.waypoint.WaypointColor, only the members the mod calls.
package xaero.hud.minimap.waypoint;

/** A waypoint colour choice (named only as a parameter type by the mod). */
public enum WaypointColor {
}
