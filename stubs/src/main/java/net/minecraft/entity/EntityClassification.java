// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.EntityClassification, only the members the mod calls.
package net.minecraft.entity;

public enum EntityClassification {
	MONSTER, CREATURE, AMBIENT, WATER_CREATURE, WATER_AMBIENT, MISC
}
