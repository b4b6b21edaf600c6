/*
 * Registers a fire-immune, unbreakable sword in the shinobi weapons tab. After the base hit logic,
 * each hit hands the target and the attacker to WeaponStatusService.applyNuibariHit, and the base
 * result is returned unchanged.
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
public class NuibariItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:nuibari")
	public static final Item block = null;

	public NuibariItem(IceeramenModElements instance) {
		super(instance, 1824);
	}

	@Override
	public void initElements() {
		elements.items
				.add(() -> new SwordItem(new IItemTier() {
					// 0 max uses means hits never wear the sword down. The damage bonus is 3 + 3 =
					// 6, and speed -2 gives 4 - 2 = 2 attacks per second, one fewer than the Kiba
					// blades with the same tier values.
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
				}, 3, -2f, new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_234689_a_()) {
					@Override
					public void func_77624_a(ItemStack itemstack, World world, List<ITextComponent> list, ITooltipFlag flag) {
						super.func_77624_a(itemstack, world, list, flag);
					}

					@Override
					public boolean func_77644_a(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
						boolean retval = super.func_77644_a(itemstack, entity, sourceentity);
						// Target first, attacker second; this is the same argument order as the
						// Kiba blades hit.
						WeaponStatusService.applyNuibariHit(entity, sourceentity);
						return retval;
					}
				}.setRegistryName("nuibari"));
	}
}
