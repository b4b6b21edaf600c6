// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.radar.icon.RadarIconManager, only the members the mod's mixins name as targets.
package xaero.hud.minimap.radar.icon;

import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import xaero.common.icon.XaeroIcon;

/** Hands out radar icons per entity; this stand-in draws none, so it has no icon to give. */
public class RadarIconManager {
	public XaeroIcon get(Entity entity, float scale, boolean debug, boolean debugEntityVariantIds, Framebuffer defaultFramebuffer) {
		return null;
	}
}
