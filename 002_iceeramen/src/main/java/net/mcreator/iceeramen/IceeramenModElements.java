/*
 * Construction does the whole setup in a fixed order. It loads the sound ids, builds each tagged
 * class through its constructor taking this collection, sorts the elements by sortid, then calls
 * initElements on each. initElements is where elements fill the public supplier lists and add
 * network messages. The mod class reads those lists later on the registry events, and reads the
 * element list on each lifecycle hook.
 */
package net.mcreator.iceeramen;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.block.Block;
import net.minecraft.entity.EntityType;
import net.minecraft.item.Item;
import net.minecraft.network.PacketBuffer;
import net.minecraft.tileentity.TileEntityType;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.forgespi.language.ModFileScanData;

/**
 * Finds every class tagged {@link ModElement.Tag}, builds each with this instance, and holds what
 * they add: blocks, items, entity types, tile entity types and network messages. The mod class
 * registers what they add on the registry events.
 */
public class IceeramenModElements {
	public final List<Supplier<Block>> blocks = new ArrayList<>();
	public final List<Supplier<Item>> items = new ArrayList<>();
	public final List<Supplier<EntityType<?>>> entities = new ArrayList<>();
	public final List<Supplier<TileEntityType<?>>> tileEntities = new ArrayList<>();
	/**
	 * Static, so every instance shares it; sounds.json fills it and registerSounds reads it.
	 */
	public static Map<ResourceLocation, SoundEvent> sounds = new HashMap<>();
	private final List<ModElement> elements = new ArrayList<>();
	/**
	 * Next automatic message id; only the auto-numbering overload moves it forward.
	 */
	private int messageID = 0;
	/**
	 * Counts the messages registered through either overload.
	 */
	private int messageCount = 0;

	public IceeramenModElements() {
		// Every sound named in the mod's sounds.json, under its id.
		try (InputStream in = IceeramenModElements.class.getResourceAsStream("/assets/iceeramen/sounds.json")) {
			// A missing sounds.json leaves the map empty. An IOException is logged and
			// construction carries on, but JSON that fails to parse, or a top level that is not an
			// object, throws out of the constructor.
			if (in != null) {
				JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
				for (String name : json.keySet()) {
					// Each top-level key becomes an id in the iceeramen namespace, so a key "bell"
					// gives iceeramen:bell.
					ResourceLocation id = new ResourceLocation("iceeramen", name);
					sounds.put(id, new SoundEvent(id));
				}
			}
		} catch (IOException e) {
			IceeramenMod.LOGGER.error("Failed to read the mod's sounds.json", e);
		}
		try {
			for (ModFileScanData data : ModList.get().getAllScanData()) {
				for (ModFileScanData.AnnotationData annotation : data.getAnnotations()) {
					// Matched by class name, so any scanned class carrying the Tag is built,
					// whichever mod's scan data lists it.
					if (annotation.getAnnotationType().getClassName().equals(ModElement.Tag.class.getName())) {
						Class<?> clazz = Class.forName(annotation.getClassType().getClassName(), true, IceeramenModElements.class.getClassLoader());
						// Each tagged class needs a public constructor taking this collection; if
						// one is missing or throws, loading stops with an IllegalStateException.
						elements.add((ModElement) clazz.getConstructor(IceeramenModElements.class).newInstance(this));
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to construct the mod's elements", e);
		}
		// Ascending sortid; the sort is stable, so elements with equal ids keep their scan order.
		Collections.sort(elements);
		// Runs only once every element exists. Each element's initElements runs after those of the
		// lower-sorted elements.
		elements.forEach(ModElement::initElements);
	}

	public void registerSounds(net.minecraftforge.event.RegistryEvent.Register<SoundEvent> event) {
		for (Map.Entry<ResourceLocation, SoundEvent> sound : sounds.entrySet())
			event.getRegistry().register(sound.getValue().setRegistryName(sound.getKey()));
	}

	/** Registers a message under the next id that {@link IceeramenNetworkProtocol} does not reserve. */
	public <T> void addNetworkMessage(Class<T> clazz, BiConsumer<T, PacketBuffer> encoder, Function<PacketBuffer, T> decoder,
			BiConsumer<T, Supplier<NetworkEvent.Context>> messageConsumer, NetworkDirection direction) {
		// Example: with ids 0 and 1 reserved and messageID at 0, the loop stops at 2, the message
		// gets 2 and messageID becomes 3.
		while (IceeramenNetworkProtocol.isExplicitDiscriminator(messageID))
			messageID++;
		addNetworkMessage(messageID++, clazz, encoder, decoder, messageConsumer, direction);
	}

	public <T> void addNetworkMessage(int id, Class<T> clazz, BiConsumer<T, PacketBuffer> encoder, Function<PacketBuffer, T> decoder,
			BiConsumer<T, Supplier<NetworkEvent.Context>> messageConsumer, NetworkDirection direction) {
		// The channel accepts this message only in the given direction.
		IceeramenMod.PACKET_HANDLER.registerMessage(id, clazz, encoder, decoder, messageConsumer, java.util.Optional.of(direction));
		messageCount++;
	}

	/**
	 * Returns the backing list itself, so callers see the sorted order that every lifecycle hook
	 * follows.
	 */
	public List<ModElement> getElements() {
		return elements;
	}

	public int getMessageCount() {
		return messageCount;
	}

	/**
	 * Every hook does nothing unless overridden. The calls come in this order: constructor,
	 * initElements, then init on common setup, clientLoad on client setup and serverLoad at server
	 * start.
	 */
	public static class ModElement implements Comparable<ModElement> {
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.TYPE)
		public @interface Tag {
		}

		protected final IceeramenModElements elements;
		protected final int sortid;

		public ModElement(IceeramenModElements elements, int sortid) {
			this.elements = elements;
			this.sortid = sortid;
		}

		public void initElements() {
		}

		public void init(FMLCommonSetupEvent event) {
		}

		public void serverLoad(FMLServerStartingEvent event) {
		}

		@OnlyIn(Dist.CLIENT)
		public void clientLoad(FMLClientSetupEvent event) {
		}

		@Override
		public int compareTo(ModElement other) {
			// Integer.compare keeps extreme sortids ordered correctly, where subtracting them
			// could overflow.
			return Integer.compare(this.sortid, other.sortid);
		}
	}
}
