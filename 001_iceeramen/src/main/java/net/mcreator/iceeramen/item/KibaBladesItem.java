/*
 * Registers a fire-immune, unbreakable sword in the shinobi weapons tab that passes each hit's
 * target and attacker to WeaponStatusService and keeps a one-count copy of itself in the player's
 * off hand while a real blade is in the main hand. Each server inventory tick runs
 * syncOffhandMirror, which creates, refreshes or clears that copy. The copy is marked with the
 * OFFHAND_MIRROR_TAG boolean, and a copy that ends up as a dropped item entity is deleted.
 * isPlayableKibaStack rejects marked copies, so a copy can never count as the main-hand blade that
 * keeps copies alive.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.mcreator.iceeramen.systems.weapons.WeaponStatusService;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.Hand;
import net.minecraft.world.World;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class KibaBladesItem extends IceeramenModElements.ModElement {
	public static final String OFFHAND_MIRROR_TAG = "IceeKibaOffhandMirror";
	@ObjectHolder("iceeramen:kiba_blades")
	public static final Item block = null;

	public KibaBladesItem(IceeramenModElements instance) {
		super(instance, 1823);
	}

	@Override
	public void initElements() {
		elements.items
				.add(() -> new SwordItem(new IItemTier() {
					public int func_200926_a() {
						return 0;
					}

					public float func_200928_b() {
						return 4f;
					}

					public float func_200929_c() {
						return 3f;
					}

					public int func_200925_d() {
						return 1;
					}

					public int func_200927_e() {
						return 2;
					}

					public Ingredient func_200924_f() {
						return Ingredient.field_193370_a;
					}
				}, 3, -1f, new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_234689_a_()) {
					@Override
					public boolean func_77644_a(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
						boolean retval = super.func_77644_a(itemstack, entity, sourceentity);
						// Runs after the base hit logic, with the target first and the attacker
						// second; the base result is returned unchanged.
						WeaponStatusService.applyKibaBladesHit(entity, sourceentity);
						return retval;
					}

					@Override
					public void func_77663_a(ItemStack itemstack, World world, net.minecraft.entity.Entity entity, int slot,
					boolean selected) {
						super.func_77663_a(itemstack, world, entity, slot, selected);
						syncOffhandMirror(itemstack, world, entity, selected);
					}

					@Override
					public boolean onEntityItemUpdate(ItemStack itemstack, net.minecraft.entity.item.ItemEntity entity) {
						// Returning true skips the normal item-entity tick, and the server removes
						// the entity, so a dropped copy never stays on the ground to be picked up.
						if (isOffhandMirror(itemstack)) {
							if (!entity.field_70170_p.field_72995_K)
								entity.func_70106_y();
							return true;
						}
						return false;
					}
				}.setRegistryName("kiba_blades"));
	}

	public static boolean isOffhandMirror(ItemStack itemstack) {
		// hasTag is checked before the tag is read, so an untagged stack is not a copy; a tag
		// without the key also reads as false.
		return itemstack != null && !itemstack.func_190926_b() && itemstack.func_77973_b() == block && itemstack.func_77942_o()
				&& itemstack.func_77978_p().func_74767_n(OFFHAND_MIRROR_TAG);
	}

	private static void syncOffhandMirror(ItemStack itemstack, World world, net.minecraft.entity.Entity entity,
			boolean selected) {
		if (world.field_72995_K || !(entity instanceof PlayerEntity))
			return;
		PlayerEntity player = (PlayerEntity) entity;
		ItemStack mainHand = player.func_184614_ca();
		ItemStack offHand = player.func_184592_cb();
		boolean mainHandHasKiba = isPlayableKibaStack(mainHand);
		// A copy only ever empties itself (count 0), which it does once no real blade is in the
		// main hand.
		if (isOffhandMirror(itemstack)) {
			if (!mainHandHasKiba)
				itemstack.func_190920_e(0);
			return;
		}
		// Only the stack in the selected hotbar slot, which is the main-hand stack, drives the
		// copy.
		if (selected && mainHandHasKiba) {
			// Mirror copies moved out of the off hand into any slot of the open container are removed.
			for (net.minecraft.inventory.container.Slot slot : player.field_71070_bA.field_75151_b) {
				// This is a reference comparison, so the live off-hand copy itself is kept.
				if (slot.func_75211_c() != offHand && isOffhandMirror(slot.func_75211_c()))
					slot.func_75215_d(ItemStack.field_190927_a);
			}
			// An off hand holding any other item is left untouched; only an empty off hand or one
			// that holds a copy is written.
			if (offHand.func_190926_b()) {
				player.func_184611_a(Hand.OFF_HAND, createOffhandMirror(itemstack));
			} else if (isOffhandMirror(offHand)) {
				ItemStack expectedMirror = createOffhandMirror(itemstack);
				// The expected copy has count 1 and the main stack's tag plus the marker, so a tag
				// change on the main stack such as a rename replaces the copy. Otherwise only the
				// count is reset to 1.
				if (!ItemStack.func_77989_b(offHand, expectedMirror))
					player.func_184611_a(Hand.OFF_HAND, expectedMirror);
				else
					offHand.func_190920_e(1);
			}
		} else if (!mainHandHasKiba && isOffhandMirror(offHand)) {
			player.func_184611_a(Hand.OFF_HAND, ItemStack.field_190927_a);
		}
	}

	private static boolean isPlayableKibaStack(ItemStack itemstack) {
		return itemstack != null && !itemstack.func_190926_b() && itemstack.func_77973_b() == block && !isOffhandMirror(itemstack);
	}

	private static ItemStack createOffhandMirror(ItemStack source) {
		ItemStack mirror = source.func_77946_l();
		mirror.func_190920_e(1);
		mirror.func_196082_o().func_74757_a(OFFHAND_MIRROR_TAG, true);
		return mirror;
	}
}
