// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.network.NetworkRegistry, makes the mods' channels.
package net.minecraftforge.fml.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.network.simple.SimpleChannel;

public class NetworkRegistry {
	private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

	public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion, Predicate<String> clientAcceptedVersions,
			Predicate<String> serverAcceptedVersions) {
		if (CHANNELS.containsKey(name))
			throw new IllegalArgumentException("Network channel " + name + " already registered.");
		// Reads the version supplier once; Forge keeps it and calls it whenever the version is
		// needed.
		SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion.get(), clientAcceptedVersions, serverAcceptedVersions);
		CHANNELS.put(name, channel);
		return channel;
	}

	public static Map<ResourceLocation, SimpleChannel> channels() {
		return CHANNELS;
	}
}
