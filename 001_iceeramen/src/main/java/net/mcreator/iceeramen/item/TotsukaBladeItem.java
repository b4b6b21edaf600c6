/*
 * Defines and registers the Totsuka blade as a SwordItem whose tier returns fixed constants,
 * listed in the shinobi weapons tab with one extra func_234689_a_ call on its Item.Properties.
 * initElements queues a supplier that builds the sword lazily, and Forge fills the static holder
 * field once it is registered. The only behaviour added over SwordItem is in func_77644_a, which
 * hands the struck entity to WeaponStatusService after the superclass has run.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.mcreator.iceeramen.systems.weapons.WeaponStatusService;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class TotsukaBladeItem extends IceeramenModElements.ModElement {
	/**
	 * Filled by Forge with the item registered as "iceeramen:totsuka_blade"; null before
	 * registration, and the name must stay in step with setRegistryName.
	 */
	@ObjectHolder("iceeramen:totsuka_blade")
	public static final Item block = null;
	public TotsukaBladeItem(IceeramenModElements instance) {
		super(instance, 2395);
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
		}, 3, 0f, new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_234689_a_()) {
			@Override
			public void func_77624_a(ItemStack itemstack, World world, List<ITextComponent> list, ITooltipFlag flag) {
				super.func_77624_a(itemstack, world, list, flag);
			}

			@Override
			public boolean func_77644_a(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
				// The superclass result is captured before the service call and returned as is;
				// only the target is passed, whereas the stone katana also passes the attacker.
				boolean retval = super.func_77644_a(itemstack, entity, sourceentity);
				WeaponStatusService.applyTotsukaBladeHit(entity);
				return retval;
			}
		}.setRegistryName("totsuka_blade"));
	}

}
