// Stand-in for Forge (host, not rebuilt): net.minecraftforge.registries.IForgeRegistryEntry, a thing a registry holds under its name.
package net.minecraftforge.registries;

import net.minecraft.util.ResourceLocation;

public interface IForgeRegistryEntry<V> {
	V setRegistryName(ResourceLocation name);

	ResourceLocation getRegistryName();
}
