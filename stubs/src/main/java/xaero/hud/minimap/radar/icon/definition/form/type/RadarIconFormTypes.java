// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.radar.icon.definition.form.type.RadarIconFormTypes, only the members the mod calls.
package xaero.hud.minimap.radar.icon.definition.form.type;

public class RadarIconFormTypes {
	public static final RadarIconFormType NORMAL_SPRITE = new RadarIconFormType("normal_sprite");
}
