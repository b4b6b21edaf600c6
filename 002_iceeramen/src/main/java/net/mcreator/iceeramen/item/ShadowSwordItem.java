/*
 * Registers an unbreakable sword in the vanilla combat tab with one extra tooltip line. Each right
 * click first runs the base behaviour, then passes the world, the player and the stack from the
 * base result to WeaponStatusService.activateShadowSword.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.weapons.WeaponStatusService;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.ActionResult;
import net.minecraft.util.Hand;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class ShadowSwordItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:shadow_sword")
	public static final Item block = null;

	public ShadowSwordItem(IceeramenModElements instance) {
		super(instance, 2316);
	}

	@Override
	public void initElements() {
		elements.items
				.add(() -> new SwordItem(new IItemTier() {
					// The damage bonus is 3 + 15 = 18 over the bare hand, and speed -2.4 gives 4 -
					// 2.4 = 1.6 attacks per second.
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
				}, 3, -2.4f, new Item.Properties().func_200916_a(ItemGroup.field_78037_j)) {
					@Override
					public void func_77624_a(ItemStack itemstack, World world, List<ITextComponent> list, ITooltipFlag flag) {
						super.func_77624_a(itemstack, world, list, flag);
						list.add(new StringTextComponent("The Weapon of The Leader of Shadow Garden"));
					}

					@Override
					public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity entity, Hand hand) {
						ActionResult<ItemStack> retval = super.func_77659_a(world, entity, hand);
						// The stack is taken from the base result rather than looked up by hand,
						// so activateShadowSword receives exactly the stack that is returned.
						ItemStack itemstack = retval.func_188398_b();
						WeaponStatusService.activateShadowSword(world, entity, itemstack);
						return retval;
					}
				}.setRegistryName("shadow_sword"));
	}
}
