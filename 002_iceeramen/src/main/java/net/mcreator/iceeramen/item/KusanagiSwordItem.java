/*
 * Registers a fire-immune, unbreakable sword in the shinobi weapons tab with a stack size of 1 and
 * rare rarity. It has no hit or use behaviour beyond the base sword.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Rarity;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class KusanagiSwordItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:kusanagi_sword")
	public static final Item block = null;

	public KusanagiSwordItem(IceeramenModElements instance) {
		super(instance, 1827);
	}

	@Override
	public void initElements() {
		elements.items
				.add(() -> new SwordItem(new IItemTier() {
					// The damage bonus is 4 + 3 = 7 over the bare hand, and speed -2 gives 4 - 2 =
					// 2 attacks per second.
					public int func_200926_a() {
						return 0;
					}

					public float func_200928_b() {
						return 4f;
					}

					public float func_200929_c() {
						return 3f;
					}

					public int func_200925_d() {
						return 1;
					}

					public int func_200927_e() {
						return 2;
					}

					public Ingredient func_200924_f() {
						return Ingredient.field_193370_a;
					}
				}, 4, -2f, new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200917_a(1).func_208103_a(Rarity.RARE).func_234689_a_()) {
					@Override
					public boolean func_77636_d(ItemStack itemstack) {
						return false;
					}
				}.setRegistryName("kusanagi_sword"));
	}
}
