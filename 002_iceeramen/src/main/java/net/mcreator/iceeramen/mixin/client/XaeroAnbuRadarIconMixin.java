/*
 * Changes the Xaero radar icon for entities whose mask variant is 1 to 9. The head hook on get
 * stores the entity's variant in an instance field. Two ModifyArg handlers later in the same call
 * read that field to swap the form and cap the scale passed to RadarIconCreator.Parameters. Every
 * hook uses require = 0, so a missing call site leaves the icon as Xaero made it.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.systems.identity.AnbuIdentityService;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.hud.minimap.radar.icon.definition.form.RadarIconForm;
import xaero.hud.minimap.radar.icon.definition.form.sprite.RadarIconSpriteForm;
import xaero.hud.minimap.radar.icon.definition.form.type.RadarIconFormTypes;

/**
 * 仅在 Xaero's Minimap 安装时生效。通过 get(...) 入口为戴面具的实体选择 PNG 面具图标。
 */
@Pseudo
@Mixin(targets = "xaero.hud.minimap.radar.icon.RadarIconManager", remap = false)
public abstract class XaeroAnbuRadarIconMixin {
	@Unique
	private static final String iceeramen$GET_ICON_METHOD = "get(Lnet/minecraft/entity/Entity;FZZLnet/minecraft/client/shader/Framebuffer;)Lxaero/common/icon/XaeroIcon;";
	/**
	 * Index 0 stays null and is never read, because both ModifyArg handlers accept only variants 1
	 * to 9.
	 */
	@Unique
	private static final RadarIconForm[] iceeramen$ANBU_MASK_FORMS = iceeramen$createAnbuMaskForms();
	// 面具图标缩放上限。
	@Unique
	private static final float iceeramen$ANBU_MASK_ICON_SCALE = 0.25F;
	/**
	 * Written at the head of each get call and read by the ModifyArg handlers within that call, so
	 * it carries the variant from one hook to the next; a non-living entity stores 0.
	 */
	@Unique
	private int iceeramen$currentMaskVariant;

	@Inject(method = iceeramen$GET_ICON_METHOD, at = @At("HEAD"), require = 0, remap = false)
	private <T extends Entity> void iceeramen$captureMaskVariant(T entity, float scale, boolean debug, boolean debugEntityVariantIds, Framebuffer defaultFramebuffer,
			CallbackInfoReturnable<?> callback) {
		iceeramen$currentMaskVariant = entity instanceof LivingEntity ? AnbuIdentityService.maskVariant((LivingEntity) entity) : 0;
	}

	// 戴面具的实体不按 PlayerEntity 处理。
	@ModifyConstant(method = iceeramen$GET_ICON_METHOD, constant = @Constant(classValue = PlayerEntity.class), require = 0, remap = false)
	private boolean iceeramen$includeMaskedHeadArmor(Object entity, Class<?> checkedType) {
		// Replaces the instanceof PlayerEntity test in get: a masked living entity answers false,
		// and everything else gets the ordinary isInstance result.
		if (entity instanceof LivingEntity && AnbuIdentityService.isMasked((LivingEntity) entity)) {
			return false;
		}
		return checkedType.isInstance(entity);
	}

	@ModifyArg(method = iceeramen$GET_ICON_METHOD, at = @At(value = "INVOKE", target = "Lxaero/hud/minimap/radar/icon/creator/RadarIconCreator$Parameters;<init>(Ljava/lang/Object;Lxaero/hud/minimap/radar/icon/definition/form/model/config/RadarIconModelConfig;Lxaero/hud/minimap/radar/icon/definition/form/RadarIconForm;FZ)V"), index = 2, require = 0, remap = false)
	private RadarIconForm iceeramen$useAnbuMaskSprite(RadarIconForm originalForm) {
		int variant = iceeramen$currentMaskVariant;
		// Example: variant 3 selects the anbu_mask_3.png form; variant 0, 10 or any negative value
		// keeps Xaero's original form.
		return variant >= 1 && variant < iceeramen$ANBU_MASK_FORMS.length ? iceeramen$ANBU_MASK_FORMS[variant] : originalForm;
	}

	@ModifyArg(method = iceeramen$GET_ICON_METHOD, at = @At(value = "INVOKE", target = "Lxaero/hud/minimap/radar/icon/creator/RadarIconCreator$Parameters;<init>(Ljava/lang/Object;Lxaero/hud/minimap/radar/icon/definition/form/model/config/RadarIconModelConfig;Lxaero/hud/minimap/radar/icon/definition/form/RadarIconForm;FZ)V"), index = 3, require = 0, remap = false)
	private float iceeramen$scaleAnbuMaskSprite(float originalScale) {
		int variant = iceeramen$currentMaskVariant;
		// Example: for variant 3, an original scale of 0.5 becomes 0.25 while 0.2 stays 0.2;
		// outside 1 to 9 the scale is untouched.
		return variant >= 1 && variant < iceeramen$ANBU_MASK_FORMS.length ? Math.min(originalScale, iceeramen$ANBU_MASK_ICON_SCALE) : originalScale;
	}

	@Unique
	private static RadarIconForm[] iceeramen$createAnbuMaskForms() {
		RadarIconForm[] forms = new RadarIconForm[10];
		// Builds one sprite form for each variant from 1 to 9, each pointing at
		// anbu_mask_<variant>.png under textures/gui/anbu_radar in the iceeramen namespace.
		for (int variant = 1; variant < forms.length; variant++) {
			forms[variant] = new RadarIconSpriteForm(RadarIconFormTypes.NORMAL_SPRITE, new ResourceLocation("iceeramen", "textures/gui/anbu_radar/anbu_mask_" + variant + ".png"));
		}
		return forms;
	}
}
