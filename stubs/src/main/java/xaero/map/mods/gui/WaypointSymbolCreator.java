// Stand-in for Xaero's World Map (other mod, not rebuilt): xaero.map.mods.gui.WaypointSymbolCreator, only the members the mod calls.
package xaero.map.mods.gui;

import xaero.map.icon.XaeroIcon;

/** Makes the texture for a waypoint symbol; drawing nothing, it has none to give. */
public class WaypointSymbolCreator {
	public XaeroIcon getSymbolTexture(String symbol) {
		return null;
	}
}
