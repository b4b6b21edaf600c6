/*
 * Registers the kabutowari sword and pairs it with an off-hand copy marked by a boolean tag, so a
 * player who holds the hammer in the main hand also holds the axe. Every inventory tick of a
 * kabutowari stack runs syncOffhandAxe, which on the server creates, refreshes or removes the
 * tagged copy depending on what the main hand holds. isOffhandAxe is the one test for the tag, and
 * the tick logic, the dropped-item hook and the client model property all share it. Hits still go
 * to WeaponStatusService.applyKabutowariHit after the parent handling.
 */
package net.mcreator.iceeramen.item;

import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.mcreator.iceeramen.systems.weapons.WeaponStatusService;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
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
			public boolean func_77644_a(ItemStack itemstack, LivingEntity entity, LivingEntity sourceentity) {
				boolean retval = super.func_77644_a(itemstack, entity, sourceentity);
				WeaponStatusService.applyKabutowariHit(entity, sourceentity);
				return retval;
			}

			@Override
			public void func_77663_a(ItemStack itemstack, World world, Entity entity, int slot, boolean selected) {
				super.func_77663_a(itemstack, world, entity, slot, selected);
				syncOffhandAxe(itemstack, world, entity, selected);
			}

			@Override
			public boolean onEntityItemUpdate(ItemStack itemstack, ItemEntity entity) {
				// A dropped tagged copy is removed on the server side, and returning true for it
				// skips the usual dropped-item update on both sides; untagged hammers return false
				// and update normally.
				if (isOffhandAxe(itemstack)) {
					if (!entity.field_70170_p.field_72995_K) {
						entity.func_70106_y();
					}
					return true;
				}
				return false;
			}
		}.setRegistryName("kabutowari"));
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public void clientLoad(FMLClientSetupEvent event) {
		// Registers the kabutowari_offhand_axe model property on the hammer item, giving 1 for a
		// tagged copy and 0 otherwise so the model can switch its look; block is read when the
		// queued work runs, not when clientLoad is called.
		event.enqueueWork(() -> ItemModelsProperties.func_239418_a_(block, new ResourceLocation("iceeramen", "kabutowari_offhand_axe"),
				(stack, world, entity) -> isOffhandAxe(stack) ? 1f : 0f));
	}

	public static boolean isOffhandAxe(ItemStack itemstack) {
		// The && chain stops at the first failed check, so a null, empty, foreign or untagged
		// stack returns false before the tag value is read.
		return itemstack != null && !itemstack.func_190926_b() && itemstack.func_77973_b() == block && itemstack.func_77942_o() && itemstack.func_77978_p().func_74767_n(OFFHAND_AXE_TAG);
	}

	// Keeps a tagged axe copy in the off hand while the hammer is held, and clears it once the hammer is gone
	private static void syncOffhandAxe(ItemStack itemstack, World world, Entity entity, boolean selected) {
		if (world.field_72995_K || !(entity instanceof PlayerEntity)) {
			return;
		}
		PlayerEntity player = (PlayerEntity)entity;
		ItemStack mainHand = player.func_184614_ca();
		ItemStack offHand = player.func_184592_cb();
		boolean mainHandHasHammer = isPlayableHammerStack(mainHand);
		// A tagged copy being ticked never spawns further copies: it returns here, first clearing
		// itself with func_190920_e(0) when the main hand holds no untagged hammer.
		if (isOffhandAxe(itemstack)) {
			if (!mainHandHasHammer) {
				itemstack.func_190920_e(0);
			}
			return;
		}
		// With the selected hammer also in the main hand, an empty off hand gets a new copy, while
		// an existing copy is replaced if func_77989_b finds it differs from the expected one, or
		// held at count 1 if it matches; any other off-hand item is left alone.
		if (selected && mainHandHasHammer) {
			if (offHand.func_190926_b()) {
				player.func_184611_a(Hand.OFF_HAND, createOffhandAxe(itemstack));
			} else if (isOffhandAxe(offHand)) {
				ItemStack expectedAxe = createOffhandAxe(itemstack);
				if (!ItemStack.func_77989_b(offHand, expectedAxe)) {
					player.func_184611_a(Hand.OFF_HAND, expectedAxe);
				} else {
					offHand.func_190920_e(1);
				}
			}
		} else if (!mainHandHasHammer && isOffhandAxe(offHand)) {
			player.func_184611_a(Hand.OFF_HAND, ItemStack.field_190927_a);
		}
	}

	private static boolean isPlayableHammerStack(ItemStack itemstack) {
		return itemstack != null && !itemstack.func_190926_b() && itemstack.func_77973_b() == block && !isOffhandAxe(itemstack);
	}

	private static ItemStack createOffhandAxe(ItemStack source) {
		// The copy keeps the hammer stack's data and gets count 1 and the tag set to true, and the
		// comparison in syncOffhandAxe relies on the same source always giving the same copy.
		ItemStack axe = source.func_77946_l();
		axe.func_190920_e(1);
		axe.func_196082_o().func_74757_a(OFFHAND_AXE_TAG, true);
		return axe;
	}
}
