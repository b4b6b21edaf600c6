// Stand-in for Minecraft (host, not rebuilt): net.minecraft.state.properties.SlabType, only the members the mod calls.
package net.minecraft.state.properties;

public enum SlabType {
	TOP, BOTTOM, DOUBLE
}
