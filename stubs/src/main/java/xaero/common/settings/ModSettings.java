// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.common.settings.ModSettings, only the members the mod calls.
package xaero.common.settings;

import java.io.IOException;
import xaero.common.minimap.waypoints.WaypointWorld;

/** The minimap's settings; saving waypoints only counts the saves and remembers the last world saved. */
public class ModSettings {
	private int waypointSaves;
	private WaypointWorld lastSavedWorld;

	public void saveWaypoints(WaypointWorld world) throws IOException {
		waypointSaves++;
		lastSavedWorld = world;
	}

	public int getWaypointSaves() {
		return waypointSaves;
	}

	public WaypointWorld getLastSavedWorld() {
		return lastSavedWorld;
	}
}
