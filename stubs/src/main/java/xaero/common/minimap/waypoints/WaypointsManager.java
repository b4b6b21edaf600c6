// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.common.minimap.waypoints.WaypointsManager, only the members the mod calls.
package xaero.common.minimap.waypoints;

/** The waypoint worlds: the automatically detected one, which is also the current one here. */
public class WaypointsManager {
	private final WaypointWorld autoWorld = new WaypointWorld();
	private WaypointWorld currentWorld = autoWorld;

	public WaypointWorld getCurrentWorld() {
		return currentWorld;
	}

	public WaypointWorld getAutoWorld() {
		return autoWorld;
	}
}
