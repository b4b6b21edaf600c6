// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.container.ContainerType, only the members the mod calls.
package net.minecraft.inventory.container;

import net.minecraftforge.registries.ForgeRegistryEntry;

public class ContainerType<T extends Container> extends ForgeRegistryEntry<ContainerType<?>> {
}
