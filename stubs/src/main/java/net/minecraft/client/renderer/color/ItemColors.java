// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.color.ItemColors, only the members the mod calls.
package net.minecraft.client.renderer.color;

import net.minecraft.item.ItemStack;

/** Item tint colours: white (no tint) for every item in the stand-in. */
public class ItemColors {
	public int func_186728_a(ItemStack stack, int tintIndex) { return -1; }
}
