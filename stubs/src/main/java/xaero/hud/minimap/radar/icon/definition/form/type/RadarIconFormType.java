// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.radar.icon.definition.form.type.RadarIconFormType, only the members the mod calls.
package xaero.hud.minimap.radar.icon.definition.form.type;

/** A kind of radar icon form, by name. */
public class RadarIconFormType {
	private final String name;

	public RadarIconFormType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
