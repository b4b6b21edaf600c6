// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.WritableBookItem, only the members the mod calls.
package net.minecraft.item;

import net.minecraft.nbt.CompoundNBT;

public class WritableBookItem extends Item {
	public WritableBookItem(Properties properties) { super(properties); }
	public static boolean func_150930_a(CompoundNBT tag) {
		if (tag == null || !tag.func_150297_b("pages", 9)) return false;
		net.minecraft.nbt.ListNBT pages = tag.func_150295_c("pages", 8);
		for (int i = 0; i < pages.size(); i++) { String page = pages.func_150307_f(i); if (page == null || page.length() > 32767) return false; }
		return true;
	}
}
