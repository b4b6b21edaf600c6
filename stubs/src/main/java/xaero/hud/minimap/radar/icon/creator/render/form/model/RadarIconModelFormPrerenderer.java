// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.radar.icon.creator.render.form.model.RadarIconModelFormPrerenderer, only the members the mod's mixins name as targets.
package xaero.hud.minimap.radar.icon.creator.render.form.model;

import com.mojang.blaze3d.matrix.MatrixStack;
import java.util.List;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.entity.Entity;
import xaero.hud.minimap.radar.icon.creator.render.trace.ModelRenderTrace;
import xaero.hud.minimap.radar.icon.definition.form.model.config.RadarIconModelConfig;

/** Draws entity models into radar icons; drawing does nothing here. */
public class RadarIconModelFormPrerenderer {
	public int renderLayer(MatrixStack matrixStack, IRenderTypeBuffer.Impl buffer, ModelRenderTrace trace, EntityModel<?> model, Entity entity,
			RadarIconModelConfig modelConfig, RadarIconModelConfig defaultModelConfig) {
		return 0;
	}

	public <T extends Entity> boolean renderLayers(MatrixStack matrixStack, IRenderTypeBuffer.Impl buffer, EntityRenderer<? super T> renderer,
			EntityModel<T> primaryModel, List<ModelRenderTrace> renderTraces, T entity, RadarIconModelConfig modelConfig, RadarIconModelConfig defaultModelConfig) {
		return false;
	}
}
