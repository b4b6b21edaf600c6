/*
 * Registers "drago_blade", a plain sword with no behaviour overrides. Its tier values match
 * DragoBladeCoreItem except for one that returns 0 instead of 2, and its speed argument is -3f
 * instead of -2.4f.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class DragoBladeItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:drago_blade")
	public static final Item block = null;
	public DragoBladeItem(IceeramenModElements instance) {
		super(instance, 2322);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> new SwordItem(new IItemTier() {
			public int func_200926_a() {
				return 0;
			}

			public float func_200928_b() {
				return 4f;
			}

			public float func_200929_c() {
				return 15f;
			}

			public int func_200925_d() {
				return 1;
			}

			public int func_200927_e() {
				return 0;
			}

			public Ingredient func_200924_f() {
				return Ingredient.field_193370_a;
			}
		}, 3, -3f, new Item.Properties().func_200916_a((ItemGroup) null)) {
		}.setRegistryName("drago_blade"));
	}
}
