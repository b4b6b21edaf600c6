/*
 * Lists the five fishing rod tiers with their stats and maps items, stacks and registry ids back
 * to a tier. Declaration order is the upgrade path: nextTier returns the following constant, and
 * the last tier has none.
 */
package net.mcreator.iceeramen.systems.fishing;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.ResourceLocation;

public enum FishingRodTier {
    /**
     * Arguments in order: level, registry id, durability, wait multiplier, loot luck, upgrade
     * multiplier, enchantability and base upgrade chance.
     */
    BASIC(1, "minecraft:fishing_rod", 64, 1.00, 0.00, 1.00, 1, 0.0080),
    REINFORCED(2, "iceeramen:reinforced_fishing_rod", 128, 0.90, 0.40, 1.10, 5, 0.0060),
    SHINOBI(3, "iceeramen:shinobi_fishing_rod", 256, 0.79, 0.90, 1.22, 10, 0.0042),
    CHAKRA(4, "iceeramen:chakra_fishing_rod", 512, 0.68, 1.50, 1.36, 15, 0.0028),
    /**
     * SAGE is the final tier, with an upgrade multiplier and base upgrade chance of zero. Tooltips
     * show it as the maximum tier because nextTier returns null for it.
     */
    SAGE(5, "iceeramen:sage_fishing_rod", 768, 0.58, 2.20, 0.00, 20, 0.0000);

    private final int level;
    private final ResourceLocation registryId;
    private final int durability;
    private final double waitMultiplier;
    private final double lootLuck;
    private final double upgradeMultiplier;
    private final int enchantability;
    private final double baseUpgradeChance;

    FishingRodTier(int level, String registryId, int durability, double waitMultiplier,
                   double lootLuck, double upgradeMultiplier, int enchantability,
                   double baseUpgradeChance) {
        this.level = level;
        this.registryId = new ResourceLocation(registryId);
        this.durability = durability;
        this.waitMultiplier = waitMultiplier;
        this.lootLuck = lootLuck;
        this.upgradeMultiplier = upgradeMultiplier;
        this.enchantability = enchantability;
        this.baseUpgradeChance = baseUpgradeChance;
    }

    public int level() {
        return level;
    }

    public ResourceLocation registryId() {
        return registryId;
    }

    public int durability() {
        return durability;
    }

    public double waitMultiplier() {
        return waitMultiplier;
    }

    public double lootLuck() {
        return lootLuck;
    }

    public double upgradeMultiplier() {
        return upgradeMultiplier;
    }

    public int enchantability() {
        return enchantability;
    }

    public double baseUpgradeChance() {
        return baseUpgradeChance;
    }

    public boolean hasNextTier() {
        return nextTier() != null;
    }

    @Nullable
    public FishingRodTier nextTier() {
        // Relies on ordinal order, not level: CHAKRA (ordinal 3) yields SAGE at index 4, while
        // SAGE gives index 5, which equals the length of five, so the result is null.
        int nextIndex = ordinal() + 1;
        return nextIndex < values().length ? values()[nextIndex] : null;
    }

    public String romanTier() {
        switch (level) {
            case 1: return "I";
            case 2: return "II";
            case 3: return "III";
            case 4: return "IV";
            case 5: return "V";
            // Levels outside 1 to 5 fall back to the plain number.
            default: return Integer.toString(level);
        }
    }

    public String translationKey() {
        // For SHINOBI this gives tooltip.iceeramen.fishing.tier.shinobi; Locale.ROOT keeps the
        // lowercasing independent of the system locale.
        return "tooltip.iceeramen.fishing.tier." + name().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public static FishingRodTier fromStack(@Nullable ItemStack stack) {
        // Null stacks, and stacks for which func_190926_b is true, have no tier.
        return stack == null || stack.func_190926_b() ? null : fromItem(stack.func_77973_b());
    }

    @Nullable
    public static FishingRodTier fromItem(@Nullable Item item) {
        // Checked in order: the vanilla item constant maps to BASIC, a TieredFishingRodItem
        // reports its own tier, and any other item is matched by registry name against the tier
        // ids.
        if (item == null) {
            return null;
        }
        if (item == Items.field_151112_aM) {
            return BASIC;
        }
        if (item instanceof TieredFishingRodItem) {
            return ((TieredFishingRodItem) item).tier();
        }
        return fromId(item.getRegistryName());
    }

    @Nullable
    public static FishingRodTier fromId(@Nullable ResourceLocation registryId) {
        if (registryId == null) {
            return null;
        }
        // Linear scan over the tiers; an unmatched id gives null.
        for (FishingRodTier tier : values()) {
            if (tier.registryId.equals(registryId)) {
                return tier;
            }
        }
        return null;
    }

    public static boolean isRecognizedRod(@Nullable ItemStack stack) {
        return fromStack(stack) != null;
    }

    public static boolean isRecognizedRod(@Nullable Item item) {
        return fromItem(item) != null;
    }
}
