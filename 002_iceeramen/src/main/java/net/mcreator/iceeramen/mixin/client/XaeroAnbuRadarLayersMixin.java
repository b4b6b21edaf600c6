/*
 * Changes how Xaero's radar prerenders model icons of masked living entities. In renderLayer, the
 * instanceof PlayerEntity test answers false for them. At the head of renderLayers, the caller's
 * trace list is pruned before anything is drawn. Both hooks use require = 0 on a @Pseudo target,
 * so they apply only when that class and its call sites exist.
 */
package net.mcreator.iceeramen.mixin.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Iterator;
import java.util.List;

import net.mcreator.iceeramen.systems.identity.AnbuIdentityService;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.model.EntityModel;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.hud.minimap.radar.icon.creator.render.trace.ModelRenderTrace;
import xaero.hud.minimap.radar.icon.definition.form.model.config.RadarIconModelConfig;

@Pseudo
@Mixin(targets = "xaero.hud.minimap.radar.icon.creator.render.form.model.RadarIconModelFormPrerenderer", remap = false)
public abstract class XaeroAnbuRadarLayersMixin {
	@ModifyConstant(method = "renderLayer(Lcom/mojang/blaze3d/matrix/MatrixStack;Lnet/minecraft/client/renderer/IRenderTypeBuffer$Impl;Lxaero/hud/minimap/radar/icon/creator/render/trace/ModelRenderTrace;Lnet/minecraft/client/renderer/entity/model/EntityModel;Lnet/minecraft/entity/Entity;Lxaero/hud/minimap/radar/icon/definition/form/model/config/RadarIconModelConfig;Lxaero/hud/minimap/radar/icon/definition/form/model/config/RadarIconModelConfig;)I", constant = @Constant(classValue = PlayerEntity.class), require = 0, remap = false)
	private boolean iceeramen$allowMaskedArmorLayer(Object entity, Class<?> checkedType) {
		// A masked living entity is not treated as a player by this check, whatever its real
		// class; other entities get the normal isInstance result.
		if (entity instanceof LivingEntity && AnbuIdentityService.isMasked((LivingEntity) entity)) {
			return false;
		}
		return checkedType.isInstance(entity);
	}

	/**
	 * 对戴面具的实体，在渲染前移除主模型的渲染记录，其他层保留。
	 */
	@Inject(method = "renderLayers(Lcom/mojang/blaze3d/matrix/MatrixStack;Lnet/minecraft/client/renderer/IRenderTypeBuffer$Impl;Lnet/minecraft/client/renderer/entity/EntityRenderer;Lnet/minecraft/client/renderer/entity/model/EntityModel;Ljava/util/List;Lnet/minecraft/entity/Entity;Lxaero/hud/minimap/radar/icon/definition/form/model/config/RadarIconModelConfig;Lxaero/hud/minimap/radar/icon/definition/form/model/config/RadarIconModelConfig;)Z", at = @At("HEAD"), require = 0, remap = false)
	private <T extends Entity> void iceeramen$hideMaskedLivingSkin(MatrixStack matrixStack, IRenderTypeBuffer.Impl buffer, EntityRenderer<? super T> renderer,
			EntityModel<T> primaryModel, List<ModelRenderTrace> renderTraces, T entity, RadarIconModelConfig modelConfig, RadarIconModelConfig defaultModelConfig,
			CallbackInfoReturnable<Boolean> callback) {
		// Non-living or unmasked entities, and a null list, leave the traces as they are.
		if (!(entity instanceof LivingEntity) || !AnbuIdentityService.isMasked((LivingEntity) entity) || renderTraces == null)
			return;
		Iterator<ModelRenderTrace> iterator = renderTraces.iterator();
		// Removing through the iterator avoids a ConcurrentModificationException while walking the
		// list; the list is changed in place, so renderLayers then works on the shorter list.
		while (iterator.hasNext()) {
			ModelRenderTrace trace = iterator.next();
			// Matching is by reference to primaryModel, and null entries are skipped rather than
			// removed.
			if (trace != null && trace.model == primaryModel)
				iterator.remove();
		}
	}
}
