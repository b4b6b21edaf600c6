// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.GameType, only the members the mod calls.
package net.minecraft.world;

public enum GameType {
	NOT_SET, SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR

}
