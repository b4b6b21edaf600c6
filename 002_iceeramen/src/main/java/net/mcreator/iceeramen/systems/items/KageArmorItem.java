/*
 * Defines one wearable Kage armor piece, bound to a KageArmorVariant and to the head, chest or
 * legs slot. The constructor checks the slot and variant, builds a single-stack item that cannot
 * be repaired, and names it from the variant's registry path for that slot. Every repair check
 * answers false. The texture comes from the variant according to the item's own slot, and on the
 * client the model comes from KageArmorModelFactory for Amekage or from RemadeArmorModels for the
 * other variants.
 */
package net.mcreator.iceeramen.systems.items;

import net.mcreator.iceeramen.client.render.armor.model.KageArmorModelFactory;
import net.mcreator.iceeramen.client.render.armor.model.RemadeArmorModels;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ArmorItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public final class KageArmorItem extends ArmorItem {
    /**
     * Never null after construction, because the constructor rejects a null variant.
     */
    private final KageArmorVariant variant;

    /**
     * Package-private so that only KageArmorItems in this package builds pieces; a hatless variant
     * passed with HEAD throws from getRegistryPath.
     */
    KageArmorItem(KageArmorVariant variant, EquipmentSlotType slot) {
        super(
                KageArmorMaterial.INSTANCE,
                requireSlot(slot),
                new Item.Properties()
                        .func_200916_a(ItemGroup.field_78037_j)
                        .func_200917_a(1)
                        .setNoRepair());
        if (variant == null) {
            throw new IllegalArgumentException(
                    "Kage armor variant is required.");
        }
        this.variant = variant;
        // For example, HOKAGE with CHEST gives "iceeramen:hokage_robe", and RAIKAGE with LEGS
        // gives "iceeramen:raikage_pants".
        this.setRegistryName(new ResourceLocation(
                "iceeramen",
                variant.getRegistryPath(slot)));
    }

    public KageArmorVariant getVariant() {
        return variant;
    }

    @Override
    public boolean func_77645_m() {
        return false;
    }

    /**
     * Rejects every candidate repair stack, whatever the item.
     */
    @Override
    public boolean func_82789_a(ItemStack toRepair, ItemStack repair) {
        return false;
    }

    /**
     * The Forge repair hook also answers false, matching setNoRepair in the constructor.
     */
    @Override
    public boolean isRepairable(ItemStack stack) {
        return false;
    }

    @Override
    public String getArmorTexture(
            ItemStack stack,
            Entity entity,
            EquipmentSlotType slot,
            String type) {
        // The texture follows this item's own slot, not the requested slot.
        return this.func_185083_B_() == EquipmentSlotType.HEAD
                ? variant.getHatTexture()
                : variant.getOutfitTexture();
    }

    /**
     * A custom model is built only when the requested slot matches this item's own slot; any other
     * slot gets the passed default model back unchanged. RemadeArmorModels is keyed by the path
     * alone, for example "kazekage_hat".
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public <A extends BipedModel<?>> A getArmorModel(
            LivingEntity living,
            ItemStack stack,
            EquipmentSlotType slot,
            A defaultModel) {
        // Amekage uses the dedicated Kage model; the other variants use the
        // remade models keyed by registry path.
        return slot == this.func_185083_B_()
                ? variant == KageArmorVariant.AMEKAGE
                        ? KageArmorModelFactory.create(
                                slot,
                                living,
                                defaultModel)
                        : RemadeArmorModels.create(
                                this.getRegistryName().func_110623_a(),
                                slot,
                                living,
                                defaultModel)
                : defaultModel;
    }

    /**
     * Returns the slot unchanged so it can be used inline in the super call; FEET, MAINHAND and
     * OFFHAND all throw.
     */
    private static EquipmentSlotType requireSlot(EquipmentSlotType slot) {
        if (slot != EquipmentSlotType.HEAD
                && slot != EquipmentSlotType.CHEST
                && slot != EquipmentSlotType.LEGS) {
            throw new IllegalArgumentException(
                    "Kage armor requires the head, chest, or legs slot.");
        }
        return slot;
    }
}
