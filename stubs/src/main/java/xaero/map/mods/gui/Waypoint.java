// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.mods.gui.Waypoint, only the members the mod calls.
package xaero.map.mods.gui;

/** The world map's view of a minimap waypoint; reads through to the waypoint it wraps. */
public class Waypoint {
	private final xaero.common.minimap.waypoints.Waypoint original;

	public Waypoint(xaero.common.minimap.waypoints.Waypoint original) {
		this.original = original;
	}

	public Object getOriginal() {
		return original;
	}

	public String getName() {
		return original.getName();
	}

	public String getSymbol() {
		return original.getSymbol();
	}

	public int getType() {
		return original.getType();
	}

	public boolean isDisabled() {
		return original.isDisabled();
	}
}
