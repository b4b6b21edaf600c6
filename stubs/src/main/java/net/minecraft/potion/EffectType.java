// Stand-in for Minecraft (host, not rebuilt): net.minecraft.potion.EffectType, only the members the mod calls.
package net.minecraft.potion;

public enum EffectType {
	BENEFICIAL, HARMFUL, NEUTRAL
}
