// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.IDyeableArmorItem, only the members the mod calls.
package net.minecraft.item;

import net.minecraft.nbt.CompoundNBT;

public interface IDyeableArmorItem {
	default int func_200886_f(ItemStack stack) { CompoundNBT d = stack.func_179543_a("display"); return d != null && d.func_150297_b("color", 99) ? d.func_74762_e("color") : 10511680; }
}
