/*
 * Defines and registers the shuriken as a plain Item subclass, kept in the shinobi weapons tab.
 * func_77659_a reports SUCCESS for the held stack, func_77626_a returns a constant 72000 for every
 * stack, and onUsingTick forwards each qualifying tick to WeaponProjectileService.throwShuriken
 * with the stack, the holder field and the inherited field_77697_d. The throwing logic lives in
 * that service; this class only answers the use calls and passes ticks on.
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
public class ShurikenItem extends IceeramenModElements.ModElement {
	/**
	 * Forge fills this with the item registered as "iceeramen:shuriken"; onUsingTick forwards it
	 * to the service.
	 */
	@ObjectHolder("iceeramen:shuriken")
	public static final Item block = null;
	public ShurikenItem(IceeramenModElements instance) {
		super(instance, 879);
	}

	@Override
	public void initElements() {
		elements.items.add(() -> new ItemRanged());
	}

	public static class ItemRanged extends Item {
		public ItemRanged() {
			super(new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200917_a(1));
			setRegistryName("shuriken");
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
		public void onUsingTick(ItemStack itemstack, LivingEntity entityLiving, int count) {
			World world = entityLiving.field_70170_p;
			// Other living entities, and worlds where field_72995_K is true, get no throw; the
			// instanceof test is what lets the next line cast without a ClassCastException.
			if (!world.field_72995_K && entityLiving instanceof ServerPlayerEntity) {
				ServerPlayerEntity entity = (ServerPlayerEntity) entityLiving;
				// Called on every qualifying tick while the use continues, so how often a shuriken
				// actually leaves is decided inside throwShuriken.
				WeaponProjectileService.throwShuriken(entity, itemstack, block, field_77697_d);
			}
		}
	}
}
