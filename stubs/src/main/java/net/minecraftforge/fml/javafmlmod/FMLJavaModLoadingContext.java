// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext, the loading mod's own event bus.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
	private static final List<FMLJavaModLoadingContext> ALL = new ArrayList<>();
	private static FMLJavaModLoadingContext active;
	private final String modId;
	private final IEventBus modEventBus = new EventBus();

	public FMLJavaModLoadingContext(String modId) {
		this.modId = modId;
		ALL.add(this);
	}

	/** The context of every mod constructed, in order. */
	public static List<FMLJavaModLoadingContext> all() {
		return Collections.unmodifiableList(ALL);
	}

	/** The context of the mod being constructed or handed events now. */
	public static FMLJavaModLoadingContext get() {
		return active;
	}

	public static void setActive(FMLJavaModLoadingContext context) {
		active = context;
	}

	/** The namespace that a bare registry name falls in: the active mod's id. */
	public static String activeNamespace() {
		return active == null ? "minecraft" : active.modId;
	}

	public IEventBus getModEventBus() {
		return modEventBus;
	}

	public String getModId() {
		return modId;
	}
}
