/*
 * Registers "gunbai", a sword in the Shinobi weapons tab with an inline tier and damage and speed
 * arguments 3 and 0f. Using it runs the base SwordItem use, then passes the world, player and
 * resulting stack to WeaponStatusService.activateGunbaiFan. GunbaiMadaraItem is built the same way
 * and calls the same activation, so fan behaviour changes in the service affect both items.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.mcreator.iceeramen.systems.weapons.WeaponStatusService;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.ActionResult;
import net.minecraft.util.Hand;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class GunbaiItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:gunbai")
	public static final Item block = null;

	public GunbaiItem(IceeramenModElements instance) {
		super(instance, 2393);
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
				// Only delegates to super, so the tooltip is exactly the base one.
				super.func_77624_a(itemstack, world, list, flag);
			}

			@Override
			public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity entity, Hand hand) {
				// super runs first; its stack goes to the service and its result is returned
				// unchanged.
				ActionResult<ItemStack> retval = super.func_77659_a(world, entity, hand);
				ItemStack itemstack = retval.func_188398_b();
				// No side check here: the service is called on both client and server for every
				// use.
				WeaponStatusService.activateGunbaiFan(world, entity, itemstack);
				return retval;
			}
		}.setRegistryName("gunbai"));
	}
}
