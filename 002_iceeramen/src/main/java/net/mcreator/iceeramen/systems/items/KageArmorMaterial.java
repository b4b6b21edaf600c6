/*
 * Supplies the armor values for Kage pieces, with one enum constant for each chest rating. Head
 * gives 2 and legs give 5, the chest value comes from the constant, and every other override
 * returns the same fixed value for both constants.
 */
package net.mcreator.iceeramen.systems.items;

import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.IArmorMaterial;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;

enum KageArmorMaterial implements IArmorMaterial {
    /**
     * INSTANCE, with chest 6, is the material KageArmorItem passes to its base class;
     * WHITE_AKATSUKI_CLOAK gives chest 1.
     */
    INSTANCE(6),
    WHITE_AKATSUKI_CLOAK(1);

    private final int chestArmor;

    KageArmorMaterial(int chestArmor) {
        this.chestArmor = chestArmor;
    }

    @Override
    public int func_200896_a(EquipmentSlotType slot) {
        return 0;
    }

    @Override
    public int func_200902_b(EquipmentSlotType slot) {
        // A full head, chest and legs set adds up to 2 + 6 + 5 = 13 with INSTANCE and 2 + 1 + 5 =
        // 8 with the cloak constant; any other slot gives 0.
        if (slot == EquipmentSlotType.HEAD) {
            return 2;
        }
        if (slot == EquipmentSlotType.CHEST) {
            return chestArmor;
        }
        if (slot == EquipmentSlotType.LEGS) {
            return 5;
        }
        return 0;
    }

    @Override
    public int func_200900_a() {
        return 9;
    }

    @Override
    public SoundEvent func_200899_b() {
        return SoundEvents.field_187725_r;
    }

    @Override
    public Ingredient func_200898_c() {
        return Ingredient.field_193370_a;
    }

    @Override
    public String func_200897_d() {
        // Both constants share this name.
        return "iceeramen:kage_armor";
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
