// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.TieredItem, only the members the mod calls.
package net.minecraft.item;

public class TieredItem extends Item {
	private final IItemTier tier;

	public TieredItem(IItemTier tier, Properties properties) { super(properties.func_200915_b(tier.func_200926_a())); this.tier = tier; }
	@Override public int func_77619_b() { return tier.func_200927_e(); }
	@Override public boolean func_82789_a(ItemStack toRepair, ItemStack repair) { return tier.func_200924_f().test(repair); }
}
