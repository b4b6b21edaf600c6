/*
 * Item class for the non-basic rod tiers. It takes its enchantability from its tier, hands
 * right-click use to FishingCastService with that tier, and adds the tier's stats to the tooltip.
 * The basic rod stays the plain vanilla item, whose use FishingRuntimeEvents routes through the
 * same service.
 */
package net.mcreator.iceeramen.systems.fishing;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.FishingRodItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.Hand;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;

public final class TieredFishingRodItem extends FishingRodItem {
    private final FishingRodTier tier;

    public TieredFishingRodItem(FishingRodTier tier, Item.Properties properties) {
        super(properties);
        // A null or BASIC tier is refused, so every instance carries one of the four custom tiers,
        // which FishingRodTier.fromItem reads back through tier().
        if (tier == null || tier == FishingRodTier.BASIC) {
            throw new IllegalArgumentException("Custom fishing rods require a non-basic tier.");
        }
        this.tier = tier;
    }

    public FishingRodTier tier() {
        return tier;
    }

    @Override
    public int func_77619_b() {
        return tier.enchantability();
    }

    @Override
    public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) {
        // Replaces the inherited use behaviour entirely; the super method is not called.
        return FishingCastService.useRod(world, player, hand, tier);
    }

    @Override
    public void func_77624_a(ItemStack stack, @Nullable World world,
                             List<ITextComponent> tooltip, ITooltipFlag flag) {
        // Inherited tooltip lines come first, then the tier lines.
        super.func_77624_a(stack, world, tooltip, flag);
        appendTierTooltip(tier, tooltip);
    }

    /**
     * Adds four lines: the tier numeral and name, the wait multiplier, the signed loot luck, and
     * either the upgrade multiplier or the maximum-tier notice for a tier with no next tier. For
     * SAGE the last line is the notice, while for REINFORCED it shows the formatted 1.10.
     */
    static void appendTierTooltip(FishingRodTier tier, List<ITextComponent> tooltip) {
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.fishing.rod.tier",
                tier.romanTier(), new TranslationTextComponent(tier.translationKey()))
                .func_240699_a_(TextFormatting.GOLD));
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.fishing.wait_multiplier",
                FishingBaitItem.format(tier.waitMultiplier())).func_240699_a_(TextFormatting.GRAY));
        tooltip.add(new TranslationTextComponent("tooltip.iceeramen.fishing.loot_luck",
                FishingBaitItem.formatSigned(tier.lootLuck())).func_240699_a_(TextFormatting.AQUA));
        if (tier.hasNextTier()) {
            tooltip.add(new TranslationTextComponent(
                    "tooltip.iceeramen.fishing.rod_upgrade_multiplier",
                    FishingBaitItem.format(tier.upgradeMultiplier()))
                    .func_240699_a_(TextFormatting.BLUE));
        } else {
            tooltip.add(new TranslationTextComponent("tooltip.iceeramen.fishing.rod.maximum_tier")
                    .func_240699_a_(TextFormatting.BLUE));
        }
    }
}
