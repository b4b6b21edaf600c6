/*
 * Registers "chakra_rod" as a named SwordItem subclass with its own tier class, placed in the
 * Shinobi weapons tab with rare rarity and no repair. Using the item on the server side hands the
 * player and stack to ChakraRodSystem.throwRod. Dropping is refused while
 * ChakraRodSystem.isModeRod reports the stack as in that mode. All further rod behaviour lives in
 * ChakraRodSystem.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.mcreator.iceeramen.systems.weapons.ChakraRodSystem;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Rarity;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class ChakraRodItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:chakra_rod")
	public static final Item block = null;

	public ChakraRodItem(IceeramenModElements instance) {
		super(instance, 1832);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> new ChakraRodSwordItem().setRegistryName("chakra_rod"));
	}

	private static final class ChakraRodSwordItem extends SwordItem {
		private ChakraRodSwordItem() {
			// The constructor passes 4 and -1f as the SwordItem damage and speed arguments;
			// setNoRepair is Forge's per-item flag.
			super(new ChakraRodTier(), 4, -1f, new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200917_a(1)
					.func_208103_a(Rarity.RARE).func_234689_a_().setNoRepair());
		}

		@Override
		public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) {
			ItemStack stack = player.func_184586_b(hand);
			// Throwing runs only on the logical server and only for ServerPlayerEntity, so the rod
			// is thrown once per use rather than once per side.
			if (!world.field_72995_K && player instanceof ServerPlayerEntity) {
				ChakraRodSystem.throwRod((ServerPlayerEntity) player, stack);
			}
			// Both sides return the same held stack, and the result type is derived from the
			// world's side flag; the hand's contents are not replaced here.
			return new ActionResult<>(ActionResultType.func_233537_a_(world.field_72995_K), stack);
		}

		@Override
		public boolean onDroppedByPlayer(ItemStack stack, PlayerEntity player) {
			// Short-circuits: when isModeRod is true the drop is refused without consulting super;
			// otherwise the base class decides.
			return !ChakraRodSystem.isModeRod(stack) && super.onDroppedByPlayer(stack, player);
		}

		@Override
		public boolean func_77636_d(ItemStack stack) {
			// Returns false for every stack, whatever its state.
			return false;
		}
	}

	/**
	 * Fixed tier values shared by every chakra rod.
	 */
	private static final class ChakraRodTier implements IItemTier {
		@Override
		public int func_200926_a() {
			return 0;
		}

		@Override
		public float func_200928_b() {
			return 1f;
		}

		@Override
		public float func_200929_c() {
			return 0f;
		}

		@Override
		public int func_200925_d() {
			return 1;
		}

		@Override
		public int func_200927_e() {
			return 0;
		}

		@Override
		public Ingredient func_200924_f() {
			return Ingredient.field_193370_a;
		}
	}
}
