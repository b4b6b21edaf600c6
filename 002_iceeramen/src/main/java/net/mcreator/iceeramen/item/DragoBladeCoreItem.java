/*
 * Registers "drago_blade_core", a sword in ItemGroup.field_78037_j with an inline tier and damage
 * and speed arguments 3 and -2.4f. Its use action first runs the base SwordItem use and then
 * passes the world, player and resulting stack to WeaponStatusService.activateDragoBladeCore.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.weapons.WeaponStatusService;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.ActionResult;
import net.minecraft.util.Hand;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class DragoBladeCoreItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:drago_blade_core")
	public static final Item block = null;
	public DragoBladeCoreItem(IceeramenModElements instance) {
		super(instance, 2321);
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
				return 2;
			}

			public Ingredient func_200924_f() {
				return Ingredient.field_193370_a;
			}
		}, 3, -2.4f, new Item.Properties().func_200916_a(ItemGroup.field_78037_j)) {
			@Override
			public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity entity, Hand hand) {
				// super runs first, and the stack is taken from its result so the service sees
				// whatever the base use produced.
				ActionResult<ItemStack> retval = super.func_77659_a(world, entity, hand);
				ItemStack itemstack = retval.func_188398_b();
				// There is no side check here, so activation is invoked on both client and server;
				// any side filtering is left to WeaponStatusService.
				WeaponStatusService.activateDragoBladeCore(world, entity, itemstack);
				// The base result is returned unchanged; the service cannot alter the action
				// result through this method.
				return retval;
			}
		}.setRegistryName("drago_blade_core"));
	}
}
