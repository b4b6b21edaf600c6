/*
 * Supplies material values for story pieces, one constant per rarity tier, so that of() can pick a
 * tier directly by rarity ordinal. Durability goes through slotName to StoryOutfitSets, so only
 * head, chest and legs pieces are supported; every other value is a fixed constant. The name is
 * the lower-cased tier under the iceeramen namespace.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.Locale;

import net.mcreator.iceeramen.systems.progression.ShinobiRollRarity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.IArmorMaterial;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;

/**
 * Armor material for the story outfits, one per rarity tier. Durability comes from the rarity and the
 * piece's body slot via {@link StoryOutfitSets#maxDurability}; vanilla armor and toughness values are zero.
 */
enum StoryOutfitArmorMaterial implements IArmorMaterial {
    /**
     * Declaration order must match ShinobiRollRarity, because of() indexes values() by the
     * rarity's ordinal; reordering either enum would pair pieces with the wrong tier.
     */
    COMMON(ShinobiRollRarity.COMMON),
    UNCOMMON(ShinobiRollRarity.UNCOMMON),
    RARE(ShinobiRollRarity.RARE),
    EPIC(ShinobiRollRarity.EPIC),
    LEGENDARY(ShinobiRollRarity.LEGENDARY),
    MYTHIC(ShinobiRollRarity.MYTHIC),
    UNIQUE(ShinobiRollRarity.UNIQUE);

    private final ShinobiRollRarity rarity;

    StoryOutfitArmorMaterial(ShinobiRollRarity rarity) {
        this.rarity = rarity;
    }

    static StoryOutfitArmorMaterial of(ShinobiRollRarity rarity) {
        // A rarity with ordinal 2 maps to RARE here; a rarity with no matching constant would
        // throw ArrayIndexOutOfBoundsException.
        return values()[rarity.ordinal()];
    }

    static String slotName(EquipmentSlotType slot) {
        // FEET and both hand slots throw, so a story item built for one of those slots fails as
        // soon as its durability is asked for.
        switch (slot) {
            case HEAD: return "head";
            case CHEST: return "chest";
            case LEGS: return "legs";
            default: throw new IllegalArgumentException("Story outfits have no " + slot + " piece");
        }
    }

    @Override
    public int func_200896_a(EquipmentSlotType slot) {
        return StoryOutfitSets.maxDurability(rarity, slotName(slot));
    }

    @Override
    public int func_200902_b(EquipmentSlotType slot) {
        return 0;
    }

    @Override
    public int func_200900_a() {
        return 9;
    }

    @Override
    public SoundEvent func_200899_b() {
        return SoundEvents.field_187728_s;
    }

    @Override
    public Ingredient func_200898_c() {
        return Ingredient.field_193370_a;
    }

    @Override
    public String func_200897_d() {
        // Example: LEGENDARY gives iceeramen:story_outfit_legendary; Locale.ROOT keeps the
        // lower-casing the same on every system locale.
        return "iceeramen:story_outfit_" + name().toLowerCase(Locale.ROOT);
    }

    @Override
    public float func_200901_e() {
        return 0.0F;
    }

    @Override
    public float func_230304_f_() {
        return 0.0F;
    }
}
