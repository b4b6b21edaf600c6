// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.waypoint.render.WaypointDeleter, only the members the mod calls.
package xaero.hud.minimap.waypoint.render;

import java.util.ArrayList;
import java.util.List;
import xaero.common.minimap.waypoints.Waypoint;

/** Collects the waypoints the player marked for deletion. */
public class WaypointDeleter {
	private final List<Waypoint> toDelete = new ArrayList<>();

	public void add(Waypoint waypoint) {
		toDelete.add(waypoint);
	}

	public List<Waypoint> getToDelete() {
		return toDelete;
	}
}
