// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.player.PlayerModelPart, only the members the mod calls.
package net.minecraft.entity.player;

public enum PlayerModelPart {
	CAPE, JACKET, LEFT_SLEEVE, RIGHT_SLEEVE, LEFT_PANTS_LEG, RIGHT_PANTS_LEG, HAT;
	public int func_179327_a() { return 1 << ordinal(); }
}
