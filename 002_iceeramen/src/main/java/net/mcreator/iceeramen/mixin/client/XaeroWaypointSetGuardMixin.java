/*
 * Keeps managed fast-travel markers inside Xaero waypoint sets by intercepting WaypointSet's
 * remove, removeAll, clear and set methods. Single removals and replacements that target a managed
 * marker are cancelled, and the index forms return that marker as if the call had succeeded.
 * removeAll and clear are carried out here on the shadowed list for unmanaged waypoints only, then
 * cancelled. Each blocked call asks the client bridge for a refresh, and every injection has
 * require = 0.
 */
package net.mcreator.iceeramen.mixin.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.mcreator.iceeramen.systems.integration.xaero.XaeroFastTravelClientBridge;
import net.mcreator.iceeramen.systems.integration.xaero.XaeroFastTravelWaypoints;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.waypoint.set.WaypointSet;

@Mixin(value = WaypointSet.class, remap = false)
public abstract class XaeroWaypointSetGuardMixin {

	/**
	 * The set's backing list; the handlers check it for null before use and edit it directly when
	 * partially clearing.
	 */
	@Shadow
	protected List<Waypoint> list;

	@Inject(method = "remove(Lxaero/common/minimap/waypoints/Waypoint;)V", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$blockManagedMarkerRemove(Waypoint waypoint, CallbackInfo ci) {
		if (XaeroFastTravelWaypoints.isManagedMarker(waypoint)) {
			ci.cancel();
			XaeroFastTravelClientBridge.requestRefreshSoon();
		}
	}

	@Inject(method = "remove(I)Lxaero/common/minimap/waypoints/Waypoint;", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$blockManagedMarkerRemoveAt(int index, CallbackInfoReturnable<Waypoint> cir) {
		// Looked up through getAt, which bounds-checks the index rather than letting the list
		// throw here.
		Waypoint waypoint = this.getAt(index);
		if (XaeroFastTravelWaypoints.isManagedMarker(waypoint)) {
			// Returning the managed waypoint gives the caller the value a successful removal would
			// give, while it stays in the list.
			cir.setReturnValue(waypoint);
			XaeroFastTravelClientBridge.requestRefreshSoon();
		}
	}

	@Inject(method = "removeAll(Ljava/util/Collection;)V", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$blockManagedMarkerRemoveAll(Collection<Waypoint> waypoints, CallbackInfo ci) {
		// When nothing managed is in the collection, the original removeAll runs unchanged.
		if (waypoints == null || !this.containsManaged(waypoints))
			return;

		if (this.list != null) {
			// Iterating a copy keeps the loop valid when the caller passes this set's own list, as
			// removeAll(list) would otherwise alter the collection being iterated.
			ArrayList<Waypoint> copy = new ArrayList<>(waypoints);
			for (Waypoint waypoint : copy) {
				// remove(Object) drops only the first equal entry; for a collection [A managed,
				// B], only B is removed and A stays.
				if (!XaeroFastTravelWaypoints.isManagedMarker(waypoint))
					this.list.remove(waypoint);
			}
		}
		ci.cancel();
		XaeroFastTravelClientBridge.requestRefreshSoon();
	}

	@Inject(method = "clear()V", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$blockManagedMarkerClear(CallbackInfo ci) {
		if (this.list == null || !this.containsManaged(this.list))
			return;

		// Walking backwards keeps the unvisited indices stable while removing: [A, B managed, C]
		// removes C, keeps B, removes A, leaving [B].
		for (int index = this.list.size() - 1; index >= 0; index--) {
			if (!XaeroFastTravelWaypoints.isManagedMarker(this.list.get(index)))
				this.list.remove(index);
		}
		ci.cancel();
		XaeroFastTravelClientBridge.requestRefreshSoon();
	}

	@Inject(method = "set(ILxaero/common/minimap/waypoints/Waypoint;)Lxaero/common/minimap/waypoints/Waypoint;", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void iceeramen$blockManagedMarkerReplace(int index, Waypoint waypoint, CallbackInfoReturnable<Waypoint> cir) {
		// A managed slot is never overwritten: the current marker is returned and the new waypoint
		// is not inserted.
		Waypoint current = this.getAt(index);
		if (XaeroFastTravelWaypoints.isManagedMarker(current)) {
			cir.setReturnValue(current);
			XaeroFastTravelClientBridge.requestRefreshSoon();
		}
	}

	private Waypoint getAt(int index) {
		if (this.list != null && index >= 0 && index < this.list.size())
			return this.list.get(index);
		return null;
	}

	/**
	 * Stops at the first managed waypoint found; an empty collection gives false.
	 */
	private boolean containsManaged(Collection<Waypoint> waypoints) {
		for (Waypoint waypoint : waypoints) {
			if (XaeroFastTravelWaypoints.isManagedMarker(waypoint))
				return true;
		}
		return false;
	}
}
