/*
 * Hooks the static Misc.getFixedDisplayName in Xaero's code at its return. For living entities
 * that AnbuIdentityService.isMasked reports as masked, the computed name is replaced with
 * aliasComponent. The @Pseudo target and require = 0 let this mixin be skipped without error when
 * Xaero is absent.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.systems.identity.AnbuIdentityService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.text.ITextComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "xaero.common.misc.Misc", remap = false)
public abstract class XaeroAnbuRadarNameMixin {
	/**
	 * 戴面具的实体在 Xaero 取得的显示名称替换为别名。
	 */
	@Inject(method = "getFixedDisplayName(Lnet/minecraft/entity/Entity;)Lnet/minecraft/util/text/ITextComponent;", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
	private static void iceeramen$hideMaskedEntityTags(Entity entity, CallbackInfoReturnable<ITextComponent> callback) {
		// Non-living entities and unmasked ones keep the name Xaero computed.
		if (entity instanceof LivingEntity && AnbuIdentityService.isMasked((LivingEntity) entity)) {
			callback.setReturnValue(AnbuIdentityService.aliasComponent());
		}
	}
}
