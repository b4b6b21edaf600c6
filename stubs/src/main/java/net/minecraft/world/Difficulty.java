// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.Difficulty, only the members the mod calls.
package net.minecraft.world;

public enum Difficulty {
	PEACEFUL, EASY, NORMAL, HARD

}
