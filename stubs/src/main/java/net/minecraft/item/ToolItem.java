// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.ToolItem, only the members the mod calls.
package net.minecraft.item;

public class ToolItem extends TieredItem {
	protected final float field_77864_a;

	public ToolItem(float attackDamage, float attackSpeed, IItemTier tier, java.util.Set<net.minecraft.block.Block> effectiveBlocks, Properties properties) { super(tier, properties); this.field_77864_a = tier.func_200928_b(); }
}
