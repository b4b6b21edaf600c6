// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.MoverType, only the members the mod calls.
package net.minecraft.entity;

public enum MoverType {
	SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
