/*
 * Registers the Kabutowari hammer and keeps a tagged copy of it, the off-hand axe, in the off hand
 * while a real hammer is held in the main hand. Each server-side inventory tick calls
 * syncOffhandAxe, which creates, refreshes or clears that copy. Copies are told apart by a boolean
 * NBT flag read through isOffhandAxe. A dropped copy is deleted, and on the client a model
 * property lets a copy render differently from the hammer.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.IItemTier;
import net.minecraft.item.Item;
import net.minecraft.item.ItemModelsProperties;
import net.minecraft.item.ItemStack;
import net.minecraft.item.SwordItem;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public class KabutowariItem extends IceeramenModElements.ModElement {
	/**
	 * NBT key of the copy flag. A missing key reads as false, so ordinary hammers never count as
	 * copies.
	 */
	public static final String OFFHAND_AXE_TAG = "IceeKabutowariOffhandAxe";

	@ObjectHolder("iceeramen:kabutowari")
	public static final Item block = null;

	public KabutowariItem(IceeramenModElements instance) {
		super(instance, 1822);
	}

	@Override
	public void initElements() {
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
			public void func_77624_a(ItemStack itemstack, World world, List<ITextComponent> list, ITooltipFlag flag) {
				super.func_77624_a(itemstack, world, list, flag);
			}

			@Override
			public void func_77663_a(ItemStack itemstack, World world, Entity entity, int slot, boolean selected) {
				super.func_77663_a(itemstack, world, entity, slot, selected);
				// Called each tick for this stack while it sits in an entity's inventory, copies
				// included, so every copy also checks itself.
				syncOffhandAxe(itemstack, world, entity, selected);
			}

			@Override
			public boolean onEntityItemUpdate(ItemStack itemstack, ItemEntity entity) {
				// Dropped copies are removed on the server, and the default tick is skipped on
				// both sides, so a copy never survives as a loose item.
				if (isOffhandAxe(itemstack)) {
					if (!entity.field_70170_p.field_72995_K)
						entity.func_70106_y();
					return true;
				}
				return false;
			}
		}.setRegistryName("kabutowari"));
	}

	@OnlyIn(Dist.CLIENT)
	@Override
	public void clientLoad(FMLClientSetupEvent event) {
		// The property reads 1.0 for copies and 0.0 for real hammers. enqueueWork defers the
		// registration to the main thread.
		event.enqueueWork(() -> ItemModelsProperties.func_239418_a_(block,
				new ResourceLocation("iceeramen", "kabutowari_offhand_axe"),
				(stack, world, entity) -> isOffhandAxe(stack) ? 1.0f : 0.0f));
	}

	public static boolean isOffhandAxe(ItemStack itemstack) {
		// Requires this item and a tag with the flag set to true. Null, empty and untagged stacks
		// are rejected.
		return itemstack != null && !itemstack.func_190926_b() && itemstack.func_77973_b() == block && itemstack.func_77942_o()
				&& itemstack.func_77978_p().func_74767_n(OFFHAND_AXE_TAG);
	}

	// Mirrors the hammer held in the main hand as a tagged axe copy in the off hand, and discards stale copies.
	private static void syncOffhandAxe(ItemStack itemstack, World world, Entity entity, boolean selected) {
		// Only the server edits stacks here.
		if (world.field_72995_K || !(entity instanceof PlayerEntity))
			return;
		PlayerEntity player = (PlayerEntity) entity;
		ItemStack mainHand = player.func_184614_ca();
		ItemStack offHand = player.func_184592_cb();
		boolean mainHandHasHammer = isPlayableHammerStack(mainHand);
		// A ticking copy empties itself unless two things hold: it is the very stack object in the
		// off hand, and a real hammer is still in the main hand. The identity test catches copies
		// moved to any other slot.
		if (isOffhandAxe(itemstack)) {
			if (!mainHandHasHammer || itemstack != offHand)
				itemstack.func_190920_e(0);
			return;
		}
		// Only a real hammer that ticks with selected set, while a real hammer is in the main
		// hand, builds or refreshes the copy.
		if (selected && mainHandHasHammer) {
			// An off hand holding some other item is left alone.
			if (offHand.func_190926_b()) {
				player.func_184611_a(Hand.OFF_HAND, createOffhandAxe(itemstack));
			} else if (isOffhandAxe(offHand)) {
				ItemStack expectedAxe = createOffhandAxe(itemstack);
				// The comparison covers item, count and tag. If the main-hand hammer gains damage
				// or an enchantment, the copy stops matching and is rebuilt; a matching copy just
				// has its count pinned back to 1.
				if (!ItemStack.func_77989_b(offHand, expectedAxe)) {
					player.func_184611_a(Hand.OFF_HAND, expectedAxe);
				} else {
					offHand.func_190920_e(1);
				}
			}
		} else if (!mainHandHasHammer && isOffhandAxe(offHand)) {
			// The main hand lost its hammer while a copy remains, so the off hand is cleared.
			player.func_184611_a(Hand.OFF_HAND, ItemStack.field_190927_a);
		}
	}

	private static boolean isPlayableHammerStack(ItemStack itemstack) {
		// A copy in the main hand doesn't count, so it can never spawn a further copy.
		return itemstack != null && !itemstack.func_190926_b() && itemstack.func_77973_b() == block && !isOffhandAxe(itemstack);
	}

	private static ItemStack createOffhandAxe(ItemStack source) {
		// Copying keeps the source's tag, so the copy carries the hammer's enchantments and wear
		// before the flag is added.
		ItemStack axe = source.func_77946_l();
		axe.func_190920_e(1);
		axe.func_196082_o().func_74757_a(OFFHAND_AXE_TAG, true);
		return axe;
	}
}
