// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.ShieldItem, only the members the mod calls.
package net.minecraft.item;

public class ShieldItem extends Item {
	public ShieldItem(Properties properties) { super(properties); }
	@Override public UseAction func_77661_b(ItemStack stack) { return UseAction.BLOCK; }
	@Override public int func_77626_a(ItemStack stack) { return 72000; }
	@Override public boolean isShield(ItemStack stack, net.minecraft.entity.LivingEntity entity) { return true; }
}
