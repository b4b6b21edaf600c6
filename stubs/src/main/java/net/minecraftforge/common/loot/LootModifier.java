// Stand-in for Forge (host, not rebuilt): net.minecraftforge.common.loot.LootModifier, only the members the mod calls.
package net.minecraftforge.common.loot;

import java.util.List;
import net.minecraft.item.ItemStack;
import net.minecraft.loot.LootContext;
import net.minecraft.loot.conditions.ILootCondition;

// A global loot modifier holding its conditions; apply hands the loot to doApply.
public abstract class LootModifier implements IGlobalLootModifier {
	protected final ILootCondition[] conditions;

	protected LootModifier(ILootCondition[] conditionsIn) {
		this.conditions = conditionsIn;
	}

	@Override
	public final List<ItemStack> apply(List<ItemStack> generatedLoot, LootContext context) {
		return doApply(generatedLoot, context);
	}

	protected abstract List<ItemStack> doApply(List<ItemStack> generatedLoot, LootContext context);
}
