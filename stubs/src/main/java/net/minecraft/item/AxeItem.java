// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.AxeItem, only the members the mod calls.
package net.minecraft.item;

public class AxeItem extends ToolItem {
	public AxeItem(IItemTier tier, float attackDamage, float attackSpeed, Properties properties) { super(attackDamage, attackSpeed, tier, java.util.Collections.emptySet(), properties); }
}
