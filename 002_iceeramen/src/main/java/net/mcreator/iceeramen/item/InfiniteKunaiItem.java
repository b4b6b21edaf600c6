/*
 * Registers the infinite_kunai item, which throws kunai through WeaponProjectileService for as
 * long as the player keeps using it. Right-clicking starts the use with func_184598_c, and Forge
 * then calls onUsingTick on each tick while the use lasts. Each server-side tick by a
 * ServerPlayerEntity hands the stack and the item's field_77697_d to
 * WeaponProjectileService.throwInfiniteKunai.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.mcreator.iceeramen.systems.weapons.WeaponProjectileService;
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
public class InfiniteKunaiItem extends IceeramenModElements.ModElement {
	@ObjectHolder("iceeramen:infinite_kunai")
	public static final Item block = null;
	public InfiniteKunaiItem(IceeramenModElements instance) {
		super(instance, 881);
	}

	@Override
	public void initElements() {
		// Each time the supplier is invoked it builds a new ItemRanged, and the constructor sets
		// the registry name itself.
		elements.items.add(() -> new ItemRanged());
	}
	public static class ItemRanged extends Item {
		public ItemRanged() {
			super(new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200917_a(1));
			setRegistryName("infinite_kunai");
		}

		@Override
		public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity entity, Hand hand) {
			entity.func_184598_c(hand);
			// The returned stack is read from the hand again after the use has started, and
			// SUCCESS is returned on both client and server.
			return new ActionResult<>(ActionResultType.SUCCESS, entity.func_184586_b(hand));
		}

		@Override
		public void func_77624_a(ItemStack itemstack, World world, List<ITextComponent> list, ITooltipFlag flag) {
			super.func_77624_a(itemstack, world, list, flag);
		}

		public UseAction func_77661_b(ItemStack itemstack) {
			return UseAction.NONE;
		}

		public int func_77626_a(ItemStack itemstack) {
			return 72000;
		}

		public void onUsingTick(ItemStack itemstack, LivingEntity entityLiving, int count) {
			World world = entityLiving.field_70170_p;
			// Client ticks and users that are not a ServerPlayerEntity skip the throw entirely.
			if (!world.field_72995_K && entityLiving instanceof ServerPlayerEntity) {
				ServerPlayerEntity entity = (ServerPlayerEntity)entityLiving;
				// This runs on every using tick, so any spacing between throws has to come from
				// WeaponProjectileService rather than this class.
				WeaponProjectileService.throwInfiniteKunai(entity, itemstack, field_77697_d);
			}
		}
	}
}
