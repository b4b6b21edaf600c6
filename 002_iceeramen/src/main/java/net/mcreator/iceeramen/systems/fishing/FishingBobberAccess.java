/*
 * Lets a fishing bobber store and return the FishingCastSession of its cast.
 */
package net.mcreator.iceeramen.systems.fishing;

import javax.annotation.Nullable;

public interface FishingBobberAccess {
	void iceeramen$setFishingSession(FishingCastSession session);

	@Nullable
	FishingCastSession iceeramen$getFishingSession();
}
