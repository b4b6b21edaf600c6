// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.crafting.SpecialRecipe, only the members the mod calls.
package net.minecraft.item.crafting;

import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;

public abstract class SpecialRecipe implements ICraftingRecipe {
	private final ResourceLocation id;

	public SpecialRecipe(ResourceLocation id) { this.id = id; }
	@Override public ResourceLocation func_199560_c() { return id; }
	@Override public boolean func_192399_d() { return true; }
	@Override public ItemStack func_77571_b() { return ItemStack.field_190927_a; }
}
