// Stand-in for Minecraft (host, not rebuilt): net.minecraft.potion.PotionUtils, only the members the mod calls.
package net.minecraft.potion;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.item.ItemStack;

public class PotionUtils {
	public static List<EffectInstance> func_185189_a(ItemStack stack) { return new ArrayList<>(); }
}
