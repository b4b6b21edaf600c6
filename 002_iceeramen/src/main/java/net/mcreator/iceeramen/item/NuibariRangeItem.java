/*
 * Registers a single-stack item that is absent from every creative tab and fires when held right
 * click is released. On the server the release calls WeaponAbilityProjectiles.castNuibariRangeItem
 * with the world, the player, the stack and the item's random source. It follows the same
 * hold-and-release pattern as the multi chain item.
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
public class NuibariRangeItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:nuibari_range")
	public static final Item block = null;

	public NuibariRangeItem(IceeramenModElements instance) {
		super(instance, 1828);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> new ItemRanged());
	}

	public static class ItemRanged extends Item {
		public ItemRanged() {
			// The null group keeps the item out of all creative tabs, so it has to be obtained
			// some other way.
			super(new Item.Properties().func_200916_a((ItemGroup) null).func_200917_a(1));
			setRegistryName("nuibari_range");
		}

		@Override
		public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity entity, Hand hand) {
			// Begins the use; the item's effect comes only on release, not here.
			entity.func_184598_c(hand);
			return new ActionResult<ItemStack>(ActionResultType.SUCCESS, entity.func_184586_b(hand));
		}

		@Override
		public UseAction func_77661_b(ItemStack itemstack) {
			return UseAction.NONE;
		}

		@Override
		public int func_77626_a(ItemStack itemstack) {
			// The use lasts 72000 ticks (one hour), so in practice it ends only when the player
			// lets go.
			return 72000;
		}

		@Override
		public void func_77615_a(ItemStack itemstack, World world, LivingEntity entityLiving, int timeLeft) {
			// Client calls and non-player users stop here, and the remaining time is never read,
			// so any hold length casts.
			if (world.field_72995_K || !(entityLiving instanceof ServerPlayerEntity))
				return;
			net.mcreator.iceeramen.systems.weapons.WeaponAbilityProjectiles.castNuibariRangeItem(world,
					(ServerPlayerEntity) entityLiving, itemstack, this.field_77697_d);
		}
	}
}
