// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.common.minimap.waypoints.WaypointVisibilityType, only the members the mod calls.
package xaero.common.minimap.waypoints;

/** Where a waypoint shows: LOCAL is the default of a new waypoint. */
public enum WaypointVisibilityType {
	LOCAL, WORLD_MAP_LOCAL
}
