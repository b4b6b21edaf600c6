// Stand-in for Forge (host, not rebuilt): net.minecraftforge.fml.RegistryObject, only the members the mod calls.
package net.minecraftforge.fml;

import java.util.function.Supplier;
import net.minecraft.util.ResourceLocation;

// A named reference to a registry entry; get() answers the entry it holds.
public final class RegistryObject<T> implements Supplier<T> {
	private final ResourceLocation name;
	private final T value;

	private RegistryObject(ResourceLocation name, T value) {
		this.name = name;
		this.value = value;
	}

	public static <T> RegistryObject<T> of(ResourceLocation name, T value) {
		return new RegistryObject<>(name, value);
	}

	@Override
	public T get() {
		if (value == null)
			throw new NullPointerException("Registry Object not present: " + name);
		return value;
	}

	public ResourceLocation getId() {
		return name;
	}
}
