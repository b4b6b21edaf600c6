/*
 * Registers one sword item for each HalloweenWeapon constant, plus a single gunbai kama item, all
 * under the "iceeramen" namespace and all given the custom item renderer on the client. Each item
 * is built lazily by a supplier added to the shared elements list. The kama supplier also stores
 * its instance in a static field, so gunbaiKama() can return it once registration has run. Weapon
 * items take their damage from the enum through a private tier whose other values are fixed.
 */
package net.mcreator.iceeramen.systems.weapons;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.client.render.item.HalloweenWeaponItemRenderer;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;

@IceeramenModElements.ModElement.Tag
public final class HalloweenWeaponItems extends IceeramenModElements.ModElement {
    /**
     * Built from the blood moon gunbai's id with "_kama" appended, so changing that constant's id
     * also changes this item's registry name.
     */
    public static final String GUNBAI_KAMA_ID = HalloweenWeapon.BLOOD_MOON_GUNBAI.getId() + "_kama";

    /**
     * Stays null until the kama supplier has been invoked; gunbaiKama() returns null before then.
     */
    private static Item gunbaiKama;

    public HalloweenWeaponItems(IceeramenModElements elements) {
        super(elements, 9925);
    }

    @Override
    public void initElements() {
        for (HalloweenWeapon weapon : HalloweenWeapon.values()) {
            // Each lambda captures its own enum constant, and no item is constructed until the
            // supplier is called.
            this.elements.items.add((Supplier<Item>) () -> new HalloweenWeaponItem(weapon));
        }
        this.elements.items.add((Supplier<Item>) () -> gunbaiKama = new GunbaiKamaItem());
    }

    public static Item gunbaiKama() {
        return gunbaiKama;
    }

    public static final class GunbaiKamaItem extends Item {
        GunbaiKamaItem() {
            super(rendered(new Item.Properties().func_200917_a(1)));
            setRegistryName(new ResourceLocation("iceeramen", GUNBAI_KAMA_ID));
        }
    }

    public static final class HalloweenWeaponItem extends SwordItem {
        private final HalloweenWeapon weapon;

        HalloweenWeaponItem(HalloweenWeapon weapon) {
            // The attack bonus is fixed at 3 and combined with the tier's damage value; attack
            // speed comes straight from the enum.
            super(new Tier(weapon.getTierDamage()), 3, weapon.getAttackSpeed(), properties(weapon));
            this.weapon = weapon;
            setRegistryName(new ResourceLocation("iceeramen", weapon.getId()));
        }

        public HalloweenWeapon getWeapon() {
            return weapon;
        }

        /**
         * Both overrides below return false for every stack and material.
         */
        @Override
        public boolean func_77645_m() {
            return false;
        }

        @Override
        public boolean func_82789_a(ItemStack stack, ItemStack material) {
            return false;
        }
    }

    /**
     * Weapon properties are placed in the shinobi weapons tab and marked with setNoRepair.
     * func_234689_a_ is added only for fireproof weapons, and the renderer hook is attached last.
     */
    private static Item.Properties properties(HalloweenWeapon weapon) {
        Item.Properties properties = new Item.Properties()
                .func_200916_a(ShinobiWeaponsTabElement.tab)
                .setNoRepair();
        if (weapon.isFireproof()) {
            properties.func_234689_a_();
        }
        return rendered(properties);
    }

    // Attaches the custom item renderer on the client only.
    private static Item.Properties rendered(Item.Properties properties) {
        // The nested supplier keeps ClientOnly, and the renderer it names, from being touched on a
        // dedicated server. The properties object is changed in place and returned for chaining.
        DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientOnly.attachRenderer(properties)
        );
        return properties;
    }

    /**
     * Only the damage value varies between weapons. Every other method returns the same constant
     * for all weapons, including the shared Ingredient.field_193370_a.
     */
    private static final class Tier implements IItemTier {
        private final float damage;

        Tier(float damage) {
            this.damage = damage;
        }

        @Override
        public int func_200926_a() {
            return 0;
        }

        @Override
        public float func_200928_b() {
            return 4.0f;
        }

        @Override
        public float func_200929_c() {
            return damage;
        }

        @Override
        public int func_200925_d() {
            return 1;
        }

        @Override
        public int func_200927_e() {
            return 2;
        }

        @Override
        public Ingredient func_200924_f() {
            return Ingredient.field_193370_a;
        }
    }

    /**
     * The class is available only on the client distribution and is reached only through
     * rendered().
     */
    @OnlyIn(Dist.CLIENT)
    private static final class ClientOnly {
        private static void attachRenderer(Item.Properties properties) {
            properties.setISTER(
                    () -> () -> HalloweenWeaponItemRenderer.INSTANCE
            );
        }
    }
}
