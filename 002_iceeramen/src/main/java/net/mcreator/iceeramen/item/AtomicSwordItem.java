/*
 * Registers the "atomic_sword" sword in ItemGroup.field_78037_j. It uses an inline tier, damage
 * and speed arguments 3 and -2.4f, an extra tooltip line, and an override that returns true for
 * every stack on the client only.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class AtomicSwordItem extends IceeramenModElements.ModElement {
	/**
	 * Forge injects this field through ObjectHolder after registration; it reads null until then.
	 */
	@ObjectHolder("iceeramen:atomic_sword")
	public static final Item block = null;
	public AtomicSwordItem(IceeramenModElements instance) {
		super(instance, 2317);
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
				return 23f;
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
				// Base tooltip lines come first, then the fixed line is appended after them.
				super.func_77624_a(itemstack, world, list, flag);
				list.add(new StringTextComponent("The Weapon of The Leader of Shadow Garden"));
			}

			@OnlyIn(Dist.CLIENT)
			public boolean func_77636_d(ItemStack itemstack) {
				// Returns true regardless of the stack's contents or state.
				return true;
			}
		}.setRegistryName("atomic_sword"));
	}
}
