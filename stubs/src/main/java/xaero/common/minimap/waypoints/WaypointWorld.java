// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.common.minimap.waypoints.WaypointWorld, only the members the mod calls.
package xaero.common.minimap.waypoints;

/** The waypoints of one world, in its current set. */
public class WaypointWorld {
	private final WaypointSet currentSet = new WaypointSet("gui.xaero_default");

	public WaypointSet getCurrentSet() {
		return currentSet;
	}
}
