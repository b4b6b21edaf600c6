// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.waypoint.WaypointPurpose, only the members the mod calls.
package xaero.hud.minimap.waypoint;

/** What a waypoint is for (named only as a parameter type by the mod). */
public enum WaypointPurpose {
}
