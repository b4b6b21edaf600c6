/*
 * Defines and registers waning_crescent_3 as an Item subclass with null passed to func_200916_a
 * and func_200917_a set to 1. func_77659_a returns SUCCESS with the stack from the used hand,
 * func_77626_a gives a constant 72000 for every stack, and func_77615_a forwards the world, the
 * player, the stack and field_77697_d to MoonWeaponProjectiles.castWaningCrescent3. No state is
 * kept here, so the effect depends entirely on that method.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.weapons.MoonWeaponProjectiles;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.UseAction;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class WaningCrescent3Item extends IceeramenModElements.ModElement {
	/**
	 * Forge fills this field with the item registered as "iceeramen:waning_crescent_3"; it reads
	 * null before registration.
	 */
	@ObjectHolder("iceeramen:waning_crescent_3")
	public static final Item block = null;
	public WaningCrescent3Item(IceeramenModElements instance) {
		super(instance, 1036);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> new ItemRanged());
	}

	public static class ItemRanged extends Item {
		public ItemRanged() {
			super(new Item.Properties().func_200916_a(null).func_200917_a(1));
			setRegistryName("waning_crescent_3");
		}

		@Override
		public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity entity, Hand hand) {
			entity.func_184598_c(hand);
			return new ActionResult(ActionResultType.SUCCESS, entity.func_184586_b(hand));
		}

		@Override
		public UseAction func_77661_b(ItemStack itemstack) {
			return UseAction.NONE;
		}

		@Override
		public int func_77626_a(ItemStack itemstack) {
			return 72000;
		}

		@Override
		public void func_77615_a(ItemStack itemstack, World world, LivingEntity entityLiving, int timeLeft) {
			// A non-player user, or a world where field_72995_K is true, leaves the method without
			// casting; the instanceof check also guards the cast below.
			if (!world.field_72995_K && entityLiving instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) entityLiving;
				MoonWeaponProjectiles.castWaningCrescent3(world, player, itemstack, field_77697_d);
			}
		}
	}
}
