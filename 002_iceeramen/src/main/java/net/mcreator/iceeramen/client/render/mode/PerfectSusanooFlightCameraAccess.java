package net.mcreator.iceeramen.client.render.mode;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Applies the Perfect Susanoo flight yaw delta, pitch, and roll to the camera in one call.
 */
@OnlyIn(Dist.CLIENT)
public interface PerfectSusanooFlightCameraAccess {
	/**
	 * Only yaw is passed as a delta; pitch and roll are passed as plain angles.
	 */
	void iceeramen$applyPerfectSusanooFlightAngles(float yawDelta, float pitch, float roll);
}
