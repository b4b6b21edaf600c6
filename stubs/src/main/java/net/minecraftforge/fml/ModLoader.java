// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.ModLoader, only the members the mods call.
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModLoader {
	private static final ModLoader INSTANCE = new ModLoader();

	public static ModLoader get() {
		return INSTANCE;
	}

	/** Posts the event on every mod's bus, each mod's context active while its bus handles it. */
	public void postEvent(Event event) {
		FMLJavaModLoadingContext active = FMLJavaModLoadingContext.get();
		for (FMLJavaModLoadingContext context : FMLJavaModLoadingContext.all()) {
			FMLJavaModLoadingContext.setActive(context);
			context.getModEventBus().post(event);
		}
		FMLJavaModLoadingContext.setActive(active);
	}
}
