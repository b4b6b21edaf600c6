// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.waypoint.set.WaypointSet, only the members the mod calls.
package xaero.hud.minimap.waypoint.set;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import xaero.common.minimap.waypoints.Waypoint;

/** A list of waypoints with the list operations the mod's guard mixin targets. */
public class WaypointSet {
	protected List<Waypoint> list = new ArrayList<>();

	public void add(Waypoint waypoint) {
		list.add(waypoint);
	}

	public Waypoint get(int index) {
		return list.get(index);
	}

	public void remove(Waypoint waypoint) {
		list.remove(waypoint);
	}

	public Waypoint remove(int index) {
		return list.remove(index);
	}

	public void removeAll(Collection<Waypoint> waypoints) {
		list.removeAll(waypoints);
	}

	public void clear() {
		list.clear();
	}

	public Waypoint set(int index, Waypoint waypoint) {
		return list.set(index, waypoint);
	}

	public int size() {
		return list.size();
	}
}
