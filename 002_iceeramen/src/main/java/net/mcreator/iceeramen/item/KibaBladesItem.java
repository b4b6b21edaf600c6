/*
 * Registers the Kiba blades and keeps a flagged copy of the main-hand blade in the off hand, so
 * both hands appear armed. On the server, every inventory tick runs syncOffhandMirror, which
 * clears stray copies from the open container and then creates, refreshes or removes the off-hand
 * copy. isOffhandMirror tells copies from real blades by a boolean NBT flag, and any copy dropped
 * on the ground is deleted.
 */
package net.mcreator.iceeramen.item;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.container.Slot;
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
	/**
	 * NBT key marking a copy. An absent key reads as false, so a plain blade never counts as one.
	 */
	public static final String OFFHAND_MIRROR_TAG = "IceeKibaOffhandMirror";

	@ObjectHolder("iceeramen:kiba_blades")
	public static final Item block = null;

	public KibaBladesItem(IceeramenModElements instance) {
		super(instance, 1823);
	}

	@Override
	public void initElements() {
		// With 0 durability the blade never wears out. The damage modifier is 3 + 3 = 6, and speed
		// -1 gives 3 attacks per second.
		elements.items.add(() -> new SwordItem(new IItemTier() {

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
			public void func_77663_a(ItemStack itemstack, World world, Entity entity, int slot, boolean selected) {
				super.func_77663_a(itemstack, world, entity, slot, selected);
				// Runs for every Kiba stack in the inventory each tick, copies included.
				syncOffhandMirror(itemstack, world, entity, selected);
			}

			@Override
			public boolean onEntityItemUpdate(ItemStack itemstack, ItemEntity entity) {
				// The server deletes a dropped copy, and returning true skips the default
				// item-entity tick on both sides.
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
		// Needs this item plus a tag whose flag is true. Null, empty and untagged stacks fail.
		return itemstack != null && !itemstack.func_190926_b() && itemstack.func_77973_b() == block && itemstack.func_77942_o()
				&& itemstack.func_77978_p().func_74767_n(OFFHAND_MIRROR_TAG);
	}

	// Mirrors the blade held in the main hand as a tagged copy in the off hand, and discards stale copies.
	private static void syncOffhandMirror(ItemStack itemstack, World world, Entity entity, boolean selected) {
		// Stack changes happen on the server only.
		if (world.field_72995_K || !(entity instanceof PlayerEntity))
			return;
		PlayerEntity player = (PlayerEntity) entity;
		ItemStack mainHand = player.func_184614_ca();
		ItemStack offHand = player.func_184592_cb();
		boolean mainHandHasKiba = isPlayableKibaStack(mainHand);
		// A copy clears itself unless it is the exact stack object in the off hand and a real
		// blade is still in the main hand.
		if (isOffhandMirror(itemstack)) {
			if (!mainHandHasKiba || itemstack != offHand)
				itemstack.func_190920_e(0);
			return;
		}

		// When no screen is open, the open container is the player's own inventory, whose slots
		// include the off hand, which is why the sweep spares the live copy by identity.
		if (selected && mainHandHasKiba) {
			// Copies moved into a slot of the open container, such as a chest's, never tick there, so
			// they are removed here.
			for (Slot slot : player.field_71070_bA.field_75151_b)
				if (slot.func_75211_c() != offHand && isOffhandMirror(slot.func_75211_c()))
					slot.func_75215_d(ItemStack.field_190927_a);
			// Any other item in the off hand is left untouched.
			if (offHand.func_190926_b()) {
				player.func_184611_a(Hand.OFF_HAND, createOffhandMirror(itemstack));
			} else if (isOffhandMirror(offHand)) {
				ItemStack expectedMirror = createOffhandMirror(itemstack);
				// Equality covers item, count and tag. A main-hand blade that took damage no
				// longer matches its copy, so the copy is replaced; otherwise only its count is
				// reset to 1.
				if (!ItemStack.func_77989_b(offHand, expectedMirror)) {
					player.func_184611_a(Hand.OFF_HAND, expectedMirror);
				} else {
					offHand.func_190920_e(1);
				}
			}
		} else if (!mainHandHasKiba && isOffhandMirror(offHand)) {
			// Without a blade in the main hand, a remaining copy is removed.
			player.func_184611_a(Hand.OFF_HAND, ItemStack.field_190927_a);
		}
	}

	private static boolean isPlayableKibaStack(ItemStack itemstack) {
		// Copies are excluded, so a copy moved to the main hand cannot spawn another.
		return itemstack != null && !itemstack.func_190926_b() && itemstack.func_77973_b() == block && !isOffhandMirror(itemstack);
	}

	private static ItemStack createOffhandMirror(ItemStack source) {
		// The copy keeps the source's tag, and so its damage and enchantments, before the flag is
		// set.
		ItemStack mirror = source.func_77946_l();
		mirror.func_190920_e(1);
		mirror.func_196082_o().func_74757_a(OFFHAND_MIRROR_TAG, true);
		return mirror;
	}
}
