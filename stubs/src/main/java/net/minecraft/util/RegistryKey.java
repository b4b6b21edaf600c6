// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.RegistryKey, only the members the mod calls.
package net.minecraft.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.util.registry.Registry;

/** A key (registry name + location); equal keys are the same object. */
public class RegistryKey<T> {
	private static final Map<String, RegistryKey<?>> KEYS = new ConcurrentHashMap<>();
	private final ResourceLocation parent, location;

	private RegistryKey(ResourceLocation parent, ResourceLocation location) { this.parent = parent; this.location = location; }

	@SuppressWarnings("unchecked")
	public static <T> RegistryKey<T> func_240903_a_(RegistryKey<? extends Registry<T>> registry, ResourceLocation location) {
		return (RegistryKey<T>) KEYS.computeIfAbsent(registry.location + " / " + location, k -> new RegistryKey<>(registry.location, location));
	}
	@SuppressWarnings("unchecked")
	public static <T> RegistryKey<Registry<T>> func_240904_a_(ResourceLocation location) {
		ResourceLocation root = new ResourceLocation("minecraft", "root");
		return (RegistryKey<Registry<T>>) KEYS.computeIfAbsent(root + " / " + location, k -> new RegistryKey<>(root, location));
	}

	public ResourceLocation func_240901_a_() { return location; }
	@Override public String toString() { return "ResourceKey[" + parent + " / " + location + "]"; }
}
