/*
 * Defines and registers the stone katana as a SwordItem whose anonymous tier returns fixed
 * constants, shown in the shinobi weapons tab. initElements queues a supplier that builds the
 * sword later, and Forge then fills the static holder field by name. The sword keeps its
 * superclass behaviour and adds two WeaponStatusService side effects: one on target and attacker
 * in func_77644_a, one on the swinging entity in onEntitySwing.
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
public class StoneKatanaItem extends IceeramenModElements.ModElement {
	/**
	 * Forge writes the registered item into this field by name, so it stays null until
	 * registration and must match "stone_katana" given to setRegistryName below.
	 */
	@ObjectHolder("iceeramen:stone_katana")
	public static final Item block = null;
	public StoneKatanaItem(IceeramenModElements instance) {
		super(instance, 890);
	}

	@Override
	public void initElements() {
		// A supplier is queued rather than an item, so the SwordItem and its tier are only built
		// when the element system invokes it.
		elements.items.add(() -> new SwordItem(new IItemTier() {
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
				// The superclass result is taken first and returned unchanged, so the service adds
				// an effect without altering what this method reports.
				boolean retval = super.func_77644_a(itemstack, entity, sourceentity);
				WeaponStatusService.applyStoneKatanaHit(entity, sourceentity);
				return retval;
			}

			@Override
			public boolean onEntitySwing(ItemStack itemstack, LivingEntity entity) {
				boolean retval = super.onEntitySwing(itemstack, entity);
				// Runs after the superclass swing handling, and the returned value is still the
				// superclass's.
				WeaponStatusService.drainStoneKatanaSwing(entity);
				return retval;
			}
		}.setRegistryName("stone_katana"));
	}

}
