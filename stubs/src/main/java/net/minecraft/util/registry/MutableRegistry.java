// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.registry.MutableRegistry, only the members the mod calls.
package net.minecraft.util.registry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.ResourceLocation;

/** A registry filled by register. */
public class MutableRegistry<T> extends Registry<T> {
	private final RegistryKey<? extends Registry<T>> key;
	private final Map<ResourceLocation, T> byName = new LinkedHashMap<>();

	public MutableRegistry(RegistryKey<? extends Registry<T>> key) { this.key = key; }

	public T register(ResourceLocation name, T value) { byName.put(name, value); return value; }
	public Optional<RegistryKey<T>> func_230519_c_(T value) { ResourceLocation n = func_177774_c(value); return n == null ? Optional.empty() : Optional.of(RegistryKey.func_240903_a_(key, n)); }
	/**
	 * Matches values by identity, unlike Minecraft's registry, which finds them by equality in a
	 * two-way map.
	 */
	@Override public ResourceLocation func_177774_c(T value) { for (Map.Entry<ResourceLocation, T> e : byName.entrySet()) if (e.getValue() == value) return e.getKey(); return null; }
	@Override public T func_148745_a(int id) { List<T> values = new ArrayList<>(byName.values()); return id >= 0 && id < values.size() ? values.get(id) : null; }
}
