/*
 * Makes Xaero's world-map symbol creator return null for any symbol XaeroVillageIconSymbols treats
 * as a village symbol, skipping the original texture creation; other symbols pass through
 * unchanged. The village texture for those symbols is drawn separately by
 * XaeroWaypointRendererMixin.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.systems.integration.xaero.XaeroVillageIconSymbols;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.icon.XaeroIcon;
import xaero.map.mods.gui.WaypointSymbolCreator;

@Mixin(value = WaypointSymbolCreator.class, remap = false)
public abstract class XaeroWaypointSymbolCreatorMixin {

	@Inject(method = "getSymbolTexture(Ljava/lang/String;)Lxaero/map/icon/XaeroIcon;", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$getVillageIcon(String symbol, CallbackInfoReturnable<XaeroIcon> cir) {
		if (XaeroVillageIconSymbols.isVillageSymbol(symbol))
			cir.setReturnValue(null);
	}
}
