// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.DyeColor, only the members the mod calls.
package net.minecraft.item;

public enum DyeColor {
	WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;
}
