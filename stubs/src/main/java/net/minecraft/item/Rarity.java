// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.Rarity, only the members the mod calls.
package net.minecraft.item;

public enum Rarity {
	COMMON, UNCOMMON, RARE, EPIC
}
