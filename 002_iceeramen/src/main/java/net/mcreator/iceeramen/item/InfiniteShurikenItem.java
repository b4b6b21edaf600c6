/*
 * Registers the infinite_shuriken item, a single-stack item that keeps calling
 * WeaponProjectileService.throwInfiniteShuriken while the player holds use. func_77659_a starts
 * the use on the given hand, and onUsingTick then forwards each server-side tick by a
 * ServerPlayerEntity with the stack and field_77697_d. It mirrors InfiniteKunaiItem except for the
 * service method and the absent tooltip override.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.mcreator.iceeramen.systems.weapons.WeaponProjectileService;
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
public class InfiniteShurikenItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:infinite_shuriken")
	public static final Item block = null;
	public InfiniteShurikenItem(IceeramenModElements instance) {
		super(instance, 882);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> new ItemRanged());
	}
	public static class ItemRanged extends Item {
		public ItemRanged() {
			super(new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200917_a(1));
			setRegistryName("infinite_shuriken");
		}

		@Override
		public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity entity, Hand hand) {
			entity.func_184598_c(hand);
			// SUCCESS is returned on both sides, and only onUsingTick limits the throwing to the
			// server.
			return new ActionResult<>(ActionResultType.SUCCESS, entity.func_184586_b(hand));
		}

		public UseAction func_77661_b(ItemStack itemstack) {
			return UseAction.NONE;
		}

		public int func_77626_a(ItemStack itemstack) {
			return 72000;
		}

		public void onUsingTick(ItemStack itemstack, LivingEntity entityLiving, int count) {
			World world = entityLiving.field_70170_p;
			// Client ticks and users that are not a ServerPlayerEntity throw nothing, and every
			// remaining tick reaches the service, which has to handle any pacing.
			if (!world.field_72995_K && entityLiving instanceof ServerPlayerEntity) {
				ServerPlayerEntity entity = (ServerPlayerEntity)entityLiving;
				WeaponProjectileService.throwInfiniteShuriken(entity, itemstack, field_77697_d);
			}
		}
	}
}
