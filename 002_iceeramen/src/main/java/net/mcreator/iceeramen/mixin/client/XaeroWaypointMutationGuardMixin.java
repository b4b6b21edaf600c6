/*
 * Freezes waypoints that XaeroFastTravelWaypoints marks as managed by cancelling Xaero's Waypoint
 * setters at their start. Setters are grouped by parameter type into separate injectors, because
 * each handler must match its targets' parameters, and every group calls blockIfManaged. That
 * check steps aside while XaeroFastTravelWaypoints reports a managed update in progress, so the
 * mod's own code can still change these markers. Each blocked change asks the client bridge for a
 * refresh, and because every injection has require = 0, a setter missing from a Xaero build is
 * simply not hooked.
 */
package net.mcreator.iceeramen.mixin.client;

import net.mcreator.iceeramen.systems.integration.xaero.XaeroFastTravelClientBridge;
import net.mcreator.iceeramen.systems.integration.xaero.XaeroFastTravelWaypoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.common.minimap.waypoints.Waypoint;
import xaero.common.minimap.waypoints.WaypointVisibilityType;
import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.WaypointPurpose;

@Mixin(value = Waypoint.class, remap = false)
public abstract class XaeroWaypointMutationGuardMixin {

	/**
	 * One handler covers every listed int setter; the value is ignored, as only the waypoint's
	 * managed status decides.
	 */
	@Inject(method = {"setX(I)V", "setY(I)V", "setZ(I)V", "setColor(I)V", "setVisibilityType(I)V", "setType(I)V", "setYaw(I)V"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$blockManagedMarkerIntChange(int value, CallbackInfo ci) {
		this.blockIfManaged(ci);
	}

	@Inject(method = {"setName(Ljava/lang/String;)V", "setInitials(Ljava/lang/String;)V", "setSymbol(Ljava/lang/String;)V"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$blockManagedMarkerStringChange(String value, CallbackInfo ci) {
		this.blockIfManaged(ci);
	}

	@Inject(method = {"setDisabled(Z)V", "setRotation(Z)V", "setTemporary(Z)V", "setYIncluded(Z)V", "setOneoffDestination(Z)V"}, at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$blockManagedMarkerBooleanChange(boolean value, CallbackInfo ci) {
		this.blockIfManaged(ci);
	}

	@Inject(method = "setWaypointColor(Lxaero/hud/minimap/waypoint/WaypointColor;)V", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$blockManagedMarkerColorChange(WaypointColor value, CallbackInfo ci) {
		this.blockIfManaged(ci);
	}

	@Inject(method = "setVisibility(Lxaero/common/minimap/waypoints/WaypointVisibilityType;)V", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$blockManagedMarkerVisibilityChange(WaypointVisibilityType value, CallbackInfo ci) {
		this.blockIfManaged(ci);
	}

	@Inject(method = "setPurpose(Lxaero/hud/minimap/waypoint/WaypointPurpose;)V", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$blockManagedMarkerPurposeChange(WaypointPurpose value, CallbackInfo ci) {
		this.blockIfManaged(ci);
	}

	/**
	 * The update flag is tested first, so during the mod's own updates the marker lookup is
	 * skipped; the cast through Object lets the mixin treat this as the target Waypoint.
	 */
	private void blockIfManaged(CallbackInfo ci) {
		if (!XaeroFastTravelWaypoints.isApplyingManagedUpdate() && XaeroFastTravelWaypoints.isManagedMarker((Waypoint) (Object) this)) {
			ci.cancel();
			XaeroFastTravelClientBridge.requestRefreshSoon();
		}
	}
}
