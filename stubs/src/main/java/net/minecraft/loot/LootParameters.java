// Stand-in for Minecraft (host, not rebuilt): net.minecraft.loot.LootParameters, only the members the mod calls.
package net.minecraft.loot;

import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

public class LootParameters {
	public static final LootParameter<Entity> field_216281_a = new LootParameter<>(new ResourceLocation("minecraft", "this_entity"));
}
