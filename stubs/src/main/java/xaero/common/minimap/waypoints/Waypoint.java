// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.common.minimap.waypoints.Waypoint, only the members the mod calls.
package xaero.common.minimap.waypoints;

import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.WaypointPurpose;

/** A minimap waypoint: position, name, symbol (also read as its initials), colour and flags. */
public class Waypoint {
	private int x;
	private int y;
	private int z;
	private String name;
	private String symbol;
	private int color;
	private WaypointVisibilityType visibility = WaypointVisibilityType.LOCAL;
	private int visibilityType;
	private boolean disabled;
	private boolean temporary;
	private boolean yIncluded = true;
	private boolean rotation;
	private boolean oneoffDestination;
	private int type;
	private int yaw;
	private WaypointColor waypointColor;
	private WaypointPurpose purpose;

	public Waypoint(int x, int y, int z, String name, String symbol, int color) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.name = name;
		this.symbol = symbol;
		this.color = color;
	}

	public int getX() { return x; }
	public void setX(int x) { this.x = x; }
	public int getY() { return y; }
	public void setY(int y) { this.y = y; }
	public int getZ() { return z; }
	public void setZ(int z) { this.z = z; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSymbol() { return symbol; }
	public void setSymbol(String symbol) { this.symbol = symbol; }
	public String getInitials() { return symbol; }
	public void setInitials(String initials) { this.symbol = initials; }
	public int getColor() { return color; }
	public void setColor(int color) { this.color = color; }
	public WaypointVisibilityType getVisibility() { return visibility; }
	public void setVisibility(WaypointVisibilityType visibility) { this.visibility = visibility; }
	public void setVisibilityType(int visibilityType) { this.visibilityType = visibilityType; }
	public boolean isDisabled() { return disabled; }
	public void setDisabled(boolean disabled) { this.disabled = disabled; }
	public boolean isTemporary() { return temporary; }
	public void setTemporary(boolean temporary) { this.temporary = temporary; }
	public boolean isYIncluded() { return yIncluded; }
	public void setYIncluded(boolean yIncluded) { this.yIncluded = yIncluded; }
	public void setRotation(boolean rotation) { this.rotation = rotation; }
	public void setOneoffDestination(boolean oneoffDestination) { this.oneoffDestination = oneoffDestination; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public void setYaw(int yaw) { this.yaw = yaw; }
	public void setWaypointColor(WaypointColor waypointColor) { this.waypointColor = waypointColor; }
	public void setPurpose(WaypointPurpose purpose) { this.purpose = purpose; }
}
