// Stand-in for Minecraft (host, not rebuilt): net.minecraft.loot.LootParameter, only the members the mod calls.
package net.minecraft.loot;

import net.minecraft.util.ResourceLocation;

public class LootParameter<T> {
	private final ResourceLocation id;

	public LootParameter(ResourceLocation id) { this.id = id; }
}
