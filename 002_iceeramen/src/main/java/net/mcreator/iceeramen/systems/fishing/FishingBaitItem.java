/*
 * Bait item bound to one FishingBaitTier when it is constructed. The tooltip shows that tier's
 * numbers. FishingBaitTier.fromItem reads the tier back through tier(), and the two helpers print
 * the tier's doubles with fixed decimals.
 */
package net.mcreator.iceeramen.systems.fishing;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.world.World;

public final class FishingBaitItem extends Item {
	private final FishingBaitTier tier;

	/**
	 * Throws IllegalArgumentException for a null tier, so tier() and the tooltip can use it
	 * without checks.
	 */
	public FishingBaitItem(FishingBaitTier tier, Item.Properties properties) {
		super(properties);
		if (tier == null) {
			throw new IllegalArgumentException("Fishing bait tier cannot be null.");
		}
		this.tier = tier;
	}

	public FishingBaitTier tier() {
		return tier;
	}

	@Override
	public void func_77624_a(ItemStack stack, @Nullable World world, List<ITextComponent> tooltip, ITooltipFlag flag) {
		// Keeps the parent's lines, then appends five colored lines in order: tier numeral and
		// name, wait multiplier, signed loot luck, rod upgrade multiplier and a consumed notice.
		// For example, SAGE shows V, 0.65, +2.20 and 2.40.
		super.func_77624_a(stack, world, tooltip, flag);
		tooltip.add(new TranslationTextComponent("tooltip.iceeramen.fishing.bait.tier", tier.romanTier(),
				new TranslationTextComponent(tier.translationKey())).func_240699_a_(TextFormatting.GOLD));
		tooltip.add(new TranslationTextComponent("tooltip.iceeramen.fishing.wait_multiplier",
				format(tier.waitMultiplier())).func_240699_a_(TextFormatting.GRAY));
		tooltip.add(new TranslationTextComponent("tooltip.iceeramen.fishing.loot_luck", formatSigned(tier.lootLuck()))
				.func_240699_a_(TextFormatting.AQUA));
		tooltip.add(new TranslationTextComponent("tooltip.iceeramen.fishing.rod_upgrade_multiplier",
				format(tier.rodUpgradeMultiplier())).func_240699_a_(TextFormatting.BLUE));
		tooltip.add(new TranslationTextComponent("tooltip.iceeramen.fishing.bait.consumed")
				.func_240699_a_(TextFormatting.DARK_GRAY));
	}

	/**
	 * Locale.ROOT keeps a dot as the decimal mark whatever the default locale is, so 0.6 becomes
	 * "0.60".
	 */
	static String format(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	/**
	 * The plus flag forces a sign, so 0.45 prints as "+0.45" and zero as "+0.00".
	 */
	static String formatSigned(double value) {
		return String.format(Locale.ROOT, "%+.2f", value);
	}
}
