/*
 * Registers the chakra-infused Hiramekarei, a fire-immune sword kept out of every creative tab.
 * Whenever it lies on the ground, each tick of its item entity is handed to
 * HiramekareiReleaseService.handleDroppedUnsealed. The service's answer decides whether the
 * default item-entity update still runs.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.weapons.HiramekareiReleaseService;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class HiramekareiChakraInfusedItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:hiramekarei_chakra_infused")
	public static final Item block = null;

	public HiramekareiChakraInfusedItem(IceeramenModElements instance) {
		super(instance, 2378);
	}

	@Override
	public void initElements() {
		// With 0 durability the item is not damageable. The damage modifier is 3 + 3 = 6, and
		// speed -1 gives 3 attacks per second.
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
		}, 3, -1f, new Item.Properties().func_234689_a_()) {
			@Override
			public void func_77624_a(ItemStack itemstack, World world, List<ITextComponent> list, ITooltipFlag flag) {
				// Adds no tooltip lines beyond the vanilla ones.
				super.func_77624_a(itemstack, world, list, flag);
			}

			@Override
			public boolean onEntityItemUpdate(ItemStack itemstack, ItemEntity entity) {
				// Returning true makes Forge skip the rest of the item entity's tick, so the
				// service takes over the dropped stack whenever it answers true.
				return HiramekareiReleaseService.handleDroppedUnsealed(itemstack, entity);
			}

		}.setRegistryName("hiramekarei_chakra_infused"));
	}
}
