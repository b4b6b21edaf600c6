// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.radar.icon.definition.form.RadarIconForm, only the members the mod calls.
package xaero.hud.minimap.radar.icon.definition.form;

import xaero.hud.minimap.radar.icon.definition.form.type.RadarIconFormType;

/** How a radar icon is made, by its form type. */
public abstract class RadarIconForm {
	private final RadarIconFormType type;

	protected RadarIconForm(RadarIconFormType type) {
		this.type = type;
	}

	public RadarIconFormType getType() {
		return type;
	}
}
