/*
 * Registers chidori_blade, a sword whose hits also call the lightning-blade status effect in
 * WeaponStatusService. It is fire immune and belongs to no creative tab.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.weapons.WeaponStatusService;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class ChidoriBladeItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:chidori_blade")
	public static final Item block = null;

	public ChidoriBladeItem(IceeramenModElements instance) {
		super(instance, 1700);
	}

	@Override
	public void initElements() {
		// The tier gives 1 durability, harvest level 1, 25 attack damage and enchantability 0. The
		// sword's damage modifier is 3 + 25 = 28, and speed -3 turns the base 4 into 1 attack per
		// second.
		elements.items.add(() -> new SwordItem(new IItemTier() {

			public int func_200926_a() {
				return 1;
			}

			public float func_200928_b() {
				return 4f;
			}

			public float func_200929_c() {
				return 25f;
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
		}, 3, -3f, new Item.Properties().func_234689_a_()) {
			@Override
			public boolean func_77644_a(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
				// The vanilla hit runs first and costs 1 durability, and with a maximum of 1 that
				// uses the blade up for a non-creative wielder. The status effect is applied
				// afterwards all the same, and the vanilla result is returned unchanged.
				boolean retval = super.func_77644_a(itemstack, entity, sourceentity);
				WeaponStatusService.applyLightningBladeHit(entity, sourceentity);
				return retval;
			}

		}.setRegistryName("chidori_blade"));
	}
}
