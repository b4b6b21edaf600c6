/*
 * Registers a sword item named wood_katana whose construction is deferred inside a supplier. The
 * item uses a fixed anonymous tier and takes its item group from ShinobiWeaponsTabElement.tab when
 * that supplier runs. Its hit and swing overrides call super first, hand off to
 * WeaponStatusService, and then return super's result unchanged, so the service adds effects
 * without altering what the item reports.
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
public class WoodKatanaItem extends IceeramenModElements.ModElement {
	/**
	 * Forge fills this final field with the registered iceeramen:wood_katana item once
	 * registration has happened, and it reads null before then. The holder's path must match the
	 * setRegistryName call below, or the field stays unresolved.
	 */
	@ObjectHolder("iceeramen:wood_katana")
	public static final Item block = null;

	public WoodKatanaItem(IceeramenModElements instance) {
		super(instance, 887);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> (Item) new SwordItem(new IItemTier() {

			public int func_200926_a() {
				return 0;
			}

			public float func_200928_b() {
				return 1f;
			}

			public float func_200929_c() {
				return -1f;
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
		}, 3, -1f, new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab)) {
			@Override
			public void func_77624_a(ItemStack itemstack, World world, List<ITextComponent> list, ITooltipFlag flag) {
				super.func_77624_a(itemstack, world, list, flag);
			}

			@Override
			public boolean func_77644_a(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
				boolean retval = super.func_77644_a(itemstack, entity, sourceentity);
				// Both entity and sourceentity go to the service in this order, after the vanilla
				// handling in super has already run.
				WeaponStatusService.applyWoodKatanaHit(entity, sourceentity);
				return retval;
			}

			@Override
			public boolean onEntitySwing(ItemStack itemstack, LivingEntity entity) {
				boolean retval = super.onEntitySwing(itemstack, entity);
				WeaponStatusService.drainWoodKatanaSwing(entity);
				return retval;
			}
		}.setRegistryName("wood_katana"));
	}
}
