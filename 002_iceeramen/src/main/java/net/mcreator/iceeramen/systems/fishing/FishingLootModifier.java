/*
 * Global loot modifier that changes fishing drops only when the loot context's entity is a bobber
 * carrying a FishingCastSession that is bite-authorized and has consumed bait. Such loot first
 * passes through FishingMaterialReplacementPolicy. When the bobber's func_234605_g_ is true and
 * the rod tier has a next tier, a roll at FishingChanceService's chance may replace the whole drop
 * with one next-tier rod. The Serializer reads and writes only the conditions.
 */
package net.mcreator.iceeramen.systems.fishing;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.minecraft.entity.Entity;
import net.minecraft.entity.projectile.FishingBobberEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.loot.LootContext;
import net.minecraft.loot.LootParameters;
import net.minecraft.loot.conditions.ILootCondition;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.common.loot.GlobalLootModifierSerializer;
import net.minecraftforge.common.loot.LootModifier;
import net.minecraftforge.registries.ForgeRegistries;

public final class FishingLootModifier extends LootModifier {
	public FishingLootModifier(ILootCondition[] conditions) {
		super(conditions);
	}

	@Nonnull
	@Override
	protected List<ItemStack> doApply(List<ItemStack> generatedLoot, LootContext context) {
		// Working on a copy leaves the caller's list unchanged, and a null input becomes an empty
		// list.
		List<ItemStack> mutableLoot = generatedLoot == null ? new ArrayList<>() : new ArrayList<>(generatedLoot);
		if (mutableLoot.isEmpty() || context == null)
			return mutableLoot;
		Entity entity = context.func_216031_c(LootParameters.field_216281_a);
		if (!(entity instanceof FishingBobberEntity) || !(entity instanceof FishingBobberAccess))
			return mutableLoot;
		FishingBobberEntity bobber = (FishingBobberEntity) entity;
		FishingCastSession session = ((FishingBobberAccess) entity).iceeramen$getFishingSession();
		if (session == null || !session.isBiteAuthorized() || session.consumedBaitTier() == null)
			return mutableLoot;
		List<ItemStack> filteredLoot = FishingMaterialReplacementPolicy.replaceFilteredLoot(mutableLoot, context.func_216032_b());
		if (!bobber.func_234605_g_())
			return filteredLoot;
		FishingRodTier nextTier = session.rodTier().nextTier();
		// Because of short-circuiting, beginLootRoll is called only for rods that have a next
		// tier; a false result skips the upgrade roll.
		if (nextTier == null || !session.beginLootRoll())
			return filteredLoot;
		double chance = FishingChanceService.rodUpgradeChance(session.rodTier(), session.consumedBaitTier(), session.luckOfTheSeaLevel());
		// Example: with a chance of 0.05, nextDouble in [0,1) succeeds only below 0.05, about one
		// roll in twenty; a chance of 0 or less never upgrades.
		if (chance <= 0D || context.func_216032_b().nextDouble() >= chance)
			return filteredLoot;
		Item nextRod = ForgeRegistries.ITEMS.getValue(nextTier.registryId());
		// A next tier with no registered item throws instead of quietly dropping nothing.
		if (nextRod == null || nextRod == Items.field_190931_a)
			throw new IllegalStateException("Missing fishing rod upgrade item " + nextTier.registryId() + ".");
		// The upgraded rod replaces all of the filtered loot instead of being added to it.
		List<ItemStack> replacement = new ArrayList<>(1);
		replacement.add(new ItemStack(nextRod));
		return replacement;
	}

	public static final class Serializer extends GlobalLootModifierSerializer<FishingLootModifier> {
		@Override
		public FishingLootModifier read(ResourceLocation location, JsonObject object, ILootCondition[] conditions) {
			return new FishingLootModifier(conditions);
		}

		@Override
		public JsonObject write(FishingLootModifier instance) {
			return makeConditions(instance.conditions);
		}
	}
}
