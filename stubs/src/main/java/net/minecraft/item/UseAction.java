// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.UseAction, only the members the mod calls.
package net.minecraft.item;

public enum UseAction {
	NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW
}
