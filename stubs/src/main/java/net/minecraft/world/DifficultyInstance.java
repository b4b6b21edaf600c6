// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.DifficultyInstance, only the members the mod calls.
package net.minecraft.world;

public class DifficultyInstance {

	public DifficultyInstance(Difficulty difficulty) {}

}
