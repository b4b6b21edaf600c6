// Stand-in for Minecraft (host, not rebuilt): net.minecraft.loot.conditions.ILootCondition, only the members the mod calls.
package net.minecraft.loot.conditions;

import java.util.function.Predicate;
import net.minecraft.loot.LootContext;

public interface ILootCondition extends Predicate<LootContext> {
}
