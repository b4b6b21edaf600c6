// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.SwordItem, only the members the mod calls.
package net.minecraft.item;

import net.minecraft.entity.LivingEntity;

public class SwordItem extends TieredItem {
	private final float attackDamage;
	private final float attackSpeed;

	public SwordItem(IItemTier tier, int attackDamage, float attackSpeed, Properties properties) {
		super(tier, properties);
		this.attackDamage = attackDamage + tier.func_200929_c();
		this.attackSpeed = attackSpeed;
	}
	@Override public boolean func_77644_a(ItemStack stack, LivingEntity target, LivingEntity attacker) { stack.func_222118_a(1, attacker, e -> {}); return true; }
}
