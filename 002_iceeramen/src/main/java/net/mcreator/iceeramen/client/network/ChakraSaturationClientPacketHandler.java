/*
 * Static client-side front for one shared ChakraSaturationClientState. Synced points go into the
 * state, and the no-hunger flag goes to FullHungerFoodUsePolicy. Unloading a client world clears
 * only the points. Logging out clears both the points and the food-use policy's client state.
 */
package net.mcreator.iceeramen.client.network;

import net.mcreator.iceeramen.systems.survival.FullHungerFoodUsePolicy;
import net.minecraft.client.world.ClientWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class ChakraSaturationClientPacketHandler {
	private static final ChakraSaturationClientState STATE = new ChakraSaturationClientState();

	private ChakraSaturationClientPacketHandler() {
	}

	public static void accept(double remainingPoints, boolean noHungerEnabled) {
		// The points are validated first, so an out-of-range value throws before the no-hunger
		// flag is changed.
		STATE.accept(remainingPoints);
		FullHungerFoodUsePolicy.setClientNoHungerEnabled(noHungerEnabled);
	}

	public static boolean isActive() {
		return STATE.isActive();
	}

	public static double getRemainingPoints() {
		return STATE.getRemainingPoints();
	}

	public static double getIntensity() {
		return STATE.getIntensity();
	}

	public static void clear() {
		STATE.clear();
		FullHungerFoodUsePolicy.clearClientState();
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Server-side world unloads are filtered out, so only a client world resets the points.
		if (event != null && event.getWorld() instanceof ClientWorld) {
			STATE.clear();
		}
	}

	@SubscribeEvent
	public static void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		clear();
	}
}
