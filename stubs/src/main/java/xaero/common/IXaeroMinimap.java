// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.common.IXaeroMinimap, only the members the mod calls.
package xaero.common;

import xaero.common.settings.ModSettings;

/** The minimap mod's main object; holds its settings. */
public class IXaeroMinimap {
	private final ModSettings settings = new ModSettings();

	public ModSettings getSettings() {
		return settings;
	}
}
