package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.util.math.vector.Vector3d;

/** Pure camera-origin algebra. */
public final class SusanooMovementCameraPosition {
	private SusanooMovementCameraPosition() {
	}

	/** Moves the camera from the interpolated owner position to the rendered cockpit. */
	public static Vector3d alignToCockpit(Vector3d camera, Vector3d interpolatedOwner, Vector3d renderedCockpit) {
		// Keeps the camera's offset from the owner. Example: camera (0,2,0), owner (0,0,0) and
		// cockpit (5,10,5) give (5,12,5).
		return camera.func_178788_d(interpolatedOwner).func_178787_e(renderedCockpit);
	}

	/**
	 * Adds the proxy's interpolation offset to the camera origin and removes the
	 * owner's interpolation offset.
	 */
	public static Vector3d align(Vector3d camera, Vector3d interpolatedOwner, Vector3d owner,
			Vector3d interpolatedProxy, Vector3d proxy) {
		// Example: proxy drawn 0.3 ahead of its position and owner drawn 0.1 ahead shifts the
		// camera by +0.2.
		return camera.func_178787_e(interpolatedProxy.func_178788_d(proxy))
				.func_178788_d(interpolatedOwner.func_178788_d(owner));
	}
}
