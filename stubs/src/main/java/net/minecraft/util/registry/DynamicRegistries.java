// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.registry.DynamicRegistries, only the members the mod calls.
package net.minecraft.util.registry;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.RegistryKey;

/** The server's data-driven registries (biomes, ...), made empty on first use. */
public class DynamicRegistries {
	private final Map<RegistryKey<?>, MutableRegistry<?>> registries = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <E> MutableRegistry<E> func_243612_b(RegistryKey<? extends Registry<E>> key) {
		return (MutableRegistry<E>) registries.computeIfAbsent(key, k -> new MutableRegistry<>(key));
	}
}
