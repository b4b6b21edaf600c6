/*
 * Registers the sealed Hiramekarei sword in the shinobi weapons tab, with the same tier numbers as
 * the chakra-infused form. On the server, right-clicking with it in the main hand asks
 * HiramekareiReleaseService.tryUnseal to swap the held stack. The returned result tells the game
 * which stack now sits in that hand.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.mcreator.iceeramen.systems.weapons.HiramekareiReleaseService;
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
public class HiramekareiItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:hiramekarei")
	public static final Item block = null;

	public HiramekareiItem(IceeramenModElements instance) {
		super(instance, 1701);
	}

	@Override
	public void initElements() {
		// With 0 durability it never wears out. The damage modifier is 3 + 3 = 6, and speed -1
		// allows 3 attacks per second.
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
		}, 3, -1f, new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_234689_a_()) {
			@Override
			public void func_77624_a(ItemStack itemstack, World world, List<ITextComponent> list, ITooltipFlag flag) {
				super.func_77624_a(itemstack, world, list, flag);
			}

			@Override
			public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) {
				// The stack is read before any swap, so on failure the original sealed stack is
				// the one returned.
				ItemStack sealed = player.func_184586_b(hand);
				// Off-hand use passes, so the item in the other hand can act instead.
				if (hand != Hand.MAIN_HAND) {
					return ActionResult.func_226250_c_(sealed);
				}
				// The client reports success without calling the service, so the use animation
				// plays while only the server decides whether the blade unseals.
				if (world.field_72995_K) {
					return ActionResult.func_226248_a_(sealed);
				}
				// On success the held stack has been replaced, so report the new one.
				return HiramekareiReleaseService.tryUnseal(world, player, hand)
						? ActionResult.func_226248_a_(player.func_184586_b(hand))
						: ActionResult.func_226251_d_(sealed);
			}

		}.setRegistryName("hiramekarei"));
	}
}
