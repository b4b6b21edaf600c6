// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.FishingRodItem, only the members the mod calls.
package net.minecraft.item;

public class FishingRodItem extends Item {
	public FishingRodItem(Properties properties) { super(properties); }
	@Override public int func_77619_b() { return 1; }
}
