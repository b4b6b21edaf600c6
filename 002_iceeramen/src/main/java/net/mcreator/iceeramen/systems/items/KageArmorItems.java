/*
 * Registers every Kage armor item: for each KageArmorVariant, a hat when the variant has one, then
 * a robe and pants. Before any supplier is added, validateManifest checks the enum against fixed
 * counts, so a variant added or removed without updating the constants fails at startup with an
 * IllegalStateException. isKageArmor lets other code test whether a stack holds one of these
 * pieces.
 */
package net.mcreator.iceeramen.systems.items;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

@IceeramenModElements.ModElement.Tag
public final class KageArmorItems extends IceeramenModElements.ModElement {
    /**
     * The three counts must agree: 6 variants times 2 outfit slots gives 12, plus 5 hats makes 17
     * items.
     */
    public static final int VARIANT_COUNT = 6;
    public static final int NAMED_HAT_COUNT = 5;
    public static final int ITEM_COUNT = 17;

    /**
     * Fixed order, chest then legs, which sets the robe-before-pants registration order.
     */
    private static final List<EquipmentSlotType> OUTFIT_SLOTS =
            Collections.unmodifiableList(Arrays.asList(
                    EquipmentSlotType.CHEST,
                    EquipmentSlotType.LEGS));

    public KageArmorItems(IceeramenModElements elements) {
        super(elements, 9922);
    }

    @Override
    public void initElements() {
        // Validation comes first, so a bad manifest throws before any Kage supplier reaches the
        // element list.
        validateManifest();
        // Per variant the order is hat, robe, pants; Amekage skips the hat because hasHat is
        // false.
        for (KageArmorVariant variant : KageArmorVariant.values()) {
            if (variant.hasHat()) {
                register(variant, EquipmentSlotType.HEAD);
            }
            for (EquipmentSlotType slot : OUTFIT_SLOTS) {
                register(variant, slot);
            }
        }
    }

    private void register(
            KageArmorVariant variant,
            EquipmentSlotType slot) {
        // The lambda captures the variant and slot, and each call builds a new KageArmorItem whose
        // constructor checks them again.
        elements.items.add((Supplier<Item>)
                () -> new KageArmorItem(variant, slot));
    }

    /**
     * Null and empty stacks return false before the item is read.
     */
    public static boolean isKageArmor(ItemStack stack) {
        return stack != null
                && !stack.func_190926_b()
                && stack.func_77973_b() instanceof KageArmorItem;
    }

    private static void validateManifest() {
        KageArmorVariant[] variants = KageArmorVariant.values();
        if (variants.length != VARIANT_COUNT) {
            throw new IllegalStateException(
                    "Kage armor manifest must contain exactly "
                            + VARIANT_COUNT + " palettes.");
        }

        // Every add must be new, so the final set size equals the number of paths produced and
        // must reach ITEM_COUNT.
        Set<String> registryPaths = new HashSet<>();
        int hatCount = 0;
        for (KageArmorVariant variant : variants) {
            if (variant.hasHat()) {
                hatCount++;
                addRegistryPath(
                        registryPaths,
                        variant.getRegistryPath(EquipmentSlotType.HEAD));
            }
            for (EquipmentSlotType slot : OUTFIT_SLOTS) {
                String path = variant.getRegistryPath(slot);
                addRegistryPath(registryPaths, path);
            }
        }

        // With the current enum, five variants have hats and Amekage has none, giving exactly 5.
        if (hatCount != NAMED_HAT_COUNT) {
            throw new IllegalStateException(
                    "Kage armor manifest must contain exactly "
                            + NAMED_HAT_COUNT + " named hats.");
        }
        if (registryPaths.size() != ITEM_COUNT) {
            throw new IllegalStateException(
                    "Kage armor manifest must contain exactly "
                            + ITEM_COUNT + " items.");
        }
    }

    private static void addRegistryPath(
            Set<String> registryPaths,
            String path) {
        // Set.add returns false for a repeat; two variants sharing a prefix would, for example,
        // both produce the same "_robe" path and throw here.
        if (!registryPaths.add(path)) {
            throw new IllegalStateException(
                    "Duplicate Kage armor registry path: " + path);
        }
    }
}
