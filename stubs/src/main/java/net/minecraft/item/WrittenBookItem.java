// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.WrittenBookItem, only the members the mod calls.
package net.minecraft.item;

import net.minecraft.nbt.CompoundNBT;

public class WrittenBookItem extends Item {
	public WrittenBookItem(Properties properties) { super(properties); }
	public static boolean func_77828_a(CompoundNBT tag) {
		if (!WritableBookItem.func_150930_a(tag) || !tag.func_150297_b("title", 8)) return false;
		String title = tag.func_74779_i("title");
		return title.length() <= 32 && tag.func_150297_b("author", 8);
	}
}
