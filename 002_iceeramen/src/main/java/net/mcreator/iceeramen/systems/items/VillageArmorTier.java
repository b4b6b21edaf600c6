/*
 * Provides the armor material used by village armor through its single BASE constant. Durability
 * is fixed per armor slot by the four constants, and armor points are one value shared by every
 * armor slot. The durability and defense methods both reject a null or non-armor slot with an
 * IllegalArgumentException. Toughness and knockback resistance are zero.
 */
package net.mcreator.iceeramen.systems.items;

import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.IArmorMaterial;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;

public enum VillageArmorTier implements IArmorMaterial {
    /**
     * Registry-style name, 1 armor point per slot, enchantability 15, and no toughness or
     * knockback resistance.
     */
    BASE("iceeramen:village_armor_base", 1, 15, 0.0F, 0.0F);

    /**
     * func_200896_a returns these by slot, and VillageArmorItem.getBaseMaximumDurability reaches
     * them through it as the base for every upgrade tier.
     */
    public static final int FEET_DURABILITY = 3_650;
    public static final int LEGS_DURABILITY = 4_210;
    public static final int CHEST_DURABILITY = 4_490;
    public static final int HEAD_DURABILITY = 3_090;

    private final String name;
    private final int armorPoints;
    private final int enchantability;
    private final float toughness;
    private final float knockbackResistance;

    VillageArmorTier(String name, int armorPoints, int enchantability, float toughness,
            float knockbackResistance) {
        this.name = name;
        this.armorPoints = armorPoints;
        this.enchantability = enchantability;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    @Override
    public int func_200896_a(EquipmentSlotType slot) {
        // The slot check runs before the switch, so a non-armor slot fails with the material's own
        // message.
        requireArmorSlot(slot);
        switch (slot) {
            case FEET:
                return FEET_DURABILITY;
            case LEGS:
                return LEGS_DURABILITY;
            case CHEST:
                return CHEST_DURABILITY;
            case HEAD:
                return HEAD_DURABILITY;
            default:
                throw new IllegalArgumentException(
                        "Unsupported village armor durability slot: " + slot + ".");
        }
    }

    @Override
    public int func_200902_b(EquipmentSlotType slot) {
        // Unlike durability, every armor slot gets the same value.
        requireArmorSlot(slot);
        return this.armorPoints;
    }

    @Override
    public int func_200900_a() {
        return this.enchantability;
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
        return this.name;
    }

    @Override
    public float func_200901_e() {
        return this.toughness;
    }

    @Override
    public float func_230304_f_() {
        return this.knockbackResistance;
    }

    /**
     * Both null and hand slots such as MAINHAND fail here.
     */
    private static void requireArmorSlot(EquipmentSlotType slot) {
        if (slot == null || slot.func_188453_a() != EquipmentSlotType.Group.ARMOR) {
            throw new IllegalArgumentException("Village armor material requires an armor equipment slot.");
        }
    }
}
