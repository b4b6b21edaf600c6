// Stand-in for Minecraft (host, not rebuilt): net.minecraft.potion.Effect, only the members the mod calls.
package net.minecraft.potion;

import net.minecraftforge.registries.ForgeRegistryEntry;

public class Effect extends ForgeRegistryEntry<Effect> {
	private final EffectType type;
	private final int color;

	protected Effect(EffectType type, int color) { this.type = type; this.color = color; }
	public EffectType func_220303_e() { return type; }
	public boolean func_188408_i() { return type == EffectType.BENEFICIAL; }
}
