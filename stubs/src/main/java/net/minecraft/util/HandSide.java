// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.HandSide, only the members the mod calls.
package net.minecraft.util;

public enum HandSide {
	LEFT, RIGHT;

	public HandSide func_188468_a() { return this == LEFT ? RIGHT : LEFT; }
}
