// Stand-in for Minecraft (host, not rebuilt): net.minecraft.fluid.Fluid, only the members the mod calls.
package net.minecraft.fluid;

import net.minecraftforge.registries.ForgeRegistryEntry;

public class Fluid extends ForgeRegistryEntry<Fluid> {
	public static final Fluid EMPTY = new Fluid();
}
