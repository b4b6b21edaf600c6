// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.ExplosionContext, only the members the mod calls.
package net.minecraft.world;

public class ExplosionContext {
}
