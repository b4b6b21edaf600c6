// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.TridentItem, only the members the mod calls.
package net.minecraft.item;

public class TridentItem extends Item {
	public TridentItem(Properties properties) { super(properties); }
	@Override public UseAction func_77661_b(ItemStack stack) { return UseAction.SPEAR; }
	@Override public int func_77626_a(ItemStack stack) { return 72000; }
}
