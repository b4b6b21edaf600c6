/*
 * Registers a single-stack item that is absent from every creative tab and is used by holding and
 * then releasing right click. Release on the server calls
 * WeaponAbilityProjectiles.castMultiChainItem with the world, the player, the stack and the item's
 * random source. How long the button was held plays no part here.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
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
public class MultiChainItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:multi_chain")
	public static final Item block = null;

	public MultiChainItem(IceeramenModElements instance) {
		super(instance, 51);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> new ItemRanged());
	}

	public static class ItemRanged extends Item {
		public ItemRanged() {
			// The null group keeps the item out of all creative tabs.
			super(new Item.Properties().func_200916_a((ItemGroup) null).func_200917_a(1));
			setRegistryName("multi_chain");
		}

		@Override
		public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity entity, Hand hand) {
			// Starts the use so that releasing the button later triggers the stopped-using
			// callback.
			entity.func_184598_c(hand);
			return new ActionResult<ItemStack>(ActionResultType.SUCCESS, entity.func_184586_b(hand));
		}

		@Override
		public UseAction func_77661_b(ItemStack itemstack) {
			return UseAction.NONE;
		}

		@Override
		public int func_77626_a(ItemStack itemstack) {
			// Uses up to 72000 ticks, one hour; releasing at any point before then ends the use.
			return 72000;
		}

		@Override
		public void func_77615_a(ItemStack itemstack, World world, LivingEntity entityLiving, int timeLeft) {
			// The cast happens only for server-side players; the remaining time is ignored, so a
			// tap and a long hold behave the same.
			if (world.field_72995_K || !(entityLiving instanceof ServerPlayerEntity))
				return;
			net.mcreator.iceeramen.systems.weapons.WeaponAbilityProjectiles.castMultiChainItem(world,
					(ServerPlayerEntity) entityLiving, itemstack, this.field_77697_d);
		}
	}
}
