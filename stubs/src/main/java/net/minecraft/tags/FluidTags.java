// Stand-in for Minecraft (host, not rebuilt): net.minecraft.tags.FluidTags, only the members the mod calls.
package net.minecraft.tags;

import net.minecraft.fluid.Fluid;
import net.minecraft.util.ResourceLocation;

public class FluidTags {
	public static final ITag.INamedTag<Fluid> field_206959_a = new NamedTag<>(new ResourceLocation("minecraft", "water"));
	public static final ITag.INamedTag<Fluid> field_206960_b = new NamedTag<>(new ResourceLocation("minecraft", "lava"));
}
