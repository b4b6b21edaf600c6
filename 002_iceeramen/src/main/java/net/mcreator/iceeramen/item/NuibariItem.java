/*
 * Registers a sword item under the registry name nuibari, and the ObjectHolder field exposes the
 * registered instance once registration fills it. initElements adds a supplier to the shared
 * elements.items list, so the sword is only built when that list is consumed, not when this
 * element is constructed. The sword's use handler acts only for the main hand. When
 * world.field_72995_K is false and the user is a ServerPlayerEntity, it calls
 * WeaponAbilityProjectiles.castNuibariTether and turns that boolean into the returned result.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.mcreator.iceeramen.systems.weapons.WeaponAbilityProjectiles;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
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
public class NuibariItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:nuibari")
	public static final Item block = null;

	public NuibariItem(IceeramenModElements instance) {
		super(instance, 1824);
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
		}, 3, -2f, new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_234689_a_()) {
			@Override
			public void func_77624_a(ItemStack itemstack, World world, List<ITextComponent> list, ITooltipFlag flag) {
				super.func_77624_a(itemstack, world, list, flag);
			}

			@Override
			public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) {
				ItemStack stack = player.func_184586_b(hand);
				// Off-hand use returns early with func_226250_c_, so the tether is never cast from
				// the off hand.
				if (hand != Hand.MAIN_HAND)
					return ActionResult.func_226250_c_(stack);

				if (world.field_72995_K)
					return ActionResult.func_226248_a_(stack);

				// The instanceof test comes first, so the cast runs only on a ServerPlayerEntity.
				// Any other player short-circuits to false and gets func_226251_d_, as does a cast
				// that reports false.
				boolean cast = player instanceof ServerPlayerEntity
						&& WeaponAbilityProjectiles.castNuibariTether(world, (ServerPlayerEntity) player, stack, field_77697_d);
				return cast ? ActionResult.func_226248_a_(stack) : ActionResult.func_226251_d_(stack);
			}
		}.setRegistryName("nuibari"));
	}
}
