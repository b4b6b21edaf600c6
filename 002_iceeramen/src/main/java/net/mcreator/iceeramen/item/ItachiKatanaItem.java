/*
 * Registers the itachi_katana sword and hooks it into StarterKatanaProgression, which migrates
 * held stacks and adds tooltip lines. On each server-side inventory tick the stack goes to
 * StarterKatanaProgression.migrateStack. A true result for a player's stack then triggers
 * func_70296_d on that player's inventory. The tier is defined inline, the item is marked with
 * setNoRepair, and it stacks to one.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.mcreator.iceeramen.systems.weapons.StarterKatanaProgression;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.item.Rarity;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class ItachiKatanaItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:itachi_katana")
	public static final Item block = null;
	public ItachiKatanaItem(IceeramenModElements instance) {
		super(instance, 1828);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> new SwordItem(new IItemTier() {
			public int func_200926_a() {
				return 1000;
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
				return Ingredient.func_199804_a(Items.field_151042_j);
			}
		}, 3, -1.7f, new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200917_a(1).func_208103_a(Rarity.UNCOMMON).func_234689_a_().setNoRepair()) {
			// Returns false on both sides, because unlike the other swords this override has no
			// @OnlyIn annotation.
			public boolean func_77636_d(ItemStack itemstack) {
				return false;
			}

			@Override
			public void func_77663_a(ItemStack stack, World world, Entity entity, int itemSlot, boolean selected) {
				super.func_77663_a(stack, world, entity, itemSlot, selected);
				// migrateStack is evaluated before the instanceof test, so it runs on any holder's
				// stack on the server; only a ServerPlayerEntity holder gets the func_70296_d
				// call, and only when migrateStack returned true.
				if (world != null && !world.field_72995_K && StarterKatanaProgression.migrateStack(stack) && entity instanceof ServerPlayerEntity) {
					((ServerPlayerEntity)entity).field_71071_by.func_70296_d();
				}
			}

			@Override
			public void func_77624_a(ItemStack stack, @Nullable World world, List<ITextComponent> tooltip, ITooltipFlag flag) {
				super.func_77624_a(stack, world, tooltip, flag);
				// Progression lines come after the parent's lines, and world, which may be null,
				// is not passed to appendTooltip.
				StarterKatanaProgression.appendTooltip(stack, tooltip);
			}
		}.setRegistryName("itachi_katana"));
	}
}
