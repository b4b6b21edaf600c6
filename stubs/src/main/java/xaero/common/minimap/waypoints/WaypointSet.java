// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.common.minimap.waypoints.WaypointSet, only the members the mod calls.
package xaero.common.minimap.waypoints;

import java.util.ArrayList;

/** A named list of waypoints. */
public class WaypointSet {
	private final String name;
	private final ArrayList<Waypoint> list = new ArrayList<>();

	public WaypointSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Waypoint> getList() {
		return list;
	}
}
