/*
 * Entry point that Forge builds when loading the mod. Its constructor creates the element
 * collection, which finds and initialises every tagged element, then hooks this object onto the
 * mod event bus and a helper onto the game event bus, and registers the server and client configs.
 * On each registry event the handlers turn the collected suppliers into objects and register them.
 * On common and client setup every element runs its hook in sort order, and only then does the
 * matching integration config step run. Server start is routed through the inner helper to the
 * same elements.
 */
package net.mcreator.iceeramen;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.mcreator.iceeramen.config.IceeRamenClientConfig;
import net.mcreator.iceeramen.config.IceeRamenConfig;
import net.mcreator.iceeramen.systems.integration.EpicFightConfigIntegration;
import net.minecraft.block.Block;
import net.minecraft.entity.EntityType;
import net.minecraft.item.Item;
import net.minecraft.tileentity.TileEntityType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.NetworkRegistry;
import net.minecraftforge.fml.network.simple.SimpleChannel;

@Mod("iceeramen")
public class IceeramenMod {
	public static final Logger LOGGER = LogManager.getLogger(IceeramenMod.class);
	private static final String PROTOCOL_VERSION = IceeramenNetworkProtocol.VERSION;
	/**
	 * Client and server each send this version string and accept the other side only when the
	 * strings are equal.
	 */
	public static final SimpleChannel PACKET_HANDLER = NetworkRegistry.newSimpleChannel(new ResourceLocation("iceeramen", "iceeramen"),
			() -> PROTOCOL_VERSION, PROTOCOL_VERSION::equals, PROTOCOL_VERSION::equals);
	public IceeramenModElements elements;

	public IceeramenMod() {
		// Built before anything else, because building it creates and initialises the elements
		// that fill the supplier lists the registry handlers read below.
		elements = new IceeramenModElements();
		FMLJavaModLoadingContext.get().getModEventBus().register(this);
		// Server start is fired on the game bus rather than the mod bus, so it needs a listener
		// registered there.
		MinecraftForge.EVENT_BUS.register(new IceeramenFMLBusEvents(this));
		MinecraftForge.EVENT_BUS.register(new LegacyProfileCapabilityMigration());
		ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, IceeRamenConfig.SPEC);
		ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, IceeRamenClientConfig.SPEC);
	}

	@SubscribeEvent
	public void init(FMLCommonSetupEvent event) {
		// Elements run in ascending sortid order, and the integration step runs only after all of
		// them.
		elements.getElements().forEach(element -> element.init(event));
		EpicFightConfigIntegration.enforceCommonConfig();
	}

	@SubscribeEvent
	public void clientLoad(FMLClientSetupEvent event) {
		elements.getElements().forEach(element -> element.clientLoad(event));
		EpicFightConfigIntegration.enforceClientConfig();
	}

	@SubscribeEvent
	public void registerBlocks(RegistryEvent.Register<Block> event) {
		// Each supplier is called here, at registration time, not when the element added it; with
		// no blocks the array is empty and nothing is registered.
		event.getRegistry().registerAll(elements.blocks.stream().map(Supplier::get).toArray(Block[]::new));
	}

	@SubscribeEvent
	public void registerItems(RegistryEvent.Register<Item> event) {
		event.getRegistry().registerAll(elements.items.stream().map(Supplier::get).toArray(Item[]::new));
	}

	@SubscribeEvent
	public void registerEntities(RegistryEvent.Register<EntityType<?>> event) {
		event.getRegistry().registerAll(elements.entities.stream().map(Supplier::get).toArray(EntityType[]::new));
	}

	@SubscribeEvent
	public void registerTileEntities(RegistryEvent.Register<TileEntityType<?>> event) {
		event.getRegistry().registerAll(elements.tileEntities.stream().map(Supplier::get).toArray(TileEntityType[]::new));
	}

	@SubscribeEvent
	public void registerSounds(RegistryEvent.Register<SoundEvent> event) {
		elements.registerSounds(event);
	}

	/**
	 * Holds the mod instance so the game-bus listener can reach the same element list.
	 */
	private static class IceeramenFMLBusEvents {
		private final IceeramenMod parent;

		IceeramenFMLBusEvents(IceeramenMod parent) {
			this.parent = parent;
		}

		@SubscribeEvent
		public void serverLoad(FMLServerStartingEvent event) {
			parent.elements.getElements().forEach(element -> element.serverLoad(event));
		}
	}
}
