// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.gen.Heightmap, only the members the mod calls.
package net.minecraft.world.gen;

public class Heightmap {
	public enum Type { WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}
