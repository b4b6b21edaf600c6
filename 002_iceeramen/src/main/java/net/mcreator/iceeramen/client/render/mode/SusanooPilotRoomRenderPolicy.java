package net.mcreator.iceeramen.client.render.mode;

import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;

/**
 * Render options for the pilot-room bone of a piloted Susanoo rig.
 */
final class SusanooPilotRoomRenderPolicy
{
	/** Alpha multiplier for the pilot-room bone's cubes. */
	static final float PILOT_ROOM_ALPHA_MULTIPLIER = 0.80F;

	private SusanooPilotRoomRenderPolicy() {}

	/**
	 * Null arguments throw rather than pass through. A profile with no pilot-room bone returns the
	 * options unchanged. Otherwise that bone's cube alpha is scaled by 0.80, so 0.5 becomes 0.4.
	 */
	static GeoRenderOptions applyAlpha(GeoRenderOptions options, SusanooPilotedRigProfile profile)
	{
		if (options == null || profile == null)
		{
			throw new IllegalArgumentException("Pilot-room alpha requires render options and a rig profile.");
		}
		String pilotRoom = profile.getPilotRoomBoneName();
		return pilotRoom == null ? options : options.withBoneCubeAlphaMultiplier(
			pilotRoom, PILOT_ROOM_ALPHA_MULTIPLIER);
	}
}
