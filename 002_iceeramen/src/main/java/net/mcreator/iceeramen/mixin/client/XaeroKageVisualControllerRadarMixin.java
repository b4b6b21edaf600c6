/*
 * Keeps the Kage visual controller entity off Xaero's minimap radar. If the radar list class is
 * present, its add method is intercepted at the start.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.systems.kage.KageClanVisualEntities;
import net.minecraft.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "xaero.hud.minimap.radar.state.RadarList", remap = false)
public abstract class XaeroKageVisualControllerRadarMixin {
	@Inject(method = "add(Lnet/minecraft/entity/Entity;)Z", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$hideKageVisualController(Entity entity, CallbackInfoReturnable<Boolean> callbackInfo) {
		// A matching entity makes add return false at once, so it never joins the radar list.
		// Every other entity passes through unchanged.
		if (entity instanceof KageClanVisualEntities.VisualControllerEntity) {
			callbackInfo.setReturnValue(false);
		}
	}
}
