// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.spawner.AbstractSpawner, only the members the mod calls.
package net.minecraft.world.spawner;

public abstract class AbstractSpawner {
}
