// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.common.XaeroMinimapSession, only the members the mod calls.
package xaero.common;

import xaero.common.minimap.waypoints.WaypointsManager;

/** The minimap's state for the current game: its waypoint manager and the mod's main object. */
public class XaeroMinimapSession {
	private static XaeroMinimapSession current;
	private final IXaeroMinimap modMain;
	private final WaypointsManager waypointsManager;

	public XaeroMinimapSession(IXaeroMinimap modMain, WaypointsManager waypointsManager) {
		this.modMain = modMain;
		this.waypointsManager = waypointsManager;
	}

	/** The one session of this stand-in, made on first use with an empty waypoint world. */
	public static XaeroMinimapSession getCurrentSession() {
		if (current == null) current = new XaeroMinimapSession(new IXaeroMinimap(), new WaypointsManager());
		return current;
	}

	public IXaeroMinimap getModMain() {
		return modMain;
	}

	public WaypointsManager getWaypointsManager() {
		return waypointsManager;
	}
}
