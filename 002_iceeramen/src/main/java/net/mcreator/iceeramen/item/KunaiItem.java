/*
 * Registers a single-stack kunai in the shinobi weapons tab that is used by holding right click.
 * Right click only starts the use, and every use tick on the server calls
 * WeaponProjectileService.throwKunai with the player, the stack, the registered kunai item and the
 * item's random source. Any pacing of throws is left to that service.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.UseAction;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class KunaiItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:kunai")
	public static final Item block = null;

	public KunaiItem(IceeramenModElements instance) {
		super(instance, 878);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> new ItemRanged());
	}

	public static class ItemRanged extends Item {
		public ItemRanged() {
			super(new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200917_a(1));
			setRegistryName("kunai");
		}

		@Override
		public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity entity, Hand hand) {
			// Marks the hand as in use, so onUsingTick fires each tick until the button is
			// released or 72000 ticks pass.
			entity.func_184598_c(hand);
			return new ActionResult<ItemStack>(ActionResultType.SUCCESS, entity.func_184586_b(hand));
		}

		@Override
		public void func_77624_a(ItemStack itemstack, World world, List<ITextComponent> list, ITooltipFlag flag) {
			super.func_77624_a(itemstack, world, list, flag);
		}

		@Override
		public UseAction func_77661_b(ItemStack itemstack) {
			// NONE plays no held-use animation while the kunai is being used.
			return UseAction.NONE;
		}

		@Override
		public int func_77626_a(ItemStack itemstack) {
			// 72000 ticks is one hour at 20 ticks per second, long enough that a held use never
			// runs out in practice.
			return 72000;
		}

		@Override
		public void onUsingTick(ItemStack itemstack, LivingEntity entityLiving, int count) {
			World world = entityLiving.field_70170_p;
			// Client ticks and non-player users are ignored, so only server players throw.
			if (world.field_72995_K || !(entityLiving instanceof ServerPlayerEntity))
				return;
			ServerPlayerEntity entity = (ServerPlayerEntity) entityLiving;
			net.mcreator.iceeramen.systems.weapons.WeaponProjectileService.throwKunai(entity, itemstack, KunaiItem.block,
					this.field_77697_d);
		}
	}
}
