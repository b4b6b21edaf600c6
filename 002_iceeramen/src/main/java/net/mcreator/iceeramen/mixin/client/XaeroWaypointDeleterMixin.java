/*
 * Stops Xaero's WaypointDeleter from taking in waypoints that XaeroFastTravelWaypoints reports as
 * managed, and asks the client bridge for a refresh after each blocked attempt. The injection has
 * require = 0, so a Xaero build without this add method still loads.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.systems.integration.xaero.XaeroFastTravelClientBridge;
import net.mcreator.iceeramen.systems.integration.xaero.XaeroFastTravelWaypoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.waypoint.render.WaypointDeleter;

@Mixin(value = WaypointDeleter.class, remap = false)
public abstract class XaeroWaypointDeleterMixin {

	@Inject(
			method = "add(Lxaero/common/minimap/waypoints/Waypoint;)V",
			at = @At("HEAD"),
			cancellable = true,
			remap = false,
			require = 0
	)
	private void iceeramen$blockManagedMarkerDelete(Waypoint waypoint, CallbackInfo ci) {
		// Unmanaged waypoints reach the original add untouched; a refresh is requested only when a
		// deletion was actually blocked.
		if (XaeroFastTravelWaypoints.isManagedMarker(waypoint)) {
			ci.cancel();
			XaeroFastTravelClientBridge.requestRefreshSoon();
		}
	}
}
