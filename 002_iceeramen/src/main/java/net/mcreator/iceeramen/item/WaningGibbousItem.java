/*
 * Defines and registers waning_gibbous as an Item subclass that passes null to func_200916_a and 1
 * to func_200917_a. func_77659_a returns SUCCESS with the stack from the used hand, func_77626_a
 * gives a constant 72000 for every stack, and func_77615_a passes the world, player, stack and
 * field_77697_d on to MoonWeaponProjectiles.castWaningGibbous. All projectile behaviour lives in
 * that method; this class holds no state.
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
public class WaningGibbousItem extends IceeramenModElements.ModElement {
	/**
	 * Forge fills this with the item registered as "iceeramen:waning_gibbous"; it is null until
	 * registration has run.
	 */
	@ObjectHolder("iceeramen:waning_gibbous")
	public static final Item block = null;
	public WaningGibbousItem(IceeramenModElements instance) {
		super(instance, 1027);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> new ItemRanged());
	}

	public static class ItemRanged extends Item {
		public ItemRanged() {
			super(new Item.Properties().func_200916_a(null).func_200917_a(1));
			setRegistryName("waning_gibbous");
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
			// Users that are not a ServerPlayerEntity, or worlds where field_72995_K is true, get
			// no cast; the instanceof check is what allows the cast on the next line.
			if (!world.field_72995_K && entityLiving instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) entityLiving;
				MoonWeaponProjectiles.castWaningGibbous(world, player, itemstack, field_77697_d);
			}
		}
	}
}
