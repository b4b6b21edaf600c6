// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.radar.icon.creator.render.trace.ModelRenderTrace, only the members the mod calls.
package xaero.hud.minimap.radar.icon.creator.render.trace;

import net.minecraft.client.renderer.entity.model.EntityModel;

/** One model part drawn into a radar icon. */
public class ModelRenderTrace {
	public final EntityModel<?> model;

	public ModelRenderTrace(EntityModel<?> model) {
		this.model = model;
	}
}
