// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.radar.icon.definition.form.sprite.RadarIconSpriteForm, only the members the mod calls.
package xaero.hud.minimap.radar.icon.definition.form.sprite;

import net.minecraft.util.ResourceLocation;
import xaero.hud.minimap.radar.icon.definition.form.RadarIconForm;
import xaero.hud.minimap.radar.icon.definition.form.type.RadarIconFormType;

/** A radar icon drawn from one sprite texture. */
public class RadarIconSpriteForm extends RadarIconForm {
	private final ResourceLocation location;

	public RadarIconSpriteForm(RadarIconFormType type, ResourceLocation location) {
		super(type);
		this.location = location;
	}

	public ResourceLocation getLocation() {
		return location;
	}
}
