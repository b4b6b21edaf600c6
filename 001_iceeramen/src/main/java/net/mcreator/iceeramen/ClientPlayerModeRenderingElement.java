/*
 * Registers client player-mode rendering by loading its renderer classes reflectively by name. The
 * optional Epic Fight hook runs at construction and again at client setup.
 */
package net.mcreator.iceeramen;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

@IceeramenModElements.ModElement.Tag
public class ClientPlayerModeRenderingElement extends IceeramenModElements.ModElement {

	public ClientPlayerModeRenderingElement(IceeramenModElements instance) {
		super(instance, 10000);
		registerOptionalEpicFightCompat();
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public void clientLoad(FMLClientSetupEvent event) {
		registerOptionalEpicFightCompat();
		// Queued with enqueueWork so the registrar runs on the main thread; a reflective failure
		// is rethrown and stops setup.
		event.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.iceeramen.client.render.mode.IceePlayerModeRenderRegistrar")
						.getMethod("register")
						.invoke(null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Failed to register IceeRamen player mode render layers.", e);
			}
		});
	}

	private static void registerOptionalEpicFightCompat() {
		// Skips the hook on a dedicated server or when epicfight is not loaded.
		if (!FMLEnvironment.dist.isClient() || !ModList.get().isLoaded("epicfight"))
			return;
		try {
			Class.forName("net.mcreator.iceeramen.client.render.mode.EpicFightPlayerModeRenderCompat")
					.getMethod("registerModBus")
					.invoke(null);
		} catch (ClassNotFoundException ignored) {
			// The compat class is absent from this build; rendering stays on the normal path.
		} catch (Throwable throwable) {
			// Other failures, including ones thrown inside registerModBus, are only logged.
			IceeramenMod.LOGGER.warn("Failed to register optional Epic Fight player mode renderer compatibility", throwable);
		}
	}
}
