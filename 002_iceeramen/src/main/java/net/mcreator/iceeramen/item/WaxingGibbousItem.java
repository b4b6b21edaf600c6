/*
 * Registers the waxing_gibbous item and sends its use to MoonWeaponProjectiles. func_77659_a
 * begins using the item in the given hand and returns SUCCESS with the stack in that hand.
 * func_77615_a then calls castWaxingGibbous with the world, player, stack and field_77697_d, but
 * only for a ServerPlayerEntity in a world whose field_72995_K is false.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.weapons.MoonWeaponProjectiles;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemGroup;
import net.minecraft.item.ItemStack;
import net.minecraft.item.UseAction;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class WaxingGibbousItem extends IceeramenModElements.ModElement {
	/**
	 * Forge fills this field with the registered iceeramen:waxing_gibbous item once registration
	 * runs. It reads null until then and relies on the registry name set in ItemRanged.
	 */
	@ObjectHolder("iceeramen:waxing_gibbous")
	public static final Item block = null;

	public WaxingGibbousItem(IceeramenModElements instance) {
		super(instance, 1039);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> new ItemRanged());
	}

	public static class ItemRanged extends Item {
		public ItemRanged() {
			super(new Item.Properties().func_200916_a((ItemGroup) null).func_200917_a(1));
			setRegistryName("waxing_gibbous");
		}

		@Override
		public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity entity, Hand hand) {
			entity.func_184598_c(hand);
			return new ActionResult(ActionResultType.SUCCESS, entity.func_184586_b(hand));
		}

		public UseAction func_77661_b(ItemStack itemstack) {
			return UseAction.NONE;
		}

		/**
		 * The same 72000 comes back for every stack, regardless of the stack argument.
		 */
		public int func_77626_a(ItemStack itemstack) {
			return 72000;
		}

		public void func_77615_a(ItemStack itemstack, World world, LivingEntity entityLiving, int timeLeft) {
			// Both conditions must hold before the cast. A client-side world, or a living entity
			// that is not a ServerPlayerEntity, leaves the release without effect.
			if (!world.field_72995_K && entityLiving instanceof ServerPlayerEntity) {
				MoonWeaponProjectiles.castWaxingGibbous(world, (ServerPlayerEntity) entityLiving, itemstack, field_77697_d);
			}
		}
	}
}
